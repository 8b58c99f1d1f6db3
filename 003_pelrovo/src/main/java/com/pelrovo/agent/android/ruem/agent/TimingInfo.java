/*
 * Records one timed interval with start and end times and the bytes sent and received. It
 * serialises all four values to JSON. SocketBean uses it for its DNS, connect, read and write
 * phases and treats a start or end of 0 as not measured.
 */
package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class TimingInfo {
    /**
     * All four fields default to 0 until set, and SocketBean's positivity checks rely on that
     * default.
     */
    private long startTime;
    private long endTime;
    private long bytesSent;
    private long bytesReceived;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    /**
     * Always writes all four keys, because long values are never null. Unset fields appear as 0.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("startTime", startTime);
            json.put("endTime", endTime);
            json.put("bytesSent", bytesSent);
            json.put("bytesReceived", bytesReceived);
        } catch(JSONException e) {
            Utility.zlogE(getClass().getSimpleName(), e.toString());
        }
        return json;
    }
}
