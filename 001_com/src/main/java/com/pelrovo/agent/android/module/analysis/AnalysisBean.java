package com.pelrovo.agent.android.module.analysis;

import com.pelrovo.agent.android.core.bean.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * One user session: its id, where it took place and its events.
 */
public class AnalysisBean {

    private String uuid;

    private Location location;

    private final List<EventBean> events = new ArrayList<EventBean>();

    public List<EventBean> getEvents() {
        return events;
    }

    /** A copy with its own event list. */
    public AnalysisBean copy() {
        AnalysisBean copy = new AnalysisBean();
        copy.uuid = uuid;
        copy.location = location;
        copy.events.addAll(events);
        return copy;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
