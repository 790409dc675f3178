package com.meizu.update.component;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the app store's screen tracker: it only logs which screen starts and stops.
 */
public class MzUpdateComponentTracker {

    public static void onStart(Activity activity) {
        Log.d("MzUpdateComponentTracker", "onStart " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.d("MzUpdateComponentTracker", "onStop " + activity.getClass().getSimpleName());
    }
}
