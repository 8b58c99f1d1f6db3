/*
 * Holds string and integer constants used to build agent reports. Most entries pair a readable key
 * name with a short query fragment, "&" plus two letters plus "=", for a parameter string
 * assembled by concatenation. A later block holds the JSON field names that LifecycleActionTracker
 * writes. The EVENT_CODE constants carry their value in their name. Some fragments have no key
 * beside them, and a few keys share one string.
 */
package com.pelrovo.agent.android.ruem.agent;

/**
 * The keys for generating an action report..
 */
public class ReportKeys {
    /**
     * Fragments embed the delimiter up front, so plain concatenation works. For example, VV_PARAM
     * + "1" + VA_PARAM + "2" gives "vv=1&va=2". The fragments write "=" literally and do not use
     * EQUALS.
     */
    public static final String DELIMITER = "&";
    public static final String EQUALS = "=";

    static final String PROTOCOL_VERSION = "ONE_AGENT_PROTOCOL_VERSION";
    /**
     * Has no leading "&", unlike most fragments, so it can start the parameter string.
     */
    static final String VV_PARAM = "vv=";

    static final String AGENT_VERSION = "agentVersion";
    static final String VA_PARAM = DELIMITER + "va=";

    static final String APPL_ID =  "applId";
    static final String AP_PARAM = DELIMITER + "ap=";

    static final String APPL_NAME = "applName";
    static final String AN_PARAM = DELIMITER + "an=";

    static final String PACKAGE_NAME = "packageName";
    static final String AI_PARAM = DELIMITER + "ai=";

    static final String APPL_VERSION_NAME = "mobuApplVersionName";
    static final String VN_PARAM = DELIMITER + "vn=";

    static final String VERSION_CODE = "versionCode";
    static final String VB_PARAM = DELIMITER + "vb=";

    static final String SYNCHRONIZED_TIME = "synchronizedTime";
    public static final String TV_PARAM = DELIMITER + "tv=";

    public static final String CURRENT_TIME = "currentTime";
    public static final String TX_PARAM = DELIMITER + "tx=";

    public static final String VISIT_ID = "visitId";
    static final String VI_PARAM = DELIMITER + "vi=";

    static final String SESSION_ID = "sessionId";
    static final String SN_PARAM = DELIMITER + "sn=";

    static final String DEVICE_MEMORY_SIZE = "deviceMemorySize";
    static final String RM_PARAM = DELIMITER + "rm=";

    static final String CPU_INFORMATION = "cpuInformation";
    static final String CP_PARAM = DELIMITER + "cp=";

    static final String OPERATING_SYSTEM = "operatingSystem";
    static final String OS_PARAM = DELIMITER + "os=";

    static final String MANUFACTURER = "manufacturer";
    static final String MF_PARAM = DELIMITER + "mf=";

    static final String MODEL_ID = "modelId";
    static final String MD_PARAM = DELIMITER + "md=";

    static final String DEVICE_ROOTED = "deviceRooted";
    static final String RJ_PARAM = DELIMITER + "rj=";

    static final String AGENT_ENABLED = "AgentEnabled";
    static final String SY_PARAM = DELIMITER + "sy=";

    static final String SCREEN_WIDTH = "screenWidth";
    static final String SW_PARAM = DELIMITER + "sw=";

    static final String SCREEN_HEIGHT = "screenHeight";
    static final String SH_PARAM = DELIMITER + "sh=";

    static final String SCREEN_DENSITY_DPI = "screenDensityDpi";
    static final String SD_PARAM = DELIMITER + "sd=";

    static final String USER_LANG = "userLang";
    static final String UL_PARAM = DELIMITER + "ul=";

    static final String ORIENTATION = "orientation";
    static final String SO_PARAM = DELIMITER + "so=";

    static final String BATTERY_STRENGTH = "batteryStrength";
    static final String BL_PARAM = DELIMITER + "bl=";

    static final String DEVICE_MEMORY_FREE = "deviceMemoryFree";
    static final String FM_PARAM = DELIMITER + "fm=";

    static final String DEVICE_CARRIER = "deviceCarrier";
    static final String CR_PARAM = DELIMITER + "cr=";

    static final String CONNECTION_TYPE = "connectionType";
    static final String CT_PARAM = DELIMITER + "ct=";

    static final String NETWORK_PROTOCOL = "networkProtocol";
    static final String NP_PARAM = DELIMITER + "np=";

    static final String MOCK_DEVICE_LOCATION = "mockDeviceLocation";
    static final String LX_PARAM = DELIMITER + "lx=";

