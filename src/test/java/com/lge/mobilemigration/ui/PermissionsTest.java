/*
 * Follows BNRManuallyCopyDataWireActivity through its two permission outcomes. agreed() stores the
 * agreement flags before each test so the screen gets as far as its permission check. In the first
 * test nothing is granted: the screen's request (code 1) is answered denied, and the denial notice
 * it opens sends the user to the app's details settings. In the second the required permissions
 * are granted and all-files access is set to ignored, so the screen starts
 * AllFilesPermissionActivity for result 3004, whose button opens the all-files access settings.
 * Each next screen is built from the intent the previous one recorded.
 */
package com.lge.mobilemigration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Arrays;


import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.notice.PermissionDenialNoticeActivity;
import com.lge.mobilemigration.utils.PermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** A screen that needs permissions asks for them once the agreements are given. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void agreed() {
        // commit writes synchronously, so the activities built afterwards in the test already read
        // both flags.
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putBoolean("intro_eula_page", true).putBoolean("kcc_policy_agreed", true).commit();
    }

    @Test
    public void deniedPermissionOpensNoticeWhoseButtonOpensAppSettings() {
        BNRManuallyCopyDataWireActivity screen =
                Robolectric.buildActivity(BNRManuallyCopyDataWireActivity.class).setup().get();
        // Nothing is granted in this test, so setup alone makes the screen ask, and the last
        // request is its own, with request code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        // The results array pairs with requestedPermissions by index, so filling all of it with
        // PERMISSION_DENIED denies every permission asked for.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Robolectric does not answer permission requests on its own, so the callback is called
        // directly with the same code and names.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, denied);

        Intent noticeIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PermissionDenialNoticeActivity.class.getName(), noticeIntent.getComponent().getClassName());
        PermissionDenialNoticeActivity notice =
                Robolectric.buildActivity(PermissionDenialNoticeActivity.class, noticeIntent).setup().get();
        assertEquals("Mobile Migration needs access to all files to back up and copy your data.",
                ((TextView) notice.findViewById(R.id.permission_desc_title)).getText().toString());

        // The button must start the details settings for this package through a package: URI and
        // then finish the notice.
        notice.findViewById(R.id.setting_button).performClick();
        Intent settings = shadowOf(notice).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.lge.mobilemigration"), settings.getData());
        assertTrue(notice.isFinishing());
    }

    @Test
    public void grantedPermissionsLeadToAllFilesScreenWhichSendsToSettings() {
        // With the required set already granted, the screen skips the runtime request and goes on
        // to its all-files access check.
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        // Host: a shared storage volume exists, and all-files access is not yet allowed.
        ShadowEnvironment.addExternalDir("emulated-0");
        // MODE_IGNORED for this app's uid and package makes the MANAGE_EXTERNAL_STORAGE op read as
        // not allowed. The external dir added above gives the screen a shared volume to ask about.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        BNRManuallyCopyDataWireActivity screen =
                Robolectric.buildActivity(BNRManuallyCopyDataWireActivity.class).setup().get();

        // getNextStartedActivityForResult returns the intent together with the request code the
        // screen used; 3004 is the code the screen's result handling must get back.
        ShadowActivity.IntentForResult allFiles = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(3004, allFiles.requestCode);
        AllFilesPermissionActivity ask =
                Robolectric.buildActivity(AllFilesPermissionActivity.class, allFiles.intent).setup().get();
        ask.findViewById(R.id.all_files_permission_button).performClick();

        // The click must open the all-files access settings for this package and finish the asking
        // screen.
        Intent settings = shadowOf(ask).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:com.lge.mobilemigration"), settings.getData());
        assertTrue(ask.isFinishing());
    }
}
