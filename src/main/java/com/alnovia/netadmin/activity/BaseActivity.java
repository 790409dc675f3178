/*
 * Base activity that sets the subclass layout, runs a permission check that controls view setup
 * and data loading, starts an update check, and reports page start and stop to usage statistics.
 * Subclasses supply getLayoutResId, initViews and loadData. initViews runs once the permission is
 * known to be granted. loadData runs on each resume after that, or right after the user grants the
 * permission in the dialog. The permissionGranted flag is the state shared between the permission
 * callback and onResume.
 */
package com.alnovia.netadmin.activity;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.UpdateChecker;
import com.alnovia.netadmin.common.stats.UsageStatsHelper;
import com.alnovia.netadmin.util.NetAdminLog;
import com.alnovia.netadmin.util.NetAdminPrefs;
import com.alnovia.netadmin.util.NetUtils;
import com.meizu.common.app.PermissionDialogBuilder;
import com.meizu.update.component.MzUpdateComponentTracker;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AppCompatActivity;

import java.util.Locale;

/**
 * @Description: activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set true only once the permission is confirmed; until then onResume skips loadData.
     */
    private boolean permissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetAdminLog.info("BaseActivity", "onCreate : " + this);
        // The layout is set before checkPermission so that initViews can find its views when it
        // runs synchronously here.
        setContentView(getLayoutResId());

        checkPermission();

        UpdateChecker.checkUpdate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetAdminLog.info("BaseActivity", "onStart : " + this);
        // Page statistics are skipped when NetUtils.isChinaMobile() is true. Otherwise the page
        // name is "page_" plus the lowercase simple class name, so a class named MainActivity
        // reports page_mainactivity.
        if (!NetUtils.isChinaMobile()) {
            UsageStatsHelper.getUsageStatsProxy(BaseActivity.this).onPageStart("page_"
                    + this.getClass().getSimpleName().toLowerCase(Locale.CHINA));
        }
        MzUpdateComponentTracker.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetAdminLog.info("BaseActivity", "onResume : " + this);
        // On a first launch without permission, onResume runs while the dialog is still showing
        // and skips loading; the grant callback loads the data instead.
        if (permissionGranted) {
            loadData();
        }
    }

    @Override
    protected void onPause() {
        NetAdminLog.info("BaseActivity", "onPause : " + this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        NetAdminLog.info("BaseActivity", "onBackPressed : " + this);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        NetAdminLog.info("BaseActivity", "onStop : " + this);
        // Mirrors onStart with the same page name, so each reported page start is paired with a
        // stop.
        if (!NetUtils.isChinaMobile()) {
            UsageStatsHelper.getUsageStatsProxy(BaseActivity.this).onPageStop("page_"
                    + this.getClass().getSimpleName().toLowerCase(Locale.CHINA));
        }
        MzUpdateComponentTracker.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NetAdminLog.info("BaseActivity", "onDestroy : " + this);
        super.onDestroy();
    }

    /**
     * 设置标题栏返回图标
     */
    public void setUpActionBar() {
        final ActionBar actionBar = e();
        if (actionBar != null) {
            actionBar.a((Drawable) null);
            actionBar.a(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls the superclass directly, so the home button skips the logging in this
                // class's onBackPressed.
                super.onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkPermission() {
        if (NetUtils.isPermissionGranted(this)) {
            permissionGranted = true;
            initViews();
        } else {
            PermissionDialogBuilder builder = new PermissionDialogBuilder(this);
            builder.setMessage(getString(R.string.na_permission_granted_msg));
            builder.setOnPermissonListener(new PermissionDialogBuilder.OnPermissionClickListener() {
                @Override
                public void onPerMisssionClick(DialogInterface dialog, boolean checked,
                                               boolean granted) {
                    if (granted) {
                        NetAdminLog.debug("BaseActivity", "OnPermission granted");
                        // The grant is saved to preferences, then views are built and data is
                        // loaded here, because onResume has already run without loading.
                        NetAdminPrefs.putBoolean("permission_granted", true, BaseActivity.this);
                        permissionGranted = true;
                        initViews();
                        loadData();
                    } else {
                        // Refusing the permission closes the activity without ever calling
                        // initViews or loadData.
                        BaseActivity.this.finish();
                    }
                }
            });
            builder.create().show();
        }
    }

    protected abstract void loadData();

    protected abstract void initViews();

    protected abstract int getLayoutResId();
}
