/*
 * Calls the connectivity manager's getLinkProperties(int) by reflection and returns the result as
 * LinkProperties, or null when the method can't be found or the call fails.
 */
package com.alnovia.netadmin.common.reflect;

import android.net.LinkProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alnovia.netadmin.common.stats.Logger;

public class ConnectivityManagerReflect extends ReflectUtils {
    private static Method linkPropertiesMethod;

    /**
     * The method is looked up once and cached. A failed lookup leaves the field null, so the next
     * call tries again.
     */
    private static Method getLinkPropertiesMethod() {
        if (linkPropertiesMethod == null) {
            linkPropertiesMethod = getMethod("android.net.ConnectivityManager",
                    "getLinkProperties", int.class);
        }
        return linkPropertiesMethod;
    }

    /**
     * connectivityManager is the receiver for the reflected call and is passed as Object;
     * networkType is forwarded unchanged.
     */
    public static LinkProperties getLinkProperties(int networkType, Object connectivityManager) {
        LinkProperties linkProperties = null;
        try {
            Method method = getLinkPropertiesMethod();
            // A null method means the lookup failed, and the result then stays null.
            if (method != null) {
                linkProperties = (LinkProperties) method.invoke(connectivityManager, networkType);
            }
        } catch (IllegalAccessException e) {
            Logger.error("LocalConnectivityManager",
                    "getLinkProperties IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalConnectivityManager",
                            "getLinkProperties InvocationTargetException : " + e.toString());
        }
        return linkProperties;
    }
}
