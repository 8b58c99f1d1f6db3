package com.pelrovo.agent.android.core.sender.http;

/**
 * The HTTP status of a request sent by {@link HttpClient} (callers read it under two names).
 */
public class HttpResponse {

    private final int statusCode;

    public HttpResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getResponseCode() {
        return statusCode;
    }
}
