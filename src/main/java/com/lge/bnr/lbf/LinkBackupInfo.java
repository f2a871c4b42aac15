/*
 * Defines the names that appear in a link backup header (version strings, category names, and
 * element and attribute names) and the base fields shared by the backup data classes. The string
 * values are matched against header text, so each must stay exactly as written. The fields are
 * filled outside this class, and subclasses such as LinkBackupData add the per-item data.
 */
package com.lge.bnr.lbf;

import java.util.Hashtable;
import java.util.Map;

public class LinkBackupInfo {
	/**
	 * Two known header versions: new data gets LBF_HDR_VER_1 and records LBF_HDR_VER_0 as the
	 * version it stays compatible with.
	 */
	public static final String LBF_HDR_VER_0 = "0.93";
	public static final String LBF_HDR_VER_1 = "1.00";

	public static final String LBF_HDR_CONTACTS = "contacts";
	public static final String LBF_HDR_MESSAGE = "message";
	public static final String LBF_HDR_CALENDAR = "calendar";
	public static final String LBF_HDR_CALL_LOG = "call_log";
	public static final String LBF_HDR_MEMO = "memo";
	public static final String LBF_HDR_QMEMOPLUS = "qmemoplus";
	public static final String LBF_HDR_BOOKMARK = "bookmark";
	public static final String LBF_HDR_NOTEBOOK = "notebook";
	public static final String LBF_HDR_ALARMCLOCK = "alarm_clock";
	public static final String LBF_HDR_CERTIFICATE = "certificate";
	public static final String LBF_HDR_HOME = "home";
	public static final String LBF_HDR_LOCKSCREEN = "lockscreen";
	public static final String LBF_HDR_VOICE_RECORDER = "voice_recorder";
	public static final String LBF_HDR_TASK = "task";
	public static final String LBF_HDR_SETTINGS = "settings";
	public static final String LBF_HDR_SETTINGS_WIFI = "settings_wifi";
	public static final String LBF_HDR_SETTINGS_BT = "settings_bt";
	public static final String LBF_HDR_SETTINGS_SYSTEMUI = "settings_systemui";
	public static final String LBF_HDR_SETTINGS_CALL = "settings_call";
	protected static final String LBF_ITEM_APPL_ATTR_PKG = "Package";
	
	/**
	 * Prefix for application categories, used as it stands; the trailing % is part of the string.
	 */
	public static final String APPL_CATEGORY_PREFIX = "APPLICATION%";
	
	protected static final String LBF_HDR_ROOT = "BackUp";
	protected static final String LBF_HDR_ATTR = "Attr"; 
	protected static final String LBF_HDR_ATTR_NAME = "Name";
	public static final String LBF_HDR_SUBFILE = "SubFileSize";

	protected static final String LBF_HDR_CMN = "Common";
	protected static final String LBF_HDR_CMN_LNK_RES = "LinkedResource";

	protected static final String LBF_HDR_CMN_NAME = "Name";
	protected static final String LBF_HDR_CMN_ID = "Id";
	protected static final String LBF_HDR_CMN_TIME = "CreateTime";
	protected static final String LBF_HDR_CMN_VER = "Version";
	protected static final String LBF_HDR_CMN_ISNEW = "IsNew";

	protected static final String LBF_HDR_CMD_LNK_RES_TYPE = "Type";

	/**
	 * Both values are used as written, including their spelling, since they must equal the names
	 * found in stored headers.
	 */
	public static final String LBF_HDR_PARENT_APP = "Parent_App"; 
	public static final String LBF_HDR_CHILD_APP = "Chlid_App"; 
	
	protected static final String LBF_HDR_ITEM = "BackupItem";
	
	protected static final String LBF_HDR_ITEM_CAT = "Category";
	protected static final String LBF_HDR_ITEM_FILE_NAME = "FileName";
	protected static final String LBF_HDR_ITEM_FILE_OFF = "StartOffset";
	protected static final String LBF_HDR_ITEM_FILE_SIZE = "DataSize";
	
	/**
	 * Null, so no default backup location is given by this class.
	 */
	protected static final String DEFAULT_BACKUP_PATH = null;
	
	protected static final String LBF_ITEM_APPL = "APPLICATION";
	protected static final String LBF_SETTING_APPL_VERSION_CODE = "SettingVersionCode";
	protected static final String LBF_SETTING_APPL_VERSION_NAME = "SettingVersionName";
	
	/**
	 * Defaults to the newer header version; the backward-compatible value defaults to the older
	 * one.
	 */
	protected String version = LBF_HDR_VER_1;
	protected String BackwardCompVersion = LBF_HDR_VER_0;
	protected String name;
	protected String id;
	protected String isNew;
	
	
	/**
	 * Returns null until something assigns name, since nothing in this class sets it.
	 */
	public String Name()
	{
		return name;
	}

	public String getisNew() {
		return isNew;
	}
	
	/**
	 * Hashtable rejects null keys and values, so callers must skip absent attributes rather than
	 * storing null.
	 */
	public Map<String, String> attrs = new Hashtable<String, String>();
	public Map<String, String> attrsOld = new Hashtable<String, String>();
    /**
     * Unlike the two maps above, this starts as null, so readers must check for null before use.
     */
    public Map<String, String> linkedRes = null;
}
