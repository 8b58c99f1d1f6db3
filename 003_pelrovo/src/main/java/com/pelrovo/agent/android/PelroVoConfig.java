/*
 * Static entry points through which the host app configures the agent at runtime. Each method
 * checks its argument and then writes it into shared state that the rest of the agent reads: the
 * CustomerInfo singleton, AdkSettings fields, WebRequestHooks, ActivityTracker.pageNames,
 * ConfigUtil flags or shared preferences. Input that fails a check is ignored, and the previously
 * stored value stays in place. Except for forbidSecondInit, nothing is returned, so a caller
 * cannot tell whether a value was accepted.
 */
package com.pelrovo.agent.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.crash.CrashCatcher;
import com.pelrovo.agent.android.ruem.agent.intf.ActivityLifecycleTracker;
import com.pelrovo.agent.android.ruem.agent.ui.ActivityTracker;
import com.pelrovo.agent.android.ruem.bean.CustomerInfo;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;
import com.pelrovo.agent.android.ruem.util.AgentUtils;
import com.pelrovo.agent.android.ruem.util.ConfigUtil;
import com.pelrovo.agent.android.ruem.util.SharedPreferenceUtil;

public class PelroVoConfig {

    /**
     * Shared-preferences key that setLoginUserName writes and clearLoginUserName removes, so the
     * two must use the same constant.
     */
    public static final String KEY_PERSISTENT_USERNAME = "key_persistent_username";
    public final static String VERSION = "5.5.5.2";
    /**
     * Stays null until a non-null handler is passed to setPelroVoUncaughtExceptionHandler; each
     * later non-null call replaces it.
     */
    public static Thread.UncaughtExceptionHandler mHandler; // 用户自定义
    // 抓异常的handler

    /**
     * 添加用户属性
     *
     * @param propKey   用户属性key
     * @param propValue 用户属性值
     */
    public static void addUserProperty(String propKey, String propValue) {
        CustomerInfo.getInstance().addProperty(propKey, propValue);
    }

    /**
     * @param userId 标志当前用户，注意userId不要超过15个字符,
     *               该API可以调用多次,最后一次调用有效
     */
    public static void setUserId(String userId) {
        // The id is stored only when AgentUtils.checkLength accepts it against the limit 15; a
        // rejected value leaves the earlier userId unchanged.
        if (AgentUtils.checkLength(userId, 15)) {
            CustomerInfo.getInstance().userId = userId;
        }
    }

    /**
     *
     * @deprecated
     * user use {@link #setUserId(String userid)}
     * @param userName  标志当前用户，注意userName不要超过15个字符,
     *                  该API可以调用多次,最后一次调用有效
     */
    @Deprecated
    public static void setUserName(String userName) {
        // Same length rule as setUserId, but it writes the separate userName field.
        if (AgentUtils.checkLength(userName, 15)) {
            CustomerInfo.getInstance().userName = userName;
        }
    }

    /**
     * 设置是不是不要多次调用 config
     * @param ctx 上下文对象
     * @return true if has been init, false else
     */
    public static boolean forbidSecondInit(Context ctx) {
        // The flag is rewritten on every call to match the current initialization state, so a call
        // made before initialization leaves it false.
        if (ConfigUtil.isInitialized(ctx)) {
            ConfigUtil.forbidSecondInit = true;
        }
        else {
            ConfigUtil.forbidSecondInit = false;
        }

        return ConfigUtil.forbidSecondInit;
    }

    /**
     * 设置应用的AppKey
     *
     * @param appKey 应用的AppKey
     */
    public static void setAppKey(String appKey) {
        // A null or empty key returns early, so a key set earlier survives.
        if (TextUtils.isEmpty(appKey)) {
            // Do nothing.
            return;
        }
        // The key goes to both the settings singleton and the web-request hooks so that both hold
        // the same value.
        AdkSettings.getInstance().appKey = appKey;
        WebRequestHooks.appKey = appKey;
    }

    /**
     * <p>根据渠道号和渠道名称的组合就可以确定应用在哪个应用市场的数据,该API用<b>来定义安装此程序的应用市场号</b></p>
     *
     * @param channel 渠道号
     */
    public static void setChannel(String channel) {
        // No check is made here, so null or empty clears the channel; AdkSettings.ensureBasicInfo
        // then falls back to the channel collected from the device.
        AdkSettings.channel = channel;
    }

