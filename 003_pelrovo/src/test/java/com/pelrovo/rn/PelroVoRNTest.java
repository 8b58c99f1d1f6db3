package com.pelrovo.rn;

import android.app.Activity;

import com.facebook.react.bridge.JavaMethodWrapper;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ModuleHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.pelrovo.agent.android.ruem.TestApp;
import com.pelrovo.agent.android.ruem.agent.ui.ActivityTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import collector.Collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The React Native module, made by its package and called as JS calls it, fills the stored report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PelroVoRNTest {

    public static class HomeActivity extends Activity {
    }

    @Test
    public void jsCallsShowInTheReport() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        PelroVoRN rn = (PelroVoRN) new PelroVoRNPackage().createNativeModules(context).get(0);
        context.onHostResume(Robolectric.buildActivity(HomeActivity.class).setup().get());

        rn.setUserId("rn-user-15chars");
        rn.setUserId("rn-user-16-chars");
        rn.addUserProperty("plan", "gold");
        rn.setAppKey("rn-app-key");
        rn.onRNPageStart("Home");
        long t = System.currentTimeMillis();
        rn.onRNClickStart("Buy", String.valueOf(t));
        rn.onRNClickEnd("Buy", String.valueOf(t + 250));

        JSONObject report = TestApp.awaitReport("actions", "actionName", "Touch on Buy");
        JSONObject action = TestApp.find(report, "actions", "actionName", "Touch on Buy");
        assertEquals("Home", action.getString("viewName"));
        assertEquals(250, action.getLong("duration"));
        JSONObject customer = report.getJSONObject("customer");
        assertEquals("rn-user-15chars", customer.getString("userId"));
        assertEquals("gold", customer.getJSONObject("properties").getString("plan"));
        for (Collector.Received r : TestApp.collector.received()) {
            if (r.body != null && r.body.contains("Touch on Buy")) {
                assertEquals("rn-app-key", r.appKey);
            }
        }
    }

    /** The bridge reads each method JS may call: it refuses a parameter JS cannot pass, and only a sync one returns. */
    @Test
    public void theBridgeTakesEveryMethodJsCalls() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        PelroVoRN rn = (PelroVoRN) new PelroVoRNPackage().createNativeModules(context).get(0);
        context.onHostResume(Robolectric.buildActivity(HomeActivity.class).setup().get());
        JavaModuleWrapper module = new JavaModuleWrapper(null, new ModuleHolder(rn));
        Map<String, JavaMethodWrapper> methods = new HashMap<>();
        for (Method m : PelroVoRN.class.getMethods()) {
            ReactMethod js = m.getAnnotation(ReactMethod.class);
            if (js != null) {
                JavaMethodWrapper method = new JavaMethodWrapper(module, m, js.isBlockingSynchronousMethod());
                method.getSignature();
                assertTrue(m.getName(), js.isBlockingSynchronousMethod() || m.getReturnType() == void.class);
                methods.put(m.getName(), method);
            }
        }

        methods.get("setPageName").invoke(null, JavaOnlyArray.of("Checkout"));
        assertEquals("Checkout", ActivityTracker.pageNames.get("HomeActivity"));
        methods.get("clearPageName").invoke(null, JavaOnlyArray.of());
        assertFalse(ActivityTracker.pageNames.containsKey("HomeActivity"));
    }
}
