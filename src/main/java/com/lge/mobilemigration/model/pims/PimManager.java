/*
 * Backs up the selected PIM categories in three stages that run in order and stop at the first
 * that fails. First, each requested type is written to database files through PimMigrationHelper,
 * using the migration lists registered in PimSpec. Next, those files are packed into DB.tar under
 * the temporary backup path. Last, the tar is added as a "DB" category to the inherited mLBF
 * container. One ResultItemVO per type is kept in mResultMap, and later stages can stamp all of
 * them with a shared fail code. setTmpBackupPath must be called before doBackup, since both tar
 * paths are built from that value.
 */
package com.lge.mobilemigration.model.pims;

import android.content.Context;

import com.lge.bnr.utils.BnRException;
import com.lge.bnr.utils.IBNRProgressListener;
import com.lge.mobilemigration.extlibs.Tar;
import com.lge.mobilemigration.service.interfaces.ModelBridgeInterface;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.ResultItemVO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PimManager extends ModelBridgeInterface {
	/**
	 * Results keyed by PIM type; rebuilt on each backup call and returned even when a stage stops
	 * early.
	 */
	private Map<Integer, ResultItemVO> mResultMap;
	/**
	 * Static, so the workspace path set by the latest constructor is shared by all instances.
	 */
	private static String sSrcPath;
	private String mTmpBackupPath = null;
	/**
	 * Deduplicated type list from the last backup; mergeToLBF checks it for type 305.
	 */
	private ArrayList<Integer> mPimList;
	private PimMigrationHelper mBackupHelper;

	/**
	 * sSrcPath must be set before deletePreviousBackupFiles, which lists that directory to remove
	 * leftover database files. PimSpec is then rebuilt for this instance's callback and volumes.
	 */
	public PimManager(Context context) {
		super(context);
		mBackupHelper = new PimMigrationHelper();
		sSrcPath = FileUtils.getDataBaseWorkSpace(mContext);
		deletePreviousBackupFiles();
		PimSpec.setSpec(mContext, mEventCB, mVolumeList);
	}

	@Override
	public Map<Integer, ResultItemVO> doBackup(ArrayList<Integer> pimList)
			throws MMException {
		return backup(pimList);
	}

	public void setTmpBackupPath(String path) {
		mTmpBackupPath = path;
	}

	/**
	 * Returns an empty map when mEventCB or mLBF is missing. Otherwise, unless an exception
	 * propagates, the map holds one entry per distinct type, whatever the later stages do.
	 */
	private Map<Integer, ResultItemVO> backup(ArrayList<Integer> pimList)
			throws MMException {
		mResultMap = new HashMap<Integer, ResultItemVO>();

		if (mEventCB == null) {
			return mResultMap;
		}

		if (mLBF == null) {
			return mResultMap;
		}

		if (!backupDatabases(pimList)) {
			return mResultMap;
		}

		if (!compressToTar()) {
			return mResultMap;
		}

		if (!mergeToLBF()) {
			return mResultMap;
		}

		return mResultMap;
	}

	/**
	 * Returns true when at least one type succeeds, so one good type among failures still lets
	 * compression run. A type with no registered list (getSpec returns null) makes the helper
	 * return false, and that type is marked as an error.
	 */
	private boolean backupDatabases(ArrayList<Integer> pimList)
			throws MMException {
		boolean returnResult = false;

		// remove duplicated item
		Set<Integer> set = new HashSet<Integer>(pimList);
		// Going through a HashSet drops the caller's order, so types are not processed in the
		// order given.
		mPimList = new ArrayList<Integer>(set);

		for (Integer type : mPimList) {
			ResultItemVO resultVO = new ResultItemVO();

			resultVO.setGroupIndex(300);
			resultVO.setIndex(type);

			mEventCB.beginCategory(type, 0);
			List<IPimMigration> list = PimSpec.getSpec(type);

			if (mBackupHelper.backup(list, resultVO)) {
				resultVO.setError(false);
				returnResult = true;
			} else {
				resultVO.setError(true);
			}

			mEventCB.endCategory(type);
			mResultMap.put(type, resultVO);
		}

		MMLog.e("return " + returnResult);
		return returnResult;
	}

	/**
	 * Tars the eligible workspace files into DB.tar, reporting their summed size as the total for
	 * category 91. MEMORY_FULL, USER_CANCEL, and FILE_NOT_FOUND on an unmounted volume are
	 * rethrown, which skips endCategory. Other errors become the fail code of every result, and
	 * the method returns false.
	 */
	private boolean compressToTar() throws MMException {
		boolean returnResult = false;
		mEventCB.beginCategory(300, 91);

		// compress DB as a file
		Tar tarObj = new Tar();
		// get list of data base files
		ArrayList<File> dbFileList = getBackupFileList();
		mEventCB.setCategorySize(300, 91,
				getBackupFilesSize(dbFileList));

		for (File file : dbFileList) {
			if (file != null && file.exists()) {
				MMLog.d("file path : " + file.getAbsolutePath());
			}
		}
		try {
			tarObj.setDirPrefix("DB/");
			tarObj.setEvt(mEventCB);
			tarObj.runTar(mTmpBackupPath + "DB.tar", dbFileList);

			returnResult = true;
			MMLog.d("2-1 DBs are compressed as a TAR!");
		} catch (MMException e) {
			e.printStackTrace();

			switch (e.getErrorCode()) {
			case FILE_NOT_FOUND:
				if (mEventCB.isUnMounted()) {
					throw e;
				}
				break;
			case MEMORY_FULL:
			case USER_CANCEL:
				throw e;
			default:
				break;
			}

			// TODO 각 에러 코드 별 적절하지 못함.
			setErrorCode(e.getErrorCode().value());
		} finally {
			// Deletion of the source database files is attempted on every path: success, handled
			// failure or rethrow.
			for (File _f : dbFileList) {
				_f.delete();
			}

			MMLog.d("2-2 DBs are deleted!");
		}
		mEventCB.endCategory(300);
		return returnResult;
	}

	/**
	 * Adds DB.tar to mLBF and maps BnR errors to MMExceptions. A missing file or a failed write
	 * becomes NO_SDCARD when the volume is unmounted and MEMORY_FULL otherwise. Unlisted codes are
	 * stamped on all results, and the method returns false.
	 */
	private boolean mergeToLBF() throws MMException {
		boolean result = false;
		mEventCB.beginCategory(300, 92);

		File tmpDBfile = new File(mTmpBackupPath + "/DB.tar");
		mEventCB.setCategorySize(300, 92,
				tmpDBfile.length());

		try {
			String category = mLBF.addBackupCategory("DB");

			// 305 is the type PimSpec maps to the contacts migration; only then is the
			// account-type attribute set.
			if(mPimList.contains(305)) {
				mLBF.setCategoryAttribute(category, "contact_account_type",
						"com.lge.sync");
			}
			// Each progress report sets the cancel flag: whatever mEventCB.setProgress returns is
			// what isCancel reports next.
			mLBF.setProgressListener(new IBNRProgressListener() {
				boolean mIsCancelled = false;

				@Override
				public boolean isCancel() {
					return mIsCancelled;
				}

				@Override
				public void getExecutedBytes(int receivedBytes) {
					 mIsCancelled = mEventCB.setProgress(receivedBytes);
				}

				@Override
				public void setSubProgress(int arg0) {
				}
			});

			mLBF.addCategoryDataFile(category, tmpDBfile, false);
			MMLog.d("3-1 addCategoryDataFile!");
			result = true;
		} catch (BnRException e) {
			switch (e.getErrorCode()) {
			case LBFILEMGR_FILE_NOT_FOUND:
			case LBFILEMGR_FAIL_TO_WRITE:
				if (mEventCB.isUnMounted()) {
					throw new MMException(ErrorCode.NO_SDCARD);
				} else {
					throw new MMException(ErrorCode.MEMORY_FULL);
				}
			case ETC_MEMORY_FULL:
				throw new MMException(ErrorCode.MEMORY_FULL);
			case ETC_CANCEL_ALL:
				throw new MMException(ErrorCode.USER_CANCEL);
			default:
				setErrorCode(e.getErrorCode().value());
				break;
			}
		}
		// Reached only when no exception propagates, both on success and on the default error
		// path.
		mLBF.setProgressListener(null);
		mEventCB.endCategory(300);
		return result;
	}

	/**
	 * Applies one code to every result already in the map; does nothing before any backup has run.
	 */
	private void setErrorCode(int code) {
		if (mResultMap == null)
			return;

		Iterator<Integer> iter = mResultMap.keySet().iterator();
		while (iter.hasNext()) {
			mResultMap.get(iter.next()).setFailCode(code);
		}
	}

	/**
	 * Tarring and the constructor's cleanup share this filter, so they act on the same set of
	 * files.
	 */
	private ArrayList<File> getBackupFileList() {
		ArrayList<File> list = FileUtils.getFileList(sSrcPath);
		ArrayList<File> fileList = new ArrayList<File>();
		MMLog.d(sSrcPath);
		for (File _f : list) {
			if (FileUtils.isDatabaseFilesForBackup(_f.toString())) {
				fileList.add(_f);
			}
		}

		return fileList;
	}

	private long getBackupFilesSize(ArrayList<File> list) {
		long totalSize = 0;
		int size = list.size();
		if (size > 0) {
			for (File _f : list) {
				totalSize += _f.length();
			}
		}

		return totalSize;
	}

	private void deletePreviousBackupFiles() {
		ArrayList<File> list = getBackupFileList();

		int size = list.size();
		if (size > 0) {
			for (File _f : list) {
				_f.delete();
			}
		}
	}
}
