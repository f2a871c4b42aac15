/*
 * Plugs a CablePeer with id 7 in under different conditions and checks the app's side of the cable
 * handshake. Each test sets the foreground state through the activity manager's task list, plugs
 * the peer in and sends USB_STATE, then waits for what the app writes or starts. It covers which
 * peer directory triggers a move, the ready file the app writes back, the category screen versus a
 * toast, when the done command file appears, and the cleanup on unplug.
 */
package com.lge.mobilemigration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.CategoryListActivity;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.PermissionUtil;

import host.CablePeer;
import host.PhoneStorage;
import host.ProviderStub;
import host.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Rules of the cable handshake: which RUN_ directory of the new phone (host.CablePeer)
 * starts a move, what the app answers, when it writes the done command, and what unplugging does.
 */
@RunWith(RobolectricTestRunner.class)
public class OtgHandshakeTest {

    private Application app;
    private ServiceHost host;
    private CablePeer peer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Permissions, mounted storage and a media provider are in place before the peer writes
        // anything.
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        PhoneStorage.mount();
        Robolectric.setupContentProvider(ProviderStub.class, MediaStore.AUTHORITY);
        host = new ServiceHost(app);
        peer = new CablePeer(new File(app.getCacheDir(), "newphone"), 7);
    }

    @After
    public void unplug() {
        // Runs after every test, so each one starts with no client thread and a closed OTGWireMove
        // session.
        new BNROtgClientStarter(app).stopOtgClientThread();
        OTGWireMove.getInstance().close();
    }

    /**
     * An empty task list means no activity of the app is on top; with front set, the cable guide
     * screen is the top activity.
     */
    private void appInFront(boolean front) {
        ArrayList<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (front) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(app, "com.lge.mobilemigration.ui.BNRManuallyCopyDataWireActivity");
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /**
     * Sends the same broadcast the cable sends; connected false acts as unplugging.
     */
    private void cable(boolean connected) {
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected));
    }

    @Test
    public void onlyAFreshRunDirStartsTheMoveAndItsFieldsReachTheCategoryScreen() throws Exception {
        appInFront(true);
        File stale = peer.plugIn("OLDPHONE", 100);
        // Dated back 120000 ms (two minutes), this directory must be ignored while the one just
        // written starts the move; both are deleted afterwards.
        stale.setLastModified(System.currentTimeMillis() - 120000);
        File fresh = peer.plugIn("NEWPHONE", 5000);
        cable(true);

        Intent category = host.waitFor("the category screen", 10000, () -> shadowOf(app).getNextStartedActivity());
        assertEquals("com.lge.mobilemigration.action.MIGRATION", category.getAction());
        // plugIn with a single number gives 5000 as mAvailableSize and 0 as the receiver's free
        // internal space.
        assertEquals(5000, category.getIntExtra("mAvailableSize", -1));
        assertEquals(0, category.getIntExtra("RECEIVER_INTERNAL_FREE_SPACE", -1));
        assertEquals("NEWPHONE", UIBridgeInterface.getInstance(app).getConnectedDeviceName());
        // The app answers with a ready file named after this phone's model and the peer's id 7,
        // and keeps a copy in the backup folder beside it.
        assertEquals("LGBackupReady_M_" + Build.MODEL + "_MK_7", peer.ready().getName());
        assertTrue(new File(peer.ready().getParentFile(), "LGBackup/" + peer.ready().getName()).exists());
        assertFalse(stale.exists());
        assertFalse(fresh.exists());
        assertTrue(BNRMediator.getInstance().isOTGCopyMode());
    }

    @Test
    public void plugInWithTheAppInTheBackgroundAsksToOpenIt() throws Exception {
        // In the background the app still writes its ready file, with Q instead of M in the name,
        // but shows a toast instead of opening a screen.
        appInFront(false);
        peer.plugIn("NEWPHONE", 5000, 4000, 1000);
        cable(true);

        File ready = host.waitFor("the ready file", 10000, () -> peer.ready());
        assertEquals("LGBackupReady_Q_" + Build.MODEL + "_MK_7", ready.getName());
        assertEquals(app.getString(R.string.toast_desc_open_LG_Switch),
                host.waitFor("the toast", 10000, () -> ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void doneCommandNamesTheGroupsAndWaitsForBattery() throws Exception {
        appInFront(true);
        peer.plugIn("NEWPHONE", 5000, 4000, 1000);
        cable(true);
        host.waitFor("the category screen", 10000, () -> shadowOf(app).getNextStartedActivity());
        File lgBackup = new File(peer.ready().getParentFile(), "LGBackup");
        // The done command is checked against this group list; with peer id 7, the file expected
        // for it is backupdone_7_98.
        OTGWireMove.getInstance().setMoveGroupList(new ArrayList<Integer>(Arrays.asList(300, 700, 500)));

        // At battery level 15 the command writes nothing; the same call at 80 writes the file.
        UIBridgeInterface.getInstance(app).setBatteryLevel(15);
        OTGWireMove.getInstance().writeCmdToHost("backupdone");
        assertFalse(new File(lgBackup, "backupdone_7_98").exists());

        UIBridgeInterface.getInstance(app).setBatteryLevel(80);
        OTGWireMove.getInstance().writeCmdToHost("backupdone");
        assertTrue(new File(lgBackup, "backupdone_7_98").exists());
    }

    @Test
    public void unplugDuringTheMoveShowsTheCancelDialogAndCleansUp() throws Exception {
        appInFront(true);
        peer.plugIn("NEWPHONE", 5000, 4000, 1000);
        cable(true);
        Intent category = host.waitFor("the category screen", 10000, () -> shadowOf(app).getNextStartedActivity());
        // create() alone is enough, because the cancel dialog must also show on a screen that has
        // only been created.
        CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class, category).create().get();

        cable(false);
        // Idling delivers the unplug broadcast; after that, the dialog is showing, OTG copy mode
        // is off and the ready file is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getOTGCancelDialog().isShowing());
        assertFalse(BNRMediator.getInstance().isOTGCopyMode());
        assertNull(peer.ready());
    }
}
