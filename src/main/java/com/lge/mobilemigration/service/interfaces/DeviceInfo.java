/*
 * Holds a snapshot of device facts as strings. Most are filled once at construction from
 * SystemUtils, UIBridgeInterface and the package manager, and setters update them later. Holder
 * keeps one process-wide instance, built lazily from the application context, and its static
 * methods write battery and SD card status into that instance.
 */
package com.lge.mobilemigration.service.interfaces;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.SystemUtils;

public class DeviceInfo {
    public String mModelName = "";
    public String mPhoneNumber = "";
    public String mSDKVersion ="";
    public String mInternalFreeSpace ="";
    public String mSDCardFreeSpace = "";
    public String mStorageFreeSpace = "";
    public String mStorageLocation ="";
    public String mRestoreChangeStorageMode = "";
    public String mBatteryInformation = "";
    public String mMessageType = "";
    public String mPersonalCount = "";
    public String mMediaCount = "";

    public String mDownloadAppsCount = "";
    /**
     * Booleans are stored as "true" or "false" via String.valueOf, and getters such as isCharging
     * return these strings.
     */
    public String mIsCharging = String.valueOf(false);
    public String mIsSDCardMount = String.valueOf(true);
    public String mIsMultiTransfer = String.valueOf(false);
    public String mMultiTransferProgressRate = "";
    public String mMultiTransferAppCount = "";

    public String mGoogleAccounts = "";
    public String mEstimatedSize = "";

    public String mVersionCode = "0";

    private Context mContext;
    /**
     * Leaves the context null and skips initData, so every field keeps its default value.
     */
    public DeviceInfo(){}
    public DeviceInfo(Context context){
        mContext = context;

        initData();
    }

    public static class Holder {
        /**
         * Volatile so the unsynchronized first null check sees a fully built instance; creation
         * happens under sLock with a second check, so only one instance is made.
         */
        private static volatile DeviceInfo sDeviceInfo;
        private static Object sLock = new Object();

        protected Holder()
        {}

        /**
         * Only the context from the first call is used; later contexts are ignored, and holding
         * the application context avoids pinning an activity for the life of the process.
         */
        public static DeviceInfo getMyDeviceInfo(Context context) {
            if (null == sDeviceInfo) {
                synchronized (sLock) {
                    if (null == sDeviceInfo) {
                        sDeviceInfo = new DeviceInfo(context.getApplicationContext());
                    }
                }
            }
            return sDeviceInfo;
        }

     	/**
     	 * Both update methods write into the shared instance, so getMyDeviceInfo must run first;
     	 * otherwise they throw NullPointerException. For example, level 85 while charging is
     	 * stored as "85" and "true".
     	 */
     	public static void updateBatteryChange(int batteryLevel, boolean bIsCharging) {
     		sDeviceInfo.mBatteryInformation = String.valueOf(batteryLevel);
     		sDeviceInfo.mIsCharging = String.valueOf(bIsCharging);     		
        }

     	public static void updateSDCardStatus(boolean mounted) {
     		sDeviceInfo.mIsSDCardMount = String.valueOf(mounted);
        }     	
    }
    /**
     * Runs once, from the context constructor. mSDKVersion is appended to, so from "" an API level
     * of 30 gives "30". mEstimatedSize is assigned its own current value and stays empty, and
     * mStorageFreeSpace is always empty.
     */
    private void initData(){
        mMessageType = "";  
    	mModelName = SystemUtils.getDeviceNameOrModelName(mContext);
        mPhoneNumber = SystemUtils.getPhoneNumber(mContext);
        if(null == mPhoneNumber) {
        	mPhoneNumber = ""; 
        }
        mSDKVersion = mSDKVersion + android.os.Build.VERSION.SDK_INT;
        mStorageLocation = getStorageLocation();
        mStorageFreeSpace = getStorageFreeSpace();

        mBatteryInformation = getBatteryLevel();
        mEstimatedSize = getEstimatedSize();

        mPersonalCount = "";
        mMediaCount = "";
        mDownloadAppsCount = "";
        mMultiTransferProgressRate = "";
        mMultiTransferAppCount = "";
        try {
            // If the lookup fails, mVersionCode keeps "0", so getVersionCode still parses.
            mVersionCode = Integer.toString(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            MMLog.e("name not found Exception");
        }
    }

    /**
     * Reads the live storage type and returns its enum constant name, such as SD_CARD, not the
     * value set through setLBFStorageLocation.
     */
    public String getStorageLocation() {
    	StorageType storageType = UIBridgeInterface.getInstance(mContext).getStorageType();
    	return storageType.name();
    }

    private String getStorageFreeSpace(){
    	String result = "";
    	return result;
    }
    
    private String getBatteryLevel(){
    	int batteryLevel = UIBridgeInterface.getInstance(mContext).getBatteryLevel();
    	return String.valueOf(batteryLevel);
    }

    public void setMessageType(String msgType){
        mMessageType = msgType;
    }
    public String getMessageType(){
        return mMessageType;
    }

    public String getBatteryInformation(){
        return mBatteryInformation;
    }

    public String isCharging() {
        return mIsCharging;
    }

    public void setCharging(String charging) {
        this.mIsCharging = charging;
    }

    public void setSDCardMount(String isSDCardMount) {
        this.mIsSDCardMount = isSDCardMount;
    }
    public String getPersonalCount() {
        return mPersonalCount;
    }

    public void setPersonalCount(String mPersonalCount) {
        this.mPersonalCount = mPersonalCount;
    }

    public String getMediaCount() {
        return mMediaCount;
    }

    public void setMediaCount(String mMediaCount) {
        this.mMediaCount = mMediaCount;
    }

    public void setGoogleAccounts(String googleAccounts) {
        this.mGoogleAccounts = googleAccounts;
    }

    public void setEstimatedSize(String estimatedSize) {
        this.mEstimatedSize = estimatedSize;
    }

    public String getEstimatedSize() {
        return mEstimatedSize;
    }

    public String getDownloadAppsCount() {
        return mDownloadAppsCount;
    }

    public void setDownloadAppsCount(String mDownloadAppsCount) {
        this.mDownloadAppsCount = mDownloadAppsCount;
    }

    public String isMultiTransfer() {
        return mIsMultiTransfer;
    }

    public void setMultiTransfer(String mIsMultiTransfer) {
        this.mIsMultiTransfer = mIsMultiTransfer;
    }

    public String getMultiTransferProgressRate() {
        return mMultiTransferProgressRate;
    }

    public void setMultiTransferProgressRate(String mMultiTransferProgressRate) {
        this.mMultiTransferProgressRate = mMultiTransferProgressRate;
    }

    public String getMultiTransferAppCount() {
        return mMultiTransferAppCount;
    }

    public void setMultiTransferAppCount(String mMultiTransferAppCount) {
        this.mMultiTransferAppCount = mMultiTransferAppCount;
    }

    public String getRestoreChangeStorageMode() {
        return mRestoreChangeStorageMode;
    }

    public void setRestoreChangeStorageMode(String mBackupStorageMode) {
        this.mRestoreChangeStorageMode = mBackupStorageMode;
    }

    /**
     * Parses the stored string, which holds "0" or the package versionCode unless the public field
     * is overwritten.
     */
    public int getVersionCode() {
        return Integer.parseInt(mVersionCode);
    }

    public String getSDKVersion() {
        return mSDKVersion;
    }

    public void setLBFStorageLocation(String storageLocation){
        mStorageLocation = storageLocation;
    }
}
