package com.zenmetro.android.sdk.oauth.web;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmetro.android.sdk.oauth.dialog.SslWarningDialog;
import com.zenmetro.android.sdk.oauth.webview.WebViewCallback;

/**
 * Hands page loads and URL changes to the screen, and stops a page load at an SSL error with a
 * warning to the user.
 */
public class PageWebViewClient extends WebViewClient {

    private Context mContext;
    private WebViewCallback mCallback;
    private String mLanguage;

    public PageWebViewClient(Context context, WebViewCallback callback, String language) {
        mContext = context;
        mCallback = callback;
        mLanguage = language;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        new SslWarningDialog(handler, mContext, mLanguage);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        mCallback.onUrlChange(url);
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mCallback.onFinish(url);
    }
}
