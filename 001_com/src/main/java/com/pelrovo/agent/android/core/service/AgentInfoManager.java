package com.pelrovo.agent.android.core.service;

import android.content.Context;
import android.text.TextUtils;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.utils.DeviceInfo;
import com.pelrovo.agent.android.core.utils.LocationProvider;

/**
 * Agent-wide facts about the device (its resolved geo location) and the app (its version).
 */
public class AgentInfoManager {

    private static final AgentInfoManager instance = new AgentInfoManager();

    public final DeviceInformation deviceInformation = new DeviceInformation();

    public final ApplicationInformation applicationInformation = new ApplicationInformation();

    public static AgentInfoManager getInstance() {
        return instance;
    }

    /** True once the geo look-up has given a country. */
    public boolean isLocationValid() {
        return !TextUtils.isEmpty(deviceInformation.getCountryName());
    }

    public static class DeviceInformation {

        public String getCountryName() {
            return LocationProvider.loadLocationData().optString("country", "");
        }

        public String getRegionName() {
            return LocationProvider.loadLocationData().optString("region", "");
        }
    }

    public static class ApplicationInformation {

        /** The app's versionName, or "" when it has none. */
        public String getAppVersion() {
            Context context = PelroVoAgent.getContext();
            try {
                return context == null ? "" : DeviceInfo.getVersionName(context);
            } catch (Exception e) {
                return "";
            }
        }
    }
}
