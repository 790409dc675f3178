/*
 * Reads and writes boolean flags in the private preferences file NetAdmin_SP. A missing key reads
 * as false, and putBoolean saves with apply, which updates memory at once and writes to disk
 * asynchronously.
 */
package com.alnovia.netadmin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class NetAdminPrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("NetAdmin_SP", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

}
