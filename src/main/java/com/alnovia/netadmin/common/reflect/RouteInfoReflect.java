/*
 * Reads three properties of a RouteInfo by reflection: whether it is a default route, its gateway
 * address and its destination. Each property has its own Method, cached on first use and resolved
 * through ReflectUtils.getMethod, and each public getter invokes it on the route object passed in.
 * Access and invocation errors are logged and replaced by a neutral value: false, or null for the
 * address results.
 */
package com.alnovia.netadmin.common.reflect;

import android.net.LinkAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

import com.alnovia.netadmin.common.stats.Logger;

public class RouteInfoReflect extends ReflectUtils {
    private static Method isDefaultRouteMethod;
    private static Method gatewayMethod;
    private static Method destinationMethod;

    /**
     * The Method is resolved on first use and kept. A failed lookup stays null and is tried again
     * next time.
     */
    private static Method getIsDefaultRouteMethod() {
        if (isDefaultRouteMethod == null) {
            isDefaultRouteMethod = getMethod("android.net.RouteInfo",
                    "isDefaultRoute");
        }
        return isDefaultRouteMethod;
    }

    private static Method getGatewayMethod() {
        if (gatewayMethod == null) {
            gatewayMethod = getMethod("android.net.RouteInfo",
                    "getGateway");
        }
        return gatewayMethod;
    }

    private static Method getDestinationMethod() {
        if (destinationMethod == null) {
            destinationMethod = getMethod("android.net.RouteInfo",
                    "getDestination");
        }
        return destinationMethod;
    }

    public static boolean isDefaultRoute(Object routeInfo) {
        // The result is false when the reflected call can't be made, so a failure reads as a
        // non-default route.
        boolean isDefaultRoute = false;
        try {
            // The (boolean) cast unboxes the Boolean that invoke returns.
            isDefaultRoute = (boolean) getIsDefaultRouteMethod().invoke(routeInfo);
        } catch (IllegalAccessException e) {
            Logger.error("LocalRouteInfo",
                    "isDefaultRoute IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalRouteInfo",
                            "isDefaultRoute InvocationTargetException : " + e.toString());
        }
        return isDefaultRoute;
    }

    public static InetAddress getGateway(Object routeInfo) {
        InetAddress gateway = null;
        try {
            // The gateway is returned exactly as the reflected call gives it, or null on failure.
            gateway = (InetAddress) getGatewayMethod().invoke(routeInfo);
        } catch (IllegalAccessException e) {
            Logger.error("LocalRouteInfo",
                    "getGateway IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalRouteInfo",
                            "getGateway InvocationTargetException : " + e.toString());
        }
        return gateway;
    }

    public static LinkAddress getDestination(Object routeInfo) {
        LinkAddress destination = null;
        try {
            // The destination comes back as a LinkAddress, whose address and prefix can be read
            // with LinkAddressReflect.
            destination = (LinkAddress) getDestinationMethod().invoke(routeInfo);
        } catch (IllegalAccessException e) {
            Logger.error("LocalRouteInfo",
                    "getDestination IllegalAccessException : " + e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("LocalRouteInfo",
                            "getDestination InvocationTargetException : " + e.toString());
        }
        return destination;
    }
}
