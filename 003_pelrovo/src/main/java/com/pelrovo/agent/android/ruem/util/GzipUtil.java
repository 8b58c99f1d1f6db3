package com.pelrovo.agent.android.ruem.util;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of the agent's report bodies.
 */
public final class GzipUtil {

    private GzipUtil() {
    }

    /** The gzip of the string's UTF-8 bytes; the plain bytes if compressing fails. */
    public static byte[] compress(String data) {
        byte[] plain = data.getBytes(Charset.forName("UTF-8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(plain);
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Utility.zlogE("GzipUtils", "gzip failed", e);
            return plain;
        }
    }
}
