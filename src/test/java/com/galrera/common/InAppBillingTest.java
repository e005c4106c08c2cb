/*
 * Drives in-app purchases through MainActivity's game-facing methods and checks the message that
 * reaches the game. purchaseThroughTheGame sets up billing, launches a flow, answers the started
 * activity with RESULT_OK and reads the last OnPurchaseMessage. Each test first decides what
 * IabHelper will report, through payForTest or ownForTest, and that choice alone sets the outcome.
 */
package com.galrera.common;

import static com.galrera.common.NativeLayerTest.lastGameMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billing.util.IabHelper;
import com.android.billing.util.Purchase;
import com.galrera.innocent.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static Purchase purchase(String sku, String payload) throws Exception {
        // The token and signature are derived from the sku: "gem_100" gives "t-gem_100" and
        // "sig-gem_100", which the tests read back.
        String json = new JSONObject().put("productId", sku).put("developerPayload", payload).put("purchaseToken", "t-" + sku).toString();
        return new Purchase(IabHelper.ITEM_TYPE_INAPP, json, "sig-" + sku);
    }

    /** Launches a purchase from the game and ends Play's part of the flow. */
    private JSONObject purchaseThroughTheGame(String sku, String payload) throws Exception {
        activity.initInAppBilling("public-key", true);
        activity.launchPurchaseFlow(sku, payload);
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        // The flow's request code has to equal the purchase message type, because onActivityResult
        // routes the answer back by that code.
        assertEquals(AppDefine.NativeTypeInAppPurchase, flow.requestCode);
        // Every test answers with the same empty Intent, so the differing outcomes come only from
        // what was handed to IabHelper beforehand.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, new Intent());
        JSONObject message = lastGameMessage("OnPurchaseMessage");
        assertEquals(AppDefine.NativeTypeInAppPurchase, message.getInt("type"));
        return message;
    }

    @Test
    public void unpaidPurchaseReachesTheGameAsFailure() throws Exception {
        JSONObject message = purchaseThroughTheGame("gem_100", "payload-1");
        assertEquals(0, message.getInt("is_success"));
        assertTrue(message.getString("message").startsWith("Not paid"));
    }

    @Test
    public void paidPurchaseIsConsumedAndItsJsonSent() throws Exception {
        Purchase paid = purchase("gem_100", "payload-1");
        IabHelper.payForTest(paid);

        JSONObject message = purchaseThroughTheGame("gem_100", "payload-1");
        assertEquals(1, message.getInt("is_success"));
        JSONObject consumed = new JSONObject(message.getString("message"));
        // On success the message field is itself JSON, holding the purchase's original JSON under
        // purchase and its signature under signature.
        assertEquals(paid.getOriginalJson(), consumed.getString("purchase"));
        assertEquals("sig-gem_100", consumed.getString("signature"));
    }

    @Test
    public void otherPayloadIsAMismatch() throws Exception {
        // The sku matches but the payload differs from "payload-1", the one the flow is launched
        // with, so the payload check fails.
        IabHelper.payForTest(purchase("gem_100", "forged"));

        JSONObject message = purchaseThroughTheGame("gem_100", "payload-1");
        assertEquals(0, message.getInt("is_success"));
        assertEquals("Developer payload mismatch", message.getString("message"));
    }

    @Test
    public void itemsLeftOwnedAreConsumedAtSetUp() throws Exception {
        IabHelper.ownForTest(purchase("gem_500", "earlier"));

        // No purchase is launched here: setting up billing by itself consumes the item still owned
        // and reports it to the game as a success.
        activity.initInAppBilling("public-key", false);
        JSONObject message = lastGameMessage("OnPurchaseMessage");
        assertEquals(1, message.getInt("is_success"));
        assertEquals("sig-gem_500", new JSONObject(message.getString("message")).getString("signature"));
    }
}
