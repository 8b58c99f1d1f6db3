/*
 * Collects the event beans of one visit into per-kind lists and serialises them, together with the
 * device, OS, app, location, customer and agent singletons, into a single upload object.
 * dispatchEvent routes each event by its numeric type into one list, or sends type 50 at once
 * through AgentCore.sendData. toJson first pulls the visit start back to the earliest positive
 * action startDate and persists it. It then adjusts the app-start action's duration from its child
 * http and view-controller beans. The http, socket and dns/connect sections appear only while the
 * matching AgentCore switches are on.
 */
package com.pelrovo.agent.android.ruem.agent;

import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.bean.AgentInfo;
import com.pelrovo.agent.android.ruem.bean.AppInfo;
import com.pelrovo.agent.android.ruem.bean.BeanWrapper;
import com.pelrovo.agent.android.ruem.bean.CarrierInfo;
import com.pelrovo.agent.android.ruem.bean.CustomerInfo;
import com.pelrovo.agent.android.ruem.bean.DataBean;
import com.pelrovo.agent.android.ruem.bean.DeviceInfo;
import com.pelrovo.agent.android.ruem.bean.DeviceStatus;
import com.pelrovo.agent.android.ruem.bean.LocationInfo;
import com.pelrovo.agent.android.ruem.bean.OsInfo;
import com.pelrovo.agent.android.ruem.util.AgentConstants;
import com.pelrovo.agent.android.ruem.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendDataBean implements BeanWrapper {
    private static final String TAG = Constants.LOG_PREFIX
            + "SendDataBean.class";
    /**
     * Each list refuses duplicates through List.contains, so equality follows the beans' own
     * equals. Each add scans its list linearly.
     */
    private List<BeanWrapper> httpBeans = new ArrayList<BeanWrapper>();
    private List<BeanWrapper> socketBeans = new ArrayList<BeanWrapper>();
    private List<BeanWrapper> viewControllerBeans = new ArrayList<BeanWrapper>();
    private List<BeanWrapper> actionBeans = new ArrayList<BeanWrapper>();
    private List<BeanWrapper> jsBeans = new ArrayList<BeanWrapper>();

    public OsInfo osBean;
    public DeviceInfo deviceBean;
    public AppInfo appBean;
    public CarrierInfo carrierBean;
    public LocationInfo location;
    public CustomerInfo customerBean;
    public AgentInfo agentBean;
    private List<BeanWrapper> connectBeans = new ArrayList<BeanWrapper>();
    private List<BeanWrapper> dnsBeans = new ArrayList<BeanWrapper>();
    /**
     * Keeps its default of 0 when the no-argument constructor is used. In that case no positive
     * action startDate can be smaller than it, so toJson emits -1 as visitStartTime.
     */
    private String visitId = null;
    private long visitStartTime;
    public SendDataBean(String visitId, long visitStartTime) {
        // A null or empty id falls back to the agent-wide current visit id.
        if (!TextUtils.isEmpty(visitId))
            this.visitId = visitId;
        else
            this.visitId = AgentConstants.currentVisitId;
        this.visitStartTime = visitStartTime;
    }

    public SendDataBean() {
        this.visitId = AgentConstants.currentVisitId;
    }

    public void addHttpBean(BeanWrapper bean) {
        if (!httpBeans.contains(bean))
            httpBeans.add(bean);
    }

    public void addSocketBean(BeanWrapper bean) {
        if (!socketBeans.contains(bean))
            socketBeans.add(bean);
    }

    public void addJsBean(BeanWrapper bean) {
        if (!jsBeans.contains(bean))
            jsBeans.add(bean);
    }

    public void addViewControllerBean(BeanWrapper bean) {
        if (!viewControllerBeans.contains(bean))
            viewControllerBeans.add(bean);
    }

    public void addActionBean(BeanWrapper bean) {
        if (!actionBeans.contains(bean))
            actionBeans.add(bean);
    }

    public void addConnectBean(BeanWrapper bean) {
        if (!connectBeans.contains(bean))
            connectBeans.add(bean);
    }

    public void addDnsBean(BeanWrapper bean) {
        if (!dnsBeans.contains(bean))
            dnsBeans.add(bean);
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("visitID", visitId);
            /*Get actions visitStartTime */
            long actionStartDate;
            /* app start time */
            BeanWrapper appStartBeanWrapper = null;
            // Tracks the earliest start. For example, with visitStartTime 1000 and an action
            // startDate of 900, the field becomes 900 and is saved under
            // AgentConstants.currentVisitId. Because the field itself changes, repeated toJson
            // calls never move it later. A missing startDate reads as -1 and is excluded by the >
            // 0 test.
            for (BeanWrapper action : actionBeans) {
                actionStartDate = action.toJson().optLong("startDate", -1);
                if (visitStartTime > actionStartDate
                        && actionStartDate > 0) {
                    visitStartTime = actionStartDate;
                    SharedPreferenceUtil.putLong(
                            "_uuid_file_name", AgentConstants.currentVisitId,
                           visitStartTime);
                }

                // Action type 3 marks the app-start action. If several actions have that type, the
                // last one in the list wins.
                if (action.toJson().optInt("actionType", -1) == 3)
                    appStartBeanWrapper = action;
            }
            // Runs before the actions array is built, so any rewritten duration is in place when
            // toJsonArray calls toJson on the actions again.
            adjustAppStartDuration(appStartBeanWrapper);

            // Sends one millisecond before the stored start, so a stored 900 is written as 899.
            obj.put("visitStartTime", visitStartTime-1);
            obj.put("deviceTime", System.currentTimeMillis());
            obj.put("carrier", DataBean.getInstance().carrier.toJson());
            obj.put("system", new DeviceStatus().toJson());
            // toJsonArray returns null for an empty list, and put with null stores nothing, so an
            // empty section is left out of the output entirely.
            obj.put("actions", toJsonArray(actionBeans));


            if (AgentCore.httpCollectSwitch.get())
                obj.put("http", toJsonArray(httpBeans));

            if (AgentCore.socketSwitch.get())
                obj.put("socket", toJsonArray(socketBeans));

            obj.put("viewcontroller", toJsonArray(viewControllerBeans));
            obj.put("js", toJsonArray(jsBeans));

            obj.put("os", OsInfo.getInstance().toJson());
            obj.put("device", DeviceInfo.getInstance().toJson());
            obj.put("app", AppInfo.getInstance().toJson());
            obj.put("geo", LocationInfo.getInstance().toJson());
            obj.put("customer", CustomerInfo.getInstance().toJson());
            obj.put("agent", AgentInfo.getInstance().toJson());
            // The dns wrapper can be empty only when both connectBeans and dnsBeans are empty.
            // Then both puts store nothing, length() is 0 and no dns key is added.
            if (AgentCore.dnsSwitch.get()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("connect", toJsonArray(connectBeans));
                jsonObject.put("dns", toJsonArray(dnsBeans));
                if (jsonObject.length() > 0) {
                    obj.put("dns", jsonObject);
                    Utility.zlogD(TAG, "socket上传成功：" +jsonObject);
                } else {
                    Utility.zlogD(TAG, "socket上传失败，没有存储的socket数据：length< 0" +jsonObject);
                }
            } else {
                Utility.zlogD(TAG, "sendData dns switch is false");
            }
        } catch (JSONException e) {
            // Any JSON or out-of-memory failure is only logged, and the partly built object is
            // still returned.
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError oom) {
            Utility.zlogE("GzipUtils", oom.getMessage());
        }
        return obj;
    }

    /**
     * App启动时长修正
     */
    private void adjustAppStartDuration(BeanWrapper appStartBeanWrapper)
            throws JSONException {
        /*APP STARTED*/
        if (appStartBeanWrapper != null) {
            // Durations above 100 ms are left as they are. A duration of exactly 100 still goes
            // through the adjustment.
            long appStartDuration = appStartBeanWrapper.toJson().optLong(
                    "duration", 0);
            if (appStartDuration > 100) // [修改时长 小于100ms]
                return;

            // Children are matched by a case-insensitive comparison between their parentID and
            // this action's actionID. A missing actionID becomes "unknown".
            String appStartActionId = appStartBeanWrapper.toJson().optString(
                    "actionID", "unknown");
            for (BeanWrapper http : httpBeans) {
                if (appStartActionId.equalsIgnoreCase(http.toJson().optString(
                        "parentID", ""))) {
                    appStartDuration += http.toJson().optLong("duration", 0);
                }

            }

            for (BeanWrapper viewController : viewControllerBeans) {
                if (appStartActionId.equalsIgnoreCase(viewController.toJson()
                        .optString("parentID", ""))) {
                    appStartDuration += viewController.toJson().optLong(
                            "duration", 0);
                }
            }
            // For example, a start of 40 plus an http child of 30 and a view child of 20 gives 90,
            // which is below 100, so 200 is added for 290. An http child of 80 instead gives 120,
            // which is kept as is.
            if (appStartDuration < 100) // [修改时长 小于100ms]
                appStartDuration += 200;

            // Writes into the object the bean's toJson returns. The new value reaches the actions
            // array only if that bean hands back the same object on later calls.
            appStartBeanWrapper.toJson().put("duration", appStartDuration);
        }
    }

    /**
     * Returns null for a null or empty list, never an empty array. Callers rely on this to omit
     * empty sections.
     */
    private JSONArray toJsonArray(List<BeanWrapper> beans) {
        JSONArray ret = null;
        if (beans != null && beans.size() > 0) {
            ret = new JSONArray();
            for (BeanWrapper beanWrapper : beans) {
                ret.put(beanWrapper.toJson());
            }
        }
        return ret;
    }

    /** Files the row's event in this report; false when it is a crash that the collector did not take. */
    public boolean dispatchEvent(int eventType, BeanWrapper wrapper) {
        // Event types outside these cases are ignored and still return true.
        switch (eventType) {
            case 30:
                addHttpBean(wrapper);
                break;
            case 2:
                addSocketBean(wrapper);
                break;
            case 6:
            case 10:
            case 11:
            case 12:
            case 13:
            case 20:
            case 40:
            case 42:
                addActionBean(wrapper);
                break;
            case 21:
            case 22:
                addViewControllerBean(wrapper);
                break;
            case 50:
                // A type-50 bean is not stored in this report. It is sent immediately, and the
                // send result becomes the return value.
                return AgentCore.sendData(wrapper.toJson().toString());
            case JsNativeBridge.JS_EVENT_TYPE:
                addJsBean(wrapper);
                break;
            case 70:
                addConnectBean(wrapper);
                break;
            case 71:
                // Falls through into default, which only breaks, so the result is the same as an
                // explicit break.
                addDnsBean(wrapper);
            default:
                break;
        }
        return true;
    }

    /**
     * Counts only the seven event lists. The singleton device and app data never make a report
     * non-empty.
     */
    public boolean isEmpty() {
        return httpBeans.isEmpty() && actionBeans.isEmpty() && viewControllerBeans.isEmpty() && socketBeans.isEmpty()
                && jsBeans.isEmpty() && connectBeans.isEmpty() && dnsBeans.isEmpty();
    }

}
