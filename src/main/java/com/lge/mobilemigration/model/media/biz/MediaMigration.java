/*
 * Base class for backing up one media category into a LinkBackup archive. setEvent and then setLbf
 * must be called before backup: backupMedia throws if there is no LinkBackup, and it uses the
 * callback for errors and progress. backup builds a query from the subclass URI and projection and
 * gets the matching files from MediaStoreScan. backupMedia then adds each file as its own category
 * and stores the joined relative paths, the total size and the file count as attributes whose keys
 * contain the job index. Before storing, each path's storage root is replaced by a marker prefix.
 */
package com.lge.mobilemigration.model.media.biz;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lge.bnr.lbf.LinkBackup;
import com.lge.bnr.utils.BnRErrorCode;
import com.lge.bnr.utils.BnRException;
import com.lge.bnr.utils.IBNRProgressListener;
import com.lge.mobilemigration.model.media.utils.MediaStoreScan;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.ResultItemVO;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.io.File;
import java.util.ArrayList;

public class MediaMigration {
	
	/**
	 * Pause in milliseconds after a file fails to be added, before trying the next one.
	 */
	private static final int DELAY = 100;
	
	protected Context mContext;
	protected LinkBackup mLinkBackup;
	protected CallBackEvent mCallBackEvent;
	protected StorageVolumeListVO mVolumeList;
	protected int mJobIndex;
	
	/**
	 * Mount roots found by setStoragePath; a root stays null when its volume is missing or not
	 * mounted.
	 */
	protected String mInternalPath;
	protected String mExternalPath;

	/**
	 * Suffix for per-file category names, reset at the start of each backupMedia. It is increased
	 * when a name is built, so a file that then fails to be added still counts, but a file
	 * rejected by the path rewrite does not.
	 */
	private int mFileCount = 0;

	public MediaMigration(Context context,
			StorageVolumeListVO volumeListVO) {
		mContext = context;
		mVolumeList = volumeListVO;
		setStoragePath(volumeListVO);
	}

	public ResultItemVO backup(int jobIndex) throws MMException {

		
		Uri uri = getUri();
		String[] projection = getProjection();
		String strColumnData = MediaStoreScan.getColumnDataName();

		String selection = MediaStoreScan.getSelectQuery(jobIndex, strColumnData, mVolumeList);

		ArrayList<File> category_file_list = MediaStoreScan.getCategoryFileList(mContext, uri,
				projection, selection, jobIndex);
		ResultItemVO resultItemVO = new ResultItemVO();
		resultItemVO.setIndex(jobIndex);
		resultItemVO.setGroupIndex(700);
		// A null or empty scan result marks the item as failed with NO_DATA, and the archive is
		// left untouched.
		if (category_file_list != null && category_file_list.size() > 0) {
			resultItemVO = backupMedia(category_file_list, null, jobIndex, resultItemVO);
		} else {
			resultItemVO.setError(true);
			resultItemVO.setFailCode(ErrorCode.NO_DATA.value());
		}
		return resultItemVO;
	}

	protected String[] getProjection() {
		String columnData = MediaStoreScan.getColumnDataName();
		return new String[] {columnData, BaseColumns._ID };
	}

	private void setStoragePath(StorageVolumeListVO volumeListVO) {
		if(volumeListVO == null) {
			return;
		}
		
		// If several mounted volumes have the same type, the last one in the list wins.
		for (StorageVolumeVO vo : volumeListVO.getVolumes()) {
			if(vo.isMounted() && vo.getType() == StorageType.INTERNAL_STORAGE) {
				mInternalPath = vo.getPath();
			} else if(vo.isMounted() && vo.getType() == StorageType.SD_CARD) {
				mExternalPath = vo.getPath();
			}
		}
	}
	
