/*
 * Tracks one Apache HttpClient request from its response until its byte counts are known, then
 * hands the finished state to Callback.updateRequest. processResponse takes counts from the live
 * connection's metrics: it reaches into the connection manager by reflection when there is no
 * entity, or uses the context's connection attribute otherwise. If no metrics are found, it
 * estimates sizes from the request and response headers. A response with a non-empty body is
 * wrapped in ListeningHttpEntity, and the state waits in pendingRequests until onStreamClosed
 * finalizes it. A shared single-thread sweeper, started lazily under the class lock, forces
 * finalization of requests older than STALE_TIMEOUT_MS and stops once pendingRequests is empty.
 */
package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.pelrovo.agent.android.ruem.agent.util.NamedThreadFactory;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpConnection;
import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.AbstractPoolEntry;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.IdleConnectionHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.AbstractConnPool;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Implements StreamListener so the ListeningHttpEntity installed in processResponse can report
 * close and error events on the response body stream back to this state.
 */
class HttpRequestState extends BaseRequestState implements StreamListener {
    private static final String LOGTAG = AgentConstants.AGENT_TAG + HttpRequestState.class.getSimpleName();

    /**
     * Holds the last metrics object seen for each client, read as a byte baseline by the next
     * state built for that client; weak keys let entries go once a client is no longer reachable.
     */
    static Map<HttpClient, HttpConnectionMetrics> connectionMetrics = Collections.synchronizedMap(new WeakHashMap<HttpClient, HttpConnectionMetrics>());
    /**
     * Strong map holding only states whose response body is still being read; filled in
     * processResponse, emptied in onStreamClosed, and its size decides whether the sweeper keeps
     * running.
     */
    static Map<HttpRequest, HttpRequestState> pendingRequests = Collections.synchronizedMap(new HashMap<HttpRequest, HttpRequestState>());

    private HttpClient client;
    private HttpContext context;
    private HttpHost host;
    private HttpRequest request; // actual request
    private HttpResponse response;
    /**
     * Supplies the cached description and the host name returned by getDescription and
     * getHostName.
     */
    private WebRequestCallback.CallbackUriDesc requestInfo; // description for request
    /**
     * note! uriRequest is subclass of HttpRequest. as HttpUriRequest extends
     * HttpRequest
     */
    private HttpUriRequest uriRequest;

    /**
     * The metrics of the connection found in processResponse; onStreamClosed reads it again so
     * bytes streamed after processResponse are counted.
     */
    private HttpConnectionMetrics metrics;
    /**
     * The client's metrics object at construction time; updateBytes compares it by identity to
     * decide whether the baselines apply.
     */
    private HttpConnectionMetrics lastMetrics;

    private static final String THREAD_NAME = "thread_uri_request_state_params";
    private static final long STALE_TIMEOUT_MS = 540000; // 9 minutes
    /**
     * Shared by all states and guarded by the HttpRequestState class lock; null means no sweep is
     * scheduled.
     */
    private static ScheduledExecutorService sweeperExecutor;
    boolean useBytesFeature = false; // if set, bytes are counted relative to the client's previous metrics
    /**
     * Connection metrics keep counting across requests on a reused connection, so these starting
     * counts are subtracted. For example, a baseline of 1200 sent bytes and a later count of 1650
     * give sentBytes 450.
     */
    private long sentBytesBaseline = 0;
    private long receivedBytesBaseline = 0;

    /**
     * constructor for request state
     */
    HttpRequestState(HttpClient requestClient, HttpHost requestHost, HttpRequest requestData,
            HttpContext requestContext, AgentConstants.NetworkOperation operation,
            AgentConstants.CallbackPhase state, int respCode, boolean useHttpBytesFeature) {
        super(operation, state, respCode);

        this.host = requestHost;
        this.request = requestData;
        this.context = requestContext;
        this.client = requestClient;

        // Built once here, so the request and host passed in shape the description for the whole
        // life of this state.
        requestInfo = WebRequestCallback.describeUri(this.request, requestHost);

        // uriRequest is set only for HttpUriRequest instances, and getUrl and getRequestMethod try
        // it first.
        if (this.request != null && this.request instanceof HttpUriRequest)
            this.uriRequest = (HttpUriRequest) this.request;

        useBytesFeature = useHttpBytesFeature;
        // With no earlier metrics for this client, lastMetrics stays null and both baselines stay
        // 0, so updateBytes reports absolute counts.
        if (useBytesFeature) {
            lastMetrics = connectionMetrics.get(requestClient);
            if (lastMetrics != null) {
                sentBytesBaseline = lastMetrics.getSentBytesCount();
                receivedBytesBaseline = lastMetrics.getReceivedBytesCount();
            }
        }
    }

