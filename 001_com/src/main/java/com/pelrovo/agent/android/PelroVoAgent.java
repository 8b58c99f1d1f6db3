package com.pelrovo.agent.android;

import android.content.Context;

import com.blueware.agent.android.PerformanceConfiguration;
import com.blueware.agent.android.crashes.CrashReporter;
import com.pelrovo.agent.android.core.service.AgentConfigManager;
import com.pelrovo.agent.android.ruem.agent.Constants;

import java.util.Map;

/**
 * The facade of the 001 line (core, modules, com.blueware classes). The ruem agent's start calls
 * {@link #start(Context, String)} once; it keeps the app context and sets this line going.
 */
public class PelroVoAgent {

    private static Context context;

    /** Set from the server's "close" flag: the agent then collects nothing. */
    public static boolean disableAgent = false;

    /** Debug mode: debug logs and the DialogUtils tips. Also on when the ruem agent runs with logLevel debug. */
    public static boolean DEBUG = false;

    /** Key/value context the app supplies; SystemMonitor.getOther() reports it. */
    public static Map<String, String> contextConfig;

    public static Context getContext() {
        return context;
    }

    /**
     * Starts the 001 line.
     *
     * @param appContext       any context of the app
     * @param agentStartupPath the collector base URL, e.g. http://127.0.0.1:8090
     */
    public static void start(Context appContext, String agentStartupPath) {
        if (appContext == null) {
            return;
        }
        Context application = appContext.getApplicationContext();
        context = application != null ? application : appContext;
        DEBUG |= Constants.DEBUG;
        PerformanceConfiguration.getInstance().setCollectorUrl(agentStartupPath);
        AgentConfigManager.getInstance().getHarvestConfiguration();
        CrashReporter.initialize();
    }
}
