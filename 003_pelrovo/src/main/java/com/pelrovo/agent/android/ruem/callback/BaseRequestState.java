package com.pelrovo.agent.android.ruem.callback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.json.JSONObject;

/**
 * This is the callback base class created during HTTP request invocation.
 */
abstract class BaseRequestState {
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_MALFORMED_URL = -1000;
    public static final int ERROR_TIMEOUT = -1001;
    public static final int ERROR_CONNECT = -1004;
    public static final int ERROR_UNKNOWN_HOST = -1006;
    public static final int ERROR_MISC = -1011;
    public static final int ERROR_SSL = -1200;

    public JSONObject requestJson;
    public JSONObject responseJson;

    protected String desc; // description for info
    AgentConstants.NetworkOperation operation; // request operation
    AgentConstants.CallbackPhase phase; // callback phase
    int statusCode = 0; // response code
    boolean canFinalize;// yes to finalize
    long sentBytes = -1;// number of bytes sent in request
    long receivedBytes = -1;// number of bytes received in response
    public int errorCode;// error code derived from the exception
    public String type;

    public String exceptionName;
    public String stackTrace;
    public String responseData; // response data
    public long responseTime = -1;
    String reason; // reason for failure

    /**
     * A new state has errorCode 0, so the first recordError call always stores a code.
     */
    BaseRequestState(AgentConstants.NetworkOperation operation, AgentConstants.CallbackPhase state, int respCode) {
        this.operation = operation;
        this.phase = state;
        this.statusCode = respCode;
    }

    /**
     * Returns the target host, if known.
     */
    HttpHost getHost() {
        return null;
    }

    /**
     * Gets the description of the request
     */
    abstract String getDescription();

    abstract String getHostName();

    abstract String getRequestMethod();

    abstract boolean isPost();

    /**
     * @return : URL of the request
     */
    abstract URL getUrl();

    abstract String getRequestClassName();

    /**
     * @return the server the request goes to.
     */
    String getServer() {
        return getHostName();
    }

    /**
     * @return whether the request goes over https.
     */
    boolean isSecure() {
        URL url = getUrl();
        // A null URL counts as not secure. The scheme is compared ignoring case, so "HTTPS" also
        // matches.
        return url != null && "https".equalsIgnoreCase(url.getProtocol());
    }

    /**
     * Get the simple name of a class.
     * 
     * @param req A request from which to derive a class name.
     * @return The name of the request class.
     */
    protected String getSimpleClassName(final Object req) {
        // "NA" stands in for a null request.
        String klassName = "NA";
        if (req != null)
            klassName = req.getClass().getSimpleName();

        return klassName;
    }

    public void recordError(Exception e) {
        int errorCode;
        // Only a state with no code yet (0) or ERROR_UNKNOWN (-1) takes a new code. The first
        // specific code recorded is kept, and later exceptions cannot replace it.
        if (this.errorCode == 0 || this.errorCode == -1) {
            // Order matters. SocketTimeoutException is an InterruptedIOException. Every other type
            // checked here is an IOException, so IOException must come last before the
            // ERROR_UNKNOWN fallback.
            if (e instanceof UnknownHostException)
                errorCode = ERROR_UNKNOWN_HOST;
            else if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException)
                errorCode = ERROR_TIMEOUT;
            else {
                if (e instanceof ConnectException)
                    errorCode = ERROR_CONNECT;
                else if (e instanceof MalformedURLException)
                    errorCode = ERROR_MALFORMED_URL;
                else if (e instanceof SSLException)
                    errorCode = ERROR_SSL;
                else if (e instanceof IOException)
                    errorCode = ERROR_MISC;
                else
                    errorCode = ERROR_UNKNOWN;
            }
            this.errorCode = errorCode;
        }
    }

    @Override
    public String toString() {
        // Example: "POST_EXEC_FINALIZE of HttpGet.EXECUTE to <description>".
        return String.format("%s of %s.%s to %s", phase, getRequestClassName(), operation, getDescription());
    }
}
