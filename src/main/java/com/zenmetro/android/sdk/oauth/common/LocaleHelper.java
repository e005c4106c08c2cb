/*
 * Returns a Resources object for a given language code without changing the app's current locale.
 */
package com.zenmetro.android.sdk.oauth.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {



    /**
     * Returns resources localized for the given language code.
     *
     * @param context
     * @param language A string containing language code
     */
    @NonNull
    public static Resources getLocalizedResources(Context context, String language) {
        Configuration conf = context.getResources()
                .getConfiguration();
        // Copies the configuration so that setting the locale leaves the context's own
        // configuration untouched.
        conf = new Configuration(conf);

        // A null or empty language keeps the copied locale, so the result matches the context's
        // current resources.
        if(!TextUtils.isEmpty(language)) {
            switch (language) {
                case "ko":
                    conf.setLocale(new Locale("ko"));
                    break;
                case "ja":
                    conf.setLocale(new Locale("ja"));
                    break;
                case "en":
                    conf.setLocale(new Locale("en"));
                    break;
                case "zh-tw":
                    // Locale upper-cases the country, so "zh-tw" becomes zh_TW.
                    conf.setLocale(new Locale("zh", "tw"));
                    break;
                case "zh-cn":
                    conf.setLocale(new Locale("zh", "cn"));
                    break;
                // Any code not listed, such as "fr" or "ZH-TW", falls back to US English.
                default:
                    conf.setLocale(new Locale("en", "us"));
                    break;
            }
        }

        Context ctx = context.createConfigurationContext(conf);
        return ctx.getResources();
    }
}
