package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.agent.ActionTracker;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.pelrovo.agent.android.ruem.agent.RequestTag;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class WebRequestInterceptor implements Interceptor {
    private static final String LOG_TAG = AgentConstants.AGENT_TAG + WebRequestInterceptor.class.getSimpleName();

    /**
     * This shared instance is also used by OkHttpInterceptor2 to create and tag states.
     */
    static final WebRequestInterceptor INSTANCE = new WebRequestInterceptor();

    /*
     * this map tracks the original request object to its associated web request state.
	 * that's the only way to track the state objects, since new request objects may be created at any
	 * time during request processing.
	 * ... the request objects are tracked from creation of the web request state, until the last
	 * event for the request has arrived.
	 */
    static Map<Request, WebRequestCallback> pendingRequests = Collections.synchronizedMap(new WeakHashMap<Request, WebRequestCallback>());


    /**
     * The state is found through the original request at the end of the tag chain. Untracked
     * requests pass through unchanged. An untagged request gets tagged. An already-tagged one has
     * its header tag adopted into the state.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request curRequest = chain.request();

        Request origRequest = getOriginalRequest(curRequest);

        WebRequestCallback webReqState = pendingRequests.get(origRequest);

        if (webReqState == null) {
            if (Constants.DEBUG) {
                Utility.zlogD(LOG_TAG, String.format(
                            "missed request %s - orig hc=%s, cur hc=%s",
                                curRequest.url().toString(),
                                origRequest == null ? 0 : origRequest.hashCode(),
                                curRequest.hashCode()));
            }
            return chain.proceed(curRequest);
        }

        String requestTag = curRequest.header(PelroVoAgent.getRequestTagHeader());

        if (requestTag == null) {
            return chain.proceed(tagRequest(curRequest, webReqState));
        } else {
            if (Constants.DEBUG) {
                Utility.zlogD(LOG_TAG, String.format("Existing %s - linked to hc=%s", requestTag,
                        origRequest == null ? 0 : origRequest.hashCode()));
            }

            webReqState.setWebRequestTag(new RequestTag(requestTag));
            // Replays the last recorded event once the adopted tag is set on the state.
            webReqState.onRequestEvent(webReqState.lastParam);

        }

        return chain.proceed(curRequest);
    }

    private Response returnResponse(Response response) {
        return response;
    }

    /**
     * use the pattern of def obj = request; while (obj.tag.org != obj) { obj =
     * tag.org; }
     * <p/>
     * 沿着tag中的request不断循环找层层tag中的request s.t. obj equals its tag,
     * 最内层的request即为原始request；tag不是Request时返回null
     */
    private Request getOriginalRequest(Request srcReq) {
        if (srcReq == null) {
            return null;
        }

        Request req = srcReq;

        Object obj = req.tag();

        // The loop stops at a request whose tag is null or itself. A non-Request tag gives null,
        // so the map lookup misses.
        while (obj != null && !req.equals(obj)) {

            if (obj instanceof Request) {
                req = (Request) obj;

            } else {
                req = null;
                break;
            }
            obj = req.tag();
        }

        return req;
    }

    /**
     * Creates a new web request state object for the specified request and associates
     * it with the request object.
     * <p/>
     * if getDefaultAction is set, an action created with the web request's description
     * is attached to the state.
     */
    WebRequestCallback createWebRequestState(Request request, OkHttpRequestState stateParam, boolean getDefaultAction) {
        // Returns null when collection is off. The map keys are weak, so an entry disappears once
        // its request is no longer referenced. A put replaces any existing state for the same
        // request.
        if (request == null || !AgentCore.isHttpCollectEnabled()) {
            return null;
        }

        if (Constants.DEBUG) {
            Utility.zlogD(LOG_TAG, String.format(Locale.getDefault(), "Add WR %s to %s (hc=%d)", request.getClass().getName(), stateParam.getDescription(), stateParam.request.hashCode()));
        }

        WebRequestCallback webReqState = null;

        if (AgentCore.isHttpCollectEnabled()) {
            webReqState = new WebRequestCallback();
            webReqState.lastParam = stateParam;

            if (getDefaultAction) {
                webReqState.action = WebRequestHooks.getOrCreateAction(WebRequestCallback.buildRequestName(stateParam.getDescription()));
            }

            synchronized (pendingRequests) {
                pendingRequests.put(request, webReqState);
            }
        }

        return webReqState;
    }

    /**
     * 对request对象进行封装，添加tag header
     * <p/>
     * the tag is taken from the web request's action if it is non-null,
     * otherwise from the current request tag of the agent.
     * <p/>
     * the tagged request is tracked with the same web request state.
     *
     * @param webReqState the web request state
     */
    Request tagRequest(Request curRequest, WebRequestCallback webReqState) {

        if (webReqState == null) {
            return curRequest;
        }


        // lastParam must be an OkHttpRequestState; it is cast unconditionally.
        OkHttpRequestState stateParam = (OkHttpRequestState) webReqState.lastParam;

        String requestTag;

        // The tag source depends on the action. A tracker action enters a child action that writes
        // its tag into the buffer. A plain action supplies its own tag, or is left and cleared if
        // it has none. With no action, the agent's current tag is used.
        if (webReqState.action != null) {
            if (webReqState.action.isTracker()) {
                StringBuffer wrTagBuf = new StringBuffer();

                webReqState.action = ((ActionTracker) webReqState.action).enterChildAction(wrTagBuf,
                        WebRequestHooks.isWrapActionEnabled() && WebRequestHooks.instrumentWebActions,
                        webReqState.action.getName());

                requestTag = wrTagBuf.toString();
            } else {
                requestTag = webReqState.action.getRequestTag();
                if (requestTag == null) {
                    webReqState.action.leave();
                    webReqState.action = null;
                }
            }
        } else {
            requestTag = PelroVoAgent.getRequestTag();
        }

        Request taggedReq = null;

        // Tags shorter than two characters are ignored, and the request is returned unchanged.
        if (requestTag != null && requestTag.length() > 1) {

            taggedReq = curRequest.newBuilder().header(PelroVoAgent.getRequestTagHeader(), requestTag).build();

            if (Constants.DEBUG) {
                Utility.zlogD(LOG_TAG, String.format(Locale.getDefault(),
                        "Tagged WR %s (hc=%d) with %s",
                        stateParam.getDescription(),
                        stateParam.request.hashCode(), requestTag));
            }
        }

        if (taggedReq != null) {
            // The tagged copy is mapped to the same state so lookups by the new object find it.
            // The untagged request keeps its mapping too.
            webReqState.setWebRequestTag(new RequestTag(requestTag));
            synchronized (pendingRequests) {
                pendingRequests.put(taggedReq, webReqState);
            }

            return taggedReq;

        } else {

            return curRequest;
        }

    }

}
