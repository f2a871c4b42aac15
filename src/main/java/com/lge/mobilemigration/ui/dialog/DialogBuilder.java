/*
 * Builds and manages the app's dialogs: null-safe helpers show, query and dismiss an existing
 * Dialog, three buildDialog overloads assemble spinner ProgressDialogs or AlertDialog.Builder
 * instances, and createAlertDialog maps a DIALOG_TYPE to a title, message and button labels. The
 * four-argument createAlertDialog reads strings from resources in a switch and consults
 * BNRMediator and SystemUtils for some variants. It then hands the strings to either a
 * ProgressDialog overload or the Builder overload. The left label always goes to the negative
 * button and the right label to the positive button, each wired to the matching caller listener.
 * Returned dialogs are built but not shown; showDialog is the null-safe way to display them.
 */
package com.lge.mobilemigration.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;
import android.view.View;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.SystemUtils;

/**
 * Stateless static helpers with no fields, so each method works only on its arguments, on
 * resources and on the BNRMediator singleton.
 */
public class DialogBuilder {
    /**
     * Does nothing for null, and skips show() when the dialog is already on screen, so repeated
     * calls from several code paths do not show it a second time.
     */
    public static void showDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Null counts as not showing, so callers can test a dialog reference before it has ever been
     * built.
     */
    public static boolean isShowing(Dialog dialog) {
        if (dialog == null) {
            return false;
        }

        return dialog.isShowing();
    }

    /**
     * Dismisses only a dialog that is currently showing, and ignores null; removeDialog below
     * calls dismiss without the isShowing check.
     */
    public static void removeDialogIfShowing(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Calls dismiss whatever the showing state is; only null is filtered out.
     */
    public static void removeDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        dialog.dismiss();
    }

