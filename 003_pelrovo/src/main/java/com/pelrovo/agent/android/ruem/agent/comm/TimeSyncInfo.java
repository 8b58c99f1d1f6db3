package com.pelrovo.agent.android.ruem.agent.comm;

/**
 * One time sample of a time sync: for the server, the time it received the request and the time it answered; for the
 * agent, the time it sent the request and the time it got the answer.
 */
public class TimeSyncInfo {
    public long requestTime;
    public long responseTime;
}
