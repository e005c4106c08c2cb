/*
 * Runs a full-screen WebView page that moves a guest account to a Zenmetro, Facebook or Google
 * sign-in, and hands the outcome back to the calling activity. The intent action picks the
 * provider, and the guest_id extra is appended to that provider's load URL. Page script can reach
 * the activity through a JsBridge exposed as "App". Success leaves through getTransferToken as a
 * RESULT_OK JSON extra. Missing setup, a back press on the first page and the close buttons all go
 * through transferTokenError with their own ErrorCode.
 */
package com.zenmetro.android.sdk.oauth.live;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.common.ErrorCode;
import com.zenmetro.android.sdk.oauth.common.ServiceType;
import com.zenmetro.android.sdk.oauth.web.JsBridge;
import com.zenmetro.android.sdk.oauth.web.JsChromeClient;
import com.zenmetro.android.sdk.oauth.web.PageWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenmetroOAuthTransfer extends BaseActivity implements View.OnClickListener {


    /**
     * The three action values are compared with the intent action in init; any other action passes
     * every check but loads no page and reports no error.
     */
    public final static String TRANSFER_ZENMETRO = "TRANSFER_ZENMETRO";
    public final static String TRANSFER_FACEBOOK = "TRANSFER_FACEBOOK";
    public final static String TRANSFER_GOOGLE = "TRANSFER_GOOGLE";
    /**
     * A missing extra reports require_guest_id; a present but null or empty value reports
     * require_guest_id_type.
     */
    public final static String GUEST_ID = "guest_id";
    private String guest_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before setContentView so the layout is built full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenOrientationCheck();

        setContentView(R.layout.activity_zenmetro_oauth_transfer);
        // Without a client ID, init is skipped entirely, so no WebView setup or page load happens.
        if (!ZenmetroOAuthLibrary.getInstance().hasClientID())
            transferTokenError(ErrorCode.require_client_id.toString(), ErrorCode.require_client_id.getMessage());
        else
            init();
    }

    protected void init() {
        mWebView = (WebView) findViewById(R.id.webview);
        mClose = (ImageView) findViewById(R.id.iv_close);
        mClose.setOnClickListener(this);
        if (mClose != null) {
            // A zero delay still defers the fade-in until after the current message, so it runs
            // once onCreate has returned.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mClose.setAlpha(1);
                    mClose.startAnimation(AnimationUtils.loadAnimation(ZenmetroOAuthTransfer.this, R.anim.fade_in));
                }
            }, 0);
        }

        mWebView.setWebViewClient(new PageWebViewClient(this, this, ZenmetroOAuthLibrary.getInstance().getLangType()));
        mWebView.setWebChromeClient(new JsChromeClient());
        WebSettings settings=  mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new JsBridge(this), "App");

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(true);

        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network even though the app cache is switched
        // on.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        mWebView.setInitialScale(100);

        // Checks run in order (action, then extra, then non-empty value), and the first failure
        // decides the error code. For example, action TRANSFER_FACEBOOK with guest_id "g1" loads
        // the Facebook URL followed by "&guest_id=g1". That form assumes the library URL already
        // has a query string.
        if(getIntent() != null) {
            if(getIntent().getAction() != null) {
                if (getIntent().hasExtra(GUEST_ID)) {
                    guest_id = getIntent().getStringExtra(GUEST_ID);
                    if ( TextUtils.isEmpty(guest_id)) {
                        transferTokenError(ErrorCode.require_guest_id_type.toString(), ErrorCode.require_guest_id_type.getMessage());
                    } else {
                        if (TRANSFER_ZENMETRO.equals(getIntent().getAction())) {
                            String zenmetroUrl = ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.TRANSFER_ZENMETRO);
                            mWebView.loadUrl(zenmetroUrl + "&guest_id=" + guest_id);

                        } else if (TRANSFER_FACEBOOK.equals(getIntent().getAction())) {
                            resetCookies(getString(R.string.domain_facebook));
                            String facebookUrl = ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.TRANSFER_FACEBOOK);
                            mWebView.loadUrl(facebookUrl + "&guest_id=" + guest_id);

                        } else if (TRANSFER_GOOGLE.equals(getIntent().getAction())) {
                            // Only the Google branch replaces the user-agent string, and it does
                            // so before that page loads.
                            mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; <Android Version>; <Build Tag etc.>) AppleWebKit/<WebKit Rev> (KHTML, like Gecko) Chrome/<Chrome Rev> Mobile Safari/<WebKit Rev>");
                            resetCookies(getString(R.string.domain_google));
                            String googleUrl = ZenmetroOAuthLibrary.getInstance().getLoadUrl(ServiceType.TRANSFER_GOOGLE);
                            mWebView.loadUrl(googleUrl + "&guest_id=" + guest_id);
                        }

                    }
                }else {
                    transferTokenError(ErrorCode.require_guest_id.toString(), ErrorCode.require_guest_id.getMessage());
                }

            }else {
                transferTokenError(ErrorCode.require_transfer_intent_action.toString(), ErrorCode.require_transfer_intent_action.getMessage());
            }
        }

    }

    /**
     * Removes every cookie except those for the zenmetro domain. That domain's cookie string is read
     * first and written back, so its session survives.
     */
    private void resetCookies(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted before the zenmetro cookie is read, so they can be written back
        // after the wipe.
        cookieManager.setAcceptCookie(true);
        String cookieZenmetro = cookieManager.getCookie(getString(R.string.domain_zenmetro));
        cookieManager.removeAllCookie();
        if (cookieZenmetro != null) {
            cookieManager.setCookie(getString(R.string.domain_zenmetro), cookieZenmetro);
        }
        // Before Lollipop, CookieSyncManager must be created and synced for the removal and
        // rewrite to take effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and counts as a cancel only on the first page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            transferTokenError(ErrorCode.user_cancelled_transfer_account.toString(), ErrorCode.user_cancelled_transfer_account.getMessage());
        }
    }

    @Override
    public void getTransferToken(String providerType, String transferToken, String userId, String nickName) {
        // A JSONException is only printed, so the result still carries whichever keys were added
        // before it.
        mJObj = new JSONObject();
        try {
            mJObj.put(getString(R.string.text_key_transfer_token), transferToken);
            mJObj.put(getString(R.string.text_key_provider_type), providerType);
            mJObj.put(getString(R.string.text_key_user_id), userId);
            mJObj.put(getString(R.string.text_key_nickname), nickName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        // The caller receives the JSON as a string under the text_key_result extra, and finish
        // returns control to it.
        intent.putExtra(getString(R.string.text_key_result), mJObj.toString());
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both close ids cancel the transfer, but this activity attaches the listener only to
        // iv_close.
        if (id == R.id.iv_close || id == R.id.btn_close) {
            transferTokenError(ErrorCode.user_cancelled_transfer_account.toString(), ErrorCode.user_cancelled_transfer_account.getMessage());
        }
    }
}
