/*
 * Checks and requests Android runtime permissions for a fixed required set and a one-entry
 * optional set. Every method first calls isRuntimePermissionSupported. On API 22 and below it
 * treats everything as granted: checks return true, the missing list is empty, requests do nothing
 * and rationale queries return false. From API 23 the single-permission check calls
 * checkSelfPermission, and the list checks and getNotGrantedPermissions build on it.
 */
package com.lge.mobilemigration.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionUtil {
    /**
     * This order is the order in which missing permissions are logged and returned by
     * getNotGrantedPermissions.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
    		Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, 
            Manifest.permission.READ_CONTACTS, 
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_SMS
    };
    
    /**
     * Checked separately from the required list, so a missing location permission never makes
     * hasPermissions(Context) fail.
     */
    public static final String[] OPTIONAL_PERMISSIONS = new String[]{
	        Manifest.permission.ACCESS_FINE_LOCATION
	    };

    public static boolean hasPermissions(Context context, String permissionName) {
        if (!isRuntimePermissionSupported()) {
            return true;
        }

        return (context.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Stops at the first missing required permission and logs only that one;
     * getNotGrantedPermissions collects all of them.
     */
    public static boolean hasPermissions(Context context) {
        if (!isRuntimePermissionSupported()) {
            return true;
        }

        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermissions(context, permission)) {
            	MMLog.e("not granted permission : " + permission);
                return false;
            }
        }

        return true;
    }


    public static boolean hasOptionalPermissions(Context context) {
        if (!isRuntimePermissionSupported()) {
            return true;
        }

        for (String permission : OPTIONAL_PERMISSIONS) {
            if (!hasPermissions(context, permission)) {
            	MMLog.e("not granted optional permission : " + permission);
                return false;
            }
        }

        return true;
    }

    public static ArrayList<String> getNotGrantedPermissions(Context context) {
    	ArrayList<String> permissions = new ArrayList<String>();
        if (!isRuntimePermissionSupported()) {
            return permissions;
        }
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermissions(context, permission)) {
            	MMLog.e("not granted permission : " + permission);
            	permissions.add(permission);
            }
        }
        return permissions;
    }

    /**
     * The API level is the only check: the array is requested as given, already granted entries
     * included, and the answer reaches the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissionsIfNeeded(Activity activity, String[] permissions, int requestCode) {
        if (!isRuntimePermissionSupported()) {
            return;
        }
        MMLog.d("requestPermissionsIfNeeded()" + "   request Permissions "); 
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (!isRuntimePermissionSupported()) {
            return false;
        }
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Returns true only when some required permission is missing and none of the missing ones asks
     * for a rationale. The platform reports that state for a permission never asked for or one
     * refused for good. For example, READ_SMS missing with no rationale gives true, but if
     * READ_CONTACTS is also missing and wants a rationale, the loop returns false. With everything
     * granted the result is false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity) {
        if (!isRuntimePermissionSupported()) {
            return false;
        }
        ArrayList<String> permissions = getNotGrantedPermissions(activity);
        if(permissions != null && permissions.size()> 0){
        	for(String permission : permissions){
        		if(activity.shouldShowRequestPermissionRationale(permission)){
        			MMLog.d("shouldShowRequestPermissionRationale()"+ "  " + false);
        			return false;
        		}
        	}
        }
        
        boolean result = (permissions != null && permissions.size() != 0)?true:false;
        MMLog.d("shouldShowRequestPermissionRationale()"+ "  " + result);
        return result;
    }

    public static boolean isRuntimePermissionSupported() {
        // LOLLIPOP_MR1 is API 22, so this is true from API 23, the first level with runtime
        // permissions.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
