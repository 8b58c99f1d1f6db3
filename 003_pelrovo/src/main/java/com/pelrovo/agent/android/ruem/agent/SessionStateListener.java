package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.intf.AppStateListener;

/**
 * Sends the stored events when the app goes to the background, and starts a new visit when it comes back after the
 * visit timeout.
 */
public class SessionStateListener implements AppStateListener {
    private volatile long backgroundTime = 0;

    @Override
    public void onForeground() {
        if (backgroundTime > 0 && System.currentTimeMillis() - backgroundTime > AgentCore.visitTimeoutMs) {
            AgentCore.newVisit();
        }
        backgroundTime = 0;
    }

    @Override
    public void onBackground() {
        backgroundTime = System.currentTimeMillis();
        AgentCore.flushIfEnabled();
    }
}
