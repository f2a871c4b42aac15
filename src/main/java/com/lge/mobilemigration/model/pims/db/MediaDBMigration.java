package com.lge.mobilemigration.model.pims.db;

import android.content.Context;

import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMLog;

public class MediaDBMigration extends DBMigration {

    public MediaDBMigration(Context context, PimDBProgress db) {
        super(context, db);
	    // Pairs the media table rules with the process-wide helper.
	    mPimDB = new MediaDB();
	    mDatabaseHelper = MediaDB.getInstance(context);
    }

    @Override
    public ErrorCode backup() {
        backup(MediaDB.Tables.images.name());
        backup(MediaDB.Tables.video.name());
        // Counts are published only after both the images pass and the video pass have run.
        mSuccessCount = mTempSuccessCount;
        mTotalCount = mTempTotalCount;
        MMLog.d("success(" + mSuccessCount + "), total(" + mTotalCount +")");
        return mResult;
    }
}
