package tmsdk.common;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TMSDK security SDK's entry point, which can't be had here. init hands the
 * SDK's settings to the app's config hook, keeps what it returns and starts the app's SDK
 * service. Its one setting, {@link #DNS_CHECK_HOSTS}, names the hosts whose resolution the DNS
 * check verifies, each with the addresses it must resolve to:
 * "name=address address;name=address ...". It defaults to localhost's loopback addresses; the
 * system property tmsdk.dns_check_hosts replaces it.
 */
public final class TMSDKContext {

    public static final String DNS_CHECK_HOSTS = "dns_check_hosts";

    private static Map<String, String> settings = defaults();

    private TMSDKContext() {
    }

    private static Map<String, String> defaults() {
        Map<String, String> map = new HashMap<>();
        map.put(DNS_CHECK_HOSTS, System.getProperty("tmsdk." + DNS_CHECK_HOSTS, "localhost=127.0.0.1 ::1"));
        return map;
    }

    public static boolean init(Context context, Class<? extends TMSService> serviceClass,
                               ITMSApplicaionConfig config) {
        Map<String, String> chosen = config.config(defaults());
        settings = chosen != null ? chosen : defaults();
        context.startService(new Intent(context, serviceClass));
        return true;
    }

    public static String getSetting(String key) {
        return settings.get(key);
    }
}
