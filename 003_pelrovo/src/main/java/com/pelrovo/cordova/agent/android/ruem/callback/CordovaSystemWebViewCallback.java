package com.pelrovo.cordova.agent.android.ruem.callback;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrovo.agent.android.ruem.agent.JsNativeBridge;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.JsAgentUtils;
import com.pelrovo.cordova.agent.android.util.ReflectionUtils;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public final class CordovaSystemWebViewCallback {
    private static final String LOG_TAG = "PelroVo-" + CordovaSystemWebViewCallback.class.getSimpleName();

    public static WebViewClient setWebViewClient(SystemWebView thiz, final WebViewClient client) {
        if (thiz != null && client != null
                && thiz instanceof SystemWebView
                && client instanceof SystemWebViewClient) {

            final boolean registerResult = JsNativeBridge.getInstance().registerWebView(thiz);

            final SystemWebViewClient systemWebViewClient = (SystemWebViewClient) client;
            final SystemWebViewEngine parentEngine = (SystemWebViewEngine) ReflectionUtils.getFieldValue(systemWebViewClient, "parentEngine");
            if (parentEngine == null) {
                Utility.zlogE(LOG_TAG, "fail readAttributeValue");
                return client;
            }

            return new SystemWebViewClient(parentEngine) {

                @Override
                public void onPageFinished(WebView view, String url) {
                    try{
                        if(registerResult) {
                            Utility.zlogE(LOG_TAG, "setWebViewClient onPageFinished url:" + url);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                view.evaluateJavascript(JsAgentUtils.getBiAgent(), null);
                            }
                            view.loadUrl("javascript:try{if(typeof(window._PelroVoBridge) == 'undefined'){console.error('window._PelroVoBridge do not exists!!!');}else{window.miwebview();}}catch(err){}");
                        }

                        if(systemWebViewClient!=null ) {
                            systemWebViewClient.onPageFinished(view, url);
                        }
                    }catch(Throwable exception){
                        Utility.zlogE(LOG_TAG,"setWebViewClient onPageFinished Throwable : "+exception);
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                     if (systemWebViewClient!=null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                         return systemWebViewClient.shouldInterceptRequest(view,url);
                     }
                    return null;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (systemWebViewClient!=null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        return systemWebViewClient.shouldInterceptRequest(view,request);
                    }
                    return null;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if(systemWebViewClient!=null) {
                        systemWebViewClient.onPageStarted(view, url, favicon);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (systemWebViewClient!=null){
                        try {
                            return systemWebViewClient.shouldOverrideUrlLoading(view, url);
                        }catch (Exception e){
                            return false;
                        }
                    }
                    return false;
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,  WebResourceRequest request) {
                    if (systemWebViewClient!=null&&Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
                        try {
                            return systemWebViewClient.shouldOverrideUrlLoading(view,request);
                        }catch (Exception e){
                            return false;
                        }

                    }
                    return false;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    if(systemWebViewClient!=null) {
                        systemWebViewClient.onLoadResource(view, url);
                    }
                }

                @Override
                public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                    if(systemWebViewClient!=null) {
                        systemWebViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if(systemWebViewClient!=null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        systemWebViewClient.onReceivedError(view, request,error);
                    }
                }

                @Deprecated
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if(systemWebViewClient!=null) {
                        systemWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                    }
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    if(systemWebViewClient!=null&&Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        systemWebViewClient.onPageCommitVisible(view, url);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    if (systemWebViewClient!=null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                        systemWebViewClient.onReceivedHttpError(view, request, errorResponse);
                    }
                }

                @Override
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    if (systemWebViewClient!=null&&Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ){
                        systemWebViewClient.onReceivedClientCertRequest(view, request);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if(systemWebViewClient!=null&&Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                        systemWebViewClient.onReceivedSslError(view, handler, error);
                    }
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    if(systemWebViewClient!=null) {
                        systemWebViewClient.onFormResubmission(view, dontResend, resend);
                    }
                }

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    if(systemWebViewClient!=null) {
                        systemWebViewClient.doUpdateVisitedHistory(view, url, isReload);
                    }
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                   if(systemWebViewClient!=null) {
                      systemWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                   }
                }

                @Override
                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    if (systemWebViewClient!=null){
                        return systemWebViewClient.shouldOverrideKeyEvent(view, event);
                    }
                    return false;
                }

                @Override
                public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                    if (systemWebViewClient!=null){
                        systemWebViewClient.onUnhandledKeyEvent(view, event);
                    }
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    if (systemWebViewClient!=null){
                        systemWebViewClient.onScaleChanged(view, oldScale, newScale);
                    }
                }

                @Override
                public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                    if (systemWebViewClient!=null&&Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
                        systemWebViewClient.onReceivedLoginRequest(view, realm, account,args);
                    }
                }

                @Override
                public void onUnhandledInputEvent(WebView view, InputEvent event) {
                    if (systemWebViewClient!=null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        systemWebViewClient.onUnhandledInputEvent(view, event);
                    }
                }

                @Override
                public void setAuthenticationToken(AuthenticationToken authenticationToken, String host, String realm) {
                systemWebViewClient.setAuthenticationToken(authenticationToken, host, realm);
                }

                @Override
                public AuthenticationToken removeAuthenticationToken(String host, String realm) {
                return systemWebViewClient.removeAuthenticationToken(host,realm);
                }

                @Override
                public AuthenticationToken getAuthenticationToken(String host, String realm) {
                return systemWebViewClient.getAuthenticationToken(host, realm);
                }

                @Override
                public void clearAuthenticationTokens() {
                 systemWebViewClient.clearAuthenticationTokens();
                }
            };
        }

        return client;
    }
}
