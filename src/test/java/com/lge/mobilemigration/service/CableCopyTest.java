/*
 * Runs one whole cable move. Stub providers give the backup a contact, the cable guide is made the
 * top task, and a plugged-in CablePeer plus a USB_STATE broadcast open the category screen. Its
 * next button starts the progress screen; the test then takes the backup the app wrote for the
 * peer and ends the move with the peer's download-done signal. Every wait allows 60 s because the
 * backup runs through the services that host drives.
 */
package com.lge.mobilemigration.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ExpandableListView;

import com.lge.bnr.lbf.LinkBackupMgr;
import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.BNRManuallyCopyDataWireActivity;
import com.lge.mobilemigration.ui.CategoryListActivity;
import com.lge.mobilemigration.ui.ProgressViewActivity;
import com.lge.mobilemigration.utils.BNRMediator;

import host.CablePeer;
import host.ProviderStub;
import host.ServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The new phone on the cable's other end (host.CablePeer) announces itself on the phone's
 * storage, the cable's USB_STATE broadcast reaches the app, the user picks what to move, and the
 * app backs it up for the peer to take. host.ServiceHost hands startService intents on and runs the
 * main thread, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class CableCopyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    private final ServiceHost host = new ServiceHost(app);

    /**
     * Services are destroyed and the OTGWireMove singleton is closed, so a later test does not
     * inherit a running move or an open session.
     */
    @After
    public void tearDown() {
        host.destroyServices();
        OTGWireMove.getInstance().close();
    }

    @Test
    public void cableCopyRunsFromPlugInToThePeerHoldingTheBackup() throws Exception {
        File root = host.phoneReady();
        // Stub providers answer for contacts, call log and media, and the single raw contact gives
        // the backup content to find under DB later.
        for (String authority : new String[] {"com.android.contacts", "call_log", "media"}) {
            Robolectric.setupContentProvider(ProviderStub.class, authority);
        }
        ContentValues ann = new ContentValues();
        ann.put("contact_id", 1);
        ann.put("display_name", "Ann");
        ann.put("deleted", 0);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), ann);
        // The user has the cable guide open.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, BNRManuallyCopyDataWireActivity.class);
        shadowOf(activityManager).setTasks(Collections.singletonList(task));

        CablePeer peer = new CablePeer(new File(app.getCacheDir(), "newphone"), 7);
        // The peer's id 7 shows up again in the backup name ending _OTG_7, which is checked below.
        peer.plugIn("NEWPHONE", 5000, 5000, 0);
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        // host.waitFor hands back what the condition produced once it succeeds, here the intent of
        // the started category screen; the peer's ready file must exist by then.
        Intent category = host.waitFor("the category screen", 60000, () -> shadowOf(app).getNextStartedActivity());
        assertNotNull(peer.ready());
        assertEquals(CategoryListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("USBStateDetector", category.getStringExtra("request_from"));

        // setup runs the whole lifecycle; the list fills later, so the next button is clicked only
        // after the adapter is set.
        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, category).setup().get();
        ExpandableListView items = list.findViewById(R.id.elv_list);
        host.waitFor("the category list", 60000, () -> items.getExpandableListAdapter() != null);
        list.findViewById(R.id.category_btn_next).performClick();
        Intent progress = shadowOf(list).getNextStartedActivity();
        assertEquals(ProgressViewActivity.class.getName(), progress.getComponent().getClassName());
        // Creating the progress screen is enough, because the move itself goes on in the services.
        Robolectric.buildActivity(ProgressViewActivity.class, progress).setup();

        // Waits until the peer finds the done command and takes the files; getting exactly one
        // file shows the backup was not split into parts.
        List<File> taken = host.waitFor("the backupdone command", 60000, () -> peer.takeBackup());
        File lbf = new File(root, "LGBackup/LGBackup_OTG_7.lbf");
        assertEquals(1, taken.size());
        assertArrayEquals(Files.readAllBytes(lbf.toPath()), Files.readAllBytes(taken.get(0).toPath()));
        // Opening the taken copy with LinkBackupMgr shows it is a readable backup with a DB item.
        assertNotNull(new LinkBackupMgr(taken.get(0).getParent()).getBackupItemData("LGBackup_OTG_7", "DB", null));
        OTGWireMoveService holder = host.waitFor("the OTG service", 60000,
                () -> host.service(OTGWireMoveService.class));
        // While the move ran, the OTG service was in the foreground under notification id 11.
        assertEquals(11, shadowOf(holder).getLastForegroundNotificationId());

        // After the peer's download-done signal, the app deletes its own backup, leaves OTG copy
        // mode, stops the service and posts the success title under id 22.
        peer.downloadDone();
        host.waitFor("the end of the move", 60000, () -> peer.ready() == null);
        assertFalse(lbf.exists());
        assertFalse(BNRMediator.getInstance().isOTGCopyMode());
        assertEquals(OTGWireMoveService.class.getName(), host.nextStoppedService().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.sp_statusbar_title_copy_data_successful),
                shadowOf(shadowOf(nm).getNotification(22)).getContentTitle().toString());
    }
}
