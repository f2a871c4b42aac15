package com.lge.mobilemigration.model.pims.db;

import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMLog;

/**
 * Backs up calendar events together with their calendars and reminders. Only events are counted
 * in the reported totals.
 */
public class CalendarsDBMigration extends DBMigration {

    public CalendarsDBMigration(Context context, PimDBProgress progress) {
        super(context, progress);

        mPimDB = new CalendarsDB();
        mDatabaseHelper = CalendarsDB.getInstance(context);
    }

    @Override
    public ErrorCode backup() {
        // Events run first: the temp counts start at zero, so an empty Events pass cannot report
        // counts left over from another table.
        backup(CalendarsDB.Tables.Events.name());
        // Counts are taken right after Events; the later table copies overwrite the temp counts.
        mSuccessCount = mTempSuccessCount;
        mTotalCount = mTempTotalCount;

        // Calendars and reminders are copied only when there were events to go with them.
        if (ErrorCode.DB_NO_DATA != mResult) {
            backup(CalendarsDB.Tables.Calendars.name());
            backup(CalendarsDB.Tables.Reminders.name());
        }

        mProgress.setComplete();

        MMLog.d("success(" + mSuccessCount + "), total(" + mTotalCount + ")");
        return mResult;
    }

    @Override
    protected boolean checkNoData(Uri uri) {
        // Compares references, so only the Events constant counts. An empty calendars or
        // reminders table never sets DB_NO_DATA.
        return uri == CalendarContract.Events.CONTENT_URI;
    }
}