    public HttpRequest getRequest() {
        return this.request;
    }

    @Override
    HttpHost getHost() {
        return this.host;
    }

    @Override
    URL getUrl() {
        // Returns null when the request is not an HttpUriRequest or its URI cannot become a URL;
        // the base isSecure then treats the request as not https.
        if (this.uriRequest != null) {
            try {
                return this.uriRequest.getURI().toURL();
            } catch (MalformedURLException e) {
                if (Constants.DEBUG)
                    Utility.zlogD(LOGTAG, e.toString());
            } catch (Exception e) {
                // Other failures, such as a relative URI rejected by toURL, are logged as warnings
                // and also give null.
                Utility.zlogW(LOGTAG, e.toString());
            }
        }
        return null;
    }

    @Override
    String getDescription() {
        // Filled lazily on the first call; a desc already set elsewhere takes precedence over
        // requestInfo.
        return (this.desc != null) ? desc : (desc = requestInfo.desc);
    }

    @Override
    String getHostName() {
        return requestInfo.host;
    }

    @Override
    String getRequestMethod() {
        // Tries the uriRequest method first, then the request line, and falls back to "NA".
        if (this.uriRequest != null)
            return this.uriRequest.getMethod();
        if (this.request != null) {
            RequestLine reqLine = this.request.getRequestLine();
            if (reqLine != null)
                return reqLine.getMethod();
        }

        return "NA";
    }

    @Override
    boolean isPost() {
        // The comparison is case-sensitive, so only the exact method name "POST" counts.
        return "POST".equals(getRequestMethod());
    }

    @Override
    public String getRequestClassName() {
        return getSimpleClassName(request);
    }

