/*
 * Describes how message data is read from the platform's SMS and MMS content providers and how a
 * local mmssms.db copy of the same tables is laid out. The IPimDB methods turn a table name,
 * parsed with Tables.valueOf, into a content URI, a projection and a selection. When PimConfig
 * supplies a message URI, that URI and its configured columns replace the built-in mapping for
 * every table. The DatabaseHelper singleton from getInstance creates six tables whose columns
 * include every column the built-in projections request. The sort order is always null, which
 * leaves row order to the provider.
 */
package com.lge.mobilemigration.model.pims.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;

import com.lge.mobilemigration.model.pims.utils.PimConfig;

import java.util.HashMap;

public class MessagesDB implements IPimDB {

    /**
     * Absolute directory inside the telephony provider's private data area; the trailing slash
     * lets a file name be appended directly.
     */
    public static final String MMS_ATTACHMENT_PATH = "/data/data/com.android.providers.telephony/app_parts/";

    /**
     * Provider URIs for the built-in table mapping in getUri; threads uses the platform constant,
     * while the others are parsed from literal strings.
     */
    private static final Uri CONTENT_SMS_URI = Uri.parse("content://sms");
    private static final Uri CONTENT_MMS_URI = Uri.parse("content://mms");
    private static final Uri CONTENT_PART_URI = Uri.parse("content://mms/part");
    private static final Uri CONTENT_CANONICAL_URI = Uri.parse("content://mms-sms/canonical-addresses");
    private static final Uri CONTENT_THREADS_URI = Telephony.Threads.CONTENT_URI;

    /**
     * Built-in SMS projection, also returned as the fallback in getProjection; each name matches a
     * column created in createSmsTable.
     */
    private static final String[] COLUMN_SMS = {
            Sms.ID,
            Sms.THREAD_ID,
            Sms.ADDRESS,
            Sms.PERSON_ID,
            Sms.DATE,
            Sms.PROTOCOL,
            Sms.READ,
            Sms.STATUS,
            Sms.TYPE,
            Sms.REPLY_PATH_PRESENT,
            Sms.SUBJECT,
            Sms.BODY,
            Sms.SERVICE_CENTER,
            Sms.LOCKED,
            Sms.ERROR_CODE,
            Sms.SEEN
    };

    /**
     * Projection for the pdu table, which getUri pairs with the MMS URI; it requests ten of the
     * many columns that createPduTable defines.
     */
    private static final String[] COLUMN_PDU = {
            "_id",
            "thread_id",
            "date",
            "msg_box",
            "read",
            "m_type",
            "m_size",
            "sub",
            "sub_cs",
            "ct_t"
    };

    /**
     * Projection for the part table, which getUri pairs with the mms/part URI.
     */
    private static final String[] COLUMN_PART = {
            "_id",
            "mid",
            "ct",
            "name",
            "fn",
            "cid",
            "cl",
            "_data",
            "text"
    };

    /**
     * Two-column projection for canonical_addresses: the row id and the address string.
     */
    private static final String[] COLUMN_CANONICAL_ADDRESS = {
            "_id",
            "address"
    };

    /**
     * Thread projection built from platform column constants, so its names follow the platform's
     * definitions and match the columns in createThreadsTable.
     */
    private static final String[] COLUMN_THREADS = {
            Telephony.Threads._ID,
            Telephony.Threads.DATE,
            Telephony.Threads.MESSAGE_COUNT,
            Telephony.Threads.RECIPIENT_IDS,
            Telephony.Threads.SNIPPET,
            Telephony.Threads.READ
    };


    /**
     * Column names of the sms table; each value matches a column in createSmsTable, so the same
     * names serve both the provider query and the local schema.
     */
    public static final class Sms {

        public static final String ID = "_id";

        public static final String THREAD_ID = "thread_id";

        public static final String ADDRESS = "address";

        public static final String PERSON_ID = "person";

        public static final String DATE = "date";

        public static final String PROTOCOL = "protocol";

        public static final String READ = "read";

        public static final String STATUS = "status";

        public static final String TYPE = "type";

        public static final String REPLY_PATH_PRESENT = "reply_path_present";

        public static final String SUBJECT = "subject";

        public static final String BODY = "body";

        public static final String SERVICE_CENTER = "service_center";

        public static final String LOCKED = "locked";

        public static final String ERROR_CODE = "error_code";

        public static final String SEEN = "seen";
    }


