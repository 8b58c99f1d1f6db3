package com.pelrovo.agent.android.ruem.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebUtils {
    /** The opening head tag: {@code <head>} or {@code <head attr...>}, in any case (not {@code <header>}). */
    private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private WebUtils() {
    }

    /**
     * @return {index of the opening head tag, length of that tag}, or {-1, 0} when the page has none
     */
    public static int[] findHeadLocation(String html) {
        if (html != null) {
            Matcher m = HEAD_TAG.matcher(html);
            if (m.find()) {
                return new int[] { m.start(), m.end() - m.start() };
            }
        }
        return new int[] { -1, 0 };
    }
}
