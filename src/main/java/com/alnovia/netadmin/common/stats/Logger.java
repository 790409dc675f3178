package com.alnovia.netadmin.common.stats;

import android.util.Log;

/**
 * Log helper of the common packages, in the manner of util.NetAdminLog: one tag for all, the
 * caller's tag before the message.
 */
public class Logger {

    private static final String TAG = "NetAdminCommon";

    public static void verbose(String classTag, String msg) {
        Log.v(TAG, classTag + " : " + msg);
    }

    public static void debug(String classTag, String msg) {
        Log.d(TAG, classTag + " : " + msg);
    }

    public static void info(String classTag, String msg) {
        Log.i(TAG, classTag + " : " + msg);
    }

    public static void error(String classTag, String msg) {
        Log.e(TAG, classTag + " : " + msg);
    }
}
