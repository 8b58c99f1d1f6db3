package com.pelrovo.agent.android.ruem.bean;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "app" part of a report: the monitored app, as AdkSettings.ensureBasicInfo found it.
 */
public class AppInfo implements BeanWrapper {
    private static final String TAG = Constants.LOG_PREFIX + AppInfo.class.getSimpleName();
    private static final AppInfo INSTANCE = new AppInfo();

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", AdkSettings.appName);
            json.put("version", AdkSettings.versionName);
            json.put("build", AdkSettings.versionCode);
            json.put("packageName", AdkSettings.packageName);
            json.put("channel", AdkSettings.channel);
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return json;
    }
}
