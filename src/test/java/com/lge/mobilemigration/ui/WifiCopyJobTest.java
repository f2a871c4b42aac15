/*
 * Runs a Wi-Fi Direct copy through the real screens, with the host package playing the framework,
 * the new phone, the providers and the main thread. setUp mounts the storage root, registers a
 * ProviderStub for each authority the backup reads, and seeds one contact, a 16 MB photo and a 1
 * MB video. It also puts one peer in range. The helpers chain screens: open builds each screen
 * from the intent the previous one recorded. host.step and host.runFor move the app's posted work
 * along, and host.waitFor polls a condition under a label and a time limit in milliseconds. The
 * first test cuts a copy, resumes it, then sends file by file to a smaller phone. The second
 * cancels, then searches with no phone in range.
 */
package com.lge.mobilemigration.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.PermissionUtil;

import host.ProviderStub;
import host.ReceivingPhone;
import host.ServiceHost;
import host.WifiDirectHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Copy to a new phone over Wi-Fi Direct, from the home screen as a user runs it. The host
 * parts: the Wi-Fi Direct framework (host.WifiDirectHost), the new phone (host.ReceivingPhone on
 * 127.0.0.1), Android's providers and storage (host.ProviderStub, host.PhoneStorage) and its
 * main thread and service starts (host.ServiceHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectHost.class)
public class WifiCopyJobTest {
    /**
     * Every authority gets a provider even when nothing is put in it, so the backup's queries
     * reach an empty table rather than a missing provider.
     */
    private static final String[] PROVIDERS = {"com.android.contacts", "call_log", "sms", "mms",
            "mms-sms", "com.android.calendar", "browser", "media"};

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ServiceHost host;
    /**
     * The storage root from host.phoneReady; the media files and the app's LGBackup output live
     * under it and are read back from there.
     */
    private File root;
    private ReceivingPhone phone;
    private File photo;
    private File video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        ShadowBuild.setManufacturer("Google");
        root = host.phoneReady();
        for (String authority : PROVIDERS) {
            Robolectric.setupContentProvider(ProviderStub.class, authority);
        }
        // Location is reported on, as on a phone ready to copy; Android ties Wi-Fi Direct peer
        // discovery to location.
        shadowOf(app).grantPermissions(PermissionUtil.OPTIONAL_PERMISSIONS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        put("content://com.android.contacts/raw_contacts", "_id", 1, "contact_id", 1, "display_name", "Ann", "deleted", 0);
        // 16 << 20 is 16 MB and 1 << 20 is 1 MB, so the media come to 17 MB.
        photo = media("images", "DCIM/a.jpg", 16 << 20);
        video = media("video", "DCIM/b.mp4", 1 << 20);
        // Exactly one peer, named "New phone", stays in range until a test sets null.
        WifiDirectHost.peerInRange(WifiDirectHost.phone("New phone"));
    }

    @After
    public void tearDown() throws Exception {
        // The app's service bridge is disconnected and the host stepped so the work that posts
        // runs. phone is null only when setUp failed before a test made one.
        UIBridgeInterface.getInstance(app).disconnect();
        host.step();
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Reads the arguments as column-name and value pairs, two at a time; an odd count throws
     * ArrayIndexOutOfBoundsException at the last name.
     */
    private void put(String uri, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        app.getContentResolver().insert(Uri.parse(uri), values);
    }

    /** A file on the phone's storage, listed by the media scanner under images or video. */
    private File media(String view, String path, int size) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // The size also seeds the Random, so each file's bytes are the same on every run.
        new Random(size).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        // _data holds the absolute path that ProviderStub.openFile opens. The view picks
        // media_type 1 for images or 3 for video in the one files table.
        put("content://media/external/" + view + "/media", "_data", f.getPath(), "_size", size);
        return f;
    }

    private <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        // Removes the next started intent and fails unless it targets the expected class, then
        // builds that screen from the intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void clickDialogButton(int which) {
        // Clicks a button of the newest dialog shown, then idles so the work the click posted runs
        // before the next check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean dialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the newest dialog counts, and only while it is showing. A null message becomes the
        // text "null" through String.valueOf and matches nothing the tests pass.
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    private boolean dialogSays(int message) {
        return dialogSays(app.getString(message));
    }

