package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.session.Session;

/**
 * The clock of the agent's events: the session's current time.
 */
public final class TimeProvider {

    private TimeProvider() {
    }

    public static long now() {
        return Session.getSession().getCurrentTime();
    }
}
