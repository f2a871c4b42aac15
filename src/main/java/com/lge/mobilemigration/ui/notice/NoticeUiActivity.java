/*
 * Shows a permission notice screen that lists the permission groups the app needs, each with its
 * system label, icon and an explanation, and reports the user's choice back to the activity that
 * started it. onCreate reads whether the screen was opened from a menu, then builds one flat list
 * of rows: an app header, a "required" subtitle, one row per required group, an "optional"
 * subtitle and the location row. The inner adapter picks the row layout from which fields of an
 * item are null. The OK button returns RESULT_OK; the other exits return code 50, except Back in
 * menu mode, which returns RESULT_CANCELED.
 */
package com.lge.mobilemigration.ui.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.utils.MMLog;

import java.util.ArrayList;

/*
 * here goes the basic permission ui
 * */
public class NoticeUiActivity extends Activity {

    /**
     * One list row. The adapter tells row kinds apart only by nulls: header rows have a name and
     * no message, subtitle rows have only a message, and permission rows have all three fields.
     */
    public class PermissionNoticeItem {
        private Drawable mIcon;
        private String mName;
        private String mMessage;

        public Drawable getIcon() {
            return mIcon;
        }

        public String getName() {
            return mName;
        }

        public String getMessage() {
            return mMessage;
        }

        PermissionNoticeItem(Drawable icon, String name, String message) {
            mIcon = icon;
            mName = name;
            mMessage = message;
        }
    }

