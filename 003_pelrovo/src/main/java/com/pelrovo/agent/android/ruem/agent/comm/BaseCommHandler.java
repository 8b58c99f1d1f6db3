/*
 * Posts a string body to a collector URL over HttpURLConnection and reports the outcome through a
 * ServerResponse. The outcome is the status code and, on HTTP 200, the body text. Before any
 * network work, sendRequest checks that the agent is active and clears stored events when it is
 * not. It also runs a single flush when firstRunPending is set. For HTTPS it installs one of two
 * socket factories: one built from CommConfig.keyStore and keyManagers, or, when
 * trustAllCertificates is set, one whose trust manager and hostname verifier accept everything.
 * Subclasses supply resetBeaconSignal and call sendRequest with their own URLs.
 */
package com.pelrovo.agent.android.ruem.agent.comm;

import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.database.DatabaseManager;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;
import com.pelrovo.agent.android.ruem.util.GzipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * sendRequest never throws to its caller: exceptions and OutOfMemoryError are logged and
 * swallowed. A failed send therefore shows up only as a ServerResponse whose code is still 0 or
 * whose body is still null.
 */
public abstract class BaseCommHandler {

    private static final String TAG = Constants.LOG_PREFIX + "ApacheCommHandler";

    public static boolean certVerifyEnabled = true;

    /**
     * Subclass hook; RequestExecutor's version restores the default monitor URL, clears its stored
     * preference and bumps its retry counter.
     */
    protected abstract void resetBeaconSignal();

    /**
     * Wall-clock time in milliseconds since the epoch, as given by System.currentTimeMillis.
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Wraps data in a UTF-8 StringEntity on an Apache HttpPost. UnsupportedEncodingException can
     * only come from the entity constructor. The URL and the full payload are logged only when
     * Constants.DEBUG is on.
     */
    private HttpPost buildPostRequest(String url, String data) throws UnsupportedEncodingException {
        if (Constants.DEBUG) {
            Utility.zlogD(TAG, String.format("aPOST url[%s] data[%s]", url, data));
        }
        HttpPost method = new HttpPost(url);

        HttpEntity entity = new StringEntity(data, "UTF-8");
        method.setEntity(entity);
        return method;
    }

    /**
     * Global one-shot flag: the next sendRequest call on an active agent clears it and triggers
     * AgentCore.flushIfEnabled before sending.
     */
    public static boolean firstRunPending = false;

    // Send data to URL
    protected void sendRequest(String urlString, String data, TimeSyncInfo agentTimeSyncInfo, int timeout, ServerResponse response) {
        // Both references are declared outside the try so that the finally block can close the
        // input stream on every path.
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        // Verify that the agent is active before sending any data
        if (!AgentCore.isAgentActive()) {
            // With the agent inactive, queued events are discarded and nothing is sent, so
            // response keeps its defaults.
            DatabaseManager.getExistingInstance().clearEvents();
            return;
        }

        if (firstRunPending) {
            // The flag is cleared before the flush so the flush runs once per time the flag is
            // set.
            firstRunPending = false;
            AgentCore.flushIfEnabled();
        }

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Only HTTPS connections get custom TLS setup; plain HTTP URLs skip straight to the
            // request parameters.
            if (urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) urlConnection;
                // A configured keystore takes precedence over trustAllCertificates. When neither
                // is set, the connection keeps the platform's default factory and hostname
                // verifier.
                if (CommConfig.keyStore != null) {
                    // an SSL context built from the configured keystore and key managers
                    SSLContext context = SSLContext.getInstance("TLS");
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Trust anchors come from CommConfig.keyStore, while keyManagers supplies the
                    // client-side key material for the context.
                    tmf.init(CommConfig.keyStore);
                    context.init(CommConfig.keyManagers, tmf.getTrustManagers(), null);
                    httpsConn.setSSLSocketFactory(context.getSocketFactory());
                } else if (CommConfig.trustAllCertificates) {
                    // trust any certificate
                    applyTrustAllSocketFactory(httpsConn);

                    // and accept any host name
                    httpsConn.getHostnameVerifier();
                    // Installs the verifier that returns true for every host name.
                    httpsConn.setHostnameVerifier(trustAllHostnames);
                }
            }

