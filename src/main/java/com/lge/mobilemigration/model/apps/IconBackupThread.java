/*
 * Backs up app icons for a list of package names on a background thread and writes each one as a
 * PNG under an "AppIcon" folder beneath the temp path. run walks the list, resolves each name
 * through the PackageManager and passes the ApplicationInfo to backupIcon, which turns the icon
 * into a bitmap, compresses it and writes the bytes. The stop flag set by stopThread is checked
 * before each package, so stopping takes effect between icons and not during a write. Write
 * failures arrive as MMException, are reported through the optional callback, and the loop goes on
 * with the next package.
 */
package com.lge.mobilemigration.model.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class IconBackupThread extends Thread {
    private ArrayList<String> mPkgList;
    private String mTempPath;
    private Context mContext;
    private CallBackEvent mEventCB;
    private IIconBackupTreadException mBackTreadcallback;
    /**
     * Set true when run starts and cleared by stopThread; read once per package.
     */
    private boolean mIsRunning;
    boolean mbLGApp;

    IconBackupThread(ArrayList<String> pkgList, String tempPath, Context context, CallBackEvent eventCB, IIconBackupTreadException backTreadcallback, boolean bLGApp) {
        this.mPkgList = pkgList;
        this.mTempPath = tempPath;
        this.mContext = context;
        this.mEventCB = eventCB;
        this.mBackTreadcallback = backTreadcallback;
        this.mbLGApp = bLGApp;
        this.setName("Thread-backupIcon");
    }

    public void stopThread() {
        this.mIsRunning = false;
    }

    public void run() {
        this.mIsRunning = true;
        PackageManager pm = this.mContext.getPackageManager();
        Iterator<String> iterator = this.mPkgList.iterator();

        while(iterator.hasNext()) {
            String pkg = iterator.next();
            // Checked after the next name is taken, so after a stop the remaining packages are
            // skipped, while an icon already inside backupIcon finishes first.
            if (!this.mIsRunning) {
                return;
            }

            try {
                ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
                this.backupIcon(app);
            } catch (PackageManager.NameNotFoundException e) {
                MMLog.v(e.getMessage());
            } catch (MMException e) {
                MMLog.v(e.getMessage());
                // The callback is optional; after reporting, the loop continues with the next
                // package instead of ending.
                if (this.mBackTreadcallback != null) {
                    this.mBackTreadcallback.setExceptionCode(e.getErrorCode());
                }
            }
        }

    }

    /**
     * Returns the number of PNG bytes written for one app. Any IOException while opening, writing
     * or closing the file is turned into MMException with FILE_NOT_FOUND.
     */
    public long backupIcon(ApplicationInfo info) throws MMException {
        PackageManager pm = this.mContext.getPackageManager();
        FileOutputStream fos = null;
        long write_len = 0L;

        try {
            Drawable d = info.loadIcon(pm);
            Bitmap bitmap;
            // A LayerDrawable is drawn onto a new ARGB_8888 bitmap at its intrinsic size, so a
            // 192x192 icon gives a 192x192 bitmap; other drawables are converted by
            // SystemUtils.drawableToBitmap.
            if (d instanceof LayerDrawable) {
                bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d.draw(canvas);
            } else {
                bitmap = SystemUtils.drawableToBitmap(info.loadIcon(pm));
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] buffer = stream.toByteArray();
            // mTempPath is joined without a separator, so it must end with one: "/tmp/" gives
            // "/tmp/AppIcon".
            String dir = this.mTempPath + "AppIcon";
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                // The result of mkdirs is not checked; if the folder is still missing, the open
                // below throws FileNotFoundException and that becomes FILE_NOT_FOUND.
                dirFile.mkdirs();
            }

            // Named after the package, so a second backup of the same app overwrites its earlier
            // icon.
            fos = new FileOutputStream(dir + "/" + info.packageName + ".png");
            fos.write(buffer);
            write_len = (long)buffer.length;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new MMException(ErrorCode.FILE_NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            throw new MMException(ErrorCode.FILE_NOT_FOUND);
        } finally {
            // The close runs on every path; if it fails, the new MMException replaces any
            // exception already being thrown.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new MMException(ErrorCode.FILE_NOT_FOUND);
                }
            }

        }

        return write_len;
    }
}
