/*
 * Instruments okhttp3 and Retrofit 2 calls for the agent. newInstance patches a built OkHttpClient
 * so the agent's OkHttpInterceptor ends its interceptors list. The execute and enqueue wrappers
 * and the ENTER hooks fill an OkHttp3RequestState with operation, phase, status code and reason
 * and hand it to updateRequest. That method keeps one WebRequestCallback per request object in
 * OkHttpInterceptor.webRequestStates: it creates the entry on PRE_EXEC, forwards later events, and
 * on completion tags and names the request, removes the entry and finishes it. Response headers
 * and sizes are collected along the way.
 */
package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OkCallback {
    private static final String LOGTAG = AgentConstants.AGENT_TAG + OkCallback.class.getSimpleName();

    /**
     * Reflective handle on the client's interceptors field, looked up once and reused; it is reset
     * to null when the lookup fails, so the next newInstance call tries again.
     */
    private static Field clientInterceptorMember = null;
    /**
     * Weak-keyed, synchronized map holding a client only while its interceptor list is being
     * replaced; the finally block removes it, so a later newInstance call on the same client
     * patches it once more.
     */
    private static Map<OkHttpClient, Boolean>
            okHttpClients = Collections.synchronizedMap(new WeakHashMap<OkHttpClient, Boolean>());

    /***********************************************************************************************************
     *
     * Replaces OkHttpClient.Builder.build(); the client's interceptors list is replaced
     * by an unmodifiable copy that ends with the agent's interceptor.
     */
    public static OkHttpClient newInstance(OkHttpClient.Builder okHttpBuilder) {
        OkHttpClient okHttpClient = okHttpBuilder.build();

        if (clientInterceptorMember == null) {
            try {
                final Class<?> clientClass = okHttpClient.getClass();

                clientInterceptorMember = clientClass.getDeclaredField("interceptors");
                clientInterceptorMember.setAccessible(true);
            } catch (Exception e) {
                // A failed lookup leaves the handle null for a retry and returns the client as
                // built, without the agent interceptor.
                clientInterceptorMember = null;
                Utility.zlogE(LOGTAG, e.getMessage());
                return okHttpClient;
            }
        }

        Boolean interceptorAdded = okHttpClients.get(okHttpClient);

        if (interceptorAdded == null || !interceptorAdded) {
            okHttpClients.put(okHttpClient, true);

            try {
                //get original list
                List<Interceptor> interceptorList = (List<Interceptor>) clientInterceptorMember.get(okHttpClient);

                if (interceptorList != null) {
                    // The field's list is copied and a new list written back rather than edited in
                    // place. Removing the interceptor before appending keeps one occurrence at the
                    // end: [A, I] becomes [A] and then [A, I], and [A] becomes [A, I].
                    List<Interceptor> interceptorListCopy = new ArrayList<Interceptor>(interceptorList);

                    interceptorListCopy.remove(OkHttpInterceptor.INSTANCE);
                    interceptorListCopy.add(OkHttpInterceptor.INSTANCE);
                    //put an unmodifiable list back into the client
                    clientInterceptorMember.set(okHttpClient, Collections.unmodifiableList(interceptorListCopy));
                }
            } catch (Exception e) {
                Utility.zlogE(LOGTAG, e.getMessage(), e);
            } finally {
                // Runs whether or not the patch succeeded, so this call never leaves the client in
                // the map.
                okHttpClients.remove(okHttpClient);
            }
        }

        return okHttpClient;
    }

    /***********************************************************************************************************
     *
     * Call to retrofit2 retrofit2.Call.execute()
     *
     * @see retrofit2.Call#execute()
     */
    public static Response execute(Call retrofitCall) throws Exception {
        // A null call is ignored and null returned, without recording anything.
        if (retrofitCall == null) {
            return null;
        }

        // The state starts in PRE_EXEC with the call's request; updateRequest then registers a new
        // WebRequestCallback for that request when collection is enabled.
        OkHttp3RequestState param = new OkHttp3RequestState(retrofitCall.request(),
                AgentConstants.NetworkOperation.execute, AgentConstants.CallbackPhase.PRE_EXEC, 0);

        try {
            updateRequest(param);

            Response response = retrofitCall.execute();

            // The state is marked finalizable only after execute() has returned a response, and
            // before the POST_EXEC_OK update.
            param.canFinalize = true;

            updateRequestRetrofit(param, response, response.code(), response.message(),
                    AgentConstants.CallbackPhase.POST_EXEC_OK);

            return response;
        } catch (Exception e) {
            // Any exception, including one from updateRequest, is recorded as POST_EXEC_ERR with
            // status 0 and its message, then rethrown unchanged.
            updateRequestRetrofit(param, null, 0, e.getMessage(),
                    AgentConstants.CallbackPhase.POST_EXEC_ERR);
            throw e;
        }
    }

    /***********************************************************************************************************
     *
     * Call to retrofit2 retrofit2.Call.enqueue(Callback<T> callback)
     *
     * @see retrofit2.Call#enqueue(retrofit2.Callback)
     */
    public static void enqueue(Call retrofitCall, final retrofit2.Callback callback) {
        if (retrofitCall == null) {
            return;
        }
        // Only the PRE_EXEC event is recorded here; the result arrives later through
        // onResponse_ENTER or onFailure_ENTER, which look the state up in
        // OkHttpInterceptor.webRequestStates by the same request object.
        final OkHttp3RequestState param = new OkHttp3RequestState(retrofitCall.request(),
                AgentConstants.NetworkOperation.enqueue, AgentConstants.CallbackPhase.PRE_EXEC, 0);

        updateRequest(param);

        // Only an exception thrown synchronously by enqueue is recorded here, as POST_EXEC_ERR
        // with the exception's toString() as reason, before it is rethrown.
        try {
            retrofitCall.enqueue(callback);
        } catch (RuntimeException e) {
            updateRequestRetrofit(param, null, 0, e.toString(),
                    AgentConstants.CallbackPhase.POST_EXEC_ERR);
            throw e;
        }
    }

    /***********************************************************************************************************
     *
     * install debug point
     *
     * @see retrofit2.Callback#onResponse(Call, Response)
     */
    public static void onResponse_ENTER(Call retrofitCall, Response retrofitResponse) {

        if (retrofitCall == null) {
            return;
        }

        // When no state exists for this request, because none was registered or it already
        // finished and was removed, the hook does nothing.
        WebRequestCallback webReqState = OkHttpInterceptor.webRequestStates.get(retrofitCall.request());

        if (webReqState != null) {
            // Marked finalizable before the success update, as in execute.
            webReqState.lastParam.canFinalize = true;
            updateRequestRetrofit(webReqState.lastParam, retrofitResponse,
                    retrofitResponse.code(),
                    retrofitResponse.message(),
                    AgentConstants.CallbackPhase.POST_EXEC_OK);
        }
    }

    /***********************************************************************************************************
     *
     * install debug point
     *
     * @see okhttp3.Callback#onResponse(okhttp3.Call, okhttp3.Response)
     */
    public static void onResponse_ENTER(okhttp3.Call okHttpCall, okhttp3.Response okHttpResponse) {

        if (okHttpCall == null) {
            return;
        }

        WebRequestCallback webReqState = OkHttpInterceptor.webRequestStates.get(okHttpCall.request());

        if (webReqState != null) {
            webReqState.lastParam.canFinalize = true;
            updateRequestOkHttp3(webReqState.lastParam,
                    okHttpResponse,
                    okHttpResponse.code(),
                    okHttpResponse.message(),
                    AgentConstants.CallbackPhase.POST_EXEC_OK);
        }
    }

    /***********************************************************************************************************
     *
     * install debug point
     *
     * @see okhttp3.Callback#onResponse(okhttp3.Call, okhttp3.Response)
     */
    public static void onResponse_EXIT() {
    }


    /***********************************************************************************************************
     *
     * install debug point
     *
     * @see retrofit2.Callback#onFailure(Call, Throwable)
     */
    public static void onFailure_ENTER(Call retrofitCall, IOException t) {

        if (retrofitCall == null) {
            return;
        }

        WebRequestCallback webReqState = OkHttpInterceptor.webRequestStates.get(retrofitCall.request());

        if (webReqState != null) {
            // Records a failure with status 0 and the IOException's message on the state
            // registered for this request.
            updateRequestRetrofit(webReqState.lastParam, null, 0, t.getMessage(), AgentConstants.CallbackPhase.POST_EXEC_ERR);
        }
    }


    /***********************************************************************************************************
     *
     * install debug point
     *
     * @see okhttp3.Callback#onFailure(okhttp3.Call, IOException)
     */
    public static void onFailure_ENTER(okhttp3.Call okHttpCall, IOException t) {

        if (okHttpCall == null) {
            return;
        }

        // Same lookup as the Retrofit overload, keyed by the okhttp3 request.
        WebRequestCallback webReqState = OkHttpInterceptor.webRequestStates.get(okHttpCall.request());

        if (webReqState != null) {
            updateRequestOkHttp3(webReqState.lastParam, null, 0, t.getMessage(), AgentConstants.CallbackPhase.POST_EXEC_ERR);
        }
    }

    /***********************************************************************************************************
     *
     * install debug point
     *
     * @see okhttp3.Callback#onFailure(okhttp3.Call, IOException)
     */
    public static void onFailure_EXIT() {
    }


    /***********************************************************************************************************
     *
     * Call to okhttp3 okhttp3.Call.execute()
     *
     * @see okhttp3.Call#execute()
     */
    public static okhttp3.Response execute(okhttp3.Call okhttpCall) throws Exception {
        if (okhttpCall == null) {
            return null;
        }

        // Mirrors the Retrofit execute: PRE_EXEC registration, then POST_EXEC_OK with the
        // response's code and message, or POST_EXEC_ERR with status 0 and a rethrow.
        OkHttp3RequestState param = new OkHttp3RequestState(okhttpCall.request(),
                AgentConstants.NetworkOperation.execute, AgentConstants.CallbackPhase.PRE_EXEC, 0);
        try {
            updateRequest(param);

            okhttp3.Response response = okhttpCall.execute();

            param.canFinalize = true;

            updateRequestOkHttp3(param, response, response.code(), response.message(),
                    AgentConstants.CallbackPhase.POST_EXEC_OK);

            return response;
        } catch (Exception e) {
            // With a null response the Retrofit updater only sets status, reason and phase, so it
            // serves this okhttp3 error path as well.
            updateRequestRetrofit(param, null, 0, e.getMessage(),
                    AgentConstants.CallbackPhase.POST_EXEC_ERR);
            throw e;
        }
    }

    /***********************************************************************************************************
     *
     * Call to okhttp3 okhttp3.Call.enqueue(Callback callback)
     *
     * @see okhttp3.Call#enqueue(okhttp3.Callback)
     */
    public static void enqueue(okhttp3.Call okhttpCall, okhttp3.Callback callback) {
        if (okhttpCall == null) {
            return;
        }
        final OkHttp3RequestState param = new OkHttp3RequestState(okhttpCall.request(),
                AgentConstants.NetworkOperation.enqueue, AgentConstants.CallbackPhase.PRE_EXEC, 0);

        updateRequest(param);

        try {
            okhttpCall.enqueue(callback);
        } catch (RuntimeException e) {
            updateRequestRetrofit(param, null, 0, e.toString(),
                    AgentConstants.CallbackPhase.POST_EXEC_ERR);
            throw e;
        }
    }

    /***********************************************************************************************************
     *
     * Call to retrofit2 retrofit2.Call.cancel()
     *
     * @see retrofit2.Call#cancel()
     */
    public static void cancel(Call retrofitCall) {
        // A null call is ignored; cancelling records no event.
        if (retrofitCall != null) {
            retrofitCall.cancel();
        }
    }

    /***********************************************************************************************************
     *
     * Call to okhttp3 okhttp3.Call.cancel()
     *
     * @see okhttp3.Call#cancel()
     */
    public static void cancel(okhttp3.Call okHttpCall) {
        if (okHttpCall != null) {
            okHttpCall.cancel();
        }
    }

    /**
     * Shared tail for okhttp3 results: a non-null response sets receivedBytes and responseJson,
     * then status, reason and phase are set and the event goes to updateRequest. A null param is
     * ignored; any other param must be an OkHttp3RequestState or the cast throws
     * ClassCastException.
     */
    private static void updateRequestOkHttp3(BaseRequestState param, okhttp3.Response response,
                                             int responseCode, String responseMsg,
                                             AgentConstants.CallbackPhase state) {

        if (param == null) return;
        if (response != null) {
            param.receivedBytes = exhaustiveContentLengthOkhttp3(param, response);
        }
        param.statusCode = responseCode;
        param.reason = responseMsg;
        param.phase = state;

        updateRequest((OkHttp3RequestState) param);
    }

    /**
     * Same as updateRequestOkHttp3, but reads sizes and headers from a Retrofit Response.
     */
    private static void updateRequestRetrofit(BaseRequestState param, Response response,
                                              int responseCode, String responseMsg
            , AgentConstants.CallbackPhase state) {
        if (param == null) return;

        if (response != null) {
            param.receivedBytes = exhaustiveContentLengthRetrofit(param, response);
        }

        param.statusCode = responseCode;
        param.reason = responseMsg;
        param.phase = state;

        updateRequest((OkHttp3RequestState) param);
    }

    private static void updateRequest(OkHttp3RequestState param) {

        // Nothing is recorded when the request is null or AgentCore reports HTTP collection off,
        // so no state is created then and later events for that request find none.
        if (param.request == null || !(AgentCore.isHttpCollectEnabled()))
            return;

        if (Constants.DEBUG) {
            Utility.zlogD(LOGTAG,
                    String.format(Locale.getDefault(), "%s of %s of %s to %s (%d)",
                            param.phase, param.operation, param.request.getClass().getName(), param.getDescription(),
                            param.request.hashCode()));
        }

        // a request seen for the first time gets a new state
        WebRequestCallback webReqState = OkHttpInterceptor.webRequestStates.get(param.request);
        // Only a PRE_EXEC event creates state; a later-phase event for a request with no state is
        // dropped.
        if (webReqState == null && AgentConstants.CallbackPhase.PRE_EXEC == param.phase) {
            webReqState = OkHttpInterceptor.INSTANCE.createWebRequestState(param.request, param, true);
        }
        if (webReqState == null) {
            return;
        }

        // The state absorbs each event in turn; its reqFinished flag decides whether this event
        // completes the request.
        webReqState.onRequestEvent(param);

        if (webReqState.reqFinished) {

            // A request is tagged only if its state has no tag yet and the request does not
            // already carry the agent's tag header.
            if (webReqState.webRequestTag == null && param.request.header(PelroVoAgent.getRequestTagHeader()) == null) {
                OkHttpInterceptor.INSTANCE.tagRequest(param.request, webReqState);
            }

            if (WebRequestHooks.showFullWebRequestUrl) {
                URL url = param.getUrl();

                if (url != null) {
                    webReqState.requestName = url.toString();
                }
            }

            // The entry is removed under the map's lock before finishRequest, so a later hook for
            // the same request finds no state and cannot finish it again.
            synchronized (OkHttpInterceptor.webRequestStates) {
                OkHttpInterceptor.webRequestStates.remove(param.request);
            }

            webReqState.finishRequest(param);
        }
    }

    /**
     * Returns -1 for a null response. Otherwise it stores the response headers as JSON in
     * param.responseJson and picks the size in order: the body's contentLength(), then a parsable
     * Content-Length header, then an estimate.
     */
    private static long exhaustiveContentLengthOkhttp3(BaseRequestState param, okhttp3.Response response) {
        long contentLength = -1;
        if (response == null) {
            return contentLength;
        }

        param.responseJson = collectResponseHeaderOkhttp3(response);
        if (response.body() != null) {
            contentLength = response.body().contentLength();
        }
        // A negative length means unknown; a header such as "abc" fails to parse, is logged, and
        // leaves -1 for the estimate.
        if (contentLength < 0) {
            String responseBodyString = response.header("Content-Length");
            if (responseBodyString != null && responseBodyString.length() > 0) {
                try {
                    contentLength = Long.parseLong(responseBodyString);
                } catch (NumberFormatException e) {
                    Utility.zlogW(LOGTAG, "Failed to parse content length: " + e.toString());
                }
            }
        }

        // Fall back to an estimate from the response headers
        if (contentLength < 0) {
            // The estimate is the header JSON text length plus 2: headers {"a":"b"} give a
            // 9-character text and a size of 11.
            contentLength = param.responseJson.toString().length() + 2;
        }
        return contentLength;
    }

    /**
     * Retrofit version of the same size lookup; it checks the converted body for null but reads
     * the length and header from the raw okhttp3 response.
     */
    private static long exhaustiveContentLengthRetrofit(BaseRequestState param, Response response) {
        long contentLength = -1;
        if (response == null) {
            return contentLength;
        }

        param.responseJson = collectResponseHeaderRetrofit(response);
        if (response.body() != null) {
            contentLength = response.raw().body().contentLength();
        }
        if (contentLength < 0) {
            String responseBodyString = response.raw().header("Content-Length");
            if (responseBodyString != null && responseBodyString.length() > 0) {
                try {
                    contentLength = Long.parseLong(responseBodyString);
                } catch (NumberFormatException e) {
                    Utility.zlogW(LOGTAG, "Failed to parse content length: " + e.toString());
                }
            }
        }

        // Fall back to an estimate from the response headers
        if (contentLength < 0) {
            contentLength = param.responseJson.toString().length() + 2;
        }
        return contentLength;
    }

    /**
     * Copies the request's headers into JSON, skipping three agent-specific names compared
     * case-sensitively, and sets sentBytes to an estimate. The argument must be an
     * OkHttp3RequestState. For a repeated name, header(name) gives only the last value.
     */
    public static JSONObject collectHttpRequestHeader(BaseRequestState webReqStateParams) {
        OkHttp3RequestState params = (OkHttp3RequestState) webReqStateParams;

        JSONObject json = new JSONObject();
        // After the loop, sentBytes becomes description length + 2 + header JSON length: a
        // 30-character description with no headers gives 30 + 2 + 2 ("{}") = 34. If anything
        // throws first, the failure is logged and sentBytes keeps its old value.
        try {
            Headers headers = params.request.headers();

            for (String name : headers.names()) {
                if ("X-BlueWare-ID".equals(name) || "X-BlueWare-Transaction".equals(name)
                        || "X-BlueWare-Transaction-Orgion".equals(name)) {

                } else {
                    json.put(name, params.request.header(name));
                }
            }
            // Estimate from the request description and the headers
            params.sentBytes = params.getDescription().length() + 2 + json.toString().length();


        } catch (Exception e) {
            Utility.zlogD(LOGTAG, "collect okhttp3 RequestHeader failed...");
        }
        return json;
    }

    /**
     * Copies every response header by index; for a repeated name json.put overwrites, so the last
     * value wins, e.g. two Set-Cookie headers keep the second. A failure is logged and the headers
     * copied so far are returned.
     */
    private static JSONObject collectResponseHeaderRetrofit(Response response) {
        JSONObject json = new JSONObject();
        try {

            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                json.put(headers.name(i), headers.value(i));
            }

        } catch (Exception e) {
            Utility.zlogD(LOGTAG, "collect retrofit2 ResponseHeader failed...");
        }
        return json;
    }

    /**
     * Same copy for an okhttp3 Response.
     */
    private static JSONObject collectResponseHeaderOkhttp3(okhttp3.Response response) {
        JSONObject json = new JSONObject();
        try {

            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                json.put(headers.name(i), headers.value(i));
            }

        } catch (Exception e) {
            Utility.zlogD(LOGTAG, "collect retrofit2 ResponseHeader failed...");
        }
        return json;
    }

}
