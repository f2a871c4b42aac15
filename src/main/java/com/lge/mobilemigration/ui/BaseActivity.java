/*
 * Base activity for the app's screens: it feeds battery level and storage mount state to the
 * shared UIBridgeInterface, runs the runtime-permission and all-files-access flow, and owns a set
 * of prebuilt error dialogs. onCreate registers a battery receiver and a media receiver, onPause
 * unregisters both and onResume registers them again; mBatteryIntent and mIsSDCardReceiver record
 * whether each is registered. Permission checks run on resume only after
 * setNeedChackPermission(true), and their results go through onRequestPermissionsResult, which
 * moves on either to all-files access or to checkPermissionsAgain. A static OTG screen reference,
 * set through setOTGScreen, makes a back press show the OTG disconnect dialog instead of leaving
 * the screen.
 */
package com.lge.mobilemigration.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.lge.mobilemigration.service.OTGWireMove;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.dialog.DIALOG_TYPE;
import com.lge.mobilemigration.ui.dialog.DialogBuilder;
import com.lge.mobilemigration.ui.notice.PermissionDenialNoticeActivity;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.PermissionUtil;
import com.lge.mobilemigration.utils.StorageManager;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.util.ArrayList;
import java.util.Arrays;

public class BaseActivity extends Activity {
	
	protected Context mContext;
	/**
	 * Bridge fetched in onCreate and set to null in onDestroy, which is why setMountInfo checks
	 * it; it receives the battery level, the unmount flag and the storage volume list.
	 */
	protected UIBridgeInterface mInterface;
	
	protected boolean mLowbattery_ExitFlag = false;
	
    /**
     * Set only by setBatteryInfo from the sticky battery intent; mBatteryReceiver updates the
     * level but never this flag.
     */
    protected boolean mIsCharging = false;
	/**
	 * Percentage computed as level * 100 / scale, e.g. level 45 with scale 50 gives 90.
	 */
	protected int mBatteryLevel = 0;
	/**
	 * Sticky intent returned by registerReceiver; a non-null value also means the battery receiver
	 * is registered, which onPause, onResume and onDestroy check before registering or
	 * unregistering.
	 */
	protected Intent mBatteryIntent = null;
	protected IntentFilter mBatteryFilter = null;
	
	/**
	 * True while mSDCardReceiver is registered, so each registration is matched by exactly one
	 * unregisterReceiver call.
	 */
	protected boolean mIsSDCardReceiver = false;
	protected IntentFilter mSDCardFilter = null;
	
	/**
	 * Set to false when a permission result comes back with a required permission denied; nothing
	 * in this class sets it back to true.
	 */
	protected boolean mIsAllPermissionsGranted = true;
	
	/**
	 * PERMISSION_ENABLE_REQUEST is the code checkRuntimePermissions passes with its request;
	 * checkAccessAllFilesPermission starts its screen with the literal code 3004.
	 */
	protected final static int PERMISSION_ENABLE_REQUEST = 1;
	protected final static int OPTIONAL_PERMISSION_ENABLE_REQUEST = 2;
	protected final static int REQUEST_APP_SETTING = 9001;
	protected final static int GET_MANAGE_ALL_FILES_ACCESS_PERMISSION_REQUEST = 9002;
	/**
	 * Gate for the permission check in onResume, set through setNeedChackPermission.
	 */
	protected boolean mNeedCheckPermission = false;
	
	/**
	 * Static, so shared by every BaseActivity instance; it picks the exit path of the
	 * low-battery-to-run-app dialog.
	 */
	protected static boolean sIsWiFiTransfer;
	/**
	 * Counts rationale notices shown by checkPermissionsAgain; at 1, the next rationale case
	 * resets it to 0 and finishes the task instead of showing the notice again.
	 */
	protected int mShowPermissionGuideCount = 0;
	
