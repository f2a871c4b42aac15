/*
 * Holds the app's shared constants: integer codes for messages, commands and request results,
 * string tokens and keys, preference names, category index numbers, thresholds and limits. Every
 * member is static final and nothing here runs logic, so the class only serves as a namespace that
 * other code reads. Numeric codes are unique only within their own group and repeat across groups:
 * 300 is both INDEX_DATA and QMOVE_CONNECT_SEARCH_DEVICE_RESULT, and 50 is both RESULT_DENIED and
 * INTENT_MSG_WIFI_CONNECT. A receiver must therefore already know which group a code belongs to.
 */
package com.lge.mobilemigration.utils;

/**
 * Every value is a compile-time constant, including the concatenated ACTION_* strings, so Java
 * copies it into the classes that use it. Changing a value here means rebuilding those users as
 * well.
 */
public class MMConstants {

	/**
	 * A compile-time false, so any code guarded by if (RELEASE_FOR_CHINA_APPSTORE) is dead in this
	 * build.
	 */
	public static final boolean RELEASE_FOR_CHINA_APPSTORE = false;
	
	// handler msg
	public static final int INTENT_MSG_SERVICE_START = 1;
	/**
	 * Start and retry use adjacent codes 10 and 11, and the other single messages sit at multiples
	 * of ten (20, 30, 40), which leaves room for neighbours without clashes.
	 */
	public static final int INTENT_MSG_MIGRATION_START = 10;
	public static final int INTENT_MSG_MIGRATION_RETRY = 11;
	public static final int INTENT_MSG_DELETE_MIGRATION_FILE = 20;
	public static final int INTENT_MSG_MEDIA_SCAN = 30;
    public static final int INTENT_MSG_NOTI_CLEAN = 40;
	/**
	 * Wi-Fi messages fill 50 to 57 without gaps, so a new one should take 58 or later to stay in
	 * the band and unique.
	 */
	public static final int INTENT_MSG_WIFI_CONNECT = 50;
	public static final int INTENT_MSG_WIFI_SELECT_AP = 51;
	public static final int INTENT_MSG_WIFI_SEND_MESSAGE = 52;
	public static final int INTENT_MSG_WIFI_TRANSFER = 53;
	public static final int INTENT_MSG_WIFI_DISCONNECT = 54;
	public static final int INTENT_MSG_WIFI_RUNTIME_CMD = 55;
	public static final int INTENT_MSG_WIFI_SELECT_PEER = 56;
	public static final int INTENT_MSG_WIFI_MULTI_TRANSFER = 57;
	
	
	/**
	 * Handler codes 100 to 102 fall outside INTENT_MSG_* (1 to 57) and RT_CMD_* (156 to 159), so a
	 * single switch over all three groups has no duplicate cases.
	 */
	public static final int HANDLER_MSG_COMPLETE = 100;
	public static final int HANDLER_MSG_UPDATE = 101;
	public static final int HANDLER_MSG_COMPLETED_GROUP = 102;
	
	// rt command
	public static final int RT_CMD_WIFI_CONNECT = 156;
	/**
	 * Runtime commands run from 156 to 159 without gaps, with RT_CMD_WIFI_CONNECT just above on
	 * 156.
	 */
	public static final int RT_CMD_WIFI_SEARCH = 157;
	public static final int RT_CMD_WIFI_TRANSFER = 158;
	public static final int RT_CMD_WIFI_SEARCH_DISABLE = 159;
	
	
	// Q-move connect
	public static final int QMOVE_CONNECT_SELECT_AP_RETRY = 304;
    /**
     * Connect codes cover 300 to 305, but the retry code 304 is declared first, on the line above,
     * so read the whole group before picking a free value.
     */
    public static final int QMOVE_CONNECT_SEARCH_DEVICE_RESULT = 300;
    public static final int QMOVE_CONNECT_RECV_DEVICE_INFO = 301;
    public static final int QMOVE_CONNECT_FATAL_ERROR = 302;
    public static final int QMOVE_CONNECT_ERROR_SEARCH_TIMEOUT = 303;
    public static final int QMOVE_RECEIVE_MSG = 305;
	

