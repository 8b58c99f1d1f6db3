package com.pelrovo.cordova.agent.android.ruem.callback;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrovo.agent.android.ruem.agent.JsNativeBridge;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.JsAgentUtils;
import com.pelrovo.cordova.agent.android.util.ReflectionUtils;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;

@SuppressWarnings("deprecation")
public final class CordovaWebViewCallback {

    private static final String LOG_TAG = "PelroVo-" + CordovaWebViewCallback.class.getSimpleName();

    public static WebViewClient setWebViewClient(CordovaWebView thiz, final WebViewClient client) {
        if (thiz != null && client != null
                && thiz instanceof CordovaWebView
                && client instanceof CordovaWebViewClient) {

            final boolean registerResult = JsNativeBridge.getInstance().registerWebView(thiz);
            Utility.zlogE(LOG_TAG, "setWebViewClient did registerResult："+registerResult);

            if (client instanceof IceCreamCordovaWebViewClient) {
                final IceCreamCordovaWebViewClient iceCordovaWebViewClient = (IceCreamCordovaWebViewClient) client;
                final CordovaInterface cordova = (CordovaInterface) ReflectionUtils.getFieldValue(iceCordovaWebViewClient, "cordova");
                final CordovaWebView appView = (CordovaWebView) ReflectionUtils.getFieldValue(iceCordovaWebViewClient, "appView");
                if (cordova == null) {
                    return iceCordovaWebViewClient;
                }

                return new IceCreamCordovaWebViewClient(cordova,appView) {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try{
                            if(registerResult){
                                Utility.zlogE(LOG_TAG, "setWebViewClient onPageFinished url:" + url);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    view.evaluateJavascript(JsAgentUtils.getBiAgent(), null);
                                }
                                view.loadUrl("javascript:try{if(typeof(window._PelroVoBridge) == 'undefined'){console.error('window._PelroVoBridge do not exists!!!');}else{window.miwebview();}}catch(err){}");
                            }

                            iceCordovaWebViewClient.onPageFinished(view, url);
                        }catch(Throwable exception){
                            Utility.zlogE(LOG_TAG,"setWebViewClient onPageFinished Throwable : "+exception);
                        }
                    }

                    @Override
                    public void setWebView(CordovaWebView webView) {
                        iceCordovaWebViewClient.setWebView(webView);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return  iceCordovaWebViewClient.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        iceCordovaWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        iceCordovaWebViewClient.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        iceCordovaWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        iceCordovaWebViewClient.onReceivedSslError(view, handler, error);
                    }

                    @Override
                    public void setAuthenticationToken(AuthenticationToken authenticationToken, String host, String realm) {
                        iceCordovaWebViewClient.setAuthenticationToken(authenticationToken, host, realm);
                    }

                    @Override
                    public AuthenticationToken removeAuthenticationToken(String host, String realm) {
                        return iceCordovaWebViewClient.removeAuthenticationToken(host,realm);
                    }

                    @Override
                    public AuthenticationToken getAuthenticationToken(String host, String realm) {
                        return iceCordovaWebViewClient.getAuthenticationToken(host, realm);
                    }

                    @Override
                    public void clearAuthenticationTokens() {
                        iceCordovaWebViewClient.clearAuthenticationTokens();
                    }
                };
            } else {
                final CordovaWebViewClient cordovaWebViewClient = (CordovaWebViewClient) client;
                final CordovaInterface cordova = (CordovaInterface) ReflectionUtils.getFieldValue(cordovaWebViewClient, "cordova");
                final CordovaWebView appView = (CordovaWebView) ReflectionUtils.getFieldValue(cordovaWebViewClient, "appView");
                if (cordova == null) {
                    return cordovaWebViewClient;
                }

                return new CordovaWebViewClient(cordova,appView) {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try{
                            if (registerResult) {
                                Utility.zlogE(LOG_TAG, "setWebViewClient onPageFinished url:" + url);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    view.evaluateJavascript(JsAgentUtils.getBiAgent(), null);
                                }
                                view.loadUrl("javascript:try{if(typeof(window._PelroVoBridge) == 'undefined'){console.error('window._PelroVoBridge do not exists!!!');}else{window.miwebview();}}catch(err){}");
                            }

                            cordovaWebViewClient.onPageFinished(view, url);
                        }catch(Throwable exception){
                            Utility.zlogE(LOG_TAG,"setWebViewClient onPageFinished Throwable : "+exception);
                        }
                    }



                    @Override
                    public void setWebView(CordovaWebView webView) {
                        cordovaWebViewClient.setWebView(webView);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return  cordovaWebViewClient.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        cordovaWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        cordovaWebViewClient.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        cordovaWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        cordovaWebViewClient.onReceivedSslError(view, handler, error);
                    }

                    @Override
                    public void setAuthenticationToken(AuthenticationToken authenticationToken, String host, String realm) {
                        cordovaWebViewClient.setAuthenticationToken(authenticationToken, host, realm);
                    }

                    @Override
                    public AuthenticationToken removeAuthenticationToken(String host, String realm) {
                        return cordovaWebViewClient.removeAuthenticationToken(host,realm);
                    }

                    @Override
                    public AuthenticationToken getAuthenticationToken(String host, String realm) {
                        return cordovaWebViewClient.getAuthenticationToken(host, realm);
                    }

                    @Override
                    public void clearAuthenticationTokens() {
                        cordovaWebViewClient.clearAuthenticationTokens();
                    }
                };

            }
        }
        return client;
    }
}
