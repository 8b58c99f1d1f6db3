package com.pelrovo.agent.android.module.anr;

import android.os.HandlerThread;

import com.pelrovo.agent.android.core.AgentModule;
import com.pelrovo.agent.android.core.utils.logs.AgentLog;
import com.pelrovo.agent.android.module.anr.common.AnrLogic;
import com.pelrovo.agent.android.module.health.HealthReporter;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.util.AgentConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the ANR collection of the ANR module on its own thread and sends the collected ANRs through the
 * agent's ANR report upload.
 */
public class AnrManager {

    private static final AnrManager instance = new AnrManager();

    final AnrDataCache dataCache = new AnrDataCache();

    private HandlerThread thread;

    private AnrLogic logic;

    public static AnrManager getInstance() {
        return instance;
    }

    public synchronized void init(AgentModule module) {
        if (thread == null) {
            thread = new HandlerThread("PelroVo-anr");
            thread.start();
            AgentLog.getAgentLog().debug("module anr initialised for " + module.getClass().getName());
        }
    }

    /** Starts the watchdog once. */
    public synchronized void startCollector() {
        if (thread != null && logic == null) {
            logic = new AnrLogic(thread.getLooper(), dataCache);
            logic.collect();
        }
    }

    /**
     * Sends the cached ANRs as {"deviceTime":...,"anrs":[...]}; the ones sent leave the cache, the others wait
     * for the next ANR.
     */
    public void sendAnrData() {
        List<AnrBean> pending = new ArrayList<AnrBean>(dataCache.getDataList());
        if (pending.isEmpty()) {
            return;
        }
        try {
            JSONArray anrs = new JSONArray();
            for (AnrBean anrBean : pending) {
                anrs.put(anrBean.toJson().put("visitID", AgentConstants.currentVisitId));
            }
            JSONObject report = new JSONObject();
            report.put("deviceTime", System.currentTimeMillis());
            report.put("anrs", anrs);
            // no row of the ruem ANR table stands behind these ANRs: -1
            if (AgentCore.sendAnrReport(-1L, report.toString())) {
                dataCache.getDataList().removeAll(pending);
            }
        } catch (Throwable t) {
            HealthReporter.error(t, "module anr sendAnrData");
        }
    }
}
