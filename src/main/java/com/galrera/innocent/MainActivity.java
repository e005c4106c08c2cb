/*
 * Connects the game to the login SDK and to in-app billing. Login and transfer start a screen,
 * using the AppDefine code as the request code, and report back in onActivityResult. Token check
 * and transfer completion instead pass a nested listener that holds the code. initInAppBilling has
 * to run before launchPurchaseFlow, because the billing manager is created only there.
 */
package com.galrera.innocent;

import android.app.Activity;
import android.content.Intent;

import com.galrera.common.AppDefine;
import com.galrera.common.InAppBillingManager;
import com.galrera.common.NativePlugin;
import com.google.gson.Gson;
import com.zenmetro.android.sdk.oauth.live.BaseActivity;
import com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthLibrary;
import com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthLogin;
import com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthTransfer;
import com.zenmetro.android.sdk.oauth.model.OAuthResponse;

/**
 * The game's activity (Unity's in the real app). The game's scripts call its public methods, and
 * every result goes back to the game through NativePlugin with its AppDefine code.
 */
public class MainActivity extends Activity {

	/**
	 * This stays null until initInAppBilling runs, and launchPurchaseFlow uses it without a check.
	 * onActivityResult and onDestroy both test it for null.
	 */
	private InAppBillingManager mBillingManager;

	public void zenmetroLogin(String action) {
		Intent intent = new Intent(this, ZenmetroOAuthLogin.class);
		intent.setAction(action);
		// The request code doubles as the message type: onActivityResult passes it on unchanged as
		// the type the game sees.
		startActivityForResult(intent, AppDefine.NativeTypeZenmetroLogin);
	}

	public void zenmetroTransfer(String action, String guestId) {
		Intent intent = new Intent(this, ZenmetroOAuthTransfer.class);
		intent.setAction(action);
		intent.putExtra(ZenmetroOAuthTransfer.GUEST_ID, guestId);
		startActivityForResult(intent, AppDefine.NativeTypeZenmetroTransferAcount);
	}

	public void zenmetroTokenCheck(String providerType, String playerToken) {
		ZenmetroOAuthLibrary.getInstance().tokenCheck(providerType, playerToken, new ZenmetroListener(AppDefine.NativeTypeZenmetroTokenCheck));
	}

	public void zenmetroTransferComplete(String providerType, String transferToken, String userId) {
		ZenmetroOAuthLibrary.getInstance().transferComplete(providerType, transferToken, userId, new ZenmetroListener(AppDefine.NativeTypeZenmetroTransferComplete));
	}

	public void initInAppBilling(String base64PublicKey, boolean debugOn) {
		mBillingManager = new InAppBillingManager(this, base64PublicKey, debugOn);
	}

	public void launchPurchaseFlow(String sku, String devPayload) {
		mBillingManager.launchPurchaseFlow(sku, devPayload);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing sees every result first and keeps the ones of its own flow.
		if (mBillingManager != null && mBillingManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);

		// Only the two screen flows are forwarded from here. The token check and transfer
		// completion report through their listeners instead.
		if (requestCode == AppDefine.NativeTypeZenmetroLogin || requestCode == AppDefine.NativeTypeZenmetroTransferAcount) {
			// A screen that ends without data still reaches the game, with a null message. Success
			// means the screen set RESULT_OK, and the raw result code goes along as the result
			// value.
			String result = data != null ? data.getStringExtra("result") : null;
			NativePlugin.onZenmetroMessage(requestCode, resultCode == RESULT_OK, resultCode, result);
		}
	}

	@Override
	protected void onDestroy() {
		if (mBillingManager != null) {
			mBillingManager.dispose();
		}
		super.onDestroy();
	}

	/** Sends a server call's outcome to the game: the response's JSON, or the error's. */
	private static class ZenmetroListener implements ZenmetroOAuthLibrary.OAuthListener {
		private final int type;

		ZenmetroListener(int type) {
			this.type = type;
		}

		@Override
		public void onAuthResponseSuccess(OAuthResponse response) {
			// Both listener paths send result 0, so the game tells success from failure by
			// is_success alone.
			NativePlugin.onZenmetroMessage(type, true, 0, new Gson().toJson(response));
		}

		@Override
		public void onAuthResponseFail(String errorCode, String errorMessage) {
			NativePlugin.onZenmetroMessage(type, false, 0, BaseActivity.errorResult(errorCode, errorMessage));
		}
	}
}
