package com.pelrovo.agent.android.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelrovo.agent.android.module.health.HealthReporter;

import java.util.UUID;

/**
 * Small static helpers of the 001 line: preference file name, permissions, manifest meta data, operator.
 */
public class AgentUtils {

    /** The preference file that keeps the agent's state for an app package. */
    public static String getPreferenceFileName(String packageName) {
        return "com.pelrovo.agent.android.v2_" + packageName;
    }

    public static boolean checkPermissions(Context context, String permission) {
        return com.pelrovo.agent.android.ruem.util.AgentUtils.checkPermission(context, permission);
    }

    public static boolean checkPhoneState(Context context) {
        return checkPermissions(context, "android.permission.READ_PHONE_STATE");
    }

    /** The app's ApplicationInfo with its manifest meta data, or null. */
    public static ApplicationInfo getPelrovoApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable t) {
            HealthReporter.error(t, "getPelrovoApplicationInfo");
            return null;
        }
    }

    /** MCC and MNC of the current network operator ("46001"), or "" when unknown. */
    public static String getPelrovoNetworkOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Throwable t) {
            HealthReporter.error(t, "getPelrovoNetworkOperator");
            return "";
        }
    }

    public static boolean isNumberSequence(String text) {
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
    }

    public static String generateSessionId() {
        return UUID.randomUUID().toString();
    }
}
