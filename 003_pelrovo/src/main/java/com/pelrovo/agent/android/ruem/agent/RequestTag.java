package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.AgentConstants;

import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * The tag a request carries in the header {@link PelroVoAgent#getRequestTagHeader()}: "visitId_parentTagId_seqNum",
 * linking the request to its action (the parent tag id, empty without one) and its place in the visit's events.
 */
public class RequestTag {
    private static final char SEPARATOR = '_';

    private final String value;
    private final String parentTagId;
    private final int seqNum;

    public RequestTag(String headerValue) {
        value = headerValue;
        int first = headerValue.indexOf(SEPARATOR);
        int last = headerValue.lastIndexOf(SEPARATOR);
        parentTagId = first < last ? headerValue.substring(first + 1, last) : "";
        int seq = 0;
        try {
            seq = Integer.parseInt(headerValue.substring(last + 1));
        } catch (NumberFormatException e) {
            seq = 0;
        }
        seqNum = seq;
    }

    /** A new tag of the current visit for a request made under the given action (null or "" for none). */
    static String create(String parentTagId) {
        return AgentConstants.currentVisitId + SEPARATOR + (parentTagId == null ? "" : parentTagId) + SEPARATOR
                + Utility.getEventSeqNum();
    }

    /** The tag set on the connection or the request, or null when it carries none. */
    public static RequestTag fromRequest(URLConnection conn, HttpRequest req) {
        String header = null;
        if (conn != null) {
            header = conn.getRequestProperty(PelroVoAgent.getRequestTagHeader());
        } else if (req != null) {
            Header h = req.getFirstHeader(PelroVoAgent.getRequestTagHeader());
            header = h == null ? null : h.getValue();
        }
        return header == null || header.length() == 0 ? null : new RequestTag(header);
    }

    public boolean isSameTag(RequestTag other) {
        return other != null && value.equals(other.value);
    }

    public String getParentTagId() {
        return parentTagId;
    }

    public int getSeqNum() {
        return seqNum;
    }

    @Override
    public String toString() {
        return value;
    }
}
