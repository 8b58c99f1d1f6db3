/*
 * Represents a handled error as an event segment and serializes it only while its lifecycle type
 * is 28; any other value yields an empty object.
 */
package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONObject;

/**
 * UEM Error segment in the report.
 * 
 */
public class ErrorSegment extends EventSegment {

    private static final String TAG = Constants.LOG_PREFIX + "ErrorSegment.class";

    protected String reason;
    protected String stacktrace;
    protected String exceptionName;

    /**
     * Constructor.
     * 
     * @param name error name
     * @param eName exception name
     * @param reason error reason
     * @param stacktrace error stacktrace
     * @param parentId parent tag id
     */
    protected ErrorSegment(String name, String eName, String reason, String stacktrace,
                           String parentId) {
        // Registers as TYPE_ERROR and takes its sequence number and start time from the short
        // EventSegment constructor.
        super(name, EventSegment.TYPE_ERROR, parentId);
        // Subclasses may overwrite this after the call, as CrashSegment does with 3.
        setLcEventType(28);
        this.exceptionName = eName;
        this.reason = reason;
        this.stacktrace = stacktrace;
    }

    /**
     * return the exception object JSONObject.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {

            switch (lcEventType) {
                case 28:

                    // Assigned inside toJSON, so getEventType reports 42 only after a
                    // serialization.
                    this.eventType = 42;
                    json.put("eventType", eventType);
                    json.put("natureName", getName());
                    // Records the thread that calls toJSON, which may differ from the thread that
                    // created the error.
                    json.put("threadId", Thread.currentThread().getId());
                    json.put("parentTagId", getParentTagId());
                    json.put("lcSeqNum", getSeqNum());
                    json.put("startTime", getStartTime());

                    // Null values are left out, since org.json removes a key that is put with
                    // null.
                    json.put("reason", reason);
                    json.put("exceptionName", exceptionName);
                    json.put("stacktrace", stacktrace);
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
}
