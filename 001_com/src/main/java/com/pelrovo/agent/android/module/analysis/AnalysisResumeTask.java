package com.pelrovo.agent.android.module.analysis;

/**
 * The app came to the foreground: start the first session, or, when the app was away longer than the
 * session timeout, end the last session at its pause time and start a new one.
 */
class AnalysisResumeTask implements Runnable {

    static final long SESSION_TIMEOUT_MS = 30 * 1000L;

    @Override
    public void run() {
        if (AnalysisPreferences.getSessionId().length() == 0) {
            AnalysisModule.startNewSession();
            return;
        }
        long pauseTime = AnalysisModule.getPauseTime();
        if (pauseTime > 0 && System.currentTimeMillis() - pauseTime > SESSION_TIMEOUT_MS) {
            AnalysisModule.endLastSession(pauseTime);
            AnalysisModule.startNewSession();
        }
    }
}
