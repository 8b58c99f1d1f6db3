package com.pelrovo.cordova.agent.android.ruem.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrovo.agent.android.ruem.ext.jsi.JsNativeBridgeAPI17;
import com.pelrovo.agent.android.ruem.util.JsAgentUtils;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Cordova hooks register the JS bridge, forward every callback and inject the agent on page finish. */
@RunWith(RobolectricTestRunner.class)
public class CordovaCallbacksTest {
    static final String URL = "https://localhost/index.html";
    static final List<String> FORWARDED = Arrays.asList("started " + URL, "override " + URL, "error -2", "auth realm",
            "finished " + URL);

    private static CordovaInterface cordova;
    private final List<String> calls = new ArrayList<String>();
    private final WebView view = new WebView(RuntimeEnvironment.getApplication());

    @Test
    public void cordova4SystemWebViewClientIsWrapped() {
        SystemWebView systemWebView = new SystemWebView(RuntimeEnvironment.getApplication());
        SystemWebViewEngine engine = new SystemWebViewEngine(systemWebView, new CordovaPreferences());
        SystemWebViewClient app = new SystemWebViewClient(engine) {
            @Override public void onPageStarted(WebView v, String url, Bitmap favicon) { calls.add("started " + url); }
            @Override public void onPageFinished(WebView v, String url) { calls.add("finished " + url); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { calls.add("override " + url); return true; }
            @Override public void onLoadResource(WebView v, String url) { calls.add("resource " + url); }
            @Override public void onReceivedError(WebView v, int code, String d, String url) { calls.add("error " + code); }
            @Override public void onReceivedHttpAuthRequest(WebView v, android.webkit.HttpAuthHandler h, String host, String realm) { calls.add("auth " + realm); }
            @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reload) { calls.add("history " + url); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest r) { calls.add("override request"); return true; }
        };

        WebViewClient wrapper = CordovaSystemWebViewCallback.setWebViewClient(systemWebView, app);

        assertTrue(wrapper instanceof SystemWebViewClient);
        assertNotSame(app, wrapper);
        assertBridge(systemWebView);
        exercise(wrapper, systemWebView);
        wrapper.onLoadResource(systemWebView, URL);
        wrapper.doUpdateVisitedHistory(systemWebView, URL, false);
        assertTrue(wrapper.shouldOverrideUrlLoading(systemWebView, (android.webkit.WebResourceRequest) null));
        List<String> expected = new ArrayList<String>(FORWARDED);
        expected.addAll(Arrays.asList("resource " + URL, "history " + URL, "override request"));
        assertEquals(expected, calls);
        assertInjected(systemWebView);
        assertTokensShared((SystemWebViewClient) wrapper, app);
    }

