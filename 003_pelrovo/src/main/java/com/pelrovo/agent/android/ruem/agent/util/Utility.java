package com.pelrovo.agent.android.ruem.agent.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import java.io.Closeable;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers of the agent: logging, event sequence numbers, the server clock offset and small string and
 * context utilities.
 */
public final class Utility {
    private static final String TAG = Constants.LOG_PREFIX + Utility.class.getSimpleName();

    private static final AtomicInteger eventSeqNum = new AtomicInteger(0);

    private Utility() {
    }

    public static void zlogD(String tag, String msg) {
        if (Constants.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void zlogD(String tag, String msg, Throwable t) {
        if (Constants.DEBUG) {
            Log.d(tag, String.valueOf(msg), t);
        }
    }

    public static void zlogI(String tag, String msg) {
        if (Constants.DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void zlogW(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void zlogE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void zlogE(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /** Returns the next sequence number of the events of this visit. */
    public static int getEventSeqNum() {
        return eventSeqNum.incrementAndGet();
    }

    public static void resetEventSeqNum() {
        eventSeqNum.set(0);
    }

    /** The offset of the server's clock to this device's clock, added to every time the agent reports. */
    public static long getOffsetTime() {
        return Session.getSession().timeOffset;
    }

    /** A request URL as the agent names it: without its query, at most 250 characters. */
    public static String trimWebRequest(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        return trimEventName(query < 0 ? url : url.substring(0, query), 250);
    }

    public static String trimEventName(String name, int maxLength) {
        if (name != null && name.length() > maxLength) {
            return name.substring(0, maxLength);
        }
        return name;
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, Constants.UTF8_CHARSET);
        } catch (Exception e) {
            zlogE(TAG, "urlEncode failed", e);
            return value;
        }
    }

    /** Parses a long parameter; null when it is missing, not a number or outside [min, max]. */
    public static Long parseLong(String name, String value, long min, long max) {
        if (value == null) {
            zlogD(TAG, "missing parameter " + name);
            return null;
        }
        try {
            long l = Long.parseLong(value);
            if (l < min || l > max) {
                zlogD(TAG, "parameter " + name + " out of range: " + value);
                return null;
            }
            return l;
        } catch (NumberFormatException e) {
            zlogD(TAG, "invalid parameter " + name + ": " + value);
            return null;
        }
    }

    /** Resolves a "@string/name" reference to the app's string resource; other values are returned as they are. */
    public static String getStrValue(Context context, String keyOrRef, String defValue) {
        if (keyOrRef == null || context == null || !keyOrRef.startsWith(Constants.STRING_RESOURCE_TYPE + "/")) {
            return keyOrRef == null ? defValue : keyOrRef;
        }
        int id = context.getResources().getIdentifier(keyOrRef.substring(Constants.STRING_RESOURCE_TYPE.length() + 1),
                "string", context.getPackageName());
        return id == 0 ? defValue : context.getString(id);
    }

    /** {versionName, versionCode, appName, packageName} of the app the agent runs in. */
    public static String[] getAppVersionCodeAndName() {
        String[] vals = {"", "", "", ""};
        Context context = AdkSettings.getInstance().getContext();
        if (context == null) {
            return vals;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            vals[0] = TextUtils.isEmpty(info.versionName) ? "" : info.versionName;
            vals[1] = String.valueOf(info.versionCode);
            vals[2] = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            vals[3] = context.getPackageName();
        } catch (Exception e) {
            zlogE(TAG, "getAppVersionCodeAndName failed", e);
        }
        return vals;
    }

    public static boolean hasPermissions(Context context) {
        for (String permission : Constants.REQUIRED_PERMISSIONS) {
            if (!AgentUtils.checkPermission(context, permission)) {
                zlogW(TAG, "missing permission " + permission);
                return false;
            }
        }
        return true;
    }

    public static void close(Closeable closeable) {
        AgentUtils.close(closeable);
    }
}