	/**
	 * Each dialog stays null until its create method builds it; createDialog builds all of them
	 * except this one.
	 */
	protected AlertDialog mLowBatteryToRunAppDialog = null;
	protected AlertDialog mLowBatteryToRunCopyDialog = null;
	protected AlertDialog mLowBatteryToRunBackupDialog = null;
	
	protected AlertDialog mStorageFullOnCopyDialog = null;
	protected AlertDialog mStorageFullOnBackupDialog = null;
	
	protected AlertDialog mNoStorageOnCopyDialog = null;
	protected AlertDialog mNoStorageOnBackupDialog = null;
	
	protected AlertDialog mDisconnectedDuringBackupDialog = null;
	protected AlertDialog mWifiTurnOffDuringBackupDialog = null;
	protected AlertDialog mUserCancelFromReceiverDuringBackupDialog = null;
	protected AlertDialog mOTGDisconnectedDialog = null;
	/**
	 * Static, so it outlives the screen that set it; while it is non-null in OTG copy mode,
	 * onBackPressed shows the disconnect dialog.
	 */
	private static Activity mOTGActiivty = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMLog.v("");
		mContext = getApplicationContext();
		mInterface = UIBridgeInterface.getInstance(mContext);
		
		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the latest battery intent
		// at once and setBatteryInfo can read the level before any broadcast arrives.
		mBatteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		mBatteryIntent = registerReceiver(mBatteryReceiver, mBatteryFilter);
		setBatteryInfo();
		
		mSDCardFilter = new IntentFilter();
		mSDCardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mSDCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mSDCardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mSDCardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mSDCardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file: URI for the volume path; a filter with no data scheme
		// would match none of them.
		mSDCardFilter.addDataScheme("file");
		
		registerReceiver(mSDCardReceiver, mSDCardFilter);
		mIsSDCardReceiver = true;
		
