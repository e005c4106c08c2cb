/*
 * Mutable static settings shared process-wide: an enabled flag and a timeout.
 */
package com.zenmetro.android.sdk.oauth.common;

public class Config {
    public static boolean enabled = false;
    public static long timeoutSeconds = 30;
}
