package com.blueware.agent.android.crashes;

import com.blueware.agent.android.harvest.Crash;
import com.pelrovo.agent.android.core.utils.AgentSwitches;
import com.pelrovo.agent.android.core.utils.logs.AgentLog;
import com.pelrovo.agent.android.module.health.HealthReporter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Catches uncaught exceptions: each becomes a {@link Crash}, kept in the crash store and sent by
 * {@link CrashUploader}; crashes kept from earlier runs are sent again by {@link CrashBatchSender} at start.
 * The app's previous handler runs afterwards.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /** How long a crashing app waits for the upload before its previous handler runs. */
    private static final int UPLOAD_WAIT_SECONDS = 5;

    private static CrashReporter instance;

    private final CrashStore crashStore = new CrashStore();

    private final AgentLog log = AgentLog.getAgentLog();

    private final Thread.UncaughtExceptionHandler previousHandler;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PelroVo-CrashSender");
            thread.setDaemon(true);
            return thread;
        }
    });

    CrashReporter(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    /** Installs the handler once and sends the crashes kept from earlier runs. */
    public static synchronized void initialize() {
        if (instance != null) {
            return;
        }
        instance = new CrashReporter(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(instance);
        instance.executor.execute(new CrashBatchSender(instance));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (AgentSwitches.SWITCH_CRASH) {
                reportCrash(this, new Crash(thread, throwable), true).get(UPLOAD_WAIT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (Throwable t) {
            HealthReporter.error(t, "crash upload did not finish, it stays stored");
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }

    static CrashStore getCrashStore(CrashReporter reporter) {
        return reporter.crashStore;
    }

    static AgentLog getLog(CrashReporter reporter) {
        return reporter.log;
    }

    /** Queues the upload of a crash; store is false for a crash that is already in the store. */
    static Future<?> reportCrash(CrashReporter reporter, Crash crash, boolean store) {
        if (store) {
            reporter.crashStore.store(crash);
        }
        return reporter.executor.submit(new CrashUploader(reporter, crash));
    }
}
