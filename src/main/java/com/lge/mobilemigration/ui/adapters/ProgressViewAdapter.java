/*
 * Drives an expandable list of transfer progress: one header row per category and, under it, child
 * rows that each show a success summary or a failure reason. The constructor splits the given
 * items into headers and children by group id (300, 500, 700) and sorts each child list by its
 * localized name. Callers then push state through the setters: the overall STATUS phase, the
 * current progress percent, per-group status via setGroupStatus, and the finished result list via
 * setChildInfo. getGroupView reads that shared state to choose each header's status text and
 * expander icon. Only setGroupStatus calls notifyDataSetChanged itself.
 */
package com.lge.mobilemigration.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.CategoryResource;
import com.lge.mobilemigration.ui.vo.ProgressViewItemVO;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for Progress View ExpandableList (Divide section - Error List)
 *
 */

public class ProgressViewAdapter extends BaseExpandableListAdapter {
    /**
     * Overall phase. Outside BACKINGUP, getGroupView derives header text from this phase and the
     * child results rather than from each group's own status.
     */
    public enum STATUS {
        BACKINGUP, COMPLETE_BACKINGUP, COPYING, COMPLETE_COPYING
    }

    /**
     * Group ids that decide child bucketing, sort key and title source. Non-group items whose id
     * is none of these are dropped in the constructor.
     */
    private static final int CATEGORY_GROUP_DID = 300;
    private static final int CATEGORY_GROUP_ETC = 500;
    private static final int CATEGORY_GROUP_MEDIA = 700;

    /**
     * Item status codes read from ProgressViewItemVO.getStatus(). Codes 10 to 13 drive header text
     * during BACKINGUP, and STATUS_SUCCESS marks a child as done.
     */
    private static final int PROGRESS_STATUS_WAITING = 10;
    private static final int PROGRESS_STATUS_BACKING_UP = 11;
    private static final int PROGRESS_STATUS_BACKUP_COMPLETE = 12;
    private static final int PROGRESS_STATUS_BACKUP_FAIL = 13;
    private static final int STATUS_SUCCESS = 15;

    private Context mContext;

    private ProgressViewItemVO[] mGroup;
    private ProgressViewItemVO[][] mChild;

    /**
     * One percent value shared by all groups; only a header whose status is
     * PROGRESS_STATUS_BACKING_UP displays it.
     */
    private int mCurrentGroupProgress = 0;
    /**
     * Result list supplied by setChildInfo. It stays null until then, and getChildrenStatus treats
     * null as a failure.
     */
    private ArrayList<ProgressViewItemVO> mBackupCompleteList;
    private STATUS mCurrentStatus;

    private boolean mIsCopyingSuccess = false;
    private boolean mIsWifiTransfer = false;
    private boolean mIsExpandable = true;

    /**
     * Orders children by the localized name of their unit. If either name cannot be resolved
     * through CategoryResource, the pair compares as equal.
     */
    private Comparator<ProgressViewItemVO> mComparatorByAlphabet = new Comparator<ProgressViewItemVO>() {

        @Override
        public int compare(ProgressViewItemVO arg0, ProgressViewItemVO arg1) {

            int result = 0;

            if (CategoryResource.getValue(mContext, arg0.getUnitName()) != null &&
                    CategoryResource.getValue(mContext, arg1.getUnitName()) != null) {
                result = CategoryResource.getValue(mContext, arg0.getUnitName())
                        .compareTo(CategoryResource.getValue(mContext, arg1.getUnitName()));

            }

            return result;
        }
    };

    /**
     * Same ordering keyed on the description instead, used for group 500 because those rows are
     * titled by getDescription. A null or unresolvable description on either side makes the pair
     * compare as equal.
     */
    private Comparator<ProgressViewItemVO> mComparatorDescriptionByAlphabet = new Comparator<ProgressViewItemVO>() {

        @Override
        public int compare(ProgressViewItemVO arg0, ProgressViewItemVO arg1) {

            int result = 0;

            if (arg0.getDescription() != null && arg1.getDescription() != null &&
                    CategoryResource.getValue(mContext, arg0.getDescription()) != null &&
                    CategoryResource.getValue(mContext, arg1.getDescription()) != null) {
                result = CategoryResource.getValue(mContext, arg0.getDescription())
                        .compareTo(CategoryResource.getValue(mContext, arg1.getDescription()));

            }

            return result;
        }
    };