    /**
     * Builds an indeterminate spinner with no buttons. setCancelable(false) means the back key
     * does not close it, so the code that built it has to dismiss it, for example through
     * removeDialogIfShowing.
     */
    public static ProgressDialog buildDialog(Activity activity,
            String message) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * Same spinner as the two-argument overload, plus one button in the positive slot labelled
     * with stop. The button is added only when listener is non-null; with a null listener the
     * label is ignored and the dialog can only be closed by code.
     */
    public static ProgressDialog buildDialog(Activity activity,
            String message,
            String stop,
            OnClickListener listener) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        if (listener != null)
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, stop, listener);

        return progressDialog;
    }

    /**
     * Returns an uncreated builder so callers can still adjust it before create(). Title and
     * cancelable are always applied; message, view and each button only when their argument is
     * non-null. Each button is keyed on its listener, not its label, so a label with a null
     * listener produces no button.
     */
    public static Builder buildDialog(
            Activity activity, String title, String message,
            String negative, String positive,
            OnClickListener negListener, OnClickListener posListener,
            View view, boolean cancelable) {
        Builder builder = new Builder(activity);
        builder.setTitle(title);
        builder.setCancelable(cancelable);
        // A null message leaves the body without text, so a supplied view fills the dialog on its
        // own.
        if (message != null)
            builder.setMessage(message);
        if (negListener != null)
            builder.setNegativeButton(negative, negListener);
        if (posListener != null)
            builder.setPositiveButton(positive, posListener);
        if (view != null)
            builder.setView(view);

        return builder;
    }

    /**
     * Builds a Note dialog around a caller-supplied layout; type is not read here. The message
     * stays null, so buildDialog sets no text and the layout is the body. The dialog is cancelable
     * and its right label reads OK.
     */
    public static AlertDialog createAlertDialog(DIALOG_TYPE type,
            Activity activity, OnClickListener leftClickListener,
            OnClickListener rightClickListener, View layout) {
        String title = activity.getString(R.string.sp_Note_NORMAL);
        String message = null;
        String leftButton = "";
        String rightButton = activity.getString(R.string.btn_ok);

        Builder builder = buildDialog(activity, title, message, leftButton,
                rightButton, leftClickListener, rightClickListener, layout,
                true);
        return builder.create();
    }

    /**
     * Maps type to strings and returns either a ProgressDialog or a plain AlertDialog. Every
     * string starts empty and cancelable starts false, so each case sets only what differs. A type
     * with no case yields a dialog whose title and message are empty strings, and a null type
     * throws NullPointerException at the switch, as any switch on a null enum does.
     */
    public static AlertDialog createAlertDialog(DIALOG_TYPE type,
            Activity activity, OnClickListener leftClickListener,
            OnClickListener rightClickListener) {
        String title = "";
        // An empty string rather than null, so the Builder path always calls setMessage, even for
        // a type that sets no message.
        String message = "";
        String leftButton = "";
        String rightButton = "";
        boolean cancelable = false;
        // Set only by the two progress cases; at the end it decides which builder receives the
        // strings.
        boolean isProgressDialog = false;
        switch (type) {
        case WIFI_CONNECTING_PROGRESS:
            isProgressDialog = true;
            message = activity.getString(R.string.sp_connecting_NORMAL);
            cancelable = true;
            break;
        case WIFI_ERROR_DISCONNECT:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_disconnected_from_receiver_dialog_msg);
            leftButton = activity.getString(R.string.sp_start_again_dialog_btn);
            rightButton = activity.getString(R.string.sp_reconnect_dialog_btn);
            break;
        // Progress variant with a Cancel label; because rightButton is non-empty, the end of the
        // method sends it to the stop-button overload wired to rightClickListener.
        case WIFI_ERROR_RECONNECTING_PROGRESS:
            isProgressDialog = true;
            message = activity.getString(R.string.sp_connecting_NORMAL);
            rightButton = activity.getString(R.string.sp_btn_cancel_NORMAL);
            break;
        case WIFI_ERROR_DISCONNECTED_DURING_BACKUP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            // Two resource strings joined directly, with no separator.
            message = activity.getString(R.string.sp_disconnected_from_receiver_cannot_continue_dialog_msg) +
                    activity.getString(R.string.sp_try_again_dialog_msg);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case WIFI_ERROR_DISCONNECTED_DURING_TRANSFER:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_send_all_data);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            // In multi-transfer mode the yes/no choice becomes a single OK. OK moves to the left
            // label, so it becomes the negative button handled by leftClickListener, and
            // rightButton is emptied. The same swap recurs in several later transfer cases.
            if(BNRMediator.getInstance().isMultiTransfer() == true) {
                message = activity.getString(R.string.popup_desc_wifi_disconnected_no_keep_data);
                leftButton = activity.getString(R.string.btn_ok);
                rightButton = "";
            }
            break;
        case WIFI_ERROR_WIFI_OFF_DURING_BACKUP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_copy_data_disconnected_from_wifi);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case WIFI_ERROR_WIFI_OFF_DURING_TRANSFER:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_canot_send_all_data_disconnected_from_wifi);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            if(BNRMediator.getInstance().isMultiTransfer() == true) {
                message = activity.getString(R.string.sp_canot_send_all_data_disconnected_from_wifi_no_keep_data);
                leftButton = activity.getString(R.string.btn_ok);
                rightButton = "";
            }
            break;
        case WIFI_ERROR_LOW_BATTERY_FROM_RECEIVER:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_send_data);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            if(BNRMediator.getInstance().isMultiTransfer() == true) {
                message = activity.getString(R.string.popup_desc_battery_low_no_keep_data);
                leftButton = activity.getString(R.string.btn_ok);
                rightButton = "";
            }
            break;
        case WIFI_ERROR_LOW_BATTERY_DURING_BACKUP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_copy_data_battery_low_20);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case WIFI_ERROR_LOW_BATTERY_DURING_TRANSFER:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_copy_data_battery_low_20_keep_zipped_data);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            // Here OTG copy mode also switches to the single-OK form, not just multi-transfer.
            if(BNRMediator.getInstance().isMultiTransfer() == true ||
                    BNRMediator.getInstance().isOTGCopyMode() == true) {
                message = activity.getString(R.string.popup_desc_battery_low_20_oldDevice_no_keep_data);
                leftButton = activity.getString(R.string.btn_ok);
                rightButton = "";
            }
            break;
        case OTG_CONNECTION_ERROR:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.popup_iphone_sender_canceled);
            rightButton = activity.getString(R.string.button_yes);
            break;
        case WIFI_ERROR_NO_STORAGE_FROM_RECEIVER:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_sned_all_data_sd_card_removed_keep_zipped_data);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            if(BNRMediator.getInstance().isMultiTransfer() == true) {
                message = activity.getString(R.string.popup_desc_removeSD_receiver_no_keep_data);
                leftButton = activity.getString(R.string.btn_ok);
                rightButton = "";
            }
            break;
        case WIFI_ERROR_USER_CANCEL_FROM_RECEIVER_DURING_BACKUP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_copy_all_data_canceled);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case WIFI_ERROR_USER_CANCEL_FROM_RECEIVER_DURING_TRANSFER:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_send_all_data_keep_zipped_data);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            // Multi-transfer reuses the canceled message from the backup variant above.
            if(BNRMediator.getInstance().isMultiTransfer() == true) {
                message = activity.getString(R.string.sp_cannot_copy_all_data_canceled);
                leftButton = activity.getString(R.string.btn_ok);
                rightButton = "";
            }
            break;
        // Unlike the neighbouring receiver-side transfer errors, this case keeps yes/no whatever
        // the multi-transfer state.
        case WIFI_ERROR_STORAGE_FULL_FROM_RECEIVER:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_not_enough_space_keep_zipped_data);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            break;
        case WIFI_NOT_ACCEPT_FROM_SERVER:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_connot_copy_data_tap_ok);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        // The run-app and launch-app cases produce identical dialogs, as do run-backup and
        // run-copy below.
        case ERROR_LOW_BATTERY_TO_RUN_APP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.backup_low_battery_info_20);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_LOW_BATTERY_TO_LAUNCH_APP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.backup_low_battery_info_20);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_LOW_BATTERY_TO_RUN_BACKUP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.backingup_low_battery_info_20);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_LOW_BATTERY_TO_RUN_COPY:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.backingup_low_battery_info_20);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_STORAGE_FULL_ON_BACKUP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            // The message resource takes a format argument, filled here with the SD-card location
            // string.
            message = activity.getString(R.string.sp_mobile_migration_not_enough, activity.getString(R.string.location_sd_card));
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_NO_STORAGE_ON_BACKUP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_Dialog_no_sdcard);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_NO_STORAGE_ON_COPY:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_cannot_sned_all_data_sd_card_removed);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_STORAGE_FULL_ON_COPY:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_not_enough_space);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        // Same content as ERROR_STORAGE_FULL_ON_COPY.
        case ERROR_STORAGE_FULL_ON_COPY_ON_CATEGORY:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_not_enough_space);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_ABNORMAL_APP_CLOSE_ON_COPY:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_abnormally_app_close_on_copy);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ERROR_ABNORMAL_APP_CLOSE_ON_BACKUP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_abnormally_app_close_on_backup);
            rightButton = activity.getString(R.string.btn_ok);
            break;

        case ERROR_NOT_SUPPORT_APP:
            title = activity.getString(R.string.sp_Note_NORMAL);
            // Tablet and default wording differ, and both are formatted with the app-name string
            // as their argument.
            if(SystemUtils.isTablet() == true) {
                message = activity.getString(R.string.sp_mobile_migration_not_supported_PrDtablet,
                        activity.getString(R.string.app_name_LG_Switch));
            } else {
                message = activity.getString(R.string.sp_mobile_migration_not_supported_PrDdefault,
                        activity.getString(R.string.app_name_LG_Switch));
            }
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case GO_BACK_TO_CATAGORY_LIST:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_screen_move_info);
            leftButton = activity.getString(R.string.sp_btn_cancel_NORMAL);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case SAVE_BACKUP_FILE:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.dialog_backup_save_confirm_noti_JB);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            break;
        // One of only two non-progress cases marked cancelable, the other being WIFI_BACKUP_FAIL.
        case USER_CANCEL_ON_CONNECTING:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.popup_device_disconnect);
            leftButton = activity.getString(R.string.sp_btn_cancel_NORMAL);
            rightButton = activity.getString(R.string.btn_disconnect);
            cancelable = true;
            break;
        case USER_CANCEL_ON_COPY:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_user_canceled_from_sender_dialog_msg);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            break;
        case USER_CANCEL_ON_BACKUP:
            // The title uses the Cancel string here instead of Note.
            title = activity.getString(R.string.sp_btn_cancel_NORMAL);
            message = activity.getString(R.string.sp_Des_Cancel_KK);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            break;
        case WIFI_BACKUP_FAIL_PARTIALLY:
            title = activity.getString(R.string.sp_Note_NORMAL);
            // The two parts are separated by a blank line, and the text ends with a newline.
            message = activity.getString(R.string.sp_backup_failed_partially_dialog_msg01) + "\n\n" +
                    activity.getString(R.string.sp_skipping) + "\n";
            leftButton = activity.getString(R.string.sp_btn_cancel_NORMAL);
            rightButton = activity.getString(R.string.sp_btn_copy_NORMAL);
            break;
        case WIFI_BACKUP_FAIL:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_backup_failed_dialog_msg);
            leftButton = activity.getString(R.string.done);
            rightButton = activity.getString(R.string.sp_Dialog_Retry_NORMAL);
            // Cancelable, so the back key can close this Done/Retry choice without either button
            // listener running.
            cancelable = true;
            break;
        case WIFI_BACKUP_FAIL_NO_DATA:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_backup_failed_no_data_dialog_msg);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case WIFI_ERROR_CONNECT_FAIL:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_no_target_device_dialog_msg01) + "\n\n" +
                    activity.getString(R.string.sp_no_target_device_dialog_msg02);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case ADD_GOOGLE_ACCOUNT:
            title = activity.getString(R.string.google_account);
            message = activity.getString(R.string.sp_add_google_account_to_restore);
            leftButton = activity.getString(R.string.account_new_btn_skip);
            rightButton = activity.getString(R.string.popup_btn_add_account);
            break;
        case UPDATE_AVAILABLE:
            title = activity.getString(R.string.alert_title_update);
            message = activity.getString(R.string.sp_mobile_migration_updatepopup_PrDdefault);
            leftButton = activity.getString(R.string.sp_btn_cancel_NORMAL);
            rightButton = activity.getString(R.string.sp_updated_NORMAL);
            break;
        case CONNECT_AVAILABLE_TAP_ALLOW_CONNECTION:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_let_new_phone_to_confirm_to_connect);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case NOT_SUPPORT_NFC:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.not_available_nfc_function);
            // The default wording is set first and overwritten on tablets.
            if(SystemUtils.isTablet() == true) {
                message = activity.getString(R.string.not_available_nfc_function_tablet);
            }
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case WIFI_ALREADY_FILE_EXIST:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_some_data_already_copied);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            break;
        case WIFI_MEDIA_ESTIMATED_TIME:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.sp_mediadata_estimated_time_dialog_msg);
            leftButton = activity.getString(R.string.no);
            rightButton = activity.getString(R.string.button_yes);
            break;
        case LOCATION_SETTING:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.go_to_location_setting);
            leftButton = activity.getString(R.string.sp_btn_cancel_NORMAL);
            rightButton = activity.getString(R.string.group_settings);
            break;
        // The left button offers the internal location as the alternative to OK.
        case NO_SDCARD:
            title = activity.getString(R.string.sp_Note_NORMAL);
            message = activity.getString(R.string.popup_desc_SDcard_unmount);
            leftButton = activity.getString(R.string.location_internal);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case STORAGE_FULL_ON_RECEIVER:
            title = activity.getString(R.string.sp_statusbar_fail_reason_storage_full);
            message = activity.getString(R.string.popup_desc_not_enough_space);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        // Both directions share title and buttons through fall-through; only the type test below
        // picks which of two messages is used.
        case SEND_SDCARD_TO_INTERNAL:
        case SEND_INTERNAL_TO_SDCARD:
            title = activity.getString(R.string.popup_title_media_data);
            if(type == DIALOG_TYPE.SEND_INTERNAL_TO_SDCARD) {
                message = activity.getString(R.string.popup_desc_not_enough_space_internal_receiver_send_SD);
            } else {
                message = activity.getString(R.string.popup_desc_not_enough_space_SD_receiver_send_internal);
            }
            leftButton = activity.getString(R.string.sp_btn_cancel_NORMAL);
            rightButton = activity.getString(R.string.btn_ok);
            break;
        case KAKAO_BACKUP_GUIDE:
            title = activity.getString(R.string.popup_title_kakao_backup_guide);
            message = activity.getString(R.string.popup_desc_kakao_backup_guide);
            leftButton = activity.getString(R.string.sp_update_later_NORMAL);
            rightButton = activity.getString(R.string.sp_update_go_NORMAL);
            break;
        }
        // Only the two progress cases arrive here with the flag set, and this path passes only
        // message, right label and rightClickListener. TextUtils.isEmpty is true for null or zero
        // length. WIFI_CONNECTING_PROGRESS leaves rightButton empty and gets the buttonless,
        // non-cancelable spinner. WIFI_ERROR_RECONNECTING_PROGRESS gets its Cancel label as the
        // stop button.
        if (isProgressDialog) {
            if(TextUtils.isEmpty(rightButton)) {
                return buildDialog(activity, message);
            } else {
                // ProgressDialog extends AlertDialog, so either progress result fits the declared
                // return type.
                return buildDialog(activity, message, rightButton, rightClickListener);
            }
        }

        // Non-progress path with no custom view and the per-case cancelable flag. Example:
        // WIFI_ERROR_DISCONNECTED_DURING_TRANSFER with multi-transfer on gives the Note title, the
        // no-keep-data message and a negative OK button tied to leftClickListener.
        Builder builder = buildDialog(activity, title, message, leftButton,
                rightButton, leftClickListener, rightClickListener, null,
                cancelable);
        // create() builds the dialog without showing it.
        return builder.create();
    }
}
