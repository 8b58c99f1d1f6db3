/*
 * Builds the segment that represents a visit. Each visit is named after AdkSettings.applId, given
 * a timeout of 9 and made to end at a given time; createSessionVisit uses the session's current
 * time as that end. toJSON serializes the visit as event type 19 with its thread, parent tag,
 * offset sequence number and start time.
 */
package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONObject;

public class VisitSegment extends EventSegment {

    private static final int DEFAULT_VISIT_TIMEOUT = 9;

    protected VisitSegment(String name) {
        super(name, EventSegment.TYPE_NO_END, "");
    }

    protected static VisitSegment createSessionVisit() {
        return createVisit(Session.getSession().getCurrentTime());
    }

    protected static VisitSegment createVisit(long endTime) {
        VisitSegment visitSegment = new VisitSegment(AdkSettings.applId);

        visitSegment.resetTimeout();
        visitSegment.endAt(endTime);

        return visitSegment;
    }

    private void resetTimeout() {
        // The default timeout of 9 is stored in lcEventType.
        lcEventType = DEFAULT_VISIT_TIMEOUT;
    }

    void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();

        try {
            // The event type is set on the object itself before it is written out, so the field
            // keeps the value 19 after serialization.
            this.eventType = 19;

            data.put("eventType", this.eventType);
            data.put("threadId", Thread.currentThread().getId());
            data.put("parentTagId", this.getParentTagId());
            // Adds 100 to the sequence number; for example, sequence 3 is sent as 103.
            data.put("lcSeqNum", this.getSeqNum() + 100);
            data.put("startTime", this.getStartTime());
        } catch (Exception e) {
            Utility.zlogD("", e.getMessage());
        } catch (OutOfMemoryError o) {
            Utility.zlogE(getClass().getSimpleName(), o.getMessage());
        }

        return data;
    }
}
