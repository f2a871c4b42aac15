package com.lge.mobilemigration.model.pims.db;

import android.content.Context;

import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMLog;

/**
 * Backs up the browser bookmarks table.
 */
public class BookmarksDBMigration extends DBMigration {

    public BookmarksDBMigration(Context context, PimDBProgress progress) {
        super(context, progress);

        mPimDB = new BookmarksDB();
        mDatabaseHelper = BookmarksDB.getInstance(context);
    }

    @Override
    public ErrorCode backup() {
        backup(BookmarksDB.Tables.bookmarks.name());
        mSuccessCount = mTempSuccessCount;
        mTotalCount = mTempTotalCount;

        mProgress.setComplete();

        MMLog.d("success(" + mSuccessCount + "), total(" + mTotalCount + ")");
        return mResult;
    }
}
