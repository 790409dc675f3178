/*
 * Runs a Wi-Fi security scan through TMSDK and reports progress to an in-process ItemCallback
 * observer and to remote IWifiSecurityStateQueryCallback clients. A pass starts from
 * onStartCommand or a remote registerCallback. startDetect resets five detect items and
 * initializes TMSDK on a plain thread; on message 10, a SecureDetectWorker starts on its own
 * HandlerThread. SecureDetectHandler maps bits of the worker's result onto item statuses and
 * notifies listeners, and message 16 ends the pass and stops the service. busy prevents
 * overlapping passes, and running lets each markRunning release one notification.
 */
package com.alnovia.netadmin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.android.settings.IWifiSecurityStateQueryCallback;
import com.android.settings.IWifiSecurityStateService;
import com.alnovia.netadmin.R;
import com.alnovia.netadmin.common.StateNames;
import com.alnovia.netadmin.callback.ItemCallback;
import com.alnovia.netadmin.util.NetAdminLog;
import com.alnovia.netadmin.diagnose.DetectInfo;
import com.alnovia.netadmin.securelib.SecureDetectWorker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tmsdk.common.ITMSApplicaionConfig;
import tmsdk.common.TMSDKContext;

public class SecureDetectService extends Service {
    private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager;
    private List<DetectInfo> detectItems;
    /**
     * Remote clients registered through the binder; broadcastUpdate sends every notification to
     * each of them.
     */
    private RemoteCallbackList<IWifiSecurityStateQueryCallback> callbacks;
    private SecureNetworkReceiver networkReceiver;

    private ItemCallback observer;      // an observer listen for updates

