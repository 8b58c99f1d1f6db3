package com.pelrovo.agent.android.module.anr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ANR of this app: what the system reported, the thread stacks and the device's storage and memory.
 * Sizes are in bytes.
 */
public class AnrBean {

    private String otherThreads;
    private String stackTrace;
    private String trace;
    private String describe;
    private String occurPackage;
    private String occurLocation;
    private String message;
    private long timestamp;
    private boolean root;
    private long sdcardAvai;
    private long sdcardTotal;
    private long freeSpace;
    private long totalSpace;
    private long freeMemory;
    private long totalMemory;

    public void setOtherThreads(String otherThreads) {
        this.otherThreads = otherThreads;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public void setOccurPackage(String occurPackage) {
        this.occurPackage = occurPackage;
    }

    public void setOccurLocation(String occurLocation) {
        this.occurLocation = occurLocation;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void setSdcardAvai(long sdcardAvai) {
        this.sdcardAvai = sdcardAvai;
    }

    public void setSdcardTotal(long sdcardTotal) {
        this.sdcardTotal = sdcardTotal;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    /** Valid when the system's description, package, location, message and the other threads are there. */
    public boolean isFieldValidate() {
        return !isBlank(describe) && !isBlank(occurPackage) && !isBlank(occurLocation)
                && !isBlank(otherThreads) && !isBlank(message);
    }

    private static boolean isBlank(String text) {
        return text == null || text.length() == 0;
    }

    /** The same ANR: the same main thread stack. */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof AnrBean && stackTrace != null && stackTrace.equals(((AnrBean) o).stackTrace);
    }

    @Override
    public int hashCode() {
        return stackTrace == null ? 0 : stackTrace.hashCode();
    }

    /** The ANR object of the collector's ANR report (the keys of the ruem AnrData), plus the storage sizes. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("description", describe);
        json.put("occurPackage", occurPackage);
        json.put("occurLocation", occurLocation);
        json.put("message", message);
        json.put("timestamp", timestamp);
        json.put("root", root);
        json.put("otherThreads", otherThreads);
        json.put("trace", trace);
        json.put("stackTrace", stackTrace);
        json.put("hardDisk", sdcardAvai);
        json.put("mem", freeMemory);
        json.put("sdcardTotal", sdcardTotal);
        json.put("freeSpace", freeSpace);
        json.put("totalSpace", totalSpace);
        json.put("totalMemory", totalMemory);
        return json;
    }
}
