/*
 * Wraps Android SharedPreferences with static typed getters and setters addressed by file name and
 * key. init must be called with a Context before any of them; until then getContext returns null,
 * and each wrapper catches the resulting failure and returns its default value or false. Because
 * the wrappers catch any Throwable and only log its message, callers learn of a failure only
 * through the return value. Writes use commit, so they reach storage before the call returns and
 * report whether they succeeded.
 */
package com.pelrovo.agent.android.ruem.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

public class SharedPreferenceUtil {
    private static final String TAG = Constants.LOG_PREFIX + SharedPreferenceUtil.class.getSimpleName();
    private static final String DEFAULT_CACHE_FILE_NAME = "_default_pelrovo_cache_file_name";

    /**
     * Kept static, so the Context passed to init stays referenced for the life of the process; the
     * lint warning about this is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Each call replaces the stored Context, and passing null puts the class back into its
     * uninitialized state.
     */
    public static void init(Context context) {
        appContext = context;
    }

    private static Context getContext() {
        if (appContext == null) {
            Utility.zlogE(TAG, "u should init the SharePreferenceUtils first");
            return null;
        }
        return appContext;
    }

    /**
     * Returns true only when commit reports the write was stored; false also covers a class with
     * no Context and any thrown error.
     */
    public static boolean putString(final String fileName, final String key, final String value) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).edit().putString(key, value).commit();
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static boolean putBoolean(final String fileName, final String key,
                                     final boolean value) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).edit().putBoolean(key, value).commit();
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static boolean putFloat(final String fileName, final String key, final float value) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).edit().putFloat(key, value).commit();
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static boolean putLong(final String fileName, final String key, final long value) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).edit().putLong(key, value).commit();
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static boolean putInt(final String fileName, final String key, final int value) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).edit().putInt(key, value).commit();
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    /**
     * Returns defValue when the key is absent, when the class has no Context, or when the stored
     * value has another type and the read throws.
     */
    public static String getString(final String fileName, final String key, final String defValue) {
        String ret = defValue;
        try {
            ret = getPreferences(fileName).getString(key, defValue);
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static boolean getBoolean(final String fileName, final String key,
                                     final boolean defValue) {
        boolean ret = defValue;
        try {
            ret = getPreferences(fileName).getBoolean(key, defValue);
        } catch (Throwable throwable) {
            Utility.zlogE(TAG, throwable.getMessage());
        }
        return ret;
    }


    /**
     * Gives the same answer as containsKey; the two differ only in logging errors at error level
     * rather than debug level.
     */
    public static boolean hasKey(final String fileName, final String key) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).contains(key);
        } catch (Throwable throwable) {
            Utility.zlogE(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static float getFloat(final String fileName, final String key, final float defValue) {
        float ret = defValue;
        try {
            ret = getPreferences(fileName).getFloat(key, defValue);
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static int getInt(final String fileName, final String key, final int defValue) {
        int ret = defValue;
        try {
            ret = getPreferences(fileName).getInt(key, defValue);
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    /**
     * LocationUtil reads its cache time through this method, and the default 0 it passes makes a
     * timed refresh due.
     */
    public static long getLong(final String fileName, final String key, final long defValue) {
        long ret = defValue;
        try {
            ret = getPreferences(fileName).getLong(key, defValue);
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static boolean containsKey(final String fileName, final String key) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).contains(key);
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }

        return ret;
    }

    /**
     * Removes every key in the named file in a single commit and returns true when that commit
     * succeeds.
     */
    public static boolean clearFile(final String fileName) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).edit().clear().commit();
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    public static boolean removeKey(final String fileName, final String key) {
        boolean ret = false;
        try {
            ret = getPreferences(fileName).edit().remove(key).commit();
        } catch (Throwable throwable) {
            Utility.zlogD(TAG, throwable.getMessage());
        }
        return ret;
    }

    /**
     * A null file name maps to the default cache file, so all calls with null share one file.
     * Unlike the wrappers, this method catches nothing, so a caller using it before init gets a
     * NullPointerException.
     */
    public static SharedPreferences getPreferences(final String fileName) {
        return getContext().getSharedPreferences(
                fileName == null ? DEFAULT_CACHE_FILE_NAME : fileName, Context.MODE_PRIVATE);
    }
}
