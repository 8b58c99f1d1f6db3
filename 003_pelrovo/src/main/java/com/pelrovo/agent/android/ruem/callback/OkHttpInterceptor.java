/*
 * Intercepts OkHttp 3 calls to link each request with a WebRequestCallback and attach a request
 * tag header. createWebRequestState registers a callback under the application's request in the
 * shared webRequestStates map. intercept then follows the chain's request back through its tags to
 * that request, looks up the callback, and either tags the request with tagRequest or, if a tag
 * header is already present, rebinds the callback to that tag and fires its request event. While
 * AgentCore is not started, identification headers are added to every request and multiple
 * Set-Cookie response headers are joined into one. Requests with no registered callback pass
 * through untagged.
 */
package com.pelrovo.agent.android.ruem.callback;

import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.ActionTracker;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.pelrovo.agent.android.ruem.agent.RequestTag;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.AgentUtils;
import com.pelrovo.agent.android.ruem.util.TransactionGuidFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpInterceptor implements Interceptor {

    private static final String LOG_TAG = Constants.LOG_PREFIX + OkHttpInterceptor.class.getSimpleName();
    /**
     * Shared instance; because the state map is static, every instance sees the same
     * registrations.
     */
    static final        OkHttpInterceptor                    INSTANCE        = new OkHttpInterceptor();
    /**
     * Keys are held weakly, so an entry disappears once its Request is no longer referenced
     * elsewhere; tagRequest adds a second key for the tagged copy that points at the same
     * callback.
     */
    static              Map<Request, WebRequestCallback> webRequestStates = Collections.synchronizedMap(new WeakHashMap<Request, WebRequestCallback>());

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request currentRequest = chain.request();
        // The lookup uses the request reached through the tag chain rather than the chain's own
        // request, because the chain may carry a rebuilt copy whose tag points back to the
        // registered request.
        Request originalRequest = unwrapRequest(currentRequest);

        // These headers are added only while the agent is not started, and before the callback
        // lookup, so untracked requests carry them too.
        if (!AgentCore.started.get()) {
            currentRequest = currentRequest.newBuilder()
                    .addHeader("X-BlueWare-ID", TransactionGuidFactory.encodeTransactionGuid(AgentUtils.getAgentToken()))
                    .addHeader("X-BlueWare-Transaction", AgentUtils.buildBlueWareTransaction(currentRequest.url().host()))
                    .build();
        }

        WebRequestCallback webReqState = webRequestStates.get(originalRequest);

        // without a registered WebRequestState the request passes through untagged
        if (webReqState == null) {
            if (Constants.DEBUG)
                Utility.zlogD(LOG_TAG, String.format("missed request %s - orig hc=%s, cur hc=%s",
                        currentRequest.url().toString(),
                        originalRequest == null ? 0 :
                                originalRequest.hashCode(),
                        currentRequest.hashCode()));

            Response response = chain.proceed(currentRequest);
            return mergeSetCookies(response);
        }

        // Request already tagged
        String requestTag = currentRequest.header(PelroVoAgent.getRequestTagHeader());
        // No tag header yet: proceed with a tagged copy, or with the same request if tagRequest
        // finds no usable tag.
        if (requestTag == null) {
            Response response = chain.proceed(tagRequest(currentRequest, webReqState));

            return mergeSetCookies(response);
        } else {
            if (Constants.DEBUG)
                Utility.zlogD(LOG_TAG, String.format("Existing %s - linked to hc=%s",
                        requestTag, originalRequest == null ? 0 : originalRequest.hashCode()));
            // Re-associate this webRequestState with the existing tag
            webReqState.setWebRequestTag(new RequestTag(requestTag));
            webReqState.onRequestEvent(webReqState.lastParam);
            Response response = chain.proceed(currentRequest);
            return mergeSetCookies(response);
        }
    }


    private Response mergeSetCookies(Response originalResponse) throws IOException {

        if (AgentCore.started.get()) {
            return originalResponse;
        }

        // Joins all Set-Cookie values with "&&"; for example, headers "a=1" and "b=2" become the
        // single header "a=1&&b=2".
        List<String> cookieHeaders = originalResponse.headers("Set-Cookie");

        if (cookieHeaders != null) {
            StringBuilder sb = new StringBuilder();
            String unProcessedCookieHeader = null;
            String processedCookieHeader = null;

            for (String cookieHeader : cookieHeaders) {
                sb.append(cookieHeader).append("&&");
            }

            unProcessedCookieHeader = sb.toString();

            // An empty header list leaves the builder empty, so the response is returned
            // unchanged.
            if (TextUtils.isEmpty(unProcessedCookieHeader)) {
                return originalResponse;
            }

            // Drops the separator appended after the last value.
            processedCookieHeader = unProcessedCookieHeader.substring(0, unProcessedCookieHeader.length() - "&&".length());
            return originalResponse.newBuilder().removeHeader("Set-Cookie").addHeader("Set-Cookie", processedCookieHeader).build();
        } else {
            return originalResponse;
        }

    }

    /**
     * Follows the chain of request tags back to the original request.
     *
     * @param srcRequest the request to start from
     * @return the original request, or null if a tag is not a request
     */
    private Request unwrapRequest(Request srcRequest) {
        if (srcRequest == null)
            return null;

        Request request = srcRequest;
        Object obj = srcRequest.tag();

        // The walk ends when a request's tag is the request itself or there is no tag; a tag that
        // is not a Request gives a null result, so intercept finds no callback for it.
        while (obj != null && !request.equals(obj)) {
            if (obj instanceof Request)
                request = (Request) obj;
            else {
                request = null;
                break;
            }


            obj = request.tag();
        }

        return request;
    }

    /**
     * create and insert a new webRequestState into webRequestStates
     *
     * @param request - Okhttp Request
     * @param stateParam - Request - Param pair object
     * @param getDefaultAction - whether to pick up an action for the request
     * @return  WebRequestCallback
     */
    WebRequestCallback createWebRequestState(Request request, OkHttp3RequestState stateParam,
                                             boolean getDefaultAction) {
        // Callers get null when collection is off and must then treat the request as untracked.
        if (request == null || !AgentCore.isHttpCollectEnabled())
            return null;

        if (Constants.DEBUG)
            Utility.zlogD(LOG_TAG, String.format(Locale.getDefault(), "Add WR %s to %s (hc=%d)",
                    request.getClass().getName(),
                    stateParam.getDescription(),
                    stateParam.request.hashCode()));


        WebRequestCallback webReqState = null;

        if (AgentCore.isHttpCollectEnabled()) {
            // create and init the webRequestState
            webReqState = new WebRequestCallback();
            webReqState.lastParam = stateParam;

            // The action is looked up or created under a name built from the request description.
            if (getDefaultAction) {
          /*
           * pick up an Action from the WebRequestHooks if there is one
           */
                webReqState.action = WebRequestHooks.getOrCreateAction(
                        WebRequestCallback.buildRequestName(stateParam.getDescription()));
            }

            synchronized (webRequestStates) {
                // Registered under the untagged request, the key that intercept later reaches
                // through unwrapRequest.
                webRequestStates.put(request, webReqState);
            }
        }
        return webReqState;
    }

    /**
     * Tag the okhttp 3.x request with pelrovo tag, and then put the [Request -WebRequestCallback] pair to WeakHashMap
     * @param currentRequest Okhttp request to be tagged
     * @param webRequestState the instance that will listen to the request fired
     * @return a tagged request, or the given request if no tag is available
     */
    Request tagRequest(Request currentRequest, WebRequestCallback webRequestState) {
        if (webRequestState == null)
            return currentRequest;

        OkHttp3RequestState stateParam = (OkHttp3RequestState) webRequestState.lastParam;
        String requestTag;
        if (webRequestState.action != null) {
            // For a tracker, enterChildAction writes the child's tag into the buffer, and the
            // returned child action replaces the tracker on the callback.
            if (webRequestState.action.isTracker()) {
                StringBuffer wrTagBuf = new StringBuffer();
                webRequestState.action =
                        ((ActionTracker) webRequestState.action).enterChildAction(wrTagBuf,
                                WebRequestHooks.isWrapActionEnabled() && WebRequestHooks.instrumentWebActions,
                                webRequestState.action.getName());
                requestTag = wrTagBuf.toString();
            } else {
                requestTag = webRequestState.action.getRequestTag();
                // A non-tracker action with no tag is left and detached; requestTag stays null, so
                // the request is returned untagged.
                if (requestTag == null) {
                    webRequestState.action.leave();
                    webRequestState.action = null;
                }
            }
        } else {
            // Without an action, the agent-wide request tag is used.
            requestTag = PelroVoAgent.getRequestTag();
        }

        Request taggedReq = null;
        // Tags shorter than two characters are ignored; header() replaces any existing value of
        // the tag header rather than adding a second one.
        if (requestTag != null && requestTag.length() > 1) {
            taggedReq = currentRequest
                    .newBuilder()
                    .header(PelroVoAgent.getRequestTagHeader(), requestTag)
                    .build();

            if (Constants.DEBUG)
                Utility.zlogD(LOG_TAG, String.format(Locale.getDefault(), "Tagged WR %s (hc=%d) with %s",
                        stateParam.getDescription(),
                        stateParam.request.hashCode(), requestTag));
        }

        if (taggedReq != null) {
            webRequestState.setWebRequestTag(new RequestTag(requestTag));
            // put the mapping
            synchronized (webRequestStates) {
                // The tagged copy is also mapped, so a lookup by that exact request object finds
                // the same callback.
                webRequestStates.put(taggedReq, webRequestState);
            }
            return taggedReq;
        } else {
            return currentRequest;
        }
    }
}
