/*
 * Reads a device identity string for a SIM slot through TelephonyManager methods found by
 * reflection. getDefaultImei chains the two calls: it asks for the default slot, then reads the
 * identity for that slot.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.Method;

import com.alnovia.netadmin.common.stats.Logger;

public class TelephonyManagerReflect extends ReflectUtils {
    private static Method imeiMethod;
    private static Method defaultSimMethod;

    private static Method getImeiMethod() {
        if (imeiMethod == null) {
            imeiMethod = getMethod("android.telephony.TelephonyManager",
                    "getImei", int.class);
        }
        return imeiMethod;
    }

    /**
     * A negative slotId skips the call and returns the preset placeholder. Any exception from the
     * lookup or the invocation is logged and also yields the placeholder.
     */
    public static String getImei(int slotId, Object telephonyManager) {
        String imei = "000000000000000";
        if (slotId >= 0) {
            try {
                imei = (String) getImeiMethod().invoke(telephonyManager, slotId);
            } catch (Exception e) {
                Logger.error("LocalTelephonyManager", "getImei Exception : " + e.toString());
            }
        }
        return imei;
    }

    private static Method getDefaultSimMethod() {
        if (defaultSimMethod == null) {
            defaultSimMethod = getMethod("android.telephony.TelephonyManager",
                    "getDefaultSim");
        }
        return defaultSimMethod;
    }

    public static int getDefaultSimSlot(Object telephonyManager) {
        // 0 is returned if the slot query fails, so getDefaultImei then asks for slot 0.
        int slotId = 0;
        try {
            slotId = (int) getDefaultSimMethod().invoke(telephonyManager);
        } catch (Exception e) {
            Logger.error("LocalTelephonyManager", "getImei Exception : " + e.toString());
        }
        Logger.debug("LocalTelephonyManager", "slotId = " + slotId);
        return slotId;
    }

    public static String getDefaultImei(Object telephonyManager) {
        return getImei(getDefaultSimSlot(telephonyManager), telephonyManager);
    }
}
