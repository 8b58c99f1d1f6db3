/*
 * Fetches the device's IP-based location from an HTTP endpoint, caches the raw JSON reply in
 * SharedPreferences together with its save time, and later parses that cache into a LocationInfo.
 * refreshLocation is the write path: under a shared lock it calls fetchLocationString and, on a
 * non-empty reply, saveLocation. loadLocation is the read path and does no network work, so it
 * returns an empty LocationInfo until some refresh has stored a reply.
 */
package com.pelrovo.agent.android.ruem.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;
import com.pelrovo.agent.android.ruem.bean.LocationInfo;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class LocationUtil {
    private static final String TAG = "LocationUtil";
    private static final ReentrantLock locationLock = new ReentrantLock();
    /**
     * This is the default endpoint. fetchLocationString overwrites this static field whenever it
     * finds a configured URL and otherwise keeps the last value, so a URL set once is reused even
     * after its setting is cleared.
     */
    private static String locationUrl = "http://collector.example/services/ip?ip=myip";

    /**
     * Returns the whole response body joined into one string with line breaks dropped. It returns
     * an empty string when the URL, connection or read fails; the error is printed and never
     * thrown.
     */
    private static String fetchLocationString() {
        String locationStr = "";
        BufferedReader in = null;
        try {
            // The URL is chosen in order: the geo host from AdkSettings, then the one
            // WebRequestHooks holds, then the pelroVoLocationUrl property read directly.
            if (!TextUtils.isEmpty(AdkSettings.getInstance().appGeoHost)) {
                locationUrl = AdkSettings.getInstance().appGeoHost;
            } else if (!TextUtils.isEmpty(WebRequestHooks.locationUrl)) {
                locationUrl = WebRequestHooks.locationUrl;
            } else {
                // before WebRequestHooks applied the properties: read the setting itself
                Properties p = AgentRuntime.loadProperties(AdkSettings.getInstance().getContext());
                if (p != null && !TextUtils.isEmpty(p.getProperty("pelroVoLocationUrl"))) {
                    locationUrl = p.getProperty("pelroVoLocationUrl");
                }
            }
            URL url = new URL(locationUrl);
            URLConnection conn = url.openConnection();
            // Each timeout is 10 seconds, so on a slow endpoint a call can hold its caller, and
            // locationLock, for tens of seconds before failing.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            if (inputStream != null) {
                in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                locationStr = sb.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            AgentUtils.close(in);
        }
        return locationStr;
    }

    /**
     * 刷新定位，并存储定位数据
     */
    public static void refreshLocation(boolean byTimeout) {
        Context ctx = AdkSettings.getInstance().getContext();
        if (ctx == null) {
            return;
        }
        // The lock serializes refreshes, so two callers cannot fetch and rewrite the cache at the
        // same time.
        locationLock.lock();
        try {
            if (byTimeout) {
                Long lastRequestTime = SharedPreferenceUtil.getLong("_locationOneAPMcacheTime", "locationcacheTime", 0L);
                if ((System.currentTimeMillis() - lastRequestTime) > 1000 * 60 * 60 * 6) {
                    String locationString = fetchLocationString();
                    if (!"".equals(locationString)) {
                        saveLocation(ctx, locationString);
                    }
                } else {
                    Utility.zlogD(TAG, " location service cache time < 6 hours ,donothing");
                }
            } else {
                String locationString = fetchLocationString();
                if (!"".equals(locationString)) {
                    saveLocation(ctx, locationString);
                    AgentCore.flushIfEnabled();
                }
            }
        } finally {
            locationLock.unlock();
        }
    }


    private static void saveLocation(Context ctx, String locationString) {
        SharedPreferenceUtil.putString("_locationPelroVo", "location", locationString);
        SharedPreferenceUtil.putLong("_locationOneAPMcacheTime", "locationcacheTime", System.currentTimeMillis());
    }

    /**
     * load location through SharedPreferences
     *
     * @return locationInfo
     */
    public static LocationInfo loadLocation() {
        LocationInfo locationInfo = LocationInfo.create();
        try {
            AdkSettings.getInstance().getContext();
            String locationStr = SharedPreferenceUtil.getString("_locationPelroVo", "location", "");

            if (!"".equals(locationStr)) {
                JSONObject jsonObject = new JSONObject(locationStr);
                Utility.zlogD(TAG, "read location message from SharedPreferences  :" + jsonObject.toString());
                int code = jsonObject.optInt("code", -1);
                if (code == 0) {
                    JSONObject joData = jsonObject.optJSONObject("data");
                    if (joData != null) {
                        String countryCode = joData.optString("country_id", "");
                        String regionCode = joData.optString("region_id", "");
                        String cityCode = joData.optString("city_id", "");
                        String country = joData.optString("country", "");
                        String regionName = joData.optString("region", "");
                        String cityName = joData.optString("city", "");
                        String ip = joData.optString("ip", "");

                        locationInfo.setCountryCode(countryCode);
                        locationInfo.setRegionCode(regionCode);
                        locationInfo.setCityCode(cityCode);
                        locationInfo.setCountryName(country);
                        locationInfo.setRegionName(regionName);
                        locationInfo.setCityName(cityName);
                        locationInfo.setIp(ip);

                    }

                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return locationInfo;
    }
}
