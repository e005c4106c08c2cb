/*
 * Wraps IabHelper to run in-app purchases and report the outcomes to Unity through
 * NativePlugin.onPurchaseMessage. The constructor starts setup, and once setup succeeds the
 * inventory query consumes the owned in-app items. launchPurchaseFlow stores the developer
 * payload. The purchase listener then checks that payload against the returned purchase and
 * consumes the item, and the consume listener reports the purchase JSON and signature as a
 * success. The hosting activity must pass its results to onActivityResult so IabHelper can finish
 * the purchase flow.
 */
package com.galrera.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingManager {
	
	public static final String TAG = InAppBillingManager.class.getSimpleName();
	private Activity mainActivity;
	private IabHelper mHelper;
	/**
	 * Holds the payload of the latest launchPurchaseFlow call and stays null until one is made.
	 * verifyDeveloperPayload treats null as empty.
	 */
	private String mDevPayload;
	
	public InAppBillingManager(Activity act, String SkuKey, boolean debugOn) {
		super();
		mainActivity = act;
		mHelper = new IabHelper(mainActivity, SkuKey);
		mHelper.enableDebugLogging(debugOn);
		
		StartSetup();
	}

	public void StartSetup()
	{
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if(!result.isSuccess()) {//구글 빌링 초기화 실패
					Log.i(TAG,"startSetup Init "+ result.getMessage());
					return;
				}
				
				if(mHelper != null) {//구글 빌링 초기화 성공하고 구매 가능한 아이템 쿼리 실행
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}
	
	public void launchPurchaseFlow(String sku, String devPayload) {
		mDevPayload = devPayload;
		// NativeTypeInAppPurchase is the request code here, so the activity result carrying this
		// code must reach onActivityResult.
		mHelper.launchPurchaseFlow(mainActivity, sku, AppDefine.NativeTypeInAppPurchase, mPurchaseFinishedListener, devPayload);
	}
	
	public void dispose()
	{
		mHelper.dispose();
	}
	
	//구매 가능한 아이템 쿼리 이후 결과 처리 콜백
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,  Inventory inventory) {
				
				if(mHelper == null) return;
				
				// 쿼리 예외처리
			    if(result.isFailure()){
			    	Log.i(TAG,"Failed to query inventory: " + result.getMessage());
			        return;
			    }
			    
			    // 저장된 아이템 소비(각 요소별 consume처리)
			    List<String> lst_sku = inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
			    for(String sku : lst_sku){
			    	Purchase purchase = inventory.getPurchase(sku);
			    	// 구매 아이템 소비
			    	if(purchase != null)
			    		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			    }
			}
	};//End of mGotInventoryListener

	//구글 플레이 구매 결과콜백
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			
			if(result.isFailure()){//구글 플레이 거래 결과 오류시
				NativePlugin.onPurchaseMessage(AppDefine.NativeTypeInAppPurchase, false, result.getResponse(), result.getMessage());
				return;
			}
			
			// A successful result with no purchase object sends nothing back to Unity.
			if(purchase == null) return;
			
			//구글플레이 거래가 완료된 후  변조, 오류 확인
			if(!verifyDeveloperPayload(purchase)){
				NativePlugin.onPurchaseMessage(AppDefine.NativeTypeInAppPurchase, false, result.getResponse(), "Developer payload mismatch");
				return;
		    }
			
			// 구매 아이템 소비
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};//End of OnIabPurchaseFinishedListener
		
	//구글 플레이 아이템 Consume 요청 후 응답
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			
			if(result.isFailure()){// 아이템 소비 실패
				// A consume failure reports -1 as the result instead of the response code.
				NativePlugin.onPurchaseMessage(AppDefine.NativeTypeInAppPurchase, false, -1, result.getMessage());
				return;
			}
			
			JSONObject jsonData = new JSONObject();
			try {
				// Both values go in as strings, so the purchase JSON arrives as an escaped string
				// inside this object. If put throws, the partly filled object is still sent as a
				// success.
				jsonData.put("purchase", purchase.getOriginalJson());
				jsonData.put("signature", purchase.getSignature());
			}
			catch (JSONException e) {
				Log.i(TAG,"SendConsumeResult Exception : "+ result.getResponse()+", Message : " + result.getMessage());
			}
			
			NativePlugin.onPurchaseMessage(AppDefine.NativeTypeInAppPurchase, true, result.getResponse(), jsonData.toString());
		}
	};//end of mConsumeFinishedListener
	
	// 구매 요청 시 전달한 payload와 일치하는지 확인한다
	boolean verifyDeveloperPayload(Purchase p)
	{
		// Null on either side counts as empty. For example, an expected "abc" against a null
		// payload compares "abc" with "" and fails.
		String expected = mDevPayload != null ? mDevPayload : "";
		String payload = p.getDeveloperPayload() != null ? p.getDeveloperPayload() : "";
		return expected.equals(payload);
	}

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Returns whether IabHelper handled the result. It is false when requestCode is not the
    	// purchase request code.
    	return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

}
