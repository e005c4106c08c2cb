/*
 * Exposes the screen's bridge methods to page scripts. Each @JavascriptInterface method captures
 * its arguments in a Runnable and posts it with runOnUiThread, where the matching BaseActivity
 * method does the work. WebView calls these methods on its own background thread, and this hop is
 * what lets the activity touch views and dialogs. It also means each call returns to the script
 * before the action has run, and nothing is returned to the page.
 */
package com.zenmetro.android.sdk.oauth.web;

import android.webkit.JavascriptInterface;

import com.zenmetro.android.sdk.oauth.live.BaseActivity;

/**
 * The object that pages reach as "App". Each call is handed on to the screen on its UI thread.
 */
public class JsBridge {

    /**
     * The single screen that every call is forwarded to, fixed at construction.
     */
    private final BaseActivity mActivity;

    public JsBridge(BaseActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void showDialog(final String value) {
        // runOnUiThread runs the Runnable at once when already on the UI thread; otherwise it
        // queues it on the main looper.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.showDialog(value);
            }
        });
    }

    @JavascriptInterface
    public void showAlert(final String text, final String title) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.showAlert(text, title);
            }
        });
    }

    @JavascriptInterface
    public void loadUrl(final String toUrl) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.loadUrl(toUrl);
            }
        });
    }

    @JavascriptInterface
    public void showConfirm(final String value, final String path) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.showConfirm(value, path);
            }
        });
    }

    @JavascriptInterface
    public void openFileChooseForKitkat(final String allowFilePath, final String denyFilePath, final String isKitkat) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.openFileChooseForKitkat(allowFilePath, denyFilePath, isKitkat);
            }
        });
    }

    /**
     * This overload carries the full login details. The two-argument getToken below carries only
     * the provider and the token.
     */
    @JavascriptInterface
    public void getToken(final String providerType, final String accessToken, final String expiresAtMillis, final String userID, final String nickName, final String emailId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getToken(providerType, accessToken, expiresAtMillis, userID, nickName, emailId);
            }
        });
    }

    @JavascriptInterface
    public void copyToClipboard(final String toCopy) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.copyToClipboard(toCopy);
            }
        });
    }

    @JavascriptInterface
    public void getToken(final String providerType, final String token) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getToken(providerType, token);
            }
        });
    }

    @JavascriptInterface
    public void getTransferToken(final String providerType, final String transferToken, final String userId, final String nickName) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getTransferToken(providerType, transferToken, userId, nickName);
            }
        });
    }

    /**
     * Error calls are posted like the rest, so the screen finishes only once the UI thread runs
     * the Runnable. The tests idle the main looper for that reason.
     */
    @JavascriptInterface
    public void getErrorToken(final String errorCode, final String errorMessage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getErrorToken(errorCode, errorMessage);
            }
        });
    }

    @JavascriptInterface
    public void transferTokenError(final String errorCode, final String errorMessage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.transferTokenError(errorCode, errorMessage);
            }
        });
    }

    /**
     * This forwards to a hook that BaseActivity leaves empty, so whether the page's close request
     * does anything depends on the screen's override.
     */
    @JavascriptInterface
    public void webviewClose() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.webviewClose();
            }
        });
    }
}