    /** From home (launched as given), copy to a new phone, start: the sender screen searches. */
    private WiFiSenderActivity senderFromHome(Intent launch) throws Exception {
        // Path: the home bottom button, then the copy screen's bottom button, then the guide's
        // start button. The host step lets the sender start its work, and the two broadcasts
        // report Wi-Fi Direct on and peers changed so it reads the peer list.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        home.findViewById(R.id.layout_btn_bottom).performClick();
        ManuallyCopyDataActivity manual = open(home, ManuallyCopyDataActivity.class);
        manual.findViewById(R.id.btn_bottom).performClick();
        FileTransferGuideActivity guide = open(manual, FileTransferGuideActivity.class);
        guide.findViewById(R.id.start_button).performClick();
        WiFiSenderActivity sender = open(guide, WiFiSenderActivity.class);
        host.step();
        WifiDirectHost.broadcastStateEnabled(app);
        WifiDirectHost.broadcastPeersChanged(app);
        return sender;
    }

    /** ... and the user picks the phone in range, which connects. */
    private WiFiSenderActivity connectFromHome(Intent launch) throws Exception {
        WiFiSenderActivity sender = senderFromHome(launch);
        final ListView peers = sender.findViewById(R.id.wifi_connection_ap_list);
        // The list fills after the peers-changed broadcast is handled; one entry means the single
        // peer in range is shown.
        host.waitFor("the phone in range", 5000, () -> peers.getAdapter() != null && peers.getCount() == 1);
        shadowOf(peers).performItemClick(0);
        host.step();
        // After the pick, the broadcast reports the link as connected so the sender goes on to the
        // handshake.
        WifiDirectHost.broadcastConnected(app);
        return sender;
    }

