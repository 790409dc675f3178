/*
 * Reads the address and prefix length of a LinkAddress by reflection, each through a Method cached
 * on first use from ReflectUtils.getMethod. Access errors and errors thrown inside the invoked
 * call are logged and turn into a neutral result: null for the address, 0 for the prefix length.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

import com.alnovia.netadmin.common.stats.Logger;

public class LinkAddressReflect extends ReflectUtils {
    private static Method addressMethod;
    private static Method networkPrefixLengthMethod;

    /**
     * The Method is cached after the first successful lookup. If the lookup fails, the field stays
     * null and the lookup is retried next time.
     */
    private static Method getAddressMethod() {
        if (addressMethod == null) {
            addressMethod = getMethod("android.net.LinkAddress",
                    "getAddress");
        }
        return addressMethod;
    }

    private static Method getNetworkPrefixLengthMethod() {
        if (networkPrefixLengthMethod == null) {
            networkPrefixLengthMethod = getMethod("android.net.LinkAddress",
                    "getNetworkPrefixLength");
        }
        return networkPrefixLengthMethod;
    }

    /**
     * linkAddress is the receiver. Returns null when the reflected call throws or access is
     * denied.
     */
    public static InetAddress getAddress(Object linkAddress) {
        InetAddress address = null;
        try {
            address = (InetAddress) getAddressMethod().invoke(linkAddress);
        } catch (IllegalAccessException e) {
            Logger.error("LocalLinkAddress",
                    "getAddress IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalLinkAddress",
                            "getAddress InvocationTargetException : " + e.toString());
        }
        return address;
    }

    public static int getNetworkPrefixLength(Object linkAddress) {
        // Callers get 0 if the reflected call fails.
        int length = 0;
        try {
            // The (int) cast unboxes the Integer that invoke returns.
            length = (int) getNetworkPrefixLengthMethod().invoke(linkAddress);
        } catch (IllegalAccessException e) {
            Logger.error("LocalLinkAddress",
                    "getNetworkPrefixLength IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalLinkAddress",
                            "getNetworkPrefixLength InvocationTargetException : " + e.toString());
        }
        return length;
    }
}
