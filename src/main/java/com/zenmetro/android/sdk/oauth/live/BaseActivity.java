/*
 * Shared base for the web screens. A page's bridge calls land on these methods, which show
 * dialogs, load URLs, copy text or end the screen. mWebView has to be set before a page can call
 * in, because loadUrl and the confirm dialog load into it. The token, page-load and close hooks do
 * nothing here, so a screen's behaviour for them comes from its own overrides.
 */
package com.zenmetro.android.sdk.oauth.live;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.common.LocaleHelper;
import com.zenmetro.android.sdk.oauth.dialog.SingleButtonDialog;
import com.zenmetro.android.sdk.oauth.dialog.TwoButtonDialog;
import com.zenmetro.android.sdk.oauth.webview.WebAppInterface;
import com.zenmetro.android.sdk.oauth.webview.WebViewCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the SDK's web screens. It does what a page asks through the bridge "App"; each screen
 * overrides the results it returns. An error ends the screen with the error body in "result".
 */
public class BaseActivity extends Activity implements WebAppInterface, WebViewCallback {

    /**
     * The WebView that loadUrl and the confirm dialog's OK button load into.
     */
    protected WebView mWebView;
    protected ImageView mClose;
    protected JSONObject mJObj;
    /**
     * At most one confirm dialog is tracked: showConfirm dismisses the previous one, and either
     * button clears the field.
     */
    protected TwoButtonDialog mTwoButtonDialog;
    /**
     * Kept in a field so that the click listener, created before the dialog exists, can reach it
     * to dismiss it.
     */
    private SingleButtonDialog mSingleButtonDialog;

    /**
     * The error in the shape of the server's error body.
     */
    public static String errorResult(String errorCode, String errorMessage) {
        // A null code or message leaves its key out, because org.json's put removes null values. A
        // failed put is only printed.
        JSONObject json = new JSONObject();
        try {
            json.put("error", errorCode);
            json.put("error_description", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Applies the orientation given to ZenmetroOAuthLibrary.initialize.
     */
    protected void screenOrientationCheck() {
        // Any value other than the two constants, null included, leaves the requested orientation
        // unchanged.
        String orientation = ZenmetroOAuthLibrary.getInstance().getScreenOrientation();
        if (ZenmetroOAuthLibrary.PORTRAIT.equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (ZenmetroOAuthLibrary.LANDSCAPE.equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void finishWithError(String errorCode, String errorMessage) {
        Intent intent = new Intent();
        intent.putExtra("result", errorResult(errorCode, errorMessage));
        // The caller's onActivityResult reads RESULT_CANCELED together with this extra.
        // MainActivity forwards the pair to the game as a failure carrying this JSON.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void webviewClose() {
    }

    @Override
    public void showDialog(String value) {
        ZenmetroOAuthLibrary.getInstance().showDialog(this, value);
    }

    @Override
    public void showAlert(String text, String title) {
        // The button label is looked up in resources for the language type given at library
        // initialization.
        String confirm = LocaleHelper.getLocalizedResources(this, ZenmetroOAuthLibrary.getInstance().getLangType()).getString(R.string.btn_txt_confirm);
        mSingleButtonDialog = new SingleButtonDialog(this, title, text, confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is built before the field is assigned, but it runs only on a click,
                // after the assignment has happened.
                mSingleButtonDialog.dismiss();
            }
        });
        mSingleButtonDialog.show();
    }

    @Override
    public void loadUrl(String toUrl) {
        mWebView.loadUrl(toUrl);
    }

    /**
     * Confirm loads the given path; cancel only closes the dialog.
     */
    @Override
    public void showConfirm(String value, final String path) {
        // Dismissing a dialog that is still open keeps two confirm dialogs from stacking when the
        // page asks twice.
        if (mTwoButtonDialog != null) {
            mTwoButtonDialog.dismiss();
        }
        mTwoButtonDialog = new TwoButtonDialog(this, "", value, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTwoButtonDialog.dismiss();
                // Clearing the field means the next showConfirm finds nothing to dismiss.
                mTwoButtonDialog = null;
                mWebView.loadUrl(path);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTwoButtonDialog.dismiss();
                mTwoButtonDialog = null;
            }
        });
        mTwoButtonDialog.show();
    }

    @Override
    public void openFileChooseForKitkat(String allowFilePath, String denyFilePath, String isKitkat) {
    }

    @Override
    public void getToken(String providerType, String accessToken, String expiresAtMillis, String userID, String nickName, String emailId) {
    }

    @Override
    public void copyToClipboard(String toCopy) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has an empty label and replaces whatever the clipboard held.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", toCopy));
    }

    @Override
    public void getToken(String providerType, String token) {
    }

    @Override
    public void getTransferToken(String providerType, String transferToken, String userId, String nickName) {
    }

    @Override
    public void getErrorToken(String errorCode, String errorMessage) {
        // Login and transfer failures share one exit, so both reach the caller in the same
        // error-body shape.
        finishWithError(errorCode, errorMessage);
    }

    @Override
    public void transferTokenError(String errorCode, String errorMessage) {
        finishWithError(errorCode, errorMessage);
    }

    @Override
    public void onFinish(String url) {
    }

    @Override
    public void onUrlChange(String url) {
    }
}