	/**
	 * Each token's text is exactly its constant name, so a token seen in a log maps straight back
	 * to its constant.
	 */
	public static final String QMOVE_HANDSHAKE = "QMOVE_HANDSHAKE";
	public static final String QMOVE_READY = "QMOVE_READY";
	public static final String QMOVE_USER_CANCEL = "QMOVE_USER_CANCEL";		// 사용자 전송 중지 요청
	public static final String QMOVE_DISCONNECT = "QMOVE_DISCONNECT";		// channel disconnect
	public static final String QMOVE_LOW_BATTERY = "QMOVE_LOW_BATTERY";		// 배터리 부족
	public static final String QMOVE_NO_STORAGE = "QMOVE_NO_STORAGE";		// 저장공간 부족
	public static final String QMOVE_STORAGE_FULL = "QMOVE_STORAGE_FULL";		// 저장공간 부족	
	public static final String QMOVE_DATA_COUNT = "QMOVE_DATA_COUNT";		// data category and count	
	public static final String QMOVE_READY_OK = "QMOVE_READY_OK";			// 파일 수신 준비 완료
	public static final String QMOVE_RECEIVE_OK = "QMOVE_RECEIVE_OK";		// 파일 수신 완료
	
	
	/**
	 * QMOVE_ACCEPT_TO_RESTORE and ACCEPT_TO_RESTORE are different strings, one with the prefix and
	 * one without, so they never compare equal to each other.
	 */
	public static final String QMOVE_ACCEPT_TO_CONNECT = "QMOVE_ACCEPT_TO_CONNECT";
	public static final String QMOVE_ACCEPT_TO_RESTORE = "QMOVE_ACCEPT_TO_RESTORE";
	public static final String ACCEPT_TO_RESTORE = "ACCEPT_TO_RESTORE";
	
	/**
	 * Transfer codes run from 200 to 204, below the connect band 300 to 305, so these two groups
	 * do not overlap.
	 */
	public static final int QMOVE_TRANSFER_UPDATE_PROGRESS = 200;
	public static final int QMOVE_TRANSFER_SEND_START = 201;
	public static final int QMOVE_TRANSFER_SEND_COMPLETE = 202;
	public static final int QMOVE_TRANSFER_MULTI_FILE_PROGRESS = 203;
	public static final int QMOVE_TRANSFER_MULTI_FILE_SEND_COMPLETE = 204;
	
	
	/**
	 * The key text does not follow the constant name (KEY_RECEIVE_MSG is
	 * "remote_receive_message"), so when tracing where a value is stored, search for the constant
	 * and not the string.
	 */
	public static final String KEY_DEVICE_SEARCH_RESULT = "device_search_result";
	public static final String KEY_DEVICE_INFO = "device_info";
	public static final String KEY_TRANSFER_UPDATE_PROGRESS = "transfer_update_progress";
	public static final String KEY_TRANSFER_TOTAL_COUNT = "transfer_total_count";
	public static final String KEY_TRANSFER_SUM_COUNT = "transfer_sum_count";
	public static final String KEY_TRANSFER_FILE_NAME = "transfer_file_name";
	public static final String KEY_RECEIVE_MSG = "remote_receive_message";
    
	public static final String MODE_COPY = "MODE_COPY";
	
	/**
	 * Base of every ACTION_* string below: each action is this text plus a suffix, so
	 * ACTION_MIGRATION ends in ".action.MIGRATION", and changing this base changes every action at
	 * once.
	 */
	public static final String PACKAGE_NAME = "com.lge.mobilemigration";
	public static final String ACTION_MIGRATION = PACKAGE_NAME + ".action.MIGRATION";
	public static final String ACTION_EXIT = PACKAGE_NAME + ".action.EXIT";
	public static final String ACTION_SEND = PACKAGE_NAME + ".action.SEND";
	public static final String ACTION_HELP_LOCATION = PACKAGE_NAME + "..action.HELP_LOCATION";
	public static final String ACTION_HELP_GUIDE = PACKAGE_NAME + ".action.HELP_GUIDE";
	public static final String ACTION_HELP_ITEM = PACKAGE_NAME + ".action.HELP_ITEM ";
	public static final String ACTION_RESTOREGUIDE_OTG = PACKAGE_NAME + ".action.RESTOREGUIDE_OTG ";
	public static final String ACTION_RESTOREGUIDE_INTERNAL = PACKAGE_NAME + ".action.RESTOREGUIDE_INTERNAL";
	public static final String ACTION_RESTOREGUIDE_SDCARD = PACKAGE_NAME + "..action.RESTOREGUIDE_SDCARD";
	/**
	 * Request codes 3000 to 3004 are consecutive and distinct, so a returned result can be matched
	 * back to exactly one request.
	 */
	public static final int REQUEST_CODE_EULA_RESULT = 3000;
    public static final int REQUEST_CODE_KCC_POLICY = 3001;
    public static final int REQUEST_CODE_PRIVACY_POLICY = 3002;
    public static final int REQUEST_CODE_LOCATION_SETTING = 3003;
    public static final int REQUEST_CODE_ACCESS_ALL_FILES = 3004;
	public static final int RESULT_DENIED = 50;


