package com.zenmetro.android.sdk.oauth.web;

import android.webkit.WebChromeClient;

/**
 * The screens' WebChromeClient. The pages ask for dialogs through the bridge "App", so the
 * framework's default handling is all they need here.
 */
public class JsChromeClient extends WebChromeClient {
}
