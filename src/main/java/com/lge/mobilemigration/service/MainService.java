/*
 * Runs a backup job on a worker thread and can then send the result over Wi-Fi Direct or an OTG
 * link, reporting progress through a foreground notification and a static UI bridge.
 * onStartCommand picks one action from the intent's "Message" extra. A backup start prepares the
 * wake lock, file names and preferences, then mBackupRunnable backs up PIM, media and app groups
 * in that order, writes the link backup file and finishes in finalBackup. The "service" preference
 * flags isBackupRunning, isTransferRunning and isConnected are shared state. The receivers, the
 * keep-alive thread and the Wi-Fi callback read them to decide whether to cancel a backup or end a
 * transfer.
 */
package com.lge.mobilemigration.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lge.bnr.lbf.LinkBackup;
import com.lge.bnr.utils.BnRErrorCode;
import com.lge.bnr.utils.BnRException;
import com.lge.bnr.utils.storage.StorageLocation;
import com.lge.mobilemigration.model.apps.AppManager;
import com.lge.mobilemigration.model.apps.utils.AppInfo;
import com.lge.mobilemigration.model.media.MediaManager;
import com.lge.mobilemigration.model.media.utils.MediaStoreScan;
import com.lge.mobilemigration.model.pims.PimManager;
import com.lge.mobilemigration.network.ErrorMatcher;
import com.lge.mobilemigration.network.IWirelessQMoveCallback;
import com.lge.mobilemigration.network.IWirelessQMoveModule;
import com.lge.mobilemigration.network.QMOVE_CONNECTION_STATE;
import com.lge.mobilemigration.network.QMOVE_MODE;
import com.lge.mobilemigration.network.QMOVE_WIFI_STATE;
import com.lge.mobilemigration.network.WirelessQMoveModuleDirect;
import com.lge.mobilemigration.service.interfaces.BackupFileManager;
import com.lge.mobilemigration.service.interfaces.DeviceInfo;
import com.lge.mobilemigration.service.interfaces.ServiceStatus;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.vo.GroupVO;
import com.lge.mobilemigration.ui.vo.MigrationListVO;
import com.lge.mobilemigration.ui.vo.MigrationVO;
import com.lge.mobilemigration.utils.BNRJavaUtil;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.BNRSystemUtil;
import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.ICallback;
import com.lge.mobilemigration.utils.JsonUtil;
import com.lge.mobilemigration.utils.MMConstants;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.MediaScanner;
import com.lge.mobilemigration.utils.ResultItemVO;
import com.lge.mobilemigration.utils.StorageManager;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;
import com.lge.mobilemigration.utils.SystemUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MainService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
     * startBackup and retryBackup read the power service through it.
     */
    private static MainService sInstance = null;

    /**
     * Client-mode Wi-Fi module created in initWirelessModule. stopWifiModule releases it but keeps
     * the reference; only onDestroy releases it and sets it to null.
     */
    private IWirelessQMoveModule mWirelessModule;
    private Context mCtx = null;
    /**
     * Static bridge to the UI. It holds the fatal error code, the cancel and low-battery flags,
     * the service status and storage information. Nearly every path reads it, and onDestroy sets
     * it to null.
     */
    private static UIBridgeInterface sInterface = null;
    /**
     * Event hub that onCreate registers mCallback on. getServiceEvent exposes it so backup code
     * outside this class can reach the progress callbacks.
     */
    private CallBackEvent mEventCB = new CallBackEvent();

    /**
     * LinkBackup of the current run. makeLinkBackupPhase1 creates it, makeLinkBackupPhase2
     * finishes it, and getLBF exposes it.
     */
    private LinkBackup mLBF = null;
    private MigrationListVO mJobList = null;
    private PimManager mPIMs = null;
    private MediaManager mMedias = null;
    private AppManager mApps = null;

    /**
     * Directory and base name of the backup file. startBackup resolves them fresh; retryBackup
     * reuses them when they are non-empty. They are used for the XML side files, for deletion
     * after errors and for Wi-Fi sending.
     */
    private String mBackupPath = null;
    private String mBackupName = null;
    /**
     * Temporary directory the PIM and app managers write into. clearWorkSpace deletes its contents
     * on every onStartCommand and at the end of every backup.
     */
    private String mPimWorkSpace = null;

    private INotiManager mNoti = null;
    private NotificationHandler mNotiHandler = new NotificationHandler(MainService.this);
    /**
     * Counters of group outcomes for one run. Each backed-up group adds one to either the success
     * or the fail count, never one per item. They feed the completion notification, and
     * clearServiceResources resets them.
     */
    private int mSuccessCount = 0;
    private int mFailCount = 0;
    /**
     * Fail count seen at the previous getGroupStatus call, so each call can tell whether the group
     * that just ended added a failure.
     */
    private int mPrevFailCount = 0;

    /**
     * Files returned by LinkBackup.makeBackup. finalBackup renames and media-scans them, and
     * runMediaScan removes their MediaStore rows.
     */
    private File[] mCompleteFileList = null;

    /**
     * Turns raw progress callbacks into per-group and total progress. onCreate builds it once, and
     * setProgressConverter configures it for each run.
     */
    private ProgressConverter mProgressConverter = null;
    /**
     * Partial wake lock that keeps the CPU running for the worker. startBackup and retryBackup
     * acquire it; it is released only in onDestroy or in the uncaught-exception handler.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private SharedPreferences mSharedPrefs = null;
    /**
     * Default uncaught-exception handler found in onCreate. The service's own handler cleans up
     * and then passes the crash on to it.
     */
    private Thread.UncaughtExceptionHandler mAndroidDefaultEUH = null;

    /**
     * Concurrent map from job index to item result. The worker replaces it with each merged
     * result, and the notification code reads it from the main thread.
     */
    private Map<Integer, ResultItemVO> mResultItemList = new ConcurrentHashMap<Integer, ResultItemVO>();

    /**
     * Backup worker thread. onDestroy joins it before clearing the fields the worker uses.
     */
    private Thread mThread = null;
    /**
     * Keep-alive thread started by keepWifiConnection. Interrupting it ends its sleep loop.
     */
    private Thread mKeepConnectionThread = null;

    /**
     * Holds the service through a weak reference, so a queued message does not keep a destroyed
     * service reachable. A cleared reference is only logged.
     */
    private static class NotificationHandler extends Handler {
        private WeakReference<MainService> mService = null;

        public NotificationHandler(MainService service) {
            mService = new WeakReference<MainService>(service);
        }

        /**
         * mCallback.OnProgress posts message 101 from the worker, which moves sendProgressData
         * onto the thread that created the service. Any other what value is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            MainService service = mService.get();
            MMLog.d("handleMessage()   msg.what : " + msg.what);
            if (service != null) {
                switch (msg.what) {

                    case 101:
                        service.sendProgressData();
                        break;

                    default:
                        break;
                }
            } else {
                MMLog.e("Service is Null");
            }
        }
    }

    /**
     * Worker state: the job lists split by kind, the category string stored in the backup, and the
     * completed-job strings read by makeLinkBackupPhase2. These live in the runnable and persist
     * across runs, so clearValues must run first in each doBackup to drop the previous run's
     * entries.
     */
    private Runnable mBackupRunnable = new Runnable() {
        StringBuffer mCompleteList = new StringBuffer();
        ArrayList<Integer> mPimList = new ArrayList<Integer>();
        ArrayList<Integer> mMediaList = new ArrayList<Integer>();
        ArrayList<String> mAppList = new ArrayList<String>();
        Map<String, String> mAppLabelList = new HashMap<String, String>();
        StringBuffer mCategoryList = new StringBuffer();
        String mCompleteAppPkgName = "";
        int mErrorCode = ErrorCode.NO_ERROR.value();

        // Besides emptying the lists and strings, this sets the bridge's fatal code back to
        // NO_ERROR. The later NO_ERROR checks in handleException and finalBackup then reflect only
        // this run.
        private void clearValues() {

            mErrorCode = ErrorCode.NO_ERROR.value();

            sInterface.setFatalErrorCode(mErrorCode);
            mPimList.clear();
            mMediaList.clear();
            mAppList.clear();
            mAppLabelList.clear();

            if (mCompleteList == null) {
                mCompleteList = new StringBuffer();
            } else if (mCompleteList.length() > 0) {
                mCompleteList.delete(0, mCompleteList.length());
            }


            if (mCategoryList == null) {
                mCategoryList = new StringBuffer();
            } else if (mCategoryList.length() > 0) {
                mCategoryList.delete(0, mCategoryList.length());
            }

            mCompleteAppPkgName = "";
        }

        // A null or empty map writes no medialist.xml at all.
        private void makeMediaListXMLFile(Map<Integer, File> IDToPathMap) {
            if (IDToPathMap == null || (IDToPathMap != null && IDToPathMap.size() < 1)) {
                return;
            }
            String xmlString = buildMediaListXMLString(IDToPathMap);
            createXMLFile(xmlString, "medialist");
        }

        // The check reads the worker's own app list, and the file is written only when it has
        // entries.
        private void makeDownloadAppListXMLFile(ArrayList<String> packageNames) {
            if (mAppList.size() > 0) {
                String xmlString = buildDownloadAppListXMLString(packageNames);
                createXMLFile(xmlString, "downloadapplist");
            }
        }

        // Builds a DOM with a medialist root and one file element per map entry. Each element
        // carries the id, the path rewritten by FileUtils.replaceAbsolutePath, and the file length
        // in bytes. A Transformer serialises the DOM, with indentation, into a string. Elements
        // follow the map's iteration order.
        private String buildMediaListXMLString(Map<Integer, File> IDToPathMap) {
            DocumentBuilder builder = null;
            Document doc = null;
            Element root = null;
            String xmlString = null;
            try {
                DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
                builder = domfac.newDocumentBuilder();
                doc = builder.newDocument();

                root = doc.createElement("medialist");
                doc.appendChild(root);

                Iterator<Map.Entry<Integer, File>> it = IDToPathMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, File> entry = it.next();
                    int id = entry.getKey();
                    String path = entry.getValue().getAbsolutePath();
                    path = FileUtils.replaceAbsolutePath(mCtx, path);
                    String size = Long.toString(entry.getValue().length());
                    MMLog.e("media id : " + id + ", path : " + path + ", size : " + size);

                    Node file = doc.createElement("file");
                    ((Element)file).setAttribute("id", String.valueOf(id));
                    ((Element)file).setAttribute("path", path);
                    ((Element)file).setAttribute("size", size);

                    root.appendChild(file);
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = null;
            StringWriter writer = new StringWriter();
            Properties properties = new Properties();
            properties.setProperty(OutputKeys.INDENT, "yes");
            try {
                transformer = tf.newTransformer();
                transformer.setOutputProperties(properties);
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }

            xmlString = writer.getBuffer().toString();
            MMLog.d("xmlString : " + xmlString);

            return writer.getBuffer().toString();
        }

        // Uses the same DOM-to-string approach as the media list. A leading attr element carries
        // the bridge's estimated backup size, followed by one file element per package name in
        // list order.
        private String buildDownloadAppListXMLString(ArrayList<String> packageNames) {
            DocumentBuilder builder = null;
            Document doc = null;
            Element root = null;
            Element attr = null;
            String xmlString = null;
            try {
                DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
                builder = domfac.newDocumentBuilder();
                doc = builder.newDocument();

                root = doc.createElement("downloadapplist");
                doc.appendChild(root);

                attr = doc.createElement("attr");
                ((Element)attr).setAttribute("size", Long.toString(sInterface.getEstimatedBackupSize()));
                root.appendChild(attr);

                for (String Name : packageNames) {
                    String packageName = Name;
                    MMLog.e("package name : " + packageName);

                    Node file = doc.createElement("file");
                    ((Element)file).setAttribute("name", packageName);
                    root.appendChild(file);
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = null;
            StringWriter writer = new StringWriter();
            Properties properties = new Properties();
            properties.setProperty(OutputKeys.INDENT, "yes");
            try {
                transformer = tf.newTransformer();
                transformer.setOutputProperties(properties);
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }

            xmlString = writer.getBuffer().toString();
            MMLog.d("xmlString : " + xmlString);

            return writer.getBuffer().toString();
        }

        // Writes the string to <backup path>/<name>.xml. Any existing file is deleted first so the
        // content is replaced. Both writers are closed in finally, even when the write throws.
        private void createXMLFile(String xmlString, String xmlFileName) {
            FileWriter fileWriter = null;
            BufferedWriter writer = null;
            File xmlFile = new File(mBackupPath + "/" + xmlFileName + ".xml");

            if (xmlFile.exists()) {
                xmlFile.delete();
                MMLog.e(xmlString + " file is deleted!");
            }

            try {
                fileWriter = new FileWriter(xmlFile);
                writer = new BufferedWriter(fileWriter, 1024);
                writer.write(xmlString);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            // Scanning registers the new file with the media store. The scan is skipped when the
            // write left no file behind.
            if (xmlFile.exists()) {
                MediaScannerConnection
                .scanFile(
                    mCtx,
                    new String[]{xmlFile.getAbsolutePath()},
                    new String[]{"application/octet-stream"},
                    null);
            }
        }

        // Sorts jobs by index / 100. Indices in the 300s go to the PIM list and those in the 700s
        // to the media list, except 300 and 700 themselves. Jobs in the 500s that have a package
        // name go to the app list. Each accepted job is appended to the category string: index 301
        // gives "301@!@!", and package x.y with label Y gives "500@@x.y@@Y@!@!". When AppInfo
        // finds no label, the package name takes its place in both the label map and the string.
        private void doSeparateList(MigrationListVO pJobList) {
            if (pJobList == null) {
                MMLog.e("null == pJobList");
                return;
            }

            for (int i = 0; i < pJobList.size(); i++) {
                MigrationVO migrationVO = pJobList.getItemList(i);

                int iJobIndex = migrationVO.getIndex();
                switch (iJobIndex / 100) {
                    case 3:
                        if (iJobIndex != 300) {
                            mPimList.add(iJobIndex);
                            MMLog.v("iJobIndex = " + iJobIndex);
                            if (mCategoryList != null) {
                                mCategoryList.append(String.valueOf(iJobIndex)).append("@!@!");
                            }
                        }
                        break;

                    case 5:
                        if (migrationVO.getPackageNm() != null) {
                            String iJobPackageName = AppInfo.getAppLabel(mCtx,migrationVO.getPackageNm());
                            mAppList.add(migrationVO.getPackageNm());

                            if (mAppList != null) {
                                if(iJobPackageName != null) {
                                    mAppLabelList.put(migrationVO.getPackageNm(), iJobPackageName);
                                } else {
                                    mAppLabelList.put(migrationVO.getPackageNm(), migrationVO.getPackageNm());
                                }
                                mCategoryList.append(500).append("@@");
                                mCategoryList.append(migrationVO.getPackageNm()).append("@@");
                                if(iJobPackageName != null) {
                                    mCategoryList.append(iJobPackageName).append("@!@!");
                                } else {
                                    mCategoryList.append(migrationVO.getPackageNm()).append("@!@!");
                                }
                            }

                        }
                        break;

                    case 7:
                        if (iJobIndex != 700) {
                            mMediaList.add(iJobIndex);
                            MMLog.v("iJobIndex = " + iJobIndex);
                            if (mCategoryList != null) {
                                mCategoryList.append(String.valueOf(iJobIndex)).append("@!@!");
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Creates the LinkBackup in mBackupPath under mBackupName and stamps device, category and
        // time attributes. It chooses SD card or internal storage from the bridge's storage type.
        // It then creates a blank file sized for the total job count (PIM, media and app list
        // sizes added) and the media item count. Throws MMException UNKNOWN when the path or name
        // is unset.
        private LinkBackup makeLinkBackupPhase1(String sCategoryList, String sAdminGoogleAccount)
            throws BnRException, MMException {
            if ((mBackupPath == null) || (mBackupName == null)) {
                throw new MMException(ErrorCode.UNKNOWN);
            }

            LinkBackup lbf = new LinkBackup(mBackupPath, mBackupName);
            // OTG copy, or Wi-Fi transfer to a receiver with a FAT formatted SD card
            if (BNRMediator.getInstance().isOTGCopyMode() ||
                    (sInterface != null &&
                    sInterface.isWiFiTransfer() && BNRMediator.getInstance().getIsReceiverSDCardFat())) {
                lbf.setForce4GPartition(true);
            }

            lbf.setBackupAttribute("model_name", Build.MODEL);
            lbf.setBackupAttribute("product_info", Build.PRODUCT);
            lbf.setBackupAttribute("os_version", Build.VERSION.RELEASE);
            lbf.setBackupAttribute("category_list", sCategoryList);
            lbf.setBackupAttribute("backup_way", "manual");
            lbf.setBackupAttribute("QuickTransfer", Boolean.FALSE.toString());
            lbf.setBackupAttribute("backup_time", SystemUtils.getCurrentWorkTime("yyyyMMddHHmmss"));
            lbf.setBackupAttribute("settingVersionName", "3.2.0.00");

            // The Google account attribute is written only when SystemUtils found an account name.
            if (sAdminGoogleAccount != null) {
                lbf.setBackupAttribute("google_accounts", sAdminGoogleAccount);
            }


            // Any storage type other than SD_CARD is saved to internal storage.
            StorageType storageType = sInterface.getStorageType();
            if (StorageType.SD_CARD.equals(storageType)) {
                lbf.setSaveLocation(StorageLocation.SD_CARD);
            } else {
                lbf.setSaveLocation(StorageLocation.INTERNAL_STORAGE);
            }

            lbf.setBackupName(mBackupName);

            // Counts individual media items, not groups, so the blank file can reserve room per
            // item.
            int nJobCount = new MediaManager(mCtx).getMediaCount(mMediaList);
            lbf.createblankLBFile(mPimList.size() + mMediaList.size() + mAppList.size(), nJobCount);

            return lbf;
        }

        // The trailing comma is stripped from the completed PIM/media list, so "301,702," becomes
        // "301,702". The last two characters of the app string are dropped, so "a.b##c.d##"
        // becomes "a.b##c.d". All attributes must be set before makeBackup, which returns the
        // produced files kept in mCompleteFileList.
        private void makeLinkBackupPhase2() throws BnRException {
            if (!"".equals(mCompleteList.toString())) {
                String sPimJobIndex = mCompleteList.substring(0, mCompleteList.length() - 1);
                mLBF.setBackupAttribute("job_index", sPimJobIndex);

                // include_fail is written only when at least one PIM or media job completed; a run
                // where only apps completed leaves it unset.
                if (mFailCount > 0) {
                    mLBF.setBackupAttribute("include_fail", Boolean.TRUE.toString());
                } else {
                    mLBF.setBackupAttribute("include_fail", Boolean.FALSE.toString());
                }
            }
            if (!"".equals(mCompleteAppPkgName.toString())){
                String sAppJobIndex = mCompleteAppPkgName.substring(0, mCompleteAppPkgName.length() - 2);
                mLBF.setBackupAttribute("App_pkg_name", sAppJobIndex);
            }
            mLBF.setBackupAttribute("audio_backup", "true");

            mCompleteFileList = mLBF.makeBackup();
            // Counts are saved from the untrimmed strings; split and the empty check in
            // saveCompleteResultCount ignore the trailing separators.
            saveCompleteResultCount(mCompleteList.toString(), mCompleteAppPkgName);

        }

        // Appends every non-error job index with a trailing comma, in HashSet order rather than
        // sorted. The whole group counts once: any error or missing item makes it one failure,
        // otherwise one success. A null map counts as one failure. The loop iterates a copy of the
        // key set while looking entries up in the live map.
        private void makeCompleteResultList(Map<Integer, ResultItemVO> results) {
            if(results != null) {
                boolean bIsFailed = false;
                Set<Integer> jobIndexs = new HashSet<Integer>(results.keySet());
                for (Integer jobIndex : jobIndexs) {
                    if (jobIndex == null) continue;
                    ResultItemVO resultItemVO = results.get(jobIndex);
                    if (resultItemVO != null && (resultItemVO.isError() == false)) {
                        mCompleteList.append(jobIndex).append(",");
                    } else {
                        bIsFailed = true;
                    }
                }
                if (bIsFailed) {
                    mFailCount++;
                } else {
                    mSuccessCount++;
                }
            } else {
                mFailCount++;
            }
        }

        // Returns 13 when the fail count grew since the previous call, otherwise 12, and stores
        // the current count for the next call. Example: a failed PIM group (0 to 1) gives 13, and
        // a clean media group after it (still 1) gives 12.
        private int getGroupStatus() {
            int status = 12;
            if (mFailCount > mPrevFailCount) {
                status = 13;
            }
            mPrevFailCount = mFailCount;
            return status;
        }

        // Counts completed jobs for the "backupSuccessCount" preference. Comma-separated indices
        // below 500 count as PIM and the rest as media; non-empty "##"-separated entries count as
        // apps. Example: "301,302,701," with "a##b##" gives "P:2;M:1;A:2". It then gives
        // OTGWireMove the group indices with at least one success, in the order 300, 700, 500.
        // Nothing happens when both strings are empty.
        private void saveCompleteResultCount(String pimMedaiCompleteList, String appCompleteList) {
            if(!TextUtils.isEmpty(pimMedaiCompleteList) || !TextUtils.isEmpty(appCompleteList)){
                // split drops trailing empty strings, and the isEmpty check skips any blank pieces
                // left in the middle.
                String[] successList = pimMedaiCompleteList.split(",");
                int pimCount = 0;
                int mediaCount = 0;
                for (String successIndex : successList) {
                    if(!TextUtils.isEmpty(successIndex)){
                        int groupIndex = Integer.parseInt(successIndex);
                        if(groupIndex < 500){//pim
                            pimCount++;
                        }else{//media
                            mediaCount++;
                        }
                    }
                }

                String[] successAppList = appCompleteList.split("##");
                int appCount = 0;
                for (String successApp : successAppList) {
                    if(!TextUtils.isEmpty(successApp)){
                        appCount++;
                    }
                }

                StringBuilder sb = new StringBuilder();
                sb.append("P:").append(pimCount).append(";");
                sb.append("M:").append(mediaCount).append(";");
                sb.append("A:").append(appCount);
                MMLog.w("[saveCompleteResultCount]"+sb.toString());
                // commit writes synchronously, so the count is on disk before finalBackup reports
                // completion.
                mSharedPrefs.edit().putString("backupSuccessCount", sb.toString()).commit();

                ArrayList<Integer> migrationListForOTG = new ArrayList<Integer>();

                if(pimCount > 0){//check pim
                    migrationListForOTG.add(300);
                }
                if(mediaCount > 0){//check media
                    migrationListForOTG.add(700);
                }
                if(appCount > 0){//check app
                    migrationListForOTG.add(500);
                }

                OTGWireMove.getInstance().setMoveGroupList(migrationListForOTG);
            }
        }

        // Gives the converter a weight for each selected group before it starts. PIM groups are
        // weighted by record count and media groups by byte size. Apps add one entry under index
        // 500 for each size in the bridge's list. An empty job list, or a null map from the
        // bridge, adds nothing for that kind.
        private void setProgressConverter() throws MMException {
            try {
                if (!mPimList.isEmpty()) {
                    Map<Integer, Long> pimsSizeMap = sInterface.getPimsRecordCountMap();
                    if (pimsSizeMap != null) {
                        for (int groupIndex : mPimList) {
                            long recordCount = pimsSizeMap.get(groupIndex);
                            mProgressConverter.addPimsProgressData(groupIndex, recordCount);
                        }
                    }
                }

                if (!mMediaList.isEmpty()) {
                    Map<Integer, Long> mediaSizeMap = sInterface.getMediaSizeMap();
                    if (mediaSizeMap != null) {
                        for (int groupIndex : mMediaList) {
                            long jobSize = mediaSizeMap.get(groupIndex);
                            mProgressConverter.addMediaProgressData(groupIndex, jobSize);
                        }
                    }
                }

                if (!mAppList.isEmpty()) {
                    ArrayList<Long> appsSize = sInterface.getAppsSizeList();
                    if (appsSize != null) {
                        for (long capacity : appsSize) {
                            mProgressConverter.addAppsProgressData(500, capacity);
                        }
                    }
                }

                // The converter starts from the status that startBackup placed on the bridge.
                // sendProgressData later copies the converter's status back to the bridge.
                mProgressConverter.setServiceStatus(sInterface.getServiceStatus());
                mProgressConverter.start();
            } catch (NullPointerException e) {
                throw e;
            }
        }

        // Maps a LinkBackup error to an app error code, UNKNOWN by default. Invalid-parameter,
        // write and file-not-found errors become NO_SDCARD or NO_OTG only while storage is
        // reported unmounted. A cancel becomes LOW_BATTERY or USER_CANCEL depending on battery
        // state. Unlike the MMException overload, this one always overwrites the bridge's fatal
        // code, then updates the notification and deletes the partial backup file.
        private void handleException(BnRException exception) {
            mErrorCode = ErrorCode.UNKNOWN.value();
            BnRErrorCode errCode = exception.getErrorCode();

            MMLog.e("[handleException]errorCode = " + errCode);

            switch (errCode) {
                case INVALID_PARAM:
                case LBFILEMGR_FAIL_TO_WRITE:
                case LBFILEMGR_FILE_NOT_FOUND:
                    if (sInterface.isUnMounted()) {
                        StorageType storageType = sInterface.getStorageType();
                        mErrorCode = storageType.equals(StorageType.SD_CARD) ? ErrorCode.NO_SDCARD.value() : ErrorCode.NO_OTG.value();
                    }
                    break;

                case ETC_CANCEL_ALL:
                    mErrorCode = sInterface.isLowBattery() ? ErrorCode.LOW_BATTERY.value() : ErrorCode.USER_CANCEL.value();
                    break;

                case ETC_MEMORY_FULL:
                    mErrorCode = ErrorCode.MEMORY_FULL.value();
                    break;

                case LINKBACKUP_FAIL_TO_BACKUP_NO_DATA:
                    mErrorCode = ErrorCode.NO_DATA.value();
                    break;

                default:
                    break;
            }

            sInterface.setFatalErrorCode(mErrorCode);
            notifyErrorCodeToNoti(mErrorCode);
            BackupFileManager.deleteBackupFile(mBackupPath, mBackupName);
            MMLog.e(exception.getMessage());
            exception.printStackTrace();
        }

        // Starts from the exception's own code. USER_CANCEL becomes LOW_BATTERY when the battery
        // is low, and NO_SDCARD becomes NO_OTG when storage is not the SD card. A fatal code
        // already set on the bridge, for example by a broadcast receiver, is kept and shown; this
        // code becomes fatal only when none is set. The partial backup file is deleted in both
        // cases.
        private void handleException(MMException exception) {
            mErrorCode = exception.getErrorCode().value();
            ErrorCode errCode = exception.getErrorCode();

            MMLog.e("[handleException]errorCode = " + errCode);

            switch (errCode) {
                case USER_CANCEL:
                    if (sInterface.isLowBattery()) {
                        mErrorCode = ErrorCode.LOW_BATTERY.value();
                    }
                    break;
                case NO_SDCARD:
                    StorageType storageType = sInterface.getStorageType();
                    if (!storageType.equals(StorageType.SD_CARD)) {
                        mErrorCode = ErrorCode.NO_OTG.value();
                    }
                    break;
                default:
                    break;

            }

            MMLog.v("[handleException]sInterface.getFatalErrorCode() = " + sInterface.getFatalErrorCode() + ", mErrorCode = " + mErrorCode);
            if (ErrorCode.NO_ERROR.value() == sInterface.getFatalErrorCode()) {
                sInterface.setFatalErrorCode(mErrorCode);
                notifyErrorCodeToNoti(mErrorCode);
            } else {
                notifyErrorCodeToNoti(sInterface.getFatalErrorCode());
            }
            BackupFileManager.deleteBackupFile(mBackupPath, mBackupName);
            MMLog.e(exception.getMessage());
            exception.printStackTrace();
        }

        // Backs up each app on a separate thread once OTGWireMove reports the LBF download
        // complete, polling every 500 ms until then. Each tar is renamed with the OTG id appended
        // and media-scanned. While more than five such files exist it waits, and the count drops
        // only when something else removes them. After the last app it waits until none remain,
        // then writes "backup_done_multi" to the host.
        private void startBackupTransferAppThread() {
            String appBackupPath = BackupFileManager.getBackupDirName(mCtx);
            if (appBackupPath.endsWith("/")) {
                appBackupPath = appBackupPath.substring(0, appBackupPath.length() - 1);
            }

            final String APP_BACKUP_PATH = appBackupPath;

            Thread appThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    AppManager appMgr = new AppManager(mCtx);

                    while (true) {
                        if (OTGWireMove.getInstance().isCompleteDownloadLBF()) {
                            break;
                        } else {
                            BNRJavaUtil.sleepThread(500);
                            MMLog.d("Waiting for download LBF & Media data!!");
                        }
                    }

                    File tarPathDir = new File(APP_BACKUP_PATH);

                    for (String packageName : mAppList) {

                        MMLog.d("startBackupTransferAppThread() : " + packageName);

                        // The tar command is cleared before each package, so every backup starts
                        // without the previous package's command.
                        OTGWireMove.getInstance().setTarCmd(null);
                        String appTarPath = appMgr.backupAppForOnePkg(packageName, APP_BACKUP_PATH);

                        File tarFile = new File(appTarPath);
                        // The new name is the tar path with the OTG id appended, which is exactly
                        // the suffix the file filters below match.
                        File newTarFile = new File((appTarPath + OTGWireMove.getInstance().getOTGUId()));

                        if (tarFile.exists()) {
                            tarFile.renameTo(newTarFile);
                        }

                        MMLog.d("appTarPath : " + newTarFile.getAbsolutePath());

                        ArrayList<String> appTarPathList = new ArrayList<String>();
                        appTarPathList.add(newTarFile.getAbsolutePath());
                        runBNRMediaScan(appTarPathList);

                        String[] cmdFileList = tarPathDir.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                if (filename.endsWith(".tar" + OTGWireMove.getInstance().getOTGUId())) {
                                    MMLog.d("rename file : " + filename);
                                    return true;
                                }
                                return false;
                            }
                        });

                        // Throttle: no further app is backed up while more than five renamed tars
                        // are in the directory; a failed directory listing returns null and ends
                        // the wait.
                        while (cmdFileList != null && cmdFileList.length > 5) {
                            BNRJavaUtil.sleepThread(500);

                            cmdFileList = tarPathDir.list(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    if(filename.endsWith(".tar" + OTGWireMove.getInstance().getOTGUId())) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    }

                    String[] cmdFileList = tarPathDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.endsWith(".tar" + OTGWireMove.getInstance().getOTGUId())) {
                                MMLog.d("rename file : " + filename);
                                return true;
                            }
                            return false;
                        }
                    });

                    // Final wait: the done command is sent only after every renamed tar has
                    // disappeared from the directory.
                    while (cmdFileList != null && cmdFileList.length > 0) {

                        BNRJavaUtil.sleepThread(500);

                        cmdFileList = tarPathDir.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                if(filename.endsWith(".tar" + OTGWireMove.getInstance().getOTGUId())) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    }

                    OTGWireMove.getInstance().writeCmdToHost("backup_done_multi");
                }

                private void runBNRMediaScan(ArrayList<String> paths) {
                    MediaScanner ms = new MediaScanner(mCtx, paths,
                            new MediaScanner.ScanCompletedListener() {
                                @Override
                                public void onScanCompleted2(String path) {
                                    MMLog.i("ScanCompleted : " + path);
                                }
                            });

                    ms.runMediaScan();
                }
            });

            appThread.start();
        }

        // Renames the first fileNum produced files. Every file except the last gets the new name
        // plus its index, and the last gets the bare new name: three files with name N become N0,
        // N1 and N. The array is updated in place, so the later media scan uses the new paths.
        private void renameOTGFiles(int fileNum, String newFileName, String oldFileName) {
            for (int i = 0; i < fileNum; i++) {
                File file = mCompleteFileList[i];
                String newLBFName = null;

                if (i < (fileNum - 1)) {
                    newLBFName = file.getAbsolutePath().replace(file.getName(), newFileName) + i;
                    MMLog.d("1 : " + file.getName() + " " + newFileName + " " + i);
                } else {
                    newLBFName = file.getAbsolutePath().replace(file.getName(), newFileName);
                    MMLog.d("2 : " + file.getName() + " " + newFileName);
                }

                MMLog.d("new name : " + newLBFName);

                File newLBFFile = new File(newLBFName);
                file.renameTo(newLBFFile);
                mCompleteFileList[i] = newLBFFile;
                MMLog.d("Lbf Size " + newLBFFile.length());
            }
        }

        // Runs from doBackup's finally after every run. It clears the running flag, gives results
        // to the bridge and deletes temporary files. Only when no fatal code is set does it rename
        // and media-scan the produced files. It then starts the staged completion notification,
        // stops the service on low battery and cleans the bridge.
        private void finalBackup() {
            MMLog.d("MainService     Runnable.finalBackup()");
            mSharedPrefs.edit().putBoolean("isBackupRunning", false).commit();

            sInterface.completeBackup(mResultItemList);
            clearWorkSpace();

            final String copyOTGDoneCmd = "backupdone";

            if (ErrorCode.NO_ERROR.value() == sInterface.getFatalErrorCode()) {

                if (mCompleteFileList != null) {
                    // The first file's name is the base for renaming; in OTG copy mode the name
                    // supplied by OTGWireMove replaces it.
                    String orgLBFName = mCompleteFileList[0].getName();
                    MMLog.d("org name : " + orgLBFName);

                    if (BNRMediator.getInstance().isOTGCopyMode()) {
                        orgLBFName = OTGWireMove.getInstance().getOTGBackupName();
                        MMLog.d("OTG new name : " + orgLBFName);
                    }

                    MMLog.d("rename start");
                    int fileNum = mCompleteFileList.length;

                    if (BNRMediator.getInstance().isOTGCopyMode()) {
                        renameOTGFiles(fileNum, orgLBFName, null);
                    } else {
                        // Outside OTG mode only the last file is renamed: the base name keeps
                        // everything before its last dot and gets ".lbf". The other files keep
                        // their names.
                        File file = mCompleteFileList[fileNum - 1];
                        String newLBFName = orgLBFName.substring(0, orgLBFName.lastIndexOf(".")) + ".lbf";
                        String newLBFPath = file.getAbsolutePath().replace(file.getName(), newLBFName);
                        MMLog.d("2 : " + file.getName() + " " + newLBFName);

                        File newLBFFile = new File(newLBFPath);
                        file.renameTo(newLBFFile);
                        mCompleteFileList[fileNum - 1] = newLBFFile;
                    }
                    MMLog.d("rename end");
                }

                if (mCompleteFileList != null && mCompleteFileList.length > 0) {
                    MMLog.d("MainService     Runnable.finalBackup()   if ((mCompleteFileList) ");
                    List<File> files = Arrays.asList(mCompleteFileList);
                    ArrayList<String> paths = new ArrayList<String>();

                    for (File file : files) {
                        paths.add(file.getAbsolutePath());
                        MMLog.i("media scan: " + file.getAbsolutePath());
                    }

                    MediaScanner ms = new MediaScanner(mCtx, paths,
                        new MediaScanner.ScanCompletedListener() {
                            @Override
                            public void onScanCompleted2(String path) {
                                MMLog.d("finalBackup()    MediaScanner.ScanCompletedListener    onScanCompleted2  ");
                                // In OTG copy mode each scan completion starts OTGWireMoveService.
                                // Unless the total status is 5, it also starts a thread that waits
                                // one second and then writes "backupdone" to the host.
                                if (BNRMediator.getInstance().isOTGCopyMode()) {
                                    ServiceStatus serviceStatus = sInterface.getServiceStatus();

                                    if (serviceStatus != null && serviceStatus.getTotalStatus() != 5) {
                                        Thread writeDoneCmdThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                BNRJavaUtil.sleepThread(1000);
                                                MMLog.d("finalBackup()    onScanCompleted2    writeCmdToHost(CMD_BACKUP_DONE_STR) ");
                                                OTGWireMove.getInstance().writeCmdToHost(copyOTGDoneCmd);
                                            }
                                        }
                                        );

                                        writeDoneCmdThread.start();
                                    }

                                    Intent intent = new Intent(mCtx, OTGWireMoveService.class);
                                    startService(intent);
                                }
                            }
                        });
                    ms.runMediaScan();
                }
            }

            MMLog.d("MainService     Runnable.finalBackup()  --   notifyCompletionToNoti()");
            // Notification completion runs even after a failure; the error code set by
            // handleException is what it shows.
            notifyCompletionToNoti();

            if (sInterface.isLowBattery()) {
                stopSelf();
                MMLog.e("status LowBattery");
            }

            // The bridge is cleaned last, after completeBackup and the notification calls above
            // have read its status and results.
            sInterface.clean();
        }

        // Runs the backup in a fixed order: reset, split the job list, set up progress, create the
        // LinkBackup, then the PIM, media and app groups. After that come the optional media DB
        // backup, the multi-transfer lists and finalisation. Each group wraps its work in
        // beginGroup and endGroup, posts status 11 before and getGroupStatus after.
        // handleException maps BnRException and MMException, and finalBackup runs in finally
        // whatever the outcome.
        private void doBackup() {
            MMLog.d("MainService     Runnable.doBackup() 1");
            try {

                String adminGoogleAccount = SystemUtils.getAccountName(mCtx, "com.google");

                MMLog.d("MainService     Runnable.doBackup() 2   clearValues");
                clearValues();

                MMLog.d("MainService     Runnable.doBackup() 3   doSeparateList");
                doSeparateList(mJobList);

                MMLog.d("MainService     Runnable.doBackup() 4  setProgressConverter");
                // Progress weights must be registered before the first group begins, since the
                // converter starts here.
                setProgressConverter();

                MMLog.d("MainService     Runnable.doBackup() 5  makeLinkBackupPhase1");
                mLBF = makeLinkBackupPhase1(mCategoryList.toString(), adminGoogleAccount);

                MMLog.d("MainService     Runnable.doBackup() 6  FileUtils.makeDir");

                // 1. PIM
                FileUtils.makeDir(mPimWorkSpace);
                if (!mPimList.isEmpty()) {
                    MMLog.d("MainService     Runnable.doBackup() 7 backup PIM");
                    mProgressConverter.beginGroup(300);
                    sInterface.setGroupStatusMessage(new GroupVO(300, 11));
                    mPIMs = new PimManager(mCtx);
                    mPIMs.setTmpBackupPath(mPimWorkSpace);
                    Map<Integer, ResultItemVO> pimResult = mPIMs.doBackup(mPimList);
                    makeCompleteResultList(pimResult);
                    mProgressConverter.endGroup(300);
                    sInterface.setGroupStatusMessage(new GroupVO(300, getGroupStatus()));
                    // The merged map replaces mResultItemList, which finalBackup later passes to
                    // the bridge and the notification.
                    mResultItemList = UIBridgeInterface.mergeResult(mResultItemList, pimResult);
                }

                // 2. Media
                if (!mMediaList.isEmpty()) {
                    MMLog.d("MainService     Runnable.doBackup()  8 backup Media");

                    mProgressConverter.beginGroup(700);
                    sInterface.setGroupStatusMessage(new GroupVO(700, 11));
                    mMedias = new MediaManager(mCtx);
                    Map<Integer, ResultItemVO> mediaResult = mMedias.doBackup(mMediaList);
                    makeCompleteResultList(mediaResult);
                    mProgressConverter.endGroup(700);
                    sInterface.setGroupStatusMessage(new GroupVO(700, getGroupStatus()));
                    mResultItemList = UIBridgeInterface.mergeResult(mResultItemList, mediaResult);
                }

                // 3. App
                if (!mAppList.isEmpty()) {
                    MMLog.d("MainService     Runnable.doBackup()  9 backup App");

                    mProgressConverter.beginGroup(500);
                    sInterface.setGroupStatusMessage(new GroupVO(500, 11));
                    mApps = new AppManager(mCtx);

                    mApps.setTmpBackupPath(mPimWorkSpace);
                    // The app manager returns the completed-package string that
                    // makeLinkBackupPhase2 trims and stores; failures come separately from its
                    // fail-job map.
                    mCompleteAppPkgName = mApps.doBackup(mAppList, mAppLabelList);

                    Map<Integer, ResultItemVO> appResult = mApps.getFailJobMap();
                    mProgressConverter.endGroup(500);
                    mResultItemList = UIBridgeInterface.mergeResult(mResultItemList, appResult);
                    // Apps have no per-item result map, so the group counts as failed when the
                    // fail-job map has any entry. getGroupStatus is called below, after this
                    // count changes, so it sees this group's outcome.
                    if (appResult != null && appResult.size() > 0) {
                        mFailCount += 1;
                    } else {
                        mSuccessCount += 1;
                    }
                    sInterface.setGroupStatusMessage(new GroupVO(500, getGroupStatus()));

                    // App icons are backed up after the group status is posted, so they do not
                    // count toward the group outcome.
                    mApps.backupAppIcon();
                }

                // mMedias is set whenever this is true, because these indices can only be in the
                // media list, and a non-empty media list created the manager.
                if (isNeedMediaDBBackup()) {
                    MMLog.d("MainService     Runnable.doBackup() 10 backup Media DB");
                    mMedias.doBackupMediaDB();
                }

                // In multi-transfer mode the app list goes to BNRMediator; sendMessage later reads
                // its size as the number of app files to expect.
                if(BNRMediator.getInstance().isMultiTransfer()){
                    MMLog.d("MainService     Runnable.doBackup() 11 setMultiTransferAppList");
                    BNRMediator.getInstance().setMultiTransferAppList(mAppList);

                    if(BNRMediator.getInstance().isOTGCopyMode()){
                        //Media
                        Map<Integer,File> mediaIdToPath = BNRMediator.getInstance().getMediaBackupIDList();
                        // The XML side files are written into the backup directory before
                        // makeBackup produces the LBF.
                        makeMediaListXMLFile(mediaIdToPath);

                        //App
                        MMLog.d("MainService     Runnable.doBackup() 12  makeDownloadAppListXMLFile");
                        makeDownloadAppListXMLFile(mAppList);
                    }

                }

                MMLog.d("MainService     Runnable.doBackup() 13  makeLinkBackupPhase2");
                makeLinkBackupPhase2();

                // The cancel check in doBackup comes after the backup file exists. Throwing
                // USER_CANCEL sends the run through handleException, which deletes that file.
                if (sInterface.isCancelled()) {
                    MMLog.d("MainService.    Runnable.doBackup()   if (isCancelled)    throw MMException(USER_CANCEL) ");
                    throw new MMException(ErrorCode.USER_CANCEL);
                }

            } catch (BnRException e) {
                handleException(e);
            } catch (MMException e) {
                handleException(e);
            } finally {
                MMLog.d("MainService     Runnable.doBackup()  14  finalBackup ");
                finalBackup();
            }
        }

        // True when any of media indices 702, 703, 706 or 707 was selected; only these indices
        // trigger the media database backup.
        private boolean isNeedMediaDBBackup() {
            return mMediaList.contains(702) ||
                   mMediaList.contains(703) ||
                   mMediaList.contains(706) ||
                   mMediaList.contains(707);
        }

        @Override
        public void run() {
            doBackup();
        }
    };

    /**
     * Callbacks the backup managers reach through mEventCB. They run on the worker thread, and
     * progress crosses to the main thread through mNotiHandler.
     */
    public ICallback mCallback = new ICallback() {
        @Override
        public boolean OnProgress(long cur) {
            MMLog.d("ICallback.OnProgress()  progress: " + cur);

            if (sInterface.isCancelled()) {
                MMLog.d("ICallback.OnProgress()    if (sInterface.isCancelled())  return ");
                return true;
            }

            mProgressConverter.setProgressValue(cur);
            // Only a message is posted here, so the bridge and notification are updated on the
            // main thread and not on the worker.
            mNotiHandler.sendEmptyMessage(101);

            return false;
        }

        @Override
        public boolean isUnMounted() {
            return sInterface.isUnMounted();
        }

        @Override
        public void OnBeginCategory(int index, int count) {
            mProgressConverter.beginCategory(index, count);
        }

        @Override
        public void OnEndCategory(int index) {
            mProgressConverter.endCategory(index);
            MMLog.d("OnEndCategory=", MMConstants.class, "", index);
        }

        @Override
        public void OnSetCategorySize(int index, int size, long capacity) {
            mProgressConverter.setCategorySize(index, size, capacity);
            MMLog.d("CategorySize=" + capacity);
        }
    };

    /**
     * Watches battery broadcasts. At 5 percent or less it cancels the running backup or transfer
     * and sets the low-battery flag; above that it clears the flag.
     */
    BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        // Sets LOW_BATTERY as the fatal code. A running backup is then cancelled, and the worker's
        // exception path finishes it. If only a transfer is running, the send is ended instead.
        // Either way the notification is completed; with neither running, only the code is set.
        private void cancel() {
            sInterface.setFatalErrorCode(ErrorCode.LOW_BATTERY.value());
            SharedPreferences sharedPrefs = getSharedPreferences("service", MODE_PRIVATE);
            boolean isBackupRunning = sharedPrefs.getBoolean("isBackupRunning", false);
            if (isBackupRunning) {
                sInterface.setCancelled(true);
                notifyCompletionToNoti(ErrorCode.LOW_BATTERY.value());
            } else {
                boolean isTransferRunning = sharedPrefs.getBoolean("isTransferRunning", false);
                if (isTransferRunning) {
                    sInterface.onSendComplete();
                    notifyCompletionToNoti(ErrorCode.LOW_BATTERY.value());
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int parcent = 0;
                final int INVAILED_PARCENT = 5;
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Integer percent of scale: level 11 of scale 200 gives 1100 / 200 = 5, which
                // counts as low. A missing scale defaults to 100 and a missing level to 0, which
                // gives 0 percent.
                parcent = level * 100 / scale;

                // Device info gets the percent and whether the status extra reports charging.
                DeviceInfo.Holder.updateBatteryChange(parcent, intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING);
                sInterface.setBatteryLevel(parcent);

                if (parcent <= INVAILED_PARCENT) {
                    cancel();
                    sInterface.setLowBattery(true);
                } else {
                    sInterface.setLowBattery(false);
                }
            }
        }
    };

    /**
     * Tracks mount changes of file-scheme volumes. On unmount it updates mount state, and if the
     * bridge then reports unmounted it sets NO_SDCARD. A running backup is then cancelled, or a
     * running transfer ended. Bad-removal and removed broadcasts pass the filter but reach neither
     * branch.
     */
    BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mountPath = null;
            if (intent != null) {
                mountPath = intent.getData().getPath();
            }
            if (mountPath == null) {
                MMLog.e("path is null");
                return;
            }

            MMLog.d("" + intent.getAction());
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                // updateMountInfo must run first, because it sets the bridge's unmounted flag that
                // the next check reads, and it sets that flag only during a backup or transfer.
                updateMountInfo(mountPath, false);
                if (sInterface.isUnMounted()) {
                    sInterface.setFatalErrorCode(ErrorCode.NO_SDCARD.value());
                    SharedPreferences sharedPrefs = getSharedPreferences("service", MODE_PRIVATE);
                    boolean isBackupRunning = sharedPrefs.getBoolean("isBackupRunning", false);
                    if (isBackupRunning) {
                        sInterface.setCancelled(true);
                        notifyCompletionToNoti(ErrorCode.NO_SDCARD.value());
                    } else {
                        boolean isTransferRunning = sharedPrefs.getBoolean("isTransferRunning", false);
                        if (isTransferRunning) {
                            sInterface.onSendComplete();
                            notifyCompletionToNoti(ErrorCode.NO_SDCARD.value());
                        }
                    }
                }
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                updateMountInfo(mountPath, true);
            }
        }

        // Updates the SD card status only when the path equals the bridge's backup path, ignoring
        // case. It flips the bridge's unmounted flag only while a backup or transfer runs, then
        // marks the matching volume mounted or not. When the bridge has no volume list yet, it
        // reads a fresh list instead of editing one.
        private void updateMountInfo(String path, boolean mounted) {
            String backupPath = sInterface.getBackupPath();
            MMLog.d("path = " + path + ", backupPath = " + backupPath);

            if (backupPath != null && backupPath.equalsIgnoreCase(path)) {
                if (mounted) {
                    DeviceInfo.Holder.updateSDCardStatus(true);
                } else {
                    DeviceInfo.Holder.updateSDCardStatus(false);
                }
            }
            SharedPreferences sharedPrefs = getSharedPreferences("service", MODE_PRIVATE);
            boolean isBackupRunning = sharedPrefs.getBoolean("isBackupRunning", false);
            boolean isTransferRunning = sharedPrefs.getBoolean("isTransferRunning", false);
            if (isBackupRunning || isTransferRunning) {
                sInterface.setUnMounted(!mounted);
            }

            try {
                StorageVolumeListVO volumeList = sInterface.getStorageVolumeList();
                if (volumeList == null) {
                    volumeList = StorageManager.getStorageVolumeList(MainService.this);
                    sInterface.setStorageVolumeList(volumeList);
                } else {
                    StorageVolumeVO vo = volumeList.getVolumeByPath(path);
                    if (vo != null) {
                        vo.setMounted(mounted);
                    }
                }
            } catch (MMException e) {
                MMLog.e(e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Installed as the process-wide default handler. It logs the stack trace, deletes temporary
     * and partial backup files, resets counters, clears UI activities and hands the crash to the
     * previous default handler. It then drops the worker reference and releases the wake lock.
     */
    private class ServiceUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            MMLog.e("");
            StringWriter trace = new StringWriter();
            PrintWriter printWriter = new PrintWriter(trace);
            ex.printStackTrace(printWriter);
            String stacktrace = trace.toString();
            printWriter.close();
            MMLog.e(stacktrace);
            clearWorkSpace();
            clearServiceResources();
            BackupFileManager.deleteBackupFile(mBackupPath, mBackupName);
            sInterface.clearActivitys();
            mAndroidDefaultEUH.uncaughtException(thread, ex);
            mThread = null;
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                mWakeLock = null;
            }
        }
    }

    private INotiManager createNoti() {
        // onCreate creates the notification manager once, with an empty intent.
        mNoti = new NotiManager(mCtx, new Intent());
        return mNoti;
    }

    /**
     * Resets the notification's error code and puts the service in the foreground with id 11.
     * Wi-Fi transfers use init(2), with progress state 2 while sending and 1 otherwise. Other
     * modes use init(1) and state 1. Nothing happens when there is no manager, or when it yields
     * no notification.
     */
    private void initNoti(boolean isTransferring) {
        if (mNoti != null) {
            mNoti.setErrorCode(ErrorCode.NO_ERROR.value());
            if (sInterface.isWiFiTransfer()) {
                if (isTransferring) {
                    mNoti.setProgressState(2);
                } else {
                    mNoti.setProgressState(1);
                }
                mNoti.init(2);
            } else {
                mNoti.setProgressState(1);
                mNoti.init(1);
            }
            Notification notification = mNoti.getNotification();
            if (notification != null) {
                startForeground(11, notification);
            }
        }
    }

    public void cancelNoti() {
        if (mNoti != null) {
            mNoti.cancel();
        }
    }

    private void clearNoti() {
        if (mNoti != null) {
            mNoti.clear();
        }
    }

    private void notifyProgressToNoti(int iProgress) {
        if (mNoti != null) {
            MMLog.d("notifyProgressToNoti()   Noti.update(progress) : " + iProgress);
            mNoti.update(iProgress);
        }
    }

    private void notifyErrorCodeToNoti(int errorCode) {

        MMLog.d("notifyErrorCodeToNotif()   errorCode: " + errorCode);


        if (mNoti != null) {
            mNoti.setErrorCode(errorCode);
        }
    }

    /**
     * Immediate completion used by error and transfer paths. It sets the error code, passes the
     * status and results, leaves the foreground and completes. It returns early when the bridge
     * has no service status.
     */
    private void notifyCompletionToNoti(int errorCode) {
        MMLog.d("notifyCompletionToNoti()   errorCode: " + errorCode);
        if (sInterface.getServiceStatus() == null) {
            MMLog.e("null == sInterface.getServiceStatus()");
            return;
        }

        if (mNoti != null) {
            mNoti.setErrorCode(errorCode);
            mNoti.setCompleteServiceStatus(sInterface.getServiceStatus(), mResultItemList);

            MMLog.d("notifyCompletionToNoti()   stopForeground(true)");

            stopForeground(true);
            mNoti.complete();
        }
    }

    /**
     * Staged completion after a backup. Progress shows 100 at once unless cancelled. After one
     * second the success and fail counts and the results are sent and the foreground ends. After
     * 2.5 s the notification is completed. Both steps are posted to the main looper, so they run
     * after this method returns.
     */
    private void notifyCompletionToNoti() {
        MMLog.d("notifyCompletionToNoti()");
        if (sInterface.getServiceStatus() == null) {
            MMLog.e("null == sInterface.getServiceStatus()");
            return;
        }

        if (mNoti != null) {
            if(!sInterface.isCancelled()){
                mNoti.update(100);
            }
        } else {
            MMLog.e("mNoti is NULL  !!!! ");
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (mNoti != null) {
                MMLog.d("notifyCompletionToNoti  handler.postDelayed   iSuccessCount=" + mSuccessCount + ", iFailCount=" + mFailCount);

                MMLog.d("notifyCompletionToNoti  handler.postDelayed   1    Noti.updateCompleteCount() ");

                mNoti.updateCompleteCount(mSuccessCount, mFailCount);
                mNoti.setCompleteServiceStatus(sInterface.getServiceStatus(), mResultItemList);
            } else {
                MMLog.e("handler.postDelayed  mNoti is NULL  !!!! ");
            }
            MMLog.d("notifyCompletionToNoti  handler.postDelayed   1    stopForeground(true)");
            stopForeground(true);
        }, 1000L);

        handler.postDelayed(() -> {
            if (mNoti != null) {
                MMLog.d("notifyCompletionToNoti  handler.postDelayed  2   Noti.complete() ");

                mNoti.complete();
            } else {
                MMLog.e("handler.postDelayed  mNoti is NULL  !!!! ");
            }
        }, 2500L);
    }

    /**
     * Resets the converter, the result map and the counters; each backup and retry calls it first
     * so nothing carries over.
     */
    private void clearServiceResources() {
        if (mProgressConverter != null) {
            mProgressConverter.clear();
        }

        if (mResultItemList != null) {
            mResultItemList.clear();
        }

        mSuccessCount = 0;
        mFailCount = 0;
        mPrevFailCount = 0;
    }

    /**
     * Deletes the PIM workspace contents. In the database workspace it deletes only files that
     * FileUtils marks as backup database files and leaves the rest.
     */
    private void clearWorkSpace() {
        File pimWrokSpace = new File(mPimWorkSpace);
        if (pimWrokSpace.exists()) {
            FileUtils.deleteAllFile(mPimWorkSpace, true);
        }

        String databaseWorkSpace = FileUtils.getDataBaseWorkSpace(mCtx);
        File databaseWorkSpaceFile = new File(databaseWorkSpace);
        if (databaseWorkSpaceFile.exists()) {
            ArrayList<File> fileList = FileUtils.getFileList(databaseWorkSpace);
            for (File databaseFile : fileList) {
                if (FileUtils.isDatabaseFilesForBackup(databaseFile.toString())) {
                    databaseFile.delete();
                }
            }
        }
    }


    public static MainService getInstance() {
        return sInstance;
    }

    public CallBackEvent getServiceEvent() {
        return mEventCB;
    }

    public LinkBackup getLBF() {
        return mLBF;
    }

    public UIBridgeInterface getBridgeInterface() {
        return sInterface;
    }

    /**
     * Makes sure the bridge has a storage volume list; a read error is logged and the list stays
     * unset.
     */
    private void startService() {
        try {
            if (sInterface.getStorageVolumeList() == null) {
                sInterface.setStorageVolumeList(StorageManager.getStorageVolumeList(this));
            }
        } catch (MMException e) {
            MMLog.e(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Prepares and starts a fresh backup. It holds the wake lock, resets counters and status,
     * resolves a new path and name, and deletes the same-named backup and earlier ones. It records
     * the run in preferences, restarts the notification and starts the worker. For a Wi-Fi
     * transfer outside OTG mode it also starts the keep-alive thread.
     */
    private void startBackup() {
        MMLog.d("############################## startBackup()");

        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) sInstance.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lge.mobilemigration");
        }

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        clearServiceResources();
        ServiceStatus serviceStatus = new ServiceStatus();
        sInterface.setServiceStatus(serviceStatus);

        mJobList = sInterface.getMigrationListVO();
        mBackupPath = BackupFileManager.getBackupDirName(MainService.this);
        mBackupName = BackupFileManager.getBackupFileName(mCtx);

        MMLog.v("[startBackup]mBackupPath = " + mBackupPath + ", mBackupName = " + mBackupName);

        BackupFileManager.deleteBackupFile(mBackupPath, mBackupName);
        // The flag passed to deletePreviousBackupFile is whether the new name contains "WiFi".
        BackupFileManager.deletePreviousBackupFile(mCtx, mBackupName.contains("WiFi"));

        if (mPimWorkSpace == null) {
            mPimWorkSpace = FileUtils.getTempWorkSpace(mCtx);
        }

        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putBoolean("isBackupRunning", true);
        edit.putString("backupPath", mBackupPath);
        // The stored name includes ".lbf". backupPathWifi is recorded for WiFi or OTG names, and a
        // Wi-Fi resend reads it later.
        edit.putString("backupName", mBackupName + ".lbf");
        if (mBackupName.contains("WiFi") || mBackupName.contains("OTG")) {
            edit.putString("backupPathWifi", mBackupPath);
        }
        edit.commit();

        cancelNoti();
        clearNoti();
        // Without a job list no foreground notification starts, but the worker still runs, and
        // doSeparateList logs and adds nothing.
        if (mJobList != null) {
            initNoti(false);
        } else {
            MMLog.e("mJobList is NULL");
        }

        mThread = new Thread(mBackupRunnable);
        mThread.start();

        if (sInterface.isWiFiTransfer() && !BNRMediator.getInstance().isOTGCopyMode()) {
            keepWifiConnection();
        }
    }

    /**
     * Works like startBackup with these differences. It reuses the previous path and name when set
     * and deletes only that file. It does not update the stored backup name. It records
     * backupPathWifi only for "WiFi" names and does not start the keep-alive thread.
     */
    private void retryBackup() {
        MMLog.v("retryBackup");

        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) sInstance.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lge.mobilemigration");
        }

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        clearServiceResources();
        BackupFileManager.deleteBackupFile(mBackupPath, mBackupName);
        ServiceStatus serviceStatus = new ServiceStatus();
        sInterface.setServiceStatus(serviceStatus);

        mJobList = sInterface.getMigrationListVO();
        if (TextUtils.isEmpty(mBackupPath)) {
            mBackupPath = BackupFileManager.getBackupDirName(MainService.this);
        }
        if (TextUtils.isEmpty(mBackupName)) {
            mBackupName = BackupFileManager.getBackupFileName(mCtx);
        }

        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putBoolean("isBackupRunning", true);
        edit.putString("backupPath", mBackupPath);
        if (mBackupName.contains("WiFi")) {
            edit.putString("backupPathWifi", mBackupPath);
        }
        edit.commit();

        cancelNoti();
        clearNoti();
        if (mJobList != null) {
            initNoti(false);
        } else {
            MMLog.e("mJobList is NULL");
        }

        mThread = new Thread(mBackupRunnable);
        mThread.start();
    }

    /**
     * Ends a backup from outside the worker. It clears the running flag, gives the current results
     * to the bridge, shows the fatal code, starts staged completion and removes temporary files.
     * On low battery the service is stopped before the bridge is cleaned.
     */
    private void stopBackup() {

        mSharedPrefs.edit().putBoolean("isBackupRunning", false).commit();

        sInterface.completeBackup(mResultItemList);
        notifyErrorCodeToNoti(sInterface.getFatalErrorCode());
        notifyCompletionToNoti();
        clearWorkSpace();

        if (sInterface.isLowBattery()) {
            stopSelf();
            MMLog.e("status LowBattery");
        }

        sInterface.clean();
    }

    /**
     * For each produced file, looks up the MediaStore row whose data column matches the absolute
     * path with LIKE and deletes the first match. When MediaStoreScan supplies no content URI, it
     * broadcasts a media-mounted intent for the backup directory instead.
     */
    private void runMediaScan() {
        if (mCompleteFileList != null && mCompleteFileList.length > 0) {
            List<File> files = Arrays.asList(mCompleteFileList);
            final String columnName = MediaStoreScan.getColumnDataName();
            final Uri contentUri = MediaStoreScan.CONTENTS_URI;

            if (contentUri != null) {
                for (File file : files) {
                    String condition = columnName + " like ?";
                    ContentResolver cr = mCtx.getContentResolver();
                    Cursor cursor = null;
                    try {
                        cursor = cr.query(contentUri, null, condition, new String[]{file.getAbsolutePath()}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            int id = cursor.getInt(0);
                            Uri uri = ContentUris.withAppendedId(contentUri, id);

                            mCtx.getContentResolver().delete(uri, null, null);
                        }
                    } catch (SQLException e) {
                        MMLog.e("DB_SQL_EXCEPTION");
                    }

                    // The cursor is closed after the try, so it is closed even when the query or
                    // delete raised SQLException.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                mCtx.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                        + BackupFileManager.getBackupDirName(this))));
            }
        } else {
            MMLog.e("mCompleteFileList is NULL");
        }
    }

    /**
     * Runs on the handler's thread. It copies the converter's status to the bridge, asks the
     * bridge to post a progress message and shows total progress in the notification. It returns
     * quietly when the converter, its status or the bridge is null.
     */
    private void sendProgressData() {
        if (mProgressConverter == null) {
            return;
        }

        ServiceStatus serviceStatus = mProgressConverter.getServiceStatus();
        if (serviceStatus == null) {
            return;
        }

        UIBridgeInterface uiBridge = sInterface;
        if (uiBridge == null) {
            return;
        }

        sInterface.setServiceStatus(serviceStatus);
        sInterface.setProgressMessage(mCtx);

        MMLog.d("sendProgressData()    notifyProgressToNoti(progress) : " + serviceStatus.getTotalProgress());

        notifyProgressToNoti(serviceStatus.getTotalProgress());
    }

    /**
     * Replaces any existing keep-alive thread with one that asks the module for the current speed
     * every 60 s, keeping traffic on the link during a long backup. It stops when interrupted, or
     * when the backup is cancelled, a fatal code is set, a transfer has started, or the link is
     * not marked connected.
     */
    private void keepWifiConnection() {

        if (mKeepConnectionThread != null) {
            mKeepConnectionThread.interrupt();
            mKeepConnectionThread = null;
        }
        mKeepConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (true) {

                    try {
                        Thread.sleep(1000 * 60);
                    } catch (InterruptedException e) {
                        MMLog.e("InterruptedException -- stop keeping wifi connection");
                        e.printStackTrace();
                        return;
                    }

                    if (sInterface.isCancelled()
                            || sInterface.getFatalErrorCode() != ErrorCode.NO_ERROR.value()
                            || mSharedPrefs.getBoolean("isTransferRunning", false)
                            || !mSharedPrefs.getBoolean("isConnected", false)) {

                        MMLog.e("stop keeping wifi connection");
                        mKeepConnectionThread = null;
                        return;
                    }
                    mWirelessModule.currentEstimatedSpeed();
                    MMLog.i("keep connection on backing up");
                }
            }
        });
        mKeepConnectionThread.start();
    }

    /**
     * The instance, context and bridge are set first because later steps and the receivers use
     * them. The bridge is cleaned so a new service starts without old flags. The battery broadcast
     * is sticky, so registering delivers the current level at once. The default handler is
     * replaced only when it is not already this service's handler.
     */
    @Override
    public void onCreate() {
        MMLog.d("MainService onCreate() Start...");

        sInstance = this;
        mCtx = getApplicationContext();

        sInterface = UIBridgeInterface.getInstance(mCtx);
        sInterface.clean();


        mSharedPrefs = getSharedPreferences("service", MODE_PRIVATE);

        if (mNoti == null) {
            mNoti = createNoti();
        }

        initWirelessModule();

        if (mPimWorkSpace == null) {
            mPimWorkSpace = FileUtils.getTempWorkSpace(mCtx);
        }

        mEventCB.register(mCallback);

        if (mProgressConverter == null) {
            mProgressConverter = new ProgressConverter(mCtx);
        }

        IntentFilter batteryIF = new IntentFilter();
        batteryIF.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, batteryIF);

        IntentFilter mediaIF = new IntentFilter();
        mediaIF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaIF.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaIF.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaIF.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaIF.addDataScheme("file");
        registerReceiver(mMediaReceiver, mediaIF);

        if (mAndroidDefaultEUH == null) {
            mAndroidDefaultEUH = Thread.getDefaultUncaughtExceptionHandler();
            if (!(mAndroidDefaultEUH instanceof ServiceUncaughtExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new ServiceUncaughtExceptionHandler());
            }
        }


        MMLog.d("MainService onCreate() End...");
        super.onCreate();
    }


    /**
     * Joins the backup worker and stops the keep-alive thread before clearing fields they use. It
     * then clears the running flag, unregisters both receivers and leaves the foreground. It stops
     * the OTG service if running, releases the Wi-Fi module and finally the wake lock.
     */
    @Override
    public void onDestroy() {
        MMLog.d("MainService onDestroy()  start");

        if (mThread != null) {
            try {
                MMLog.d("MainService onDestroy() Thread.join() ");
                // join blocks until the backup worker has run finalBackup.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mThread = null;

        Thread keepConnectionThread = mKeepConnectionThread;
        mKeepConnectionThread = null;
        if (keepConnectionThread != null) {
            keepConnectionThread.interrupt();
            try {
                keepConnectionThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        MMLog.d("MainService onDestroy()  2 ");

        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putBoolean("isBackupRunning", false);
        edit.commit();

        unregisterReceiver(mMediaReceiver);
        unregisterReceiver(mBatteryReceiver);

        if (mNoti != null) {
            MMLog.d("MainService onDestroy()  stopForeground(T) ");
            stopForeground(true);
        } else {
            MMLog.e("MainService onDestroy()  Noti is NULL !!!");
        }

        if (BNRSystemUtil.isRunningOTGWireMoveService(mCtx)) {
            Intent intent = new Intent(mCtx, OTGWireMoveService.class);
            stopService(intent);
        }

        sInterface = null;
        sInstance = null;
        mCtx = null;
        mEventCB = null;
        mLBF = null;
        mJobList = null;
        mPIMs = null;
        mMedias = null;
        mBackupPath = null;
        mBackupName = null;
        mPimWorkSpace = null;
        mNoti = null;
        mNotiHandler = null;
        mCompleteFileList = null;
        mProgressConverter = null;
        mSharedPrefs = null;
        mAndroidDefaultEUH = null;

        mResultItemList = null;

        mMediaReceiver = null;
        mBatteryReceiver = null;

        mBackupRunnable = null;
        mCallback = null;

        if (mWirelessModule != null) {
            mWirelessModule.release();
            mWirelessModule = null;
        }

        super.onDestroy();

        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        MMLog.d("MainService onDestroy() End");
    }

    @Override
    public IBinder onBind(Intent intent) {
        MMLog.d("");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Each start runs one action chosen by the "Message" extra; unknown values run none. The
     * temporary workspace is cleared on every command before dispatch. START_NOT_STICKY keeps the
     * system from restarting the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        int msg = intent.getIntExtra("Message", -1);
        MMLog.d("msg = " + msg);

        clearWorkSpace();

        switch (msg) {
            case 20:
                BackupFileManager.deleteBackupFile(mCtx);
                break;

            case 1:
                startService();
                break;

            case 10:
                startBackup();
                break;

            case 11:
                retryBackup();
                break;

            case 30:
                runMediaScan();
                break;

            case 40:
                cancelNoti();
                break;

            case 50:
                startWifiModule(false);
                break;

            case 54:
                stopWifiModule();
                break;

            case 51:
                String ssid = intent.getStringExtra("ssid");
                MMLog.d("INTENT_MSG_WIFI_AP_SELECT : ssid = " + ssid);
                selectAP(ssid);
                break;

            case 53:
                startWifiTransfer(false);
                break;

            case 52:
                String message = intent.getStringExtra("message");
                MMLog.d("INTENT_MSG_WIFI_SEND_MESSAGE : message = " + message);
                sendMessage(message);
                break;

            case 55:
                Bundle bundle = intent.getExtras();
                int runtimeCmd = bundle.getInt("WIFI_RUNTIME_CMD_KEY");
                executeRuntimeCommand(runtimeCmd);
                break;

            case 56:
                WifiP2pDevice peer = intent.getParcelableExtra("peer");
                selectPeer(peer);
                break;

            case 57:
                startWifiMultiFileTransfer(BNRMediator.getInstance().getMultiTransferSendList());
                break;

            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends this device's info as JSON with the given message type on a new thread. For
     * "QMOVE_DATA_COUNT" in multi-transfer mode it first resets the app counters from the
     * mediator's app list. It also reads the progress share, sets transfer status 1, marks the
     * transfer running and enters the foreground. "QMOVE_READY" marks multi-transfer off. Nothing
     * is sent without a module.
     */
    private void sendMessage(final String messageType) {
        if (mWirelessModule != null) {
            Thread sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (messageType.equals("QMOVE_DATA_COUNT") &&
                            BNRMediator.getInstance().isMultiTransfer()) {

                        if(BNRMediator.getInstance().getMultiTransferAppList() != null) {
                            mMultiTransferAppTotal = BNRMediator.getInstance().getMultiTransferAppList().size();
                            mMultiTransferAppCount = 0;
                            mPrevAppFileName = "";
                        }
                        // The share is a percent, such as 60, that getMultiTransferProgress turns
                        // into 0.6 of the bar for the LBF and media phase.
                        mMultiTransferProgressRate = Integer.valueOf(
                                DeviceInfo.Holder.getMyDeviceInfo(mCtx).getMultiTransferProgressRate());

                        BNRMediator.getInstance().setMultiTransferStatus(1);
                        sInterface.onSendStart();
                        startTransferring();
                        initNoti(true);

                        DeviceInfo.Holder.getMyDeviceInfo(mCtx).setMultiTransfer(
                                String.valueOf(BNRMediator.getInstance().isMultiTransfer()));
                    } else if (messageType.equals("QMOVE_READY")) {
                        DeviceInfo.Holder.getMyDeviceInfo(mCtx).setMultiTransfer(String.valueOf(false));
                    }

                    DeviceInfo deviceInfo = DeviceInfo.Holder.getMyDeviceInfo(mCtx);
                    deviceInfo.setMessageType(messageType);
                    String sendMsg = JsonUtil.objectToJson(deviceInfo);
                    mWirelessModule.sendMsg(sendMsg);
                }
            });
            sendThread.start();
        }
    }

    /**
     * Same send path with no state changes; onReceiveMsg uses it to acknowledge the receiver's
     * error messages.
     */
    private void sendErrorMeessage(final String errorType) {
        if (mWirelessModule != null) {
            Thread errorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo deviceInfo = DeviceInfo.Holder.getMyDeviceInfo(mCtx);
                    deviceInfo.setMessageType(errorType);

                    String sendMsg = JsonUtil.objectToJson(deviceInfo);
                    mWirelessModule.sendMsg(sendMsg);
                }
            });
            errorThread.start();
        }
    }

    private void startSearchingAP() {
        if (mWirelessModule != null) {
            mWirelessModule.searchDirectPeer();
        }
    }

    private void stopSearchingAP() {
        if (mWirelessModule != null) {
            mWirelessModule.enableWifiScanListCallback(false);
        }
    }

    private void selectAP(String ssid) {
        // The SSID is kept in a static field, so a later reconnect through startWifiModule(true)
        // can reuse it.
        sPrevSSID = ssid;
        if (mWirelessModule != null) {
            mWirelessModule.selectAp(ssid);
        }
    }

    private void selectPeer(WifiP2pDevice peer) {
        // A selected peer's device name is stored in the same field as an SSID, so a reconnect
        // passes that name to init.
        sPrevSSID = peer.deviceName;
        if (mWirelessModule != null) {
            MMLog.v("selectPeer");
            mWirelessModule.selectPeer(peer);
        }
    }

    /**
     * Creates the client-mode module and gives it a handshake message built from this device's
     * info.
     */
    private void initWirelessModule() {
        MMLog.v("[MainService]initWirelessModule()");

        mWirelessModule = WirelessQMoveModuleDirect.Holder.getWirelessQMoveModule(mCtx,
            QMOVE_MODE.CLIENT);

        DeviceInfo deviceInfo = DeviceInfo.Holder.getMyDeviceInfo(mCtx);
        deviceInfo.setMessageType("QMOVE_HANDSHAKE");
        mWirelessModule.setDeviceInfo(JsonUtil.objectToJson(deviceInfo));
        MMLog.v("[initWirelessModule]" + JsonUtil.objectToJson(deviceInfo));
    }

    private static String sPrevSSID = null;

    /**
     * Clears the fatal code and the connected flag, then initialises the module with a new
     * callback. A reconnect reuses sPrevSSID and does nothing when none was saved.
     */
    private void startWifiModule(boolean isReConnect) {
        MMLog.v("[MainService]startWifiModule()");

        sInterface.setFatalErrorCode(ErrorCode.NO_ERROR.value());
        mSharedPrefs.edit().putBoolean("isConnected", false).commit();

        if (mWirelessModule != null) {
            WirelessQMoveCallback callback = new WirelessQMoveCallback();
            if (isReConnect) {
                if (!TextUtils.isEmpty(sPrevSSID)) {
                    mWirelessModule.init(sPrevSSID, callback);
                }
            } else {
                mWirelessModule.init(callback);
            }
        }
    }

    /**
     * Sends the backup on a separate thread after resetting the fatal code and entering the
     * foreground. A retry resends "LGBackup_WiFi.lbf" from the stored backupPathWifi, which is an
     * empty string when never stored. Otherwise the current run's file is sent.
     */
    class StartWifiTransferThread extends Thread {

        boolean mRetry = false;

        public StartWifiTransferThread(boolean retry) {
            mRetry = retry;
        }

        @Override
        public void run() {
            MMLog.v("[MainService]startWifiTransfer()" + mRetry);

            sInterface.setFatalErrorCode(ErrorCode.NO_ERROR.value());
            initNoti(true);

            if (mWirelessModule != null) {
                if (mRetry) {
                    String prevPath = mSharedPrefs.getString("backupPathWifi", "");
                    mWirelessModule.setSendFilePath(prevPath, "LGBackup_WiFi" + ".lbf");
                    MMLog.i("[startWifiTransfer]mWirelessModule.setRecvFilePath():Previous File - " + prevPath + "LGBackup_WiFi.lbf");
                    mWirelessModule.resendBackupData();
                } else {
                    mWirelessModule.setSendFilePath(mBackupPath, mBackupName + ".lbf");
                    MMLog.i("[startWifiTransfer]mWirelessModule.setRecvFilePath():New File - " + mBackupPath + mBackupName + ".lbf");
                    mWirelessModule.sendBackupData();
                }
            }
        }
    }

    private void startWifiTransfer(boolean retry) {
        new StartWifiTransferThread(retry).start();
    }

    /**
     * Sends the given files on a new thread; a null list is logged and ignored.
     */
    private void startWifiMultiFileTransfer(final ArrayList<String> fileList) {

        if(fileList == null) {
            MMLog.e("Multi fileList == null");
            return;
        } else {
            MMLog.d("Multi fileList size : " + fileList.size());
        }

        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mWirelessModule.sendMultiFile(fileList);
            }
        });
        sendThread.start();
    }

    /**
     * Stops a running backup through stopBackup, clears the transfer and connected flags, releases
     * the module and interrupts the keep-alive thread. The module reference stays set.
     */
    private void stopWifiModule() {
        if (mSharedPrefs.getBoolean("isBackupRunning", false)) {
            stopBackup();
        }

        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putBoolean("isTransferRunning", false).commit();
        edit.putBoolean("isConnected", false).commit();

        if (mWirelessModule != null) {
            mWirelessModule.release();
        }

        if (mKeepConnectionThread != null) {
            mKeepConnectionThread.interrupt();
            mKeepConnectionThread = null;
        }
    }

    /**
     * Routes a runtime command to search, stop searching, reconnect or resend; other values, or a
     * null module, do nothing.
     */
    private void executeRuntimeCommand(int runtimeCmd) {
        if (mWirelessModule == null) {
            MMLog.e("mWirelessModule is null");
            return;
        }

        switch (runtimeCmd) {
            case 157:
                startSearchingAP();
                break;

            case 159:
                stopSearchingAP();
                break;

            case 156:
                startWifiModule(true);
                break;

            case 158:
                startWifiTransfer(true);
                break;

            default:
                break;
        }
    }

    /**
     * Receives Wi-Fi module events. mProgress holds the last reported percentage, so a repeated
     * value is not forwarded.
     */
    private class WirelessQMoveCallback implements IWirelessQMoveCallback {
        private int mProgress = 0;

        public WirelessQMoveCallback() {
        }

        @Override
        public void onStartServer() {
        }

        @Override
        public void onStopServer() {
        }

        @Override
        public void onStartCommunication() {
        }

        @Override
        public void onStopCommunication() {
        }

        @Override
        public void onUpdateCurrentClientId(int mCurrentClientId) {
        }

        @Override
        public void onSelectWifiDirectRetryConnect() {
        }

        @Override
        public void onRecvStart() {
        }

        @Override
        public void onSendDeviceInfo() {
        }

        @Override
        public void onStartClient() {
        }

        @Override
        public void onStopClient() {
        }

        @Override
        public void onWifiState(QMOVE_WIFI_STATE state) {
        }

        @Override
        public void onSendStart() {
            MMLog.i("[onSendStart]");
            sInterface.onSendStart();
            startTransferring();
        }

        @Override
        public void onRecvComplete() {
        }

        @Override
        public void onRealTimeSpeed(float bps) {
        }

        @Override
        @Deprecated
        public void onWifiConnectionState(QMOVE_CONNECTION_STATE state) {
        }

        @Override
        public void onWifiConnectionComplete(String ssid) {
        }

        @Override
        public void onWifiDirectConnectionComplete(WifiP2pDevice data) {
        }

        @Override
        public void onRecvRemoteDeviceInfo(String deviceInfo) {
            MMLog.i("[onRecvRemoteDeviceInfo]deviceInfo = " + deviceInfo);
            sInterface.sendWifiConnectionCompleteMessage(deviceInfo);
        }

        @Override
        public void onWifiApInfo(String deviceInfo) {
        }

        @Override
        public void onWifiSearchApList(ArrayList<String> ssids) {
            MMLog.i("[onWifiSearchApList]");
            if (ssids == null || ssids.size() == 0) {
                MMLog.e("[onWifiSearchApList](null == list || list.size() == 0");
                sInterface.sendWifiError(303);
                return;
            }
            sInterface.sendWifiAPSearchResultMessage(ssids);
        }

        @Override
        public void onSendComplete() {
            MMLog.i("[onSendComplete]");
            sInterface.onSendComplete();
            // The fatal code is reset to NO_ERROR before notifying, so the completion shows
            // success whatever code was set earlier.
            sInterface.setFatalErrorCode(ErrorCode.NO_ERROR.value());
            notifyCompletionToNoti(sInterface.getFatalErrorCode());

            stopTransferring();
        }

        @Override
        public void onProgress(long total, long cur, int progress) {
            if (mProgress != progress) {
                MMLog.i("[onProgress]totalFileSize = " + total + ", sumReadBytes = " + cur + ", progress = " + progress);
                mProgress = progress;

                sInterface.onSendProgress(mProgress);

                MMLog.d("WirelessQMoveCallback.onProgress()     notifyProgressToNoti(Progress) :  " + mProgress);
                notifyProgressToNoti(mProgress);
            }
        }

        /**
         * Acts only while the link is marked connected. A WIFI_DISABLED match keeps that code, and
         * every other error becomes WIFI_NETWORK_EXCEPTION. A running backup is cancelled and left
         * for the worker to finish; otherwise the send is ended and completion shown. The null
         * check covers callbacks that arrive after onDestroy cleared the preferences.
         */
        @Override
        public void onErrorListener(int err, String ssid) {
            MMLog.i("[onErrorListener]code = " + err + ", errorMsg = " + ssid);

            if (mSharedPrefs == null) {
                MMLog.v("[onErrorListener] sharedPref has been already clear");
                return;
            }

            boolean isConnected = mSharedPrefs.getBoolean("isConnected", false);
            boolean isBackupRunning = mSharedPrefs.getBoolean("isBackupRunning", false);
            mSharedPrefs.getBoolean("isTransferRunning", false);
            if (isConnected) {
                if (ErrorMatcher.findErrorCodeMatch(err) == ErrorCode.WIFI_DISABLED.value()) {
                    MMLog.v("[onErrorListener]ErrorCode.WIFI_DISABLED");
                    sInterface.setFatalErrorCode(ErrorCode.WIFI_DISABLED.value());
                } else {
                    MMLog.v("[onErrorListener]ErrorCode.WIFI_NETWORK_EXCEPTION");
                    sInterface.setFatalErrorCode(ErrorCode.WIFI_NETWORK_EXCEPTION.value());
                }

                sInterface.completeConnectViaWifi();

                if (isBackupRunning) {
                    sInterface.setCancelled(true);
                } else {
                    sInterface.onSendComplete();
                    notifyCompletionToNoti(sInterface.getFatalErrorCode());
                }

                stopTransferring();
            }
        }

        /**
         * Messages are split on "::", and only the second piece is parsed as device info; fewer
         * than two pieces or bad JSON drop the message. "QMOVE_RECEIVE_OK" checks local storage
         * and cancellation, then always stops the module. "QMOVE_ACCEPT_TO_CONNECT" records
         * whether the receiver accepts multi-transfer. Receiver error types set a fatal code,
         * reply "QMOVE_RECEIVE_OK" and end the work.
         */
        @Override
        public void onReceiveMsg(String msg) {
            MMLog.i("[onReceiveMsg][port:34600] msg = " + msg);

            String[] splitMsg = msg.split("::");
            if (splitMsg == null || splitMsg.length < 2) {
                return;
            }

            String sJsonRecvFile = splitMsg[1];
            DeviceInfo jsonInfo = (DeviceInfo) JsonUtil.jsonToObject(mCtx, sJsonRecvFile);
            if (jsonInfo == null) {
                MMLog.v("Does not match json format!! -- return");
                return;
            }

            sInterface.sendWifiReceiveMessage(sJsonRecvFile);

            String messageType = jsonInfo.getMessageType();

            if ("QMOVE_RECEIVE_OK".equals(messageType)) {
                if (sInterface.isUnMounted()) {
                    MMLog.e("[onReceiveMsg]ErrorCode.NO_SDCARD");
                    sInterface.setFatalErrorCode(ErrorCode.NO_SDCARD.value());

                    if (ErrorCode.NO_ERROR.value() != sInterface.getFatalErrorCode()) {
                        sInterface.onSendComplete();
                        notifyCompletionToNoti(ErrorCode.NO_SDCARD.value());
                        stopTransferring();
                    }
                } else if (sInterface.isCancelled()) {
                    MMLog.e("[onReceiveMsg]   if (sInterface.isCancelled())  set USER_CANCEL");
                    sInterface.setFatalErrorCode(ErrorCode.USER_CANCEL.value());

                    if (ErrorCode.NO_ERROR.value() != sInterface.getFatalErrorCode()) {
                        notifyCompletionToNoti(ErrorCode.USER_CANCEL.value());
                        stopTransferring();
                    }
                }
                MMLog.e("[onReceiveMsg]    stopWifiModule()");

                // Every "QMOVE_RECEIVE_OK" ends with stopWifiModule, which also stops a running
                // backup and releases the module.
                stopWifiModule();
            } else if ("QMOVE_ACCEPT_TO_CONNECT".equals(messageType)) {
                String multiTransfer = jsonInfo.isMultiTransfer();
                BNRMediator.getInstance().setMultiTransferOnReceiver(
                        "true".equals(multiTransfer) ? true : false);
                MMLog.d("isMultiTransferOnReceiver : " + BNRMediator.getInstance().isMultiTransferOnReceiver());
            } else {
                boolean isError = false;
                boolean isBackupRunning = mSharedPrefs.getBoolean("isBackupRunning", false);
                boolean isTransfering = mSharedPrefs.getBoolean("isTransferRunning", false);

                if ("QMOVE_LOW_BATTERY".equals(messageType)) {
                    isError = true;
                    sInterface.setFatalErrorCode(ErrorCode.LOW_BATTERY_ON_NEW_DEVICE.value());
                    sendErrorMeessage("QMOVE_RECEIVE_OK");
                } else if ("QMOVE_NO_STORAGE".equals(messageType)) {
                    isError = true;
                    sInterface.setFatalErrorCode(ErrorCode.NO_SDCARD_ON_NEW_DEVICE.value());
                    sendErrorMeessage("QMOVE_RECEIVE_OK");
                } else if ("QMOVE_STORAGE_FULL".equals(messageType)) {
                    isError = true;
                    sInterface.setFatalErrorCode(ErrorCode.MEMORY_FULL_ON_NEW_DEVICE.value());
                    sendErrorMeessage("QMOVE_RECEIVE_OK");
                } else if ("QMOVE_USER_CANCEL".equals(messageType)) {
                    isError = true;
                    sInterface.setFatalErrorCode(ErrorCode.USER_CANCEL_ON_NEW_DEVICE.value());
                    sendErrorMeessage("QMOVE_RECEIVE_OK");
                }

                MMLog.v("[onReceiveMsg]isError = " + isError + ", isBackupRunning = " + isBackupRunning + ", isTransfering = " + isTransfering);

                // A running backup is cancelled so the worker ends it; otherwise a running
                // transfer is completed. The notification is completed either way.
                if (isError) {
                    if (isBackupRunning) {
                        sInterface.setCancelled(true);
                    } else if (isTransfering) {
                        sInterface.onSendComplete();
                    }
                    notifyCompletionToNoti(sInterface.getFatalErrorCode());
                    stopTransferring();
                }
            }
        }

        @Override
        public void onCurEstimatedSpeed(float speed) {
            MMLog.i("[onCurEstimatedSpeed]bps = " + speed);
            sInterface.setEstimatedTransferSpeed(speed);
        }

        @Override
        public void onSelectAPRetryConnect() {
            MMLog.i("[onSelectAPRetryConnect]");
            sInterface.sendSelectApRetry();
        }

        @Override
        public void onWifiSearchDeviceList(ArrayList<WifiP2pDevice> peers) {
            if (peers == null || peers.size() <= 0) {
                MMLog.i("onWifiSearchDeviceList are not searched ");
                return;
            }

            MMLog.i("onWifiSearchDeviceList : " + peers.size());
            sInterface.onConnectSearchPeerResult(peers);
        }

        /**
         * App share of the bar: the apps finished before this one, plus this file's fraction,
         * scaled by the part not given to LBF and media. Example: rate 0.6, four apps, second app
         * at 50 gives (1/4 * 100 + 50/4) = 37.5, and 37.5 * 0.4 = 15.
         */
        private int getMultiTransferAppProgress(int progress, double progressRate) {
            final double appPercentage = 1.0 - progressRate;
            double result = (double)(((double)(mMultiTransferAppCount - 1) / (double)mMultiTransferAppTotal)
                    * 100) + ((double)progress / (double)mMultiTransferAppTotal);

            return (int)(result * appPercentage);
        }

        /**
         * A new app is counted each time a ".tar" name differs from the previous one. Status 1
         * scales progress by the rate, so 50 at 0.6 gives 30. Status 2 adds the full LBF share to
         * the app share, so 60 + 15 = 75. Any other status, or status 2 with no apps, gives 0.
         */
        private int getMultiTransferProgress(int progress, String fileName) {
            int totalProgress = 0;
            double progressRate = (double)((double)mMultiTransferProgressRate / 100.0);

            if(fileName != null && fileName.endsWith(".tar")
                    && !fileName.equals(mPrevAppFileName)) {
                mMultiTransferAppCount++;
                mPrevAppFileName = fileName;
            }

            if (BNRMediator.getInstance().getMultiTransferStatus() == 1) {
                totalProgress = (int)(progress * progressRate);
            } else if (BNRMediator.getInstance().getMultiTransferStatus() == 2) {
                if (mMultiTransferAppTotal > 0) {
                    // LBF/media share of the bar plus the app share
                    totalProgress = (int)(progressRate * 100.0 +
                            getMultiTransferAppProgress(progress, progressRate));
                }
            }

            return totalProgress;
        }

        @Override
        public void onMultiFileTransStart(long appProgress) {
            MMLog.d("");
        }

        @Override
        public void onMultiFileTransProgress(long total, long recivedSize,
                int progress, String fileName) {

            int totalProgress = getMultiTransferProgress(progress, fileName);

            MMLog.d("progress : " + progress + ", totalProgress : " + totalProgress);

            // Only a changed total is forwarded, so per-file progress that rounds to the same
            // value does not flood the UI or the notification.
            if (mProgress != totalProgress) {
                mProgress = totalProgress;

                sInterface.onSendMultiFileProgress(total, recivedSize, fileName, mProgress, progress);

                MMLog.d("WirelessQMoveCallback.onMultiFileTransProgress()     notifyProgressToNoti(Progress) : " + mProgress);
                notifyProgressToNoti(mProgress);
            }
        }

        /**
         * In status 1 the LBF and media phase has ended. With apps pending it switches to status 2
         * and signals the UI; otherwise the whole transfer is done. In status 2 the transfer is
         * done only when the app count equals the total, which also resets the status to 0.
         * Earlier app completions only signal the UI.
         */
        @Override
        public void onMultiFileTransComplete() {
            boolean isComplete = false;

            if(BNRMediator.getInstance().getMultiTransferStatus() == 1) {

                MMLog.d("MULTI_TRANSFER_LBF_MEDIA Complete");
                if(mMultiTransferAppTotal > 0) {
                    BNRMediator.getInstance().setMultiTransferStatus(2);
                    sInterface.onSendMultiFileComplete();
                } else {
                    isComplete = true;
                }
            } else if (BNRMediator.getInstance().getMultiTransferStatus() == 2) {
                if(mMultiTransferAppTotal > 0 && mMultiTransferAppCount == mMultiTransferAppTotal) {
                    isComplete = true;
                    MMLog.d("MULTI_TRANSFER_APP Complete");
                    BNRMediator.getInstance().setMultiTransferStatus(0);
                } else {
                    MMLog.d("MULTI_TRANSFER_APP Next");
                    sInterface.onSendMultiFileComplete();
                }
            }

            if(isComplete) {
                sInterface.setFatalErrorCode(ErrorCode.NO_ERROR.value());
                sInterface.onSendMultiFileComplete();

                notifyCompletionToNoti(sInterface.getFatalErrorCode());
                stopTransferring();
            }
        }
    }


    /**
     * The flag is read by the receivers, the keep-alive thread and the Wi-Fi callbacks to tell a
     * running send from an idle link.
     */
    private void startTransferring() {
        MMLog.i("[startTransferring]");
        mSharedPrefs.edit().putBoolean("isTransferRunning", true).commit();
    }

    /**
     * Clearing isConnected as well makes the keep-alive thread end its loop, and makes
     * onErrorListener ignore later errors.
     */
    private void stopTransferring() {
        MMLog.i("[stopTransferring]");
        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putBoolean("isTransferRunning", false).commit();
        edit.putBoolean("isConnected", false).commit();
    }

    /**
     * Per-transfer counters. sendMessage sets them at the start of a multi-transfer, and the
     * progress callbacks update them.
     */
    private int mMultiTransferAppTotal = 0;
    private int mMultiTransferAppCount = 0;
    private int mMultiTransferProgressRate = 0;
    private String mPrevAppFileName = "";
}
