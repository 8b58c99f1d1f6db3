package com.pelrovo.agent.android.ruem.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a header value with a key: the UTF-8 bytes XORed with the key's bytes, then Base64 without line breaks.
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    public static String encode(String text, String key) throws UnsupportedEncodingException {
        byte[] data = text.getBytes("UTF-8");
        byte[] keyBytes = key.getBytes("UTF-8");
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
