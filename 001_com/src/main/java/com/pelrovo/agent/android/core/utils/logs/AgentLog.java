package com.pelrovo.agent.android.core.utils.logs;

import android.util.Log;

import com.pelrovo.agent.android.PelroVoAgent;

/**
 * The logger of the 001 line. Debug and info lines are written only when {@link PelroVoAgent#DEBUG} is set.
 * The tag is the one {@code SystemMonitor.collectLogs} filters out of the app's logcat dump.
 */
public class AgentLog {

    private static final String TAG = "com.blueware.agent.android";

    private static final AgentLog instance = new AgentLog();

    public static AgentLog getAgentLog() {
        return instance;
    }

    public void debug(String message) {
        if (PelroVoAgent.DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public void info(String message) {
        if (PelroVoAgent.DEBUG) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
