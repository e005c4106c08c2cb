/*
 * Lists the server base URLs, in staging and live sets. Each staging entry differs from its live
 * counterpart only in the "s-" host prefix. getUrl returns the stored string, and callers build
 * full addresses by appending to it.
 */
package com.zenmetro.android.sdk.oauth.common;

public enum ServerUrl {
    //STAGING
    ACCOUNT_STAGING("https://s-apis.sdkhost.example/account/"),
    /**
     * The account, OAuth and story bases end in "/", so a relative path can be appended directly.
     */
    OAUTH_STAGING("https://s-apis.sdkhost.example/oauth2/"),

    /**
     * Login and transfer URLs end in "client_id=", so the client id is appended directly. For
     * example, LOGIN_ZENMETRO_LIVE + "abc" ends in "os=a&client_id=abc".
     */
    LOGIN_ZENMETRO_STAGING("https://s-apis.sdkhost.example/oauth2/v1/sdk/signin?os=a&client_id="),
    LOGIN_FACEBOOK_STAGING("https://s-apis.sdkhost.example/oauth2/v1/sdk/signin/facebook?os=a&client_id="),
    LOGIN_GOOGLE_STAGING("https://s-apis.sdkhost.example/oauth2/v1/sdk/signin/google?os=a&client_id="),

    /**
     * Transfer URLs follow the same pattern as login. The zenmetro variant has no provider
     * segment, while facebook and google add one after "token".
     */
    TRANSFER_ZENMETRO_STAGING("https://s-apis.sdkhost.example/oauth2/v1/sdk/transfer/token?os=a&client_id="),
    TRANSFER_FACEBOOK_STAGING("https://s-apis.sdkhost.example/oauth2/v1/sdk/transfer/token/facebook?os=a&client_id="),
    TRANSFER_GOOGLE_STAGING("https://s-apis.sdkhost.example/oauth2/v1/sdk/transfer/token/google?os=a&client_id="),

    STORY_STAGING("https://s-story.sdkhost.example/"),

    //LIVE
    ACCOUNT_LIVE("https://apis.sdkhost.example/account/"),
    /**
     * Same paths as OAUTH_STAGING, only on the live host.
     */
    OAUTH_LIVE("https://apis.sdkhost.example/oauth2/"),

    LOGIN_ZENMETRO_LIVE("https://apis.sdkhost.example/oauth2/v1/sdk/signin?os=a&client_id="),
    LOGIN_FACEBOOK_LIVE("https://apis.sdkhost.example/oauth2/v1/sdk/signin/facebook?os=a&client_id="),
    LOGIN_GOOGLE_LIVE("https://apis.sdkhost.example/oauth2/v1/sdk/signin/google?os=a&client_id="),

    TRANSFER_ZENMETRO_LIVE("https://apis.sdkhost.example/oauth2/v1/sdk/transfer/token?os=a&client_id="),
    TRANSFER_FACEBOOK_LIVE("https://apis.sdkhost.example/oauth2/v1/sdk/transfer/token/facebook?os=a&client_id="),
    TRANSFER_GOOGLE_LIVE("https://apis.sdkhost.example/oauth2/v1/sdk/transfer/token/google?os=a&client_id="),

    STORY_LIVE("https://story.sdkhost.example/");

    private String url;

    private ServerUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the exact constructor string, unchanged.
     */
    public String getUrl() {
        return url;
    }
}
