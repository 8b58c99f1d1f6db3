/*
 * Holds a device location (country, region and city codes and names, plus ip, lac and cid) and
 * writes its codes and names as JSON. A shared default is built lazily, with code "-1" and the
 * UNKNOWN name at each level and empty ip, lac and cid. create() hands out a copy of that default
 * for a caller to fill through the setters. getInstance() prefers the location held by AdkSettings
 * and falls back to the default. Every constructor argument and setter value passes through
 * AgentUtils.nullToEmpty before it is stored.
 */
package com.pelrovo.agent.android.ruem.bean;

import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo implements BeanWrapper {

    private static final String TAG = Constants.LOG_PREFIX + LocationInfo.class.getSimpleName();
    /**
     * Lazily created shared default; it is volatile so the unlocked null test in getDefault sees a
     * fully built object.
     */
    private volatile static LocationInfo instance = null;
    //location info
    public String countryCode = "-1";
    public String regionCode = "-1";
    public String cityCode = "-1";
    /**
     * Name used at every level of the default location; it is not empty, so the default passes
     * valid().
     */
    public final static String UNKNOWN = "未知";
    public String countryName = UNKNOWN;
    public String regionName = UNKNOWN;
    public String cityName = UNKNOWN;

    public String ip = "";

    public String lac = "";
    public String cid = "";


    private LocationInfo(String countryCode, String regionCode, String cityCode, String country,
            String region,
            String city, String ip, String lac, String cid) {

        synchronized (LocationInfo.class) {
                this.countryCode = AgentUtils.nullToEmpty(countryCode);
                this.regionCode = AgentUtils.nullToEmpty(regionCode);
                this.cityCode = AgentUtils.nullToEmpty(cityCode);
                this.countryName = AgentUtils.nullToEmpty(country);
                this.regionName = AgentUtils.nullToEmpty(region);
                this.cityName = AgentUtils.nullToEmpty(city);
                this.ip = AgentUtils.nullToEmpty(ip);
                this.lac = AgentUtils.nullToEmpty(lac);
                this.cid = AgentUtils.nullToEmpty(cid);
        }
    }

    /**
     * Returns a separate object with the same field values, so setters on the copy leave the
     * original, such as the shared default, unchanged.
     */
    public LocationInfo copy(){
        return new LocationInfo(countryCode, regionCode, cityCode, countryName, regionName, cityName, ip, lac, cid);
    }

    @Override
    public boolean equals(Object o){
        if(this == o){
            return true;
        }
        if(!(o instanceof LocationInfo)){
            return false;
        }

        LocationInfo location = (LocationInfo)o;
        return (this.ip == null) ? (location.ip == null) : this.ip.equals(location.ip);
    }

    /**
     * Derived from ip alone to stay consistent with equals; a null ip hashes to 0.
     */
    @Override
    public int hashCode(){
        return (this.ip == null) ? 0 : this.ip.hashCode();
    }

    public static LocationInfo getDefault() {
        // Double-checked creation: the unlocked test skips the lock once the default exists, and
        // the second test inside the lock stops two threads that both saw null from building two
        // defaults.
        if (instance == null) {
            synchronized (String.class) {
                if (instance == null) {
                    instance = new LocationInfo("-1", "-1", "-1", LocationInfo.UNKNOWN,
                            LocationInfo.UNKNOWN,
                            LocationInfo.UNKNOWN, "", "", "");
                }
            }
        }
        return instance;
    }

    /**
     * @return a new location holding the default values, for the caller to fill
     */
    public static LocationInfo create() {
        return getDefault().copy();
    }

    /**
     * @return the loaded location (AdkSettings' one) when there is one, else the default
     */
    public static LocationInfo getInstance() {
        LocationInfo loaded = AdkSettings.getInstance().location;
        return loaded != null ? loaded : getDefault();
    }

    @Override
    public JSONObject toJson() {
        // Stays null, and null is returned, only if allocating the JSONObject itself fails; a
        // failure during a put returns the object with the keys added so far.
        JSONObject locationObj = null;

        try {
            locationObj = new JSONObject();
            // Only the codes and names are written; ip, lac and cid are not part of the JSON.
            locationObj.put("countryCode", countryCode);
            locationObj.put("countryName", countryName);

            locationObj.put("regionCode", regionCode);
            locationObj.put("regionName", regionName);

            locationObj.put("cityCode", cityCode);
            locationObj.put("cityName", cityName);
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError o) {
            Utility.zlogE(getClass().getSimpleName(), o.getMessage());
        }
        return locationObj;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = AgentUtils.nullToEmpty(countryCode);
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = AgentUtils.nullToEmpty(regionCode);
    }

    public void setCountryName(String country) {
        this.countryName = AgentUtils.nullToEmpty(country);
    }

    public void setCityName(String city) {
        this.cityName = AgentUtils.nullToEmpty(city);
    }

    public void setIp(String ip) {
        this.ip = AgentUtils.nullToEmpty(ip);
    }

    public void setLac(String lac) {
        this.lac = AgentUtils.nullToEmpty(lac);
    }

    public void setCid(String cid) {
        this.cid = AgentUtils.nullToEmpty(cid);
    }

    public void setCityCode(String cityCode) {
        this.cityCode = AgentUtils.nullToEmpty(cityCode);
    }

    public void setRegionName(String region) {
        this.regionName = AgentUtils.nullToEmpty(region);
    }

    /**
     * Valid means countryName is neither null nor empty by TextUtils.isEmpty; the default
     * location, named UNKNOWN, counts as valid.
     */
    public boolean valid() {
        return !TextUtils.isEmpty(countryName);
    }
}
