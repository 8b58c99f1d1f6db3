package com.pelrovo.agent.android.core;

/**
 * A module of the 001 line. PelroVoAgent.start creates each module, calls {@link #init()}, then {@link #start()};
 * a module checks {@link #enable()} itself where its switch matters.
 */
public abstract class AgentModule {

    /** Unique id: the module's class name. */
    protected String id;

    protected String author;

    protected String name;

    protected String createTime;

    protected String description;

    public abstract void init();

    public void start() {
    }

    public abstract boolean enable();
}
