/*
 * Turns one crash into a self-contained JSON report. The constructor passes the crash name up as
 * both segment name and exception name. Setters then fill in location, threads, session id, event
 * time and the UI step snapshot. toJSON runs last and reads all of them, together with singleton
 * device, OS, customer, carrier and settings data. Each JSON helper catches its own failures and
 * returns whatever keys it managed to add, so one bad field yields a partial report instead of an
 * exception.
 */
package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.crash.CrashReportSnapshot;
import com.pelrovo.agent.android.ruem.agent.crash.CrashThread;
import com.pelrovo.agent.android.ruem.agent.metrics.AndroidMetrics;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.bean.BeanWrapper;
import com.pelrovo.agent.android.ruem.bean.CarrierInfo;
import com.pelrovo.agent.android.ruem.bean.CustomerInfo;
import com.pelrovo.agent.android.ruem.bean.DeviceInfo;
import com.pelrovo.agent.android.ruem.bean.DeviceStatus;
import com.pelrovo.agent.android.ruem.bean.LocationInfo;
import com.pelrovo.agent.android.ruem.bean.OsInfo;
import com.pelrovo.agent.android.ruem.util.AgentConstants;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UEM Crash segment.
 * 
 */
public class CrashSegment extends ErrorSegment {

    /**
     * Built once when the class loads, so a later change to LOG_PREFIX does not reach it.
     */
    private static final String TAG = Constants.LOG_PREFIX + "CrashSegment.class";

    protected String location;
    /**
     * Serialized in list order under data.threads by getThreadsJson.
     */
    private List<CrashThread> threads;
    protected String crashSessionId;
    protected String crashEventTime;

    /**
     * Optional; when it is unset the report carries an empty uiTrace array.
     */
    private CrashReportSnapshot crashStepsHistory;

    /**
     * 
     * @param name crash name
     * @param reason crash reason
     * @param stacktrace crash stacktrace
     * @param parentId parent tag id
     */
    public CrashSegment(String name, String reason, String stacktrace, String parentId) {
        // The name goes in twice: as the segment name and as the exception name, which later
        // appears in data.exception.name.
        super(name, name, reason, stacktrace, parentId);
        // Runs after ErrorSegment's constructor has set 28, so 3 replaces it; ErrorSegment.toJSON,
        // which only writes output for 28, is overridden here anyway.
        setLcEventType(3);

    }

    /**
     * Set crash location.
     * 
     * @param location crash location
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Set crash threads.
     * 
     * @param threads crash threads
     */
    public void setThreads(List<CrashThread> threads) {
        this.threads = threads;
    }

    /**
     * Set crash session Id.
     * 
     * @param crashSessionID crash session Id
     */
    public void setCrashSessionId(String crashSessionID) {
        crashSessionId = crashSessionID;
    }

    /**
     * Set crash event time.
     * 
     * @param crashEventTime crash event time
     */
    public void setCrashEventTime(String crashEventTime) {
        this.crashEventTime = crashEventTime;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            // Set before any put, so getEventType reports 50 once a report has been built, even if
            // a later put fails.
            this.eventType = 50;

            // The visit id is read from shared static state when the report is built, not when the
            // segment was created.
            json.put("visitID", AgentConstants.currentVisitId);
            json.put("visitStartTime",
                        AgentUtils.fetchVisitStartTime(AgentConstants.currentVisitId));
            // The timestamp is the session clock plus Utility.getOffsetTime, while deviceTime
            // below is raw wall-clock milliseconds.
            json.put("timestamp", getCurrentTime() + Utility.getOffsetTime());
            json.put("agent", getAgentJson());
            json.put("app", getAppJson());
            json.put("device", DeviceInfo.getInstance().toJson());
            json.put("data", getDataJson());
            json.put("customer", CustomerInfo.getInstance().toJson());
            json.put("os", OsInfo.getInstance().toJson());

            // Location may be absent; the null check below sends an empty object instead of
            // dropping the geo key.
            LocationInfo locationInfo = AdkSettings.getInstance().location;

            json.put("geo", locationInfo == null ? new JSONObject() : locationInfo.toJson());
            json.put("carrier", CarrierInfo.getInstance().toJson());
            json.put("uiTrace", crashStepsHistory == null ? new JSONArray() : crashStepsHistory.toJson());
            json.put("status", new StatusInfo().toJson());
            json.put("deviceTime", System.currentTimeMillis());
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Utility.zlogE(TAG, e.getMessage());
        }

        return json;
    }

    /**
     * Set the crash steps history.
     * 
     * @param crashStepsHistory crash snapshot
     */
    public void setCrashStepsHistory(CrashReportSnapshot crashStepsHistory) {
        this.crashStepsHistory = crashStepsHistory;
    }

    /**
     * An inner class, so it can use the outer TAG. It refreshes metrics before reading them, so
     * orientation and disk values reflect the moment the report is built.
     */
    class StatusInfo implements BeanWrapper {
        @Override
        public JSONObject toJson() {

            AndroidMetrics dm = AndroidMetrics.getInstance();
            // Must run before the field reads below, otherwise values from an earlier refresh are
            // sent.
            dm.update();

            JSONObject json = new JSONObject();

            try {
                json.put("ui_orientation", dm.orientation);
                json.put("hardDisk", dm.hardDisk);
                json.put("system", new DeviceStatus().toJson());
            } catch (JSONException e) {
                Utility.zlogD(TAG, e.getMessage());
            } catch (OutOfMemoryError e) {
                Utility.zlogE(TAG, e.getMessage());
            }

            return json;
        }
    }

    private JSONArray getThreadsJson() {
        JSONArray array = new JSONArray();
        // Adds one JSON entry per thread, in list order.
        for (CrashThread thread : threads) {
            array.put(thread.toJson());
        }

        return array;
    }

    private JSONObject getAppJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", AdkSettings.appName);
            json.put("version", AdkSettings.versionName);
            json.put("build", AdkSettings.versionCode);
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Utility.zlogE(TAG, e.getMessage());
        }

        return json;
    }

    private JSONObject getAgentJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", "android");
            // The agent section pairs a fixed platform name with the value from
            // Version.getVersion.
            json.put("version", Version.getVersion());
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Utility.zlogE(TAG, e.getMessage());
        }

        return json;
    }

    /**
     * Builds data.exception from the fields kept by ErrorSegment plus location, then adds the
     * thread list; runningApps is always an empty array. A null location or reason is left out,
     * because org.json's put removes the key for a null value.
     */
    private JSONObject getDataJson() {
        JSONObject json = new JSONObject();
        JSONObject exceptionJson = new JSONObject();

        try {
            exceptionJson.put("name", exceptionName);
            exceptionJson.put("cause", reason);
            exceptionJson.put("location", location);
            json.put("exception", exceptionJson);
            json.put("threads", getThreadsJson());
            json.put("runningApps", new JSONArray());
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Utility.zlogE(TAG, e.getMessage());
        }

        return json;
    }

}
