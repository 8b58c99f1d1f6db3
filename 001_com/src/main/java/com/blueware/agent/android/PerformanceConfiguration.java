package com.blueware.agent.android;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Where the com.blueware classes send: the crash host and whether to use https, taken from the agent's
 * collector base URL (agentStartupPath).
 */
public class PerformanceConfiguration {

    private static final PerformanceConfiguration instance = new PerformanceConfiguration();

    private volatile boolean useSSL = false;

    private volatile String crashHost = "";

    public static PerformanceConfiguration getInstance() {
        return instance;
    }

    /** Takes host[:port] and the scheme of a collector base URL such as http://127.0.0.1:8090. */
    public void setCollectorUrl(String agentStartupPath) {
        if (TextUtils.isEmpty(agentStartupPath)) {
            return;
        }
        Uri uri = Uri.parse(agentStartupPath.trim());
        useSSL = "https".equalsIgnoreCase(uri.getScheme());
        crashHost = uri.getEncodedAuthority();
    }

    public boolean getUseSSL() {
        return useSSL;
    }

    public String getCrashHost() {
        return crashHost;
    }
}
