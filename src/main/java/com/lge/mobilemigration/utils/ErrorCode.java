/*
 * Lists the error kinds of the migration code, each holding a fixed numeric code and its own
 * message from an overridden getMessage. The codes fall into ranges: 10001-10002 parameters,
 * 10020-10024 database, 10030-10033 files, 10040 parsing, 10050-10051 device resources,
 * 10070-10073 new-device conditions, 10080-10086 Wi-Fi, and 10091-10100 cancellation, storage and
 * general errors. getCode maps a number back to its constant.
 */
package com.lge.mobilemigration.utils;

/**
 * Error code definition.
 *
 */
public enum ErrorCode {
	NO_ERROR(0) {
		public String getMessage() {
			return "No Error";
		}
	},
	INVALID_PARAM(10001) {
		public String getMessage() {
			return "Invalid Parameter. Some values are missing or not valid";
		}
	},
	NULL_POINTER_ERR(10002) {
		public String getMessage() {
			return "Null Pointer Parameter. Some values are missing or not valid";
		}
	},
	DB_ACCESS_ERR(10020) {
		public String getMessage() {
			return "Failed to access db";
		}
	},
	DB_TRANSACTION_ERR(10021) {
		public String getMessage() {
			return "Failed to DB transaction";
		}
	},
	DB_SQL_EXCEPTION(10022) {
		public String getMessage() {
			return "error occurs sql exception";
		}
	},
	DB_NO_DATA(10023) {
		public String getMessage() {
			return "DB data count zero";
		}
	},
	NO_DATA(10024) {
		public String getMessage() {
			return "DB and data count zero";
		}
	},
	FILE_NOT_FOUND(10030) {
		public String getMessage() {
			return "File not found";
		}
	},
	FILE_NOT_CREATE(10031) {
		public String getMessage() {
			return "File not Create";
		}
	},
	FILE_PERMISSION_DENIED(10032) {
		public String getMessage() {
			return "Permission denied";
		}
	},
	FILE_IO_ERROR(10033) {
		public String getMessage() {
			return "File I/O Stream Error";
		}
	},
	TEXT_PARSING_ERROR(10040) {
		public String getMessage() {
			return "error occurs during parsing";
		}
	},
	MEMORY_FULL(10050) {
		public String getMessage() {
			return "Not enough space";
		}
	},
	LOW_BATTERY(10051) {
		public String getMessage() {
			return "Low Battery";
		}
	},
	MEMORY_FULL_ON_NEW_DEVICE(10070) {
		public String getMessage() {
			return "Storage full on new device";
		}
	},
	LOW_BATTERY_ON_NEW_DEVICE(10071) {
		public String getMessage() {
			return "Battery on new device too low";
		}
	},
	USER_CANCEL_ON_NEW_DEVICE(10072) {
		public String getMessage() {
			return "Canceled on new device";
		}
	},
	NO_SDCARD_ON_NEW_DEVICE(10073) {
		public String getMessage() {
			return "No sdcard on new device";
		}
	},
	WIFI_NETWORK_EXCEPTION(10080) {
		public String getMessage() {
			return "Network Exception";
		}
	},
	WIFI_ADD_NETWORK_FAILED(10081) {
		public String getMessage() {
			return "Empty Prefered Network List";
		}
	},
	WIFI_SEND_DATA_FAILED(10082) {
		public String getMessage() {
			return "Failed To Send Data ";
		}
	},
	WIFI_NOT_FOUND_FILE(10083) {
		public String getMessage() {
			return "Not Found Sent File ";
		}
	},
	WIFI_ALREADY_CONNECTED_DEVICE(10084) {
		public String getMessage() {
			return "Already Another Device Associated";
		}
	},
	WIFI_DISABLED(10085) {
		public String getMessage() {
			return "Disabled LGBackup Wifi";
		}
	},
	WIFI_DISCONNECT_INTERNAL_REASSOCIATE(10086) {
		public String getMessage() {
			return "Disconnected but internally being re-associated";
		}
	},
	USER_CANCEL(10091) {
		public String getMessage() {
			return "backup canceled by user";
		}
	},
	NO_SDCARD(10092) {
		public String getMessage() {
			return "no sdcard";
		}
	},
	NO_OTG(10093) {
		public String getMessage() {
			return "no OTG";
		}
	},
	STORAGE_PERMISSION_ERROR(10094) {
		public String getMessage() {
			return "No permission to write to storage";
		}
	},
	MOUNT_ERROR(10095) {
		public String getMessage() {
			return "can not work storage";
		}
	},
	/**
	 * This is also the value getCode returns for any number that matches no constant, so an
	 * unknown code such as 12345 reads as LG_BACKUP_ERROR rather than UNKNOWN.
	 */
	LG_BACKUP_ERROR(10099) {
		public String getMessage() {
			return "LG Backup Library Error";
		}
	},
	/**
	 * Has its own code 10100 and is returned by getCode only for that exact number.
	 */
	UNKNOWN(10100) {
		public String getMessage() {
			return "unknown";
		}
	};

	/**
	 * Numeric code passed in by each constant; all values are distinct, so getCode finds at most
	 * one match.
	 */
	private final int mValue;

	private ErrorCode(final int value) {
		mValue = value;
	}

	public int value() {
		return mValue;
	}

	/**
	 * Each constant overrides this with a fixed message, so every constant body must define it.
	 */
	public abstract String getMessage();

	/**
	 * Scans values() in declaration order and stops at the first equal code, e.g. 10023 gives
	 * DB_NO_DATA and 0 gives NO_ERROR; it never returns null.
	 */
	public static ErrorCode getCode(final int value) {
		ErrorCode result = LG_BACKUP_ERROR;

		for (ErrorCode code : ErrorCode.values()) {
			if (code.value() == value) {
				result = code;
				break;
			}
		}

		return result;
	}
}
