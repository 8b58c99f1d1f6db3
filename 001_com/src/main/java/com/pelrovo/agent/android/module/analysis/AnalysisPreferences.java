/*
 * Persists the analysis module's pause time, session id, event sequence and last location as
 * single values in the private preference file "AnalysisData", using the agent's stored context
 * through PreferenceStore. Readers fall back to 0 or an empty string, so a first launch reads
 * sequence 0, pause time 0, and an empty session id and location fields.
 */
package com.pelrovo.agent.android.module.analysis;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.bean.Location;
import com.pelrovo.agent.android.core.utils.PreferenceStore;

/**
 * 存储用户行为分析模块
 */

public class AnalysisPreferences {

    /**文件名字**/
    private  static final String preferenceFileName ="AnalysisData" ;


    private static final String pauseTimeKey ="pauseTime" ;

    private static final String sessionIdKey ="sessionId";

    private static final String sequenceKey ="sequence";


    public static void savePauseTime(long pauseTime){
        PreferenceStore.putLong(PelroVoAgent.getContext(),preferenceFileName,pauseTimeKey,pauseTime);
    }

    public static long getPauseTime(){
       return PreferenceStore.getLong(PelroVoAgent.getContext(),preferenceFileName,pauseTimeKey,0) ;
    }


    public static void saveSessionId(String sessionId){
        PreferenceStore.putString(PelroVoAgent.getContext(),preferenceFileName,sessionIdKey ,sessionId );
    }

    public static String getSessionId(){
        return PreferenceStore.getString(PelroVoAgent.getContext(),preferenceFileName,sessionIdKey,"");
    }



    //国家代码
    private static final String countryCodekey ="countryCode";

    private static final String regionCodeKey ="regionCode";

    private static final String countryKey ="country";

    private static final String cityKey ="city";

    private static final String ipKey="ip";

    private static final String lacKey="lac";

    private static final String cidKey="cid";



    /**
     * location must be non-null, or the first getter throws before anything is written; each of
     * the seven fields is committed separately, so a failed write midway can leave older values in
     * the remaining keys.
     */
    public static void saveLocation(Location location){

        saveStringValue(countryCodekey,location.getCountryCode());

        saveStringValue(regionCodeKey,location.getRegionCode());

        saveStringValue(countryKey,location.getCountry());

        saveStringValue(cityKey,location.getCity());

        saveStringValue(ipKey,location.getIp());

        saveStringValue(lacKey,location.getLac());

        saveStringValue(cidKey,location.getCid());

    }

    private static void saveStringValue(String key,String value){
        PreferenceStore.putString(PelroVoAgent.getContext(),preferenceFileName,key,value);

    }

    /**
     * Always returns a new Location; fields that were never saved come back as empty strings.
     */
    public static Location getLocation(){

        Location location = new Location();

        location.setCountryCode(getStringValue(countryCodekey,""));

        location.setRegionCode(getStringValue(regionCodeKey,""));

        location.setCountry(getStringValue(countryKey,""));

        location.setCity(getStringValue(cityKey,""));

        location.setIp(getStringValue(ipKey,""));

        location.setLac(getStringValue(lacKey,""));

        location.setCid(getStringValue(cidKey,""));

        return location ;

    }

    private static String getStringValue(String key,String defaultValue){
        return PreferenceStore.getString(PelroVoAgent.getContext(),preferenceFileName,key,"");

    }


    /**
     * Stores the counter that the module reloads before numbering an ending event.
     */
    public static void saveSequence(long sequence) {
        PreferenceStore.putLong(PelroVoAgent.getContext(),preferenceFileName,sequenceKey,sequence);

    }

    public static long getSequence(){
        return PreferenceStore.getLong(PelroVoAgent.getContext(),preferenceFileName,sequenceKey,0);
    }

}
