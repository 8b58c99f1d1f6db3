package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.comm.ServerConfig;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.SharedPreferenceUtil;

import java.util.ArrayList;

/**
 * Applies what the collector answers: its settings to the agent's switches, and a report's reply to the stored rows
 * (sent rows are deleted, unsent ones are sent again later).
 */
public class CommunicationManager {
    private static final String TAG = Constants.LOG_PREFIX + CommunicationManager.class.getSimpleName();

    public void applyConfig(ServerConfig config, long responseId) {
        if (config == null) {
            return;
        }
        AgentCore.setAgentActive(Boolean.TRUE.equals(config.configLoaded));
        AgentCore.httpCollectSwitch.set(Boolean.TRUE.equals(config.httpCollected));
        AgentCore.socketSwitch.set(Boolean.TRUE.equals(config.socketCollected));
        AgentCore.httpHeaderSwitch.set(Boolean.TRUE.equals(config.httpRequestHeaderCollected));
        AgentCore.httpResponseHeaderSwitch.set(Boolean.TRUE.equals(config.httpResponseHeaderCollected));
        AgentCore.httpErrorResponseSwitch.set(Boolean.TRUE.equals(config.errorHttpResponseCollected));
        AgentCore.dnsSwitch.set(Boolean.TRUE.equals(config.dnsCollected));
        AgentCore.anrSwitch.set(Boolean.TRUE.equals(config.anrCollected));
        AgentCore.lifeCycleSwitch.set(Boolean.TRUE.equals(config.lifeCycleCollected));
        AgentCore.actionSwitch.set(Boolean.TRUE.equals(config.actionCollected));
        SharedPreferenceUtil.putBoolean("file_sp_switch", "key_sp_switch_dns", AgentCore.dnsSwitch.get());
        if (config.visitTimeout != null) {
            AgentCore.visitTimeoutMs = config.visitTimeout;
        }
        if (config.dataSendInterval != null && config.dataSendInterval >= AgentCore.TICK_MS) {
            AgentCore.sendTimeoutTicks = config.dataSendInterval / AgentCore.TICK_MS;
            AgentCore.calloutTable.setCurrentTimeout(AgentCore.sendTimeoutTicks);
        }
        Utility.zlogD(TAG, "settings applied, agent active: " + AgentCore.isAgentActive());
    }

    /** The collector failed: the next periodic send waits one more interval. */
    public void onServerError() {
        AgentCore.calloutTable.setCurrentTimeout(AgentCore.sendTimeoutTicks);
    }

    public void handleReportResponse(String rawBody, long responseId) {
        ArrayList<Long> rows;
        synchronized (AgentCore.reportRows) {
            rows = AgentCore.reportRows.remove(responseId);
        }
        AdkSettings settings = AdkSettings.getInstance();
        if (rawBody != null && settings.newVisitorSentPending.getAndSet(false)) {
            settings.setNewVisitorSent(true);
        }
        settings.newVisitorSentPending.set(false);
        if (rows == null) {
            return;
        }
        for (Long row : rows) {
            if (rawBody != null) {
                AgentCore.database.deleteEvent(row);
            }
            AgentCore.dispatchedIds.remove(row);
        }
    }
}
