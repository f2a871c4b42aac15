/*
 * Static helpers that format byte counts, percentages and digits for the current locale, create,
 * list and delete files, query free and total space, build app workspace paths and rewrite
 * absolute storage paths into portable tokens. replaceAbsolutePath reads the internal and SD card
 * roots from UIBridgeInterface and hands them to getRelativePathFromAbsPath, which does the
 * substitution. The listing and deletion methods recurse through subdirectories via
 * File.listFiles.
 */
package com.lge.mobilemigration.utils;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class FileUtils {

	private static final String DATABASE_PATH = "/databases/";
	private static final String TMP_PATH = "/tmp/";
	private static int sSdkVersion = android.os.Build.VERSION.SDK_INT;

	/**
	 * Method for converting the capacity of the memory to string with unit.
	 *
	 * @param context application context, to retrieve unit strings from
	 *        locale resources
	 * @param size memory size to be converted from (in byte)
	 *
	 * @return string with converted memory size
	 */
	public static String convertCapacity(Context context, double size) {
		// The language picks the layout: Hebrew wraps the result in directional marks, Korean puts
		// no space before the unit, and others use one space; thresholds and rounding are the same
		// in every branch.
		String language = Locale.getDefault().getLanguage();
		if ("iw".equals(language)) {
			// Units are powers of 1024 and only gigabytes keep one decimal. Example: 1610612736
			// bytes divides to exactly 1.5 and prints as 1.5 with the gigabyte unit, while 1536
			// bytes takes the kilobyte branch, where HALF_UP rounds 1.5 to 2.
			if (size >= 1073741824) {
				BigDecimal bd = new BigDecimal((double) size / 1073741824);
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);

				// U+202A and U+202C keep the number and unit in left-to-right order inside
				// right-to-left Hebrew text.
				return "\u202a" + bd.toString() + " " + context.getResources().getString(R.string.gigabyteShort)
						+ "\u202c";
			} else if (size >= 1048576) {
				BigDecimal bd = new BigDecimal((double) size / 1048576);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return "\u202a" + bd.toString() + " " + context.getResources().getString(R.string.megabyteShort)
						+ "\u202c";
			} else if (size >= 1024) {
				BigDecimal bd = new BigDecimal((double) size / 1024);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return "\u202a" + bd.toString() + " " + context.getResources().getString(R.string.sp_KB_NORMAL)
						+ "\u202c";
			} else if (size > 0) {
				BigDecimal bd = new BigDecimal(size);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return "\u202a" + bd.toString() + " " + context.getResources().getString(R.string.dmc_bytes)
						+ "\u202c";
			} else {
				// Zero and negative sizes are shown as 0 with the kilobyte unit, not with bytes.
				return "\u202a0 " + context.getResources().getString(R.string.sp_KB_NORMAL) + "\u202c";
			}
		} else if("ko".equals(language)) {
			if (size >= 1073741824) {
				BigDecimal bd = new BigDecimal((double) size / 1073741824);
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);

				return bd.toString() + context.getResources().getString(R.string.gigabyteShort);
			} else if (size >= 1048576) {
				BigDecimal bd = new BigDecimal((double) size / 1048576);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return bd.toString() + context.getResources().getString(R.string.megabyteShort);
			} else if (size >= 1024) {
				BigDecimal bd = new BigDecimal((double) size / 1024);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return bd.toString() + context.getResources().getString(R.string.sp_KB_NORMAL);
			} else if (size > 0) {
				BigDecimal bd = new BigDecimal(size);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return bd.toString() + context.getResources().getString(R.string.dmc_bytes);
			} else {
				return "0" + context.getResources().getString(R.string.sp_KB_NORMAL);
			}
		} else {
			if (size >= 1073741824) {
				BigDecimal bd = new BigDecimal((double) size / 1073741824);
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);

				return bd.toString() + " " + context.getResources().getString(R.string.gigabyteShort);
			} else if (size >= 1048576) {
				BigDecimal bd = new BigDecimal((double) size / 1048576);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return bd.toString() + " " + context.getResources().getString(R.string.megabyteShort);
			} else if (size >= 1024) {
				BigDecimal bd = new BigDecimal((double) size / 1024);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return bd.toString() + " " + context.getResources().getString(R.string.sp_KB_NORMAL);
			} else if (size > 0) {
				BigDecimal bd = new BigDecimal(size);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

				return bd.toString() + " " + context.getResources().getString(R.string.dmc_bytes);
			} else {
				return "0 " + context.getResources().getString(R.string.sp_KB_NORMAL);
			}
		}
	}

	public static boolean isArabicLanguage() {
		if ("ar".equals(Locale.getDefault().getLanguage())) {
			return true;
		}
		return false;
	}

	/**
	 * Arabic puts the percent sign in front, so 50 becomes %50; every other language gives 50%.
	 */
	public static String percentAlignment( int percent ) {
		if( isArabicLanguage()) {
			return "%" + percent;
		} else {
			return percent + "%";
		}
	}

	/**
	 * Replaces digits and the decimal point with their forms in the default locale.
	 */
	public static String decimalNumberLocalization(String original) {
		// The original string is returned unchanged if anything in the loop throws.
		String result = original;
		final char[] cArr = original.toCharArray();
		final char[] cResultLocalNumber = new char[original.length()];
		try {
			int i = 0;
			for (char ch : cArr) {
				if (Character.isDigit(ch)) {
					int value = Character.getNumericValue(ch);
					// Formats the single digit with the default locale and takes the first char as
					// that locale's form of the digit.
					char localDigit = String.format(Locale.getDefault(), "%d", value).charAt(0);
					cResultLocalNumber[i++] = localDigit;
				} else if (ch == '.') {
					// Only '.' is treated as a decimal point; other separators, such as ',', are
					// copied as they are.
					char localPeriod = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
					cResultLocalNumber[i++] = localPeriod;
				} else {
					cResultLocalNumber[i++] = ch;
				}
			}
			result = new String(cResultLocalNumber);
		} catch (Exception e) {
			MMLog.w("fail to Localize Numbers ==> " + e.getMessage());
		}
		return result;
	}


	/**
	 * Method for making directory with given path.
	 *
	 * @param path path to make directory
	 */
	public static void makeDir( String path ) {
		File dir = new File( path );

		if( !dir.exists() ) {
			// mkdirs also creates missing parents, but the permissions below are set on the last
			// directory only, readable and executable by all users because ownerOnly is false; an
			// existing directory is left untouched.
			dir.mkdirs();
			dir.setExecutable(true, false);
			dir.setReadable(true, false);
		}

	}

	public static String getBaseWorkSpace(Context context) {
		// This is the parent of the files directory, the app's private data directory; the tmp and
		// databases paths below are built on it.
		return context.getFilesDir().getParentFile().getPath();
	}

	public static String getTempWorkSpace(Context context) {
		return context.getFilesDir().getParentFile().getPath() + TMP_PATH;
	}

	public static String getDataBaseWorkSpace(Context context) {
		return context.getFilesDir().getParentFile().getPath() + DATABASE_PATH;
	}

	public static long getAvailableSize(String path) {
		// A missing path reports 0 bytes free instead of reaching StatFs.
		if (!new File(path).exists()) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		StatFs fs = new StatFs(path);

		// Before API 18 only the int getters exist, so each is widened to long before multiplying;
		// 4096-byte blocks times 1,000,000 blocks is over 4 billion, beyond int.
		if (sSdkVersion < 18) {
			return ((long)fs.getBlockSize() * (long)fs.getAvailableBlocks());
		}
		return (fs.getBlockSizeLong() * fs.getAvailableBlocksLong());
	}

	public static long getTotalSize( String path ) {
		@SuppressWarnings("deprecation")
		StatFs fs = new StatFs(path);
		if (sSdkVersion < 18) {
			return ((long)fs.getBlockSize() * (long)fs.getBlockCount());
		}
		else {
			return ((long)fs.getBlockSizeLong() * (long)fs.getBlockCountLong());
		}
	}

	public static boolean deleteAllFile( String path, boolean deleteSelf ) {
		File folder = new File(path);

		if (!folder.exists()) {
			return false;
		}

		// listFiles gives null when the path is not a readable directory; a plain file is then
		// deleted regardless of deleteSelf, and true is still returned.
		File[] fileList = folder.listFiles();
		if (fileList == null) {
			if (folder.isFile()) folder.delete();
			return true;
		}

		// Subdirectories are recursed into with deleteSelf true, and their indices are kept for
		// the second delete pass below.
		Vector<Integer> folderList = new Vector<Integer>();
		for( int i = 0; i < fileList.length; ++i ) {
			if( fileList[i].isDirectory() ) {
				folderList.add(i);
				deleteAllFile( fileList[i].getAbsolutePath(), true );
			} else {
				fileList[i].delete();
			}
		}

		for( int i = 0; i < folderList.size(); ++i ) {
			fileList[ folderList.get(i) ].delete();
		}

		// The result stays true even when single deletes fail; only a missing path gives false.
		if (deleteSelf) folder.delete();

		return true;
	}

	/**
	 * Returns only files, flattened depth-first from all nested directories; a plain-file path
	 * yields a one-element list and a missing path an empty one.
	 */
	public static ArrayList<File> getFileList(String path) {

		ArrayList<File> fileList = new ArrayList<File>();

		File fileOrDirectory = new File(path);

		File[] fileList2 = fileOrDirectory.listFiles();
		if (fileList2 == null) {
			if (fileOrDirectory.isFile()) fileList.add(fileOrDirectory);
			return fileList;
		}

		for (File child : fileList2) {
			if (child.isDirectory()) {
				fileList.addAll(getFileList(child.getAbsolutePath()));
			} else {
				fileList.add(child);
			}
		}

		return fileList;
	}

	/**
	 * Get file list with filter.
	 * @param path
	 * @param filter name filter ( file name compare with this string )
	 * @return return null if path is not directory
	 */
	public static ArrayList<File> getFileList(String path, String filter){
		ArrayList<File> fileList = new ArrayList<File>();

		try {
			File directory = new File(path);
			if (directory.isDirectory() == false) {
				return null;
			}
			File[] files = directory.listFiles();
			if (files == null) {
				return fileList;
			}
			for (File f : files) {
				// Substring match on the name, not recursive and not limited to files, so the
				// filter "db" matches both a.db and a dbdir directory; an empty filter matches
				// everything.
				if (f.getName().contains(filter)) {
					fileList.add(f);
				}
			}
		} catch (Exception e) {
			return null;
		}

		return fileList;
	}

	public static boolean isDatabaseFilesForBackup(String tableName) {
		if (tableName != null && tableName.isEmpty() == false) {
			// Substring checks, so names like contacts2.db or calendar-journal count; null or
			// empty gives false.
			return tableName.contains("browser2")
					|| tableName.contains("calendar")
					|| tableName.contains("contacts2")
					|| tableName.contains("mmssms")
					|| tableName.contains("message_attach") //file DB for MMS data
					|| tableName.contains("contacts_attach") //file DB for Contacts
					|| tableName.contains("voice_recorder") //file DB for Voice recorder
					|| tableName.contains("certificate");
		}
		return false;
	}

	/**
	 * Define path replace rule, replace the internal storage path with /internal@ and the SD card path
	 * with /external@ (or /onlyExternal@ when there is no internal storage path).
	 *
	 */
	public static String replaceAbsolutePath(Context context, String absPath) {
		// Null or empty input gives an empty string without querying the storage volumes.
		if (absPath == null || absPath.isEmpty()) {
			return "";
		}

		String internalPath = null;
		String externalPath = null;

		UIBridgeInterface bridge = UIBridgeInterface.getInstance(context);
		StorageVolumeListVO volumeList = bridge.getStorageVolumeList();
		// A root stays null when its volume type is absent, and getRelativePathFromAbsPath treats
		// that like empty.
		if (volumeList.getVolumeByType(StorageType.INTERNAL_STORAGE) != null) {
			internalPath = volumeList.getVolumeByType(StorageType.INTERNAL_STORAGE).getPath();
		}
		if (volumeList.getVolumeByType(StorageType.SD_CARD) != null) {
			externalPath = volumeList.getVolumeByType(StorageType.SD_CARD).getPath();
		}

		MMLog.e("internalPath : " + internalPath + ", externalPath : " + externalPath);

		String replacePath = getRelativePathFromAbsPath(absPath, internalPath, externalPath);

		return replacePath;
	}

	public static String getRelativePathFromAbsPath(String absPath, String internalPath, String externalPath) {
		String onlyExternalStorageFlag = "/onlyExternal@";
		String externalStorageFlag = "/external@";
		String internalStorageFlag = "/internal@";

		String replacePath = "";
		// The SD card root is tried first and must be followed by '/', so the bare root alone does
		// not match. replace substitutes every occurrence, e.g. /ext/a.jpg with roots /int and
		// /ext becomes /external@/a.jpg.
		if (!TextUtils.isEmpty(externalPath) && absPath.contains(externalPath + "/")) {
			if (TextUtils.isEmpty(internalPath)) {
				replacePath = absPath.replace(externalPath, onlyExternalStorageFlag);
			} else {
				replacePath = absPath.replace(externalPath, externalStorageFlag);
			}
		} else if (! TextUtils.isEmpty(internalPath) && absPath.contains(internalPath + "/")) {
			replacePath = absPath.replace(internalPath, internalStorageFlag);
		}

		// Empty when the path lies under neither root.
		return replacePath;
	}
}