    // service preference
	public static final String PREF_FILE_NAME_UI = "ui";
	public static final String PREF_FILE_NAME_SERVICE = "service";
    
    /**
     * The key texts mix styles (snake case, camel case, upper case) and do not follow the constant
     * names. Values saved earlier are found only under these exact strings, so renaming a key text
     * loses what was stored under the old one.
     */
    public static final String PREF_UI_KEY_PRIVACY_POLICY_AGREED = "intro_privacy_policy";
    public static final String PREF_UI_KEY_KCC_POLICY_AGREED = "kcc_policy_agreed";
    public static final String PREF_UI_KEY_EULA_AGREED = "intro_eula_page";
	public static final String PREF_UI_KEY_MODE = "SERVICE_MODE";
	public static final String PREF_UI_KEY_JOBLIST = "working_joblist";
	public static final String PREF_UI_KEY_JOBLIST_WIFI = "working_joblist_wifi";
    public static final String PREF_UI_KEY_BACKUP_POPUP = "backup_noti_popup";
    
    public static final String PREF_UI_KEY_PATH = "working_backup_path";
    public static final String PREF_UI_KEY_STORAGETYPE = "working_backup_path_storagetype";
    
    public static final String PREF_SERVICE_KEY_IS_BACKUP_RUNNING = "isBackupRunning";
    public static final String PREF_SERVICE_KEY_NOTI_SYSTEM_TIME = "notiSystemTime"; 
	public static final String PREF_SERVICE_KEY_BACKUP_PATH = "backupPath";
	public static final String PREF_SERVICE_KEY_BACKUP_PATH_WIFI = "backupPathWifi";
	
	// permission preferences
    public static final String PREF_KEY_OPTIONAL_PERMISSION_DENIAL_COUNT = "optionalPermissionDenialCount";

    public static final String PREF_SERVICE_KEY_BACKUP_SUCCESS_COUNT = "backupSuccessCount";
    public static final String PREF_SERVICE_KEY_IS_TRANSFER_RUNNING = "isTransferRunning";
    public static final String PREF_SERVICE_KEY_IS_CONNECTED = "isConnected";
    public static final String PREF_SERVICE_KEY_BACKUP_NAME = "backupName";
	
	
	public static final String REQUEST_FROM = "request_from";
	
	public static final String MAC_ADDRESS_VIA_NFC = "mac_address_via_nfc";
	public static final String STORAGE_LOCATION = "STORAGE_LOCATION";
	public static final String IS_RUN_BY_NFC = "is_run_by_NFC";
	public static final String RUN_BY_MARKET_NFC = "run_by_market_NFC";
	
	public static final String NFC_DATA_FROM_SENDER = "nfc_data_from_sender";
	public static final String NFC_DATA_FROM_RECEIVER = "nfc_data_from_receiver";
	/**
	 * Starts with a slash and has none at the end, so appending it to a base directory yields a
	 * single separator only if the base has no trailing slash.
	 */
	public static final String SAVED_DIRECTORY = "/LGBackup";
	
	public final static String RECEIVER_INTERNAL_FREE_SPACE = "RECEIVER_INTERNAL_FREE_SPACE";
	public final static String RECEIVER_SDCARD_FREE_SPACE = "RECEIVER_SDCARD_FREE_SPACE";
	


	
	//for message tag


	public static final String MSG = "Message";
	
	
	
	/**
	 * This pair has the same values as PHONE_ACCOUNT and PHONE_ACCOUNT_NAME below, so either pair
	 * reads the same, and both pairs must be changed together.
	 */
	public final static String CONTACTS_PHONE_ACCOUNT = "com.lge.sync";
	public final static String CONTACTS_PHONE_ACCOUNT_NAME = "Phone";
	
	public final static String PHONE_ACCOUNT = "com.lge.sync";
	public final static String PHONE_ACCOUNT_NAME = "Phone";
	