		// Builds the copy, backup, Wi-Fi and OTG error dialogs up front so later code only has to
		// show them; each create method skips a dialog that already exists.
		createDialog();
	}
	
	@Override
    public void onBackPressed() {
		// In OTG copy mode with a screen registered through setOTGScreen, back opens the
		// non-cancelable disconnect dialog, whose button ends the process, instead of normal back
		// navigation.
		if(BNRMediator.getInstance().isOTGCopyMode() && mOTGActiivty != null)
		{
			DialogBuilder.showDialog(mOTGDisconnectedDialog);	
		}
		else
		{
			super.onBackPressed();
		}
    }
	
	@Override
	protected void onDestroy() {
		MMLog.d("");
		// onPause has usually unregistered both receivers already; the checks prevent a second
		// unregisterReceiver call, which would throw IllegalArgumentException.
		if(mBatteryIntent != null){
			unregisterReceiver(mBatteryReceiver);
			mBatteryIntent = null;
		}
		mBatteryFilter = null;
		// With the receivers and filters set to null, this instance cannot register them again
		// after destruction.
		mBatteryReceiver = null;
		
		if(mIsSDCardReceiver){
			unregisterReceiver(mSDCardReceiver);
			mIsSDCardReceiver = false;
		}
		mSDCardFilter = null;
		mSDCardReceiver = null;
		
		destroyAllDialog();
		
		mInterface = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MMLog.d("");
		if(mBatteryIntent != null){
			unregisterReceiver(mBatteryReceiver);
			mBatteryIntent = null;
		}
		if(mIsSDCardReceiver){
			unregisterReceiver(mSDCardReceiver);
			mIsSDCardReceiver = false;
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		MMLog.d("");
		super.onResume();
		
		// Registers again what onPause dropped, and rereads battery info from the fresh sticky
		// intent so changes made while paused are picked up.
		if(mBatteryIntent == null){
			mBatteryIntent = registerReceiver(mBatteryReceiver, mBatteryFilter);
			setBatteryInfo();
		}
		
		if(!mIsSDCardReceiver){
			registerReceiver(mSDCardReceiver, mSDCardFilter);
			mIsSDCardReceiver = true;
		}

		// checkRuntimePermissions returns true only when it has launched a system permission
		// request, and the answer arrives in onRequestPermissionsResult.
		if (mNeedCheckPermission) {
			MMLog.d("check RuntimePermissions ");
			if(checkRuntimePermissions()){
				return;
			}else{
				MMLog.d(" checkRuntimePermissions   false .. ");
			}
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only denials of permissions listed in PermissionUtil.REQUIRED_PERMISSIONS count here; an
		// empty permissions array, as for an interrupted request, takes the retry branch.
		if(permissions != null && permissions.length > 0 && isAllGranted(permissions, grantResults)){
			MMLog.d("check AccessAllFilesPermission");
			// Next step in the chain: on Android R and above without all-files access, this opens
			// AllFilesPermissionActivity.
			checkAccessAllFilesPermission(this);
		}else{
			ArrayList<String> notGranted = new ArrayList<String>();
			for(int i = 0; i < grantResults.length; i++) {
				int result = grantResults[i];
			}

			MMLog.d("onRequestPermissionsResult   There are not granted permission. check permission again. ");

			// Shows the denial notice again or finishes the task, depending on rationale state and
			// the stored agreement flag.
			checkPermissionsAgain();
			mIsAllPermissionsGranted = false;
		}
    }

	/**
	 * Walks both arrays in parallel and stops at the first entry that is both denied and required,
	 * e.g. {required A, optional B} with {GRANTED, DENIED} returns true; grantResults must be at
	 * least as long as permissions.
	 */
	private boolean isAllGranted(String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED && isPermissionRequired(permissions[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Linear lookup in PermissionUtil.REQUIRED_PERMISSIONS, with an exact string match.
	 */
	private boolean isPermissionRequired(String permission) {
		return Arrays.asList(PermissionUtil.REQUIRED_PERMISSIONS).contains(permission);
	}

	/**
	 * Does nothing until the "ui" preferences hold true for both intro_eula_page and
	 * kcc_policy_agreed. When everything is granted on R and above it may still launch the
	 * all-files screen, yet it returns false, because true is reserved for a launched permission
	 * request.
	 */
	protected boolean checkRuntimePermissions(){
		MMLog.i("checkRuntimePermissions");
		SharedPreferences sp = getSharedPreferences("ui", MODE_PRIVATE);
		boolean hasNotGranted = PermissionUtil.getNotGrantedPermissions(this).size() > 0;
		boolean isIntroEulaPageShowed = sp.getBoolean("intro_eula_page", false);
		boolean isAgreeKcc = sp.getBoolean("kcc_policy_agreed", false);

		if (isIntroEulaPageShowed && isAgreeKcc) {
			if (hasNotGranted) {
				PermissionUtil.requestPermissionsIfNeeded(this, PermissionUtil.REQUIRED_PERMISSIONS, PERMISSION_ENABLE_REQUEST);
				return true;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				checkAccessAllFilesPermission(this);
			}
		}
		return false;
	}

	private void setBatteryInfo () {
		if(mBatteryIntent != null) {
			// Missing extras default to scale 100 and level 0, which gives 0 percent; e.g. level
			// 30 with scale 100 gives 30.
			int scale = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int level = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,0);
			
			mBatteryLevel = (level * 100) / scale;
			// mInterface is always set by the time this runs, because onCreate assigns it before
			// the first call and onResume runs after onCreate.
			mInterface.setBatteryLevel(mBatteryLevel);
			
			// Only STATUS_CHARGING counts as charging; a full or not-charging status clears the
			// flag.
			if(BatteryManager.BATTERY_STATUS_CHARGING == status){
				mIsCharging = true;
			}else{
				mIsCharging = false;
			}
		}
	}
	
	/**
	 * Recomputes the level with the same formula as setBatteryInfo on every battery broadcast and
	 * pushes it to the bridge.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				mBatteryLevel = (level * 100) / scale;
				
				mInterface.setBatteryLevel(mBatteryLevel);
			}
		}
	};
	
	/**
	 * Forwards to the overridable onSDCardReceive so subclasses can react to media events.
	 */
	private BroadcastReceiver mSDCardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BaseActivity.this.onSDCardReceive(intent);
		}
	};
	
	/**
	 * Only MOUNTED and UNMOUNTED change stored state; BAD_REMOVAL, REMOVED and SCANNER_FINISHED
	 * are logged and then ignored here.
	 */
	protected void onSDCardReceive(Intent intent){
		String path = null;
		
		if(intent!=null)
			path = intent.getData().getPath();

		if(path == null){
			MMLog.e("path is null");
			return;
		}
		
		MMLog.d("" + intent.getAction());
		if(Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
			setMountInfo(path, false);
		} else if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			setMountInfo(path, true);
		}
	}
	
	
	private void setMountInfo(String path, boolean isMounted){

		if(mInterface == null) {
			MMLog.e("mInterface is null");
			return;
		}
		
		MMLog.d("path = " + path + ", backupPath = " + mInterface.getBackupPath());
		SharedPreferences preferences = getSharedPreferences("service", Context.MODE_PRIVATE);
		boolean isBackupRunning = preferences.getBoolean("isBackupRunning", false);
		boolean isTransferRunning = preferences.getBoolean("isTransferRunning", false);
        // The bridge's unmount flag changes only while the "service" preferences mark a backup or
        // transfer as running; with both idle, a removal leaves it untouched.
        if(isBackupRunning == true || isTransferRunning) {
			mInterface.setUnMounted(!isMounted);
		}
		
		try {
			StorageVolumeListVO list = mInterface.getStorageVolumeList();
			
			// With no list cached on the bridge, it stores a freshly built list from
			// StorageManager instead of updating one volume, so isMounted is not applied in this
			// branch.
			if(list == null){
				list = StorageManager.getStorageVolumeList(this);
				mInterface.setStorageVolumeList(list);
			} else {
				StorageVolumeVO vo = list.getVolumeByPath(path);
				// A path that matches no listed volume is raised as MMException with
				// NULL_POINTER_ERR, then caught below and only logged.
				if(vo == null) {
					throw new MMException(ErrorCode.NULL_POINTER_ERR);
				}else{
					vo.setMounted(isMounted);
				}
			}
			
		}catch (MMException e) {
			MMLog.e(e.getMessage());
			e.printStackTrace();
		}
		
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MMLog.v("onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}
	
	public void gotoExit() {
		// CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward, finishes the screens
		// above it and delivers this intent to it; the EXIT action and the AppExit extra carry the
		// exit request.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction("com.lge.mobilemigration.action.EXIT");
		intent.putExtra("AppExit", true);
		startActivity(intent);
	}

	public void gotoMainScreen() {
		// Same flags as gotoExit but with the MIGRATION action and no extra, so MainActivity is
		// reached as the migration start screen.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction("com.lge.mobilemigration.action.MIGRATION");
		startActivity(intent);
	}

	protected void createDialog() {
		createLowBatteryToRunCopyDialog();
		createLowBatteryToRunBackupDialog();

		createStorageFullOnCopyDialog();
		createStorageFullOnBackupDialog();

		createNoStorageOnCopyDialog();
		createNoStorageOnBackupDialog();

		createDisconnectedDuringBackupDialog();
		createWifiTurnOffDuringBackupDialog();
		createUserCanceledFromReceiverDuringBackupDialog();
		createOTGOutDialog();
	}

	/**
	 * Removes each dialog and sets it to null, so a later create call builds a new one instead of
	 * reusing a released instance.
	 */
	protected void destroyAllDialog() {
		DialogBuilder.removeDialog(mLowBatteryToRunAppDialog);
		mLowBatteryToRunAppDialog = null;

		DialogBuilder.removeDialog(mLowBatteryToRunCopyDialog);
		mLowBatteryToRunCopyDialog = null;

		DialogBuilder.removeDialog(mLowBatteryToRunBackupDialog);
		mLowBatteryToRunBackupDialog = null;

		DialogBuilder.removeDialog(mStorageFullOnCopyDialog);
		mStorageFullOnCopyDialog = null;

		DialogBuilder.removeDialog(mStorageFullOnBackupDialog);
		mStorageFullOnBackupDialog = null;

		DialogBuilder.removeDialog(mNoStorageOnCopyDialog);
		mNoStorageOnCopyDialog = null;

		DialogBuilder.removeDialog(mNoStorageOnBackupDialog);
		mNoStorageOnBackupDialog = null;

		DialogBuilder.removeDialog(mDisconnectedDuringBackupDialog);
		mDisconnectedDuringBackupDialog = null;

		DialogBuilder.removeDialog(mWifiTurnOffDuringBackupDialog);
		mWifiTurnOffDuringBackupDialog = null;

		DialogBuilder.removeDialog(mUserCancelFromReceiverDuringBackupDialog);
		mUserCancelFromReceiverDuringBackupDialog = null;
	}

	/**
	 * Dismisses whichever dialogs are showing but keeps their references for reuse; it always
	 * returns true.
	 */
	protected boolean removeAllShowingDialog() {
		DialogBuilder.removeDialogIfShowing(mLowBatteryToRunAppDialog);
		DialogBuilder.removeDialogIfShowing(mLowBatteryToRunCopyDialog);
		DialogBuilder.removeDialogIfShowing(mLowBatteryToRunBackupDialog);

		DialogBuilder.removeDialogIfShowing(mStorageFullOnCopyDialog);
		DialogBuilder.removeDialogIfShowing(mStorageFullOnBackupDialog);

		DialogBuilder.removeDialogIfShowing(mNoStorageOnCopyDialog);
		DialogBuilder.removeDialogIfShowing(mNoStorageOnBackupDialog);

		DialogBuilder.removeDialogIfShowing(mDisconnectedDuringBackupDialog);
		DialogBuilder.removeDialogIfShowing(mWifiTurnOffDuringBackupDialog);
		
		DialogBuilder.removeDialogIfShowing(mUserCancelFromReceiverDuringBackupDialog);

		return true;
	}
	
	/**
	 * Combines the seven low-battery, storage-full and no-storage dialogs with OR; the Wi-Fi,
	 * cancel and OTG dialogs do not count.
	 */
	protected boolean isGeneralExceptionDialogShowing() {
		boolean isShowing = false;

		isShowing |= DialogBuilder.isShowing(mLowBatteryToRunAppDialog);
		isShowing |= DialogBuilder.isShowing(mLowBatteryToRunCopyDialog);
		isShowing |= DialogBuilder.isShowing(mLowBatteryToRunBackupDialog);

		isShowing |= DialogBuilder.isShowing(mStorageFullOnCopyDialog);
		isShowing |= DialogBuilder.isShowing(mStorageFullOnBackupDialog);

		isShowing |= DialogBuilder.isShowing(mNoStorageOnCopyDialog);
		isShowing |= DialogBuilder.isShowing(mNoStorageOnBackupDialog);

		MMLog.d("[isGeneralExceptionDialogShowing]" + isShowing);
		
		return isShowing;
	}
	
	protected void createLowBatteryToRunAppDialog(){
		if(mLowBatteryToRunAppDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// In a Wi-Fi transfer the peer is told QMOVE_LOW_BATTERY before returning to
					// the main screen; otherwise the whole app exits through gotoExit.
					if(sIsWiFiTransfer){
						WifiConnectionHelper.sendMessageToServer(BaseActivity.this, "QMOVE_LOW_BATTERY");
						WifiConnectionHelper.gotoMainScreen(BaseActivity.this, true, false);
					}else{
						gotoExit();
					}
				}
			};
			
			mLowBatteryToRunAppDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ERROR_LOW_BATTERY_TO_RUN_APP, this, null, listener);
		}
	}
	
	/**
	 * Copy-side dialogs return through WifiConnectionHelper.gotoMainScreen(this, false, false),
	 * while backup-side dialogs use this class's gotoMainScreen.
	 */
	protected void createLowBatteryToRunCopyDialog(){
		if(mLowBatteryToRunCopyDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					WifiConnectionHelper.gotoMainScreen(BaseActivity.this, false, false);
				}
			};
			
			mLowBatteryToRunCopyDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ERROR_LOW_BATTERY_TO_RUN_COPY, this, null, listener);
		}
	}
	
	protected void createLowBatteryToRunBackupDialog(){
		if(mLowBatteryToRunBackupDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					gotoMainScreen();
				}
			};
			
			mLowBatteryToRunBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ERROR_LOW_BATTERY_TO_RUN_BACKUP, this, null, listener);
		}
	}
	
	protected void createStorageFullOnCopyDialog(){
		if(mStorageFullOnCopyDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					WifiConnectionHelper.gotoMainScreen(BaseActivity.this, false, false);
				}
			};
			
			mStorageFullOnCopyDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ERROR_STORAGE_FULL_ON_COPY, this, null, listener);
		}
	}
	
	protected void createStorageFullOnBackupDialog(){
		if(mStorageFullOnBackupDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					gotoMainScreen();
				}
			};
			
			mStorageFullOnBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ERROR_STORAGE_FULL_ON_BACKUP, this, null, listener);
		}
	}
	
	protected void createNoStorageOnCopyDialog(){
		if(mNoStorageOnCopyDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					WifiConnectionHelper.gotoMainScreen(BaseActivity.this, false, false);
				}
			};
			
			mNoStorageOnCopyDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ERROR_NO_STORAGE_ON_COPY, this, null, listener);
		}
	}
	
	protected void createNoStorageOnBackupDialog(){
		if(mNoStorageOnBackupDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					gotoMainScreen();
				}
			};
			
			mNoStorageOnBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.ERROR_NO_STORAGE_ON_BACKUP, this, null, listener);
		}
	}
	
	protected void createDisconnectedDuringBackupDialog(){
		if(mDisconnectedDuringBackupDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					WifiConnectionHelper.gotoMainScreen(BaseActivity.this, false, false);
				}
			};
			
			mDisconnectedDuringBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.WIFI_ERROR_DISCONNECTED_DURING_BACKUP, this, null, listener);
		}
	}
	
	/**
	 * The OTG dialog cannot be canceled by back or an outside touch, so its button is the only way
	 * out: it closes the OTG session, clears the notification, finishes every activity in the task
	 * and then kills this process.
	 */
	protected void createOTGOutDialog() {
		if(mOTGDisconnectedDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					OTGWireMove.getInstance().close();
					mInterface.clearNotification();
					finishAffinity();

					// Killing the process after finishAffinity means no dismiss call is needed,
					// since nothing of the app keeps running.
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);
				}
			};
			
			mOTGDisconnectedDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.OTG_CONNECTION_ERROR, this, null, listener);
			mOTGDisconnectedDialog.setCanceledOnTouchOutside(false);
			mOTGDisconnectedDialog.setCancelable(false);
			
		}
	}
	
	protected void createWifiTurnOffDuringBackupDialog(){
		if(mWifiTurnOffDuringBackupDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					WifiConnectionHelper.gotoMainScreen(BaseActivity.this, false, false);
				}
			};
			
			mWifiTurnOffDuringBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.WIFI_ERROR_WIFI_OFF_DURING_BACKUP, this, null, listener);
		}
	}
	
	protected void createUserCanceledFromReceiverDuringBackupDialog(){
		if(mUserCancelFromReceiverDuringBackupDialog == null){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					WifiConnectionHelper.gotoMainScreen(BaseActivity.this, false, false);
				}
			};
			
			mUserCancelFromReceiverDuringBackupDialog = DialogBuilder.createAlertDialog(DIALOG_TYPE.WIFI_ERROR_USER_CANCEL_FROM_RECEIVER_DURING_BACKUP, this, null, listener);
		}
	}

	/**
	 * Ignored outside OTG copy mode, so the stored screen keeps its old value; passing null in OTG
	 * mode clears it and restores normal back handling.
	 */
	public static void setOTGScreen(Activity screen)
	{
		if(BNRMediator.getInstance().isOTGCopyMode())
		{
			if(screen != null)
				MMLog.d("current bnr otg activity : " + String.valueOf(screen.getClass()));
			mOTGActiivty = screen;
		}
	}
	
	public static Activity getOTGScreen() {
		return mOTGActiivty;
		
	}

	/**
	 * Exposes the OTG disconnect dialog so other screens can show it; it is null until
	 * createOTGOutDialog has run.
	 */
	public AlertDialog getOTGCancelDialog() {
		return mOTGDisconnectedDialog;
	}
	
	/**
	 * Base hook that accepts every path; subclasses can override it to reject a backup target.
	 */
	protected boolean isAbleToBackup(String filePath){
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected static void goToRequestPermissionAgainNotice(Activity activity) {
	    MMLog.i("goToRequestPermissionAgainNotice");
	    Intent intent = new Intent(activity, PermissionDenialNoticeActivity.class);
	    activity.startActivity(intent);
	}

	/**
	 * Same notice screen as goToRequestPermissionAgainNotice, with the Optional extra set to true
	 * to mark the optional-permission case.
	 */
	protected static void goToRequestOptionalPermissionAgainNotice(Activity activity) {
		Intent intent = new Intent(activity, PermissionDenialNoticeActivity.class);
		intent.putExtra("Optional", true);
		activity.startActivity(intent);
	}

        /**
         * Returns true only when it launched AllFilesPermissionActivity, that is, on Android R and
         * above without external-storage-manager access; below R, or once access is held, it
         * returns false.
         */
        protected static boolean checkAccessAllFilesPermission(Activity activity) {
                MMLog.d("checkAccessAllFilesPermission");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                        Intent intent = new Intent(activity, AllFilesPermissionActivity.class);
                        activity.startActivityForResult(intent, 3004);
                        return true;
                }
                return false;
        }
        
        /**
         * With a rationale available, the first pass shows the notice and the second finishes the
         * task. Otherwise a still-missing permission shows the notice again if kcc_policy_agreed
         * is set, or finishes the task if it is not; with everything granted it does nothing.
         */
        protected void checkPermissionsAgain() {
		MMLog.d("check Permissions Again");
		// first of all check shouldShowRequestPermissionRationale
		if (PermissionUtil.shouldShowRequestPermissionRationale(this)) {
			if (mShowPermissionGuideCount == 0) {
				MMLog.i("show permission rationale UI 1");
				mShowPermissionGuideCount++;
				goToRequestPermissionAgainNotice(this);

			} else {
				MMLog.d("finish ");
				mShowPermissionGuideCount = 0;
				finishAffinity();
			}
		} else {
			boolean hasNotGranted = PermissionUtil.getNotGrantedPermissions(this).size() > 0;
			MMLog.d("hasNotGranted: " + hasNotGranted);
			if (hasNotGranted) {
				SharedPreferences sp = getSharedPreferences("ui", MODE_PRIVATE);
				boolean isKCCAgreed = sp.getBoolean("kcc_policy_agreed", false);

				if (isKCCAgreed) {
					MMLog.i("show notice again -");
					goToRequestPermissionAgainNotice(this);
				} else {
					MMLog.d("finish ");
					finishAffinity();
				}
			} else {
				MMLog.d("do nothing ");
			}
		}
	}
        
        /**
         * Subclasses turn this on so that each onResume runs checkRuntimePermissions.
         */
        protected void setNeedChackPermission(boolean needChackPermission) {
		mNeedCheckPermission = needChackPermission;
	}
}
