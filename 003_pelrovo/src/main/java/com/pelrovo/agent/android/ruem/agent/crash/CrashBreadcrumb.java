package com.pelrovo.agent.android.ruem.agent.crash;

/**
 * One step the user took before a crash (WebRequestHooks.addCrashBreadcrumb).
 */
public class CrashBreadcrumb {
    public final long timestamp;
    public final String name;

    public CrashBreadcrumb(long timestamp, String name) {
        this.timestamp = timestamp;
        this.name = name;
    }
}
