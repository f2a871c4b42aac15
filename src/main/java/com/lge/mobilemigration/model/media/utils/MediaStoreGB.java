/*
 * Holds the column names used below API level 11 and a content URI that is null, so size queries
 * against it total zero.
 */
package com.lge.mobilemigration.model.media.utils;

import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

public class MediaStoreGB {
	private static final Uri CONTENT_URI = null;
	public static final String COLUMN_DATA = MediaColumns.DATA;
	public static final String COLUMN_SIZE = MediaColumns.SIZE;
	public static final String COLUMN_COUNT = "_count";

	public static Uri getContentUri() {
		return CONTENT_URI;
	}

}
