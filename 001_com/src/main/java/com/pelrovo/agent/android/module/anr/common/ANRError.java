package com.pelrovo.agent.android.module.anr.common;

import java.util.Map;

/**
 * An ANR seen by the watchdog: the stacks of all threads when the main thread did not answer.
 */
public class ANRError extends Error {

    private static final long serialVersionUID = 1L;

    private final transient Map<Thread, StackTraceElement[]> stacks;

    public ANRError(Map<Thread, StackTraceElement[]> stacks) {
        super("Application Not Responding");
        this.stacks = stacks;
    }

    public Map<Thread, StackTraceElement[]> getStacks() {
        return stacks;
    }
}
