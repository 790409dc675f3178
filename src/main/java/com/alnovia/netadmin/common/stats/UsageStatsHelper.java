/*
 * Sends usage events to a shared stats proxy and holds a shared preferences file named common_sp.
 * The proxy is created lazily, either by initialize or on the first event, so events work without
 * initialize. sharedPreferences is set only by initialize. Events are dropped whenever
 * BuildExtFlags reports the customization flag.
 */
package com.alnovia.netadmin.common.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.meizu.statsapp.UsageStatsProxy;

import java.util.Map;

import com.alnovia.netadmin.common.reflect.BuildExtFlags;

/**
 * 处理常用的应用统计操作
 */
public class UsageStatsHelper {

    /**
     * Null until initialize runs.
     */
    public static SharedPreferences sharedPreferences;

    private static UsageStatsProxy usageStatsProxy;

    public static void initialize(Context context) {
        if (usageStatsProxy == null) {
            usageStatsProxy = UsageStatsProxy.getOnlineInstance(context, true);
        }

        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("common_sp",
                    Context.MODE_PRIVATE);
        }
    }

    public static UsageStatsProxy getUsageStatsProxy(Context context) {
        if (usageStatsProxy == null) {
            usageStatsProxy = UsageStatsProxy.getOnlineInstance(context, true);
        }

        return usageStatsProxy;
    }

    /**
     * The number is sent as its decimal text, e.g. 42 becomes "42".
     */
    public static void recordEventInt(Context context, String keyId, int num) {
        recordEvent(context, keyId, String.valueOf(num));
    }

    public static void recordEvent(Context context, String keyId, String content) {
        try {
            // Checked on each event, but the flag itself is fixed once, when BuildExtFlags loads.
            if (!BuildExtFlags.isChinaMobileCustomized()){
                getUsageStatsProxy(context).onEvent(keyId, "", content);
            }
        } catch (Exception e) {
            Logger.error("ComUsageStats", "onEvent Exception : " + e.toString());
        }
    }

    public static void recordEventMap(Context context, String keyId, Map<String, String> map) {
        try {
            if (!BuildExtFlags.isChinaMobileCustomized()) {
                getUsageStatsProxy(context).onEvent(keyId, "", map);
            }
        } catch (Exception e) {
            Logger.error("ComUsageStats", "onEvent Exception : " + e.toString());
        }
    }

}
