/*
 * Hooks com.squareup.okhttp clients: newCall adds the shared OkHttpInterceptor2 to the client's
 * interceptors list when it is not already there and returns the client's own call. If the
 * interceptors method cannot be found or used, it returns the call wrapped in a TracedCall
 * instead.
 */
package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Hooks calls made with com.squareup.okhttp clients.
 */
public class OkCallback2 {
    private static final String LOGTAG = AgentConstants.AGENT_TAG + OkCallback2.class.getSimpleName();
    private static WeakHashMap<OkHttpClient, Boolean> okHttpClients = new WeakHashMap<OkHttpClient, Boolean>();
    /**
     * One shared interceptor instance, so the contains check recognises it on every later call for
     * the same client.
     */
    private static OkHttpInterceptor2 pelrovoIntercept = new OkHttpInterceptor2();

    public static Call newCall(OkHttpClient client, Request request) {
        boolean userInterceptor = false;

        try {
            Method getMethod = OkHttpClient.class.getMethod("interceptors");
            if (getMethod != null) {
                // Locking on the client keeps two concurrent newCall calls on it from both passing
                // the contains check and adding the interceptor twice.
                synchronized (client) {
                    if (!client.interceptors().contains(pelrovoIntercept)) {
                        getMethod.setAccessible(true);
                        Object obj = getMethod.invoke(client);
                        if (obj != null && obj instanceof List) {
                            ((List) obj).add(pelrovoIntercept);
                        }
                    }
                }
                userInterceptor = true;
            }
        } catch (Throwable t) {
            Utility.zlogE(LOGTAG, t.getMessage());
        }

        Call originalCall = client.newCall(request);

        if (!userInterceptor) {
            return new TracedCall(client, request, originalCall);
        }
        return originalCall;
    }
}
