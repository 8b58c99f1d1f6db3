package com.pelrovo.agent.android.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.module.health.HealthReporter;

/**
 * The network the device uses now: "wifi", the operator and mobile network type (e.g. "CMCC LTE"),
 * "none" when offline, "" when it cannot be told.
 */
public class NetworkStatusUtil {

    public static String collectNetworkStatus() {
        Context context = PelroVoAgent.getContext();
        if (context == null) {
            return "";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? "" : tm.getNetworkOperatorName();
            return (operator + " " + info.getSubtypeName()).trim();
        } catch (Throwable t) {
            HealthReporter.error(t, "collectNetworkStatus");
            return "";
        }
    }
}
