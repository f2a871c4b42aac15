package com.lge.mobilemigration.model.pims.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

/**
 * Describes where contacts and call log data are read from (provider URIs, projections and
 * filters) and the layout of the local contacts2.db. Contacts and the call log share this one
 * local database.
 */
public class ContactsDB implements IPimDB {

    /**
     * Deleted raw contacts are left out of both the copy and the count.
     */
    private static final String[] COLUMN_RAW_CONTACTS = {
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts.ACCOUNT_NAME,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.SOURCE_ID,
            ContactsContract.RawContacts.VERSION,
            ContactsContract.RawContacts.DIRTY,
            ContactsContract.RawContacts.DELETED,
            ContactsContract.RawContacts.AGGREGATION_MODE,
            ContactsContract.RawContacts.STARRED,
            ContactsContract.RawContacts.CUSTOM_RINGTONE,
            ContactsContract.RawContacts.SEND_TO_VOICEMAIL,
            ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.RawContacts.DISPLAY_NAME_ALTERNATIVE,
            ContactsContract.RawContacts.DISPLAY_NAME_SOURCE,
            ContactsContract.RawContacts.PHONETIC_NAME
    };

    /**
     * account_type is read by the migration to decide which account a group keeps, and deleted is
     * used when groups are matched by title.
     */
    private static final String[] COLUMN_GROUPS = {
            ContactsContract.Groups._ID,
            ContactsContract.Groups.ACCOUNT_NAME,
            ContactsContract.Groups.ACCOUNT_TYPE,
            ContactsContract.Groups.SOURCE_ID,
            ContactsContract.Groups.VERSION,
            ContactsContract.Groups.DIRTY,
            ContactsContract.Groups.TITLE,
            ContactsContract.Groups.NOTES,
            ContactsContract.Groups.SYSTEM_ID,
            ContactsContract.Groups.DELETED,
            ContactsContract.Groups.GROUP_VISIBLE,
            ContactsContract.Groups.SHOULD_SYNC,
            ContactsContract.Groups.AUTO_ADD,
            ContactsContract.Groups.FAVORITES,
            ContactsContract.Groups.GROUP_IS_READ_ONLY
    };

    /**
     * contact_id and data14 name the photo file written for photo rows; data15 holds the photo
     * thumbnail as a blob for those rows.
     */
    private static final String[] COLUMN_DATA = {
            ContactsContract.Data._ID,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.IS_PRIMARY,
            ContactsContract.Data.IS_SUPER_PRIMARY,
            ContactsContract.Data.DATA_VERSION,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4,
            ContactsContract.Data.DATA5,
            ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7,
            ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA9,
            ContactsContract.Data.DATA10,
            ContactsContract.Data.DATA11,
            ContactsContract.Data.DATA12,
            ContactsContract.Data.DATA13,
            ContactsContract.Data.DATA14,
            ContactsContract.Data.DATA15
    };

    private static final String[] COLUMN_CALLS = {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.NUMBER_PRESENTATION,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.NEW,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.COUNTRY_ISO,
            CallLog.Calls.IS_READ,
            CallLog.Calls.CACHED_PHOTO_ID
    };

