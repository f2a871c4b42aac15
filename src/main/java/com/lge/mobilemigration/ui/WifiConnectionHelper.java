/*
 * Static helpers that forward Wi-Fi and Wi-Fi Direct actions to the UIBridgeInterface singleton
 * and wind a transfer down. Each method fetches the instance per call and does nothing when it is
 * null; releaseWifi and sendMessageToServer also return early in OTG copy mode. Teardown runs on
 * java.util.Timer threads after a short delay, while userCancelled chains the cancel message,
 * cleanup and the return to MainActivity in that order.
 */
package com.lge.mobilemigration.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.interfaces.BackupFileManager;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.DeviceInfoUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.util.Timer;
import java.util.TimerTask;

public class WifiConnectionHelper {

    public static void connectWifi(Context context, String ssid) {
        MMLog.d("[[ connectWifi ]]");

        UIBridgeInterface uiInterface = UIBridgeInterface.getInstance(context);
        if (uiInterface == null) {
            // No interface available, nothing to do
        } else {
            // TextUtils.isEmpty covers both null and empty SSIDs; these are logged and not
            // forwarded.
            if (TextUtils.isEmpty(ssid)) {
                MMLog.e("selected ssid is null");
            } else {
                uiInterface.selectAP(ssid);
            }
        }
    }

    public static void connectWifi(Context context, WifiP2pDevice device) {
        MMLog.d("[[ connectWifi Direct]]");
        UIBridgeInterface uiInterface = UIBridgeInterface.getInstance(context);
        if (uiInterface != null) {
            uiInterface.selectPeer(device);
        }
    }

    public static void reconnectWifi(Context context) {
        MMLog.d("[[ reconnectWifi ]]");
        UIBridgeInterface uiInterface = UIBridgeInterface.getInstance(context);
        if (uiInterface != null) {
            uiInterface.retry(156);
        }
    }

    public static void releaseWifi(Context context) {
        MMLog.d("[[ releaseWifi ]]");
        // In OTG copy mode no link is released at all.
        if (true == BNRMediator.getInstance().isOTGCopyMode()) {
            return;
        }

        final UIBridgeInterface uiInterface = UIBridgeInterface.getInstance(context);
        if (uiInterface == null) {
        } else {
            // disconnect runs about 300 ms later on the Timer's own thread, not the caller's; the
            // method itself returns immediately.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if(uiInterface !=null ){
                        uiInterface.disconnect();
                    }
                }
            }, 300);
        }
    }

    public static void userCancelled(Context context, boolean fromRunning, boolean isNetworkError) {
        // The cancel message is sent synchronously first, the delayed cleanup disconnects at least
        // 100 ms later, and navigation starts without waiting for that cleanup.
        sendMessageToServer(context, "QMOVE_USER_CANCEL");
        clearResources(context);
        gotoMainScreen(context, fromRunning, isNetworkError);
    }

    public static void sendMessageToServer(Context context, String message) {
        UIBridgeInterface uiInterface = UIBridgeInterface.getInstance(context);
        // The OTG check comes after the instance lookup, so in OTG copy mode nothing is sent.
        if (true == BNRMediator.getInstance().isOTGCopyMode()) {
            return;
        }
        if (uiInterface != null) {
            uiInterface.sendMessage(message);
            MMLog.w("[sendMessageToServer] " + message);
        }
    }

    public static void clearResources(Context context) {
        MMLog.d("[[ clearResources ]]");
        final UIBridgeInterface uiInterface = UIBridgeInterface.getInstance(context);

        if (uiInterface == null) {
        } else {
            // After 100 ms, pending messages with codes 101 and 200 are removed from the progress
            // and transfer progress handlers, both handlers are unset, and the link is
            // disconnected.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Handler progressHandler;
                    progressHandler = uiInterface.getProgressHandler();
                    if (progressHandler != null) {
                        progressHandler.removeMessages(101);
                        uiInterface.setProgressHandler(null);
                    }
                    progressHandler = uiInterface.getTransProgressHandler();
                    if (progressHandler != null) {
                        progressHandler.removeMessages(200);
                        uiInterface.setTransProgressHandler(null);
                    }

                    if(uiInterface !=null) {
                        uiInterface.disconnect();
                    }
                }
            }, 100);
        }
    }

    /**
     * Same cleanup as the one-argument overload but after 300 ms, and it disconnects only when
     * asked, so progress updates can be stopped while the connection stays up.
     */
    public static void clearResources(Context context, boolean disconnect) {
        MMLog.d("[[ clearResources ]]" + "disconnect = " + disconnect);
        final UIBridgeInterface uiInterface = UIBridgeInterface.getInstance(context);
        final boolean setDisconnect = disconnect;

        if (uiInterface == null) {
        } else {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Handler progressHandler;
                    progressHandler = uiInterface.getProgressHandler();
                    if (progressHandler != null) {
                        progressHandler.removeMessages(101);
                        uiInterface.setProgressHandler(null);
                    }

                    progressHandler = uiInterface.getTransProgressHandler();
                    if (progressHandler != null) {
                        progressHandler.removeMessages(200);
                        uiInterface.setTransProgressHandler(null);
                    }

                    if (setDisconnect)
                    {
                        if(uiInterface !=null) {
                            uiInterface.disconnect();
                        }
                    }
                }
            }, 300);
        }
    }

    public static void gotoMainScreen(Context context, boolean fromRunning, boolean isNetworkError) {
        MMLog.e("");
        // The backup file is kept only after a network error; any other exit deletes it.
        if (isNetworkError == false) {
            BackupFileManager.deleteBackupFile(context);
        }
        UIBridgeInterface uiInterface = UIBridgeInterface.getInstance(context);
        if(uiInterface != null)
            uiInterface.clearNotification();

        DeviceInfoUtils.initializeMediator();

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity in the
        // task and hands it this intent through onNewIntent instead of creating a new instance;
        // AppExit is added only when fromRunning is true.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (fromRunning == true) {
            intent.putExtra("AppExit", true);
        }
        intent.setAction("com.lge.mobilemigration.action.MIGRATION");
        context.startActivity(intent);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.isWifiEnabled();
    }

    public static void showToastUserCancel(Context context){
        Toast.makeText(context, context.getApplicationContext().getString(R.string.sp_Canceled_NORMAL),
                Toast.LENGTH_SHORT).show();
    }
}
