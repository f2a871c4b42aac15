/*
 * Shown when permissions are denied: it lists the labels of every required and optional permission
 * group as bullet lines and tells the user how to reach the app's permissions in system Settings.
 * The settings button opens this app's details page and then closes this screen. The "Optional"
 * extra controls how far the exits close: for an optional denial Back and the arrow close only
 * this screen, while for a required denial they call finishAffinity. Group names are resolved as
 * in the notice screen, with a fallback through a representative permission.
 */
package com.lge.mobilemigration.ui.notice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.BaseActivity;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.PermissionUtil;

import java.util.ArrayList;

public class PermissionDenialNoticeActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks; any result carrying it triggers a new check of
     * granted permissions.
     */
    private static final int REQUEST_SETTING = 4001;

    /**
     * True when the starting intent has the "Optional" extra set; stays false when the intent or
     * extra is absent.
     */
    private boolean isOptionalPermissionDenialNotice;
    public static final String OPTIONAL_PERMISSION_DENIED = "Optional";
    private String[] mPermissionsGroup = null;
    /**
     * Index-aligned with mPermissionsUnderSDK28; LOCATION is last here, unlike the notice screen,
     * which lists it apart as optional.
     */
    private final String[] mPermissionsGroupUnderSDK28 = new String[]{
            "android.permission-group.PHONE",
            "android.permission-group.CONTACTS",
            "android.permission-group.CALENDAR",
            "android.permission-group.STORAGE",
            "android.permission-group.SMS",
            "android.permission-group.LOCATION"};
    private final String[] mPermissionsGroupOverSDK28 = new String[]{
            "android.permission-group.PHONE",
            "android.permission-group.CONTACTS",
            "android.permission-group.CALENDAR",
            "android.permission-group.STORAGE",
            "android.permission-group.SMS",
            "android.permission-group.CALL_LOG",
            "android.permission-group.LOCATION"};
    private String[] mPermissions = null;
    /**
     * Representative permission for each group at the same index, used only when the group name
     * lookup fails.
     */
    private final String[] mPermissionsUnderSDK28 = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_CONTACTS",
            "android.permission.WRITE_CALENDAR",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_SMS",
            "android.permission.ACCESS_FINE_LOCATION"};
    private final String[] mPermissionsOverSDK28 = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_CONTACTS",
            "android.permission.WRITE_CALENDAR",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_SMS",
            "android.permission.READ_CALL_LOG",
            "android.permission.ACCESS_FINE_LOCATION"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MMLog.d(" ");

        Intent intent = getIntent();
        if (intent != null) {
            isOptionalPermissionDenialNotice = intent.getBooleanExtra(OPTIONAL_PERMISSION_DENIED, false);
        }
        setNeedChackPermission(false);
        setTitle(R.string.app_name_LG_Switch_Data_Transfer);
        setContentView(R.layout.permisson_denial_notice);

        ((TextView) findViewById(R.id.permission_desc_title)).setText(String.format(
                getResources().getString(R.string.all_files_permisson_desc),
                getResources().getString(R.string.app_name_LG_Switch_Data_Transfer)));

        ((TextView) findViewById(R.id.all_permission)).setText(getPermissionInfoName());

        ((TextView) findViewById(R.id.permission_sub_desc)).setText(
                getGoToSettingsInstruction(this,
                        getResources().getString(R.string.app_name_LG_Switch_Data_Transfer),
                        R.string.instructions_to_go_permission_param_5));

        // The intent-driven flag is read first, so it is set before any click handler can use it.
        findViewById( R.id.setting_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToSetting();
                    }
                });
    }

    /**
     * Builds one line per group, "bullet, two spaces, label, newline". On SDK 28 and later up to
     * seven lines come out; on lower levels six, because CALL_LOG is not in the list. A group
     * whose lookups both fail gives no line.
     */
    private String getPermissionInfoName() {
        ArrayList<String> permissionGroupLabel = new ArrayList<>();
        StringBuilder permissionGroupName= new StringBuilder();
        PackageManager mPm = this.getPackageManager();
        // remove call log group if sdk under 28
        if( Build.VERSION.SDK_INT < 28){
            MMLog.i(  "remove call log group if sdk under 28 ");
            mPermissionsGroup = mPermissionsGroupUnderSDK28;
            mPermissions = mPermissionsUnderSDK28;
        }
        else{
            mPermissionsGroup = mPermissionsGroupOverSDK28;
            mPermissions = mPermissionsOverSDK28;
        }
        for (int index = 0; index < mPermissionsGroup.length; index ++) {
            String permissionGroup = mPermissionsGroup[index];
            try {
                CharSequence name = "";
                PermissionGroupInfo pgroup = mPm.getPermissionGroupInfo(permissionGroup,
                        PackageManager.GET_META_DATA);
                name = pgroup.loadLabel(mPm);
                // A null label becomes an empty string, so the line still shows a bullet.
                if (name == null) {
                    name = "";
                }
                permissionGroupLabel.add(name.toString());
                permissionGroupName.append(getResources().getString(R.string.mark_bullet))
                        .append("  ").append(name.toString()).append("\n");
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the group named in the representative permission's PermissionInfo.
                MMLog.w("Package not found." + e);

                // fall back to the group of the representative permission
                String permission = mPermissions[index];

                try {
                    PermissionInfo pInfo = mPm.getPermissionInfo(permission, PackageManager.GET_META_DATA);

                    PermissionGroupInfo pgroup = mPm.getPermissionGroupInfo(pInfo.group,
                            PackageManager.GET_META_DATA);
                    CharSequence name = pgroup.loadLabel(mPm);
                    if (name == null) {
                        name = "";
                    }
                    permissionGroupLabel.add(name.toString());
                    permissionGroupName.append(getResources().getString(R.string.mark_bullet))
                            .append("  ").append(name.toString()).append("\n");
                } catch (PackageManager.NameNotFoundException ee) {
                    // Both lookups failed, so no line is appended for this group.
                    ee.printStackTrace();
                }
            }
        }
        return permissionGroupName.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the arrow listener is set again after returning from Settings.
        setActionBar();
    }

    private void setActionBar(){
        View rootView = findViewById(R.id.ActionBar);
        if (rootView != null) {
            ImageView mArrow = rootView.findViewById(R.id.actionbar_arrow);
            // The arrow goes to onClick in this class, which chooses how far to close.
            mArrow.setClickable(true);
            mArrow.setOnClickListener(this);
        }
    }

    /**
     * Looks up four labels by resource name in the system Settings package and formats resourceId
     * with them. Any lookup failure is logged and the method returns null.
     */
    private static String getGoToSettingsInstruction(Context context, CharSequence appName, int resourceId) {
        try {
            final String SETTINGS_PACKAGE_NAME = "com.android.settings";
            PackageManager pm = context.getPackageManager();
            Resources appResources = pm.getResourcesForApplication(SETTINGS_PACKAGE_NAME);
            int buttonId = appResources.getIdentifier("settings_label", "string", SETTINGS_PACKAGE_NAME);
            CharSequence settings = appResources.getString(buttonId);
            int titleId = appResources.getIdentifier("applications_settings", "string", SETTINGS_PACKAGE_NAME);
            CharSequence applications = appResources.getString(titleId);
            titleId = appResources.getIdentifier("application_info_label", "string", SETTINGS_PACKAGE_NAME);
            CharSequence applicationInfo = appResources.getString(titleId);
            titleId = appResources.getIdentifier("permissions_label", "string", SETTINGS_PACKAGE_NAME);
            CharSequence permissions = appResources.getString(titleId);
            // The format arguments are, in order: settings label, applications title, app info
            // label, app name, permissions label; the string resource must take them in that
            // order.
            return context.getString(resourceId, settings, applications, applicationInfo, appName, permissions);
        } catch (PackageManager.NameNotFoundException e) {
            MMLog.w("Settings Package not found." + e);
        } catch (Resources.NotFoundException e) {
            MMLog.w("Resource not found : Check settings string");
        } catch (NullPointerException e) {
            MMLog.w("Failed to get resources");
        }
        // A null return reaches setText in onCreate, which shows no instruction text.
        return null;
    }

    /**
     * Opens the system app-details page for this package as a new task kept out of recents, then
     * finishes this screen.
     */
    protected void goToSetting() {
        MMLog.d("goToSetting");
        Uri packageUri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; for a required denial finishAffinity also closes the other
        // activities of this task affinity.
        super.onBackPressed();
        MMLog.d( "onBackPressed");

        if (!isOptionalPermissionDenialNotice) {
            finishAffinity();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MMLog.d("onActivityResult()    "+ requestCode + " / " + resultCode +" / "+ data );
        // finish is called only when the util returns a non-null, empty list; a null list or any
        // remaining denial keeps the screen open.
        if (requestCode == REQUEST_SETTING) {
            ArrayList<String> denyList = PermissionUtil.getNotGrantedPermissions(this);
            if (denyList != null && denyList.size() == 0) { // all permissions are granted
                MMLog.d("onActivityResult()  all agreed... finish");
                finish();
            }
        }
    }

    @Override
    protected boolean checkRuntimePermissions() {
        // Always true, so BaseActivity's runtime permission check passes for this screen.
        return true;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        MMLog.d( "onClick   viewId: " + viewId );
        // Same exits as Back: an optional denial closes only this screen, and a required one
        // closes the whole affinity.
        if( viewId == R.id.actionbar_arrow) {
            if( isOptionalPermissionDenialNotice ) {
                onBackPressed();
            } else {
                finishAffinity();
            }
        }
    }
}
