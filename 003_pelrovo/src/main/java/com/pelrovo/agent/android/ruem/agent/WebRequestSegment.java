/*
 * Records one HTTP request as a segment of type 30 and serializes it for upload. The record holds
 * URL, method, status or error, byte counts, timings, optional headers, the response text and
 * server-side metadata. toJSON returns an empty object when HTTP collection is switched off in
 * AgentCore. Negative sizes and durations are written as 0.
 */
package com.pelrovo.agent.android.ruem.agent;

import android.text.TextUtils;
import android.util.Log;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WebRequestSegment extends EventSegment {

    private static final String TAG = "WebRequestSegment";

    public String requestId;
    protected String url;
    protected int responseCode;
    public int errorCode;
    private String errorPhrase;

    private long eventSeqNum;

    /**
     * -1 means the size is unknown; toJSON sends such values as 0.
     */
    private long bytesSent = -1;
    private long bytesReceived = -1;

    public String httpMethod;
    public JSONObject requestHeaders;
    public JSONObject responseHeaders;
    public String response;

    /**
     * -1 or 0 means no first-byte time was recorded, and toJSON then uses the full duration.
     */
    public long firstByteTime = -1L;
    public Float serverTime;

    public String guid;
    public String transactionName;
    public String applicationId;
    public String browserKey;
    public String language;

    public WebRequestSegment(String parentTagId, int segNumber, long segStart, long segEnd,
            String name, int responseCode, String reasonPhrase, String url, long bytesSent,
            long bytesReceived) {
        // The segment is built with type 6 and then given segment type 30.
        super(name, 6, parentTagId, segNumber, segStart, segEnd);
        this.responseCode = responseCode;
        errorPhrase = reasonPhrase;
        response = reasonPhrase;

        this.url = url;
        setSegmentType(30);

        // The sequence number is taken at construction, so the send order follows the order in
        // which segments were created.
        eventSeqNum = Utility.getEventSeqNum();

        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject data = new JSONObject();

        try {
            // When collection is off, the empty object is returned before any field is read.
            if (!AgentCore.httpCollectSwitch.get())
                return data;

            this.eventType = 30;
            data.put("requestID", requestId);

            if (!TextUtils.isEmpty(this.getParentTagId()))
                data.put("parentID", this.getParentTagId());

            data.put("url", url);
            data.put("seqID", eventSeqNum);

            data.put("method", httpMethod);

            // A code of 0 or below means no HTTP status was received, so the error code and phrase
            // are sent instead; a code such as 404 is sent as statusCode.
            if (responseCode <= 0) {
                data.put("errorCode", errorCode);
                data.put("error", errorPhrase);
            } else data.put("statusCode", responseCode);

            data.put("bytesSent", Math.max(0, bytesSent));
            data.put("bytesReceived", Math.max(0, bytesReceived));
            // The start time is shifted by the offset from Utility.getOffsetTime.
            data.put("stime", this.getStartTime() + Utility.getOffsetTime());
            data.put("duration", (this.getEndTime() - this.getStartTime() > 0) ?
                    this.getEndTime() - this.getStartTime() : 0);

            long fTime;

            // For example, with start 1000 and end 1300, a firstByteTime of -1 gives an ftime of
            // 300, while a firstByteTime of 1120 gives 120.
            if (firstByteTime == -1 || firstByteTime == 0) {
                Log.w(TAG, "first byte time is now accurate!");
                fTime = this.getEndTime() - this.getStartTime();
            }
            else {
                fTime = firstByteTime - this.getStartTime();
            }
            data.put("ftime", fTime > 0 ? fTime : 0);

            if (AgentCore.isHttpHeaderEnabled() && requestHeaders != null && requestHeaders.length() > 0)
                data.put("requestHeader", requestHeaders);
            if (AgentCore.isHttpResponseHeaderEnabled() && responseHeaders != null && responseHeaders.length() > 0)
                data.put("responseHeader", responseHeaders);

            /*
             * The response body is only sent when response code is >200
             */
            if (responseCode > HttpURLConnection.HTTP_OK)
                data.put("response", TextUtils.isEmpty(response) ? null : response);

            /*
             * Create the server JSONObject and populate it with values
             */

            JSONObject server = new JSONObject();

            // Server time is added only when the first-byte time is non-zero.
            if (fTime != 0)
                server.put("time", serverTime);
            if (!TextUtils.isEmpty(guid))
                server.put("guid", guid);
            if (!TextUtils.isEmpty(transactionName))
                server.put("transactionName", transactionName);
            if (!TextUtils.isEmpty(applicationId))
                server.put("applicationID", applicationId);
            if (!TextUtils.isEmpty(browserKey))
                server.put("browserKey", browserKey);
            if (!TextUtils.isEmpty(language))
                server.put("language", language);

            // The server object is attached only when at least one of its fields was set.
            if (server.keys().hasNext())
                data.put("server", server);
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError o) {
            Utility.zlogE(this.getClass().getSimpleName(), o.getMessage());
        }

        return data;
    }

}
