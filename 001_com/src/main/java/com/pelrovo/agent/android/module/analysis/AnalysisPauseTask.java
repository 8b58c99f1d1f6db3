package com.pelrovo.agent.android.module.analysis;

/**
 * The app went to the background: keep the pause time (in memory and in prefs, for the next run).
 */
class AnalysisPauseTask implements Runnable {

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        AnalysisModule.setPauseTime(now);
        AnalysisPreferences.savePauseTime(now);
    }
}
