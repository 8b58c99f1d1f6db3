package com.pelrovo.agent.android.ruem.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Decrypts the values of an encrypted PelroVoAgent.properties (property profileEncryption): the inverse of
 * {@link StringEncoder#encode(String, String)} with the agent's property key.
 */
public class PropertyCrypto {
    private static final String KEY = "PelroVoAgent";
    private static final PropertyCrypto INSTANCE = new PropertyCrypto();

    public static boolean encryptionEnabled = false;

    public static PropertyCrypto getInstance() {
        return INSTANCE;
    }

    public String decrypt(String value) throws UnsupportedEncodingException {
        if (value == null) {
            return null;
        }
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        byte[] key = KEY.getBytes("UTF-8");
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return new String(data, "UTF-8");
    }

    /** The value decrypted when the properties are encrypted, else as it is. */
    public String decryptValue(String value) throws UnsupportedEncodingException {
        return encryptionEnabled ? decrypt(value) : value;
    }
}
