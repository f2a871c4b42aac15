/*
 * Receives USB broadcasts to start an OTG client when a cable is connected and to unwind an OTG
 * copy when it is removed, then forwards state, permission and detach intents to an optional
 * DetectedListener. On connect, the client thread starts only if the installed package checked by
 * isLGBackupSupportOTGTransfer does not handle OTG transfer and all permissions are granted. A
 * disconnect during OTG copy mode runs afterRemoveCable, which cancels the progress screen, shows
 * the cancel dialog and closes the OTG link.
 */
package com.lge.mobilemigration.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;

import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.BaseActivity;
import com.lge.mobilemigration.ui.ProgressViewActivity;
import com.lge.mobilemigration.ui.dialog.DialogBuilder;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.PermissionUtil;

/**
 * Detector for USB State
 */
public class USBStateDetector extends BroadcastReceiver {

    static final String ACTION_USB_ATTACH = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    static final String ACTION_USB_PERMISSION = "android.mtp.MtpClient.action.USB_PERMISSION";

    private DetectedListener listener;
    private BNROtgClientStarter mBNROtgClientStarter;

    /**
     * Set USB listener
     *
     * @param listener - USB Listener
     */
    public void setUsbListener(DetectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        MMLog.d("RECEIVED : " + action);

        // The connect and disconnect handling runs whether or not a listener is set.
        if (ACTION_USB_STATE.equals(action)) {
            boolean connected = intent.getExtras().getBoolean("connected");
            MMLog.d("usb connected : " + connected);
            if (connected) {
                if (isLGBackupSupportOTGTransfer(context)) {
                    MMLog.d("OTG Transfer runs on com.lge.bnr");
                    return;
                }
                // True means permissions are missing, and then no client is started.
                if (checkPermissions(context)) {
                    return;
                }
                // Built on the application context, which outlives this onReceive call; a new
                // starter replaces the previous one on each connect.
                mBNROtgClientStarter = new BNROtgClientStarter(context.getApplicationContext());
                mBNROtgClientStarter.startOtgClientThread();
            } else if (!connected && BNRMediator.getInstance().isOTGCopyMode()) {
                MMLog.d("onReceive()  usb connected : " + connected + "  -->  afterRemoveCable()");
                afterRemoveCable(context);
            }
        }

        // The listener is optional, and when it is absent only the OTG handling above takes
        // effect.
        if (listener == null)
            return;

        if (ACTION_USB_STATE.equals(action)) {
            listener.usbStated(intent);
        } else if (ACTION_USB_PERMISSION.equals(action)) {
            listener.usbPermission(intent);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            listener.usbDetached(intent);
        }
    }

    private boolean checkPermissions(Context context) {
        return !PermissionUtil.hasPermissions(context);
    }

    /**
     * Static so that it can run without a receiver instance; it repeats the OTG copy mode check,
     * so calling it outside that mode does nothing.
     */
    public static void afterRemoveCable(Context context) {
        if (BNRMediator.getInstance().isOTGCopyMode()) {
            Activity activity = BaseActivity.getOTGScreen();
            MMLog.d("device detachted and send callback with : " + activity);
            if (activity == null) {
                return;
            }

            // If the OTG screen is already finishing, no dialog can be shown, so the whole process
            // is killed instead.
            if (activity.isFinishing()) {
                MMLog.d("current activity does not be top : " + String.valueOf(activity.getClass()));
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            // The cancelled flag and the failure notification apply only while the progress screen
            // is shown.
            if (activity instanceof ProgressViewActivity) {
                MMLog.d("afterRemoveCable()  ->>  setCancelled(true)");
                UIBridgeInterface.getInstance(context).setCancelled(true);
                OTGWireMove.getInstance().failNotification();
            }
            MMLog.d("activity start to show up dialog");
            // The cast relies on getOTGScreen returning a BaseActivity.
            DialogBuilder.showDialog(((BaseActivity) activity).getOTGCancelDialog());
            MMLog.d("afterRemoveCable()  ->>  OTGWireMove.close()");
            OTGWireMove.getInstance().close();
        }
    }

    /**
     * Check LG Backup for OTG transfer support
     *
     * @param context - Caller context
     * @return is_lg_backup_support
     */
    private boolean isLGBackupSupportOTGTransfer(Context context) {
        // Returns true only when the package is installed with a versionCode of at least 53800000;
        // a missing package is logged and gives false.
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo("com.lge.bnr", 0);
                if (pi != null) {
                    if (pi.versionCode >= 53800000) {
                        ret = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                MMLog.e("NameNotFoundException com.lge.bnr");
            }
        }
        return ret;
    }

    /**
     * USB Listener Interface
     */
    public interface DetectedListener {
        void usbStated(Intent result);

        void usbPermission(Intent result);

        void usbAttached(Intent result);

        void usbDetached(Intent result);
    }

}