    public ProgressViewAdapter(Context context, List<ProgressViewItemVO> progressViewItemList) {
        this.mContext = context;

        mCurrentStatus = STATUS.BACKINGUP;

        List<ProgressViewItemVO> baCloneList = new ArrayList<ProgressViewItemVO>();
        List<ProgressViewItemVO> group300List = new ArrayList<ProgressViewItemVO>();
        List<ProgressViewItemVO> group700List = new ArrayList<ProgressViewItemVO>();
        List<ProgressViewItemVO> group500List = new ArrayList<ProgressViewItemVO>();

        // ArrayList.clone is a shallow copy, so the item objects stay shared with the caller and
        // setGroupStatus changes them too. The argument must be an ArrayList or this cast throws
        // ClassCastException.
        @SuppressWarnings("unchecked")
        ArrayList<ProgressViewItemVO> tempList =
                (ArrayList<ProgressViewItemVO>) ((ArrayList<ProgressViewItemVO>) progressViewItemList).clone();

        for (ProgressViewItemVO baListInstance : tempList) {
            // Group headers keep their input order; every other item is bucketed by its group id.
            if (baListInstance.IsGroup()) {
                baCloneList.add(baListInstance);
            } else {
                int groupId = baListInstance.getGroupId();
                switch (groupId) {
                    case CATEGORY_GROUP_DID:
                        group300List.add(baListInstance);
                        break;
                    case CATEGORY_GROUP_MEDIA:
                        group700List.add(baListInstance);
                        break;
                    case CATEGORY_GROUP_ETC:
                        group500List.add(baListInstance);
                        break;
                    default:
                        break;
                }
            }
        }

        Collections.sort(group300List, mComparatorByAlphabet);
        Collections.sort(group700List, mComparatorByAlphabet);
        Collections.sort(group500List, mComparatorDescriptionByAlphabet);

        mGroup = baCloneList.toArray(new ProgressViewItemVO[baCloneList.size()]);

        mChild = new ProgressViewItemVO[mGroup.length][];

        // Each header receives a fresh array of the children for its own group id. A header with
        // any other id leaves its slot in mChild null.
        for (int i = 0; i < mGroup.length; i++) {
            int groupId = mGroup[i].getGroupId();
            switch (groupId) {
                case CATEGORY_GROUP_DID:
                    mChild[i] = group300List.toArray(new ProgressViewItemVO[group300List.size()]);
                    break;
                case CATEGORY_GROUP_MEDIA:
                    mChild[i] = group700List.toArray(new ProgressViewItemVO[group700List.size()]);
                    break;
                case CATEGORY_GROUP_ETC:
                    mChild[i] = group500List.toArray(new ProgressViewItemVO[group500List.size()]);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChild[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Children and groups report their position as their id. mGroup and mChild are only
        // assigned in the constructor, so these positions do not shift afterwards.
        return childPosition;
    }

    class ChildHolder {
        TextView mTitle;
        TextView mReason;
    }

    /**
     * Maps a failure code to the short reason shown in a child row. NO_ERROR gives the normal
     * complete text, and missing-file or missing-data codes give the no-data text. Memory-full,
     * missing SD card and missing OTG each have their own text, and every other code falls to the
     * generic unknown reason.
     */
    private String getFailcodeToString(int failCode) {

        String reason = "";

        ErrorCode error = ErrorCode.getCode(failCode);
        MMLog.d("failCode = " + failCode);
        switch (error) {
            case NO_ERROR:
                reason = mContext.getString(R.string.sp_complete_NORMAL);
                break;
            case FILE_NOT_FOUND:
            case FILE_NOT_CREATE:
            case NO_DATA:
            case DB_NO_DATA:
                reason = mContext.getString(R.string.no_data);
                break;
            case FILE_PERMISSION_DENIED:
            case DB_ACCESS_ERR:
            case DB_SQL_EXCEPTION:
            case FILE_IO_ERROR:
            case TEXT_PARSING_ERROR:
            case STORAGE_PERMISSION_ERROR:
            case UNKNOWN:
            case INVALID_PARAM:
            case DB_TRANSACTION_ERR:
            case USER_CANCEL:
                reason = mContext.getString(R.string.fail_reason_unknown);
                break;
            case MEMORY_FULL:
                reason = mContext.getString(R.string.sp_Failed_MemmoryFull_SHORT);
                break;
            case NO_SDCARD:
                reason = mContext.getString(R.string.sp_Failed_NO_SDCard_SHORT);
                break;
            case NO_OTG:
                reason = mContext.getString(R.string.sp_mobile_migration_no_otg);
                break;
            default:
                reason = mContext.getString(R.string.fail_reason_unknown);
                break;
        }

        MMLog.d("reason = " + reason);

        return reason;

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        ProgressViewItemVO childInstance = mChild[groupPosition][childPosition];
        ChildHolder childHolder;

        // A recycled row carries its holder in the view tag, so the findViewById lookups run only
        // when a row is first inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.progress_view_item_child, null);

            childHolder = new ChildHolder();
            childHolder.mTitle = (TextView) convertView.findViewById(R.id.progress_failed_title);
            childHolder.mReason = (TextView) convertView.findViewById(R.id.progress_failed_reason);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        convertView.setEnabled(true);

        // Group 500 items are titled by their description, matching their sort key; all others use
        // the localized unit name.
        if (childInstance.getGroupId() == CATEGORY_GROUP_ETC) {
            childHolder.mTitle.setText(childInstance.getDescription());
        } else {
            childHolder.mTitle
                    .setText(CategoryResource.getValue(mContext, childInstance.getUnitName()));
        }

        StringBuffer succSummaryResult = new StringBuffer("");

        // A successful item shows an item count for group 300 and a localized size for group 700,
        // while a successful group-500 item leaves the reason empty. Any other status shows the
        // mapped failure reason.
        if (childInstance.getStatus() == STATUS_SUCCESS) {
            if (childInstance.getGroupId() == CATEGORY_GROUP_DID) {
                succSummaryResult.append(convertCount(childInstance.getSuccessCount()));
            } else if (childInstance.getGroupId() == CATEGORY_GROUP_MEDIA) {
                succSummaryResult.append(FileUtils.decimalNumberLocalization(FileUtils
                        .convertCapacity(mContext, childInstance.getSuccessSize().longValue())));
            }
        } else {
            succSummaryResult.append(getFailcodeToString(childInstance.getFailCode()));
        }

        childHolder.mReason.setText(succSummaryResult);

        return convertView;
    }

    /**
     * The count arrives as a double and is truncated; e.g. 12.9 shows as 12 items.
     */
    private String convertCount(double backedUpCount) {

        return mContext
                .getString(R.string.sp_items_SHORT, (int) backedUpCount);

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With expansion turned off, every group reports zero children, which also keeps the
        // expander icon hidden in COMPLETE_BACKINGUP.
        if (mIsExpandable) {
            return mChild[groupPosition].length;
        } else {
            return 0;
        }
    }

    //Count error in child group
    public int getChildrenStatus(int groupPosition) {

        int childErrorCount = 0;
        // Returns -1, which getGroupView shows as incomplete, until setChildInfo has supplied a
        // list.
        if (mBackupCompleteList == null) {
            return -1;
        }

        // Scans the whole result list for non-group items in this header's group; any one whose
        // status is not STATUS_SUCCESS makes the group fail. A group with no matching items counts
        // as NO_ERROR.
        for (int i = 0; i < mBackupCompleteList.size(); i++) {

            ProgressViewItemVO childSum = mBackupCompleteList.get(i);
            if (!childSum.IsGroup()) {
                if ((mGroup[groupPosition].getGroupId() == childSum.getGroupId())
                        && (childSum.getStatus() != STATUS_SUCCESS)) {
                    childErrorCount++;
                    childSum.getFailCode();
                }
            }
        }

        if (childErrorCount > 0) {
            return -1;
        } else {
            return ErrorCode.NO_ERROR.value();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroup[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return mGroup.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    class GroupHolderClass {
        TextView mTitle;
        TextView mStatus;
        ImageView mImagestatus;
    }

    private GroupHolderClass crateGroupHolder(View convertView) {

        GroupHolderClass holderClass = new GroupHolderClass();
        holderClass.mTitle = (TextView) convertView.findViewById(R.id.progress_title);
        holderClass.mStatus = (TextView) convertView.findViewById(R.id.progress_status);
        holderClass.mImagestatus = (ImageView) convertView.findViewById(R.id.progress_statusimage);
        return holderClass;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        GroupHolderClass holderClass;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.progress_view_item_group, null);
            holderClass = crateGroupHolder(convertView);
            convertView.setTag(crateGroupHolder(convertView));

        } else {
            holderClass = (GroupHolderClass) convertView.getTag();
        }

        // In BACKINGUP each header shows its own stored status. In COMPLETE_BACKINGUP the text
        // comes from the child results, and in both copying phases every header shows the same
        // text.
        switch (mCurrentStatus) {
            case BACKINGUP:
                // A waiting group shows no status text and no icon.
                if (mGroup[groupPosition].getStatus() == PROGRESS_STATUS_WAITING) {
                    holderClass.mImagestatus.setVisibility(View.GONE);
                    holderClass.mStatus.setText("");
                } else if (mGroup[groupPosition]
                        .getStatus() == PROGRESS_STATUS_BACKING_UP) {
                    holderClass.mImagestatus.setVisibility(View.GONE);
                    // Arabic places the percent sign before the number, e.g. "%45" instead of
                    // "45%".
                    if (SystemUtils.isArabicLanguage(Locale.getDefault().getLanguage())) {
                        holderClass.mStatus.setText("%" + String.format("%d", mCurrentGroupProgress));
                    } else {
                        holderClass.mStatus.setText(String.format("%d", mCurrentGroupProgress) + "%");
                    }
                } else if (mGroup[groupPosition]
                        .getStatus() == PROGRESS_STATUS_BACKUP_COMPLETE) {
                    holderClass.mImagestatus.setVisibility(View.GONE);
                    // Wi-Fi transfers label a finished backup as zipped rather than complete.
                    if (mIsWifiTransfer) {
                        holderClass.mStatus.setText(mContext.getString(R.string.sp_zipped));
                    } else {
                        holderClass.mStatus.setText(mContext.getString(R.string.sp_complete_NORMAL));
                    }
                } else if (mGroup[groupPosition]
                        .getStatus() == PROGRESS_STATUS_BACKUP_FAIL) {
                    holderClass.mStatus.setText(mContext.getString(R.string.sp_incomplete_message));
                    holderClass.mImagestatus.setVisibility(View.GONE);
                }
                break;
            case COMPLETE_BACKINGUP:
                int errorStatus = getChildrenStatus(groupPosition);
                if (ErrorCode.NO_ERROR.value() == errorStatus) {
                    if (mIsWifiTransfer) {
                        holderClass.mStatus.setText(mContext.getString(R.string.sp_zipped));
                    } else {
                        holderClass.mStatus.setText(mContext.getString(R.string.sp_complete_NORMAL));
                    }
                } else {
                    holderClass.mStatus.setText(mContext.getString(R.string.sp_incomplete_message));
                }

                // The expander icon appears only for a group that both has children and failed.
                // Its image switches with the group's current expanded state.
                if (getChildrenCount(groupPosition) > 0) {
                    if (ErrorCode.NO_ERROR.value() == errorStatus) {
                        holderClass.mImagestatus.setVisibility(View.GONE);
                    } else {
                        holderClass.mImagestatus.setVisibility(View.VISIBLE);
                        if (isExpanded) {
                            holderClass.mImagestatus
                                    .setImageResource(R.drawable.expander_close_mtrl);
                        } else {
                            holderClass.mImagestatus
                                    .setImageResource(R.drawable.expander_open_mtrl);
                        }
                    }
                } else {
                    holderClass.mImagestatus.setVisibility(View.GONE);
                }
                break;
            case COPYING:
                holderClass.mImagestatus.setVisibility(View.GONE);
                holderClass.mStatus.setText(mContext.getResources().getString(R.string.sp_sending));
                break;
            case COMPLETE_COPYING:
                // The copying outcome is a single flag for the whole list, set through
                // setCopyingSuccess.
                holderClass.mImagestatus.setVisibility(View.GONE);
                if (mIsCopyingSuccess) {
                    holderClass.mStatus.setText(mContext.getResources().getString(R.string.sp_sent));
                } else {
                    holderClass.mStatus
                            .setText(mContext.getResources().getString(R.string.sp_incomplete_message));
                }
                break;
        }

        holderClass.mTitle.setText(CategoryResource.getValue(mContext, mGroup[groupPosition].getUnitName()));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Updates the first group with the given id whose status differs from groupStatus, refreshes
     * the list and returns true. Returns false when no group has that id or it already has that
     * status, and in that case failCode is not stored either.
     */
    public boolean setGroupStatus(int groupType, int groupStatus, int failCode) {

        for (int i = 0; i < mGroup.length; i++) {
            if ((mGroup[i].getGroupId() == groupType) && (mGroup[i].getStatus() != groupStatus)) {
                mGroup[i].setStatus(groupStatus);
                mGroup[i].setFailCode(failCode);
                notifyDataSetChanged();
                return true;
            }

        }
        return false;
    }

    /**
     * Unlike setGroupStatus, this setter and the ones below do not call notifyDataSetChanged; the
     * new value shows only once the rows are rebuilt.
     */
    public void setGroupProgress(int groupProgress) {
        this.mCurrentGroupProgress = groupProgress;
    }

    public void setCurrentStatus(STATUS status) {
        mCurrentStatus = status;
    }

    public void setCopyingSuccess(boolean isSuccess) {
        mIsCopyingSuccess = isSuccess;
    }

    public void setWifiTransfer(boolean isWifiTransfer) {
        mIsWifiTransfer = isWifiTransfer;
    }

    public void setExpandable(boolean isExpandable) {
        mIsExpandable = isExpandable;
    }

    public void setChildInfo(List<ProgressViewItemVO> backupChildInfomation) {
        // Keeps the caller's list without copying it, so getChildrenStatus sees any later changes
        // to it. It must be an ArrayList or this cast throws ClassCastException.
        mBackupCompleteList = (ArrayList<ProgressViewItemVO>) backupChildInfomation;
    }

}
