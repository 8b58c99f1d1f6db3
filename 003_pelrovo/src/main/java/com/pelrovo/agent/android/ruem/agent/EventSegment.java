/*
 * Models one timed, named event in the report and turns it into JSON. Each instance captures the
 * current Session, a random UUID, a sequence number and start and end times when it is built. The
 * lifecycle type set later through setLcEventType selects which JSON shape toJSON emits and which
 * eventType it stores, and build returns that same JSON. ErrorSegment and CrashSegment override
 * toJSON and reuse the shared getters.
 */
package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Event segment in UEM report.
 * 
 * 
 */
public class EventSegment implements Segment {
    private static final String TAG = Constants.LOG_PREFIX + EventSegment.class.getSimpleName();

    public static final int TYPE_EXCEPTION = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_CUSTOM = 4;
    public static final int TYPE_NO_END = 5;
    public static final int TYPE_ERROR = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;

    public static final int TYPE_100 = 100;
    public static final int TYPE_110 = 110;
    public static final int TYPE_120 = 120;

    public static AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * Replaced by initName in both constructors; the empty default holds only during construction.
     */
    private String mName = Constants.EMPTY_STRING;
    /**
     * Set in this file only by the four-argument form of createSegment; sent as exceptionName or
     * eventName depending on the lifecycle type.
     */
    protected String mValue;

    /**
     * When set, getName returns it instead of mName.
     */
    private String annotation = null;

    public long startTime;
    public long endTime;
    public boolean finished = false;
    public volatile boolean active;
    /**
     * Session captured at construction; getCurrentTime falls back to the current session if this
     * is null.
     */
    protected Session timer;

    private String uuid;
    private int segmentType;
    protected String parentTagId;
    protected int seqNum;
    private String actionPath;
    private String data;
    /**
     * -1 matches no case in toJSON, so a segment whose lifecycle type is never set serializes to
     * an empty object.
     */
    protected int lcEventType = -1;
    /**
     * Written only inside toJSON, so it stays 0 until the first serialization with a matching
     * lifecycle type.
     */
    public int eventType;

    public String getActionPath() {
        return actionPath;
    }

    public void setActionPath(String actionPath) {
        this.actionPath = actionPath;
    }

    /**
     * Event segment constructor.
     * 
     * @param name segment name
     * @param type segment type
     * @param parentTagId parent tag id
     * @param seqNumber sequence number
     * @param startTime start time
     * @param endTime end time
     */
    public EventSegment(String name, int type, String parentTagId, int seqNumber, long startTime,
                        long endTime) {
        // The caller supplies the sequence number and both times, so the event starts out
        // finished.
        this.timer = Session.getSession();
        this.segmentType = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.parentTagId = parentTagId;
        // Must be assigned before initName, which embeds the uuid in generated names.
        this.uuid = UUID.randomUUID().toString();
        this.seqNum = seqNumber;
        this.finished = true;

        initName(name, type);
    }

    /**
     * Event segment constructor.
     * 
     * @param name segment name
     * @param type segment type
     * @param parentTagId parent tag id
     */
    public EventSegment(String name, int type, String parentTagId) {
        this.timer = Session.getSession();
        this.segmentType = type;
        // Start and end both take the session's current time; endAt later moves only the end.
        this.startTime = timer.getCurrentTime();
        this.endTime = this.startTime;
        this.parentTagId = parentTagId;
        this.uuid = UUID.randomUUID().toString();
        this.seqNum = Utility.getEventSeqNum();
        // Only TYPE_NO_END segments start unfinished and wait for end or endAt.
        this.finished = type != EventSegment.TYPE_NO_END;
        initName(name, type);
    }

    private void initName(String name, int type) {

        // Limit names to max size in simple case
        String eventName = Utility.trimEventName(name, AdkSettings.GLOBAL_CHAR_LIMIT);

        // A null or blank name gets a generated one: type 6 with name "  " becomes EventType6Id
        // followed by the uuid.
        if (name == null || name.trim().length() < 1) {
            eventName = String.format(
                                        Locale.getDefault(),
                                        "EventType%dId%s",
                                                                        type, uuid);
        }

        mName = eventName;
    }

    /**
     * Add annotation to this segment's name.
     * 
     * @param annoName segment annotation
     */
    public void setAnnotation(String annoName) {
        // Trimmed to the same limit as names; null clears an earlier annotation, so getName falls
        // back to mName.
        if (annoName != null) {
            annoName = Utility.trimEventName(annoName, AdkSettings.GLOBAL_CHAR_LIMIT);
            this.annotation = annoName;
        } else {
            this.annotation = null;
        }
    }

    /**
     * Mark event as finished and set the end time.
     * 
     * @param endTime end time
     */
    public void endAt(long endTime) {
        // Only the first call takes effect; later calls, and calls on segments created finished,
        // keep the existing end time.
        if (!this.finished) {
            this.endTime = endTime;
            this.finished = true;
        }
    }

