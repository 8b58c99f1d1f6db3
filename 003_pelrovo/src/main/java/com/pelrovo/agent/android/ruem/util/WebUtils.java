package com.pelrovo.agent.android.ruem.util;

public final class WebUtils {
    private WebUtils() {
    }

    /**
     * @return {index of the opening head tag, length of that tag}, found by {@link AgentUtils#findHeadLocation(String)}
     *         outside comments and CDATA; {0, 0} when the page has none
     */
    public static int[] findHeadLocation(String html) {
        return AgentUtils.findHeadLocation(html);
    }
}