	public static final String EXCUTE_LIST = "excuteList";
	/**
	 * Category indexes sit in bands of 100: home 100, settings 200, data 300, applications 500, LG
	 * applications 400, media 700. Dividing by the pivot gives the band, for example 305 / 100 = 3
	 * for INDEX_DATA_CONTACTS.
	 */
	public static final int INDEX_DIVIDE_PIVOT = 100;
	public static final int INDEX_HOME = 100;
	public static final int INDEX_SETTINGS = (INDEX_DIVIDE_PIVOT * 2);
	public static final int INDEX_DATA = (INDEX_DIVIDE_PIVOT * 3);
	/**
	 * Data items count up from INDEX_DATA + 1 and reach 314 at INDEX_DATA_CERTIFICATE. Up to 99
	 * items fit before the band runs into 400.
	 */
	public static final int INDEX_DATA_ALARMNCLOCK = (INDEX_DATA + 1);
	public static final int INDEX_DATA_BOOKMARK = (INDEX_DATA + 2);
	public static final int INDEX_DATA_CALENDAR = (INDEX_DATA + 3);
	public static final int INDEX_DATA_CALLLOG = (INDEX_DATA + 4);
	public static final int INDEX_DATA_CONTACTS = (INDEX_DATA + 5);
	public static final int INDEX_DATA_MESSAGE = (INDEX_DATA + 6);
	public static final int INDEX_DATA_RICHNOTE = (INDEX_DATA + 7);
	public static final int INDEX_DATA_NOTEBOOK = (INDEX_DATA + 8);
	public static final int INDEX_DATA_MEMO = (INDEX_DATA + 9);
	public static final int INDEX_DATA_VOICERECORDER = (INDEX_DATA + 10);
	public static final int INDEX_DATA_DICTIONARY = (INDEX_DATA + 11);
	public static final int INDEX_DATA_TASK = (INDEX_DATA + 12);
	public static final int INDEX_DATA_QMEMOPLUS = (INDEX_DATA + 13);
	public static final int INDEX_DATA_CERTIFICATE = (INDEX_DATA + 14);
	/**
	 * Declared out of numeric order: this is 500 and the next one is 400, and no constant here
	 * takes 600.
	 */
	public static final int INDEX_APPLICATIONS = (INDEX_DIVIDE_PIVOT * 5);
	public static final int INDEX_LG_APPLICATIONS = (INDEX_DIVIDE_PIVOT * 4);
	public static final int INDEX_MEDIA = (INDEX_DIVIDE_PIVOT * 7);
	
	/**
	 * Media items start one past INDEX_MEDIA, so they are 701 to 708, while INDEX_MEDIA (700)
	 * stands for the whole group.
	 */
	public static final int INDEX_MEDIA_PIVOT = (INDEX_DIVIDE_PIVOT * 7) + 1;
	public final static int INDEX_MEDIA_MUSIC = INDEX_MEDIA_PIVOT;
	public static final int INDEX_MEDIA_PHOTO = INDEX_MEDIA_PIVOT + 1;
	public static final int INDEX_MEDIA_VIDEO = INDEX_MEDIA_PIVOT + 2;
	public static final int INDEX_MEDIA_DOCUMENT = INDEX_MEDIA_PIVOT + 3;
	public static final int INDEX_MEDIA_MUSIC_SD = INDEX_MEDIA_PIVOT + 4;
	public static final int INDEX_MEDIA_PHOTO_SD = INDEX_MEDIA_PIVOT + 5;
	public static final int INDEX_MEDIA_VIDEO_SD = INDEX_MEDIA_PIVOT + 6;
	public static final int INDEX_MEDIA_DOCUMENT_SD = INDEX_MEDIA_PIVOT + 7;
	
	/**
	 * Counts the media items from first to last: 708 - 701 + 1 = 8. Because it is derived, a new
	 * item after INDEX_MEDIA_DOCUMENT_SD is counted only if this line is changed to use that new
	 * last item.
	 */
	public static final int INDEX_MEDIA_COUNT_ALL = INDEX_MEDIA_DOCUMENT_SD - INDEX_MEDIA_PIVOT+ 1 ;  
	/**
	 * 701 + 49 = 750, well past the eight media items at 701 to 708, so it never clashes with
	 * them.
	 */
	public static final int INDEX_MEDIA_DB = INDEX_MEDIA_PIVOT + 49;
	
