/*
 * Runs the network diagnosis screen. initViews builds the views and starts an endlessly repeating
 * scan animation, then binds DiagnoseService; onServiceConnected registers this activity as the
 * NetworkCallback and starts the first diagnosis. The service then drives the screen through
 * onItemsLoaded, onProgress, onMessage and onResultReady. onProgress moves the scan from the left
 * spot to the right spot and swaps the connected and disconnected layouts, and onResultReady stops
 * the scan and replaces the list with a counted-up score, a tip and per-item result views. Boolean
 * flags shared by these callbacks and the animator listeners record the scan phase, and onDestroy
 * cancels the animator and unbinds the service.
 */
package com.alnovia.netadmin.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.PathInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.adapter.DiagnoseListAdapter;
import com.alnovia.netadmin.callback.NetworkCallback;
import com.alnovia.netadmin.common.stats.UsageStatsHelper;
import com.alnovia.netadmin.diagnose.DiagnoseInfo;
import com.alnovia.netadmin.service.DiagnoseService;
import com.alnovia.netadmin.util.NetAdminLog;
import com.alnovia.netadmin.util.ResultViewFactory;
import com.alnovia.netadmin.view.SpotAnimView;

import java.util.List;

public class DiagnoseActivity extends BaseActivity implements NetworkCallback {

    private static final String TAG = "DiagnoseActivity";

    /**
     * Delay in milliseconds added per position between result item animations; item 3 starts 3 *
     * 76 = 228 ms after item 0.
     */
    private static final long ANIMATION_START_OFFSET = 76;

    private LinearLayout resultListLayout;
    /**
     * Filled by position in showResult. That loop only runs when the result count equals the
     * length of the na_diagn_item string array.
     */
    private TextView[] itemViews = new TextView[5];

    private ListView diagnoseListView;
    private SpotAnimView spotAnimViewLeft;
    private SpotAnimView spotAnimViewRight;

    private Context appContext;
    private Button finishButton;
    private Menu optionsMenu;

    private TextView wifiDisconnectedText;
    private TextView ssidText;
    private RelativeLayout sanLayout;
    private RelativeLayout marksLayout;
    private RelativeLayout wifiConnectedLayout;
    private RelativeLayout wifiDisconnectedLayout;

    private TextView marksText;
    private TextView tipText;

    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    private ValueAnimator scanAnimator;

    private DiagnoseListAdapter diagnoseAdapter;
    private DiagnoseService diagnoseService;
    private ServiceConnection serviceConnection;

    /**
     * Set by onResultReady. While it is true, showDisconnectedView does nothing, so a later
     * disconnect cannot hide a shown result; showConnectedView clears it.
     */
    private boolean scanFinished;
    /**
     * Set when category 2 progress arrives and reset by showConnectedView.
     */
    private boolean scanStarted;
    /**
     * Set by category 4 progress. The scan animator's end listener reads it to decide whether the
     * right spot gets its final status.
     */
    private boolean resultReady;
    /**
     * True from onPause until the next loadData. While it is true, a connected event (category 39)
     * does not restart the diagnosis.
     */
    private boolean paused;
    private boolean leftSpotPassed;
    /**
     * Chooses which spot view receives the scan animator's value. It starts true, turns false on
     * category 2 and is reset to true by showConnectedView.
     */
    private boolean leftSpotActive = true;
    private boolean rightSpotPassed;
    /**
     * Whether the connected layout is the one shown. Both view-switch methods check it, so
     * repeated connect or disconnect events switch the layout only once.
     */
    private boolean connectedView = true;

