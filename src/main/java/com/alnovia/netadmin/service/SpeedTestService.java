/*
 * Measures network speed for a bound client. startTest loads a JSON server list from the
 * configured address, times a few round trips to each server and keeps the fastest.
 * startDownloadTest and startUploadTest then each time one bulk transfer to that server. All of
 * this work queues on a single worker thread, so a transfer requested right after startTest waits
 * for the server choice. Every result passes through post, which delivers it on the main thread
 * only while the generation counter still equals the run that produced it; stopTest raises the
 * counter and cuts the open transfer connection.
 */
package com.alnovia.netadmin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.callback.SpeedCallback;
import com.alnovia.netadmin.common.StateNames;
import com.alnovia.netadmin.speedtest.ServerInfo;
import com.alnovia.netadmin.util.NetAdminLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Bound service that runs the speed test against the server list of the app's server-address
 * setting: latency first, then download and upload. Network work runs on one worker thread and
 * every callback arrives on the main thread; the states are SpeedTestConstants.statusNames'
 * indexes. A stopped run sends no further callback.
 */
public class SpeedTestService extends Service {
    private static final String TAG = "SpeedTestService";

    /**
     * Applied to both connecting and each read, so a silent server costs at most about five
     * seconds per wait.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Only the smallest of these round trips counts, so one slow or failed try does not rule a
     * server out.
     */
    private static final int LATENCY_TRIES = 3;
    private static final long DOWNLOAD_BYTES = 16L * 1024 * 1024;
    private static final int UPLOAD_BYTES = 4 * 1024 * 1024;
    /**
     * Caps one transfer phase in two ways: the loop condition, and a scheduled disconnect that
     * breaks a read or write blocked past the limit.
     */
    private static final long MAX_PHASE_MS = 10000;
    /**
     * At 200 ms, a ten-second phase gives at most about fifty samples.
     */
    private static final long SAMPLE_MS = 200;
    /** Dial marks in KB/s, evenly spaced over the dial. */
    private static final float[] DIAL_MARKS = {0, 64, 128, 256, 512, 1024, 2048, 5120, 10240};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, prepare and the transfers run strictly in request order and never
     * overlap; server and downloadSpeed are only touched from this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from worker because the timeout must fire while the worker is blocked inside a
     * read or write.
     */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private SpeedCallback listener;
    private SpeedNetworkReceiver networkReceiver;
    private ConnectivityManager connectivityManager;

    /** Raised by each start and stop; work and callbacks of an older run are dropped. */
    private volatile int generation;
    /**
     * Published so that stopTest, on another thread, can disconnect the live transfer; it is null
     * between phases and during prepare, whose fetches are only ended by their timeouts.
     */
    private volatile HttpURLConnection connection;
    private ServerInfo server;
    /**
     * Final KB/s of the last download phase, kept for the share sent after an upload; it is 0 if
     * no download has finished.
     */
    private float downloadSpeed;

    public class LocalBinder extends Binder {
        public SpeedTestService getService() {
            return SpeedTestService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkReceiver = new SpeedNetworkReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        // Stopping first raises the generation, so callbacks already queued on the main thread are
        // dropped; shutdownNow then interrupts the worker.
        stopTest();
        listener = null;
        unregisterReceiver(networkReceiver);
        worker.shutdownNow();
        clock.shutdownNow();
        super.onDestroy();
    }

    public void setListener(SpeedCallback listener) {
        this.listener = listener;
    }

