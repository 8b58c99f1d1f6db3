/*
 * Turns each activity lifecycle stage, reported by the base activity classes or called directly,
 * into AgentRuntime calls. Create, start and resume try to open a per-activity action, each with
 * its own actionFrom value. Every stage up to post-resume adds an event to that action, and
 * post-resume closes it. The startupInProgress flag ties the first post-resume after beginStartup
 * to ending the startup action. Stages are also recorded in ActivityStateRecorder, and start and
 * stop signal session start and end to AppStateMonitor.
 */
package com.pelrovo.agent.android.ruem.app;

import android.os.Bundle;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.intf.AppStateMonitor;
import com.pelrovo.agent.android.ruem.agent.session.EventCodes.LifecycleEvent;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

public class LifecycleMonitor {
    private static final String LOGTAG = Constants.LOG_PREFIX + LifecycleMonitor.class.getSimpleName();
    /**
     * Set by beginStartup and cleared by the first onActivityPostResume that follows it, so the
     * startup action ends only once.
     */
    private boolean startupInProgress = false;

    LifecycleMonitor() {
    }

    public void beginStartup() {
        Utility.zlogI(LOGTAG, String.format("%s startup begins", AdkSettings.applName));
        // The startup action is opened before the flag is set, so a post-resume can only end an
        // action that already exists.
        AgentRuntime.getInstance().startAutoAction();
        startupInProgress = true;
    }

    /**
     * The Default variants pass a null bundle for callers that do not have one.
     */
    public void onActivityCreateDefault(android.app.Activity activity) {
        onActivityCreate(activity, null);
    }

    public void onActivityCreate(android.app.Activity activity, Bundle savedInstanceState) {
        // Only create refreshes the startup action's time, and it does so before the activity
        // action opens under it.
        AgentRuntime.getInstance().refreshAutoAction();
        logLifecycleState(activity, LifecycleEvent.onActivityCreate);
        // Create passes 5, start 7 and resume 6, but only the first stage that finds no entry
        // opens the action. On a normal launch, create opens it with 5. After post-resume has
        // removed the entry, a later return opens a new one at start with 7.
        AgentRuntime.getInstance().startActivityAction(activity, LifecycleEvent.onActivityCreate, 5);
        AgentRuntime.getInstance().updateActivityState(activity, LifecycleEvent.onActivityCreate);
        ActivityStateRecorder.getInstance().recordActivityState(activity, LifecycleEvent.onActivityCreate);
    }

    public void onActivityPostCreateDefault(android.app.Activity activity) {
        onActivityPostCreate(activity, null);
    }

    public void onActivityPostCreate(android.app.Activity activity, Bundle savedInstanceState) {
        logLifecycleState(activity, LifecycleEvent.onActivityPostCreate);
        AgentRuntime.getInstance().updateActivityState(activity, LifecycleEvent.onActivityPostCreate);
    }

    public void onActivityRestart(android.app.Activity activity) {
        logLifecycleState(activity, LifecycleEvent.onActivityRestart);
        AgentRuntime.getInstance().updateActivityState(activity, LifecycleEvent.onActivityRestart);
    }

    public void onActivityStart(android.app.Activity activity) {
        logLifecycleState(activity, LifecycleEvent.onActivityStart);
        AgentRuntime.getInstance().startActivityAction(activity, LifecycleEvent.onActivityStart, 7);
        AgentRuntime.getInstance().updateActivityState(activity, LifecycleEvent.onActivityStart);
        ActivityStateRecorder.getInstance().recordActivityState(activity, LifecycleEvent.onActivityStart);
        AppStateMonitor.getInstance().onSessionStart();
    }

    public void onActivityResume(android.app.Activity activity) {
        logLifecycleState(activity, LifecycleEvent.onActivityResume);
        AgentRuntime.getInstance().startActivityAction(activity, LifecycleEvent.onActivityResume, 6);
        AgentRuntime.getInstance().updateActivityState(activity, LifecycleEvent.onActivityResume);
        ActivityStateRecorder.getInstance().recordActivityState(activity, LifecycleEvent.onActivityResume);
    }

    public void onActivityPostResume(android.app.Activity activity) {
        logLifecycleState(activity, LifecycleEvent.onActivityPostResume);
        // The startup action ends before the activity's own action closes below.
        if (startupInProgress) {
            Utility.zlogI(LOGTAG, String.format("%s startup ends", AdkSettings.applName));
            AgentRuntime.getInstance().endStartupAction(activity);
            startupInProgress = false;
        }
        AgentRuntime.getInstance().updateActivityState(activity, LifecycleEvent.onActivityPostResume);
        ActivityStateRecorder.getInstance().recordActivityState(activity, LifecycleEvent.onActivityPostResume);
        // The state argument is onActivityStop. The result of endActivityAction does not depend on
        // it.
        AgentRuntime.getInstance().endActivityAction(activity, LifecycleEvent.onActivityStop);
    }

    public void onActivityPause(android.app.Activity activity) {
        logLifecycleState(activity, LifecycleEvent.onActivityPause);
        // Pause stores the disappear time that getLastViewDuration reads.
        AgentRuntime.getInstance().recordLastViewDisappear(activity, 0L);
        ActivityStateRecorder.getInstance().recordActivityState(activity, LifecycleEvent.onActivityPause);
    }

    public void onActivityStop(android.app.Activity activity) {
        logLifecycleState(activity, LifecycleEvent.onActivityStop);
        ActivityStateRecorder.getInstance().recordActivityState(activity, LifecycleEvent.onActivityStop);
        // Paired with onSessionStart in onActivityStart.
        AppStateMonitor.getInstance().onSessionEnd();
    }

    public void onActivityDestroy(android.app.Activity activity) {
        logLifecycleState(activity, LifecycleEvent.onActivityDestroy);
    }


    /**
     * Logs only when DEBUG is on.
     */
    private void logLifecycleState(android.app.Activity activity, LifecycleEvent state) {
        if (Constants.DEBUG) {
            Utility.zlogD(LOGTAG, String.format("%s ... %s", activity.getClass().getSimpleName(),
                    state.toString()));
        }
    }
}
