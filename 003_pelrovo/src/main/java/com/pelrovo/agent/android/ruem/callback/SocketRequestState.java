/*
 * Represents a raw Socket event in the shared BaseRequestState form, which has no URL, HTTP method
 * or request class: those accessors return null and isPost returns false. The description and host
 * name are fresh random UUIDs, so repeated calls return different values and neither works as a
 * stable key.
 */
package com.pelrovo.agent.android.ruem.callback;

import com.pelrovo.agent.android.ruem.callback.AgentConstants.CallbackPhase;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.NetworkOperation;

import java.net.Socket;
import java.net.URL;
import java.util.UUID;

public class SocketRequestState extends BaseRequestState {

    Socket socket;

    SocketRequestState(Socket socket, NetworkOperation method, CallbackPhase state, int respCode) {
        super(method, state, respCode);
        this.socket = socket;
    }

    @Override
    String getDescription() {
        return UUID.randomUUID().toString();
    }

    @Override
    String getHostName() {
        return UUID.randomUUID().toString();
    }

    @Override
    String getRequestMethod() {
        return null;
    }

    @Override
    boolean isPost() {
        return false;
    }

    @Override
    URL getUrl() {
        return null;
    }

    @Override
    String getRequestClassName() {
        return null;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
