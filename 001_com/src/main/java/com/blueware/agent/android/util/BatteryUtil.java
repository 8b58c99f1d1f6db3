package com.blueware.agent.android.util;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.utils.DeviceInfo;

/**
 * Battery level in percent, -1 when unknown (as SystemMonitor.getBatteryWithoutReceiver).
 */
public class BatteryUtil {

    public static int getBatteryWithoutReceiver() {
        return DeviceInfo.getBatteryWithoutReceiver(PelroVoAgent.getContext());
    }
}
