/*
 * On device boot, detects a backup cut short: the stored isBackupRunning flag is true while the
 * main service is not running. checkJobStatus first deletes the previous backup file. Only if that
 * succeeds does it wipe the work spaces, post a boot result notification and clear the service
 * preferences.
 */
package com.lge.mobilemigration.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lge.mobilemigration.service.interfaces.BackupFileManager;
import com.lge.mobilemigration.utils.BNRSystemUtil;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.io.File;

public class BootCompleteReceiver extends BroadcastReceiver {

    private void cleanWorkSpace(Context context) {
        // temp work space clean
        String tempFilePath = FileUtils.getTempWorkSpace(context);
        // The temporary work space is deleted entirely, while in the database work space only
        // files FileUtils marks as backup database files are removed.
        File tempDir = new File(tempFilePath);
        if(tempDir.exists() != false) {
            FileUtils.deleteAllFile(tempFilePath, true);
        }

        // database work space clean
        String dataBaseFilesPath = FileUtils.getDataBaseWorkSpace(context);
        File dataBaseFilesDir = new File(dataBaseFilesPath);
        if(dataBaseFilesDir.exists() != false) {
            for (File relatedDataFile : FileUtils.getFileList(dataBaseFilesPath)) {
                String filePath = relatedDataFile.toString();
                if(FileUtils.isDatabaseFilesForBackup(filePath)) {
                    relatedDataFile.delete();
                }
            }
        }
    }

    private boolean checkJobStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("service", Context.MODE_PRIVATE);
        if (preferences.getBoolean("isBackupRunning", false) && !BNRSystemUtil.isRunningMainService(context)) {
            // On failure the preferences stay as they are, so the same cleanup is tried again at
            // the next boot.
            if (!BackupFileManager.deletePreviousBackupFile(context, false)) {
                return false;
            }
            cleanWorkSpace(context);
            NotiManager notiManager = new NotiManager(context, new Intent());
            notiManager.onBootResultView();
            SharedPreferences.Editor pen = preferences.edit();
            // clear removes every key in the service preferences, not only isBackupRunning.
            pen.clear();
            pen.commit();
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MMLog.d("intent.getAction=" + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The boolean result is ignored here.
            checkJobStatus(context);
        }
    }
}
