/*
 * Backs up images and then videos through the inherited per-table backup, adding the counts from
 * both passes into one result.
 */
package com.lge.mobilemigration.model.pims.db;

import android.content.Context;

import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMLog;

public class MediaDBMigration extends DBMigration {

    public MediaDBMigration(Context context, PimDBProgress db) {
        super(context, db);
	    mPimDB = new MediaDB();
	    mDatabaseHelper = MediaDB.getInstance(context);
    }

    @Override
    public ErrorCode backup() {
        // The images counts are saved first and the temporary counters are then zeroed, so the
        // video pass starts from 0; for example, images 10 of 12 and video 3 of 4 give 13 of 16.
        backup(MediaDB.Tables.images.name());
        mSuccessCount = mTempSuccessCount;
        mTotalCount = mTempTotalCount;
        mTempSuccessCount = 0;
        mTempTotalCount = 0;
        backup(MediaDB.Tables.video.name());
        // Counts are the sum of the images pass and the video pass.
        mSuccessCount += mTempSuccessCount;
        mTotalCount += mTempTotalCount;
        MMLog.d("success(" + mSuccessCount + "), total(" + mTotalCount +")");
        return mResult;
    }
}
