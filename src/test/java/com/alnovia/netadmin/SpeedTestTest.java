/*
 * Robolectric tests of the speed test screen and SpeedTestService. Most tests run a whole test
 * against a local server. Some use a hand-built HttpServer on the port from the server-URL string,
 * which serves slow uploads, broken uploads or a portal page. setUp grants the permission and
 * readies the service for every test. tearDown stops whichever of the two server fields the test
 * filled. The remaining tests feed samples straight into the activity, or drive the service
 * through a listener and count its calls after a stop.
 */
package com.alnovia.netadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnovia.netadmin.activity.SpeedTestActivity;
import com.alnovia.netadmin.callback.SpeedCallback;
import com.alnovia.netadmin.service.SpeedTestService;
import com.alnovia.netadmin.view.SpeedResultDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import speedtestserver.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private static final Intent START = new Intent("com.alnovia.netadmin.ACTION_START_SPEED_TEST");
    /**
     * This matches readings such as "80KB/s" or "1.5MB/s": digits and dots, then KB or MB, then
     * /s.
     */
    private static final String SPEED = "[\\d.]+(KB|MB)/s";
    private SpeedTestServer server;
    /**
     * This stays null unless a test starts the upload server, which is why tearDown checks for
     * null.
     */
    private HttpServer uploadServer;

    @Before
    public void setUp() throws Exception {
        Device.grantPermission();
        Device.bindable(SpeedTestService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (uploadServer != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            uploadServer.stop(0);
        }
    }

    @Test
    public void fullRunShowsReadoutsAndTheResultDialog() throws Exception {
        server = Device.startServer();
        Device.connectWifi(true, -50, true);
        Activity screen = Device.start(START).get();
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SpeedResultDialog, 60000);

        assertTrue(text(screen, R.id.latency_tv).matches("\\d+ms"));
        assertTrue(text(screen, R.id.download_tv).matches(SPEED));
        assertTrue(text(screen, R.id.upload_tv).matches(SPEED));
        // A received byte count above zero shows the upload actually reached the server.
        assertTrue(server.getReceivedBytes() > 0);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        String result = message.getText().toString();
        String speed = text(screen, R.id.speed_tv) + text(screen, R.id.speed_unit_tv);
        // The dialog text must start with the big readout and its unit joined together, for
        // example "12.3" + "MB/s", and then "\nFaster than ".
        assertTrue(result, result.startsWith(speed + "\nFaster than "));
        // (?s) lets .* run across the newlines in the message.
        assertTrue(result, result.matches("(?s).*\\d+% of users\nMatches a \\S+ broadband line"));
        assertEquals(screen.getString(R.string.na_speed_restart_speed_test), text(screen, R.id.start_speed_test_button));
    }

    @Test
    public void slowUploadEndsWhenItsTimeIsUpWithTheResult() throws Exception {
        // With false, uploads are read slowly rather than broken off, so the upload phase ends on
        // its time limit and still gives a result.
        uploadServer = startUploadServer(false);
        Device.connectWifi(true, -50, true);
        Activity screen = Device.start(START).get();
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SpeedResultDialog, 30000);
        assertTrue(text(screen, R.id.upload_tv).matches(SPEED));
    }

    @Test
    public void uploadBrokenOffBeforeItsTimeShowsWeakWifi() throws Exception {
        // With true, the upload handler throws, and the app shows the weak Wi-Fi status.
        uploadServer = startUploadServer(true);
        Device.connectWifi(true, -50, true);
        Activity screen = Device.start(START).get();
        Device.idleUntil(() -> text(screen, R.id.na_status_tv).equals(screen.getString(R.string.na_speed_wifi_weak)), 20000);
    }

    @Test
    public void stoppingRelabelsTheButtonAndNoCallbackFollows() throws Exception {
        server = Device.startServer();
        Device.connectWifi(true, -50, true);
        Activity screen = Device.start(START).get();
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SpeedResultDialog, 60000);
        Dialog firstResult = ShadowDialog.getLatestDialog();
        Button button = screen.findViewById(R.id.start_speed_test_button);

        // The first click restarts the test and relabels the button to stop. The second click
        // stops it and restores the restart label and the ready status.
        button.performClick();
        assertEquals(screen.getString(R.string.na_speed_stop_speed_test), button.getText().toString());
        button.performClick();
        assertEquals(screen.getString(R.string.na_speed_restart_speed_test), button.getText().toString());
        assertEquals(screen.getString(R.string.na_speed_ready), text(screen, R.id.na_status_tv));
        // The real sleep gives the worker threads time to post anything late. The looper is then
        // advanced 5 s so any posted callback would run. Unchanged latency text and the same
        // dialog object prove nothing arrived.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(screen.getString(R.string.na_speed_example_latency), text(screen, R.id.latency_tv));
        assertSame(firstResult, ShadowDialog.getLatestDialog());
    }

    @Test
    public void stoppedRunSendsNoFurtherCallback() throws Exception {
        server = Device.startServer();
        // The service is built without any screen, so only this listener sees its callbacks.
        SpeedTestService service = Robolectric.buildService(SpeedTestService.class).create().get();
        List<String> calls = new ArrayList<>();
        service.setListener(new SpeedCallback() {
            @Override
            public void onSpeedSample(int state, float percentage, float speed) {
                calls.add("sample " + state);
            }

            @Override
            public void onStateChanged(int state) {
                calls.add("state " + state);
            }

            @Override
            public void onShareChanged(float percent) {
                calls.add("share");
            }
        });
        service.startTest();
        Device.idleUntil(() -> calls.contains("sample 5"), 10000);
        // The download is started and stopped at once. The call count taken right after the stop
        // must not grow.
        service.startDownloadTest();
        service.stopTest();
        int before = calls.size();
        Thread.sleep(1000);
        Device.idle();
        assertEquals(before, calls.size());
    }

    @Test
    public void wifiLostShowsTheDisconnectedStateAndWifiBackReadiesTheTest() throws Exception {
        Device.disconnectWifi();
        Activity screen = Device.start(START).get();
        assertEquals(screen.getString(R.string.na_speed_wifi_disconnected), text(screen, R.id.na_status_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.na_status_tv).getVisibility());
        // The button stays disabled while there is no Wi-Fi, and the broadcast below enables it
        // again.
        assertFalse(screen.findViewById(R.id.start_speed_test_button).isEnabled());

        Device.connectWifi(true, -50, true);
        Device.broadcastWifiChange();
        assertEquals(screen.getString(R.string.na_speed_ready), text(screen, R.id.na_status_tv));
        assertTrue(screen.findViewById(R.id.start_speed_test_button).isEnabled());
    }

    @Test
    public void slowSpeedsShowInKilobytesAndFastOnesInMegabytes() throws Exception {
        Device.disconnectWifi();
        SpeedTestActivity screen = Device.<SpeedTestActivity>start(START).get();
        // A speed of 80 shows in KB. 1536 is 1.5 × 1024, so it shows as 1.5MB/s.
        screen.onSpeedSample(1, 0.5f, 80f);
        assertEquals("80KB/s", text(screen, R.id.download_tv));
        screen.onSpeedSample(1, 0.5f, 1536f);
        assertEquals("1.5MB/s", text(screen, R.id.download_tv));
    }

    @Test
    public void unreachableServerShowsWeakWifi() throws Exception {
        // No server is started in this test, so nothing answers on the configured port.
        Device.connectWifi(true, -50, true);
        Activity screen = Device.start(START).get();
        Device.idleUntil(() -> text(screen, R.id.na_status_tv).equals(screen.getString(R.string.na_speed_wifi_weak)), 20000);
        assertEquals(screen.getString(R.string.na_speed_restart_speed_test), text(screen, R.id.start_speed_test_button));
    }

    @Test
    public void portalPageInPlaceOfTheServerListShowsPortalWifi() throws Exception {
        // This server takes the configured server port and answers every path with an HTML page
        // instead of the server list.
        HttpServer portal = HttpServer.create(new InetSocketAddress(
                android.net.Uri.parse(Device.app().getString(R.string.na_server_url)).getPort()), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in to use this Wi-Fi</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            Device.connectWifi(true, -50, true);
            Activity screen = Device.start(START).get();
            Device.idleUntil(() -> text(screen, R.id.na_status_tv).equals(screen.getString(R.string.na_speed_portal_wifi)), 20000);
        } finally {
            // Stopping in finally frees the port even when the wait fails.
            portal.stop(0);
        }
    }

    /**
     * A server on the port of the server-address setting that answers the list, the latency and
     * the download at once, and reads uploads 8 KB every 80 ms, or breaks them off unread.
     */
    private static HttpServer startUploadServer(boolean breakOff) throws Exception {
        String url = Device.app().getString(R.string.na_server_url);
        // Uri.getPort gives -1 when the URL has no port, and InetSocketAddress rejects -1, so the
        // URL must name its port.
        HttpServer http = HttpServer.create(new InetSocketAddress(android.net.Uri.parse(url).getPort()), 0);
        // The thread pool means a slow upload handler does not hold up the latency and download
        // requests.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (breakOff && path.equals("/upload")) {
                // Throwing from the handler ends the exchange with no response sent.
                throw new java.io.IOException("Upload broken off");
            }
            // /servers returns a one-entry list that points back at this server's URL. /download
            // returns 1 << 20 = 1,048,576 bytes. Every other path gets 4 bytes.
            byte[] body = path.equals("/servers") ? ("[{\"url\":\"" + url + "\"}]").getBytes("UTF-8")
                    : new byte[path.equals("/download") ? 1 << 20 : 4];
            byte[] buffer = new byte[8192];
            try (InputStream in = exchange.getRequestBody()) {
                // For paths other than /upload, the loop stops after a single read. For /upload,
                // each 8192-byte read is followed by an 80 ms pause until the body ends and read
                // returns -1.
                while (in.read(buffer) > 0 && path.equals("/upload")) {
                    Thread.sleep(80);
                }
            } catch (InterruptedException e) {
                // If the sleep is interrupted, the handler returns without sending a response.
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
