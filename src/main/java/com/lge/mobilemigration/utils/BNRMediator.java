/*
 * Single store for migration state shared between components: OTG copy mode and user id,
 * multi-transfer flags, status and app lists, the media backup map, the restore storage mode and
 * the receiver SD-card flag. Callers reach it through getInstance, which creates the instance on
 * first use. Values pass through plain setters and getters with no validation.
 */
package com.lge.mobilemigration.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BNRMediator
{
    private int mOTGUid = 0;
    private boolean mbOTGCopyMode = false;
    private boolean mIsMultiTransfer = false;
    private boolean mIsMultiTransferOnReceiver = false;
    private int mMultiTransferStatus = 0;
    /**
     * Keyed by an integer id. LinkedHashMap keeps insertion order, which getMultiTransferMediaList
     * carries into its list. The reference is never reassigned, so setMediaBackupIDList can lock
     * on it.
     */
    private Map<Integer, File> mMediaBackupIDList = new LinkedHashMap<Integer, File>();
    private int mRestoreChangeStorageMode = 0;
    private ArrayList<String> mMultiTransferAppList;
    private ArrayList<String> mMultiTransferSendList;
    private boolean mIsReceiverSDCardFat = false;
    public static boolean bBNRExeServiceCreated = false;

    private static BNRMediator sInstance;

    public static BNRMediator getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new BNRMediator();
        }
        return sInstance;
    }

    // Setter and Getter ////////////////////////////////////////////////////

    public void setOTGCopyMode(boolean isOTG)
    {
        mbOTGCopyMode = isOTG;
    }

    public boolean isOTGCopyMode()
    {
        return mbOTGCopyMode;
    }

    public void setOTGUId(int uid)
    {
        mOTGUid = uid;
    }

    public int getOTGUId()
    {
        return mOTGUid;
    }

    public boolean isMultiTransfer()
    {
        return mIsMultiTransfer;
    }

    public void setMultiTransfer(boolean isMultiTransfer)
    {
        MMLog.e(" : " + isMultiTransfer);
        mIsMultiTransfer = isMultiTransfer;
    }

    public ArrayList<File> getMultiTransferMediaList()
    {
        // Returns a new list of the map's values, so adding to or removing from it leaves the map
        // unchanged.
        return (mMediaBackupIDList == null) ? null : new ArrayList<File>(mMediaBackupIDList.values());
    }

    public boolean isMultiTransferOnReceiver()
    {
        MMLog.e("" + mIsMultiTransferOnReceiver);
        return mIsMultiTransferOnReceiver;
    }

    public void setMultiTransferOnReceiver(boolean isMultiTransfer)
    {
        MMLog.e("" + isMultiTransfer);

        mIsMultiTransferOnReceiver = isMultiTransfer;
    }

    /**
     * Returns the stored list reference itself, as the send-list getter also does; no copy is
     * made.
     */
    public ArrayList<String> getMultiTransferAppList()
    {
        return mMultiTransferAppList;
    }

    public void setMultiTransferAppList(ArrayList<String> appList)
    {
        mMultiTransferAppList = appList;
    }

    public ArrayList<String> getMultiTransferSendList()
    {
        return mMultiTransferSendList;
    }

    public void setMultiTransferSendList(ArrayList<String> multiTranSendList)
    {
        mMultiTransferSendList = multiTranSendList;
    }

    public int getMultiTransferStatus()
    {
        return mMultiTransferStatus;
    }

    public void setMultiTransferStatus(int status)
    {
        mMultiTransferStatus = status;
    }

    /**
     * Returns the live map, and reads through it do not take the lock used by
     * setMediaBackupIDList.
     */
    public Map<Integer, File> getMediaBackupIDList()
    {
        return mMediaBackupIDList;
    }

    public void setMediaBackupIDList(Map<Integer, File> backupIDList)
    {
        // null clears the map, while a non-null map is merged in with putAll, which keeps existing
        // keys and overwrites matching ones. For example, {1=a} plus {1=b, 2=c} gives {1=b, 2=c}.
        // To replace the contents, pass null first.
        synchronized (mMediaBackupIDList)
        {
            if (backupIDList == null && mMediaBackupIDList != null && mMediaBackupIDList.size() > 0)
            {
                mMediaBackupIDList.clear();
            }

            if (backupIDList != null && mMediaBackupIDList != null)
            {
                mMediaBackupIDList.putAll(backupIDList);
            }
        }

    }

    public int getRestoreChangeStorageMode()
    {
        return mRestoreChangeStorageMode;
    }

    public void setRestoreChangeStorageMode(int restoreChangeStorageMode)
    {
        this.mRestoreChangeStorageMode = restoreChangeStorageMode;
    }

    public boolean getIsReceiverSDCardFat()
    {
        return mIsReceiverSDCardFat;
    }

    public void setIsReceiverSDCardFat(boolean isReceiverSDCardFat)
    {
        this.mIsReceiverSDCardFat = isReceiverSDCardFat;
    }

}
