/*
 * Document variant of MediaMigration: it queries MediaStoreScan.CONTENTS_URI and puts the
 * media-type column before the data path and row id, while the base projection has only the path
 * and id.
 */
package com.lge.mobilemigration.model.media.biz;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lge.mobilemigration.model.media.utils.MediaStoreScan;
import com.lge.mobilemigration.utils.StorageVolumeListVO;

public class DocMigration extends MediaMigration {
	public DocMigration(Context context, StorageVolumeListVO volumeListVO) {
		super(context, volumeListVO);
	}

	@Override
	protected String[] getProjection() {
		String columnData = MediaStoreScan.getColumnDataName();
		return new String[] { MediaStoreScan.getColumnMediaType(), columnData, BaseColumns._ID };
	}

	@Override
	protected Uri getUri() {
		return MediaStoreScan.CONTENTS_URI;
	}
}
