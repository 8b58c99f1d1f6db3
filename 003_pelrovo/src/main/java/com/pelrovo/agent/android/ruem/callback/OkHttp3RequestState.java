/*
 * Adapts an OkHttp 3 Request to the BaseRequestState contract, so the shared tracking code can
 * read the URL, host, HTTP method and request class name without knowing the client library. Each
 * accessor reads the wrapped request directly rather than a stored copy.
 */
package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.callback.AgentConstants.CallbackPhase;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.NetworkOperation;

import java.net.URL;

import okhttp3.Request;

public class OkHttp3RequestState extends BaseRequestState {

    Request request;

    OkHttp3RequestState(Request request, NetworkOperation method, CallbackPhase state, int respCode) {
        super(method, state, respCode);
        this.request = request;
    }

    @Override
    String getDescription() {
        return request.url().toString();
    }

    @Override
    String getHostName() {
        // request.url() is OkHttp 3's HttpUrl, so it is converted to java.net.URL first; the host
        // then comes from the same type that getUrl returns.
        return request.url().url().getHost();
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
        return request.url().url();
    }

    @Override
    public String getRequestClassName() {
        return getSimpleClassName(request);
    }
}
