/*
 * Logs each page and event call; getOnlineInstance ignores both arguments and returns one shared
 * instance.
 */
package com.meizu.statsapp;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the device maker's analytics service, which can't be had here: each call is
 * written to the log.
 */
public class UsageStatsProxy {

    private static final String TAG = "UsageStatsProxy";
    private static UsageStatsProxy instance;

    public static synchronized UsageStatsProxy getOnlineInstance(Context context, boolean online) {
        if (instance == null) {
            instance = new UsageStatsProxy();
        }
        return instance;
    }

    public void onPageStart(String page) {
        Log.i(TAG, "onPageStart " + page);
    }

    public void onPageStop(String page) {
        Log.i(TAG, "onPageStop " + page);
    }

    public void onEvent(String name, String page, String value) {
        Log.i(TAG, "onEvent " + name + " [" + page + "] " + value);
    }

    public void onEvent(String name, String page, Map<String, String> properties) {
        Log.i(TAG, "onEvent " + name + " [" + page + "] " + properties);
    }
}
