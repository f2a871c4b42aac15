/*
 * Counts and sizes the phone data that can be backed up (contacts, call log, bookmarks, calendar,
 * messages, voice recordings, images and videos, certificate files) by querying content providers
 * and the file system. initPimConfiguration must run first: it fills the static DB helpers that
 * getPimUri and getPimSelection call for every content type except voice recorder. Those two
 * methods build parallel lists, so the URI at index i is always queried with the selection at
 * index i. The public counting and size methods combine these lists with ContentResolver queries,
 * and they return 0 when a type has no URIs or selections.
 */
package com.lge.mobilemigration.model.pims.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lge.mobilemigration.model.pims.db.BookmarksDB;
import com.lge.mobilemigration.model.pims.db.CalendarsDB;
import com.lge.mobilemigration.model.pims.db.ContactsDB;
import com.lge.mobilemigration.model.pims.db.IPimDB;
import com.lge.mobilemigration.model.pims.db.MediaDB;
import com.lge.mobilemigration.model.pims.db.MessagesDB;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageManager;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class PimInfo {
    /**
     * Column names and values read by getNumberOfMessage; a row is counted only when SubType
     * equals SS_MESSAGE_SMS and Status differs from SS_MESSAGE_DELETED, and both values are "0".
     */
    public static final String SS_MESSAGE_SUBTYPE = "SubType";
    public static final String SS_MESSAGE_STATUS  = "Status";
    public static final String SS_MESSAGE_DELETED = "0";
    public static final String SS_MESSAGE_SMS     = "0";
    
    /**
     * Lazily created helpers shared by every static method; they stay null until
     * initPimConfiguration runs.
     */
    private static PimConfigHandler sPimConfig;
    private static IPimDB sContactsInfo;
    private static IPimDB sCalendarsInfo;
    private static IPimDB sMessagesInfo;
    private static IPimDB sBookmarksInfo;
    private static IPimDB sMediaDBInfo;
    /**
     * Volume list supplied by the caller; getStoragePath falls back to StorageManager while this
     * is null.
     */
    private static StorageVolumeListVO sVolumeList;

    /**
     * Each helper is created only once, so repeated calls keep the existing instances, but the
     * volume list is replaced on every call, even with null.
     */
    public static void initPimConfiguration(Context context, StorageVolumeListVO volumeList) {
        if (sPimConfig == null) {
            sPimConfig = new PimConfigHandler(context);
        }
        
        if (sContactsInfo == null) {
            sContactsInfo = new ContactsDB();
        }
        
        if (sCalendarsInfo == null) {
            sCalendarsInfo = new CalendarsDB();
        }
        
        if (sBookmarksInfo == null) {
            sBookmarksInfo = new BookmarksDB();
        }
        
        if (sMessagesInfo == null) {
            sMessagesInfo = new MessagesDB();
        }
        
        if (sMediaDBInfo == null) {
            sMediaDBInfo = new MediaDB();
        }
        
        
        sVolumeList = volumeList;
    }

    public static boolean isPimBackupDataExist(Context context, int contentType) {
        return (getNumberOfPimBackupData(context, contentType) > 0);
    }

    /**
     * Counts only the first URI of the type (for contacts that is raw_contacts alone), except for
     * messages, where the second (pdu) rows are added, so SMS plus MMS is the result; any query
     * exception is swallowed and the count reached so far is returned.
     */
    public static int getNumberOfPimBackupData(Context context, int contentType) {
        List<Uri> uriList = getPimUri(contentType);
        List<String> selectionList = getPimSelection(context, contentType);

        if (isEmpty(uriList) || isEmpty(selectionList)) {
            MMLog.e("isEmpty(uriList) || isEmpty(selectionList)");
            return 0;
        }

        int count = 0;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uriList.get(0), null, selectionList.get(0), null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }

            // messages: SMS and MMS (pdu) are counted together
            if (contentType == 306) {

                // The first cursor must be closed before the variable is reused, because the
                // finally block only closes whichever cursor is held last.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                cursor = context.getContentResolver().query(uriList.get(1), null, selectionList.get(1), null, null);
                if (cursor != null) {
                    count += cursor.getCount();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        MMLog.d("BackupData[" + contentType + "]" + count);

        return count;
    }

    /**
     * Unlike getNumberOfPimBackupData, this sums the rows of every URI of the type; for calendar
     * that is Events + Calendars + Reminders, e.g. 10 + 2 + 5 = 17.
     */
    public static int getNumberOfDBAccess(Context context, int contentType) {
        List<Uri> uriList = getPimUri(contentType);
        List<String> selectionList = getPimSelection(context, contentType);

        if (isEmpty(uriList) || isEmpty(selectionList)) {
            MMLog.e("isEmpty(uriList) || isEmpty(selectionList)");
            return 0;
        }

        int count = 0;
        Cursor cursor = null;

        try {
            for (int i = 0; i < uriList.size(); i++) {
                // A failing query for one URI is logged and skipped, so the remaining URIs are
                // still counted.
                try {
                    cursor = context.getContentResolver().query(uriList.get(i), null, selectionList.get(i), null, null);
                    if (cursor != null) {
                        count += cursor.getCount();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        // Cleared after closing so the outer finally does not close the same
                        // cursor again.
                        cursor = null;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        MMLog.d("DBAccess[" + contentType + "]" + count);

        return count;
    }

    /**
     * Treats null the same as an empty list, because getPimUri and getPimSelection return null for
     * an unknown content type.
     */
    private static <T> boolean isEmpty(List<T> list) {
        return (list == null || list.size() == 0);
    }

    /**
     * Returns null for any content type not listed. The order of entries is fixed, because callers
     * reach the URIs by position (index 0 and 1 for messages counting, index 3 for message parts).
     */
    private static List<Uri> getPimUri(int contentType) {
        List<Uri> list = null;
        switch (contentType) {
            case 305: // contacts
                list = new ArrayList<Uri>(3);
                list.add(sContactsInfo.getUri(ContactsDB.Tables.raw_contacts.name()));
                list.add(sContactsInfo.getUri(ContactsDB.Tables.view_groups.name()));
                list.add(sContactsInfo.getUri(ContactsDB.Tables.view_data.name()));
                break;
            case 304: // call log
                list = new ArrayList<Uri>(1);
                list.add(sContactsInfo.getUri(ContactsDB.Tables.calls.name()));
                break;
            case 302: // bookmarks
                list = new ArrayList<Uri>(1);
                list.add(sBookmarksInfo.getUri(BookmarksDB.Tables.bookmarks.name()));
                break;
            case 303: // calendar
                list = new ArrayList<Uri>(3);
                list.add(sCalendarsInfo.getUri(CalendarsDB.Tables.Events.name()));
                list.add(sCalendarsInfo.getUri(CalendarsDB.Tables.Calendars.name()));
                list.add(sCalendarsInfo.getUri(CalendarsDB.Tables.Reminders.name()));
                break;
            case 306: // messages
                list = new ArrayList<Uri>(4);
                list.add(sMessagesInfo.getUri(MessagesDB.Tables.sms.name()));
                list.add(sMessagesInfo.getUri(MessagesDB.Tables.pdu.name()));
                list.add(sMessagesInfo.getUri(MessagesDB.Tables.canonical_addresses.name()));
                list.add(sMessagesInfo.getUri(MessagesDB.Tables.part.name()));
                break;
            case 310: // voice recorder
                list = new ArrayList<Uri>(1);
                list.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                break;
            case 750: // images and videos
                list = new ArrayList<Uri>(2);
                list.add(sMediaDBInfo.getUri(MediaDB.Tables.images.name()));
                list.add(sMediaDBInfo.getUri(MediaDB.Tables.video.name()));
                break;
        }
        return list;
    }

    /**
     * Must keep the same order and number of entries as getPimUri, since callers pair entries by
     * index.
     */
    private static List<String> getPimSelection(Context context, int contentType) {
        List<String> list = null;
        switch (contentType) {
            case 305: // contacts
                list = new ArrayList<String>(3);
                list.add(sContactsInfo.getSelection(ContactsDB.Tables.raw_contacts.name()));
                list.add(sContactsInfo.getSelection(ContactsDB.Tables.view_groups.name()));
                list.add(sContactsInfo.getSelection(ContactsDB.Tables.view_data.name()));
                break;
            case 304: // call log
                list = new ArrayList<String>(1);
                list.add(sContactsInfo.getSelection(ContactsDB.Tables.calls.name()));
                break;
            case 302: // bookmarks
                list = new ArrayList<String>(1);
                list.add(sBookmarksInfo.getSelection(BookmarksDB.Tables.bookmarks.name()));
                break;
            case 303: // calendar
                list = new ArrayList<String>(3);
                list.add(sCalendarsInfo.getSelection(CalendarsDB.Tables.Events.name()));
                list.add(sCalendarsInfo.getSelection(CalendarsDB.Tables.Calendars.name()));
                list.add(sCalendarsInfo.getSelection(CalendarsDB.Tables.Reminders.name()));
                break;
            case 306: // messages
                list = new ArrayList<String>(4);
                list.add(sMessagesInfo.getSelection(MessagesDB.Tables.sms.name()));
                list.add(sMessagesInfo.getSelection(MessagesDB.Tables.pdu.name()));
                list.add(sMessagesInfo.getSelection(MessagesDB.Tables.canonical_addresses.name()));
                list.add(sMessagesInfo.getSelection(MessagesDB.Tables.part.name()));
                break;
            case 310: // voice recorder
                list = new ArrayList<String>(1);
                // When no voice memo paths or extensions are configured, the list stays empty, so
                // every caller treats voice recorder as having nothing and returns 0.
                if (PimConfig.getVoicememoPathList().size() > 0 && PimConfig.getVoicememoExtList().size() > 0) {
                    list.add(getVoiceRecSelection(context));
                }
                break;
            case 750: // images and videos
                list = new ArrayList<String>(2);
                list.add(sMediaDBInfo.getSelection(MediaDB.Tables.images.name()));
                list.add(sMediaDBInfo.getSelection(MediaDB.Tables.video.name()));
                break;
        }
        return list;
    }

    /**
     * Builds one clause per mounted storage root, ANDing a prefix match on configured paths with a
     * suffix match on configured extensions and ORing the roots together; for roots "/a" and "/b",
     * path "/Rec/" and extension ".m4a" the result is ((_data LIKE '/a/Rec/%') AND (_data LIKE
     * '%.m4a')) OR ((_data LIKE '/b/Rec/%') AND (_data LIKE '%.m4a')). With no mounted root it
     * returns an empty string.
     */
    private static String getVoiceRecSelection(Context context) {
        StringBuilder buffer = new StringBuilder();
        ArrayList<String> path = PimConfig.getVoicememoPathList();
        ArrayList<String> ext = PimConfig.getVoicememoExtList();
        ArrayList<String> temp = new ArrayList<String>();

        boolean first = true;
        for (String root : getStoragePath(context)) {
            if (!first) {
                buffer.append(" OR ");
            } else {
                first = false;
            }

            for (String p : path) {
                temp.add(root + p);
            }
            buffer.append("((").append(getFileQuery("_data", temp, true)).append(") AND (")
                            .append(getFileQuery("_data", ext, false)).append("))");
            // The prefix list is reused for each root, so it has to be cleared before the next
            // root's paths are added.
            temp.clear();
        }

        return buffer.toString();
    }

    // excrescent: true matches values as prefixes, false as suffixes
    private static String getFileQuery(final String key, final ArrayList<String> data,
                    final Boolean excrescent) {
        // Joins one LIKE term per value with OR; an empty data list yields an empty string, which
        // would leave "()" in the caller's clause.
        String temp = "";
        boolean first = true;
        for (String str : data) {
            if (first)
                first = false;
            else
                temp += " OR ";

            if (excrescent) {
                temp += key + " LIKE " + "'" + str + "%'";
            } else {
                temp += key + " LIKE " + "'%" + str + "'";
            }
        }
        return temp;
    }    
    
    /**
     * Returns at most two roots, internal storage first and then the SD card; if several mounted
     * volumes share a type, the last one in the list wins, and unmounted volumes are ignored.
     */
    private static ArrayList<String> getStoragePath(Context context) {
        String internal = null;
        String sdcard = null;
        ArrayList<String> path = new ArrayList<String>();

        StorageVolumeListVO volumeList = null;
        // A failed volume lookup is only logged, leaving volumeList null so an empty path list is
        // returned.
        try {
            volumeList = (sVolumeList != null) ? sVolumeList : StorageManager.getStorageVolumeList(context);
        } catch (MMException e) {
            e.printStackTrace();
        }
        if (volumeList == null) {
            return path;
        }
        
        for (StorageVolumeVO vo : volumeList.getVolumes()) {
            if (vo.isMounted() && vo.getType() == StorageType.INTERNAL_STORAGE) {
                internal = vo.getPath();
            } else if (vo.isMounted() && vo.getType() == StorageType.SD_CARD) {
                sdcard = vo.getPath();
            }
        }

        if (internal != null) {
            path.add(internal);
        }
        if (sdcard != null) {
            path.add(sdcard);
        }

        return path;
    }    

    /**
     * Asks the provider for one aggregated row whose single column is the sum of _size over all
     * matching recordings; a null cursor, no rows or an exception all give 0.
     */
    public static long getVoiceRecorderTotalSize(Context context) {
        List<Uri> uriList = getPimUri(310);
        List<String> selectionList = getPimSelection(context, 310);
        // The alias keeps the summed column named _size, so getColumnIndex("_size") finds it.
        String[] projection = new String[] { "sum(" + "_size" +") as " + "_size" };

        if (isEmpty(uriList) || isEmpty(selectionList)) {
            MMLog.e("isEmpty(uriList) || isEmpty(selectionList)");
            return 0;
        }

        long count = 0;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uriList.get(0), projection, selectionList.get(0), null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return count;
            }
            cursor.moveToFirst();
            count = cursor.getLong(cursor.getColumnIndex("_size"));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }    
    
    /**
     * Adds up the byte lengths of the files found in the certificate folder; no folder (null list)
     * gives 0.
     */
    public static long getCertificateSize(Context context) {
        ArrayList<File> list = getCertificateFiles(context);
        
        if (list == null) {
            return 0;
        }
        
        long size = 0;
        for (File file : list) {
            size += file.length();
        }
        
        return size;
    }  

    /**
     * Measures message attachments by actually reading each part's stream rather than trusting a
     * stored size; only part rows (the fourth URI and selection) that have a non-null _data path
     * are read.
     */
    public static long getMessageAttachmentSize(Context context) {
        List<Uri> uriList = getPimUri(306);
        List<String> selectionList = getPimSelection(context, 306);
        String[] projection = new String[] { "_id", "_data" };
        
        if (isEmpty(uriList) || isEmpty(selectionList)) {
            MMLog.e("isEmpty(uriList) || isEmpty(selectionList)");
            return 0;
        }

        long count = 0;
        Cursor cursor = null;
        InputStream is = null;

        try {
            // Index 3 is the part table in the messages lists built by getPimUri and
            // getPimSelection.
            cursor = context.getContentResolver().query(uriList.get(3), projection, selectionList.get(3), null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String id = cursor.getString(0);
                    String data = cursor.getString(1);
                    if (data != null) {
                        Uri uri = Uri.parse("content://mms/part/" + id);
                        is = context.getContentResolver().openInputStream(uri);

                        // Reads in 8192-byte chunks and adds up the bytes returned; a 20000-byte
                        // part is read as 8192 + 8192 + 3616 = 20000.
                        byte[] buf = new byte[8192];
                        int size;
                        long fileSize = 0L;
                        while ((size = is.read(buf, 0, 8192)) != -1) {
                            fileSize += size;
                        }

                        count += fileSize;
                        MMLog.e("data : " + data + ", size : " + fileSize);

                        // Closed per row because the variable is reassigned for the next part; the
                        // finally block only closes the stream held at that moment.
                        is.close();
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        MMLog.e("getMessageAttachmentSize : " + count);

        return count;
    }      
    
    /**
     * Looks for an NPKI folder under the internal path first and then the external path, and lists
     * the first one that exists; a null path becomes empty and is skipped, and null is returned
     * when neither folder exists.
     */
    public static ArrayList<File> getCertificateFiles(Context context) {
        String media = null;
        String internal = UIBridgeInterface.getInstance(context).getInternalPath();
        String external = UIBridgeInterface.getInstance(context).getExternalPath();
        String[] paths = new String[2];
        paths[0] = internal != null ? internal: "";
        paths[1] = external != null ? external: "";
        
        for (String path: paths) {
            if (!TextUtils.isEmpty(path)) {
                File folder = new File(path+"/NPKI");
                if (folder.exists()) {
                    media = folder.getAbsolutePath();
                    break;
                }
            }
        }

        return (media != null ? FileUtils.getFileList(media) : null);
    }    

    /**
     * With a null cursor, returns 0 unless a message URI is configured; in that case it clears the
     * configured URI and column and counts rows of the first messages URI instead. With a cursor
     * and no configured URI it returns the cursor's row count, otherwise it counts the rows that
     * pass the SubType/Status test.
     */
    private static int getNumberOfMessage(Context context, Cursor cursor) {
        if (cursor == null) {
            int count = 0;
            if (PimConfig.getMessageUri() == null) {
                return count;
            } else {
                // Clearing these means a later call with a cursor takes the plain getCount path.
                PimConfig.setMessageUri(null);
                PimConfig.setMessageColumn(null);
            }

            List<Uri> messageUriList = getPimUri(306);
            List<String> messageSelectionList = getPimSelection(context, 306);

            if (isEmpty(messageUriList) || isEmpty(messageSelectionList)) {
                MMLog.e("isEmpty(uriList) || isEmpty(selectionList)");
                return count;
            }

            cursor = null;
            try {
                cursor = context.getContentResolver().query(messageUriList.get(0), null, messageSelectionList.get(0), null,
                                null);
                if (cursor == null) {
                    return count;
                }
                count = cursor.getCount();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;

        } else {
            if (PimConfig.getMessageUri() == null) {
                return cursor.getCount();
            }

            int count = 0;
            if (cursor.getCount() > 0) {
                // moveToNext starts from the cursor's current position, so rows are only all
                // visited when the cursor is still before its first row.
                while (cursor.moveToNext()) {
                    int subtypeIdx = cursor.getColumnIndex(SS_MESSAGE_SUBTYPE);
                    String type = cursor.getString(subtypeIdx);
                    int statusIdx = cursor.getColumnIndex(SS_MESSAGE_STATUS);
                    String status = cursor.getString(statusIdx);
                    if (SS_MESSAGE_SMS.equals(type)) {
                        if (!SS_MESSAGE_DELETED.equals(status)) {
                            count++;
                        }
                    }
                }
            }
            return count;
        }
    }

}
