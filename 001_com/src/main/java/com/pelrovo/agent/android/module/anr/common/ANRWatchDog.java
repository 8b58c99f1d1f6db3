package com.pelrovo.agent.android.module.anr.common;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

/**
 * A thread that posts a tick to the main thread every interval; when the main thread has not run the tick
 * by the end of the interval, it reports an {@link ANRError} once and stops.
 */
public class ANRWatchDog extends Thread {

    public interface ANRListener {
        void onAppNotResponding(ANRError error);
    }

    private final Handler mainHandler;

    private final int timeoutInterval;

    private ANRListener listener;

    private boolean ignoreDebugger = false;

    private volatile int tick = 0;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick = (tick + 1) % Integer.MAX_VALUE;
        }
    };

    public ANRWatchDog(int timeoutInterval, Looper mainLooper) {
        super("|ANR-WatchDog|");
        this.timeoutInterval = timeoutInterval;
        this.mainHandler = new Handler(mainLooper);
        setDaemon(true);
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        this.listener = listener;
        return this;
    }

    /** True: report an ANR also while a debugger is attached. */
    public ANRWatchDog setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
        return this;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            int lastTick = tick;
            mainHandler.post(ticker);
            try {
                Thread.sleep(timeoutInterval);
            } catch (InterruptedException e) {
                return;
            }
            if (tick == lastTick) {
                if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                    continue;
                }
                if (listener != null) {
                    listener.onAppNotResponding(new ANRError(Thread.getAllStackTraces()));
                }
                return;
            }
        }
    }
}
