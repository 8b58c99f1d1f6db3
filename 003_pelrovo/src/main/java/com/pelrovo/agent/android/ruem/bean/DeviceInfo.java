package com.pelrovo.agent.android.ruem.bean;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.DeviceRootDetector;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The "device" part of a report (not the 001 line's core.utils.DeviceInfo).
 */
public class DeviceInfo implements BeanWrapper {
    private static final String TAG = Constants.LOG_PREFIX + DeviceInfo.class.getSimpleName();
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    /** read once: the check runs a shell command */
    private volatile Boolean rooted;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        Context context = AdkSettings.getInstance().getContext();
        try {
            json.put("id", AgentUtils.getImei(context));
            json.put("model", Build.MODEL);
            json.put("manufacturer", Build.MANUFACTURER);
            if (context != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                json.put("resolution", dm.widthPixels + "x" + dm.heightPixels);
            }
            json.put("language", Locale.getDefault().toString());
            if (rooted == null) {
                rooted = DeviceRootDetector.isDeviceRooted();
            }
            json.put("root", rooted.booleanValue());
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return json;
    }
}
