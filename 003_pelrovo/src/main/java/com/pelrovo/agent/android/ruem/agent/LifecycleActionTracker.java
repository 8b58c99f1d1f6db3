/*
 * Records one Activity lifecycle pass as an action and turns it into a JSON report.
 * createChildAction builds the tracker, links it to a parent only when that parent is still
 * unfinished, and registers it. Lifecycle callbacks arrive as child events, by name, through
 * addEvent or the base class. finish() runs updateLifecycleTimes, which copies each recognised
 * child's start time and sequence number into the matching field and fills any gap with the
 * current time or the next sequence number. toJSON reads those fields, so calling it before finish
 * leaves the -1 sentinels in place and drops the appear-phase keys.
 */
package com.pelrovo.agent.android.ruem.agent;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelrovo.agent.android.ruem.agent.session.EventCodes;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action tracker which responds to Activity lifecycle.
 */
public class LifecycleActionTracker extends BaseAction {

    private static final String LOG_TAG = Constants.LOG_PREFIX + LifecycleActionTracker.class.getSimpleName();

    /**
     * Both names start as "unknown". The report swaps in "appIcon" only when the activity name is
     * null, so an unset name is sent as "unknown".
     */
    protected String activityName = "unknown";
    protected String applicationName = "unknown";

    /**
     * A value of -1 means the phase was not seen; updateLifecycleTimes treats any value of -1 or
     * less as missing and fills it with the current time.
     */
    private long    onCreateTime      = -1;
    private long    onStartTime       = -1;
    private long    onResumeTime      = -1;
    private long    postCreateTime    = -1;
    private long    postResumeTime    = -1;
    private long pauseTime = -1;
    private long stopTime = -1;

    /**
     * The constructor sets the create, start, resume and post-resume numbers to -1, while pause
     * and stop stay 0. Every one of them is at or below the refill threshold of 1 in
     * updateLifecycleTimes.
     */
    private int     onCreateSequenceNumber;
    private int     onStartSequenceNumber;
    private int     onResumeSequenceNumber;
    private int     onPostResumeSequenceNumber;

    /**
     * This is the baseline subtracted from lifecycle times in buildEventJson. It is the parent's
     * start time when a live parent exists, and otherwise the session time at creation.
     */
    private long originTime;

    private int onPauseSequenceNumber;
    private int onStopSequenceNumber;

    /**
     * Created once and handed out by reference from getExtras; nothing in this class reads it.
     */
    private Bundle extras = new Bundle();

    protected LifecycleActionTracker(String name, String parentTagId, long originTime) {
        super(name, parentTagId);

        onCreateSequenceNumber     = -1;
        onStartSequenceNumber      = -1;
        onResumeSequenceNumber     = -1;
        onPostResumeSequenceNumber = -1;
        this.originTime            = originTime;

    }

    public long getPostCreateTime(){
        return postCreateTime;
    }

    public void setPostCreateTime(long onPostCreateTime){
        this.postCreateTime = onPostCreateTime;
    }

    /**
     * Create a new child action from the specified name and the specified parent action.
     *
     * @param name   Description of the new child action.
     * @param parent Parent of the new child action.
     * @return The new action
     */
    @SuppressWarnings("WeakerAccess")
    public static LifecycleActionTracker createChildAction(final String name, final BaseAction parent) {
        LifecycleActionTracker child;
        // An empty string stands for "no parent"; the linking step below tests this value and not
        // the parent reference.
        String parentTagId = "";
        long startTime = Session.getSession().getCurrentTime();



        // A finished parent is ignored, so the child becomes a root action timed from the session
        // clock instead of inheriting the parent's timing.
        if (parent != null && !parent.isFinished()){
            parentTagId = parent.getUuid();
            startTime = parent.getStartTime();

        }

        // The start time is passed as originTime, so later offsets are measured from the parent's
        // start when a parent is used.
        child = new LifecycleActionTracker(name, parentTagId, startTime);

        if(!"".equals(parentTagId)){
            child.parentAction = parent;
            parent.addChild(child);
        }

        // The same start time is recorded as the runtime's last view start before the action is
        // registered and the creation event is raised with code 1.
        AgentRuntime.getInstance().setLastViewStartTime(startTime);
        ActionRegistry.register(child);

        AgentCore.createEvent(name, 1, parentTagId, child);
        return child;
    }

