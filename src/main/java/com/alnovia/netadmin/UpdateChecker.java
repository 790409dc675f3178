/*
 * Asks the update platform whether a newer version exists. When the check succeeds and reports an
 * update, it shows the update details on the given activity through a shared handler.
 */
package com.alnovia.netadmin;

import android.app.Activity;
import android.os.Handler;

import com.meizu.update.UpdateInfo;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.MzUpdatePlatform;

/**
 * @Description: 检查应用更新工具
 */
public class UpdateChecker {

    /**
     * Created when the class is initialized, so it posts to the looper of the thread that first
     * loads this class, and the update details are displayed on that thread.
     */
    private static Handler handler = new Handler();

    public static void checkUpdate(final Activity activity) {
        MzUpdatePlatform.checkUpdate(activity, new CheckListener() {
            @Override
            public void onCheckEnd(int result, final UpdateInfo updateInfo) {
                // Only result 0 with an existing update leads to the display; every other result
                // code is ignored.
                switch (result) {
                    case 0:
                        if (updateInfo.mExistsUpdate) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MzUpdatePlatform.displayUpdateInfo(activity, updateInfo);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
