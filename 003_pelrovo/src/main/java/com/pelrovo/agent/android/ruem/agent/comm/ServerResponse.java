/*
 * Filled in by sendRequest: status code, plus body text on HTTP 200.
 */
package com.pelrovo.agent.android.ruem.agent.comm;

public class ServerResponse {

    public int responseCode;

    public String responseBody;
}
