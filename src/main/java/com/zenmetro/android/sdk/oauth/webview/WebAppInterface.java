/*
 * Declares host-side callbacks whose arguments are all Strings, so values such as expiresAtMillis
 * or isKitkat arrive as text for the implementer to parse. getToken is overloaded in six-argument
 * and two-argument forms.
 */
package com.zenmetro.android.sdk.oauth.webview;

public interface WebAppInterface {
    void showDialog(String value);

    void showAlert(String text, String title);

    void loadUrl(String toUrl);

    void showConfirm(String value, String path);

    void openFileChooseForKitkat(String allowFilePath, String denyFilePath, String isKitkat);

    void getToken(String providerType, String accessToken, String expiresAtMillis, String userID, String nickName, String emailId);

    void copyToClipboard(String toCopy);

    void getToken(String providerType, String token);

    void getTransferToken(String providerType, String transferToken, String userId, String nickName);

    void getErrorToken(String errorCode, String errorMessage);

    void transferTokenError(String errorCode, String errorMessage);
}
