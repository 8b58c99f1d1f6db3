package com.pelrovo.agent.android.module.health;

import com.pelrovo.agent.android.core.utils.logs.AgentLog;

/**
 * Reports the agent's own internal errors. It only logs them and never throws, so a fault in the agent
 * does not reach the app.
 */
public class HealthReporter {

    public static void error(Throwable t, String message) {
        try {
            AgentLog.getAgentLog().error("agent error: " + message + " " + t);
        } catch (Throwable ignored) {
            // reporting must never fail the caller
        }
    }
}
