/*
 * Builds endpoint URLs from agentPath and sends the agent's traffic through sendRequest: visit
 * configuration fetches, action and crash reports, ANR reports and time sync. applyVisitConfig
 * consults the switch status, then fetchVisitConfig posts DataBean JSON to the settings endpoint,
 * retrying at the visit start endpoint on HTTP 404. The parsed ServerConfig goes to
 * CommunicationManager.applyConfig. The beacon signal is the path segment of collector URLs. It
 * starts from a saved preference or the properties' monitorUrl. resetBeaconSignal restores the
 * default and counts the resets, and setBeaconSignal ignores new values once more than
 * MAX_RETRY_ATTEMPTS resets have occurred.
 */
package com.pelrovo.agent.android.ruem.agent.comm;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.CommunicationManager;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.NewVisitorData;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;
import com.pelrovo.agent.android.ruem.bean.DataBean;
import com.pelrovo.agent.android.ruem.util.LocationUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestExecutor extends BaseCommHandler {

    private static final String TAG = Constants.LOG_PREFIX + "RequestExecutor";
    private static final String DEFAULT_MONITOR_URL = "oneMonitor";

    /**
     * sendReport posts to the action report URL for this type and to the crash report URL for any
     * other value.
     */
    public static final Integer SEND_TYPE_VISIT = 1;
    /**
     * Gives bufferSize 30 * 1024 = 30720 bytes.
     */
    private static final Integer defaultBufferKb = 30;

    private CommunicationManager communicationManager;

    /**
     * Selects where buildCollectorUrl places the beacon signal within agentPath.
     */
    private boolean managedCluster;
    private int bufferSize;

    /**
     * Number of times resetBeaconSignal actually changed the beacon signal; cleared only by
     * resetRetryAttempts.
     */
    private AtomicInteger retryAttempts = new AtomicInteger(0);

    private static final String MANAGED_CLUSTER_KEY = "managedCluster";
    public static final String MONITOR_URL_KEY = "monitorUrl";
    public static final String BEACON_SIGNAL_KEY = "beaconSignal";
    /**
     * setBeaconSignal falls back to the default once the count exceeds 3, so from the fourth reset
     * onward.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;

    private String visitStartPath = "/mi/dc/v3/visit/start";

    private String settingsPath = "/mi/dc/v3/agent/settings";
    private String actionReportPath = "/mi/dc/v3/action/report";
    private String crashReportPath = "/mi/dc/v3/crash/report";
    private String anrReportPath = "/mi/dc/v3/anr/report";
    /**
     * Base prefix for every endpoint URL; the URL builders concatenate it with a path that starts
     * with "/".
     */
    private String agentPath;
    private boolean defaultStartUp;
    private String monitorUrl = DEFAULT_MONITOR_URL;
    private String beaconSignal = DEFAULT_MONITOR_URL;

    public RequestExecutor(CommunicationManager communicationManager, String agentPath, boolean defaultStartUp) {
        managedCluster = false;
        bufferSize = defaultBufferKb.intValue() * 1024;

        this.communicationManager = communicationManager;
        this.agentPath = agentPath;
        this.defaultStartUp = defaultStartUp;

        // At this point monitorUrl is still the default, so a missing preference yields the
        // default segment.
        beaconSignal = AdkSettings.getInstance().loadPrefValue(BEACON_SIGNAL_KEY, getMonitorUrl());

        Properties rtProp = AgentRuntime.loadProperties(AdkSettings.getInstance().getContext());
        if (rtProp != null) {
            String managedClusterProp = rtProp.getProperty(MANAGED_CLUSTER_KEY);
            if (managedClusterProp != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // value leaves it false.
                managedCluster = Boolean.parseBoolean(managedClusterProp);
            }

            String propUrl = rtProp.getProperty(MONITOR_URL_KEY);
            if (propUrl != null) {
                // A monitorUrl property overrides both fields, discarding any beacon signal
                // restored from preferences.
                monitorUrl = propUrl;
                beaconSignal = monitorUrl;
            }
        }
    }

    /**
     * Parses a visit response that uses the long keys.
     */
    public ServerConfig parseVisitConfig(String data) {
        // Returns null for null input or a non-empty "message" field. If the text is not valid
        // JSON, it returns a ServerConfig whose boxed fields all stay null, including
        // configLoaded.
        if (data == null) {
            return null;
        }
        ServerConfig config = new ServerConfig();

        try {
            JSONObject jsonData = new JSONObject(data);
            String message = jsonData.optString("message", "");
            if (!"".equals(message)) {
                Utility.zlogE(TAG, "Acme visits failed:" + message);
                return null;
            } else {
                // Each key falls back to the given default when absent, so an empty object {}
                // yields appId 0, HTTP, web, crash, lifecycle, action and ANR collection on, and
                // the rest off.
                config.appId = jsonData.optInt("appId", 0);

                config.httpCollected = jsonData.optBoolean("httpCollected", true);
                config.socketCollected = jsonData.optBoolean("socketCollected", false);

                config.httpParameterCollected = jsonData.optBoolean("httpParameterCollected", false);
                config.httpRequestHeaderCollected = jsonData.optBoolean("httpRequestHeaderCollected", false);
                config.httpResponseHeaderCollected = jsonData.optBoolean("httpResponseHeaderCollected", false);
                config.errorHttpResponseCollected = jsonData.optBoolean("errorHttpResponseCollected", false);

                config.webViewCollected = jsonData.optBoolean("webViewCollected", true);
                config.crashCollected = jsonData.optBoolean("crashCollected", true);
                
                config.lifeCycleCollected = jsonData.optBoolean("lifeCycleCollected", true);
                config.actionCollected = jsonData.optBoolean("actionCollected", true);
                config.anrCollected = jsonData.optBoolean("anrCollected", true);

                config.dnsCollected = jsonData.optBoolean("dnsCollected", false);

                config.visitTimeout = jsonData.optInt("visitTimeout", 1800000);
                config.dataSendInterval = jsonData.optInt("dataSendInterval", 60000);
                // opt returns the raw value, so an absent key gives null. Any non-Integer value
                // throws ClassCastException, which is not caught here and propagates to the
                // caller.
                config.slowPageThreshold = (Integer) jsonData.opt("slowPageThreshold");

                // Set only on the success path; the failure returns above leave it unset.
                config.configLoaded = true;

                Utility.zlogW(TAG, "Acme Agent sends Visit successfully...");
            }
        } catch (JSONException e) {
            Utility.zlogE(TAG, e.getMessage());
            return config;
        } catch (OutOfMemoryError err) {
            Utility.zlogE(TAG, err.getMessage());
            return config;
        }
        return config;
    }

    /**
     * Parses a visit response that uses the short keys.
     */
    public ServerConfig parseShortVisitConfig(String data) {
        // Same contract as parseVisitConfig, but with abbreviated keys, for example "visitTO" for
        // visitTimeout and "sendINVL" for dataSendInterval.
        if (data == null) {
            return null;
        }
        ServerConfig config = new ServerConfig();
        try {
            JSONObject jsonData = new JSONObject(data);
            String message = jsonData.optString("message", "");
            if (!"".equals(message)) {
                Utility.zlogE(TAG, "Acme visits failed:" + message);
                return null;
            } else {
                config.appId = jsonData.optInt("appId", 0);

                config.httpCollected = jsonData.optBoolean("http", true);
                config.socketCollected = jsonData.optBoolean("socket", false);

                config.httpParameterCollected = jsonData.optBoolean("httpParam", false);
                config.httpRequestHeaderCollected = jsonData.optBoolean("httpReqHDR", false);
                config.httpResponseHeaderCollected = jsonData.optBoolean("httpResHDR", false);
                config.errorHttpResponseCollected = jsonData.optBoolean("errorHttpRes", false);

                config.webViewCollected = jsonData.optBoolean("web", true);
                config.crashCollected = jsonData.optBoolean("crash", true);
                
                config.lifeCycleCollected = jsonData.optBoolean("lifeCycle", true);
                config.actionCollected = jsonData.optBoolean("action", true);
                config.anrCollected = jsonData.optBoolean("anr", true);

                config.dnsCollected = jsonData.optBoolean("dns", false);

                config.visitTimeout = jsonData.optInt("visitTO", 1800000);
                config.dataSendInterval = jsonData.optInt("sendINVL", 60000);
                config.slowPageThreshold = (Integer) jsonData.opt("slowPageTHR");

                config.configLoaded = true;

                Utility.zlogW(TAG, "Acme Agent sends Visit successfully...");
            }
        } catch (JSONException e) {
            Utility.zlogE(TAG, e.getMessage());
            return config;
        } catch (OutOfMemoryError err) {
            Utility.zlogE(TAG, err.getMessage());
            return config;
        }
        return config;
    }

    /**
     * Every collection flag is false and configLoaded is false. appId and slowPageThreshold stay
     * null.
     */
    public ServerConfig disabledConfig() {
        ServerConfig config = new ServerConfig();

        config.httpCollected = false;

        config.httpParameterCollected = false;
        config.httpRequestHeaderCollected = false;
        config.httpResponseHeaderCollected = false;
        config.errorHttpResponseCollected = false;

        config.webViewCollected = false;
        config.crashCollected = false;
        
        config.lifeCycleCollected = false;
        config.actionCollected = false;
        config.anrCollected = false;
        config.dnsCollected = false;
        config.socketCollected = false;
        config.visitTimeout = 1800000;
        config.dataSendInterval = 60000;

        config.configLoaded = false;
        Utility.zlogW(TAG, "Acme Agent close all switch...");
        return config;
    }

    /**
     * Sends an ANR stack trace to the server.
     */
    public boolean sendAnrReport(String anrData) {
        // With the ANR switch off, nothing is sent and the call reports failure.
        if (!AgentCore.anrSwitch.get()) {
            Utility.zlogD(TAG, "request anr switch:" + AgentCore.anrSwitch.get());
            return false;
        }

        if (anrData == null) {
            return false;
        }

        ServerResponse serverResponse = new ServerResponse();
        sendRequest(anrReportUrl(), anrData, null, CommConfig.sendTimeout, serverResponse);
        // Success is judged only by HTTP 200; the response body is ignored.
        return serverResponse.responseCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Exceptions from the switch check or from applyConfig are logged at debug level and end the
     * call. applyConfig can receive null when the fetch yields no body or the server reports a
     * message.
     */
    public void applyVisitConfig(long responseId, TimeSyncInfo agentTimeSyncInfo) {
        ServerConfig config = null;

        try {
            // check switch status
            boolean switchOn = SwitchStatusChecker.getInstance().isSwitchOn(agentPath, defaultStartUp);
            if (!switchOn) {
                Utility.zlogE(TAG, "switch status is off! agent don't run!");
                config = disabledConfig();
            } else {
                Utility.zlogE(TAG, "switch status is on! agent will run!");
                // Passes null as the starting config, so a failed fetch returns null unchanged.
                config = fetchVisitConfig(agentTimeSyncInfo, config);
            }
            communicationManager.applyConfig(config, responseId);
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError err) {
            Utility.zlogE(TAG, err.getMessage());
        }

    }

    private ServerConfig fetchVisitConfig(TimeSyncInfo agentTimeSyncInfo, ServerConfig config) {
        String data = null;
        // The device location is refreshed before the DataBean payload is serialized.
        AdkSettings.getInstance().location = LocationUtil.loadLocation();
        String formedData = DataBean.getInstance().toJson().toString();
        ServerResponse serverResponse = new ServerResponse();
        sendRequest(settingsUrl(), formedData, agentTimeSyncInfo, CommConfig.sendTimeout, serverResponse);
        data = serverResponse.responseBody;
        // Only HTTP 404 triggers the fallback to the visit start endpoint, which is parsed with
        // the long keys.
        if (serverResponse.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // fall back to the visit start endpoint
            config = fetchVisitConfigFallback(agentTimeSyncInfo, config);
        } else {
            // A body exists only after HTTP 200, so any 200 reply is parsed with the short keys.
            if (data != null) {
                config = parseShortVisitConfig(data);
            } else {
                // Only codes of 500 or more notify the communication manager. A code of 0 from a
                // failed connection, or a 4xx other than 404, is only logged.
                if (serverResponse.responseCode >= 500) {
                    communicationManager.onServerError();
                }
                Utility.zlogW(TAG, "Acme Agent send Visit failed...ResponseCode is :" + serverResponse.responseCode);
            }
        }
        return config;
    }

    private ServerConfig fetchVisitConfigFallback(TimeSyncInfo agentTimeSyncInfo, ServerConfig config) {
        String data = null;
        AdkSettings.getInstance().location = LocationUtil.loadLocation();
        String formedData = DataBean.getInstance().toJson().toString();
        ServerResponse serverResponse = new ServerResponse();
        sendRequest(visitStartUrl(), formedData, agentTimeSyncInfo, CommConfig.sendTimeout, serverResponse);
        data = serverResponse.responseBody;

        if (data != null) {
            config = parseVisitConfig(data);
        } else {
            if (serverResponse.responseCode >= 500) {
                communicationManager.onServerError();
            }
            Utility.zlogW(TAG, "Acme Agent send Visit failed...ResponseCode is :" + serverResponse.responseCode);
        }
        return config;
    }

    private String settingsUrl() {
        return agentPath + settingsPath;
    }

    private String visitStartUrl() {
        return agentPath + visitStartPath;
    }

    private String actionReportUrl() {
        return agentPath + actionReportPath;
    }

    public String crashReportUrl() {
        return agentPath + crashReportPath;
    }

    public String anrReportUrl() {
        return agentPath + anrReportPath;
    }

    /**
     * Marks the new-visitor send as pending but not as sent, so later calls skip this step until
     * those flags change.
     */
    public boolean sendReport(int sendType, long responseId, String data, boolean updateConfig) {
        boolean hasNewVisitor = false;

        if (!AdkSettings.getInstance().newVisitorSent.get() && !AdkSettings.getInstance().newVisitorSentPending.get()) {
            // A non-null result replaces the whole payload for this send.
            String newVisitDataLite = NewVisitorData.build(data);
            if (newVisitDataLite != null) {
                hasNewVisitor = true;
                AdkSettings.getInstance().newVisitorSentPending.set(true);
                data = newVisitDataLite;
            }
        }

        ServerConfig config = null;
        String formedUrl = "";
        if (sendType == SEND_TYPE_VISIT) {
            formedUrl = actionReportUrl();
        } else {
            formedUrl = crashReportUrl();
        }
        ServerResponse serverResponse = new ServerResponse();
        sendRequest(formedUrl, data, null, CommConfig.sendTimeout, serverResponse);
        String raw = serverResponse.responseBody;

        if (updateConfig) {
            // The raw body is handed over even when it is null, for example after a non-200 reply.
            communicationManager.handleReportResponse(raw, responseId);
        }
        // True only when a body was read, which happens only on HTTP 200.
        return raw != null;
    }

    private String buildCollectorUrl(boolean timeSync) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(this.agentPath);

        if (managedCluster) {
            int index = urlBuilder.lastIndexOf("/");

            // doesn't exist then set it
            if (index < 0) {
                urlBuilder.append("/");
                urlBuilder.append(beaconSignal);
            } else {
                // insert the beacon signal before the last path segment
                urlBuilder.insert(index, "/" + beaconSignal);
            }
        } else {
            urlBuilder.append("/");
            urlBuilder.append(beaconSignal);
        }

        urlBuilder.append("?");
        urlBuilder.append("type");
        urlBuilder.append("=");
        if (timeSync) {
            // time sync request
            urlBuilder.append("mts");
        } else { // user data request with server, application and agent version
            AdkSettings adk = AdkSettings.getInstance();
            urlBuilder.append("m");
            urlBuilder.append("&");
            urlBuilder.append("srvid");
            urlBuilder.append("=");
            // serverId is appended as is, while the application id and agent version are
            // URL-encoded.
            urlBuilder.append(adk.serverId);
            urlBuilder.append("&");
            urlBuilder.append("app");
            urlBuilder.append("=");
            urlBuilder.append(Utility.urlEncode(AdkSettings.applId));

            urlBuilder.append("&");
            urlBuilder.append("va");
            urlBuilder.append("=");
            urlBuilder.append(Utility.urlEncode(adk.agentVersion));
        }
        return urlBuilder.toString();
    }

    public String getMonitorUrl() {
        return this.monitorUrl;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public TimeSyncInfo syncTime(TimeSyncInfo agentTimeSyncInfo) {
        TimeSyncInfo info = null;
        ServerResponse serverResponse = new ServerResponse();
        // Sends an empty body and uses the shorter time-sync timeout, 10 seconds by default.
        sendRequest(buildCollectorUrl(true), "", agentTimeSyncInfo, CommConfig.timeSyncTimeout, serverResponse);

        // Parse the server timestamp.
        String raw = serverResponse.responseBody;
        if (raw != null) {
            info = parseTimeSync(raw);
        }
        return info;
    }

    public TimeSyncInfo parseTimeSync(final String timesync) {
        if (timesync == null) {
            return null;
        }

        // The reply must begin with the type pair followed by '&', so a bare "type=mts" is
        // rejected.
        if (!timesync.startsWith("type=mts&")) { // time sync type + '&'
            return null;
        }

        // "type=mts&t1=100&t2=105" parses to requestTime 100 and responseTime 105; a missing or
        // unparsable t1 or t2 rejects the reply.
        Map<String, String> params = parseQueryParams(timesync);
        if (params == null) {
            return null;
        }

        Long startTimeParam = Utility.parseLong("t1", params.get("t1"), -1L, Long.MAX_VALUE);
        if (startTimeParam == null) {
            return null;
        }

        Long endTimeParam = Utility.parseLong("t2", params.get("t2"), -1L, Long.MAX_VALUE);
        if (endTimeParam == null) {
            return null;
        }

        TimeSyncInfo info = new TimeSyncInfo();
        info.requestTime = startTimeParam;
        info.responseTime = endTimeParam;
        return info;
    }

    private Map<String, String> parseQueryParams(String timeSync) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : timeSync.split("&")) {
            String[] components = pair.split("=");
            // Any pair without exactly one '=' rejects the whole string, for example "t1",
            // "a=b=c", or the empty pair in "a=1&&b=2". A trailing '&' is tolerated because split
            // drops trailing empty strings.
            if (components.length != 2) {
                return null;
            }
            // A repeated key keeps its last value.
            params.put(components[0], components[1]);
        }
        return params;
    }

    private void setBeaconSignal(String monitor) {
        // A null or empty value, or more than MAX_RETRY_ATTEMPTS prior resets, selects the default
        // monitor URL instead.
        if (monitor == null || monitor.length() <= 0 || retryAttempts.get() > MAX_RETRY_ATTEMPTS) {
            // If the beacon signal is invalid or the retry limit is exceeded,
            // reset to the default monitor url
            monitor = getMonitorUrl();
        } else {
            if (Constants.DEBUG) {
                Utility.zlogD(TAG, String.format("Setting dtMonitor: %s attempt: %s ", monitor, retryAttempts.get()));
            }
        }

        // Unchanged values skip the preference write.
        if (monitor.equals(this.beaconSignal)) {
            return;
        }

        // The stored preference is cleared when the new value equals the default, so only real
        // overrides survive a restart.
        this.beaconSignal = monitor;

        // If the beacon signal and the default monitor url match, then there is nothing to save to storage
        AdkSettings.getInstance().savePrefValue(BEACON_SIGNAL_KEY,
                getMonitorUrl().equals(this.beaconSignal) ? null : this.beaconSignal);
    }

    public void resetRetryAttempts() {
        // Restores full retry allowance so setBeaconSignal accepts overrides again.
        this.retryAttempts.set(0);
    }

    @Override
    protected void resetBeaconSignal() {
        // Acts only when an override is active, so the retry count rises only on an actual change.
        if (!getMonitorUrl().equals(this.beaconSignal)) {
            if (Constants.DEBUG) {
                Utility.zlogD(TAG, String.format("Resetting beacon signal (%s) to (%s)", this.beaconSignal, getMonitorUrl()));
            }
            this.beaconSignal = getMonitorUrl();
            // Clearing the preference makes the next constructor start from the default.
            AdkSettings.getInstance().savePrefValue(BEACON_SIGNAL_KEY, null);

            // count how often the beacon signal has been reset
            this.retryAttempts.incrementAndGet();
        }
    }

}
