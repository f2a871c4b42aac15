package com.lge.mobilemigration.model.pims.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Describes where browser bookmarks are read from (provider URI, projection and filter) and the
 * layout of the local browser2.db.
 */
public class BookmarksDB implements IPimDB {

    /**
     * The classic browser bookmarks URI. The framework constant for it is hidden from the SDK, so
     * it is spelled out here.
     */
    private static final Uri CONTENT_BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    private static final String[] COLUMN_BOOKMARKS = {
            "_id",
            "title",
            "url",
            "created",
            "date",
            "visits",
            "bookmark"
    };

    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;

        // The name must contain "browser2" so the file is picked up for the backup archive.
        private static final String DATABASE_NAME = "browser2.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createBookmarksTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table and recreates it empty, so any stored rows are lost.
            removeTables(db);
            onCreate(db);
        }

        private void removeTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.bookmarks.name() + ";");
        }

        private void createBookmarksTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.bookmarks.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "title TEXT, " +
                    "url TEXT, " +
                    "created INTEGER, " +
                    "date INTEGER, " +
                    "visits INTEGER, " +
                    "bookmark INTEGER" +
                    ");");
        }
    }

    private static DatabaseHelper sInstance;

    /**
     * Only the first call builds the helper, so a context passed later is ignored. DatabaseHelper
     * is an inner class, hence the throwaway BookmarksDB.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookmarksDB().new DatabaseHelper(context);
        }

        return sInstance;
    }

    public static enum Tables {
        bookmarks
    }

    @Override
    public Uri getUri(String table) {
        return CONTENT_BOOKMARKS_URI;
    }

    @Override
    public String[] getProjection(String table) {
        return COLUMN_BOOKMARKS;
    }

    /**
     * The provider table also holds history entries (bookmark = 0); only real bookmarks are read
     * and counted.
     */
    @Override
    public String getSelection(String table) {
        return "bookmark = 1";
    }

    @Override
    public String getSortOrder(String table) {
        // Returning null lets the provider apply its default order.
        return null;
    }
}
