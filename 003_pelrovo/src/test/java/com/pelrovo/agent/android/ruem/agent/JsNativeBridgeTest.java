package com.pelrovo.agent.android.ruem.agent;

import static org.junit.Assert.assertEquals;

import com.pelrovo.agent.android.ruem.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What a page hands to window._PelroVoBridge ends in the report, as js events and actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class JsNativeBridgeTest {

    @Test
    public void pageDataAndPageActionsReachTheReport() throws Exception {
        JsNativeBridge bridge = JsNativeBridge.getInstance();
        String ajax = "https://shop.example/api/cart";
        String body = "{\"method\":\"POST\",\"status\":200,\"startTime\":1,\"duration\":42,\"page\":\"https://shop.example/\"}";

        // as the page script (bi-agent.js) calls it; sent on its own, without an action in the same report
        assertEquals(JsNativeBridge.OK, bridge.onReceiveBiData(ajax, body, "ajax"));
        JSONObject js = TestApp.awaitEvent("js", "url", ajax);
        assertEquals(body, js.getString("body"));
        assertEquals("ajax", js.getString("type"));

        String checkout = bridge.enterAction("Checkout");
        String pay = bridge.enterAction("Pay", checkout);
        assertEquals(JsNativeBridge.OK, bridge.leaveAction(pay));
        assertEquals(JsNativeBridge.OK, bridge.leaveAction(checkout));
        assertEquals(JsNativeBridge.ACTION_NOT_FOUND, bridge.leaveAction(checkout));
        assertEquals(null, bridge.enterAction("Orphan", checkout));

        // each action in its own report: the sender's timer may send them apart
        assertEquals(checkout, TestApp.awaitEvent("actions", "actionName", "Checkout").getString("actionID"));
        assertEquals(checkout, TestApp.awaitEvent("actions", "actionName", "Pay").getString("parentID"));
    }
}
