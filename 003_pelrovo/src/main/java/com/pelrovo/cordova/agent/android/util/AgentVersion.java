package com.pelrovo.cordova.agent.android.util;

/**
 * 版本号
 */
public class AgentVersion {
    public static final String VERSION = "5.5.5.2";
}
