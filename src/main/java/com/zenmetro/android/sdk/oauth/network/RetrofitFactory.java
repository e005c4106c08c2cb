/*
 * Builds Retrofit service proxies over an OkHttp client that trusts either one bundled certificate
 * or the platform's default CAs. createService chooses the trust source by API level and stores
 * the resulting socket factory in a static field. It then builds the client with the configured
 * timeouts and a Gson converter. Each call rebuilds the socket factory, the client and the
 * Retrofit instance.
 */
package com.zenmetro.android.sdk.oauth.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.common.Config;
import com.zenmetro.android.sdk.oauth.common.ServerUrl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    /**
     * Overwritten by every createService call before use, and read nowhere else in this class.
     */
    private static SSLSocketFactory sslSocketFactory;

    private static SSLSocketFactory createDefaultSocketFactory() {
        try {
            // Initializing with a null KeyStore makes the factory use the platform's default
            // trusted CAs; any failure is rethrown unchecked.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static SSLSocketFactory createPinnedSocketFactory(Context context){
        SSLSocketFactory sslFactory;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            // Reads one X.509 certificate from the raw resource and closes the stream even on
            // failure. Try-with-resources needs API 19, which matches the KitKat target.
            try (InputStream caInput = context.getResources().openRawResource(R.raw.zenmetro_com)) {
                ca = cf.generateCertificate(caInput);
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // An empty key store holding that single certificate under alias "ca" means only
            // chains ending at it are trusted.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            sslFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            //no certificate settings
            sslFactory = createDefaultSocketFactory();
        }
        // Returns the pinned factory, or the platform-default one if any step above threw.
        return sslFactory;
    }

    public static Object createService(Context context, Class<?> serviceClass, ServerUrl serverUrl){

        // API levels above 18 (JELLY_BEAN_MR2), that is 19 and up, use the bundled certificate;
        // older ones use the default trust store.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
            sslSocketFactory = createPinnedSocketFactory(context);
        }else{
            sslSocketFactory = createDefaultSocketFactory();

        }

        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(sslSocketFactory)
                .readTimeout(Config.timeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(Config.timeoutSeconds, TimeUnit.SECONDS)
                .build();

        // Relative endpoint paths resolve against this base URL, which Retrofit requires to end
        // with a slash.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(serverUrl.getUrl()).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return  retrofit.create(serviceClass);
    }
}
