package com.pelrovo.agent.android.core.service;

/**
 * User app session batching from the server settings: linger time in ms and batch maximum.
 */
public class UserAppSessionConfig {

    private int interval = 60000;

    private int max;

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
