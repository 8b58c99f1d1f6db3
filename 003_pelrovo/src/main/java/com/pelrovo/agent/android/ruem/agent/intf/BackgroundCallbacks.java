/*
 * Reacts to component memory callbacks by passing a UI-hidden trim signal to
 * AppStateMonitor.scheduleBackgroundCheck through a single-threaded uiExecutor. Configuration and
 * low-memory callbacks are left empty, and subclasses reuse uiExecutor.
 */
package com.pelrovo.agent.android.ruem.agent.intf;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;

import com.pelrovo.agent.android.ruem.agent.util.NamedThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BackgroundCallbacks implements ComponentCallbacks2 {
    /**
     * DiscardPolicy drops rejected tasks, so a signal arriving after shutdown is lost rather than
     * thrown.
     */
    protected final ScheduledExecutorService uiExecutor = new ScheduledThreadPoolExecutor(1,
            new NamedThreadFactory("UiBackgroundListener"),
            new ThreadPoolExecutor.DiscardPolicy());

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {

        switch (level) {
            // TRIM_MEMORY_UI_HIDDEN is the platform's signal that the app's UI is no longer
            // visible; all other levels are ignored.
            case TRIM_MEMORY_UI_HIDDEN:
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        AppStateMonitor.getInstance().scheduleBackgroundCheck();
                    }
                };

                uiExecutor.submit(runner);

                break;
            default:
                break;
        }

    }
}
