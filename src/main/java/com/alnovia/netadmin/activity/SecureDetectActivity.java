/*
 * Runs the security check screen. initViews binds the views and SecureDetectService, whose
 * connection registers this activity as the ItemCallback observer and starts detection. The
 * service reports through onDataReceived, which switches between the scanning and disconnected
 * layouts, shows the final verdict and hands the item list to DetectListAdapter. A rotating icon
 * spins while scanning and cross-fades into the result icon when detection ends, and loadData
 * restarts the spin when isDetecting finds the check unfinished. The resumed flag, cleared in
 * onPause and set in loadData, gates list refreshes, and onDestroy clears the observer before
 * unbinding.
 */
package com.alnovia.netadmin.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.PathInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.adapter.DetectListAdapter;
import com.alnovia.netadmin.callback.ItemCallback;
import com.alnovia.netadmin.common.StateNames;
import com.alnovia.netadmin.diagnose.DetectInfo;
import com.alnovia.netadmin.service.SecureDetectService;
import com.alnovia.netadmin.util.NetAdminLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SecureDetectActivity extends BaseActivity implements ItemCallback {

    private static final String TAG = "SecureDetectActivity";

    private ImageView scanningIcon;
    private LinearLayout disconnectedLayout;
    private LinearLayout backgroundLayout;
    private ListView detailListView;
    private ImageView resultIcon;
    private TextView resultText;
    private TextView checkingText;

    private DetectListAdapter detectAdapter;
    private SecureDetectService.SecureDetectBinder detectBinder;
    private ServiceConnection serviceConnection;
    private Animation rotateAnimation;

    /**
     * The rotation is only applied while this is true. stopScanAnimation clears it before clearing
     * the animation.
     */
    private boolean scanning;
    private int scanCenterX;
    private int scanCenterY;

    /**
     * Cleared in onPause and set at the end of loadData. updateAdapter only notifies the list
     * while it is true.
     */
    private AtomicBoolean resumed = new AtomicBoolean(false);

    /**
     * Whether the check is still under way, so the scan animation should run.
     */
    private boolean isDetecting() {
        // Also refreshes the list, which catches up on items stored while the screen was paused.
        if (detectAdapter != null) {
            detectAdapter.notifyDataSetChanged();
            List<?> currentItems = detectAdapter.getItems();
            NetAdminLog.debug(TAG, "Data is : -> " + currentItems);
            // A null item list means no data has arrived yet, which counts as still detecting.
            if (currentItems == null) {
                return true;
            }
            // Reads the second-to-last item. A null item or a status of 0 or -1 counts as
            // unfinished; any other status counts as done.
            DetectInfo netCheckDetectInfo = (DetectInfo) currentItems
                    .get(detectAdapter.getCount() - 2);
            return netCheckDetectInfo == null || netCheckDetectInfo.getStatus() == 0
                    || netCheckDetectInfo.getStatus() == -1;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed.set(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so that the observer is removed while the activity still
        // exists.
        unbindDetectService();
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.na_activity_detect;
    }

    @Override
    protected void initViews() {
        bindViews();
        bindDetectService();
    }

    @Override
    protected void loadData() {
        // The scan animation is restarted only when isDetecting returns true.
        if (isDetecting()) {
            startScanAnimation();
        }

        resumed.set(true);
    }

    private void bindViews() {
        setUpActionBar();
        scanningIcon = findViewById(R.id.secure_scanning);
        backgroundLayout = findViewById(R.id.na_detect_background);
        resultIcon = findViewById(R.id.na_detect_result_iv);
        disconnectedLayout = findViewById(R.id.na_detect_net_disconnected);
        resultText = findViewById(R.id.na_detect_result_tv);
        checkingText = findViewById(R.id.na_detect_checking);

        initDetailList();
        readScanCenter();
    }

    private void initDetailList() {
        detailListView = findViewById(R.id.detect_detail_list_view);
        detailListView.setDivider(null);
        // The list only displays rows; taps are disabled.
        detailListView.setEnabled(false);
        detailListView.setClickable(false);
        detectAdapter = new DetectListAdapter(SecureDetectActivity.this);
        detailListView.setAdapter(detectAdapter);
    }

    private void startScanAnimation() {
        NetAdminLog.debug(TAG, "startScan");
        scanning = true;
        resultText.setText(getString(R.string.na_detecting_no_risk));
        checkingText.setVisibility(View.VISIBLE);
        scanningIcon.setVisibility(View.VISIBLE);
        scanningIcon.setAlpha(1f);
        resultIcon.setAlpha(0f);

        // A new animation object is created on each call. It sets the icon's rotation directly,
        // one full turn of 360 degrees per 1600 ms, repeated forever.
        rotateAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (scanning) {
                    scanningIcon.setRotation(360 * interpolatedTime);
                }
            }
        };
        rotateAnimation.setFillEnabled(true);
        // Fill-after keeps the last transformation applied between repeats and after the end.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(1600);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new PathInterpolator(0.42f, 0.156f, 0.58f, 0.844f));
        scanningIcon.startAnimation(rotateAnimation);
    }

    private void stopScanAnimation() {
        scanning = false;
        // clearAnimation stops the rotation before the cross-fade starts.
        scanningIcon.clearAnimation();

        // Runs for ValueAnimator's default duration. The scanning icon fades from 1 to 0 while the
        // result icon fades from 0 to 1; halfway through, both are at 0.5.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (Float) animation.getAnimatedValue();
                scanningIcon.setAlpha(currentValue);
                resultIcon.setAlpha(1 - currentValue);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The result icon is made visible and the checking text hidden as soon as the
                // cross-fade begins.
                resultIcon.setVisibility(View.VISIBLE);
                checkingText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The scanning icon is only hidden once it has fully faded out.
                scanningIcon.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    private void readScanCenter() {
        int width = getResources().getDimensionPixelSize(R.dimen.na_detect_circle_width);
        int height = getResources().getDimensionPixelSize(R.dimen.na_detect_circle_height);
        // The centre is half the circle dimensions; a 200 by 200 px circle gives 100, 100. Integer
        // division drops odd halves.
        scanCenterX = width / 2;
        scanCenterY = height / 2;
        NetAdminLog.debug(TAG, "mScanCenterX = " + scanCenterX
                + " mScanCenterY = " + scanCenterY);
    }

    private void bindDetectService() {
        Intent detectIntent = new Intent(this, SecureDetectService.class);
        // Replaces the component with an explicit package and class name.
        detectIntent.setClassName("com.alnovia.netadmin", "com.alnovia.netadmin.service.SecureDetectService");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                NetAdminLog.debug(TAG, "onServiceConnected !!!");
                detectBinder = (SecureDetectService.SecureDetectBinder) iBinder;
                // The observer is set before startDetect so that the first updates reach this
                // activity.
                detectBinder.getService().setObserver(SecureDetectActivity.this);
                detectBinder.getService().startDetect();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                NetAdminLog.debug(TAG, "onServiceDisconnected !!!");
            }
        };
        bindService(detectIntent, serviceConnection, Service.BIND_AUTO_CREATE);
    }

    private void unbindDetectService() {
        if (serviceConnection != null) {
            if (detectBinder != null) {
                // The observer is cleared before unbinding so that the service stops calling back
                // into this activity.
                detectBinder.getService().clearObserver();
            }
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onDataReceived(Object data, int processType, int result) {
        switch (processType) {
            case 16:
                /* 检测结束，-1 表示网络已断开 */
                if (result == -1) {
                    showDisconnectedView();
                    break;
                } else {
                    showResultStatus(processType, result);
                    break;
                }
            case 39:
                /* 网络已连接 */
                showScanningView();
                // Reconnecting shows the scanning layout again and restarts the spin with the "no
                // risk" text.
                startScanAnimation();
                break;
            case 40:
                /* 网络已断开 */
                showDisconnectedView();
                break;
            default:
                break;
        }

        // After the state handling, every event hands its data to the adapter unless the data is
        // null.
        if (data == null) {
            NetAdminLog.error(TAG, "The data is null !!!");
        } else {
            NetAdminLog.debug(TAG, "update ---> " + data.toString() + "; processType : " + StateNames.STATE_NAMES[processType] +
                    "; result = " + result);
            updateAdapter(data);
        }
    }

    private void updateAdapter(Object data) {
        // data is expected to be a List of DetectInfo. While paused, the items are stored without
        // a notify; isDetecting refreshes the list when loadData runs.
        detectAdapter.setItems((List<DetectInfo>) data);
        if (resumed.get()) {
            detectAdapter.notifyDataSetChanged();
        }
    }

    private void showResultStatus(int code, int result) {
        switch (code) {
            case 16:
                // Result 0 is safe, 1 is risk and anything above 1 is dangerous. Other negative
                // values leave the text and icon unchanged but still stop the scan.
                if (result == 0) {
                    resultText.setText(R.string.na_detect_result_safe);
                    resultIcon.setImageResource(R.drawable.na_detect_safe);
                } else if (result == 1) {
                    resultText.setText(R.string.na_detect_result_risk);
                    resultIcon.setImageResource(R.drawable.na_detect_risk);
                } else if (result > 1) {
                    resultText.setText(R.string.na_detect_result_dangerous);
                    resultIcon.setImageResource(R.drawable.na_detect_dangerous);
                }
                stopScanAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * The two layouts swap visibility directly, without animation.
     */
    private void showDisconnectedView() {
        backgroundLayout.setVisibility(View.INVISIBLE);
        disconnectedLayout.setVisibility(View.VISIBLE);
    }

    private void showScanningView() {
        disconnectedLayout.setVisibility(View.INVISIBLE);
        backgroundLayout.setVisibility(View.VISIBLE);
    }
}
