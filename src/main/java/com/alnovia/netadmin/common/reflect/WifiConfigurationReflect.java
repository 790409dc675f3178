/*
 * Returns the IP assignment of a WifiConfiguration as text. It calls getIpAssignment by reflection
 * and takes toString of the result; any failure is logged and gives null.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alnovia.netadmin.common.stats.Logger;

public class WifiConfigurationReflect extends ReflectUtils {
    private static Method ipAssignmentMethod;

    private static Method getIpAssignmentMethod() {
        if (ipAssignmentMethod == null) {
            ipAssignmentMethod = getMethod("android.net.wifi.WifiConfiguration",
                    "getIpAssignment");
        }
        return ipAssignmentMethod;
    }

    public static String getIpAssignment(Object wifiConfiguration) {
        String ipAssignment = null;
        try {
            // This invocation only feeds the debug log. The line below invokes the method a second
            // time to get the returned value.
            Logger.debug("LocalWifiConfiguration", "" + getIpAssignmentMethod().invoke(wifiConfiguration));
            // toString on a null result throws, and the last catch turns that into a null return.
            ipAssignment = getIpAssignmentMethod().invoke(wifiConfiguration).toString();
        } catch (IllegalAccessException e) {
            Logger.error("LocalWifiConfiguration",
                    "getIpAssignment IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalWifiConfiguration",
            "getIpAssignment InvocationTargetException : " + e.toString());
        } catch (Exception e) {
            Logger.debug("LocalWifiConfiguration", "getIpAssignment Exception : " + e.toString());
        }
        return ipAssignment;
    }
}
