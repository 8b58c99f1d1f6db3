/*
 * Holds the agent's shared constants: result codes, a properties path and configuration key
 * strings, HTTP header names, other string tokens, and two package-private enums for network
 * operations and callback phases. There is no state and no logic. Each field except
 * APP_START_EVENT is a static final String or primitive set to a constant expression, so Java
 * inlines it into the classes that use it, and changing one means recompiling those classes too.
 */
package com.pelrovo.agent.android.ruem.callback;

public final class AgentConstants {
    public static final String AGENT_TAG = "caa-a";

    /**
     * Success is zero and failure is -1, so a caller can tell them apart either by equality or by
     * sign.
     */
    public static final int RESULT_OK = 0;

    public static final int RESULT_ERROR = -1;

    /**
     * This is a relative path, so java.io file APIs resolve it against the process working
     * directory rather than any fixed location.
     */
    public static final String PROPERTIES_PATH = "src/main/assets/PelroVoAgent.properties";

    /**
     * The key strings from here through SHOW_FULL_WEB_REQUEST_URL mix case styles, for example
     * applicationID and bKSFileName, so any lookup by them has to use these exact spellings.
     */
    public static final String LOG_LEVEL = "logLevel";

    public static final String MONITOR_COOKIE = "monitorCookie";

    public static final String SET_COOKIES_FOR_DOMAIN = "setCookiesForDomain";

    public static final String INSTRUMENT_LIFECYCLE_MONITORING = "instrumentLifecycleMonitoring";

    public static final String INSTRUMENT_WEB_REQUEST_TAGGING = "instrumentWebRequestTagging";

    public static final String INSTRUMENT_WEB_REQUEST_TIMING = "instrumentWebRequestTiming";

    public static final String INSTRUMENT_WEB_REQUEST_ACTION_WRAPPING = "instrumentWebRequestActionWrapping";

    public static final String CRASH_REPORTING_ENABLED = "crashReportingEnabled";

    public static final String SEND_CRASH_REPORTS = "sendCrashReports";

    public static final String AGENT_STARTUP_PATH = "agentStartupPath";

    public static final String APPLICATION_ID = "applicationID";

    public static final String ALLOW_ANY_CERT = "allowAnyCert";

    public static final String BKS_FILE_NAME = "bKSFileName";

    public static final String APP_TYPE = "appType";

    public static final String NAME_USE_VALUE_OF = "nameUseValueOf";

    public static final String SHOW_FULL_WEB_REQUEST_URL = "showFullWebRequestURL";

    /**
     * Unlike the camelCase keys above, this value is all upper case and matches its own constant
     * name.
     */
    public static final String STARTUP_KEYSTORE_PW = "STARTUP_KEYSTORE_PW";

    /**
     * This is written as a fully qualified binary class name, the form Class.forName accepts.
     */
    public static final String CALLBACK_DATA_CLASS_NAME = "com.pelrovo.agent.android.ruem.app.callback.CallbackData";

    /**
     * The enum has no access modifier, so only this package can see it. For connect, dns, read and
     * write, name() returns the same text as the matching string constant at the end of this
     * class, but readLine's name() differs in case from READ_LINE.
     */
    enum NetworkOperation {
        getInputStream,
        getOutputStream,
        getResponseCode,
        execute,
        cancel,
        enqueue,
        connect,
        disconnect,
        write,
        read,
        readLine,
        dns
    }

    /**
     * Declaration order sets each phase's ordinal and compareTo order: PRE_EXEC is 0 and
     * POST_EXEC_FINALIZE is 3.
     */
    enum CallbackPhase {
        PRE_EXEC,
        POST_EXEC_OK,
        POST_EXEC_ERR,
        POST_EXEC_FINALIZE
    }

    public static final String HTTP_METHOD_POST = "POST";
    /**
     * This separator is a char while the other tokens are Strings, so it fits char-based calls
     * such as indexOf(char) or StringBuilder.append(char).
     */
    public static final char PARAM_SEPARATOR = '&';
    public static final String NOT_APPLICABLE = "NA";
    public static final String PATH_SEPARATOR = "/";
    public static final String FRAGMENT_MARKER = "#";
    public static final String SPACE = " ";
    public static final String AT_SIGN = "@";
    /**
     * HTTP treats header names case-insensitively, so names actually received may differ in case
     * from these capitalised forms.
     */
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String HOST = "Host";
    public static final String NEWLINE = "\n";
    public static final String X_ANDROID_HEADER = "X-Android";
    public static final String OKHTTP_REQUEST_CLASS = "com.android.okhttp.Request";
    public static final String CONNECTION_TO_TIMES = "connectionToTimes";
    public static final String IDLE_CONN_HANDLER =  "idleConnHandler";
    public static final String CONNECTION_POOL =  "connectionPool";
    public static final String CONNECTION_FIELD =  "connection";
    public static final String UNIQUE_POOL_ENTRY =  "uniquePoolEntry";
    public static final String NETWORK_RESPONSE =  "networkResponse";
    public static final String USER_RESPONSE =  "userResponse";
    public static final String NETWORK_REQUEST =  "networkRequest";
    public static final String URL =  "url";
    public static final String METHOD =  "method";
    public static final String MESSAGE =  "message";
    public static final String CODE =  "code";
    public static final String PROTOCOL =  "protocol";
    public static final String DELEGATE =  "delegate";
    public static final String HTTP_ENGINE =  "httpEngine";
    public static final String REQUEST_HEADERS =  "requestHeaders";
    public static final String RESPONSE_HEADERS =  "responseHeaders";
    public static final String REQUEST_LINE =  "requestLine";
    public static final String BYTES_REMAINING =  "bytesRemaining";
    public static final String IN_STREAM =  "in";
    public static final String RESPONSE_BODY_IN =  "responseBodyIn";
    public static final String TRANSPARENT_GZIP =  "transparentGzip";
    public static final String KEY_TABLE =  "keyTable";
    public static final String RESPONSE_HEADER =  "responseHeader";
    public static final String REQUEST_HEADER =  "requestHeader";
    public static final String RES_HEADER =  "resHeader";
    public static final String REQ_HEADER =  "reqHeader";
    public static final String STATUS_LINE =  "statusLine";
    public static final String HTTPS_ENGINE =  "httpsEngine";
    public static final String HEADERS =  "headers";
    public static final String NAMES_AND_VALUES =  "namesAndValues";
    public static final String REQUEST =  "request";
    public static final String PRIOR_RESPONSE =  "priorResponse";
    /**
     * This is the only non-final field, so it is not inlined and can be reassigned at runtime.
     */
    public static String APP_START_EVENT =  "app start";
    public static final String CONNECT = "connect";
    public static final String DNS = "dns";
    public static final String READ = "read";
    /**
     * Unlike the other operation strings, this value is not the exact name() of its enum constant.
     */
    public static final String READ_LINE = "readline";
    public static final String WRITE = "write";

}
