/*
 * Lets the user pick categories to copy to another device or to back up to a chosen storage
 * volume, then starts ProgressViewActivity with the chosen jobs. On resume, a worker thread builds
 * a CategoryListAdapter and scans MediaStore for audio and video files over 4 GiB, then posts the
 * result back to the main thread. Pressing Next turns checked children into a priority-sorted
 * MigrationVO list and runs isAbleToBackup. That chain of checks either shows one dialog and
 * stops, or lets startProgressActivity run. Receiver free-space figures arrive through intent
 * extras and QMove messages and feed checkReceiverStorage, whose result is kept in
 * mMTStorageChangeMode. The static sAdapter and sActivity are shared between instances and are
 * cleared in onDestroy only by the instance that sActivity points to.
 */
package com.lge.mobilemigration.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.bnr.utils.storage.StorageLocation;
import com.lge.mobilemigration.R;
import com.lge.mobilemigration.model.pims.utils.PimInfo;
import com.lge.mobilemigration.service.BNROtgClientStarter;
import com.lge.mobilemigration.service.interfaces.DeviceInfo;
import com.lge.mobilemigration.ui.adapters.CategoryListAdapter;
import com.lge.mobilemigration.ui.adapters.StorageListAdapter;
import com.lge.mobilemigration.ui.dialog.DIALOG_TYPE;
import com.lge.mobilemigration.ui.dialog.DialogBuilder;
import com.lge.mobilemigration.ui.notice.NoticeUiHelper;
import com.lge.mobilemigration.ui.vo.CategoryVO;
import com.lge.mobilemigration.ui.vo.MigrationVO;
import com.lge.mobilemigration.ui.vo.StorageListVO;
import com.lge.mobilemigration.ui.vo.StorageVO;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.DeviceInfoUtils;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.JsonUtil;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageManager;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, touch and spinner-selection listener; setActionbar and
 * setWidgetProperty wire the buttons, the up arrow and the storage spinner to this instance.
 */
public class CategoryListActivity extends BaseActivity implements OnTouchListener, OnClickListener, OnItemSelectedListener{

	private ProgressDialog mLoadingDialog = null;
	/**
	 * Created on the main thread with the activity, so posting mRunnableProgressResult to it
	 * brings the worker thread's result back to the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Static so it outlives one instance: onConfigurationChanged reattaches it to the re-inflated
	 * list instead of rebuilding it, and onDestroy clears it only when this instance is sActivity.
	 */
	private static CategoryListAdapter sAdapter;
	private CategoryListActivity mActivity;
	private Button mBtnNext;
	private Button mBtnBack;
	private ExpandableListView mListView;
	/**
	 * Child rows per group taken from sAdapter, indexed [groupPosition][childPosition] by the
	 * click listeners and walked by getJobList; null until the first load finishes.
	 */
	private CategoryVO[][] mChild;
	private TextView mTotalSize;
	private Spinner mStorageSpinner;

	private AlertDialog mKakaoBackupDialog;

	private TextView mDeviceName;

	private InnerCategoryHandler mCategoryHandler;
	
	private StorageVolumeListVO mStorageVolumeList = null;
	/**
	 * Mounted volumes shown in the spinner, sorted by sort index; mSelectedStorageIndex indexes
	 * into its item list.
	 */
	private StorageListVO mStorageList = null;
	/**
	 * Updated by each spinner selection and reset to 0 in createStorageList when the old selection
	 * vanished; onConfigurationChanged maps -1 to 0 before restoring it.
	 */
	private int mSelectedStorageIndex = 0;
	private StorageListAdapter mStorageAdapter;

	/**-----| Media Estimated Time Dialog |-------*/
	private AlertDialog mMediaDataEstimatedTimeDialog;
	private String mEstimatedTimeString = new String();	
		
	/**-----| Backup Start Dialog |-------*/
	private AlertDialog mBackupStartDialog;

	/**
	 * Set by either button of the guide dialog, so later loads in this instance do not show the
	 * guide again.
	 */
	private boolean mIsKakaoGuidePopupShown = false;
	
	private LinearLayout mListHeader;
	private LinearLayout mWifiHeaderLayout;
	private LinearLayout mStorageHeaderLayout;
	
	private NoticeUiHelper mNoticeUiHelper;
	
	private AlertDialog mNotAcceptFromServerDialog;	
	private AlertDialog mGoogleAccountDialog;
	private AlertDialog mStorageFullOnCopyOnCategoryDialog;

	private QWModuleUIHandler mQWModuleUIHandler;
	
	private static final int PRIORITY1 = 1;
	private static final int PRIORITY2 = 2;
	private static final int PRIORITY3 = 3;
	
	/**-----| SDCard Overed Files |-------*/
	private AlertDialog m4GBOverDataOnSDCardDialog;
	/**
	 * Paths of media files over 4 GiB: the plain lists hold paths containing the internal path,
	 * the SD lists every other path; refilled on each load and listed by getFileList.
	 */
	private ArrayList<CharSequence> mVideos = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> mAudios = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> mVideosSD = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> mAudiosSD = new ArrayList<CharSequence>();
	private boolean mFullVideo = false;   // every video file of the category is over 4GB
	private boolean mFullAudio = false;   // every audio file of the category is over 4GB
	private boolean mFullVideoSD = false;   // every SD card video file of the category is over 4GB
	private boolean mFullAudioSD = false;   // every SD card audio file of the category is over 4GB
	private long mExceptionVideo = 0;   // total size of 4GB over video files
	private long mExceptionAudio = 0;    // total size of 4GB over audio files
	private long mExceptionVideoSD = 0;   // total size of 4GB over SD card video files
	private long mExceptionAudioSD = 0;    // total size of 4GB over SD card audio files
	public static final String KEY_EXCEPTION_VIDEO = "4g_video";
	public static final String KEY_EXCEPTION_AUDIO = "4g_audio";

	/**
	 * Receiver free space from the launch intent (-1 when absent) or from a QMove message (0 when
	 * blank); isAbleToSendToReceiverStorage scales it by 1024*1024 in OTG copy mode and skips its
	 * check when it is not positive.
	 */
	private double mReceiverLagerSpace;
	/**
	 * Per-storage receiver free space, -1 from a missing intent extra; onQMoveReceiveMsg turns a
	 * negative SD value into 0 and clears mExistSDCardOnReceiver.
	 */
	private double mReceiverInternalFreeSpace;		
	private double mReceiverSDCardFreeSpace;	
	/**
	 * Set from the ACCEPT_TO_RESTORE extra, by a QMOVE_ACCEPT_TO_RESTORE message, or forced true
	 * by isAbleToBackup in OTG copy mode.
	 */
	private boolean mAcceptToReceiving = false;
	/**
	 * Byte total cached by updateItemsTotalSize; the space checks and BACKUP_SIZE_PASSED all read
	 * this copy, so it is only as fresh as the last update.
	 */
	private long mEstimatedSizeInt;
	/**
	 * Holds checkReceiverStorage's result: 0 fits, 1 or 3 one receiver storage is short, 2 or 4
	 * the short side's media would fit on the other storage. Modes 2 and 4 make isAbleToBackup ask
	 * through the send dialogs, and cancelling any of them resets it to 0.
	 */
	private int mMTStorageChangeMode = 0;
	private boolean mExistSDCardOnReceiver = true; 
    private AlertDialog mSendInternalToSDCardDialog;
    private AlertDialog mSendSDCardToInternalDialog;	
	
	private AlertDialog mConfirmCancelDialog;
	private AlertDialog mStorageFullOnReceiverDialog;

	private TextView mTvEstTime;
	
	/**
	 * Orders storages ascending by sort index (SD card 1, internal 2, USB 3, as set in
	 * createStorageList); a null on either side compares equal.
	 */
	Comparator<StorageVO> mComparatorBySortIndex = new Comparator<StorageVO>() {

		@Override
		public int compare(StorageVO obj1, StorageVO obj2) {

			if (obj1 != null && obj2 != null) {
				if (obj1.getSortIndex() > obj2.getSortIndex()) {
					return 1;
				} else if (obj1.getSortIndex() < obj2.getSortIndex()) {
					return -1;
				}
			}

			return 0;
		}
	};	

	/**
	 * Orders jobs by descending priority, so a job with priority 3 comes before one with 1; nulls
	 * compare equal, and because Collections.sort is stable, equal priorities keep the order
	 * getJobList built.
	 */
	Comparator<MigrationVO> mComparatorBySortdescend = new Comparator<MigrationVO>() {

		@Override
		public int compare(MigrationVO obj1, MigrationVO obj2) {

			if (obj1 != null && obj2 != null) {
				if (obj1.getPriority() < obj2.getPriority()) {
					return 1;
				} else if (obj1.getPriority() > obj2.getPriority()) {
					return -1;
				}
			}

			return 0;
		}
	};
	
	
	/**
	 * Holds the activity weakly, so a queued message does not keep a destroyed activity reachable;
	 * message 101 refreshes the estimated time (copy mode only) and the total size label.
	 */
	static class InnerCategoryHandler extends Handler {

	WeakReference<CategoryListActivity> mWeakRef;

	InnerCategoryHandler(CategoryListActivity obj) {
	mWeakRef = new WeakReference<CategoryListActivity>(obj);
	}

	@Override

	public void handleMessage(Message message) {

	CategoryListActivity activity = mWeakRef.get();

	if (message.what == 101) {

	if (sIsWiFiTransfer) {
	activity.updateEstimatedTransferTime((Boolean)message.obj);
	}

	activity.updateItemsTotalSize();
	}
	}
}
	
	
	/**
	 * Last instance to run createActivity; onDestroy compares its own mActivity against it, so
	 * destroying an older instance leaves the newer one's shared adapter alone.
	 */
	public static Activity sActivity;

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		String action = intent.getAction();
		// A null action leaves the screen as it is; any other action re-runs createActivity, which
		// re-reads the service mode, re-inflates the layout and builds any dialog that is still
		// null.
		if (action == null) {
			return;
		}

		MMLog.d("onNewIntent = " + action);

