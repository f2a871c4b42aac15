package com.lge.mobilemigration.model.media.biz;

import android.content.Context;
import android.net.Uri;

import com.lge.mobilemigration.model.media.utils.MediaStoreScan;
import com.lge.mobilemigration.utils.StorageVolumeListVO;

/**
 * Videos use VIDEO_URI with the default data and _ID projection.
 */
public class VideoMigration extends MediaMigration{

	public VideoMigration(Context context, StorageVolumeListVO volumeListVO) {
		super(context, volumeListVO);
	}

	@Override
	protected Uri getUri() {
		return MediaStoreScan.VIDEO_URI;
	}

}