	/**
	 * Separators of more than one character; text joined with one of them must be split on exactly
	 * the same string, and CATEGORY_SEPERATOR below is four characters long.
	 */
	public static final String sAPP_HEADER_SEPERATOR = "@@";
	public static final String sAPP_PACKAGE_SEPERATOR = "##";
	
	/**
	 * Distinct codes 0 to 4; STORAGE_ENOUGH is the only zero, so a test for != STORAGE_ENOUGH
	 * picks out all four other results.
	 */
	public static final int STORAGE_ENOUGH = 0;
	public static final int INTERNAL_NOT_ENOUGH_NOT_CHANGE_TO_SD = 1;
	public static final int INTERNAL_NOT_ENOUGH_CHANGE_TO_SD  = 2;
	public static final int SD_NOT_ENOUGH_NOT_CHANGE_TO_INTERNAL  = 3;
	public static final int SD_NOT_ENOUGH_CHANGE_TO_INTERNAL  = 4;
	public static final String CATEGORY_SEPERATOR = "@!@!";
	
	public static final String KAKAO_TALK_PKG = "com.kakao.talk";
	public static final String KAKAO_BACKUP_URI = "kakaotalk://backup";
	
	/**
	 * Two thresholds on the same scale, with the exit limit (5) below the migration limit (20).
	 */
	public static final int BATTERY_MIGRATION_MIN_LEVEL = 20;
	public static final int BATTERY_EXIT_MIN_LEVEL = 5;

    public static final String OPERATOR_ATT = "ATT";
    public static final String OPERATOR_CRK = "CRK";
    public static final String OPERATOR_VZW = "VZW";

	/**
	 * The IDs follow the INDEX_MEDIA_* order, so each ID equals its index minus INDEX_MEDIA_PIVOT;
	 * for photo on SD that is 706 - 701 = 5.
	 */
	public static final int ID_MEDIA_MUSIC = 0;
	public static final int ID_MEDIA_PHOTO = 1;
    public static final int ID_MEDIA_VIDEO = 2;
    public static final int ID_MEDIA_DOCUMENT = 3;
    public static final int ID_MEDIA_MUSIC_SD = 4;
	public static final int ID_MEDIA_PHOTHO_SD = 5;
    public static final int ID_MEDIA_VIDEO_SD = 6;
    public static final int ID_MEDIA_DOCUMENT_SD = 7;

	/**
	 * The manufacturer strings differ in case, some all capitals and one all lower case, so a
	 * case-sensitive comparison matches only these exact spellings.
	 */
	public static final String MANUFACTURER_NAME_HTC = "HTC";
	public static final String MANUFACTURER_NAME_SAMSUNG = "samsung";
	public static final String MANUFACTURER_NAME_SONY = "Sony";
	public static final String MANUFACTURER_NAME_SONY_ERICSSON = "Sony Ericsson";
	public static final String MANUFACTURER_NAME_MOTOROLA = "Motorola";
	public static final String MANUFACTURER_NAME_HUAWEI = "HUAWEI";
	public static final String MANUFACTURER_NAME_ZTE = "ZTE";
	public static final String MANUFACTURER_NAME_LGE = "LGE";
	
	/**
	 * NONE is 0, so an int field left at its default means no multi transfer.
	 */
	public static final int MULTI_TRANSFER_NONE = 0;
	public static final int MULTI_TRANSFER_LBF_MEDIA = 1;
	public static final int MULTI_TRANSFER_APP = 2;
	
	public static final String MULTI_TRANSFER_MEDIALIST = "medialist";
	public static final String MULTI_TRANSFER_DOWNLOADAPPLIST = "downloadapplist";

    /**
     * The value is in milliseconds.
     */
    public static final int WIFI_CONNECT_TIMEOUT = 10 * 1000; // 10 sec

    public static final int WIFI_CONNECT_RETRY_COUNT = 3;

    public static final String MODE_BACKUP = "MODE_BACKUP";
    
    public static final int NFC_SET_DATA_RECEIVE_MODE = 0;
    public static final int NFC_SET_DATA_COPY_MODE = 1;

    /**
     * 35 * 1024 * 1024 = 36,700,160 bytes, which fits in an int. A limit above about 2047 MB would
     * overflow int and would need to be a long.
     */
    public static final int MIN_STORAGE_SIZE_FOR_BACKUP = 35 * 1024 * 1024;  // 35MB
	
}
