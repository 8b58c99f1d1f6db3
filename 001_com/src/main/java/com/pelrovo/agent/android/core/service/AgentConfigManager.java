/*
 * Keeps one harvest configuration per process and turns its flags into global agent switches.
 * getHarvestConfiguration reloads the saved JSON from the app's preference file whenever the held
 * configuration lacks a valid data token. It falls back to defaults when nothing is stored or
 * parsing throws. parseHarvestConfiguration takes a server response and skips one whose MD5 was
 * applied within the last 30 minutes. It replaces the held configuration only when the parsed
 * result has a valid token. Both paths call applySwitches, which writes static fields in
 * PelroVoAgent and AgentSwitches, and clear wipes the preference file and resets the held object
 * in place.
 */
package com.pelrovo.agent.android.core.service;

import android.content.Context;
import android.text.TextUtils;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.utils.AgentSwitches;
import com.pelrovo.agent.android.core.utils.AgentUtils;
import com.pelrovo.agent.android.core.utils.BoundedCache;
import com.pelrovo.agent.android.core.utils.Md5Utils;
import com.pelrovo.agent.android.core.utils.PreferenceStore;
import com.pelrovo.agent.android.core.utils.logs.AgentLog;
import com.pelrovo.agent.android.module.health.HealthReporter;

import org.json.JSONException;

public class AgentConfigManager {

    // 实例对象
    private volatile static AgentConfigManager instance = null;

    /**
     * May be null when the singleton is built before the agent has a context;
     * getHarvestConfiguration retries PelroVoAgent.getContext() on each call until one is
     * available.
     */
    private Context context = null;

    private HarvestConfiguration harvestConfiguration = new HarvestConfiguration();

    public final static String CONFIGURE_SAVE_STATE_KEY = "pelrovo_harvestConfiguration";

    // MD5 of a parsed response -> time it was last parsed
    private static final BoundedCache<String, Long> parsedResponseTimes = new BoundedCache<String, Long>(10);

    /**
     * 获取实例对象
     *
     * @return 实例对象
     */
    public static AgentConfigManager getInstance() {
        if (instance == null) {
            synchronized (AgentConfigManager.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from creating two instances.
                if (instance == null) {
                    instance = new AgentConfigManager(PelroVoAgent.getContext());
                }
            }
        }
        return instance;
    }

    public AgentConfigManager(Context context) {
        this.context = context;
    }

    public HarvestConfiguration getHarvestConfiguration() {
        // With no context at all, defaults are returned without being stored in the field, so a
        // later call can still load the saved configuration.
        if (context == null) {
            Context appContext = PelroVoAgent.getContext();
            if (appContext == null) {
                return HarvestConfiguration.getDefaultHarvestConfiguration();
            }
            context = appContext;
        }
        try {

            // A held configuration with a valid token is returned unchanged; only a missing or
            // invalid token triggers reading the stored JSON.
            if (harvestConfiguration == null
                    || harvestConfiguration.getDataToken() == null
                    || !harvestConfiguration.getDataToken().isValid()) {
                String localConfigJsonString = PreferenceStore.getString(context
                        , AgentUtils.getPreferenceFileName(context.getPackageName())
                        , CONFIGURE_SAVE_STATE_KEY, "");
                if (!TextUtils.isEmpty(localConfigJsonString)) {
                    // The held object is passed in alongside the stored JSON, and the returned
                    // configuration replaces it before the switches are applied.
                    harvestConfiguration = HarvestConfigParser.saveAndParseHarvestConfiguration(localConfigJsonString,
                            harvestConfiguration);
                    applySwitches(harvestConfiguration);
                    return harvestConfiguration;
                }
                // local harvestConfiguration is not exists
                harvestConfiguration = HarvestConfiguration.getDefaultHarvestConfiguration();
            }
        } catch (JSONException e) {
            // A JSON failure in the stored data also leaves callers with a usable default
            // configuration rather than a half-parsed one.
            HealthReporter.error(e, "");
            harvestConfiguration = HarvestConfiguration.getDefaultHarvestConfiguration();
        }
        return harvestConfiguration;
    }

