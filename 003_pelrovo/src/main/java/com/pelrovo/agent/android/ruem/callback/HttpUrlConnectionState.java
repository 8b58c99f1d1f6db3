package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.callback.AgentConstants.CallbackPhase;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.NetworkOperation;
import android.os.Build;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.FilterInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Request state backed by an HttpURLConnection. Request and response sizes are estimated by
 * reading the platform's HTTP internals through reflection, and the field layout used depends on
 * the API level.
 */
class HttpUrlConnectionState extends BaseRequestState {
    
    private static final String LOG_TAG = AgentConstants.AGENT_TAG + HttpUrlConnectionState.class.getSimpleName();
    
    /**
     * May be null. Every getter then falls back to "NA", null or false instead of throwing.
     */
    HttpURLConnection connection;
    ConnectionSink    pendingSink;
    private static final int defaultFlag = 0;
    
    HttpUrlConnectionState(HttpURLConnection conn,
                           NetworkOperation method,
                           CallbackPhase state, int respCode) {
        super(method, state, respCode);
        connection = conn;
    }
    
    @Override
    String getDescription() {
        // The description is cached after the first call, including "NA" when there is no
        // connection, so later URL changes are not picked up.
        if (desc != null)
            return desc;
        
        desc = "NA";
        
        if (connection != null) {
            desc = Utility.trimWebRequest(connection.getURL().toString());
        }
        
        return desc;
    }
    
    @Override
    String getHostName() {
        String host = "NA";
        
        if (connection != null) {
            host = connection.getURL().getHost();
        }
        
        return host;
    }
    
    @Override
    String getRequestMethod() {
        if (connection != null) {
            return connection.getRequestMethod();
        }
        return "NA";
    }
    
    @Override
    URL getUrl() {
        if (connection != null) {
            return connection.getURL();
        }
        return null;
    }
    
    @Override
    boolean isPost() {
        // Counts as a POST whenever output is enabled on the connection, whatever the method
        // string says.
        return connection != null && connection.getDoOutput();
    }
    
    @Override
    public String getRequestClassName() {
        return getSimpleClassName(connection);
    }
    
