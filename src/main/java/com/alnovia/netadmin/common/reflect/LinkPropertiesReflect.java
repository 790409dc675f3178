/*
 * Fetches the link addresses and the routes of a LinkProperties object by reflection, each through
 * its own Method cached on first use. The results are cast unchecked to collections of LinkAddress
 * and RouteInfo. Their entries can be read further with LinkAddressReflect and RouteInfoReflect.
 * Access and invocation errors are logged and yield null.
 */
package com.alnovia.netadmin.common.reflect;

import android.net.LinkAddress;
import android.net.RouteInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import com.alnovia.netadmin.common.stats.Logger;

public class LinkPropertiesReflect extends ReflectUtils {
    private static Method linkAddressesMethod;
    private static Method routesMethod;

    /**
     * The lookup is kept once it succeeds; a null result is retried on the next call.
     */
    private static Method getLinkAddressesMethod() {
        if (linkAddressesMethod == null) {
            linkAddressesMethod = getMethod("android.net.LinkProperties",
                    "getLinkAddresses");
        }
        return linkAddressesMethod;
    }

    private static Method getRoutesMethod() {
        if (routesMethod == null) {
            routesMethod = getMethod("android.net.LinkProperties",
                    "getRoutes");
        }
        return routesMethod;
    }

    public static Collection<LinkAddress> getLinkAddresses(Object linkProperties) {
        Collection<LinkAddress> linkAddresses = null;
        try {
            // The cast is unchecked: the element type is not verified here, so a wrong element
            // type only shows up when an entry is used.
            linkAddresses = (Collection<LinkAddress>) getLinkAddressesMethod().invoke(linkProperties);
        } catch (IllegalAccessException e) {
            Logger.error("LocalLinkProperties",
                    "getLinkAddresses IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalLinkProperties",
                    "getLinkAddresses InvocationTargetException : " + e.toString());
        }
        return linkAddresses;
    }

    public static Collection<RouteInfo> getRoutes(Object linkProperties) {
        // Returns null, not an empty collection, when the call fails, so callers must check before
        // iterating.
        Collection<RouteInfo> routeInfoList = null;
        try {
            routeInfoList = (Collection<RouteInfo>) getRoutesMethod().invoke(linkProperties);
        } catch (IllegalAccessException e) {
            Logger.error("LocalLinkProperties",
                    "getRoutes IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalLinkProperties",
                    "getRoutes InvocationTargetException : " + e.toString());
        }
        return routeInfoList;
    }
}
