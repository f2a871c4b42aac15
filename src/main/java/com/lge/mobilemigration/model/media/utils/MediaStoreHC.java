/*
 * Holds the column names, the external files URI and the media_type selection fragments used from
 * API level 11 on; MediaStoreScan picks these over MediaStoreGB by SDK level.
 */
package com.lge.mobilemigration.model.media.utils;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

@TargetApi(11)
public class MediaStoreHC {
	private static final Uri CONTENT_URI = MediaStore.Files
			.getContentUri("external");
	public static final String COLUMN_DATA = MediaColumns.DATA;
	public static final String COLUMN_SIZE = MediaColumns.SIZE;
	public static final String COLUMN_COUNT = "_count";

	public static final String COLUMN_MEDIA_TYPE = "media_type";
	public static final String MEDIA_TYPE_NONE = COLUMN_MEDIA_TYPE + "=" + 0;
	/**
	 * The media_type value in this fragment depends on SDK level: below 30 it reads media_type=5,
	 * otherwise media_type=6.
	 */
	public static final String MEDIA_TYPE_DOC_CUSTOM = (Build.VERSION.SDK_INT < 30)
			? COLUMN_MEDIA_TYPE + "=" + 5 // doc
			: COLUMN_MEDIA_TYPE + "=" + 6; // doc
	
	public static Uri getContentUri() {
		return CONTENT_URI;
	}
}
