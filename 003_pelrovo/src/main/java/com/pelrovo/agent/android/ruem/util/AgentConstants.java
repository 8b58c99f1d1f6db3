/*
 * Holds process-wide constants and a few mutable static fields that other agent classes read and
 * write, such as the current and previous visit ids and the last session and request times.
 */
package com.pelrovo.agent.android.ruem.util;

import java.util.concurrent.atomic.AtomicLong;

public class AgentConstants {

    public final static String PACKAGE_NAME = "com.pelrovo.android.ruem";

    public static String appKey = "";

    /**
     * Volatile, so a new visit id written on one thread is seen at once by readers on other
     * threads.
     */
    public static volatile String currentVisitId = "";

    public static final String DEFAULT_HOST = "https://collector.example";

    public static final String UUID_FILE_NAME = "_uuid_file_name";

    public static final String UUID_CREATE_TIME_KEY = "_uuid_create_time_key";

    public static String previousVisitId = "";

    public static final String UUID_KEY = "_uuid_key";

    public static final String LAST_UUID_SAVE_TIME_KEY = "_last_uuid_save_time";



    public static final int BUFFER_SIZE = 1024;
    public static final int ONE_MINUTE_MS = 60000;
    // 半小时
    public static final int THIRTY_MINUTES_MS = 60000 * 30;


    /**
     * Both timestamps start at -1, a value no real millisecond clock reading takes.
     */
    public static volatile AtomicLong lastSessionTime = new AtomicLong(-1);

    public static volatile AtomicLong lastRequestTime = new AtomicLong(-1);

    /**
     * application icon
     */
    public static final String APP_ICON_KEY = "appIcon";

    /**
     * key used to encode the transaction header value
     */
    public static final String TRANSACTION_GUID_KEY = "TRANSACTION_KEY_PLACEHOLDER";

    public static final String HEADER_BLUEWARE_ID = "X-BlueWare-ID";

    public static final String HEADER_BLUEWARE_TRANSACTION = "X-BlueWare-Transaction";

}
