/*
 * Drives the status-bar notifications for a backup or copy job: an ongoing progress entry under id
 * 11 and a final result entry under id 22. init() resets state, stores the start time in the
 * "service" preferences and posts the progress entry. update() then moves its bar in 5% steps, and
 * complete() or fail() replace it with a result entry whose title, text, icon and tap target
 * depend on the error code, the success and fail counts, the step and state values and the
 * SERVICE_MODE in the "ui" preferences. mCurrentNoti records which entry is live, so progress
 * calls after the result is shown are ignored. setCompleteServiceStatus must run before the result
 * is built, because that is when its JSON is copied into the result intent.
 */
package com.lge.mobilemigration.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.interfaces.ServiceStatus;
import com.lge.mobilemigration.ui.MainActivity;
import com.lge.mobilemigration.ui.ProgressViewActivity;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.ResultItemVO;
import com.lge.mobilemigration.utils.StorageType;

import java.util.Map;

import org.json.JSONException;

/**
 * Suppresses deprecation warnings such as the channel-less Notification.Builder constructor used
 * below API 26.
 */
@SuppressWarnings("deprecation")
public class NotiManager implements INotiManager {

    /**
     * Step values are compared with mProgressStep; a two-step job has a backup phase followed by a
     * send phase.
     */
    public static final int NOTI_PROGRESS_ONE_STEP = 1;
    public static final int NOTI_PROGRESS_TWO_STEP = 2;

    /**
     * State values are compared with mProgressState; they share the numbers 1 and 2 with the step
     * constants, so they are told apart only by the field they are compared with.
     */
    public static final int NOTI_PROGRESS_BACKUP = 1;
    public static final int NOTI_PROGRESS_SEND = 2;

    public static final int NOTI_FOREGROUND_ID = 3;
    /**
     * Id of the ongoing progress entry; it is also the value of mCurrentNoti while progress
     * updates are accepted.
     */
    public static final int NOTI_ING_ID = 11;
    /**
     * Id of the result entry; once mCurrentNoti holds it, update() returns early.
     */
    public static final int NOTI_END_ID = 22;

    private static final int NUM_100 = 100;

    /**
     * Kept from init() so update() and complete() only change the progress fields; it is null
     * until init(), but update() and complete() check mCurrentNoti first and return before
     * touching it.
     */
    private Notification.Builder mBuilder;
    private Context mContext;
    /**
     * Starts as the caller's intent; completeResultView() and onBootResultView() replace it with a
     * new Intent.
     */
    private Intent mIntent;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private int mProgress = 0;

    private int mSuccessCount = 0;
    private int mFailCount = 0;
    private int mErrorCode = 0;
    /**
     * Start time shown on the result entry; init() sets it and also saves it as notiSystemTime.
     */
    private long mWhen = 0;
    /**
     * Status JSON carried to the result screen in the SERVICE_STATUS_JSON extra; it stays empty if
     * setCompleteServiceStatus was not called or failed.
     */
    private String mResultStr = "";
    private SharedPreferences mServiceSharedPrefs = null;
    private SharedPreferences mUISharedPrefs = null;

    private int mProgressStep = 0;
    private int mProgressState = 0;

    /**
     * 0 when no entry is live, NOTI_ING_ID while progress is shown, NOTI_END_ID after the result
     * is posted.
     */
    private int mCurrentNoti;

    /**
     * Upper bound for the progress bar; init() sets it to 100 and update() clamps to it.
     */
    private int mProgressMax = 0;

    /**
     * Channel id used on API 26 and above; it is also passed as the channel id to create.
     */
    public static final String NOTIFICATION_CHANNEL_BNR_SENDER = "NOTIFICATION_CHANNEL_BNR_SENDER";

    /**
     * NotiManager Constructor
     *
     * @param context
     *            context
     * @param intent
     *            intent used to open the progress screen
     */
    public NotiManager(Context context, Intent intent) {
        // Only stores handles here; nothing is posted until init() or onBootResultView().
        mContext = context;
        mIntent = intent;
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Mode 0 is Context.MODE_PRIVATE; "service" holds notiSystemTime and "ui" holds
        // SERVICE_MODE and the backup storage type.
        mServiceSharedPrefs = mContext.getSharedPreferences(
                "service", 0);
        mUISharedPrefs = mContext.getSharedPreferences("ui", 0);
    }

