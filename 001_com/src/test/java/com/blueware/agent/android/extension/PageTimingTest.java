package com.blueware.agent.android.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.pelrovo.agent.android.PelroVoAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebView page timings serialised for harvest, at most 15 pages kept. */
@RunWith(RobolectricTestRunner.class)
public class PageTimingTest {

    @Test
    public void pageAndResourceTimingsSerialisedForAtMostFifteenPages() {
        PelroVoAgent.start(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1");
        PageTimingRegistry registry = PageTimingRegistry.getInstance();
        registry.clear();

        PageTimingModel model = PageTimingModel.newInstance("home");
        assertTrue(model.addPageData(new PageTimingData("http://a/home", new long[] {1, 5, 9})));
        assertFalse("the same page load is kept once",
                model.addPageData(new PageTimingData("http://a/home", new long[] {1, 5, 9})));
        model.addResourceData(new ResourceTimingData("http://a/app.js", "script", 3, 4));
        model.addBlueWareGuid("guid-1");
        registry.addPageTimingModel(model);

        JsonArray record = registry.asJsonArray().get(0).getAsJsonArray().get(0).getAsJsonArray();
        JsonArray metadata = record.get(0).getAsJsonArray();
        assertEquals("home", metadata.get(0).getAsString());
        assertEquals("Android", metadata.get(2).getAsString());
        assertEquals("[[\"http://a/home\",1,5,9]]", record.get(1).toString());
        assertEquals("script", record.get(2).getAsJsonArray().get(0).getAsJsonObject().get("initiatorType").getAsString());
        assertEquals("[\"guid-1\"]", record.get(3).toString());

        for (int i = 0; i < 16; i++) {
            registry.addPageTimingModel(PageTimingModel.newInstance("page" + i));
        }
        assertEquals(15, registry.asJsonArray().size());
    }
}