            // set basic parameters; the timeout is in seconds
            urlConnection.setConnectTimeout(timeout * 1000);
            // Both timeouts use the same value, so sendTimeout 300 gives 300000 ms for connect and
            // for read.
            urlConnection.setReadTimeout(timeout * 1000);
            urlConnection.setDoOutput(true);
            // A chunk length of 0 lets HttpURLConnection pick its default chunk size while the
            // body streams out.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("appkey", WebRequestHooks.appKey);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // A null payload advertises "0"; otherwise the header is the character count of the
            // string.
            urlConnection.setRequestProperty("Content-Length", data == null ? "0" : String.valueOf(data.length()));
            // Compression applies only when disableGzip is exactly the string "false"; null or any
            // other value sends plain bytes. The same test at the write step must stay in step
            // with this header.
            if ("false".equals(WebRequestHooks.disableGzip)) {
                urlConnection.setRequestProperty("Content-Encoding", "gzip");
            }

            // The session cookie is attached only once something has stored it in CommConfig.
            if (CommConfig.sessionCookie != null) {
                urlConnection.setRequestProperty(CommConfig.COOKIE, CommConfig.sessionCookie);
            }

            OutputStream os = null;
            try {
                // A failure to open the stream is only logged here; the later write and flush
                // calls then fail into the outer catch.
                os = new BufferedOutputStream(urlConnection.getOutputStream());
            } catch (Exception e) {
                Utility.zlogE(TAG, "executeRequest fail!", e);
            }
            
            if ("false".equals(WebRequestHooks.disableGzip)) {
                try {
                    Utility.zlogE("GzipUtils", data.length() + "");
                    // Writes the compressed form of data; the fallback below handles only
                    // OutOfMemoryError, so other failures go to the outer catch.
                    os.write(GzipUtil.compress(data));
                } catch (OutOfMemoryError err) {
                    // fall back to the uncompressed body
                    Utility.zlogE("GzipUtils", "gzip uncompress error." + err);
                    try {
                        // Fallback writes the uncompressed string using the platform's default
                        // charset.
                        os.write(data.getBytes());
                    } catch (OutOfMemoryError ee) {
                        Utility.zlogE("GzipUtils", ee.getMessage());
                    } catch (Exception eee) {
                        Utility.zlogE("GzipUtils", eee.getMessage());
                    }
                }

            } else {
                try {
                    os.write(data.getBytes());
                } catch (Exception ee) {
                    Utility.zlogE("GzipUtils", ee.getMessage());
                } catch (OutOfMemoryError err) {
                    Utility.zlogE("GzipUtils", err.getMessage());
                }
            }
            // Pushes any buffered bytes before getResponseCode, which completes the request and
            // reads the status line.
            os.flush();

            int responseCode = urlConnection.getResponseCode();
            // The code is stored before the body is read, so callers see non-200 statuses and any
            // failure while reading the body.
            response.responseCode = responseCode;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayOutputStream bytestreams = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count = 0;
                // Copies in 1024-byte reads until end of stream; a 2500-byte body arrives as 1024,
                // 1024 and 452.
                while (-1 != (count = in.read(buffer))) {
                    bytestreams.write(buffer, 0, count);
                }

                // The byte buffer is decoded with the platform default charset.
                response.responseBody = bytestreams.toString();
            } else {
                Utility.zlogD(TAG, "Failed to retrieve collector response ");
            }
        } catch (Exception e) {
            Utility.zlogE(TAG, "executeRequest fail!", e);
        } catch (OutOfMemoryError err) {
            Utility.zlogE(TAG, err.getMessage());
        } finally {
            // in is still null unless a 200 response body was opened.
            Utility.close(in);
        }
    }

    /**
     * Trust manager whose checks return without throwing for any chain and which advertises no
     * accepted issuers.
     */
    private static final TrustManager[] trustAllManagers = new TrustManager[] { new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }
    } };

    /**
     * Verifier shared by every trust-all connection; it accepts any host name and session.
     */
    private static final javax.net.ssl.HostnameVerifier trustAllHostnames = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Returns the factory that was installed before the swap; on any failure it logs and leaves
     * that factory in place.
     */
    private static SSLSocketFactory applyTrustAllSocketFactory(HttpsURLConnection httpsConn) {
        // keep a reference to old value
        SSLSocketFactory socketFactory = httpsConn.getSSLSocketFactory();
        // swap in a SSLContext that trusts all certs
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllManagers, new SecureRandom());
            httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            Utility.zlogE(TAG, err.getMessage());
        }
        return socketFactory;
    }

}
