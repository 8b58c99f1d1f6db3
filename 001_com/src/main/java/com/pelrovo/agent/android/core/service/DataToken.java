package com.pelrovo.agent.android.core.service;

/**
 * The account and app ids the server hands out in data_token; valid when both are set.
 */
public class DataToken {

    private final int accountId;

    private final int agentId;

    public DataToken(int accountId, int agentId) {
        this.accountId = accountId;
        this.agentId = agentId;
    }

    public boolean isValid() {
        return accountId > 0 && agentId > 0;
    }
}
