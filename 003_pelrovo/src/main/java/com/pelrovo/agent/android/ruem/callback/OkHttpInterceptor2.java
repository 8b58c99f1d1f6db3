/*
 * Intercepts each OkHttp 2 call to track it. Before the call, it creates tracking state in
 * WebRequestInterceptor.pendingRequests and tags the outgoing request with a request-tag header.
 * After the call, it records the status, message, byte counts and headers. Every phase goes
 * through processRequestState, which looks up the shared pending map by Request object, so all
 * phases of one call must carry the same instance. When a call is finished, its state is removed
 * from the map and completed, while the header helpers turn headers into JSON and derive sent and
 * received byte estimates.
 */
package com.pelrovo.agent.android.ruem.callback;

import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.CallbackPhase;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.NetworkOperation;
import com.pelrovo.agent.android.ruem.util.AgentUtils;
import com.pelrovo.agent.android.ruem.util.TransactionGuidFactory;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * 使用OkHttp2 （com.squareup.okhttp） <p/>
 * 以Interceptor的方式实现请求的拦截、设置Tag、记录请求各阶段的状态
 */
public class OkHttpInterceptor2 implements com.squareup.okhttp.Interceptor {

    private static final String LOGTAG = Constants.LOG_PREFIX + OkHttpInterceptor2.class.getSimpleName();

    public OkHttpInterceptor2() {
    }

    @Override
    public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
        Utility.zlogE(LOGTAG, "ProbeIntercept ok2 intercept : " + !AgentCore.started.get());
        Request request = chain.request();
        // Extra identification headers are added only when the agent's started flag is false;
        // build() yields a new Request, and that copy becomes the map key for the rest of this
        // call.
        if (!AgentCore.started.get()) {
            request = request.newBuilder().addHeader("X-BlueWare-ID",
                TransactionGuidFactory.encodeTransactionGuid(AgentUtils.getAgentToken()))
                .addHeader("X-BlueWare-Transaction",
                    AgentUtils.buildBlueWareTransaction(request.url().getHost())).build();
        }

        Response processedResponse = null;

        try {
            // The state keeps the untagged request, so every later phase looks up the map under
            // the same key that PRE_EXEC registered.
            OkHttpRequestState okRequestStateParams = new OkHttpRequestState(request, NetworkOperation.execute, CallbackPhase.PRE_EXEC, 0);
            // PRE_EXEC is the only phase that may create the tracking state, so this must run
            // before tagRequest; otherwise the map lookup finds nothing and the request is sent
            // untagged.
            processRequestState(okRequestStateParams);
            request = WebRequestInterceptor.INSTANCE.tagRequest(request, WebRequestInterceptor.pendingRequests.get(request));

            try {
                Response response = chain.proceed(request);
                processedResponse = normalizeSetCookie(response);
                // This flag is set only on the success path and before the final event is
                // recorded.
                okRequestStateParams.canFinalize = true;
                recordResponse(okRequestStateParams, processedResponse, processedResponse.code(), processedResponse.message(), CallbackPhase.POST_EXEC_OK);
            } catch (IOException e) {
                // A failure is recorded with status 0 and the exception message, then rethrown so
                // the caller still sees the IOException; the outer handler rethrows it unchanged.
                recordResponse(okRequestStateParams, null, 0, e.getMessage(), CallbackPhase.POST_EXEC_ERR);
                throw e;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            if (processedResponse == null) {
                processedResponse = chain.proceed(request);
            }
        }

        return processedResponse;
    }

    /**
     * Merges all Set-Cookie values into one header separated by "&&", e.g. "a=1" and "b=2" become
     * "a=1&&b=2". It leaves the response untouched when the started flag is true or no cookie
     * header exists, because an empty list leaves the builder empty.
     */
    private Response normalizeSetCookie(Response originalResponse) {
        if (AgentCore.started.get()) {
            return originalResponse;
        }
        List<String> cookieHeaders = originalResponse.headers("Set-Cookie");
        if (cookieHeaders != null) {

            StringBuilder sb = new StringBuilder();
            for (String cookieHeader : cookieHeaders) {
                sb.append(cookieHeader).append("&&");
            }
            String unProcessedCookieHeader = sb.toString();
            if (TextUtils.isEmpty(unProcessedCookieHeader)) return originalResponse;

            // Drops the separator that the loop appended after the last value.
            String processedCookieHeader = unProcessedCookieHeader.substring(0, unProcessedCookieHeader.length() - "&&".length());
            return originalResponse.newBuilder().removeHeader("Set-Cookie").addHeader("Set-Cookie", processedCookieHeader).build();
        }
        return originalResponse;
    }

    /**
     * Updates the request state to include response
     * information such as status code and bytes received, then processes it.
     *
     * @param param        the response attributes
     * @param response     the http response
     * @param respCode     the response code
     * @param respMsg      the response message
     * @param state        the callback phase of the request
     */
    public static void recordResponse(BaseRequestState param, Response response, int respCode, String respMsg, CallbackPhase state) {
        if (param == null) {
            return;
        }
        if (response != null) {
            // Received bytes are computed only when a response exists, so the error path keeps the
            // earlier value.
            param.receivedBytes = computeContentLength(param, response);
        }
        param.statusCode = respCode;
        param.reason = respMsg;
        param.phase = state;

        // param must be an OkHttpRequestState for this cast to succeed.
        processRequestState((OkHttpRequestState) param);
    }

