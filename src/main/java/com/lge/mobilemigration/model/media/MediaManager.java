/*
 * Backs up media categories and the external media database into the shared link-backup object
 * mLBF, which comes from ModelBridgeInterface. backup maps each job index to a MediaMigration
 * subclass, connects it to the event callback and mLBF, and gathers one result per job between
 * begin and end category events. getMediaCount uses the same mapping to add up file counts.
 * doBackupMediaDB dumps the media database into the database workspace, adds its main, -shm and
 * -wal files to mLBF, and then deletes those copies.
 */
package com.lge.mobilemigration.model.media;

import android.content.Context;

import com.lge.bnr.utils.BnRErrorCode;
import com.lge.bnr.utils.BnRException;
import com.lge.mobilemigration.model.media.biz.DocMigration;
import com.lge.mobilemigration.model.media.biz.ImageMigration;
import com.lge.mobilemigration.model.media.biz.MediaMigration;
import com.lge.mobilemigration.model.media.biz.MusicMigration;
import com.lge.mobilemigration.model.media.biz.VideoMigration;
import com.lge.mobilemigration.model.pims.IPimMigration;
import com.lge.mobilemigration.model.pims.PimMigrationHelper;
import com.lge.mobilemigration.model.pims.db.MediaDBMigration;
import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.service.interfaces.ModelBridgeInterface;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.ResultItemVO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaManager extends ModelBridgeInterface {

	public MediaManager(Context context) {
		super(context);
	}

	@Override
	public Map<Integer, ResultItemVO> doBackup(ArrayList<Integer> jobIndexArray) throws MMException {
		return backup(jobIndexArray);
	}

	private Map<Integer, ResultItemVO> backup(ArrayList<Integer> jobIndexArray)
			throws MMException {

		Map<Integer, ResultItemVO> backupResult = new HashMap<Integer, ResultItemVO>();
		// With no event callback nothing runs and an empty map is returned.
		if (mEventCB == null) {
			return backupResult;
		}
		if (jobIndexArray.size() > 0) {
			ResultItemVO resultItem = null;
			for (int ii = 0; ii < jobIndexArray.size(); ii++) {

				int jobIndex = jobIndexArray.get(ii);
				mEventCB.beginCategory(jobIndex, 93);

				MediaMigration media = getMediaInstance(jobIndex);
				resultItem = null;
				if (media != null) {
					media.setEvent(mEventCB);
					media.setLbf(mLBF);
					resultItem = media.backup(jobIndex);
				}

				// An unknown job index still gets an entry, mapped to null, so the map holds every
				// requested index.
				backupResult.put(jobIndex, resultItem);
				// Removes the listener installed by setLbf so that progress from a later job does
				// not reach this job's migration.
				mLBF.setProgressListener(null);

				mEventCB.endCategory(jobIndex);
			}
		}
		return backupResult;
	}


	/**
	 * Each pair 701/705, 702/706, 703/707 and 704/708 maps to one media type; the index itself
	 * goes on to MediaStoreScan, which decides from it which storage is scanned. Any other index
	 * gives null.
	 */
	private MediaMigration getMediaInstance(int jobIndex) {

		MediaMigration media;
		switch(jobIndex) {
			case 701:
			case 705:
				media = new MusicMigration(mContext, mVolumeList);
				break;
			case 702:
			case 706:
				media = new ImageMigration(mContext, mVolumeList);
				break;
			case 703:
			case 707:
				media = new VideoMigration(mContext, mVolumeList);
				break;
			case 704:
			case 708:
				media = new DocMigration(mContext, mVolumeList);
				break;
			default:
				media = null;
				break;
		}
		return media;
	}

	/**
	 * Adds up the counts of all jobs; a job whose count query throws adds nothing and does not
	 * fail the total. For example, counts of 10 and 5 plus one failing job give 15.
	 */
	public int getMediaCount(ArrayList<Integer> jobIndexArray) {
		int totalCount = 0;
		for (int ii = 0; ii < jobIndexArray.size(); ii++) {
			int jobIndex = jobIndexArray.get(ii);
			MediaMigration media = getMediaInstance(jobIndex);


			if (media != null) {
				try {
					totalCount =  totalCount +  media.getMediaCount(jobIndex);
				} catch (MMException e) {
					e.printStackTrace();
				}
			}
		}
		return totalCount;
	}

	public void doBackupMediaDB() throws MMException {

		PimDBProgress pimDbPgsInfo = new PimDBProgress(mContext, 750, mEventCB);
		MediaDBMigration dbMigration = new MediaDBMigration(mContext, pimDbPgsInfo);

		ArrayList<IPimMigration> migrations = new ArrayList<IPimMigration>();
		migrations.add(dbMigration);

		PimMigrationHelper pmHelper = new PimMigrationHelper();

		ResultItemVO ri = new ResultItemVO();
		// A failed database dump is only logged; the files that are in the workspace are still
		// collected afterwards.
		try {
			pmHelper.backup(migrations, ri);
		} catch (MMException e) {
		    e.printStackTrace();
		}

		ArrayList<File> dbFilelist = FileUtils.getFileList(FileUtils.getDataBaseWorkSpace(mContext));

		ArrayList<File> deleteList = new ArrayList<File>();
		try {
			for (File backupedDBFile : dbFilelist) {
				MMLog.v("media db : " + backupedDBFile.getName());
				String categoryName = null;
				// The main file is matched by suffix and the -shm and -wal files by substring; a
				// name ending in external.db cannot contain either suffix, so the order of the
				// tests does not matter. Files that match none of the three are neither added nor
				// deleted.
				if (backupedDBFile.getName().endsWith("external.db")) {
					deleteList.add(backupedDBFile);
					categoryName = mLBF.addBackupCategory("MEDIA_DB");
					mLBF.addCategoryDataFile(categoryName, backupedDBFile,
							false);
				} else if (backupedDBFile.getName().contains("external.db-shm")) {
					deleteList.add(backupedDBFile);
					categoryName = mLBF.addBackupCategory("MEDIA_DB_SHM");
					mLBF.addCategoryDataFile(categoryName, backupedDBFile,
							false);
				} else if (backupedDBFile.getName().contains("external.db-wal")) {
					deleteList.add(backupedDBFile);
					categoryName = mLBF.addBackupCategory("MEDIA_DB_WAL");
					mLBF.addCategoryDataFile(categoryName, backupedDBFile,
							false);
				}
			}
		} catch (BnRException e) {
			e.printStackTrace();
			// A user cancel becomes USER_CANCEL; every other archive error becomes UNKNOWN.
			if (e.getErrorCode() == BnRErrorCode.ETC_CANCEL_ALL) {
				throw new MMException(ErrorCode.USER_CANCEL);
			}
			throw new MMException(ErrorCode.UNKNOWN);
		} finally {
			// Remove the temporary database files once they were handed to the backup
			for (File file : deleteList) {
				file.delete();
			}
		}
	}

}