    /**
     * Creates the channel once; later calls find it registered and return, so its settings are
     * fixed by the first call. High importance lets the entry show prominently, while lights,
     * vibration and sound are turned off so frequent progress reposts stay silent.
     */
    public void createNotificationChannelIfNeeded(Context context,
                                                  String notificationChannelId) {
        if (mNotificationManager != null && mNotificationManager.getNotificationChannel(
                notificationChannelId) != null) {
            // channel is already created
            return;
        }

        final String channelName = context.getString(R.string.unit_settings_general);
        final NotificationChannel notificationChannel = new NotificationChannel(
                notificationChannelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Below API 26 channels do not exist, so the plain builder is used; from API 26 the channel is
     * ensured before building.
     */
    public Notification.Builder getNotificationBuilder(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannelIfNeeded(context, NOTIFICATION_CHANNEL_BNR_SENDER);
            return new Notification.Builder(context, NOTIFICATION_CHANNEL_BNR_SENDER);
        } else {
            return new Notification.Builder(context);
        }
    }

    @Override
    public void clear() {
        // Resets per-job values but not mProgressStep or mProgressState, which init() and
        // setProgressState set separately.
        mProgress = 0;
        mSuccessCount = 0;
        mFailCount = 0;
        mErrorCode = 0;
        mWhen = 0;
        mResultStr = "";
        // With 0 here, update() and complete() skip their progress work until init() runs.
        mCurrentNoti = 0;

        // commit() writes synchronously, so a restart right after this reads 0 as notiSystemTime.
        SharedPreferences.Editor serviceSharedPrefsEdit = mServiceSharedPrefs.edit();
        serviceSharedPrefsEdit.putLong("notiSystemTime", 0);
        serviceSharedPrefsEdit.commit();
    }

    @Override
    public void init(int progressStep) {
        // Starts from a clean state so counts and errors from an earlier job do not leak into this
        // one.
        clear();

        mCurrentNoti = NotiManager.NOTI_ING_ID;

        // Tapping the progress entry opens ProgressViewActivity as not complete, with an empty
        // status JSON.
        mIntent.setClass(mContext, ProgressViewActivity.class);
        mIntent.putExtra("complete", false);
        mIntent.putExtra("FROM", "NOTI");
        mIntent.putExtra("SERVICE_STATUS_JSON", "");
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT: a later matching PendingIntent built here
        // refreshes the extras of the existing one instead of creating a second.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        String tickerText = mContext
                .getString(R.string.sp_statusbar_title_backing_up);

        // mProgressState is read before being reset, so setProgressState should be called before
        // init() for the send title to appear.
        if (NOTI_PROGRESS_SEND == mProgressState) {
            tickerText = mContext
                    .getString(R.string.sp_progress_view_copying_data);
        }

        // Saved so onBootResultView() can date its entry with this job's start time after a
        // restart.
        mWhen = System.currentTimeMillis();
        SharedPreferences.Editor serviceSharedPrefsEdit = mServiceSharedPrefs.edit();
        serviceSharedPrefsEdit.putLong("notiSystemTime", mWhen);
        serviceSharedPrefsEdit.commit();

        mProgressMax = NUM_100;
        mProgressStep = progressStep;
        mBuilder = getNotificationBuilder(mContext);

        mBuilder.setSmallIcon(R.drawable.stat_notify_backup);

        mBuilder.setTicker(tickerText);
        mBuilder.setContentTitle(tickerText);

        // In OTG copy mode the entry shows only a title, with no percentage or bar.
        if ( !BNRMediator.getInstance().isOTGCopyMode() ) {
            // Always 0%
            mBuilder.setContentText(FileUtils
                    .decimalNumberLocalization(FileUtils.percentAlignment(0)));
            mBuilder.setProgress(NUM_100, mProgress, false);
        }

        mBuilder.setContentIntent(contentIntent);

        mNotification = new Notification();
        mNotification = mBuilder.build();
        // Ongoing keeps the user from swiping the progress entry away while the job runs.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Clears entries left from a previous job, such as an old result, before the new progress
        // entry is posted.
        mNotificationManager.cancelAll();
        MMLog.d("NotiManager.init  NotificationManager.notify(ING)");
        mNotificationManager.notify(NOTI_ING_ID, mNotification);
    }

    /**
     * Posts an unsuccessful-backup result that opens MainActivity with onBoot=true. It does not
     * change mCurrentNoti, so later update() calls still follow the earlier state.
     */
    @Override
    public void onBootResultView() {
        MMLog.d("NotiManager.onBootResultView ");
        mIntent = new Intent();
        mIntent.setClass(mContext, MainActivity.class);
        mIntent.putExtra("complete", false);
        mIntent.putExtra("onBoot", true);
        mIntent.putExtra("FROM", "NOTI");
        mIntent.putExtra("SERVICE_STATUS_JSON", "");
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Reads the saved start time, using now only when the key is missing; after clear() the
        // stored 0 is returned, so the entry gets a time of 0.
        mWhen = mServiceSharedPrefs.getLong("notiSystemTime",
                System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Notification.Builder builder = getNotificationBuilder(mContext);
        builder.setAutoCancel(true);
        builder.setWhen(mWhen);

        builder.setSmallIcon(R.drawable.stat_sys_backup_complete);

        String value = mContext.getString(R.string.sp_backup_unsuccessful);

        builder.setContentTitle(value);

        builder.setTicker(value);

        builder.setContentIntent(contentIntent);

        mNotification = builder.build();

        // Ongoing blocks swiping, while auto-cancel still removes the entry when it is tapped.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        MMLog.d("NotiManager.onBootResultView  NotificationManager.notify(END)");
        mNotificationManager.notify(NOTI_END_ID, mNotification);
    }

    private void checkActivieNotification() {
        MMLog.d("NotiManager.checkActivieNotification  ######################################## ");
        StatusBarNotification[] sbNoties = mNotificationManager
                .getActiveNotifications();

        for (int i = 0; i < sbNoties.length; i++) {

            StatusBarNotification noti = sbNoties[i];
            if (noti != null) {
                MMLog.d("NotiManager.checkActivieNotification     noti.getGroupKey(): "
                        + noti.getGroupKey());
                MMLog.d("NotiManager.checkActivieNotification     noti.getId(): "
                        + noti.getId());
                MMLog.d("NotiManager.checkActivieNotification     noti.getNotification(): "
                        + noti.getNotification());
                MMLog.d("NotiManager.checkActivieNotification     noti.isClearable(): "
                        + noti.isClearable());
                MMLog.d("NotiManager.checkActivieNotification     noti.isOngoing(): "
                        + noti.isOngoing());
            }
        }
        MMLog.d("NotiManager.checkActivieNotification  ########################################");
    }

    /**
     * Rounds progress down to a multiple of 5 and reposts only when that value changes, e.g. 37
     * becomes 35; a later 38 also gives 35 and is skipped. Java division truncates toward zero, so
     * -3 becomes 0.
     */
    @Override
    public void update(int progress) {
        MMLog.d("NotiManager.update()     progress: " + progress);
        if(mCurrentNoti != NOTI_ING_ID){
            MMLog.e("CurrentNoti : " + mCurrentNoti + "   return");
            return;
        }

        int tempProgress = (progress / 5) * 5;

        if (mProgress == tempProgress) {
            MMLog.d("NotiManager.update      mProgress is the same with previous one. Progress : " + mProgress);
            return;
        }

        //Normalize progress as multiple of 5 to reduce times of the refresh.
        mProgress = tempProgress;

        // For 107 the rounded 105 is clamped to 100 and stored without a repost; a following 100
        // then equals mProgress and is skipped as well.
        if(mProgress > mProgressMax){
            mProgress = mProgressMax;
            return;
        }

        // In a two-step job the title follows the phase: zipping while in the backup state,
        // sending in any other state.
        if(NOTI_PROGRESS_TWO_STEP == mProgressStep){
            if(NOTI_PROGRESS_BACKUP ==  mProgressState){
                mBuilder.setContentTitle(mContext
                        .getString(R.string.backup_zipping_data));
            }else{
                mBuilder.setContentTitle(mContext
                        .getString(R.string.backup_sending_data));
            }
        }

        mBuilder.setProgress(mProgressMax, mProgress, false);

        mBuilder.setContentText(FileUtils
                .decimalNumberLocalization(FileUtils
                    .percentAlignment(mProgress)));
        // build() produces a new Notification, so the ongoing flag has to be set again on each
        // repost.
        mNotification = mBuilder.build();

        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        MMLog.d("NotiManager.update  progress: "+ mProgress + "   NotificationManager.notify(ING) ");
        mNotificationManager.notify(NOTI_ING_ID, mNotification);
    }

    @Override
    public void complete() {
        // Fills the bar to 100% if update() has not reached it and the progress entry is still
        // live.
        if(mProgress != mProgressMax && mCurrentNoti == NOTI_ING_ID){

            mBuilder.setProgress(mProgressMax, mProgressMax, false);

            mBuilder.setContentText(FileUtils
                    .decimalNumberLocalization(FileUtils
                            .percentAlignment(mProgressMax)));

            mNotification = mBuilder.build();
            MMLog.d("NotiManager.complete()  NotificationManager.notify(ING)");
            mNotificationManager.notify(NOTI_ING_ID, mNotification);
        }


        // One-step jobs always show the result. In a two-step job the backup phase ends with a
        // result only on error, because the send phase follows; any other state always shows the
        // result.
        if(NOTI_PROGRESS_ONE_STEP == mProgressStep) {
            completeResultView();
        } else {
            if(NOTI_PROGRESS_BACKUP  == mProgressState){
                if(mErrorCode != 0){
                    completeResultView();
                }
            }else{
                completeResultView();
            }
        }
    }

    private String getErrorMessage(int errorCode){

        // Restore wording applies only when SERVICE_MODE equals "MODE_COPY"; a missing key gives
        // null and counts as backup.
        boolean isRestore = "MODE_COPY".equals(mUISharedPrefs.getString(
                "SERVICE_MODE", null)) ? true : false;

        if(ErrorCode.UNKNOWN.value() == errorCode){
            return mContext.getString(R.string.fail_reason_unknown);

        }else if(ErrorCode.MEMORY_FULL.value() == errorCode){
            if(isRestore){
                return mContext.getString(R.string.sp_statusbar_fail_reason_storage_full);
            }else{
                return mContext.getString(R.string.sp_Failed_MemmoryFull_SHORT);
            }
        }else if(ErrorCode.NO_SDCARD.value() == errorCode){
            if(isRestore){
                return mContext.getString(R.string.sp_statusbar_fail_reason_sdcard_ejected);
            }else{
                return mContext.getString(R.string.sp_Failed_NO_SDCard_SHORT);
            }
        }else if(ErrorCode.NO_OTG.value() == errorCode){
            return mContext.getString(R.string.sp_mobile_migration_no_otg);
        }else if(ErrorCode.USER_CANCEL.value() == errorCode){
            // A user cancel has no reason text; completeResultView also returns before posting
            // anything for that code.
            return "";
        }else if(ErrorCode.NO_DATA.value() == errorCode){
            if(isRestore){
                return mContext.getString(R.string.sp_statusbar_fail_reason_no_data_to_copy);
            }else{
                return mContext.getString(R.string.no_data);
            }
        }else if(ErrorCode.LOW_BATTERY.value() == errorCode){
            if(isRestore){
                return mContext.getString(R.string.sp_statusbar_fail_reason_battery_low);
            }else{
                return mContext.getString(R.string.sp_low_battery_NORMAL);
            }
        }else if(ErrorCode.WIFI_DISABLED.value() == errorCode){
            return mContext.getString(R.string.sp_statusbar_fail_reason_wifi_turned_off);
        }else if(ErrorCode.WIFI_NETWORK_EXCEPTION.value() == errorCode){
            return mContext.getString(R.string.sp_statusbar_fail_reason_disconnected_from_new_device);
        }else if(ErrorCode.MEMORY_FULL_ON_NEW_DEVICE.value() == errorCode){
            return mContext.getString(R.string.sp_statusbar_fail_reason_storage_full_on_new_device);
        }else if(ErrorCode.NO_SDCARD_ON_NEW_DEVICE.value() == errorCode){
            return mContext.getString(R.string.sp_statusbar_fail_reason_sdcard_ejected_on_new_device);
        }else if(ErrorCode.USER_CANCEL_ON_NEW_DEVICE.value() == errorCode){
            return mContext.getString(R.string.sp_statusbar_fail_reason_canceled_on_new_device);
        }else if(ErrorCode.LOW_BATTERY_ON_NEW_DEVICE.value() == errorCode){
            return mContext.getString(R.string.sp_statusbar_fail_reason_battery_on_new_Device_too_low);
        }

        // Codes not listed above give an empty reason.
        return "";
    }

    private void completeResultView(){
        MMLog.d("NotiManager.completeResultView ");

        boolean isRestore = "MODE_COPY".equals(mUISharedPrefs.getString(
                "SERVICE_MODE", null)) ? true : false;

        // Set before the cancel branch, so even a user cancel stops further update() calls.
        mCurrentNoti = NOTI_END_ID;

        // A new intent marked complete=true carries the status JSON captured by
        // setCompleteServiceStatus.
        mIntent = new Intent();
        mIntent.putExtra("complete", true);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mIntent.putExtra("FROM", "NOTI");
        mIntent.putExtra("SERVICE_STATUS_JSON", mResultStr);

        // A user cancel removes every entry and posts no result.
        if (mErrorCode == ErrorCode.USER_CANCEL.value()) {
            if (mNotificationManager != null) {
                MMLog.d("NotiManager.completeResultView   USER_CANCEL   NotificationManager.cancelAll()");
                mNotificationManager.cancelAll();
            }
            return;
        } else {
            String value = "";
            // Defaults that the branches below overwrite; the empty strings remain only where a
            // branch does not set them.
            int iconId = R.drawable.stat_sys_backup_complete;
            String statusText = "";
            // Any recorded error takes precedence over the counts; the reason text comes from
            // getErrorMessage.
            if (mErrorCode != 0) {

                if(isRestore){
                    value = mContext.getString(R.string.sp_statusbar_title_copy_data_unsuccessful);
                }else{
                    value = mContext.getString(R.string.sp_backup_unsuccessful);
                }

                statusText = getErrorMessage(mErrorCode);
                mIntent.setClass(mContext, ProgressViewActivity.class);

                iconId = R.drawable.stat_sys_backup_failed;

            } else {

                // A successful two-step job that ended in the send phase reports a completed copy,
                // regardless of the counts.
                if(NOTI_PROGRESS_TWO_STEP == mProgressStep && NOTI_PROGRESS_SEND == mProgressState){
                    value = mContext.getString(R.string.sp_statusbar_title_copy_data_successful);
                    statusText = mContext
                            .getString(R.string.sp_progress_view_copied_complete);
                    mIntent.setClass(mContext, ProgressViewActivity.class);
                }else{
                    // Without an error, the counts choose the wording: all succeeded, partly
                    // failed, all failed, or neither counted, which is shown as an unknown
                    // failure.
                    if (mSuccessCount > 0 && mFailCount == 0) {
                        value = mContext.getString(R.string.sp_backup_complete);
                        statusText = mContext.getString(
                                R.string.sp_statusbar_result_successed,
                                mSuccessCount);
                        // The stored storage type picks the restore-guide action, defaulting to 0
                        // when absent; any value below the SD card value maps to the OTG action,
                        // and values not otherwise matched map to internal.
                        int storageType = mUISharedPrefs.getInt(
                                "working_backup_path_storagetype", 0);
                        if (storageType == StorageType.SD_CARD.value()) {
                            mIntent.setAction("com.lge.mobilemigration..action.RESTOREGUIDE_SDCARD");
                        } else if (storageType == StorageType.INTERNAL_STORAGE
                                .value()) {
                            mIntent.setAction("com.lge.mobilemigration.action.RESTOREGUIDE_INTERNAL");
                        } else if (storageType < StorageType.SD_CARD.value()) {
                            mIntent.setAction("com.lge.mobilemigration.action.RESTOREGUIDE_OTG ");
                        } else {
                            mIntent.setAction("com.lge.mobilemigration.action.RESTOREGUIDE_INTERNAL");
                        }
                        mIntent.setClass(mContext, ProgressViewActivity.class);

                    } else if (mSuccessCount > 0 && mFailCount > 0) {

                        if(isRestore){
                            value = mContext.getString(R.string.sp_statusbar_title_copy_data_unsuccessful);
                            statusText = mContext.getString(R.string.sp_statusbar_fail_reason_cannot_copy_some_data);
                        }else{
                            value = mContext.getString(R.string.sp_backup_unsuccessful);
                            statusText = mContext.getString(
                                    R.string.sp_statusbar_result_partially_failed,
                                    mSuccessCount, mFailCount);
                        }

                        mIntent.setClass(mContext, ProgressViewActivity.class);
                    } else if (mSuccessCount == 0 && mFailCount > 0) {

                        if(isRestore){
                            value = mContext.getString(R.string.sp_statusbar_title_copy_data_unsuccessful);
                            statusText = mContext.getString(R.string.sp_statusbar_fail_reason_data_not_copied);
                        }else{
                            value = mContext.getString(R.string.sp_backup_unsuccessful);
                            statusText = mContext.getString(
                                    R.string.sp_statusbar_result_all_failed, mFailCount);
                        }

                        mIntent.setClass(mContext, ProgressViewActivity.class);
                    } else {
                        value = mContext.getString(
                                R.string.sp_backup_unsuccessful);
                        statusText = mContext.getString(R.string.fail_reason_unknown);
                        mIntent.setClass(mContext, ProgressViewActivity.class);
                    }
                    // The failure icon is used only when neither count was reported; partial or
                    // full failures with counts keep the complete icon.
                    if (mSuccessCount == 0 && mFailCount == 0) {
                        iconId = R.drawable.stat_sys_backup_failed;
                    } else {
                        iconId = R.drawable.stat_sys_backup_complete;
                    }
                }
            }

            Notification.Builder builder = getNotificationBuilder(mContext);
            builder.setAutoCancel(true);
            builder.setWhen(mWhen);

            builder.setSmallIcon(iconId);

            builder.setContentTitle(value);

            // The reason text is passed through decimalNumberLocalization, as the percentage text
            // is elsewhere.
            builder.setContentText(FileUtils
                    .decimalNumberLocalization(statusText));

            // Request code 0 again, so this PendingIntent may replace the one used by the progress
            // entry.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            builder.setContentIntent(contentIntent);
            builder.setTicker(value);

            mNotification = builder.build();

            // Ongoing blocks swiping, and auto-cancel removes the result entry when it is tapped.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The progress entry is cleared before the result is posted under its own id.
            mNotificationManager.cancelAll();
            MMLog.d("NotiManager.completeResultView()    NotificationManager.cancel(ING)");
            mNotificationManager.cancel(NOTI_ING_ID);

            MMLog.d("NotiManager.completeResultView()    NotificationManager.notify(END)");
            mNotificationManager.notify(NotiManager.NOTI_END_ID, mNotification);
        }
    }

    /**
     * Removes every entry and resets mCurrentNoti, so update() and complete() do nothing until the
     * next init().
     */
    @Override
    public void cancel() {
        if (mNotificationManager != null) {
            MMLog.d("NotiManager.cancel     --  cancelAll()");
            mNotificationManager.cancelAll();
            mCurrentNoti = 0;
        }
    }

    /**
     * Removes one entry but leaves mCurrentNoti alone; cancelling NOTI_ING_ID this way lets the
     * next update() repost it.
     */
    @Override
    public void cancel(int val) {
        if (mNotificationManager != null) {
            MMLog.d("NotiManager.cancel   -  cancel("+val+")");
            mNotificationManager.cancel(val);
        }
    }

    /**
     * Stores the code directly, skipping setErrorCode's rule that the first error is kept, and
     * shows the result at once whatever the step or state.
     */
    public void fail(int errorCode){
        mErrorCode = errorCode;
        completeResultView();
    }

    /**
     * Counts only take effect when completeResultView next runs; nothing is reposted here.
     */
    @Override
    public void updateCompleteCount(int success, int fail) {
        mSuccessCount = success;
        mFailCount = fail;
    }

    /**
     * Marks the status complete, records a failure when mErrorCode is set, and saves the JSON for
     * the result intent. Because it reads mErrorCode, it should run after the error is set and
     * before complete() or fail().
     */
    @Override
    public void setCompleteServiceStatus(ServiceStatus serviceStatus, Map<Integer, ResultItemVO> resultItemVosMap) {
        MMLog.d("NotiManager.setCompleteServiceStatus   ErrorCode: " + mErrorCode);
        if(serviceStatus == null){
            MMLog.e("[setCompleteServiceStatus]serviceStatus is null!");
            return;
        }
        try {
            // The job map is written into the status before its JSON is produced, so it appears in
            // mResultStr.
            serviceStatus.setJobStatus(resultItemVosMap);
            MMLog.d("NotiManager.setCompleteServiceStatus   setComplete(T) ");
            serviceStatus.setComplete(true);
            if (mErrorCode != 0) {
                serviceStatus
                        .setTotalStatus(3);
                MMLog.d("NotiManager.setCompleteServiceStatus    setTotalStatus(STATUS_FAIL) ");
                serviceStatus.setFailCode(mErrorCode);
            }

            mResultStr = serviceStatus.getJsonData().toString();
            MMLog.d("mResultStr=" + mResultStr);

        } catch (JSONException e) {
            // On a JSON error the result intent carries an empty string, even though the status
            // object was already marked complete.
            mResultStr = "";
            e.printStackTrace();
        }

    }

    @Override
    public Notification getNotification() {
        // Returns the last built notification; it is null before init() or onBootResultView() has
        // run.
        return mNotification;
    }

    @Override
    public void setErrorCode(int errorCode){
        MMLog.d("[NotiManager]setErrorCode = " + errorCode);
        // Once an error is recorded, later errors do not replace it; only the NO_ERROR value
        // resets it. For example, codes A then B leave A recorded.
        if(ErrorCode.NO_ERROR.value() == errorCode){
            mErrorCode = errorCode;
        }else{
            if(ErrorCode.NO_ERROR.value() == mErrorCode){
                mErrorCode = errorCode;
            }
        }
    }


    /**
     * @return progress
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * @param val
     *            progress to val
     */
    public void setProgress(int val) {
        // Stores the raw value without rounding; update() compares its rounded value against this,
        // so setProgress(37) followed by update(37) reposts at 35.
        this.mProgress = val;
    }

    /**
     * @return successCount
     */
    public int getSuccessCount() {
        return mSuccessCount;
    }

    /**
     * @param val
     *            successCount to val
     */
    public void setSuccessCount(int val) {
        this.mSuccessCount = val;
    }

    /**
     * @return failCount
     */
    public int getFailCount() {
        return mFailCount;
    }

    /**
     * @param val
     *            failCount to val
     */
    public void setFailCount(int val) {
        this.mFailCount = val;
    }

    /**
     * @return when
     */
    public long getWhen() {
        return mWhen;
    }

    /**
     * @param val
     *            when to val
     */
    public void setWhen(long val) {
        // Affects only result entries built later; init() overwrites it with the current time.
        this.mWhen = val;
    }

    /**
     * @return intent
     */
    public Intent getIntent() {
        // Returns whichever intent is current, which is a new instance after a result has been
        // built.
        return mIntent;
    }

    /**
     * @return notificationManager
     */
    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * @param progressState
     *            the progress state; also resets the progress
     */
    @Override
    public void setProgressState(int progressState) {
        // Resetting progress lets a new phase start from 0; without it, entering the send phase
        // right after backup reached 100 would make update(100) look unchanged and be skipped.
        mProgressState = progressState;
        mProgress = 0;
    }

}
