package com.lge.mobilemigration.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.lge.bnr.lbf.LinkBackupMgr;
import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.BNRManuallyCopyDataWireActivity;
import com.lge.mobilemigration.ui.CategoryListActivity;
import com.lge.mobilemigration.ui.ProgressViewActivity;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.PermissionUtil;

import host.CablePeer;
import host.PhoneStorage;
import host.ProviderStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Job 9: the new phone on the cable's other end (host.CablePeer) announces itself on the phone's
 * storage, the cable's USB_STATE broadcast reaches the app, the user picks what to move, and the
 * app backs it up for the peer to take. The test hands startService intents on and runs the main
 * thread, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class CableCopyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
    private final List<ActivityManager.RunningServiceInfo> runningServices = new ArrayList<ActivityManager.RunningServiceInfo>();

    @After
    public void tearDown() {
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        OTGWireMove.getInstance().close();
    }

    private <T> T waitFor(String what, Callable<T> step) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        T result;
        while ((result = step.call()) == null || Boolean.FALSE.equals(result)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (!services.containsKey(type)) {
                    services.put(type, Robolectric.buildService(type.asSubclass(Service.class), intent).create());
                    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                    running.service = intent.getComponent();
                    runningServices.add(running);
                    shadowOf(activityManager).setServices(runningServices);
                }
                services.get(type).withIntent(intent).startCommand(0, 1);
            }
            Thread.sleep(20);
        }
        return result;
    }

    @Test
    public void cableCopyRunsFromPlugInToThePeerHoldingTheBackup() throws Exception {
        UIBridgeInterface.getInstance(app).clear();
        File root = PhoneStorage.mount();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(root, 1000000, 900000, 900000);
        for (String authority : new String[] {"com.android.contacts", "call_log", "media"}) {
            Robolectric.setupContentProvider(ProviderStub.class, authority);
        }
        ContentValues ann = new ContentValues();
        ann.put("contact_id", 1);
        ann.put("display_name", "Ann");
        ann.put("deleted", 0);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), ann);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        ShadowEnvironment.addExternalDir("emulated-0");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putBoolean("intro_eula_page", true).putBoolean("kcc_policy_agreed", true).commit();
        // The user has the cable guide open.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, BNRManuallyCopyDataWireActivity.class);
        shadowOf(activityManager).setTasks(Collections.singletonList(task));

        CablePeer peer = new CablePeer(new File(app.getCacheDir(), "newphone"), 7);
        peer.plugIn("NEWPHONE", 5000, 5000, 0);
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        Intent category = waitFor("the category screen", () -> shadowOf(app).getNextStartedActivity());
        assertNotNull(peer.ready());
        assertEquals(CategoryListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("USBStateDetector", category.getStringExtra("request_from"));

        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, category).setup().get();
        ExpandableListView items = list.findViewById(R.id.elv_list);
        waitFor("the category list", () -> items.getExpandableListAdapter() != null);
        list.findViewById(R.id.category_btn_next).performClick();
        Intent progress = shadowOf(list).getNextStartedActivity();
        assertEquals(ProgressViewActivity.class.getName(), progress.getComponent().getClassName());
        Robolectric.buildActivity(ProgressViewActivity.class, progress).setup();

        List<File> taken = waitFor("the backupdone command", () -> peer.takeBackup());
        File lbf = new File(root, "LGBackup/LGBackup_OTG_7.lbf");
        assertEquals(1, taken.size());
        assertArrayEquals(Files.readAllBytes(lbf.toPath()), Files.readAllBytes(taken.get(0).toPath()));
        assertNotNull(new LinkBackupMgr(taken.get(0).getParent()).getBackupItemData("LGBackup_OTG_7", "DB", null));
        OTGWireMoveService holder = (OTGWireMoveService) waitFor("the OTG service",
                () -> services.get(OTGWireMoveService.class)).get();
        assertEquals(11, shadowOf(holder).getLastForegroundNotificationId());

        peer.downloadDone();
        waitFor("the end of the move", () -> peer.ready() == null);
        assertFalse(lbf.exists());
        assertFalse(BNRMediator.getInstance().isOTGCopyMode());
        assertEquals(OTGWireMoveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.sp_statusbar_title_copy_data_successful),
                shadowOf(shadowOf(nm).getNotification(22)).getContentTitle().toString());
    }
}
