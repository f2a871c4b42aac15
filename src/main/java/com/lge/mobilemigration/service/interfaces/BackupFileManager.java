/*
 * Resolves where migration backups are stored and what they are named, creates the backup folders,
 * and deletes or inspects earlier backups. getBackupDirName and getBackupFileName cache their
 * answers in static fields, and deleteBackupFile(Context) reads the cached directory, so the
 * directory is normally resolved before that delete. Paths and names come from UIBridgeInterface
 * and from the "service" and "ui" SharedPreferences, and the transfer mode comes from
 * UIBridgeInterface and BNRMediator. Choosing a Wi-Fi path also writes the chosen storage type and
 * backup path back into UIBridgeInterface.
 */
package com.lge.mobilemigration.service.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.lge.mobilemigration.extlibs.ILinkBackup;
import com.lge.mobilemigration.service.OTGWireMove;
import com.lge.mobilemigration.utils.BNRJavaUtil;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BackupFileManager {
    public static final String MIGRATION_DIR_NAME = "LGBackup";
    public static final String MIGRATION_FILE_NAME = "LGBackup_Market";
    public static final String MIGRATION_FILE_NAME_VIA_WIFI = "LGBackup_WiFi";
    public static final String MIGRATION_FILE_NAME_VIA_OTG = "LGBackup_OTG";
    /**
     * App-specific folder on removable storage: the media directory from Lollipop on and the files
     * directory before it, matching getExternalMediaDirs and getExternalFilesDirs in
     * getSDCardBackupDirName.
     */
    public static final String MIGRATION_DIR_NAME_ON_SDCARD =
            ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?"Android/media/com.lge.mobilemigration":"Android/data/com.lge.mobilemigration/files");

    /**
     * Last results of getBackupDirName and getBackupFileName, shared by every caller and
     * overwritten on each call.
     */
    private static String sBackupDirName = null;
    private static String sBackupFileName = null;

    /**
     * Order matters here: the configured path plus LGBackup is replaced by the app-specific SD
     * card folder when the saved type is SD card on KitKat or later, and both are replaced by the
     * largest-volume choice for Wi-Fi transfers.
     */
    public static String getBackupDirName(Context context) {
        sBackupDirName = UIBridgeInterface.getInstance(context).getBackupPath() + "/" + MIGRATION_DIR_NAME + "/";
        MMLog.v("getBackupDirName[type] = " + getCurrentStorageType(context));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && StorageType.SD_CARD.value() == getCurrentStorageType(context)){
            sBackupDirName = getSDCardBackupDirName(context);
        }
        if(UIBridgeInterface.getInstance(context).isWiFiTransfer()){
            sBackupDirName = getStoragePathWithLargerAvailableSpace(context);
        }
        // mkdir creates only the last segment, so parent folders must already exist; nothing is
        // created when the result is null or empty.
        checkBackupPath(context);
        MMLog.v("getBackupDirName = " + sBackupDirName);
        return sBackupDirName;
    }

    /**
     * Wi-Fi transfers use LGBackup_WiFi, or OTGWireMove's temporary name when OTG copy mode is on;
     * OTG copy mode without Wi-Fi transfer keeps LGBackup_Market.
     */
    public static String getBackupFileName(Context context) {
        sBackupFileName = MIGRATION_FILE_NAME;
        MMLog.v("getBackupFileName[name] = " + getCurrentStorageType(context));
        if(UIBridgeInterface.getInstance(context).isWiFiTransfer()){
            if(BNRMediator.getInstance().isOTGCopyMode()){
                sBackupFileName = OTGWireMove.getInstance().getOTGTempName();
            }else{
                sBackupFileName = MIGRATION_FILE_NAME_VIA_WIFI;
            }
        }
        MMLog.v("getBackupFileName = " + sBackupFileName);
        return sBackupFileName;
    }

    /**
     * Returns false on a null or empty argument; otherwise returns true whatever the library
     * delete does.
     */
    public static boolean deleteBackupFile(String path, String name){
        MMLog.i("");
        if(TextUtils.isEmpty(path) || TextUtils.isEmpty(name)){
            MMLog.e("path or name is not valid!");
            return false;
        }
        ILinkBackup.deleteBackupFile(path, name);
        return true;
    }

    /**
     * Resolves the directory again, which also creates it, only when nothing is cached; the saved
     * backupName is passed on even if empty, and the result is always true.
     */
    public static boolean deleteBackupFile(Context context) {
        MMLog.i("");
        if(TextUtils.isEmpty(sBackupDirName)) {
            MMLog.e("sBackupDirName is not valid!");
            sBackupDirName = getBackupDirName(context);
        }
        SharedPreferences serviceInfo = context.getSharedPreferences("service", Context.MODE_PRIVATE);
        String filename = serviceInfo.getString("backupName", "");
        ILinkBackup.deleteBackupFile(sBackupDirName, filename);
        return true;
    }

    public static boolean deletePreviousBackupFile(Context context, boolean isWiFi){
        MMLog.i("");
        SharedPreferences serviceInfo = context.getSharedPreferences("service", Context.MODE_PRIVATE);
        String path = isWiFi ? serviceInfo.getString("backupPathWifi", "") : serviceInfo.getString("backupPath", "");
        String filename = serviceInfo.getString("backupName", "");
        if(TextUtils.isEmpty(path) || TextUtils.isEmpty(filename)){
            MMLog.e("path or name is not valid!");
            return false;
        }
        deleteBackupFile(path, filename);
        // In multi-transfer mode, each file that FileUtils lists with the .tar filter under the
        // same path is also removed, and File.delete results are ignored.
        if(BNRMediator.getInstance().isMultiTransfer()){
            ArrayList<File> mtFiles = FileUtils.getFileList(path, ".tar");
            if (mtFiles!=null && mtFiles.size()>0) {
                for(File file : mtFiles){
                    file.delete();
                }
            }
        }
        return true;
    }

    /**
     * The saved Wi-Fi path is joined to the file name without a separator, so it must already end
     * with one. The file is checked twice, with a 500 ms sleep after each miss, so a missing file
     * blocks the caller for about one second. OTG copy mode returns true without checking.
     */
    public static boolean isPreviousWiFiBackupFileExist(Context context){
        boolean result = false;
        SharedPreferences serviceInfo = context.getSharedPreferences("service", Context.MODE_PRIVATE);
        String path = serviceInfo.getString("backupPathWifi", "");
        if(!BNRMediator.getInstance().isOTGCopyMode()) {
            String previousWiFiFile = path + MIGRATION_FILE_NAME_VIA_WIFI + ".lbf";
            MMLog.i(previousWiFiFile);
            for (int i = 2; i > 0; i--) {
                if(new File(previousWiFiFile).exists()){
                    result = true;
                    break;
                }else{
                    BNRJavaUtil.sleepThread(500);
                }
            }
        }else{
            result = true;
        }
        return result;
    }

    private static void checkBackupPath(Context context) {
        if(TextUtils.isEmpty(sBackupDirName)) return;

        File file = new File(sBackupDirName);
        if (!file.exists()) {
            file.mkdir();
        }
    }
    /**
     * Returns the first app-specific external directory under the configured backup path, with a
     * trailing slash added, or null if the list has no non-null entry.
     */
    private static String getSDCardBackupDirName(Context context) {
        File[] externalLocations = context.getExternalFilesDirs(null);
        String path = null;
        String finalPath = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            externalLocations = context.getExternalMediaDirs();
        }
        // Falls back to the last available location when none matches the backup path
        for(File file : externalLocations){
            if(null != file){
                path = file.getAbsolutePath();
                finalPath = path;
                if(path.startsWith(UIBridgeInterface.getInstance(context).getBackupPath())){
                    break;
                }
            }
        }
        if((finalPath != null) && !finalPath.endsWith("/")){
            finalPath += "/";
        }
        return finalPath;
    }

    /**
     * Starts from primary external storage with zero bytes of free space. Among volumes whose type
     * value is above USB_STORAGE_7, it keeps the one with strictly more free space and records its
     * type. For example, volumes with 2 GB and 5 GB free end on the 5 GB one, and on a tie the
     * earlier volume stays. If no volume qualifies, the primary path is used and the stored type
     * is unchanged.
     */
    public static String getStoragePathWithLargerAvailableSpace(Context context){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        long availableSize = 0;
        StorageVolumeListVO volumeList = UIBridgeInterface.getInstance(context).getStorageVolumeList();
        if(null != volumeList){
            for(StorageVolumeVO vo : volumeList.getVolumes()){
                MMLog.e("path = " + vo.getPath() + ", type = " + vo.getType());
                if(vo.getType().value() > StorageType.USB_STORAGE_7.value()){
                    long spaceTemp = FileUtils.getAvailableSize(vo.getPath());
                    if(spaceTemp > availableSize){
                        availableSize = spaceTemp;
                        path = vo.getPath();
                        UIBridgeInterface.getInstance(context).setStorageType(vo.getType());
                    }
                }
            }
        }
        // The bare volume root is stored before LGBackup is appended, so getBackupPath later
        // returns the root, not the folder.
        UIBridgeInterface.getInstance(context).setBackupPath(path);
        path += "/" + MIGRATION_DIR_NAME + "/";
        // The type read here may be one set before this call if no volume qualified; for SD card
        // it replaces the LGBackup path just built.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && StorageType.SD_CARD == UIBridgeInterface.getInstance(context).getStorageType()){
            path = getSDCardBackupDirName(context);
        }
        MMLog.w("interface path = " + UIBridgeInterface.getInstance(context).getBackupPath() + ", path = " + path);
        return path;
    }

    /**
     * Saved storage type code, or 0 when none is saved.
     */
    private static int getCurrentStorageType(Context context){
        SharedPreferences uiInfo = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        int type = uiInfo.getInt("working_backup_path_storagetype", 0);
        return type;
    }
    /**
     * Always uses the Wi-Fi path, joined directly with the saved name; returns the size in bytes,
     * or 0 when no such file exists.
     */
    public static long getBackupFileSize(Context context){
        SharedPreferences serviceInfo = context.getSharedPreferences("service", Context.MODE_PRIVATE);
        String path = serviceInfo.getString("backupPathWifi", "");
        String name = serviceInfo.getString("backupName", "");
        File file = new File(path + name);
        if(file.exists()){
            return file.length();
        }else{
            return 0;
        }
    }
    /**
     * For each missing folder, an empty temp file is created and passed to the media scanner, and
     * the listener deletes it once scanning completes, so the media store learns of the new
     * folder. Folders that already exist are left as they are.
     */
    public static void makeBackupFolder(final Context context){
        String internalBackupFolderPath = UIBridgeInterface.getInstance(context).getInternalPath() + "/" + MIGRATION_DIR_NAME;
        File internalBackupFolder = new File(internalBackupFolderPath);

        if (!internalBackupFolder.exists()) {
            internalBackupFolder.mkdir();
            final File tmpFile = new File(internalBackupFolderPath + "/temp");
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            MediaScannerConnection.scanFile(context, new String[]{tmpFile.getAbsolutePath()}, new String[]{"text/plain"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            tmpFile.delete();
                        }
                    });
        }

        String externalBackupFolderPath = UIBridgeInterface.getInstance(context).getExternalPath();
        if(TextUtils.isEmpty(externalBackupFolderPath)) return;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            externalBackupFolderPath += "/" + BackupFileManager.MIGRATION_DIR_NAME_ON_SDCARD;
        } else {
            externalBackupFolderPath += "/" + BackupFileManager.MIGRATION_DIR_NAME;
        }
        File externalBackupFolder = new File(externalBackupFolderPath);
        if (!externalBackupFolder.exists()) {
            // mkdirs is used because the app-specific path spans several levels below the volume
            // root.
            externalBackupFolder.mkdirs();
            final File tmpFile = new File(externalBackupFolderPath + "/temp");
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            MediaScannerConnection.scanFile(context, new String[]{tmpFile.getAbsolutePath()}, new String[]{"text/plain"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            tmpFile.delete();
                        }
                    });
        }
    }
}
