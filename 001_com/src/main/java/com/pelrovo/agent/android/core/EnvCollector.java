package com.pelrovo.agent.android.core;

import android.content.Context;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.bean.Env;
import com.pelrovo.agent.android.core.service.AgentInfoManager;
import com.pelrovo.agent.android.core.utils.DeviceInfo;
import com.pelrovo.agent.android.core.utils.NetworkStatusUtil;

/**
 * Takes a snapshot of the device and app state ({@link Env}) for an event.
 */
public class EnvCollector {

    public Object collect() {
        Context context = PelroVoAgent.getContext();
        Env env = new Env();
        env.network = NetworkStatusUtil.collectNetworkStatus();
        env.battery = DeviceInfo.getBatteryWithoutReceiver(context);
        env.memory = DeviceInfo.getDeviceUsableMemory(context);
        env.orientation = DeviceInfo.getOrientation(context);
        env.osVersion = DeviceInfo.collectVer();
        env.appVersion = AgentInfoManager.getInstance().applicationInformation.getAppVersion();
        return env;
    }
}