    @Override
    protected void onDestroy() {
        // The animator repeats forever, so it must be cancelled here or its update listener keeps
        // driving the spot views after the activity is destroyed.
        if ((scanAnimator != null) && scanAnimator.isRunning()) {
            scanAnimator.cancel();
        }
        // Pairs with the bindService call in bindDiagnoseService.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
    
    /**
     * Builds the screen: action bar, views, list, then animations. Views must be bound before
     * startAnimations, whose listeners use the spot views.
     */
    private void setUpScreen() {
        /* 设置ActionBar */
        setUpActionBar();

        /* 初始化视图 */
        bindViews();

        /* 初始化列表 */
        initListView();

        /* 动画效果 */
        startAnimations();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.na_activity_diagnose;
    }

    /**
     * The views and scan animator are created before the service is bound, so they already exist
     * when onServiceConnected starts the diagnosis and its callbacks arrive.
     */
    @Override
    protected void initViews() {
        appContext = getApplicationContext();

        /* 初始化界面 */
        setUpScreen();
        /* 绑定网络诊断服务 */
        bindDiagnoseService();

        // Records a usage event each time the screen's views are set up.
        UsageStatsHelper.recordEvent(DiagnoseActivity.this, "diagnose_boot", "");
    }

    @Override
    protected void loadData() {
        // Cleared here and set again in onPause, so it is only true while the screen is paused.
        paused = false;

        /* 界面恢复时，若未连接布局仍可见，则重新发起一次网络诊断 */
        if (!connectedView && (wifiDisconnectedLayout.getVisibility() == View.VISIBLE)) {
            /* 开启服务的网络诊断方法 */
            if (diagnoseService != null) {
                // On the first call the service is usually still unbound and this branch is
                // skipped. onServiceConnected starts that first diagnosis. The connected view comes
                // first, so a Wi-Fi still lost (progress 40) turns it back to the disconnected one.
                showConnectedView();
                diagnoseService.startDiagnose();
            }
        }
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        wifiConnectedLayout = findViewById(R.id.wifi_connected_layout);
        wifiDisconnectedLayout = findViewById(R.id.wifi_disconnected_layout);
        wifiDisconnectedText = findViewById(R.id.wifi_disconnected_text_view);
        sanLayout = findViewById(R.id.san_layout);
        spotAnimViewLeft = findViewById(R.id.spot_anim_view_left);
        spotAnimViewRight = findViewById(R.id.spot_anim_view_right);

        ssidText = findViewById(R.id.ssid_text_view);
        resultListLayout = findViewById(R.id.result_list_layout);
        marksLayout = findViewById(R.id.marks_layout);
        marksText = findViewById(R.id.marks_text);
        tipText = findViewById(R.id.tip_text_view);
        finishButton = findViewById(R.id.finish_button);
        // The finish button behaves exactly like the Back key.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        diagnoseListView = findViewById(R.id.diagnose_listview);
        diagnoseListView.setDivider(null);
        diagnoseAdapter = new DiagnoseListAdapter(getApplicationContext());
        diagnoseListView.setAdapter(diagnoseAdapter);
    }

    /**
     * 启动动画
     */
    private void startAnimations() {
        /* View淡入淡出动画 */
        fadeInAnimation = new AlphaAnimation(0, 1);
        // Both fades last 332 ms. showConnectedView and showDisconnectedView reuse these two
        // instances for every layout switch.
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeInAnimation.setDuration(332);
        fadeOutAnimation.setDuration(332);
        fadeInAnimation.setInterpolator(new PathInterpolator(0.33f, 0, 0.1f, 1.0f));
        fadeOutAnimation.setInterpolator(new PathInterpolator(0.33f, 0, 0.1f, 1.0f));

        /* 扫描波动画 */
        scanAnimator = ValueAnimator.ofFloat(0.0f, 16.0f);
        // Sweeps from 0 to 16 over 1500 ms with an infinite repeat count, so it only ends when
        // cancel is called.
        scanAnimator.setDuration(1500);
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scanRadius = (Float) valueAnimator.getAnimatedValue();
                // Only the active spot is advanced. After category 2, the same animator drives the
                // right spot instead of the left.
                if (leftSpotActive) {
                    spotAnimViewLeft.setProgress(scanRadius);
                } else {
                    spotAnimViewRight.setProgress(scanRadius);
                }
            }
        });
        // cancel() also fires onAnimationEnd. This listener therefore runs on each cancel, both in
        // onProgress category 2 and in onResultReady.
        scanAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                NetAdminLog.debug(TAG, "onAnimationEnd");
                // Applies the right spot's final status only once category 4 has arrived: status 2
                // if it passed, 3 otherwise. On the category 2 restart, resultReady is normally
                // still false, so nothing changes.
                if (resultReady) {
                    spotAnimViewRight.setStatusType(rightSpotPassed ? 2 : 3);
                }

            }
        });
        scanAnimator.setInterpolator(new PathInterpolator(0.33f, 0, 0.33f, 1.0f));
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.start();
        // The left spot starts in status 1 and the right in 0. Category 2 later gives the left
        // spot 2 or 3 and the right spot 1.
        spotAnimViewLeft.setStatusType(1);
        spotAnimViewRight.setStatusType(0);
    }

    /**
     * 绑定网络诊断服务
     */
    private void bindDiagnoseService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // The cast assumes a local bind, where the IBinder is the service's own
                // DiagnoseBinder.
                DiagnoseService.DiagnoseBinder diagnoseBinder = (DiagnoseService.DiagnoseBinder) service;
                diagnoseService = diagnoseBinder.getService();
                NetAdminLog.debug(TAG, "DiagnoseService is got");
                // The callback is registered before startDiagnose so that the first progress
                // events reach this activity.
                diagnoseService.setCallback(DiagnoseActivity.this);
                diagnoseService.startDiagnose();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };

        Intent diagnoseServiceIntent = new Intent(this, DiagnoseService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later on
        // the main thread, not during this call.
        bindService(diagnoseServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 将视图切换到连接状态
     */
    private void showConnectedView() {
        // Switching back resets every scan flag and restarts the sweep on the left spot, so the
        // screen looks as it did on first launch.
        if (!connectedView) {
            scanFinished = false;
            connectedView = true;
            leftSpotActive = true;
            scanStarted = false;
            resultReady = false;

            spotAnimViewLeft.setStatusType(1);
            spotAnimViewRight.setStatusType(0);
            scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanAnimator.start();

            diagnoseListView.setVisibility(View.VISIBLE);
            wifiConnectedLayout.setVisibility(View.VISIBLE);

            wifiConnectedLayout.startAnimation(fadeInAnimation);

            // The layout becomes invisible at once, while the fade-out animation plays over it.
            wifiDisconnectedLayout.setVisibility(View.INVISIBLE);
            wifiDisconnectedLayout.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * 将视图切换到未连接状态
     */
    private void showDisconnectedView() {
        // Once a result is shown, a disconnect leaves the screen unchanged. The connectedView
        // check makes repeated category 40 events switch the layout only once.
        if (!scanFinished) {
            if (connectedView) {
                connectedView = false;

                diagnoseListView.setVisibility(View.INVISIBLE);
                diagnoseListView.startAnimation(fadeOutAnimation);

                wifiConnectedLayout.setVisibility(View.INVISIBLE);
                wifiConnectedLayout.startAnimation(fadeOutAnimation);

                wifiDisconnectedLayout.setVisibility(View.VISIBLE);
                wifiDisconnectedLayout.startAnimation(fadeInAnimation);

                // Tells the service to drop its outstanding work when the connection is lost. The
                // service may still be unbound at this point.
                if (null != diagnoseService) {
                    diagnoseService.cancelPending();
                }
            }
        }
    }

    /**
     * 当结果分数和介绍数据准备好时更新扫描结果界面
     * 
     * @param score 网络诊断分数
     * @param desc 网络诊断描述
     * @param resultList 网络诊断详细信息
     */
    private void showResult(String score, String desc, List<DiagnoseInfo> resultList) {
        /* 更新tip内容 */
        tipText.setText(desc);
        // The feedback item only appears if onCreateOptionsMenu has already stored the menu.
        addFeedbackMenuItem();
        /* 隐藏主体内容 */
        hideContent();
        /* 显示分数 */
        showMarks(score);
        /* tip动画 */
        animateSsidText();
        animateTipText();
        animateFinishButton();

        // With a null list, the score, tip, SSID and finish button still animate, but no result
        // item views are added.
        if (null == resultList) {
            return;
        }

        // Cleared before the count check, so a mismatch in the check below leaves the list empty
        // rather than showing stale items.
        resultListLayout.removeAllViews();

        /* 获取依次诊断项名称 */
        String[] names = getResources().getStringArray(R.array.na_diagn_item);
        // Names are matched to results by position. If the counts differ, no items are shown at
        // all.
        if (names.length != resultList.size()) {
            return;
        }

        /* 依次显示每条内容 */
        for (int i = 0; i < resultList.size(); i++) {
            DiagnoseInfo info = resultList.get(i);
            info.setName(names[i]);
            TextView resultView = ResultViewFactory.createResultView(appContext, info);
            // A null view is skipped. The next shown item still uses its own index for the delay,
            // so a gap appears in the stagger.
            if (null != resultView) {
                itemViews[i] = resultView;
                resultListLayout.addView(itemViews[i]);
                /* 每条内容依次按序动画显示 */
                animateItem(itemViews[i], i);
            }
        }
    }

    /**
     * 隐藏SAN和ListView
     */
    private void hideContent() {
        // A local 160 ms fade that shadows the field of the same name. It is shared by the SAN
        // layout and the list.
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(160);
        sanLayout.startAnimation(fadeOutAnimation);
        diagnoseListView.startAnimation(fadeOutAnimation);
        sanLayout.setVisibility(View.INVISIBLE);
        diagnoseListView.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示分数
     */
    private void showMarks(String score) {
        // score must be a decimal integer string; otherwise Integer.valueOf throws
        // NumberFormatException.
        final int value = Integer.valueOf(score);
        AnimationSet animationSet = new AnimationSet(true);
        // With true, the children share this interpolator, so the count-up below follows the same
        // curve as the slide.
        animationSet.setInterpolator(new PathInterpolator(0.12f, 0, 0.1f, 1.0f));
        int textTranslation = getResources().getDimensionPixelSize(R.dimen.na_diagn_text_translation);
        Animation translateAnimation = new TranslateAnimation(0, 0, textTranslation, 0) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // The translate animation also counts the score up: for a score of 80, the text
                // reads 40 when the interpolated time is 0.5 and 80 at the end. The cast truncates
                // each intermediate value.
                marksText.setText(String.valueOf((int) (value * interpolatedTime)));
            }
        };
        translateAnimation.setDuration(544);
        // Grows from nothing about the centre in 368 ms, while the slide and the count-up run for
        // 544 ms.
        Animation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5F,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(368);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        marksLayout.startAnimation(animationSet);
        marksLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 动画上移并缩小SSID文字
     */
    private void animateSsidText() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new PathInterpolator(0.33f, 0, 0.667f, 1.0f));
        animationSet.setDuration(544);
        // Fill-after keeps the text moved up and shrunk once the animation ends, because a view
        // animation does not move the view itself.
        animationSet.setFillAfter(true);

        int textTranslation = getResources().getDimensionPixelSize(R.dimen.na_diagn_text_translation);
        int mzTextCaptionTextSize = getResources().getDimensionPixelSize(R.dimen.mz_text_size_small);
        int mzTextHeadlineTextSize = getResources().getDimensionPixelSize(R.dimen.mz_text_size_normal);
        // Ratio of small to normal text size; for example 14 px over 18 px gives about 0.78.
        float textScale = (float) mzTextCaptionTextSize / mzTextHeadlineTextSize;

        Animation translateAnimation = new TranslateAnimation(0, 0, 0, -textTranslation);
        Animation scaleAnimation = new ScaleAnimation(1, textScale, 1, textScale, ScaleAnimation.RELATIVE_TO_SELF,
                0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);

        ssidText.startAnimation(animationSet);
        // The colour and typeface change at once, not over the animation.
        ssidText.setTextColor(getResources().getColor(R.color.black_40));
        ssidText.setTypeface(null);
    }

    /**
     * 动画显示Tip文字
     */
    private void animateTipText() {
        // With false, each child keeps its own timing: the slide takes 544 ms and the fade 368 ms.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(true);
        int textTranslation = getResources().getDimensionPixelSize(R.dimen.na_diagn_text_translation);
        Animation translateAnimation = new TranslateAnimation(0, 0, textTranslation, 0);
        translateAnimation.setDuration(544);
        translateAnimation.setInterpolator(new PathInterpolator(0.12f, 0, 0.1f, 1.0f));
        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(368);
        fadeInAnimation.setInterpolator(new PathInterpolator(0.33f, 0, 0.66f, 1.0f));
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(fadeInAnimation);
        tipText.startAnimation(animationSet);
        tipText.setVisibility(View.VISIBLE);
    }

    /**
     * 依次按序动画显示结果项
     */
    private void animateItem(View view, int index) {
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(true);
        // Staggers the items: item i starts i * 76 ms after the set begins.
        animationSet.setStartOffset(index * ANIMATION_START_OFFSET);

        Animation scaleAnimation1 = new ScaleAnimation(0.84f, 1.01f, 0.84f, 1.01f, ScaleAnimation.RELATIVE_TO_SELF,
                0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation1.setDuration(144);
        scaleAnimation1.setInterpolator(new PathInterpolator(0.33f, 0, 0.1f, 1.0f));

        // Starts at 144 ms, when the first scale ends, and settles from 1.01 back to 1. Together
        // they overshoot from 0.84 to 1.01 to 1 over 400 ms.
        Animation scaleAnimation2 = new ScaleAnimation(1.01f, 1, 1.01f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5F,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation2.setDuration(256);
        scaleAnimation2.setStartOffset(144);
        scaleAnimation2.setInterpolator(new PathInterpolator(0.16f, 0, 0.1f, 1.0f));

        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(392);
        fadeInAnimation.setInterpolator(new PathInterpolator(0.33f, 0, 0.66f, 1.0f));

        animationSet.addAnimation(scaleAnimation1);
        animationSet.addAnimation(scaleAnimation2);
        animationSet.addAnimation(fadeInAnimation);

        view.startAnimation(animationSet);
    }

    /**
     * 动画显示完成按钮
     */
    private void animateFinishButton() {
        // Slides the button up from the offset dimension to its laid-out position in 320 ms.
        int buttonTranslation = getResources().getDimensionPixelSize(R.dimen.na_diagn_button_translation);
        Animation translateAnimation = new TranslateAnimation(0, 0, buttonTranslation, 0);
        translateAnimation.setDuration(320);
        translateAnimation.setInterpolator(new PathInterpolator(0.2f, 0.242f, 0.1f, 1.0f));
        finishButton.startAnimation(translateAnimation);
        finishButton.setVisibility(View.VISIBLE);
    }

    /**
     * 添加反馈按钮到Action Bar
     */
    private void addFeedbackMenuItem() {
        // Does nothing if the options menu has not been created yet.
        if (null != optionsMenu) {
            String feedback = getString(R.string.na_diagn_feedback);
            SpannableString spannable = new SpannableString(feedback);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mz_theme_color_blue)), 0,
                    feedback.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The menu is cleared first so that each result leaves exactly one feedback item.
            optionsMenu.clear();
            MenuItem feedbackMenuItem = optionsMenu.add(spannable);
            feedbackMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            feedbackMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    showFeedbackDialog();
                    // Returning false lets normal menu item handling continue after the dialog is
                    // shown.
                    return false;
                }
            });
        }
    }

    /**
     * 反馈对话框
     */
    private void showFeedbackDialog() {
        String[] feedbackArray = getResources().getStringArray(R.array.na_diagn_feedback);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext, R.layout.na_diagn_feedback_dialog_item,
                feedbackArray);

        Dialog feedbackDialog = new AlertDialog.Builder(DiagnoseActivity.this)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int listItemIndex) {
                    // Item 0 records 1 and item 1 records 0. Any other item dismisses the dialog
                    // without recording anything.
                    switch (listItemIndex) {
                        case 0:
                            NetAdminLog.debug(TAG, "feedback helpful");
                            UsageStatsHelper.recordEventInt(appContext, "diagn_feedback", 1);
                            break;
                        case 1:
                            NetAdminLog.debug(TAG, "feedback helpless");
                            UsageStatsHelper.recordEventInt(appContext, "diagn_feedback", 0);
                            break;
                        default:
                            dialog.dismiss();
                            break;
                    }
                }
            }).create();
        feedbackDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored so that addFeedbackMenuItem can fill it when the result arrives.
        // Returning true shows the menu.
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * 更新诊断列表数据
     * 
     * @param resultList 网络诊断详细信息
     */
    @Override
    public void onItemsLoaded(List<DiagnoseInfo> resultList) {
        diagnoseAdapter.setItems(resultList);
    }

    /**
     * 诊断进度及网络连接状态更新
     * 
     * @param category 诊断类别或网络连接事件
     * @param state 状态
     */
    @Override
    public void onProgress(int category, int state) {
        NetAdminLog.debug(TAG, "category : " + category + " status : " + state);
        // Categories not listed here are ignored, but every call still ends with
        // notifyDataSetChanged.
        switch (category) {
            case 2:
                /* 左侧节点检测完成，切换到右侧节点 */
                leftSpotPassed = (state == 1);
                scanStarted = true;
                leftSpotActive = false;
                spotAnimViewLeft.setStatusType(leftSpotPassed ? 2 : 3);
                spotAnimViewRight.setStatusType(1);
                // Cancel then start restarts the sweep from 0 on the right spot. The cancel fires
                // the end listener first.
                scanAnimator.cancel();
                scanAnimator.start();
                break;

            case 4:
                /* 右侧节点检测完成，动画结束时更新状态 */
                rightSpotPassed = (state == 1);
                // The right spot's status is not set here. It is applied by the end listener when
                // onResultReady cancels the animator.
                resultReady = true;
                break;

            case 39:
                /* 网络已连接 */
                if (!paused && (wifiConnectedLayout.getVisibility() != View.VISIBLE)) {
                    /* 开启服务的网络诊断方法 */
                    diagnoseService.startDiagnose();
                    showConnectedView();
                }
                break;

            case 40:
                /* 网络已断开 */
                showDisconnectedView();
                // The disconnected message is set on every disconnect, even when
                // showDisconnectedView changed nothing.
                wifiDisconnectedText.setText(R.string.na_diagn_wifi_disconnected);
                break;

            default:
                break;
        }
        /* 更新数据源，通知视图更新 */
        diagnoseAdapter.notifyDataSetChanged();
    }

    /**
     * 网络连通性检测分数和描述
     * 
     * @param score 分数
     * @param desc 描述
     * @param resultList 详细信息
     */
    @Override
    public void onResultReady(String score, String desc, List<DiagnoseInfo> resultList) {
        NetAdminLog.debug(TAG, "updateFinishedView was called");

        // Set before cancel. The end listener then runs and, if category 4 has arrived, gives the
        // right spot its final status.
        scanFinished = true;
        scanAnimator.cancel();

        showResult(score, desc, resultList);
    }

    /**
     * Wi-Fi连接的SSID
     * 
     * @param ssid 连接的SSID
     */
    @Override
    public void onMessage(String ssid) {
        ssidText.setText(ssid);
    }
}
