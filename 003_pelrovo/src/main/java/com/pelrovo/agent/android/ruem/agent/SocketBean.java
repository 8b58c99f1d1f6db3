/*
 * Socket event segment holding the endpoint (ip, port, domain), byte counts, DNS and connect
 * timings, per-read and per-write timings, and exceptions. toJSON sets eventType 2, which is the
 * type SendDataBean files into its socket list. It reads the AndroidMetrics singleton for
 * orientation and returns an empty object while AgentCore.httpCollectSwitch is off. Otherwise it
 * clamps the segment start and end and the DNS and connect timings so that they nest before
 * writing them.
 */
package com.pelrovo.agent.android.ruem.agent;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.metrics.AndroidMetrics;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketBean extends EventSegment {
    /**
     * Starts at -1 so that a count never set can be told apart from a real zero.
     */
    private long sendBytes = -1;
    private long receivedBytes = -1;
    private String ip;
    public static boolean enabled = true;
    public static long timeoutMillis;
    public static long sessionStartTime;
    public static long sessionEndTime;
    private String port;
    private String domain;
    private Socket socket;
    protected AndroidMetrics metrics;
    private String uiOrientation;

    /**
     * A fresh TimingInfo has start and end of 0. toJSON writes dns and connect only when both
     * values are positive, so an untouched timing is left out.
     */
    private TimingInfo connectTiming = new TimingInfo();

    private TimingInfo dnsTiming = new TimingInfo();

    private List<TimingInfo> readTimings = new ArrayList<TimingInfo>();
    private List<TimingInfo> writeTimings = new ArrayList<TimingInfo>();
    private List<ExceptionInfo> socketExceptions = new ArrayList<ExceptionInfo>();

    public SocketBean(String name, String parentTagId, int seqNumber, long startTime, long endTime) {
        super(name, 6, parentTagId, seqNumber, startTime, endTime);
    }

    public SocketBean(String name, int type, String parentTagId) {
        super(name, type, parentTagId);
        // This constructor marks the segment as finished as soon as it is built.
        this.finished = true;
    }

    public long getSendBytes() {
        return sendBytes;
    }

    public void setSendBytes(long sendBytes) {
        this.sendBytes = sendBytes;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public void setReceivedBytes(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public AndroidMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(AndroidMetrics metrics) {
        this.metrics = metrics;
    }

    public String getUiOrientation() {
        return uiOrientation;
    }

    public void setUiOrientation(String uiOrientation) {
        this.uiOrientation = uiOrientation;
    }

    public TimingInfo getConnectTiming() {
        return connectTiming;
    }

    /**
     * Null is accepted here. toJSON checks each timing and list for null before using it.
     */
    public void setConnectTiming(TimingInfo connect) {
        this.connectTiming = connect;
    }

    public TimingInfo getDnsTiming() {
        return dnsTiming;
    }

    public void setDnsTiming(TimingInfo dns) {
        this.dnsTiming = dns;
    }

    public List<TimingInfo> getReadTimings() {
        return readTimings;
    }

    public void setReadTimings(List<TimingInfo> read) {
        this.readTimings = read;
    }

    public List<TimingInfo> getWriteTimings() {
        return writeTimings;
    }

    public void setWriteTimings(List<TimingInfo> write) {
        this.writeTimings = write;
    }

    public List<ExceptionInfo> getSocketExceptions() {
        return socketExceptions;
    }

    public void setSocketExceptions(List<ExceptionInfo> socketExceptions) {
        this.socketExceptions = socketExceptions;
    }

    @Override
    public JSONObject toJSON() {
        // Overwrites the event type and the metrics reference on every call, including calls that
        // return early.
        this.eventType = 2;
        this.metrics = AndroidMetrics.getInstance();

        JSONObject json = new JSONObject();
        try {

            if(!AgentCore.httpCollectSwitch.get()){
                return json;
            }
            else {

                if (!TextUtils.isEmpty(ip))
                    json.put("ip", ip);
                // parentID carries this segment's own uuid.
                if (!TextUtils.isEmpty(getUuid()))
                    json.put("parentID", getUuid());
                if (!TextUtils.isEmpty(domain))
                    json.put("domain", domain);
                if (!TextUtils.isEmpty(port))
                    json.put("port", port);

                json.put("deviceTime", System.currentTimeMillis());
                // A non-positive end is replaced by the current time. The start is kept only when
                // it lies before the end; otherwise it becomes one millisecond earlier, so an end
                // of 5000 gives a start of 4999.
                endTime = getEndTime() > 0 ? getEndTime() : System.currentTimeMillis();
                startTime = getStartTime() < getEndTime() ? getStartTime() : endTime - 1;
                json.put("startTime", startTime);
                json.put("endTime", endTime);
                String orientation = null;
                // Orientations other than landscape or portrait leave uiOrientation out.
                if (metrics.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    orientation = "l";
                } else if (metrics.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    orientation = "p";
                }
                if (!TextUtils.isEmpty(orientation))
                    json.put("uiOrientation", orientation);

                // socket connect、read、write、dns
                if (dnsTiming != null && dnsTiming.getStartTime() > 0 && dnsTiming.getEndTime() > 0) {
                    if (dnsTiming.getEndTime() > getEndTime()) {
                        dnsTiming.setEndTime(getEndTime() - 1);
                    }
                    if (dnsTiming.getStartTime() < getStartTime()) {
                        dnsTiming.setStartTime(getStartTime() + 1);
                    }
                    if (dnsTiming.getStartTime() > dnsTiming.getEndTime()) {
                        dnsTiming.setStartTime(dnsTiming.getEndTime() - 1);
                    }

                    json.put("dns", dnsTiming.toJSON());
                }
                if (connectTiming != null && connectTiming.getStartTime() > 0 && connectTiming.getEndTime() > 0) {
                    // For example, a start of 1000 with a connect start of 950 moves the segment
                    // start to 949 and rewrites the startTime key. If DNS ended at 980 and connect
                    // at 1200, the gap exceeds 1, so the connect end becomes 981.
                    if (startTime > connectTiming.getStartTime()) {  //开始时间修正到connect开始时间之前
                        startTime = connectTiming.getStartTime()-1;
                        json.put("startTime", startTime);
                        if(dnsTiming != null && dnsTiming.getEndTime() > 0 && connectTiming.getEndTime()-dnsTiming.getEndTime()>1) {
                            connectTiming.setEndTime(dnsTiming.getEndTime()+1);
                        }

                    }

                    json.put("connect", connectTiming.toJSON());
                }
                // Non-null lists are always written, and an empty list yields an empty array
                // rather than no key.
                if (readTimings != null)
                    json.put("read", timingsToJson(readTimings));
                if (writeTimings != null)
                    json.put("write", timingsToJson(writeTimings));
                if (socketExceptions != null)
                    json.put("socketExceptions", exceptionsToJson(socketExceptions));
            }
        } catch (Exception e) {
            Utility.zlogD(getClass().getSimpleName(), e.getMessage());
        } catch (OutOfMemoryError o) {
            Utility.zlogE(getClass().getSimpleName(), o.getMessage());
        }
        return json;
    }

    /**
     * The list must be non-null. toJSON checks this before calling.
     */
    public JSONArray timingsToJson(List<TimingInfo> list) {
        JSONArray array = new JSONArray();
        for (TimingInfo bean: list) {
            array.put(bean.toJSON());
        }
        return array;
    }

    public JSONArray exceptionsToJson(List<ExceptionInfo> list) {
        JSONArray array = new JSONArray();
        for (ExceptionInfo bean: list) {
            array.put(bean.toJSON());
        }
        return array;
    }
}
