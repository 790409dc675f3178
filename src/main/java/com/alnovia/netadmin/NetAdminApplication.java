/*
 * Application entry point that initializes the usage statistics helper once, when the app process
 * starts.
 */
package com.alnovia.netadmin;

import android.app.Application;

import com.alnovia.netadmin.common.stats.UsageStatsHelper;

/**
 * @Description: 网络管家应用入口
 */
public class NetAdminApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UsageStatsHelper.initialize(this);
    }
}
