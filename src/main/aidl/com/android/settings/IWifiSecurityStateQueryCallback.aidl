package com.android.settings;

interface IWifiSecurityStateQueryCallback {
    void update(int type, int result);
}
