/*
 * Central singleton of the agent. Built from the application context, it loads and caches runtime
 * properties, configures the action tracker and URL filter, and, when lifecycle collection is
 * requested, creates the LifecycleMonitor and registers app-state and activity-lifecycle
 * listeners. LifecycleMonitor drives it: startAutoAction opens a startup action,
 * startActivityAction opens one child action per activity key, updateActivityState appends events
 * to it, and endActivityAction finishes it together with its auto parent. activeActions and
 * actionStack hold the open child actions and are shared by all of these methods. Going to
 * background and resetLifecycle force-close the tracked actions.
 */
package com.pelrovo.agent.android.ruem.app;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.ActionRegistry;
import com.pelrovo.agent.android.ruem.agent.ActionTracker;
import com.pelrovo.agent.android.ruem.agent.LifecycleActionTracker;
import com.pelrovo.agent.android.ruem.agent.BaseAction;
import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.SessionStateListener;
import com.pelrovo.agent.android.ruem.agent.UrlFilterManager;
import com.pelrovo.agent.android.ruem.agent.intf.ActivityLifecycleTracker;
import com.pelrovo.agent.android.ruem.agent.intf.AppStateListener;
import com.pelrovo.agent.android.ruem.agent.intf.AppStateMonitor;
import com.pelrovo.agent.android.ruem.agent.intf.BackgroundCallbacks;
import com.pelrovo.agent.android.ruem.agent.ui.ActivityTracker;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.session.EventCodes.LifecycleEvent;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.AgentConstants;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class AgentRuntime {
    private static final String             LOGTAG                        = Constants.LOG_PREFIX + AgentRuntime.class.getSimpleName();
    /**
     * Set by the public constructor. If getInstance runs first, it fills this with a runtime that
     * has no context and no monitor.
     */
    private static AgentRuntime             instance                      = null;
    /**
     * Child actions in the order they were opened. getLastAction reads the newest one for events
     * that have no activity entry.
     */
    private static Vector<LifecycleActionTracker> actionStack;
    /**
     * Open child actions keyed by buildActivityKey. startActivityAction opens at most one action
     * per key.
     */
    private static HashMap<String, LifecycleActionTracker>  activeActions;
    private LifecycleMonitor                lifecycleMonitor              = null;
    /**
     * Starts true. While false, start, refresh and update calls return at once.
     */
    private AtomicBoolean                   lifecycleCollecting           = new AtomicBoolean(true);
    private AtomicBoolean                   inBackground                  = new AtomicBoolean(false);
    /**
     * -1 means not yet set, and getLastViewDuration treats a negative start as missing.
     */
    private AtomicLong                      lastViewDisappearTime         = new AtomicLong(-1);
    private AtomicLong                      lastViewStartTime             = new AtomicLong(-1);
    private final static String             loadingPrefix                 = "Loading ";
    private final static String             appStartActionName            = "AppStartAction";
    /**
     * Part of every activity key. Each increment from resetLifecycle makes earlier keys stop
     * matching.
     */
    private static AtomicLong               resetCount                    = null;
    /**
     * Filled by the first loadProperties call. init clears it, so each new runtime reads the
     * properties again.
     */
    private static Properties               cachedProperties              = null;
    public ActionTracker                   startupAction                 = null;

    /**
     * instance is assigned only after init completes, and it replaces any fallback runtime that
     * getInstance created earlier.
     */
    public AgentRuntime(Context appContext, boolean needLifecycleCB) {
        init(appContext, needLifecycleCB);
        instance = this;
    }

    private AgentRuntime() {
        init(null, false);
    }

    private void init(Context appContext, boolean needLifecycleCB) {
        // The static tables are rebuilt here, so a second construction drops every action that was
        // tracked before it.
        resetCount = new AtomicLong(0);
        cachedProperties = null;
        activeActions = new HashMap<String, LifecycleActionTracker>();
        actionStack = new Vector<LifecycleActionTracker>();

        AdkSettings.getInstance().setContext(appContext);

        Properties prop = loadProperties(appContext);
        ActionTracker.configure(prop);
        applyConfig(prop);

        // Without a monitor, the base activity classes skip all reporting and the listeners below
        // are never registered.
        if (needLifecycleCB) {
            lifecycleMonitor = new LifecycleMonitor();

            Session.ensureSession();
            AppStateMonitor.getInstance().addListener(new AppStateCallback());

            AppStateMonitor.getInstance().addListener(new SessionStateListener());

            // registerActivityLifecycleCallbacks exists only from API 14, which is why the version
            // check is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                BackgroundCallbacks backgroundListener = new ActivityLifecycleTracker(this);
                try {
                    // Registration happens only when the application context is an Application. A
                    // failed cast or call is printed and does not stop the component-callbacks
                    // registration below.
                    if (appContext.getApplicationContext() instanceof android.app.Application) {
                        android.app.Application application = (android.app.Application) appContext.getApplicationContext();
                        application.registerActivityLifecycleCallbacks(
                                (android.app.Application.ActivityLifecycleCallbacks) backgroundListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                appContext.registerComponentCallbacks(backgroundListener);
            }
        } else {
            Utility.zlogW(LOGTAG, "Lifecycle data collection is NOT in effect");
        }
    }

    private void applyConfig(Properties prop) {
        UrlFilterManager.init(prop);
    }

    /**
     * Loads the runtime properties once, caches them, and returns an overridden copy built on the cache.
     */
    public static Properties loadProperties(Context context) {
        // Only the first call reads the raw properties from ActivityStateRecorder and passes them
        // through decryptProperties; later calls reuse the cache.
        if (cachedProperties == null) {
            cachedProperties = WebRequestHooks.decryptProperties(ActivityStateRecorder.loadRuntimeProperties(context));
        }

        Properties copy = null;
        if (cachedProperties != null) {
            // new Properties(defaults) creates an empty table that falls back to the cache on
            // getProperty, so changes made to the copy never reach the cache.
            copy = new Properties(cachedProperties);
        }
        copy = WebRequestHooks.decryptProperties(copy);
        return copy;
    }

    /**
     * Returns the runtime built by the public constructor, or lazily builds one that has no
     * context and no lifecycle monitor.
     */
    public static AgentRuntime getInstance() {
        if (instance == null) {
            instance = new AgentRuntime();
        }
        return instance;
    }

    /**
     * If the tracker has no current action, this falls back to the startup action. The result can
     * be null.
     */
    public ActionTracker getCurrentAutoAction() {
        ActionTracker ret = ActionTracker.getCurrent();
        if (ret == null) {
            ret = startupAction;
        }

        return ret;
    }

    public boolean hasLifecycleMonitor() {
        return lifecycleMonitor != null;
    }

    public void setLifecycleCollecting(boolean mode) {
        this.lifecycleCollecting.set(mode);
    }

    public boolean isLifecycleCollecting() {
        return lifecycleCollecting.get();
    }

    public LifecycleMonitor getLifecycleMonitor() {
        return lifecycleMonitor;
    }

    /**
     * Closes all actions first, then resets sequence numbers, then bumps resetCount so that keys
     * built afterwards differ from earlier ones.
     */
    public synchronized void resetLifecycle() {
        forceCloseActions("resetLifecycle");
        Utility.resetEventSeqNum();
        resetCount.incrementAndGet();
    }

    public BaseAction getLastAction() {
        try {
            // lastElement throws on an empty Vector, so an empty stack yields null.
            return actionStack.lastElement();
        } catch (Exception e) {
            return null;
        }
    }

    void startAutoAction() {
        if (!isLifecycleCollecting()) {
            return;
        }

        String[] appInfo = Utility.getAppVersionCodeAndName();
        // The package name is taken from the app info only when none is set. Its MD5 hex string
        // becomes the action path.
        if (TextUtils.isEmpty(AdkSettings.packageName)) {
            AdkSettings.packageName = appInfo[3];
        }
        String actionPath = AgentUtils.md5Hex(AdkSettings.packageName);
        ActionTracker autoAction = ActionTracker.create(AgentConstants.APP_START_EVENT, actionPath, -1L, 8);

        // An earlier startup action is finished before it is replaced, so at most one is held at a
        // time.
        if (startupAction != null) {
            startupAction.finish();
        }
        startupAction = autoAction;
    }

    void refreshAutoAction() {
        if (!isLifecycleCollecting()) {
            return;
        }

        if (startupAction == null) {
            return;
        }

        // The current tracker action's end time is pushed only when the startup action reports
        // that its time changed.
        boolean timeUpdated = startupAction.refreshTime();
        if (timeUpdated) {
            ActionTracker current = ActionTracker.getCurrent();
            if (current != null) {
                current.updateEndTime();
            }
        }
    }

    void endStartupAction(android.app.Activity activity) {
        // markEnd runs before finish. Clearing the field makes later calls do nothing and lets
        // getCurrentAutoAction stop falling back to it.
        if (startupAction != null) {
            startupAction.markEnd();
            startupAction.finish();
            startupAction = null;
        }
    }

    /**
     * Opens a child action for an activity only if its key has none. The parent is the tracker's
     * current action, else the startup action, else a new "Loading <simple page name>" action
     * whose path is the MD5 of the full page name.
     */
    public void startActivityAction(android.app.Activity activity, LifecycleEvent state, int actionFrom) {
        if (activity == null || !isLifecycleCollecting()) {
            return;
        }
        String pageName = ActivityTracker.getInstance().getPageName(activity);
        String simplePageName = ActivityTracker.getInstance().getSimplePageName(activity);
        String actionPath = AgentUtils.md5Hex(pageName);

        String id = buildActivityKey(activity);

        LifecycleActionTracker action = activeActions.get(id);
        if (action == null) {
            ActionTracker parentAction = ActionTracker.getCurrent();
            if (parentAction == null) {
                parentAction = startupAction;
            }
            if (parentAction == null) {
                parentAction = ActionTracker.create(loadingPrefix + simplePageName, actionPath, -1L, actionFrom);
            }

            // Tells the parent that a child is coming before createChildAction attaches the child
            // to it.
            if (parentAction != null) {
                parentAction.onChildCreated();
            }
            action = LifecycleActionTracker.createChildAction(resolveActionName(activity, state), parentAction);
            action.setActivityName(simplePageName);

            // onActivityCreate and the restart, resume and start events set different event types.
            // Any other state leaves the type unset.
            switch (state) {
                case onActivityCreate:
                    action.setLcEventType(6);
                    break;
                case onActivityRestart:
                case onActivityResume:
                case onActivityStart:
                    action.setLcEventType(26);
                    break;
            }

            // The action is kept in both tables: the map finds it by activity, and the stack gives
            // its opening order.
            activeActions.put(id, action);
            actionStack.add(action);
        }
    }

    public void endActivityAction(android.app.Activity activity, LifecycleEvent state) {
        if (activity == null) {
            return;
        }
        // finishAction accepts null, so ending an activity that has no open action still reaches
        // the check below.
        finishAction(activeActions.remove(buildActivityKey(activity)));
        ActionTracker autoAction = getCurrentAutoAction();
        // 5 is the actionFrom that onActivityCreate passes to startActivityAction. Only an auto
        // action carrying that value is finished here.
        if (autoAction != null && autoAction.actionFrom == 5) {
            autoAction.finish();
        }
    }

    public long getLastViewStartTime() {
        return lastViewStartTime.get();
    }

    public void setLastViewStartTime(long lastViewStartTime) {
        this.lastViewStartTime.set(lastViewStartTime);
    }

    /**
     * Returns -1 unless the start time is set and the disappear time is not earlier. For example,
     * start 1000 and end 1600 give 600, while end 900 gives -1. The start time must use the same
     * clock as System.currentTimeMillis.
     */
    public long getLastViewDuration() {
        long start = lastViewStartTime.get();
        long end = lastViewDisappearTime.get();
        long ret = -1;
        if (start >= 0 && end >= start) {
            ret = end - start;
        }
        return ret;
    }

    /**
     * Finishes the child action, closes its auto parent, and then removes the child from the
     * stack.
     */
    private void finishAction(LifecycleActionTracker action) {
        if (action != null) {
            action.finish();
            endParentAction(action);
            actionStack.remove(action);
        }
    }

    /**
     * An activity with no entry, such as one whose action closed at post-resume and is now
     * restarting, has its event added to the newest open action instead. If the stack is empty,
     * nothing is recorded.
     */
    public void updateActivityState(android.app.Activity activity, LifecycleEvent state) {
        if (activity == null || !isLifecycleCollecting()) {
            return;
        }
        String id = buildActivityKey(activity);
        LifecycleActionTracker action = activeActions.get(id);
        if (action == null) {
            action = (LifecycleActionTracker) getLastAction();
        }

        if (action != null) {
            action.addEvent(state.toString());
        }
    }

    /**
     * Simple class name, identity hash and reset count joined together. For example, MainActivity
     * with hash 12345 gives "MainActivity123450", and after one reset it gives
     * "MainActivity123451".
     */
    String buildActivityKey(android.app.Activity activity) {
        return activity.getClass().getSimpleName() + activity.hashCode() + resetCount.get();
    }

    /**
     * The name comes from the tracker's current simple page name, not from the given activity or
     * state.
     */
    private String resolveActionName(android.app.Activity activity, LifecycleEvent state) {
        return ActivityTracker.getInstance().getCurrentSimplePageName();
    }


    /**
     * Reuses the tracker's current action, or creates one with a null path and the given start
     * time.
     */
    private ActionTracker getOrCreateAutoAction(String name, long startTime, int actionFrom) {
        ActionTracker autoAction = ActionTracker.getCurrent();
        if (autoAction == null) {
            autoAction = ActionTracker.create(name, null, startTime, actionFrom);
        }
        return autoAction;
    }

    private void endParentAction(LifecycleActionTracker action) {
        // closes the parent auto action together with this one
        if (action == null) {
            return;
        }
        BaseAction parentAction = action.getParent();
        // A parent that is not an auto action, such as another child, is left open. As in
        // endStartupAction, markEnd runs before finish.
        if (parentAction != null && parentAction.isAutoAction()) {
            ((ActionTracker) parentAction).markEnd();
            parentAction.finish();
        }
    }

    /**
     * Closes everything held by ActionRegistry and ActionTracker. activeActions and actionStack
     * keep their entries.
     */
    public void forceCloseActions(String reason) {
        if (Constants.DEBUG) {
            Utility.zlogD(LOGTAG, String.format("%s ... force closed actions due to %s",
                    Thread.currentThread().getName(), reason));
        }
        ActionRegistry.closeAll();
        ActionTracker.closeAll();
    }

    public boolean isInBackground() {
        return inBackground.get();
    }

    public void recordLastViewDisappear(android.app.Activity activity, long relativeTime) {
        // The stored value is always System.currentTimeMillis() at the moment of the call.
        lastViewDisappearTime.set(System.currentTimeMillis());
    }

    public long getLastViewDisappearTime() {
        return lastViewDisappearTime.get();
    }

    /**
     * Tracks foreground and background through the singleton. Entering background sets the flag
     * first and then force-closes all actions.
     */
    private static class AppStateCallback implements AppStateListener {
        @Override
        public void onForeground() {
            if (Constants.DEBUG) {
                Utility.zlogD(LOGTAG, AdkSettings.applName + " returns to fg");
            }

            AgentRuntime.getInstance().inBackground.set(false);
        }

        @Override
        public void onBackground() {
            if (Constants.DEBUG) {
                Utility.zlogD(LOGTAG, AdkSettings.applName + " goes into bg");
            }

            AgentRuntime.getInstance().inBackground.set(true);
            AgentRuntime.getInstance().forceCloseActions("GoingBg");
        }
    }
}
