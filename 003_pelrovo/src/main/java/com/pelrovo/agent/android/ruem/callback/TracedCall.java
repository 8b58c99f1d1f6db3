/*
 * Wraps an OkHttp 2 Call so the agent records each execution. execute and enqueue create an
 * OkHttpRequestState in PRE_EXEC, pass it to OkHttpInterceptor2.processRequestState, and report
 * the outcome through OkHttpInterceptor2.recordResponse; cancel and isCanceled go straight to the
 * wrapped call. For enqueue the outcome arrives in the inner TracedCallback, which finds the
 * request's state in WebRequestInterceptor.pendingRequests, records it and only then calls the
 * caller's callback.
 */
package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Wraps an OkHttp Call so that its execution can be instrumented
 *
 */
public class TracedCall extends Call {
    private static final String LOGTAG = AgentConstants.AGENT_TAG + OkCallback2.class.getSimpleName();
    private Call delegate;
    private final Request request;
    private OkHttpClient client;

    /**
     * Constructor; wraps the specified call to instrument its execution.
     *
     * @param impl instance to wrap.
     */
    public TracedCall(OkHttpClient client, Request request, Call impl) {
        // The superclass gets the same client and request, but every operation shown here runs on
        // the wrapped delegate.
        super(client, request);
        this.client = client;
        this.request = request;
        delegate = impl;
    }

    @Override
    public Response execute() throws IOException {
        OkHttpRequestState param = new OkHttpRequestState(request,
                AgentConstants.NetworkOperation.execute, AgentConstants.CallbackPhase.PRE_EXEC, 0);

        try {
            OkHttpInterceptor2.processRequestState(param);
            Response response = delegate.execute();
            // Marked finalizable only after the delegate has returned a response, just before the
            // POST_EXEC_OK record.
            param.canFinalize = true;
            OkHttpInterceptor2.recordResponse(param, response, response.code(), response.message(),
                    AgentConstants.CallbackPhase.POST_EXEC_OK);
            return response;
        } catch (IOException e) {
            // An IOException is logged, recorded as POST_EXEC_ERR with status 0 and its message,
            // and rethrown unchanged.
            Utility.zlogD(LOGTAG, e.getMessage());
            OkHttpInterceptor2.recordResponse(param, null, 0, e.getMessage(), AgentConstants.CallbackPhase.POST_EXEC_ERR);
            throw e;
        }
    }

    @Override
    public void enqueue(com.squareup.okhttp.Callback responseCallback) {
        OkHttpRequestState param = new OkHttpRequestState(request,
                AgentConstants.NetworkOperation.enqueue, AgentConstants.CallbackPhase.PRE_EXEC, 0);
        OkHttpInterceptor2.processRequestState(param);
        try {
            // The caller's callback is wrapped so the async result gets recorded; only an
            // exception thrown synchronously by enqueue is recorded here, with its toString() as
            // reason.
            delegate.enqueue(new TracedCallback(responseCallback, request));
        } catch (RuntimeException e) {
            Utility.zlogE(LOGTAG, "enqueue request:" + request.urlString() + "  exception:" + e.getMessage());
            OkHttpInterceptor2.recordResponse(param, null, 0, e.toString(), AgentConstants.CallbackPhase.POST_EXEC_ERR);
            throw e;
        }
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    public class TracedCallback implements com.squareup.okhttp.Callback {
        private com.squareup.okhttp.Callback delegateCallback;
        private Request request;

        public TracedCallback(com.squareup.okhttp.Callback impl, Request request) {
            delegateCallback = impl;
            this.request = request;
        }


        @Override
        public void onFailure(Request request, IOException e) {

            Utility.zlogE(LOGTAG, "onFailure request:" + request.urlString() + "  exception:" + e.getMessage());
            // Looks up the state by the request saved at enqueue time, not by the request argument
            // passed to onFailure.
            WebRequestCallback webReqState = WebRequestInterceptor.pendingRequests.get(this.request);
            if (webReqState != null) {
                OkHttpInterceptor2.recordResponse(webReqState.lastParam, null, 0, e.getMessage()
                        , AgentConstants.CallbackPhase.POST_EXEC_ERR);
            }
            // The caller's callback runs after the failure is recorded, and is called even when no
            // state was found.
            delegateCallback.onFailure(request, e);

        }

        @Override
        public void onResponse(Response response) throws IOException {

            Utility.zlogE(LOGTAG, "onFailure request:" + request.urlString() + "  response:" + response.message());

            // Success path: the state is marked finalizable and the code and message recorded as
            // POST_EXEC_OK before the response goes to the caller's callback.
            WebRequestCallback webReqState = WebRequestInterceptor.pendingRequests.get(request);
            if (webReqState != null) {
                webReqState.lastParam.canFinalize = true;
                OkHttpInterceptor2.recordResponse(webReqState.lastParam, response
                        , response.code(), response.message(), AgentConstants.CallbackPhase.POST_EXEC_OK);
            }
            delegateCallback.onResponse(response);
        }
    }

}
