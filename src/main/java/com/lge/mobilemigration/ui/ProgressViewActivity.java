/*
 * Shows and drives the progress screen for either a backup to a chosen storage or a Wi-Fi/OTG
 * copy, in which data is first backed up and then sent to a peer device. onCreate reads the mode
 * from the "ui" preferences and takes the job list from the intent or rebuilds it from
 * preferences. It then registers handlers with mInterface and, unless it is showing a finished
 * result or sending a previous file, starts the backup. BackupProgressHandler passes progress,
 * group and completion messages to updateProgressStatus, updateGroupStatus and setBackupComplete.
 * After a Wi-Fi backup, doSendingData starts the transfer, whose messages arrive through
 * TransferProgressHandler and end in setTransferComplete. Static completion flags carry state
 * between instances until initCompleteVariables clears them, and failure codes from the service or
 * the peer go through handleCopyingDataError to dialogs.
 */
package com.lge.mobilemigration.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.model.apps.AppManager;
import com.lge.mobilemigration.model.pims.utils.PimInfo;
import com.lge.mobilemigration.service.OTGWireMove;
import com.lge.mobilemigration.service.interfaces.BackupFileManager;
import com.lge.mobilemigration.service.interfaces.DeviceInfo;
import com.lge.mobilemigration.service.interfaces.ServiceStatus;
import com.lge.mobilemigration.ui.adapters.ProgressViewAdapter;
import com.lge.mobilemigration.ui.dialog.DIALOG_TYPE;
import com.lge.mobilemigration.ui.dialog.DialogBuilder;
import com.lge.mobilemigration.ui.vo.GroupVO;
import com.lge.mobilemigration.ui.vo.MigrationListVO;
import com.lge.mobilemigration.ui.vo.MigrationVO;
import com.lge.mobilemigration.ui.vo.ProgressViewItemVO;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.DeviceInfoUtils;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.JsonUtil;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.ResultItemVO;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;
import com.lge.mobilemigration.utils.SystemUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Extends BaseActivity, which supplies mInterface, mContext, sIsWiFiTransfer, the battery level
 * and the storage and low-battery dialogs used here. The activity is its own click listener for
 * the action bar arrow and both bottom buttons.
 */
