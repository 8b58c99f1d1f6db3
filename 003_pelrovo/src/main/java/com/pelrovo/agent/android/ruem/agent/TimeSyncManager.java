/*
 * Measures the clock offset between agent and server and stores it in the current Session.
 * startTimeSync enables sync only while the session has no offset yet. Once a beacon is done,
 * through a forced new session or a successful onBeaconUpdated, startSyncTimer starts a
 * single-thread scheduler that wakes eventSender every 200 ms. handleServerTimeSync derives the
 * offset from the request and response timestamps, stores it and stops the timer. tryForceTimeSync
 * uses updatePending as a one-at-a-time guard that handleServerTimeSync clears.
 */
package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.comm.TimeSyncInfo;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.NamedThreadFactory;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimeSyncManager {

    private static final String TAG = Constants.LOG_PREFIX + TimeSyncManager.class.getSimpleName();

    private AtomicBoolean timeSyncEnabled = new AtomicBoolean(false);
    private AtomicBoolean updatePending = new AtomicBoolean(false);
    private AtomicBoolean initBeaconDone = new AtomicBoolean(false);

    private static final int sampleCount = 5;

    private List<Long> syncSamples = new ArrayList<Long>();

    private static final int SYNC_INTERVAL_MS = 200;
    private ScheduledExecutorService executor;
    private static final String THREAD_NAME = "thread_time_sync_manager";

    /**
     * The timer wakes only threads waiting on this object's monitor.
     */
    private Thread eventSender;

    /**
     * @param eventSender 由定时任务周期性唤醒的发送线程
     */
    TimeSyncManager(Thread eventSender) {
        this.eventSender = eventSender;
    }

    boolean handleServerTimeSync(final TimeSyncInfo serverTimeSyncInfo,
                                 final TimeSyncInfo agentTimeSyncInfo) {
        // A missing server reply stops the timer but keeps sync enabled, because shutdownTimeSync
        // is false. It also clears the pending flag.
        if (serverTimeSyncInfo == null) {

            stopTimeSync(false);
            updatePending.set(false);
            return false;
        }

        final Session currentSession = Session.getSession();

        boolean timeSyncFinished = false;

        if (serverTimeSyncInfo.requestTime == 0 && serverTimeSyncInfo.responseTime == 0) {

            timeSyncFinished = true;
            currentSession.updateTimeOffset(0, true);
        } else {

            // Averages the request and response clock differences. For example, server request
            // 1010 against agent 1000 and server response 1030 against agent 1020 gives (10 + 10)
            // / 2 = 10.
            final long offset = (long) ((serverTimeSyncInfo.requestTime - agentTimeSyncInfo.requestTime + (serverTimeSyncInfo.responseTime - agentTimeSyncInfo.responseTime)) / 2.0);
            timeSyncFinished = true;
            currentSession.updateTimeOffset(offset, false);
        }

        // Both branches set this flag, so any non-null reply stops the timer and disables sync.
        if (timeSyncFinished) {
            stopTimeSync(true);
        }
        updatePending.set(false);
        return timeSyncFinished;
    }

    boolean tryForceTimeSync() {
        // compareAndSet lets exactly one caller get true until handleServerTimeSync resets the
        // flag.
        if (!updatePending.compareAndSet(false, true)) {
            if (Constants.DEBUG) {
                Utility.zlogD(TAG, "forceTimeSync: there's an update pending, we do not force another one");
            }
            return false;
        }
        return true;
    }

	/*
     * init thread_time_sync_manager，to provider notify to sender thread
	 */
    synchronized void startSyncTimer() {
        // Being synchronized with a null check means at most one scheduler exists at a time.
        // DiscardPolicy drops tasks submitted after shutdown instead of throwing.
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(THREAD_NAME),
                    new ThreadPoolExecutor.DiscardPolicy());
            executor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    // notify requires holding the monitor; without the synchronized block it
                    // throws IllegalMonitorStateException.
                    synchronized (eventSender) {
                        eventSender.notify();
                    }
                }
            }, 0, SYNC_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    synchronized void stopTimeSync(boolean shutdownTimeSync) {
        syncSamples.clear();
        initBeaconDone.set(false);

        if (executor != null && !executor.isShutdown()) {
            // shutdown cancels the periodic wake-up. Clearing the field lets a later
            // startSyncTimer build a new scheduler.
            executor.shutdown();
            executor = null;
        }
        if (shutdownTimeSync) {
            timeSyncEnabled.set(false);
        }
    }

    void startTimeSync(boolean forceNewSession) {
        // Sync is enabled exactly when the session's offset has not been set.
        timeSyncEnabled.set(!Session.getSession().timeOffsetSet);
        if (timeSyncEnabled.get()) {
            // Only a forced new session starts the timer here. Otherwise the timer waits for
            // onBeaconUpdated to report success.
            initBeaconDone.set(forceNewSession);
            if (initBeaconDone.get()) {
                startSyncTimer();
            }
            if (Constants.DEBUG) {
                Utility.zlogD(TAG, String.format(
                        "TimeSync started: mForceTimeSync=%b, mInitBeaconDone=%b",
                        timeSyncEnabled.get(),
                        initBeaconDone.get()));
            }
        }
    }

    boolean isTimeSyncEnabled() {
        return timeSyncEnabled.get();
    }

    boolean isSyncReady() {
        return initBeaconDone.get() && timeSyncEnabled.get();
    }

    void onBeaconUpdated(boolean beaconUpdateSuccessful) {
        if (timeSyncEnabled.get()) {
            // A failed beacon clears the ready flag but does not stop a timer that is already
            // running. Calls are ignored while sync is disabled.
            initBeaconDone.set(beaconUpdateSuccessful);
            if (initBeaconDone.get()) {
                startSyncTimer();
            }
        }
    }
}
