/*
 * Runs a Wi-Fi speed test screen. Once SpeedTestService is bound, the activity registers itself as
 * the service's SpeedCallback, checks Wi-Fi and starts a test whose phases arrive as numbered
 * statuses. A spinning dashboard animation repeats until the latency sample (status 5) clears
 * keepAnimating. The end of that animation then starts the download test, download completion
 * (state 3) starts the upload test, and upload completion (state 4) opens a result dialog. Speed
 * samples move the dashboard needle through throttled animations. The flags testRunning and
 * downloadInProgress, plus the start button's enabled state and label, carry the run's progress
 * between callbacks.
 */
package com.alnovia.netadmin.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.callback.SpeedCallback;
import com.alnovia.netadmin.common.stats.UsageStatsHelper;
import com.alnovia.netadmin.service.SpeedTestService;
import com.alnovia.netadmin.speedtest.SpeedTestConstants;
import com.alnovia.netadmin.util.NetAdminLog;
import com.alnovia.netadmin.view.DashboardView;
import com.alnovia.netadmin.view.SpeedResultDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SpeedTestActivity extends BaseActivity implements SpeedCallback {
    private static final String TAG = "SpeedTestActivity";

    /**
     * Control points of the cubic ease curve that startSweepAnimation gives its PathInterpolator.
     */
    private static final float ANIME_EASE_TIME_BEGIN = 0.33F;
    private static final float ANIME_EASE_TIME_END = 0.66F;
    /**
     * Amount by which each needle move overshoots its target fraction, in the direction of travel.
     */
    private static final float ANIME_MAX_STEP = 0.01f;
    /**
     * Length in ms of a full 0-to-1 needle move; animateDashboard scales it by the size of each
     * move.
     */
    private static final int ANIME_ONE_INTERVAL = 1000;
    private static final int ANIME_SPIN_INTERVAL = 1500;
    private static final String KB_UNIT = "KB/s";
    private static final String MB_UNIT = "MB/s";

    /**
     * Speeds in KB/s below this stay in KB/s, so 102 shows as "102KB/s" while 103 becomes
     * 103/1024, which formats as "0.1MB/s".
     */
    private static final int KB_UNIT_LIMIT = 103;

    private Button startButton;
    private DashboardView dashView;
    private TextView latencyText, downloadText, uploadText, speedText,
            speedUnitText, naStatusText, speedTypeDescText;
    private ProgressBar downloadProgress, uploadProgress;

    private DecimalFormat speedFormat;
    private ConnectivityManager connectivityManager;
    /**
     * Stays null until onServiceConnected, which is why the click handler and loadData check it.
     */
    private SpeedTestService speedTestService;

    private AlphaAnimation fadeInAnimation, fadeOutAnimation;
    private DashboardView.SpinAnimation sweepAnimation;
    /**
     * Time of the last accepted dashboard update; updatePercentage drops samples arriving within
     * animDuration of it.
     */
    private long lastUpdateTime;
    /**
     * Needle fraction reached by the last accepted update; the next animation starts from it.
     */
    private float lastPercentage;

    private AlertDialog resultDialog;

    /**
     * The last download sample, kept so the upload-finished state and the result dialog can show
     * the download result again.
     */
    private float downloadPercentage;
    private String downloadSpeedValue = "";
    private String downloadSpeedUnit = "";
    /**
     * True from startSpeedTest until state 3 or a stop; state 4 only opens the dialog once this is
     * false.
     */
    private boolean downloadInProgress = false;
    /**
     * True from startSpeedTest until stopSpeedTest or until the result dialog opens.
     */
    private boolean testRunning = false;

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one. The result dialog
     * receives it if onShareChanged never fired.
     */
    private float currentPercent = Float.MIN_VALUE;
    private ServiceConnection serviceConnection;
    /**
     * While true, the sweep animation restarts itself each time it ends; status 5 and
     * stopSpeedTest clear it.
     */
    private boolean keepAnimating = true;
    /**
     * Length of the last needle animation, also used as the minimum gap between accepted updates.
     */
    private int animDuration;

    private void initHelpers() {
        // English symbols with a '.' separator keep output such as "12.0" under any device locale,
        // which the ".0" check in formatSpeedText depends on.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
        dfs.setDecimalSeparator('.');
        speedFormat = new DecimalFormat("#0.0", dfs);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(800L);
        // fillAfter holds full opacity after the fade-in; the fade-out needs none because
        // setViewVisible has already made the view INVISIBLE.
        fadeInAnimation.setFillAfter(true);
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(300L);
    }

    private void bindViews() {
        setUpActionBar();

        latencyText = findViewById(R.id.latency_tv);
        downloadText = findViewById(R.id.download_tv);
        uploadText = findViewById(R.id.upload_tv);
        speedText = findViewById(R.id.speed_tv);
        speedUnitText = findViewById(R.id.speed_unit_tv);
        speedTypeDescText = findViewById(R.id.speed_type_desc_tv);
        naStatusText = findViewById(R.id.na_status_tv);
        downloadProgress = findViewById(R.id.download_progressbar);
        uploadProgress = findViewById(R.id.upload_progressbar);
        startButton = findViewById(R.id.start_speed_test_button);
        dashView = findViewById(R.id.na_dash_view);
        // Toggles the test: when idle it starts a run, and when running it stops it and shows the
        // ready text; clicks before the service binds do nothing.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speedTestService == null) {
                    NetAdminLog.info(TAG, "mSpeedTestService == null");
                    return;
                }

                if (!testRunning) {
                    startSpeedTest();
                    return;
                } else {
                    stopSpeedTest();
                    setViewVisible(naStatusText, true);
                    return;
                }

            }
        });
    }

    private void checkNetworkState() {
        // The sweep starts before the Wi-Fi check so the dashboard spins during the first run;
        // later runs start their own sweep in startSpeedTest.
        startSweepAnimation();

        NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).getState();
        NetAdminLog.debug(TAG, "NetworkInfo.State : " + wifiState.toString());
        // Without Wi-Fi, setWifiState(false) stops the test, disables the button and shows the
        // disconnected text.
        if (wifiState == NetworkInfo.State.CONNECTED) {
            startSpeedTest();
            naStatusText.setText(R.string.na_speed_being_prepared);
            setViewVisible(naStatusText, true);
        } else {
            setWifiState(false);
        }

    }

    private void startSweepAnimation() {
        // SpinAnimation is an inner class of DashboardView, so it has to be created against
        // dashView.
        sweepAnimation = dashView.new SpinAnimation();
        sweepAnimation.setDuration(ANIME_SPIN_INTERVAL);
        sweepAnimation.setFillAfter(true);
        sweepAnimation.setInterpolator(new PathInterpolator(ANIME_EASE_TIME_BEGIN, 0,
                ANIME_EASE_TIME_END, 1.0F));
        sweepAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                NetAdminLog.debug(TAG, "onAnimationEnd !!!");
                // Keep spinning until the latency result arrives, then start the download test
                if (keepAnimating){
                    dashView.startAnimation(sweepAnimation);
                }else {
                    // When stopSpeedTest cleared keepAnimating, testRunning is false as well, so
                    // the loop ends without starting a download.
                    if (testRunning){
                        NetAdminLog.debug(TAG, "Start download test");
                        dashView.clearAnimation();
                        dashView.resetProgress();
                        setViewVisible(naStatusText, false);
                        speedTestService.startDownloadTest();
                    }
                }
            }

            public void onAnimationRepeat(Animation animation) {

            }
        });

        dashView.startAnimation(sweepAnimation);
    }

    /**
     * Only switches between VISIBLE and INVISIBLE, with a fade. A GONE view, a view already in the
     * requested state, or a null view is left as it is.
     */
    private void setViewVisible(TextView view, boolean visible){
        if (view == null){
            return;
        }

        if (visible && (view.getVisibility() == View.INVISIBLE)){
            // Cancels any fade still running from the opposite change before starting the new one.
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
            view.startAnimation(fadeInAnimation);
        }else if (!visible && (view.getVisibility() == View.VISIBLE)){
            view.clearAnimation();
            view.setVisibility(View.INVISIBLE);
            view.startAnimation(fadeOutAnimation);
        }
    }
    
    private void startSpeedTest(){
        // Guards against a second start, for example from loadData while a run is already going.
        if (testRunning){
            NetAdminLog.debug(TAG, "The speed test has started !!!");
            return;
        }else {
            NetAdminLog.debug(TAG, "startSpeedTest !!!");

            // The flags are set before the service starts, so the sweep loop and the
            // download/upload chain treat the test as running.
            testRunning = true;
            downloadInProgress = true;
            keepAnimating = true;
            speedTestService.startTest();

          // A "restart" label means an earlier run finished or was stopped, so its results are
          // reset and a new sweep starts; the first run's sweep comes from checkNetworkState
          // instead.
          if (getString(R.string.na_speed_restart_speed_test).equals(startButton.getText())) {
              latencyText.setText(R.string.na_speed_example_latency);
              downloadText.setText(R.string.na_speed_example_speed_mb);
              uploadText.setText(R.string.na_speed_example_upload_kb);
              naStatusText.setText(R.string.na_speed_being_prepared);
              speedTypeDescText.setText("");
              speedText.setText("");
              speedUnitText.setText("");
              setViewVisible(naStatusText, true);
              startSweepAnimation();
          }

          startButton.setText(getString(R.string.na_speed_stop_speed_test));

        }
    }

    private void stopSpeedTest(){
        NetAdminLog.debug(TAG, "stopSpeedTest !!!");
        // Clearing keepAnimating ends the sweep loop, and with testRunning false its end handler
        // starts no download.
        testRunning = false;
        downloadInProgress = false;
        keepAnimating = false;
        speedTestService.stopTest();

        // The "restart" label is what startSpeedTest and loadData later test for.
        startButton.setText(getString(R.string.na_speed_restart_speed_test));
        naStatusText.setText(R.string.na_speed_ready);
        latencyText.setVisibility(View.VISIBLE);
        downloadText.setVisibility(View.VISIBLE);
        uploadText.setVisibility(View.VISIBLE);
        latencyText.setText(R.string.na_speed_example_latency);
        downloadText.setText(R.string.na_speed_example_speed_mb);
        uploadText.setText(R.string.na_speed_example_upload_kb);
        speedText.setText("");
        speedUnitText.setText("");
        speedTypeDescText.setText("");
        downloadProgress.clearAnimation();
        uploadProgress.clearAnimation();

        dashView.clearAnimation();
        dashView.resetProgress();
        downloadProgress.setVisibility(View.INVISIBLE);
        uploadProgress.setVisibility(View.INVISIBLE);
    }

    private void bindSpeedService(){
        // Work on the test can only begin after binding, because onServiceConnected supplies the
        // service and runs the Wi-Fi check.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SpeedTestService.LocalBinder binder = (SpeedTestService.LocalBinder) service;
                speedTestService = binder.getService();
                speedTestService.setListener(SpeedTestActivity.this);
                checkNetworkState();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running; onDestroy unbinds it.
        bindService(new Intent(this, SpeedTestService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Status 0 is ignored, 1 is a download sample, 2 an upload sample, 3 and 4 end the phases, and
     * 5 is the latency result, with percent carrying milliseconds.
     */
    private void updateSpeedDisplay(int status, float percent, float speed) {
        NetAdminLog.debug(TAG, "type : " + status + " percentage : " + percent + " speed : " + speed);

        long time = System.currentTimeMillis();
        // A speed of Float.MIN_VALUE means "no speed": the text stays empty, so the large speed
        // display is cleared further down.
        String speedText = "";
        String speedUnit = MB_UNIT;

        // Speeds are in KB/s; small values stay in KB/s, larger ones are shown in MB/s
        if (speed != Float.MIN_VALUE) {
            if (speed < KB_UNIT_LIMIT) {
                speedText = formatSpeedText(speedFormat.format(speed));
                speedUnit = KB_UNIT;
            } else {
                // For example, 1536 gives "1.5" MB/s, and 2048 gives "2.0", which formatSpeedText
                // turns into "2".
                speedText = formatSpeedText(speedFormat.format(speed / 1024));
                speedUnit = MB_UNIT;
            }
        }

        switch (status) {
            case 0:

                return;
            case 1:
                downloadText.setText(speedText + speedUnit);
                downloadSpeedValue = speedText;
                downloadSpeedUnit = speedUnit;
                downloadPercentage = percent;
                speedTypeDescText.setText(R.string.na_speed_download_type_desc);
                break;
            case 2:
                uploadText.setText(speedText + speedUnit);
                speedTypeDescText.setText(R.string.na_speed_upload_type_desc);
                break;
            // Case 4 relabels the button and then falls through into case 3.
            case 4:
                startButton.setText(getString(R.string.na_speed_restart_speed_test));
            case 3:
                // A time exactly animDuration past the last update passes the throttle check in
                // updatePercentage, so the final needle position is always drawn.
                time = lastUpdateTime + animDuration;
                break;
            case 5:
                if (testRunning) {
                    // percent carries the latency in ms here, truncated to whole milliseconds.
                    latencyText.setText((int) percent + "ms");
                }

                // The sweep now running finishes; its end handler then starts the download test.
                keepAnimating = false;
                return ;
            default:
                break;
        }
        if (!TextUtils.isEmpty(speedText)){
            this.speedText.setText(speedText);
            this.speedUnitText.setText(speedUnit);
        }else{
            this.speedText.setText("");
            this.speedUnitText.setText("");
        }

        // percent is capped at 1.0 before updatePercentage adds its overshoot.
        updatePercentage(time, (percent >= 1.0f ? 1.0f : percent));
    }

    /**
     * Drops a trailing ".0", so "12.0" becomes "12" while "12.5" and empty strings come back
     * unchanged.
     */
    private String formatSpeedText(String speedText) {
        if (!TextUtils.isEmpty(speedText) && speedText.endsWith(".0")) {
            return speedText.substring(0, speedText.indexOf("."));
        }
        return speedText;
    }

    private void updatePercentage(long time, float percent) {

        // Skip updates that arrive while the previous dashboard animation is still running
        if ((time - lastUpdateTime) < animDuration) {
            return;
        }

        NetAdminLog.info(TAG, "mLastPercentage --> " + lastPercentage + " percentage --> " + percent);
        float fixPercent = 0;
        // An unchanged percent counts as a decrease. For example, going from 0.30 to 0.50 gives
        // 0.51, and going from 0.50 to 0.50 gives 0.49.
        if (percent > lastPercentage) {
            fixPercent = percent + ANIME_MAX_STEP;
        } else {
            fixPercent = percent - ANIME_MAX_STEP;
        }

        // Only the low end is clamped, so because percent is at most 1.0 the result can reach
        // 1.01.
        if (fixPercent < 0) {
            fixPercent = 0;
        }

        float oldValue = lastPercentage * DashboardView.SWEEP_MAX_ANGLE;
        float newValue = fixPercent * DashboardView.SWEEP_MAX_ANGLE;

        NetAdminLog.debug(TAG, "mLastPercentage * 266 = " + oldValue
                +"; percentage * 266 = " + newValue
                +"; offset = " + (oldValue - newValue));

        // Must run before lastPercentage is updated, because animateDashboard sizes its duration
        // against the old value.
        animateDashboard(oldValue, newValue,fixPercent);

        lastUpdateTime = time;
        lastPercentage = fixPercent;

    }

    private void animateDashboard(final float oldValue, final float newValue, final float fixPercent){
        Animation anim = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // interpolatedTime comes through the DecelerateInterpolator, and dashView draws
                // the needle between the old and new angles.
                dashView.updateProgress(interpolatedTime, oldValue, newValue);
            }
        };

        // For example, a move from 0.30 to 0.51 lasts 1000 × 0.21 = 210 ms, and that becomes the
        // throttle gap for the next update.
        animDuration = (int) (ANIME_ONE_INTERVAL * Math.abs(fixPercent - lastPercentage));
        anim.setDuration(animDuration);
        anim.setFillAfter(true);
        anim.setInterpolator(new DecelerateInterpolator());
        dashView.startAnimation(anim);
    }

    private void setWifiState(boolean state) {
       
        // Whether the button is enabled doubles as the Wi-Fi-available flag read by
        // onStateChanged and loadData.
        startButton.setEnabled(state);

        if (state) {
            latencyText.setTextColor(getResources().getColor(R.color.speed_text_color));
            downloadText.setTextColor(getResources().getColor(R.color.speed_text_color));
            uploadText.setTextColor(getResources().getColor(R.color.speed_text_color));
            naStatusText.setText(R.string.na_speed_ready);
            setViewVisible(naStatusText, true);
        } else {
            // stopSpeedTest writes the ready text here, which the following lines replace with the
            // disconnected text.
            stopSpeedTest();
            latencyText.setTextColor(getResources().getColor(R.color.gray));
            downloadText.setTextColor(getResources().getColor(R.color.gray));
            uploadText.setTextColor(getResources().getColor(R.color.gray));
            naStatusText.setText(getString(R.string.na_speed_wifi_disconnected));
            setViewVisible(naStatusText, true);
        }
    }

    @Override
    public void onSpeedSample(int state, float percentage, float speed) {
        updateSpeedDisplay(state,percentage,speed);
    }

    @Override
    public void onStateChanged(int state) {
        // The state number also indexes SpeedTestConstants.statusNames for the log line.
        NetAdminLog.debug(TAG, "notifyProcess type = " + state + " " + SpeedTestConstants.statusNames[state]);
        switch (state) {
            case 1:
                // After a reset the speed fields are empty, so they fade in as the download
                // begins.
                if (TextUtils.isEmpty(speedText.getText().toString())) {
                    setViewVisible(speedText, true);
                    setViewVisible(speedUnitText, true);
                    setViewVisible(speedTypeDescText, true);
                }
                downloadProgress.setVisibility(View.VISIBLE);
                downloadText.setVisibility(View.INVISIBLE);
                speedText.setText("0.0");
                speedUnitText.setText(MB_UNIT);
                // The bars fill on a fixed 10-second timeline rather than from real progress;
                // states 3 and 4 set them to 100 and hide them.
                animateProgressBar(downloadProgress, 10000L);
                break;
            case 2:
                uploadProgress.setVisibility(View.VISIBLE);
                uploadText.setVisibility(View.INVISIBLE);
                animateProgressBar(uploadProgress, 10000L);
                break;
            case 3:
                downloadProgress.setProgress(100);
                downloadProgress.clearAnimation();
                downloadProgress.setVisibility(View.INVISIBLE);
                downloadText.setVisibility(View.VISIBLE);

                if (testRunning) {
                    speedText.setText("0.0");
                    speedUnitText.setText(MB_UNIT);
                    speedTypeDescText.setText(R.string.na_speed_upload_type_desc);
                }

                // The upload only starts while the button is enabled, meaning Wi-Fi has not been
                // reported lost.
                if (startButton.isEnabled()) {
                    if (speedTestService != null) {
                        speedTestService.startUploadTest();
                    }
                }

                // Clearing this flag lets state 4 open the result dialog.
                downloadInProgress = false;
                break;
            case 4:
                uploadProgress.setProgress(100);
                uploadProgress.clearAnimation();
                uploadProgress.setVisibility(View.INVISIBLE);
                uploadText.setVisibility(View.VISIBLE);

                if (testRunning) {
                    speedTypeDescText.setText(R.string.na_speed_test_dialog_summary1);
                    speedText.setText(downloadSpeedValue);
                    speedUnitText.setText(downloadSpeedUnit);
                }

                if (startButton.isEnabled() && testRunning) {
                    if (!downloadInProgress) {
                        // Cleared before the dialog opens, so a repeated state 4 cannot open a
                        // second dialog.
                        testRunning = false;
                        showResultDialog(downloadSpeedValue, downloadSpeedUnit);
                    }
                }

                break;
            case 6:
                // Reconnection only restores the ready view when no test runs and the screen shows
                // Wi-Fi as lost.
                if (!testRunning && !startButton.isEnabled()) {
                    NetAdminLog.debug(TAG, "set wifi reconnected view");
                    setWifiState(true);
                }

                break;
            case 7:
                if (startButton.isEnabled()) {
                    NetAdminLog.debug(TAG, "set wifi disconnected view");
                    setWifiState(false);
                }

                break;
            case 8:
                // States 8 and 9 act only while Wi-Fi still reports connected; they stop the test
                // and show weak-signal or portal text.
                if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()
                        == NetworkInfo.State.CONNECTED) {
                    NetAdminLog.debug(TAG, "wifi connect state is connected !!!");
                    stopSpeedTest();
                    naStatusText.setText(R.string.na_speed_wifi_weak);
                    setViewVisible(naStatusText, true);
                }
                break;
            case 9:
                if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()
                        == NetworkInfo.State.CONNECTED) {
                    NetAdminLog.debug(TAG, "wifi connect state is connected !!!");
                    stopSpeedTest();
                    naStatusText.setText(R.string.na_speed_portal_wifi);
                    setViewVisible(naStatusText, true);
                }
                break;

        }

    }

    @Override
    public void onShareChanged(float percent) {
        NetAdminLog.debug(TAG, "notifyPercent -> " + percent);
        // Kept for the result dialog.
        currentPercent = percent;
    }

    private void animateProgressBar(final ProgressBar progress, long time) {

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Maps animation time 0..1 to progress 0..100.
                progress.setProgress((int) (interpolatedTime * 100));
            }
        };

        animation.setDuration(time);
        progress.startAnimation(animation);
    }

    @Override
    protected void onDestroy() {
        // Teardown dismisses the dialog, detaches the listener so service callbacks no longer
        // reach this activity, and then unbinds.
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
        if (speedTestService != null) {
            speedTestService.setListener(null);
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.na_activity_speed_test;
    }

    @Override
    protected void initViews() {
        // Helpers come before views because setViewVisible uses the fade animations, and views
        // come before binding because onServiceConnected updates them.
        initHelpers();
        bindViews();
        bindSpeedService();
        UsageStatsHelper.recordEvent(this, "speed_test_boot", "");
    }

    @Override
    protected void loadData() {
        if (!testRunning){
            uploadProgress.clearAnimation();
            downloadProgress.clearAnimation();
        }

        // Restarts automatically only when Wi-Fi is available, an earlier run has ended, no result
        // dialog is showing and the service is bound.
        if (startButton.isEnabled()
                && getString(R.string.na_speed_restart_speed_test).equals(startButton.getText().toString())
                && (resultDialog == null || !resultDialog.isShowing())) {
            if (speedTestService != null) {
                startSpeedTest();
            }
        }
    }

    private void showResultDialog(String value, String unit){
        // currentPercent holds the last onShareChanged value.
        resultDialog = new SpeedResultDialog(this, currentPercent, value, unit);
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NetAdminLog.debug(TAG, "mDownloadSpeedPercentage * DashboardView.SWEEP_MAX_ANGLE : "
                        + downloadPercentage * DashboardView.SWEEP_MAX_ANGLE);
                // An empty description means stopSpeedTest has reset the screen since, so the
                // needle stays at zero.
                if (!TextUtils.isEmpty(speedTypeDescText.getText())) {
                    // Places the needle at once and then replays the sweep from 0; the replay's
                    // duration uses whatever lastPercentage holds at that moment.
                    dashView.updateProgress(1.0f, 0, downloadPercentage * DashboardView.SWEEP_MAX_ANGLE);
                    animateDashboard(0, downloadPercentage * DashboardView.SWEEP_MAX_ANGLE, downloadPercentage);
                }
            }
        });

           resultDialog.show();

        // Records the displayed download value with the result event.
        UsageStatsHelper.recordEvent(this, "speed_test_result", value);
    }

}