    /**
     * Holds five local tables: accounts, raw contacts, groups, data rows and calls.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;

        // The name must contain "contacts2" so the file is picked up for the backup archive.
        private static final String DATABASE_NAME = "contacts2.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAccountsTable(db);
            createRawContactsTable(db);
            createGroupsTable(db);
            createDataTable(db);
            createCallsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops all tables and recreates them empty, so any stored rows are lost.
            removeTables(db);
            onCreate(db);
        }

        private void removeTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.accounts.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.raw_contacts.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.view_groups.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.view_data.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.calls.name() + ";");
        }

        private void createAccountsTable(SQLiteDatabase db) {
            // AUTOINCREMENT ids: the insert row id is used as account_id by the other tables.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.accounts.name() +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "account_name TEXT, " +
                    "account_type TEXT" +
                    ");");
        }

        private void createRawContactsTable(SQLiteDatabase db) {
            // Ids are plain INTEGER PRIMARY KEY, so source ids are kept and view_data rows still
            // point at their raw contact.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.raw_contacts.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "account_id INTEGER, " +
                    "contact_id INTEGER, " +
                    "account_name TEXT, " +
                    "account_type TEXT, " +
                    "sourceid TEXT, " +
                    "version INTEGER DEFAULT 1, " +
                    "dirty INTEGER DEFAULT 0, " +
                    "deleted INTEGER DEFAULT 0, " +
                    "aggregation_mode INTEGER DEFAULT 0, " +
                    "starred INTEGER DEFAULT 0, " +
                    "custom_ringtone TEXT, " +
                    "send_to_voicemail INTEGER DEFAULT 0, " +
                    "display_name TEXT, " +
                    "display_name_alt TEXT, " +
                    "display_name_source INTEGER DEFAULT 0, " +
                    "phonetic_name TEXT" +
                    ");");
        }

        private void createGroupsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.view_groups.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "account_id INTEGER, " +
                    "account_name TEXT, " +
                    "account_type TEXT, " +
                    "sourceid TEXT, " +
                    "version INTEGER DEFAULT 1, " +
                    "dirty INTEGER DEFAULT 0, " +
                    "title TEXT, " +
                    "notes TEXT, " +
                    "system_id TEXT, " +
                    "deleted INTEGER DEFAULT 0, " +
                    "group_visible INTEGER DEFAULT 0, " +
                    "should_sync INTEGER DEFAULT 1, " +
                    "auto_add INTEGER DEFAULT 0, " +
                    "favorites INTEGER DEFAULT 0, " +
                    "group_is_read_only INTEGER DEFAULT 0" +
                    ");");
        }

        private void createDataTable(SQLiteDatabase db) {
            // mimetype may be null: the migration clears it for rows it wants dropped on restore.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.view_data.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "mimetype_id TEXT, " +
                    "mimetype TEXT, " +
                    "raw_contact_id INTEGER, " +
                    "contact_id INTEGER, " +
                    "account_id INTEGER, " +
                    "is_primary INTEGER DEFAULT 0, " +
                    "is_super_primary INTEGER DEFAULT 0, " +
                    "data_version INTEGER DEFAULT 0, " +
                    "data1 TEXT, " +
                    "data2 TEXT, " +
                    "data3 TEXT, " +
                    "data4 TEXT, " +
                    "data5 TEXT, " +
                    "data6 TEXT, " +
                    "data7 TEXT, " +
                    "data8 TEXT, " +
                    "data9 TEXT, " +
                    "data10 TEXT, " +
                    "data11 TEXT, " +
                    "data12 TEXT, " +
                    "data13 TEXT, " +
                    "data14 TEXT, " +
                    "data15 TEXT" +
                    ");");
        }

        private void createCallsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.calls.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "number TEXT, " +
                    "presentation INTEGER DEFAULT 1, " +
                    "date INTEGER, " +
                    "duration INTEGER, " +
                    "type INTEGER, " +
                    "new INTEGER, " +
                    "name TEXT, " +
                    "numbertype INTEGER, " +
                    "numberlabel TEXT, " +
                    "countryiso TEXT, " +
                    "is_read INTEGER, " +
                    "photo_id INTEGER NOT NULL DEFAULT 0" +
                    ");");
        }
    }

    private static DatabaseHelper sInstance;

    /**
     * Only the first call builds the helper, so a context passed later is ignored. DatabaseHelper
     * is an inner class, hence the throwaway ContactsDB.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContactsDB().new DatabaseHelper(context);
        }

        return sInstance;
    }

    /**
     * accounts is local only; it is filled by the migration, never read from a provider.
     */
    public static enum Tables {
        raw_contacts, view_groups, view_data, calls, accounts
    }

    /**
     * Returns the framework's own Uri constants, because the migration compares them by
     * reference. accounts has no provider URI and gives null.
     */
    @Override
    public Uri getUri(String table) {
        // valueOf throws IllegalArgumentException for a name outside Tables.
        Tables tableType = Tables.valueOf(table);
        switch (tableType) {
            case raw_contacts:
                return ContactsContract.RawContacts.CONTENT_URI;
            case view_groups:
                return ContactsContract.Groups.CONTENT_URI;
            case view_data:
                return ContactsContract.Data.CONTENT_URI;
            case calls:
                return CallLog.Calls.CONTENT_URI;
            default:
                return null;
        }
    }

    @Override
    public String[] getProjection(String table) {
        Tables tableType = Tables.valueOf(table);
        switch (tableType) {
            case raw_contacts:
                return COLUMN_RAW_CONTACTS;
            case view_groups:
                return COLUMN_GROUPS;
            case view_data:
                return COLUMN_DATA;
            case calls:
                return COLUMN_CALLS;
            default:
                return null;
        }
    }

    @Override
    public String getSelection(String table) {
        Tables tableType = Tables.valueOf(table);
        switch (tableType) {
            case raw_contacts:
                return ContactsContract.RawContacts.DELETED + " = 0";
            case view_groups:
                return ContactsContract.Groups.DELETED + " = 0";
            default:
                return null;
        }
    }

    @Override
    public String getSortOrder(String table) {
        // Returning null lets the provider apply its default order.
        return null;
    }
}
