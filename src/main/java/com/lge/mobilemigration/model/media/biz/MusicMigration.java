package com.lge.mobilemigration.model.media.biz;

import android.content.Context;
import android.net.Uri;

import com.lge.mobilemigration.model.media.utils.MediaStoreScan;
import com.lge.mobilemigration.utils.StorageVolumeListVO;

/**
 * Music uses AUDIO_URI with the default data and _ID projection.
 */
public class MusicMigration extends MediaMigration {
	public MusicMigration(Context context, StorageVolumeListVO volumeListVO) {
		super(context, volumeListVO);
	}

	@Override
	protected Uri getUri() {
		return MediaStoreScan.AUDIO_URI;
	}
}
