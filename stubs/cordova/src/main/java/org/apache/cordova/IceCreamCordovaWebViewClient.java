/*
 * Stand-in for org.apache.cordova.IceCreamCordovaWebViewClient of cordova-android 3.x (removed in 4.0), which no
 * package registry serves: the CordovaWebViewClient that 3.x used from Android 4.0 (API 14) on. The agent's
 * CordovaWebViewCallback calls only the members it inherits from the CordovaWebViewClient stand-in.
 */
package org.apache.cordova;

public class IceCreamCordovaWebViewClient extends CordovaWebViewClient {

    public IceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
    }
}
