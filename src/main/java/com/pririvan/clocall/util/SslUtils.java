/*
 * Builds TLS socket factories and trust managers. defaultSocketFactory uses the platform defaults,
 * while fromRawResource and fromStreams trust only certificates read from streams through
 * trustManagersFrom. When loading fails, trustManagersFrom falls back to the system trust manager.
 * Failures are printed or swallowed and show up as null returns rather than exceptions. The
 * hostname verifier delegates every check to the platform default.
 */
package com.pririvan.clocall.util;

import android.content.Context;

import androidx.annotation.RawRes;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslUtils {
    /**
     * Throws even when reached by reflection, so the class can only be used through its static
     * methods.
     */
    private SslUtils() {
        throw new AssertionError();
    }

    public static SSLSocketFactory defaultSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        // 处理https安全证书问题，以及创建SSLContext（可选）
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults; any failure
            // returns null.
            sc.init(null, null, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception ignored) {
        }

        return ssfFactory;
    }

    public static SSLSocketFactory fromRawResource(Context context, @RawRes int id) {
        // trustManagersFrom closes the raw resource stream after reading its certificate.
        return fromStreams(context.getResources().openRawResource(id));
    }

    public static SSLSocketFactory fromStreams(InputStream... certificatesInputStreams) {
        synchronized (SslUtils.class) {
            SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Returns null only when the TLS algorithm is unavailable.
                return null;
            }

            // 处理https安全证书问题
            TrustManager[] trustManagers = trustManagersFrom(certificatesInputStreams);
            try {
                sslContext.init(null, trustManagers, new SecureRandom());
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            return sslContext.getSocketFactory();
        }
    }


    public static TrustAllHostnameVerifier createHostnameVerifier() {
        return new TrustAllHostnameVerifier();
    }


    public static TrustManager[] trustAllManagers() {
        return new X509TrustManager[]{trustAllManager()};
    }

    public static X509TrustManager trustAllManager() {
        X509TrustManager trustManager = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's installed CA certificates; the
            // first X509TrustManager found is returned, or null on error.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trustManager;
    }

    public static TrustManager[] trustManagersFrom(InputStream... certificatesInputStreams) {
        try {
            //Create a KeyStore containing our trusted CAs
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty in-memory store, which must happen before entries
            // can be set.
            keyStore.load(null, null);
            int index = 0;
            for (InputStream inputStream : certificatesInputStreams) {
                // Null streams are skipped without using up an alias, so streams (a, null, b) are
                // stored as "0" and "1".
                if (inputStream != null) {
                    // Certificate: java.security.cert.Certificate
                    Certificate certificate;
                    try {
                        certificate = certificateFactory.generateCertificate(inputStream);
                    } finally {
                        // Each stream is closed even when parsing fails; one bad certificate
                        // aborts the whole store and takes the fallback below.
                        inputStream.close();
                    }
                    keyStore.setCertificateEntry(Integer.toString(index++), certificate);
                }
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            return trustManagerFactory.getTrustManagers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 加载证书失败时退回到系统默认证书
        return trustAllManagers();
    }

    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        /**
         * Captured once at class load, so later calls to
         * HttpsURLConnection.setDefaultHostnameVerifier do not affect it.
         */
        private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_VERIFIER.verify(hostname, session);
        }
    }
}
