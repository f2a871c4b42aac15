/*
 * Lets the user pick the storage volume for a backup and passes that choice on to the migration
 * flow. createAndrefreshStorageList reads the volume list cached in mInterface and turns each SD
 * card, internal or mounted USB volume into a StorageVO. It then sorts the items by priority and
 * keeps the earlier selection, and the adapter shows these items. The list is rebuilt in onCreate,
 * onResume, on configuration change and when a media-mounted intent arrives, while unmount or
 * removal intents drop the matching item. Next stores the chosen path and storage type in
 * mInterface and opens CategoryListActivity; when exactly one volume is mounted, onCreate does
 * this without asking and finishes.
 */
package com.lge.mobilemigration.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.adapters.StorageListAdapter;
import com.lge.mobilemigration.ui.dialog.DialogBuilder;
import com.lge.mobilemigration.ui.vo.StorageListVO;
import com.lge.mobilemigration.ui.vo.StorageVO;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageManager;
import com.lge.mobilemigration.utils.StorageType;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.util.Collections;
import java.util.Comparator;

public class StorageListActivity  extends BaseActivity  implements View.OnClickListener {

    /**
     * Ordering ranks handed to each StorageVO: SD card 1, internal 2, USB 3, so after sorting by
     * sort index an SD card comes before internal storage and USB comes last; 0 is only the
     * starting value before a type is matched.
     */
    private static final int PRIORITY0 = 0;
    private static final int PRIORITY1 = 1;
    private static final int PRIORITY2 = 2;
    private static final int PRIORITY3 = 3;

    private TextView mTitleView;
    private Button mBtnNext;
    private Button mBtnBack;
    private ListView mListView;

    private StorageListAdapter mAdapter;
    private StorageListVO mStorageList = null;
    /**
     * Integer value() of the chosen StorageType, sent to CategoryListActivity as STORAGE_LOCATION
     * when one volume is auto-selected.
     */
    private int mSelectedStorageType  = 0;

    /**
     * Static handle to the current instance, set in onCreate and cleared in onDestroy.
     */
    public static Activity sActivity = null;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Only intents that carry an action are handled; any other intent returns here.
        if (action == null) {
            return;
        }
        MMLog.d("onNewIntent = " + action);

        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // Added SD-CARD, USB

            // Step 1. Create/Refresh StorageList (Connect StorageList)
            createAndrefreshStorageList();

