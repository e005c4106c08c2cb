package com.zenmetro.android.sdk.oauth.webview;

public interface WebAppInterface {
    void showDialog(String value);

    void showAlert(String text, String title);

    void loadUrl(String toUrl);

    void showConfirm(String value, String path);

    void openFileChooseForKitkat(String allowFilePath, String denyFilePath, String isKitkat);

    void getToken(String nation, String lang, String cafeAlias, String userAgent, String csrf, String fpau);

    void copyToClipboard(String toCopy);

    void getToken(String facebook, String token);

    void getTransferToken(String facebook, String transferToken, String userId, String token);

    void getErrorToken(String providerType, String accessToken);

    void transferTokenError(String userId, String count);
}
