package com.pelrovo.agent.android.core.bean;

/**
 * The device and app state at the time of an event.
 */
public class Env {

    public String network;

    public int battery;

    /** Free RAM in MB. */
    public int memory;

    public String orientation;

    public String osVersion;

    public String appVersion;
}
