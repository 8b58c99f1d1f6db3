/*
 * Exposes tracking-agent settings and user, page and click events to React Native JavaScript as a
 * native bridge module. Most methods are fire-and-forget: they check their input and write it into
 * singletons or static fields of the agent (CustomerInfo, AdkSettings, WebRequestHooks,
 * ConfigUtil, ActivityTracker) for the agent to pick up later. Page names are keyed by the current
 * Activity's class, so every page hosted in the same Activity shares one entry. View tagging and
 * toasts are handed to the UI thread, and forbidSecondInit is the one call that returns its result
 * to JavaScript synchronously.
 */
package com.pelrovo.rn;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.ui.ActivityTracker;
import com.pelrovo.agent.android.ruem.bean.CustomerInfo;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;
import com.pelrovo.agent.android.ruem.util.AgentUtils;
import com.pelrovo.agent.android.ruem.util.ConfigUtil;
import com.pelrovo.agent.android.ruem.util.SharedPreferenceUtil;

public class PelroVoRN extends ReactContextBaseJavaModule {
    public PelroVoRN(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this exact string, so renaming it breaks every caller
        // on the JS side.
        return "PelroVoRN";
    }

    @ReactMethod
    public void ToastShow(final String str) {
        // Bridge calls can come in while no Activity is in front, and then the toast is silently
        // dropped.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Bridge methods run off the UI thread, so the toast is posted to the Activity's UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getReactApplicationContext(),str,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 添加自定义属性数据
     *
     * @param key   属性名
     * @param value 属性值
     */
    @ReactMethod
    public void addUserProperty(String key, String value) {
        CustomerInfo.getInstance().addProperty(key, value);
    }

    /**
     * 设置用户ID
     *
     * @param userID 用户ID
     */
    @ReactMethod
    public void setUserId(String userID) {
        // The ID is only stored when AgentUtils.checkLength accepts it against the limit of 15;
        // otherwise the call is silently ignored and the previous ID stays.
        if (AgentUtils.checkLength(userID, 15)) {
            CustomerInfo.getInstance().userId = userID;
        }
    }

    /**
     * 设置用户名
     *
     * @param userName 用户名
     */
    @Deprecated
    @ReactMethod
    public void setUserName(String userName) {
        if (AgentUtils.checkLength(userName, 15)) {
            CustomerInfo.getInstance().userName = userName;
        }
    }

    /**
     * 根据上下文设置是否禁止二次初始化
     *
     * @return 设置后的状态
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean forbidSecondInit() {
        // The flag is rewritten on every call, so it becomes false again whenever the agent is not
        // yet initialized for this context.
        if (ConfigUtil.isInitialized(getReactApplicationContext())) {
            ConfigUtil.forbidSecondInit = true;
        } else {
            ConfigUtil.forbidSecondInit = false;
        }
        return ConfigUtil.forbidSecondInit;
    }

    /**
     * 设置AppKey
     *
     * @param appKey 当前业务系统对应的 唯一的 appKey
     */
    @ReactMethod
    public void setAppKey(String appKey) {
        if (TextUtils.isEmpty(appKey))
            return;
        // The same key goes into both settings holders so that they never disagree; a null or
        // empty key changes neither.
        AdkSettings.getInstance().appKey = appKey;
        WebRequestHooks.appKey = appKey;
    }

    /**
     * 增加搜索关键字的采集
     *
     * @param key 关键字
     */
    @ReactMethod
    public void setSearchKey(String key) {
        if (AgentUtils.checkLength(key, 15)) {
            CustomerInfo.getInstance().searchKey = key;
        }
    }

    /**
     * 设置分区参数
     *
     * @param geo 分区主机
     */
    @ReactMethod
    public void setGeoHost(String geo) {
        if (!TextUtils.isEmpty(geo))
            AdkSettings.getInstance().appGeoHost = geo;
    }

    /**
     * 设置要保存的登录用户名
     */
    @ReactMethod
    public void setLoginUserName(String name) {
        if (name != null && name.length() > 0) {
            // The name is stored under the same preference key that clearLoginUserName removes.
            SharedPreferenceUtil.putString(null, "key_persistent_username", name);
        }
    }

    /**
     * 移除保存的登录用户名
     */
    @ReactMethod
    public void clearLoginUserName() {
        SharedPreferenceUtil.removeKey(null, "key_persistent_username");
    }

    /**
     * 设置View的标识
     *
     * @param viewTag view 的 react tag
     * @param id      标识
     */
    @ReactMethod
    public void setViewId(final int viewTag, final String id) {
        // The block is queued with the UI manager and runs later on the UI thread, after pending
        // view operations, so the view for this React tag can be resolved there.
        getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager viewManager) {
                View view = viewManager.resolveView(viewTag);
                if (view != null && id != null)
                    view.setTag(id);
            }
        });
    }

    /**
     * 设置页面名称
     *
     * @param name 当前Activity的页面名称
     */
    @ReactMethod
    public void setPageName(String name) {
        Activity activity = getCurrentActivity();
        if (activity != null && name != null) {
            // Keying by simple class name means a later RN page in the same Activity overwrites
            // the earlier name.
            String key = activity.getClass().getSimpleName();
            ActivityTracker.pageNames.put(key, name);
        }
    }

    /**
     * 清除当前Activity的页面名称
     */
    @ReactMethod
    public void clearPageName() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            String key = activity.getClass().getSimpleName();
            if (ActivityTracker.pageNames.containsKey(key)) {
                ActivityTracker.pageNames.remove(key);
            }
        }
    }

    /**
     * RN 页面onStart时的回调
     *
     * @param pageName 当前页面的名称
     */
    @ReactMethod
    public void onRNPageStart(String pageName) {
        // Page start only records the name; there is no matching page-end callback here, so
        // clearPageName must be called separately.
        setPageName(pageName);
    }

    /**
     * 点击事件开始
     *
     * @param view 被点击的视图名称
     * @param time 时间戳
     */
    @ReactMethod
    public void onRNClickStart(String view, String time) {
        // The time must be a decimal string, for example "12345" becomes 12345L; a non-numeric or
        // null string makes Long.parseLong throw before any action is recorded.
        WebRequestHooks.onUserAction(WebRequestHooks.ActionType.Clicked, view, true, 0, Long.parseLong(time));
    }

    /**
     * 点击事件结束
     *
     * @param view 被点击的视图名称
     * @param time 时间戳
     */
    @ReactMethod
    public void onRNClickEnd(String view, String time) {
        // Same as onRNClickStart, but false marks the end of the click.
        WebRequestHooks.onUserAction(WebRequestHooks.ActionType.Clicked, view, false, 0, Long.parseLong(time));
    }
}
