package com.pelrovo.agent.android.module.analysis;

import com.pelrovo.agent.android.core.AgentModule;

/**
 * Starts the analysis collection of a run: on the first resume it takes up the pause time the last run kept,
 * so that the resume can end the last run's session when it has timed out. Nothing before the module's init.
 */
public class AnalysisCollector {

    private static final AnalysisCollector instance = new AnalysisCollector();

    private AgentModule module;

    public static AnalysisCollector getInstance() {
        return instance;
    }

    public synchronized void init(AgentModule module) {
        this.module = module;
    }

    public synchronized void startCollector() {
        if (module != null && AnalysisModule.getPauseTime() == 0) {
            AnalysisModule.setPauseTime(AnalysisPreferences.getPauseTime());
        }
    }
}
