/*
 * Watches activity lifecycle events to decide when the app leaves or returns to the foreground,
 * and passes those changes to AppStateMonitor and ActivityTracker. A started/stopped counter
 * drives the static inBackground flag and lastBackgroundTime, and when it reaches zero it drops
 * pending web requests and purges old agent data. A UI-hidden trim-memory signal sets
 * pendingBackground and the superclass queues the background check. The next resume clears the
 * flag and submits AppStateMonitor.onSessionStart on the inherited uiExecutor. Every resume also
 * hands the activity's WindowManager and ActivityManager to ActivityTracker, and every start may
 * refresh the startup action's start time.
 */
package com.pelrovo.agent.android.ruem.agent.intf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.pelrovo.agent.android.ruem.agent.ActionTracker;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.comm.BaseCommHandler;
import com.pelrovo.agent.android.ruem.agent.ui.ActivityTracker;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;

import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleTracker extends BackgroundCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Set only by a UI-hidden trim signal and consumed by the next resume. Create and destroy
     * clear it, so a resume that follows a create does not submit onSessionStart.
     */
    private AtomicBoolean pendingBackground = new AtomicBoolean(false);
    public AgentRuntime runtime;
    /**
     * A startup action start time older than this many milliseconds is reset on the next activity
     * start.
     */
    private int appStartThresholdMs = 5000;
    /**
     * Number of activities started but not yet stopped.
     */
    private int count = 0;
    public static long lastBackgroundTime = 0;

    public ActivityLifecycleTracker(AgentRuntime runtime) {
        this.runtime = runtime;
    }

    public static boolean inBackground = false;
    private Activity currentActivity;
    private static String agentPackage = "com.pelrovo.agent";
    private WeakHashMap<Activity, List<View>> activityViews = new WeakHashMap<>();

    public static boolean debugMode = false;
    public static boolean visualCircleEnable = false;

    @Override
    public void onActivityResumed(Activity activity) {
        inBackground = false;
        BaseCommHandler.certVerifyEnabled = true;
        // getAndSet reads and clears the flag in one step, so only the first resume after a
        // UI-hidden signal starts a session. A hide followed by two resumes submits onSessionStart
        // once.
        if (pendingBackground.getAndSet(false)) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    AppStateMonitor.getInstance().onSessionStart();
                }
            };

            uiExecutor.submit(runner);
        }

        this.currentActivity = activity;
        WindowManager windowManager = activity.getWindowManager();
        ActivityManager activityManager = (ActivityManager) activity.getBaseContext().getSystemService
                (Context.ACTIVITY_SERVICE);

        ActivityTracker.getInstance().attach(windowManager, activityManager, activity);
    }

    @Override
    public void onTrimMemory(int level) {

        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                // The flag is set before delegating, so the next resume sees the pending
                // background while the superclass queues the background check.
                pendingBackground.set(true);
                break;
            default:
                break;
        }

        super.onTrimMemory(level);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        pendingBackground.set(false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        count++;

        // Only the step from zero to one started activity marks the app as foreground again.
        if (count == 1) {
            inBackground = false;
            BaseCommHandler.certVerifyEnabled = true;
        }

        updateAppStartTime();
    }

    @Override
    public void onActivityPaused(Activity activity) {


    }

    @Override
    public void onActivityStopped(Activity activity) {
        count--;
        // Zero means no activity is started. For example, A starts (1), B starts (2), A stops (1),
        // B stops (0), and only then is the app treated as background.
        if (count == 0) {
            inBackground = true;

            if (WebRequestHooks.pendingRequests != null && WebRequestHooks.pendingRequests.size() > 0) {
                WebRequestHooks.pendingRequests.clear();
            }

            AgentCore.purgeOldData();

            lastBackgroundTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        pendingBackground.set(false);
    }

    /**
     * Moves the startup action's start to now when it is more than appStartThresholdMs old. With
     * start 10000 and now 16000 the gap is 6000 > 5000, so the start becomes 16000, while a gap of
     * exactly 5000 keeps it. Nothing happens when there is no startup action.
     */
    private void updateAppStartTime() {
        ActionTracker appStart = runtime.startupAction;
        long currentTimestamp = System.currentTimeMillis();
        if (appStart != null) {
            if (currentTimestamp - appStart.getStartTime() > appStartThresholdMs) {
                appStart.setStartTime(currentTimestamp);
            }
        }
    }
}
