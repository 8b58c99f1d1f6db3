/*
 * Holds the collection switches and timing values parsed from the server. All fields are boxed, so
 * any field never assigned stays null, for example appId in disabledConfig, or configLoaded after
 * a JSON parse error.
 */
package com.pelrovo.agent.android.ruem.agent.comm;

public class ServerConfig {

    public Integer appId;

    public Boolean httpCollected;
    public Boolean socketCollected;
    public Boolean httpParameterCollected;
    public Boolean httpRequestHeaderCollected;
    public Boolean httpResponseHeaderCollected;
    public Boolean errorHttpResponseCollected;

    public Boolean webViewCollected;

    public Boolean crashCollected;

    public Boolean lifeCycleCollected;
    public Boolean actionCollected;
    public Boolean anrCollected;

    public Boolean dnsCollected;
    
    public Integer visitTimeout;
    public Integer dataSendInterval;
    public Integer slowPageThreshold;

    public Boolean configLoaded;

    public String serverMessage;
}
