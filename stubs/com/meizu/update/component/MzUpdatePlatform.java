package com.meizu.update.component;

import android.app.Activity;
import android.app.AlertDialog;

import com.meizu.update.UpdateInfo;

/**
 * Stand-in for the device maker's app-store update service, which can't be had here. A check
 * ends with result 0 and no update; only a test's own call to {@link #setAvailableUpdate} makes
 * it report one, which {@link #displayUpdateInfo} then shows in a dialog.
 */
public class MzUpdatePlatform {

    private static UpdateInfo availableUpdate;

    /** For tests only: the update that later checks report, or null for none. */
    public static void setAvailableUpdate(UpdateInfo update) {
        availableUpdate = update;
    }

    public static void checkUpdate(Activity activity, CheckListener listener) {
        UpdateInfo info = availableUpdate;
        if (info == null) {
            info = new UpdateInfo();
        }
        listener.onCheckEnd(0, info);
    }

    public static void displayUpdateInfo(Activity activity, UpdateInfo updateInfo) {
        new AlertDialog.Builder(activity)
                .setTitle(updateInfo.mVersionName)
                .setMessage(updateInfo.mVersionDesc)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
