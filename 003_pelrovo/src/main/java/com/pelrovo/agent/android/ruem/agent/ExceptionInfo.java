/*
 * Holds one exception record (a type, an exception name and a stack trace) in plain settable
 * fields. It renders the record as a JSON object under the keys type, stackTrace and
 * exceptionName, and SocketBean collects these records into its socketExceptions array.
 */
package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionInfo {
    private String type;
    private String exceptionName;
    private String stackTrace;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Builds a new object on each call. A null field is dropped rather than written, because
     * JSONObject.put removes a key when given null.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("stackTrace", stackTrace);
            json.put("exceptionName", exceptionName);
        } catch(JSONException e) {
            Utility.zlogE(getClass().getSimpleName(), e.toString());
        }
        return json;
    }
}
