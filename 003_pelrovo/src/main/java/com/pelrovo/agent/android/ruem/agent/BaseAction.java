package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.ui.ActivityTracker;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpRequest;
import org.json.JSONObject;

/**
 * An action: a named span of the app's work with the events, errors, values and requests reported in it. Entered
 * through {@link PelroVoAgent#enterAction(String)}; the base of the user and auto actions ({@link ActionTracker}) and
 * the activity lifecycle actions ({@link LifecycleActionTracker}). When it is left it goes to the event store with the events
 * reported in it.
 */
public class BaseAction extends EventSegment implements Action {
    private static final String TAG = Constants.LOG_PREFIX + BaseAction.class.getSimpleName();

    protected BaseAction parentAction;
    protected String previousViewName;
    protected long viewDuration;
    /** The end time was marked (a gesture's end, a manual timing): finish keeps it even when it equals the start. */
    protected boolean endMarked;

    private final Vector<EventSegment> children = new Vector<EventSegment>();
    private final List<String> references = new ArrayList<String>();
    private final int actionId = idCounter.incrementAndGet();
    private final String viewName;
    private String tagId;

    protected BaseAction(String name, String parentTagId) {
        super(name, EventSegment.TYPE_NO_END, parentTagId);
        setLcEventType(ReportKeys.LC_EVENT_TYPE);
        String page = ActivityTracker.getInstance().getCurrentSimplePageName();
        viewName = page.length() == 0 ? "appIcon" : page;
        previousViewName = page;
        viewDuration = AgentRuntime.getInstance().getLastViewDuration();
    }

    /** Opens the action: it is closed with the others when the app goes to the background. */
    public void start() {
        if (!active) {
            active = true;
            ActionRegistry.register(this);
        }
    }

    /** A child action of this one. */
    public BaseAction enterAction(String name) {
        BaseAction child = new BaseAction(name, getUuid());
        child.parentAction = this;
        addChild(child);
        child.start();
        return child;
    }

    /**
     * Ends the action and hands it, with the events reported in it, to the event store.
     *
     * @return 2 when stored, -6 when already finished, -1 when the agent does not collect it
     */
    public synchronized int finish() {
        if (isFinished()) {
            return -6;
        }
        int status = checkStatus();
        if (!endMarked && endTime <= startTime) {
            endTime = getCurrentTime();
        }
        finished = true;
        ActionRegistry.unregister(this);
        if (status == 2) {
            AgentCore.addSegment(this);
            for (EventSegment child : getChildren()) {
                if (!(child instanceof BaseAction) && child.getLcEventType() != -1) {
                    AgentCore.addSegment(child);
                }
            }
        }
        ActionListenerRegistry.notifyLeave(this);
        return status;
    }

    @Override
    public void end() {
        finish();
    }

    public void leave() {
        finish();
    }

    @Override
    public int leaveAction() {
        return finish();
    }

    /** Drops the action: it is closed without being reported. */
    public synchronized void cancel() {
        finished = true;
        ActionRegistry.unregister(this);
    }

    protected int checkStatus() {
        if (isFinished()) {
            return -6;
        }
        return AgentCore.isActionEnabled() ? 2 : -1;
    }

    public boolean isTracker() {
        return false;
    }

    public boolean isAutoAction() {
        return false;
    }

    public boolean isUserAction() {
        return false;
    }

    public BaseAction getParent() {
        return parentAction;
    }

    public BaseAction getParentAction() {
        return parentAction;
    }

    public void addChild(EventSegment child) {
        children.add(child);
    }

    public Vector<EventSegment> getChildren() {
        return new Vector<EventSegment>(children);
    }

    public EventSegment createChildEvent(String name, int type, String parentTagId) {
        return new EventSegment(name, type, parentTagId);
    }

    public void setName(String name) {
        setAnnotation(name);
    }

    /** The id the report gives this action, when a request linked it to another one. */
    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void addReference(String reference) {
        references.add(reference);
    }

    public void reportInfo(String info) {
        reportEvent(info);
    }

    private int report(String name, int type, int lcEventType, Object value) {
        int status = checkStatus();
        if (status == 2) {
            EventSegment event = value == null ? createSegment(name, getUuid())
                    : createSegment(name, type, String.valueOf(value), getUuid());
            event.setLcEventType(lcEventType);
            addChild(event);
        }
        return status;
    }

    @Override
    public int reportEvent(String eventName) {
        return report(eventName, TYPE_CUSTOM, 10, null);
    }

    @Override
    public int reportValue(String valueName, int value) {
        return report(valueName, TYPE_CUSTOM, 12, value);
    }

    @Override
    public int reportValue(String valueName, double value) {
        return report(valueName, TYPE_CUSTOM, 25, value);
    }

    @Override
    public int reportValue(String valueName, String value) {
        return report(valueName, TYPE_CUSTOM, 27, value);
    }

    @Override
    public int setActionName(String action) {
        setName(action);
        return 2;
    }

    @Override
    public int setStringAttribute(String key, String value) {
        return reportValue(key, value);
    }

    @Override
    public int setDoubleAttribute(String key, double value) {
        return reportValue(key, value);
    }

    @Override
    public int setIntAttribute(String key, int value) {
        return reportValue(key, value);
    }

    @Override
    public int reportError(String name, int errorCode) {
        return report(name, TYPE_EXCEPTION, 1, errorCode);
    }

    @Override
    public int reportError(String name, Throwable cause) {
        int status = checkStatus();
        if (status == 2 && cause != null) {
            StringWriter stack = new StringWriter();
            cause.printStackTrace(new PrintWriter(stack));
            addChild(new ErrorSegment(name, cause.getClass().getName(), cause.getMessage(), stack.toString(), getUuid()));
        }
        return status;
    }

    @Override
    public int tagRequest(HttpRequest request) {
        int status = checkStatus();
        if (status == 2) {
            request.setHeader(getRequestTagHeader(), getRequestTag());
        }
        return status;
    }

    @Override
    public int tagRequest(HttpURLConnection connection) {
        int status = checkStatus();
        if (status == 2) {
            try {
                connection.setRequestProperty(getRequestTagHeader(), getRequestTag());
            } catch (IllegalStateException e) {
                Utility.zlogD(TAG, "request already sent: " + e.getMessage());
                return -1;
            }
        }
        return status;
    }

    @Override
    public String getRequestTagHeader() {
        return PelroVoAgent.getRequestTagHeader();
    }

    @Override
    public String getRequestTag() {
        return RequestTag.create(getUuid());
    }

    @Override
    public int endVisit() {
        int status = finish();
        AgentCore.newVisit();
        return status;
    }

    @Override
    public int getActionId() {
        return actionId;
    }

    /** 3 the app start, 1 a user action, 2 an automatic action, 0 an action the app or a web request entered. */
    protected int getActionType() {
        return 0;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            eventType = 20;
            json.put(ReportKeys.ACTION_ID, tagId != null ? tagId : getUuid());
            json.put(ReportKeys.PARENT_ID, getParentTagId());
            json.put(ReportKeys.SEQ_ID, getSeqNum());
            json.put(ReportKeys.ACTION_TYPE, getActionType());
            json.put(ReportKeys.VIEW_NAME, viewName);
            json.put(ReportKeys.ACTION_PATH, getActionPath());
            json.put(ReportKeys.ACTION_NAME, getName());
            json.put(ReportKeys.START_DATE, getStartTime() + Utility.getOffsetTime());
            json.put(ReportKeys.DURATION, Math.max(getEndTime() - getStartTime(), 0));
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return json;
    }
}
