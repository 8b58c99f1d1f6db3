package com.pelrovo.agent.android.ruem.agent.comm;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;

/**
 * Process-wide mutable settings, read anew by every sendRequest, so a change applies to the next
 * request.
 */
public class CommConfig {
    public static final String TS_NOW_KEY = "__tsNow__";
    public static final String COOKIE = "Cookie";
    public static final int maxCacheSize = 500;

    public static String sessionCookie;
    /**
     * In seconds. Used for reports and configuration fetches: 300 becomes 300000 ms.
     */
    public static int sendTimeout = 300;
    /**
     * In seconds. Used only for time-sync requests.
     */
    public static int timeSyncTimeout = 10;
    public static boolean keepAliveEnabled = true;

    /**
     * A flag - if set to <code>true</code> all certificates (including self-signed) are trusted upon connection. Normally set to
     * <code>false</code>.
     */
    public static boolean trustAllCertificates = false;

    /**
     * A store of <code>X.509</code> certificates used to build the trust managers for a connection.
     */
    public static KeyStore keyStore = null;
    /**
     * Key managers used together with the key store when setting up the SSL context.
     */
    public static KeyManager[] keyManagers = null;

    public static final String switchStatusPath = "/mi/dc/v3/switch/status";
}
