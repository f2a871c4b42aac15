/*
 * Decides when the permission notice is shown and keeps the user's agreement in the private "ui"
 * preferences under "kcc_policy_agreed". The notice is started for a result with request code
 * 3001. runNoticeUiIfNeeded returns true only when it starts the notice. The caller saves the
 * outcome with updatePermissionPreference.
 */
package com.lge.mobilemigration.ui.notice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lge.mobilemigration.utils.MMLog;

public class NoticeUiHelper {

    private SharedPreferences mSharedPrefs;
    private Activity mActivity;

    public NoticeUiHelper(Activity activity) {
        mActivity = activity;
        mSharedPrefs = activity.getSharedPreferences(
                "ui", Activity.MODE_PRIVATE);
    }

    public boolean runNoticeUiIfNeeded() {
        MMLog.d("runNoticeUiIfNeeded()");
        // A missing key counts as not agreed, so the notice appears on first run.
        boolean agreed = mSharedPrefs.getBoolean("kcc_policy_agreed", false);

        if (!agreed) {
            startNoticeUiActivity(false);
            return true;
        }

        return false;
    }

    public void runNoticeUi() {
        MMLog.d("runNoticeUi()");
        startNoticeUiActivity(true);
    }

    private void startNoticeUiActivity(boolean isMenuEntry) {
        MMLog.d("startNoticeUiActivity()");
        Intent i = new Intent(mActivity, NoticeUiActivity.class);
        i.putExtra(NoticeUiActivity.EXTRA_IS_MENU_ENTRY, isMenuEntry);
        mActivity.startActivityForResult(i, 3001);
    }

    public void updatePermissionPreference(boolean bShowPermissionDialog) {
        MMLog.d("updatePermissionPreference()");
        if (mSharedPrefs != null) {
            // commit writes at once, so a later runNoticeUiIfNeeded reads the new value.
            mSharedPrefs.edit().putBoolean("kcc_policy_agreed",
                    bShowPermissionDialog).commit();
        }
    }
}