    /**
     * A fragment with no key constant beside it.
     */
    static final String NU_PARAM = DELIMITER + "nu=";

    /**
     * An int, not a key string. LifecycleActionTracker.toJSON tests the same value, 5, as a
     * literal to choose the action format, so changing this constant alone does not affect that
     * choice.
     */
    static final int LC_EVENT_TYPE = 5;
    static final String EVENT_TYPE = "eventType";
    /**
     * Like VV_PARAM, this fragment has no leading delimiter.
     */
    static final String ET_PARAM = "et=";

    static final String NATURE_NAME = "natureName";
    static final String NA_PARAM = DELIMITER + "na=";

    static final String THREAD_ID = "threadId";
    static final String IT_PARAM = DELIMITER + "it=";
    static final String TAG_ID = "tagId";
    static final String CA_PARAM = DELIMITER + "ca=";
    static final String PARENT_TAG_ID = "parentTagId";
    static final String PA_PARAM = DELIMITER + "pa=";
    /**
     * From here the key names and fragments interleave irregularly. LC_SEQ_NUM has no fragment
     * beside it, and each s/t fragment is matched to a key by position only.
     */
    static final String LC_SEQ_NUM = "lcSeqNum";

    static final String S0_PARAM = DELIMITER + "s0=";
    static final String START_TIME = "startTime";
    static final String T0_PARAM = DELIMITER + "t0=";
    static final String END_ACTION_SEQUENCE_NUM = "endActionSequenceNum";
    static final String S1_PARAM = DELIMITER + "s1=";
    static final String ACTION_END_SUB_START_TIME = "actionEndSubStartTime";
    static final String T1_PARAM = DELIMITER + "t1=";
    static final String ON_START_SEQUENCE_NUMBER = "onStartSequenceNumber";
    static final String S2_PARAM = DELIMITER + "s2=";
    static final String VIEW_DURATION = "viewDuration";
    static final String T2_PARAM = DELIMITER + "t2=";
    static final String ON_RESUME_SEQUENCE_NUMBER = "onResumeSequenceNumber";
    /**
     * Two keys are followed by their two fragments, s3 and then t3.
     */
    static final String ON_RESUME_SUB_START_TIME = "onResumeSubStartTime";
    static final String S3_PARAM = DELIMITER + "s3=";
    static final String T3_PARAM = DELIMITER + "t3=";
    static final String VIEW_AT_START = "viewAtStart";
    /**
     * An alias holding the same string as VIEW_AT_START, with no fragment of its own.
     */
    static final String VIEW_AT_START_KEY = VIEW_AT_START;
    static final String VIEW_AT_END = "viewAtEnd";
    static final String VE_PARAM = DELIMITER + "ve=";

    static final String EVENT_NAME = "eventName";
    static final String VL_PARAM = DELIMITER + "vl=";

    static final String RESP_CODE = "respCode";
    static final String RC_PARAM = DELIMITER + "rc=";
    static final String SEND_BYTES = "sendBytes";
    static final String BS_PARAM = DELIMITER + "bs=";
    static final String RECEIVED_BYTES = "receivedBytes";
    static final String BR_PARAM = DELIMITER + "br=";

    static final String REASON = "reason";
    static final String RS_PARAM = DELIMITER +"rs=";

    static final String EXCEPTION_NAME = "exceptionName";
    static final String EV_PARAM = DELIMITER +"ev=";
    static final String STACKTRACE = "stacktrace";
    static final String ST_PARAM = DELIMITER +"st=";

    /**
     * Fragments with no key constants beside them.
     */
    static final String ED_PARAM = DELIMITER + "ed=";
    static final String SG_PARAM = DELIMITER + "sg=";

    /**
     * Holds the same "&sn=" text as SN_PARAM.
     */
    static final String SN_PARAM2 = DELIMITER +"sn=";

    /**
     * Each name repeats its value, so the name and the number must be changed together. The list
     * is not in numeric order; code 2 comes last.
     */
    static final int EVENT_CODE_1 = 1;
    static final int EVENT_CODE_6 = 6;
    static final int EVENT_CODE_10 = 10;
    static final int EVENT_CODE_11 = 11;
    static final int EVENT_CODE_12 = 12;
    static final int EVENT_CODE_13 = 13;
    static final int EVENT_CODE_19 = 19;
    static final int EVENT_CODE_20 = 20;
    static final int EVENT_CODE_21 = 21;
    static final int EVENT_CODE_22 = 22;
    static final int EVENT_CODE_30 = 30;
    static final int EVENT_CODE_40 = 40;
    static final int EVENT_CODE_42 = 42;
    static final int EVENT_CODE_50 = 50;
    static final int EVENT_CODE_2 =  2;

