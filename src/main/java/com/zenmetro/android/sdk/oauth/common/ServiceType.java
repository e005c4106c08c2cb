/*
 * Eight service kinds; login and transfer names match ServerUrl constant prefixes.
 */
package com.zenmetro.android.sdk.oauth.common;

public enum ServiceType {
    LOGIN_ZENMETRO,
    LOGIN_FACEBOOK,
    LOGIN_GOOGLE,
    TRANSFER_ZENMETRO,
    TRANSFER_FACEBOOK,
    TRANSFER_GOOGLE,
    STORY,
    CS
}