		if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {

		} else if ("com.lge.mobilemigration.action.MIGRATION".equals(action)) {

		}

		createActivity();
	}

	@Override
	protected void onSDCardReceive(Intent intent) {
            
		super.onSDCardReceive(intent);

		String action = intent.getAction();
		String path = intent != null ? intent.getData().getPath() : null;

		if (path == null) {
			MMLog.e("path is null");
			return;
		}

		// On unmount in copy mode, the server is told and Wi-Fi released only when mInterface
		// reports the selected storage unmounted; in storage-backup mode the spinner is rebuilt
		// from the volumes now present.
		if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {

			if (sIsWiFiTransfer) {

				if (mInterface.isUnMounted()) {
					MMLog.v("mSelectStorageNum is removed!!!");
					WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_NO_STORAGE");
					WifiConnectionHelper.releaseWifi(mContext);
					DialogBuilder.showDialog(mNoStorageOnCopyDialog);
				}

			} else {

				createAndRefreshStorageList();
			}
		} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {

		}
	}

	/**
	 * The title is one of three strings: OTG copy, other copy, or storage transfer; the up arrow
	 * is routed to onClick like the back button.
	 */
	private void setActionbar() {
		View actionbar = findViewById(R.id.ActionBar);
		if (actionbar != null) {
			ImageView upBtn = (ImageView) actionbar.findViewById(R.id.actionbar_arrow);
			upBtn.setClickable(true);
			upBtn.setOnClickListener(this);
			TextView actionbarTitle = (TextView) actionbar.findViewById(R.id.actionbar_title);
			if (sIsWiFiTransfer) {
				if (BNRMediator.getInstance().isOTGCopyMode()) {
					actionbarTitle.setText(R.string.manually_copy_btn_otg);
				} else {
					actionbarTitle.setText(R.string.manually_copy_btn02);
				}
			} else {
				actionbarTitle.setText(R.string.title_sdcard_transfer);
			}
		}
	}

	/**
	 * Must run after setContentView because it looks views up in the current layout;
	 * onConfigurationChanged calls it after re-inflating, and onResume calls it on every resume.
	 */
	private void setWidgetProperty() {
		mListView = (ExpandableListView) findViewById(R.id.elv_list);
		mBtnNext = (Button) findViewById(R.id.category_btn_next);
		mBtnBack = (Button) findViewById(R.id.category_btn_back);

		mTotalSize = (TextView) findViewById(R.id.category_size);
		mWifiHeaderLayout = (LinearLayout) findViewById(R.id.category_header_wifi_layout);
		mStorageHeaderLayout = (LinearLayout) findViewById(R.id.category_header_storage_layout);
		
		if (sIsWiFiTransfer) {
			mBtnBack.setText(R.string.sp_btn_cancel_NORMAL);
			mBtnBack.setVisibility(View.VISIBLE);
			mBtnNext.setText(R.string.next);
			// OTG copy hides the cancel button; back is then answered with a toast instead (see
			// onBackPressed).
			if (BNRMediator.getInstance().isOTGCopyMode()) {
				mBtnBack.setVisibility(View.GONE);
			}

		} else {
			mBtnNext.setText(R.string.start);
			mBtnBack.setVisibility(View.GONE);
		}

		mBtnNext.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);

		if (sIsWiFiTransfer) {
			mWifiHeaderLayout.setVisibility(View.VISIBLE);
			mStorageHeaderLayout.setVisibility(View.GONE);
			mDeviceName = (TextView) findViewById(R.id.category_list_connect_device);
			mDeviceName.setText(getString(R.string.fragment_status_connected, mInterface.getConnectedDeviceName()));

			mTvEstTime = (TextView) findViewById(R.id.text_estimate_time);
			updateEstimatedTransferTime(false);
		} else {
			mWifiHeaderLayout.setVisibility(View.GONE);
			mStorageHeaderLayout.setVisibility(View.VISIBLE);
			mStorageSpinner = (Spinner) findViewById(R.id.storage_list_spinner);
			mStorageSpinner.setOnItemSelectedListener(this);

			// Fills the spinner; the chosen path and storage type reach mInterface once the
			// spinner reports a selection.
			createAndRefreshStorageList();
		}

		// Runs in both modes, so mEstimatedSizeInt is current before any space check reads it.
		updateItemsTotalSize();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
        // The layout is re-inflated here, so setWidgetProperty refreshes every view reference
        // before the cached sAdapter and spinner index are reattached.
        setContentView(R.layout.category_list_activity);
        setActionbar();
		setWidgetProperty();
        
        mActivity = this;
        
		if(mStorageSpinner != null){
			// Restores the volume chosen before the change.
			mStorageSpinner.setSelection(mSelectedStorageIndex == -1 ? 0 : mSelectedStorageIndex);
		}
		
        mListView.setAdapter(sAdapter);
        mListView.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent,
                                        View v,
                                        int groupPosition,
                                        int childPosition,
                                        long id) {
            	
                CategoryVO child = mChild[groupPosition][childPosition];
                // Toggles only a row that is enabled, loaded successfully, installed and not
                // marked low version; any other tap is ignored.
                if (v.isEnabled() && child.isEnable() && child.isSuccessItem()
                        && child.isExistPackage() && !child.isLowVersion()) {

                    child.setChecked(!child.isChecked());
                    sAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        super.onConfigurationChanged(config);
	}

	@Override

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		MMLog.v("onCreate()");
	setNeedChackPermission(true);
	
	createActivity();

	}

	private void createActivity() {
            
            // When launched by the USB detector before BNROtgClientStarter.sIsStartCategory is
            // set, the main screen is opened and this one finished; finish only schedules the
            // close, so the setup below still runs in this call.
            if( "USBStateDetector".equals(getIntent().getStringExtra("request_from")) && ! BNROtgClientStarter.sIsStartCategory){
                gotoMainScreen();
                finish();
            }

		sActivity = this;

		setOTGScreen(this);

		PimInfo.initPimConfiguration(CategoryListActivity.this, null);

		// SERVICE_MODE in the "ui" preferences picks the mode: MODE_COPY selects copy; anything
		// else, including a missing key, selects storage backup. mInterface is told the same.
		SharedPreferences serviceMode = getSharedPreferences("ui", Activity.MODE_PRIVATE);
		if ("MODE_COPY".equals(serviceMode.getString("SERVICE_MODE", null))) {
			sIsWiFiTransfer = true;
			mInterface.setWifiTransfer(true);
		} else {
			sIsWiFiTransfer = false;
			mInterface.setWifiTransfer(false);
		}

		mActivity = this;

		setContentView(R.layout.category_list_activity);

		setActionbar();

		// Registering the handler lets background work post message 101 to refresh the sizes shown
		// here.
		mCategoryHandler = new InnerCategoryHandler(this);
		mInterface.setCategoryHandler(mCategoryHandler);

		mInterface.clearNotification();

		mQWModuleUIHandler = new QWModuleUIHandlerCategory(this);

		// The size extras are ints widened to double, with -1 marking an absent extra; the OTG
		// path of isAbleToSendToReceiverStorage treats negatives as 0.
		mAcceptToReceiving = getIntent().getBooleanExtra("ACCEPT_TO_RESTORE", false);
		mReceiverLagerSpace = getIntent().getIntExtra("mAvailableSize", -1);
		mReceiverInternalFreeSpace = getIntent().getIntExtra("RECEIVER_INTERNAL_FREE_SPACE", -1);
		mReceiverSDCardFreeSpace = getIntent().getIntExtra("RECEIVER_SDCARD_FREE_SPACE", -1);

		createDialog();
	}
       
	@Override
	public void onDestroy() {
		MMLog.v("onDestroy()");
		// Only the instance that sActivity points to clears the shared statics; the dialogs are
		// always torn down.
		if (mActivity == sActivity) {
			MMLog.d("set null value ");
			sAdapter = null;
			mChild = null;
			mActivity = null;
			mBtnNext = null;
			mBtnBack = null;
			mListView = null;
			mComparatorBySortdescend = null;
			mLoadingDialog = null;
			sActivity = null;
		}
		destroyAllDialog();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		MMLog.v("onPause()");
	}

	@Override
	public void onResume() {
		MMLog.v("onResume()");
		super.onResume();

		// While the OTG cancel dialog is up, nothing is rebuilt and the list behind it stays as it
		// is.
		if (DialogBuilder.isShowing(getOTGCancelDialog())) {
			MMLog.e("Showing OTG cancel dialog");
			return;
		}
		
		// May start the EULA screen (request 3000) or the notice UI; the list is still loaded
		// below either way.
		checkAppAvailability();

		setWidgetProperty();
		// Replaces sAdapter and mChild and repeats the 4 GiB media scan on every resume.
		loadAdapter();

		mListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {

				// Same gate as in onConfigurationChanged, but a row whose package is missing or
				// marked low version is logged instead of toggled.
				CategoryVO child = mChild[groupPosition][childPosition];
				if (v.isEnabled() && child.isEnable() && child.isSuccessItem()) {

					if (child.isExistPackage() && !child.isLowVersion()) {

						child.setChecked(!child.isChecked());
						sAdapter.notifyDataSetChanged();
					} else {

						MMLog.e("app name = " + child.getUnitPackageName() + "  low version = " + child.isLowVersion());
						MMLog.e("app isExist = " + child.isExistPackage());
					}
				}
				return false;
			}
		});

		// The handler is reinstalled only when another one is registered, so receiver messages
		// reach onQMoveReceiveMsg on this screen.
		if (mInterface.getQWModuleUIHandler() != mQWModuleUIHandler) {
			mInterface.setQWModuleUIHandler(mQWModuleUIHandler);
		}
	}

	@Override
	public void onBackPressed() {

		// Copy mode never leaves directly: OTG copy shows a toast and other copy asks through the
		// cancel dialog; storage backup uses the default back behaviour.
		if (sIsWiFiTransfer) {
			if (BNRMediator.getInstance().isOTGCopyMode()) {
				Toast toast = Toast.makeText(getApplicationContext(), "null", Toast.LENGTH_SHORT);
				toast.setText(R.string.toast_desc_block_copying);
				toast.show();
			} else {
				DialogBuilder.showDialog(mConfirmCancelDialog);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override

	protected void onActivityResult(int reqCode, int resultCode, Intent data) {

		MMLog.d("resultCode : " + resultCode + ", requestCode : " + reqCode);
		
		// Request 3000 is the EULA screen started by checkEulaPage; result code 50 from it shows
		// the OTG cancel dialog.
		if (reqCode == 3000) {
			
			if (resultCode == 50) {
			    DialogBuilder.showDialog(getOTGCancelDialog());
			}
		} else if (reqCode == 3001) {
			
			// For request 3001, result 50 stores false through mNoticeUiHelper and shows the OTG
			// cancel dialog, RESULT_OK stores true, and any other code changes nothing.
			if (resultCode == 50) {

				mNoticeUiHelper.updatePermissionPreference(false);

				DialogBuilder.showDialog(getOTGCancelDialog());
			} else if (resultCode == Activity.RESULT_OK) {
				
				mNoticeUiHelper.updatePermissionPreference(true);
			}
		}
		super.onActivityResult(reqCode, resultCode, data);
	}    
	
      /**
       * The EULA check comes first; when it starts the EULA screen, the notice check waits for a
       * later resume.
       */
      private void checkAppAvailability(){
          if(checkEulaPage()){
    	      MMLog.e("Run EULA");
        	  return;
          }
          
          if(checkPermissions()){
        	  MMLog.e("Run KCC UI");
          }
          
          
      }

	/**
	 * Formats the seconds from mInterface as minutes and seconds, e.g. 125 s gives 2 and 5; before
	 * setWidgetProperty finds mTvEstTime in copy mode, no label is touched.
	 */
	private void updateEstimatedTransferTime(boolean isKakaoCheckStateChanged) {

		long estimatedTime = mInterface.getEstimatedTransferTime();
		MMLog.e("estimatedTime : " + estimatedTime);

		if (mTvEstTime != null) {
			mEstimatedTimeString = getResources().getString(R.string.sp_text_estimate_time, estimatedTime / 60, estimatedTime % 60);
			mTvEstTime.setText(mEstimatedTimeString);
		}
	}

	/**
	 * Besides updating the label, this is where mEstimatedSizeInt is refreshed for
	 * isAbleToBackupStorage, isAbleToSendToReceiverStorage and startProgressActivity.
	 */
	private void updateItemsTotalSize() {

		long selectedBackupTotalSize = mInterface.getEstimatedBackupSize();

		mTotalSize.setText(getString(R.string.sp_MemoryTotal_SHORT) + " : "
				+ FileUtils.decimalNumberLocalization(FileUtils.convertCapacity(this, selectedBackupTotalSize)));

		mEstimatedSizeInt = selectedBackupTotalSize;
		MMLog.e("updateItemsTotalSize : " + selectedBackupTotalSize);
	}

	/**
	 * Loading is skipped while finishing or while a connection-failure dialog is showing. A new
	 * spinner dialog is made only if none is showing, so repeated resumes do not stack them; the
	 * work then runs on a plain thread.
	 */
	private void loadAdapter() {

		if (isFinishing() || isGeneralExceptionDialogShowing()) {
			return;
		}

		if (mLoadingDialog == null || (mLoadingDialog != null && !mLoadingDialog.isShowing())) {
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mLoadingDialog.setMessage(getString(R.string.sp_Load_NORMAL));
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.show();
		}

		new Thread(mRunnableProgress).start();
	}

	/**
	 * Runs off the UI thread: it builds the adapter from CategoryResource, snapshots its children
	 * into mChild and scans for over-size media, then posts the UI step back through mHandler.
	 */
	private Runnable mRunnableProgress = new Runnable() {

		@Override
		public void run() {

			sAdapter = new CategoryListAdapter(CategoryListActivity.this, CategoryResource
							.getBackupCategoryList(mContext, null), CategoryListActivity.this.mActivity, mInterface);
			mChild = sAdapter.getChild();

			loadFileOverSize();

			mHandler.post(mRunnableProgressResult);
		}
	};

	/**
	 * Back on the UI thread: the spinner is always dismissed, but the list is left alone when
	 * onDestroy has already cleared mListView or sAdapter.
	 */
	private Runnable mRunnableProgressResult = new Runnable() {

		@Override
		public void run() {

			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
				mLoadingDialog = null;
			}

			if (mListView == null || sAdapter == null) {
				return;
			}

			mListView.setAdapter(sAdapter);
			MMLog.e("isKakaoChecked() - " + sAdapter.isKakaoChecked() + ", mIsKakaoGuidePopupShown - " + mIsKakaoGuidePopupShown);
			boolean isKakaChecked = (sAdapter != null && sAdapter.isKakaoChecked());

			// The guide shows whenever a load finds that item checked and neither guide button has
			// been pressed; a load without it checked removes a guide still on screen.
			if (isKakaChecked && !mIsKakaoGuidePopupShown) {
				DialogBuilder.showDialog(mKakaoBackupDialog);
			}

			if (!isKakaChecked && DialogBuilder.isShowing(mKakaoBackupDialog)) {
				DialogBuilder.removeDialog(mKakaoBackupDialog);
			}
		}
	};

	private void loadFileOverSize() {
		fillVideos();
		fillAudios();
	}

	/**
	 * Returns the file's length in bytes through File.length, which is 0 for a missing file, so
	 * summed totals can come out below the MediaStore sizes.
	 */
	private long getFileCount(String path) {
		return new File(path).length();
	}

	/**
	 * Lists videos larger than 4294967296 bytes (2^32, 4 GiB). Paths containing the internal path
	 * go to mVideos; all other non-null paths go to mVideosSD. On an empty or null cursor the
	 * lists stay cleared and the flags and totals are left untouched.
	 */
	private synchronized void fillVideos() {
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Audio.AudioColumns.DATA };

		Cursor cursor = null;

		mVideos.clear();
		mVideosSD.clear();
		try {

			cursor = makeQuery(uri, projection, "_size> 4294967296");

			if (cursor == null || cursor.getCount() == 0) {
				return;
			}

			long fileSumSize = 0;
			long fileSumSizeSD = 0;

			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				MMLog.d("over video path : " + path);
				if (path == null) {
					continue;
				}

				if (path.contains(mInterface.getInternalPath())) {
					mVideos.add(path);
					fileSumSize += getFileCount(path);
				} else {
					mVideosSD.add(path);
					fileSumSizeSD += getFileCount(path);
				}
			}

			// A full flag is set only when the summed lengths are nonzero and equal the child's
			// media size (child 703 of group 700 here, 707 for the SD side); this method only ever
			// sets a flag to true.
			CategoryVO categoryVO = sAdapter.getChildById(700, 703);
			if (categoryVO != null) {
				if (fileSumSize != 0 && fileSumSize == categoryVO.getMediaSize()) {
					mFullVideo = true;
				}
			}

			categoryVO = sAdapter.getChildById(700, 707);
			if (categoryVO != null) {
				if (fileSumSizeSD != 0 && fileSumSizeSD == categoryVO.getMediaSize()) {
					mFullVideoSD = true;
				}
			}
			// Totals are stored only after a non-empty cursor; calculateExceptionMediaSize
			// subtracts them from the backup size.
			mExceptionVideo = fileSumSize;
			mExceptionVideoSD = fileSumSizeSD;

		} catch (SQLiteException e) {

			MMLog.d("sql exception : " + e.getMessage());

		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same scan as fillVideos, run on the audio table: internal totals are compared with child 701
	 * and SD totals with child 705 of group 700.
	 */
	private synchronized void fillAudios() {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Audio.AudioColumns.DATA };

		Cursor cursor = null;

		mAudios.clear();
		mAudiosSD.clear();

		try {

			cursor = makeQuery(uri, projection, "_size> 4294967296");

			if (cursor == null || cursor.getCount() == 0) {
				return;
			}

			long fileSumSize = 0;
			long fileSumSizeSD = 0;

			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				MMLog.d("over audio path : " + path);
				if (path == null) {
					continue;
				}
				if (path.contains(mInterface.getInternalPath())) {
					mAudios.add(path);
					fileSumSize += getFileCount(path);
				} else {
					mAudiosSD.add(path);
					fileSumSizeSD += getFileCount(path);
				}
			}
			CategoryVO categoryVO = sAdapter.getChildById(700, 701);
			if (categoryVO != null) {
				if (fileSumSize != 0 && fileSumSize == categoryVO.getMediaSize()) {
					mFullAudio = true;
				}
			}

			categoryVO = sAdapter.getChildById(700, 705);
			if (categoryVO != null) {
				if (fileSumSizeSD != 0 && fileSumSizeSD == categoryVO.getMediaSize()) {
					mFullAudioSD = true;
				}
			}
			mExceptionAudio = fileSumSize;
			mExceptionAudioSD = fileSumSizeSD;

		} catch (SQLiteException e) {

			MMLog.d("sql exception : " + e.getMessage());

		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null when there is no content resolver; otherwise the caller owns the cursor and
	 * must close it, as fillVideos and fillAudios do in finally.
	 */
	private Cursor makeQuery(Uri uri, String[] projection, String selection) {

		ContentResolver resolver = getContentResolver();

		if (resolver == null) return null;

		return resolver.query(uri, projection, selection, null, null);
	}

	/**
	 * Returns true when the jobs include index 701, 705, 703 or 707 and the matching over-size
	 * list is non-empty. When every file of that category is over-size and the list holds more
	 * than one job, the category is also unchecked in the adapter. The passed list is not changed,
	 * so callers rebuild it with getJobList to see the uncheck.
	 */
	private boolean isCheckMedia(ArrayList<MigrationVO> list) {
		MMLog.d("4GB over audio : " + mAudios.size() + ", 4GB over video : " + mVideos.size());
		MMLog.d("4GB over audioSD : " + mAudiosSD.size() + ", 4GB over videoSD : " + mVideosSD.size());
		
		boolean exception = false;
		for (MigrationVO vo : list) {
			if (vo.getIndex() == 701) {
				if(mAudios.isEmpty()){
					continue;
				}
				exception = true;
				if (mFullAudio && list.size() != 1) {
					// Uncheck the audio category
					sAdapter.setMediaChildUncheck(vo.getIndex());
					sAdapter.notifyDataSetChanged();
				}
			} else if (vo.getIndex() == 705) {
				if(mAudiosSD.isEmpty()){
					continue;
				}
				exception = true;				
				if (mFullAudioSD && list.size() != 1) {
					// Uncheck the audio category
					sAdapter.setMediaChildUncheck(vo.getIndex());
					sAdapter.notifyDataSetChanged();
				}
			} else if (vo.getIndex() == 703) {
				if(mVideos.isEmpty()){
					continue;
				}
				exception = true;			
				if (mFullVideo && list.size() != 1) {
					// Uncheck the video category
					sAdapter.setMediaChildUncheck(vo.getIndex());
					sAdapter.notifyDataSetChanged();
				}
			} else if (vo.getIndex() == 707) {
				if(mVideosSD.isEmpty()){
					continue;
				}
				exception = true;			
				if (mFullVideoSD && list.size() != 1) {
					// Uncheck the video category
					sAdapter.setMediaChildUncheck(vo.getIndex());
					sAdapter.notifyDataSetChanged();
				}
			}				
		}
		
		return exception;
	}

	@Override
	protected boolean isGeneralExceptionDialogShowing() {
		boolean returnValue = false;

		// Non-short-circuit | queries every dialog; the result is true if any one of them is
		// showing.
		returnValue = super.isGeneralExceptionDialogShowing() 
				| DialogBuilder.isShowing(mUserCancelFromReceiverDuringBackupDialog) 
				| DialogBuilder.isShowing(mDisconnectedDuringBackupDialog)
				| DialogBuilder.isShowing(mWifiTurnOffDuringBackupDialog);
		MMLog.d("[CategoryListActivity][isGeneralExceptionDialogShowing]" + returnValue);
		
		return returnValue;
	}

	/**
	 * Works as an accordion: tapping an open group closes it, and tapping a closed one collapses
	 * every group before opening it.
	 */
	public void expandSelectedGroup(int groupPosition) {

		if (mListView.isGroupExpanded(groupPosition)) {
			mListView.collapseGroup(groupPosition);
		} else {
			if (sAdapter != null && sAdapter.getGroup() != null) {
				for (int i = 0; i < sAdapter.getGroup().length; i++) {
					mListView.collapseGroup(i);
				}
			}
			mListView.expandGroup(groupPosition);
		}
		if (sAdapter != null) {
			sAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Next always runs the full check chain (checkEnoughStorage true).
		case R.id.category_btn_next:
			goToNextActivity(getJobList(), true);
			break;
		case R.id.category_btn_back:
		case R.id.actionbar_arrow:
			// Back and the up arrow share this branch, so both behave like onBackPressed.
			if (sIsWiFiTransfer) {
				if (BNRMediator.getInstance().isOTGCopyMode()) {

					Toast mToast = null;
					mToast = Toast.makeText(getApplicationContext(), "null", Toast.LENGTH_SHORT);
					mToast.setText(R.string.toast_desc_block_copying);
					mToast.show();

				} else {
					DialogBuilder.showDialog(mConfirmCancelDialog);
				}
			} else {
				onBackPressed();
			}
			break;
		}
	}

	/**
	 * Maps checked children to MigrationVO jobs and refills mInterface's media and PIMS maps from
	 * scratch, so the maps mirror the current selection. An app row gets its group id and package
	 * name; any other row gets its unit id and the second code chosen by the switch, 0 for
	 * unlisted ids.
	 */
	private ArrayList<MigrationVO> getJobList() {

		ArrayList<MigrationVO> excuteList = new ArrayList<MigrationVO>();
		MigrationVO vo = null;

		// Before the first load completes, an empty list is returned and the interface maps keep
		// their earlier contents.
		if (mChild == null) {
			return excuteList;
		}
		mInterface.clearMediaSizeMap();
		mInterface.clearPimsRecordCountMap();
		mInterface.clearPimsSizeMap();

		for (CategoryVO[] list : mChild) {
			for (CategoryVO child : list) {

				if (child.isChecked()) {

					if (child.getUnitApplicationInfo() != null) {

						vo = new MigrationVO(child.getGroupId(), child.getUnitApplicationInfo().packageName);

					} else {

						// file units get their own destination type
						switch (child.getUnitId()) {
						case 310:
							vo = new MigrationVO(child.getUnitId(), 1);
							break;
						case 314:
							vo = new MigrationVO(child.getUnitId(), 7);
							break;
						case 302:
							vo = new MigrationVO(child.getUnitId(), 2);
							break;
						case 303:
							vo = new MigrationVO(child.getUnitId(), 4);
							break;
						case 304:
							vo = new MigrationVO(child.getUnitId(), 3);
							break;
						case 305:
							vo = new MigrationVO(child.getUnitId(), 6);
							break;
						case 306:
							vo = new MigrationVO(child.getUnitId(), 5);
							break;							
						default:
							vo = new MigrationVO(child.getUnitId(), 0);
						}
					}
					excuteList.add(vo);

					// Only group 700 rows feed the media size map, and only group 300 rows feed
					// the record-count and size maps; calculateExceptionMediaSize later reads the
					// media map.
					if (child.getGroupId() == 700) {

						mInterface.putMediaSizeMap(child.getUnitId(), child.getMediaSize());

					} else if (child.getGroupId() == 300) {

						mInterface.putPimsRecordCountMap(child.getUnitId(), child.getRecordSize());
						mInterface.putPimsSizeMap(child.getUnitId(), child.getMediaSize());
					}
				}
			}
		}

		// Highest priority first; see mComparatorBySortdescend.
		Collections.sort(excuteList, mComparatorBySortdescend);

		return excuteList;
	}

	/**
	 * An empty list only logs. Passing false skips isAbleToBackup; the backup-start popup does
	 * this, since it is shown only after every earlier check has passed.
	 */
	public void goToNextActivity(ArrayList<MigrationVO> list, boolean checkEnoughStorage) {

		if (list.size() == 0) {

			MMLog.e("Nothing to be checked to backup up!!");
			return;
		}

		if (mInterface != null) {

			if (checkEnoughStorage && !isAbleToBackup(mInterface.getBackupPath(), list)) {
				return;
			}

			startProgressActivity(list);
		}
	}

	/**
	 * calculateExceptionMediaSize also rewrites the media size map, so it must run after
	 * getJobList filled it; for example, 12 GiB estimated with 5 GiB of excluded over-size video
	 * passes 7 GiB as BACKUP_SIZE_PASSED, and OTG copy closes this screen after launching.
	 */
	private void startProgressActivity(ArrayList<MigrationVO> list) {

		Intent intent = new Intent(this, ProgressViewActivity.class);

		intent.putExtra("STORAGE_LOCATION", mInterface.getStorageType().value());
		intent.putParcelableArrayListExtra("excuteList", list);
		intent.putExtra("FROM_CATEGORY", true);
		// Hands the receiver storage-change mode chosen in isAbleToSendToReceiverStorage to the
		// shared mediator.
		BNRMediator.getInstance().setRestoreChangeStorageMode(mMTStorageChangeMode);
		long exceptionMediaSize = calculateExceptionMediaSize();
		intent.putExtra("BACKUP_SIZE_PASSED", mEstimatedSizeInt - exceptionMediaSize);
		MMLog.e("mEstimatedSizeInt " + intent.getLongExtra("BACKUP_SIZE_PASSED", 0));

		startActivity(intent);

		if (BNRMediator.getInstance().isOTGCopyMode()) {
			finish();
		}
	}

	/**
	 * Sums the over-size bytes left out of the job and lowers the matching media-map entries,
	 * returning 0 when no exclusion case applies.
	 */
	private long calculateExceptionMediaSize() {
		CategoryVO videoChild430 = sAdapter.getChildById(700, 703);
		CategoryVO audioChild431 = sAdapter.getChildById(700, 701);
		CategoryVO videoChild430SD = sAdapter.getChildById(700, 707);
		CategoryVO audioChild431SD = sAdapter.getChildById(700, 705);
		
		boolean b4TSDCard = false;
		boolean isSend = false;
		
		if(!sIsWiFiTransfer && StorageType.SD_CARD == mInterface.getStorageType()){
			b4TSDCard = true;
		}		
		
		if(sIsWiFiTransfer && !BNRMediator.getInstance().isOTGCopyMode() && !BNRMediator.getInstance().isMultiTransfer() 
				&& (StorageType.SD_CARD == mInterface.getStorageType() || BNRMediator.getInstance().getIsReceiverSDCardFat()) ){
			
			isSend = true;
		}
		
		long mExceptionMediaSize = 0;
		boolean isOTGBackup4GBOver = BNRMediator.getInstance().isOTGCopyMode();
		// Over-size files are left out in three cases: storage backup to an SD card; a copy that
		// is neither OTG nor multi-transfer, where this side's storage is an SD card or the
		// receiver's SD card is flagged FAT; and any OTG copy.
		if (b4TSDCard || isSend || isOTGBackup4GBOver) {

			Map<Integer, Long> mediaSizeMap = mInterface.getMediaSizeMap();
			
			// A checked category that is not entirely over-size loses its over-size total; e.g. 10
			// GiB of video with 6 GiB over-size adds 6 GiB to the result and stores 4 GiB for 703.
			// Entirely over-size categories are not subtracted.
			if (!mVideos.isEmpty() && !mFullVideo && videoChild430!=null && videoChild430.isChecked()) {
				mExceptionMediaSize += mExceptionVideo;
				long size = mediaSizeMap.get(703).longValue();
				mInterface.putMediaSizeMap(703, (size - mExceptionVideo));
			}

			if (!mVideosSD.isEmpty() && !mFullVideoSD && videoChild430SD!=null && videoChild430SD.isChecked()) {
				mExceptionMediaSize += mExceptionVideoSD;
				long sizeSD = mediaSizeMap.get(707).longValue();
				mInterface.putMediaSizeMap(707, (sizeSD - mExceptionVideoSD));
			}

			if (!mAudios.isEmpty() && !mFullAudio && audioChild431!=null && audioChild431.isChecked()) {
				mExceptionMediaSize += mExceptionAudio;
				long size = mediaSizeMap.get(701).longValue();
				mInterface.putMediaSizeMap(701, (size - mExceptionAudio));
			}

			if (!mAudiosSD.isEmpty() && !mFullAudioSD && audioChild431SD!=null && audioChild431SD.isChecked()) {
				mExceptionMediaSize += mExceptionAudioSD;
				long sizeSD = mediaSizeMap.get(705).longValue();
				mInterface.putMediaSizeMap(705, (sizeSD - mExceptionAudioSD));
			}
		}
		MMLog.i("mExceptionMediaSize : " + mExceptionMediaSize);
		
		return mExceptionMediaSize;
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, which has already shown its
	 * own dialog; true means the job may start now.
	 */
	public boolean isAbleToBackup(String path, ArrayList<MigrationVO> list) {
		if (mInterface == null) {
			return false;
		}

		// OTG copy needs no acceptance message from the receiver, so it counts as accepted.
		if (BNRMediator.getInstance().isOTGCopyMode()) {
			mAcceptToReceiving = true;
		}

		if (!mAcceptToReceiving && sIsWiFiTransfer) {
			DialogBuilder.showDialog(mNotAcceptFromServerDialog);
			return false;
		} else if (mBatteryLevel < 20) {
			if (sIsWiFiTransfer) {
				WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_LOW_BATTERY");
				WifiConnectionHelper.releaseWifi(mContext);
				DialogBuilder.showDialog(mLowBatteryToRunCopyDialog);
			} else {
				DialogBuilder.showDialog(mLowBatteryToRunBackupDialog);
			}
			return false;
		} else if (!isAbleToBackupStorage(path)) {
			return false;
		} else if (!isAbleToSendToReceiverStorage()) {
			return false;
		} else if (!isExcludeMedia(list)) {
			return false;
		} else if (BNRMediator.getInstance().isOTGCopyMode() && isCheckMedia(list)) {
			if (!m4GBOverDataOnSDCardDialog.isShowing()){
				update4GBOverDataOnSDCardDialog();
				m4GBOverDataOnSDCardDialog.show();
			}
			return false;
		} else if (mMTStorageChangeMode == 2) {
			DialogBuilder.showDialog(mSendInternalToSDCardDialog);
			return false;
		} else if (mMTStorageChangeMode == 4) {
			// With no SD card on the receiver, the message is switched to the not-exist text
			// before showing.
			if (!mExistSDCardOnReceiver) {
				mSendSDCardToInternalDialog.setMessage(getString(R.string.popup_desc_not_exist_SD_receiver_send_internal));
			}
			DialogBuilder.showDialog(mSendSDCardToInternalDialog);
			return false;
		}
		// For storage backup to internal storage, the start popup shows until the user ticks its
		// checkbox, which stores backup_noti_popup as true.
		SharedPreferences sharedPreference = getSharedPreferences("ui", Activity.MODE_PRIVATE);
		boolean hasToShowPopup = Boolean.valueOf(sharedPreference.getBoolean("backup_noti_popup", false));

		if (!hasToShowPopup && !sIsWiFiTransfer && mInterface.getStorageType().value() == StorageType.INTERNAL_STORAGE.value()) {
			DialogBuilder.showDialog(mBackupStartDialog);

			return false;
		}
		
		return true;
	}

	/**
	 * Storage backup skips the receiver check. In copy mode it decides between a plain transfer,
	 * multi-transfer and a storage-change prompt from the receiver's reported space.
	 */
	private boolean isAbleToSendToReceiverStorage() 
	{
	    if(!sIsWiFiTransfer)
	    {
	        return true;
	    }
	    
	    // When the receiver supports multi-transfer, the mode is recomputed; OTG receiver figures
	    // are in MB, so they are converted to bytes with negative values taken as 0.
	    if(BNRMediator.getInstance().isMultiTransferOnReceiver())
	    {
	        if(BNRMediator.getInstance().isOTGCopyMode()) {
	            mExistSDCardOnReceiver = !(mReceiverSDCardFreeSpace < 0);
	            mMTStorageChangeMode = checkReceiverStorage((mReceiverInternalFreeSpace < 0 ? 0 :(mReceiverInternalFreeSpace * 1024 * 1024)), 
	                    (mReceiverSDCardFreeSpace < 0 ? 0 : (mReceiverSDCardFreeSpace * 1024 * 1024)));   
	        } else {
	            mMTStorageChangeMode = checkReceiverStorage(mReceiverInternalFreeSpace, mReceiverSDCardFreeSpace);   
	        }
	    }
	    
	    // Already in multi-transfer, modes 1 and 3 turn it off and stop with the receiver-full
	    // dialog, since no shifting of media between the receiver's storages makes room.
	    if (BNRMediator.getInstance().isMultiTransfer()) {
	        if (mMTStorageChangeMode == 1 || mMTStorageChangeMode == 3) {
	            BNRMediator.getInstance().setMultiTransfer(false);
	            mMTStorageChangeMode=0;
	            DialogBuilder.showDialog(mStorageFullOnReceiverDialog);
	            return false;
	        }
	    } else {
	  
	        // The receiver must hold twice the estimated size plus the size returned by
	        // getFourBiggestDownAppSize.
	        long applicationSize = sAdapter.getFourBiggestDownAppSize(); 
	        
	        /* mReceiverLagerSpace is received from the receiver */
	        long needed_space = mEstimatedSizeInt * 2 + applicationSize;
	        
	        // A non-positive figure (absent extra or blank message field) skips this test and
	        // leaves the mode as it was.
	        if (mReceiverLagerSpace > 0) {
	            
	            double receiverSpace = mReceiverLagerSpace;
	            if (BNRMediator.getInstance().isOTGCopyMode()) {
	                receiverSpace = mReceiverLagerSpace * 1024 * 1024; // MB->B
	            }
	            MMLog.d("needed space : " + needed_space + " / Receiver available space : "+ receiverSpace);

	            // Example: 3 GB estimated plus 1 GB of apps needs 7 GB; with 6 GB free the job
	            // stops, unless the receiver supports multi-transfer and the mode is neither 1 nor
	            // 3, in which case multi-transfer is switched on.
	            if (needed_space >= receiverSpace) {
	                if ((mMTStorageChangeMode == 1 || mMTStorageChangeMode == 3)
	                        || !BNRMediator.getInstance().isMultiTransferOnReceiver()) {
	                    mMTStorageChangeMode=0;
	                    DialogBuilder.showDialog(mStorageFullOnReceiverDialog);
	                    return false;
	                } else {
	                    BNRMediator.getInstance().setMultiTransfer(true);
	                }
	            } else {
	                // Enough room resets any earlier storage-change mode, so no send dialog
	                // follows.
	                mMTStorageChangeMode=0;
	            }
	        }
	    }
	    return true;
	}
	
	private boolean isAbleToBackupStorage(String path){
	    	/* Check whether storage has not enough space or is unmounted */
		final long availableSpace = FileUtils.getAvailableSize(path);

		MMLog.i("path = " + path + ", availableSpace = " + availableSpace);

		// Needed space is twice the estimate minus the checked media size; e.g. 10 GB estimated
		// with 6 GB of checked media needs 14 GB free at the path.
		final long selectedBackupTotalSize = mEstimatedSizeInt - mInterface.getCheckedMediaSize() + mEstimatedSizeInt;

		MMLog.i("########### selected backup total size = " + selectedBackupTotalSize + ", Lbf Size = " + mEstimatedSizeInt);

		StorageVolumeListVO list = mInterface.getStorageVolumeList();

		// When mInterface has no volume list, none of the checks below run and the method returns
		// true.
		if (list != null) {

			// A path not found among the volumes, or found but unmounted, shows the no-storage
			// dialog for the current mode; in copy mode the server is told and Wi-Fi released
			// first.
			StorageVolumeVO storage = list.getVolumeByPath(path);
			
			if (storage == null) { // if storage is not existing
				if (sIsWiFiTransfer) {
					WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_NO_STORAGE");
					WifiConnectionHelper.releaseWifi(mContext);
					DialogBuilder.showDialog(mNoStorageOnCopyDialog);
				} else {
					DialogBuilder.showDialog(mNoStorageOnBackupDialog);
				}
				return false;
			}

			if (!storage.isMounted()) { // if storage is not mounted
				if (sIsWiFiTransfer) {
					WifiConnectionHelper.sendMessageToServer(mContext, "QMOVE_NO_STORAGE");
					WifiConnectionHelper.releaseWifi(mContext);
					DialogBuilder.showDialog(mNoStorageOnCopyDialog);
				} else {
					DialogBuilder.showDialog(mNoStorageOnBackupDialog);
				}
				return false;
			}

			if (selectedBackupTotalSize >= availableSpace) {
				if (sIsWiFiTransfer) {
					// In copy mode a shortfall is still accepted when the selected group 300 size
					// plus the biggest downloaded app fits and the receiver supports
					// multi-transfer; multi-transfer is then switched on.
					if (sAdapter.getSelectedGroupSize(300) + sAdapter.getBiggestDownAppSize() < availableSpace
							&& (BNRMediator.getInstance().isMultiTransferOnReceiver())) {
						BNRMediator.getInstance().setMultiTransfer(true);
						return true;
					}
					
					updateStorageNameOnCopyDialog();
					DialogBuilder.showDialog(mStorageFullOnCopyOnCategoryDialog);
				} else {
					// The full dialog's positive button is reset to a plain dismiss before each
					// show.
					updateStorageFullPosButtonOnBackup();
					DialogBuilder.showDialog(mStorageFullOnBackupDialog);
				}
				
				return false;
			}
		}

		return true;
	}

	/**
	 * Uses the same case test as calculateExceptionMediaSize without the OTG case. It returns
	 * false only when over-size files are left out and isCheckMedia finds some among the jobs,
	 * after showing the list dialog; every other case returns true.
	 */
	private boolean isExcludeMedia(ArrayList<MigrationVO> list) {
	      
	    boolean b4TSDCard = false;
	    boolean isSend = false;

	    if(!sIsWiFiTransfer && StorageType.SD_CARD == mInterface.getStorageType()){
	            b4TSDCard = true;
	    }		
	      
	      if(sIsWiFiTransfer && !BNRMediator.getInstance().isOTGCopyMode() && !BNRMediator.getInstance().isMultiTransfer() 
	              && (StorageType.SD_CARD == mInterface.getStorageType() || BNRMediator.getInstance().getIsReceiverSDCardFat()) ){
	          
	          isSend = true;
	     }
	     MMLog.e("isExcludeMedia - sIsWiFiTransfer :" + sIsWiFiTransfer + ", isSend : " + isSend);
	      
	      if (b4TSDCard || isSend) {
	    	  if (isCheckMedia(list)) {
					if (!m4GBOverDataOnSDCardDialog.isShowing()){
						update4GBOverDataOnSDCardDialog();
						m4GBOverDataOnSDCardDialog.show();
					}
					
				  	return false;
	    	  }
	      }
	      else {
	          return true;
	      }
	      
	      return true;
  }

	/**
	 * Estimates how much each receiver storage needs and returns the storage-change mode, or -1
	 * before the adapter exists. Internal needs all selected data except SD media plus a tenth of
	 * the non-media share, and the SD card needs its media plus 1 MiB. The whole non-media share
	 * then goes to whichever storage reports more free space.
	 */
	public int checkReceiverStorage(double receiverAvailableSize, double receiverAvailableSizeSD) {	  
		if (sAdapter == null)
			return -1;

	  double sizeSelectedTotal = mInterface.getEstimatedBackupSize();
	  double sizeInternalMedia = sAdapter.getSelectedMediaStorageSize(StorageLocation.INTERNAL_STORAGE);
	  double sizeSDCardMedia = sAdapter.getSelectedMediaStorageSize(StorageLocation.SD_CARD);
	  int cntInternalTotal = sAdapter.getSelectedItemsToInternal();
	  int cntSDCardTotal = sAdapter.getSelectedItemsToSD();
	  double sizeRestoreInternal = 0;
	  double sizeRestoreSDCard = 0;
	
	  MMLog.i("sizeSelectedTotal : " + sizeSelectedTotal + ", sizeInternalMedia : " + sizeInternalMedia
	              + ", sizeSDCardMedia : " + sizeSDCardMedia);
	
	  MMLog.i("Receiver Internal size : " + receiverAvailableSize + ", SDCard size : " + receiverAvailableSizeSD);
	  MMLog.i("Backup Internal cnt : " + cntInternalTotal + ", SD cnt : " + cntSDCardTotal);
	
	  // The non-media share is what remains of the total after both media sizes are removed.
	  double sizeInfoMedia = sizeSelectedTotal - sizeInternalMedia - sizeSDCardMedia;

    // A side with no selected items starts at 0 but may still receive the non-media share below.
    if (cntInternalTotal>0) {
        sizeRestoreInternal = sizeSelectedTotal - sizeSDCardMedia // excluding SDCard media files
                            + 0.1 * sizeInfoMedia;
      }
      if (cntSDCardTotal>0) {
        sizeRestoreSDCard = sizeSDCardMedia + 1024 * 1024; // 1MB
      }
	
	  /* Non-media data is added to the storage with more free space */
	  if (receiverAvailableSize > receiverAvailableSizeSD) {
	    sizeRestoreInternal += sizeInfoMedia;
	  } else {
	    sizeRestoreSDCard += sizeInfoMedia;
	  }
	
	  MMLog.i("sizeRestoreInternal : " + sizeRestoreInternal + ", sizeRestoreSDCard : " + sizeRestoreSDCard);
	
	  // Example in MiB: 1000 selected with 400 internal and 300 SD media leaves 300 non-media,
	  // giving internal 730 and SD 301. With receiver space of 800 internal and 750 SD, the 300
	  // goes to internal, and 1030 > 800 gives 1. Then 630 < 800 and 701 < 750 turn it into 2.
	  int changeStoarge = 0;
	
	  /* Internal storage of the receiver is not enough */
	  if (sizeRestoreInternal > receiverAvailableSize) {
	    changeStoarge = 1;
	    if ((sizeRestoreInternal-sizeInternalMedia)< receiverAvailableSize && (sizeRestoreSDCard+sizeInternalMedia)<receiverAvailableSizeSD) {
	      changeStoarge = 2; /* internal media files fit on the SD card */
	    }
	  } else if (sizeRestoreSDCard > receiverAvailableSizeSD) {
	    // Checked only when internal fits: an SD shortfall gives 3, or 4 when moving the SD media
	    // to internal still fits.
	    changeStoarge = 3;
	    if ((sizeRestoreInternal+sizeSDCardMedia)<receiverAvailableSize) {
	      changeStoarge = 4; /* SD card media files fit on the internal storage */
	    }
	  }
	
	  MMLog.i("restore change Storage mode "+changeStoarge);
	  return changeStoarge;
	}

	/**
	 * @category network error
	 */
	private void handleNetworkError() {

		// Only the two Wi-Fi error codes are handled, and any other code does nothing. No dialog
		// is stacked on the receiver-cancel dialog, and exceptions are only printed.
		int errorCode = mInterface.getFatalErrorCode();

		try {
			if (errorCode == ErrorCode.WIFI_NETWORK_EXCEPTION.value()) {

				MMLog.e("[handleNetworkError]WIFI_NETWORK_EXCEPTION");
				WifiConnectionHelper.releaseWifi(mContext);

				if (!DialogBuilder.isShowing(mUserCancelFromReceiverDuringBackupDialog)) {

					// Wi-Fi still enabled means the link dropped; Wi-Fi disabled shows the
					// turned-off dialog instead.
					if (WifiConnectionHelper.isWifiEnabled(mContext)) {
						DialogBuilder.showDialog(mDisconnectedDuringBackupDialog);
					} else {
						DialogBuilder.showDialog(mWifiTurnOffDuringBackupDialog);
					}

				}
			} else if (errorCode == ErrorCode.WIFI_DISABLED.value()) {

				MMLog.e("[handleNetworkError]WIFI_DISABLED");
				WifiConnectionHelper.releaseWifi(mContext);
				if (!DialogBuilder.isShowing(mUserCancelFromReceiverDuringBackupDialog)) {
					DialogBuilder.showDialog(mWifiTurnOffDuringBackupDialog);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void createDialog() {
		// Each create call below returns at once for a dialog that already exists, so calling this
		// again from createActivity keeps the existing dialogs.
		super.createDialog();

		createMediaDataEstimatedTimeDialog();

		createBackupStartDialog();

		createNotAcceptFromServerDialog();

		createGoogleAccountDialog();

		createStorageFullOnCopyOnCategoryDialog();

		create4GBOverDataOnSDCardDialog();

		createConfirmCancelDialog();

		createStorageFullOnReceiverDialog();

		createSendInternalToSDCardDialog();

		createSendSDCardToInternalDialog();
		
		createKakaoBackupDialog();
	}

	@Override
	protected void destroyAllDialog() {

		// Each dialog is removed and its field nulled, so a later createDialog builds a fresh one.
		super.destroyAllDialog();

		DialogBuilder.removeDialog(mMediaDataEstimatedTimeDialog);
		mMediaDataEstimatedTimeDialog = null;

		DialogBuilder.removeDialog(mBackupStartDialog);
		mBackupStartDialog = null;

		DialogBuilder.removeDialog(mNotAcceptFromServerDialog);
		mNotAcceptFromServerDialog = null;

		DialogBuilder.removeDialog(mStorageFullOnCopyOnCategoryDialog);
		mStorageFullOnCopyOnCategoryDialog = null;

		DialogBuilder.removeDialog(m4GBOverDataOnSDCardDialog);
		m4GBOverDataOnSDCardDialog = null;

		DialogBuilder.removeDialog(mConfirmCancelDialog);
		mConfirmCancelDialog = null;

		DialogBuilder.removeDialog(mStorageFullOnReceiverDialog);
		mStorageFullOnReceiverDialog = null;

		DialogBuilder.removeDialog(mSendInternalToSDCardDialog);
		mSendInternalToSDCardDialog = null;

		DialogBuilder.removeDialog(mSendSDCardToInternalDialog);
		mSendSDCardToInternalDialog = null;
		
		DialogBuilder.removeDialog(mKakaoBackupDialog);
		mKakaoBackupDialog = null;
	}

	private void createMediaDataEstimatedTimeDialog() {

		if (mMediaDataEstimatedTimeDialog == null) {

			// The first listener marks the media check cancelled and reattaches the adapter; the
			// second keeps the selection and makes sure the adapter's selected group is expanded.
			mMediaDataEstimatedTimeDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.WIFI_MEDIA_ESTIMATED_TIME,
					this,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							sAdapter.setCancelFromMediaCheckPopupFlag(true);
							mListView.setAdapter(sAdapter);
							sAdapter.notifyDataSetChanged();
						}
					}, new android.content.DialogInterface.OnClickListener(
					) {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (!mListView.isGroupExpanded(sAdapter.getSelectedGroupPosition())) {
								mListView.expandGroup(sAdapter.getSelectedGroupPosition());
							}
							sAdapter.notifyDataSetChanged();
						}
					});
		}
	}

	private void createBackupStartDialog() {

		if (mBackupStartDialog == null) {

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ScrollView scrollView = (ScrollView) View.inflate(mContext, R.layout.checkbox_dialog, null);

			TextView textView = (TextView) scrollView.findViewById(R.id.dialog_desc_text);
			textView.setText(getString(R.string.backup_attention_reset) + "\n\n"
					+ getString(R.string.backup_restricted_item));

			final CheckBox groupCheckbox = (CheckBox) scrollView.findViewById(R.id.dialog_checkbox);

			mBackupStartDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.START_BACKUP, this, null,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							MMLog.e("groupCheckbox.isChecked() : " + groupCheckbox.isChecked());
							// Ticking the box stores backup_noti_popup, so isAbleToBackup stops
							// showing this popup; either way the job starts with the checks
							// skipped, since they passed before the popup appeared.
							if (groupCheckbox.isChecked()) {
								SharedPreferences sharedPreference = getSharedPreferences("ui", Activity.MODE_PRIVATE);
								sharedPreference.edit().putBoolean("backup_noti_popup", true).commit();
							}
							goToNextActivity(getJobList(), false);
						}
					}, scrollView);
		}
	}

	private void createNotAcceptFromServerDialog() {

		if (mNotAcceptFromServerDialog == null) {
			mNotAcceptFromServerDialog = DialogBuilder
					.createAlertDialog(DIALOG_TYPE.WIFI_NOT_ACCEPT_FROM_SERVER, this,
							null, new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									dialog.dismiss();
								}
							});
		}
	}

	private void createGoogleAccountDialog() {

		if (mGoogleAccountDialog == null) {

			// The first listener unchecks downloaded apps in the adapter, with a toast in copy
			// mode; the second opens the system add-account flow for the com.google account type.
			mGoogleAccountDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ADD_GOOGLE_ACCOUNT, this,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							sAdapter.setUncheckDownloadApp();
							sAdapter.notifyDataSetChanged();

							if (sIsWiFiTransfer) {
								Toast.makeText(mContext, getString(R.string.download_app_not_copy), Toast.LENGTH_SHORT).show();
							}
						}
					}, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							AccountManager mAccountManager = AccountManager.get(getApplicationContext());
							mAccountManager.addAccount("com.google", null, null, null, mActivity, null, null);
						}
					});
		}
	}

	private void createStorageFullOnCopyOnCategoryDialog() {

		if (mStorageFullOnCopyOnCategoryDialog == null) {
			mStorageFullOnCopyOnCategoryDialog = DialogBuilder
					.createAlertDialog(DIALOG_TYPE.ERROR_STORAGE_FULL_ON_COPY_ON_CATEGORY, this, null, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
		}
	}

	private void create4GBOverDataOnSDCardDialog() {
		if (m4GBOverDataOnSDCardDialog == null) {
			// Built directly with an empty message; update4GBOverDataOnSDCardDialog fills in the
			// file list before each show.
			m4GBOverDataOnSDCardDialog = new AlertDialog.Builder(this).setTitle(R.string.sp_Note_NORMAL).setMessage("")
					.setPositiveButton(R.string.popup_btn_backup, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// Continuing still honours a pending storage-change mode before the
							// job starts; the job list is rebuilt, since isCheckMedia may have
							// unchecked fully over-size categories.
							if (mMTStorageChangeMode == 2) {
								DialogBuilder.showDialog(mSendInternalToSDCardDialog);
							} else if (mMTStorageChangeMode == 4) {
								if (!mExistSDCardOnReceiver) {
									mSendSDCardToInternalDialog.setMessage(getString(R.string.popup_desc_not_exist_SD_receiver_send_internal));
								}
								DialogBuilder.showDialog(mSendSDCardToInternalDialog);
							} else {
								startProgressActivity(getJobList());
							}
						}
					}).setNegativeButton(R.string.sp_btn_cancel_NORMAL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// Cancelling drops multi-transfer and any storage-change mode, so the
							// next attempt is evaluated from scratch.
							BNRMediator.getInstance().setMultiTransfer(false);
							mMTStorageChangeMode = 0;
						}
					}).create();
		}
	}

	private void createConfirmCancelDialog() {

		if (mConfirmCancelDialog == null) {

			mConfirmCancelDialog = DialogBuilder
					.createAlertDialog(DIALOG_TYPE.USER_CANCEL_ON_CONNECTING, this, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Confirming tells the receiver the user cancelled, resets the
							// mediator and closes the screen; Wi-Fi is released on a Timer thread
							// 300 ms later instead of right after the send.
							dialog.dismiss();

							WifiConnectionHelper.showToastUserCancel(mContext);
							WifiConnectionHelper.sendMessageToServer(mActivity, "QMOVE_USER_CANCEL");

							Timer t = new Timer();
							t.schedule(new TimerTask() {
								@Override
								public void run() {
									WifiConnectionHelper.releaseWifi(mContext);
								}
							}, 300);

							DeviceInfoUtils.initializeMediator();
							finish();
						}
					});
		}
	}

	private void createStorageFullOnReceiverDialog() {

		if (mStorageFullOnReceiverDialog == null) {

			mStorageFullOnReceiverDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.STORAGE_FULL_ON_RECEIVER,
					this, null, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
	}

	private void createSendInternalToSDCardDialog() {
		if (mSendInternalToSDCardDialog == null) {

			// The first listener cancels by turning multi-transfer off and resetting the mode; the
			// second starts the job from a fresh job list without re-running the checks.
			mSendInternalToSDCardDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.SEND_INTERNAL_TO_SDCARD, this,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BNRMediator.getInstance().setMultiTransfer(false);
							mMTStorageChangeMode = 0;
						}
					}, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startProgressActivity(getJobList());
						}
					});
		}
	}

	private void createSendSDCardToInternalDialog() {
		if (mSendSDCardToInternalDialog == null) {

			// Same two choices as the internal-to-SD dialog, shown for mode 4.
			mSendSDCardToInternalDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.SEND_SDCARD_TO_INTERNAL, this,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BNRMediator.getInstance().setMultiTransfer(false);
							mMTStorageChangeMode = 0;
						}
					}, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startProgressActivity(getJobList());
						}
					});
		}
	}	
	
	private void createKakaoBackupDialog() {

    		if (mKakaoBackupDialog == null) {
    			// Both buttons set mIsKakaoGuidePopupShown, so later loads skip the guide; the
    			// second button also calls launchKakaoBackup.
    			mKakaoBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.KAKAO_BACKUP_GUIDE, this, 
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mIsKakaoGuidePopupShown = true;
						dialog.dismiss();						
					}
				}, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mIsKakaoGuidePopupShown = true;
						launchKakaoBackup();
					}
				});
    		}
    	}
    
  /**
   * Builds the over-size dialog text: a notice string, a blank line, then one "- name" line per
   * file that still exists, in the order internal videos, SD videos, internal audios, SD audios.
   */
  private String getFileList(ArrayList<CharSequence> videos, ArrayList<CharSequence> videosSD, ArrayList<CharSequence> audios, ArrayList<CharSequence> audiosSD) 
  {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(getString(R.string.popup_desc_otgbackup_limit)).append("\n").append("\n");

		for (CharSequence sequence : videos) {
			File sdcardVideoFile = new File(String.valueOf(sequence));
			if (sdcardVideoFile.exists()) {
				strBuilder.append("- ").append(sdcardVideoFile.getName()).append("\n");
			}
		}

		for (CharSequence sequence : videosSD) {
			File sdcardVideoFile = new File(String.valueOf(sequence));
			if (sdcardVideoFile.exists()) {
				strBuilder.append("- ").append(sdcardVideoFile.getName()).append("\n");
			}
		}
		
		for (CharSequence sequence : audios) {
			File sdcardVideoFile = new File(String.valueOf(sequence));
			if (sdcardVideoFile.exists()) {
				strBuilder.append("- ").append(sdcardVideoFile.getName()).append("\n");
			}
		}

		for (CharSequence sequence : audiosSD) {
			File sdcardVideoFile = new File(String.valueOf(sequence));
			if (sdcardVideoFile.exists()) {
				strBuilder.append("- ").append(sdcardVideoFile.getName()).append("\n");
			}
		}
		
		return strBuilder.toString();
	}

	private void update4GBOverDataOnSDCardDialog() 
	{
		if(m4GBOverDataOnSDCardDialog!=null){
			MMLog.e("update4GBOverDataOnSDCardDialog()");
			m4GBOverDataOnSDCardDialog.setMessage(getFileList(mVideos, mVideosSD, mAudios, mAudiosSD));
		}
	}

	private void updateStorageNameOnCopyDialog() 
	{
		if (mStorageFullOnCopyOnCategoryDialog != null) {
			MMLog.e("updateStorageNameOnCopyDialog()");
			mStorageFullOnCopyOnCategoryDialog.setMessage(getString(R.string.sp_mobile_migration_not_enough, getSelectedStorageName()));
		}
	}

	/**
	 * Called on each spinner selection, so the full and no-storage texts name the storage the user
	 * has picked.
	 */
	private void updateStorageNameOnBackupDialog() {
		if (mStorageFullOnBackupDialog != null) {
			mStorageFullOnBackupDialog.setMessage(getString(R.string.sp_mobile_migration_not_enough, getSelectedStorageName()));
		}

		if (mNoStorageOnBackupDialog != null) {
			mNoStorageOnBackupDialog.setMessage(getString(R.string.sp_Dialog_no_sdcard, getSelectedStorageName()));
		}
	}

	/**
	 * Replaces any earlier positive button with an OK that only dismisses.
	 */
	private void updateStorageFullPosButtonOnBackup() {
		if (mStorageFullOnBackupDialog != null) {
			mStorageFullOnBackupDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * Any type value below SD_CARD's is treated as USB storage, and any other unmatched value
	 * falls back to the internal name.
	 */
	private String getSelectedStorageName() {
		String storageName;
		int selectedStorageNum = mInterface.getStorageType().value();

		if (selectedStorageNum == StorageType.SD_CARD.value()) {
			storageName = getString(R.string.location_sd_card);
		} else if (selectedStorageNum == StorageType.INTERNAL_STORAGE.value()) {
			storageName = getString(R.string.location_internal);
		} else if (selectedStorageNum < StorageType.SD_CARD.value()) { // USB storage cases
			storageName = getString(R.string.sp_usb_storage_NORMAL);
		} else {
			storageName = getString(R.string.location_internal);
		}

		MMLog.d("selectedStorageNum = " + selectedStorageNum + ", storageName = " + storageName);

		return storageName;
	}

	/**
	 * On a refresh, the selected path is read before clearing, so the same volume is marked
	 * selected in the rebuilt list. If reading volumes throws MMException, the list stays cleared
	 * and the spinner adapter is not replaced.
	 */
	private void createAndRefreshStorageList() {
		String selectItemPath = null;
		if (mStorageList == null) {
			mStorageList = new StorageListVO();
		} else {
			selectItemPath = mStorageList.getItemList(mSelectedStorageIndex).getPath();
			mStorageList.clear();
		}

		try {
			StorageVolumeListVO storageVolumeList = StorageManager.getStorageVolumeList(this);
			mInterface.setStorageVolumeList(storageVolumeList);

			MMLog.v("createStorageList() - selectItemPath : " + selectItemPath);

			createStorageList(storageVolumeList, selectItemPath);

		} catch (MMException e) {
			e.printStackTrace();
			return;
		}

		mStorageAdapter = new StorageListAdapter(mContext, R.layout.storage_list_item, mStorageList.getItemList());
		mStorageAdapter.setDropDownViewResource(R.layout.storage_list_item);
		mStorageSpinner.setAdapter(mStorageAdapter);
		// This listener replaces the activity set in setWidgetProperty and does the same work as
		// onItemSelected.
		mStorageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

				mSelectedStorageIndex = pos;

				MMLog.v("SpinnerPosition : " + mSelectedStorageIndex);

				StorageVO vo = mStorageList.getItemList(mSelectedStorageIndex);
				mInterface.setBackupPath(vo.getPath());
				mInterface.setStorageType(vo.getStorageType());

				updateStorageNameOnBackupDialog();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Adds one StorageVO per mounted volume of a known type, with its name, icon, free-space text
	 * and sort index, then sorts the list so SD card comes first, internal second and USB last.
	 */
	private void createStorageList(StorageVolumeListVO storageVolumeList, String selectitemPath) {
		MMLog.v("~~ mStorageVolumeList Info ~~");

		boolean existSelectStorage = false;

		for (StorageVolumeVO volume : storageVolumeList.getVolumes()) {
			MMLog.v("path = " + volume.getPath() + ", type = " + volume.getType() + ", isMounted = "
					+ volume.isMounted());

			boolean isMounted = volume.isMounted();
			StorageType type = volume.getType();
			String name;
			Drawable icon;
			int sortIndex = 0;

			if (!isMounted) {
				continue;
			}

			// sort the vo list(SDcard > internal storage > USB storage)
			if (type.value() == StorageType.SD_CARD.value()) {
				name = getString(R.string.location_sd_card);
				icon = getResources().getDrawable(R.drawable.backup_ic_list_sd);
				sortIndex = 1;
			} else if (type.value() == StorageType.INTERNAL_STORAGE.value()) {
				name = getString(R.string.location_internal);
				icon = getResources().getDrawable(R.drawable.backup_ic_list_phone);
				sortIndex = 2;
			} else if (type.value() < StorageType.SD_CARD.value()) { // USB storage case
				// USB type value 0 gets the plain name; other values append the number, so type 2
				// gives the name followed by " 2".
				if (type.value() == 0) {
					name = getString(R.string.sp_usb_storage_NORMAL);
				} else {
					name = getString(R.string.sp_usb_storage_NORMAL) + " " + type.value();
				}
				icon = getResources().getDrawable(R.drawable.backup_ic_list_otg);
				sortIndex = 3;
			} else {
				MMLog.e("UNDEFINED Storage");
				continue;
			}

			String usableSpaceString = FileUtils.decimalNumberLocalization(FileUtils.convertCapacity(this,
					FileUtils.getAvailableSize(volume.getPath())));

			if (selectitemPath != null && volume.getPath().equals(selectitemPath)) {

				mStorageList.add(new StorageVO(isMounted, type, icon, name, volume.getPath(), usableSpaceString,
						sortIndex, true));
				existSelectStorage = true;
			} else {
				mStorageList.add(new StorageVO(isMounted, type, icon, name, volume.getPath(), usableSpaceString,
						sortIndex, false));
			}
		}

		Collections.sort(mStorageList.getItemList(), mComparatorBySortIndex);

		StorageVO onlyOneStorageVO = mStorageList.getOnlyOneStorageVO();

		// If the old selection vanished and getOnlyOneStorageVO returns a storage, the index is
		// reset to 0; otherwise mSelectedStorageIndex is left as it was.
		if (existSelectStorage == false && onlyOneStorageVO != null) {
			mSelectedStorageIndex = 0;
		}
	}

	/**
	 * Pushes the chosen volume's path and type into mInterface, where the space checks and
	 * getSelectedStorageName read them.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		MMLog.v("onItemSelected() " + position);

		mSelectedStorageIndex = position;
		StorageVO vo = mStorageList.getItemList(mSelectedStorageIndex);

		mInterface.setBackupPath(vo.getPath());
		mInterface.setStorageType(vo.getStorageType());

		updateStorageNameOnBackupDialog();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Returns false, so touches are never consumed here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Only the fatal-error and receive-message callbacks act on this screen; the connection-phase
	 * callbacks are left empty.
	 */
	class QWModuleUIHandlerCategory extends QWModuleUIHandler {

		QWModuleUIHandlerCategory(BaseActivity baseActivity) {
			super(baseActivity);
		}

		@Override
		public void onQMoveConnectSearchDeviceResult(Message msg) {
		}

		@Override
		public void onQMoveConnectSelectApRetry(Message msg) {
		}

		@Override
		public void onQMoveConnectNoAPSearched(Message msg) {
		}

		@Override
		public void onQMoveConnectRecvDeviceInfo(Message msg) {
		}

		@Override
		public void onQMoveConnectFatalError(Message msg) {

			// Fatal errors are handled only while mInterface exists.
			if (mInterface != null) {
				handleNetworkError();
			}
		}

		@Override
		public void onQMoveReceiveMsg(Message msg) {

			MMLog.e("[onQMoveReceiveMsg]");

			Bundle bundle;
			String message;
			DeviceInfo receiverInfo;

			bundle = msg.getData();
			// The message JSON carries the receiver's free-space strings and a message type; a
			// body that does not parse to DeviceInfo is dropped before any field changes.
			message = bundle.getString("remote_receive_message");
			receiverInfo = (DeviceInfo) JsonUtil.jsonToObject(mContext, message);
			if (receiverInfo == null) {

				MMLog.e("Does not match format!!");
				return;
			}

			// A blank or null free-space string becomes 0, which later makes
			// isAbleToSendToReceiverStorage skip its space test.
			if (receiverInfo.mStorageFreeSpace == null || "".equals(receiverInfo.mStorageFreeSpace)) {
				mReceiverLagerSpace = 0;
			} else {
				mReceiverLagerSpace = Double.parseDouble(receiverInfo.mStorageFreeSpace);
			}

			if (receiverInfo.mInternalFreeSpace == null || "".equals(receiverInfo.mInternalFreeSpace)) {
				mReceiverInternalFreeSpace = 0;
			} else {
				mReceiverInternalFreeSpace = Double.parseDouble(receiverInfo.mInternalFreeSpace);
			}

			if (receiverInfo.mSDCardFreeSpace == null || "".equals(receiverInfo.mSDCardFreeSpace)) {
				mReceiverSDCardFreeSpace = 0;
			} else {
				mReceiverSDCardFreeSpace = Double.parseDouble(receiverInfo.mSDCardFreeSpace);
			}

			if (mReceiverSDCardFreeSpace < 0){ // not exist sdcard
				mReceiverSDCardFreeSpace = 0;
				mExistSDCardOnReceiver = false;
			}			
			
			/* The receiver's SDCard is flagged as FAT when it has more free space than the receiver's internal storage */
			if (mReceiverInternalFreeSpace < mReceiverSDCardFreeSpace){
				BNRMediator.getInstance().setIsReceiverSDCardFat(true);
			}else{
				BNRMediator.getInstance().setIsReceiverSDCardFat(false);
			}
						
			String messageType = receiverInfo.getMessageType();

			// QMOVE_USER_CANCEL releases Wi-Fi and shows the receiver-cancel dialog,
			// QMOVE_RECEIVE_OK only releases Wi-Fi, and QMOVE_ACCEPT_TO_RESTORE lets
			// isAbleToBackup pass its acceptance check.
			if ("QMOVE_USER_CANCEL".equals(messageType)) {

				WifiConnectionHelper.releaseWifi(mContext);
				DialogBuilder.showDialog(mUserCancelFromReceiverDuringBackupDialog);

			} else if ("QMOVE_RECEIVE_OK".equals(messageType)) {

				WifiConnectionHelper.releaseWifi(mContext);
			} else if ("QMOVE_ACCEPT_TO_RESTORE".equals(messageType)) {
				mAcceptToReceiving = true;
			}
		}
	}
	
    /**
     * Until intro_eula_page is true in the "ui" preferences, this starts the EULA screen for
     * request 3000 and returns true.
     */
    private boolean checkEulaPage() {
        MMLog.i("checkEulaPage! ");
        SharedPreferences sharedPreference = getSharedPreferences("ui", Activity.MODE_PRIVATE);
        
        boolean hasToShowEulaPage = sharedPreference.getBoolean("intro_eula_page", false);
        if (!hasToShowEulaPage) {
        	Intent intent = new Intent(this, EulaViewActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	
        	startActivityForResult(intent, 3000);
        	return true;
        } else {
        	return false;
        }
    }
    
    /**
     * Creates a fresh NoticeUiHelper on each call and keeps it in mNoticeUiHelper, which
     * onActivityResult uses for request 3001; returns whether the notice UI was started.
     */
    private boolean checkPermissions() {
    	mNoticeUiHelper = new NoticeUiHelper(this);
    	
    	return mNoticeUiHelper.runNoticeUiIfNeeded();
	}
	
    /**
     * Opens the fixed URI built below through ACTION_VIEW; the guide dialog's second button calls
     * it.
     */
    private void launchKakaoBackup() {
        MMLog.i("launchKakaoBackup!");

		StringBuilder sb = new StringBuilder();
		sb.append("kakaotalk://backup");

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString())));
	}	
}
