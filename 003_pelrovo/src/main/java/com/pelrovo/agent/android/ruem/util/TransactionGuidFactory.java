/*
 * Builds transaction ids for tracing headers. generateGuid hashes the device id, URL, current time
 * and a secure random number with MD5. buildTransactionJson wraps a guid in a fixed JSON array,
 * and encodeTransactionGuid encodes a string with the fixed transaction key.
 */
package com.pelrovo.agent.android.ruem.util;

import android.content.Context;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.UnsupportedEncodingException;

public class TransactionGuidFactory {
    public static String generateGuid(String url) {
        Context context = AdkSettings.getInstance().getContext();
        String imei = AgentUtils.getImei(context);
        String uniqueId = imei + url + System.currentTimeMillis() + AgentUtils.getSecureRandom().nextLong();
        return AgentUtils.md5(uniqueId);
    }

    public static String buildTransactionJson(String guid) {
        StringBuilder dataBuilder = new StringBuilder();
        // For guid "ab" the result is ["ab",false,"ab","0"]; the guid is inserted without
        // escaping, so it must contain no quote characters.
        dataBuilder.append("[").append("\"").append(guid).append("\"").append(",")
                .append("false").append(",")
                .append("\"").append(guid).append("\"").append(",")
                .append("\"0\"")
                .append("]");
        return dataBuilder.toString();
    }

    public static String encodeTransactionGuid(String origin) {
        String encode = "";
        try {
            encode = StringEncoder.encode(origin, AgentConstants.TRANSACTION_GUID_KEY);
        } catch (UnsupportedEncodingException e) {
            Utility.zlogD("TransactionGuidFactory", e.getMessage());
        }
        return encode;
    }

}