    /**
     * The user taps until the screen moves on. Until the new phone's user has agreed, the app asks
     * to tap OK on the new phone; the user closes that note and tries again.
     */
    private void tapUntilAccepted(final Activity screen, final View button) throws Exception {
        // Each poll closes the tap-OK note if it is showing, taps again, and stops once the screen
        // has started something. peek leaves that intent queued for open.
        host.waitFor("the new phone's agreement", 10000, () -> {
            if (dialogSays(R.string.sp_connot_copy_data_tap_ok)) {
                clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            }
            button.performClick();
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
    }

    /** The sender, connected, shows the categories: Next starts the backup once the new phone agreed. */
    private ProgressViewActivity backUpAndSend(WiFiSenderActivity sender) throws Exception {
        // peek rather than get, so the intent stays for open on the next line.
        host.waitFor("the new phone's accept", 10000, () -> shadowOf(sender).peekNextStartedActivity() != null);
        CategoryListActivity list = open(sender, CategoryListActivity.class);
        final ExpandableListView view = list.findViewById(R.id.elv_list);
        host.waitFor("the category list", 10000, () -> view.getExpandableListAdapter() != null);
        View next = list.findViewById(R.id.category_btn_next);
        // The first Next must be refused with the tap-OK note, since the phone has not accepted
        // yet; only after acceptRestore can a later tap get through.
        next.performClick();
        assertTrue(dialogSays(R.string.sp_connot_copy_data_tap_ok));
        phone.acceptRestore();
        tapUntilAccepted(list, next);
        return open(list, ProgressViewActivity.class);
    }

    @Test
    public void copiesTheBackupToTheNewPhone() throws Exception {
        // 1L << 34 bytes is 16 GiB, far above the 17 MB of media.
        phone = new ReceivingPhone(app, tmp.newFolder("new"), 1L << 34, false);
        phone.start();

        // the new phone drops off once the backup comes in; the user keeps what was sent
        phone.cutAt(1);
        WiFiSenderActivity sender = connectFromHome(LAUNCHER);
        ProgressViewActivity progress = backUpAndSend(sender);
        // The handshake must carry the sender info as JSON with mMessageType QMOVE_HANDSHAKE, and
        // the phone's first message must be QMOVE_READY.
        assertTrue(phone.senderInfo.contains("\"mMessageType\":\"QMOVE_HANDSHAKE\""));
        assertEquals("QMOVE_READY", phone.messages.get(0));
        host.waitFor("the cut", 30000, () -> dialogSays(R.string.sp_cannot_send_all_data));
        File sent = new File(root, "LGBackup/LGBackup_WiFi.lbf");
        File got = new File(phone.recvDir, ReceivingPhone.LBF);
        // A file longer than zero but shorter than the sender's lbf shows the cut came partway
        // through the backup.
        assertTrue(got.length() > 0 && got.length() < sent.length());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // OK on the note sends the user home; that intent launches home for the retry.
        Intent home = shadowOf(progress).getNextStartedActivity();
        // the app lets go of the link on a timer (100-300 ms); the user starts again after that
        host.runFor(1000);

        // the phone is back: the user copies again and sends the rest of the earlier backup
        phone.start();
        WiFiSenderActivity again = connectFromHome(home);
        // Reconnecting from that home intent, the app must find the earlier backup and offer to
        // send the rest.
        host.waitFor("the earlier backup offered", 10000, () -> dialogSays(R.string.sp_some_data_already_copied));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        final ProgressViewActivity resend = open(again, ProgressViewActivity.class);
        host.waitFor("the rest of the backup", 30000, () -> resend.findViewById(R.id.text_estimate_size) != null);
        // After the resume, the phone's file must equal the sent backup byte for byte.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));
        resend.findViewById(R.id.progress_btn_next).performClick();
        home = shadowOf(resend).getNextStartedActivity();
        host.runFor(1000);

        // a new phone with room for the data but not for a whole backup takes the files one by one
        phone.stop();
        // 24 << 20 is 24 MB: above the 17 MB of media but short of a whole backup, so the app has
        // to send the files singly.
        phone = new ReceivingPhone(app, tmp.newFolder("small"), 24 << 20, true);
        phone.start();
        final ProgressViewActivity multi = backUpAndSend(connectFromHome(home));
        host.waitFor("the files one by one", 30000, () -> multi.findViewById(R.id.text_estimate_size) != null);
        assertTrue(phone.multiReceived);
        // The files arrive under internal@ at their paths relative to the storage root, and the
        // lbf travels as one of them.
        File files = new File(phone.multiDir, "internal@");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(files, "DCIM/a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(files, "DCIM/b.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(sent.toPath()),
                Files.readAllBytes(new File(files, "LGBackup/LGBackup_WiFi.lbf").toPath()));
    }

    @Test
    public void cancelTellsTheNewPhoneAndNoPhoneFoundEndsInTheTimeoutNote() throws Exception {
        phone = new ReceivingPhone(app, tmp.newFolder("new"), 1L << 34, false);
        phone.start();
        final WiFiSenderActivity sender = connectFromHome(LAUNCHER);
        host.waitFor("the new phone's accept", 10000, () -> shadowOf(sender).peekNextStartedActivity() != null);
        CategoryListActivity list = open(sender, CategoryListActivity.class);
        // Back, then OK on the confirm dialog, must send QMOVE_USER_CANCEL, drop the link and
        // finish the list.
        list.findViewById(R.id.category_btn_back).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the new phone told and let go", 5000,
                () -> phone.messages.contains("QMOVE_USER_CANCEL") && !phone.linked);
        assertTrue(list.isFinishing());
        // Runs past the app's release timer so the next search starts with the link let go.
        host.runFor(1000);

        // no phone in range: the search ends in the app's own timeout (a 60 s timer) and its note
        WifiDirectHost.peerInRange(null);
        senderFromHome(LAUNCHER);
        // The 70 s limit leaves room over the app's 60 s timer. The note is both message strings
        // joined by a blank line.
        host.waitFor("the timeout note", 70000, () -> dialogSays(app.getString(R.string.sp_no_target_device_dialog_msg01)
                + "\n\n" + app.getString(R.string.sp_no_target_device_dialog_msg02)));
    }
}
