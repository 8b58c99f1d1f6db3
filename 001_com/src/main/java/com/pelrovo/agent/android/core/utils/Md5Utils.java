package com.pelrovo.agent.android.core.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * MD5 of a text as 32 lower-case hex digits (the same form as the ruem AgentUtils.md5).
 */
public class Md5Utils {

    public static String generateMD5Code(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