	private ResultItemVO backupMedia(ArrayList<File> fileList, byte[] data, int jobIndex,
			ResultItemVO resultItemVO) throws MMException {
		MMLog.e("backupMedia[" + jobIndex + "]");
		mJobIndex = jobIndex;
		mFileCount = 0;
		// setLbf must have been called before this point.
		if(mLinkBackup == null) {
			throw new MMException(ErrorCode.UNKNOWN);
		}
		StringBuffer buffer = new StringBuffer();
		long totalMediaLength = 0;
		int failCount = 0;
		for (File musicFile : fileList) {
			try {

				String targetPath = replaceAbsolutePath(musicFile.getAbsolutePath());
				// Each file gets its own category, so job 702 produces 702_CG_0, 702_CG_1, and so
				// on.
				String categoryName = mLinkBackup.addBackupCategory(jobIndex + "_CG_"
						+ Integer.toString(mFileCount++));
				mLinkBackup.addCategoryDataFile(categoryName, musicFile, BNRMediator.getInstance().isMultiTransfer());
				// Paths are joined with "@@"; the separator after the last path is cut off further
				// below.
				buffer.append(targetPath + "@@");
				totalMediaLength = totalMediaLength + musicFile.length();
			} catch (BnRException e) {
				// A cancel, an unmounted card or a full store ends the whole job. Any other error
				// only counts the file as failed and records its code; each new failure overwrites
				// the code recorded before it.
				if (e.getErrorCode() == BnRErrorCode.ETC_CANCEL_ALL) {
					throw new MMException(ErrorCode.USER_CANCEL);
				}
				if (mCallBackEvent.isUnMounted()) {
					throw new MMException(ErrorCode.NO_SDCARD);
				}
				if (e.getErrorCode() == BnRErrorCode.ETC_MEMORY_FULL || e.getErrorCode() == BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE) {
					throw new MMException(ErrorCode.MEMORY_FULL);
				}

				failCount++;
				if (e.getErrorCode() == BnRErrorCode.NO_DATA) {
					resultItemVO.setFailCode(ErrorCode.NO_DATA.value());
				} else {
					resultItemVO.setFailCode(e.getErrorCode().value());
				}

				try {
					Thread.sleep(DELAY);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

		// In multi-transfer mode the total byte count is sent to the callback in one call after
		// all files are added.
		if(BNRMediator.getInstance().isMultiTransfer()) {
			mCallBackEvent.setProgress(totalMediaLength);
		}
		
		String strKey = "KEY_MEDIA_JOB_" + Integer.toString(jobIndex)
				+ "KEY_MEDIA_TYPE_0";
		if (buffer.length() > 0) {
			try {
				// Two files give, for example, "/internal@/Music/a.mp3@@/internal@/Music/b.mp3".
				String backupedPath = buffer.substring(0, buffer.lastIndexOf("@@"));
				mLinkBackup.setBackupAttribute(strKey, backupedPath);
				strKey = "KEY_MEDIA_JOB_" + Integer.toString(jobIndex)
						+ "KEY_MEDIA_TYPE_1";
				mLinkBackup
						.setBackupAttribute(strKey, Long.toString(totalMediaLength));
				// mJobIndex equals jobIndex here, because it was assigned at the start of this
				// method.
				mLinkBackup.setBackupAttribute("media_count_" + mJobIndex, Integer.toString(mFileCount));
			} catch (BnRException e) {
				if (e.getErrorCode() == BnRErrorCode.ETC_CANCEL_ALL) {
					throw new MMException(ErrorCode.USER_CANCEL);
				}
				throw new MMException(ErrorCode.UNKNOWN);
			}
			resultItemVO.setSize(totalMediaLength);
			resultItemVO.setFailCount(failCount);
			// 10 files with 2 failures give a success count of 8.
			resultItemVO.setSuccessCount(fileList.size() - failCount);
		} else {
			// When no file could be added, the item is flagged as an error and keeps the last fail
			// code set in the loop.
			resultItemVO.setError(true);
		}
		return resultItemVO;
	}

	/**
	 * Runs the same query as backup, but only counts the matching files.
	 */
	public int getMediaCount(int jobIndex) throws MMException {
		String strColumnData = MediaStoreScan.getColumnDataName();
		Uri uri = getUri();
		String[] projection = getProjection();
		String selection = MediaStoreScan.getSelectQuery(jobIndex, strColumnData, mVolumeList);
		int count = MediaStoreScan.getCategoryFileCount(mContext, uri, projection,
				selection, strColumnData);
		return count;
	}

	/**
	 * The base returns null; each subclass supplies its own MediaStore URI.
	 */
	protected Uri getUri() {
		return null;
	}

	public boolean isMediaJobIndex(int jobIndex) {
		// Accepts 701 through 708, both included.
		if(jobIndex >= 701 && jobIndex < 709) {
			return true;
		}
		return false;
	}
	
	public String replaceAbsolutePath(String targetPath) throws BnRException {
		if(targetPath == null || targetPath.isEmpty()) {
			MMLog.e(" MediaMigration -> replaceAbsolutePath() targetPath is [ "
					+ targetPath + " ]" );

			throw new BnRException(BnRErrorCode.NO_DATA,
					"Failed to get targetPath");
		}
		return getRelativePathFromAbsPath(targetPath, mInternalPath, mExternalPath);
	}

	/**
	 * Which root is replaced depends on mJobIndex, so backupMedia must set it first. With internal
	 * root "/storage/emulated/0", "/storage/emulated/0/DCIM/a.jpg" becomes
	 * "/internal@/DCIM/a.jpg". SD-card paths get "/external@", or "/onlyExternal@" when no
	 * internal root is known. A path that is not under the expected root throws NO_DATA, and
	 * replace changes every occurrence of the root, not just the prefix.
	 */
	public String getRelativePathFromAbsPath(String targetPath, String internalPath, String externalPath) throws BnRException{
		String result = null;
		try {
			if(MediaStoreScan.isInternalStorage(mJobIndex)) {
				if(TextUtils.isEmpty(internalPath) || !targetPath.contains(internalPath + "/")) {
					MMLog.e(" MediaMigration -> getAbsPathFromRelativPath() targetPath is [ "
							+ targetPath + " ], internalPath is [ " + internalPath + " ], externalPath is [ "
							+ externalPath + " ]" );

					throw new BnRException(BnRErrorCode.NO_DATA,
							"Failed to getAbsPathFromRelativPath");
				}

				result = targetPath.replace(internalPath, "/internal@");
			} else {
				if(TextUtils.isEmpty(externalPath) || !targetPath.contains(externalPath + "/")) {
					MMLog.e(" MediaMigration -> getAbsPathFromRelativPath() targetPath is [ "
							+ targetPath + " ], internalPath is [ " + internalPath + " ], externalPath is [ "
							+ externalPath + " ]" );

					throw new BnRException(BnRErrorCode.NO_DATA,
							"Failed to getAbsPathFromRelativPath");
				}
				if(TextUtils.isEmpty(internalPath)) {
					result = targetPath.replace(externalPath, "/onlyExternal@");
				} else {
					result = targetPath.replace(externalPath, "/external@");
				}
			}
		} catch (NullPointerException e) {
			MMLog.e("[getRelativePathFromAbsPath]NullPointerException");
			result = "";
		}

		return result;
	}

	public void setEvent(CallBackEvent mCallBackEvent) {
		this.mCallBackEvent = mCallBackEvent;
	}

	/**
	 * Installs a listener that passes executed bytes to the event callback; the callback's return
	 * value becomes the cancel flag that LinkBackup reads. setEvent must come first so that the
	 * callback is not null when progress arrives.
	 */
	public void setLbf(LinkBackup lbf) {
		mLinkBackup = lbf;
		mLinkBackup.setProgressListener(new IBNRProgressListener() {
			private boolean mIsCancel = false;
			@Override
			public boolean isCancel() {
				return mIsCancel;
			}

			@Override
			public void getExecutedBytes(int exutedBytes) {
				mIsCancel = mCallBackEvent.setProgress(exutedBytes);
			}

			@Override
			public void setSubProgress(int subProgress) {}
		});
	}
}
