/*
 * Runs whole backups end to end from the home screen. Each test fills content providers and writes
 * files under the storage root. It walks MainActivity, StorageListActivity, CategoryListActivity
 * and ProgressViewActivity by taking each started intent and building the next screen, and
 * ServiceHost carries the backup in MainService until the screen shows a result. Results are read
 * back from the written .lbf with LinkBackupMgr, by untarring items and by counting rows in the
 * SQLite databases inside. To catch a backup mid-run, a test holds the lock of one ProviderStub,
 * then stops, cancels, lowers the battery or unmounts storage while the backup waits there. setUp
 * gives each test a fresh host and providers, and tearDown destroys the services the host still
 * holds.
 */
package com.lge.mobilemigration.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lge.bnr.lbf.LinkBackupMgr;
import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.MainService;
import com.lge.mobilemigration.service.NotiManager;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.adapters.CategoryListAdapter;
import com.lge.mobilemigration.ui.vo.CategoryVO;
import com.lge.mobilemigration.ui.vo.MigrationVO;
import com.lge.mobilemigration.ui.vo.ProgressViewItemVO;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.StorageType;

import host.ProviderStub;
import host.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Choosing what to back up, backing up to storage, cancelling, retrying and dropping a backup, run
 * from the home screen as a user would. The phone's data is put into Android's providers (stand-in:
 * host.ProviderStub) and its storage (host.PhoneStorage); host.ServiceHost hands each startService
 * intent on to MainService and runs the main thread, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupToStorageTest {

    /**
     * Every authority the backup reads gets its own ProviderStub in setUp.
     */
    private static final String[] PROVIDERS = {"com.android.contacts", "call_log", "sms", "mms",
            "mms-sms", "com.android.calendar", "browser", "media"};
    /**
     * Package of the one installed app; the app data tar is looked up by this name.
     */
    private static final String PKG = "com.example.notes";
    /**
     * Name of the backup: it is the .lbf file name under LGBackup and the one entry getBackupList
     * must return.
     */
    private static final String BACKUP = "LGBackup_Market";

    private Application app;
    private ServiceHost host;
    private File root;
    /**
     * Keyed by authority, so a test can synchronize on the stub for one provider.
     */
    private final Map<String, ProviderStub> providers = new HashMap<String, ProviderStub>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        ShadowBuild.setManufacturer("Google");
        // phoneReady returns the storage root. Media files and the LGBackup folder live under it,
        // and the storage screen must report it as the backup path.
        root = host.phoneReady();
        for (String authority : PROVIDERS) {
            providers.put(authority, Robolectric.setupContentProvider(ProviderStub.class, authority));
        }
    }

    @After
    public void tearDown() {
        // Destroys whatever services the host still holds once the test ends.
        host.destroyServices();
    }

    // ---- the phone's data ----

    private Uri put(String uri, Object... columns) {
        ContentValues values = new ContentValues();
        // Columns come as name/value pairs: even indexes are names, the next element is the value.
        // An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < columns.length; i += 2) {
            if (columns[i + 1] instanceof Number) {
                // Any Number is stored as a long, so ints and file lengths alike become integer
                // columns. Anything else must be a String, or the cast throws.
                values.put((String) columns[i], ((Number) columns[i + 1]).longValue());
            } else {
                values.put((String) columns[i], (String) columns[i + 1]);
            }
        }
        // Returns the Uri the resolver gives back for the new row.
        return app.getContentResolver().insert(Uri.parse(uri), values);
    }

    private static File file(File dir, String name, int size) throws Exception {
        // Creates missing parent folders first.
        dir.mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable, so files of the same size get the same
        // content and a backed-up copy can be compared byte for byte.
        new Random(size).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Contacts, call log, messages (one MMS picture), calendar and a bookmark. */
    private void personalData() throws Exception {
        // Two contacts and one contact group; the category list later counts two contact records.
        put("content://com.android.contacts/raw_contacts", "_id", 1, "contact_id", 1, "display_name", "Ann", "deleted", 0);
        put("content://com.android.contacts/raw_contacts", "_id", 2, "contact_id", 2, "display_name", "Bob", "deleted", 0);
        put("content://com.android.contacts/groups", "title", "Family", "account_type", "com.google", "deleted", 0);
        put("content://com.android.contacts/data", "raw_contact_id", 1, "contact_id", 1,
                "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "555-0100");
        // One call and one SMS; with the MMS below, the messages category counts two records.
        put("content://call_log/calls", "number", "555-0100", "date", 1000, "duration", 60, "type", 1);
        put("content://sms", "thread_id", 1, "address", "555-0100", "body", "hello", "date", 1000, "read", 1, "type", 1);
        mms();
        put("content://com.android.calendar/calendars", "_id", 1, "name", "Home", "deleted", 0);
        put("content://com.android.calendar/events", "calendar_id", 1, "title", "Dentist", "dtstart", 1000, "deleted", 0);
        put("content://com.android.calendar/reminders", "event_id", 1, "minutes", 10);
        put("content://browser/bookmarks", "title", "News", "url", "http://news.example", "bookmark", 1);
    }

    /** A received MMS with a 300-byte picture. */
    private void mms() throws Exception {
        // The MMS row, its address and its part are linked by message id 7, and all of them use
        // the number 555-0100.
        put("content://mms", "_id", 7, "thread_id", 1, "date", 1000, "msg_box", 1, "read", 1, "m_type", 132);
        put("content://mms/7/addr", "msg_id", 7, "address", "555-0100", "type", 137, "charset", 106);
        File part = file(new File(app.getFilesDir(), "app_parts"), "PART_1.jpg", 300);
        // The part's _data points to a real 300-byte file, so the backup has an attachment to
        // copy.
        put("content://mms/part", "mid", 7, "ct", "image/jpeg", "name", "PART_1.jpg", "_data", part.getPath());
        put("content://mms-sms/canonical-addresses", "address", "555-0100");
    }

    /** A file on the phone's storage as the media scanner lists it (Images, or Files for others). */
    private File mediaFile(String table, String path, int size, int mediaType) throws Exception {
        // The path is relative to the storage root, so the file lands where the backup reads from.
        File f = new File(root, path);
        file(f.getParentFile(), f.getName(), size);
        // A null table means the generic "file" table; media_type is stored as given.
        put("content://media/external/" + (table == null ? "file" : table), "_data", f.getPath(), "_size", size,
                "media_type", mediaType);
        return f;
    }

    /** An installed app whose APK is a real file. */
    private File app() throws Exception {
        // The 1500-byte APK counts toward the estimated backup size.
        File apk = file(new File(app.getFilesDir(), "apps"), "base.apk", 1500);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = "1.2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        // Both source dirs point to the real file, so the APK the backup stores can be compared
        // with it.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return apk;
    }

    // ---- Android's part ----

    private Notification resultNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until the end notification is posted; tests wait for it before reading its title.
        return shadowOf(nm).getNotification(NotiManager.NOTI_END_ID);
    }

    private static void clickDialogButton(int which) {
        // Clicks a button of the latest AlertDialog, then idles the main looper so the click's
        // posted work runs before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the user's part ----

    /** Home, "back up": the storage screen takes the only mounted volume and lists the data. */
    private CategoryListActivity categoriesFromHome() throws Exception {
        // A launcher intent, as the home icon would send.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The top button starts the storage list; with one volume that screen starts the category
        // list by itself.
        home.findViewById(R.id.layout_btn_top).performClick();
        Intent storage = shadowOf(home).getNextStartedActivity();
        assertEquals(StorageListActivity.class.getName(), storage.getComponent().getClassName());
        StorageListActivity storageList = Robolectric.buildActivity(StorageListActivity.class, storage).setup().get();
        Intent categories = shadowOf(storageList).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), categories.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check.
        assertEquals(StorageType.INTERNAL_STORAGE.value(), categories.getIntExtra("STORAGE_LOCATION", -1));
        assertEquals(root.getPath(), UIBridgeInterface.getInstance(app).getBackupPath());

        final CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, categories).setup().get();
        final ExpandableListView view = list.findViewById(R.id.elv_list);
        // The list fills in the background; waitFor polls for up to 60 seconds until the adapter
        // is set.
        host.waitFor("the category list", 60000, () -> view.getExpandableListAdapter() != null);
        return list;
    }

    /** Start, then confirm the first-backup note: the progress screen opens and starts the backup. */
    private ActivityController<ProgressViewActivity> start(CategoryListActivity list) {
        // Next first shows a dialog. Confirming it makes the list start the progress screen.
        list.findViewById(R.id.category_btn_next).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent progress = shadowOf(list).getNextStartedActivity();
        assertEquals(ProgressViewActivity.class.getName(), progress.getComponent().getClassName());
        // Setting up the progress screen starts the backup. The controller is returned so tests
        // can destroy the screen or deliver a new intent.
        return Robolectric.buildActivity(ProgressViewActivity.class, progress).setup();
    }

    /** The progress screen shows the result: the done screen, or Retry after a failure. */
    private static boolean ended(ProgressViewActivity progress) {
        View retry = progress.findViewById(R.id.progress_btn_prev);
        // A finished backup shows either the done layout, where the size text exists only, or a
        // visible Retry button after a failure; either one counts as ended.
        return progress.findViewById(R.id.text_estimate_size) != null
                || (retry != null && retry.getVisibility() == View.VISIBLE);
    }

    private File lbf() {
        return new File(root, "LGBackup/" + BACKUP + ".lbf");
    }

    /**
     * Maps each entry name to its bytes. Each entry is read until -1, so files longer than the 4
     * KB buffer are joined whole.
     */
    private static Map<String, byte[]> untar(File tar) throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        TarInputStream in = new TarInputStream(new FileInputStream(tar));
        TarEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            entries.put(entry.getName(), out.toByteArray());
        }
        in.close();
        return entries;
    }

    private long rows(File dbFile, String table) {
        // Opened read-only and closed in finally, so the same copy file can be overwritten with
        // the next database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    // ---- choosing what to back up ----

    @Test
    public void choosingShowsThePhonesDataWithSizesAndTime() throws Exception {
        personalData();
        File photo = mediaFile("images/media", "DCIM/a.jpg", 2000, 1);
        // A second image under .thumbnails, which the size and the backup must ignore.
        mediaFile("images/media", "DCIM/.thumbnails/a.jpg", 500, 1);
        File apk = app();

        CategoryListActivity list = categoriesFromHome();
        CategoryListAdapter adapter = (CategoryListAdapter)
                ((ExpandableListView) list.findViewById(R.id.elv_list)).getExpandableListAdapter();
        // Children are looked up by group and child id; group 300 holds the personal categories
        // and 700 holds the photos child 702.
        CategoryVO contacts = adapter.getChildById(300, 305);
        CategoryVO messages = adapter.getChildById(300, 306);
        CategoryVO photos = adapter.getChildById(700, 702);
        assertEquals(2, contacts.getRecordSize());
        assertEquals(2, messages.getRecordSize());
        // 200 bytes a record, at least 1 KB; messages add their attachments; hidden files don't count
        assertEquals(1024 + 300, messages.getMediaSize());
        // The thumbnail is left out, so the photo size is just the 2000-byte file.
        assertEquals(photo.length(), photos.getMediaSize());
        // The three other personal categories each count the single row put for them.
        assertEquals(1, adapter.getChildById(300, 304).getRecordSize());
        assertEquals(1, adapter.getChildById(300, 303).getRecordSize());
        assertEquals(1, adapter.getChildById(300, 302).getRecordSize());
        // Categories that have data are checked by default.
        assertTrue(contacts.isChecked() && photos.isChecked());

        // Positions are found from the adapter's own arrays, so the row is built for the photos
        // child wherever it sits.
        int group = Arrays.asList(adapter.getGroup()).indexOf(adapter.getGroupById(700));
        int child = Arrays.asList(adapter.getChild()[group]).indexOf(photos);
        View row = adapter.getChildView(group, child, false, null, (ViewGroup) list.findViewById(R.id.elv_list));
        // The expected text goes through the same convertCapacity and localization the app uses,
        // so the check holds under any locale.
        assertEquals(FileUtils.decimalNumberLocalization(FileUtils.convertCapacity(app, photo.length())),
                ((TextView) row.findViewById(R.id.category_child_item_size)).getText().toString());

        UIBridgeInterface bridge = UIBridgeInterface.getInstance(app);
        // Worked total: five personal categories at the 1 KB minimum (5120), the 300-byte MMS
        // picture, the 2000-byte photo and the 1500-byte APK give 8920 bytes.
        long total = 5 * 1024 + 300 + photo.length() + apk.length();
        assertEquals(total, bridge.getEstimatedBackupSize());
        assertTrue(bridge.getEstimatedTransferTime() > 0);
        assertTrue(((TextView) list.findViewById(R.id.category_size)).getText().toString()
                .endsWith(FileUtils.decimalNumberLocalization(FileUtils.convertCapacity(app, total))));

        Set<Integer> chosen = new HashSet<Integer>();
        // The progress intent carries the chosen jobs as MigrationVO parcelables under
        // "excuteList".
        for (Parcelable job : start(list).get().getIntent().getParcelableArrayListExtra("excuteList")) {
            chosen.add(((MigrationVO) job).getIndex());
        }
        // Exactly the five personal categories, 702 and 500 are sent.
        assertEquals(new HashSet<Integer>(Arrays.asList(302, 303, 304, 305, 306, 702, 500)), chosen);
    }

    // ---- backing up to storage ----

    @Test
    public void backingUpFromHomeWritesEveryCategoryToTheLbf() throws Exception {
        personalData();
        File photo = mediaFile("images/media", "DCIM/a.jpg", 2000, 1);
        mediaFile("images/media", "DCIM/.thumbnails/a.jpg", 500, 1);
        File apk = app();

        CategoryListActivity list = categoriesFromHome();
        ProgressViewActivity progress;
        // The browser provider is busy while the backup reads it: personal data shows as running.
        synchronized (providers.get("browser")) {
            progress = start(list).get();
            ExpandableListView groups = progress.findViewById(R.id.elv_list);
            // Group 300 must reach 11 while it waits; groups 700 and 500 stay at 10.
            host.waitFor("personal data running", 60000, () -> groupStatus(groups, 300) == 11);
            assertEquals(10, groupStatus(groups, 700));
            assertEquals(10, groupStatus(groups, 500));
        }
        // A final copy for the lambda, since progress is assigned inside the block.
        ProgressViewActivity done = progress;
        // Both the result screen and the end notification are awaited, because the notification's
        // title is read just after.
        host.waitFor("the end of the backup", 60000, () -> ended(done) && resultNotification() != null);

        assertNotNull(progress.findViewById(R.id.text_estimate_size));
        assertEquals(app.getString(R.string.sp_backup_complete),
                shadowOf(resultNotification()).getContentTitle().toString());

        // LinkBackupMgr opens the LGBackup folder that holds the .lbf.
        LinkBackupMgr mgr = new LinkBackupMgr(lbf().getParent());
        assertEquals(Arrays.asList(BACKUP), Arrays.asList(mgr.getBackupList()));
        // The DB item is a tar of database files. Each one is written in turn to the same cache
        // copy and its rows are counted.
        Map<String, byte[]> db = untar(mgr.getBackupItemData(BACKUP, "DB", null));
        File copy = new File(app.getCacheDir(), "copy.db");
        Files.write(copy.toPath(), db.get("DB/contacts2.db"));
        assertEquals(2, rows(copy, "raw_contacts"));
        assertEquals(1, rows(copy, "calls"));
        Files.write(copy.toPath(), db.get("DB/mmssms.db"));
        assertEquals(1, rows(copy, "sms"));
        assertEquals(1, rows(copy, "part"));
        Files.write(copy.toPath(), db.get("DB/calendar.db"));
        assertEquals(1, rows(copy, "Events"));
        Files.write(copy.toPath(), db.get("DB/browser2.db"));
        assertEquals(1, rows(copy, "bookmarks"));
        // message_attach.tar is a tar inside the DB tar; its single entry must be the 300-byte MMS
        // picture.
        assertEquals(300, untar(tarOf(db.get("DB/message_attach.tar"))).values().iterator().next().length);
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(mgr.getBackupItemData(BACKUP, "702_CG_0", null).toPath()));
        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                untar(mgr.getApplicationData(BACKUP, PKG, null)).get(apk.getPath().substring(1)));
    }

    private static int groupStatus(ExpandableListView list, int groupId) {
        // Scans the progress adapter for the group with that id; -1 means the group isn't listed.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            ProgressViewItemVO group = (ProgressViewItemVO) list.getExpandableListAdapter().getGroup(i);
            if (group.getGroupId() == groupId) {
                return group.getStatus();
            }
        }
        return -1;
    }

    private File tarOf(byte[] bytes) throws Exception {
        // Always the same cache file, so each call overwrites the last inner tar.
        File tar = new File(app.getCacheDir(), "inner.tar");
        Files.write(tar.toPath(), bytes);
        return tar;
    }

    // ---- cancelling, retrying and dropping a backup ----

    @Test
    public void cancelRemovesTheBackupAndAPartialBackupCanBeDropped() throws Exception {
        // A song (media_type 2) and a document in the generic file table (media_type 0).
        mediaFile("audio/media", "Music/song.mp3", 4000, 2);
        File doc = mediaFile(null, "Documents/plan.pdf", 5000, 0);

        // Cancel while the backup runs (the media provider is busy, so the backup waits in it).
        ActivityController<ProgressViewActivity> progress = start(categoriesFromHome());
        // Holding the media stub keeps the backup waiting there, so Stop and its confirm land
        // while the backup runs.
        synchronized (providers.get("media")) {
            host.step();
            progress.get().findViewById(R.id.progress_btn_next).performClick();
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        ProgressViewActivity cancelled = progress.get();
        host.waitFor("the end of the backup", 60000, () -> ended(cancelled));
        // The screen is destroyed and the test waits until the host holds no MainService before
        // checking what the cancel left.
        progress.pause().stop().destroy();
        host.waitFor("the stopped service", 60000, () -> host.service(MainService.class) == null);
        // The cancelled backup leaves the LGBackup folder empty and posts no end notification.
        assertEquals(0, lbf().getParentFile().list().length);
        assertNull(resultNotification());

        // The document is deleted after it was listed: the backup ends partly done (the song is
        // in). Done asks whether to keep the file; No drops it and its media store entry.
        CategoryListActivity list = categoriesFromHome();
        // Deleted after the list was built, so the backup still tries to copy the document.
        assertTrue(doc.delete());
        progress = start(list);
        ProgressViewActivity partial = progress.get();
        host.waitFor("the end of the backup", 60000, () -> ended(partial) && resultNotification() != null);
        assertTrue(lbf().exists());
        // Registers the .lbf in the media store, so the drop can be seen removing that row as
        // well.
        put("content://media/external/file", "_data", lbf().getPath(), "_size", lbf().length());
        progress.get().findViewById(R.id.progress_btn_next).performClick();
        // Negative answers No on the keep-the-file dialog.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        host.waitFor("the dropped backup", 60000, () -> !lbf().exists());
        Cursor scanned = app.getContentResolver().query(Uri.parse("content://media/external/file"),
                null, "_data = ?", new String[] {lbf().getPath()}, null);
        assertEquals(0, scanned.getCount());
        scanned.close();
    }

    // ---- rules the backup rests on ----

    @Test
    public void mmsIsBackedUpWhenThePhoneHasNoSms() throws Exception {
        // Only the MMS is put; the phone has no SMS rows.
        mms();
        ProgressViewActivity progress = start(categoriesFromHome()).get();
        host.waitFor("the end of the backup", 60000, () -> ended(progress) && resultNotification() != null);

        LinkBackupMgr mgr = new LinkBackupMgr(lbf().getParent());
        // Called before getBackupItemData, as in the full backup test; its result isn't checked
        // here.
        mgr.getBackupList();
        Map<String, byte[]> db = untar(mgr.getBackupItemData(BACKUP, "DB", null));
        File copy = new File(app.getCacheDir(), "copy.db");
        Files.write(copy.toPath(), db.get("DB/mmssms.db"));
        // The MMS must appear in pdu with its one part, and its picture in the attachment tar.
        assertEquals(1, rows(copy, "pdu"));
        assertEquals(1, rows(copy, "part"));
        assertEquals(300, untar(tarOf(db.get("DB/message_attach.tar"))).values().iterator().next().length);
    }

    // ---- what stops a running backup ----

    @Test
    public void lowBatteryStopsTheBackupAndRetryCompletesOnceCharged() throws Exception {
        mediaFile(null, "Documents/plan.pdf", 5000, 0);
        ActivityController<ProgressViewActivity> progress = start(categoriesFromHome());
        synchronized (providers.get("media")) {
            // While the backup waits in the media stub, the battery drops to 5 and the main looper
            // runs what that change posted.
            host.step();
            host.battery(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the service stops itself after a low-battery stop
        host.waitFor("the end of the backup", 60000,
                () -> ended(progress.get()) && host.service(MainService.class) == null);
        // No .lbf is left after the stop.
        assertFalse(lbf().exists());
        assertEquals(app.getString(R.string.sp_backup_unsuccessful),
                shadowOf(resultNotification()).getContentTitle().toString());

        // Delivers the notification's saved intent to the progress screen, as tapping it would;
        // the screen then shows the low-battery dialog.
        progress.newIntent(shadowOf(resultNotification().contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.backingup_low_battery_info_20),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The battery is raised to 80 and the looper idled before Retry is pressed.
        host.battery(80);
        shadowOf(Looper.getMainLooper()).idle();
        progress.get().findViewById(R.id.progress_btn_prev).performClick();
        host.waitFor("the retried backup", 60000, () -> ended(progress.get()) && resultNotification() != null);
        assertNotNull(progress.get().findViewById(R.id.text_estimate_size));
        assertTrue(lbf().exists());
        assertEquals(app.getString(R.string.sp_backup_complete),
                shadowOf(resultNotification()).getContentTitle().toString());
    }

    @Test
    public void removedStorageStopsTheBackupWithItsDialog() throws Exception {
        mediaFile(null, "Documents/plan.pdf", 5000, 0);
        ActivityController<ProgressViewActivity> progress = start(categoriesFromHome());
        synchronized (providers.get("media")) {
            host.step();
            // Unmounts the storage root while the backup is held; the no-storage dialog must
            // already show inside the block.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.sp_Dialog_no_sdcard),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        host.waitFor("the end of the backup", 60000, () -> ended(progress.get()) && resultNotification() != null);
        // The stopped backup leaves no .lbf, and the notification reports it as unsuccessful.
        assertFalse(lbf().exists());
        assertEquals(app.getString(R.string.sp_backup_unsuccessful),
                shadowOf(resultNotification()).getContentTitle().toString());
    }
}