    public int addEvent(String tag) {

        // Each tag becomes a child event with code 120 under this action's uuid; the method
        // returns 2 whatever happens.
        addChild(createChildEvent(tag, 120, getUuid()));
        return 2;
    }

    /**
     * Fills in the lifecycle times from the child events before finishing the action.
     */
    @Override
    public int finish() {
        // A second finish returns -6 straight away, so the lifecycle fields computed the first
        // time are not overwritten with fresh now() values.
        if (isFinished()) {
            return -6;
        }

        // The fields must be filled before the base class finishes, because toJSON later reads
        // them.
        updateLifecycleTimes();

        return super.finish();
    }

    protected void updateLifecycleTimes() {
        Vector<EventSegment> children = getChildren();
        // Only these seven lifecycle names count; any other child event is skipped.
        ArrayList<EventCodes.LifecycleEvent> eventNames =  new ArrayList<EventCodes.LifecycleEvent>();
        HashMap<EventCodes.LifecycleEvent, EventSegment> eventMap = new HashMap<EventCodes.LifecycleEvent, EventSegment>();
        eventNames.add(EventCodes.LifecycleEvent.onActivityCreate);
        eventNames.add(EventCodes.LifecycleEvent.onActivityStart);
        eventNames.add(EventCodes.LifecycleEvent.onActivityResume);
        eventNames.add(EventCodes.LifecycleEvent.onActivityPostResume);
        eventNames.add(EventCodes.LifecycleEvent.onActivityPostCreate);
        eventNames.add(EventCodes.LifecycleEvent.onActivityPause);
        eventNames.add(EventCodes.LifecycleEvent.onActivityStop);

        if (Constants.DEBUG)
            Utility.zlogD(LOG_TAG,
                          String.format("%d children of action %s", children.size(), getName()));
        for (EventSegment eventTracker : children) {
            EventCodes.LifecycleEvent eventName = null;

            if (Constants.DEBUG) Utility.zlogD(LOG_TAG, "\t" + eventTracker.getName());

            try {
                // Enum.valueOf throws for names outside the enum, and for null. The exception is
                // logged, eventName stays null, and that child is skipped.
                eventName = EventCodes.LifecycleEvent.valueOf(eventTracker.getName());
            } catch (Exception ex) {
                Utility.zlogE(LOG_TAG, ex.getMessage());
            }

            if (eventName != null && eventNames.contains(eventName)) {

                if (Constants.DEBUG)
                    Utility.zlogD(LOG_TAG,
                                  String.format("\t\tMap event %s", eventTracker.getName()));
                // If two children carry the same name, the later one in child order replaces the
                // earlier, so the last occurrence wins.
                eventMap.put(eventName, eventTracker);
            }
        }

        // HashMap order is unspecified, but each key writes its own fields, so the result does not
        // depend on iteration order.
        for (Map.Entry<EventCodes.LifecycleEvent, EventSegment> pairs : eventMap.entrySet()) {

            long time = pairs.getValue()
                    .getStartTime();
            int seqNo = pairs.getValue()
                    .getSeqNum();

            switch (pairs.getKey()) {
                case onActivityCreate:
                    setOnCreateTime(time);
                    setOnCreateSequenceNumber(seqNo);
                    break;
                // Post-create and post-resume events supply only a time.
                // onPostResumeSequenceNumber is therefore always set by the gap-filling step
                // below.
                case onActivityPostCreate:
                    setPostCreateTime(time);
                    break;
                case onActivityStart:
                    setOnStartTime(time);
                    setOnStartSequenceNumber(seqNo);
                    break;
                case onActivityResume:
                    setOnResumeTime(time);
                    setOnResumeSequenceNumber(seqNo);
                    break;
                case onActivityPostResume:
                    setPostResumeTime(time);
                    break;
                case onActivityPause:
                    setPauseTime(time);
                    setOnPauseSequenceNumber(seqNo);
                    break;
                case onActivityStop:
                    setStopTime(time);
                    setOnStopSequenceNumber(seqNo);
                    break;
                default:
                    break;
            }
        }

        // No start captured: fall back to the resume time and sequence number.
        if (getOnStartTime() == -1 && getOnResumeTime() != -1) {
            setOnStartTime(getOnResumeTime());
            setOnStartSequenceNumber(getOnResumeSequenceNumber());
        }

            // Gap filling: any time still at -1 or less becomes TimeProvider.now(). Any sequence
            // number of 1 or less, including a real 0 or 1 taken from an event, is replaced by
            // Utility.getEventSeqNum(). For example, an onActivityCreate child with sequence
            // number 1 ends up with a fresh number.
            if(getOnCreateTime() <= -1){
                setOnCreateTime(TimeProvider.now());
            }
            if(getPostCreateTime() <= -1){
                setPostCreateTime(TimeProvider.now());
            }

            if(getOnCreateSequenceNumber() <= 1){
                setOnCreateSequenceNumber(Utility.getEventSeqNum());
            }

            if(getOnStartTime() <= -1){
                setOnStartTime(TimeProvider.now());
            }

            if(getOnStartSequenceNumber() <= 1){
                setOnStartSequenceNumber(Utility.getEventSeqNum());
            }

            if(getOnResumeTime() <= -1){
                setOnResumeTime(TimeProvider.now());
            }
            if(getOnResumeSequenceNumber() <= 1){
                setOnResumeSequenceNumber(Utility.getEventSeqNum());

            }
            if(getPostResumeTime() <= -1){
                setPostResumeTime(TimeProvider.now());
            }
            if(getOnPostResumeSequenceNumber() <= 1){
                setOnPostResumeSequenceNumber(Utility.getEventSeqNum());
            }
            if(getPauseTime() <= -1){
                setPauseTime(TimeProvider.now());
            }
            if(getOnPauseSequenceNumber() <= 1){
                setOnPauseSequenceNumber(Utility.getEventSeqNum());
            }

            if(getStopTime() <= -1){
                setStopTime(TimeProvider.now());
            }
            if(getOnStopSequenceNumber() <= 1){
                setOnStopSequenceNumber(Utility.getEventSeqNum());
            }

    }

