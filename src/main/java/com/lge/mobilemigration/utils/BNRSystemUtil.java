/*
 * Android system queries. It looks up storage paths through a cached volume list and checks
 * whether this app's task is in front or one of its services is running. It also classifies the
 * default locale's language code for right-to-left layout.
 */
package com.lge.mobilemigration.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;

import java.util.List;
import java.util.Locale;

public class BNRSystemUtil
{
    /**
     * Returns the internal storage path held by UIBridgeInterface, loading the volume list from
     * StorageManager on first use and caching it there. A null context returns an empty string. If
     * loading throws MMException, the stack trace is printed and null is stored, so the next call
     * tries again.
     */
    public static String getMemoryPath(Context context)
    {
        if (context == null)
        {
            return "";
        }

        StorageVolumeListVO vo = UIBridgeInterface.getInstance(context).getStorageVolumeList();
        if (vo == null)
        {
            try
            {
                vo = StorageManager.getStorageVolumeList(context);
            }
            catch (MMException e)
            {
                e.printStackTrace();
            }
            UIBridgeInterface.getInstance(context).setStorageVolumeList(vo);
        }
        return UIBridgeInterface.getInstance(context).getInternalPath();
    }

    /**
     * Appends /LGBackup/ with a trailing separator so file names can be concatenated directly.
     * With a null context the result is just /LGBackup/.
     */
    public static String getLGBackupPath(Context context)
    {
        String ret = getMemoryPath(context);

        ret += "/LGBackup/";
        return ret;
    }

    public static boolean isThisForegroundActivity(Context context)
    {
        String packageName = "";

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the top running task, and an empty list means no foreground match.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) return false;
        ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);

        ComponentName componentName = runningTaskInfo.topActivity;
        packageName = componentName.getPackageName();

        MMLog.d("Foreground Activity : " + packageName);

        if (context.getPackageName().equals(packageName))
        {
            return true;
        }

        return false;
    }

    public static boolean isRunningMainService(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service. A match needs both this app's package
        // and the exact fully qualified class name.
        List<ActivityManager.RunningServiceInfo> procs = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo proc : procs)
        {
            if (proc.service.getPackageName().equals(context.getPackageName())
                    && proc.service.getClassName().equals("com.lge.mobilemigration.service.MainService"))
            {
                MMLog.d("RunningMainService!!");
                return true;
            }
        }

        MMLog.d("Not RunningMainService!!");
        return false;
    }

    /**
     * Same scan as isRunningMainService, for the OTGWireMoveService class.
     */
    public static boolean isRunningOTGWireMoveService(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> procs = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo proc : procs)
        {
            if (proc.service.getPackageName().equals(context.getPackageName())
                    && proc.service.getClassName().equals("com.lge.mobilemigration.service.OTGWireMoveService"))
            {
                MMLog.d("RunningOTGWireMoveService!!");
                return true;
            }
        }

        MMLog.d("Not RunningOTGWireMoveService!!");
        return false;
    }

    /**
     * True only when the default locale's language code is ar or fa.
     */
    public static boolean isRTLLanguage()
    {
        if ("ar".equals(Locale.getDefault().getLanguage()) || "fa".equals(Locale.getDefault().getLanguage()))
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * True only for the language codes iw and ku. These two codes do not overlap with those of
     * isRTLLanguage, so a locale matches at most one of the two methods.
     */
    public static boolean isEnglishDigitRTLLanguage()
    {
        if ("iw".equals(Locale.getDefault().getLanguage()) || "ku".equals(Locale.getDefault().getLanguage()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