    /**
     * Mark event as finished, ending at getDuration() if it is positive, otherwise at the current time.
     */
    public void end() {
        // getDuration is 0 in this class, so end() here ends at the current session time; only a
        // subclass returning a positive duration takes the other branch.
        if (getDuration() > 0) {
            this.endAt(getDuration());
        } else {
            this.endAt(getCurrentTime());
        }
    }

    protected long getCurrentTime() {
        if (this.timer != null) {
            return timer.getCurrentTime();
        } else {
            return Session.getSession().getCurrentTime();
        }
    }

    protected long getDuration() {
        return 0;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Return the name of the event as annotation if present or the present name.
     * 
     * @return segment name
     */
    public String getName() {

        // Return the annotation only if present
        if (annotation != null) {
            return annotation;
        }
        return mName;
    }

    protected void setParentTagId(String parentTagId) {
        this.parentTagId = parentTagId;
    }

    public String getParentTagId() {
        return parentTagId;
    }

    protected int getType() {
        return segmentType;
    }

    protected void setSegmentType(int segmentType) {
        this.segmentType = segmentType;
    }

    /** The stored form of this event: its JSON. */
    @Override
    public Object build() {
        // Builds a new JSONObject on each call, so changes made after an earlier build show up.
        return toJSON();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long newStartTime) {
        this.startTime = newStartTime;
    }

    protected long getEndTime() {
        return endTime;
    }

    /**
     * Chooses a constructor by argument count: 2 means name and parent with TYPE_CUSTOM, 3 means
     * name, Integer type and parent, 4 means name, Integer type, value and parent. Any other count
     * returns null; a non-Integer type or a null argument throws before event is assigned, is
     * logged and also yields null.
     */
    protected static EventSegment createSegment(Object... params) {
        EventSegment event = null;

        try {
            if (params.length == 2) {
                event = new EventSegment(params[0].toString(), TYPE_CUSTOM, params[1].toString());
            } else if (params.length == 3) {
                event = new EventSegment(params[0].toString(), (Integer) params[1],
                                            params[2].toString());
            } else if (params.length == 4) {
                event = new EventSegment(params[0].toString(), (Integer) params[1],
                                            params[3].toString());
                // In the four-argument form the value sits at index 2 and the parent id moves to
                // index 3.
                event.mValue = Utility.trimEventName(
                                                    params[2].toString(),
                                                                        AdkSettings.GLOBAL_CHAR_LIMIT);
            }
        } catch (Exception e) {
            Utility.zlogE(TAG, e.toString());
        }

        return event;
    }

    protected int getLcEventType() {
        return lcEventType;
    }

    public void setLcEventType(int lcEventType) {
        this.lcEventType = lcEventType;
    }

    public int getSeqNum() {
        return seqNum;
    }

    protected void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    protected void setData(String data) {
        this.data = data;
    }

    String getData() {
        return data;
    }

    @Override
    public JSONObject toJSON() {

        JSONObject json = new JSONObject();

        try {

            // Maps lifecycle type to output eventType: 1 gives 40 with exceptionName; 10 gives 10;
            // 12, 25 and 27 give 12, 11 and 13 with eventName. For example, lcEventType 25 with
            // mValue "tap" produces eventType 11, the common fields and eventName "tap". Other
            // values leave eventType unchanged.
            switch (lcEventType) {
                case 1:
                    eventType = 40;
                    json.put("eventType", eventType);
                    putCommonFields(json);
                    json.put("exceptionName", mValue);

                    break;

                case 10:
                    eventType = 10;
                    json.put("eventType", eventType);
                    putCommonFields(json);
                    break;

                case 12:
                    eventType = 12;
                    json.put("eventType", eventType);
                    putCommonFields(json);
                    json.put("eventName", mValue);

                    break;

                case 25:
                    eventType = 11;
                    json.put("eventType", eventType);
                    putCommonFields(json);
                    json.put("eventName", mValue);
                    break;

                case 27:
                    eventType = 13;
                    json.put("eventType", eventType);
                    putCommonFields(json);
                    json.put("eventName", mValue);
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Utility.zlogE(TAG, e.getMessage());
        }

        return json;
    }

    @Override
    public int getEventType() {
        return eventType;
    }

    /**
     * Catches its own failures, so the caller still adds exceptionName or eventName after a failed
     * put here; threadId is the calling thread.
     */
    private void putCommonFields(JSONObject json) {
        try {
            json.put("natureName", getName());
            json.put("threadId", Thread.currentThread().getId());
            json.put("parentTagId", getParentTagId());
            json.put("lcSeqNum", getSeqNum());
            json.put("startTime", getStartTime());
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Utility.zlogE(TAG, e.getMessage());
        }
    }
}
