/*
 * Backs up installed applications by packing each package's base APK, split APKs and OBB folder
 * into a per-package tar and registering it with the backup file manager. doBackup starts
 * BackupThread, which builds the tars and header records in list order, and IconBackupThread
 * alongside it. The calling thread then consumes the results through tarCompleteQueue, waiting on
 * each package in turn. The header strings of added packages are concatenated and returned, while
 * failed packages are recorded in mFailItemMap. Cancellation, worker-thread errors and fatal
 * file-manager codes stop the work and surface as MMException.
 */
package com.lge.mobilemigration.model.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lge.bnr.utils.BnRException;
import com.lge.bnr.utils.IBNRProgressListener;
import com.lge.mobilemigration.extlibs.Tar;
import com.lge.mobilemigration.service.interfaces.ModelBridgeInterface;
import com.lge.mobilemigration.utils.BNRJavaUtil;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.ResultItemVO;
import com.lge.mobilemigration.utils.SystemUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppManager extends ModelBridgeInterface {
    /**
     * Base folder for per-package OBB data; a package's folder under it, if present, is added to
     * that package's tar.
     */
    public static final String OBB_PATH                = "storage/emulated/0/Android/obb/";
    /**
     * Source paths containing this are resolved through getPaidAppApk to the first APK found in
     * the same directory.
     */
    public static final String PAID_APP_PATH           = "/mnt/asec";
    private String             mTmpBackupPath;
    private ArrayList<String>  mAppList;
    private Map<String, String> mAppLabelList;

    /**
     * Marker stored in tarCompleteQueue in place of a tar path when a package could not be
     * archived.
     */
    private final String       BACKUP_FAIL             = "2";

    private final String       EXT_APK                 = ".apk";
    /**
     * Header record per package, written by BackupThread and read then removed by the consuming
     * loop.
     */
    private HashMap<String, StringBuffer> headerInfoMapper;
    /**
     * Handoff between BackupThread and the calling thread: the key is the package name and the
     * value is its tar path or BACKUP_FAIL. It is synchronized because both threads use it.
     */
    private Map<String, String> tarCompleteQueue;
    private Bundle mAppLabelMapper;
    private Bundle mPubSrcMapper;
    private Bundle mMarketInfoMapper;
    private Bundle mVerCodeMapper;
    private Bundle mVerNameMapper;
    private Bundle mHomeLinkAppMapper;
    /**
     * Set by the IconBackupThread callback; once it is non-null, the consuming loop stops waiting
     * and throws it.
     */
    private ErrorCode mBackupThreadExceptionCode;
    /**
     * Failed items are keyed by 500 plus the running failure count, so the first failure is 501
     * and the second is 502.
     */
    private Map<Integer, ResultItemVO>  mFailItemMap;
    /**
     * Written by BackupThread when tar creation reports MEMORY_FULL; the consuming loop throws it
     * on the next package.
     */
    private ErrorCode mErrorCode;

    public AppManager(Context context) {
        super(context);
        headerInfoMapper = new HashMap<String, StringBuffer>();
        tarCompleteQueue = Collections.synchronizedMap(new HashMap<String,String>());
        mAppLabelMapper = new Bundle();
        mPubSrcMapper = new Bundle();
        mMarketInfoMapper = new Bundle();
        mVerCodeMapper = new Bundle();
        mVerNameMapper = new Bundle();
        mHomeLinkAppMapper = new Bundle();
        mBackupThreadExceptionCode = null;
        mFailItemMap = new HashMap<Integer, ResultItemVO>();
        mErrorCode = ErrorCode.NO_ERROR;
    }

    public void setTmpBackupPath(String path) {
        mTmpBackupPath = path;
    }

    public Map<Integer, ResultItemVO> getFailJobMap() {
        return mFailItemMap;
    }

    /**
     * appList sets the order of processing and output, and appLabelList maps package names to the
     * labels put on failure items. Returns the concatenated header records.
     */
    public String doBackup(ArrayList<String> appList, Map<String, String> appLabelList) throws MMException {
        mAppList = appList;
        mAppLabelList = appLabelList;

        // The listener's cancel flag is whatever mEventCB.setProgress returned on the latest byte
        // report, so the file manager sees a cancellation on its next check.
        mLBF.setProgressListener(new IBNRProgressListener() {
            private boolean mIsCancel = false;

            public boolean isCancel() {
                return mIsCancel;
            }

            public void getExecutedBytes(int executedSize) {
                mIsCancel = mEventCB.setProgress(executedSize);
            }

            public void setSubProgress(int arg0) {
            }
        });

        return backupAppByMultiThread();
    }

    @Override
    public Map<Integer, ResultItemVO> doBackup(ArrayList<Integer> items) throws MMException {return null;};

    /**
     * Tar production runs on BackupThread and icon backup on IconBackupThread, while this thread
     * adds each finished tar to the file manager in mAppList order. It waits for the icon thread
     * only after every package has been handled.
     */
    private String backupAppByMultiThread() throws MMException {
        StringBuffer buff = new StringBuffer();
        BackupThread tarThread = new BackupThread();
        IconBackupThread iconBackupThread = new IconBackupThread(mAppList,
                                                                 mTmpBackupPath,
                                                                 mContext,
                                                                 mEventCB,
                                                                 new IIconBackupTreadException() {

            public void setExceptionCode(ErrorCode result) {
                mBackupThreadExceptionCode = result;
            }
        }, false);

        tarThread.start();
        iconBackupThread.start();

        mEventCB.beginCategory(500, 94);

        // j counts the failed items and is used as their index
        for (int  i = 0, j = 0; i < mAppList.size(); i++) {
            String sPkgName = mAppList.get(i);
            MMLog.d("sPkgName : " + sPkgName);
            File sSourceFile = null;

            try {

                MMLog.d("backupAppByMultiThread()   wait until completing tar");
                // Spins until BackupThread queues this package. An icon-thread error or a
                // cancellation also ends the wait, and the key may then still be absent.
                while  (!tarCompleteQueue.containsKey(sPkgName)) {
                    if  (mBackupThreadExceptionCode != null || mInterface.isCancelled())
                        break;
                }

                if  (mInterface.isCancelled()){
                    MMLog.d("backupAppByMultiThread() Cancelled.  stopThread and throw MMException(USER_CANCEL)");
                    tarThread.stopThread();
                    iconBackupThread.stopThread();
                    throw new MMException(ErrorCode.USER_CANCEL);
                }

                // This check comes before the per-package fail marker, so a MEMORY_FULL from
                // BackupThread aborts the whole backup instead of being logged as one failed item.
                if (mErrorCode != ErrorCode.NO_ERROR){
                    throw new MMException(mErrorCode);
                }

                // BackupThread marked this package as failed, for example because PackageManager
                // did not find it. The package is recorded with its label and the loop moves on.
                if  (BACKUP_FAIL.equals(tarCompleteQueue.get(sPkgName))) {
                    MMLog.d("BACKUP_FAIL : " + sPkgName);
                    j++;
                    ResultItemVO failItem = new ResultItemVO();
                    failItem.setGroupIndex(500);
                    failItem.setIndex(j);
                    failItem.setPackageName(mAppLabelList.get(sPkgName));
                    failItem.setError(true);
                    failItem.setFailCode(ErrorCode.FILE_NOT_FOUND.value());
                    mFailItemMap.put(500 + j, failItem);
                    headerInfoMapper.remove(sPkgName);
                    tarCompleteQueue.remove(sPkgName);
                    continue;
                } else  {
                    // This branch is also reached when the wait ended on an icon-thread error with
                    // no queue entry, because get returns null and the fail check is then false.
                    if  (mBackupThreadExceptionCode != null) {
                        throw new MMException(mBackupThreadExceptionCode);
                    } else {
                        // In multi-transfer mode BackupThread queues the path without writing a
                        // tar, so this File may not exist on disk.
                        sSourceFile = new File(tarCompleteQueue.get(sPkgName));
                        mLBF.addApplicationItem(sPkgName, sPkgName, sSourceFile, BNRMediator.getInstance().isMultiTransfer());
                        buff.append(headerInfoMapper.get(sPkgName));
                        headerInfoMapper.remove(sPkgName);
                        tarCompleteQueue.remove(sPkgName);
                    }

                }

            } catch (BnRException be) {
                be.printStackTrace();

                // These four codes are fatal: both worker threads are told to stop before the code
                // is mapped to an MMException below.
                switch (be.getErrorCode()) {
                    case LBFILEMGR_FAIL_TO_WRITE:
                    case LBFILEMGR_FILE_NOT_FOUND:
                    case ETC_CANCEL_ALL:
                    case ETC_MEMORY_FULL:
                        tarThread.stopThread();
                        iconBackupThread.stopThread();
                        break;
                    default:
                        break;
                }

                switch (be.getErrorCode()) {
                    case LBFILEMGR_FAIL_TO_WRITE:
                    case LBFILEMGR_FILE_NOT_FOUND:
                    // A write failure or missing file is reported as NO_SDCARD if storage was
                    // unmounted, otherwise as MEMORY_FULL.
                    if (mEventCB.isUnMounted()) {
                        throw new MMException(ErrorCode.NO_SDCARD);
                    } else {
                        throw new MMException(ErrorCode.MEMORY_FULL);
                    }
                    case ETC_CANCEL_ALL:
                        throw new MMException(ErrorCode.USER_CANCEL);
                    case ETC_MEMORY_FULL:
                        throw new MMException(ErrorCode.MEMORY_FULL);
                    default:
                        break;
                }


                // Any other BnRException becomes a failure item without a package name, numbered
                // in the same sequence as BACKUP_FAIL entries.
                j++;
                ResultItemVO failItem = new ResultItemVO();
                failItem.setGroupIndex(500);
                failItem.setIndex(j);
                failItem.setError(true);
                failItem.setFailCode(ErrorCode.FILE_NOT_FOUND.value());
                mFailItemMap.put(500 + j, failItem);

                // Both threads keep running so the remaining packages are still published.
                continue;

            } finally {
                // The queue entry is removed only after a successful add, so this deletes only
                // tars that were already handed over. Failed packages, and those whose add threw,
                // keep their file here.
                if (!tarCompleteQueue.containsKey(sPkgName) && sSourceFile != null && sSourceFile.exists()) {
                    MMLog.d("delete apk tar");
                    sSourceFile.delete();
                }
            }
        }
        mEventCB.endCategory(500);

        // Busy-waits for the icon thread to finish before the headers are returned.
        while (iconBackupThread.isAlive()) {
            continue;
        }

        return buff.toString();
    }

    /**
     * Packs everything in the AppIcon folder under the temporary path into AppIcon.tar with an
     * "AppIcon/" prefix and registers it as its own category, then deletes the folder and the tar.
     * mTmpBackupPath is joined without a separator. On a BnRException the files are kept, and
     * codes not mapped below are swallowed.
     */
    public void backupAppIcon() throws MMException {
        String sSrcIconPath = mTmpBackupPath + "AppIcon";
        ArrayList<File> files = FileUtils.getFileList(sSrcIconPath);

        Tar tar = new Tar();
        try {
            tar.setDirPrefix("AppIcon/");
            tar.runTar(mTmpBackupPath + "AppIcon.tar", files);
            String id = mLBF.addBackupCategory("AppIcon");
            mLBF.addCategoryDataFile(id, new File(mTmpBackupPath + "AppIcon.tar"), BNRMediator.getInstance()
                    .isMultiTransfer());

            FileUtils.deleteAllFile(sSrcIconPath, true);
            new File(mTmpBackupPath + "AppIcon.tar").delete();
        } catch (BnRException be) {
            be.printStackTrace();

            switch (be.getErrorCode()) {
                case LBFILEMGR_FAIL_TO_WRITE:
                case LBFILEMGR_FILE_NOT_FOUND:
                    if (mEventCB.isUnMounted()) {
                        throw new MMException(ErrorCode.NO_SDCARD);
                    } else {
                        throw new MMException(ErrorCode.MEMORY_FULL);
                    }
                case ETC_CANCEL_ALL:
                    throw new MMException(ErrorCode.USER_CANCEL);
                case ETC_MEMORY_FULL:
                    throw new MMException(ErrorCode.MEMORY_FULL);
                default:
                    break;
            }
        }
    }

    /**
     * Builds a tar for one package at backupPath/<package>.tar with the same contents as
     * BackupThread. Returns null if the package is unknown, and still returns the path when tar
     * creation threw.
     */
    public String backupAppForOnePkg(String sPkgName, String backupPath) {
        PackageManager mPm = mContext.getPackageManager();
        String sTarPath = null;

        try {
            ApplicationInfo ai = mPm.getApplicationInfo(sPkgName, 0);
            sTarPath = backupPath + '/' + ai.packageName + ".tar";

            String sSrcPath = ai.publicSourceDir;

            if (sSrcPath.contains(PAID_APP_PATH)) {
                sSrcPath = getPaidAppApk(sSrcPath);
            }

            Tar tar = new Tar();

            File sSourceFile = new File(sSrcPath);
            ArrayList<File> files = new ArrayList<File>();
            files.add(sSourceFile);
            MMLog.d("add apk : " + sSourceFile.getPath());

            String[] apkPaths = null;

            // Below Android P the split APK paths come from SystemUtils; from P on,
            // ApplicationInfo.splitSourceDirs is used. Only entries that exist and end in .apk, in
            // any letter case, are added.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                apkPaths = SystemUtils.getSplitCodePaths(mContext,sPkgName);
            else
                apkPaths = ai.splitSourceDirs;

            if (apkPaths != null) {
                int nApkSize = apkPaths.length;
                for (int j = 0; j < nApkSize; j++) {
                    if (apkPaths[j] == null)
                        continue;
                    File cf = new File(apkPaths[j]);
                    if (cf.exists() && cf.getName().toLowerCase().endsWith(EXT_APK)) {
                        files.add(cf);
                        MMLog.d("add apk : " + cf.getPath());
                    }
                }
            }

            MMLog.d("sSrcPath.substring " + sSrcPath.substring(0, sSrcPath.lastIndexOf("/")));

            String sAdditionalFilePath = OBB_PATH + ai.packageName;
            if (new File(sAdditionalFilePath).exists()) {
                files.addAll(FileUtils.getFileList(sAdditionalFilePath));
            }

            // The prefix is the base APK's directory with its trailing slash; for example,
            // "/data/app/pkg-1/base.apk" gives "/data/app/pkg-1/".
            tar.setDirPrefix(sSrcPath.substring(0, sSrcPath.lastIndexOf("/") + 1));
            tar.runTar(sTarPath, files, 1);

        } catch (MMException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return sTarPath;
    }

    /**
     * Returns the first file, in listFiles order, in the directory holding filePath whose absolute
     * path contains ".apk". It returns an empty string if filePath is null, the directory cannot
     * be listed or nothing matches.
     */
    private String getPaidAppApk(String filePath) {
        if (filePath != null) {
            FileFilter filterApk = new FileFilter() {
                public boolean accept(File file) {
                    if (file != null && file.getAbsolutePath().contains(".apk")) {
                        return true;
                    }
                    return false;
                }
            };

            File[] files = new File(filePath.substring(0, filePath.lastIndexOf("/"))).listFiles(filterApk);

            if (files != null && files.length > 0)
                return files[0].getAbsolutePath();

        }
        return new String("");
    }

    /**
     * Producer thread: for each package in mAppList order it builds the header record and the tar,
     * then queues either the tar path or BACKUP_FAIL. stopThread takes effect only before the next
     * package starts.
     */
    class BackupThread extends Thread {
      private boolean mIsRunning;

      public void stopThread(){
          mIsRunning = false;
      }

      public void run(){

          mIsRunning = true;
          PackageManager mPm = mContext.getPackageManager();
          String sPackgeName = null, sTarPath = null;
          StringBuffer buff;
          for (int i = 1; i <= mAppList.size(); i++) {
              if  (mIsRunning == false) break;

              try {
                  sPackgeName = mAppList.get(i - 1);

                  MMLog.d("sPackageName : " + sPackgeName);

                  ApplicationInfo  ai = mPm.getApplicationInfo(sPackgeName, 0);
                  PackageInfo pi = mPm.getPackageInfo(ai.packageName, 0);

                  String sSrcPath = ai.publicSourceDir;

                  if (sSrcPath.contains(PAID_APP_PATH)) {
                      sSrcPath = getPaidAppApk(sSrcPath);
                  }

                  sTarPath = mTmpBackupPath + ai.packageName + ".tar";

                  buff = new StringBuffer();
                  String sInstaller = mPm.getInstallerPackageName(ai.packageName);
                  if (sInstaller == null)
                      sInstaller = "none";

                  // Record layout:
                  // package@@label@@sourcePath@@installer@@versionCode@@versionName@@homeLinkValue##,
                  // where the installer is "none" when PackageManager returns null.
                  buff.append(ai.packageName + "@@")
                  .append(ai.loadLabel(mPm) + "@@")
                  .append(sSrcPath + "@@")
                  .append(sInstaller + "@@")
                  .append(pi.versionCode + "@@")
                  .append(pi.versionName + "@@")
                  .append(mHomeLinkAppMapper.getString(pi.packageName) + "##");

                  headerInfoMapper.put(ai.packageName, buff);

                  File sSourceFile = new File(sSrcPath);
                  // apkSize sums the base APK, each accepted split and the OBB folder. It is used
                  // only as the progress amount in multi-transfer mode.
                  long apkSize = sSourceFile.length();
                  ArrayList<File> files = new ArrayList<File>();

                  files.add(sSourceFile);
                  MMLog.d("add apk : " + sSourceFile.getPath());

                  String[] apkPaths = null;

                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                      apkPaths = ai.splitSourceDirs;
                  else
                      apkPaths = SystemUtils.getSplitCodePaths(mContext,ai.packageName);

                  if (apkPaths != null) {
                      int nApkSize = apkPaths.length;
                      File cf;
                      for (int p = 0; p < nApkSize; p++) {
                          if (apkPaths[p] == null)
                              continue;
                          cf = new File(apkPaths[p]);
                          if (cf.exists() && cf.getName().toLowerCase().endsWith(EXT_APK)) {
                              files.add(cf);
                              apkSize += cf.length();
                              MMLog.d("add apk : " + cf.getPath());
                          }
                      }
                  }
                  

                  MMLog.d("sSrcPath.substring " + sSrcPath.substring(0, sSrcPath.lastIndexOf("/")));

                  File additionalFile = null;
                  String tmpAdditionalPath = OBB_PATH + ai.packageName;
                  additionalFile = new File(tmpAdditionalPath);
                  if (additionalFile.exists()) {
                      files.addAll(FileUtils.getFileList(tmpAdditionalPath));
                      apkSize += BNRJavaUtil.getAllSize(additionalFile.getPath());
                  }

                  // In multi-transfer mode no tar is written; progress advances by apkSize and the
                  // tar path is still queued.
                  if  (BNRMediator.getInstance().isMultiTransfer() == false)
                      new Tar().runTar(sTarPath, files, 1);
                  else{
                      mEventCB.setProgress(apkSize);
                  }

                  // The path is queued after the header record has been stored in
                  // headerInfoMapper.
                  tarCompleteQueue.put(ai.packageName, sTarPath);

              } catch (PackageManager.NameNotFoundException nne) {
                  MMLog.e("Package Not Found : " + sPackgeName);
                  // Queuing the marker lets the waiting loop proceed instead of spinning on a
                  // package that will never be archived.
                  tarCompleteQueue.put(sPackgeName, BACKUP_FAIL);

              } catch (MMException e) {
                  e.printStackTrace();

                  (new File(sTarPath)).delete();

                  // Only MEMORY_FULL aborts the backup; other tar errors just mark this package as
                  // failed.
                  if  (e.getErrorCode() == ErrorCode.MEMORY_FULL)
                      setErrorCode(ErrorCode.MEMORY_FULL);

                  tarCompleteQueue.put(sPackgeName, BACKUP_FAIL);
              }
          }
      }

      private void setErrorCode(ErrorCode result){
          mErrorCode = result;
      }
  }
}
