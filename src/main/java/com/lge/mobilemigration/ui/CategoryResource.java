/*
 * Builds the lists of backup categories shown to the user. Groups and items are read from an asset
 * XML, and each key is resolved against a job-index resource XML; then sizes, record counts and
 * check/enable states are filled in for media, personal and storage entries, and installed apps
 * are appended as items of their own. getBackupCategoryList drives this path, and its first step
 * (via getBackupCategoryListFromXml and getItemList) also sets the static job indexes later used
 * for app items. Installed apps come from getInstalledAppList, which caches results in static
 * fields and shares a package filter list between its two branches. The four category list
 * builders are synchronized on the class, while the app-list methods are not.
 */
package com.lge.mobilemigration.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.model.media.utils.MediaStoreScan;
import com.lge.mobilemigration.model.pims.utils.PimInfo;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.vo.CategoryVO;
import com.lge.mobilemigration.ui.vo.ProgressViewItemVO;
import com.lge.mobilemigration.utils.BNRJavaUtil;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;
import com.lge.mobilemigration.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CategoryResource {
	
	private static final String LOG_TAG = "[ResourceUtil]";
	
	/**
	 * Holds the last list returned by getBackupCategoryList.
	 */
	private static List<CategoryVO> sBaseList = null;
	/**
	 * Cached result of the PRELOAD_APP branch; while it is non-null, that branch returns it
	 * without rescanning.
	 */
	public static List<ApplicationInfo> sPreLoadAppList = null;
	/**
	 * Last result of the DOWNLOAD_APP branch; it is overwritten on every such call and never read
	 * back as a cache.
	 */
	public static List<ApplicationInfo> sDownLoadedAppList = null;
	/**
	 * Package names kept out of the downloaded app list; each DOWNLOAD_APP call replaces it with a
	 * new list before refilling it.
	 */
	public static ArrayList<String> sPreLoadAppFilter = null;
	/**
	 * Entries with unit ids 705 to 708 found by the last updateStorageItem call that had a volume
	 * list.
	 */
	private static List<CategoryVO> sSDItems;
	/**
	 * Job index read from the item keyed lg_applications; stays -1 until getItemList has parsed
	 * it.
	 */
	private static int slgAppJobIndex = -1;
	/**
	 * Job index read from the item keyed applications, used as the group id of downloaded app
	 * entries; -1 until parsed.
	 */
	private static int sappJobIndex = -1;
	
	/**
	 * Tag and attribute names of the asset category XML.
	 */
	private static final String TAG_GROUP = "group";
	private static final String TAG_ITEM = "item";
	private static final String PROPERTY_INDEX = "index";
	private static final String PROPERTY_KEY = "key";
	
	/**
	 * Child tag names inside each item of the job-index resource XML.
	 */
	private static final String	TAG_KEY = "key";
	private static final String	TAG_NAME = "name";
	private static final String	TAG_DESCRIPTION = "description";
	private static final String TAG_JOB_INDEX = "job_index";
	private static final String	TAG_GROUP_IMG = "group_img";
	
	/**
	 * Set when the category list holds any group 500 entry, and gates appending downloaded apps;
	 * nothing in this class sets it back to false.
	 */
	public static boolean sAppBackupFlag = false;

	/** LG app packages excluded from the app lists **/
	private static final List<String> FILTER_LG_APP_LIST = Arrays.asList(
		"com.lge.clock",  //Clock
		"com.lge.task",  //Task
		"com.lge.qmemoplus",  //QuickMemo+
		"com.lge.Notebook",  //QuickMemo
		"com.lge.app.richnote", //Notes
		"com.android.smspush",
		"com.lge.appbox.client",  //Lgeappbox
		"com.lge.voicerecorder",  //Voice Recorder
		"com.lge.music",  //Music
		"com.lge.camera", //Camera
		"com.lge.helpcenter",  //HelpCenter
		"com.lge.videoplayer",  //Movies & TV
		"com.lge.message",  //Messages
		"com.lge.usmessage",
		"com.lge.deskhome",
		"com.lge.easyui",
		"com.lge.tservice",
		"com.lge.wallpaper.tomsdinner",
		"com.lge.ckerrorreporterui",
		"com.lgerp.news",
		"com.lgerp.essential",
		"com.lgerp.HelpDesk",
		"com.android.calendar",
		"com.android.contacts",
		"com.android.mms",
		"com.google.android.apps.messaging",
		"com.lge.launcher2",
		"com.lge.launcher3",
		"com.lge.memo",
		"com.lge.lockscreensettings",
		"com.google.android.play.games",
		"com.rovio.baba",
		"com.lge.qremote",
		"com.diotek.diodict2.lg",
		"com.diotek.diodict3.phone.lg.lgedict");
	
	/**
	 * Packages that the DOWNLOAD_APP branch skips, in addition to FILTER_LG_APP_LIST and the name
	 * and installer rules there.
	 */
	private static final List<String> FILTER_MARKET_APP_LIST = Arrays.asList(
		"com.samsung.android.voc",
		"com.sec.android.app.music", //Music
		"com.samsung.android.galaxycontinuity", //Samsung Flow
		"com.samsung.android.videolist",
		"com.samsung.accessory",
		"com.samsung.android.spay",
		"com.samsung.sree",
		"com.sec.android.app.voicenote",
		"com.samsung.android.email.provider",
		"com.sec.android.inputmethod.beta",
		"com.sec.android.app.translator",
		"com.bu.man",
		"com.lguplus.rms",
		"com.netspark.lgeplugin",
		"com.netspark.android.netsvpn",
		"con.netspark.mobile",
		"com.rimon.vpn",
		"com.canopy.vpn",
		"com.askan.vpn",
		"com.tom.vpn",
		"com.etrog.vpn",
		"com.nativ.vpn",
		"com.safetec.vpn",
		"com.netspark.plugins.images",
		"com.netspark.plugins.apktools",
		"com.huawei.android.hwouc",
		"com.lgu.app.appbundle",
		"com.xtt.iasurv2",
		"com.samsung.android.ruler",
		"com.sec.android.app.popupcalculator",
		"com.jamworks.bxactions",
		"com.jamworks.bxlauncher",
		"net.godideas.setupbixby"
		);
	
	/**
	 * Packages kept as candidates in the DOWNLOAD_APP branch even when one of its skip rules
	 * matches them.
	 */
	private static final List<String> EXCEPTION_APP_LIST = Arrays.asList(
		"com.samsungpop.android.mpop"
		);
	
	/**
	 * Item keys whose job_index values are also copied into the static job index fields.
	 */
	private static final String LG_APPLICATION = "lg_applications";
	private static final String APPLICATION = "applications";
	
	private static final int INITVALUE = -1;

	/**
	 * Returns an empty list if the asset can't be opened, and whatever was collected before the
	 * failure if parsing fails. A group tag creates a header whose group id is the job_index of
	 * its key; each following key tag creates an item under that same group id, until the next
	 * group tag.
	 */
	private static List<CategoryVO> getBackupCategoryListFromXml(Context context, String fileName) {
		HashMap<String, HashMap<String, String>> itemInfo = getItemList(context);
		
		List<CategoryVO> categoryList = new ArrayList<CategoryVO>();
		InputStream stream = null;
		
		try {
			stream = context.getAssets().open(fileName);
		} catch (IOException e) {
			Log.e(LOG_TAG, "There is no file["+fileName+"]");
			return categoryList;
		}

		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(stream, "utf-8");

			CategoryVO vo = null;
			String key = null;
			int eventType = parser.getEventType();
			int groupId = 0;

			while(eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_TAG){
					if (parser.getName().equals(TAG_GROUP)) {
						// The key attribute must be present, because toString is called on it
						// directly.
						key = parser.getAttributeValue(null, PROPERTY_KEY).toString();
						HashMap<String, String> infoMap = itemInfo.get(key);
								
						// groupId carries over to later key tags, so an item always belongs to the
						// most recent group above it.
						groupId = Integer.parseInt(infoMap.get(TAG_JOB_INDEX));
						vo = new CategoryVO(groupId, infoMap.get(TAG_NAME), infoMap.get(TAG_DESCRIPTION), 
								Integer.parseInt(parser.getAttributeValue(null, PROPERTY_INDEX)));
						vo.setGroup(true);

						categoryList.add(vo);
					}
					else if(parser.getName().equals(TAG_KEY)){
						String idx = parser.getAttributeValue(null, PROPERTY_INDEX);
						// nextText reads the element text and leaves the parser on its end tag, so
						// the next call to next moves past this element.
						key = parser.nextText();
						HashMap<String, String> infoMap = itemInfo.get(key);
						vo = new CategoryVO(groupId, Integer.parseInt(infoMap.get(TAG_JOB_INDEX)), infoMap.get(TAG_NAME), 
								null, Integer.parseInt(idx));
						categoryList.add(vo);
					}
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return categoryList;
	}
	
	/**
	 * Category 정보를 저장한 리소스 파일을 읽어 HashMap 형식으로 반환
	 * 
	 * @param context
	 * @return HashMap<String, HashMap<String, String>>
	 * 					Map<"key", Map<"job_index" | "name" | "group_img" | "description", Value>> / Key : 카테고리 이름
	 */
	private static HashMap<String, HashMap<String, String>> getItemList(Context context) {
		// Chooses the tablet or phone variant of the job-index resource, then maps each item key
		// to its child values. A child tag is stored under the most recently opened item, so
		// children must follow their item tag. Parse errors are logged, and the partial map is
		// returned.
		HashMap<String, HashMap<String, String>> itemMap = new HashMap<String, HashMap<String,String>>();
		
		XmlResourceParser parser = null;
		if (SystemUtils.isTablet())
			parser = context.getResources().getXml(R.xml.job_index_tablet);
		else
			parser = context.getResources().getXml(R.xml.job_index);
			
		try {
			// Moves off the start-of-document event before the loop reads its first event type.
			parser.next();
			int eventType = parser.getEventType();
			String key = "";
			
			while(eventType != XmlResourceParser.END_DOCUMENT){
				if(eventType == XmlResourceParser.START_TAG){
					if(parser.getName().equals(TAG_ITEM)) { // 아이템 정보를 저장하고 있는 리소스
						//<item key="***">
						key = parser.getAttributeValue(null, PROPERTY_KEY).toString();
						itemMap.put(key, new HashMap<String, String>());
					}

					else if(parser.getName().equals(TAG_JOB_INDEX)){
						String value = parser.nextText();
						itemMap.get(key).put(TAG_JOB_INDEX, value);
						
						// Besides the map entry, these two keys also set the static job indexes,
						// which is why getItemList must run before app entries are built.
						if(key.equals(LG_APPLICATION)) {
							slgAppJobIndex = Integer.parseInt(value);
						}
						if(key.equals(APPLICATION)) {
							sappJobIndex = Integer.parseInt(value);
						}
					}
					else if(parser.getName().equals(TAG_NAME)){
						itemMap.get(key).put(TAG_NAME, parser.nextText());
					}else if(parser.getName().equals(TAG_GROUP_IMG)){
						itemMap.get(key).put(TAG_GROUP_IMG, parser.nextText());
					}else if(parser.getName().equals(TAG_DESCRIPTION)){
						itemMap.get(key).put(TAG_DESCRIPTION, parser.nextText());
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			parser.close();
		}
		
		return itemMap;
	}
	
	/**
	 * The size is reset to 0 before the scan, so a failing scan leaves the item unchecked and
	 * disabled; for example, a category with no files scans to 0, and the item is turned off.
	 */
	private static void setMediaItems(Context context, CategoryVO vo) {
		vo.setChecked(true);
		int unitId = vo.getUnitId();
		vo.setMediaSize(0l);
		try {
			long mediaSize = MediaStoreScan.getCategoryTotalSize(context, unitId,
					UIBridgeInterface.getInstance(context).getStorageVolumeList());
			vo.setMediaSize(mediaSize);
		} catch (MMException e) {
			e.printStackTrace();
		}
		
		final boolean isAvailable = vo.getMediaSize() != 0l;
		
		vo.setChecked(isAvailable);
		vo.setEnable(isAvailable);
	}
	

	/**
	 * <li>데이터를 리소스로부터 모두 읽어온다</li>
	 * <li>가져올 데이터를 체크한다</li>
	 * <li>데이터 사용 가능 유무를 세팅한다</li>
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized List<CategoryVO> getBackupCategoryList(Context context, String address) {
		// Reads all entries, sizes the non-header group 700 items, removes the entries that don't
		// apply to this device, updates the storage entries, fills personal counts when no address
		// is given, then appends downloaded apps when group 500 is present.
		List<CategoryVO> baseList = getBackupCategoryListFromXml(context, "default_category.xml");

		List<CategoryVO> wifiList = new ArrayList<CategoryVO>();

		Iterator<CategoryVO> iterator = baseList.iterator();
		
		while(iterator.hasNext()) {
			CategoryVO vo = iterator.next();
			
			// Headers and entries outside group 700 take the first branch, where group 500 raises
			// sAppBackupFlag and unit 314 is dropped unless SystemUtils.isCountryKorea returns
			// true.
			if(vo.getGroupId() != 700 || vo.isGroup()) {
				if(vo.getGroupId() == 500) {
					sAppBackupFlag = true;
				} else if(vo.getUnitId() == 314 &&
						!SystemUtils.isCountryKorea(context) ) {
					wifiList.add(vo);
				}
			} else {
				setMediaItems(context, vo);
				// On API level 10 or lower, units 704 and 708 are dropped after they are sized.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					if(vo.getUnitId() == 704 ||
							vo.getUnitId() == 708) {
						wifiList.add(vo);
					}
				}
			}
		}
		
		// Removal happens after the loop, because removing from baseList while its iterator is
		// active would throw ConcurrentModificationException.
		for(CategoryVO vo : wifiList) {
			baseList.remove(vo);
		}

		// May drop units 705 to 708 when no mounted SD card volume is reported.
		updateStorageItem(context, baseList);
		
		// Personal data counts are filled only when address is null; otherwise those items keep
		// their XML defaults.
		if(address == null) {
			setPersonalItem(context, baseList);
		}
	
		if(sAppBackupFlag) {
			List<ApplicationInfo> appInfoList = getInstalledAppList(context, KindOfApp.DOWNLOAD_APP);
			for(ApplicationInfo info : appInfoList) {
				// Each app becomes an item whose group id is the job index read for the
				// applications key.
				CategoryVO vo = new CategoryVO(sappJobIndex, info);
				// The size is the base APK length plus split APKs plus the OBB directory; for
				// example, a 10 MB base, two 2 MB splits and a 50 MB OBB folder give 64 MB.
				File file = new File(info.publicSourceDir);
				long size = file.length();

				String[] apkPathArray = null;
				// Below Android P, split paths come from SystemUtils; from P on, they come from
				// splitSourceDirs, which may be null when there are no splits.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					apkPathArray = SystemUtils.getSplitCodePaths(context, info.packageName);
				} else {
					apkPathArray = info.splitSourceDirs;
				}
				
				if (apkPathArray != null) {
					for (String apkPath : apkPathArray) {
						if (apkPath != null) {
							File f = new File(apkPath);
							if (f.exists()) {
								String name = f.getName();
								// Only names ending in .apk (any letter case) are counted, and
								// missing files are skipped.
								if (name.toLowerCase().endsWith(".apk")) {
									size += f.length();
								}
							}
						}
					}
				}
				
				// The OBB folder adds to the size only when it exists as a directory.
				File externalObb = new File("storage/emulated/0/Android/obb/" + info.packageName);
				long obbSize = 0; 
				if(externalObb != null && externalObb.isDirectory()) {
					obbSize = BNRJavaUtil.getAllSize(externalObb.getPath());
					size += obbSize;
				}
				
				vo.setMediaSize(size);
				
				baseList.add(vo);
			}
		}
		sBaseList = baseList;
		return baseList;
	}
	
	/**
	 * <li>개인 데이터만을 가져온다</li>
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized List<CategoryVO> getPersonalItemBackupList(Context context) {
		// Returns every group 300 entry, including the group header, because the filter doesn't
		// check isGroup; setPersonalItem first fills their counts and sizes.
		List<CategoryVO> baseList = getBackupCategoryListFromXml(context, "default_category.xml");

		ArrayList<CategoryVO> pimList = new ArrayList<CategoryVO>();

		setPersonalItem(context, baseList);

		for(CategoryVO vo : baseList) {
			if(vo.getGroupId() == 300) {
				pimList.add(vo);
			}
		}

		return pimList;
	}
	
	/**
	 * <li>리소스의 모든 데이터를 리스트에 담는다</li>
	 * <li>이때 미디어 데이터를 제외한 모든 데이터는 체크상태와 사용가능이 true 이다</li>
	 * 
	 * @param context
	 * @return List<CategoryVO>
	 */
	public static synchronized List<CategoryVO> getDefaultItemBackupList(Context context) {
		// Drops every group 700 entry, headers included, and marks the rest checked and enabled
		// without computing any sizes.
		List<CategoryVO> baseList = getBackupCategoryListFromXml(context, "default_category.xml");
		List<CategoryVO> itemList = new ArrayList<CategoryVO>();

		Iterator<CategoryVO> iterator = baseList.iterator();
		while(iterator.hasNext()) {
			CategoryVO vo = iterator.next();
			if(vo.getGroupId() != 700) {
				vo.setChecked(true);
				vo.setEnable(true);
				itemList.add(vo);
			}
		}

		return itemList;
	}
	
	/**
	 * <li>복원시 화면에 출력할 리스트를 반환한다</li>
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized List<ProgressViewItemVO> getCategoryListToProgressList(Context context) {
		// Builds one progress row per XML entry, in file order, with empty text and zero counters.
		List<CategoryVO> backupItemList = getBackupCategoryListFromXml(context, "default_category.xml");
		List<ProgressViewItemVO> progressList = new ArrayList<ProgressViewItemVO>();

		for(CategoryVO vo : backupItemList) {
			ProgressViewItemVO progressVO = new ProgressViewItemVO(vo.isGroup(),vo.getGroupId(),vo.getUnitId(),vo.getUnitName(),"",0,0,0);
			vo.isGroup();
			progressList.add(progressVO);
		}

		return progressList;
	}

	/**
	 * <li>개인데이터의 남은 데이터 정보를 반환한다</li>
	 * 
	 * @param context
	 * @param baseList
	 * @return
	 */
	private static void setPersonalItem(Context context, final List<CategoryVO> baseList) {
		// Only non-header group 300 items are updated. Unit 310 uses the voice recorder total, and
		// unit 314 uses the certificate size with its file count as the record count. Other units
		// estimate 200 bytes per record with a 1024-byte floor, so 3 records give 1024 and 10
		// records give 2000. Unit 306 adds the attachment size on top.
		Iterator<CategoryVO> iterator = baseList.iterator();

		int recordSize ;
		long size ;
		int certifySize ;

		while(iterator.hasNext()) {
			CategoryVO vo = iterator.next();
			if(vo.getGroupId() == 300
					&& !vo.isGroup()) {

				recordSize = PimInfo.getNumberOfPimBackupData(context, vo.getUnitId());

				if(vo.getUnitId() == 310){
					size = PimInfo.getVoiceRecorderTotalSize(context);
				}else if(vo.getUnitId() == 314){
					size = PimInfo.getCertificateSize(context);
					ArrayList<File> list = PimInfo.getCertificateFiles(context);
					// A null file list counts as zero certificates, which disables the item below.
					certifySize = list != null ? list.size() : 0 ;
					recordSize = certifySize;
				}else{
					size = recordSize * 200;
					if(size < 1024l){
						size = 1024l;
					}
				}

				if(vo.getUnitId() == 306){
					size = size + PimInfo.getMessageAttachmentSize(context);
				}

				vo.setMediaSize(size);
				vo.setRecordSize(recordSize);

				if(recordSize > 0) {
					vo.setChecked(true);
					vo.setEnable(true);
				} else {
					vo.setChecked(false);
					vo.setEnable(false);
					// The description is a string reference of the form that getValue can resolve.
					vo.setUnitDescription("@string/no_data_for_backup");
				}
			}
		}
	}

	/**
	 * <li>SD카드 정보를 갖는 그룹 정보를 갱신한다</li>
	 * 
	 * @param context
	 * @param baseItem
	 * @return
	 * 
	 */
	private static void updateStorageItem(Context context, List<CategoryVO> baseItem) {
		// Without a volume list, baseItem and sSDItems are left as they are. With no SD card
		// volume, or an unmounted one, units 705 to 708 are removed. When the card is mounted,
		// sSDItems is added back only if baseItem holds none of those units.
		boolean hasSDItems = false;
		StorageVolumeListVO storageVoList = UIBridgeInterface.getInstance(context).getStorageVolumeList();

		MMLog.e("updateStorageItem()");
		if(storageVoList == null) {
			return;
		}
		sSDItems = new ArrayList<CategoryVO>();

		for(CategoryVO item : baseItem) {
			if(item.getUnitId() == 705
					|| item.getUnitId() == 706
					|| item.getUnitId() == 707
					|| item.getUnitId() == 708) {
				sSDItems.add(item);
			}
		}
		
		StorageVolumeVO vo = storageVoList.getVolumeByType(StorageType.SD_CARD);

		if(vo == null) {
			baseItem.removeAll(sSDItems);
			return;
		}
		
		if (vo.isMounted()) {
		 
			for(CategoryVO item : baseItem) {
				if (item.getUnitId() == 705
						|| item.getUnitId() == 706
						|| item.getUnitId() == 707
						|| item.getUnitId() == 708) {
					hasSDItems = true;
					break;
				}
			}
			
			MMLog.e("hasSDItems : " + hasSDItems);

			if ( hasSDItems == false )
				baseItem.addAll(sSDItems);
		} else { // SD 카드가 마운트되지 않았으면
			baseItem.removeAll(sSDItems);
		}

	}
	
	/**
	 * Removes the non-header items of groups 400 and 500, then appends preloaded apps under
	 * slgAppJobIndex and downloaded apps under sappJobIndex. Downloaded app sizes are computed the
	 * same way as in getBackupCategoryList.
	 */
	private static void resetAppList(Context context, List<CategoryVO> baseItem) {
		List<CategoryVO> tempList = new ArrayList<CategoryVO>();
		for(CategoryVO item : baseItem) {
			if(!item.isGroup()) {
				if(item.getGroupId() == 400
						|| item.getGroupId() == 500) {
					tempList.add(item);
				}
			}
		}

		baseItem.removeAll(tempList);

		List<ApplicationInfo> preAppList = getInstalledAppList(context, KindOfApp.PRELOAD_APP);
		List<ApplicationInfo> downAppList = getInstalledAppList(context, KindOfApp.DOWNLOAD_APP);

		for(ApplicationInfo info : preAppList) {
			CategoryVO vo = new CategoryVO(slgAppJobIndex, info);
			baseItem.add(vo);
		}

		for(ApplicationInfo info : downAppList) {
			CategoryVO vo = new CategoryVO(sappJobIndex, info);
			File file = new File(info.publicSourceDir);
			long size = file.length();
			
			String[] apkPathArray = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				apkPathArray = SystemUtils.getSplitCodePaths(context, info.packageName);
			} else {
				apkPathArray = info.splitSourceDirs;
			}
			
			if (apkPathArray != null) {
				for (String apkPath : apkPathArray) {
					if (apkPath != null) {
						File f = new File(apkPath);
						if (f.exists()) {
							String name = f.getName();
							if (name.toLowerCase().endsWith(".apk")) {
								size += f.length();
							}
						}
					}
				}	
			}
			
			File externalObb = new File("storage/emulated/0/Android/obb/" + info.packageName);
			long obbSize = 0; 
			if(externalObb != null && externalObb.isDirectory()) {
				if(externalObb != null && externalObb.isDirectory()) {
					obbSize = BNRJavaUtil.getAllSize(externalObb.getPath());
					size += obbSize;
				}
			}
			
			vo.setMediaSize(size);
			
			baseItem.add(vo);
		}  
	}
	
	/**
	 * PRELOAD_APP returns the cache when set; otherwise it collects system apps that have a
	 * launcher activity, skips this app and repeated packages, then keeps what filterAppData
	 * allows. DOWNLOAD_APP always rescans installed packages and keeps the non-system ones that
	 * pass the skip rules and are not in sPreLoadAppFilter.
	 */
	public static List<ApplicationInfo> getInstalledAppList(Context context, KindOfApp kind) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
		switch (kind) {
		case PRELOAD_APP:
			//미리 로드가 되었다면 로드된 데이터를 반환한다
			if(sPreLoadAppList != null) {
				return sPreLoadAppList;
			}

			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			// An app with several launcher activities appears several times here, which is why
			// hasSameApp is checked before adding.
			List<ResolveInfo> preLoadAppList = pm.queryIntentActivities(intent, 0);

			for(ResolveInfo preLoadApp: preLoadAppList) {
				if(!preLoadApp.activityInfo.packageName.equals(context.getPackageName())) {
					if((preLoadApp.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						if(!hasSameApp(list, preLoadApp)) {
							list.add(preLoadApp.activityInfo.applicationInfo);
							// Each kept package is also added to sPreLoadAppFilter. The list is
							// created here if no DOWNLOAD_APP call has created it yet.
							if(sPreLoadAppFilter == null) {
								sPreLoadAppFilter = new ArrayList<String>();
							}
							// Names are added before filterAppData runs, so the filter also holds
							// packages that filterAppData then drops from the list.
							sPreLoadAppFilter.add(preLoadApp.activityInfo.applicationInfo.packageName);
						}
					}
				}
			}
			filterAppData(context, list);

			sPreLoadAppList = list;

			break;

		case DOWNLOAD_APP:
			// Must come before getExtraInstalledPreAppList, which adds to this list; it also
			// discards names added by earlier PRELOAD_APP calls.
			sPreLoadAppFilter = new ArrayList<String>();
			List<PackageInfo> installedApplist = pm.getInstalledPackages(0);
			// The returned list is not used here; only the names it adds to sPreLoadAppFilter
			// matter.
			getExtraInstalledPreAppList(context);
			for (PackageInfo installedApp: installedApplist) {
				// The installer name can be null, so each comparison below checks for null first.
				String installerPackage = pm.getInstallerPackageName(installedApp.packageName);

				if(installedApp.packageName.equals(context.getPackageName())
						|| (installerPackage != null && installerPackage.equals("com.lge.lginstallservies"))
						|| (installerPackage != null && installerPackage.equals("com.samsung.android.themecenter"))
						|| (installedApp.packageName.contains("com.samsung.android.bixby"))
						|| (installedApp.packageName.contains("font.samsung"))
						|| (installedApp.packageName.contains("android.font"))
						|| (installedApp.packageName.contains("XIEHANYING.seahometheme."))
						|| FILTER_LG_APP_LIST.contains(installedApp.packageName)
						|| FILTER_MARKET_APP_LIST.contains(installedApp.packageName)
						|| installedApp.applicationInfo.publicSourceDir.contains("/data/preload")){
						// A match on any skip rule drops the package, unless it is listed in
						// EXCEPTION_APP_LIST.
						if(!EXCEPTION_APP_LIST.contains(installedApp.packageName)){
							continue;
						}	
				}

				if((installedApp.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
						&& !sPreLoadAppFilter.contains(installedApp.applicationInfo.packageName)) {
					list.add(installedApp.applicationInfo);
				}
			}

			sDownLoadedAppList = list;
			break;
		default:
			break;
		}
		return list;
	}
	
	/**
	 * Collects packages of APKs found in the preload directories and adds them to the preload filter.
	 * @param context
	 * @return
	 */
	private static List<ApplicationInfo> getExtraInstalledPreAppList(Context context) {
		// Scans four preload directories for APKs and adds each found package name to
		// sPreLoadAppFilter, even when the package manager doesn't know that package. Only known
		// packages go into the returned list.
		File[] preLoadApkPaths = {
				new File(Environment.getRootDirectory(), "/apps/"),
				new File(Environment.getRootDirectory(), "/vendor/app/"),
				new File(Environment.getRootDirectory(), "/uninstallable/"),
				new File(Environment.getDataDirectory(), "/preload/")
		};
		ArrayList<String> packageNames = new ArrayList<String>();
		for(File file : preLoadApkPaths) {
			recursiveFindApk(context, file, packageNames);
		}

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();
		for (String pkgName: packageNames) {
			MMLog.w("pkgName : " + pkgName);
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
				appInfoList.add(appInfo);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			sPreLoadAppFilter.add(pkgName);
		}
		return appInfoList;
	}

	/**
	 * Walks depth-first through the folders. Each file whose name ends in .apk (case-sensitive) is
	 * parsed, archives that can't be parsed are skipped, and folders whose listing returns null
	 * are passed over.
	 */
	private static void recursiveFindApk(Context context, File directory, ArrayList<String> listApkFiles) {
		PackageManager pm = context.getPackageManager();
		if(directory.getName().endsWith(".apk") && !directory.isDirectory()){
			PackageInfo packageInfo = pm.getPackageArchiveInfo(directory.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
			if(packageInfo != null) {
				listApkFiles.add(packageInfo.packageName);
			}
		} else if(directory.isDirectory()){
			File[] files = directory.listFiles();
			if(files != null) {
				for (File tempFile : files) {
					recursiveFindApk(context, tempFile, listApkFiles);
				}
			}
		}
	}

	/**
	 * Linear search by package name that returns null when no match is found; with DOWNLOAD_APP,
	 * each call triggers a full rescan.
	 */
	public static ApplicationInfo getApplicationInfo(Context context, KindOfApp kind, String packageName) {
		List<ApplicationInfo> installedApplist = getInstalledAppList(context, kind);
		for(ApplicationInfo info : installedApplist) {
			if(info.packageName.equals(packageName)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Compares by package name only, so two activities of one app count as the same app.
	 */
	private static boolean hasSameApp(List<ApplicationInfo> list, ResolveInfo preLoadApp) {
		for(ApplicationInfo info : list) {
			if(info.packageName.equals(preLoadApp.activityInfo.packageName)) return true;
		}

		return false;
	}

	/**
	 * Keeps a package only if its name contains the prefix tested below and it is not in
	 * FILTER_LG_APP_LIST. Removal is done after the loop so the list isn't changed while it is
	 * being iterated.
	 */
	private static void filterAppData(Context context, List<ApplicationInfo> list) {
		List<ApplicationInfo> except = new ArrayList<ApplicationInfo>();

		// Keeps only LG apps that are not in the filter list
		for(ApplicationInfo info : list) {
			if(info.packageName.contains("com.lge") && !FILTER_LG_APP_LIST.contains(info.packageName)) {
				continue;
			}
			except.add(info);
		}

		list.removeAll(except);
	}

	public static String getValue(Context context, String text){
		String key = text.substring(text.indexOf("/")+1);
		Resources resources = context.getResources();
		int resId = resources.getIdentifier(
				key,
				"string", 
				context.getPackageName());

		return context.getString(resId);
	}

	/**
	 * Clears the cached app lists and loads them again.
	 * @param context
	 */
	public static void resetStaticAppList(Context context) {
		// Only these two caches are cleared, and PRELOAD_APP runs first; the DOWNLOAD_APP call
		// then replaces sPreLoadAppFilter, so afterwards it holds only names found in the preload
		// directories.
		sPreLoadAppList = null;
		sDownLoadedAppList = null;

		getInstalledAppList(context, KindOfApp.PRELOAD_APP);
		getInstalledAppList(context, KindOfApp.DOWNLOAD_APP);
	}

	/**
	 * Returns false for a null or unknown package; otherwise it returns the package's enabled
	 * flag.
	 */
	private static boolean isEnabledPackage(Context context, String pkg) {
		if(pkg == null) return false;

		boolean ret = false;

		try{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
			ret = appInfo.enabled;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Chooses which branch getInstalledAppList runs and which cache it uses.
	 */
	public enum KindOfApp {
		PRELOAD_APP,
		DOWNLOAD_APP
	}
}
