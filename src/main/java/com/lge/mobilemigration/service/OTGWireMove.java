/*
 * Runs the client side of a cable transfer by trading empty marker files with the host in a shared
 * storage directory. initClient records the host details and starts a worker. The worker clears
 * stale markers, then reports OTG_INIT_DONE to the caller's Handler, either at once or after
 * polling for a run directory, while a second thread watches for a cancel directory.
 * writeCmdToHost drops command files. A backupdone command also starts FileMonitorThread, which
 * reacts to the host's done files, and in multi-transfer mode a thread that queues one tar file
 * per package. close resets the shared state, deletes the markers and their media-store rows, and
 * drops the singleton.
 */
package com.lge.mobilemigration.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.lge.bnr.utils.BnRErrorCode;
import com.lge.mobilemigration.model.apps.AppManager;
import com.lge.mobilemigration.service.interfaces.BackupFileManager;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.BNRJavaUtil;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.BNRSystemUtil;
import com.lge.mobilemigration.utils.DeviceInfoUtils;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class OTGWireMove {
	private static OTGWireMove sInstance = null;
	private Context mContext;

	public static final String CMD_CHANNEL_CHECK_STR = "check";
	public static final String CMD_BACKUP_START_STR = "backupstart";
	public static final String CMD_BACKUP_CANCEL_STR = "cancel";
	public static final String CMD_BACKUP_DONE_STR = "backupdone";
	public static final String CMD_BACKUP_DONE_MT_STR = "backup_done_multi";
	public static final String CMD_BACKUP_TAR_DONE_STR = "_tardone";

	public static final int CMD_CHANNEL_CHECK = 1;
	public static final int CMD_BACKUP_START = 2;
	public static final int CMD_BACKUP_DONE = 3;

	public static final String KEY_HOST_MODEL = "otg_host_model";
	public static final String KEY_HOST_AVAIL_SIZE = "otg_host_avail_size";
	public static final String KEY_HOST_INTERNAL_AVAIL_SIZE = "otg_host_internal_avail_size";
	public static final String KEY_HOST_SDCARD_AVAIL_SIZE = "otg_host_sdcard_avail_size";
	public static final int PROGRESS_DOWNLOAD_LBF = 1;
	public static final int COMPLETE_DOWNLOAD_LBF = 2;
	public static final int PROGRESS_DOWNLOAD_MEDIA = 3;
	public static final int PROGRESS_DOWNLOAD_DOWNLOADAPP = 4;
	public static final int COMPLETE_DOWNLOAD_DOWNLOADAPP = 5;

	public static final int DOWNLOAD_READY = 0;
	private static int sDownloadState = DOWNLOAD_READY;

	public static final String OTG_GROUP_LIST_STR = "OTGLIST";
	private static final String RSP_DOWNLOAD_DONE = "DWN_DONE";
	private static final String RSP_LBF_DOWNLOAD_DONE = "LBF_DOWN_DONE";
	public static final String RSP_TAR_DOWNLOAD_DONE = "TAR_DOWN_DONE";

	private Thread mChecker;
	private Thread mCancelChecker;
	public String mHostModel = "";
	/**
	 * Host sizes stay -1 until initClient or the run-directory poll fills them; a non-positive
	 * size blocks the init-done report.
	 */
	public int mHostAvailableSize = -1;
	public int mHostInternalSize = -1;
	public int mHostSDCardSize = -1;

	int mMode;
	Handler mOTGRspHandler = null;
	private String mStoragePath = "";
	/**
	 * Ensures OTG_INIT_DONE is sent at most once per session; close clears it.
	 */
	private boolean mbInitDoneReport = false;

	private UIBridgeInterface sController = null;
	private int mOtgUid = 0;
	/**
	 * Holds the name of the last tar-done file the monitor saw; the app thread clears it before
	 * each package.
	 */
	private String sTarCmd = null;
	private ArrayList<Integer> mSendGroupList = null;
	/**
	 * Static, so it is shared by every instance; close resets it to false before the singleton is
	 * dropped.
	 */
	private static boolean mCompleteDownloadLBF = false;
	/**
	 * Set only by close; it ends FileMonitorThread and the app thread's wait for the LBF download.
	 */
	private boolean mStopFileMonitorThread = false;
	private INotiManager mNoti = null;

	/**
	 * Lazy and unsynchronized; since close nulls sInstance, the next call builds a fresh object
	 * with default fields.
	 */
	public static OTGWireMove getInstance() {
		if (sInstance == null)
			sInstance = new OTGWireMove();
		return sInstance;
	}

	// OTG MODE
	public static final int OTG_HOST_MODE = 1;
	public static final int OTG_CLIENT_MODE = 2;

	public static final int OTG_CMD_BASE = 100;
	public static final int OTG_INIT_DONE = 10;
	public static final int OTG_INIT_FAIL = 11;
	public static final int OTG_CMD_FAIL = 12;
	public static final int OTG_HOST_DOWNLOAD_INIT = 13;
	public static final int OTG_HOST_DOWNLOAD_START = 14;
	public static final int OTG_HOST_DOWNLOAD_FAIL = 15;
	public static final int OTG_POLLING_FAIL = 16;
	public static final int OTG_NOT_LAUNCH_CLIENT = 17;
	public static final int OTG_INIT_STORAGE_EMPTY_FAIL = 18;
	public static final int OTG_CMD_CANCEL = 19;

	/**
	 * Stores the inputs and returns at once; cleanup and the init report run on a new thread, and
	 * results reach the caller through handler.
	 */
	public void initClient(Context con, String model, int size,
			int internalsize, int sdcardsize, int mode, Handler handler) {
		mContext = con;
		mOTGRspHandler = handler;
		BNRMediator.getInstance().setOTGCopyMode(true);
		mStoragePath = BackupFileManager
				.getStoragePathWithLargerAvailableSpace(mContext);
		MMLog.i(mStoragePath);
		sController = UIBridgeInterface.getInstance(mContext);
		mMode = OTG_CLIENT_MODE;
		mbInitDoneReport = false;

		// An empty or null model leaves mHostModel as it was.
		if (model != null && model.length() > 0) {
			mHostModel = model;
		}
		mHostAvailableSize = size;
		mHostInternalSize = internalsize;
		mHostSDCardSize = sdcardsize;
		MMLog.i(mode + "");
		mOtgUid = BNRMediator.getInstance().getOTGUId();
		MMLog.i("size " + mHostAvailableSize + " model " + mHostModel
				+ " otguid " + mOtgUid);
		MMLog.i("mHostInternalSize : " + mHostInternalSize
				+ " mHostSDCardSize : " + mHostSDCardSize);
		Thread thread = new Thread(new Runnable() {
			/** {@inheritDoc} */
			@Override
			public void run() {
				initClientProcess();
			}
		});
		thread.start();
	}

	/**
	 * Old markers are deleted first so that leftover done files are not taken as replies in this
	 * session.
	 */
	private void initClientProcess() {
		deleteFile("LGBackup_OTG");
		deleteOTGFilesOnClient();

		// A positive size means the host details came with the call, so init can be reported now;
		// otherwise they are read from the run directory name.
		if (mHostAvailableSize > 0) {
			sendOTGInitDoneResultMsg();
		} else {
			mChecker = new Thread(new Runnable() {
				/** {@inheritDoc} */
				@Override
				public void run() {
					checkRunDirAndStartOTG();
				}
			});
			mChecker.start();
		}
		// The cancel watcher starts in both branches.
		mCancelChecker = new Thread(new Runnable() {
			/** {@inheritDoc} */
			@Override
			public void run() {
				checkCancelDir();
			}
		});
		mCancelChecker.start();
	}

	/**
	 * Sends nothing unless the model is non-empty, the size is positive and no report was made
	 * yet. For example, a size of -1 is silently skipped.
	 */
	private void sendOTGInitDoneResultMsg() {
		MMLog.i(" " + mbInitDoneReport);
		if (mHostModel.length() > 0 && mHostAvailableSize > 0
				&& !mbInitDoneReport) {
			Bundle bundle = new Bundle();
			bundle.putString(KEY_HOST_MODEL, mHostModel);
			bundle.putInt(KEY_HOST_AVAIL_SIZE, mHostAvailableSize);
			bundle.putInt(KEY_HOST_INTERNAL_AVAIL_SIZE, mHostInternalSize);
			bundle.putInt(KEY_HOST_SDCARD_AVAIL_SIZE, mHostSDCardSize);
			Message msg = mOTGRspHandler.obtainMessage(OTG_INIT_DONE);
			msg.setData(bundle);
			mOTGRspHandler.sendMessage(msg);
			mbInitDoneReport = true;
		}
	}

	/**
	 * Builds the marker name from cmd. For example, uid 3, groups [100, 200] (bits 9),
	 * multi-transfer on and storage mode 2 give "backupdone_3_9_MT_2". "backup_done_multi" does
	 * not contain "backupdone", so it only gains the "_3" suffix.
	 */
	public void writeCmdToHost(String cmd) {
		String mCmd = cmd;

		if (mCmd.contains(CMD_BACKUP_DONE_STR)) {
			mCmd = mCmd + "_" + mOtgUid + "_" + getGroupListBitInfo();
			if (BNRMediator.getInstance().isMultiTransfer()) {
				mCmd = mCmd + "_MT";
				if (BNRMediator.getInstance().getRestoreChangeStorageMode() > 0) {
					mCmd = mCmd
							+ "_"
							+ BNRMediator.getInstance()
									.getRestoreChangeStorageMode();
				}
			}
		} else if (mCmd.contains(CMD_BACKUP_DONE_MT_STR)) {
			mCmd = mCmd + "_" + mOtgUid;
		}

		// The check uses the raw cmd, so only backupdone is refused below 20 percent battery. When
		// refused, no file is created and no monitor thread starts.
		if (cmd.contains(CMD_BACKUP_DONE_STR)
				&& (UIBridgeInterface.getInstance(mContext).getBatteryLevel() < 20)) {
			MMLog.i("Low battery - Do not created : " + mCmd);
			return;
		}
		makeCmdFile(mCmd);
		if (cmd != null && cmd.contains(CMD_BACKUP_DONE_STR)) {
			MMLog.i("backupdone is created");
			// Watching for the host's replies starts only once the backupdone marker exists.
			new FileMonitorThread().start();
			if (BNRMediator.getInstance().isMultiTransfer())
				startBackupTransferAppThread();
		}
	}

	/**
	 * Queues app backups for the host after the LBF download finishes, then signals
	 * backup_done_multi once every queued tar is gone.
	 */
	private void startBackupTransferAppThread() {
		String appBackupPath = BackupFileManager.getBackupDirName(mContext);
		// Strips one trailing slash, so "/a/b/" becomes "/a/b".
		if (appBackupPath.endsWith("/")) {
			appBackupPath = appBackupPath.substring(0,
					appBackupPath.length() - 1);
		}
		final String path = appBackupPath;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AppManager appMgr = new AppManager(mContext);
				File dir = null;

				// Polls every 500 ms with no timeout until the file monitor has seen the LBF
				// download-done response, or ends if the session is closed first.
				while (true) {
					if (!OTGWireMove.getInstance().isCompleteDownloadLBF()) {
						if (mStopFileMonitorThread) {
							return;
						}
						BNRJavaUtil.sleepThread(500);
						MMLog.d("Waiting for download LBF & Media data!!");
						continue;
					}
					break;
				}
				dir = new File(path);

				ArrayList<String> list = BNRMediator.getInstance()
						.getMultiTransferAppList();
				Iterator<String> iter = list.iterator();
				String pkg, appTarPath, strUID;
				File tar, otgFile;
				String[] listOfFiles = null;
				while (iter.hasNext()) {
					pkg = iter.next();
					MMLog.d("startBackupTransferAppThread() : " + pkg);
					OTGWireMove.getInstance().setTarCmd(null);
					appTarPath = appMgr.backupAppForOnePkg(pkg, path);
					strUID = OTGWireMove.getInstance().getOTGUId();
					tar = new File(appTarPath);
					// Appends the uid suffix, so "x.tar" with uid 3 becomes "x.tar_3", which the
					// filter below matches.
					otgFile = new File(appTarPath + strUID);// *.tar_XXX
					if (tar.exists()) {
						tar.renameTo(otgFile);
					}
					MMLog.d("appTarPath : " + otgFile.getAbsolutePath());
					mContext.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.parse("file://"
											+ otgFile.getAbsolutePath())));
					listOfFiles = dir.list(tarFilenameFilter());
					// Throttles the queue: the next package is backed up only when five or fewer
					// uid-suffixed tars remain in the directory.
					while (listOfFiles != null && listOfFiles.length > 5) {
						BNRJavaUtil.sleepThread(500);
						listOfFiles = dir.list(tarFilenameFilter());
					}
				}
				listOfFiles = dir.list(tarFilenameFilter());
				// Waits until no uid-suffixed tar remains, then writes the multi-transfer done
				// marker.
				while (listOfFiles != null && listOfFiles.length > 0) {
					BNRJavaUtil.sleepThread(500);
					listOfFiles = dir.list(tarFilenameFilter());
				}
				OTGWireMove.getInstance().writeCmdToHost(
						OTGWireMove.CMD_BACKUP_DONE_MT_STR);
			}

			// Accepts names ending in ".tar" plus the uid suffix, for example ".tar_3".
			private FilenameFilter tarFilenameFilter() {
				return new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name.endsWith(".tar"
								+ OTGWireMove.getInstance().getOTGUId())) {
							return true;
						}
						return false;
					}
				};
			}
		});
		thread.start();
	}

	/**
	 * With uid 3 this gives "LGBackup_OTG_3.lbf".
	 */
	public String getOTGBackupName() {
		return "LGBackup_OTG_" + mOtgUid + ".lbf";
	}
	/**
	 * Records NO_ERROR before reporting completion to the UI bridge.
	 */
	private void setControllerStatus() {
		sController.setFatalErrorCode(
				BnRErrorCode.NO_ERROR.value());
		sController.onSendComplete();
	}

	/**
	 * Deletes command, reply, tar and download-list markers in the storage path but keeps any name
	 * containing ".lbf". It returns the deleted paths so close can drop their media-store rows.
	 */
	private ArrayList<String> deleteOTGFilesOnClient() {
		ArrayList<String> dList = new ArrayList<String>();
		File storageDir = new File(mStoragePath);
		String[] filesList = storageDir.list();
		if (filesList != null && filesList.length > 0) {
			for (String name : filesList) {
				if (name.contains(".lbf")) {
					continue;
				}

				// backupdone_${userId}_${group bits}
				if (name.contains(CMD_BACKUP_DONE_STR)
						|| name.contains(RSP_DOWNLOAD_DONE)
						|| name.contains(CMD_BACKUP_DONE_MT_STR)
						|| name.contains(RSP_TAR_DOWNLOAD_DONE)
						|| name.contains(RSP_LBF_DOWNLOAD_DONE)
						|| name.contains(".tar")
				// for downloadList
						|| name.contains("medialist")
						|| name.contains("downloadapplist")) {
					MMLog.i(name);
					File file = new File(storageDir, name);
					dList.add(file.getAbsolutePath());
					file.delete();
				}
			}
		}
		File file = new File(mStoragePath + "/" + RSP_DOWNLOAD_DONE);
		if (file.exists()) {
			MMLog.i("delete download done");
			dList.add(file.getAbsolutePath());
			file.delete();
		}
		return dList;
	}

	/**
	 * Makes at most 300 passes and sleeps 500 ms only while no run directory is found. The name is
	 * split on "_": "A_B_1024" gives model "B" and size 1024. A non-numeric third field throws
	 * NumberFormatException.
	 */
	private void checkRunDirAndStartOTG() {
		int loop = 0;
		String[] nameArray;
		while (loop < 300) {
			loop++;
			File file = BNRJavaUtil.searchOTGRUNDir();
			if (file == null) {
				BNRJavaUtil.sleepThread(500);
				continue;
			}
			String dirName = file.getName();
			nameArray = dirName.split("_");
			mHostModel = nameArray[1];
			mHostAvailableSize = Integer.parseInt(nameArray[2]);
			sendOTGInitDoneResultMsg();
		}

	}

	/**
	 * Polls once per second while the singleton exists. Once a cancel directory's name contains
	 * this uid suffix, it sends OTG_CMD_CANCEL a single time and stops.
	 */
	private void checkCancelDir() {
		boolean init = true;
		Message msg;
		String userId;
		File cancelIndcator;

		while (init && sInstance != null) {
			cancelIndcator = BNRJavaUtil.searchOTGCancelDir();
			if (cancelIndcator == null) {
				BNRJavaUtil.sleepThread(1000);
				continue;
			}
			userId = cancelIndcator.getName();
			if (userId.contains(getOTGUId())) {
				init = false;
				msg = mOTGRspHandler.obtainMessage(OTG_CMD_CANCEL);
				mOTGRspHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Creates an empty marker only if it is absent, then asks the media scanner to index it. An
	 * IOException is printed and the call goes on.
	 */
	private void makeCmdFile(String cmd) {
		MMLog.d(cmd);
		File file = new File(mStoragePath + "/" + cmd);
		if (!file.exists()) {
			try {
				file.createNewFile();
				mediaScanning(mContext, file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (cmd.contains(CMD_BACKUP_DONE_STR)) {
			String internalPath = UIBridgeInterface.getInstance(mContext)
					.getInternalPath();
			// A backupdone marker is also copied into the internal path when the storage path lies
			// outside it.
			if (!mStoragePath.contains(internalPath)) {
				File internalFile = new File(internalPath + "/" + cmd);
				if (!internalFile.exists()) {
					try {
						internalFile.createNewFile();
						mediaScanning(mContext, internalFile.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Scans the storage directory once per second. The break means each scan acts on at most one
	 * reply file.
	 */
	class FileMonitorThread extends Thread {
		@Override
		public void run() {
			boolean init = true;
			String storagePath = mStoragePath;
			String fileName;
			initNotification();
			while (init && !mStopFileMonitorThread) {
				File mPath = new File(storagePath);
				String[] filesList = mPath.list();
				if (filesList == null) {
					BNRJavaUtil.sleepThread(1000);
					continue;
				}
				for (String name : filesList) {
					// DWN_DONE ends the session: it reports success, completes the notification
					// and calls close.
					if (name.contains(RSP_DOWNLOAD_DONE)) {
						MMLog.i("sending done");
						init = false;
						setControllerStatus();
						completeNotification();
						close();
						break;
					} else if (name.contains(RSP_LBF_DOWNLOAD_DONE) == true) {
						MMLog.i("lbf sending done");
						mCompleteDownloadLBF = true;

						deleteFile("LGBackup_OTG");
						deleteFile(RSP_LBF_DOWNLOAD_DONE);
						deleteFile(name);
						break;
					} else if (name.contains(RSP_TAR_DOWNLOAD_DONE) == true) {
						MMLog.i("tar sending done");
						// Drops the reply name and the one separator before it. For example,
						// "a.tar_3_TAR_DOWN_DONE" gives "a.tar_3", and every name containing that
						// is deleted.
						fileName = name.substring(0, name
								.indexOf(RSP_TAR_DOWNLOAD_DONE) - 1);
						MMLog.i("tardone fileName : " + fileName);
						deleteFile(fileName);
						deleteFile(name);
						sTarCmd = name;
						break;
					}
				}
				BNRJavaUtil.sleepThread(1000);
			}
		}
	}

	/**
	 * Ends the session. Copy mode is turned off, flags are reset, markers in the storage path and
	 * on internal storage are deleted, the checker threads are interrupted and the singleton is
	 * released.
	 */
	public void close() {
		MMLog.i("");
		BNRMediator.getInstance().setOTGCopyMode(false);
		DeviceInfoUtils.initializeMediator();
		ArrayList<String> dList = new ArrayList<String>();
		ArrayList<String> list = null;
		list = deleteFile("LGBackup_OTG");
		if (list != null) {
			dList.addAll(list);
		}
		mbInitDoneReport = false;
		mStopFileMonitorThread = true;
		mCompleteDownloadLBF = false;
		list = deleteOTGFilesOnClient();
		if (list != null) {
			dList.addAll(list);
		}
		list = deleteFileInternalRoot();
		if (list != null) {
			dList.addAll(list);
		}
		list = deleteFileInternal();
		if (list != null) {
			dList.addAll(list);
		}
		// Each deleted path also has its MediaStore row removed by matching _data exactly.
		if (mContext != null && dList.size() > 0) {
			for (String deletedFile : dList) {
				MMLog.i(deletedFile);
				String where = "_data=?";
				mContext.getContentResolver().delete(
						MediaStore.Files.getContentUri("external"), where,
						new String[] { deletedFile });
			}
		}

		if (mChecker != null) {
			mChecker.interrupt();
			mChecker = null;
		}
		if (mCancelChecker != null) {
			mCancelChecker.interrupt();
			mCancelChecker = null;
		}
		sInstance = null;
	}

	private static void mediaScanning(Context context, String path) {
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
						+ path)));
	}

	/**
	 * Maps group ids to bit flags and ignores unknown ids; a null list gives 0. For example, [100,
	 * 300, 700] gives 0x08|0x40|0x20 = 104.
	 */
	private int getGroupListBitInfo() {
		int bitGroupList = 0;
		if (mSendGroupList == null) {
			MMLog.i("mSendGroupList null " + bitGroupList);
			return bitGroupList;
		}
		for (int group : mSendGroupList) {
			MMLog.i("group index " + group);
			switch (group) {
			case 100:
				bitGroupList |= 0x08;
				break;
			case 200:
				bitGroupList |= 0x01;
				break;
			case 300:
				bitGroupList |= 0x40;
				break;
			case 400:
				bitGroupList |= 0x04;
				break;
			case 500:
				bitGroupList |= 0x02;
				break;
			case 700:
				bitGroupList |= 0x20;
				break;
			default:
				break;
			}
		}
		MMLog.i("group list num " + bitGroupList);
		return bitGroupList;
	}

	public void setMoveGroupList(ArrayList<Integer> list) {
		mSendGroupList = list;
	}

	/**
	 * Matches by substring, so every entry whose name contains fName is deleted, not only an exact
	 * match.
	 */
	private ArrayList<String> deleteFile(String fName) {
		ArrayList<String> dList = new ArrayList<String>();
		File storageDir = new File(mStoragePath);
		String[] filesList = storageDir.list();
		if (filesList != null && filesList.length > 0) {
			for (String name : filesList) {
				if (name.contains(fName)) {
					MMLog.i(name);
					File file = new File(storageDir, name);
					dList.add(file.getAbsolutePath());
					file.delete();
				}
			}
		}
		return dList;
	}

	/**
	 * Clears ready, backupdone and run markers from the root of external storage.
	 */
	private ArrayList<String> deleteFileInternalRoot() {
		String internalPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		ArrayList<String> dList = new ArrayList<String>();
		File storageDir = new File(internalPath);
		String[] filesList = storageDir.list();
		if (filesList != null && filesList.length > 0) {
			for (String name : filesList) {
				if (name.contains("LGBackupReady_")
						|| name.contains(CMD_BACKUP_DONE_STR)
						|| name.contains("RUN_")) {
					MMLog.i(name);
					File file = new File(storageDir, name);
					dList.add(file.getAbsolutePath());
					file.delete();
				}
			}
		}
		return dList;
	}

	/**
	 * Clears ready markers from the LGBackup folder on external storage.
	 */
	private ArrayList<String> deleteFileInternal() {
		String internalPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		ArrayList<String> dList = new ArrayList<String>();
		File storageDir = new File(internalPath + "/LGBackup");
		String[] filesList = storageDir.list();
		if (filesList != null && filesList.length > 0) {
			for (String name : filesList) {
				if (name.contains("LGBackupReady_")) {
					MMLog.i(name);
					File file = new File(storageDir, name);
					dList.add(file.getAbsolutePath());
					file.delete();
				}
			}
		}
		return dList;
	}

	public static boolean isCompleteDownloadLBF() {
		return mCompleteDownloadLBF;
	}

	public String getTarCmd() {
		return sTarCmd;
	}

	public void setTarCmd(String mOtgCmd) {
		sTarCmd = mOtgCmd;
	}

	/**
	 * With uid 3 this returns "_3", the suffix used in tar names and cancel matching.
	 */
	public String getOTGUId() {
		return "_" + String.valueOf(mOtgUid);
	}

	/**
	 * Builds the progress notification once per instance, and only when a context is set.
	 */
	private void initNotification() {
		MMLog.d("initNotification()");

		if (mContext == null) {
			return;
		}
		if (mNoti != null) {
			return;
		}
		mNoti = new NotiManager(mContext, (new Intent()));
		mNoti.cancel();
		mNoti.setProgressState(2);
		mNoti.init(2);
	}

	/**
	 * Stops the foreground service if it is running, then marks the notification complete.
	 */
	private void completeNotification() {
		MMLog.d("completeNotification()");
		if (BNRSystemUtil.isRunningOTGWireMoveService(mContext)) {
			mContext.stopService(new Intent(mContext, OTGWireMoveService.class));
		}

		if (mNoti != null) {
			mNoti.cancel();
			mNoti.complete();
		}
	}
	
	/**
	 * Same as the completion path, but records WIFI_NETWORK_EXCEPTION on the notification first.
	 */
	public void failNotification() {
		MMLog.d("failNotification()");
		if (BNRSystemUtil.isRunningOTGWireMoveService(mContext)) {
			mContext.stopService(new Intent(mContext, OTGWireMoveService.class));
		}
		if (mNoti != null) {
			mNoti.setErrorCode(ErrorCode.WIFI_NETWORK_EXCEPTION.value());
			mNoti.cancel();
			mNoti.complete();
		}
	}

	public String getOTGTempName() {
		return "LGBackup_OTGTemp";
	}
}