    //region getters and setters
    @Override
    protected int checkStatus() {
        if (isFinished()) { return -6; }

        if (AgentCore.isLifeCycleEnabled()) { return 2; }

        return -1;
    }

    protected long getOnCreateTime() {
        return onCreateTime;
    }

    protected void setOnCreateTime(long onCreateTime) {
        this.onCreateTime = onCreateTime;
    }

    protected long getOnStartTime() {
        return onStartTime;
    }

    /**
     * Private: only updateLifecycleTimes writes the start time, including the fall-back to the
     * resume time.
     */
    private void setOnStartTime(long onStartTime) {
        this.onStartTime = onStartTime;
    }

    protected int getOnCreateSequenceNumber() {
        return onCreateSequenceNumber;
    }

    protected void setOnCreateSequenceNumber(int onCreateSequenceNumber) {
        this.onCreateSequenceNumber = onCreateSequenceNumber;
    }

    protected int getOnStartSequenceNumber() {
        return onStartSequenceNumber;
    }

    private void setOnStartSequenceNumber(int onStartSequenceNumber) {
        this.onStartSequenceNumber = onStartSequenceNumber;
    }

    protected int getOnPostResumeSequenceNumber() {
        return onPostResumeSequenceNumber;
    }

    private void setOnPostResumeSequenceNumber(int onPostResumeSequenceNumber) {
        this.onPostResumeSequenceNumber = onPostResumeSequenceNumber;
    }

