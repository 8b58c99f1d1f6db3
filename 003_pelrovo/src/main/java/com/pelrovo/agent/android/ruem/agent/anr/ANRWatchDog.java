package com.pelrovo.agent.android.ruem.agent.anr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread and checks, {@code timeoutMs} later, that it ran. When it did not, the main thread
 * is blocked: the listener gets an {@link AnrError} and this watchdog ends (AnrLogic starts the next one).
 */
public class ANRWatchDog implements Runnable {

    public interface ANRListener {
        void onANRDetected(AnrError error);
    }

    private final int timeoutMs;
    private final Handler mainHandler;
    private volatile ANRListener listener;
    private volatile boolean enabled;
    private volatile int tick;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick++;
        }
    };

    public ANRWatchDog(int timeoutMs, Context context) {
        this.timeoutMs = timeoutMs;
        this.mainHandler = new Handler(context != null ? context.getMainLooper() : Looper.getMainLooper());
    }

    public void setANRListener(ANRListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        while (enabled) {
            int lastTick = tick;
            mainHandler.post(ticker);
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                return;
            }
            if (tick == lastTick && enabled) {
                ANRListener l = listener;
                if (l != null) {
                    l.onANRDetected(new AnrError(mainHandler.getLooper().getThread(), Thread.getAllStackTraces()));
                }
                return;
            }
        }
    }
}
