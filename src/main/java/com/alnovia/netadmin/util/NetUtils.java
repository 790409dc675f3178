/*
 * Holds static helpers: a cached flag read by reflection, a conversion of a transfer speed into a
 * bandwidth bucket label, a check whether the app has a foreground process, and a read of the
 * permission_granted preference through NetAdminPrefs.
 */
package com.alnovia.netadmin.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.text.TextUtils;

import com.alnovia.netadmin.common.reflect.ReflectUtils;

import java.util.List;

/**
 * Provide all the help function code
 *
 */
public class NetUtils {
    private static Boolean chinaMobileFlag = null;

    /**
     * 判断当前ROM是否为中国移动定制版本
     */
    public static boolean isChinaMobile() {
        // The reflective read runs only while the cached Boolean is still null; later calls return
        // the stored value.
        if (chinaMobileFlag == null) {
            chinaMobileFlag = (Boolean) ReflectUtils.getFieldValue(
                    "android.os.BuildExt", "CUSTOMIZE_CHINAMOBILE", false, null);
        }
        return chinaMobileFlag;
    }

    /**
     * 将下载/上传速率转换成DPI带宽
     *
     */
    public static String formatBandwidth(String speed, String unit) {
        String result = "";
        float bandwidth = 0;

        // Only strings made of digits and dots reach the conversion; signs, spaces or exponents
        // give an empty string. A string such as "1.2" passes.
        if (!TextUtils.isEmpty(speed) && speed.matches("[\\d.]+")) {
            bandwidth = Float.valueOf(speed);
            // Units other than KB/s are taken as megabytes per second. Each threshold below is a
            // megabit count divided by 8, so "2048" KB/s becomes 2.0, which is above 1.25 (10/8)
            // but not above 2.5 (20/8), giving "10-20Mb".
            if ("KB/s".equals(unit)) {
                bandwidth /= 1024;
            }

            // A zero speed gives the same empty string as invalid input.
            if (bandwidth <= 0) {
                result = "";
            } else if (bandwidth > 100F / 8) {
                result = "100Mb";
            } else if (bandwidth > 50F / 8) {
                result = "50-100Mb";
            } else if (bandwidth > 20F / 8) {
                result = "20-50Mb";
            } else if (bandwidth > 10F / 8) {
                result = "10-20Mb";
            } else if (bandwidth > 8F / 8) {
                result = "8-10Mb";
            } else if (bandwidth > 6F / 8) {
                result = "6-8Mb";
            } else if (bandwidth > 4F / 8) {
                result = "4-6Mb";
            } else if (bandwidth > 2F / 8) {
                result = "2-4Mb";
            } else if (bandwidth > 1F / 8) {
                result = "1-2Mb";
            } else {
                result = "512kb";
            }

            return result;
        }

        return result;
    }

    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcessesList = am.getRunningAppProcesses();

        // Returns false as soon as any process of foreground importance lists this package, and
        // true when none does. A null process list is logged and also returns false, so the app
        // then counts as not in the background.
        if (appProcessesList != null) {
            for (RunningAppProcessInfo myInfo : appProcessesList) {
                if (myInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String packageName : myInfo.pkgList) {
                        if (packageName.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } else {
            NetAdminLog.error("Utils", "appProcessesList is null");
        }
        return false;
    }

    public static boolean isPermissionGranted(Context context) {
        return NetAdminPrefs.getBoolean(context, "permission_granted");
    }

}
