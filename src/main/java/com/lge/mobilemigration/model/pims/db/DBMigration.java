/*
 * Base class for copying content-provider rows into a local SQLite database. A subclass sets
 * mPimDB and mDatabaseHelper; callers then call open(), may wrap the work in a transaction, call
 * backup(), and finally close(). backup(table) queries the provider with the query parts mPimDB
 * gives for that table, and insertTo copies each row: every column is stored as text or blob, then
 * the subclass hook adjusts it. Errors build up in mResult through setResultCode.
 */
package com.lge.mobilemigration.model.pims.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lge.mobilemigration.model.pims.IPimMigration;
import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMLog;

import java.util.ArrayList;

public class DBMigration implements IPimMigration {

    /**
     * Static, so it is shared by all instances, and each constructor overwrites it.
     */
    protected static ContentResolver sContentResolver;
    protected Context mContext;
    protected SQLiteOpenHelper mDatabaseHelper;
    protected SQLiteDatabase mDatabase;
    protected IPimDB mPimDB = null;
    protected PimDBProgress mProgress;

    protected ErrorCode mResult = ErrorCode.NO_ERROR;
    protected int mTotalCount = 0;
    protected int mSuccessCount = 0;
    /**
     * Hold the counts for the most recent backup(table) call only; subclasses copy them into
     * mTotalCount and mSuccessCount.
     */
    protected int mTempTotalCount = 0;
    protected int mTempSuccessCount = 0;

    protected boolean mIsFirstRow = false;

    protected int mNewId = 0;
    protected ArrayList<ContentValues> mCVList = null;

    public DBMigration(Context context, PimDBProgress progress) {
        mContext = context;
        sContentResolver = mContext.getContentResolver();
        mProgress = progress;

        mTotalCount = 0;
        mSuccessCount = 0;
        mTempTotalCount = 0;
        mTempSuccessCount = 0;
    }

    /**
     * Inserts go through mDatabase, which is assigned only here, so open must come before backup.
     */
    public void open() throws SQLException {
        if (mDatabaseHelper != null) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
    }

    public void beginTransaction() {
        if (mDatabase != null) {
            mDatabase.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (mDatabase != null) {
            mDatabase.setTransactionSuccessful();
        }
    }

    /**
     * SQLiteException is swallowed here so that close can still run afterwards.
     */
    public void endTransaction() {
        try {
            if (mDatabase != null) {
                mDatabase.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
            mDatabaseHelper = null;
        }

    }

    /**
     * The first error sticks: DB_SQL_EXCEPTION followed by UNKNOWN keeps DB_SQL_EXCEPTION, but a
     * later USER_CANCEL or MEMORY_FULL always replaces it.
     */
    public void setResultCode(ErrorCode code) {
        if (mResult == ErrorCode.NO_ERROR) {
            mResult = code;
        }
        if (code == ErrorCode.USER_CANCEL || code == ErrorCode.MEMORY_FULL) {
            mResult = code;
        }
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public int getTotalSuccessCount() {
        return mSuccessCount;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Backup
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public ErrorCode backup() {
        return ErrorCode.NO_ERROR;
    }

    protected void backup(String table) {
        // Only cancel and no-SD-card stop further tables; any other recorded error lets later
        // backup calls proceed.
        if (ErrorCode.USER_CANCEL == mResult) {
            return;
        }
        if (ErrorCode.NO_SDCARD == mResult) {
            return;
        }
        Cursor cursor = null;

        Uri uri = mPimDB.getUri(table);
        String[] projection = mPimDB.getProjection(table);
        String selection = mPimDB.getSelection(table);
        String sortOrder = mPimDB.getSortOrder(table);
        MMLog.v("uri = " + uri);
        MMLog.v("selection = " + selection);

        try {
            cursor = sContentResolver.query(uri, projection, selection, null, sortOrder);
            if (cursor != null) {
                mTempTotalCount = getCursorCount(cursor);

                // An empty result records DB_NO_DATA only when the subclass's checkNoData agrees;
                // the default here always agrees.
                if (mTempTotalCount <= 0) {
                    if (checkNoData(uri)) {
                        setResultCode(ErrorCode.DB_NO_DATA);
                    }
                    return;
                }

                insertTo(table, cursor);
            }
        } catch (IllegalArgumentException e) {
            setResultCode(ErrorCode.INVALID_PARAM);
        } catch (SQLException e) {
            setResultCode(ErrorCode.DB_SQL_EXCEPTION);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    protected boolean checkNoData(Uri uri) {
        return true;
    }

    protected int getCursorCount(Cursor cursor) {
        return cursor.getCount();
    }

    protected void insertTo(String table, Cursor cursor) {
        ContentValues cv;
        int insertCount = 0;

        mTempSuccessCount = 0;

        while (cursor.moveToNext()) {
            try {
                cv = setTableColumns(table, cursor);

                // An empty set of values is skipped without counting it as success or advancing
                // progress.
                if (cv == null || cv.size() <= 0) {
                    continue;
                }
                if (-1 == mDatabase.insert(table, null, cv)) {
                    setResultCode(ErrorCode.DB_SQL_EXCEPTION);
                } else {
                    mTempSuccessCount++;
                }
            } catch (SQLException e) {
                setResultCode(ErrorCode.DB_SQL_EXCEPTION);
                continue;
            } catch (Exception e) {
                e.printStackTrace();
                setResultCode(ErrorCode.UNKNOWN);
                continue;
            }

            // Progress advances only for rows that got past the try block. A non-NO_ERROR reply,
            // such as a cancel, is recorded and stops the loop.
            ErrorCode result = mProgress.setProgress(++insertCount);
            if (ErrorCode.NO_ERROR != result) {
                setResultCode(result);
                break;
            }
        }
    }

    protected ContentValues setTableColumns(String table, Cursor cursor) {
        ContentValues cv = new ContentValues();
        // Common columns go in first, so the subclass hook can override any key with the same
        // name.
        setTableCommonColumns(cursor, cv);
        setTableOddColumns(table, cursor, cv);
        return cv;
    }

    protected void setTableCommonColumns(Cursor cursor, ContentValues cv) {

        String[] rowData = cursor.getColumnNames();

        if (rowData == null) {
            return;
        }

        // Column position; not advanced when a column can be read neither as text nor as blob
        int index = 0;
        for (String columnName : rowData) {
            try {
                // Each column is read as text first; if that throws SQLiteException, it is read as
                // a blob instead.
                cv.put(columnName, cursor.getString(index));
            } catch (SQLiteException e) {
                try {
                    cv.put(columnName, cursor.getBlob(index));
                } catch (SQLiteException ex) {
                    continue;
                }
            }
            index++;
        }
    }

    protected void setTableOddColumns(String table, Cursor cursor, ContentValues cv) {
    }

}
