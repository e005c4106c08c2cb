/*
 * Two callbacks, each given a URL string: onFinish and onUrlChange.
 */
package com.zenmetro.android.sdk.oauth.webview;

public interface WebViewCallback {
    void onFinish(String url);
    void onUrlChange(String url);
}
