package com.meizu.update.component;

import com.meizu.update.UpdateInfo;

/**
 * Stand-in for the app store's update-check callback; result 0 is a check that ended normally.
 */
public interface CheckListener {
    void onCheckEnd(int result, UpdateInfo updateInfo);
}
