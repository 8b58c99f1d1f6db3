/*
 * Holds agent-wide values in one class: a log prefix, two runtime switches, string keys, string
 * pieces, required Android permissions and four consecutive levels. The log prefix is joined with
 * a class name when each segment class loads, so CrashSegment's tag becomes
 * PelroVoAgent-CrashSegment.class.
 */
package com.pelrovo.agent.android.ruem.agent;

/**
 * Constants used by the agent.
 *
 */
public class Constants {

    /** Logging tag added when logging with PelroVoAgent. */
    public static String LOG_PREFIX = "PelroVoAgent-";

    /** global debug options. */
    public static boolean DEBUG = false;

    /**
     * Not final, so other code can change it at runtime; it starts false.
     */
    public static boolean reportingEnabled = false;

    /**
     * Starts false and, like the flag above, can be changed at runtime because it is not final.
     */
    public static boolean crashReportingEnabled = false;

    public static final int DEFAULT_LIMIT = 100;

    public static final String NET_REQUEST_KEY = "net_request";

    public static final String DISABLE_BACKGROUND_MODE_SEND_KEY = "disableBackgroundModeSend";
    public static final String APPLICATION_NAME_KEY = "applicationName";
    public static final String LOG_LEVEL_KEY = "logLevel";

                    public static final String PREF_CLASS_NAME = "com.pelrovo.agent.android.ruem.app.Pref";

                    public static final String LOCAL_MCD_URL = "http://localhost:31592/da/mcd";
    public static final String JSONP_CALLBACK = "jsonpCallback({mcd:9541})";

    public static final String DA_ENABLED_KEY = "dAAgentEnabled";

    /**
     * Standard charset name, accepted by String and URL-encoding APIs that take a charset name.
     */
    public static final String UTF8_CHARSET = "UTF-8";
    public static final String EQUALS = "=";
    public static final String SLASH = "/";
    /**
     * Also the initial segment name in EventSegment until initName replaces it.
     */
    public static final String EMPTY_STRING = "";
    public static final String COLON = ":";
    public static final String QUESTION_MARK = "?";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String DOT = ".";
    public static final String COMMA = ",";
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    public static final String AMPERSAND = "&";
    public static final String SEMICOLON = ";";
    public static final String UNDERSCORE = "_";
    public static final String DASH = "-";
    public static final String UNKNOWN = "unknown";
    public static final String DATABASE_ERROR_MSG = "Database error.";
    public static final String STRING_RESOURCE_TYPE = "@string";

    /**
     * Android manifest permission names for network access and for reading network state.
     */
    public static final String[] REQUIRED_PERMISSIONS = { "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE" };

    /**
     * Four consecutive values from 0 to 3.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
}
