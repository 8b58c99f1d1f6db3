/*
 * Adapts an OkHttp 2 Request to the BaseRequestState contract used by OkHttpInterceptor2 and
 * WebRequestInterceptor, exposing the URL, host, method and class name. The request field is the
 * map key that processRequestState uses to find this call's state.
 */
package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.callback.AgentConstants.CallbackPhase;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.NetworkOperation;
import com.squareup.okhttp.Request;

import java.net.URL;

public class OkHttpRequestState extends BaseRequestState {

    Request request;

    OkHttpRequestState(Request request, NetworkOperation method, CallbackPhase state, int respCode) {
        super(method, state, respCode);
        this.request = request;
    }

    @Override
    String getDescription() {
        return request.url().toString();
    }

    @Override
    String getHostName() {
        // In OkHttp 2, request.url() already returns java.net.URL, so the host is read without
        // conversion.
        return request.url().getHost();
    }

    @Override
    String getRequestMethod() {
        return request.method();
    }

    @Override
    boolean isPost() {
        // The comparison is case-sensitive, so only the exact string "POST" counts.
        return request.method().equals("POST");
    }

    @Override
    URL getUrl() {
        return request.url();
    }

    @Override
    public String getRequestClassName() {
        return getSimpleClassName(request);
    }
}
