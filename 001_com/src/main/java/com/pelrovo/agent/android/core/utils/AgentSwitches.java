/*
 * Process-wide on/off flags kept as mutable static fields that any code can read or reassign;
 * crash, HTTP, HTTP error and ANR start enabled, the other six start disabled.
 */
package com.pelrovo.agent.android.core.utils;

/**
 * 开关
 */

public class AgentSwitches {
    public static boolean SWITCH_HTTP_HEADER = false  ;

    public static  boolean SWITCH_WEBVIEW = false ;

    public static  boolean SWITCH_CRASH = true ;

    public static  boolean SWITCH_ACTIVITY = false ;

    public static  boolean SWITCH_HTTP = true ;

    public static  boolean SWITCH_HTTP_ERROR = true ;

    public  static boolean SWITCH_HTTP_PARAMS = false ;

    public  static boolean SWITCH_ANR = true ;

    public static  boolean SWITCH_AJAX = false ;

    public static  boolean SWITCH_FRAME = false ;

}
