package tmsdk.bg.module.wifidetect;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tmsdk.common.TMSDKContext;

/**
 * Stand-in for the TMSDK's Wi-Fi check, whose cloud can't be had here. The DNS check is real and
 * runs on this machine: each host of the SDK's dns_check_hosts setting is resolved, and every
 * address it gets must be one the setting expects. No phishing list is kept, so 19 never comes.
 */
public class WifiDetectManager {

    public static final int CLOUD_CHECK_NETWORK_ERROR = 16;
    public static final int CLOUD_CHECK_NO_FAKE = 17;
    public static final int CLOUD_CHECK_DNS_FAKE = 18;
    public static final int CLOUD_CHECK_PHISHING_FAKE = 19;

    public int init() {
        return 0;
    }

    public void free() {
    }

    /**
     * Answers on a thread of its own through the listener; returns 0 once the check is under way.
     */
    public int detectDnsAndPhishing(final IWifiDetectListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(checkDns(TMSDKContext.getSetting(TMSDKContext.DNS_CHECK_HOSTS)));
            }
        }, "WifiDetectManager").start();
        return 0;
    }

    static int checkDns(String hosts) {
        if (hosts == null || hosts.trim().isEmpty()) {
            return CLOUD_CHECK_NETWORK_ERROR;
        }
        int result = CLOUD_CHECK_NO_FAKE;
        for (String entry : hosts.split(";")) {
            String[] nameAndAddresses = entry.split("=", 2);
            try {
                Set<InetAddress> expected = new HashSet<>();
                for (String literal : nameAndAddresses[1].trim().split("\\s+")) {
                    expected.add(InetAddress.getByName(literal));
                }
                InetAddress[] resolved = InetAddress.getAllByName(nameAndAddresses[0].trim());
                if (!expected.containsAll(Arrays.asList(resolved))) {
                    result = CLOUD_CHECK_DNS_FAKE;
                }
            } catch (UnknownHostException | ArrayIndexOutOfBoundsException e) {
                return CLOUD_CHECK_NETWORK_ERROR;
            }
        }
        return result;
    }
}
