/*
 * Copies either contacts or the call log from the device's content providers into a local
 * database, chosen by the item type given at construction. For contacts, account rows are inserted
 * first so their generated ids can be written into the copied rows; then raw contacts are copied
 * and, only if some exist, the groups and data rows. After that, group memberships that point at
 * synced-account groups are moved to same-titled phone groups, and the exported photos are packed
 * into a tar. The base-class copy loop calls setTableOddColumns for every row, which stamps
 * account ids and writes the photo files. Reported counts cover only the raw_contacts or calls
 * pass.
 */
package com.lge.mobilemigration.model.pims.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.lge.mobilemigration.extlibs.Tar;
import com.lge.mobilemigration.model.pims.utils.PimConfig;
import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactsDBMigration extends DBMigration {

	/**
	 * Selects what a backup run copies: contacts with their groups and data rows, or call log
	 * entries.
	 */
	public static enum ItemType {
		ITEMTYPE_CONTACTS,
		ITEMTYPE_CALLLOG
	}
	/**
	 * Written into mimetype_id for group-membership data rows; every other data row gets an empty
	 * string instead.
	 */
	private static final String LG_MIMMETYPE_ID_GROUP = "11";
	private Context mContext;
	/**
	 * Row ids returned by setDefaultAccount's inserts into the local accounts table; -1 if that
	 * insert failed.
	 */
	private int mAccountId;
	/**
	 * These stay 0 when SystemUtils returns no account name of the matching type, since no account
	 * row is inserted then.
	 */
	private int mGoogleAccountId;
	private int mSSAccountId;
	private int mDCMAccountId;
	private ContactsDBMigration.ItemType mItemType = null;
	/**
	 * Directory that saveAttachments writes photo files into and compressAttachments lists, so the
	 * archive step must follow the view_data copy.
	 */
	private String attachFilePath = "";
	private String mGoogleAccount = "";
	private String mSSAccount = "";
	private String mDCMAccount = "";

	public ContactsDBMigration(Context context, PimDBProgress progress, ContactsDBMigration.ItemType type) {
		super(context, progress);
		mPimDB = new ContactsDB();
		mContext = context;
		mItemType = type;
		// Only the helper is set here; the writable database is obtained in the base class's
		// open(), which must be called before backup.
		mDatabaseHelper = ContactsDB.getInstance(context);
	}

	///////////////////////////////////////////////////////////////////////////
	// Backup
	///////////////////////////////////////////////////////////////////////////

	@Override
	public ErrorCode backup() {
		// setDefaultAccount must run before the raw_contacts copy because setTableOddColumns
		// stamps the account ids it produces into each row.
		if (ItemType.ITEMTYPE_CONTACTS == mItemType) {
			setDefaultAccount();
			backup(ContactsDB.Tables.raw_contacts.name());
			// Every backup(table) call overwrites the temp counters, so they are captured now;
			// with 120 raw contacts and 400 data rows, the reported total is 120.
			mSuccessCount = mTempSuccessCount;
			mTotalCount = mTempTotalCount;

			// DB_NO_DATA is set only when the raw_contacts query is empty (see checkNoData), so
			// groups, data, remapping and photo archiving are all skipped then.
			if (ErrorCode.DB_NO_DATA != mResult) {
				MMLog.w("data exists in raw_contacts!!");

				backup(ContactsDB.Tables.view_groups.name());
				backup(ContactsDB.Tables.view_data.name());
				// The remapping edits the membership rows already copied into the local view_data
				// table, so it must come after that copy.
				updateGoogleGroupToPhoneGroup(); // Google groups -> phone groups
				updateSSGroupToPhoneGroup(); // Samsung account groups -> phone groups
				compressAttachments();
			}
		} else {
			backup(ContactsDB.Tables.calls.name());
			mSuccessCount = mTempSuccessCount;
			mTotalCount = mTempTotalCount;
		}
		// Progress is marked complete on both branches, even when errors were recorded.
		mProgress.setComplete();

		MMLog.d("success(" + mSuccessCount + "), total(" + mTotalCount + ")");
		return mResult;
	}

	@Override
	protected boolean checkNoData(Uri uri) {
		// Compares by reference with the provider constants, so an empty groups or data query
		// never sets DB_NO_DATA; only an empty raw_contacts or calls query does.
		return uri == ContactsContract.RawContacts.CONTENT_URI || uri == CallLog.Calls.CONTENT_URI;
	}

	@Override
	protected void setTableOddColumns(String table, Cursor cursor, ContentValues values) {
		// The table name must match a ContactsDB.Tables constant; otherwise valueOf throws, and
		// insertTo records UNKNOWN and skips the row.
		ContactsDB.Tables t = ContactsDB.Tables.valueOf(table);

		switch(t) {
	    case raw_contacts:
			values.put("account_id", mAccountId);
	        break;
	    case view_groups:
	    	// A group keeps its synced account only for the three known account types, relinked to
	    	// the local ids and names from setDefaultAccount; any other type is folded into the
	    	// default phone account.
	    	if("com.google".equals(cursor.getString(cursor
					.getColumnIndex("account_type")))){
				values.put("account_id", mGoogleAccountId);
				values.put("account_name", mGoogleAccount);
				values.put("account_type", "com.google");
			}else if("com.osp.app.signin".equals(cursor.getString(cursor
					.getColumnIndex("account_type")))){
				values.put("account_id", mSSAccountId);
				values.put("account_name", mSSAccount);
				values.put("account_type", "com.osp.app.signin");
			}else if("com.android.nttdocomo".equals(cursor.getString(cursor
					.getColumnIndex("account_type")))){   // docomo account
				values.put("account_id", mDCMAccountId);
				values.put("account_name", mDCMAccount);
				values.put("account_type", "com.android.nttdocomo");
			} else {
				values.put("account_id", mAccountId);
				values.put("account_name", "Phone");
				values.put("account_type", "com.lge.sync");
			}
	    	break;
	    case view_data:
			values.put("account_id", mAccountId);

			if (values.getAsString("mimetype").equals("vnd.android.cursor.item/group_membership")) {
				values.put("mimetype_id",
						LG_MIMMETYPE_ID_GROUP);
			} else {
				values.put("mimetype_id", "");
			}

			// Samsung lunar events whose data15 is "1" are dropped
			if (PimConfig.getContactsSupportLunar()
					&& Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				if (values.getAsString("mimetype").equals("vnd.android.cursor.item/contact_event")) {
					String duration = values.getAsString("data15");
					if (duration != null && duration.equals("1")) {
						values.putNull("mimetype");
					}
				}
			}

			// Reads the mimetype from the cursor, not from values, so the nulling above never
			// stops a photo export.
			if ("vnd.android.cursor.item/photo".equals(cursor.getString(cursor
					.getColumnIndex("mimetype")))) {
				saveAttachments(cursor, values);
			}
	    	break;
	    case calls:
			// Call rows with no photo_id get 0 instead of null.
			if (null == values.getAsString("photo_id")) {
				values.put("photo_id", 0);
			}
	        break;
	    default:
	    	break;
		}
	}

	/**
	 * The default phone account row is always inserted, plus one row for each of the three synced
	 * account types that SystemUtils finds. Ids are the long row ids cast to int, and mDatabase
	 * must already be open.
	 */
	private void setDefaultAccount() {
		ContentValues cv = new ContentValues();

		// default account insert
		cv.put("account_name", "Phone");
		cv.put("account_type", "com.lge.sync");
		// A failed insert returns -1, which is only logged; copied rows are still stamped with -1.
		mAccountId = (int) mDatabase.insert(ContactsDB.Tables.accounts.name(), null, cv);

		if (-1 == mAccountId) {
			MMLog.w("set account fail");
		}

		// google account insert
		mGoogleAccount = SystemUtils.getAccountName(mContext, "com.google");
		if (mGoogleAccount != null) {
			cv = new ContentValues();
			cv.put("account_name", mGoogleAccount);
			cv.put("account_type", "com.google");
			mGoogleAccountId = (int) mDatabase.insert(ContactsDB.Tables.accounts.name(), null, cv);

			if (-1 == mGoogleAccountId) {
				MMLog.w("set google account fail");
			}
		}

		// ss account insert
		mSSAccount = SystemUtils.getAccountName(mContext, "com.osp.app.signin");
		if (mSSAccount != null) {
			cv = new ContentValues();
			cv.put("account_name", mSSAccount);
			cv.put("account_type", "com.osp.app.signin");
			mSSAccountId = (int) mDatabase.insert(ContactsDB.Tables.accounts.name(), null, cv);

			if (-1 == mSSAccountId) {
				MMLog.w("set ss account fail");
			}
		}

		//docomo account insert for docomo data
		mDCMAccount = SystemUtils.getAccountName(mContext, "com.android.nttdocomo");
		if (mDCMAccount != null) {
			cv = new ContentValues();
			cv.put("account_name", mDCMAccount);
			cv.put("account_type", "com.android.nttdocomo");
			mDCMAccountId = (int) mDatabase.insert(ContactsDB.Tables.accounts.name(), null, cv);

			if (-1 == mDCMAccountId) {
				MMLog.w("set dcm account fail");
			}
		}
	}

	/**
	 * Reads the local copy, not the provider, and maps group id to title for non-deleted groups of
	 * one account type. The type is concatenated into the SQL, and callers pass only fixed
	 * literals. Returns an empty map when nothing matches or when any exception occurs.
	 */
	private HashMap<Integer, String> getContactGroupMap(String account_type) {
		HashMap<Integer, String> groupMap = new HashMap<Integer, String>();
		Cursor cursor = null;
		StringBuffer sb;
		try {
			sb = new StringBuffer()
					.append("SELECT ")
					.append(ContactsContract.Groups._ID)
					.append(", ")
					.append(ContactsContract.Groups.TITLE)
					.append(" FROM ")
					.append("view_groups")
					.append(" WHERE account_type = '")
					.append(account_type)
					.append("'")
					.append(" AND ")
					.append(ContactsContract.Groups.DELETED)
					.append(" = 0")
					.append(";");

			cursor = mDatabase.rawQuery(sb.toString(), null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					groupMap.put(cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID)), cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return groupMap;
	}

	/**
	 * Moves copied memberships that point at a "com.google" group to the phone ("com.lge.sync")
	 * group with the same title; memberships whose title has no phone match stay unchanged.
	 */
	private void updateGoogleGroupToPhoneGroup() {
		Cursor cursor = null;
		StringBuffer sb;
		//HashMap<Google Group Id, Google Group Title> Map
		HashMap<Integer, String> googleGroupMap = getContactGroupMap("com.google");
		HashMap<Integer, String> phoneGroupMap = getContactGroupMap("com.lge.sync");
		//HashMap<Google Group Id, Phone Group Id> Map
		HashMap<Integer, Integer> transformGroupMap = new HashMap<Integer, Integer>();

		if (googleGroupMap.isEmpty())
			return;

		// With google group 7 "Family" and phone group 3 "Family", the map gets 7→3. If two phone
		// groups share a title, the one visited later wins, and HashMap iteration order is
		// unspecified.
		for (Integer gId : googleGroupMap.keySet()) {
			for (Integer pId : phoneGroupMap.keySet()) {
				if (googleGroupMap.get(gId) != null && phoneGroupMap.get(pId) != null) {
					if (googleGroupMap.get(gId).equals(phoneGroupMap.get(pId)))
						transformGroupMap.put(gId, pId);
				}
			}
		}

		try {
			sb = new StringBuffer()
					.append("SELECT _id, data1 FROM view_data")
					.append(" WHERE mimetype = 'vnd.android.cursor.item/group_membership'")
					.append(" AND data1 IN (SELECT _id FROM view_groups")
					.append(" WHERE account_type = 'com.google' AND deleted = 0)")
					.append(";");

			cursor = mDatabase.rawQuery(sb.toString(), null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					// data1 holds the group id as text; a non-numeric value throws, and the outer
					// catch then ends the whole loop, leaving the remaining rows unmapped.
					int groupId = Integer.valueOf(cursor.getString(cursor.getColumnIndex("data1")));
					if (!transformGroupMap.containsKey(groupId))
						continue;
					int mappedId = transformGroupMap.get(groupId);

					// Only positive ids are written, so a mapping to 0 or below leaves the row
					// unchanged.
					if (mappedId > 0) {
						ContentValues values = new ContentValues();
						values.put("data1", mappedId);
						mDatabase.update(ContactsDB.Tables.view_data.name(), values, "_id = ?", new String[] { String.valueOf(rowId) });
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Same remapping as updateGoogleGroupToPhoneGroup, applied to "com.osp.app.signin" groups.
	 */
	private void updateSSGroupToPhoneGroup() {
		Cursor cursor = null;
		StringBuffer sb;
		//HashMap<SS Group Id, SS Group Title> Map
		HashMap<Integer, String> ssGroupMap = getContactGroupMap("com.osp.app.signin");
		HashMap<Integer, String> phoneGroupMap = getContactGroupMap("com.lge.sync");
		//HashMap<SS Group Id, Phone Group Id> Map
		HashMap<Integer, Integer> transformGroupMap = new HashMap<Integer, Integer>();

		if (ssGroupMap.isEmpty())
			return;

		for (Integer gId : ssGroupMap.keySet()) {
			for (Integer pId : phoneGroupMap.keySet()) {
				if (ssGroupMap.get(gId) != null && phoneGroupMap.get(pId) != null) {
					if (ssGroupMap.get(gId).equals(phoneGroupMap.get(pId)))
						transformGroupMap.put(gId, pId);
				}
			}
		}

		try {
			sb = new StringBuffer()
					.append("SELECT _id, data1 FROM view_data")
					.append(" WHERE mimetype = 'vnd.android.cursor.item/group_membership'")
					.append(" AND data1 IN (SELECT _id FROM view_groups")
					.append(" WHERE account_type = 'com.osp.app.signin' AND deleted = 0)")
					.append(";");

			cursor = mDatabase.rawQuery(sb.toString(), null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					int groupId = Integer.valueOf(cursor.getString(cursor.getColumnIndex("data1")));

					if (!transformGroupMap.containsKey(groupId))
						continue;

					int mappedId = transformGroupMap.get(groupId);

					if (mappedId > 0) {
						ContentValues values = new ContentValues();
						values.put("data1", mappedId);
						mDatabase.update(ContactsDB.Tables.view_data.name(), values, "_id = ?", new String[] { String.valueOf(rowId) });
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Saves the contact's photo from the provider as contact_attach/<data14> in JPEG at quality
	 * 100. If contact_id or data14 is null, only the directory is created.
	 */
	private void saveAttachments(Cursor cursor, ContentValues contentValues){
		String contact_id = cursor.getString(cursor.getColumnIndex("contact_id"));
		String data14 = cursor.getString(cursor.getColumnIndex("data14"));

		// save attachments
		attachFilePath = FileUtils.getTempWorkSpace(mContext) + "contact_attach/";
		File dir = new File(attachFilePath);
		if(!dir.exists()){
			dir.mkdirs();
		}

		if(contact_id != null && data14 != null){
			File file = new File(attachFilePath + data14);
			Bitmap photo = null;
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact_id));
			// true asks the provider for the high-resolution photo when one is available.
			InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
					uri, true);
			photo = BitmapFactory.decodeStream(photoDataStream);
			OutputStream outStream = null;
			try {
				file.createNewFile();
				outStream = new FileOutputStream(file);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed write deletes the partial file so it does not end up in the archive.
				file.delete();
			} finally {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Packs every file under attachFilePath into contacts_attach.tar in the database workspace.
	 * The source files are deleted in every case, and a Tar failure is recorded through
	 * setResultCode.
	 */
	private void compressAttachments(){
		Tar tar = new Tar();
		ArrayList<File> fileList = FileUtils.getFileList(attachFilePath);
		String srcDirPath = "/data/data/com.android.providers.contacts/files/photos/";
		String backupFileName = FileUtils.getDataBaseWorkSpace(mContext) + "contacts_attach.tar";

		try {

			tar.setDirPrefix(srcDirPath);
			tar.runTar(backupFileName, fileList);

			MMLog.d("1 Attachments are compressed as a TAR!");

		} catch (MMException e) {
			e.printStackTrace();
			setResultCode(e.getErrorCode());
		} finally {
			for (File backupFile : fileList) {
				backupFile.delete();
			}
			MMLog.d("2 Attachments are deleted!");
		}
	}
}
