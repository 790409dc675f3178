/*
 * Robolectric tests of app start-up. They cover the launcher's three buttons and the screens each
 * one opens, and the consent dialog and what allowing or refusing it does. They also cover the
 * update check, which the stubbed update platform answers. The available update is a static in
 * that stub, so the @After method resets it to null to keep it from leaking into later tests.
 */
package com.alnovia.netadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alnovia.netadmin.activity.DiagnoseActivity;
import com.alnovia.netadmin.activity.SecureDetectActivity;
import com.alnovia.netadmin.activity.SpeedTestActivity;
import com.alnovia.netadmin.service.DiagnoseService;
import com.alnovia.netadmin.util.NetUtils;
import com.meizu.update.UpdateInfo;
import com.meizu.update.component.MzUpdatePlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void noUpdate() {
        MzUpdatePlatform.setAvailableUpdate(null);
    }

    @Test
    public void launcherShowsThreeButtonsThatOpenTheirScreens() throws Exception {
        assertTrue(Device.app() instanceof NetAdminApplication);
        Device.grantPermission();
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        Activity main = Device.start(launch).get();

        // The two arrays are parallel: buttons[i] must open screens[i].
        int[] buttons = {R.id.start_speed_test_button, R.id.start_network_diag_button, R.id.start_secure_detect_button};
        Class<?>[] screens = {SpeedTestActivity.class, DiagnoseActivity.class, SecureDetectActivity.class};
        // The printed labels are only for reading; nothing asserts them.
        System.out.println("Main screen (" + main.getClass().getSimpleName() + "):");
        for (int i = 0; i < buttons.length; i++) {
            Button button = main.findViewById(buttons[i]);
            System.out.println("  [" + button.getText() + "]");
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            // The started intent is resolved through the package manager, so the check holds even
            // when the button starts its screen by action rather than by class.
            assertEquals(screens[i].getName(), Device.app().getPackageManager()
                    .resolveActivity(started, 0).activityInfo.name);
        }
    }

    @Test
    public void allowingConsentStoresItAndBuildsTheScreen() throws Exception {
        // No permission is granted in this test, so the consent dialog comes up before the screen
        // is built.
        Device.disconnectWifi();
        Device.bindable(DiagnoseService.class);
        Activity screen = Device.start(new Intent("com.alnovia.netadmin.ACTION_START_DIAGNONSE")).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.na_permission_granted_msg), shadowOf(dialog).getMessage());
        // Before consent, the list has no adapter yet.
        assertNull(((ListView) screen.findViewById(R.id.diagnose_listview)).getAdapter());

        // The stub dialog passes granted = true to the listener for the positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(NetUtils.isPermissionGranted(screen));
        assertNotNull(((ListView) screen.findViewById(R.id.diagnose_listview)).getAdapter());
        // Wi-Fi was disconnected at the start of the test, so the built screen shows the
        // disconnected layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_disconnected_layout).getVisibility());
    }

    @Test
    public void refusingConsentClosesTheScreen() throws Exception {
        // The launcher intent is built by hand, and no permission is granted, so the dialog
        // appears.
        Activity main = Device.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Device.app().getPackageName())).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(main.isFinishing());
        assertTrue(!NetUtils.isPermissionGranted(main));
    }

    @Test
    public void laterStartsShowNoConsentDialog() throws Exception {
        Device.grantPermission();
        Device.start(Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName()));
        // The latest dialog is null only if no dialog was shown at all during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateCheckShowsAnUpdateOnlyWhenOneIsReported() throws Exception {
        Device.grantPermission();
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        Device.start(launch);
        Device.idle();
        // With nothing set, the stub reports an UpdateInfo whose mExistsUpdate is false, and no
        // dialog follows.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        UpdateInfo update = new UpdateInfo();
        update.mExistsUpdate = true;
        update.mVersionName = "2.0";
        update.mVersionDesc = "Faster checks";
        MzUpdatePlatform.setAvailableUpdate(update);
        Device.start(launch);
        Device.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The stub's displayUpdateInfo uses mVersionDesc as the dialog message.
        assertEquals("Faster checks", shadowOf(dialog).getMessage());
    }
}
