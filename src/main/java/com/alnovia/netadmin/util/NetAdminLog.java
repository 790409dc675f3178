/*
 * Wraps android.util.Log, writing every message under the one tag NetAdmin with the caller's class
 * tag as a prefix. Only debug output depends on debugEnabled.
 */
package com.alnovia.netadmin.util;

import android.util.Log;

public class NetAdminLog {

    private static final String TAG = "NetAdmin";
    private static boolean debugEnabled = true;


    public static void debug(String classTag, String msg) {
        if (debugEnabled) {
            Log.d(TAG, classTag + " : " + msg);
        }
    }

    public static void info(String classTag, String msg) {
        Log.i(TAG, classTag + " : " + msg);
    }

    public static void error(String classTag, String msg) {
        Log.e(TAG, classTag + " : " + msg);
    }

}
