/*
 * Wraps the platform's default X509 trust manager, built from the given KeyStore, and forwards the
 * client check, server check and issuer query to it. The server check reads Global.bGHttpsAnyCert
 * on each call rather than at construction, so a later change to the flag takes effect at once.
 */
package com.elnetec.apm.uem.mobile.android;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of the given KeyStore (the system's when it is null), or any server
 * certificate when Global.bGHttpsAnyCert is set.
 */
class LocalX509TrustManager implements X509TrustManager {
    private final X509TrustManager standardTrustManager;

    LocalX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The factory must be initialised before getTrustManagers is called, and only the first
        // X509TrustManager it returns is used.
        factory.init(keyStore);
        X509TrustManager found = null;
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        // Throwing here instead of keeping null lets every check method call standardTrustManager
        // without a null test.
        if (found == null) {
            throw new NoSuchAlgorithmException("no X509TrustManager available");
        }
        standardTrustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!Global.bGHttpsAnyCert) {
            standardTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
