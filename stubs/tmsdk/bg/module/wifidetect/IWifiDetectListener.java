package tmsdk.bg.module.wifidetect;

/**
 * Stand-in for the TMSDK's Wi-Fi check callback; the codes are WifiDetectManager's.
 */
public interface IWifiDetectListener {
    void onResult(int result);
}
