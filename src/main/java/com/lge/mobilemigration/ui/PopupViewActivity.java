/*
 * Activity whose only job is to show one alert dialog, chosen by the int extra "POP_MODE". Value 1
 * shows the storage-full dialog, 2 the low-battery dialog, and any other value or a missing extra
 * finishes at once. The OK button dismisses the dialog and finishes the activity. On a
 * configuration change a dialog that is still showing is rebuilt from the remembered dialog type.
 */
package com.lge.mobilemigration.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageType;

public class PopupViewActivity extends Activity {
    /**
     * Records which dialog is up so onConfigurationChanged can rebuild it; it stays NONE until a
     * show method runs.
     */
    private DialogType mDialog_Type;

    public enum DialogType {
        NONE, 
        ENOUGH_MEMORY, 
        ENOUGH_BATTERY
    }

    /**
     * These are the values callers put in the "POP_MODE" extra; onCreate compares against them
     * directly.
     */
    public static final int POP_MODE_NONE = 0;
    public static final int POP_MODE_MEMORY_FULL = 1;
    public static final int POP_MODE_BATTERY_LOW = 2;

    private static final String KEY_POP_MODE = "POP_MODE";

    /**
     * Holds the dialog currently created, or null after a rebuild clears it.
     */
    AlertDialog mAletDialog = null;

    public PopupViewActivity() {
        mDialog_Type = DialogType.NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra yields POP_MODE_NONE (0), which reaches the finish branch below.
        int mode = intent.getIntExtra(KEY_POP_MODE, POP_MODE_NONE);
        MMLog.d("MODE = ", PopupViewActivity.class, "", mode);
        if (mode == POP_MODE_MEMORY_FULL) {
            
            showPopup_NotEnoughStorage();
        } else if (mode == POP_MODE_BATTERY_LOW) {
            showPopup_NotEnoughBattery();
        } else {
            // Any value other than 1 or 2, for example 3, ends the activity without showing
            // anything.
            finish();
        }
    }

    /**
     * Turns the stored "working_backup_path_storagetype" int (0 if absent) into a location label.
     * The order of tests matters: exact matches for SD card and internal storage come first. Then
     * any value below the SD-card value gives the USB label, and anything else gives the generic
     * storage label.
     */
    private String getUserSelectedStorageType() {
        SharedPreferences prefs = getSharedPreferences(
                "ui", MODE_PRIVATE);

        int type = prefs.getInt(
                                "working_backup_path_storagetype",
                                0);
        if (type == StorageType.SD_CARD.value()) {
            return getString(R.string.location_sd_card);
        } else if (type == StorageType.INTERNAL_STORAGE.value()) {
            return getString(R.string.location_internal);
        } else if (type < StorageType.SD_CARD.value()) {
            return getString(R.string.sp_usb_storage_NORMAL);
        } else {
            return getString(R.string.sp_storage_NORMAL);
        }
    }

    @Override
    protected void onDestroy() {
        MMLog.d("");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds only when a dialog is still showing. The old one is dismissed and a new one of
        // the same type is built, so its text uses the new configuration's resources.
        if (mAletDialog != null && mAletDialog.isShowing()) {
            mAletDialog.dismiss();
            mAletDialog = null;
            ShowPopup_AlertDialog(mDialog_Type);
        }
        super.onConfigurationChanged(newConfig);
    }

    private void showPopup_NotEnoughStorage() {
        String msg = getUserSelectedStorageType();
        // The type is set before the dialog is built so a later rebuild picks the same dialog.
        mDialog_Type = DialogType.ENOUGH_MEMORY;

        // The storage label from getUserSelectedStorageType fills the format argument of the
        // not-enough message.
        mAletDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sp_statusbar_fail_reason_storage_full)
                .setMessage(
                        getString(R.string.sp_mobile_migration_not_enough, msg))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // Finishing the host activity after OK ends the popup flow;
                                // nothing is returned to the caller.
                                PopupViewActivity.this.finish();
                            }
                        }).show();
    }

    private void showPopup_NotEnoughBattery() {
        mDialog_Type = DialogType.ENOUGH_BATTERY;
        mAletDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sp_state_battery_low_NORMAL)
                .setMessage(getString(R.string.low_battery_info_less_5_JB))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                PopupViewActivity.this.finish();
                            }
                        }).show();
    }

    /**
     * NONE and unmatched types show nothing, so a rebuild with no recorded dialog is a no-op.
     */
    private void ShowPopup_AlertDialog(DialogType type) {
        switch (type) {
        case ENOUGH_MEMORY:
            showPopup_NotEnoughStorage();
            break;
        case ENOUGH_BATTERY:
            showPopup_NotEnoughBattery();
            break;
        case NONE:
        default:
            break;
        }
    }
}
