/*
 * Holds shared string constants and a static cleanup helper. The constants are attribute names, a
 * list of document file extensions and a separator string. deleteBackupFile removes every file
 * directly inside one directory whose name begins with a given prefix.
 */
package com.lge.mobilemigration.extlibs;

import com.lge.mobilemigration.utils.MMLog;

import java.io.File;
import java.io.FilenameFilter;

public class ILinkBackup {

    public static final String ATT_APP_PKG_NAME     = "App_pkg_name";
    public static final String ATT_MODEL_NAME       = "model_name";
    public static final String ATT_OS_VERSION       = "os_version";
    public static final String ATT_BACKUP_TIME      = "backup_time";
    public static final String ATT_JOB_INDEX        = "job_index";
    public static final String ATT_BACKUP_WAY       = "backup_way";
    public static final String ATT_CATEGORY_LIST    = "category_list";
    public static final String ATT_AUDIO_BACKUP     = "audio_backup";
    public static final String ATT_QUICK_TRANSFER   = "QuickTransfer";
    public static final String ATT_INCLUDE_FAIL     = "include_fail";
    public static final String ATT_PRODUCT_INFO     = "product_info";

    public static final String ATT_GOOGLE_ACCOUNT = "google_accounts";

    /**
     * Extensions are lowercase and include the leading dot.
     */
    public static final String[] DOC_EXT_LIST = {
        ".txt"  , ".text" , ".html" , ".pdf"  , ".xml"  ,
        ".doc"  , ".docx" , ".xls"  , ".xlsx" , ".ppt"  , ".pptx",
        ".pps"  , ".csv"  , ".rtf"  , ".hwp"
    };

    public static final String MEDIA_HEADER_SEPERATOR = "@@";

    /**
     * Does nothing if either argument is null or the directory does not exist.
     */
    public static void deleteBackupFile(String totalFilePath, final String backupFileName) {
        MMLog.i(totalFilePath + " " + backupFileName);
        File backupDir = null;
        if(null != totalFilePath && null != backupFileName) {
            backupDir = new File(totalFilePath);
        }
        if(null != backupDir && backupDir.exists()){
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // This is a prefix match, so "backup" selects both "backup.tar" and
                    // "backup_1". Subdirectories are not searched.
                    return name.startsWith(backupFileName);
                }
            };
            // listFiles returns null when the path is not a directory or cannot be read, which the
            // check below covers.
            File[] files = backupDir.listFiles(filter);
            if(null != files && files.length > 0) {
                int filesLength = files.length;
                for (int fileIndex = 0; fileIndex < filesLength; fileIndex++) {
                    File file = files[fileIndex];
                    MMLog.e("[deleteBackupFile] file path : " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }


}
