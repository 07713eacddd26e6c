package com.elnetec.apm.uem.mobile.android;

import java.security.KeyStore;

/**
 * Process-wide agent flags. DEBUG comes from the CPWR_DiagMode preference (AdkSettings), the
 * HTTPS settings from Core.startup, and bGCommIoErr is set by Http when a request fails and reset
 * by Core.fetchsend before each pass.
 */
class Global {
    static boolean DEBUG = false;

    static boolean bGCommIoErr = false;

    static boolean bGHttps = false;

    /**
     * When set, LocalX509TrustManager accepts any server certificate.
     */
    static boolean bGHttpsAnyCert = false;

    static KeyStore mKeyStore = null;
}
