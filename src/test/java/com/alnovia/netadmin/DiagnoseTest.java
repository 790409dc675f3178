/*
 * Robolectric tests of the network diagnosis. Device fakes the Wi-Fi state, link and gateway on
 * the local machine, and a local SpeedTestServer plays the internet host. The screen tests bind
 * DiagnoseService, start the screen by its action and poll the main looper until results show. The
 * scoring tests drive the service directly through a recording callback. Each test starts with the
 * consent flag set and a running server.
 */
package com.alnovia.netadmin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovia.netadmin.activity.DiagnoseActivity;
import com.alnovia.netadmin.callback.NetworkCallback;
import com.alnovia.netadmin.diagnose.DiagnoseInfo;
import com.alnovia.netadmin.service.DiagnoseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import speedtestserver.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseTest {

    /**
     * Device.start resolves the screen from this action through the manifest, so the action must
     * match the manifest exactly.
     */
    private static final Intent START = new Intent("com.alnovia.netadmin.ACTION_START_DIAGNONSE");
    private SpeedTestServer server;

    @Before
    public void setUp() throws Exception {
        Device.grantPermission();
        server = Device.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void diagnosisShowsScoreTipFiveRowsAndRecordsFeedback() throws Exception {
        Device.connectWifi(true, -50, true);
        // Bound before the screen starts so that the screen's bind request is answered with this
        // service's binder.
        Device.bindable(DiagnoseService.class);
        DiagnoseActivity screen = Device.<DiagnoseActivity>start(START).get();
        assertEquals("Home", text(screen.findViewById(R.id.ssid_text_view)));

        Device.idleUntil(() -> screen.findViewById(R.id.marks_layout).getVisibility() == View.VISIBLE, 30000);
        // A second wait, because the score text may reach its final value after the layout
        // appears.
        Device.idleUntil(() -> "100".equals(text(screen.findViewById(R.id.marks_text))), 3000);
        assertEquals(screen.getString(R.string.na_diagn_tip_good), text(screen.findViewById(R.id.tip_text_view)));
        LinearLayout rows = screen.findViewById(R.id.result_list_layout);
        assertEquals(5, rows.getChildCount());
        assertEquals("Gateway normal", text(rows.getChildAt(0)));
        assertEquals("DNS normal", text(rows.getChildAt(1)));
        assertEquals("Internet host normal", text(rows.getChildAt(2)));
        assertEquals("Wi-Fi signal good", text(rows.getChildAt(3)));
        // The device count is not fixed, so only the row's shape is checked.
        assertEquals(true, text(rows.getChildAt(4)).matches("Router load: \\d+ devices"));

        Device.idle();
        // Opens the feedback choice; picking its second entry must leave an event log line ending
        // in 0.
        findByText(screen.getWindow().getDecorView(), screen.getString(R.string.na_diagn_feedback)).performClick();
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(feedback).clickOnItem(1);
        assertEquals(true, ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("onEvent diagn_feedback [] 0")));
    }

    @Test
    public void wifiLostShowsDisconnectedViewAndWifiBackRestarts() throws Exception {
        Device.disconnectWifi();
        Device.bindable(DiagnoseService.class);
        DiagnoseActivity screen = Device.<DiagnoseActivity>start(START).get();
        Device.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_disconnected_layout).getVisibility());
        assertEquals(screen.getString(R.string.na_diagn_wifi_disconnected),
                text(screen.findViewById(R.id.wifi_disconnected_text_view)));

        Device.connectWifi(true, -50, true);
        Device.broadcastWifiChange();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_connected_layout).getVisibility());
        Device.idleUntil(() -> screen.findViewById(R.id.marks_layout).getVisibility() == View.VISIBLE, 30000);
    }

    @Test
    public void wifiBackWhilePausedRestartsOnResume() throws Exception {
        Device.disconnectWifi();
        Device.bindable(DiagnoseService.class);
        ActivityController<DiagnoseActivity> controller = Device.start(START);
        DiagnoseActivity screen = controller.get();
        Device.idle();
        controller.pause().resume();
        Device.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_disconnected_layout).getVisibility());

        controller.pause();
        Device.connectWifi(true, -50, true);
        Device.broadcastWifiChange();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_disconnected_layout).getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_connected_layout).getVisibility());
        Device.idleUntil(() -> screen.findViewById(R.id.marks_layout).getVisibility() == View.VISIBLE, 30000);
    }

    @Test
    public void internetHostDownScoresZero() throws Exception {
        // With the server stopped before the run, the internet-host item (index 2) gets status 2,
        // the score drops to 0 and the tip is the host tip.
        server.stop();
        Device.connectWifi(true, -50, true);
        Result result = diagnose();
        assertEquals("0", result.score);
        assertEquals(2, result.items.get(2).getStatus());
        assertEquals(Device.app().getString(R.string.na_diagn_tip_host), result.tip);
    }

    @Test
    public void weakSignalCostsTwentyPointsAndGivesTheSignalTip() throws Exception {
        // Only the signal differs from the passing case: at -90 dBm the score is 80, the signal
        // item has status 6 and the tip is the signal tip.
        Device.connectWifi(true, -90, true);
        Result result = diagnose();
        assertEquals("80", result.score);
        assertEquals(6, result.items.get(3).getStatus());
        assertEquals(Device.app().getString(R.string.na_diagn_tip_signal), result.tip);
    }

    @Test
    public void ordinarySignalAndNoGatewayGiveTheGatewayTip() throws Exception {
        // At -70 dBm with no default route: score 50, gateway status 2, signal status 5,
        // router-load status 7, and the gateway tip.
        Device.connectWifi(true, -70, false);
        Result result = diagnose();
        assertEquals("50", result.score);
        assertEquals(2, result.items.get(0).getStatus());
        assertEquals(5, result.items.get(3).getStatus());
        assertEquals(7, result.items.get(4).getStatus());
        assertEquals(Device.app().getString(R.string.na_diagn_tip_gateway), result.tip);
    }

    /**
     * Searches depth-first in child order and returns the first TextView with exactly this text,
     * or null.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(text(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Builds the service without a screen or binding; a non-null score marks the end of the run
     * and is waited for up to 30 s.
     */
    private static Result diagnose() throws Exception {
        DiagnoseService service = Robolectric.buildService(DiagnoseService.class).create().get();
        Result result = new Result();
        service.setCallback(result);
        service.startDiagnose();
        Device.idleUntil(() -> result.score != null, 30000);
        return result;
    }

    /**
     * Records only the final result; the other callbacks are ignored.
     */
    private static class Result implements NetworkCallback {
        String score;
        String tip;
        List<DiagnoseInfo> items;

        @Override
        public void onItemsLoaded(List<DiagnoseInfo> resultList) {
        }

        @Override
        public void onProgress(int category, int state) {
        }

        @Override
        public void onResultReady(String score, String desc, List<DiagnoseInfo> resultList) {
            this.score = score;
            this.tip = desc;
            this.items = resultList;
        }

        @Override
        public void onMessage(String ssid) {
        }
    }
}
