/*
 * Static wrapper around SharedPreferences that reads and writes single typed values in a named
 * private preference file, falling back to one shared default file when the file name is null.
 * Each writer commits synchronously and reports whether the commit succeeded; each reader returns
 * the caller's default when the key is absent. Any exception, including one from a null context,
 * is passed to HealthReporter.error and swallowed, so writers then return false and readers their
 * default. The typed accessors go through getSharedPreference, while clear and remove open the
 * file themselves with the same name rule.
 */
package com.pelrovo.agent.android.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrovo.agent.android.module.health.HealthReporter;

/**
 * 操作应用Preference
 */
public class PreferenceStore {

    /**
     * Used in place of any null file name, so every call with a null name shares this one file.
     */
    private static final String defaultFileName = "_default_pelrovo_cache_file_name";


    /**
     * commit() writes on the calling thread and returns false if the write fails; false is also
     * returned after a caught exception.
     */
    public static boolean putString(Context context, String fileName, String key, String value) {
        boolean tag = false;


        try {
            tag = getSharedPreference(context, fileName).edit().putString(key, value).commit();


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

        return tag;
    }

    public static boolean putBoolean(Context context, String fileName, String key, boolean value) {
        boolean tag = false;


        try {
            tag = getSharedPreference(context, fileName).edit().putBoolean(key, value).commit();


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

        return tag;
    }

    public static boolean putFloat(Context context, String fileName, String key, float value) {
        boolean tag = false;


        try {
            tag = getSharedPreference(context, fileName).edit().putFloat(key, value).commit();


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

        return tag;
    }

    public static boolean putLong(Context context, String fileName, String key, long value) {
        boolean tag = false;


        try {
            tag = getSharedPreference(context, fileName).edit().putLong(key, value).commit();


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

        return tag;
    }


    public static boolean putInt(Context context, String fileName, String key, int value) {
        boolean tag = false;
        try {
            tag = getSharedPreference(context, fileName).edit().putInt(key, value).commit();
        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }
        return tag;
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException, which
     * is caught here; for example a key written by putInt and read with getString yields
     * defaultValue.
     */
    public static String getString(Context context, String fileName, String key, String defaultValue) {
        String result = defaultValue;


        try {
            result = getSharedPreference(context, fileName).getString(key, defaultValue);


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

        return result;
    }

    public static boolean getBoolean(Context context, String fileName, String key, boolean defaultValue) {
        boolean result = defaultValue;


        try {
            result = getSharedPreference(context, fileName).getBoolean(key, defaultValue);


        } catch (Exception e) {

            HealthReporter.error(e, e.getMessage());
        }

        return result;
    }

    public static float getFloat(Context context, String fileName, String key, float defaultValue) {
        float result = defaultValue;


        try {
            result = getSharedPreference(context, fileName).getFloat(key, defaultValue);


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

        return result;
    }

    /**
     * Same fallback as the other readers: a missing key, a value of another type or a null context
     * all yield defaultValue.
     */
    public static int getInt(Context context, String fileName, String key, int defaultValue) {
        int result = defaultValue;


        try {
            result = getSharedPreference(context, fileName).getInt(key, defaultValue);


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());

        }

        return result;
    }

    public static long getLong(Context context, String fileName, String key, long defaultValue) {
        long result = defaultValue;


        try {
            result = getSharedPreference(context, fileName).getLong(key, defaultValue);


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

        return result;
    }

    /**
     * Reports presence whatever the stored type; false also covers a null context or any other
     * caught failure.
     */
    public static boolean isExists(Context context, String fileName, String key) {
        boolean result = false;


        try {
            result = getSharedPreference(context, fileName).contains(key);


        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

        return result;
    }

    /**
     * Removes every key in the file, not just one caller's; a null context throws inside the try
     * and is only reported.
     */
    public static void clear(Context context, String fileName) {

        try {
            context.getSharedPreferences(fileName == null ? defaultFileName : fileName, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit();
        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());

        }

    }

    /**
     * Removing a key that is absent still commits and is not treated as an error.
     */
    public static void remove(Context context, String fileName, String key) {

        try {
            context.getSharedPreferences(fileName == null ? defaultFileName : fileName, Context.MODE_PRIVATE)
                    .edit()
                    .remove(key)
                    .commit();
        } catch (Exception e) {
            HealthReporter.error(e, e.getMessage());
        }

    }


    /**
     * Unlike the wrappers above, lets exceptions escape: a null context throws
     * NullPointerException, which those wrappers catch and report.
     */
    public static SharedPreferences getSharedPreference(Context ctx, String fileName) {
        if (ctx == null)
            throw new NullPointerException("context's references shouldn't be null, maybe you can restart app!!");

        // MODE_PRIVATE keeps the file readable only by this app's user id.
        return ctx.getSharedPreferences(
                fileName == null ? defaultFileName : fileName,
                Context.MODE_PRIVATE);
    }
}
