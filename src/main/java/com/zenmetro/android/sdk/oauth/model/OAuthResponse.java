package com.zenmetro.android.sdk.oauth.model;

/**
 * The server's JSON answer, filled by Gson. An answer with a non-blank error is a failure.
 */
public class OAuthResponse {
    public String access_token;
    public String expires_at_millis;
    public String expires_in;
    public String error;
    public String error_description;
    public Result result;

    public static class Result {
        public String cafeUploadPathFileName;
    }
}
