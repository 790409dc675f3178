/*
 * A TMSService subclass whose onCreate and onStart only call the superclass, adding no behavior of
 * its own.
 */
package com.alnovia.netadmin.service;

import android.content.Intent;

import tmsdk.common.TMSService;

public class NetAdminSecureService extends TMSService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
