package com.pelrovo.agent.android.ruem.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrovo.agent.android.ruem.ext.jsi.JsNativeBridgeAPI17;
import com.pelrovo.agent.android.ruem.util.JsAgentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Callback.setWebViewClient for WebView and Tencent X5, and addBiAgent. */
@RunWith(RobolectricTestRunner.class)
public class WebViewHooksTest {
    static final String URL = "https://shop.example/index.html";
    static final String MIWEBVIEW = "window.miwebview()";

    private final List<String> calls = new ArrayList<String>();
    private final WebResourceResponse appResponse = new WebResourceResponse("text/plain", "UTF-8", null);

    @Test
    public void setWebViewClientRegistersTheBridgeAndForwardsToTheAppClient() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebViewClient app = new WebViewClient() {
            @Override public void onPageStarted(WebView v, String url, Bitmap favicon) { calls.add("started " + url); }
            @Override public void onPageFinished(WebView v, String url) { calls.add("finished " + url); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { calls.add("override " + url); return true; }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { calls.add("intercept"); return appResponse; }
            @Override public void onLoadResource(WebView v, String url) { calls.add("resource " + url); }
            @Override public void onReceivedError(WebView v, int code, String d, String url) { calls.add("error " + code); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { calls.add("httpError"); }
            @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reload) { calls.add("history " + url); }
        };

        Callback.setWebViewClient(webView, app);

        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.getJavascriptInterface("_PelroVoBridge") instanceof JsNativeBridgeAPI17);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        WebViewClient wrapper = shadow.getWebViewClient();
        assertNotSame(app, wrapper);

        wrapper.onPageStarted(webView, URL, null);
        assertTrue(wrapper.shouldOverrideUrlLoading(webView, URL));
        assertEquals(appResponse, wrapper.shouldInterceptRequest(webView, (WebResourceRequest) null));
        wrapper.onLoadResource(webView, URL);
        wrapper.onReceivedError(webView, -2, "lookup", URL);
        wrapper.onReceivedHttpError(webView, null, null);
        wrapper.doUpdateVisitedHistory(webView, URL, false);
        wrapper.onPageFinished(webView, URL);

        assertEquals(Arrays.asList("started " + URL, "override " + URL, "intercept", "resource " + URL, "error -2",
                "httpError", "history " + URL, "finished " + URL), calls);
        assertEquals(JsAgentUtils.getBiAgent(), shadow.getLastEvaluatedJavascript());
        assertTrue(shadow.getLastLoadedUrl().contains(MIWEBVIEW));

        // an app client with only the request variant (Android 7+) is asked for it
        Callback.setWebViewClient(webView, new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { calls.add("override request"); return true; }
        });
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, (WebResourceRequest) null));
        assertEquals("override request", calls.get(calls.size() - 1));
    }

    @Test
    public void requestCallbacksReachTheAppClientFromTheApiLevelThatBringsThem() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        Callback.setWebViewClient(webView, new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { calls.add("intercept"); return appResponse; }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { calls.add("error"); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { calls.add("httpError"); }
        });
        WebViewClient wrapper = shadowOf(webView).getWebViewClient();
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
            assertEquals(appResponse, wrapper.shouldInterceptRequest(webView, (WebResourceRequest) null));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
            wrapper.onReceivedError(webView, null, null);
            wrapper.onReceivedHttpError(webView, null, null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Arrays.asList("intercept", "error", "httpError"), calls);
    }

    @Test
    public void x5SetWebViewClientRegistersTheBridgeAndForwardsToTheAppClient() {
        com.tencent.smtt.sdk.WebView x5 = new com.tencent.smtt.sdk.WebView(RuntimeEnvironment.getApplication());
        com.tencent.smtt.sdk.WebViewClient app = new com.tencent.smtt.sdk.WebViewClient() {
            @Override public void onPageStarted(com.tencent.smtt.sdk.WebView v, String url, Bitmap favicon) { calls.add("started " + url); }
            @Override public void onPageFinished(com.tencent.smtt.sdk.WebView v, String url) { calls.add("finished " + url); }
            @Override public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView v, String url) { calls.add("override " + url); return true; }
            @Override public void onReceivedError(com.tencent.smtt.sdk.WebView v, int code, String d, String url) { calls.add("error " + code); }
        };

        Callback.setWebViewClient(x5, app);

        // without the X5 core (as here) the X5 WebView runs on a system WebView
        ShadowWebView shadow = shadowOf((WebView) x5.getView());
        assertTrue(shadow.getJavascriptInterface("_PelroVoBridge") instanceof JsNativeBridgeAPI17);
        com.tencent.smtt.sdk.WebViewClient wrapper = x5.getWebViewClient();
        assertNotSame(app, wrapper);

        wrapper.onPageStarted(x5, URL, null);
        assertTrue(wrapper.shouldOverrideUrlLoading(x5, URL));
        wrapper.onReceivedError(x5, -2, "lookup", URL);
        wrapper.onPageFinished(x5, URL);

        assertEquals(Arrays.asList("started " + URL, "override " + URL, "error -2", "finished " + URL), calls);
        assertEquals(JsAgentUtils.getBiAgent(), shadow.getLastEvaluatedJavascript());
        assertTrue(shadow.getLastLoadedUrl().contains(MIWEBVIEW));
    }

    @Test
    public void addBiAgentPutsTheScriptInTheHeadAndLeavesAPageWithoutHeadUnchanged() throws Exception {
        String page = "<html><!-- <head> old --><HEAD lang=\"zh\"><title>\u5546\u5e97</title></HEAD><body><header>h</header></body></html>";
        String out = new String(read(Callback.addBiAgent(new ByteArrayInputStream(page.getBytes("UTF-8")))), "UTF-8");
        assertEquals(page.replace("<HEAD lang=\"zh\">", "<HEAD lang=\"zh\"><script>" + JsAgentUtils.getBiAgent() + "</script>"), out);

        byte[] noHead = "<html><body><p>\u5546\u5e97</p></body></html>".getBytes("GBK");
        assertArrayEquals(noHead, read(Callback.addBiAgent(new ByteArrayInputStream(noHead))));
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
