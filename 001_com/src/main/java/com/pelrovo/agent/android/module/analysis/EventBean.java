package com.pelrovo.agent.android.module.analysis;

import com.pelrovo.agent.android.core.bean.Env;

/**
 * One user-behaviour event of a session: "startup", "page" or "ending".
 */
public class EventBean {

    private String sequence;

    private String type;

    private String name;

    private String timestamp;

    private Env env;

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnv(Env env) {
        this.env = env;
    }
}