    private static void applySwitches(HarvestConfiguration harvestConfiguration) {
        if (harvestConfiguration == null) {
            return;
        }
        // A true blueware_switch disables the agent and forces every switch below to false, e.g.
        // blueware_switch true with webview_switch true gives SWITCH_WEBVIEW false.
        boolean blueware_switch = harvestConfiguration.getBlueware_switch();
        PelroVoAgent.disableAgent = blueware_switch;
        AgentSwitches.SWITCH_HTTP_HEADER = !blueware_switch && harvestConfiguration.getHttp_header_switch();
        AgentSwitches.SWITCH_WEBVIEW = !blueware_switch && harvestConfiguration.getWebview_switch();
        AgentSwitches.SWITCH_CRASH = !blueware_switch && harvestConfiguration.getCollect_crash_errors();
        AgentSwitches.SWITCH_ACTIVITY = !blueware_switch && harvestConfiguration.getActivity_trace_switch();
        AgentSwitches.SWITCH_HTTP = !blueware_switch && harvestConfiguration.getHttp_transaction_switch();
        AgentSwitches.SWITCH_HTTP_ERROR = !blueware_switch && harvestConfiguration.getHttp_error_switch();
        AgentSwitches.SWITCH_HTTP_PARAMS = !blueware_switch && harvestConfiguration.getSwitch_http_params();
        AgentSwitches.SWITCH_ANR = !blueware_switch && harvestConfiguration.getAnrSwitch();
        AgentSwitches.SWITCH_AJAX = !blueware_switch && harvestConfiguration.getAjaxSwitch();
        AgentSwitches.SWITCH_FRAME = !blueware_switch && harvestConfiguration.getSm_switch();
    }

    public void clear() {
        try {
            if (context != null) {
                PreferenceStore.clear(context, AgentUtils.getPreferenceFileName(context.getPackageName()));
            }
        } catch (Throwable e) {
            HealthReporter.error(e, "");
        }
        // Resets the existing object rather than replacing it, so holders of the earlier reference
        // also see the defaults.
        harvestConfiguration.setDefaultValues();
    }

    /**
     * parse the Response String
     *
     * @param response data
     * @return true if a valid configuration was parsed and applied
     */
    public boolean parseHarvestConfiguration(String response) {
        if (TextUtils.isEmpty(response)) {
            AgentLog.getAgentLog().debug(" parse harvest configuration ,response is empty or null ");
            return false;
        }

        // Identical response text hashes to the same key, so a repeat within 1800000 ms is
        // refused: parsed at time T, the same text at T plus 10 minutes returns false, at T plus
        // 31 minutes it is parsed again.
        String md5 = Md5Utils.generateMD5Code(response);
        Long lastParsedTime = parsedResponseTimes.get(md5);
        if (lastParsedTime != null
                && System.currentTimeMillis() < lastParsedTime + 1800000L) {
            AgentLog.getAgentLog().debug(" parse harvest configuration  return data less than 30 minutes ,"
                    + "will not parse ,return null .");
            return false;
        }
        try {
            HarvestConfiguration tmpHarvestConfiguration = HarvestConfigParser.saveAndParseHarvestConfiguration(
                    PelroVoAgent.getContext(), response);
            if (tmpHarvestConfiguration == null || tmpHarvestConfiguration.getDataToken() == null) {
                AgentLog.getAgentLog().error(
                        " parseHarvestConfiguration method parse return  null value or data token is not valid .");
                return false;
            }
            // A response with an invalid token leaves the held configuration and switches
            // untouched and is not recorded, so it may be retried at once.
            if (!tmpHarvestConfiguration.getDataToken().isValid()) {
                return false;
            }
            harvestConfiguration = tmpHarvestConfiguration;
            applySwitches(harvestConfiguration);
            // The timestamp is stored only after a successful apply, so failed parses never block
            // a retry.
            parsedResponseTimes.put(Md5Utils.generateMD5Code(response), System.currentTimeMillis());
            return true;
        } catch (JSONException e) {
            AgentLog.getAgentLog().warning(" parse response error :" + e.getMessage());
            return false;
        }
    }
}
