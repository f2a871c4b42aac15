/*
 * Backs up the device's SMS and MMS data into the migration database and packs MMS attachment
 * files into a TAR. backup() runs the inherited per-table backup for sms, then pdu, and goes on to
 * canonical_addresses and part only when pdu has rows, finishing with compressAttachments; success
 * and total counts come from the sms and pdu passes only. During each table copy,
 * setTableOddColumns is called per row: sms rows are remapped through the configured column map,
 * pdu rows pull in their addr rows, and part rows copy their file into a temp attach folder.
 * attachFilePath, set while copying parts, is the shared state that compressAttachments later
 * reads and empties.
 */
package com.lge.mobilemigration.model.pims.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.lge.mobilemigration.extlibs.Tar;
import com.lge.mobilemigration.model.pims.utils.PimConfig;
import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagesDBMigration extends DBMigration {

    /**
     * Names longer than TAR_FILENAME_LEN are cut so the part before the extension keeps
     * TAR_FILENAME_WITHOUT_EXT_LEN characters; see saveAttachments.
     */
    private final int TAR_FILENAME_LEN = 65;
    private final int TAR_FILENAME_WITHOUT_EXT_LEN = 60;

    /**
     * Temp folder for copied part files; it stays empty until saveAttachments runs for a part row,
     * and compressAttachments tars whatever it lists from here.
     */
    private String attachFilePath = "";

    /**
     * Each match is one allowed character: an ASCII letter, a digit or one of the listed symbols.
     * saveAttachments joins the matches, so any other character, such as a space or a non-ASCII
     * letter, is dropped from a file name.
     */
    private Pattern pattern = Pattern
            .compile("[$&+,:;=?@#|'<>.^*()%!_-]|[a-zA-Z0-9]");

    /**
     * Binds the MessagesDB table definitions, whose projections are used below, and the MessagesDB
     * singleton helper.
     */
    public MessagesDBMigration(final Context context, PimDBProgress progress) {
        super(context, progress);

        mPimDB = new MessagesDB();
        mDatabaseHelper = MessagesDB.getInstance(context);
    }

    @Override
    public ErrorCode backup() {
        int smsSuccessCount = 0;
        int smsTotalCount = 0;
        int pduSuccessCount = 0;
        int pduTotalCount = 0;
        ErrorCode tempError;

        // Each backup(table) call overwrites mResult, mTempSuccessCount and mTempTotalCount, so
        // the sms values are saved before the next call.
        backup(MessagesDB.Tables.sms.toString());
        tempError = mResult;
        smsSuccessCount = mTempSuccessCount;
        smsTotalCount = mTempTotalCount;
        // An empty sms table is cleared to NO_ERROR so it does not carry into the pdu pass;
        // tempError keeps it for the no-MMS branch.
        if (ErrorCode.DB_NO_DATA == tempError) {
            mResult = ErrorCode.NO_ERROR;
        }

        backup(MessagesDB.Tables.pdu.name());

        // canonical_addresses and part are backed up only when pdu has rows, and their counts are
        // not added to the totals.
        if (ErrorCode.DB_NO_DATA != mResult) {
            MMLog.d("data exists in pdu!!");

            pduSuccessCount = mTempSuccessCount;
            pduTotalCount = mTempTotalCount;

            backup(MessagesDB.Tables.canonical_addresses.name());
            backup(MessagesDB.Tables.part.name());

            // Must follow the part backup, since copying part rows is what fills attachFilePath.
            compressAttachments();

        } else {
            // no MMS data: keep the result of the SMS backup
            mResult = tempError;
        }

        // E.g. 10 of 12 sms rows and 3 of 3 pdu rows give success 13, total 15.
        mSuccessCount = smsSuccessCount + pduSuccessCount;
        mTotalCount = smsTotalCount + pduTotalCount;

        mProgress.setComplete();

        MMLog.d("success(" + mSuccessCount + "), total(" + mTotalCount + ")");

        return mResult;
    }

    @Override
    protected int getCursorCount(Cursor cursor) {
        // Without a message URI from PimConfig, every row counts.
        if (null == PimConfig.getMessageUri()) {
            return cursor.getCount();
        }

        // count only rows with SubType "0" and a non-zero Status
        int tempCount = 0;

        if (0 < cursor.getCount()) {
            int mTypeIndex;
            int statusIndex;
            String type;
            String status;
            while (cursor.moveToNext()) {
                // Both columns are read as strings; a row with SubType "0" and Status "200"
                // counts, one with Status "0" does not.
                mTypeIndex = cursor.getColumnIndex("SubType");
                statusIndex = cursor.getColumnIndex("Status");
                type = cursor.getString(mTypeIndex);
                status = cursor.getString(statusIndex);

                if ("0".equals(type) && !"0".equals(status)) {
                    tempCount++;
                }
            }

            // Moves back before the first row so the caller can iterate the same cursor from the
            // start.
            cursor.moveToPosition(-1);
        }
        return tempCount;
    }

    @Override
    protected void setTableOddColumns(final String tableName,
            final Cursor cursor, final ContentValues values) {

        if (MessagesDB.Tables.sms.toString().equals(tableName)) {

            // set sms contents
            HashMap<String, String> messageColumn = PimConfig.getMessageColumn();

            // Remapping runs only when PimConfig provides a column map; its keys are source
            // projection columns and its values the destination column names.
            if (0 < messageColumn.size()) {
                String contents = "";

                // Drops whatever was already put in values, so the row holds only mapped columns.
                values.clear();

                for (String tableColumn : mPimDB.getProjection(
                        MessagesDB.Tables.sms.toString())) {
                    int index = cursor.getColumnIndex(tableColumn);

                    try {
                        contents = cursor.getString(index);

                        // Stops at the first SubType other than "0" or Status of "0", leaving only
                        // the columns mapped so far and skipping the read flag below.
                        if (!isSMSContent(tableColumn, contents)) {
                            return;
                        }
                        contents = setTableOddContents(tableColumn, contents);

                        values.put(messageColumn.get(tableColumn), contents);
                    } catch (SQLiteException e) {
                        // A value not readable as a string is stored as a blob under its source
                        // column name, not the mapped one; if that also fails, the column is left
                        // out.
                        try {
                            values.put(tableColumn, cursor.getBlob(index));
                        } catch (SQLiteException e1) {

                        }
                    }
                }

            }
            // Runs even without a column map; any non-zero read value is stored as "1".
            if (0 != cursor.getInt(cursor.getColumnIndex("read"))) {
                values.put("read", "1");
            }

        } else if (MessagesDB.Tables.part.toString().equals(tableName)) {

            saveAttachments(cursor, values);
        } else if (MessagesDB.Tables.pdu.toString().equals(tableName)) {

            insertToAddrTable(cursor);
        }

    }

    private boolean isSMSContent(String tableColumn, String contents) {
        if ("SubType".equalsIgnoreCase(tableColumn)) {
            if (!"0".equals(contents)) {
                return false;
            }
        }
        if ("Status".equalsIgnoreCase(tableColumn)) {
            if ("0".equals(contents)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites Status codes for the backup, e.g. "1100" becomes "1" and "201" becomes "5"; any
     * other code, and every non-Status column, passes through unchanged.
     */
    private String setTableOddContents(String tableColumn, String contents) {
        if ("Status".equalsIgnoreCase(tableColumn)) {
            if ("1101".equals(contents) || "1100".equals(contents)) {
                contents = "1";
            } else if ("203".equals(contents)) {
                contents = "2";
            } else if ("201".equals(contents)) {
                contents = "5";
            } else if ("200".equals(contents)) {
                contents = "3";
            }
        }

        return contents;
    }

    /**
     * Copies the addr rows of one pdu row, found by its _id, from the MMS provider into the addr
     * table of the backup database.
     */
    private void insertToAddrTable(Cursor cursor) {
        final Cursor addrCursor;
        int id = cursor.getColumnIndex("_id");
        String idStr = cursor.getString(id);
        String selection = new String("msg_id=" + idStr);

        Uri uri = Uri.parse("content://mms").buildUpon()
                .appendPath(String.valueOf(idStr)).appendPath("addr").build();

        String[] Projection = { "_id", "msg_id", "address", "type", "charset" };
        int mmType = cursor.getInt(cursor.getColumnIndex("m_type"));

        try {
            addrCursor = sContentResolver.query(uri, Projection, selection,
                    null, null);

            // A null result is skipped; otherwise the inner finally closes the cursor even when a
            // row fails.
            if (null == addrCursor) {
                return;
            }

            try {
                while (addrCursor.moveToNext()) {
                    ContentValues values = new ContentValues();

                    setTableCommonColumns(addrCursor, values);

                    // Rows for which setTableCommonColumns put no values are skipped.
                    if (0 < values.size()) {
                        int addrType = Integer.parseInt((String) values
                                .getAsString("type"));

                        // sent message (128) with a "from" address (137)
                        if (mmType == 128 && addrType == 137) {
                            values.put("address", "insert-address-token");
                        }
                        mDatabase.insert(MessagesDB.Tables.addr.toString(),
                                null, values);
                    }
                }
            } catch (SQLException e) {

                e.printStackTrace();
            } finally {
                addrCursor.close();
            }
        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

    /**
     * Copies one MMS part's content into the attach folder and, when the file name must change,
     * rewrites _data in values to the new name in the same directory.
     */
    private void saveAttachments(Cursor cursor, ContentValues values) {
        int idIndex = cursor.getColumnIndex("_id");
        String _id = cursor.getString(idIndex);

        int dataIndex = cursor.getColumnIndex("_data");
        String oldFilePath = cursor.getString(dataIndex);

        attachFilePath = FileUtils.getTempWorkSpace(mContext) + "attach/";

        File dir = new File(attachFilePath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // A part with null _data has no file and nothing is copied.
        if (null != oldFilePath) {
            String fileName = oldFilePath.substring(oldFilePath.lastIndexOf("/") + 1);
            String destPath = attachFilePath + fileName;

            // newName keeps only pattern characters, e.g. "my pic.jpg" becomes "mypic.jpg".
            final Matcher matcher = pattern.matcher(fileName);
            String newName = "";
            while (matcher.find()) {
                newName += matcher.group(0);
            }

            // E.g. a 70-character name ending in ".jpg" becomes its first 60 characters plus
            // ".jpg", 64 in all; newName is then rebuilt from that shortened name.
            if (fileName.length() > TAR_FILENAME_LEN) {

                int dotIndex = fileName.lastIndexOf(".");
                String ext = dotIndex >= 0 ? fileName.substring(dotIndex) : "";

                String modifiedFileName = fileName.substring(0, TAR_FILENAME_WITHOUT_EXT_LEN) + ext;
                destPath = attachFilePath + modifiedFileName;
                values.put("_data", oldFilePath.substring(0, oldFilePath.lastIndexOf("/")+1 )+modifiedFileName);
                MMLog.d("Case 1 - fileName : " + fileName + ", modifiedFileName : " + modifiedFileName);

                newName = "";
                matcher.reset(modifiedFileName);
                while (matcher.find()) {
                    newName += matcher.group(0);
                }

            }

            // When the filtered name differs, it replaces the truncated one in both destPath and
            // _data, so the stored path and the copied file keep the same name.
            if (!fileName.equals(newName)) {
                destPath = attachFilePath + newName;
                values.put("_data", oldFilePath.substring(0, oldFilePath.lastIndexOf("/")+1 )+newName);

                MMLog.d("Case 2 - fileName : " + fileName + ", newName : " + newName);
            }

            // Content is read through the provider's part URI rather than the _data path, 8192
            // bytes at a time.
            Uri partURI = Uri.parse("content://mms/part/" + _id);
            InputStream is = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                is = sContentResolver.openInputStream(partURI);
                fos = new FileOutputStream(destPath);
                bos = new BufferedOutputStream(fos);
                byte[] buffer = new byte[8192];
                int len = 0;
                while ((len = is.read(buffer, 0, 8192)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Packs every file in attachFilePath into message_attach.tar in the database workspace, with
     * entry paths prefixed by the telephony provider's app_parts directory.
     */
    private void compressAttachments() {

        Tar tar = new Tar();
        ArrayList<File> attachList = FileUtils.getFileList(attachFilePath);

        try {
            tar.setDirPrefix("/data/data/com.android.providers.telephony/app_parts/");

            tar.runTar(
                    FileUtils.getDataBaseWorkSpace(mContext)
                            + "message_attach.tar", attachList);
            MMLog.d("1 Attachments are compressed as a TAR!");
        } catch (MMException e) {
            e.printStackTrace();

            // A TAR failure becomes the backup's result code.
            setResultCode(e.getErrorCode());

        } finally {
            // The listed files are deleted whether or not the TAR succeeded; the attach folder
            // itself is kept.
            for (File attachFile : attachList) {
                attachFile.delete();
            }
            MMLog.d("2 Attachments are deleted!");
        }
    }

}
