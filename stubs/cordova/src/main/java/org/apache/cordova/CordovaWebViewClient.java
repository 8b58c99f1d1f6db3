/*
 * Stand-in for org.apache.cordova.CordovaWebViewClient of cordova-android 3.x (removed in 4.0), which no package
 * registry serves. Written against the Cordova 10 types (CordovaWebView is an interface there), with only the
 * members the agent's CordovaWebViewCallback calls, doing what the 3.x class did with them: page events go to the
 * plugins through appView.postMessage, stored HTTP auth tokens answer auth requests. Fields cordova and appView
 * keep the 3.x names (the agent reads them by reflection).
 */
package org.apache.cordova;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;

public class CordovaWebViewClient extends WebViewClient {
    protected final CordovaInterface cordova;
    protected CordovaWebView appView;
    boolean isCurrentlyLoading;
    private final Hashtable<String, AuthenticationToken> authenticationTokens = new Hashtable<String, AuthenticationToken>();

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    public void setWebView(CordovaWebView view) {
        this.appView = view;
    }

    /** A plugin may take the URL over; otherwise the WebView loads it. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        PluginManager plugins = appView == null ? null : appView.getPluginManager();
        return plugins != null && plugins.onOverrideUrlLoading(url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        AuthenticationToken token = getAuthenticationToken(host, realm);
        if (token != null) {
            handler.proceed(token.getUserName(), token.getPassword());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        isCurrentlyLoading = true;
        appView.postMessage("onPageStarted", url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!isCurrentlyLoading && !url.startsWith("about:")) {
            return;
        }
        isCurrentlyLoading = false;
        appView.postMessage("onPageFinished", url);
        if (url.equals("about:blank")) {
            appView.postMessage("exit", null);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!isCurrentlyLoading) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("errorCode", errorCode);
            data.put("description", description);
            data.put("url", failingUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        appView.postMessage("onReceivedError", data);
    }

    /** A debuggable app accepts any certificate (as in development); a release app refuses. */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        ApplicationInfo info = cordova.getContext().getApplicationInfo();
        if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            handler.proceed();
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    public void setAuthenticationToken(AuthenticationToken authenticationToken, String host, String realm) {
        if (host == null) {
            host = "";
        }
        if (realm == null) {
            realm = "";
        }
        authenticationTokens.put(host.concat(realm), authenticationToken);
    }

    public AuthenticationToken removeAuthenticationToken(String host, String realm) {
        return authenticationTokens.remove(host.concat(realm));
    }

    /** The token for host and realm, else for the host, else for the realm, else the default one. */
    public AuthenticationToken getAuthenticationToken(String host, String realm) {
        AuthenticationToken token = authenticationTokens.get(host.concat(realm));
        if (token == null) {
            token = authenticationTokens.get(host);
        }
        if (token == null) {
            token = authenticationTokens.get(realm);
        }
        if (token == null) {
            token = authenticationTokens.get("");
        }
        return token;
    }

    public void clearAuthenticationTokens() {
        authenticationTokens.clear();
    }
}
