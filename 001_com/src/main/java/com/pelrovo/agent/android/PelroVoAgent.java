package com.pelrovo.agent.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.blueware.agent.android.PerformanceConfiguration;
import com.blueware.agent.android.crashes.CrashReporter;
import com.blueware.agent.android.tracing.TraceMachine;
import com.pelrovo.agent.android.core.AgentModule;
import com.pelrovo.agent.android.core.service.AgentConfigManager;
import com.pelrovo.agent.android.module.analysis.AnalysisModule;
import com.pelrovo.agent.android.module.health.HealthReporter;
import com.pelrovo.agent.android.ruem.agent.Constants;

import java.util.Map;

/**
 * The facade of the 001 line (core, modules, com.blueware classes). The ruem agent's start calls
 * {@link #start(Context, String)} once; it keeps the app context and sets this line going.
 */
public class PelroVoAgent {

    /** The modules, by class name (a module's id is its class name): each is created, initialised and started. */
    private static final String[] MODULES = {
            "com.pelrovo.agent.android.module.analysis.AnalysisModule",
            "com.pelrovo.agent.android.module.anr.AnrModule"};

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
     * Starts the 001 line: the stored or default harvest config, the modules, the activity lifecycle hand-over
     * and the crash reporter.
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
        for (String moduleClass : MODULES) {
            try {
                AgentModule module = (AgentModule) Class.forName(moduleClass).newInstance();
                module.init();
                module.start();
            } catch (Throwable t) {
                HealthReporter.error(t, "module " + moduleClass + " not started");
            }
        }
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new LifecycleHandOver());
        }
        CrashReporter.initialize();
    }

    /** Hands the activity lifecycle to the analysis module and the crash trail. */
    private static class LifecycleHandOver implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            TraceMachine.enterActivity(activity.getClass().getName());
            AnalysisModule.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            AnalysisModule.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