    /**
     * 记录Request各个阶段的状态，请求结束时完成对应的web request state.
     *
     * @param param the attribute object
     */
    public static void processRequestState(OkHttpRequestState param) {
        if (param.request == null) {
            return;
        }

        // With collection disabled, no state is created or updated, so the call passes through
        // untracked.
        if (!AgentCore.isHttpCollectEnabled()) {
            return;
        }

        if (Constants.DEBUG) {
            Utility.zlogD(LOGTAG, String.format(Locale.getDefault(), "%s of %s of %s to %s (%d)", param.phase, param.operation, param.request.getClass()
                    .getName(), param.getDescription(), param.request.hashCode()));
        }

        WebRequestCallback webReqState = WebRequestInterceptor.pendingRequests.get(param.request);

        // Only a PRE_EXEC event may create state; any other event for a request with no registered
        // state is dropped by the check below.
        if (webReqState == null && CallbackPhase.PRE_EXEC == param.phase) {
            /*
             * request execution is beginning, but the request state object is
			 * not yet available for it. must create it etc.
			 */
            webReqState = WebRequestInterceptor.INSTANCE.createWebRequestState(param.request, param, true);

        }

        if (webReqState == null) {
            return;
        }

        webReqState.onRequestEvent(param);

        if (webReqState.reqFinished) {
            // Only tagRequest's side effect of setting the state's tag is wanted here; the request
            // it returns is not used.
            if (webReqState.webRequestTag == null && param.request.header(PelroVoAgent.getRequestTagHeader()) == null) {
                WebRequestInterceptor.INSTANCE.tagRequest(param.request, webReqState);
            }

            if (WebRequestHooks.showFullWebRequestUrl) {
                URL url = param.getUrl();
                if (url != null) {
                    // With the full-URL option on, the whole URL string replaces the request name.
                    webReqState.requestName = url.toString();
                }
            }

            // Collections.synchronizedMap locks on the map itself, so this block shares the lock
            // used by the map's own methods and by WebRequestInterceptor's puts.
            synchronized (WebRequestInterceptor.pendingRequests) {
                // The state is removed before finishRequest, so any later event for this request
                // finds no state and is dropped.
                WebRequestInterceptor.pendingRequests.remove(param.request);
            }

            webReqState.finishRequest(param);
        }

    }

    /**
     * Tries three sources in order: the body's declared length, then the Content-Length header,
     * then an estimate of 2 plus the response-headers JSON length. For example, headers {"A":"b"}
     * (9 characters) give 11. As a side effect, it stores that headers JSON on params; -1 means
     * unknown.
     */
    private static long computeContentLength(BaseRequestState params, Response response) {
        long cntLength = -1;

        if (response != null) {
            params.responseJson = collectResponseHeaders(response);

            try {
                if (response.body() != null) {
                    cntLength = response.body().contentLength();
                }
            } catch (IOException e) {
                Utility.zlogD(LOGTAG, "Failed to read content length: " + e.toString());
            }

            if (cntLength < 0) {
                String tempStr = response.header("Content-Length");
                if (tempStr != null && tempStr.length() > 0) {
                    try {
                        cntLength = Long.parseLong(tempStr);
                    } catch (NumberFormatException e) {
                        // A non-numeric header is logged and ignored, leaving -1 so the estimate
                        // below applies.
                        Utility.zlogD(LOGTAG, "Failed to parse content length: " + e.toString());
                    }
                }
            }

            if (cntLength < 0) {
                cntLength = 2 + params.responseJson.toString().length();
            }
        }

        return cntLength;
    }


    public static JSONObject collectHttpRequestHeader(final BaseRequestState webReqStateParams) {

        OkHttpRequestState parms = (OkHttpRequestState) webReqStateParams;

        final JSONObject json = new JSONObject();

        try {

            Headers headers = parms.request.headers();
            final Set<String> nameSet = headers.names();
            for (final String headerName : nameSet) {

                if ("X-BlueWare-ID".equals(headerName) || "X-BlueWare-Transaction".equals(headerName) || "X-BlueWare-Transaction-Orgion".equals(headerName)) {
                    continue;
                }
                // request.header returns one value per name, so each header name appears once in
                // the JSON.
                json.put(headerName, parms.request.header(headerName));

            }

            parms.sentBytes = parms.getDescription().length() + 2 + json.toString().length();

        } catch (Exception ex) {
            Utility.zlogD(LOGTAG, "collect okhttp2 RequestHeader failed...");
        }

        return json;

    }


    /**
     * Iterates headers by index, so a repeated name reaches JSONObject.put more than once and the
     * later value replaces the earlier one.
     */
    private static JSONObject collectResponseHeaders(Response response) {
        final JSONObject json = new JSONObject();

        try {

            Headers headers = response.headers();
            final int size = headers.size();
            for (int index = 0; index < size; index++) {
                final String name = headers.name(index);
                final String value = headers.value(index);
                json.put(name, value);
            }

        } catch (Exception ex) {
            Utility.zlogD(LOGTAG, "collect okhttp2 ResponseHeader failed...");
        }
        return json;
    }

}
