/*
 * Keeps a static registry from PIM type codes to the migration objects that back them up. setSpec
 * clears and refills it for a given context, callback and volume list, and getSpec looks up a
 * type. getSpec returns null before the first setSpec and for any type that is not registered.
 */
package com.lge.mobilemigration.model.pims;

import android.content.Context;
import android.util.SparseArray;

import com.lge.mobilemigration.model.pims.attach.CertificateAttachMigration;
import com.lge.mobilemigration.model.pims.attach.VoiceMemoAttachMigration;
import com.lge.mobilemigration.model.pims.db.BookmarksDBMigration;
import com.lge.mobilemigration.model.pims.db.CalendarsDBMigration;
import com.lge.mobilemigration.model.pims.db.ContactsDBMigration;
import com.lge.mobilemigration.model.pims.db.MessagesDBMigration;
import com.lge.mobilemigration.model.pims.utils.PimDBProgress;
import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.StorageVolumeListVO;

import java.util.ArrayList;
import java.util.List;

public class PimSpec {
	private static SparseArray<List<IPimMigration>> sPimSpec;
	private static StorageVolumeListVO sVolumeList;
	
	public static List<IPimMigration> getSpec(Integer type) {
		if (sPimSpec == null)
			return null;
		return sPimSpec.get(type);
	}

	public static void setSpec(Context context, CallBackEvent callback, StorageVolumeListVO volumeList) {
		if (sPimSpec == null) {
			sPimSpec = new SparseArray<List<IPimMigration>>();
		}
		sPimSpec.clear();
		
		// Stored before the lists are built because the attachment migrations receive it.
		sVolumeList = volumeList;
		
		// Keys are appended in ascending order, the case SparseArray.append handles without
		// falling back to a search and insert.
		sPimSpec.append(302, getBackupCategoryList(context, 302, callback));
		sPimSpec.append(303, getBackupCategoryList(context, 303, callback));
		sPimSpec.append(304, getBackupCategoryList(context, 304, callback));
		sPimSpec.append(305, getBackupCategoryList(context, 305, callback));
		sPimSpec.append(306, getBackupCategoryList(context, 306, callback));
		sPimSpec.append(310, getBackupCategoryList(context, 310, callback));
		sPimSpec.append(314, getBackupCategoryList(context, 314, callback));
		
	}

	/**
	 * Each registered type gets a one-element list, and 304 and 305 both use ContactsDBMigration
	 * with different item types. The PimDBProgress goes only to the database migrations; 310 and
	 * 314 get attachment migrations built with the callback and the stored volumes.
	 */
	private static ArrayList<IPimMigration> getBackupCategoryList(Context context, Integer type,
			CallBackEvent callback) {
		ArrayList<IPimMigration> list = new ArrayList<IPimMigration>();
		PimDBProgress progress = new PimDBProgress(context, type, callback);

		switch (type) {
		case 310:
		    list.add(new VoiceMemoAttachMigration(context, callback, sVolumeList));
			break;
		case 314:
		    list.add(new CertificateAttachMigration(context, callback, sVolumeList));
			break;
		case 304:
		    list.add(new ContactsDBMigration(context, progress, ContactsDBMigration.ItemType. ITEMTYPE_CALLLOG));
			break;
		case 305:
		    list.add(new ContactsDBMigration(context, progress, ContactsDBMigration.ItemType. ITEMTYPE_CONTACTS));
			break;
		case 303:
		    list.add(new CalendarsDBMigration(context, progress));
			break;
		case 306:
		    list.add(new MessagesDBMigration(context, progress));
			break;
		case 302:
		    list.add(new BookmarksDBMigration(context, progress));
			break;
		}

		return list;
	}
}