public class ProgressViewActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Static, so it keeps its value across instances. onCreate sets it when the mediator reports
     * OTG copy mode, and nothing in this class sets it back to false.
     */
    private static boolean mIsOTGMode = false;

    /**
     * Static completion flags shared by every instance in the process, so a new instance of this
     * activity sees the state left by the previous one. onCreate, onConfigurationChanged and
     * onClick branch on them, and initCompleteVariables clears all three.
     */
    private static boolean mIsTransferComplete = false;
    private static boolean mIsBackupComplete = false;
    /**
     * True once the bnr_process_done layout has replaced the progress layout. onCreate uses it to
     * show the backup result again.
     */
    private static boolean mIsBackupCompleteLayout = false;
    /**
     * Last total progress shown. setOnProgressUI applies it again after a configuration change.
     */
    private int mNewProgressCount = 0;
    /**
     * Jobs to run. They come from the "excuteList" intent extra, or restoreBackupResult rebuilds
     * them from preferences when that extra is absent.
     */
    private ArrayList<MigrationVO> mJobList = null;
    /**
     * Wraps mJobList and is the object passed to startBackup and retryBackup.
     */
    private MigrationListVO mMigragionListVo = null;


    private LinearLayout mProgressWifiLayout;
    private LinearLayout mProgressBackupLayout;
    private ImageView mEmptyPhoneImage;
    private ImageView mGradationProgress;
    private ImageView mGradationBackProgress;
    private TextView mLocationText;
    private TextView mProgressTextView01;
    private TextView mProgressTextView02;
    private TextView mPercentage;
    private TextView mProgressFileNameTextView;
    private TextView mProgressIncompleteTextView;
    private TextView mConnectedDeviceText;
    private TextView mSetp01TextView;
    private TextView mSetp02TextView;
    private TextView mTotalSize;
    private ImageView mStepDotImageView;
    private ImageView mStep01ImageView;
    private ImageView mStep02ImageView;

    private ExpandableListView mListView;
    private LinearLayout mBtnLayout;
    private Button mBtnPrev;
    private Button mBtnNext;
    private ProgressViewAdapter mAdapter;
    private List<ProgressViewItemVO> mProgressGroupList;

    private AlertDialog mGoBackToCategoryListDialog;
    private AlertDialog mSaveBackupFileDialog;
    private AlertDialog mUserCancelOnCopyDialog;
    private AlertDialog mUserCancelOnBackupDialog;
    private AlertDialog mAbnormalAppCloseOnBackupDialog;
    private AlertDialog mBackupFailedPartiallyDialog;
    private AlertDialog mDisconnectedDuringTransferDialog;
    private AlertDialog mBackupFailedDialog;
    private AlertDialog mBackupFailedNoDataDialog;
    private AlertDialog mLowBatteryDuringTransferDialog;
    private AlertDialog mWifiTurnOffDuringTransferDialog;

    private AlertDialog mLowBatteryFromReceiverDialog;
    private AlertDialog mStorageFullFromReceiverDialog;
    private AlertDialog mNoStorageFromReceiverDialog;

    private AlertDialog mUserCancelFromReceiverDuringTransferDialog;

    protected AnimationDrawable mStep1Animation;
    protected AnimationDrawable mStep2Animation;

    private AnimationDrawable mDotAnimation;
    /**
     * Storage type value chosen for the backup. getSelectedStorageName compares it against
     * StorageType values, and it is saved to and restored from preferences together with the job
     * list.
     */
    private int mSelectedStorageNum = 0;

    /**
     * Set only when the user confirms a cancel dialog. setBackupComplete then leaves
     * mIsBackupComplete unchanged.
     */
    private boolean mIsCancelled = false;
    /**
     * Set when getServiceStatus had to build a failure status itself, so the action bar arrow
     * leads straight to the main screen in backup mode.
     */
    private boolean mAbnormalErrorCase = false;

    private BackupProgressHandler mBackupProgressHandler;
    private QWModuleUIHandler mQWModuleUIHandler;
    /**
     * Latest status from the service. onClick reads its total status to decide what the bottom
     * buttons do.
     */
    private ServiceStatus mReceivedStatus;
    /**
     * True while the send step runs. doSendingData or message 201 sets it, and message 202 or a
     * final 204 clears it. onConfigurationChanged uses it to choose between the send view and the
     * backup view.
     */
    private boolean mStartSendingflag = false;

    private TransferProgressHandler mTransferProgressHandler;

    /**
     * Indexes of multi-transfer app files whose send has finished. TransferProgressHandler adds
     * them on the UI thread and MultiTransferDownloadAppThread polls them, and the synchronized
     * wrapper makes each add and contains call atomic.
     */
    private static List<Integer> sMultiTransferCompletedAppList = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Number of multi-file completion messages seen in the current send. A value of 0 marks the
     * first completion, which starts the app thread instead of recording an index.
     */
    private static int sMultiTransferAppIndex = 0;
    /**
     * Running app backup thread. It is static so that gotoMainScreen can ask it to stop from any
     * instance.
     */
    private static MultiTransferDownloadAppThread sMTDownloadAppThread = null;
    /**
     * Paths of the media files, followed by the Wi-Fi backup file when it exists, built by
     * prepareMultiTransferFileList for a multi-transfer.
     */
    private ArrayList<String> mMultiTransferLbfMediaList;

    /**
     * Success counts per kind. makeCountOfItem parses them from the "backupSuccessCount"
     * preference, and sendDeviceInfo reports them to the peer.
     */
    private int mCountOfSuccedPersonalData = 0;
    private int mCountOfSuccedMediaData = 0;
    private int mCountOfSuccedAppData = 0;
    /**
     * Display names of failed jobs, using package names for group 500. createCompleteList rebuilds
     * it, and getBackupFailedPartiallyMessage lists it.
     */
    private ArrayList<String> mBackupFailedList = new ArrayList<String>();
    private Map<Integer, String> mJobNames;
    /**
     * Static reference to the live instance, set in onCreate and cleared in onDestroy. The app
     * backup thread uses it to resolve the backup directory.
     */
    public static Activity sActivity;

    private SharedPreferences mUISharedPrefs = null;
    private SharedPreferences mServiceSharedPrefs = null;
    private boolean mSendPreviousFileflag;
    /**
     * Backup size passed in through the "BACKUP_SIZE_PASSED" extra. It is the total shown when the
     * size maps sum to 0, the size on the done screens, and the estimated size sent to the peer.
     */
    private long mFileSize = 0;
    /**
     * Bytes of the files in the multi-transfer list, added up by getMediaFilePath and
     * prepareMultiTransferFileList. It is the numerator in getMultiTransferProgressRate.
     */
    private long mMultiTransferLbfMediaSize = 0;
    private String mWirelessBackupFile = null;
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes, the size assumed for each app when estimating the
     * multi-transfer progress rate.
     */
    private static final long DEFAULT_APP_SIZE = 30 * 1024 * 1024;
    /**
     * Job ids in list order. mVisibleGroupIndex holds the hundreds groups derived from them; for
     * example, 302 and 310 give 300, and 701 gives 700.
     */
    ArrayList<Integer> mVisibleJobIndex = new ArrayList<Integer>();
    ArrayList<Integer> mVisibleGroupIndex = new ArrayList<Integer>();

    /**
     * Acts only on an unmount that mInterface confirms. In Wi-Fi mode the peer is sent
     * QMOVE_NO_STORAGE and connection resources are released before the copy dialog appears;
     * otherwise the backup dialog appears. Other media actions only reach the superclass.
     */
    @Override
    protected void onSDCardReceive(Intent intent) {
        super.onSDCardReceive(intent);
        // The path comes from the broadcast's data URI. A null intent goes to the log branch.
        String mountPath = (intent != null) ? intent.getData().getPath() : null;

        if (mountPath != null) {
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                if(mInterface.isUnMounted()) {
                    MMLog.e("mSelectedStorageNum("+mSelectedStorageNum+") is removed!!!"+ mInterface.getBackupPath());
                    if(sIsWiFiTransfer) {
                        WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_NO_STORAGE");
                        WifiConnectionHelper.clearResources(mContext);
                        DialogBuilder.showDialog((mNoStorageOnCopyDialog));
                    } else {
                        DialogBuilder.showDialog((mNoStorageOnBackupDialog));
                    }
                }
            }
        }else{
            MMLog.e("path is null");
        }

    }

    /**
     * Inflates the progress layout and binds all views. onConfigurationChanged also calls it, so
     * every view field is fetched again from the new layout each time.
     */
    private void setWidgetProperty(){
        setContentView(R.layout.progress_view_activity);
        mProgressWifiLayout = (LinearLayout) findViewById(R.id.progress_wifi_layout);
        mProgressBackupLayout = (LinearLayout) findViewById(R.id.progress_backup_layout);
        mEmptyPhoneImage = (ImageView) findViewById(R.id.empty_phone_image);
        mGradationProgress = (ImageView) findViewById(R.id.progress_gradation);
        mLocationText = (TextView) findViewById(R.id.noti_doing_text);
        mProgressTextView02 = (TextView)findViewById(R.id.noti_doing_progress_text);
        mPercentage = (TextView)findViewById(R.id.percent_text);
        mProgressFileNameTextView = (TextView) findViewById(R.id.noti_doing_backupfile_text);
        mProgressIncompleteTextView = (TextView)findViewById(R.id.noti_doing_status_text);
        mConnectedDeviceText = (TextView)findViewById(R.id.connect_device_name);
        mStepDotImageView =(ImageView) findViewById(R.id.progress_dot1_image);
        mStep01ImageView = (ImageView) findViewById(R.id.progress_step1_image);
        mStep02ImageView = (ImageView) findViewById(R.id.progress_step2_image);
        mSetp01TextView = (TextView)findViewById(R.id.progress_step1_text);
        mSetp02TextView = (TextView)findViewById(R.id.progress_step2_text);
        mProgressTextView01 = (TextView)findViewById(R.id.data_progress_percent_text);

        // In Wi-Fi mode the phone image, gradation bar and percent label are bound again to the
        // Wi-Fi panel's views, replacing the backup-panel views found above.
        if( sIsWiFiTransfer ){
            mEmptyPhoneImage = (ImageView) findViewById(R.id.data_progress_img);
            mGradationProgress = (ImageView) findViewById(R.id.progress_gradation_img);

            mGradationBackProgress = (ImageView) findViewById(R.id.progress_gradation_back_img);
            mGradationBackProgress.setVisibility(View.VISIBLE);

            // For Arabic the percent label sits to the left of the number. The unused side is
            // hidden so that only one label shows.
            if(SystemUtils.isArabicLanguage(Locale.getDefault().getLanguage())) {
                mPercentage = (TextView)findViewById(R.id.progress_percent_text_left);
                mPercentage.setVisibility(View.VISIBLE);
                findViewById(R.id.progress_percent_text_right).setVisibility(View.GONE);
            }else{
                mPercentage = (TextView)findViewById(R.id.progress_percent_text_right);
                findViewById(R.id.progress_percent_text_left).setVisibility(View.GONE);
            }
        }

        mTotalSize = (TextView) findViewById(R.id.category_size);
        mListView = (ExpandableListView) findViewById(R.id.elv_list);
        mBtnLayout = (LinearLayout) findViewById(R.id.progress_btn_layout);
        mBtnPrev = (Button) findViewById(R.id.progress_btn_prev);
        mBtnNext = (Button) findViewById(R.id.progress_btn_next);

        // Defaults to 0 when the extra is absent. initWidgetProperty falls back to it only when
        // the service size maps sum to 0.
        mFileSize = getIntent().getLongExtra("BACKUP_SIZE_PASSED", 0) ;
    }


    /**
     * Chooses which of the two panels is visible and starts the step and dot animations in Wi-Fi
     * mode. It then shows the total size of the selected data and resets the gradation to 0, with
     * only a Cancel button.
     */
    private void initWidgetProperty(){
        if( sIsWiFiTransfer ){
            mProgressWifiLayout.setVisibility(View.VISIBLE);
            mProgressBackupLayout.setVisibility(View.GONE);
            mConnectedDeviceText.setText(mInterface.getConnectedDeviceName());
            mStep01ImageView.setBackgroundResource(R.drawable.progress_step1_animation);
            mStep1Animation = (AnimationDrawable) mStep01ImageView.getBackground();
            mStep01ImageView.setImageDrawable(mStep1Animation);
            mStep1Animation.start();
            mStepDotImageView.setImageResource(0);
            mStepDotImageView.setBackgroundResource(R.drawable.progress_dot_animation);
            mDotAnimation = (AnimationDrawable)mStepDotImageView.getBackground();
            mDotAnimation.start();

            // In OTG copy mode the bottom buttons are hidden, so the back key and the action bar
            // are the only ways out.
            if( BNRMediator.getInstance().isOTGCopyMode() )
                mBtnLayout.setVisibility(View.GONE);
        }else{
            mProgressWifiLayout.setVisibility(View.GONE);
            mProgressBackupLayout.setVisibility(View.VISIBLE);
            mLocationText.setText(getString(R.string.working_text_backup_to, getSelectedStorageName()));
        }
        // The total is media sizes plus pim sizes plus app sizes. For example, media {701: 100,
        // 702: 50}, pims {302: 10} and apps [20] give 180 bytes.
        Map<Integer, Long> media_map = mInterface.getMediaSizeMap();
        Map<Integer, Long> pims_map = mInterface.getPimsSizeMap();
        ArrayList<Long> apps_list = mInterface.getAppsSizeList();

        long backupSize = 0;
        for (Integer grpId : media_map.keySet()) {
            backupSize += media_map.get(grpId);

        }
        for(Integer grpId : pims_map.keySet()){
            backupSize += pims_map.get(grpId);
        }
        for (Long size : apps_list) {
            backupSize += size;
        }
        // When every map is empty or all zero, the passed-in mFileSize is shown instead.
        backupSize = backupSize == 0? mFileSize: backupSize ;

        mTotalSize.setText(getString(R.string.sp_MemoryTotal_SHORT) + " : " + FileUtils.decimalNumberLocalization(FileUtils.convertCapacity(this, backupSize)));
        SystemUtils.initialPhoneImageSize(getApplicationContext(), mEmptyPhoneImage, mGradationProgress);
        SystemUtils.setGradationProgress(getApplicationContext(), mGradationProgress,0);

        mBtnPrev.setVisibility(View.GONE);
        mBtnNext.setOnClickListener(this);
        mBtnNext.setText(R.string.sp_btn_cancel_NORMAL);
        mBtnNext.setVisibility(View.VISIBLE);

    }

    /**
     * Setting action bar item
     */
    private void setActionbar() {
        // The title depends on the mode: OTG copy, Wi-Fi copy, or storage backup. A click on the
        // arrow is handled in onClick.
        View namebar = findViewById(R.id.ActionBar);
        if (namebar != null) {
            final ImageView view = (ImageView)namebar.findViewById(R.id.actionbar_arrow);
            view.setClickable(true);
            view.setOnClickListener(this);

            TextView actionBarTitle = (TextView)namebar.findViewById(R.id.actionbar_title);
            if(sIsWiFiTransfer){
                if(mIsOTGMode){
                    actionBarTitle.setText(R.string.manually_copy_btn_otg);
                }else {
                    actionBarTitle.setText(R.string.manually_copy_btn02);
                }
            } else{
                actionBarTitle.setText(R.string.title_sdcard_transfer);
            }

        }
    }

    /**
     * called when configuration is changed
     * 1.Set Widget property
     * 2.Set Action bar
     * 3.Initiate Widget property
     * 4.Re-set ListView adapter
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MMLog.v("onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        setWidgetProperty();
        setActionbar();
        initWidgetProperty();
        // The adapter survives the rebuild and is attached to the new list view, so rows keep
        // their state.
        mListView.setAdapter(mAdapter);
        MMLog.e("mStartSendingflag = " + mStartSendingflag + ", mIsTransferComplete = " + mIsTransferComplete + ", mIsBackupComplete = " + mIsBackupComplete);

        // After the rebuild, the state is applied again in priority order. A finished transfer
        // wins; while sending, anything else shows progress; before sending, a finished backup
        // shows its result; otherwise live progress is shown.
        if( sIsWiFiTransfer ){
            if(mStartSendingflag){
                if(mIsTransferComplete) setTransferComplete();
                else setOnProgressUI();
            } else {
                if (mIsTransferComplete) setTransferComplete();
                else if (mIsBackupComplete) setBackupComplete(mReceivedStatus);
                else setOnProgressUI();
            }
        } else {
            if (mIsBackupComplete) setBackupComplete(mReceivedStatus);
            else setOnProgressUI();
        }

    }

    /**
     * backup/copy running progress UI
     */
    private void setOnProgressUI() {
        // Writes mNewProgressCount into the percent text and the gradation for the current mode.
        // Once sending has started, the Wi-Fi view also switches step 1 to its static on image and
        // animates step 2.
        if( sIsWiFiTransfer ){
            mProgressTextView01.setText(FileUtils.decimalNumberLocalization(Integer.toString(mNewProgressCount)));
            if(mStartSendingflag){
                // OTG sending shows no percentage: the text becomes a sending message and the
                // phone image an animation. The method returns before the gradation and the
                // buttons are touched.
                if( BNRMediator.getInstance().isOTGCopyMode() ){
                    mPercentage.setVisibility(View.GONE);
                    mSetp01TextView.setVisibility(View.GONE);
                    mSetp02TextView.setVisibility(View.GONE);
                    mGradationProgress.setVisibility(View.GONE);
                    mProgressTextView01.setTextAppearance(getApplicationContext(), R.style.backup_text_08);
                    mProgressTextView01.setText(R.string.backup_sending_data);
                    mEmptyPhoneImage.setImageResource(R.drawable.connecting_device_animation);
                    AnimationDrawable Animation = (AnimationDrawable) mEmptyPhoneImage.getDrawable();
                    if(Animation != null) Animation.start();
                    return;
                }
                mStep01ImageView.setImageResource(R.drawable.backup_steps_01_on);
                mStep02ImageView.setBackgroundResource(R.drawable.progress_step2_animation);
                mStep2Animation = (AnimationDrawable) mStep02ImageView.getBackground();
                mStep02ImageView.setImageDrawable(mStep2Animation);
                mStep2Animation.start();
                if(mStep1Animation != null) mStep1Animation.stop();
                mSetp01TextView.setVisibility(View.GONE);
                mSetp02TextView.setVisibility(View.VISIBLE);
            }
        }else {
            mProgressTextView02.setText(FileUtils.decimalNumberLocalization(Integer.toString(mNewProgressCount)));
        }
        SystemUtils.setGradationProgress(getApplicationContext(), mGradationProgress, mNewProgressCount);
        mBtnPrev.setVisibility(View.GONE);
        mBtnNext.setOnClickListener(this);
        mBtnNext.setText(R.string.sp_btn_cancel_NORMAL);
        mBtnNext.setVisibility(View.VISIBLE);
    }

    /**
     * Save backup information into SharedPreferences.
     */
    private boolean saveBackupInfoIntoSharedPreference(){
        // Saves the job ids, per-job sizes, backup path and storage type so that
        // restoreBackupResult can rebuild the screen when the intent lacks the job list. It
        // returns false on NullPointerException, and onCreate then leaves for the main screen.
        StringBuffer stb = new StringBuffer("");
        SharedPreferences.Editor editor = mUISharedPrefs.edit();
        try{
            if (mJobList.size() > 0){
                Map<Integer, Long> media_map = mInterface.getMediaSizeMap();
                Map<Integer, Long> pims_map = mInterface.getPimsRecordCountMap();

                // Job ids are written as "302/303/701/". Pim jobs (group 300) store their record
                // count and media jobs (group 700) their size, each keyed by the job id. Each id
                // is also added to mVisibleJobIndex.
                for(MigrationVO vo : mJobList){
                    int groupIndex = vo.getIndex();
                    mVisibleJobIndex.add(groupIndex);
                    // Integer division gives the hundreds group, for example 705 / 100 * 100 =
                    // 700.
                    int group = (groupIndex/100)*100;
                    stb.append(Integer.toString(groupIndex)+"/");
                    if(group == 300)
                        editor.putLong(Integer.toString(groupIndex), pims_map.get(groupIndex));
                    else if(group == 700)
                        editor.putLong(Integer.toString(groupIndex), media_map.get(groupIndex));
                }
                editor.putString("working_joblist", stb.toString());
                // Wi-Fi mode writes a second key, so restoreBackupResult prefers the Wi-Fi list
                // and falls back to the shared one.
                if( sIsWiFiTransfer )   editor.putString("working_joblist_wifi", stb.toString());
            } else {
                MMLog.e("From WifiSenderActivity case!!");
            }
        }catch (java.lang.NullPointerException e){
            MMLog.e("NullPointerException");
            return false;
        }
        editor.putString("working_backup_path", mInterface.getBackupPath());
        editor.putInt("working_backup_path_storagetype", mSelectedStorageNum);
        // commit writes synchronously, so the values are stored before the backup starts.
        editor.commit();

        return true;
    }

    /**
     * Restore backup information from SharedPreferences when the job list is not passed with the intent.
     */
    private void restoreBackupResult(){
        // Rebuilds mJobList and the interface's count and size maps from the saved preferences and
        // restarts the service connection. It then takes the status from getServiceStatus and
        // marks the backup complete.
        mJobList = new ArrayList<MigrationVO>();
        PimInfo.initPimConfiguration(this,  mInterface.getStorageVolumeList());
        mInterface.clearMediaSizeMap();
        mInterface.clearPimsRecordCountMap();
        mInterface.startServiceConnection();

        String sTrJob = null;
        if(sIsWiFiTransfer){
            sTrJob = mUISharedPrefs.getString("working_joblist_wifi",null);
            if(sTrJob == null) sTrJob = mUISharedPrefs.getString("working_joblist",null);
        } else {
            sTrJob = mUISharedPrefs.getString("working_joblist",null);
        }
        MMLog.e("sTrJob = " + sTrJob);
        // split drops trailing empty strings, so "302/701/" yields ["302", "701"].
        String[] temp = sTrJob.split("/");

        for(String item : temp){
            MigrationVO vo;
            int groupID = Integer.valueOf(item);

            // Known pim job ids get a fixed second constructor argument, and any other id gets 0.
            switch (groupID){
                case 302:
                    vo = new MigrationVO( groupID, 2 );
                    break;
                case 303:
                    vo = new MigrationVO( groupID, 4 );
                    break;
                case 304:
                    vo = new MigrationVO( groupID, 3 );
                    break;
                case 305:
                    vo = new MigrationVO( groupID, 6 );
                    break;
                case 306:
                    vo = new MigrationVO( groupID, 5 );
                    break;
                case 310:
                    vo = new MigrationVO( groupID, 1 );
                    break;
                default:
                    vo = new MigrationVO( groupID, 0 );
                    break;
            }

            mJobList.add(vo);

            // Uses the same hundreds grouping as the save. Pim counts go back into the record
            // count map and media sizes into the media size map, with 0 when the key is missing.
            int group = (groupID/100)*100;
            if(group == 300) {
                long size = mUISharedPrefs.getLong(Integer.toString(groupID), 0);
                mInterface.putPimsRecordCountMap(groupID, size);
            }
            else if(group == 700){
                long size = mUISharedPrefs.getLong(Integer.toString(groupID), 0);
                mInterface.putMediaSizeMap(groupID, size);
            }
        }

        for(MigrationVO temp2 : mJobList) {
            mVisibleJobIndex.add(temp2.getIndex());
        }
        mInterface.setBackupPath(mUISharedPrefs.getString("working_backup_path","") );
        mSelectedStorageNum = mUISharedPrefs.getInt("working_backup_path_storagetype",0);
        mMigragionListVo = new MigrationListVO(mJobList);

        mReceivedStatus = getServiceStatus();
        // The rebuilt screen is marked as a finished backup.
        mIsBackupComplete = true;
    }

    /**
     * Return service status.
     * If this activity is not called from notification, this api will return the instance of ServiceStatus that just created.
     * If this activity is called from notification, it will recover service status from JSON string from service.
     * @return ServiceStatus
     */
    private ServiceStatus getServiceStatus(){
        MMLog.v("getServiceStatus()");
        ServiceStatus ss = null;

        // Only a launch from the notification carries a status JSON. Any other launch builds a
        // failure status (fail code UNKNOWN, complete, total status 3) and shows the
        // abnormal-close dialog.
        final boolean isFromNoti = "NOTI".equals(getIntent().getStringExtra("FROM"));

        if(isFromNoti){
            String status = getIntent().getStringExtra( "SERVICE_STATUS_JSON" );
            // An empty JSON string is handled like a missing status. A JSONException leaves ss
            // null.
            if(!status.isEmpty()){
                try {
                    ss = new ServiceStatus(status);
                    MMLog.d("total status = ", ServiceStatus.class, "", ss.getTotalStatus());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                mAbnormalErrorCase = true;
                ss = new ServiceStatus();
                ss.setFailCode(ErrorCode.UNKNOWN.value());
                ss.setComplete(true);
                ss.setTotalStatus(3);

                DialogBuilder.showDialog(mAbnormalAppCloseOnBackupDialog);
            }
        } else{
            mAbnormalErrorCase = true;
            MMLog.v("NOTI.equals(isFromNoti), mAbnormalErrorCase = true");
            ss = new ServiceStatus();
            ss.setFailCode(ErrorCode.UNKNOWN.value());
            ss.setComplete(true);
            ss.setTotalStatus(3);
            DialogBuilder.showDialog(mAbnormalAppCloseOnBackupDialog);
        }
        return ss;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MMLog.v("onCreate()");

        super.onCreate(savedInstanceState);
        sActivity = this;
        setContentView(R.layout.progress_view_activity);
        setOTGScreen(this);

        mServiceSharedPrefs = getSharedPreferences("service", MODE_PRIVATE);
        mUISharedPrefs = getSharedPreferences("ui", MODE_PRIVATE);
        mInterface.setCancelled(false);

        // The "SERVICE_MODE" preference decides the mode: only "MODE_BACKUP" means storage backup,
        // and anything else, including a missing value, means Wi-Fi copy. Both the static flag and
        // mInterface are set.
        if("MODE_BACKUP".equals(mUISharedPrefs.getString("SERVICE_MODE", null))){
            MMLog.v("onCreate() MODE_BACKUP");
            sIsWiFiTransfer = false;
            mInterface.setWifiTransfer(false);
        }else{
            MMLog.v("onCreate() MODE_WIFI");
            sIsWiFiTransfer = true;
            mInterface.setWifiTransfer(true);
        }

        if(BNRMediator.getInstance().isOTGCopyMode()){
            mIsOTGMode = true;
        }

        // Views, action bar and dialogs are set up before the handlers are registered, so handler
        // callbacks find them in place.
        setWidgetProperty();
        setActionbar();
        createDialog();

        //we will use this handler for receive msg from service
        mBackupProgressHandler = new BackupProgressHandler(this);
        // The service reports backup progress through this handler. onPause and onDestroy drop its
        // pending 101 messages.
        mInterface.setProgressHandler(mBackupProgressHandler);
        mQWModuleUIHandler = new QWModuleUIHandlerProgress(this);
        mInterface.setQWModuleUIHandler(mQWModuleUIHandler);

        // Clearing both flags lets QWModuleUIHandlerProgress act on peer messages, since it
        // ignores them while either flag is true. Each put is committed separately.
        SharedPreferences.Editor editor = mServiceSharedPrefs.edit();
        editor.putBoolean("isBackupRunning",false).commit();
        editor.putBoolean("isTransferRunning",false).commit();

        // Sending a previous backup skips the backup step, so the backup counts as complete.
        mSendPreviousFileflag = getIntent().getBooleanExtra("SEND_PREVIOUS_FILE", false);
        if(mSendPreviousFileflag) mIsBackupComplete = true;

        // A launch from the category list clears the static completion flags left by an earlier
        // run.
        if(getIntent().getBooleanExtra("FROM_CATEGORY", false)) initCompleteVariables();
        // mJobList starts null in every new instance, so creation always tries the intent extras
        // first.
        if( mJobList == null ){
            mJobList = getIntent().getParcelableArrayListExtra("excuteList");
            mSelectedStorageNum = getIntent().getIntExtra("STORAGE_LOCATION", 0);
            mMigragionListVo = new MigrationListVO(mJobList);
        }

        // Without a job list in the intent, the screen is rebuilt from preferences. Otherwise the
        // list is saved, and a failed save leaves for the main screen before any further view
        // setup.
        if(mJobList == null) {
            restoreBackupResult();
        }else {
            if(!saveBackupInfoIntoSharedPreference()){
                gotoMainScreen(false);
                return;
            }
        }

        initWidgetProperty();
        mProgressGroupList = new ArrayList<ProgressViewItemVO>();
        mProgressGroupList.clear();
        // Collects the hundreds group of each job, collapsing only runs of the same group; for
        // example, 302, 303, 701 give [300, 700]. Jobs of one group are therefore expected to be
        // adjacent.
        int temp = 0;
        for( Integer jobIndex : mVisibleJobIndex ){
            int grIndex = (jobIndex/100)*100;
            if( temp != grIndex ){
                mVisibleGroupIndex.add(grIndex);
                temp = grIndex;
            }
        }

        List<ProgressViewItemVO> list  = CategoryResource.getCategoryListToProgressList(mContext);

        // Walks the category items once. Each group item whose id is a visible group becomes a
        // row, and every unit item's name is stored by unit id for the failure lists.
        mJobNames = new ConcurrentHashMap<Integer, String>();
        for(ProgressViewItemVO item : list ) {
            for(int id : mVisibleGroupIndex) {
                if(item.IsGroup() && item.getGroupId() == ((id / 100) * 100)) {
                    mProgressGroupList.add(item);
                    break;
                }
            }
            if(!item.IsGroup()) {
                mJobNames.put(item.getUnitId(), item.getUnitName());
            }
        }

        mAdapter = new ProgressViewAdapter(mContext, mProgressGroupList);
        mAdapter.setWifiTransfer(sIsWiFiTransfer);
        // Sets every visible group to state 10 with progress 0 before anything runs.
        initGroup(10, 0);

        // Sending a previous file goes straight to the transfer step. The adapter built by
        // prepareSendingPreviousData is attached by initWidgetBeforeCopy inside doSendingData, not
        // here.
        if( mSendPreviousFileflag ){
            MMLog.v("mSendPreviousFileflag");
            prepareSendingPreviousData();
            doSendingData();
        } else {
            MMLog.e("mReceivedStatus = " + mReceivedStatus + ", mIsTransferComplete = " + mIsTransferComplete + ", mIsBackupComplete = " + mIsBackupComplete + ", mIsBackupCompleteLayout = " + mIsBackupCompleteLayout);
            // Branch order: a recovered status with a finished backup shows its result; a finished
            // backup whose done layout was shown is redrawn from the interface's status; a
            // finished transfer shows the transfer result. Only otherwise does a new backup start
            // from 0.
            if (mReceivedStatus != null && mIsBackupComplete) setBackupComplete(mReceivedStatus);
            else if (mIsBackupComplete && mIsBackupCompleteLayout && !mIsTransferComplete) setBackupComplete(mReceivedStatus);
            else if (mIsTransferComplete) setTransferComplete();
            else{
                // start backup
                if (sIsWiFiTransfer)
                    mProgressTextView01.setText(FileUtils.decimalNumberLocalization("0"));
                else
                    mProgressTextView02.setText(FileUtils.decimalNumberLocalization("0"));

                SystemUtils.setGradationProgress(getApplicationContext(), mGradationProgress, 0);
                // The cancel flag is cleared again just before the start, after the mode and job
                // setup.
                mInterface.setCancelled(false);
                mInterface.startBackup(mMigragionListVo);
            }

            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is consumed on both key down and key up, and only key up acts. A finished transfer
        // leaves, killing the process in OTG mode; an unfinished OTG copy only shows a toast; an
        // unfinished Wi-Fi copy asks to cancel. In backup mode it asks to go back or to cancel.
        if (event.getKeyCode()== KeyEvent.KEYCODE_BACK) {

            if(sIsWiFiTransfer){
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if(mIsTransferComplete){
                        if( mIsOTGMode ){
                            mInterface.clearNotification();
                            finishAffinity();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }else {
                            gotoMainScreen(false);
                        }
                    } else {
                        if( mIsOTGMode ){
                            Toast toast = Toast.makeText(getApplicationContext(), "null", Toast.LENGTH_SHORT);
                            toast.setText(R.string.toast_desc_block_copying);
                            toast.show();
                        }else
                            DialogBuilder.showDialog(mUserCancelOnCopyDialog);
                    }
                }
            } else {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mIsBackupComplete) {
                        DialogBuilder.showDialog(mGoBackToCategoryListDialog);
                    } else {
                        DialogBuilder.showDialog(mUserCancelOnBackupDialog);
                    }
                }
            }
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onDestroy(){
        MMLog.v("onDestroy()");

        // Leaving before the backup finishes, unless this is a low-battery exit, marks the job
        // cancelled in the interface.
        if( !mIsBackupComplete && !mLowbattery_ExitFlag ){
            MMLog.d("set Cancelled");
            mInterface.setCancelled(true);
        }
        // The handlers are detached so the service no longer posts to this instance once it is
        // gone.
        if(mInterface != null) mInterface.stopServiceConnection();
        mInterface.setProgressHandler(null);
        mInterface.setTransProgressHandler(null);

        mBackupProgressHandler.removeMessages(101);
        mJobList=null;
        mReceivedStatus = null;

        // Cleared so that no static reference to this instance remains.
        sActivity = null;
        // release all dialog.
        destroyAllDialog();
        mInterface.clearNotification();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        MMLog.v("onPause()");
        super.onPause();

        // Drops pending 101 progress messages so no stale update runs while the activity is
        // paused.
        mBackupProgressHandler.removeMessages(101);
    }

    @Override
    public void onResume() {
        MMLog.v("onResume()");
        super.onResume();
    }

    /**
     * Update group status of Expandable ListView
     * This api will be called if service sends message of Group level such as fail/cancel/waiting and so on.
     */
    private void updateGroupStatus(){
        // Reads the group state the service last set. State 11 also resets the adapter's group
        // progress to 0 before the state is applied with progress 0.
        GroupVO mGroup = mInterface.getGroupState();
        if(mGroup != null) {
            if( mGroup.getState() == 11 ) {
                mAdapter.setGroupProgress(0);
            }
            mAdapter.setGroupStatus(mGroup.getGroupId(), mGroup.getState(), 0);
            mAdapter.notifyDataSetChanged();
        } else {
            MMLog.e("GroupVO is Null");
        }
    }

    /**
     * Update overall progress status
     * this will be called if service sends progress of all/pim/media/application or complete status.
     * @param status
     */
    private void updateProgressStatus(ServiceStatus status){
        // A null argument means the caller passed no status, so the current one is fetched from
        // the interface. If neither exists, nothing is updated.
        if(status == null)
            mReceivedStatus = mInterface.getServiceStatus();
        else
            mReceivedStatus = status;

        if(mReceivedStatus == null){
            MMLog.e("mReceivedStatus == null!!");
            return;
        }

        // Total progress drives the percent text and the gradation bar. The group bar takes the
        // part that matches the current group: pims for 300, media for 700, apps for 500.
        mNewProgressCount  = mReceivedStatus.getTotalProgress() ;
        MMLog.e("mNewProgressCount : "+mNewProgressCount);
        if( sIsWiFiTransfer )
            mProgressTextView01.setText(FileUtils.decimalNumberLocalization(Integer.toString(mNewProgressCount)));
        else
            mProgressTextView02.setText(FileUtils.decimalNumberLocalization(Integer.toString(mNewProgressCount)));
        SystemUtils.setGradationProgress(getApplicationContext(), mGradationProgress,mNewProgressCount);

        if(mReceivedStatus.getCurrentGroup() == 300) {
            mAdapter.setGroupProgress(mReceivedStatus.getPimsProgress());
        } else if(mReceivedStatus.getCurrentGroup() == 700) {
            mAdapter.setGroupProgress(mReceivedStatus.getMediaProgress());
        } else if(mReceivedStatus.getCurrentGroup() == 500) {
            mAdapter.setGroupProgress(mReceivedStatus.getAppsProgress());
        }

        mAdapter.notifyDataSetChanged();

    }

    /**
     * Action for backup complete
     */
    private void setBackupComplete(ServiceStatus status) {

        // A user cancel leaves mIsBackupComplete as it was, so the back key and Next still treat
        // the backup as unfinished.
        if( !mIsCancelled ){    // user don't cancel from ui
            mIsBackupComplete = true;
        }

        if(status == null)
            mReceivedStatus = mInterface.getServiceStatus();
        else
            mReceivedStatus = status;

        if(mReceivedStatus == null){
            MMLog.e("no have receve status");
            return;
        }
        // Forces 100% and sets every visible group to state 12 before the result list replaces the
        // adapter.
        mReceivedStatus.setTotalProgress(100);
        updateProgressStatus(mReceivedStatus);
        initGroup(12, 0);
        mBackupProgressHandler.removeMessages(101);

        // createCompleteList returns the final total status and rebuilds the list. That value is
        // stored back into the status so that onClick sees it.
        int temp_status = createCompleteList();
        mReceivedStatus.setTotalStatus(temp_status);
        MMLog.v(mReceivedStatus.getFailCode() + ", " + mInterface.getFatalErrorCode());

        MMLog.v("fail_code : " + temp_status);
        final String backupName = mServiceSharedPrefs.getString("backupName", "");
        // Appends ".lbf" unless the name is empty or already ends with it; for example, "MyBackup"
        // becomes "MyBackup.lbf".
        String backupTitle = (TextUtils.isEmpty(backupName)||backupName.endsWith(".lbf"))?backupName:backupName+".lbf";

        // With status 2, Wi-Fi mode moves on to sending. Backup mode replaces the progress layout
        // with the done layout, which has its own Next button and shows the passed-in size.
        if(2 == temp_status){
            if(sIsWiFiTransfer) {
                mStep01ImageView.setImageResource(R.drawable.backup_steps_01_on);
                doSendingData();
            }else {
                setContentView(R.layout.bnr_process_done);
                mIsBackupCompleteLayout = true;
                setActionbar();

                ((Button)findViewById(R.id.progress_btn_next)).setOnClickListener(this);
                ((TextView)findViewById(R.id.text_estimate_size)).setText(getString(R.string.sp_MemoryTotal_SHORT) + " : " + FileUtils.decimalNumberLocalization(FileUtils.convertCapacity(this, mFileSize)));
            }
        }
        else if(5 == temp_status){
            // With status 5, Wi-Fi mode freezes both steps and shows the partial-failure dialog
            // listing the failed items, unless a general exception dialog is already up. Backup
            // mode shows the partial text, the file name, an alert image and Retry and Done
            // buttons.
            if(sIsWiFiTransfer){
                if(mStep1Animation !=null) mStep1Animation.stop();
                mStep01ImageView.setImageResource(R.drawable.backup_steps_01_on);
                mStep02ImageView.setImageResource(R.drawable.backup_steps_02_on);
                mBtnPrev.setVisibility(View.GONE);
                mBtnNext.setOnClickListener(this);
                mBtnNext.setText(R.string.done);
                mBtnNext.setVisibility(View.VISIBLE);

                if (!isGeneralExceptionDialogShowing()) {
                    mBackupFailedPartiallyDialog.setMessage(getBackupFailedPartiallyMessage());
                    DialogBuilder.showDialog(mBackupFailedPartiallyDialog);
                }
            }else{
                mProgressTextView02.setText(R.string.sp_partially_complete);
                mProgressTextView02.setTextAppearance(mContext,R.style.backup_text_08);
                mPercentage.setVisibility(View.GONE);
                mProgressFileNameTextView.setVisibility(View.VISIBLE);
                mProgressFileNameTextView.setText(backupTitle);
                mProgressIncompleteTextView.setVisibility(View.VISIBLE);
                mGradationProgress.setBackgroundColor(0);
                mGradationProgress.setImageResource(R.drawable.backup_image_phone_alert_symbol_01);
                mBtnPrev.setOnClickListener(this);
                mBtnPrev.setVisibility(View.VISIBLE);
                mBtnPrev.setText(getString(R.string.sp_Dialog_Retry_NORMAL));
                mBtnNext.setOnClickListener(this);
                mBtnNext.setVisibility(View.VISIBLE);
                mBtnNext.setText(getString(R.string.done));
            }
        }
        else{
            // Any other status is a failure. In Wi-Fi mode handleCopyingDataError shows the dialog
            // for a known fail code, and the generic failure dialog appears only when it returns
            // false.
            if(sIsWiFiTransfer){
                if(mStep1Animation !=null) mStep1Animation.stop();
                mStep01ImageView.setImageResource(R.drawable.backup_steps_01_on);
                mStep02ImageView.setImageResource(R.drawable.backup_steps_02_on);
                mBtnPrev.setVisibility(View.GONE);
                mBtnNext.setOnClickListener(this);
                mBtnNext.setText(R.string.done);
                mBtnNext.setVisibility(View.VISIBLE);

                if( !handleCopyingDataError(mReceivedStatus.getFailCode()) ){
                    if( !isGeneralExceptionDialogShowing() )
                        DialogBuilder.showDialog(mBackupFailedDialog);
                }
            }else{
                mProgressTextView02.setText(R.string.status_failed);
                mProgressTextView02.setTextAppearance(mContext,R.style.backup_text_08);
                mPercentage.setVisibility(View.GONE);
                mProgressFileNameTextView.setVisibility(View.GONE);
                mProgressIncompleteTextView.setVisibility(View.VISIBLE);
                mGradationProgress.setBackgroundColor(0);
                mGradationProgress.setImageResource(R.drawable.backup_image_phone_fail_symbol);
                mBtnPrev.setOnClickListener(this);
                mBtnPrev.setVisibility(View.VISIBLE);
                mBtnPrev.setText(getString(R.string.sp_Dialog_Retry_NORMAL));
                mBtnNext.setOnClickListener(this);
                mBtnNext.setVisibility(View.VISIBLE);
                mBtnNext.setText(getString(R.string.done));
            }
        }
    }

    private int createCompleteList(){
        // Works out the final status from per-job results and builds the result list: the visible
        // group rows followed by one row for each failed job.
        int complete_status = mReceivedStatus.getTotalStatus();
        int fail_code = mReceivedStatus.getFailCode();

        MMLog.d("complete service Status = " + complete_status);
        // A service status of 0 is treated as 2.
        complete_status = (complete_status==0) ? 2 : complete_status;

        List<ProgressViewItemVO> list = new ArrayList<ProgressViewItemVO>();
        for( ProgressViewItemVO item : mProgressGroupList ){
            list.add(item);
        }
        Set<Integer> list_job = mReceivedStatus.getJobIndexList();

        mBackupFailedList.clear();
        int cntFail = 0;
        int cntSuccess = 0;
        for( int jobId : list_job ){
            ResultItemVO result = mReceivedStatus.getResultItem( jobId );
            MMLog.d("complet JobIndex = " + jobId + " status = " + result.isError() );
            // An errored job gets state 16 and any other job 15. Only errored jobs add a row
            // below.
            int status = result.isError() ? 16 : 15;
            if( result.isError() ){
                cntFail ++ ;
                // App jobs (group 500) are named by package, and other jobs by their resolved
                // resource name.
                if(result.getGroupIndex() == 500){
                    mBackupFailedList.add(result.getPackageName());
                    MMLog.d("add BackupFailedList : " + result.getPackageName());
                } else {
                    mBackupFailedList.add(getValue(mJobNames.get(jobId)));
                    MMLog.d("add BackupFailedList : " + getValue(mJobNames.get(jobId)));
                }
            } else {
                cntSuccess ++ ;
            }
            // A failed row carries a figure that depends on its group: success count for pims,
            // size for media, 0 for apps. Failures in any other group get no row.
            if(result.isError()) {
                if(result.getGroupIndex() == 300)
                    list.add(new ProgressViewItemVO(false, result.getGroupIndex(), result.getIndex(), mJobNames.get(jobId), null, status, result.getFailCode(), result.getSuccessCount()));
                else if(result.getGroupIndex() == 700)
                    list.add(new ProgressViewItemVO(false, result.getGroupIndex(), result.getIndex(), mJobNames.get(jobId), null, status, result.getFailCode(), Long.valueOf(result.getSize())));
                else if(result.getGroupIndex() == 500)
                    list.add(new ProgressViewItemVO(false, result.getGroupIndex(), result.getIndex(), null, result.getPackageName(), status, result.getFailCode(), 0));
            }
        }

        // Mixed results give 5. For example, with 3 jobs and 1 failure, cntFail is 1 and
        // cntSuccess is 2, and both differ from 3. An empty job set matches both counts (0 == 0),
        // so the status stays as it was.
        if(cntFail != list_job.size() && cntSuccess != list_job.size()){
            MMLog.d("[createCompleteList] STATUS_SOME_FAIL");
            complete_status = 5;
        }
        // Every job failing, with at least one job present, gives 3.
        if( list_job.size() > 0 && cntFail == list_job.size() )
            complete_status = 3;

        // Status 3 adds a failed row carrying the overall fail code for each visible job except id
        // 500, whether or not the service reported that job.
        if( complete_status == 3 ){
            for( int id : mVisibleJobIndex ){
                if( id == 500 ) continue;
                list.add(new ProgressViewItemVO(false, (id/100)*100, id, mJobNames.get(id), null, 16, fail_code, 0));
            }
            MMLog.d("ServiceErrorCode = ", ServiceStatus.class, "", fail_code);
        } else if( complete_status == 5 ){
            // Status 5 reloads the success counts, which the partial-failure path later sends to
            // the peer.
            makeCountOfItem(mServiceSharedPrefs.getString("backupSuccessCount", ""));
        }

        // A new adapter replaces the progress adapter, so later changes go to the result list.
        mAdapter = new ProgressViewAdapter(mContext, list);
        mAdapter.setWifiTransfer(sIsWiFiTransfer);
        mAdapter.setChildInfo(list);
        mAdapter.setCurrentStatus(ProgressViewAdapter.STATUS.COMPLETE_BACKINGUP);
        mListView.setAdapter(mAdapter);
        return complete_status;
    }

    /**
     * Initiate the group of expandable ListView
     * All group will be set having the same state :
     * eg)WAITING/DOING/COMPELTE
     * @param state
     * @param progress
     */
    public void initGroup(int state, int progress){
        // Applies one state and one progress value to every visible group id.
        for( int category : mVisibleGroupIndex ){
            mAdapter.setGroupStatus(category, state, progress);
        }
    }

    /**
     * called when the activity receives a new intent
     * shows an error dialog if the status from the notification reports a failure
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each create method skips a dialog that already exists, so calling this again only
        // rebuilds dialogs that were destroyed.
        createDialog();
        final String isFrom = intent.getStringExtra("FROM");

        MMLog.v("onNewIntent() : isFromNoti = " + isFrom + ", isComplete = " + intent.getBooleanExtra("complete",false));

        // Acts only on notification intents whose status has total 3. Wi-Fi mode passes the fail
        // code to handleCopyingDataError, and backup mode shows the low-battery, storage-full or
        // no-storage dialog. Other codes show nothing.
        if(!TextUtils.isEmpty(isFrom) && "NOTI".equals(isFrom)){
            ServiceStatus status= null;
            String statusString = intent.getStringExtra( "SERVICE_STATUS_JSON" );
            if(!statusString.isEmpty()){
                try {
                    status = new ServiceStatus(statusString);
                    MMLog.d("total status = ", ServiceStatus.class, "", status.getTotalStatus());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if( status != null && 3==status.getTotalStatus() ){
                    if( sIsWiFiTransfer ){
                        handleCopyingDataError( status.getFailCode() );
                    } else {
                        if ( ErrorCode.LOW_BATTERY.value() == status.getFailCode() ) {
                            MMLog.e("[backup]onNewIntent() : LOW_BATTERY");
                            DialogBuilder.showDialog(mLowBatteryToRunBackupDialog);
                        } else if( ErrorCode.MEMORY_FULL.value() == status.getFailCode() ){
                            MMLog.e("[backup]onNewIntent() : MEMORY_FULL");
                            DialogBuilder.showDialog(mStorageFullOnBackupDialog);
                        } else if( ErrorCode.NO_SDCARD.value() == status.getFailCode() ){
                            MMLog.e("[backup]onNewIntent() : NO_SDCARD");
                            DialogBuilder.showDialog(mNoStorageOnBackupDialog);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            // In Wi-Fi mode the arrow follows the back-key rules, but also releases connection
            // resources before a normal exit. In backup mode an abnormal or finished run goes to
            // the main screen and clears the completion flags, and an unfinished run asks to
            // cancel.
            case R.id.actionbar_arrow:{
                MMLog.v("[onClick]actionbar_button : " + "sIsWiFiTransfer = " + sIsWiFiTransfer + ", mAbnormalErrorCase = " + mAbnormalErrorCase + ", mIsTransferComplete = " + mIsTransferComplete);
                if( sIsWiFiTransfer ) {
                    if(mIsTransferComplete){
                        if( mIsOTGMode ){
                            mInterface.clearNotification();
                            finishAffinity();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }else {
                            WifiConnectionHelper.clearResources(mContext);
                            gotoMainScreen(false);
                        }
                    } else {
                        if( mIsOTGMode ){
                            Toast toast = Toast.makeText(getApplicationContext(), "null", Toast.LENGTH_SHORT);
                            toast.setText(R.string.toast_desc_block_copying);
                            toast.show();
                        }else
                            DialogBuilder.showDialog(mUserCancelOnCopyDialog);
                    }
                } else{
                    if(mAbnormalErrorCase){
                            gotoMainScreen();
                            mAbnormalErrorCase = false;
                            initCompleteVariables();
                    } else {
                        MMLog.e("mIsBackupComplete = "+mIsBackupComplete);
                        if(mIsBackupComplete){
                            gotoMainScreen();
                            initCompleteVariables();
                        } else {
                            DialogBuilder.showDialog(mUserCancelOnBackupDialog);
                        }
                    }
                }
                break;
            }
            // Retry appears only after status 5 or 3 in backup mode. It retries only when
            // isAbleToBackup passes its battery and storage checks, and each of those checks shows
            // its own dialog when it fails.
            case R.id.progress_btn_prev:{
                MMLog.v("[onClick] progress_btn_prev : " + "sIsWiFiTransfer = " + sIsWiFiTransfer + ", mReceivedStatus.getTotalStatus() = " + mReceivedStatus.getTotalStatus() );
                if ( !sIsWiFiTransfer ){
                    if(((mReceivedStatus.getTotalStatus() == 5) || (mReceivedStatus.getTotalStatus() == 3))
                            && isAbleToBackup(mInterface.getBackupPath())){
                        retryBackup();
                    }
                }
                else    MMLog.e("Prev button is selected on copy mode");
                break;
            }
            // In Wi-Fi mode Next leaves after a finished transfer, or otherwise asks to cancel. In
            // backup mode an unfinished run asks to cancel; status 2 or 3 clears the notification
            // and leaves; status 5 asks about the partial backup file; anything else leaves.
            case R.id.progress_btn_next:{
                MMLog.v("[onClick] progress_btn_next : "+"sIsWiFiTransfer = "+sIsWiFiTransfer + ", mAbnormalErrorCase = " + mAbnormalErrorCase + ", mIsTransferComplete = " + mIsTransferComplete + ", mIsOTGMode = " + mIsOTGMode);
                if (sIsWiFiTransfer ){
                    if(mIsTransferComplete){
                        if( mIsOTGMode ){
                            mInterface.clearNotification();
                            finishAffinity();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }else {
                            WifiConnectionHelper.clearResources(mContext);
                            gotoMainScreen(false);
                        }
                    }   else {
                        DialogBuilder.showDialog(mUserCancelOnCopyDialog);
                    }
                } else  {
                    MMLog.e("mIsBackupComplete = "+mIsBackupComplete);
                    if(!mIsBackupComplete){
                        DialogBuilder.showDialog(mUserCancelOnBackupDialog);
                    }else if(mReceivedStatus.getTotalStatus()== 2 || mReceivedStatus.getTotalStatus()== 3){
                        mInterface.clearNotification();
                        gotoMainScreen();
                        initCompleteVariables();
                    } else if (mReceivedStatus.getTotalStatus()== 5){
                        DialogBuilder.showDialog(mSaveBackupFileDialog);
                    } else{
                        gotoMainScreen();
                        initCompleteVariables();
                    }

                }
                break;
            }
        }
    }

    /**
     * Built only once. Touch and back cannot dismiss it, and its single button closes the OTG
     * link, clears the notification, finishes the task's activities and kills the process.
     */
    @Override
    protected void createOTGOutDialog() {
        if(mOTGDisconnectedDialog == null ){
            mOTGDisconnectedDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.OTG_CONNECTION_ERROR, this, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OTGWireMove.getInstance().close();
                    mInterface.clearNotification();
                    finishAffinity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            mOTGDisconnectedDialog.setCanceledOnTouchOutside(false);
            mOTGDisconnectedDialog.setCancelable(false);
        }
    }

    /**
     * Backup mode only. It detaches the progress handler and drops pending progress updates, then
     * returns to the category list before finishing; CLEAR_TOP with SINGLE_TOP reuses that
     * activity if it is already on the stack.
     */
    private void gotoCategoryActivity() {
        if(sIsWiFiTransfer) {
            return;
        }
        if(mInterface != null) mInterface.setProgressHandler(null);
        mBackupProgressHandler.removeMessages(101);
        Intent intent = new Intent(mContext, CategoryListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("com.lge.mobilemigration.action.MIGRATION");
        startActivity(intent);
        finish();
    }


    /**
     * Used only for transfer progress, so it always writes to the Wi-Fi percent text.
     */
    private void updateProgress(int mCurrentProgress){
        mNewProgressCount = mCurrentProgress;
        mProgressTextView01.setText(FileUtils.decimalNumberLocalization(Integer.toString(mNewProgressCount)));

        SystemUtils.setGradationProgress(getApplicationContext(), mGradationProgress, mNewProgressCount, true);
    }

    /**
     * Ends the send step by stopping all step animations. It then shows either the failure state,
     * when the interface holds a fatal error code above 0, or the done layout.
     */
    private void setTransferComplete(){
        DeviceInfoUtils.initializeMediator();
        setOTGScreen(null);

        mBtnPrev.setVisibility(View.GONE);
        mBtnNext.setOnClickListener(this);
        mBtnNext.setText(getString(R.string.done));

        mProgressBackupLayout.setVisibility(View.GONE);
        mBtnLayout.setVisibility(View.VISIBLE);
        if( mStep1Animation != null ) mStep1Animation.stop();
        if( mStep2Animation != null ) mStep2Animation.stop();
        mDotAnimation.stop();
        mStepDotImageView.setImageResource(R.drawable.backup_loading_04);

        mStep01ImageView.setImageResource(R.drawable.backup_steps_01_on);
        mStep02ImageView.setImageResource(R.drawable.backup_steps_02_on);

        mPercentage.setVisibility(View.GONE);
        mSetp01TextView.setVisibility(View.GONE);
        mSetp02TextView.setVisibility(View.GONE);

        // A fatal error keeps the progress layout, marks the adapter unsuccessful and shows the
        // matching dialog through handleCopyingDataError.
        if( mInterface.getFatalErrorCode() > 0 ){
            mAdapter.setCopyingSuccess(false);
            mProgressTextView01.setTextAppearance(getApplicationContext(), R.style.backup_text_08);
            mProgressTextView01.setText(R.string.status_failed);
            mGradationProgress.setImageResource(R.drawable.backup_image_phone_fail);
            handleCopyingDataError( mInterface.getFatalErrorCode() );
        } else {
            // On success, every open dialog is cleared before the layout is replaced, and OTG mode
            // also shows a disconnect hint.
            removeAllShowingDialog();
            mTotalSize.getText().toString();
            setContentView(R.layout.bnr_process_done);
            mIsBackupCompleteLayout = true;
            setActionbar();

            ((Button)findViewById(R.id.progress_btn_next)).setOnClickListener(this);
            final TextView totalText = ((TextView)findViewById(R.id.text_estimate_size));
            if( mIsOTGMode )
                ((TextView)findViewById(R.id.text_disconnect_guide)).setVisibility(View.VISIBLE);

            totalText.setText(getString(R.string.sp_MemoryTotal_SHORT) + " : " + FileUtils.decimalNumberLocalization(FileUtils.convertCapacity(this, mFileSize)));

            ImageView imageView = (ImageView)findViewById(R.id.process_complete_image);
            if(imageView != null)
                imageView.setImageResource(R.drawable.img_help_complet_01);
            mAdapter.setCopyingSuccess(true);
        }
        mAdapter.setCurrentStatus(ProgressViewAdapter.STATUS.COMPLETE_COPYING);
        mAdapter.notifyDataSetChanged();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Group rows for sending a previous file: one row for each kind with a success count above 0.
     */
    private List<ProgressViewItemVO> mDummyList = new ArrayList<ProgressViewItemVO>();
    private void prepareSendingPreviousData(){
        // Reads the saved success counts and builds group rows for the kinds that have any. It
        // then installs a new empty ServiceStatus and an adapter in the copying state.
        makeCountOfItem(mServiceSharedPrefs.getString("backupSuccessCount", ""));

        if(mCountOfSuccedPersonalData > 0 ) {
            mDummyList.add(new ProgressViewItemVO(true, "@string/group_personal_data", 300));
        }
        if(mCountOfSuccedMediaData > 0) {
            mDummyList.add(new ProgressViewItemVO(true, "@string/group_media_data", 700));
        }
        if(mCountOfSuccedAppData > 0) {
            mDummyList.add(new ProgressViewItemVO(true, "@string/group_applications", 500));
        }

        mInterface.setServiceStatus(new ServiceStatus());
        mProgressTextView01.setText(R.string.sp_progress_view_copying);
        mStep01ImageView.setImageResource(R.drawable.backup_steps_01_on);
        mAdapter = new ProgressViewAdapter(mContext, mDummyList);
        mAdapter.setCurrentStatus(ProgressViewAdapter.STATUS.COPYING);

        if(mStep1Animation != null) mStep1Animation.stop();
    }


    /**
     * Starts the send step after the backup. A battery level below 20 stops it with a low-battery
     * notice to the peer, and a missing previous Wi-Fi backup file shows the no-data dialog.
     */
    private void doSendingData(){
        MMLog.v("doSendingData()");
        mStep02ImageView.setBackgroundResource(R.drawable.progress_step2_animation);
        mStep2Animation = (AnimationDrawable) mStep02ImageView.getBackground();
        mStep02ImageView.setImageDrawable(mStep2Animation);
        mStep2Animation.start();
        if(mStep1Animation != null) mStep1Animation.stop();
        if(mBatteryLevel < 20 ) {
            WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_LOW_BATTERY");
            WifiConnectionHelper.clearResources(mContext);
            DialogBuilder.showDialog(mLowBatteryDuringTransferDialog);
            return;
        }

        if(BackupFileManager.isPreviousWiFiBackupFileExist(mContext)) {
            MMLog.v("mCountOfSuccedMediaData = " + mCountOfSuccedMediaData + ", mCountOfSuccedPersonalData = " + mCountOfSuccedPersonalData);
            // The transfer handler is registered before anything is sent, so the first progress
            // message is received.
            mStartSendingflag = true;
            mTransferProgressHandler = new TransferProgressHandler(this);
            mInterface.setTransProgressHandler(mTransferProgressHandler);
            initWidgetBeforeCopy();

            // Outside OTG mode this resets the multi-transfer counters, builds the file list,
            // sends the item counts to the peer and then starts sending. In OTG mode it only shows
            // the sending animation and clears the notification.
            if(! BNRMediator.getInstance().isOTGCopyMode()){
                sMultiTransferAppIndex = 0;
                sMultiTransferCompletedAppList.clear();
                prepareMultiTransferFileList();
                sendDeviceInfo();
                sendBackupData();
            }else{
                mPercentage.setVisibility(View.GONE);
                mSetp01TextView.setVisibility(View.GONE);
                mSetp02TextView.setVisibility(View.GONE);
                mGradationProgress.setVisibility(View.GONE);
                mProgressTextView01.setTextAppearance(getApplicationContext(), R.style.backup_text_08);
                mProgressTextView01.setText(R.string.backup_sending_data);
                mEmptyPhoneImage.setImageResource(R.drawable.connecting_device_animation);
                AnimationDrawable mAnimation = (AnimationDrawable) mEmptyPhoneImage.getDrawable();

                if(mAnimation != null) mAnimation.start();

                mInterface.clearNotification();
            }
        } else {
            WifiConnectionHelper.clearResources(mContext);
            DialogBuilder.showDialog(mBackupFailedNoDataDialog);
        }
    }

    /**
     * Runs only for a multi-transfer. Media paths come first, then the Wi-Fi backup file if it
     * exists, and each file's length is added to mMultiTransferLbfMediaSize.
     */
    private void prepareMultiTransferFileList(){
        if( BNRMediator.getInstance().isMultiTransfer() ){
            mMultiTransferLbfMediaList = getMediaFilePath( BNRMediator.getInstance().getMultiTransferMediaList() );

            String pathWifi = mServiceSharedPrefs.getString("backupPathWifi", "");
            // The preference value is joined directly to the file name, so it is expected to end
            // with a separator.
            File file = new File(pathWifi + "LGBackup_WiFi.lbf");
            mWirelessBackupFile = file.exists() ? file.getAbsolutePath() : null;
            if(mWirelessBackupFile != null) {
                mMultiTransferLbfMediaList.add(mWirelessBackupFile);
                mMultiTransferLbfMediaSize += new File(mWirelessBackupFile).length();
            }
        }
    }

    /**
     * Converts files to path strings and adds each file's length to mMultiTransferLbfMediaSize. A
     * null list gives an empty result.
     */
    private ArrayList<String> getMediaFilePath(ArrayList<File> list) {
        ArrayList<String> out = new ArrayList<String>();
        if( list != null ) {
            for( File file : list) {
                out.add(file.getPath());
                mMultiTransferLbfMediaSize += file.length();
            }
        }
        return out;
    }

    /**
     * Fills this device's shared DeviceInfo with the item counts, the estimated size and the
     * account names, plus the multi-transfer fields when enabled. It then asks the interface to
     * send QMOVE_DATA_COUNT.
     */
    private void sendDeviceInfo() {
        DeviceInfo myInfo = DeviceInfo.Holder.getMyDeviceInfo(mContext);

        myInfo.setMediaCount(String.valueOf(mCountOfSuccedMediaData));
        myInfo.setPersonalCount(String.valueOf(mCountOfSuccedPersonalData));
        myInfo.setDownloadAppsCount(String.valueOf(mCountOfSuccedAppData));
        myInfo.setMessageType("QMOVE_DATA_COUNT");
        myInfo.setEstimatedSize(String.valueOf(mFileSize));
        myInfo.setGoogleAccounts(SystemUtils.getAccountName(mContext, "com.google"));

        if(BNRMediator.getInstance().isMultiTransfer()) {
            // A null app list counts as 0 apps.
            int multiTransferAppCount = BNRMediator.getInstance().getMultiTransferAppList() != null ? BNRMediator.getInstance().getMultiTransferAppList().size() : 0;
            myInfo.setMultiTransferAppCount(String.valueOf(multiTransferAppCount));
            myInfo.setMultiTransferProgressRate(String.valueOf(getMultiTransferProgressRate(multiTransferAppCount)));
            myInfo.setRestoreChangeStorageMode(String.valueOf(BNRMediator.getInstance().getRestoreChangeStorageMode()));
            MMLog.d("Multi Transfer ProgressRate : "+ getMultiTransferProgressRate(multiTransferAppCount) +", DLApp : " + multiTransferAppCount);
        }

        mInterface.sendMessage( "QMOVE_DATA_COUNT" );
    }

    /**
     * Returns the share of file bytes in an estimated total in which each app counts as
     * DEFAULT_APP_SIZE. For example, 60 MiB of files and 2 apps give 60 / (60 + 60) = 50. With 0
     * bytes and 0 apps the division yields NaN, which the cast turns into 0 and the clamp into 10;
     * values above 100 become 50.
     */
    private int getMultiTransferProgressRate(int multiTransferAppCount) {
        double pos = mMultiTransferLbfMediaSize;
        double positonTotal = pos + (multiTransferAppCount * DEFAULT_APP_SIZE);
        int rate = (int)(( pos / positonTotal) * 100);
        if(rate <= 0 )  rate = 10;
        if(rate > 100) rate = 50;
        return rate;
    }

    /**
     * Switches to the send view: step 2 text, a restarted dot animation, 0% progress and a Cancel
     * button. The back gradation is hidden, and the list is made non-expandable and put in the
     * copying state.
     */
    private void initWidgetBeforeCopy(){
        mProgressWifiLayout.setVisibility(View.VISIBLE);
        mProgressBackupLayout.setVisibility(View.GONE);

        mSetp01TextView.setVisibility(View.GONE);
        mSetp02TextView.setVisibility(View.VISIBLE);
        mStepDotImageView.setImageResource(0);
        mStepDotImageView.setBackgroundResource(R.drawable.progress_dot_animation);
        mDotAnimation = (AnimationDrawable)mStepDotImageView.getBackground();
        mDotAnimation.start();

        mNewProgressCount = 0;
        mProgressTextView01.setText(FileUtils.decimalNumberLocalization(Integer.toString(0)));
        SystemUtils.setGradationProgress(getApplicationContext(), mGradationProgress, mNewProgressCount, true);
        mBtnPrev.setVisibility(View.GONE);
        mBtnNext.setOnClickListener(this);
        mBtnNext.setText(R.string.sp_btn_cancel_NORMAL);
        mBtnNext.setVisibility(View.VISIBLE);

        if(mGradationBackProgress != null )
            mGradationBackProgress.setVisibility(View.INVISIBLE);

        mAdapter.setCurrentStatus(ProgressViewAdapter.STATUS.COPYING);
        mAdapter.setExpandable(false);
        mListView.setOnGroupExpandListener(null);

        mAdapter.notifyDataSetChanged();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Sending a previous file calls retry on the interface with the fixed code 158. A
     * multi-transfer sends the prepared list only when it is not empty, and any other case calls a
     * plain transfer.
     */
    private void sendBackupData() {
        MMLog.v("sendBackupData()");
        if(mSendPreviousFileflag)   mInterface.retry(158);
        else {
            if(BNRMediator.getInstance().isMultiTransfer()){
                if(mMultiTransferLbfMediaList.size() > 0) {
                    mInterface.multiFileTransfer(mMultiTransferLbfMediaList);
                }
            } else {
                mInterface.transfer();
            }
        }
    }

    /**
     * Starts the app backup thread and keeps it in the static field so that gotoMainScreen can
     * stop it.
     */
    private void startBackupTransferAppThread(){
        sMTDownloadAppThread = new MultiTransferDownloadAppThread();
        sMTDownloadAppThread.start();
    }

    /**
     * Backs up one app at a time into the backup directory and sends each one as a single-file
     * multi-transfer. It waits for the matching completion index before deleting that archive and
     * moving to the next app.
     */
    class MultiTransferDownloadAppThread extends Thread {
        /**
         * volatile, because the UI thread writes it and the worker thread reads it; without it the
         * loop might not see the stop request.
         */
        private volatile boolean mIsStop = false;
        public void stopThread() {
            mIsStop = true;
        }

        @Override
        public void run() {
            String targetBackupPath = BackupFileManager.getBackupDirName(sActivity);
            // The trailing separator is removed before the directory is passed to
            // backupAppForOnePkg.
            if(targetBackupPath.endsWith("/")) targetBackupPath= targetBackupPath.substring(0, targetBackupPath.length() - 1);

            AppManager manager = new AppManager(mContext);
            ArrayList<String> applist = BNRMediator.getInstance().getMultiTransferAppList();
            if( applist == null ) return;
            int idx = 0;
            for(String app : applist) {
                MMLog.d("startBackupTransferAppThread() : "+app);
                String appTarPath = manager.backupAppForOnePkg(app, targetBackupPath);
                MMLog.d("appTarPath : "+appTarPath);
                // A stop request after an app is archived deletes that archive and ends the
                // thread.
                if(mIsStop) {
                    MMLog.e("escape download thread ~~~~~~~~~~~~");
                    new File(appTarPath).delete();
                    return;
                }
                ArrayList<String> copylist = new ArrayList<String>();
                copylist.add(appTarPath);
                // App k waits for index k + 1. The handler turns the first completion (index 0)
                // into starting this thread and records only later indexes, so the first app waits
                // for 1, the second for 2, and so on.
                mInterface.multiFileTransfer(copylist);
                // wait until the transfer of this app is reported as completed
                while(!sMultiTransferCompletedAppList.contains(idx + 1)){
                    if(mIsStop) {
                        MMLog.e("escape download thread ~~~~~~~~~~~~");
                        new File(appTarPath).delete();
                        return;
                    }
                }
                new File(appTarPath).delete();
                idx++;
            }
        }
    }

    /**
     * Counts non-group rows with a pim success count or a media success size above 0, adding to
     * the current totals. Any row with a fail code above 0 adds its resolved name to
     * mBackupFailedList.
     */
    private void checkBackupDataCount(List<ProgressViewItemVO> jobListItem){
        for ( int i = 0 ; i < jobListItem.size() ; i++ ){
            ProgressViewItemVO item = jobListItem.get(i);
            if(!item.IsGroup()){
                if(item.getGroupId() == 300 && item.getSuccessCount() > 0 ) {
                    mCountOfSuccedPersonalData ++ ;
                }else if(item.getGroupId() == 700 && item.getSuccessSize() > 0 ){
                    mCountOfSuccedMediaData ++ ;
                }
                if(item.getFailCode() > 0 ){
                    mBackupFailedList.add(getValue(item.getUnitName()));
                }
            }
        }
        MMLog.e("[checkBackupDataCount]Personal : " + mCountOfSuccedPersonalData + ", Media : " + mCountOfSuccedMediaData);
    }

    /**
     * Maps a fail code to its dialog and, where needed, a notice to the peer, and returns true
     * when the code is handled; NO_ERROR also returns true. It returns false only for an unknown
     * code other than NO_DATA before the transfer completes, which lets setBackupComplete show the
     * generic failure dialog.
     */
    private boolean handleCopyingDataError(int errcode){
        MMLog.d("[handleTransferError]errcode = " + errcode +", sIsTransferComplete = "+mIsTransferComplete );
        if (ErrorCode.NO_ERROR.value() == errcode) {
            MMLog.d("[handleTransferError]NO_ERROR");
            return true;
        } else {
            // Any failure dialog already showing is removed first, so the specific one replaces
            // it.
            DialogBuilder.removeDialogIfShowing(mBackupFailedDialog);
            DialogBuilder.removeDialogIfShowing(mBackupFailedPartiallyDialog);

            // A network exception while Wi-Fi is still on counts as a disconnect, shown for the
            // backup or transfer phase unless the peer's cancel dialog is already up. With Wi-Fi
            // off it is handled as Wi-Fi being turned off.
            if (errcode == ErrorCode.WIFI_NETWORK_EXCEPTION.value()) {
                MMLog.e("[handleTransferError]WIFI_NETWORK_EXCEPTION");
                WifiConnectionHelper.clearResources(mContext);
                if( WifiConnectionHelper.isWifiEnabled(mContext) ) {
                    if (!mIsTransferComplete) {
                        if (!DialogBuilder.isShowing(mUserCancelFromReceiverDuringBackupDialog))
                            DialogBuilder.showDialog(mDisconnectedDuringBackupDialog);
                    } else {
                        if (!DialogBuilder.isShowing(mUserCancelFromReceiverDuringTransferDialog))
                            DialogBuilder.showDialog(mDisconnectedDuringTransferDialog);
                    }
                } else {
                    if(!mIsTransferComplete){
                        DialogBuilder.showDialog(mWifiTurnOffDuringBackupDialog);
                    } else {
                        DialogBuilder.showDialog(mWifiTurnOffDuringTransferDialog);
                    }
                }
            } else if(errcode == ErrorCode.WIFI_DISABLED.value()) {
                MMLog.e("[handleTransferError]WIFI_DISABLED");
                WifiConnectionHelper.clearResources(mContext);
                if(!mIsTransferComplete){
                    DialogBuilder.showDialog(mWifiTurnOffDuringBackupDialog);
                } else {
                    DialogBuilder.showDialog(mWifiTurnOffDuringTransferDialog);
                }

            } else if( errcode == ErrorCode.LOW_BATTERY.value() ){
                // Local conditions are sent to the peer before resources are released. Codes
                // reported by the new device only release resources and show their dialog.
                MMLog.e("[handleTransferError]LOW_BATTERY");
                WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_LOW_BATTERY");
                WifiConnectionHelper.clearResources(mContext);
                if(!mIsTransferComplete) {
                    DialogBuilder.showDialog(mLowBatteryToRunCopyDialog);
                } else {
                    DialogBuilder.showDialog(mLowBatteryDuringTransferDialog);
                }
            } else if( errcode == ErrorCode.MEMORY_FULL.value() ){
                MMLog.e("[handleTransferError]MEMORY_FULL");
                WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_STORAGE_FULL");
                WifiConnectionHelper.clearResources(mContext);
                DialogBuilder.showDialog(mStorageFullOnCopyDialog);
            } else if( errcode == ErrorCode.NO_SDCARD.value() ){
                MMLog.e("[handleTransferError]NO_SDCARD");
                WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_NO_STORAGE");
                WifiConnectionHelper.clearResources(mContext);
                DialogBuilder.showDialog(mNoStorageOnCopyDialog);
            } else if( errcode == ErrorCode.USER_CANCEL.value() ){
                // A local user cancel shows nothing and still counts as handled.
                MMLog.e("[handleTransferError]USER_CANCEL");
            } else if( errcode == ErrorCode.USER_CANCEL_ON_NEW_DEVICE.value() ){
                MMLog.e("[handleTransferError]USER_CANCEL_ON_NEW_DEVICE");
                WifiConnectionHelper.clearResources(mContext);
                if(!mIsTransferComplete) {
                    DialogBuilder.showDialog(mUserCancelFromReceiverDuringBackupDialog);
                } else {
                    DialogBuilder.showDialog(mUserCancelFromReceiverDuringTransferDialog);
                }
            } else if( errcode == ErrorCode.LOW_BATTERY_ON_NEW_DEVICE.value() ){
                MMLog.e("[handleTransferError]LOW_BATTERY_ON_NEW_DEVICE");
                WifiConnectionHelper.clearResources(mContext);
                DialogBuilder.showDialog(mLowBatteryFromReceiverDialog);
            } else if( errcode == ErrorCode.MEMORY_FULL_ON_NEW_DEVICE.value() ){
                MMLog.e("[handleTransferError]MEMORY_FULL_ON_NEW_DEVICE");
                WifiConnectionHelper.clearResources(mContext);
                DialogBuilder.showDialog(mStorageFullFromReceiverDialog);
            } else if( errcode == ErrorCode.NO_SDCARD_ON_NEW_DEVICE.value()){
                MMLog.e("[handleTransferError]NO_SDCARD_ON_NEW_DEVICE");
                WifiConnectionHelper.clearResources(mContext);
                DialogBuilder.showDialog(mNoStorageFromReceiverDialog);
            } else {
                // Unknown codes after the transfer completes show nothing and still return true.
                MMLog.e("[handleTransferError]UNKNOWN");
                if(!mIsTransferComplete){
                    if( errcode == ErrorCode.NO_DATA.value() ){
                        MMLog.e("[handleTransferError]NO_DATA");
                        WifiConnectionHelper.clearResources(mContext);
                        DialogBuilder.showDialog(mBackupFailedNoDataDialog);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private String getValue(String str) {
        if(str == null) return "";

        String packageName = mContext.getPackageName();
        String keyID = str.substring(str.indexOf("/")+1);
        int id = mContext.getResources().getIdentifier(keyID, "string", packageName);
        String value = mContext.getString(id);

        return value;
    }

    /**
     * Builds two header strings followed by one line for each non-null failed name.
     */
    private String getBackupFailedPartiallyMessage(){
        StringBuilder msg = new StringBuilder();
        msg.append(getString(R.string.sp_backup_failed_partially_dialog_msg01) + "\n\n");
        msg.append(getString(R.string.sp_backup_failed_partially_dialog_msg02) + "\n");

        for(int i=0 ; i < mBackupFailedList.size() ; i++) {
            if( mBackupFailedList.get(i) != null) {
                msg.append(mBackupFailedList.get(i) + "\n");
            }
        }
        MMLog.v(msg.toString()+"");
        return msg.toString();
    }

    /**
     * Checks in order: battery below 20, no known volume for the path, an unmounted volume or 0
     * free bytes, and selected media size at least equal to the free space. The first failing
     * check shows its dialog, with a peer notice in Wi-Fi mode, and returns false. Without a
     * volume list only the battery is checked.
     */
    @Override
    protected boolean isAbleToBackup(String path) {
        if(mInterface == null)
            return false;

        if(mBatteryLevel < 20) {

            if( sIsWiFiTransfer ){
                WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_LOW_BATTERY");
                WifiConnectionHelper.clearResources(mContext);
                DialogBuilder.showDialog(mLowBatteryToRunCopyDialog);
            } else {
                DialogBuilder.showDialog(mLowBatteryToRunBackupDialog);
            }
            return false;
        }
        long availableSpace = FileUtils.getAvailableSize(path);
        MMLog.d("path = " + path + ", availableSize = " + availableSpace);

        long selectedMediaTotalSize = 0;
        Map<Integer, Long> media_map = mInterface.getMediaSizeMap();
        for (Integer grpId : media_map.keySet()) {
            selectedMediaTotalSize += media_map.get(grpId);
        }

        MMLog.d("selected media total size = " + selectedMediaTotalSize);

        StorageVolumeListVO svlVO = mInterface.getStorageVolumeList();
        if(svlVO != null) {
            StorageVolumeVO sv = svlVO.getVolumeByPath(path);
            if(sv == null) {
                if( sIsWiFiTransfer ){
                    WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_NO_STORAGE");
                    WifiConnectionHelper.clearResources(mContext);
                    DialogBuilder.showDialog(mNoStorageOnCopyDialog);
                } else {
                    DialogBuilder.showDialog(mNoStorageOnBackupDialog);
                }
                return false;
            }
            if(!sv.isMounted() || availableSpace == 0) {
                if( sIsWiFiTransfer ){
                    WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_NO_STORAGE");
                    WifiConnectionHelper.clearResources(mContext);
                    DialogBuilder.showDialog(mNoStorageOnCopyDialog);
                } else {
                    DialogBuilder.showDialog(mNoStorageOnBackupDialog);
                }
                return false;
            }

            // Only media sizes are compared. Because the check uses >=, 2 GB selected against
            // exactly 2 GB free fails.
            if(selectedMediaTotalSize >= availableSpace) {
                if( sIsWiFiTransfer ){
                    WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_STORAGE_FULL");
                    WifiConnectionHelper.clearResources(mContext);
                    DialogBuilder.showDialog(mStorageFullOnCopyDialog);
                } else {
                    DialogBuilder.showDialog(mStorageFullOnBackupDialog);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the progress view to its starting look, with a new adapter over the original group
     * rows. It refreshes the storage type from the volume that holds the backup path, then
     * restarts the same job list.
     */
    private void retryBackup(){
        MMLog.v("retryBackup()");
        mNewProgressCount = 0;
        mIsBackupComplete = false;

        mAdapter = new ProgressViewAdapter(mContext, mProgressGroupList);
        mAdapter.setWifiTransfer(sIsWiFiTransfer);
        initGroup(10, 0);
        mBtnPrev.setVisibility(View.GONE);
        mBtnNext.setOnClickListener(this);
        mBtnNext.setText(R.string.sp_btn_cancel_NORMAL);
        mBtnNext.setVisibility(View.VISIBLE);
        mListView.setAdapter(mAdapter);

        mProgressIncompleteTextView.setVisibility(View.GONE);

        if ( sIsWiFiTransfer ){
            mProgressTextView01.setTextAppearance(getApplicationContext(), R.style.backup_text_04);
            mProgressTextView01.setText(FileUtils.decimalNumberLocalization("0"));
        }else {
            mProgressTextView02.setTextAppearance(getApplicationContext(), R.style.backup_text_04);
            mProgressTextView02.setText(FileUtils.decimalNumberLocalization("0"));
        }

        mPercentage.setVisibility(View.VISIBLE);
        mProgressFileNameTextView.setVisibility(View.GONE);
        mGradationProgress.setImageResource(0);
        mGradationProgress.setBackgroundColor(Color.parseColor("#0bc5d1"));
        SystemUtils.setGradationProgress(getApplicationContext(), mGradationProgress,0);
        mGradationProgress.setVisibility(View.VISIBLE);

        // The type falls back to UNDEFINED when the path matches no volume. With no volume list
        // the type is left unchanged.
        StorageVolumeListVO svl = mInterface.getStorageVolumeList();
        if (svl != null) {
            StorageVolumeVO sv = svl.getVolumeByPath(mInterface.getBackupPath());
            if(sv != null) mInterface.setStorageType(sv.getType());
            else mInterface.setStorageType(StorageType.UNDEFINED);
        }
        mInterface.retryBackup(mMigragionListVo);
    }

    /**
     * Creates this screen's dialogs after the base dialogs. Each create method does nothing if its
     * dialog already exists.
     */
    @Override
    protected void createDialog() {
        super.createDialog();
        createGoBackToCategoryListDialog();
        createSaveBackupFileDialog();
        createUserCancelOnCopyDialog();
        createUserCancelOnBackupDialog();
        createAbnormalAppCloseOnBackupDialog();
        createBackupFailedPartiallyDialog();
        createBackupFailedDialog();
        createBackupFailedNoDataDialog();
        createDisconnectedDuringTransferDialog();
        createWifiTurnOffDuringTransferDialog();
        createLowBatteryDuringTransferDialog();

        createLowBatteryFromReceiverDialog();
        createStorageFullFromReceiverDialog();
        createNoStorageFromReceiverDialog();

        createUserCancelFromReceiverDuringTransferDialog();
    }

    /**
     * Dismisses only dialogs that are showing and keeps the objects for reuse. It always returns
     * true.
     */
    @Override
    protected boolean removeAllShowingDialog() {
        super.removeAllShowingDialog();
        DialogBuilder.removeDialogIfShowing(mGoBackToCategoryListDialog);
        DialogBuilder.removeDialogIfShowing(mSaveBackupFileDialog);
        DialogBuilder.removeDialogIfShowing(mAbnormalAppCloseOnBackupDialog);
        DialogBuilder.removeDialogIfShowing(mUserCancelOnCopyDialog);
        DialogBuilder.removeDialogIfShowing(mUserCancelOnBackupDialog);
        DialogBuilder.removeDialogIfShowing(mBackupFailedNoDataDialog);
        DialogBuilder.removeDialogIfShowing(mBackupFailedPartiallyDialog);
        DialogBuilder.removeDialogIfShowing(mBackupFailedDialog);
        DialogBuilder.removeDialogIfShowing(mLowBatteryDuringTransferDialog);
        DialogBuilder.removeDialogIfShowing(mDisconnectedDuringTransferDialog);
        DialogBuilder.removeDialogIfShowing(mWifiTurnOffDuringTransferDialog);
        DialogBuilder.removeDialogIfShowing(mLowBatteryFromReceiverDialog);
        DialogBuilder.removeDialogIfShowing(mStorageFullFromReceiverDialog);
        DialogBuilder.removeDialogIfShowing(mNoStorageFromReceiverDialog);
        DialogBuilder.removeDialogIfShowing(mUserCancelFromReceiverDuringTransferDialog);
        return true;
    }

    /**
     * Removes each dialog and sets its field to null, so a later createDialog builds it again.
     */
    @Override
    protected void destroyAllDialog() {
        super.destroyAllDialog();
        DialogBuilder.removeDialog(mGoBackToCategoryListDialog);
        mGoBackToCategoryListDialog = null;

        DialogBuilder.removeDialog(mSaveBackupFileDialog);
        mSaveBackupFileDialog = null;

        DialogBuilder.removeDialog(mAbnormalAppCloseOnBackupDialog);
        mAbnormalAppCloseOnBackupDialog = null;

        DialogBuilder.removeDialog(mUserCancelOnCopyDialog);
        mUserCancelOnCopyDialog = null;

        DialogBuilder.removeDialog(mUserCancelOnBackupDialog);
        mUserCancelOnBackupDialog = null;

        DialogBuilder.removeDialog(mBackupFailedPartiallyDialog);
        mBackupFailedPartiallyDialog = null;

        DialogBuilder.removeDialog(mBackupFailedDialog);
        mBackupFailedDialog = null;

        DialogBuilder.removeDialog(mBackupFailedNoDataDialog);
        mBackupFailedNoDataDialog = null;

        DialogBuilder.removeDialog(mLowBatteryDuringTransferDialog);
        mLowBatteryDuringTransferDialog = null;

        DialogBuilder.removeDialog(mDisconnectedDuringTransferDialog);
        mDisconnectedDuringTransferDialog = null;

        DialogBuilder.removeDialog(mWifiTurnOffDuringTransferDialog);
        mWifiTurnOffDuringTransferDialog = null;

        DialogBuilder.removeDialog(mLowBatteryFromReceiverDialog);
        mLowBatteryFromReceiverDialog = null;

        DialogBuilder.removeDialog(mStorageFullFromReceiverDialog);
        mStorageFullFromReceiverDialog = null;

        DialogBuilder.removeDialog(mNoStorageFromReceiverDialog);
        mNoStorageFromReceiverDialog = null;

        DialogBuilder.removeDialog(mUserCancelFromReceiverDuringTransferDialog);
        mUserCancelFromReceiverDuringTransferDialog = null;

    }

    /**
     * The first listener only dismisses. The second clears the notification and returns to the
     * category list.
     */
    private void createGoBackToCategoryListDialog(){
        if(mGoBackToCategoryListDialog==null){
            mGoBackToCategoryListDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.GO_BACK_TO_CATAGORY_LIST, this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mInterface.clearNotification();
                    gotoCategoryActivity();
                }
            });
        }
    }

    /**
     * The first listener calls cleanBackupFile and runMediaScan and then leaves; the second clears
     * the notification and leaves. Both clear the completion flags.
     */
    private void createSaveBackupFileDialog(){
        if(mSaveBackupFileDialog==null){
            mSaveBackupFileDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.SAVE_BACKUP_FILE, this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if( mInterface != null ){
                            mInterface.cleanBackupFile();
                            mInterface.runMediaScan();
                        }

                        gotoMainScreen();
                        initCompleteVariables();
                    }
                }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mInterface.clearNotification();
                    gotoMainScreen();
                    initCompleteVariables();
                }
            });
        }
    }

    /**
     * Clears the three static completion flags so the next run of this screen starts fresh.
     */
    private void initCompleteVariables() {
        mIsTransferComplete = false;
        mIsBackupComplete = false;
        mIsBackupCompleteLayout = false;
    }

    /**
     * Confirming in Wi-Fi mode marks the job cancelled both here and in the interface and sends
     * QMOVE_USER_CANCEL to the peer. It then releases connection resources, leaves and shows a
     * cancelled toast.
     */
    private void createUserCancelOnCopyDialog(){
        if(mUserCancelOnCopyDialog==null){
            mUserCancelOnCopyDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.USER_CANCEL_ON_COPY, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if( BaseActivity.sIsWiFiTransfer ){
                        mInterface.setCancelled(true);
                        mIsCancelled = true;
                        WifiConnectionHelper.sendMessageToServer(ProgressViewActivity.this, "QMOVE_USER_CANCEL");
                        WifiConnectionHelper.clearResources(ProgressViewActivity.this, false);
                        gotoMainScreen(false);
                        Toast.makeText(mContext, R.string.sp_Canceled_NORMAL, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Confirming marks the job cancelled here and in the interface, leaves for the main screen and
     * clears the completion flags.
     */
    private void createUserCancelOnBackupDialog(){
        if(mUserCancelOnBackupDialog==null){
            mUserCancelOnBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.USER_CANCEL_ON_BACKUP, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mInterface.setCancelled(true);
                    mIsCancelled = true;
                    gotoMainScreen();
                    initCompleteVariables();
                }
            });
        }
    }

    /**
     * A dialog whose single button only dismisses it.
     */
    private void createAbnormalAppCloseOnBackupDialog(){
        if(mAbnormalAppCloseOnBackupDialog==null){
            mAbnormalAppCloseOnBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ERROR_ABNORMAL_APP_CLOSE_ON_BACKUP, this, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The first listener cancels the copy through WifiConnectionHelper.userCancelled. The second
     * tells an OTG host "backupdone" and continues to the send step with the partial backup.
     */
    private void createBackupFailedPartiallyDialog() {
        if(mBackupFailedPartiallyDialog==null){
            mBackupFailedPartiallyDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.WIFI_BACKUP_FAIL_PARTIALLY, this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WifiConnectionHelper.userCancelled( ProgressViewActivity.this, false, false );
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if( BNRMediator.getInstance().isOTGCopyMode() )
                        OTGWireMove.getInstance().writeCmdToHost("backupdone");
                    dialog.dismiss();
                    doSendingData();
                }
            });
        }
    }

    /**
     * The first listener cancels the copy. The second retries the backup only when isAbleToBackup
     * passes.
     */
    private void createBackupFailedDialog() {
        if(mBackupFailedDialog==null){
            mBackupFailedDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.WIFI_BACKUP_FAIL, this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WifiConnectionHelper.userCancelled( ProgressViewActivity.this, false, false );
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if ( isAbleToBackup( mInterface.getBackupPath() )) retryBackup();
                }
            });
        }
    }

    /**
     * Its single button dismisses and leaves for the main screen with flag false.
     */
    private void createBackupFailedNoDataDialog(){
        if(mBackupFailedNoDataDialog==null){
            mBackupFailedNoDataDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.WIFI_BACKUP_FAIL_NO_DATA, this, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(false);
                }
            });
        }
    }

    /**
     * Both listeners leave for the main screen. In OTG mode the first also closes the link, clears
     * the notification and kills the process.
     */
    private void createLowBatteryDuringTransferDialog() {
        if(mLowBatteryDuringTransferDialog==null){
            mLowBatteryDuringTransferDialog = DialogBuilder.createAlertDialog( DIALOG_TYPE.WIFI_ERROR_LOW_BATTERY_DURING_TRANSFER, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(false);
                    if( BNRMediator.getInstance().isOTGCopyMode() ){
                        OTGWireMove.getInstance().close();
                        mInterface.clearNotification();
                        finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(true);
                }
            } );
        }
    }

    /**
     * The first listener leaves with flag false and the second with flag true.
     */
    private void createDisconnectedDuringTransferDialog() {
        if(mDisconnectedDuringTransferDialog==null){
            mDisconnectedDuringTransferDialog = DialogBuilder.createAlertDialog( DIALOG_TYPE.WIFI_ERROR_DISCONNECTED_DURING_TRANSFER, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(true);
                }
            });
        }
    }

    /**
     * Same two exits as the disconnect dialog: flag false from the first listener, true from the
     * second.
     */
    private void createWifiTurnOffDuringTransferDialog() {
        if(mWifiTurnOffDuringTransferDialog==null){
            mWifiTurnOffDuringTransferDialog = DialogBuilder.createAlertDialog( DIALOG_TYPE.WIFI_ERROR_WIFI_OFF_DURING_TRANSFER, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(true);
                }
            });
        }
    }

    /**
     * Shown when the new device reports low battery. Both listeners leave, passing false and true
     * respectively.
     */
    private void createLowBatteryFromReceiverDialog() {
        if(mLowBatteryFromReceiverDialog==null){
            mLowBatteryFromReceiverDialog = DialogBuilder.createAlertDialog( DIALOG_TYPE.WIFI_ERROR_LOW_BATTERY_FROM_RECEIVER, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(true);
                }
            });
        }
    }

    /**
     * Shown when the new device reports full storage. Both listeners leave, passing false and true
     * respectively.
     */
    private void createStorageFullFromReceiverDialog() {
        if(mStorageFullFromReceiverDialog==null){
            mStorageFullFromReceiverDialog = DialogBuilder.createAlertDialog( DIALOG_TYPE.WIFI_ERROR_STORAGE_FULL_FROM_RECEIVER, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(true);
                }
            });
        }
    }

    /**
     * Shown when the new device reports no storage. Both listeners leave, passing false and true
     * respectively.
     */
    private void createNoStorageFromReceiverDialog() {
        if(mNoStorageFromReceiverDialog==null){
            mNoStorageFromReceiverDialog = DialogBuilder.createAlertDialog( DIALOG_TYPE.WIFI_ERROR_NO_STORAGE_FROM_RECEIVER, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(true);
                }
            });
        }
    }

    /**
     * Shown when the new device's user cancels after the backup phase. Both listeners leave,
     * passing false and true respectively.
     */
    private void createUserCancelFromReceiverDuringTransferDialog() {
        if(mUserCancelFromReceiverDuringTransferDialog==null){
            mUserCancelFromReceiverDuringTransferDialog = DialogBuilder.createAlertDialog( DIALOG_TYPE.WIFI_ERROR_USER_CANCEL_FROM_RECEIVER_DURING_TRANSFER, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoMainScreen(true);
                }
            });
        }
    }

    /**
     * The base creates the dialog first, so its message can then be replaced with one that names
     * the selected storage.
     */
    @Override
    protected void createStorageFullOnBackupDialog() {
        super.createStorageFullOnBackupDialog();
        mStorageFullOnBackupDialog
                .setMessage(getString(
                        R.string.sp_mobile_migration_not_enough, getSelectedStorageName()));
    }

    /**
     * Names the selected storage in the no-storage message once the base has created the dialog.
     */
    @Override
    protected void createNoStorageOnBackupDialog() {
        super.createNoStorageOnBackupDialog();
        mNoStorageOnBackupDialog.setMessage(getString(R.string.sp_Dialog_no_sdcard, getSelectedStorageName()));
    }

    /**
     * SD card and internal storage each have their own name. Any value below the SD card value is
     * named USB storage, and anything else gives an empty string.
     */
    private String getSelectedStorageName(){
        return mSelectedStorageNum==StorageType.SD_CARD.value()?
                getString(R.string.location_sd_card):
                    mSelectedStorageNum==StorageType.INTERNAL_STORAGE.value()?
                            getString(R.string.location_internal):
                                mSelectedStorageNum<StorageType.SD_CARD.value()?
                                        getString(R.string.sp_usb_storage_NORMAL):"";
    }

    /**
     * Parses "P:3;M:5;A:2" into personal 3, media 5 and apps 2; any key other than P or M sets the
     * app count. A part without a colon is logged and skipped, and an empty string splits into one
     * empty part, which is logged.
     */
    private void makeCountOfItem(String itemCount){
        MMLog.d("itemcount : " + itemCount);
        String[] temp = itemCount.split(";");
        if(temp == null) return;

        for(int i=0 ; i < temp.length ; i++ ){
            String[] split = temp[i].split(":");
            if(split != null && split.length >= 2 ) {
                if( split[0].equals("P") ) {
                    mCountOfSuccedPersonalData = Integer.parseInt(split[1]);
                } else if( split[0].equals("M") ){
                    mCountOfSuccedMediaData = Integer.parseInt(split[1]);
                } else {
                    mCountOfSuccedAppData = Integer.parseInt(split[1]);
                }
            } else {
                MMLog.e("saved ItemCount is null : " + i);
            }
        }
    }

    /**
     * Clears the completion flags and asks a running app thread to stop before passing the flag to
     * WifiConnectionHelper.gotoMainScreen.
     */
    private void gotoMainScreen(boolean flag){
        initCompleteVariables();
        if(sMTDownloadAppThread != null) sMTDownloadAppThread.stopThread();
        WifiConnectionHelper.gotoMainScreen(this, false, flag);
    }

    /**
     * This is a class for handling Q-Move messages coming from service.
     */
    class QWModuleUIHandlerProgress extends QWModuleUIHandler {

        QWModuleUIHandlerProgress(BaseActivity activity) {
            super(activity);
        }

        /**
         * Connection-setup callbacks have nothing to do on this screen.
         */
        @Override
        public void onQMoveConnectSelectApRetry(Message msg) {}

        @Override
        public void onQMoveConnectFatalError(Message msg){
            // Fatal errors are ignored while the service flags say a backup or transfer is
            // running. Otherwise the interface's fatal code is handled like any copy error.
            boolean isBackupRunning = mServiceSharedPrefs.getBoolean("isBackupRunning", false);
            boolean isTransfering = mServiceSharedPrefs.getBoolean("isTransferRunning", false);
            MMLog.v("[onQMoveReceiveMsg]isBackupRunning = " + isBackupRunning + ", isTransfering = " + isTransfering);
            if (isBackupRunning || isTransfering) return;

            int errcode = mInterface.getFatalErrorCode();

            handleCopyingDataError( errcode );
        }

        @Override
        public void onQMoveConnectSearchDeviceResult(Message msg){}

        @Override
        public void onQMoveConnectNoAPSearched(Message msg) {}

        @Override
        public void onQMoveConnectRecvDeviceInfo(Message msg){
            MMLog.e("[onQMoveConnectRecvDeviceInfo]");
        }

        @Override
        public void onQMoveReceiveMsg(Message msg){
            // Peer messages are parsed as DeviceInfo JSON. Each known problem type is acknowledged
            // with QMOVE_RECEIVE_OK and mapped to its on-new-device error code, while other types
            // pass NO_ERROR, which handleCopyingDataError ignores.
            boolean isBackupRunning = mServiceSharedPrefs.getBoolean("isBackupRunning", false);
            boolean isTransfering = mServiceSharedPrefs.getBoolean("isTransferRunning", false);
            MMLog.v("[onQMoveReceiveMsg]isBackupRunning = " + isBackupRunning + ", isTransfering = " + isTransfering);
            if (isBackupRunning || isTransfering) return;

            MMLog.e("[onQMoveReceiveMsg]");
            String receive_msg = msg.getData().getString("remote_receive_message");
            DeviceInfo deviceInfo = (DeviceInfo)JsonUtil.jsonToObject(mContext, receive_msg);

            if(deviceInfo == null) { MMLog.e("Does not match format!!"); return; }

            // A general exception dialog already on screen takes precedence, so the message is
            // dropped without an acknowledgement.
            if( isGeneralExceptionDialogShowing() ) { return; }

            int errcode = ErrorCode.NO_ERROR.value();
            String type = deviceInfo.getMessageType();
            MMLog.e("[onQMoveReceiveMsg] type = "+type);

            if( "QMOVE_USER_CANCEL".equals(type) ){
                errcode = ErrorCode.USER_CANCEL_ON_NEW_DEVICE.value();
                WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_RECEIVE_OK");
            } else if( "QMOVE_STORAGE_FULL".equals(type) ){
                errcode = ErrorCode.MEMORY_FULL_ON_NEW_DEVICE.value();
                WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_RECEIVE_OK");
            } else if( "QMOVE_NO_STORAGE".equals(type) ){
                errcode = ErrorCode.NO_SDCARD_ON_NEW_DEVICE.value();
                WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_RECEIVE_OK");
            } else if( "QMOVE_LOW_BATTERY".equals(type) ){
                errcode = ErrorCode.LOW_BATTERY_ON_NEW_DEVICE.value();
                WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_RECEIVE_OK");
            }

            handleCopyingDataError( errcode );
        }
    }

    // A handler to handle backup progress
    static class BackupProgressHandler extends Handler {
        /**
         * Weak reference, so a queued message does not keep a destroyed activity reachable.
         */
        WeakReference<ProgressViewActivity> mWeakRef;

        BackupProgressHandler(ProgressViewActivity context) {
            mWeakRef = new WeakReference<ProgressViewActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgressViewActivity PVActivity = mWeakRef.get();

            // 100 completes the backup, 101 refreshes progress and 102 refreshes the group state;
            // other codes are ignored.
            switch (msg.what) {
                case 100:
                    MMLog.i("[HANDLER_MSG_COMPLETE]");
                    PVActivity.setBackupComplete(null);
                    break;
                case 101 :
                    PVActivity.updateProgressStatus(null);
                    break;
                case 102 :
                    PVActivity.updateGroupStatus();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An inner, non-static class, so it reaches the activity's fields directly as well as through
     * the weak reference.
     */
    class TransferProgressHandler extends Handler{
        WeakReference<ProgressViewActivity> mWeakRef;
        TransferProgressHandler(ProgressViewActivity activity) {
            mWeakRef = new WeakReference<ProgressViewActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final ProgressViewActivity activity = mWeakRef.get();
            MMLog.i("what " + msg.what);

            switch (msg.what) {
                case 201: {
                    MMLog.i("[QMOVE_TRANSFER_SEND_START]");
                    mStartSendingflag = true;
                    break;
                }
                // Progress that arrives after completion is ignored, so a late update cannot
                // overwrite the done screen.
                case 200:{
                    if( mIsTransferComplete ) {
                        break;
                    }
                    int mCurrentProgress = msg.getData().getInt("transfer_update_progress");
                    activity.updateProgress(mCurrentProgress);
                    break;
                }
                // A single-file transfer has finished. The flags are set before
                // setTransferComplete, so a later progress message is ignored.
                case 202: {
                    MMLog.i("[QMOVE_TRANSFER_SEND_COMPLETE]");
                    mIsTransferComplete = true;
                    mStartSendingflag = false;
                    activity.setTransferComplete();
                    break;
                }
                case 203: {
                    MMLog.i("[QMOVE_TRANSFER_MULTI_FILE_PROGRESS]");
                    String mFilename = msg.getData().getString("transfer_file_name");
                    int mCurrentProgress = msg.getData().getInt("transfer_update_progress");
                    MMLog.i("TotalProgress : " + mCurrentProgress + ", filename : "+ mFilename);
                    activity.updateProgress(mCurrentProgress);
                    break;
                }
                // When the mediator's multi-transfer status is 2, the first completion starts the
                // app thread and later ones record their index for it to wait on. Any other status
                // ends the transfer, records the index and shows the result.
                case 204: {
                    MMLog.i("[QMOVE_TRANSFER_MULTI_FILE_SEND_COMPLETE]");
                    if( BNRMediator.getInstance().getMultiTransferStatus() == 2 ) {
                        if(sMultiTransferAppIndex != 0) {
                            MMLog.e("sMultiTransferCompletedAppList added");
                            sMultiTransferCompletedAppList.add(sMultiTransferAppIndex);
                        } else {
                            startBackupTransferAppThread();
                        }
                        sMultiTransferAppIndex++;
                    } else {
                        mIsTransferComplete = true;
                        mStartSendingflag = false;
                        sMultiTransferCompletedAppList.add(sMultiTransferAppIndex);
                        activity.setTransferComplete();
                    }
                    break;
                }
                default :
                    break;
            }
        }
    }



}
