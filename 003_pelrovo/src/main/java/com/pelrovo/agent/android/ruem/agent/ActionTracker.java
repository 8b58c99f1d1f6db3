package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.util.NamedThreadFactory;
import com.pelrovo.agent.android.ruem.callback.AgentConstants;

import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;

/**
 * The current automatic or user action: the app start, the loading of a page, a tap. Web requests made while it is
 * current belong to it (they carry its request tag); a user action ends shortly after the gesture.
 */
public class ActionTracker extends BaseAction {
    private static final long USER_ACTION_TIMEOUT_MS = 500;
    private static final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("thread_user_action_timer"));

    private static volatile ActionTracker current;
    private static volatile boolean tagRequests = true;

    /** 5 page create, 6 page resume, 7 page start, 8 app start; 0 for a user action. */
    public int actionFrom;
    public boolean manualTiming;
    private final boolean userAction;

    private ActionTracker(String name, String actionPath, boolean userAction, int actionFrom) {
        super(name, "");
        setActionPath(actionPath);
        this.userAction = userAction;
        this.actionFrom = actionFrom;
    }

    /** Reads whether the trackers tag the requests made in them (property instrumentWebRequestTagging). */
    public static void configure(Properties properties) {
        if (properties != null) {
            tagRequests = Boolean.valueOf(properties.getProperty(AgentConstants.INSTRUMENT_WEB_REQUEST_TAGGING, "true"));
        }
    }

    public static ActionTracker getCurrent() {
        ActionTracker tracker = current;
        return tracker == null || tracker.isFinished() ? null : tracker;
    }

    /** A user action on the view at the given path. */
    public static ActionTracker create(String name, String viewPath) {
        return open(new ActionTracker(name, viewPath, true, 0));
    }

    /** An automatic action; a start time of -1 means now. */
    public static ActionTracker create(String name, String actionPath, long startTime, int actionFrom) {
        ActionTracker tracker = new ActionTracker(name, actionPath, false, actionFrom);
        if (startTime > 0) {
            tracker.startTime = startTime;
        }
        return open(tracker);
    }

    private static ActionTracker open(ActionTracker tracker) {
        current = tracker;
        tracker.start();
        return tracker;
    }

    public static void closeAll() {
        ActionTracker tracker = current;
        current = null;
        if (tracker != null) {
            tracker.finish();
        }
    }

    @Override
    public int finish() {
        int status = super.finish();
        if (current == this) {
            current = null;
        }
        return status;
    }

    /** Finishes with the end time already set (manual timing). */
    public void finish(boolean keepEndTime) {
        endMarked |= keepEndTime;
        finish();
    }

    public void endWith(int reason) {
        finish();
    }

    /** Ends a user action a short while after its gesture, so that the requests it starts still belong to it. */
    public void startTimer() {
        markEnd();
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, USER_ACTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    public boolean refreshTime() {
        if (isFinished()) {
            return false;
        }
        endTime = getCurrentTime();
        return true;
    }

    public void updateEndTime() {
        refreshTime();
    }

    public void markEnd() {
        endMarked = refreshTime();
    }

    public void onChildCreated() {
        refreshTime();
    }

    /** Tags the request with this action, or with a new child action named {@code name} when {@code wrap} is set. */
    public BaseAction attachRequest(HttpRequest request, boolean wrap, String name) {
        BaseAction action = wrap ? enterAction(name) : this;
        if (tagRequests) {
            action.tagRequest(request);
        }
        return action;
    }

    public BaseAction attachRequest(HttpURLConnection connection, boolean wrap, String name) {
        BaseAction action = wrap ? enterAction(name) : this;
        if (tagRequests) {
            action.tagRequest(connection);
        }
        return action;
    }

    /** As attachRequest, for requests that cannot be changed (OkHttp): the tag is appended to {@code tagOut}. */
    public BaseAction enterChildAction(StringBuffer tagOut, boolean wrap, String name) {
        BaseAction action = wrap ? enterAction(name) : this;
        if (tagRequests && action.checkStatus() == 2) {
            tagOut.append(action.getRequestTag());
        }
        return action;
    }

    @Override
    public boolean isTracker() {
        return true;
    }

    @Override
    public boolean isAutoAction() {
        return !userAction;
    }

    @Override
    public boolean isUserAction() {
        return userAction;
    }

    @Override
    protected int getActionType() {
        return userAction ? 1 : actionFrom == 8 ? 3 : 2;
    }
}