    public static final String MESSAGE_TYPE_INBOX = "1";
    public static final String MESSAGE_TYPE_SENT = "2";
    public static final String MESSAGE_TYPE_DRAFT = "3";
    public static final String MESSAGE_TYPE_OUTBOX = "4";
    public static final String MESSAGE_TYPE_FAILED = "5";
    public static final String MESSAGE_TYPE_QUEUED = "6";

    public static final String SS_MESSAGE_TYPE_INBOX = "1101";
    public static final String SS_MESSAGE_TYPE_SENT = "203";
    public static final String SS_MESSAGE_TYPE_DRAFT = "200";
    public static final String SS_MESSAGE_TYPE_DELETED = "0";
    public static final String SS_MESSAGE_TYPE_NOTREAD = "1100";
    public static final String SS_MESSAGE_TYPE_FAILED = "201";

    public static final int MESSAGE_TYPE_SEND = 0x80;

    public static final int ADDRESS_TYPE_SEND = 0x89;

    /**
     * This inner class needs an enclosing MessagesDB to be constructed; getInstance creates one
     * and then discards it.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;

        /**
         * With DATABASE_VERSION at 1, onUpgrade runs only after that number is raised.
         */
        private static final String DATABASE_NAME = "mmssms.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createThreadsTable(db);
            createCanonicalAddressesTable(db);
            createSmsTable(db);
            createPduTable(db);
            createPartTable(db);
            createAddrTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            removeTables(db);
            onCreate(db);
        }

        private void removeTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.sms.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.threads.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.canonical_addresses.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.pdu.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.part.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.addr.name() + ";");
        }

        /**
         * Beyond COLUMN_THREADS, this table adds snippet_cs, type, error and has_attachment, each
         * of which defaults to 0 when an insert omits it.
         */
        private void createThreadsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.threads.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "date INTEGER DEFAULT 0, " +
                    "message_count INTEGER DEFAULT 0, " +
                    "recipient_ids TEXT, " +
                    "snippet TEXT, " +
                    "snippet_cs INTEGER DEFAULT 0, " +
                    "read INTEGER DEFAULT 1, " +
                    "type INTEGER DEFAULT 0, " +
                    "error INTEGER DEFAULT 0, " +
                    "has_attachment INTEGER DEFAULT 0" +
                    ");");
        }

        private void createCanonicalAddressesTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.canonical_addresses.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "address TEXT" +
                    ");");
        }

        /**
         * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so in SQLite it aliases the rowid and
         * an _id supplied on insert is stored as given.
         */
        private void createSmsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.sms.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "thread_id INTEGER, " +
                    "address TEXT, " +
                    "person INTEGER, " +
                    "date INTEGER, " +
                    "date_sent INTEGER DEFAULT 0, " +
                    "protocol INTEGER, " +
                    "read INTEGER DEFAULT 0, " +
                    "status INTEGER DEFAULT -1, " + // TP-Status: no status received
                    "type INTEGER, " +
                    "reply_path_present INTEGER, " +
                    "subject TEXT, " +
                    "body TEXT, " +
                    "service_center TEXT, " +
                    "locked INTEGER DEFAULT 0, " +
                    "sub_id INTEGER DEFAULT 0, " +
                    "error_code INTEGER DEFAULT 0, " +
                    "seen INTEGER DEFAULT 0" +
                    ");");
        }

        /**
         * Defines the full pdu column set even though COLUMN_PDU reads only ten columns; on
         * inserted rows the others stay null or take their default.
         */
        private void createPduTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.pdu.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "thread_id INTEGER, " +
                    "date INTEGER, " +
                    "date_sent INTEGER DEFAULT 0, " +
                    "msg_box INTEGER, " +
                    "read INTEGER DEFAULT 0, " +
                    "m_id TEXT, " +
                    "sub TEXT, " +
                    "sub_cs INTEGER, " +
                    "ct_t TEXT, " +
                    "ct_l TEXT, " +
                    "exp INTEGER, " +
                    "m_cls TEXT, " +
                    "m_type INTEGER, " +
                    "v INTEGER, " +
                    "m_size INTEGER, " +
                    "pri INTEGER, " +
                    "rr INTEGER, " +
                    "rpt_a INTEGER, " +
                    "resp_st INTEGER, " +
                    "st INTEGER, " +
                    "tr_id TEXT, " +
                    "retr_st INTEGER, " +
                    "retr_txt TEXT, " +
                    "retr_txt_cs INTEGER, " +
                    "read_status INTEGER, " +
                    "ct_cls INTEGER, " +
                    "resp_txt TEXT, " +
                    "d_tm INTEGER, " +
                    "d_rpt INTEGER, " +
                    "locked INTEGER DEFAULT 0, " +
                    "seen INTEGER DEFAULT 0, " +
                    "sub_id INTEGER DEFAULT 0" +
                    ");");
        }

        /**
         * seq, chset, cd, ctt_s and ctt_t are not in COLUMN_PART, so inserted rows leave them
         * null, except seq, which defaults to 0.
         */
        private void createPartTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.part.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "mid INTEGER, " +
                    "seq INTEGER DEFAULT 0, " +
                    "ct TEXT, " +
                    "name TEXT, " +
                    "chset INTEGER, " +
                    "cd TEXT, " +
                    "fn TEXT, " +
                    "cid TEXT, " +
                    "cl TEXT, " +
                    "ctt_s INTEGER, " +
                    "ctt_t TEXT, " +
                    "_data TEXT, " +
                    "text TEXT" +
                    ");");
        }

        /**
         * Address rows keyed by msg_id; contact_id is created here, but COLUMN_ADDR does not
         * request it.
         */
        private void createAddrTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.addr.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "msg_id INTEGER, " +
                    "contact_id INTEGER, " +
                    "address TEXT, " +
                    "type INTEGER, " +
                    "charset INTEGER" +
                    ");");
        }
    }

    /**
     * One helper per process; the first Context passed to getInstance is kept and later ones are
     * ignored.
     */
    private static DatabaseHelper sInstance;

    /**
     * Builds the helper on the first call only; SQLiteOpenHelper opens or creates the file, and
     * runs onCreate, only when a database is first requested from it.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessagesDB().new DatabaseHelper(context);
        }

        return sInstance;
    }

    /**
     * Each constant name is used as an SQL table name through name() and as the string passed to
     * the IPimDB methods, which parse it back with valueOf, so renaming a constant renames the
     * table too.
     */
    public enum Tables {
        sms, threads, canonical_addresses, pdu, part, addr
    }

    @Override
    public Uri getUri(String table) {
        if (PimConfig.getMessageUri() == null) {
            Tables tableType = Tables.valueOf(table);
            switch (tableType) {
                case sms:
                    return CONTENT_SMS_URI;
                case pdu:
                    return CONTENT_MMS_URI;
                case part:
                    return CONTENT_PART_URI;
                case canonical_addresses:
                    return CONTENT_CANONICAL_URI;
                case threads:
                    return CONTENT_THREADS_URI;
                default:
                    return CONTENT_SMS_URI;
            }
        } else {
            return Uri.parse(PimConfig.getMessageUri());
        }
    }

    @Override
    public String getSelection(String table) {
        if (PimConfig.getMessageUri() == null) {
            String selection = null;
            Tables tableType = Tables.valueOf(table);
            switch (tableType) {
                case sms:
                    selection = "address NOT NULL";
                    break;
                default:
                    selection = null;
                    break;
            }
            return selection;
        } else {
            return null;
        }
    }
    @Override
    public String[] getProjection(String table) {
        String[] column;
        if (PimConfig.getMessageUri() == null) {
            Tables tableType = Tables.valueOf(table);
            switch (tableType) {
                case sms:
                    return COLUMN_SMS;
                case pdu:
                    return COLUMN_PDU;
                case part:
                    return COLUMN_PART;
                case canonical_addresses:
                    return COLUMN_CANONICAL_ADDRESS;
                case threads:
                    return COLUMN_THREADS;
                case addr:
                    return COLUMN_ADDR;
                default:
                    column = COLUMN_SMS;
                    break;
            }
        } else {
            // With a configured URI, the column names are the keys of the configured map; HashMap
            // key order is unspecified, so the column order is not fixed between maps. An empty
            // map falls back to COLUMN_SMS.
            if (PimConfig.getMessageColumn().size() > 0) {
                HashMap<String,String> mColumnMap = PimConfig.getMessageColumn();
                column = mColumnMap.keySet().toArray(new String[mColumnMap.size()]);
            } else {
                column = COLUMN_SMS;
            }
        }

        return column;
    }

    @Override
    public String getSortOrder(String table) {
        return null;
    }

    /**
     * Declared after the methods but usable there, because static fields are initialised when the
     * class loads, before any instance method can run.
     */
    private static final String[] COLUMN_ADDR ={
            "_id",
            "msg_id",
            "address",
            "type",
            "charset"
    };

}
