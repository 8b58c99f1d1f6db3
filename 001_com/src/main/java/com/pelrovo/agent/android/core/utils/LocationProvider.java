package com.pelrovo.agent.android.core.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.bean.Location;
import com.pelrovo.agent.android.module.health.HealthReporter;

import org.json.JSONObject;

/**
 * The agent's current geo location: the reply of the geo look-up ({"code":0,"data":{...}}) that the ruem
 * agent's LocationUtil keeps in the preference file "_locationPelroVo", key "location".
 */
public class LocationProvider {

    private static final String LOCATION_FILE = "_locationPelroVo";

    private static final String LOCATION_KEY = "location";

    public static Location getLocation() {
        JSONObject data = loadLocationData();
        Location location = new Location();
        location.setCountryCode(data.optString("country_id", ""));
        location.setRegionCode(data.optString("region_id", ""));
        location.setCountry(data.optString("country", ""));
        location.setCity(data.optString("city", ""));
        location.setIp(data.optString("ip", ""));
        return location;
    }

    /** The "data" object of the kept geo reply; empty when there is none or it was not a success (code 0). */
    public static JSONObject loadLocationData() {
        Context context = PelroVoAgent.getContext();
        try {
            String reply = context == null ? "" : PreferenceStore.getString(context, LOCATION_FILE, LOCATION_KEY, "");
            if (!TextUtils.isEmpty(reply)) {
                JSONObject json = new JSONObject(reply);
                JSONObject data = json.optJSONObject("data");
                if (json.optInt("code", -1) == 0 && data != null) {
                    return data;
                }
            }
        } catch (Exception e) {
            HealthReporter.error(e, "loadLocationData");
        }
        return new JSONObject();
    }
}
