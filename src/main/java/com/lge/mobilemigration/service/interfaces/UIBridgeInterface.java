/*
 * Connects the UI activities and the background MainService in both directions. UI-side calls
 * become Intents started on MainService that carry an integer code under the extra "Message".
 * Service-side callbacks become Handler messages posted to whichever of four UI handlers is
 * registered, and each callback does nothing, or returns false, when its handler is null. The
 * class also holds state both sides read: run flags, the fatal error code, storage paths, the
 * selected migration list and per-category size data that feeds the transfer-time estimate.
 * getInstance creates the single instance lazily and clear drops it.
 */
package com.lge.mobilemigration.service.interfaces;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lge.mobilemigration.service.MainService;
import com.lge.mobilemigration.ui.CategoryListActivity;
import com.lge.mobilemigration.ui.MainActivity;
import com.lge.mobilemigration.ui.ProgressViewActivity;
import com.lge.mobilemigration.ui.StorageListActivity;
import com.lge.mobilemigration.ui.vo.GroupVO;
import com.lge.mobilemigration.ui.vo.MigrationListVO;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.ResultItemVO;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UIBridgeInterface {
    /**
     * Created lazily by getInstance or setProgressMessage and reset to null by clear.
     */
    private static UIBridgeInterface sInstance;
    /**
     * Static and overwritten by every constructor call; every Intent, service call and preference
     * write in this class goes through it.
     */
    private static Context sContext;

    /**
     * Set together with the two paths below by setStorageVolumeList, which keeps the paths as
     * empty strings rather than null.
     */
    private StorageVolumeListVO mStorageVolumeList = null;
    private String mInternalPath = "";
    private String mExternalPath = "";
    private MigrationListVO mMigrationListVO = null;
    private Handler mProgressHandler = null;
    private Handler mCategoryHandler = null;
    private Handler mTransProgressHandler = null;
    private Handler mQWModuleUIHandler = null;
    /**
     * Shared status written by the completion callbacks; completeBackup, onSendComplete and
     * onSendMultiFileComplete dereference it without a null check, so setServiceStatus must run
     * before them.
     */
    private ServiceStatus mServiceStatus = null;
    private boolean mIsWifiTransfer = false;
    private StorageType mStorageType = StorageType.UNDEFINED;
    private String mConnectedDeviceName = "";
    private boolean mIsUnMounted = false;
    private boolean mIsLowBattery = false;
    private boolean mIsCancelled = false;

    /**
     * Zero means no fatal error; any other value turns a completion into total status 3 with this
     * code as fail code.
     */
    private int mFatalErrorCode = 0;

    /**
     * Threshold compared against a given level in getBatteryStatus.
     */
    private int mBatteryLevel = 0;
    /**
     * Empty means getBackupPath falls back to the external storage root.
     */
    private String mBackupPath = "";

    /**
     * The time and backup size are outputs of updateEstimatedTransferTime; the speed is one of its
     * inputs.
     */
    private long mEstimatedTime = 0;
    private float mEstimatedSpeed = 0;
    private long mEstimatedBackupSize = 0;

    /**
     * Media-only part of mEstimatedBackupSize, also produced by updateEstimatedTransferTime.
     */
    private long mCheckedMediaSize = 0;

    /**
     * Keyed by category type; the constructor makes them ConcurrentHashMaps, so iterating them
     * while another thread puts does not throw ConcurrentModificationException, but the setters
     * may replace them with any map.
     */
    private Map<Integer, Long> mMediaSizeMap = null;
    private Map<Integer, Long> mPimsRecordCountMap = null;
    private Map<Integer, Long> mPimsSizeMap = null;
    private ArrayList<Long> mAppsSizeList = null;
    /**
     * FIFO of group states: setGroupStatusMessage appends one entry per message 102 it posts, and
     * getGroupState removes from the head.
     */
    private ArrayList<GroupVO> mGroupStateQueue = null;

    /**
     * Public, so instances besides the singleton can exist; each call replaces the shared static
     * context.
     */
    public UIBridgeInterface(Context context) {
        sContext = context;
        mPimsRecordCountMap = new ConcurrentHashMap<Integer, Long>();
        mPimsSizeMap = new ConcurrentHashMap<Integer, Long>();
        mMediaSizeMap = new ConcurrentHashMap<Integer, Long>();
        mAppsSizeList = new ArrayList<Long>();
        mGroupStateQueue = new ArrayList<GroupVO>();
        MMLog.d("NEW INSTANCE = " + this.hashCode());
    }

    /**
     * Resets only the per-run flags and error code; paths, size data, handlers and status are
     * kept.
     */
    public void clean() {
        mFatalErrorCode = 0;
        mIsLowBattery = false;
        mIsCancelled = false;
        mIsUnMounted = false;
    }

    /**
     * Only drops the static reference; callers holding the old instance keep using it, and the
     * next getInstance builds a new one with empty maps and no handlers.
     */
    public void clear() {
        sInstance = null;
    }

    public boolean isWiFiTransfer() {
        return mIsWifiTransfer;
    }

    /**
     * Besides the flag, the mode is persisted under "SERVICE_MODE" in the private "ui"
     * preferences; commit writes synchronously.
     */
    public void setWifiTransfer(boolean isWifiTransfer) {
        mIsWifiTransfer = isWifiTransfer;
        SharedPreferences pref = sContext.getSharedPreferences(
                "ui", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (mIsWifiTransfer) {
            editor.putString("SERVICE_MODE", "MODE_COPY");
        } else {
            editor.putString("SERVICE_MODE", "MODE_BACKUP");
        }
        editor.commit();
    }

    public boolean isLowBattery() {
        return mIsLowBattery;
    }

    public void setLowBattery(boolean isLowBattery) {
        mIsLowBattery = isLowBattery;
    }

    public boolean isUnMounted() {
        return mIsUnMounted;
    }

    public StorageType getStorageType() {
        return mStorageType;
    }

    public void setStorageType(StorageType storageType) {
        mStorageType = storageType;
    }

    public String getConnectedDeviceName() {
        return mConnectedDeviceName;
    }

    public void setConnectedDevice(String deviceName) {
        mConnectedDeviceName = deviceName;
    }

    public void setUnMounted(boolean isUnMounted) {
        mIsUnMounted = isUnMounted;
    }

    public boolean isCancelled() {
        MMLog.d("isCancelled()   " + mIsCancelled);
        return mIsCancelled;
    }

    public void setCancelled(boolean isCanceled) {
        MMLog.d("setCancelled()   : " + isCanceled);
        mIsCancelled = isCanceled;
    }

    /**
     * The context only matters on the first call; later calls ignore it and return the existing
     * instance.
     */
    public static UIBridgeInterface getInstance(Context context) {
        if (sInstance == null)
            sInstance = new UIBridgeInterface(context);
        return sInstance;
    }

    public void setProgressHandler(Handler handler) {
        mProgressHandler = handler;
    }

    public Handler getProgressHandler() {
        return mProgressHandler;
    }

    public void setCategoryHandler(Handler handler) {
        mCategoryHandler = handler;
    }

    public Handler getCategoryHandler() {
        return mCategoryHandler;
    }

    public void setTransProgressHandler(Handler handler) {
        mTransProgressHandler = handler;
    }

    public Handler getTransProgressHandler() {
        return mTransProgressHandler;
    }

    public void setQWModuleUIHandler(Handler handler) {
        mQWModuleUIHandler = handler;
    }

    public Handler getQWModuleUIHandler() {
        return mQWModuleUIHandler;
    }

    /**
     * The list is stored here before the Intent goes out, since only code 10 travels in the Intent
     * and the list stays available through getMigrationListVO.
     */
    public void startBackup(MigrationListVO migListVo) {
        mMigrationListVO = migListVo;
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 10);
        sContext.startService(intent);
    }

    /**
     * Prefers the running service's own cancel; without a service it cancels all of this app's
     * notifications, and with no context it does nothing.
     */
    public void clearNotification() {
        if (MainService.getInstance() != null) {
            MainService.getInstance().cancelNoti();
        } else if (sContext != null) {
            NotificationManager nm = (NotificationManager) sContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
    }

    /**
     * Each command method follows one pattern: startService with a code under "Message", which
     * creates MainService if needed and delivers the Intent to it.
     */
    public void connect() {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 50);
        sContext.startService(intent);
    }

    public void selectAP(String ssid) {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 51);
        intent.putExtra("ssid", ssid);
        sContext.startService(intent);
    }

    /**
     * WifiP2pDevice is Parcelable, so it can travel as the "peer" extra.
     */
    public void selectPeer(WifiP2pDevice parcelDevice) {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 56);
        intent.putExtra("peer", parcelDevice);
        sContext.startService(intent);
    }

    public void transfer() {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 53);
        sContext.startService(intent);
    }

    /**
     * The path list is handed to the BNRMediator singleton before the command, not put into the
     * Intent.
     */
    public void multiFileTransfer(ArrayList<String> paths) {
        BNRMediator.getInstance().setMultiTransferSendList(paths);
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 57);
        sContext.startService(intent);
    }

    public void sendMessage(String msg) {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 52);
        intent.putExtra("message", msg);
        sContext.startService(intent);
    }

    public void disconnect() {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 54);
        sContext.startService(intent);
    }

    /**
     * The caller's command value is forwarded with code 55 under "WIFI_RUNTIME_CMD_KEY".
     */
    public void retry(int cmd) {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 55);
        intent.putExtra("WIFI_RUNTIME_CMD_KEY", cmd);
        sContext.startService(intent);
    }

    /**
     * Without a progress handler it returns false and leaves the status untouched; otherwise it
     * records the per-item results, then picks the completion state and posts message 100.
     */
    public boolean completeBackup(Map<Integer, ResultItemVO> header) {
        if (mProgressHandler == null)
            return false;

        mServiceStatus.setJobStatus(header);
        // With no fatal error, only a non-Wi-Fi run is marked complete here; a Wi-Fi run gets its
        // complete flag from onSendComplete or onSendMultiFileComplete. With a fatal error the run
        // is marked complete with total status 3 and that fail code.
        if (mFatalErrorCode == 0) { // no error occurred before
            if (mIsWifiTransfer == false) {
                mServiceStatus.setComplete(true);
            }
        } else {
            mServiceStatus.setComplete(true);
            mServiceStatus.setTotalStatus(3);
            mServiceStatus.setFailCode(mFatalErrorCode);
        }

        MMLog.d("completeBackup()        send(MSG_COMPLETE) ");
        return mProgressHandler.sendEmptyMessage(100);
    }

    public boolean completeConnectViaWifi() {
        if (mQWModuleUIHandler == null)
            return false;

        return mQWModuleUIHandler.sendEmptyMessage(302);
    }

    /**
     * Reads the handler from the singleton rather than from this instance; if the singleton has to
     * be created here, it has no handler yet, so the call logs and returns.
     */
    public void setProgressMessage(Context context) {
        if (sInstance == null)
            sInstance = new UIBridgeInterface(context);

        Handler handler = sInstance.getProgressHandler();
        if (handler == null) {
            MMLog.e("mProgressHandler is Null");
            return;
        }
        MMLog.d("setProgressMessage()   send(MSG_UPDATE) ");
        handler.sendEmptyMessage(101);
    }

    /**
     * Only stored; it takes effect at the next updateEstimatedTransferTime.
     */
    public void setEstimatedTransferSpeed(float currentBps) {
        MMLog.i("[setEstimatedTransferSpeed] bps: " + currentBps);
        mEstimatedSpeed = currentBps;
    }

    public long getEstimatedTransferTime() {
        MMLog.i("[getEstimatedTransferTime] mEstimatedTime: " + mEstimatedTime);
        return mEstimatedTime;
    }

    public long getEstimatedBackupSize() {
        MMLog.i("[getEstimatedBackupSize] mEstimatedBackupSize: " + mEstimatedBackupSize);
        return mEstimatedBackupSize;
    }

    public long getCheckedMediaSize() {
        MMLog.i("[getCheckedMediaSize] mCheckedMediaSize: " + mCheckedMediaSize);
        return mCheckedMediaSize;
    }

    /**
     * Builds a fresh estimator each call, seeds it with the last reported speed, then feeds it
     * every PIMS, media and app size. Example: PIMS sizes {1:100}, media {2:300}, apps [50] give a
     * backup size of 450 and a checked media size of 300. Every type in the PIMS size map must
     * also be in the record-count map, because its count is unboxed to long.
     */
    public void updateEstimatedTransferTime(boolean isOverXG) {
        EstimateTransferTime estimator = new EstimateTransferTime(sContext);
        estimator.setCurrentEstimatedSpeed(mEstimatedSpeed);
        estimator.resetData();

        // Reset first, so repeated calls recompute the totals instead of adding to them.
        mEstimatedBackupSize = 0;
        mCheckedMediaSize = 0;
        Map<Integer, Long> pimsSizeMap = getPimsSizeMap();
        Map<Integer, Long> recordCountMap = getPimsRecordCountMap();
        if (pimsSizeMap != null) {
            Iterator<Integer> typeIter = pimsSizeMap.keySet().iterator();
            while (typeIter.hasNext()) {
                int type = typeIter.next().intValue();
                long fileSize = pimsSizeMap.get(type);
                long recordCount = recordCountMap.get(type);
                MMLog.i("[Pim] index : " + type + ", fileSize : " + fileSize);
                mEstimatedBackupSize += fileSize;
                estimator.addPimsRecordData(type, fileSize, recordCount);
            }
        }
        Map<Integer, Long> mediaSizeMap = getMediaSizeMap();
        if (mediaSizeMap != null) {
            Iterator<Integer> typeIter = mediaSizeMap.keySet().iterator();
            while (typeIter.hasNext()) {
                int type = typeIter.next().intValue();
                long fileSize = mediaSizeMap.get(type);
                MMLog.i("[Media] index : " + type + ", fileSize : " + fileSize);
                estimator.addMediaSizeData(type, fileSize);
                mEstimatedBackupSize += fileSize;
                mCheckedMediaSize += fileSize;
            }
        }
        ArrayList<Long> appList = getAppsSizeList();
        if (appList != null) {
            Iterator<Long> appSizeIter = appList.iterator();
            while (appSizeIter.hasNext()) {
                long fileSize = appSizeIter.next().longValue();
                estimator.addAppsSizeData(fileSize);
                mEstimatedBackupSize += fileSize;
            }
        }

        // The flag takes no part in the estimate; it is only forwarded to the category screen.
        mEstimatedTime = estimator.estimate();
        setEstimatedTimeMessage(isOverXG);
    }

    /**
     * Uses the singleton's category handler; the flag is autoboxed into the message obj alongside
     * what 101.
     */
    private void setEstimatedTimeMessage(boolean isOverXG) {
        Handler handler = sInstance.getCategoryHandler();
        if (handler == null) {
            MMLog.e("mCategoryHandler is Null");
            return;
        }

        Message notiMSG = handler.obtainMessage();
        notiMSG.what = 101;
        notiMSG.obj = isOverXG;

        handler.sendMessage(notiMSG);
    }

    /**
     * The state is queued before message 102 is posted so the handler finds it through
     * getGroupState; without a progress handler the state is dropped rather than queued.
     */
    public void setGroupStatusMessage(GroupVO groupStatus) {
        if (mProgressHandler == null)
            return;

        mGroupStateQueue.add(groupStatus);
        mProgressHandler.sendEmptyMessage(102);
    }

    /**
     * Returns null when the queue is empty; otherwise it removes and returns the oldest entry.
     */
    public GroupVO getGroupState() {
        GroupVO retValue = null;
        if (mGroupStateQueue != null && !mGroupStateQueue.isEmpty()) {
            retValue = mGroupStateQueue.get(0);
            mGroupStateQueue.remove(0);
        }

        return retValue;
    }

    public void cleanBackupFile() {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 20);
        sContext.startService(intent);
    }

    /**
     * Same as startBackup except for code 11.
     */
    public void retryBackup(MigrationListVO migListVo) {
        mMigrationListVO = migListVo;
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 11);
        sContext.startService(intent);
    }

    public void runMediaScan() {
        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 30);
        sContext.startService(intent);
    }

    /**
     * Sends code 1 only when MainService has no live instance, so repeated calls don't restart a
     * running service.
     */
    public void startServiceConnection() {
        if (MainService.getInstance() != null)
            return;

        Intent intent = new Intent(sContext, MainService.class);
        intent.putExtra("Message", 1);
        sContext.startService(intent);
    }

    public void stopServiceConnection() {
        Intent intent = new Intent(sContext, MainService.class);
        sContext.stopService(intent);
    }

    public ServiceStatus getServiceStatus() {
        return mServiceStatus;
    }

    public void setServiceStatus(ServiceStatus status) {
        mServiceStatus = status;
    }

    /**
     * A null or empty stored path yields the external storage directory's absolute path.
     */
    public String getBackupPath() {
        if (TextUtils.isEmpty(mBackupPath)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return mBackupPath;
        }
    }

    public void setBackupPath(String path) {
        mBackupPath = path;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * True only when the given level is strictly below the stored one: with 15 stored, level 10
     * gives true and level 15 gives false.
     */
    public boolean getBatteryStatus(int level) {
        return (level < mBatteryLevel) ? true : false;
    }

    public void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    public StorageVolumeListVO getStorageVolumeList() {
        return mStorageVolumeList;
    }

    /**
     * A null list clears both paths. Otherwise each internal or SD card volume overwrites its
     * path, so the last matching volume wins, and a null path becomes empty. A type with no
     * matching volume keeps its previous path, and other types are ignored.
     */
    public void setStorageVolumeList(StorageVolumeListVO storageVolume) {
        mStorageVolumeList = storageVolume;
        if (storageVolume == null) {
            mInternalPath = "";
            mExternalPath = "";
        } else {
            List<StorageVolumeVO> volumes = storageVolume.getVolumes();
            Iterator<StorageVolumeVO> iter = volumes.iterator();
            StorageVolumeVO volume;
            while (iter.hasNext()) {
                volume = iter.next();
                if (volume.getType() == StorageType.INTERNAL_STORAGE) {
                    mInternalPath = volume.getPath();
                    if(mInternalPath==null){
                        mInternalPath = "";
                    }
                } else if (volume.getType() == StorageType.SD_CARD) {
                    mExternalPath = volume.getPath();
                    if(mExternalPath==null){
                        mExternalPath = "";
                    }
                }
            }
        }
    }

    public String getInternalPath() {
        return mInternalPath;
    }

    public void setInternalPath(String internalPath) {
        mInternalPath = internalPath;
    }

    public String getExternalPath() {
        return mExternalPath;
    }

    public void setExternalPath(String externalPath) {
        mExternalPath = externalPath;
    }

    public MigrationListVO getMigrationListVO() {
        return mMigrationListVO;
    }

    public void setMigrationListVO(MigrationListVO migListVo) {
        mMigrationListVO = migListVo;
    }

    public Map<Integer, Long> getMediaSizeMap() {
        return mMediaSizeMap;
    }

    public void setMediaSizeMap(Map<Integer, Long> mediaSizeMap) {
        this.mMediaSizeMap = mediaSizeMap;
    }

    /**
     * Overwrites any size already stored for the same type.
     */
    public void putMediaSizeMap(int type, long size) {
        mMediaSizeMap.put(type, size);
    }

    public void clearMediaSizeMap() {
        mMediaSizeMap.clear();
    }

    public void clearPimsRecordCountMap() {
        mPimsRecordCountMap.clear();
    }

    public Map<Integer, Long> getPimsRecordCountMap() {
        return mPimsRecordCountMap;
    }

    public void setPimsRecordCountMap(Map<Integer, Long> pimsRecordCountMap) {
        mPimsRecordCountMap = pimsRecordCountMap;
    }

    /**
     * Pairs with putPimsSizeMap: every type given a size needs a count here before
     * updateEstimatedTransferTime runs.
     */
    public void putPimsRecordCountMap(int type, long count) {
        mPimsRecordCountMap.put(type, count);
    }

    public void clearPimsSizeMap() {
        mPimsSizeMap.clear();
    }

    public Map<Integer, Long> getPimsSizeMap() {
        return mPimsSizeMap;
    }

    public void setPimsSizeMap(Map<Integer, Long> PimsSizeMap) {
        this.mPimsSizeMap = PimsSizeMap;
    }

    public void putPimsSizeMap(int type, long size) {
        mPimsSizeMap.put(type, size);
    }

    public void clearAppsSizeList() {
        mAppsSizeList.clear();
    }

    public ArrayList<Long> getAppsSizeList() {
        return mAppsSizeList;
    }

    /**
     * Sizes are kept in insertion order, and duplicates are allowed, one entry per app.
     */
    public void putAppsSizeList(long size) {
        mAppsSizeList.add(size);
    }

    /**
     * Copies every remote entry into the local map, so the remote result wins on a shared key,
     * then returns the same local map, now changed. Example: local {1:A, 2:B} and remote {2:C,
     * 3:D} give {1:A, 2:C, 3:D}. Both maps must be non-null.
     */
    public static Map<Integer, ResultItemVO> mergeResult(
            Map<Integer, ResultItemVO> rstLocal, Map<Integer, ResultItemVO> rstRemote) {

        HashSet<Integer> catSet = new HashSet<Integer>();
        catSet.addAll(rstRemote.keySet());

        Iterator<Integer> iter = catSet.iterator();
        while (iter.hasNext()) {
            int key = iter.next().intValue();
            rstLocal.put(key, rstRemote.get(key));
        }

        return rstLocal;
    }

    public int getFatalErrorCode() {
        return mFatalErrorCode;
    }

    /**
     * The code also goes into the status if one is set; the completion methods apply it again, so
     * a status set later still gets it.
     */
    public void setFatalErrorCode(int errorCode) {
        mFatalErrorCode = errorCode;

        if (mServiceStatus != null)
            mServiceStatus.setFailCode(errorCode);
    }

    /**
     * The device list goes under "device_search_result" with message 300.
     */
    public void onConnectSearchPeerResult(ArrayList<WifiP2pDevice> mDevices) { // refresh view
        if (mQWModuleUIHandler == null)
            return;

        Bundle args = new Bundle();
        args.putParcelableArrayList("device_search_result", mDevices);
        Message msg = mQWModuleUIHandler.obtainMessage(300);
        msg.setData(args);
        mQWModuleUIHandler.sendMessage(msg);
    }

    /**
     * Finishes whichever of the four activities' static instances are set, in the order progress,
     * storage, category, main; null ones are skipped.
     */
    public void clearActivitys() {
        MainActivity mainActivity = (MainActivity) MainActivity.sActivity;
        CategoryListActivity categoryActivity = (CategoryListActivity) CategoryListActivity.sActivity;
        ProgressViewActivity progressActivity = (ProgressViewActivity) ProgressViewActivity.sActivity;
        StorageListActivity storageActivity = (StorageListActivity) StorageListActivity.sActivity;

        if (progressActivity != null) {
            progressActivity.finish();
        }

        if (storageActivity != null) {
            storageActivity.finish();
        }

        if (categoryActivity != null) {
            categoryActivity.finish();
        }

        if (mainActivity != null) {
            mainActivity.finish();
        }
    }

    /**
     * Uses the same key and code 300 as onConnectSearchPeerResult, but the list holds strings
     * instead of devices.
     */
    public void sendWifiAPSearchResultMessage(ArrayList<String> apList) {
        if (mQWModuleUIHandler == null)
            return;

        Bundle args = new Bundle();
        args.putStringArrayList("device_search_result", apList);
        Message msg = mQWModuleUIHandler.obtainMessage(300);
        msg.setData(args);
        mQWModuleUIHandler.sendMessage(msg);
    }

    /**
     * The text goes under "remote_receive_message" with message 305.
     */
    public void sendWifiReceiveMessage(String message) {
        if (mQWModuleUIHandler == null)
            return;

        Bundle args = new Bundle();
        args.putString("remote_receive_message", message);
        Message msg = mQWModuleUIHandler.obtainMessage(305);
        msg.setData(args);
        mQWModuleUIHandler.sendMessage(msg);

    }

    /**
     * The device name goes under "device_info" with message 301.
     */
    public void sendWifiConnectionCompleteMessage(String deviceName) {
        if (mQWModuleUIHandler == null)
            return;

        Bundle args = new Bundle();
        args.putString("device_info", deviceName);
        Message msg = mQWModuleUIHandler.obtainMessage(301);
        msg.setData(args);
        mQWModuleUIHandler.sendMessage(msg);
    }

    /**
     * The error code itself becomes the message's what value, with no bundle attached.
     */
    public void sendWifiError(int errorCode) {
        if (mQWModuleUIHandler == null)
            return;
        Message msg = mQWModuleUIHandler.obtainMessage(errorCode);
        mQWModuleUIHandler.sendMessage(msg);
    }

    public void onSendStart() {
        MMLog.i("");
        if (mTransProgressHandler == null)
            return;
        MMLog.i("");
        mTransProgressHandler.sendEmptyMessage(201);
    }

    /**
     * The progress value goes under "transfer_update_progress" with message 200.
     */
    public void onSendProgress(int progress) {
        if (mTransProgressHandler == null)
            return;

        Bundle args = new Bundle();
        args.putInt("transfer_update_progress", progress);
        Message msg = mTransProgressHandler
                .obtainMessage(200);
        msg.setData(args);
        mTransProgressHandler.sendMessage(msg);
    }

    /**
     * Marks the run complete whether or not it failed; a fatal error adds total status 3 and the
     * fail code before message 202. It returns false, and touches nothing, only when there is no
     * handler.
     */
    public boolean onSendComplete() {
        if (mTransProgressHandler == null)
            return false;

        mServiceStatus.setComplete(true);
        if (mFatalErrorCode != 0) {
            mServiceStatus.setTotalStatus(3);
            mServiceStatus.setFailCode(mFatalErrorCode);
        }

        return mTransProgressHandler.sendEmptyMessage(202);
    }

    /**
     * The total count, completed count, current file name and file progress go in the bundle with
     * message 203; totalProgress is not sent.
     */
    public void onSendMultiFileProgress(long total, long completed, String fileName, int progress,
            int totalProgress) {
        if (mTransProgressHandler == null)
            return;

        Bundle args = new Bundle();
        args.putLong("transfer_total_count", total);
        args.putLong("transfer_sum_count", completed);
        args.putString("transfer_file_name", fileName);
        args.putInt("transfer_update_progress", progress);
        Message msg = mTransProgressHandler
                .obtainMessage(203);
        msg.setData(args);
        mTransProgressHandler.sendMessage(msg);
    }

    /**
     * Same status handling as onSendComplete, but it posts message 204 and returns nothing.
     */
    public void onSendMultiFileComplete() {
        if (mTransProgressHandler == null)
            return;

        mServiceStatus.setComplete(true);
        if (mFatalErrorCode != 0) {
            mServiceStatus.setTotalStatus(3);
            mServiceStatus.setFailCode(mFatalErrorCode);
        }

        mTransProgressHandler
                .sendEmptyMessage(204);
    }

    /**
     * Posts message 304, with no data, to the quick-wifi module handler.
     */
    public void sendSelectApRetry() {
        if (mQWModuleUIHandler == null)
            return;
        Message msg = mQWModuleUIHandler.obtainMessage(304);
        mQWModuleUIHandler.sendMessage(msg);
    }
}
