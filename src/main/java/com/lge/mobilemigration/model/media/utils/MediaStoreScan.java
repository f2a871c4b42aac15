/*
 * Queries the MediaStore to total, count and list the files of a media category, limited to either
 * internal storage or the SD card. getSelectQuery builds the SQL selection from the category and
 * the volume paths in a StorageVolumeListVO. getCategoryTotalSize adds sum and count projections
 * and runs that selection against the image, audio, video or generic files URI.
 * getCategoryFileList turns each returned row into a File, drops oversized files when the transfer
 * mode calls for skipping them, and adds companion files for video categories. It also hands the
 * media ID to file map to BNRMediator as a side effect.
 */
package com.lge.mobilemigration.model.media.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.lge.bnr.lbf.LinkBackup;
import com.lge.mobilemigration.extlibs.ILinkBackup;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreScan {
	public static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	public static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Below API level 11 this is MediaStoreGB's null URI, so the document categories total zero
	 * there.
	 */
	public static final Uri CONTENTS_URI = (Build.VERSION.SDK_INT >= 11) ? MediaStoreHC.getContentUri()
			: MediaStoreGB.getContentUri();

	/**
	 * Joins one LIKE clause per extension with " or ", e.g. column _data with {"x","y"} gives
	 * "_data like '%x' or _data like '%y'"; an empty list gives "".
	 */
	private static String getAddFileExtensionQuery(String columnData,
			String[] fileExtensionList) {
		String extensionQuery = "";
		boolean isFirst = true;
		for (String extension : fileExtensionList) {
			String appendString = isFirst ? "" : " or ";
			extensionQuery = extensionQuery + appendString + columnData
					+ " like " + "'%" + extension + "'";
			isFirst = false;
		}
		return extensionQuery;
	}

	/**
	 * Reads a single aggregate value; a null uri or an empty cursor returns 0, and the cursor is
	 * always closed in finally.
	 */
	private static long getTotalSize(Context context, Uri uri,
			String[] projection, String where, String sortOrder)
			throws MMException {
		ContentResolver 				resolver = null;
		Cursor 							cursor = null;
		long 							totalSize = 0;

		if (uri == null) {
			return totalSize;
		}

		resolver = context.getContentResolver();

		try {
			cursor = resolver.query(uri, projection, where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Column 0 is the sum(size) entry because getCategoryTotalSize places it first in
				// the projection; the count column is not read here.
				totalSize = cursor.getLong(0);
			}

		} catch (SQLException e) {
			// SQL failures surface to callers as MMException with DB_SQL_EXCEPTION instead of an
			// empty total.
			throw new MMException(ErrorCode.DB_SQL_EXCEPTION);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return totalSize;
	}

	/**
	 * Both helper classes define this as MediaColumns.SIZE, so the SDK branch yields the same name
	 * either way.
	 */
	@SuppressWarnings("deprecation")
	private static String getColumnSizeName() {
		String sizeName;

		if (Build.VERSION.SDK_INT >= 11) {
			sizeName = MediaStoreHC.COLUMN_SIZE;
		} else {
			sizeName = MediaStoreGB.COLUMN_SIZE;
		}

		return sizeName;
	}

	@SuppressWarnings("deprecation")
	private static String getColumnCountName() {
		String countName;

		if (Build.VERSION.SDK_INT >= 11) {
			countName = MediaStoreHC.COLUMN_COUNT;
		} else {
			countName = MediaStoreGB.COLUMN_COUNT;
		}

		return countName;
	}

	@SuppressWarnings("deprecation")
	public static String getColumnDataName() {
		String dataName;

		if (Build.VERSION.SDK_INT >= 11) {
			dataName = MediaStoreHC.COLUMN_DATA;
		} else {
			dataName = MediaStoreGB.COLUMN_DATA;
		}

		return dataName;
	}
	
	/**
	 * Below API level 11 this returns an empty string, since MediaStoreGB defines no media_type
	 * column.
	 */
	@SuppressWarnings("deprecation")
	public static String getColumnMediaType() {
		String mediaType = (Build.VERSION.SDK_INT >= 11)
				? MediaStoreHC.COLUMN_MEDIA_TYPE : "";
		return mediaType;
	}
	
	@SuppressWarnings("deprecation")
	public static String getMediaTypeNone() {
		String mediaType = (Build.VERSION.SDK_INT >= 11)
				? MediaStoreHC.MEDIA_TYPE_NONE : "";
		return mediaType;
	}

	/**
	 * Unlike its siblings this has no SDK check and reads MediaStoreHC directly.
	 */
	@SuppressWarnings("deprecation")
	public static String getMediaTypeDocCustom() {
		return MediaStoreHC.MEDIA_TYPE_DOC_CUSTOM;
	}

	/**
	 * Categories come in pairs sharing a URI: 701/705 audio, 702/706 image, 703/707 video and
	 * 704/708 files. isInternalStorage maps 701 to 704 to internal storage and the rest to the SD
	 * card. An unknown category or a null selection leaves the total at 0.
	 */
	public static long getCategoryTotalSize(Context context, int category,
			StorageVolumeListVO storageVolumeListVO) throws MMException {
		String[] 					projection = null;
		String 						where = null;
		long 						totalSize = 0;
		Uri 						uri = null;
		ArrayList<String> 			selectList = new ArrayList<String>();

		String columnSizeName = getColumnSizeName();
		@SuppressWarnings("unused")
		String columnCountName = getColumnCountName();
		String columnDataName = getColumnDataName();

		// The order matters: getTotalSize reads column 0, so sum(size) must stay first.
		selectList.add("sum(" + columnSizeName + ")");
		selectList.add("count(" + columnDataName + ")");
		projection = (String[]) selectList.toArray(new String[selectList.size()]);

		switch (category) {
		case 702:
		case 706: {
			where = getSelectQuery(category, columnDataName, storageVolumeListVO);
			if (where != null) {
				uri = IMAGE_URI;
				totalSize = getTotalSize(context, uri, projection, where,
						columnSizeName);
			}
			break;
		}
		case 701:
		case 705: {
			where = getSelectQuery(category, columnDataName, storageVolumeListVO);
			if (where != null) {
				uri = AUDIO_URI;
				totalSize = getTotalSize(context, uri, projection, where,
						columnSizeName);
			}
			break;
		}
		case 703:
		case 707: {
			where = getSelectQuery(category, columnDataName, storageVolumeListVO);
			if (where != null) {
				uri = VIDEO_URI;
				totalSize = getTotalSize(context, uri, projection, where,
						columnSizeName);
			}
			break;
		}
		case 704:
		case 708: {
			// Document categories append media_type as a third projection column, but the total
			// still comes from column 0 only.
			selectList.add(getColumnMediaType());
			projection = (String[]) selectList.toArray(new String[selectList
					.size()]);
			where = getSelectQuery(category, columnDataName, storageVolumeListVO);
			if (where != null) {
				uri = CONTENTS_URI;
				totalSize = getTotalSize(context, uri, projection, where,
						columnSizeName);
			}
			break;
		}

		default:
			break;
		}

		return totalSize;
	}

	/**
	 * The caller's projection must include _ID and the data column, because both are looked up by
	 * name in every row. The returned list can hold more entries than the ID map, because the map
	 * keeps one file per media ID.
	 */
	public static ArrayList<File> getCategoryFileList(Context context, Uri uri,
			String[] projection, String where, int category) throws MMException {
		ContentResolver 			resolver = null;
		Cursor 						cursor = null;
		String columnDataName = getColumnDataName();
		ArrayList<File> 			result = new ArrayList<File>();
		Map<Integer, File> 			backupFileMediaIDList = new LinkedHashMap<Integer, File>();

		resolver = context.getContentResolver();

		try {
			cursor = resolver.query(uri, projection, where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {

					//Get the ID and store it
					int ID = cursor.getInt(cursor.getColumnIndex( MediaStore.MediaColumns._ID ));
					String filePath = cursor.getString(cursor
							.getColumnIndex(columnDataName));
					
					File f = new File(filePath);
					// Only files larger than LinkBackup.sMaxFileSize are checked against the
					// transfer mode. java.io.File.length returns 0 for a missing file, so missing
					// files never take this branch.
					if (isOverSize(f)) {
						boolean isWifi = UIBridgeInterface.getInstance(context).isWiFiTransfer();
						boolean isSdToSd = !isWifi && (StorageType.SD_CARD == UIBridgeInterface.getInstance(context).getStorageType());
						boolean isSdFatToSdFat = (isWifi && !BNRMediator.getInstance().isOTGCopyMode() && !BNRMediator.getInstance().isMultiTransfer() && 
								 (StorageType.SD_CARD == UIBridgeInterface.getInstance(context).getStorageType()
								  || BNRMediator.getInstance().getIsReceiverSDCardFat()));
						boolean isOtgAndroidHosttoOtg = BNRMediator.getInstance().isOTGCopyMode();
						// A file is skipped in three cases: an SD-to-SD copy (not Wi-Fi and
						// SD_CARD storage), Wi-Fi without OTG copy or multi transfer where local
						// storage is SD_CARD or the receiver SD card is FAT, or any OTG copy mode.
						boolean isFileSkip = isSdToSd || isSdFatToSdFat || isOtgAndroidHosttoOtg;
						if (!isFileSkip && !f.isDirectory() && f.exists()) {
							result.add(f);
							backupFileMediaIDList.put(ID, f);
						} else {
							MMLog.e("skip the file : " + filePath);
						}
					} else {
						if (!f.isDirectory() && f.exists()) {
							result.add(f);
							backupFileMediaIDList.put(ID, f);
						}
					}

					// Companion files are looked up for every video row, even when the video
					// itself was skipped or missing.
					if (category == 703
							|| category == 707) {
						addVideoSMI(context, filePath, result, backupFileMediaIDList);
					}
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
			// Because the exception is rethrown here, BNRMediator's backup ID list is left
			// unchanged when the query fails.
			throw new MMException(ErrorCode.DB_SQL_EXCEPTION);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// set backup file list.
		BNRMediator.getInstance().setMediaBackupIDList(backupFileMediaIDList);
		return result;
	}

	/**
	 * Finds files whose path contains the video's path without its extension and adds them to both
	 * collections. Only rows with media_type 0 or 5 that are not the video itself are added. For
	 * example "/v/clip.mp4" gives the base "/v/clip", which matches "/v/clip.smi" and also
	 * "/v/clip2.srt". SQL errors are only printed, so the caller's loop continues.
	 */
	private static void addVideoSMI(Context context, String filePath, ArrayList<File> result,
			Map<Integer, File> backupFileMediaIDList) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Files.getContentUri("external");
		String[] projectionSMI = new String[] {
				BaseColumns._ID,
				MediaStore.MediaColumns.DATA,
				"media_type"
		};

		int index = filePath.lastIndexOf(".");

		// With no dot in the path, the whole path is used as the base.
		if (index < 0) {
			index = filePath.length();
		}

		String basePath = filePath.substring(0, index);

		// Single quotes are doubled so the path stays inside the SQL literal, e.g. "O'Neil"
		// becomes "O''Neil".
		if (basePath.contains("'")) {
			basePath = basePath.replaceAll("'", "''");
		}

		String whereSMI = MediaStore.MediaColumns.DATA + " like '%" + basePath
				+ "%'";

		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, projectionSMI, whereSMI, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					//Get the ID and store it
					int ID = cursor.getInt(cursor.getColumnIndex( BaseColumns._ID ));
					String filePathTemp = cursor.getString(cursor
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					int mediaTypeTemp = cursor.getInt(cursor
							.getColumnIndex("media_type"));
					if (!filePath.equals(filePathTemp)) {
						if (0 == mediaTypeTemp || 5 == mediaTypeTemp) {
							result.add(new File(filePathTemp));
							backupFileMediaIDList.put(ID, new File(filePathTemp));
						}
					}

					cursor.moveToNext();
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The comparison is strictly greater than, so a file exactly at the limit is not oversized.
	 */
	private static boolean isOverSize(File file) {
		return file.length() > LinkBackup.sMaxFileSize;
	}

	/**
	 * Returns the number of rows the query matches, or 0 when the cursor is null or empty;
	 * sortOrder is not passed to the query.
	 */
	public static int getCategoryFileCount(Context context, Uri uri,
			String[] projection, String where, String sortOrder)
			throws MMException {
		ContentResolver 			resolver = null;
		Cursor 						cursor = null;

		resolver = context.getContentResolver();

		try {
			cursor = resolver.query(uri, projection, where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				return cursor.getCount();
			}

		} catch (SQLException e) {
			throw new MMException(ErrorCode.DB_SQL_EXCEPTION);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	// Builds the selection restricting the category to its storage volume
	public static String getSelectQuery(int category, String dataPathName,
			StorageVolumeListVO storageVolumeListVO) {
		// A null return tells getCategoryTotalSize to skip the query and report 0.
		if (storageVolumeListVO == null) {
			return null;
		}

		// externalPath comes from the SD_CARD volume and internalPath from the INTERNAL_STORAGE
		// volume held in sdCardVolume.
		StorageVolumeVO sdCard = storageVolumeListVO.getVolumeByType(StorageType.SD_CARD);
		String externalPath = sdCard != null ? sdCard.getPath() : null;
		StorageVolumeVO sdCardVolume = storageVolumeListVO.getVolumeByType(StorageType.INTERNAL_STORAGE);
		String internalPath = sdCardVolume != null ? sdCardVolume.getPath() : null;
		boolean isInternal = isInternalStorage(category);
		// Returns null when the volume this category needs has no path.
		if ((internalPath == null && isInternal)
				|| (externalPath == null && !isInternal)) {
			return null;
		}

		String where = "";
		if (isInternal) {
			// When an SD card exists it is excluded explicitly, e.g. internal "/int" and SD "/ext"
			// give "_data NOT LIKE '/ext/%' AND _data LIKE '/int/%'".
			if (externalPath != null) {
				where = dataPathName + " NOT LIKE '" + externalPath + "/%' AND " + dataPathName + " LIKE '" + internalPath + "/%'";
			} else {
				// isInternal is always true in this branch, so mountPoint is internalPath.
				String mountPoint = isInternal ? internalPath : externalPath;
				where = dataPathName + " LIKE '" + mountPoint + "/%'";
			}
		} else {
			where = dataPathName + " LIKE '" + externalPath + "/%'";
		}

		// Document categories also require media_type to be none or the document value, and the
		// path must end in one of ILinkBackup.DOC_EXT_LIST.
		if (category == 704 || category == 708) {
			where = "(" + getMediaTypeNone() + " OR " + getMediaTypeDocCustom() + ")"
					+ " AND " + where + " AND " + "(" + getAddFileExtensionQuery(dataPathName, ILinkBackup.DOC_EXT_LIST) + ")";
		}
		// Exclude hidden files and folders
		where = where + " AND " + dataPathName + " NOT LIKE '%/.%'";

		where = where + " AND " + MediaStore.MediaColumns.SIZE + " > 0";

		// Every selection has already been extended to drop paths with a segment starting with a
		// dot, such as "/int/.cache/a.jpg", and rows whose size is 0.
		return where;
	}

	/**
	 * Only 701 to 704 count as internal; every other value, including 705 to 708, selects the SD
	 * card path.
	 */
	public static boolean isInternalStorage(int category) {
		switch(category) {
			case 702:
			case 701:
			case 703:
			case 704:
				return true;
			default:
				return false;
		}
	}
}
