package com.android.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play billing's IabHelper: billing is not rebuilt. It answers unpaid: set-up
 * succeeds, nothing is owned, and a purchase flow ends in a failure that says it was not paid. Only
 * a test's own call to ownForTest or payForTest gives it an owned item or a paid purchase.
 */
public class IabHelper {
    public static final String TAG = "IabHelper";
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /** The intent the purchase flow starts for a result, where Play would show its own screen. */
    public static final String ACTION_PURCHASE = "com.android.billing.util.PURCHASE";

    private static final List<Purchase> sOwnedForTest = new ArrayList<>();
    private static Purchase sPaidForTest;

    private boolean mDebugLog;
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: an item that the next inventory query finds owned. */
    public static void ownForTest(Purchase purchase) {
        sOwnedForTest.add(purchase);
    }

    /** For tests only: the purchase that the next purchase flow ends with, as if paid. */
    public static void payForTest(Purchase purchase) {
        sPaidForTest = purchase;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(sOwnedForTest));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (mDebugLog) Log.d(TAG, "Purchase flow for " + sku + ", payload " + extraData);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /** Ends the flow started with this request code: unpaid, unless a test paid it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        Purchase paid = sPaidForTest;
        sPaidForTest = null;
        if (paid == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid: the billing stand-in takes no payment."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        sOwnedForTest.remove(purchase);
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public void dispose() {
        mPurchaseListener = null;
    }
}
