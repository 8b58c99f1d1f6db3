/*
 * Turns the server's JSON configuration reply into field values on a HarvestConfiguration and
 * keeps parts of it in preferences. The context overload takes the configuration held by
 * AgentConfigManager and has the two-argument overload fill in that same object in place. It then
 * stores the raw JSON only when the resulting data token is valid and the text differs from what
 * is already stored. The data token and sampling status go through helpers that first write any
 * new value to preferences and then read back the stored one, so a reply without them keeps the
 * last saved value. Within a parse, the optional "settings" block is applied first and some
 * top-level keys then override it.
 */
package com.pelrovo.agent.android.core.service;

import android.content.Context;
import android.text.TextUtils;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.utils.AgentUtils;
import com.pelrovo.agent.android.core.utils.PreferenceStore;
import com.pelrovo.agent.android.core.utils.logs.AgentLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析{@link HarvestConfiguration}
 *
 */
public class HarvestConfigParser {

    /**
     * 解析HarvestConfiguration，存入PreferenceStroe,并返回
     * 
     * @param jsonStr
     * @param harvestConfiguration
     *            为需要解析的HarvestConfiguration对象
     * @return 解析给定harvestConfiguration 得到的HarvestConfiguration
     * @throws JSONException
     */
    public static HarvestConfiguration saveAndParseHarvestConfiguration(String jsonStr, HarvestConfiguration harvestConfiguration) throws JSONException {
        // Returns null before touching the passed object. Otherwise the same instance that was
        // passed in is changed and returned, so callers holding it see every update.
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        // Malformed text throws JSONException to the caller before any setter has run, so a bad
        // reply leaves the configuration unchanged.
        JSONObject jsonObject = new JSONObject(jsonStr);

        // The opt* getters yield 0, "" or false for absent keys, so a reply that omits a key
        // resets the matching field to that value rather than keeping the old one.
        int activityTraceMaxReportAttempts = jsonObject.optInt("activity_trace_max_report_attempts");
        int activityTraceMaxSize = jsonObject.optInt("activity_trace_max_size");
        String atCapture = jsonObject.optString("at_capture");
        boolean collectNetworkErrors = jsonObject.optBoolean("collect_network_errors");
        String crossProcessId = jsonObject.optString("cross_process_id");
        String dataToken = jsonObject.optString("data_token");
        int reportMaxTransactionAge = jsonObject.optInt("report_max_transaction_age");
        int reportMaxTransactionCount = jsonObject.optInt("report_max_transaction_count");
        int responseBodyLimit = jsonObject.optInt("response_body_limit");
        long serverTimestamp = jsonObject.optLong("server_timestamp");
        int samplingStatus = jsonObject.optInt("samplingStatus");
        // Unlike the neighbouring reads, this key has an explicit fallback of 40 when it is
        // missing.
        int sessionTraceCacheNum = jsonObject.optInt("sm_value", 40);
        boolean sendDataUseSsl = jsonObject.optBoolean("send_data_use_ssl");

        JSONObject jsonObjectSettings = jsonObject.optJSONObject("settings");
        // The "close" flag defaults to false and is stored through the blueware switch setter.
        boolean close = jsonObject.optBoolean("close", false);
        harvestConfiguration.setBlueware_switch(close);

        // With a settings block, each missing switch becomes false. Each missing threshold takes
        // the same default that the else branch sets, so both paths give identical thresholds when
        // those keys are absent.
        if (jsonObjectSettings != null) {
            harvestConfiguration.setHttp_header_switch(jsonObjectSettings.optBoolean("switch.http.header"));
            harvestConfiguration.setWebview_switch(jsonObjectSettings.optBoolean("switch.webview"));
            harvestConfiguration.setActivity_trace_min_utilization(jsonObjectSettings.optDouble(
                    "threshold.activity", 0.4000000059604645));
            harvestConfiguration.setCollect_crash_errors(jsonObjectSettings.optBoolean("switch.crash"));
            // "setting.intervals" fills the max-report-attempts field here, but a top-level
            // "activity_trace_max_report_attempts" replaces it further down.
            harvestConfiguration.setActivity_trace_max_report_attempts(jsonObjectSettings.optInt(
                    "setting.intervals", 60));

            harvestConfiguration.setError_limit(jsonObjectSettings.optInt("threshold.http.batch.size",
                    50));
            harvestConfiguration.setHttpThresholds(jsonObjectSettings.optInt("threshold.http",
                    100));
            harvestConfiguration.setStack_trace_limit(jsonObjectSettings.optInt("threshold.http.stack.max",
                    10));

            harvestConfiguration.setActivity_trace_switch(jsonObjectSettings.optBoolean("switch.activity"));
            harvestConfiguration.setHttp_transaction_switch(jsonObjectSettings.optBoolean("switch.http"));
            harvestConfiguration.setHttp_error_switch(jsonObjectSettings.optBoolean("switch.http.error"));

            harvestConfiguration.setSwitch_http_params(jsonObjectSettings.optBoolean("switch.http.params"));

            // A new UserAppSessionConfig is built on every parse. The batch max defaults to 0 and
            // the linger interval defaults to 60000.
            int usdurBatchMax = jsonObjectSettings.optInt("threshold.userappsession.batch.max", 0);
            int usdurLinger = jsonObjectSettings.optInt("threshold.userappsession.linger", 60000);
            UserAppSessionConfig userAppSessionConfig = new UserAppSessionConfig();
            userAppSessionConfig.setInterval(usdurLinger);
            userAppSessionConfig.setMax(usdurBatchMax);
            harvestConfiguration.setUsdur(userAppSessionConfig);
            harvestConfiguration.setAnrSwitch(jsonObjectSettings.optBoolean("switch.anr"));
            harvestConfiguration.setAjaxSwitch(jsonObjectSettings.optBoolean("switch.ajax"));
            harvestConfiguration.setSm_switch(jsonObjectSettings.optBoolean("switch.frame"));

        } else {
            // Without a settings block, only these thresholds are reset. Switches and the
            // user-app-session config keep whatever the shared object already held.
            harvestConfiguration.setActivity_trace_min_utilization(0.4000000059604645);
            harvestConfiguration.setActivity_trace_max_report_attempts(60);
            harvestConfiguration.setError_limit(50);
            harvestConfiguration.setStack_trace_limit(10);
            harvestConfiguration.setHttpThresholds(100);
        }

        // A missing "pingSettingInfo" clears the ping addresses and zeroes the frequency and
        // sample rate, so stale ping targets from an earlier reply do not survive.
        JSONObject ping = jsonObject.optJSONObject("pingSettingInfo");
        if (ping != null) {
            harvestConfiguration.setPingAddrs(ping.optJSONArray("pingAddrs"));
            harvestConfiguration.setPingFrequency(ping.optInt("pingFrequency", 0));
            harvestConfiguration.setSampleRate(ping.optInt("sampleRate", 0));
        } else {
            harvestConfiguration.setPingAddrs(null);
            harvestConfiguration.setSampleRate(0);
            harvestConfiguration.setPingFrequency(0);
        }
        harvestConfiguration.setSend_data_use_ssl(sendDataUseSsl);
        harvestConfiguration.setSm_value(sessionTraceCacheNum);

        // has() separates an absent key from an explicit 0. With settings.intervals 30 and a
        // top-level value of 5 the result is 5; with the top-level key absent it stays 30.
        if (jsonObject.has("activity_trace_max_report_attempts")) {
            harvestConfiguration.setActivity_trace_max_report_attempts(activityTraceMaxReportAttempts);
        }
        harvestConfiguration.setActivity_trace_max_size(activityTraceMaxSize);
        harvestConfiguration.setAt_capture(atCapture);
        harvestConfiguration.setCollect_network_errors(collectNetworkErrors);
        harvestConfiguration.setCross_process_id(crossProcessId);
        harvestConfiguration.setReport_max_transaction_age(reportMaxTransactionAge);
        harvestConfiguration.setReport_max_transaction_count(reportMaxTransactionCount);
        harvestConfiguration.setResponse_body_limit(responseBodyLimit);
        harvestConfiguration.setServer_timestamp(serverTimestamp);
        // These helpers read and write preferences through PelroVoAgent.getContext(), so the agent
        // context must already be set. The stored token is also what the caller's validity check
        // sees.
        applyDataToken(harvestConfiguration, dataToken);
        applySamplingStatus(harvestConfiguration, samplingStatus);
        return harvestConfiguration;
    }

