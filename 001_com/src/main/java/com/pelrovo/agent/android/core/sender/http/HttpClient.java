package com.pelrovo.agent.android.core.sender.http;

import com.blueware.agent.android.util.BluewareUtils;
import com.pelrovo.agent.android.module.health.HealthReporter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * POSTs a JSON body to the collector.
 */
public class HttpClient {

    private static final int TIMEOUT_MS = 10000;

    /**
     * @param gzip send the body gzip-compressed (Content-Encoding: gzip)
     * @return the response status, or null when the request failed
     */
    public static HttpResponse send(String url, String body, boolean gzip) {
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            out = connection.getOutputStream();
            if (gzip) {
                out = new GZIPOutputStream(out);
            }
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            BluewareUtils.close(in);
            return new HttpResponse(status);
        } catch (Exception e) {
            HealthReporter.error(e, "POST " + url);
            return null;
        } finally {
            BluewareUtils.close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
