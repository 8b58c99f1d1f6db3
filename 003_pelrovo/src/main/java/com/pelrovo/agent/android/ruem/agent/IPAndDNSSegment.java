package com.pelrovo.agent.android.ruem.agent;

import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UEM IP&DNS segment.
 * 
 */
public class IPAndDNSSegment extends EventSegment {
    private static final String TAG = Constants.LOG_PREFIX + "IPAndDNSSegment.class";

    private String type;
    private String ip;
    private String domain;
    private String port;
    private JSONArray ips;
    private Double timeSpent;
    private Integer errno;
    private String errDesc;

    /**
     * 
     * @param ipAndDnsType network info type
     * @param ip IP
     * @param host Host
     * @param port Port
     * @param timeSpent Time spent
     * @param errno Error num
     * @param errDesc Error desc
     */
    public IPAndDNSSegment(String ipAndDnsType, String ip, String host, String port,
                           Double timeSpent, int errno, String errDesc) {
        // An empty name makes initName generate "EventType6Id" plus the uuid.
        super("", EventSegment.TYPE_ERROR, "");
        this.type = ipAndDnsType;

        // Empty strings, a non-positive time and a negative errno are stored as null. org.json's
        // put with null removes the key, so those fields are left out of the JSON.
        this.ip = TextUtils.isEmpty(ip) ? null : ip;
        this.domain = TextUtils.isEmpty(host) ? null : host;
        this.port = TextUtils.isEmpty(port) ? null : port;
        // timeSpent must not be null, since it is unboxed for the comparison.
        this.timeSpent = timeSpent > 0 ? timeSpent : null;
        // An errno of 0 is kept; only negative values are dropped.
        this.errno = errno >= 0 ? errno : null;
        this.errDesc = TextUtils.isEmpty(errDesc) ? null : errDesc;
    }

    /**
     * 
     * @param ipAndDnsType network info type
     * @param host Host
     * @param ips resolved IPs
     * @param timeSpent Time spent
     * @param errno Error num
     * @param errDesc Error desc
     */
    public IPAndDNSSegment(String ipAndDnsType, String host, JSONArray ips, Double timeSpent,
                           int errno, String errDesc) {
        // Passes "" for ip and port, so both become null and are never sent.
        this(ipAndDnsType, "", host, "", timeSpent, errno, errDesc);
        setIps(ips);

    }

    @Override
    public JSONObject toJSON() {

        JSONObject json = new JSONObject();

        try {

            // type must not be null. "connect" gives 70 with ip, domain and port; "dns" gives 71
            // with domain and ips. Any other value sends only the timing and error fields and
            // leaves eventType unchanged.
            if (type.equals("connect")) {
                this.eventType = 70;
                json.put("ip", ip);
                json.put("domain", domain);
                json.put("port", port);
            } else if (type.equals("dns")) {
                this.eventType = 71;
                json.put("domain", domain);
                json.put("ips", ips);
            }

            json.put("time_spent", timeSpent);
            json.put("errno", errno);
            json.put("err_desc", errDesc);
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Utility.zlogE(TAG, e.getMessage());
        }

        return json;
    }

    /**
     * Set the resolved IP addresses.
     * 
     * @param ips IPs
     */
    public void setIps(JSONArray ips) {
        this.ips = ips;
    }
}