    /**
     * 解析HarvestConfiguration，存入PreferenceStroe,并返回
     * 
     * @param context
     * @param jsonStr
     * @return 解析给定json 得到的HarvestConfiguration对象
     * @throws JSONException
     */
    public static HarvestConfiguration saveAndParseHarvestConfiguration(Context context, String jsonStr) throws JSONException {
        if (TextUtils.isEmpty(jsonStr)) {
            AgentLog.getAgentLog().warning("  jsonObject  is null ");
            return null;
        }
        // Parsing goes straight into the live shared configuration, so it is changed even when the
        // token check below refuses to save the JSON.
        HarvestConfiguration currentHarvestConfiguration = AgentConfigManager.getInstance().getHarvestConfiguration();
        HarvestConfiguration tempHarvestConfiguration = saveAndParseHarvestConfiguration(jsonStr, currentHarvestConfiguration);
        // The raw reply is persisted only when it produced a valid data token. Otherwise nothing
        // is written, but the parsed object is still returned.
        if (tempHarvestConfiguration != null && tempHarvestConfiguration.getDataToken() != null && tempHarvestConfiguration.getDataToken().isValid()) {
            String currentConfByJson = PreferenceStore.getString(context, AgentUtils.getPreferenceFileName(context.getPackageName()), "pelrovo_harvestConfiguration", "");
            // An identical stored string skips the write, which avoids rewriting preferences on
            // every unchanged reply.
            if (!currentConfByJson.equals(jsonStr)) {
                PreferenceStore.putString(context, AgentUtils.getPreferenceFileName(context.getPackageName()), "pelrovo_harvestConfiguration", jsonStr);
            }  else {
                AgentLog.getAgentLog().warning("  jsonObject  is exmpy ");
            }
        } else {
            AgentLog.getAgentLog().error(" jsonObject is null or data token is not valid ,will not save");
        }
        return tempHarvestConfiguration;
    }

