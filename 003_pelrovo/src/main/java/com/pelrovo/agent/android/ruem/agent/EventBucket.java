package com.pelrovo.agent.android.ruem.agent;

import java.util.ArrayList;

/**
 * The stored events of one visit read for one report: the id of its first row, the row ids it holds and the report.
 */
public class EventBucket {
    public final long id;
    public final SendDataBean bean;
    public final ArrayList<Long> childIds = new ArrayList<Long>();

    public EventBucket(long firstRowId, SendDataBean bean) {
        this.id = firstRowId;
        this.bean = bean;
        childIds.add(firstRowId);
    }
}
