package com.pelrovo.agent.android.ruem.agent;

import org.json.JSONObject;

/**
 * A piece of the report that the event store keeps: build() is the text stored for it (an event's JSON), getEventType()
 * the type it is stored and dispatched under (set while the JSON is built).
 */
public interface Segment {

    Object build();

    JSONObject toJSON();

    int getEventType();
}