    /**
     * Loads the server list, keeps the nearest server and reports its latency (state 5).
     */
    public void startTest() {
        // Raising the generation makes an earlier run's transfer loop exit at its next check and
        // drops its queued callbacks; the new value tags everything this run reports.
        final int run = ++generation;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                prepare(run);
            }
        });
    }

    public void startDownloadTest() {
        startTransfer(false);
    }

    public void startUploadTest() {
        startTransfer(true);
    }

    private void startTransfer(final boolean upload) {
        // Reuses the current generation instead of raising it, so the transfer belongs to the
        // latest startTest and returns at once if stopTest ran in between.
        final int run = generation;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                transfer(run, upload);
            }
        });
    }

    /**
     * Disconnecting makes a blocked read or write throw at once; the state 8 that follows is
     * posted under the old run number and never reaches the listener.
     */
    public void stopTest() {
        generation++;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void prepare(int run) {
        NetAdminLog.debug(TAG, StateNames.STATE_NAMES[23]);
        List<ServerInfo> servers;
        // Connection errors and decoding errors end as state 8; a body that is not a non-empty
        // JSON array ends as state 9.
        try {
            servers = parseServers(new String(fetch(getString(R.string.na_server_url) + "/servers"), "UTF-8"));
        } catch (JSONException e) {
            NetAdminLog.error(TAG, "Server list unreadable, a portal's page? " + e);
            notifyState(run, 9);
            return;
        } catch (IOException e) {
            NetAdminLog.error(TAG, "Server list failed : " + e);
            notifyState(run, 8);
            return;
        }
        ServerInfo nearest = null;
        // Servers are probed in list order. A server that failed every try (-1) is skipped, and on
        // equal latency the earlier server stays.
        for (ServerInfo candidate : servers) {
            candidate.latency = measureLatency(candidate);
            if (candidate.latency >= 0 && (nearest == null || candidate.latency < nearest.latency)) {
                nearest = candidate;
            }
        }
        if (nearest == null) {
            notifyState(run, 8);
            return;
        }
        server = nearest;
        NetAdminLog.debug(TAG, "Nearest : " + nearest + ", latency : " + nearest.latency);
        // The latency travels in the percentage slot, with Float.MIN_VALUE as the speed because
        // this sample carries none.
        notifySample(run, 5, nearest.latency, Float.MIN_VALUE);
    }

    /**
     * A server list is a JSON array of objects with url, name, country and sponsor; anything else
     * throws JSONException.
     */
    static List<ServerInfo> parseServers(String body) throws JSONException {
        // A body that is not a JSON array throws here; an element that is not an object, or has no
        // url, throws in the loop, while missing name, country or sponsor become empty strings.
        JSONArray array = new JSONArray(body);
        List<ServerInfo> servers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            ServerInfo info = new ServerInfo();
            info.url = item.getString("url");
            info.name = item.optString("name");
            info.country = item.optString("country");
            info.sponsor = item.optString("sponsor");
            servers.add(info);
        }
        // An empty array also counts as unreadable, so prepare reports 9 rather than 8.
        if (servers.isEmpty()) {
            throw new JSONException("No server");
        }
        return servers;
    }

    /** The best of a few round trips in ms, or -1 when the server does not answer. */
    private int measureLatency(ServerInfo candidate) {
        long best = -1;
        for (int i = 0; i < LATENCY_TRIES; i++) {
            // Each try opens a new connection, so the time covers connecting as well as reading
            // the whole reply. Example: tries of 40 ms, a failure and 35 ms give 35.
            long start = System.currentTimeMillis();
            try {
                fetch(candidate.url + "/latency");
            } catch (IOException e) {
                continue;
            }
            long time = System.currentTimeMillis() - start;
            best = best < 0 ? time : Math.min(best, time);
        }
        return (int) best;
    }

    /**
     * Reads the whole body into memory and disconnects even when reading throws.
     */
    private byte[] fetch(String url) throws IOException {
        HttpURLConnection http = open(url);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(http.getInputStream(), out);
            return out.toByteArray();
        } finally {
            http.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(TIMEOUT_MS);
        http.setReadTimeout(TIMEOUT_MS);
        return http;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream and 0 only for an empty buffer, so the loop runs to end
        // of stream; the input is closed only on that normal path.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
    }

    /**
     * One phase: states 1 and 3 for the download, 2 and 4 for the upload, with samples of the
     * dial position and the speed in KB/s while the bytes move. A phase still running when
     * MAX_PHASE_MS is up ends there, wherever it waits, and reports what got through; only an
     * IOException before then is state 8.
     */
    private void transfer(int run, boolean upload) {
        // A stale run, or no server chosen, ends the phase before any state is sent.
        if (run != generation || server == null) {
            return;
        }
        // The finished state is always state + 2: 3 after a download, 4 after an upload.
        int state = upload ? 2 : 1;
        notifyState(run, state);
        long start = System.currentTimeMillis();
        long lastSample = start;
        long bytes = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            final HttpURLConnection http = open(upload ? server.url + "/upload"
                    : server.url + "/download?size=" + DOWNLOAD_BYTES);
            connection = http;
            clock.schedule(new Runnable() {
                @Override
                public void run() {
                    http.disconnect();
                }
            }, MAX_PHASE_MS, TimeUnit.MILLISECONDS);
            InputStream in = null;
            OutputStream out = null;
            if (upload) {
                http.setDoOutput(true);
                http.setFixedLengthStreamingMode(UPLOAD_BYTES);
                out = http.getOutputStream();
            } else {
                in = http.getInputStream();
            }
            while (run == generation && System.currentTimeMillis() - start < MAX_PHASE_MS) {
                int n;
                if (upload) {
                    // With 4 MiB in 64 KiB chunks, this takes 64 full writes; then n becomes 0 and
                    // the loop breaks.
                    n = (int) Math.min(buffer.length, UPLOAD_BYTES - bytes);
                    out.write(buffer, 0, n);
                } else {
                    n = in.read(buffer);
                }
                if (n <= 0) {
                    break;
                }
                bytes += n;
                long now = System.currentTimeMillis();
                // The reported speed is the average since the phase began, not the rate of the
                // last interval.
                if (now - lastSample >= SAMPLE_MS) {
                    lastSample = now;
                    float speed = speedKBps(bytes, now - start);
                    notifySample(run, state, dialPosition(speed), speed);
                }
            }
            if (upload) {
                out.close();
                // The response is read and thrown away so that the request completes before
                // disconnecting.
                copy(http.getInputStream(), new ByteArrayOutputStream());
            } else {
                in.close();
            }
            http.disconnect();
        } catch (IOException e) {
            // An exception after MAX_PHASE_MS comes from the scheduled disconnect: control falls
            // through and reports the bytes that got through.
            if (System.currentTimeMillis() - start < MAX_PHASE_MS) {
                NetAdminLog.error(TAG, "Transfer failed : " + e);
                notifyState(run, 8);
                return;
            }
        } finally {
            connection = null;
        }
        // The final average goes out twice: first as a last sample of the running state, then
        // under the finished state, so the dial ends in the same place.
        float speed = speedKBps(bytes, System.currentTimeMillis() - start);
        float position = dialPosition(speed);
        notifySample(run, state, position, speed);
        notifySample(run, state + 2, position, speed);
        if (upload) {
            // The share uses the earlier download's speed, not the upload's.
            final float share = beatenShare(downloadSpeed);
            post(run, new Runnable() {
                @Override
                public void run() {
                    listener.onShareChanged(share);
                }
            });
        } else {
            downloadSpeed = speed;
        }
        // The main handler runs posts in order, so the listener sees the finished state after the
        // samples and the share.
        notifyState(run, state + 2);
    }

    private static float speedKBps(long bytes, long millis) {
        // At least 1 ms is used, so zero time cannot divide by zero. Example: 2,097,152 bytes in
        // 1000 ms give 2048 KB/s.
        return bytes / 1024f / (Math.max(1, millis) / 1000f);
    }

    /**
     * The dial position 0 to 1 of a speed in KB/s: the DIAL_MARKS are evenly spaced, and the
     * position is linear between two marks.
     */
    static float dialPosition(float speed) {
        // Example for 768 KB/s: the first mark above it is 1024 at i = 5, so within = (768 - 512)
        // / 512 = 0.5 and the position is (4 + 0.5) / 8 = 0.5625. Speeds of 10240 or more give 1,
        // and Math.max holds a negative speed at 0.
        int segments = DIAL_MARKS.length - 1;
        for (int i = 1; i <= segments; i++) {
            if (speed < DIAL_MARKS[i]) {
                float within = (speed - DIAL_MARKS[i - 1]) / (DIAL_MARKS[i] - DIAL_MARKS[i - 1]);
                return (i - 1 + Math.max(0, within)) / segments;
            }
        }
        return 1f;
    }

    /**
     * The share of users, in percent, that a download speed in KB/s beats: half at 512 KB/s, at
     * most 99.
     */
    static float beatenShare(float downloadSpeed) {
        // Example: 0 gives 0, 5120 KB/s gives about 90.9, and the cap of 99 applies from 50688
        // KB/s upward.
        return Math.min(99f, 100f * downloadSpeed / (downloadSpeed + 512f));
    }

    private void notifySample(int run, final int state, final float percentage, final float speed) {
        post(run, new Runnable() {
            @Override
            public void run() {
                listener.onSpeedSample(state, percentage, speed);
            }
        });
    }

    private void notifyState(int run, final int state) {
        post(run, new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(state);
            }
        });
    }

    /** Runs the callback on the main thread, unless the run has been stopped by then. */
    private void post(final int run, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs at delivery time on the main thread, so a stop or a cleared
                // listener between posting and running drops the callback.
                if (run == generation && listener != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Wi-Fi connected (6) and disconnected (7) are reported whether or not a test runs.
     */
    class SpeedNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read from ConnectivityManager, not from the intent.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1) == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                NetAdminLog.debug(TAG, "NetworkInfo.State : " + state);
                // These callbacks go straight to the listener without post, because a receiver
                // registered without a handler already runs on the main thread.
                if (listener == null) {
                    return;
                }
                // Intermediate states such as CONNECTING send nothing.
                if (state == NetworkInfo.State.CONNECTED) {
                    listener.onStateChanged(6);
                } else if (state == NetworkInfo.State.DISCONNECTED) {
                    listener.onStateChanged(7);
                }
            }
        }
    }
}
