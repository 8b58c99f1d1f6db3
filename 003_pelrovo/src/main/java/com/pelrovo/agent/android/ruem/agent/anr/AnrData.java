/*
 * Holds one ANR record: device metrics, the failing process's error strings, main-thread and
 * other-thread stack dumps, and references to the shared carrier, OS, device, app, location,
 * customer and agent beans. AnrLogic fills the public fields directly, checks isValid before using
 * a record, compares records with equals to skip repeats, and serialises them with toJson for both
 * the database row and the upload payload.
 */
package com.pelrovo.agent.android.ruem.agent.anr;

import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.bean.AgentInfo;
import com.pelrovo.agent.android.ruem.bean.AppInfo;
import com.pelrovo.agent.android.ruem.bean.CarrierInfo;
import com.pelrovo.agent.android.ruem.bean.CustomerInfo;
import com.pelrovo.agent.android.ruem.bean.DeviceInfo;
import com.pelrovo.agent.android.ruem.bean.LocationInfo;
import com.pelrovo.agent.android.ruem.bean.OsInfo;

import org.json.JSONObject;

public class AnrData {

    public String visitId;

    // 关联ANR对应的访问会话
    public long visitStartTime;

    /**
     * Free SD-card space, taken from AndroidMetrics.freeSdcard in AnrLogic.fillAnrData; mem holds
     * freePhysicalMemory and memory holds freeMemory from the same source.
     */
    public long hardDisk;

    public long mem;

    public long memory;

    public boolean root;

    /**
     * Dump of every live thread that has frames, capped near 10000 characters; it must be
     * non-empty for isValid to pass.
     */
    public String otherThreads;

    public String occurPackage;

    // ANR跟踪输出
    public String trace;

    /**
     * Main-thread frames, one "at frame" per line; together with visitId it decides equality, and
     * it is also stored in its own database column.
     */
    public String stackTrace;

    /**
     * Wall-clock milliseconds at collection; stored as anrTime, which with visitID is the key used
     * to delete the row after a successful send.
     */
    public long timestamp;

    public String message;

    public String description;

    // ANR发生的位置
    public String occurLocation;

    public double cpu;

    private static volatile AnrData instance;

    private static boolean initialized = false;

    AnrData() {
        synchronized (AnrData.class) {
            if (!initialized) {
                initialized = !initialized;
            }
        }
    }

    /**
     * Lazily creates one shared instance using double-checked locking on the volatile field;
     * AnrLogic itself builds a fresh record with the constructor for each detection.
     */
    public static AnrData getInstance() {
        if (null == instance) {
            synchronized (String.class) {
                if (null == instance) {
                    instance = new AnrData();
                }
            }
        }
        return instance;
    }

    /**
     * Scalar fields are written first, so if a bean such as carrier is still null, the
     * NullPointerException is caught and the returned object keeps the keys already put. The keys
     * visitID and geo differ from the field names visitId and location.
     */
    public JSONObject toJson() {
        JSONObject anrJo = new JSONObject();
        try {
            anrJo.put("visitID", visitId);
            anrJo.put("visitStartTime", visitStartTime);
            anrJo.put("hardDisk", hardDisk);
            anrJo.put("mem", mem);
            anrJo.put("memory", memory);
            anrJo.put("root", root);
            anrJo.put("otherThreads", otherThreads);
            anrJo.put("occurPackage", occurPackage);
            anrJo.put("trace", trace);
            anrJo.put("stackTrace", stackTrace);
            anrJo.put("timestamp", timestamp);
            anrJo.put("message", message);
            anrJo.put("description", description);
            anrJo.put("occurLocation", occurLocation);
            anrJo.put("cpu", cpu);

            anrJo.put("carrier", carrier.toJson());
            anrJo.put("os", os.toJson());
            anrJo.put("device", device.toJson());
            anrJo.put("app", app.toJson());
            anrJo.put("geo", location.toJson());
            anrJo.put("customer", customer.toJson());
            anrJo.put("agent", agent.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError o) {
            Utility.zlogE(this.getClass().getSimpleName(), o.getMessage());
        }
        return anrJo;
    }

    /**
     * A record counts only when all five error and thread fields are non-null and non-empty, so an
     * ActivityManager entry with a null longMsg gives a record that is rejected.
     */
    public boolean isValid() {
        if (isBlank(description) || isBlank(occurPackage)
                || isBlank(occurLocation) || isBlank(otherThreads)
                || isBlank(message)) {
            return false;
        }
        return true;
    }

    private boolean isBlank(String field) {
        if (field == null || "".equals(field)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof AnrData) {
            AnrData bean = (AnrData) o;
            if (android.text.TextUtils.equals(visitId, bean.visitId)
                    && stackTrace != null
                    && stackTrace.equals(bean.stackTrace)) {
                return true;
            }
        }
        return false;
    }

    public CarrierInfo carrier;

    public OsInfo os;

    public DeviceInfo device;

    public AppInfo app;

    public LocationInfo location;

    public CustomerInfo customer;

    public AgentInfo agent;
}
