/*
 * Robolectric tests of the secure-detect check. Most tests start the screen with START, wait for
 * the result label, then read the five row statuses or the disconnected view. Other tests drive
 * the Wi-Fi broadcast that starts SecureDetectService, bind to the service by class name as
 * another app would, and call ArpCaches directly. Each test gets its own server from setUp, which
 * tearDown stops. tearDown also clears the DNS-check property that one test sets, so the property
 * does not carry over to later tests.
 */
package com.alnovia.netadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovia.netadmin.common.ArpCacheEntry;
import com.alnovia.netadmin.common.ArpCaches;
import com.alnovia.netadmin.service.SecureDetectService;
import com.android.settings.IWifiSecurityStateQueryCallback;
import com.android.settings.IWifiSecurityStateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import speedtestserver.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SecureDetectTest {

    /**
     * Every test that opens the screen launches it with this action, either directly or through
     * check().
     */
    private static final Intent START = new Intent("com.alnovia.netadmin.ACTION_START_DETECT");
    /**
     * The server is started fresh for each test. unreachableNetworkShowsDisconnectedView stops it
     * early, and tearDown's stop still runs afterwards.
     */
    private SpeedTestServer server;

    @Before
    public void setUp() throws Exception {
        // The permission is granted first, so no consent dialog comes up over the screen;
        // StartTest shows that dialog appears when this step is skipped.
        Device.grantPermission();
        server = Device.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("tmsdk.dns_check_hosts");
    }

    @Test
    public void protectedNetworkReadsSafeAndWifiLossShowsDisconnected() throws Exception {
        // The first argument is true here and false in openNetworkReadsRisk, which expects the
        // security-none status, so it decides whether the network is protected.
        Device.connectWifi(true, -50, true);
        Activity screen = check(R.string.na_detect_result_safe);
        assertEquals(Collections.nCopies(5, screen.getString(R.string.na_detect_safe)), rows(screen));
        ListView list = screen.findViewById(R.id.detect_detail_list_view);
        // Row 0's view is passed back in as the recycled view for position 5, one past the last
        // row. The assertion then requires that the adapter blank both texts instead of leaving
        // row 0's values in place.
        View trailing = list.getAdapter().getView(5, list.getAdapter().getView(0, null, list), list);
        assertEquals("", text(trailing.findViewById(R.id.item_summary)) + text(trailing.findViewById(R.id.item_status)));

        // The broadcast is needed: disconnecting alone does not switch the screen. The broadcast
        // must reach the screen that is already open.
        Device.disconnectWifi();
        Device.broadcastWifiChange();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.na_detect_net_disconnected).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.na_detect_background).getVisibility());
    }

    @Test
    public void openNetworkReadsRisk() throws Exception {
        Device.connectWifi(false, -50, true);
        Activity screen = check(R.string.na_detect_result_risk);
        // Only index 1 changes for an open network; index 2 still reads safe.
        assertEquals(screen.getString(R.string.na_detect_security_none), rows(screen).get(1));
        assertEquals(screen.getString(R.string.na_detect_safe), rows(screen).get(2));
    }

    @Test
    public void fakeDnsMarksDnsFakeAndPhishingDangerous() throws Exception {
        // The value is host=address. With it set, rows 2 to 4 turn dangerous while rows 0 and 1
        // stay safe.
        System.setProperty("tmsdk.dns_check_hosts", "localhost=127.0.0.9");
        Device.connectWifi(true, -50, true);
        Activity screen = check(R.string.na_detect_result_dangerous);
        String dangerous = screen.getString(R.string.na_detect_dangerous);
        String safe = screen.getString(R.string.na_detect_safe);
        assertEquals(java.util.Arrays.asList(safe, safe, dangerous, dangerous, dangerous), rows(screen));
    }

    @Test
    public void unreachableNetworkShowsDisconnectedView() throws Exception {
        // The server is stopped before the check starts, so the check ends on the disconnected
        // view instead of a result.
        server.stop();
        Device.connectWifi(true, -50, true);
        Device.bindable(SecureDetectService.class);
        Activity screen = Device.start(START).get();
        Device.idleUntil(() -> screen.findViewById(R.id.na_detect_net_disconnected).getVisibility() == View.VISIBLE, 30000);
    }

    @Test
    public void unknownWifiConfigurationEndsTheCheck() throws Exception {
        Device.connectWifi(true, -50, true);
        WifiManager wifiManager = (WifiManager) Device.app().getSystemService(Context.WIFI_SERVICE);
        // This removes the saved configuration of the network the device is connected to, so the
        // check finds no configuration for the current network.
        wifiManager.removeNetwork(wifiManager.getConnectionInfo().getNetworkId());
        Device.bindable(SecureDetectService.class);
        Activity screen = Device.start(START).get();
        Device.idleUntil(() -> screen.findViewById(R.id.na_detect_net_disconnected).getVisibility() == View.VISIBLE, 30000);
    }

    @Test
    public void wifiConnectStartsTheCheckWithStatus13InTheBackground() throws Exception {
        // In the first pass the process list has not been changed yet, and the started service
        // carries no status extra.
        Device.connectWifi(true, -50, true);
        Device.broadcastWifiChange();
        Intent foreground = shadowOf(Device.app()).getNextStartedService();
        assertEquals(SecureDetectService.class.getName(), foreground.getComponent().getClassName());
        assertFalse(foreground.hasExtra("status"));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Marking the app's own process as cached makes it count as background for the second
        // broadcast.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[]{Device.app().getPackageName()};
        ActivityManager am = (ActivityManager) Device.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        Device.broadcastWifiChange();
        Intent background = shadowOf(Device.app()).getNextStartedService();
        assertEquals(SecureDetectService.class.getName(), background.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra fails here just as a wrong value does.
        assertEquals(13, background.getIntExtra("status", 0));
    }

    @Test
    public void anotherAppBindsByClassNameAndGetsEachUpdate() throws Exception {
        Device.connectWifi(false, -50, true);
        Device.bindable(SecureDetectService.class);
        // The list is synchronized because update may be called on a thread other than the test's.
        List<Integer> types = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the anonymous connection hand the binder back to the test.
        IWifiSecurityStateService[] remote = new IWifiSecurityStateService[1];
        // The service is bound by package and class name strings, not a class literal, the way an
        // app outside this package would have to name it.
        Device.app().bindService(new Intent().setClassName("com.alnovia.netadmin",
                "com.alnovia.netadmin.service.SecureDetectService"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                remote[0] = IWifiSecurityStateService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling lets the connection callback run first; without it remote[0] would still be null
        // on the next line.
        Device.idle();
        remote[0].registerCallback(new IWifiSecurityStateQueryCallback.Stub() {
            @Override
            public void update(int type, int result) {
                types.add(type);
            }
        });
        int done = remote[0].getDetectDoneCode();
        assertEquals(16, done);
        // The wait ends once the done code arrives. The full order is then checked, with the done
        // code last.
        Device.idleUntil(() -> types.contains(done), 30000);
        assertEquals(java.util.Arrays.asList(10, 12, 14, 13, 16), types);
        assertEquals(1, remote[0].getScanResult());
    }

    @Test
    public void macSeenWithASecondAddressIsAnArpAttack() {
        // The entry starts with one address, so the table holds no attack. Adding a second address
        // for the same MAC flips the result.
        ArpCacheEntry entry = new ArpCacheEntry("02:00:00:00:00:02", "127.0.0.3", null);
        Map<String, ArpCacheEntry> table = Collections.singletonMap("02:00:00:00:00:02", entry);
        ArpCaches arpCaches = new ArpCaches();
        assertFalse(arpCaches.hasArpAttack(table));
        entry.setAttackInfo("127.0.0.4");
        assertTrue(arpCaches.hasArpAttack(table));
    }

    /**
     * check() first asserts the in-progress label, then waits for the expected result text. After
     * that it requires the result icon to be shown at alpha 255, the fully opaque maximum.
     */
    private static Activity check(int expectedResult) throws Exception {
        Device.bindable(SecureDetectService.class);
        Activity screen = Device.start(START).get();
        assertEquals(screen.getString(R.string.na_detecting_no_risk), text(screen.findViewById(R.id.na_detect_result_tv)));
        String expected = screen.getString(expectedResult);
        Device.idleUntil(() -> expected.equals(text(screen.findViewById(R.id.na_detect_result_tv))), 30000);
        ImageView resultIcon = screen.findViewById(R.id.na_detect_result_iv);
        assertTrue(resultIcon.getVisibility() == View.VISIBLE);
        assertEquals(255, resultIcon.getImageAlpha());
        return screen;
    }

    /** The status column of the five rows, as the list shows them. */
    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.detect_detail_list_view);
        // Each row is built from scratch with a null recycled view, so no text carries over from
        // another row.
        List<String> statuses = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            View row = list.getAdapter().getView(i, null, list);
            statuses.add(text(row.findViewById(R.id.item_status)));
        }
        return statuses;
    }

    private static String text(View view) {
        // This throws ClassCastException if the id does not point to a TextView.
        return ((TextView) view).getText().toString();
    }
}
