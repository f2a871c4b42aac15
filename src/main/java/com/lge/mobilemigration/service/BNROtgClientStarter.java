/*
 * Brings up the client side of an OTG cable transfer. A background thread polls for a run
 * directory, parses the host address, port and transfer id from its name, writes a ready file
 * describing this device, and hands the connection to OTGWireMove. Messages come back through the
 * OTGMgrCallback handler: on host found it stores the host's model and free-space figures, then
 * opens CategoryListActivity in copy mode. Only one polling thread is tracked, in the static
 * sCheckTh, so start and stop calls from any instance act on it. backupFolder is set in
 * makeReadyFile and read later to decide whether to open the activity.
 */
package com.lge.mobilemigration.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.interfaces.BackupFileManager;
import com.lge.mobilemigration.service.interfaces.DeviceInfo;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.CategoryListActivity;
import com.lge.mobilemigration.utils.BNRJavaUtil;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.BNRSystemUtil;
import com.lge.mobilemigration.utils.DeviceInfoUtils;
import com.lge.mobilemigration.utils.JsonUtil;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageManager;
import com.lge.mobilemigration.utils.StorageVolumeListVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BNROtgClientStarter {

    /**
     * Poll budget: the thread sleeps 500 ms between tries, so 120 tries give roughly a minute
     * before it gives up, not counting search time.
     */
    private final int MAX_TIMER = 120;
    public static final String READY_FILE = "LGBackupReady_";
    public static final String MARKET = "MK";
    public static final String MULTI_TRANSFER = "MT";
    private static CheckRunThread sCheckTh = null;
    /**
     * Set to true by startCategoryListActivity; this class never clears it.
     */
    public static boolean sIsStartCategory = false;

    private OTGMgrCallback mOTGCallback = new OTGMgrCallback();
    private OTGWireMove mWireMove;
    private Context mContext;
    private String mHostName;
    private String mInternal;

    /**
     * These stay -1 until a host-found message carrying a Bundle supplies the host's free-space
     * values, which are passed unchanged as activity extras.
     */
    private int mAvailableSize = -1;
    private int mHostInternalSize = -1;
    private int mHostSDCardSize = -1;
    private String backupFolder = "";

    private class OTGMgrCallback extends Handler {
        @Override
        public void handleMessage(Message msg) {
            MMLog.d("OTGMgrCallback() " + msg.what);
            switch (msg.what) {
                case 10: // host found
                    Bundle otg_info = msg.getData();
                    if(otg_info != null) {
                        mHostName = otg_info.getString("otg_host_model");
                        mAvailableSize = otg_info.getInt("otg_host_avail_size");
                        mHostInternalSize = otg_info.getInt("otg_host_internal_avail_size");
                        mHostSDCardSize = otg_info.getInt("otg_host_sdcard_avail_size");
                    } else {
                        mHostName = "";
                    }

                    startCategoryListActivity();
                    break;
                case 19: // cancel
                    MMLog.d("OTGMgrCallback()     case OTGWireMove.OTG_CMD_CANCEL: ");
                    // Cable-removal cleanup runs only in copy mode, which
                    // startCategoryListActivity turns on after the host is found.
                    if (BNRMediator.getInstance().isOTGCopyMode()) {
                        afterRemoveCable();
                    }
                    break;
            }
        }

        private void afterRemoveCable() {
            USBStateDetector.afterRemoveCable(mContext);
        }
    }

    public BNROtgClientStarter(Context context) {
        mContext = context;
        mInternal = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public void startOtgClientThread() {
        // An alive thread is not replaced; resetting its counter to 0 restarts its polling window.
        // Otherwise storage volumes are refreshed before a new thread starts polling.
        if (sCheckTh != null && sCheckTh.isAlive()){
            sCheckTh.setTimer(0);
        } else {
            MMLog.d("startOtgClientThread()");
            updateStorageVolumes();
            sCheckTh = new CheckRunThread();
            sCheckTh.start();
        }
    }

    public void stopOtgClientThread() {
        if (sCheckTh != null && sCheckTh.isAlive()) {
            // Raising the counter to MAX_TIMER ends the loop at its next check, after any current
            // sleep, rather than interrupting it. A thread that has already found the directory
            // still finishes setup.
            sCheckTh.setTimer(MAX_TIMER);
            sCheckTh = null;
        }
    }

    private void updateStorageVolumes() {
        StorageVolumeListVO volume = null;
        try {
            volume = StorageManager.getStorageVolumeList(mContext);
        } catch (MMException e) {
            e.printStackTrace();
        }
        // A failed lookup is only logged, so a null list is passed on.
        UIBridgeInterface.getInstance(mContext).setStorageVolumeList(volume);
    }

    private void makeReadyFile() {
        File fileInExternalLGBackup = null;
        File file = null;
        int serial;
        FileOutputStream out = null;
        DeviceInfo info = null;
        String modelName = Build.MODEL;

        String path = BackupFileManager.getStoragePathWithLargerAvailableSpace(mContext);
        // The folder letter is P below KitKat when the larger-space path lies on the external
        // storage. It is Q on Android 10 and later when this app is not in the foreground, and M
        // otherwise.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && path.contains(UIBridgeInterface.getInstance(mContext).getExternalPath())) {
            // Create Ready file as LGBackupReady_P_ format
            backupFolder="P";
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&  !BNRSystemUtil.isThisForegroundActivity(mContext)) {
            //get backupFolderPath for prepare
            backupFolder = "Q";
        } else {
            //get backupFolderPath
            backupFolder = "M";
        }

        serial = BNRMediator.getInstance().getOTGUId();
        info = DeviceInfo.Holder.getMyDeviceInfo(mContext);
        // The storage location is copied into the LBF field before serializing, so the JSON
        // written to both files carries it.
        info.setLBFStorageLocation(info.getStorageLocation());
        String jsonObj = JsonUtil.objectToJson(info);
        // With folder M, model X and UID 7, the name is LGBackupReady_M_X_MK_7. The file is
        // written in the external-storage root here and in its LGBackup subfolder below.
        file = new File(mInternal, READY_FILE + backupFolder + "_" + modelName + "_" + MARKET + "_" + serial); //create ready file for OTG Master
        fileInExternalLGBackup = new File(mInternal, "LGBackup/" + READY_FILE + backupFolder + "_" + modelName + "_" + MARKET + "_" + serial);

        // A failed write is only logged; the media scan and the second copy still follow.
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            out.write(jsonObj.getBytes());
            MMLog.d("make ready file : " + file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            MMLog.d("fail to create");
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        mediaScanning(mContext, file.getAbsolutePath());

        BNRJavaUtil.sleepThread(1000);

        out = null;
        try {
            fileInExternalLGBackup.createNewFile();
            out = new FileOutputStream(fileInExternalLGBackup);
            out.write(jsonObj.getBytes());
            MMLog.d("make ready fileInLGBackup : " + fileInExternalLGBackup.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            MMLog.d("fail to create");
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        mediaScanning(mContext, fileInExternalLGBackup.getAbsolutePath());
    }

    private void mediaScanning(Context mContext, String fileAbsolutePath) {
        mContext.sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                        , Uri.parse("file://" + fileAbsolutePath)));
    }

    private void setupClientStarter(String hostIP, int hostPort, int b, int c, int otgUID) {
        mWireMove = OTGWireMove.getInstance();
        // mOTGCallback is handed over so that messages from the connection reach handleMessage on
        // this object.
        mWireMove.initClient(mContext, hostIP, hostPort, b, c, otgUID, mOTGCallback);
    }

    private void startCategoryListActivity() {
        BNRMediator.getInstance().setOTGCopyMode(true);
        UIBridgeInterface.getInstance(mContext).setConnectedDevice(mHostName);
        SharedPreferences.Editor pen = mContext.getSharedPreferences("ui", Context.MODE_PRIVATE).edit();
        pen.putString("SERVICE_MODE", "MODE_COPY");
        // commit writes synchronously, so MODE_COPY is stored before the intent is sent.
        pen.commit();
        Intent intent = new Intent(mContext, CategoryListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.lge.mobilemigration.action.MIGRATION");
        intent.putExtra("request_from", "USBStateDetector");
        intent.putExtra("mAvailableSize", mAvailableSize);
        intent.putExtra("RECEIVER_INTERNAL_FREE_SPACE", mHostInternalSize);
        intent.putExtra("RECEIVER_SDCARD_FREE_SPACE", mHostSDCardSize);
        sIsStartCategory = true;
        // On Android 10 and later, with this app in the background, only a toast asks the user to
        // open the app. Otherwise the activity starts only when backupFolder is P or M.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !BNRSystemUtil.isThisForegroundActivity(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.toast_desc_open_LG_Switch), Toast.LENGTH_SHORT).show();
        } else if(!"Q".contains(backupFolder)) {
            mContext.startActivity(intent);
        }
    }

    class CheckRunThread extends Thread {
        /**
         * Counts poll attempts; the loop runs while the count is below MAX_TIMER.
         */
        private int mTimer = 0;
        public CheckRunThread() {
        }

        public void setTimer(int timer) {
            mTimer = timer;
        }
        @Override
        public void run() {
            while(mTimer < MAX_TIMER) {
                mTimer++;
                File result;
                if((result = BNRJavaUtil.searchOTGRUNDir()) != null) {
                    MMLog.d("");
                    String hostDIR = result.getName();
                    MMLog.d("get host dir : " + hostDIR);
                    String[] temp = hostDIR.split("_");
                    String hostIP = temp[1];
                    int hostPort = Integer.parseInt(temp[2]);
                    int otgUID = Integer.parseInt(temp[3]);

                    int b = 0, c = 0;
                    if(temp.length > 5 && temp[4] != null && temp[5] != null) {
                        b = Integer.parseInt(temp[4]);
                        c = Integer.parseInt(temp[5]);
                    }
                    if(temp.length > 6 && temp[6] != null) {
                        BNRMediator.getInstance().setMultiTransferOnReceiver(MULTI_TRANSFER.equals(temp[6]) && DeviceInfoUtils.supportMultiTransfer());
                    }

                    // The UID is stored first because makeReadyFile reads it back from BNRMediator
                    // for the file name.
                    BNRMediator.getInstance().setOTGUId(otgUID);
                    
                    BackupFileManager.makeBackupFolder(mContext);

                    makeReadyFile();

                    setupClientStarter(hostIP, hostPort, b, c, otgUID);
                    // Returning ends polling once a host directory has been handled.
                    return;
                }

                BNRJavaUtil.sleepThread(500);
            }
        }
    }
}