    /**
     * Static weak reference handed to the handler; each onCreate replaces it.
     */
    private static WeakReference<SecureDetectService> instanceRef;
    private SecureDetectHandler handler;
    private SecureDetectWorker securityWorker;
    /**
     * Bit mask from the latest worker result, exposed to clients through getScanResult. It is
     * reset to 0 when the items are reset or the worker stops, and set to -1 when a final result
     * of -1 or 16 arrives.
     */
    private int scanResult;
    /**
     * Value of the status extra from the last start command. It is handed to the next worker once
     * and then reset to 0.
     */
    private int requestedStatus;
    /**
     * Set by startDetect; cleared when a pass ends by message 16 or 40, or by onDestroy.
     */
    boolean busy;       // is busy scanning
    /**
     * Set just before each notification and cleared by notifyObserver, so a notification goes out
     * only if markRunning was called since the previous one.
     */
    boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        NetAdminLog.debug("SecureDetectService", "onCreate");
        initFields();
        registerNetworkReceiver();
    }

    private void initTms() {
        long time = System.currentTimeMillis();
        // Runs on the plain thread started by startTmsThread. NetAdminSecureService, which
        // stopTmsService later stops, is passed as the service class, and the config returns an
        // unchanged copy of the requested parameters.
        boolean isSuccess = TMSDKContext.init(this, NetAdminSecureService.class,
                new ITMSApplicaionConfig() {
                    @Override
                    public HashMap<String, String> config(Map<String, String> paramMap) {
                        return new HashMap<>(paramMap);
                    }
                });
        NetAdminLog.debug("SecureDetectService",
                "TMSDK init spend =" + (System.currentTimeMillis() - time) + " and init : " + isSuccess);
    }

    private void initFields() {
        instanceRef = new WeakReference<>(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        handler = new SecureDetectHandler(instanceRef);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        callbacks = new RemoteCallbackList<>();
        detectItems = new ArrayList<>();
    }

    private void initDetectItems() {
        // The list is cleared in place rather than replaced, so the same list object is passed to
        // observers across passes; scanResult also returns to 0.
        if (detectItems != null) {
            detectItems.clear();
            String[] names = {
                    getString(R.string.na_detect_arp),
                    getString(R.string.na_detect_security),
                    getString(R.string.na_detect_dns),
                    getString(R.string.na_detect_fake),
                    getString(R.string.na_detect_phishing)
            };
            // Five items in a fixed order. The handler's bit tests address them by these indexes,
            // 0 to 4.
            for (int i = 0; i < names.length; i++) {
                DetectInfo detectInfo = new DetectInfo();
                detectInfo.setSummary(names[i]);
                detectInfo.setStatus(0);
                detectItems.add(detectInfo);
            }
            scanResult = 0;
        }
    }

    public class SecureDetectBinder extends IWifiSecurityStateService.Stub {
        public SecureDetectService getService() {
            return SecureDetectService.this;
        }

        @Override
        public int getScanResult() throws RemoteException {
            return scanResult;
        }

        @Override
        public int getDetectDoneCode() throws RemoteException {
            // Tells clients the type code, 16, that their update callbacks receive when a scan
            // finishes.
            return 16;
        }

        @Override
        public void registerCallback(IWifiSecurityStateQueryCallback callback) throws RemoteException {
            // Registering a client also calls startDetect. That starts a pass, or, if one is
            // already running, resends the current items to all listeners.
            synchronized (callbacks) {
                callbacks.register(callback);
                startDetect();
            }
        }

        @Override
        public void unRegisterCallback(IWifiSecurityStateQueryCallback callback) throws RemoteException {
            synchronized (callbacks) {
                callbacks.unregister(callback);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NetAdminLog.debug("SecureDetectService", "onStartCommand !!!");
        if (intent != null) {
            // The status extra is kept until the next worker starts. Without an intent, the
            // previous value stays.
            requestedStatus = intent.getIntExtra("status", 0);
        }
        startDetect();
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    public synchronized void startDetect() {
        NetAdminLog.debug("SecureDetectService", "startSecureDetect mIsDetecting : " + busy);
        // A start during a running pass restarts nothing. It only resends the items with code 10,
        // so the new caller sees the current progress.
        if (busy) {
            markRunning();
            notifyObserver(detectItems, 10, scanResult);
            return;
        }
        // busy is set under the method's lock before any work begins, so a second caller waiting
        // on the lock sees it.
        busy = true;
        NetAdminLog.debug("SecureDetectService", "--- startSecureDetect --->>>");
        initDetectItems();
        markRunning();
        notifyObserver(detectItems, 10, scanResult);
        startTmsThread();
    }

    /**
     * Message 10 is sent only after init returns, whether or not init succeeded. The handler then
     * starts the worker, unless the pass has ended meanwhile.
     */
    private void startTmsThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initTms();
                handler.sendEmptyMessage(10);
            }
        }).start();
    }

    private void startWorker() {
        // Any worker left from an earlier pass is quit first, so each pass gets its own
        // HandlerThread.
        if (securityWorker != null)
            securityWorker.getLooper().quit();
        HandlerThread thread = new HandlerThread("SecureDetectService");
        thread.start();
        securityWorker = new SecureDetectWorker(
                thread.getLooper(),
                new WeakReference<>(handler),
                new WeakReference<>(getApplicationContext()));
        securityWorker.startDetect(requestedStatus);
        // The requested status applies to one pass only.
        requestedStatus = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        NetAdminLog.debug("SecureDetectService", "onBind");
        return new SecureDetectBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        NetAdminLog.debug("SecureDetectService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        NetAdminLog.debug("SecureDetectService", "onDestroy");
        // Cleared before stopping, so that a message 10 sent later by a TMSDK init still in
        // progress does not start a worker.
        busy = false;
        stopWorker();
        unregisterNetworkReceiver();
        stopTmsService();
        super.onDestroy();
    }

    private void stopTmsService() {
        NetAdminLog.debug("SecureDetectService", "stopTmsService");
        try {
            // The TMSDK service class is stopped by explicit component name; exceptions are only
            // printed.
            ComponentName componentName = new ComponentName(getPackageName(), NetAdminSecureService.class.getName());
            stopService(new Intent().setComponent(componentName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopWorker() {
        if (handler != null) {
            // Drops every queued message, then ends the worker's looper; scanResult goes back to
            // 0.
            handler.removeCallbacksAndMessages(null);
        }
        if (securityWorker != null) {
            securityWorker.removeCallbacksAndMessages(null);
            securityWorker.getLooper().quit();
        }
        scanResult = 0;
    }

    private static class SecureDetectHandler extends Handler {
        private WeakReference<SecureDetectService> serviceRef;

        SecureDetectHandler(WeakReference<SecureDetectService> instance) {
            serviceRef = instance;
        }

        @Override
        public void handleMessage(Message message) {
            SecureDetectService service = serviceRef.get();
            if (service == null) {
                NetAdminLog.error("SecureDetectService", "service is null in handleMessage");
                return;
            }
            // message.what indexes StateNames.STATE_NAMES, so every code sent to this handler must
            // be a valid index.
            NetAdminLog.debug("SecureDetectService", "message : " + StateNames.STATE_NAMES[message.what]);
            switch (message.what) {
                case 10:
                    // A pass ended by a Wi-Fi loss or onDestroy during TMSDK init starts no worker.
                    if (service.busy)
                        service.startWorker();
                    break;
                case 16:
                    // A final arg2 of -1 or 16 overrides the scan result with -1. Any other value
                    // leaves the last bit mask in place.
                    if (message.arg2 == -1 || message.arg2 == 16)
                        service.scanResult = -1;
                    service.markRunning();
                    service.notifyObserver(service.detectItems, 16, service.scanResult);
                    service.busy = false;
                    service.stopTmsService();
                    // After the final result the service stops TMSDK and then itself. onDestroy,
                    // or the next pass's startWorker, ends the worker thread.
                    service.stopSelf();
                    break;
                case 37:
                    if (message.arg1 != 6)
                        service.scanResult = message.arg2;
                    NetAdminLog.debug("SecureDetectService",
                            "message : " + StateNames.STATE_NAMES[message.arg1] + ", Result : " + service.scanResult);
                    // the scan result is a bit mask, one bit per detect item
                    switch (message.arg1) {
                        case 11:
                            service.markRunning();
                            service.notifyObserver(service.detectItems, 11, service.scanResult);
                            break;
                        case 12:
                            // Bit 2 decides item 0. For example, a mask of 10 (8 + 2) sets item 0
                            // to 2, while a mask of 5 (4 + 1) sets it to 1.
                            if ((service.scanResult & 2) > 0)
                                service.detectItems.get(0).setStatus(2);
                            else
                                service.detectItems.get(0).setStatus(1);
                            service.markRunning();
                            service.notifyObserver(service.detectItems, 12, service.scanResult);
                            break;
                        case 13:
                            // Bit 8 decides item 2, and bit 4 decides items 3 and 4 together. For
                            // example, a mask of 12 sets all three to 2, while a mask of 8 sets
                            // item 2 to 2 and items 3 and 4 to 1.
                            if ((service.scanResult & 8) > 0)
                                service.detectItems.get(2).setStatus(2);
                            else
                                service.detectItems.get(2).setStatus(1);
                            if ((service.scanResult & 4) > 0) {
                                service.detectItems.get(3).setStatus(2);
                                service.detectItems.get(4).setStatus(2);
                            } else {
                                service.detectItems.get(3).setStatus(1);
                                service.detectItems.get(4).setStatus(1);
                            }
                            service.markRunning();
                            service.notifyObserver(service.detectItems, 13, service.scanResult);
                            break;
                        case 14:
                            // Bit 1 decides item 1; for example, a mask of 3 sets it to 2 and a
                            // mask of 2 sets it to 1.
                            if ((service.scanResult & 1) > 0)
                                service.detectItems.get(1).setStatus(2);
                            else
                                service.detectItems.get(1).setStatus(1);
                            service.markRunning();
                            service.notifyObserver(service.detectItems, 14, service.scanResult);
                            break;
                    }
                    break;
                case 40:
                    // A Wi-Fi loss ends the pass: listeners get code 40 with result 0, TMSDK is
                    // stopped and the worker thread quits. The service itself keeps running.
                    service.markRunning();
                    service.notifyObserver(service.detectItems, 40, 0);
                    service.busy = false;
                    service.stopTmsService();
                    service.stopWorker();
                    break;
                case 39:
                    // A reconnect only resends the current items with the current scan result; it
                    // does not start a new pass.
                    service.markRunning();
                    service.notifyObserver(service.detectItems, 39, service.scanResult);
                    break;
            }
            super.handleMessage(message);
        }
    }

    public void setObserver(ItemCallback observer) {
        // Null is rejected; clearObserver is the way to detach the observer.
        if (observer == null)
            throw new NullPointerException("observer == null");
        this.observer = observer;
    }

    protected void markRunning() {
        running = true;
    }

    public boolean isRunning() {
        return this.running;
    }

    protected void clearRunning() {
        running = false;
    }

    public void clearObserver() {
        synchronized (this) {
            this.observer = null;
        }
    }

    public void notifyObserver(Object object, int type, int result) {
        synchronized (this) {
            // Delivers only if markRunning ran since the last delivery. The local observer is
            // called before remote clients, all under the service lock, which also orders this
            // against clearObserver and startDetect.
            if (isRunning()) {
                clearRunning();
                if (observer != null)
                    observer.onDataReceived(object, type, result);
                broadcastUpdate(type, result);
            }
        }
    }

    private void broadcastUpdate(int type, int result) {
        // beginBroadcast returns the number of live callbacks and is paired with finishBroadcast
        // below. A RemoteException from one client is logged, and the loop continues with the
        // rest.
        int totalCount = callbacks != null ? callbacks.beginBroadcast() : 0;
        for (int i = 0; i < totalCount; i++) {
            try {
                callbacks.getBroadcastItem(i).update(type, result);
            } catch (RemoteException e) {
                NetAdminLog.debug("SecureDetectService", "broadCastItem RemoteException : " + e.toString());
            }
        }
        callbacks.finishBroadcast();
    }

    private void registerNetworkReceiver() {
        networkReceiver = new SecureNetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // service's lifetime.
        registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    class SecureNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (ConnectivityManager.TYPE_WIFI == type) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(type);
                    NetworkInfo.State state = info.getState();
                    NetAdminLog.debug("SecureDetectService", "WifiReceiver -> NetworkInfo.State : " + state);
                    // DISCONNECTED posts 40 and CONNECTED posts 39 to the handler, and other
                    // states post nothing. Because they are posted, these events share one queue
                    // with the worker's messages.
                    if (state == NetworkInfo.State.DISCONNECTED)
                        handler.sendEmptyMessage(40);
                    else if (state == NetworkInfo.State.CONNECTED)
                        handler.sendEmptyMessage(39);
                }
            }
        }
    }
}
