/*
 * Looks up the visible label of an installed package through the PackageManager, and returns the
 * fixed text "no label" when the package name is unknown.
 */
package com.lge.mobilemigration.model.apps.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    public static String getAppLabel(Context context, String packageName) {

        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(packageName, 0);
            return ai.loadLabel(pm).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            ;
        }

        return "no label";

    }
}