    /**
     * Processes an HttpResponse which was returned from a client request.
     * 
     * Without a response entity, the connection last used is looked up in the
     * client's connection pool and its metrics give the byte counts. With an
     * entity, the connection is taken from the context; an empty entity is
     * finalized at once, otherwise the entity is wrapped with a listener and
     * finalization waits until its stream is closed. If no metrics can be
     * obtained, the sizes are computed from the request and response.
     * 
     * @param httpResponse The HTTP response returned by a call to
     *            HttpClient.execute.
     * @return True if the callback is ready for finalization, false if it needs
     *         to wait for the response content to be read.
     */
    boolean processResponse(HttpResponse httpResponse) {
        // Kept so that onStreamClosed can read an error body from the response later.
        this.response = httpResponse;

        // Three states: null means no usable metrics yet and triggers the header-based estimate
        // below, true means finalize now, and false means wait for the body stream to close.
        Boolean canFinalizeRetVal = null; // can't finalize unless we can put
                                             // together sensible numbers.
        try {
            if (httpResponse.getEntity() == null) {
                // no response entity, try to get the last connection used as
                // stored by the internal http client implementation for its
                // connection pools

                HttpConnection connection = null;
                Object objPool, objCon, objIdle, objMap;
                ClientConnectionManager connManger = this.client.getConnectionManager();
                // Each getDeclaredField call throws if the private field is missing from the
                // HttpClient in use; the catch below then falls back to estimating the sizes.
                if (connManger instanceof SingleClientConnManager) {
                    Field fieldPool = SingleClientConnManager.class.getDeclaredField("uniquePoolEntry");
                    fieldPool.setAccessible(true);
                    objPool = fieldPool.get(connManger);
                    if (objPool != null && objPool instanceof AbstractPoolEntry) {
                        Field fieldCon = AbstractPoolEntry.class.getDeclaredField("connection");
                        fieldCon.setAccessible(true);
                        objCon = fieldCon.get(objPool);
                        if (objCon != null && objCon instanceof HttpConnection)
                            connection = ((HttpConnection) objCon);
                    }
                } else if (connManger instanceof ThreadSafeClientConnManager) {
                    // For the thread-safe manager, the idle connections are the keys of the pool's
                    // idle handler map, which is reached through three private fields.
                    Field fieldPool = ThreadSafeClientConnManager.class.getDeclaredField("connectionPool");
                    fieldPool.setAccessible(true);
                    objPool = fieldPool.get(connManger);
                    if (objPool != null && objPool instanceof AbstractConnPool) {
                        Field fieldIdle = AbstractConnPool.class.getDeclaredField("idleConnHandler");
                        fieldIdle.setAccessible(true);
                        objIdle = fieldIdle.get(objPool);
                        if (objIdle != null && objIdle instanceof IdleConnectionHandler) {
                            Field fieldMap = IdleConnectionHandler.class.getDeclaredField("connectionToTimes");
                            fieldMap.setAccessible(true);
                            objMap = fieldMap.get(objIdle);
                            if (objMap != null && objMap instanceof Map) {
                                Map map = (Map) objMap;
                                Set<?> keys = map.keySet();
                                if (keys.size() > 0) {
                                    DefaultClientConnection defaultCon;
                                    for (Object obj : keys) {
                                        if (obj instanceof DefaultClientConnection) {
                                            defaultCon = (DefaultClientConnection) obj;
                                            if (this.host != null && this.host.equals(defaultCon.getTargetHost())
                                                    || this.uriRequest != null && this.uriRequest
                                                            .getURI()
                                                            .toString()
                                                            .startsWith(
                                                                    defaultCon.getTargetHost()
                                                                            .toString())) {
                                                connection = defaultCon;
                                                break;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

                // If no connection is found, or its metrics are null, canFinalizeRetVal stays null
                // and the sizes are estimated instead.
                if (connection != null) {
                    metrics = connection.getMetrics();
                    if (metrics == null) {
                        // Dropping the entry means the next state for this client starts without a
                        // baseline.
                        connectionMetrics.remove(client);
                    } else {
                        connectionMetrics.put(client, metrics);
                        updateBytes(metrics);

                        canFinalizeRetVal = true;
                    }
                }
            } else {
                // take the connection from the context; for non-empty content
                // put a listener into the response and await the response
                // input stream to close
                Object objAdapter = context.getAttribute("http.connection");
                // HttpClient stores the connection it used in the context under "http.connection".
                if (objAdapter != null && objAdapter instanceof HttpConnection) {
                    final HttpConnection httpConnection = (HttpConnection) objAdapter;
                    metrics = httpConnection.getMetrics();
                    if (metrics == null) {
                        connectionMetrics.remove(client);
                    } else {
                        connectionMetrics.put(client, metrics);
                        // A length of 0 means no body will be streamed, so the counts are final
                        // now. An unknown length of -1 goes to the listener branch.
                        if (httpResponse.getEntity().getContentLength() == 0) {
                            updateBytes(metrics);
                            canFinalizeRetVal = true;
                        } else {
                            // Install the listener
                            pendingRequests.put(request, this);

                            // Creation, rescheduling and shutdown all hold the class lock, so they
                            // cannot interleave. The first sweep runs after STALE_TIMEOUT_MS, and
                            // DiscardPolicy silently drops tasks submitted after shutdown.
                            synchronized (HttpRequestState.class) {
                                if (sweeperExecutor == null) {
                                    sweeperExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(
                                            THREAD_NAME), new ThreadPoolExecutor.DiscardPolicy());

                                    sweeperExecutor.schedule(new StaleRequestSweeper(), STALE_TIMEOUT_MS,
                                            TimeUnit.MILLISECONDS);
                                }
                            }
                            // The wrapped entity calls onStreamClosed on this state when its
                            // content stream closes; until then the caller must not finalize.
                            httpResponse.setEntity(new ListeningHttpEntity(httpResponse.getEntity(), this));
                            canFinalizeRetVal = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reflection, security or cast failures all lead to the estimate below rather than
            // failing the request.
            if (Constants.DEBUG)
                Utility.zlogD(LOGTAG, e.getMessage(), e);

            // fall back to computing the sizes below
            canFinalizeRetVal = null;
        }

        // The estimate always allows finalization. When the host is unknown the request is cast to
        // HttpUriRequest; if that cast fails, the catch sets both counts to -1.
        if (canFinalizeRetVal == null) {
            canFinalizeRetVal = true;
            try {
                URI uri;
                if (this.host != null) {
                    uri = new URI(host.toString() + request.getRequestLine().getUri());
                } else {
                    uri = ((HttpUriRequest) request).getURI();
                }

                // Prefers the request object the client stored in the context, since it can carry
                // headers added during execution, such as Host, that the original request lacks.
                Object objRequestWrapper = context.getAttribute("http.request");
                if (objRequestWrapper != null && objRequestWrapper instanceof RequestWrapper) {
                    RequestWrapper requestWrapper = (RequestWrapper) objRequestWrapper;

                    sentBytes = computeRequestBytes(requestWrapper, uri);
                } else {
                    sentBytes = computeRequestBytes(request, uri);
                }

                receivedBytes = computeResponseBytes(httpResponse);

            } catch (Exception e) {
                if (Constants.DEBUG)
                    Utility.zlogD(LOGTAG, e.getMessage(), e);

                // -1 matches the field defaults and marks both counts as unknown.
                sentBytes = -1;
                receivedBytes = -1;
            }
        }
        // Stored so the outcome is also visible on the state itself, not only in the return value.
        canFinalize = canFinalizeRetVal;
        return canFinalize;
    }

    @Override
    public void onStreamError(Exception e, ConnectionSink in) {
        // Only records the message; finalization still happens through onStreamClosed or the
        // sweeper.
        this.reason = e.getMessage();
    }

    @Override
    public void onStreamStarted() {
    }

    @Override
    public void onStreamClosed(InputStream in) {
        // Returns before finalizing or removing the request from pendingRequests whenever both
        // counts are already positive.
        if (sentBytes > 0 && receivedBytes > 0) {
            return; // bytes already recorded
        }

        // Re-reading the metrics at close time picks up the body bytes streamed since
        // processResponse.
        if (metrics != null) {
            updateBytes(metrics);
        }
        // if error happens try to get response body (error)
        if (statusCode != 0 && statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            // For status 400 or above, the error body is kept only when the content stream is a
            // ConnectionSink that buffered it.
            try {
                if (response != null && response.getEntity() != null && response.getEntity().getContent() != null) {
                    InputStream stream = response.getEntity().getContent();
                    if (stream instanceof ConnectionSink) {
                        this.responseData = ((ConnectionSink) stream).getBufferedContent();
                    }
                }
            } catch (Exception e) {
                this.reason = e.getMessage();
            }
        }

        // The phase is set before updateRequest so the callback sees the finalize phase.
        this.phase = AgentConstants.CallbackPhase.POST_EXEC_FINALIZE;
        Callback.updateRequest(this, null);

        // Once the last pending request is gone, the sweeper is shut down and cleared; a later
        // listener install creates a new one.
        pendingRequests.remove(request);
        synchronized (HttpRequestState.class) {
            if (sweeperExecutor != null && pendingRequests.size() <= 0) {
                sweeperExecutor.shutdown();
                sweeperExecutor = null;
            }
        }
    }

    /**
     * Takes the bytes sent and received from the connection metrics, relative
     * to the baseline if these are the metrics seen at construction.
     * 
     * @param metrics
     */
    private void updateBytes(HttpConnectionMetrics metrics) {
        // Identity comparison: the baselines apply only when the connection's metrics object is
        // the same one recorded at construction.
        if (lastMetrics == metrics) {
            this.sentBytes = metrics.getSentBytesCount() - sentBytesBaseline;
            this.receivedBytes = metrics.getReceivedBytesCount() - receivedBytesBaseline;
        } else {
            this.sentBytes = metrics.getSentBytesCount();
            this.receivedBytes = metrics.getReceivedBytesCount();
        }
    }

    /**
     * Estimate the number of bytes in a request from its request line, headers
     * and entity.
     * 
     * @param request The HttpRequest we are calculating.
     * @param uri The request URI.
     * @return The number of bytes in the request.
     */
    private static long computeRequestBytes(final HttpRequest request, final URI uri) {
        // Returns a fixed value whenever both flags are set, skipping the estimate.
        if (Constants.crashReportingEnabled && Constants.DEBUG) {
            return 100;
        }

        // 2 additional bytes for the crlf.
        int sum = request.getRequestLine().toString().length() + 2;

        // Each flag records only the first header of its name; repeated headers are still counted
        // in headerSum but not parsed again.
        boolean searchHost = true;
        boolean searchContentLength = true;
        boolean searchContentType = true;
        boolean searchContentEncoding = true;
        boolean searchTransferEncoding = true;

        // Add up the header bytes as well.
        Header[] headers = request.getAllHeaders();
        // Starts at 2 for the empty line that ends the header block. For example, "GET /a
        // HTTP/1.1" gives 17, plus "Host: example.com" (19) and this 2, makes 38.
        int headerSum = 2;
        long contentLength = 0;
        for (Header header : headers) {
            headerSum += header.toString().length() + 2;

            if (searchHost && "Host".equals(header.getName())) {
                searchHost = false;
            } else if (searchContentLength && "Content-Length".equals(header.getName())) {
                searchContentLength = false;
                try {
                    // An unparsable value leaves contentLength at 0.
                    contentLength = Long.parseLong(header.getValue());
                } catch (NumberFormatException e) {
                    if (Constants.DEBUG)
                        Utility.zlogD(LOGTAG, e.getMessage());
                }
            } else if (searchContentType && "Content-Type".equals(header.getName())) {
                searchContentType = false;
            } else if (searchContentEncoding && "Content-Encoding".equals(header.getName())) {
                searchContentEncoding = false;
            } else if (searchTransferEncoding && "Transfer-Encoding".equals(header.getName())) {
                searchTransferEncoding = false;
            }
        }

        // The body length from the Content-Length header is added here; the entity length below is
        // added only when no such header exists.
        sum += headerSum + contentLength;

        // Account for the host header if it was not set
        if (searchHost) {
            // "Host: " + host + crlf
            sum += 6 + uri.getHost().length() + 2;
            // getPort returns -1 when no port is given. Host example.com with port 8080 adds
            // 6+11+2, then 1+4, for 24 bytes.
            if (uri.getPort() >= 0) {
                sum += 1 + String.valueOf(uri.getPort()).length();
            }
        }

        HttpEntity entity = null;
        // Only these two entity-enclosing request types are checked for a body.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
        } else if (request instanceof BasicHttpEntityEnclosingRequest) {
            entity = ((BasicHttpEntityEnclosingRequest) request).getEntity();
        }

        if (entity != null) {
            // This applies only without a Content-Length header and with a known length. A
            // 250-byte body that is not chunked adds 250 plus a synthetic header line of 16+3+2 =
            // 21 bytes.
            if (searchContentLength && entity.getContentLength() >= 0) {
                sum += entity.getContentLength();
                if (entity.isChunked()) {
                    if (searchTransferEncoding) {
                        // Chunked encoding without a header for it; count the
                        // header manually.
                        sum += "Transfer-Encoding: chunked\r\n".length();
                    }
                } else {
                    // Not using chunked encoding and no content length header
                    // was set; count it manually.
                    sum += "Content-Length: ".length() + String.valueOf(entity.getContentLength()).length() + 2;
                }
            }

            // The entity's own Content-Type and Content-Encoding headers are counted only if the
            // request did not carry them itself.
            if (searchContentType && entity.getContentType() != null) {
                sum += entity.getContentType().toString().length() + 2;
            }

            if (searchContentEncoding && entity.getContentEncoding() != null) {
                sum += entity.getContentEncoding().toString().length() + 2;
            }
        }

        return sum;
    }

    /**
     * Estimate the number of bytes in a response from its status line, headers
     * and Content-Length header.
     * 
     * @param response The HttpResponse to count.
     * @return The response size in bytes.
     */
    private static long computeResponseBytes(final HttpResponse response) {
        // Same fixed short-circuit as computeRequestBytes.
        if (Constants.crashReportingEnabled && Constants.DEBUG) {
            return 100;
        }

        // 2 for the carriage return and line feed
        int statusLineLen = response.getStatusLine().toString().length() + 2;

        // Now count the headers
        Header[] headers = response.getAllHeaders();
        // Starts at 2 for the blank line after the headers. "HTTP/1.1 200 OK" (17) plus
        // "Content-Length: 512" (21) and this 2, plus 512 body bytes, gives 552. Responses without
        // Content-Length count no body bytes.
        int headerSum = 2;
        long contentLengthVal = 0;
        boolean searchForContentLengthHeader = true;
        for (Header header : headers) {
            // Add two for crlf
            headerSum += header.toString().length() + 2;

            if (searchForContentLengthHeader && "Content-Length".equals(header.getName())) {
                searchForContentLengthHeader = false;
                try {
                    contentLengthVal = Long.parseLong(header.getValue());
                } catch (NumberFormatException e) {
                    if (Constants.DEBUG)
                        Utility.zlogD(LOGTAG, e.getMessage());
                }
            }
        }

        return (long) statusLineLen + headerSum + contentLengthVal;
    }

    /**
     * Used only as a task for sweeperExecutor. Each run forces finalization of stale pending
     * requests, then reschedules itself from the oldest request still open.
     */
    static class StaleRequestSweeper extends Thread {
        @Override
        public void run() {
            // An empty map ends the run before the rescheduling block at the end.
            if (WebRequestHooks.httpRequestStates.size() <= 0)
                return;

            // Starts at the current time and drops to the start time of the oldest request that is
            // not yet stale.
            long minStartTime = System.currentTimeMillis();

            try {
                WeakHashMap<HttpRequest, WebRequestCallback> tempHttpReqs = null;
                synchronized (WebRequestHooks.httpRequestStates) {
                    // The snapshot is copied while holding the map's monitor, so the loop below
                    // iterates without holding it.
                    tempHttpReqs = new WeakHashMap<HttpRequest, WebRequestCallback>(WebRequestHooks.httpRequestStates);
                }
                Iterator<Map.Entry<HttpRequest, WebRequestCallback>> iterator = tempHttpReqs.entrySet().iterator();

                // Get the current time and iterate over the requests
                long now = System.currentTimeMillis();

                boolean callFlush = false;
                while (iterator.hasNext()) {
                    Map.Entry<HttpRequest, WebRequestCallback> entry = iterator.next();
                    if (entry.getValue().startTime + STALE_TIMEOUT_MS <= now) {
                        // Only requests still waiting on a body stream are forced; other stale
                        // entries are skipped.
                        HttpRequestState parm = pendingRequests.get(entry.getKey());
                        if (parm == null)
                            continue;

                        // onStreamClosed ignores its stream argument, so null is enough to
                        // finalize and deregister the request.
                        parm.onStreamClosed((InputStream) null);
                        callFlush = true;
                    } else if (minStartTime > entry.getValue().startTime) {
                        // We need this to schedule the next run.
                        minStartTime = entry.getValue().startTime;
                    }
                }

                // Events are flushed once per run, and only if something was finalized.
                if (callFlush)
                    PelroVoAgent.flushEvents();
            } catch (Exception e) {
                Utility.zlogE(LOGTAG, e.getMessage(), e);
            }

            synchronized (HttpRequestState.class) {
                // Stops when nothing is pending or when onStreamClosed already cleared the
                // executor. Otherwise it waits until the oldest remaining request turns stale; a
                // request started at 900000 with now at 1000000 gives a delay of 440000 ms, and a
                // negative delay becomes 0.
                if (pendingRequests.size() <= 0 || sweeperExecutor == null) {
                    // Don't reschedule if we're done.
                    sweeperExecutor = null;
                } else {
                    // schedule from the oldest remaining request
                    long delay = (minStartTime + STALE_TIMEOUT_MS) - System.currentTimeMillis();
                    if (delay < 0)
                        delay = 0;

                    sweeperExecutor.schedule(new StaleRequestSweeper(), delay, TimeUnit.MILLISECONDS);
                }
            }
        }

    }
}
