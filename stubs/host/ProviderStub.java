package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Android's system content providers (contacts, call log, sms, mms, mms-sms,
 * calendar, browser bookmarks, MediaStore), which Robolectric does not have. A run registers it
 * once per authority with {@code Robolectric.setupContentProvider(ProviderStub.class, authority)}
 * (each authority gets its own instance) and fills it through ContentResolver.insert, as the
 * phone's own apps would.
 *
 * <p>Rows live in an in-memory SQLite database, one table per URI path with its numeric segments
 * left out ("content://mms/part" and "content://mms/part/7" are table "/part", "content://sms" is
 * table "/"). A trailing number selects the row with that _id; a number inside the path
 * (content://mms/7/addr) is left to the caller's own selection. As on Android, MediaStore's images,
 * audio and video (content://media/<volume>/<view>/media) are views of its one files table
 * (content://media/<volume>/file) by media_type, so an _id names one file across all of them.
 * Columns are added as inserts bring them; a column the provider has never been given reads as
 * NULL, as an unset column of the real provider does. Queries run as SQL over what was inserted:
 * projections (aggregates such as sum(_size) included), selection with arguments and sort order.
 * openFile opens the file that a row's _data names (MMS parts, media files); closing its stream
 * needs the test JVM to open java.io (--add-opens=java.base/java.io=ALL-UNNAMED). Columns other
 * than MediaStore's media_type (an INTEGER) have no declared type, so a value keeps the type it
 * was put with: put numbers as numbers, as the real typed columns hold them ("deleted = 0" matches
 * 0, not "0"). Calls are serialized on the provider object, as the app calls it from its UI and
 * its backup thread at once; a run that holds that monitor plays a busy provider, and a caller
 * waits at its next call until it is let go.
 */
public class ProviderStub extends ContentProvider {

    private static final Pattern NO_SUCH_COLUMN = Pattern.compile("no such column: (\\w+)");
    private static final Pattern PLAIN_COLUMN = Pattern.compile("[A-Za-z_]\\w*");
    /** MediaStore's views of its files table, in media_type order: images 1, audio 2, video 3. */
    private static final List<String> MEDIA_VIEWS = Arrays.asList("images", "audio", "video");

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Only media_type is filled in. MediaStore derives columns such as _display_name and
        // mime_type from _data, and here they stay NULL unless inserted.
        if (mediaType(uri) > 0) {
            values.put("media_type", mediaType(uri));
        }
        for (String column : values.keySet()) {
            addColumn(table, column);
        }
        long id = mDb.insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        if (projection != null) {
            for (String column : projection) {
                if (PLAIN_COLUMN.matcher(column).matches()) {
                    addColumn(table, column);
                }
            }
        }
        // A column the table lacks, named in a projection or selection, is added and the retry
        // reads NULL. Android's providers fail such a query instead.
        while (true) {
            try {
                return mDb.query(table, projection, where(uri, selection), args(uri, selectionArgs),
                        null, null, sortOrder);
            } catch (SQLiteException e) {
                addMissingColumn(table, e);
            }
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        for (String column : values.keySet()) {
            addColumn(table, column);
        }
        return mDb.update(table, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        while (true) {
            try {
                return mDb.delete(table, where(uri, selection), args(uri, selectionArgs));
            } catch (SQLiteException e) {
                addMissingColumn(table, e);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = null;
        Cursor cursor = query(uri, new String[] {"_data"}, null, null, null);
        if (cursor.moveToFirst()) {
            data = cursor.getString(0);
        }
        cursor.close();
        if (data == null) {
            throw new FileNotFoundException("no _data for " + uri);
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The URI path without its numeric segments; "/" for the authority's root, its volume's files
     * table for a MediaStore view.
     */
    private String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (mediaType(uri) > 0) {
            segments = Arrays.asList(segments.get(0), "file");
        }
        List<String> names = new ArrayList<String>();
        for (String segment : segments) {
            if (!TextUtils.isDigitsOnly(segment)) {
                names.add(segment);
            }
        }
        String table = "\"/" + TextUtils.join("/", names) + "\"";
        boolean media = MediaStore.AUTHORITY.equals(uri.getAuthority());
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY"
                + (media ? ", media_type INTEGER)" : ")"));
        return table;
    }

    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    /** The media_type of a MediaStore images, audio or video URI; 0 for any other URI. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        boolean view = MediaStore.AUTHORITY.equals(uri.getAuthority()) && segments.size() > 2
                && "media".equals(segments.get(2));
        return view ? MEDIA_VIEWS.indexOf(segments.get(1)) + 1 : 0;
    }

    /** The caller's selection, narrowed to the URI's row and to its media view's type. */
    private static String where(Uri uri, String selection) {
        List<String> terms = new ArrayList<String>();
        if (!TextUtils.isEmpty(selection)) {
            terms.add("(" + selection + ")");
        }
        if (rowId(uri) != null) {
            terms.add("_id = ?");
        }
        if (mediaType(uri) > 0) {
            terms.add("media_type = ?");
        }
        return terms.isEmpty() ? selection : TextUtils.join(" AND ", terms);
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> all = new ArrayList<String>();
        if (selectionArgs != null) {
            Collections.addAll(all, selectionArgs);
        }
        if (rowId(uri) != null) {
            all.add(rowId(uri));
        }
        if (mediaType(uri) > 0) {
            all.add(String.valueOf(mediaType(uri)));
        }
        return all.isEmpty() ? selectionArgs : all.toArray(new String[all.size()]);
    }

    /** Returns false when the table already had the column. */
    private boolean addColumn(String table, String column) {
        Cursor cursor = mDb.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean found = false;
        while (cursor.moveToNext()) {
            found |= column.equalsIgnoreCase(cursor.getString(1));
        }
        cursor.close();
        if (!found) {
            mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"");
        }
        return !found;
    }

    /** Adds the column a failed statement names, or rethrows what is not a missing column. */
    private void addMissingColumn(String table, SQLiteException e) {
        Matcher m = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
        if (!m.find() || !addColumn(table, m.group(1))) {
            throw e;
        }
    }
}
