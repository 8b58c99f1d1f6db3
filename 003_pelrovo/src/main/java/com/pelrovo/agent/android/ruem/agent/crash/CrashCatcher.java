package com.pelrovo.agent.android.ruem.agent.crash;

import com.pelrovo.agent.android.PelroVoConfig;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.CrashSegment;
import com.pelrovo.agent.android.ruem.agent.database.DatabaseManager;
import com.pelrovo.agent.android.ruem.agent.database.DatabaseWriteQueue;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The agent's default uncaught exception handler: stores a crash report (EvType 50, sent to the crash report URL),
 * then hands the exception to the app's own handler (PelroVoConfig) and to the handler installed before.
 */
public final class CrashCatcher implements Thread.UncaughtExceptionHandler {
    private static final String TAG = Constants.LOG_PREFIX + CrashCatcher.class.getSimpleName();

    private final Thread.UncaughtExceptionHandler previous;

    private CrashCatcher(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static synchronized void installUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashCatcher)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashCatcher(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            reportCrash(thread, throwable, System.currentTimeMillis());
        } catch (Throwable t) {
            Utility.zlogE(TAG, "crash report failed", t);
        }
        Thread.UncaughtExceptionHandler appHandler = PelroVoConfig.mHandler;
        if (appHandler != null) {
            appHandler.uncaughtException(thread, throwable);
        }
        if (previous != null && previous != appHandler) {
            previous.uncaughtException(thread, throwable);
        }
    }

    /**
     * Builds the crash report of {@code throwable} on {@code thread}, stores it at once and wakes the sender.
     */
    public static void reportCrash(Thread thread, Throwable throwable, long timeMs) {
        DatabaseManager database = AgentCore.database;
        if (!Constants.crashReportingEnabled || database == null || throwable == null) {
            Utility.zlogD(TAG, "crash not reported: reporting off or agent not started");
            return;
        }
        if (thread == null) {
            thread = Thread.currentThread();
        }
        String stack = stackTraceOf(throwable);
        StackTraceElement[] frames = throwable.getStackTrace();

        CrashSegment seg = new CrashSegment(throwable.getClass().getName(), throwable.getMessage(), stack, null);
        seg.setLocation(frames.length > 0 ? frames[0].toString() : "");
        seg.setThreads(collectThreads(thread, stack));
        seg.setCrashStepsHistory(WebRequestHooks.getCrashReportSnapshot());
        seg.setCrashSessionId(String.valueOf(Session.getSession().sessionId));
        seg.setCrashEventTime(String.valueOf(timeMs));

        database.writeEvents(new LinkedList<DatabaseWriteQueue.WriteRecord>(Collections.singletonList(
                new DatabaseWriteQueue.WriteRecord(seg, seg, Session.getSession(), false))));
        AgentCore.flushIfEnabled();
    }

    private static List<CrashThread> collectThreads(Thread crashed, String crashedStack) {
        List<CrashThread> threads = new ArrayList<CrashThread>();
        threads.add(new CrashThread(crashed, true, crashedStack));
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == crashed || entry.getValue().length == 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement element : entry.getValue()) {
                sb.append("at ").append(element).append('\n');
            }
            threads.add(new CrashThread(entry.getKey(), false, sb.toString()));
        }
        return threads;
    }

    private static String stackTraceOf(Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
