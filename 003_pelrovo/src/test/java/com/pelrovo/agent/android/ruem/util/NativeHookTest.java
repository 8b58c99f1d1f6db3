package com.pelrovo.agent.android.ruem.util;

import android.content.Context;

import com.pelrovo.agent.android.ruem.TestApp;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import collector.Collector;

import static org.junit.Assert.assertTrue;

/** With the server's dns switch kept from the last start, libhook reports the DNS look-ups and connects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NativeHookTest.HookApp.class)
public class NativeHookTest {

    /** The app as it starts again after a run whose settings turned the dns switch on. */
    public static class HookApp extends TestApp {
        @Override
        public void onCreate() {
            getSharedPreferences("file_sp_switch", Context.MODE_PRIVATE).edit()
                    .putBoolean("key_sp_switch_dns", true).commit();
            super.onCreate();
        }
    }

    @Test
    public void dnsAndConnectOfARequestReachTheReport() throws Exception {
        TestApp.collector.await("/mi/dc/v3/agent/settings", 0, 10000);
        for (int i = 0; i < 50 && !AgentCore.dnsSwitch.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(SharedPreferenceUtil.getBoolean("file_sp_switch", "key_sp_switch_dns", false));

        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18090/page").openConnection();
        InputStream in = connection.getInputStream();
        while (in.read() != -1) {
        }
        in.close();

        boolean lookedUp = false;
        boolean connected = false;
        for (int i = 0; i < 60 && !(lookedUp && connected); i++) {
            PelroVoAgent.flushEvents();
            Thread.sleep(250);
            for (Collector.Received r : TestApp.collector.received()) {
                JSONObject dns = r.path.endsWith("/action/report") ? new JSONObject(r.body).optJSONObject("dns") : null;
                if (dns != null) {
                    lookedUp |= has(dns.optJSONArray("dns"), "localhost");
                    connected |= has(dns.optJSONArray("connect"), "localhost");
                }
            }
        }
        assertTrue("dns event of localhost", lookedUp);
        assertTrue("connect event of localhost", connected);

        // a connect is named by the look-up that returned its very address, not by one whose address starts alike
        MyJNIHelper.callback("{\"type\":\"dns\",\"host\":\"shop.example\",\"ips\":[\"10.9.8.12\"],\"time\":1,\"errno\":0,\"err_desc\":\"\"}");
        MyJNIHelper.callback("{\"type\":\"connect\",\"ip\":\"10.9.8.1\",\"port\":\"80\",\"time\":1,\"errno\":0,\"err_desc\":\"\"}");
        MyJNIHelper.callback("{\"type\":\"connect\",\"ip\":\"10.9.8.12\",\"port\":\"80\",\"time\":1,\"errno\":0,\"err_desc\":\"\"}");
        boolean named = false;
        for (int i = 0; i < 60 && !named; i++) {
            PelroVoAgent.flushEvents();
            Thread.sleep(250);
            for (Collector.Received r : TestApp.collector.received()) {
                JSONObject dns = r.path.endsWith("/action/report") ? new JSONObject(r.body).optJSONObject("dns") : null;
                named |= dns != null && has(dns.optJSONArray("connect"), "shop.example");
            }
        }
        assertTrue("connect event of shop.example", named);
        for (Collector.Received r : TestApp.collector.received()) {
            assertTrue(r.body == null || !r.body.contains("\"10.9.8.1\""));
        }
    }

    private static boolean has(JSONArray events, String domain) {
        for (int i = 0; events != null && i < events.length(); i++) {
            if (domain.equals(events.optJSONObject(i).optString("domain"))) {
                return true;
            }
        }
        return false;
    }
}