    /**
     * <p>根据渠道号和渠道名称的组合就可以确定应用在哪个应用市场的数据,该API用<b>来定义安装此程序的渠道名称</b></p>
     *
     * @param channelKey 渠道名称
     */
    public static void setChannelKey(String channelKey) {
        AdkSettings.channelKey = channelKey;
    }

    /**
     * @param searchKey 搜索关键字，用户寻找该用户的使用方法或者将一些特征量聚集
     */
    public static void setSearchKey(String searchKey) {
        // The search key uses the same 15-character check as the user id.
        if (AgentUtils.checkLength(searchKey, 15)) {
            CustomerInfo.getInstance().searchKey = searchKey;
        }
    }

    /**
     * 设置Geo-Location查询地址
     *
     * @param url Geo-Location查询地
     */
    public static void setGeoHost(String url) {
        // A null or empty host is ignored, which keeps any host configured before.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        AdkSettings.getInstance().appGeoHost = url;
    }

    /**
     * 调用该方法初始化视觉圈
     */
    public static void initVisualCircle(Activity activity) {
        // The activity must be non-null and have a launch intent. Of the values read from the
        // intent, only the scheme affects the result.
        Intent intent = activity.getIntent();

        intent.getData();
        intent.getAction();
        String scheme = intent.getScheme();
        intent.getCategories();

        // The flag is only ever set to true here; launching with another scheme does not turn it
        // off again.
        if ("pelrovo".equals(scheme)) {
            ActivityLifecycleTracker.visualCircleEnable = true;
        }
    }

    /**
     * 当前为空实现，不做任何处理
     *
     * @param isPrintErrorStaceTrace
     */
    public static void printErrorStaceTrace(boolean isPrintErrorStaceTrace) {
    }

    /**
     * 如果用户登录后，想上传其用户名，那就调用该函数，
     *
     * @param loginUserName 登录的用户名
     */
    public static void setLoginUserName(String loginUserName) {
        if (loginUserName != null && loginUserName.length() > 0) {
            // Null or empty names are skipped. Only clearLoginUserName, which uses the same key,
            // removes a stored name.
            SharedPreferenceUtil.putString(null, KEY_PERSISTENT_USERNAME, loginUserName);
        }
    }

    /**
     * 把名字作为tag设置到view上
     *
     * @param v    view对象
     * @param name 控件名
     */
    public static void setViewId(View v, String name) {
        if (v != null && name != null) {
            // The name becomes the view's tag and replaces whatever tag the view held before.
            v.setTag(name);
        }
    }

    /**
     * 向数据中心数据Crash数据，<b>不要随意调用该函数，避免统计无效的Crash数据</b>
     */
    public static void sendCrashData(Thread thread, Throwable throwable) {
        // The crash is stamped with the current wall-clock time at the moment of this call.
        CrashCatcher.reportCrash(thread, throwable, System.currentTimeMillis());
    }

    /**
     * 该函数把Activity进行命名,在Activity统计信息中，不会出现该Activity的类名，而是该函数中
     * 定义的名字,该函数中的pageName可以包含任何字符
     *
     * @param activity 需要进行抓页面的activity
     * @param pageName activity中，自定义的名字
     */
    public static void setPageName(Activity activity, String pageName) {
        if (activity != null && pageName != null) {
            // The map is keyed by the fully qualified class name, so every instance of the same
            // Activity class shares one page name.
            String className = activity.getClass().getName();
            ActivityTracker.pageNames.put(className, pageName);
        }
    }

    /**
     * 清除用户通过setPageName为该Activity设置的名字
     *
     * @param activity 需要进行抓页面的activity
     */
    public static void clearPageName(Activity activity) {
        if (activity != null) {
            String className = activity.getClass().getName();
            if (ActivityTracker.pageNames.containsKey(className)) {
                ActivityTracker.pageNames.remove(className);
            }
        }
    }

    /**
     * 添加用户自定义的异常数据处理方法,不可为空
     */
    public static void setPelroVoUncaughtExceptionHandler(
            Thread.UncaughtExceptionHandler handler) {
        // A null handler is ignored, so a registered handler cannot be cleared through this
        // method.
        if (handler != null) {
            mHandler = handler;
        }
    }

    /**
     * 清除保存的登录用户名
     */
    public static void clearLoginUserName() {
        SharedPreferenceUtil.removeKey(null, KEY_PERSISTENT_USERNAME);
    }
}