    /**
     * 如果有更新token，则更新token，否则直接读取本地保存的token，让其生效
     * 
     * @param harvestConfiguration
     * @param dataToken
     * @throws JSONException 
     */
    private static void applyDataToken(HarvestConfiguration harvestConfiguration, String dataToken) throws JSONException {
        // The token is kept in preferences as JSON array text under "data_token".
        String dataTokenLastUpdatePref = PreferenceStore.getString(PelroVoAgent.getContext(), AgentUtils.getPreferenceFileName(PelroVoAgent.getContext().getPackageName()),
                "data_token", "");
        // Only a non-empty token that differs from the stored one overwrites it. An empty token in
        // the reply leaves the earlier stored token in force.
        if (!TextUtils.isEmpty(dataToken) && !dataToken.equals(dataTokenLastUpdatePref)) {
            PreferenceStore.putString(PelroVoAgent.getContext(), AgentUtils.getPreferenceFileName(PelroVoAgent.getContext().getPackageName()),
                    "data_token", dataToken);
        }
        // The value is read back after the possible write, so the stored token applies whether or
        // not this reply carried one.
        String dataTokenLastUpdate = PreferenceStore.getString(PelroVoAgent.getContext(), AgentUtils.getPreferenceFileName(PelroVoAgent.getContext().getPackageName()),
                "data_token", "");
        if(!TextUtils.isEmpty(dataTokenLastUpdate)){
            // Stored text that is not a JSON array throws JSONException out through
            // saveAndParseHarvestConfiguration.
            JSONArray jsonarray = new JSONArray(dataTokenLastUpdate);
            
            // Exactly two elements are required. For example, "[12,34]" gives accountId 12 and
            // agentId 34, and the pair is applied only if DataToken judges it valid.
            if(jsonarray.length() == 2){
                int accountId = jsonarray.optInt(0);
                int agentId = jsonarray.optInt(1);

                DataToken token = new DataToken(accountId, agentId);
                if (token.isValid()) {
                    harvestConfiguration.setData_token(new int[] { accountId, agentId });
                } else {
                    // An invalid pair, a wrong element count or no stored token all leave a
                    // two-element array of zeros.
                    harvestConfiguration.setData_token(new int[2]);
                }
            } else {
                harvestConfiguration.setData_token(new int[2]);
            }
        } else {
            harvestConfiguration.setData_token(new int[2]);
        }
      
    }

    /**
     * A samplingStatus of 0, which is also what a missing key yields, keeps the stored value, and
     * 1 is used when nothing is stored. For example, a reply with 2 stores 2; a later reply
     * without the key still yields 2.
     */
    private static void applySamplingStatus(HarvestConfiguration harvestConfiguration, int samplingStatus) {

        if (samplingStatus != 0) {
            PreferenceStore.putInt(PelroVoAgent.getContext(), AgentUtils.getPreferenceFileName(PelroVoAgent.getContext().getPackageName()),
                    "samplingStatus", samplingStatus);
        }
        harvestConfiguration.setSamplingStatus(PreferenceStore.getInt(PelroVoAgent.getContext(), AgentUtils.getPreferenceFileName(PelroVoAgent.getContext().getPackageName()), "samplingStatus",
                1));
    }
}