    private PackageManager mPm;
    private String[] mPermissions = null;
    /**
     * Index-aligned with mPermissionsGroupUnderSDK28 and mMessagesUnderSDK28: entry i is the
     * permission looked up when group i cannot be found by name.
     */
    private final String[] mPermissionsUnderSDK28 = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_CONTACTS",
            "android.permission.WRITE_CALENDAR",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_SMS"};
    /**
     * Same as the list above plus READ_CALL_LOG at index 5, matching CALL_LOG in
     * mPermissionsGroupOverSDK28 and the call-log message in mMessagesOverSDK28.
     */
    private final String[] mPermissionsOverSDK28 = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_CONTACTS",
            "android.permission.WRITE_CALENDAR",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_SMS",
            "android.permission.READ_CALL_LOG"};

    private String[] mPermissionsGroup = null;
    /**
     * Group names tried first for each row; loadPermissionInfoForNoticeUI sets mPermissionsGroup
     * to one of these two arrays by SDK level.
     */
    private final String[] mPermissionsGroupUnderSDK28 = new String[]{
            "android.permission-group.PHONE",
            "android.permission-group.CONTACTS",
            "android.permission-group.CALENDAR",
            "android.permission-group.STORAGE",
            "android.permission-group.SMS"};
    private final String[] mPermissionsGroupOverSDK28 = new String[]{
            "android.permission-group.PHONE",
            "android.permission-group.CONTACTS",
            "android.permission-group.CALENDAR",
            "android.permission-group.STORAGE",
            "android.permission-group.SMS",
            "android.permission-group.CALL_LOG"};
    /**
     * Set once in onCreate from EXTRA_IS_MENU_ENTRY (false when absent); it changes the guide
     * text, the buttons and the Back result.
     */
    private boolean mIsMenuNoticeUi;

    /**
     * Keeps the list it is given, not a copy, so rows must be loaded before the adapter is
     * attached, as setWidgetProperty does; notifyDataSetChanged is never called.
     */
    class NoticeListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<PermissionNoticeItem> mData;
        private int mLayout;

        NoticeListViewAdapter(Context context, int layout, ArrayList<PermissionNoticeItem> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
            mLayout = layout;
        }

        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the row's name string, not the item, and null for subtitle rows.
         */
        public Object getItem(int position) {
            return mData.get(position).getName();
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView mIcon = null;
            ImageView mIconTint = null;
            TextView mName;
            TextView mMessage;
            TextView mSubtitle;
            View mPermissionItem;
            View mSubtitleDivider;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View v = convertView;

            // A null convertView means a fresh row, so it is inflated and its holder stored;
            // otherwise the holder saved in the tag is reused.
            if (v == null) {
                v = mInflater.inflate(mLayout, parent, false);

                holder = new ViewHolder();
                holder.mIcon = v.findViewById(R.id.imageview);
                holder.mIconTint = v.findViewById(R.id.imageview_tint);
                holder.mName = v.findViewById(R.id.name);
                holder.mMessage = v.findViewById(R.id.message);
                holder.mPermissionItem = v.findViewById(R.id.permission_item);
                holder.mSubtitleDivider = v.findViewById(R.id.noticeui_list_divider);
                holder.mSubtitle = v.findViewById(R.id.list_subtitle);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            PermissionNoticeItem info = mData.get(position);

            ImageView icon = null;
            // Only the first row, the app header, uses the untinted image view; every other row
            // shows its group icon in the tinted one.
            if (position == 0) {
                holder.mIcon.setVisibility(View.VISIBLE);
                holder.mIconTint.setVisibility(View.GONE);
                icon = holder.mIcon;
            } else {
                holder.mIcon.setVisibility(View.GONE);
                holder.mIconTint.setVisibility(View.VISIBLE);
                icon = holder.mIconTint;
            }

            // Each branch sets visibility both ways because a recycled view may still hold the
            // settings of a different row kind.
            if (info.getIcon() != null){
                icon.setImageDrawable(info.getIcon());
                icon.setVisibility(View.VISIBLE);
            }
            else {
                icon.setVisibility(View.GONE);
            }

            if (info.getName() != null){
                holder.mName.setText(info.getName());
                holder.mName.setVisibility(View.VISIBLE);
            }
            else {
                holder.mName.setVisibility(View.GONE);
            }

            // Name and message together make a permission row with a divider; a message without a
            // name makes a subtitle row, which hides the permission block.
            if (info.getMessage() != null){
                if (info.getName() != null) {
                    holder.mSubtitle.setVisibility(View.GONE);
                    holder.mSubtitleDivider.setVisibility(View.VISIBLE);
                    holder.mMessage.setText(info.getMessage());
                    holder.mMessage.setVisibility(View.VISIBLE);
                    holder.mPermissionItem.setVisibility(View.VISIBLE);
                }
                else {
                    holder.mSubtitle.setVisibility(View.VISIBLE);
                    holder.mSubtitleDivider.setVisibility(View.GONE);
                    holder.mSubtitle.setText(info.getMessage());

                    holder.mMessage.setVisibility(View.GONE);
                    holder.mPermissionItem.setVisibility(View.GONE);
                }
            }
            else{
                // Reached only by the header row, whose description is shown in the name field.
                holder.mSubtitle.setVisibility(View.GONE);
                holder.mMessage.setVisibility(View.GONE);
                holder.mPermissionItem.setVisibility(View.VISIBLE);
                holder.mSubtitleDivider.setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * Row order, for example on SDK 30 when every lookup works: header, required subtitle, six
     * group rows, optional subtitle, location row, ten rows in all. A group whose lookups both
     * fail is left out.
     */
    private ArrayList<PermissionNoticeItem> mPermissionNoticesData = new ArrayList<PermissionNoticeItem>();
    private int[] mMessages = null;
    /**
     * Index-aligned with the group arrays: mMessages[i] is the explanation shown under group i.
     */
    private int[] mMessagesUnderSDK28 = new int[]{
            R.string.kcc_policy_bnr_phone,
            R.string.kcc_policy_bnr_contact,
            R.string.kcc_policy_bnr_calendar,
            R.string.kcc_policy_bnr_storage,
            R.string.kcc_policy_bnr_sms};
    private int[] mMessagesOverSDK28 = new int[]{
            R.string.kcc_policy_bnr_phone,
            R.string.kcc_policy_bnr_contact,
            R.string.kcc_policy_bnr_calendar,
            R.string.kcc_policy_bnr_storage,
            R.string.kcc_policy_bnr_sms,
            R.string.kcc_policy_bnr_calllog};

    /**
     * The three optional arrays are index-aligned in the same way and have one entry each.
     */
    private final String[] mOptionalPermissions = new String[]{
            "android.permission.ACCESS_FINE_LOCATION"};
    private final String[] mOptionalPermissionsGroup = new String[]{
            "android.permission-group.LOCATION"};
    private int[] mOptionalMessages = new int[]{
            R.string.kcc_policy_bnr_location};

    /**
     * Intent extra key: true when the screen is opened from a menu rather than as the startup
     * notice.
     */
    public static final String EXTRA_IS_MENU_ENTRY = "IS_MENU_ENTRY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MMLog.d("");

        // mPm and mIsMenuNoticeUi must be set before setWidgetProperty, which branches on the flag
        // and loads rows through mPm.
        mPm = getPackageManager();

        Intent intent = getIntent();
        mIsMenuNoticeUi = intent.getBooleanExtra(EXTRA_IS_MENU_ENTRY, false);
        setContentView(R.layout.noticeui_activity);
        setActionBar();
        setWidgetProperty();
    }

    private void setActionBar(){
        View rootView = findViewById(R.id.ActionBar);
        if (rootView != null) {
            TextView mTitle = rootView.findViewById(R.id.actionbar_title);
            mTitle.setText(R.string.kcc_policy_app_permission);
            // setPadding takes pixels, so this left inset is 40 px on every screen density.
            mTitle.setPadding(40, 0, 0, 0);
            ImageView mArrow = rootView.findViewById(R.id.actionbar_arrow);
            mArrow.setVisibility(View.GONE);
        }
    }

    private void setWidgetProperty() {
        Button cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Code 50 is returned by this button, by the menu-mode OK button and by Back
                // outside menu mode.
                setResult(50, null);
                finish();
            }
        });
        cancel.setText(R.string.deny);

        Button ok = findViewById(R.id.btn_ok);
        ok.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                MMLog.d("RESULT_OK");
                setResult(RESULT_OK, null);
                finish();
            }
        });

        ok.setText(R.string.kcc_policy_allow);

        ok.setEnabled(true);

        // In menu mode only one button is left; its listener replaces the OK listener, so it
        // returns 50 rather than RESULT_OK.
        if (mIsMenuNoticeUi) {
            cancel.setVisibility(View.GONE);
            ok.setText(R.string.kcc_policy_deny_all);
            ok.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(50, null);
                    finish();
                }
            });
        }

        // Must run before the adapter is built, since the adapter reads this same list.
        loadPermissionInfoForNoticeUI();

        ListView listview = this.findViewById(R.id.permissions_listview);
        listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Row separators come from each row's own divider view instead of the ListView divider.
        listview.setDivider(null);
        NoticeListViewAdapter adapter = new NoticeListViewAdapter(
                this,
                R.layout.notices_item,
                mPermissionNoticesData);

        listview.setAdapter(adapter);
    }

    private void loadPermissionInfoForNoticeUI() {
        String appName = getString(R.string.app_name_LG_Switch_Data_Transfer);
        Drawable appIcon = getApplicationInfo().loadIcon(getPackageManager());
        // The menu entry and the startup notice use different guide texts; both texts are followed
        // by the same text about rejecting.
        String guideText = (mIsMenuNoticeUi) ? getString(R.string.sp_App_permissions_Noti_2, appName)
                : getString(R.string.kcc_policy_guide_text2, appName);
        String description = guideText + " " + getString(R.string.kcc_policy_guide_reject_text, appName);

        // The header row keeps its text in the name slot with a null message, so getView draws it
        // as a header.
        mPermissionNoticesData.add(new PermissionNoticeItem(appIcon, description, null));
        mPermissionNoticesData.add(new PermissionNoticeItem(null, null, getString(R.string.kcc_policy_required)));

        // remove call log group if sdk under 28
        if( Build.VERSION.SDK_INT < 28){
            MMLog.i( "remove call log group if sdk under 28 ");
            mPermissionsGroup = mPermissionsGroupUnderSDK28;
            mPermissions = mPermissionsUnderSDK28;
            mMessages = mMessagesUnderSDK28;
        }
        else{
            mPermissionsGroup = mPermissionsGroupOverSDK28;
            mPermissions = mPermissionsOverSDK28;
            mMessages = mMessagesOverSDK28;
        }

        // Loops over the group array chosen above; mPermissions and mMessages have the same
        // length, so index stays in range for both.
        for (int index = 0; index < mPermissionsGroup.length; index ++) {
            String permissionGroup = mPermissionsGroup[index];
            int descrptionId = mMessages[index];

            try {
                CharSequence name = "";
                Drawable icon = null;
                // A NameNotFoundException from this lookup or from getText is handled by the
                // fallback below.
                PermissionGroupInfo pgroup = mPm.getPermissionGroupInfo(permissionGroup,
                        PackageManager.GET_META_DATA);
                name = pgroup.loadLabel(mPm);
                icon = pgroup.loadIcon(mPm);

                PermissionNoticeItem noticeItem = new PermissionNoticeItem(
                        icon,
                        (name != null) ? name.toString() : "",
                        getText(descrptionId).toString()
                );
                mPermissionNoticesData.add(noticeItem);
            } catch (PackageManager.NameNotFoundException e) {
                // If the group cannot be found by name, the group is taken from the PermissionInfo
                // of the matching permission and looked up again.
                MMLog.w("Package not found." + e);

                // fall back to the group of the representative permission
                String permission = mPermissions[index];

                try {
                    PermissionInfo pInfo = mPm.getPermissionInfo(permission, PackageManager.GET_META_DATA);

                    PermissionGroupInfo pgroup = mPm.getPermissionGroupInfo(pInfo.group,PackageManager.GET_META_DATA);
                    CharSequence name = pgroup.loadLabel(mPm);
                    Drawable icon = pgroup.loadIcon(mPm);

                    PermissionNoticeItem noticeItem = new PermissionNoticeItem(
                            icon,
                            (name != null) ? name.toString() : "",
                            getText(descrptionId).toString()
                    );
                    mPermissionNoticesData.add(noticeItem);
                } catch (PackageManager.NameNotFoundException ee) {
                    // When both lookups fail, this group gets no row and the list is one row
                    // shorter.
                    ee.printStackTrace();
                }
            }
        }

        // Subtitle row that separates required groups from optional ones.
        mPermissionNoticesData.add(new PermissionNoticeItem(null, null, getString(R.string.kcc_policy_optional)));

        // Builds the optional rows the same way as the required ones, with the same permission
        // fallback.
        for (int index = 0; index < mOptionalPermissionsGroup.length; index ++) {
            String permissionGroup = mOptionalPermissionsGroup[index];
            int descrptionId = mOptionalMessages[index];

            try {
                CharSequence name = "";
                Drawable icon = null;
                PermissionGroupInfo pgroup = mPm.getPermissionGroupInfo(permissionGroup,
                        PackageManager.GET_META_DATA);
                name = pgroup.loadLabel(mPm);
                icon = pgroup.loadIcon(mPm);

                PermissionNoticeItem noticeItem = new PermissionNoticeItem(
                        icon,
                        (name != null) ? name.toString() : "",
                        getText(descrptionId).toString()
                );
                mPermissionNoticesData.add(noticeItem);
            } catch (PackageManager.NameNotFoundException e) {
                MMLog.w("Package not found." + e);

                String permission = mOptionalPermissions[index];

                try {
                    PermissionInfo pInfo = mPm.getPermissionInfo(permission, PackageManager.GET_META_DATA);

                    PermissionGroupInfo pgroup = mPm.getPermissionGroupInfo(pInfo.group,
                            PackageManager.GET_META_DATA);
                    CharSequence name = pgroup.loadLabel(mPm);
                    Drawable icon = pgroup.loadIcon(mPm);

                    PermissionNoticeItem noticeItem = new PermissionNoticeItem(
                            icon,
                            (name != null) ? name.toString() : "",
                            getText(descrptionId).toString()
                    );
                    mPermissionNoticesData.add(noticeItem);
                } catch (PackageManager.NameNotFoundException ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // mIsMenuNoticeUi has already been set here because onCreate runs before
        // onRestoreInstanceState, so a restored menu-entry screen stays open.
        if (!mIsMenuNoticeUi) {
            // Restored after being destroyed in the background: treat as cancelled.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // The result is set before super.onBackPressed finishes the activity.
        if (mIsMenuNoticeUi) {
            setResult(RESULT_CANCELED, null);
        }
        else {
            setResult(50, null);
        }
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MMLog.d(" ");
    }
}
