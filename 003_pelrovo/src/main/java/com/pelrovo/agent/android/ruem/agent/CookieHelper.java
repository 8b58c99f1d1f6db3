/*
 * Builds and stores the agent's two cookies in the WebView cookie store for every registered
 * domain. createAdkCookie and setAdkCookie format a value, pass it through buildCookieString, and
 * hand it to writeCookieToDomains, which gets the store from getCookieManager and sets the cookie
 * once per domain. The domain set in cookieDomains is shared static state filled by
 * addCookieDomain, so cookies written before a domain is added never reach that domain.
 */
package com.pelrovo.agent.android.ruem.agent;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class CookieHelper {
    private static final String LOGTAG = Constants.LOG_PREFIX + CookieHelper.class.getSimpleName();

    public static final String DT_ADK_COOKIE_NAME = "dtAdk";
    public static final String DT_ADK_TAG_COOKIE_NAME = "dtAdkTag";
    public static final String COOKIE_SEPARATOR = "; ";

    /**
     * Target hosts for every cookie write; a HashSet, so each domain is stored once.
     */
    public static Set<String> cookieDomains = new HashSet<>();

    /**
     * Value is visitor, session and application id joined by underscores with a trailing "m", e.g.
     * 12, 3, "abc" gives "dtAdk=12_3_abc_m"; the returned string is the full name=value pair.
     */
    static String createAdkCookie(Context context, long visitorId, long sessionId, String applicationId) {
        StringBuilder sb = new StringBuilder();
        sb.append(visitorId + "_");
        sb.append(sessionId + "_");
        sb.append(applicationId + "_m");

        String cookie = buildCookieString(DT_ADK_COOKIE_NAME, sb.toString());
        writeCookieToDomains(context, cookie);

        return cookie;
    }

    /**
     * A null value does not just clear the tag: the stored token's last underscore field is
     * replaced by 0, e.g. "dtAdkTag=a_b_7" becomes "dtAdkTag=a_b_0".
     */
    static void setAdkCookie(Context context, String cookieValue) {
        try {
            String cookie = buildCookieString(DT_ADK_TAG_COOKIE_NAME, cookieValue);
            CookieManager cookieManager = getCookieManager(context);
            // With no stored tag on any domain the cookie stays "dtAdkTag=" with an empty value.
            if (null == cookieValue && null != cookieManager) {
                for (Iterator<String> i = cookieDomains.iterator(); i.hasNext();) {
                    String domain = i.next();
                    String cookies = cookieManager.getCookie(domain);
                    if (cookies != null) {
                        int index = cookies.indexOf(DT_ADK_TAG_COOKIE_NAME);
                        if (index > -1) {
                            String[] cookieTokens = cookies.split(COOKIE_SEPARATOR);
                            int tokenCount = cookieTokens.length;
                            for (int j = 0; j < tokenCount; j++) {
                                String cookieToken = cookieTokens[j];
                                if (cookieToken.startsWith(DT_ADK_TAG_COOKIE_NAME)) {
                                    // Matching tokens are already in stored form, so the rebuilt
                                    // string is written as is, without encoding again.
                                    int position = cookieToken.lastIndexOf("_");
                                    if (position > 0) {
                                        cookie = cookieToken.substring(0, position) + "_" + 0;
                                    }

                                    // Leaves only the token loop; the domain loop goes on, so a
                                    // later domain's tag overrides an earlier one.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            writeCookieToDomains(context, cookie);
        } catch (Exception e) {
            Utility.zlogE(LOGTAG, "Failed to set cookie for ws agent", e);
        } catch (OutOfMemoryError e) {
            Utility.zlogE(LOGTAG, e.getMessage());
        }
    }

    public static CookieManager getCookieManager(Context context) {
        try {
            // Without a context the sync manager must already exist, or getInstance throws and
            // null is returned.
            if (null != context)
                CookieSyncManager.createInstance(context);

            CookieSyncManager.getInstance();//singleton...
            if (!CookieManager.getInstance().acceptCookie())
                CookieManager.getInstance().setAcceptCookie(true);

            return CookieManager.getInstance();
        } catch (Exception e) {
            Utility.zlogE(LOGTAG, e.toString());
        }

        return null;
    }

    public static void writeCookieToDomains(Context context, String cookie) {
        CookieManager cookieManager = getCookieManager(context);
        // With an empty domain set no cookie is set, but the store is still synced.
        if (null != cookieManager && null != cookie) {
            for (Iterator<String> i = cookieDomains.iterator(); i.hasNext();) {
                String domain = i.next();
                if (Constants.DEBUG) {
                    Utility.zlogI(LOGTAG, String.format("acceptCookie:%s cookie:%s domain: %s",
                            cookieManager.acceptCookie(), cookie, domain));
                }

                cookieManager.setCookie(domain, cookie);
            }

            CookieSyncManager.getInstance().sync();
        }
    }

    private static String buildCookieString(String cookieName, String cookieValue) {
        String cookie = cookieName + "=";
        // A null value yields just "name=".
        if (null == cookieValue)
            return cookie;

        return cookie + encodeCookieValue(cookieValue);
    }

    private static String encodeCookieValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Utility.zlogW(LOGTAG, "unable to UTF-8 encode cookie: " + e.getMessage());
            // Falls back to the raw, unencoded value.
            return value;
        }
    }

    /**
     * Returns false when the domain was already present.
     */
    protected static boolean addCookieDomain(String newDomain) {
        return cookieDomains.add(newDomain);
    }
}