            // Step 2. notify changed
            mAdapter.notifyDataSetChanged();
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
                Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) ||
                Intent.ACTION_MEDIA_REMOVED.equals(action)) {
            // Removed SD-CARD, USB

            // Step 1. Remove selected Storage
            MMLog.d("remove path = " + intent.getData().getPath());
            // The adapter drops the item whose path matches the removed media and reports whether
            // that item was the selected one; the list is then re-sorted to restore priority
            // order.
            boolean isSelectedItemRemoved = mAdapter.removeItemAdapter(false, intent.getData().getPath());
            Collections.sort(mStorageList.getItemList(), mComparatorBySortIndex);

            // Step 2. If Only 1 storage is left, select the storage
            StorageVO item = mStorageList.getOnlyOneStorageVO();
            if (item != null) {
                // Selection moves to the item from getOnlyOneStorageVO only when the removed item
                // was the selected one.
                if (isSelectedItemRemoved) {
                    item.setSelectFlag(true);
                }
            }

            // Step 3. notify changed
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds mStorageList in place while keeping the selection by path: the selected path is
     * read before clearing, then createStorageList re-flags the item with the same path. If
     * reading the volumes throws MMException, the trace is printed, the list stays empty and
     * setNextButton is not reached.
     */
    private void createAndrefreshStorageList() {
        String selectItemPath = null;

        if (mStorageList == null) {
            mStorageList = new StorageListVO();
        } else {
            //find selected StorageItem
            for (StorageVO item : mStorageList.getItemList()) {
                // If several items are flagged, the last one in list order wins.
                if (item.getSelectFlag() == true)  {
                    selectItemPath = item.getPath();
                }
            }
            mStorageList.clear();
        }

        try {
            // The volume list is cached in mInterface, so StorageManager is queried only when
            // nothing has been stored yet; later rebuilds reuse the stored list.
            StorageVolumeListVO volumeList = mInterface.getStorageVolumeList();
            if (volumeList == null) {
                volumeList = StorageManager.getStorageVolumeList(mContext);
                mInterface.setStorageVolumeList(volumeList);
            }
            MMLog.v("createStorageList() - selectItemPath : " + selectItemPath);
            createStorageList(volumeList, selectItemPath);
        } catch (MMException e) {
            e.printStackTrace();
        }

    }

    // Make StorageList items
    private void createStorageList(StorageVolumeListVO volumeList, String selectItemPath) {
        // Each volume becomes one StorageVO, except unmounted USB volumes and unmatched types.
        // isOneMounted drives both the Next button and the no-storage dialog, so SD card or
        // internal entries can be listed while unmounted, yet Next stays disabled if nothing is
        // mounted.
        MMLog.v("~~ mStorageVolumeList Info ~~");
        boolean isSetSelectItem = false;
        boolean isOneMounted = false;

        for (StorageVolumeVO volume : volumeList.getVolumes()) {
            MMLog.v("path = " + volume.getPath() + ", type = " + volume.getType() + "isMounted? " + volume.isMounted());
            Drawable icon;
            String UITitle;
            boolean isMounted = volume.isMounted();
            StorageType type = volume.getType();
            int priority = PRIORITY0;
            if (type.value() == StorageType.SD_CARD.value()) {
                UITitle = getString(R.string.location_sd_card);
                icon = getResources().getDrawable(R.drawable.backup_ic_list_sd);
                priority = PRIORITY1;
            } else if (type.value() == StorageType.INTERNAL_STORAGE.value()) {
                UITitle = getString(R.string.location_internal);
                icon = getResources().getDrawable(R.drawable.backup_ic_list_phone);
                priority = PRIORITY2;
            } else if (type.value() < StorageType.SD_CARD.value()) {
                if (isMounted == false) {
                    // If USB is not mounted, pass to user.
                    continue;
                }
                // USB value 0 gets the plain title; any other value is appended, e.g. value 2
                // yields the USB title followed by " 2".
                if (type.value() == 0) {
                    UITitle = getString(R.string.sp_usb_storage_NORMAL);
                } else {
                    UITitle = getString(R.string.sp_usb_storage_NORMAL) + " " + type.value();
                }
                icon = getResources().getDrawable(R.drawable.backup_ic_list_otg);
                priority = PRIORITY3;
            }else {
                MMLog.e("UNDEFINED Storage");
                continue;
            }

            // Only the item whose path equals the previously selected path is created with its
            // select flag set; isSetSelectItem records that a match was found.
            if (selectItemPath != null) {
                if (volume.getPath().equals(selectItemPath)) {
                    mStorageList.add(new StorageVO(isMounted, type, icon, UITitle, volume.getPath(), "", priority, true));
                    isSetSelectItem = true;
                } else {
                    mStorageList.add(new StorageVO(isMounted, type, icon, UITitle, volume.getPath(), "", priority, false));
                }
            } else {
                mStorageList.add(new StorageVO(isMounted, type, icon, UITitle, volume.getPath(), "", priority, false));
            }

            if (isMounted == true) {
                isOneMounted = true;
            }
        }

        // Collections.sort is stable, so volumes of equal priority keep the order the volume list
        // gave them.
        Collections.sort(mStorageList.getItemList(), mComparatorBySortIndex);

        // Set selected-item in StorageList
        StorageVO item = mStorageList.getOnlyOneStorageVO();
        // When no earlier selection survived the rebuild, the item from getOnlyOneStorageVO, if
        // any, is selected by default.
        if (!isSetSelectItem && item != null) {
            item.setSelectFlag(true);
        }

        // Set Next button enabled or disabled
        setNextButton(isOneMounted);

        // If mStorageList does not have any mounted storage, mNoStorageOnBackupDialog is shown
        if (!isOneMounted) {
            // Checked first so repeated rebuilds on resume, rotation or mount events do not show
            // the dialog again while it is already up.
            if (!DialogBuilder.isShowing(mNoStorageOnBackupDialog)) {
                DialogBuilder.showDialog(mNoStorageOnBackupDialog);
            }
        }
    }

    private void setNextButton(boolean isEnable) {
        if (isEnable) {
            mBtnNext.setEnabled(true);
        } else {
            mBtnNext.setEnabled(false);
        }
    }

    /**
     * Routes the action bar button to onClick, which treats it like Back; nothing happens if the
     * layout has no ActionBar view.
     */
    private void setActionbar() {
        View settingnameactionBar = findViewById(R.id.ActionBar);
        if (settingnameactionBar != null) {
            LinearLayout frameLayout4 = (LinearLayout) settingnameactionBar
                    .findViewById(R.id.actionbar_button);
            frameLayout4.setClickable(true);
            frameLayout4.setOnClickListener(this);

            TextView actionBartxt = (TextView) settingnameactionBar.findViewById(R.id.actionbar_title);
            actionBartxt.setText(R.string.sp_main_backup_data_title);
        }
    }

    /**
     * Looks up widgets in the current content view, so it must run after each setContentView and
     * before createAndrefreshStorageList, which calls setNextButton on mBtnNext.
     */
    private void initWidgetProperty(){
        mTitleView = (TextView) findViewById(R.id.Storage_Top_Text);
        mBtnNext = (Button) findViewById(R.id.storage_btn_next);
        mBtnNext.setText(R.string.next);
        mBtnBack = (Button) findViewById(R.id.storage_btn_back);
        mBtnBack.setText(R.string.btn_back);
    }

    /**
     * Needs mStorageList built first, since the adapter is created on its item list; the adapter
     * is attached to the ListView by refreshWidgetProperty, not here.
     */
    private void setWidgetProperty() {
        // Create Adapter
        mAdapter = new StorageListAdapter(mContext, R.layout.storage_list_item, mStorageList.getItemList());

        mListView= (ListView) findViewById(R.id.Storage_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setItemsCanFocus(false);

        mBtnNext.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
    }

    /**
     * Re-finds the widgets, builds a new adapter on the current list and attaches it, replacing
     * the previous adapter.
     */
    private void refreshWidgetProperty() {
        initWidgetProperty();
        setWidgetProperty();
        mAdapter.notifyDataSetChanged();
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        // Order matters: widgets are found before the list is built, because setNextButton needs
        // mBtnNext, and the list is built before setWidgetProperty creates the adapter from it.
        setContentView(R.layout.storage_list);
        setActionbar();
        initWidgetProperty();
        // Create StorageList
        createAndrefreshStorageList();

        setWidgetProperty();

        String from = getIntent().getStringExtra("FROM");
        // Marks an arrival from CategoryListActivity through the FROM extra;
        // checkSkipStorageSelection then returns to the main screen instead of opening the
        // category list again.
        if (!TextUtils.isEmpty(from) && from.equals("CategoryListActivity")) {
            MMLog.v("mIsFromCategoryList : true");
            mIsFromCategoryList = true;
        } else {
            MMLog.v("mIsFromCategoryList : false");
        }
        // Runs last so the auto-skip sees the freshly built list; if it navigates, finish ends
        // this screen at once.
        checkSkipStorageSelection();
    }

    private void checkSkipStorageSelection() {
        // Auto-selects only when isOnlyOneMount is true and the single item is mounted; otherwise
        // the user picks manually.
        if (mStorageList.isOnlyOneMount()) {
            StorageVO item = mStorageList.getOnlyOneStorageVO();
            if (item != null && item.getIsMount()) {
                mSelectedStorageType = item.getStorageType().value();
                if (mInterface != null) {
                    // Set Backup File Path & StorageType
                    String backupPath = item.getPath();
                    // Same bookkeeping as goToNextActivity: the backup path first, then the
                    // StorageType looked up by that path, falling back to UNDEFINED when the list
                    // or a matching volume is missing.
                    mInterface.setBackupPath(backupPath);
                    StorageVolumeListVO volumeList = mInterface.getStorageVolumeList();
                    if (volumeList == null) {
                        try {
                            volumeList = StorageManager.getStorageVolumeList(mContext);
                            mInterface.setStorageVolumeList(volumeList);
                        } catch (MMException e) {
                            e.printStackTrace();
                        }
                    }

                    StorageVolumeVO volume = null;
                    if (volumeList != null) {
                        volume = volumeList.getVolumeByPath(backupPath);
                    }

                    if (volume == null) {
                        mInterface.setStorageType(StorageType.UNDEFINED);
                    } else {
                        mInterface.setStorageType(volume.getType());
                    }

                    if (mIsFromCategoryList == true) {
                        gotoMainScreen();
                    } else {
                        Intent categoryIntent = new Intent(this, CategoryListActivity.class);
                        categoryIntent.setAction("com.lge.mobilemigration.action.MIGRATION");
                        categoryIntent.putExtra("STORAGE_LOCATION", mSelectedStorageType);
                        startActivity(categoryIntent);
                    }
                    // Unlike the Next button path, the skip path finishes this activity, so it is
                    // not left in the back stack.
                    finish();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The list is rebuilt after the new layout is set and its widgets are looked up, so
        // setNextButton reaches the new Next button. refreshWidgetProperty then creates a new adapter.
        setContentView(R.layout.storage_list);
        setActionbar();
        initWidgetProperty();
        createAndrefreshStorageList();
        refreshWidgetProperty();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds on every resume so volumes mounted or removed while the screen was hidden are
        // reflected; this is also where the adapter is first attached after onCreate.
        createAndrefreshStorageList();
        refreshWidgetProperty();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        MMLog.d("");
        // Releases references, including the static sActivity, so the destroyed instance is no
        // longer reachable from the class.
        mAdapter     = null;
        mListView    = null;
        mBtnNext     = null;
        mBtnBack     = null;
        mStorageList = null;
        mComparatorBySortMount = null;
        mComparatorBySortIndex = null;
        sActivity = null;

        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Back and the action bar button both lead to gotoMainScreen; Next clears the Wi-Fi
        // transfer flag, mirrors it into mInterface, then continues.
        switch (v.getId()) {
            case R.id.actionbar_button:
            case R.id.storage_btn_back:
                // Go to Main Screen
                gotoMainScreen();
                break;
            case R.id.storage_btn_next:
                sIsWiFiTransfer = false;
                if(mInterface != null)
                    mInterface.setWifiTransfer(sIsWiFiTransfer);
                goToNextActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when mInterface is null. Takes the path and type of the adapter's selected item
     * and stores the path and resolved StorageType in mInterface before launching
     * CategoryListActivity; this activity stays in the back stack.
     */
    public void goToNextActivity() {
        if (mInterface != null) {
            // Set Backup File Path & StorageType
            String backupPath = mAdapter.getSelectedItemPath();
            mSelectedStorageType = mAdapter.getSelectedStorageType().value();
            mInterface.setBackupPath(backupPath);

            StorageVolumeListVO volumeList = mInterface.getStorageVolumeList();
            if (volumeList == null) {
                try {
                    volumeList = StorageManager.getStorageVolumeList(mContext);
                    mInterface.setStorageVolumeList(volumeList);
                } catch (MMException e) {
                    e.printStackTrace();
                }
            }

            StorageVolumeVO volume = null;
            if (volumeList != null) {
                volume = volumeList.getVolumeByPath(backupPath);
            }

            // A path missing from the volume list, or a list that could not be loaded, records
            // StorageType.UNDEFINED rather than failing.
            if (volume == null) {
                mInterface.setStorageType(StorageType.UNDEFINED);
            } else {
                mInterface.setStorageType(volume.getType());
            }

            Intent categoryIntent = new Intent(this, CategoryListActivity.class);
            categoryIntent.setAction("com.lge.mobilemigration.action.MIGRATION");
            categoryIntent.putExtra("STORAGE_LOCATION", mAdapter.getSelectedStorageType().value());
            startActivity(categoryIntent);
        }
    }

    Comparator<StorageVO> mComparatorBySortMount = new Comparator<StorageVO>()
    {
        @Override
        public int compare(final StorageVO item1, final StorageVO item2)
        {
            if (item1.getIsMount() == false && item2.getIsMount() == true) {
                return 1;
            } else if (item1.getIsMount() == true && item2.getIsMount() == false) {
                return -1;
            }else {
                return 0;
            }
        }
    };

    /**
     * Ascending by sort index, e.g. items with indexes 3, 1, 2 sort to 1, 2, 3; a null on either
     * side compares as equal.
     */
    Comparator<StorageVO> mComparatorBySortIndex = new Comparator<StorageVO>()
    {
        @Override
        public int compare(final StorageVO item1, final StorageVO item2)
        {
            if (item1 != null && item2 != null) {
                if (item1.getSortIndex() > item2.getSortIndex()) {
                    return 1;
                } else if (item1.getSortIndex() < item2.getSortIndex()) {
                    return -1;
                }else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    };

    /**
     * Set in onCreate from the FROM extra and read only by checkSkipStorageSelection.
     */
    private boolean mIsFromCategoryList = false;
}
