package com.blueware.agent.android.extension;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;

/**
 * The navigation timing of one WebView page load: its URL and the timing marks (ms) as the page's JS reported them.
 */
public class PageTimingData {

    private final String url;

    private final long[] timings;

    public PageTimingData(String url, long[] timings) {
        this.url = url == null ? "" : url;
        this.timings = timings == null ? new long[0] : timings.clone();
    }

    public PageTimingData copy() {
        return new PageTimingData(url, timings);
    }

    /** True when the other entry is the same page load. */
    public boolean has(PageTimingData other) {
        return other != null && url.equals(other.url) && Arrays.equals(timings, other.timings);
    }

    /** [url, mark1, mark2, ...] */
    public JsonElement asJsonArray() {
        JsonArray array = new JsonArray();
        array.add(new JsonPrimitive(url));
        for (long timing : timings) {
            array.add(new JsonPrimitive(timing));
        }
        return array;
    }
}