    /**
     * Unlike the codes above, which are package-private, these three are public.
     */
    public static final int EVENT_CODE_60 =  60;
    public static final int EVENT_CODE_70 =  70;
    public static final int EVENT_CODE_71 =  71;


    /**
     * These are JSON field names. buildActionJson uses ACTION_ID, SEQ_ID, ACTION_TYPE, VIEW_NAME,
     * ACTION_NAME and START_DATE, and buildEventJson uses EVENT_ID, PARENT_ID and SEQ_ID.
     */
    public static final String EVENT_ID = "eventID";
    public static final String ACTION_ID = "actionID";
    public static final String PARENT_ID = "parentID";
    public static final String SEQ_ID = "seqID";
    public static final String ACTION_TYPE = "actionType";
    public static final String VIEW_NAME = "viewName";
    public static final String ACTION_PATH = "actionPath";
    public static final String ACTION_NAME = "actionName";
    /**
     * buildActionJson puts the start time with the offset applied here.
     */
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";

    public static final String PAGE_ACTION_FROM_VIEW_NAME = "pageActionFromViewName";
    public static final String PAGE_ACTION_TO_VIEW_NAME = "pageActionToViewName";
    public static final String DID_LOAD_TIME = "didLoadTime";
    public static final String VIEW_WILL_APPEAR = "viewWillAppear";
    public static final String VIEW_DID_APPEAR = "viewDidAppear";

    public static final String REQUEST_ID = "requestID";
    public static final String URL = "url";
    public static final String METHOD = "method";
    public static final String STATUS_CODE = "statusCode";
    public static final String BYTES_SENT = "bytesSent";
    public static final String BYTES_RECEIVED = "bytesReceived";

    public static final String STIME = "stime";

    public static final String TIME = "time";
    public static final String FTIME = "ftime";
    public static final String COUNT = "count";
    public static final String ERROR = "error";
    public static final String ERROR_CODE = "errorCode";

    public static final String REQUEST_HEADER = "requestHeader";
    public static final String RESPONSE_HEADER = "responseHeader";

    public static final String RESPONSE = "response";
    public static final String REQUEST_PARAMS = "requestParams";

    public static final String SERVER = "server";
    public static final String SOCKET = "socket";
    public static final String IP = "ip";
    public static final String DOMAIN = "domain";
    public static final String PORT = "port";

    public static final String UI_ORIENTATION = "uiOrientation";

    public static final String END_TIME = "endTime";
    public static final String DEVICE_TIME = "deviceTime";
    public static final String CONNECT = "connect";
    /**
     * Holds the same "deviceTime" string as DEVICE_TIME, so both constants address one key, and a
     * second put into the same JSONObject replaces the first.
     */
    public static final String DEVICE_TIME_CONNECT = "deviceTime";
    /**
     * These strings differ from BYTES_SENT and BYTES_RECEIVED, so the two pairs never name the
     * same field.
     */
    public static final String BYTES_SENDS ="bytesSends";
    public static final String BYTES_RECEVICED = "bytesReceviced";
    public static final String DNS = "dns";
    public static final String READ = "read";
    public static final String WRITE = "write";
    public static final String SOCKET_EXCEPTIONS = "socketExceptions";

    /**
     * A lowercase constant name whose value is simply "type".
     */
    public static final String type = "type";

    /**
     * Shared by the action and event JSON; in the event form its meaning depends on the lifecycle
     * type, as buildEventJson shows.
     */
    public static final String DURATION = "duration";

    /**
     * In buildEventJson, the previous-view time is absolute with the offset applied, while the
     * load and appear start times are milliseconds after originTime, clamped at -1.
     */
    public static final String PREVIOUS_VIEW_DISAPPEARED_START_TIME = "previousViewDisappearedStartTime";
    public static final String DID_LOAD_START_TIME  = "didLoadStartTime";
    public static final String DID_LOAD_DURATION  = "didLoadDuration";
    public static final String VIEW_WILL_APPEAR_START_TIME  = "viewWillAppearStartTime";
    public static final String VIEW_WILL_APPEAR_DURATION  = "viewWillAppearDuration";
    public static final String VIEW_DID_APPEAR_START_TIME  = "viewDidAppearStartTime";
    public static final String VIEW_DID_APPEAR_DURATION  = "viewDidAppearDuration";
}
