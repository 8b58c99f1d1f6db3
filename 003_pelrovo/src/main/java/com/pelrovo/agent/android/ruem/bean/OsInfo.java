/*
 * Provides one shared description of the operating system, named "Android" with the release string
 * from Build.VERSION.RELEASE, and writes it as JSON under the keys name and version.
 */
package com.pelrovo.agent.android.ruem.bean;

import android.os.Build;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class OsInfo implements BeanWrapper {
    private static final String TAG = Constants.LOG_PREFIX + OsInfo.class.getSimpleName();
    private volatile static OsInfo instance = null;

    public String name;
    public String version;

    /**
     * Static flag flipped to true by the first constructor run; only that run fills name and
     * version, so any later construction would leave both null.
     */
    private static boolean initialized = false;

    private OsInfo() {

        synchronized (OsInfo.class) {
            if (!initialized) {
                initialized = !initialized;
                this.name = "Android";
                this.version = getOsVersion();
            }
        }
    }

    public static OsInfo getInstance() {
        // Double-checked creation: only the first caller that still finds no instance inside the
        // lock runs the constructor.
        if (instance == null) {
            synchronized (String.class) {
                if (instance == null) {
                    instance = new OsInfo();
                }
            }
        }
        return instance;

    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("version", this.version);
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (java.lang.OutOfMemoryError o) {
            Utility.zlogE(getClass().getSimpleName(), o.getMessage());
        }
        return json;
    }
}
