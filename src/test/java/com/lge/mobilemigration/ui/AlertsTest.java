/*
 * Opens PopupViewActivity with a POP_MODE extra and reads the AlertDialog it shows through
 * ShadowAlertDialog, checking the title and the message. pressOk then clicks the positive button
 * and expects the activity to finish. For the storage-full case, the chosen storage type is first
 * written to the "ui" preferences, and the alert's message names that storage.
 */
package com.lge.mobilemigration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lge.mobilemigration.utils.StorageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The alert-only screen shows the storage-full or low-battery alert; OK closes it. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static PopupViewActivity popUp(int mode) {
        // The mode extra alone picks which alert the screen shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupViewActivity.class).putExtra("POP_MODE", mode);
        return Robolectric.buildActivity(PopupViewActivity.class, intent).setup().get();
    }

    private static void pressOk(PopupViewActivity popup) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so finishing can be checked right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void storageFullAlertNamesTheChosenStorage() {
        // commit() writes synchronously, so the storage type is in place before the activity is
        // created and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putInt("working_backup_path_storagetype", StorageType.SD_CARD.value()).commit();
        PopupViewActivity popup = popUp(PopupViewActivity.POP_MODE_MEMORY_FULL);
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Storage full", alert.getTitle().toString());
        assertEquals("There is not enough space in SD card.", alert.getMessage().toString());
        pressOk(popup);
    }

    @Test
    public void lowBatteryAlert() {
        PopupViewActivity popup = popUp(PopupViewActivity.POP_MODE_BATTERY_LOW);
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Battery low", alert.getTitle().toString());
        assertEquals("The battery is below 5 percent. Charge the phone and try again.", alert.getMessage().toString());
        pressOk(popup);
    }
}
