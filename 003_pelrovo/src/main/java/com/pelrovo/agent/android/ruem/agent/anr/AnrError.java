package com.pelrovo.agent.android.ruem.agent.anr;

import java.util.Map;

/**
 * A main thread that did not answer in time: every thread's stack at that moment, the main one as its own.
 */
public class AnrError extends Error {
    private static final long serialVersionUID = 1L;

    private final transient Map<Thread, StackTraceElement[]> stackTraces;

    AnrError(Thread mainThread, Map<Thread, StackTraceElement[]> stackTraces) {
        super("Application Not Responding");
        this.stackTraces = stackTraces;
        StackTraceElement[] main = stackTraces.get(mainThread);
        if (main != null) {
            setStackTrace(main);
        }
    }

    public Map<Thread, StackTraceElement[]> getStackTraces() {
        return stackTraces;
    }
}
