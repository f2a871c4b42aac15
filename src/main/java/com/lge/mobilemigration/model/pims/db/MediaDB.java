/*
 * Supplies the query settings for reading images and videos from the platform's MediaStore files
 * collection on the external volume, plus a helper for a local external.db file holding images and
 * video tables with the same layout. Both tables use the column names held in Media. getSelection
 * is the only method whose result depends on the table name, filtering on media type, while the
 * URI, projection and null sort order are the same for both tables.
 */
package com.lge.mobilemigration.model.pims.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaDB implements IPimDB {

    /**
     * Column names shared by the projection and by the local table definitions below.
     */
    public static final class Media {
        public static final String _ID="_id";

        public static final String DATA = "_data";

        public static final String DATE_TAKEN = "datetaken";

        public static final String DATE_MODIFIED = "date_modified";

        public static final String IS_FAVORITE = "is_favorite";
    }

    /**
     * This inner class needs an enclosing MediaDB to be constructed; getInstance creates one and
     * then discards it.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;

        private static final String DATABASE_NAME = "external.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createImagesTable(db);
            createVideoTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            removeTables(db);
            onCreate(db);
        }

        private void removeTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.images.name());
            db.execSQL("DROP TABLE IF EXISTS " + Tables.video.name());
        }

        private void createImagesTable(SQLiteDatabase db) {
            // is_favorite is NOT NULL with a default of 0, so an insert that omits it, as the
            // projection does, still stores 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.images.name() +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "_data TEXT, " +
                    "datetaken INTEGER, " +
                    "date_modified INTEGER, " +
                    "is_favorite INTEGER NOT NULL DEFAULT 0);");
        }

        private void createVideoTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.video.name() +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "_data TEXT, " +
                    "datetaken INTEGER, " +
                    "date_modified INTEGER, " +
                    "is_favorite INTEGER NOT NULL DEFAULT 0);");
        }
    }

    /**
     * One helper per process; the first Context passed to getInstance is kept and later ones are
     * ignored.
     */
    private static DatabaseHelper sInstance;

    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaDB().new DatabaseHelper(context);
        }
        return sInstance;
    }

    public static enum Tables {
        images, video
    }

    @Override
    public Uri getUri(String table) {
        return MediaStore.Files.getContentUri("external");
    }

    @Override
    public String[] getProjection(String table) {
        String[] COLUMN = new String[]{
                Media.DATA,
                Media.DATE_TAKEN,
                Media.DATE_MODIFIED,
        };
        return COLUMN;
    }

    @Override
    public String getSelection(String table) {
        Tables tableType = Tables.valueOf(table);
        switch (tableType) {
            case video:
                return MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
            case images:
                return MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
    }

    @Override
    public String getSortOrder(String table) {
        return null;
    }
}
