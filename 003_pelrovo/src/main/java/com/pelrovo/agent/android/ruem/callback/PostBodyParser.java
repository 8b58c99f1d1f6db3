/*
 * Extracts the URL-decoded value of one parameter from an Apache HttpPost body written as
 * name=value pairs joined by '&'. The HttpRequest overload passes only HttpPost requests on and
 * returns null for anything else. A missing entity, an absent parameter, an empty value or a read
 * or decode failure all yield null.
 */
package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;

class PostBodyParser {

    private static final String LOGTAG = AgentConstants.AGENT_TAG + PostBodyParser.class.getSimpleName();

    private static final String EQUALS_SIGN = "=";

    private static final String FETCH_FAILED_PREFIX = "Failed to fetch ";

    static String getPostParameter(String param, HttpRequest req) {
        if (req instanceof HttpPost) {
            return getPostParameter(param, (HttpPost) req);
        } else {
            return null;
        }
    }

    static String getPostParameter(String param, HttpPost req) {
        String ret = null;

        if (req == null || param == null || param.length() < 1) {
            return ret;
        }

        HttpEntity ent = req.getEntity();
        // Only repeatable entities are read, since writing out a non-repeatable entity would
        // consume content the request still has to send.
        if (ent == null || !ent.isRepeatable()) {
            if (Constants.DEBUG) {
                Utility.zlogD(LOGTAG, FETCH_FAILED_PREFIX + param);
            }
            return ret;
        }

        // The length only sizes the initial buffer: it is set to 500 when unknown (-1), negative
        // after the int cast, or larger, and the stream still grows to hold the whole body.
        int len = (int) ent.getContentLength();

        if (len > 500 || len < 0) {
            len = 500;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(len);

        try {
            ent.writeTo(baos);
            // Decodes the bytes with the platform default charset.
            String body = baos.toString();

            // the name starts the body or follows an '&'
            int nameIndex = ("&" + body).indexOf("&" + param + EQUALS_SIGN);
            int equalsIndex = -1;
            int valueEnd = -1;
            // For body "a=1&b=2" and param "b", the '&'-prefixed search finds index 4, which is
            // where "b" starts in the body. Then '=' is found at 5, and since no later '&' exists
            // the value ends at 7, giving "2".
            if (nameIndex >= 0) {
                equalsIndex = body.indexOf(EQUALS_SIGN, nameIndex);
                valueEnd = body.indexOf('&', nameIndex);

                if (equalsIndex > 0 && valueEnd < 0) {
                    valueEnd = body.length();
                }
            }

            // An empty value such as "b=" makes valueEnd equal equalsIndex + 1, so null is
            // returned rather than an empty string.
            if ((valueEnd > equalsIndex + 1) && equalsIndex > nameIndex) {
                ret = URLDecoder.decode(body.substring(equalsIndex + 1, valueEnd), "UTF-8");
            }

        } catch (IOException | IllegalArgumentException e) {
            // Malformed percent escapes make URLDecoder throw IllegalArgumentException, which is
            // logged and leaves the result null.
            Utility.zlogD(LOGTAG, FETCH_FAILED_PREFIX + param, e);
        } catch (OutOfMemoryError oe) {
            Utility.zlogE(LOGTAG, oe.getMessage());
        }

        return ret;
    }
}
