package com.pelrovo.agent.android.core.utils;

/**
 * MD5 of a text as 32 lower-case hex digits: the ruem agent's AgentUtils.md5.
 */
public class Md5Utils {

    public static String generateMD5Code(String text) {
        return com.pelrovo.agent.android.ruem.util.AgentUtils.md5(text);
    }
}
