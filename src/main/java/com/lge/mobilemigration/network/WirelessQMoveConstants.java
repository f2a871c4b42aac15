/*
 * Shared defaults for the wireless transfer: hotspot naming and password, the backup file location
 * and a multi-file overwrite option.
 */
package com.lge.mobilemigration.network;

import android.os.Environment;

import java.util.Locale;

public class WirelessQMoveConstants {

    /**
     * Formats with Locale.US so numbers never take locale-specific digits; null args returns the
     * format unchanged.
     */
    private static String buildMessage(String format, Object... args) {
        return (args != null) ? String.format(Locale.US, format, args) : format;
    }

    public static final boolean DEBUG_LOG = true;

    public static final String DEFAULT_AP_PREFIX = "LG_Backup";
    public static final String DEFAULT_AP_PASSWARD = "1234567890";

    /**
     * Resolved once, at class load, from the external storage root.
     */
    public static final String DEFAULT_BACKUP_DATA_DIR = Environment.getExternalStorageDirectory() + "/Qmove/Data";
    public static final String DEFAULT_BACKUP_FILE_NAME = "qmove_backup_data.lbf.wmv";
    public static final String DEFAULT_BACKUP_FILE_FULL_PATH = DEFAULT_BACKUP_DATA_DIR + "/" + DEFAULT_BACKUP_FILE_NAME;
    public static final String DEFAULT_MULTI_TRANS_FILE_OVERWRITE_OPTION = "N";



}
