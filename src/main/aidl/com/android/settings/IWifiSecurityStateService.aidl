package com.android.settings;

import com.android.settings.IWifiSecurityStateQueryCallback;

interface IWifiSecurityStateService {
    int getScanResult();
    int getDetectDoneCode();
    void registerCallback(IWifiSecurityStateQueryCallback callback);
    void unRegisterCallback(IWifiSecurityStateQueryCallback callback);
}