    /**
     * Determine the size of the HTTP request and response using the
     * underlying HttpEngine through the Java Reflection API. Failures are
     * logged in debug mode and otherwise ignored.
     */
    @SuppressWarnings("rawtypes")
    void measureTransferSizes() {
        /*
         * Already measured by a previous callback.
         */
        if (sentBytes >= 0 && receivedBytes > 0) {
            // Measurement is skipped only once a received size above zero is known. With no
            // received bytes yet, a later callback measures again.
            return;
        }
        
        /*
         * Walk the object structure using Java Reflection as follows.
         *
         * Request size:
         * HttpURLConnection-->httpEngine-->networkRequest-->headers
         *
         * Response size:
         * HttpURLConnection-->httpEngine-->userResponse-->networkResponse-->headers
         */
        try {
            
            boolean isHttpsConn = (connection instanceof HttpsURLConnection);
            
            // There are three layouts. Before API 15 header key tables are used, API 15 to 20 use
            // an HttpEngine with requestHeaders/responseHeaders, and from API 21 the engine holds
            // Request and Response objects.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                measureKeyTableSizes(isHttpsConn);
                return;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                measureLegacyEngine(isHttpsConn);
                return;
            }
            
            HttpURLConnection httpURLConnectionImpl = connection;
            
            // HTTPS connections keep the implementation in a "delegate" field. If that field does
            // not hold an HttpURLConnection, the outer connection is walked as it is.
            if (isHttpsConn) {
                Field fieldHttpURLConnectionImpl = connection.getClass()
                    .getDeclaredField("delegate");
                fieldHttpURLConnectionImpl.setAccessible(true);
                Object connObject = fieldHttpURLConnectionImpl.get(connection);
                if (connObject instanceof HttpURLConnection) {
                    httpURLConnectionImpl =(HttpURLConnection) connObject;
                }
            }
            
            // get HttpEngine
            Field fieldHttpEngine = httpURLConnectionImpl.getClass().getDeclaredField("httpEngine");
            fieldHttpEngine.setAccessible(true);
            Object objHttpEngine = fieldHttpEngine.get(httpURLConnectionImpl);
            
            // get networkRequest
            Field fieldRequest = objHttpEngine.getClass().getDeclaredField("networkRequest");
            fieldRequest.setAccessible(true);
            Object objRequest = fieldRequest.get(objHttpEngine);
            
            // get userResponse
            Field fieldUserResponse = objHttpEngine.getClass().getDeclaredField("userResponse");
            fieldUserResponse.setAccessible(true);
            // A null userResponse makes the next getClass() throw. The catch below then ends
            // measurement before either counter is assigned.
            Object objUserResponse = fieldUserResponse.get(objHttpEngine);
            
            // get networkResponse
            Field fieldResponse = objUserResponse.getClass().getDeclaredField("networkResponse");
            fieldResponse.setAccessible(true);
            Object objResponse = fieldResponse.get(objUserResponse);
            
            // Measure the request size for this leg.
            sentBytes = requestSize(objRequest);
            
            // Measure the response size for this leg.
            receivedBytes = responseSize(objResponse);
            
            /*
             * See if any intermediate responses were received as a result of
             * redirections. The sizes need to be accounted for each of
             * the legs.
             */
            Method method = objHttpEngine.getClass().getDeclaredMethod("networkRequest",
                                                                       Class.forName("com.android.okhttp.Request"));
            method.setAccessible(true);
            Field fieldPriorResponse = objHttpEngine.getClass().getDeclaredField("priorResponse");
            fieldPriorResponse.setAccessible(true);
            Object priorResponse = fieldPriorResponse.get(objHttpEngine);
            
            if (priorResponse != null) {
                // The field handles are looked up once, on the first prior response's class, and
                // reused for each older response in the chain.
                fieldPriorResponse = priorResponse.getClass().getDeclaredField("priorResponse");
                fieldPriorResponse.setAccessible(true);
                fieldRequest = priorResponse.getClass().getDeclaredField("request");
                fieldRequest.setAccessible(true);
                
                // Walks from the newest redirect back to the first, adding one request and one
                // response per step.
                while (priorResponse != null) {
                    // Get the prior request.
                    objRequest = fieldRequest.get(priorResponse);
                    
                    // Account for the prior request.
                    sentBytes += requestSize(method.invoke(objHttpEngine, objRequest));
                    
                    // Account for the prior response.
                    receivedBytes += responseSize(priorResponse);
                    
                    /*
                     * Continue with the response preceding this one, if any.
                     */
                    priorResponse = fieldPriorResponse.get(priorResponse);
                }
            }
            
        } catch (Exception e) {
            // Any reflection or parse failure ends measurement here. Counters assigned before the
            // failure keep their values, so the total may cover only some legs.
            if (Constants.DEBUG) {
                Utility.zlogE(LOG_TAG, e.getMessage(), e);
            }
        }
    }
    
    /**
     * @param method the HTTP request method.
     * @return the estimated size of the HTTP request line, without the trailing CRLF.
     */
    private static int requestLineLength(String method) {
        if (Constants.crashReportingEnabled && Constants.DEBUG) {
            return 100;
        }
        // The request line holds the method, a space, the request URI, a space
        // and the HTTP version. A fixed allowance is used for the version; the
        // URI's length and the CRLF are added by the callers.

        return method.length() + 1 + 9;
    }
    
    /**
     * @param objRequest the object containing request headers
     * @return the request size
     * @throws Exception
     */
    private static long requestSize(Object objRequest) throws Exception {
        if (Constants.crashReportingEnabled && Constants.DEBUG) {
            return 100;
        }
        Field fieldMethod = objRequest.getClass().getDeclaredField("method");
        fieldMethod.setAccessible(true);
        Object objMethod = fieldMethod.get(objRequest);
        Field fieldUrl = objRequest.getClass().getDeclaredField("url");
        fieldUrl.setAccessible(true);
        // Measure the size of the request line.
        int requestLineLength = requestLineLength(objMethod.toString()) + new URL(fieldUrl.get(objRequest).toString()).getFile().length();
        Field fieldReqHeaders = objRequest.getClass().getDeclaredField("headers");
        fieldReqHeaders.setAccessible(true);
        Object objReqHeaders = fieldReqHeaders.get(objRequest);
        String reqHeaderStr = objReqHeaders.toString();
        // Relies on the headers object's toString() yielding one "Name: value" per line. A
        // trailing empty line is dropped by split.
        String[] reqHeaders = reqHeaderStr.split("\n");
        
        // Measure the size of the request headers.
        int reqHeadersLength = 2;
        long reqContentLength = 0;
        for (String reqHeader : reqHeaders) {
            // Adds 2 per line for its CRLF. The initial 2 is the blank line that ends the header
            // block.
            reqHeadersLength += reqHeader.length() + 2;

            if (reqHeader.startsWith("Content-Length")) {
                // Skips "Content-Length" plus ": " to reach the value, so "Content-Length: 512"
                // adds 512. The match is case-sensitive, and a non-numeric value throws, ending
                // the whole measurement.
                reqContentLength = Long.parseLong(reqHeader.substring("Content-Length".length() + 2,
                        reqHeader.length()).trim());
            }
        }
        
        // Request line with its CRLF, the headers and the body length.
        return requestLineLength + 2 + reqHeadersLength + reqContentLength;
    }
    
    /**
     * @param objResponse the object containing response headers
     * @return the response size
     * @throws Exception
     */
    private static long responseSize(Object objResponse) throws Exception {
        if (Constants.crashReportingEnabled && Constants.DEBUG) {
            return 100;
        }
        /*
         * Account for the size of the status line, e.g.
         *
         * HTTP/1.1 200 OK
         *
         * i.e. protocol, code and message separated by spaces. The trailing
         * CRLF is added below.
         */
        int statusLineLength  = 0;

        // Before API 23 the whole status-line string is read. From API 23 it is rebuilt from
        // protocol, code and message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        Field fieldStatusLine = objResponse.getClass().getDeclaredField("statusLine");
        fieldStatusLine.setAccessible(true);
        Object objStatusLine = fieldStatusLine.get(objResponse);
        Field fieldInnerStatusLine = objStatusLine.getClass().getDeclaredField("statusLine");
        fieldInnerStatusLine.setAccessible(true);
            statusLineLength = fieldInnerStatusLine.get(objStatusLine).toString().length();
        } else {
            Field fieldProtcol = objResponse.getClass().getDeclaredField("protocol");
            fieldProtcol.setAccessible(true);
            Object objProtocol = fieldProtcol.get(objResponse);

            Field fieldCode = objResponse.getClass().getDeclaredField("code");
            fieldCode.setAccessible(true);
            Object objCode = fieldCode.get(objResponse);

            Field fieldMessage = objResponse.getClass().getDeclaredField("message");
            fieldMessage.setAccessible(true);
            Object objMessage = fieldMessage.get(objResponse);

            // The three parts are joined by two single spaces. A code of 200 contributes 3.
            statusLineLength = objProtocol.toString().length() + 1 + objCode.toString().length() + 1 +
                    objMessage.toString().length();
        }
        
        Field fieldHeaders = objResponse.getClass().getDeclaredField("headers");
        fieldHeaders.setAccessible(true);
        Object objHeaders = fieldHeaders.get(objResponse);
        String headerStr = objHeaders.toString();
        String[] headers = headerStr.split("\n");
        
        /*
         * Account for the size of the headers. Account for the one CR and one LF sequence, i.e. 2 bytes.
         */
        int respHeadersLength = 2;
        long contentLength = 0;
        for (String header : headers) {
            // Headers prefixed with X-Android (for example X-Android-Response-Source) were not
            // sent by the web server but added by the Android network stack, so they do not count.

            if (!header.startsWith("X-Android")) {
                respHeadersLength += header.length() + 2;

                if (header.startsWith("Content-Length")) {
                    contentLength = Long.parseLong(header.substring("Content-Length".length() + 2,
                            header.length()).trim());
                }
            }
        }
        
        // Status line with its CRLF, the headers and the body length.
        return statusLineLength + 2 + respHeadersLength + contentLength;
    }
    
    /**
     * Class that will hold the sizes and value information about various HTTP headers.
     */
    private static class EngineSizeData {

        /**
         * The length of the first line (request line or status line) with its CRLF plus
         * the size of the header block.
         */
        long     firstLineSize    = 0;

        /**
         * The values of the requested headers, null where a header is absent.
         */
        String[] headerValues     = null;

        /**
         * The list of names and values in the HTTP response or request.
         */
        List<String> namesAndValues = null;
    }
    
    /**
     * Measures the request and response sizes through the internal HttpEngine used
     * on API levels 15 to 20.
     *
     * @param useDelegate whether the connection keeps its implementation in a delegate field
     */
    private void measureLegacyEngine(boolean useDelegate) throws Exception {
        if (Constants.crashReportingEnabled && Constants.DEBUG) {
            return;
        }
        // Get the actual class and superclass for the object.
        Object httpURLConnectionImpl = connection;
        // Tracks the class that declares httpEngine, which need not be the runtime class.
        Class clazzConn = httpURLConnectionImpl.getClass();

        // In case the connection has been wrapped by a Delegate class, use the superclass.
        if (useDelegate) {
            Field fieldHttpURLConnectionImpl = httpURLConnectionImpl.getClass().getDeclaredField(
                    "delegate");
            fieldHttpURLConnectionImpl.setAccessible(true);
            httpURLConnectionImpl = fieldHttpURLConnectionImpl.get(httpURLConnectionImpl);
            // For HTTPS, the unwrapped delegate's superclass declares httpEngine, and the field is
            // read from the delegate object.
            clazzConn = httpURLConnectionImpl.getClass().getSuperclass();
        }

        /*
         * Get the HttpEngine.
         */
        Field fieldHttpEngine = clazzConn.getDeclaredField("httpEngine");
        fieldHttpEngine.setAccessible(true);
        Object objHttpEngine = fieldHttpEngine.get(httpURLConnectionImpl);

        // For HTTPS the fields are declared in the superclass of the engine.
        Class clazzEngine = objHttpEngine.getClass();
        if (useDelegate) {
            clazzEngine = clazzEngine.getSuperclass();
        }

        Field fieldRequestHeaders = clazzEngine.getDeclaredField("requestHeaders");
        fieldRequestHeaders.setAccessible(true);
        Object objRequest = fieldRequestHeaders.get(objHttpEngine);
        Field fieldResponseHeaders = clazzEngine.getDeclaredField("responseHeaders");
        fieldResponseHeaders.setAccessible(true);
        Object objResponse = fieldResponseHeaders.get(objHttpEngine);

        // Measure the size of the request headers.
        EngineSizeData requestData;
        // Before API 19 the request's first line is stored in a field named statusLine; from API
        // 19 it is named requestLine.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            requestData = parseMessage(objRequest, "statusLine", "Content-Length");
        } else {
            requestData = parseMessage(objRequest, "requestLine", "Content-Length");
        }

        // Account for the request, including the body length if known.
        if (requestData.headerValues[0] != null) {
            sentBytes = requestData.firstLineSize + Long.parseLong(requestData.headerValues[0]);
        } else {
            sentBytes = requestData.firstLineSize;
        }

        // Measure the size of the response headers.
        EngineSizeData responseData = parseMessage(objResponse, "statusLine", "Content-Length");

        // Account for the response, including the body length if known.
        if (responseData.headerValues[0] != null) {
            receivedBytes = responseData.firstLineSize + Long.parseLong(responseData.headerValues[0]);
        } else {
            receivedBytes = responseData.firstLineSize;
        }

        // Only the presence of Content-Length, Content-Encoding and Transfer-Encoding is passed,
        // not their values.
        addGzipOverhead(clazzEngine, objHttpEngine, responseData.headerValues[0] != null,
                findHeaderValue(responseData.namesAndValues, "Content-Encoding") != null,
                findHeaderValue(responseData.namesAndValues, "Transfer-Encoding") != null);
    }

    /**
     * The HTTP engine uses a transparent GZIP input stream when transparently
     * decompressing responses. This extra overhead is accounted for here.
     */
    private void addGzipOverhead(Class clazzObject, Object object,
                                 boolean hasContentLength, boolean hasContentEncoding,
                                 boolean isChunkedBody) throws Exception {
        /*
         * Nothing to add if both the Content-Length and the Content-Encoding headers are present.
         */
        if (!hasContentLength || !hasContentEncoding) {
            Field fieldTransparentGzip = clazzObject.getDeclaredField("transparentGzip");
            fieldTransparentGzip.setAccessible(true);
            // A null field value throws on unboxing, ending measurement.
            Boolean transparentGzip = (Boolean) fieldTransparentGzip.get(object);
            if (transparentGzip) {
                Field fieldResponseBodyIn = clazzObject.getDeclaredField("responseBodyIn");
                fieldResponseBodyIn.setAccessible(true);
                Object objResponseBodyIn = fieldResponseBodyIn.get(object);

                // Only a GZIPInputStream body gets the adjustment. Other stream types add nothing.
                if (objResponseBodyIn instanceof GZIPInputStream) {
                    /*
                     * If there is no Content-Length header and the body is not chunked, account for the
                     * 10-byte gzip header and the remaining bytes of the underlying stream.
                     */
                    if (!hasContentLength && !isChunkedBody) {
                        receivedBytes += 10L;

                        // Read the remaining byte count of the stream wrapped by the GZIPInputStream.
                        Field fieldIn = FilterInputStream.class.getDeclaredField("in");
                        fieldIn.setAccessible(true);
                        objResponseBodyIn = fieldIn.get(objResponseBodyIn);

                        Field fieldBytesRemaining = objResponseBodyIn.getClass().getDeclaredField(
                                "bytesRemaining");
                        fieldBytesRemaining.setAccessible(true);
                        Integer bytesRemaining = (Integer) fieldBytesRemaining.get(objResponseBodyIn);
                        // The third term is the number of decimal digits. Example: 300 remaining
                        // gives 300 + 16 + 3 + 2 = 321.
                        receivedBytes += bytesRemaining.intValue() + 16 + bytesRemaining.toString().length() + 2;
                    }

                    /*
                     * If there is no Content-Encoding: header, overhead of 24 bytes for the following would be included in the measurement:
                     * Content-Encoding: gzip\r\n
                     */
                    if (!hasContentEncoding) {
                        receivedBytes += 24L;
                    }
                }
            }
        }
    }

    /**
     * Get an instance of EngineSizeData given an object that holds names and values.
     *
     * @param objMessage the object that holds the names and values
     * @param firstLineFieldName the name of the field that holds the first line
     * @param headerNames one or more names in the names and values list to search for
     * @return a new instance
     * @throws Exception
     */
    private static EngineSizeData parseMessage(Object objMessage, String firstLineFieldName,
                                               String... headerNames) throws Exception {
        Field fieldHeaders = objMessage.getClass().getDeclaredField("headers");
        fieldHeaders.setAccessible(true);
        Object objHeaders = fieldHeaders.get(objMessage);

        // The first-line field belongs to the headers object, not to the message itself.
        Field fieldFirstLine = objHeaders.getClass().getDeclaredField(firstLineFieldName);
        fieldFirstLine.setAccessible(true);
        // The length of the first line, without its CRLF.
        int firstLineLength = fieldFirstLine.get(objHeaders).toString().length();

        Field fieldNamesAndValues = objHeaders.getClass().getDeclaredField("namesAndValues");
        fieldNamesAndValues.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<String> namesAndValues = (List<String>) fieldNamesAndValues.get(objHeaders);

        // Account for the size of the headers. Account for the one CR and one LF sequence, i.e. 2 bytes.
        int respHeadersLength = 2;
        // namesAndValues is a flat list alternating name and value. The step of 2 assumes an even
        // size.
        for (int i = 0; i < namesAndValues.size(); i += 2) {
            /*
             * Headers prefixed with X-Android are added by the Android stack and were not
             * transferred, so they are ignored.
             */
            if (!namesAndValues.get(i).startsWith("X-Android")) {
                // Each header counts name + ": " + value + CRLF. Example: "Host" and "a.com" give
                // 4 + 2 + 5 + 2 = 13.
                respHeadersLength += namesAndValues.get(i).length() + 2 +
                        namesAndValues.get(i+1).length() + 2;
            }
        }

        EngineSizeData retData = new EngineSizeData();
        retData.namesAndValues = namesAndValues;
        // One slot per requested name, in the same order. A slot is null when that header is
        // absent.
        retData.headerValues = new String[headerNames.length];
        for (int i = 0; i < headerNames.length; i++) {
            retData.headerValues[i] = findHeaderValue(namesAndValues, headerNames[i]);
        }

        // The first line with its CRLF plus the headers.
        retData.firstLineSize = firstLineLength + 2 + respHeadersLength;
        return retData;
    }

    /**
     * Given a list of names and values find the value indicated by headerName.
     *
     * @param namesAndValues the header list.
     * @param headerName the header to locate.
     * @return the header value or null.
     */
    private static String findHeaderValue(List<String> namesAndValues, String headerName) {
        for (int i = 0; i < namesAndValues.size(); i += 2) {
            // The name match ignores case, and the first occurrence wins. Later repeats of a
            // header are not returned.
            if (headerName.equalsIgnoreCase(namesAndValues.get(i))) {
                return namesAndValues.get(i+1);
            }
        }
        return null;
    }
    
    /**
     * Measures the request and response sizes through the header key tables used
     * before API level 15.
     */
    @SuppressWarnings("rawtypes")
    private void measureKeyTableSizes(boolean isHttpsConn) throws Exception {
        if (Constants.crashReportingEnabled && Constants.DEBUG) {
            return;
        }
        Object httpURLConnectionImpl = connection;
        
        Class clazzConn = httpURLConnectionImpl.getClass();
        
        // Before API 15, HTTPS connections hold the implementation in "httpsEngine". Its
        // superclass declares the header fields.
        if (isHttpsConn) {
            Field fieldEngine = httpURLConnectionImpl.getClass().getDeclaredField("httpsEngine");
            fieldEngine.setAccessible(true);
            httpURLConnectionImpl = fieldEngine.get(httpURLConnectionImpl);
            clazzConn = httpURLConnectionImpl.getClass().getSuperclass();
        }
        
        // Get the request. The field names differ before API level 10.
        String requestFieldName = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 ? "reqHeader" : "requestHeader";
        Field fieldRequestHeaders = clazzConn.getDeclaredField(requestFieldName);
        fieldRequestHeaders.setAccessible(true);
        Object objRequest = fieldRequestHeaders.get(httpURLConnectionImpl);
        
        // Get the response.
        String responseFieldName = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 ? "resHeader" : "responseHeader";
        Field fieldResponseHeaders = clazzConn.getDeclaredField(responseFieldName);
        fieldResponseHeaders.setAccessible(true);
        Object objResponse = fieldResponseHeaders.get(httpURLConnectionImpl);
        
        /*
         * A request is in the following format.
         *
         * Request-Line   = Method SP Request-URI SP HTTP-Version CRLF
         *
         *
         * A response is in the following format.
         *
         * Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
         */
        
        Field fieldFirstLine = objRequest.getClass().getDeclaredField("statusLine");
        fieldFirstLine.setAccessible(true);
        
        // Number of bytes sent is equal to the request line and headers.
        int firstLineLength;
        // Up to API 8 the request line is estimated from the method and URL instead of being read.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            firstLineLength = requestLineLength(connection.getRequestMethod()) + connection.getURL().getFile().length();
        } else {
            firstLineLength = fieldFirstLine.get(objRequest).toString().length();
        }
        Field fieldKeyTable = objRequest.getClass().getDeclaredField("keyTable");
        fieldKeyTable.setAccessible(true);
        Map keyTableReq = (Map) fieldKeyTable.get(objRequest);
        // Account for headers in the request.
        sentBytes = firstLineLength + 2 + countKeyTableBytes(keyTableReq);
        // Include content-length if it is present.
        LinkedList contentLengthValue = (LinkedList) keyTableReq.get("Content-Length");
        if (contentLengthValue != null) {
            sentBytes += Long.parseLong((String) contentLengthValue.get(0));
        }
        Map keyTableResp = (Map) fieldKeyTable.get(objResponse);
        // Account for headers in the response.
        receivedBytes = fieldFirstLine.get(objResponse).toString().length() + 2
                + countKeyTableBytes(keyTableResp);
        // Include content-length if it is present.
        // The content length key is different in different platforms
        contentLengthValue = (LinkedList) keyTableResp.get(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ?
                "Content-Length".toLowerCase() : "Content-Length");
        if (contentLengthValue != null) {
            receivedBytes += Long.parseLong((String) contentLengthValue.get(0));
        }
        
        // The gzip adjustment is applied on API 10 only.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
            /*
             * Account for transparent gzip decompression.
             */
            addGzipOverhead(clazzConn, httpURLConnectionImpl, (contentLengthValue != null),
                            keyTableResp.containsKey(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ?
                                                             "Content-Encoding".toLowerCase() : "Content-Encoding"),
                            keyTableResp.containsKey(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ?
                                                             "Transfer-Encoding".toLowerCase() : "Transfer-Encoding"));
        }
    }

    /**
     * Given the map of request or response headers, determine the number of
     * bytes each header counts for.
     *
     * @param keyTable HTTP headers represented as a linked list.
     * @return the size
     * @throws Exception
     */
    private static long countKeyTableBytes(Map<String, LinkedList<String>> keyTable) throws Exception {
        if (Constants.crashReportingEnabled && Constants.DEBUG) {
            return 100;
        }
        // Account for the size of the headers. Account for the one CR and one LF sequence, i.e. 2 bytes.
        int respHeadersLength = 2;
        
        for (Map.Entry<String, LinkedList<String>> entry : keyTable.entrySet()) {
            respHeadersLength += entry.getKey().length() + 2 + entry.getValue().get(0).length() + 2;
        }
        return respHeadersLength;
    }
    
}