    //endregion

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    protected String getActivityName() {
        return activityName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    protected String getApplicationName() {
        return applicationName;
    }

    protected long getOnResumeTime() {
        return onResumeTime;
    }

    protected void setOnResumeTime(long onResumeTime) {
        this.onResumeTime = onResumeTime;
    }

    protected int getOnResumeSequenceNumber() {
        return onResumeSequenceNumber;
    }

    protected void setOnResumeSequenceNumber(int onResumeSequenceNumber) {
        this.onResumeSequenceNumber = onResumeSequenceNumber;
    }

    private JSONObject buildActionJson() throws JSONException{
        // This sets the inherited eventType field to 20 as a side effect of building the JSON.
        eventType = 20;
        JSONObject actionJson = new JSONObject();
        actionJson.put(ReportKeys.ACTION_ID, getUuid());
        actionJson.put(ReportKeys.SEQ_ID, getSeqNum());
        actionJson.put(ReportKeys.ACTION_TYPE, 3);
        actionJson.put(ReportKeys.VIEW_NAME, getActivityName() == null ? "appIcon" : getActivityName());
        actionJson.put(ReportKeys.ACTION_NAME, getName());
        actionJson.put(ReportKeys.START_DATE,getStartTime()+ Utility.getOffsetTime());

        // The offset is added to both ends and cancels out, so the duration is end minus start,
        // clamped at 0. For example, start 1000 and end 1250 give 250, and an end before the start
        // gives 0.
        actionJson.put(ReportKeys.DURATION, Math.max((getEndTime()+ Utility.getOffsetTime()) - (getStartTime()+ Utility.getOffsetTime()), 0));
        return actionJson;
    }

    @Override
    public JSONObject toJSON() {

        try {
            // Type 5 (the same value as ReportKeys.LC_EVENT_TYPE) is reported as an action; every
            // other type is reported as a lifecycle event.
            if (getLcEventType() == 5) {
               return buildActionJson();
            } else {
               return buildEventJson();
            }
        } catch (Exception e) {
            Utility.zlogD(LOG_TAG, e.getMessage());
        } catch (OutOfMemoryError error){
            Utility.zlogE(LOG_TAG, error.getMessage());
        }
        return new JSONObject();
    }

    private JSONObject buildEventJson() throws JSONException {
        JSONObject eventJson = new JSONObject();
        switch (getLcEventType()) {
            // Type 6 reports a full load from create onward and sets eventType 21. Type 26 reports
            // from start onward and sets eventType 22. Any other type sets a duration but leaves
            // eventType and the EVENT_TYPE key unset.
            case 6:
                eventType = 21;
                // Times are relative to originTime, and every difference is clamped at -1. With
                // origin 1000, create 1040, post-create 1100 and post-resume 1300, the values are
                // 40, 60 and 300. A post-create of 1030 would give -10, which is reported as -1.
                eventJson.put(ReportKeys.DID_LOAD_START_TIME, Math.max(getOnCreateTime() - originTime, -1));
                eventJson.put(ReportKeys.DID_LOAD_DURATION, Math.max(getPostCreateTime() - getOnCreateTime(), -1));
                // Logs the raw values when post-create precedes create, which is the case the
                // clamp above hides.
                if(getPostCreateTime() < getOnCreateTime()) {
                    Log.d("agent error", "postTime=" + getPostCreateTime() + " createTime=" +   getOnCreateTime());
                }
                eventJson.put(ReportKeys.EVENT_TYPE, 0);
                eventJson.put(ReportKeys.DURATION, Math.max(getPostResumeTime() - getOnCreateTime(), -1));

                break;
            case 26:
                eventType = 22;
                eventJson.put(ReportKeys.EVENT_TYPE, 1);
                eventJson.put(ReportKeys.DURATION, Math.max(getPostResumeTime() - getOnStartTime(), -1));
                break;
            default:
                eventJson.put(ReportKeys.DURATION, Math.max(getPostResumeTime() - getOnStartTime(), -1));
                break;
        }

        eventJson.put(ReportKeys.EVENT_ID, getUuid());
        eventJson.put(ReportKeys.PARENT_ID, getParentTagId());
        eventJson.put(ReportKeys.SEQ_ID, getSeqNum());

        eventJson.put(ReportKeys.PAGE_ACTION_FROM_VIEW_NAME, previousViewName == null ? "" : previousViewName);
        eventJson.put(ReportKeys.PAGE_ACTION_TO_VIEW_NAME, getActivityName() == null ? "appIcon" : getActivityName());
        eventJson.put(ReportKeys.VIEW_DURATION, viewDuration);

        // Unlike the phase times, this is an absolute time with the offset applied and not a value
        // relative to originTime.
        long startTime = Math.max(getStartTime() + Utility.getOffsetTime(), -1);
        eventJson.put(ReportKeys.START_TIME, startTime );

        // The previous view's disappearance time is sent only for a non-empty previous view name,
        // and it reuses this action's start time.
        if (!TextUtils.isEmpty(previousViewName)) {
            eventJson.put(ReportKeys.PREVIOUS_VIEW_DISAPPEARED_START_TIME, startTime);
        }

        long viewWillAppearStartTime = getOnStartTime();
        long viewDidAppearStartTime = getOnResumeTime();

        // The phase keys appear only when both start and resume are non-negative, so they are left
        // out if toJSON runs before finish fills them. With origin 1000, start 1100, resume 1150
        // and post-resume 1200, the values are 100, 50, 150 and 50.
        if ((viewWillAppearStartTime >=0) && (viewDidAppearStartTime >= 0)) {

            eventJson.put(ReportKeys.VIEW_WILL_APPEAR_START_TIME, Math.max(viewWillAppearStartTime - originTime, -1));
            eventJson.put(ReportKeys.VIEW_WILL_APPEAR_DURATION, Math.max(viewDidAppearStartTime - viewWillAppearStartTime, -1));

            eventJson.put(ReportKeys.VIEW_DID_APPEAR_START_TIME, Math.max(viewDidAppearStartTime - originTime, -1));
            eventJson.put(ReportKeys.VIEW_DID_APPEAR_DURATION, Math.max(getPostResumeTime() - viewDidAppearStartTime, -1));
        }
        return eventJson;
    }

    public void setOnPauseSequenceNumber(int seqNo) {
        this.onPauseSequenceNumber = seqNo;
    }

    public void setOnStopSequenceNumber(int seqNo) {
        this.onStopSequenceNumber = seqNo;
    }

    public void setPostResumeTime(long onPostResumeTime) {
        this.postResumeTime = onPostResumeTime;
    }

    public void setPauseTime(long onPauseTime) {
        this.pauseTime = onPauseTime;
    }

    public void setStopTime(long onStopTime) {
        this.stopTime = onStopTime;
    }

    public Bundle getExtras() {
        return extras;
    }

    public long getPostResumeTime() {
        return postResumeTime;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public int getOnPauseSequenceNumber() {
        return onPauseSequenceNumber;
    }

    public int getOnStopSequenceNumber() {
        return onStopSequenceNumber;
    }

    /**
     * Plain holder with no methods, grouping an action's names, times and counts as
     * package-visible fields.
     */
    private class ActionSnapshot{
        String actionName;
        String parentTagId;
        String viewName;

        long startTime;
        long endTime;
        long sentTime;
        long duration;
        long createTime;
        long postCreateTime;
        long resumeTime;
        long stopTime;
        long pauseTime;

        int  sequenceNumber; // sequence number of action
        int  eventCount;
        String applicationName;
    }


}
