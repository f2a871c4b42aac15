/*
 * Checks what a boot does after a backup was cut off. The service preferences still say a backup
 * was running, and the boot broadcast must then delete that backup's files and the temp workspace
 * file, keep another backup, wipe the preferences and post a notification that opens the app.
 */
package com.lge.mobilemigration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.lge.mobilemigration.ui.MainActivity;
import com.lge.mobilemigration.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    @Test
    public void bootAfterCutBackupDropsPartialFileAndNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "LGBackup");
        dir.mkdirs();
        File partial = new File(dir, "LGBackup_Market.lbf");
        File part1 = new File(dir, "LGBackup_Market.lbf1");
        File older = new File(dir, "LGBackup_Other.lbf");
        File tempDir = new File(FileUtils.getTempWorkSpace(app));
        tempDir.mkdirs();
        File pimTemp = new File(tempDir, "contacts.vcf");
        // All four files exist with content before the boot; which of them survive is what the
        // test checks.
        for (File file : new File[] {partial, part1, older, pimTemp}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {1, 2, 3});
            }
        }
        // The backup was running (MainService.startBackup stores these) when the phone went off.
        SharedPreferences service = app.getSharedPreferences("service", Context.MODE_PRIVATE);
        service.edit().putBoolean("isBackupRunning", true).putString("backupPath", dir.getPath() + "/")
                .putString("backupName", "LGBackup_Market.lbf").putLong("notiSystemTime", 1234L).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(partial.exists());
        assertFalse(part1.exists());
        assertFalse(pimTemp.exists());
        // Only files of the named backup are removed; the other backup's .lbf in the same folder
        // stays.
        assertTrue(older.exists());
        // Every key of the service preferences is removed, not just the running flag.
        assertTrue(service.getAll().isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(22);
        // The notification time is the stored notiSystemTime of 1234, not the time of the boot.
        assertEquals(1234L, notification.when);
        // The tap intent is unwrapped from the PendingIntent to check that it targets MainActivity
        // with onBoot set and FROM equal to NOTI.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("onBoot", false));
        assertEquals("NOTI", open.getStringExtra("FROM"));
    }
}