    @Test
    public void cordova4RequestCallbacksReachTheAppClientFromTheApiLevelThatBringsThem() {
        SystemWebView systemWebView = new SystemWebView(RuntimeEnvironment.getApplication());
        SystemWebViewClient app = new SystemWebViewClient(new SystemWebViewEngine(systemWebView, new CordovaPreferences())) {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { calls.add("intercept"); return null; }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { calls.add("error"); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { calls.add("httpError"); }
        };
        WebViewClient wrapper = CordovaSystemWebViewCallback.setWebViewClient(systemWebView, app);
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
            wrapper.shouldInterceptRequest(systemWebView, (WebResourceRequest) null);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
            wrapper.onReceivedError(systemWebView, null, null);
            wrapper.onReceivedHttpError(systemWebView, null, null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Arrays.asList("intercept", "error", "httpError"), calls);
    }

    @Test
    public void cordova3WebViewClientIsWrapped() throws Exception {
        CordovaWebView appView = cordovaWebView();
        CordovaWebViewClient app = new CordovaWebViewClient(cordova(), appView) {
            @Override public void onPageStarted(WebView v, String url, Bitmap favicon) { calls.add("started " + url); }
            @Override public void onPageFinished(WebView v, String url) { calls.add("finished " + url); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { calls.add("override " + url); return true; }
            @Override public void onReceivedError(WebView v, int code, String d, String url) { calls.add("error " + code); }
            @Override public void onReceivedHttpAuthRequest(WebView v, android.webkit.HttpAuthHandler h, String host, String realm) { calls.add("auth " + realm); }
            @Override public void setWebView(CordovaWebView webView) { calls.add("setWebView"); }
        };

        WebViewClient wrapper = CordovaWebViewCallback.setWebViewClient(appView, app);

        assertTrue(wrapper instanceof CordovaWebViewClient);
        assertNotSame(app, wrapper);
        assertBridge(view);
        exercise(wrapper, view);
        ((CordovaWebViewClient) wrapper).setWebView(appView);
        List<String> expected = new ArrayList<String>(FORWARDED);
        expected.add("setWebView");
        assertEquals(expected, calls);
        assertInjected(view);
        assertTokensShared((CordovaWebViewClient) wrapper, app);
    }

    @Test
    public void cordova3IceCreamClientIsWrappedAsIceCream() throws Exception {
        IceCreamCordovaWebViewClient app = new IceCreamCordovaWebViewClient(cordova(), cordovaWebView());

        WebViewClient wrapper = CordovaWebViewCallback.setWebViewClient(cordovaWebView(), app);

        assertTrue(wrapper instanceof IceCreamCordovaWebViewClient);
        assertNotSame(app, wrapper);
        assertBridge(view);
        wrapper.onPageStarted(view, URL, null);
        wrapper.onPageFinished(view, URL);
        // the app's client did its work: it told the plugins
        assertEquals(Arrays.asList("postMessage onPageStarted " + URL, "postMessage onPageFinished " + URL), calls);
        assertInjected(view);
    }

    private void exercise(WebViewClient wrapper, WebView webView) {
        wrapper.onPageStarted(webView, URL, null);
        assertTrue(wrapper.shouldOverrideUrlLoading(webView, URL));
        wrapper.onReceivedError(webView, -2, "lookup", URL);
        wrapper.onReceivedHttpAuthRequest(webView, null, "localhost", "realm");
        wrapper.onPageFinished(webView, URL);
    }

    private static void assertBridge(WebView webView) {
        assertTrue(shadowOf(webView).getJavascriptInterface("_PelroVoBridge") instanceof JsNativeBridgeAPI17);
    }

    private static void assertInjected(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(JsAgentUtils.getBiAgent(), shadow.getLastEvaluatedJavascript());
        assertTrue(shadow.getLastLoadedUrl().contains("window.miwebview()"));
    }

    private static void assertTokensShared(SystemWebViewClient wrapper, SystemWebViewClient app) {
        AuthenticationToken token = new AuthenticationToken();
        wrapper.setAuthenticationToken(token, "localhost", "realm");
        assertSame(token, app.getAuthenticationToken("localhost", "realm"));
        assertSame(token, wrapper.removeAuthenticationToken("localhost", "realm"));
    }

    private static void assertTokensShared(CordovaWebViewClient wrapper, CordovaWebViewClient app) {
        AuthenticationToken token = new AuthenticationToken();
        wrapper.setAuthenticationToken(token, "localhost", "realm");
        assertSame(token, app.getAuthenticationToken("localhost", "realm"));
        assertSame(token, wrapper.removeAuthenticationToken("localhost", "realm"));
    }

    /** A Cordova WebView whose view is {@link #view} and that records the messages its client posts. */
    private CordovaWebView cordovaWebView() {
        return (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CordovaWebView.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getView")) {
                            return view;
                        }
                        if (method.getName().equals("postMessage")) {
                            calls.add("postMessage " + args[0] + " " + args[1]);
                        }
                        return null;
                    }
                });
    }

    /**
     * A CordovaInterface that the hook only hands on. Generated, as its getActivity() returns androidx's
     * AppCompatActivity, which the test classpath lacks, so no Java source (nor a Proxy) can implement it here.
     */
    private static CordovaInterface cordova() throws Exception {
        if (cordova == null) {
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/pelrovo/cordova/agent/android/ruem/callback/AnyCordova", null,
                    "java/lang/Object", new String[] {"org/apache/cordova/CordovaInterface"});
            MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            cw.visitEnd();
            cordova = (CordovaInterface) MethodHandles.lookup().defineClass(cw.toByteArray()).getDeclaredConstructor()
                    .newInstance();
        }
        return cordova;
    }
}
