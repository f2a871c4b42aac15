/*
 * Builds a two-level expandable list of categories (groups) and their units (children) for a
 * selection screen, and keeps checkbox state, sizes and counts in step with the shared CategoryVO
 * objects. The constructor sorts the incoming units into per-group lists, orders them, moves empty
 * groups and disabled children to the end, then fixes the result in the parallel mGroup and mChild
 * arrays that every other method indexes by list position. Row binding attaches each item to its
 * on-screen checkbox; clicks change the item, recompute the group's check and call
 * notifyDataSetChanged, which updates the next button, republishes selected sizes to the UI bridge
 * and redraws. App icons bound to rows are tracked through weak references so their bitmaps can be
 * recycled under memory pressure, and clearAdapter drops every reference, so it has to be the last
 * call.
 */
package com.lge.mobilemigration.ui.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.bnr.utils.storage.StorageLocation;
import com.lge.mobilemigration.R;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.CategoryListActivity;
import com.lge.mobilemigration.ui.vo.CategoryVO;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CategoryListAdapter extends BaseExpandableListAdapter {

	/**
	 * Group header units in arrival order, except that setDisableItem moves groups with no
	 * children to the tail; copied into mGroup once the constructor has finished reordering.
	 */
	private List<CategoryVO> mGroupList = new ArrayList<CategoryVO>();

	private Context mContext;
	private CategoryListActivity mActivity;
	/**
	 * Intent action of the hosting activity; getChildView calls contains on it for every row, so
	 * it has to be set before any row is bound.
	 */
	private String mAction;
	/**
	 * mGroup and mChild are parallel: mChild[i] holds the children of mGroup[i], and the positions
	 * the list view passes in index both arrays directly.
	 */
	private CategoryVO[] mGroup;
	private CategoryVO[][] mChild;

	/**
	 * When true, getChildView skips the enable state, the size text and the checkbox state, and
	 * disabledChildView keeps rows for missing packages enabled.
	 */
	private boolean mIsDetailView = false;
	/**
	 * Read by setSelectedItemCount: any value other than GONE gives a "selected of total" text,
	 * GONE gives only the total.
	 */
	public int checkVisivility = View.VISIBLE;

	/**
	 * Weak references to the app icon views bound in getChildView, oldest first; recycleHalf frees
	 * the front half and recycle frees them all.
	 */
	private List<WeakReference<View>> mImageViewList = new ArrayList<WeakReference<View>>();

	/**
	 * Holder of the row bound most recently; createChildHolder and createGroupHolder set these,
	 * and the rest of the bind reads them, so each bind has to start with its create call.
	 */
	private ChildHolder mChildHolder = null;
	private GroupHolder mGroupHolder = null;

	/**
	 * Child lists for each group id, filled by setCategoryList and turned into mChild rows by the
	 * constructor.
	 */
	private List<CategoryVO> mHomeList = new ArrayList<CategoryVO>();
	private List<CategoryVO> mSettingList = new ArrayList<CategoryVO>();
	private List<CategoryVO> mPersonalDataList = new ArrayList<CategoryVO>();
	private List<CategoryVO> mMediaDataList = new ArrayList<CategoryVO>();
	private List<CategoryVO> mLgAppList = new ArrayList<CategoryVO>();
	private List<CategoryVO> mAppList = new ArrayList<CategoryVO>();

	/**
	 * Set true by the group-checkbox click only when group 700 ends up checked and enabled, and
	 * reset at the start of every getGroupView; updateEstimatedTransferTime passes it to the
	 * bridge.
	 */
	private boolean mIsMediaDataCheck = false;
	/**
	 * Consumed and cleared by the getGroupView pass that binds group 700.
	 */
	private boolean mCancelFromMediaCheckPopup = false;
	private int mSelectedGroupPosition = 0;
	private UIBridgeInterface mInterface;
	/**
	 * Largest checked group-500 child size and the sum of the four largest, both rebuilt by
	 * updateEstimatedTransferTime.
	 */
	private long mBiggestDownAppSize = 0;
	private long mFourBiggestDownAppSize = 0;

	/**
	 * If the activity is already finishing, only mContext is set, so mActivity, mInterface, mGroup
	 * and mChild stay null.
	 */
	public CategoryListAdapter(Context context, List<CategoryVO> units,
			CategoryListActivity activity, UIBridgeInterface ui_interface) {
		mContext = context;
		if (activity.isFinishing())
			return;
		mActivity = activity;
		mAction = activity.getIntent().getAction();
		mInterface = ui_interface;
		// The cast requires an ArrayList; clone is shallow, so the list order here is independent
		// of the caller's but the CategoryVO items are shared, and check changes made here are
		// visible through the caller's list.
		List<CategoryVO> srcUnits = (List<CategoryVO>) ((ArrayList<CategoryVO>) units)
				.clone();
		for (CategoryVO u : srcUnits) {
			setCategoryList(u);
		}
		// Personal and media children sort by their resolved string-resource text and group-500
		// apps by package manager label; groups 100, 200 and 400 keep input order.
		Collections.sort(mPersonalDataList, mComparatorByAlphabet);
		Collections.sort(mMediaDataList, mComparatorByAlphabet);
		Collections.sort(mAppList, mComparatorByAppLabel);

		// Each call either moves an empty group to the tail or moves disabled children behind
		// enabled ones; empty groups end up in call order, e.g. empty 300 and 500 give ..., 300,
		// 500.
		setDisableItem(mGroupList, mHomeList, 100);
		setDisableItem(mGroupList, mSettingList, 200);
		setDisableItem(mGroupList, mPersonalDataList, 300);
		setDisableItem(mGroupList, mMediaDataList, 700);
		setDisableItem(mGroupList, mLgAppList, 400);
		setDisableItem(mGroupList, mAppList, 500);

		// Taken after reordering so group positions match what the list shows.
		mGroup = mGroupList.toArray(new CategoryVO[mGroupList.size()]);
		mChild = new CategoryVO[mGroup.length][];

		// A group whose id matches none of the six cases leaves its mChild row null.
		for (int i = 0; i < mGroup.length; i++) {
			switch (mGroup[i].getGroupId()) {
			case 100:
				mChild[i] = mHomeList.toArray(new CategoryVO[mHomeList.size()]);
				break;
			case 200:
				mChild[i] = mSettingList.toArray(new CategoryVO[mSettingList
						.size()]);
				break;
			case 300:
				mChild[i] = mPersonalDataList
						.toArray(new CategoryVO[mPersonalDataList.size()]);
				break;
			case 700:
				mChild[i] = mMediaDataList
						.toArray(new CategoryVO[mMediaDataList.size()]);
				break;
			case 400:
				mChild[i] = mLgAppList.toArray(new CategoryVO[mLgAppList
						.size()]);
				break;
			case 500:
				mChild[i] = mAppList.toArray(new CategoryVO[mAppList.size()]);
				break;
			}
		}
		// Publishes the initially checked sizes to the bridge and sets the biggest-app figures.
		updateEstimatedTransferTime();
	}

	// Group ids: 100 home, 200 settings, 300 personal data, 400 LG apps,
	// 500 apps, 700 media data.
	private void setCategoryList(CategoryVO u) {
		// Headers and children arrive in one list, told apart by isGroup; a child whose group id
		// matches none of the six cases is dropped.
		if (u.isGroup()) {
			mGroupList.add(u);
		} else {
			switch (u.getGroupId()) {
			case 100:
				mHomeList.add(u);
				break;
			case 200:
				mSettingList.add(u);
				break;
			case 300:
				mPersonalDataList.add(u);
				break;
			case 700:
				mMediaDataList.add(u);
				break;
			case 400:
				mLgAppList.add(u);
				break;
			case 500:
				mAppList.add(u);
				break;
			}
		}
	}

	/**
	 * Reorders in place. With no children, the first group with this id is removed and re-added at
	 * the tail of groupList. Otherwise disabled children are removed and appended in their
	 * existing order, so each part keeps its sorted order: A(enabled), B(disabled), C(enabled)
	 * becomes A, C, B.
	 */
	private void setDisableItem(List<CategoryVO> groupList,
			List<CategoryVO> gchildList, int groupId) {
		if (gchildList.size() == 0) {
			CategoryVO removeVO = null;
			for (CategoryVO lgu : groupList) {
				if (lgu.getGroupId() == groupId) {
					removeVO = lgu;
					break;
				}
			}
			if (removeVO != null) {
				groupList.remove(removeVO);
				groupList.add(removeVO);
			}
			return;
		}

		List<CategoryVO> disableList = new ArrayList<CategoryVO>();
		for (CategoryVO gchild : gchildList) {
			if (!gchild.isEnable()) {
				disableList.add(gchild);
			}
		}
		gchildList.removeAll(disableList);

		for (CategoryVO item : disableList) {
			gchildList.add(item);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Positions out of range throw ArrayIndexOutOfBoundsException.
		return mChild[groupPosition][childPosition];
	}

	/**
	 * Either inflates a row and caches its views in a new ChildHolder stored as the view tag, or
	 * takes the holder from a recycled row's tag; in both cases mChildHolder ends up pointing at
	 * the holder of the returned row.
	 */
	private View createChildHolder(View currentView) {
		if (currentView == null) {
			LayoutInflater layoutInflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			currentView = layoutInflator.inflate(
					R.layout.category_check_item_child, null);
			mChildHolder = new ChildHolder();
			mChildHolder.mItemView = (LinearLayout) currentView
					.findViewById(R.id.category_item_view);
			mChildHolder.mAppView = (LinearLayout) currentView
					.findViewById(R.id.app_view);
			mChildHolder.mChildCheckbox = (CheckBox) currentView
					.findViewById(R.id.childCheckbox);
			mChildHolder.mTitle = (TextView) currentView
					.findViewById(R.id.category_child_item_title);
			mChildHolder.mSize = (TextView) currentView
					.findViewById(R.id.category_child_item_size);
			mChildHolder.mAppTitle = (TextView) currentView
					.findViewById(R.id.category_child_app_title);
			mChildHolder.mAppDesc = (TextView) currentView
					.findViewById(R.id.category_child_app_desc);
			mChildHolder.mAppSize = (TextView) currentView
					.findViewById(R.id.category_child_app_size);
			currentView.setTag(mChildHolder);
		} else {
			mChildHolder = (ChildHolder) currentView.getTag();
		}
		return currentView;
	}

	class ChildHolder {
		LinearLayout mItemView;
		LinearLayout mAppView;
		CheckBox mChildCheckbox;
		TextView mTitle;
		TextView mSize;
		TextView mAppTitle;
		TextView mAppDesc;
		TextView mAppSize;
	}

	class GroupHolder {
		ImageView mExpanderIcon;
		TextView mGroupTitle;
		TextView mGroupTotalSize;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are just positions within the group.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean arg2, View currentView, ViewGroup parent) {
		// Groups 400 and 500 are app rows showing an icon and a package label; other groups show a
		// title from string resources.
		final CategoryVO item = mChild[groupPosition][childPosition];
		boolean isApp = false;
		if (item.getGroupId() == 400
				|| item.getGroupId() == 500) {
			isApp = true;
		}
		View rowView = createChildHolder(currentView);

		// Binding the item to this row's checkbox lets isChildClick and setGroupCheck update it
		// directly; a recycled row's checkbox is rebound to whichever item it shows now.
		item.setCheckBox(mChildHolder.mChildCheckbox);

		if (!mIsDetailView) {
			rowView.setEnabled(item.isEnable());

			// Group-500 rows put the size in the app-size view, with the description line only for
			// one specific package; other rows use the plain size view and hide both app extras.
			// Each branch sets visibility explicitly because a recycled row may carry the other
			// kind's state.
			if (item.getGroupId() == 500) {
				mChildHolder.mAppSize.setText(FileUtils
						.decimalNumberLocalization(FileUtils.convertCapacity(
								mContext, item.getMediaSize())));
				mChildHolder.mAppSize.setVisibility(View.VISIBLE);

				if ("com.kakao.talk".equals(item
						.getUnitPackageName())) {
					mChildHolder.mAppDesc.setText(mContext
							.getString(R.string.desc_kakao_backup));
					mChildHolder.mAppDesc.setVisibility(View.VISIBLE);
				} else {
					mChildHolder.mAppDesc.setVisibility(View.GONE);
				}
			} else {
				mChildHolder.mSize.setText(FileUtils
						.decimalNumberLocalization(FileUtils.convertCapacity(
								mContext, item.getMediaSize())));
				mChildHolder.mSize.setVisibility(View.VISIBLE);
				mChildHolder.mAppSize.setVisibility(View.GONE);
				mChildHolder.mAppDesc.setVisibility(View.GONE);
			}
		}

		// Titles, icons and checkbox state are bound only when the action contains this migration
		// string; otherwise the row keeps what the recycled view held.
		if (mAction.contains("com.lge.mobilemigration.action.MIGRATION")) {
			if (isApp) {
				mChildHolder.mItemView.setVisibility(View.GONE);
				mChildHolder.mAppView.setVisibility(View.VISIBLE);
				ImageView appIcon = (ImageView) rowView
						.findViewById(R.id.category_child_app_image_view);
				// On OutOfMemoryError, half of the tracked icons are recycled and the same row is
				// bound again. Example: 20 tracked, 8 visible children recycles 10 and retries; 6
				// tracked with 8 visible rethrows. Each retry halves the list, so the recursion
				// ends once it falls to the visible count.
				try {
					appIcon.setImageDrawable(mContext.getPackageManager()
							.getApplicationIcon(item.getUnitApplicationInfo()));
				} catch (OutOfMemoryError e) {
					// Too few cached icons to free memory by recycling them.
					if (mImageViewList.size() <= parent.getChildCount()) {
						Log.e(this + "", "size:" + mImageViewList.size());
						throw e;
					} else
						Log.w(this + "", e.toString());
					recycleHalf();
					System.gc();
					return getChildView(groupPosition, childPosition, arg2,
							rowView, parent);
				}
				appIcon.setAdjustViewBounds(true);
				// Every successful bind appends a reference, even for an ImageView already in the
				// list, so the list grows with scrolling until recycleHalf trims it.
				mImageViewList.add(new WeakReference<View>(appIcon));

				mChildHolder.mAppTitle.setText(getApplicationLabel(item
						.getUnitApplicationInfo()));
				mChildHolder.mChildCheckbox
						.setContentDescription(getApplicationLabel(item
								.getUnitApplicationInfo()));
			} else {
				mChildHolder.mItemView.setVisibility(View.VISIBLE);
				mChildHolder.mAppView.setVisibility(View.GONE);
				mChildHolder.mTitle.setText(getValue(item.getUnitName()));
				mChildHolder.mChildCheckbox
						.setContentDescription(getValue(item.getUnitName()));

				// Audio units of internal storage and SD card get their own titles.
				if (item.getUnitId() == 701) {
					mChildHolder.mTitle
							.setText(R.string.unit_media_data_audio_internal);
				} else if (item.getUnitId() == 705) {
					mChildHolder.mTitle
							.setText(R.string.unit_media_data_audio_sd);
				}
			}
			// Copies the item's check state onto the recycled checkbox; a checked but disabled
			// item is forced unchecked both on screen and in the model.
			if (!mIsDetailView) {
				mChildHolder.mChildCheckbox
						.setChecked(mChild[groupPosition][childPosition]
								.isChecked());
				mChildHolder.mChildCheckbox.setEnabled(item.isEnable());

				if (mChild[groupPosition][childPosition].isChecked()) {
					mChildHolder.mChildCheckbox.setEnabled(item.isEnable());
					if (!item.isEnable()) {
						mChildHolder.mChildCheckbox.setChecked(item.isEnable());
						item.setChecked(item.isEnable());
					}
				}
			}
		}
		// Re-enables the row whenever its checkbox is enabled, overriding the item-based state set
		// above.
		if (mChildHolder.mChildCheckbox != null
				&& mChildHolder.mChildCheckbox.isEnabled()) {
			rowView.setEnabled(true);
		}
		// Listeners are replaced on each bind so a recycled row and its checkbox act on the item
		// shown now rather than the previous one.
		disabledChildView(item, mChildHolder);
		setChildClick(item, mChildHolder, rowView);
		return rowView;
	}

	/**
	 * Row and checkbox share one handler. A CheckBox toggles itself before its click listener
	 * runs; isChildClick then sets it from the model, and its notifyDataSetChanged redraws
	 * rejected clicks from the model too.
	 */
	private void setChildClick(final CategoryVO item,
			final ChildHolder mChildHolder, final View rowView) {
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isChildClick(item, rowView);
			}
		});
		mChildHolder.mChildCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isChildClick(item, rowView);
			}
		});
	}

	/**
	 * Toggles only when the row and item are enabled, the item is a success item, its package
	 * exists and it is not a low version; rejections are only logged. notifyDataSetChanged runs
	 * either way.
	 */
	private void isChildClick(CategoryVO item, View rowView) {
		if (rowView.isEnabled() && item.isEnable() && item.isSuccessItem()) {
			if (item.isExistPackage() && item.isLowVersion() != true) {
				item.setChecked(!item.isChecked());
				item.getCheckBox().setChecked(item.isChecked());
				setGroupCheck(item.getGroupId());
			} else {
				MMLog.d("app name = " + item.getUnitPackageName()
						+ "  low version = " + item.isLowVersion());
				MMLog.d("app isExist = " + item.isExistPackage());
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Finds the first group with this id and checks it exactly when every enabled child is
	 * checked; disabled children are ignored, so checked-enabled plus unchecked-disabled gives a
	 * checked group, and a group with no children ends up checked.
	 */
	public void setGroupCheck(int groupId) {
		boolean removeCount = true;
		for (int i = 0; i < getGroupCount(); ++i) {
			CategoryVO currentGroup = (CategoryVO) getGroup(i);
			if (currentGroup.getGroupId() == groupId) {
				CategoryVO[] childs = getChild()[i];
				for (CategoryVO child : childs) {
					if (!child.isChecked() && child.isEnable()) {
						removeCount = false;
						break;
					}
				}
				currentGroup.setChecked(removeCount);
				if (currentGroup.getCheckBox() != null) {
					currentGroup.getCheckBox().setChecked(removeCount);
				}
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * The cast truncates toward zero, e.g. 3.9 gives 3.
	 */
	private String convertCount(double count) {
		return mContext.getString(R.string.sp_items_SHORT, (int) count);
	}

	/**
	 * Returns early if any of the four checked views is missing. All labels are re-enabled first
	 * because rows are recycled. For a disabled item, a visible checkbox greys the whole row; with
	 * a hidden checkbox the row is greyed only when the package is missing outside detail view.
	 */
	private void disabledChildView(CategoryVO item, ChildHolder mChildHolder) {
		if (mChildHolder.mTitle == null || mChildHolder.mSize == null
				|| mChildHolder.mChildCheckbox == null
				|| mChildHolder.mAppTitle == null) {
			return;
		}

		mChildHolder.mTitle.setEnabled(true);
		mChildHolder.mSize.setEnabled(true);
		mChildHolder.mAppTitle.setEnabled(true);
		mChildHolder.mAppSize.setEnabled(true);

		if (item.isEnable() == false) {
			if (mChildHolder.mChildCheckbox.getVisibility() == View.VISIBLE) {
				mChildHolder.mTitle.setEnabled(false);
				mChildHolder.mSize.setEnabled(false);
				mChildHolder.mAppTitle.setEnabled(false);
				mChildHolder.mAppSize.setEnabled(false);
				mChildHolder.mChildCheckbox.setEnabled(false);
			} else {
				if (!item.isExistPackage() && mIsDetailView == false) {
					mChildHolder.mTitle.setEnabled(false);
					mChildHolder.mSize.setEnabled(false);
					mChildHolder.mAppTitle.setEnabled(false);
					mChildHolder.mAppSize.setEnabled(false);
					mChildHolder.mChildCheckbox.setEnabled(false);
				} else {
					mChildHolder.mTitle.setEnabled(true);
					mChildHolder.mSize.setEnabled(true);
					mChildHolder.mAppTitle.setEnabled(true);
					mChildHolder.mAppSize.setEnabled(true);
					mChildHolder.mChildCheckbox.setEnabled(true);
				}
			}
		}
	}

	/**
	 * First group with this id, or null when none.
	 */
	public CategoryVO getGroupItem(int groupId) {
		for (CategoryVO lgu : mGroup) {
			if (lgu.getGroupId() == groupId) {
				return lgu;
			}
		}
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		return mChild[groupPosition].length;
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
		// Group ids are just positions.
		return groupPosition;
	}

	/**
	 * Same inflate-or-reuse pattern as createChildHolder, leaving mGroupHolder on the returned
	 * row's holder.
	 */
	private View createGroupHolder(View currentView) {
		if (currentView == null) {
			LayoutInflater layoutInflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			currentView = layoutInflator.inflate(
					R.layout.category_check_item_group, null);

			mGroupHolder = new GroupHolder();
			mGroupHolder.mExpanderIcon = (ImageView) currentView
					.findViewById(R.id.category_group_expander_icon);
			mGroupHolder.mGroupTotalSize = (TextView) currentView
					.findViewById(R.id.category_group_totalsize);
			mGroupHolder.mGroupTitle = (TextView) currentView
					.findViewById(R.id.category_group_title);
			currentView.setTag(mGroupHolder);
		} else {
			mGroupHolder = (GroupHolder) currentView.getTag();
		}
		return currentView;
	}

	/**
	 * The group shows checked when every child is checked or disabled, so an empty group counts as
	 * all checked. The second setEnabled overrides the first: the box is enabled only when some
	 * child is enabled and its package exists, and a disabled box is set unchecked.
	 */
	private void setGroupCheckbox(int groupPosition, final CheckBox cb) {
		boolean allChecked = true;
		for (CategoryVO item : mChild[groupPosition]) {
			if (item.isChecked() || !item.isEnable()) {
			} else {
				allChecked = false;
				break;
			}
		}

		if (cb != null) {
			cb.setChecked(allChecked);
		}

		if (cb != null) {
			cb.setEnabled(getChildrenCount(groupPosition) > 0 ? true : false);
		}

		if (cb != null) {
			cb.setEnabled(existCanSelectItem(groupPosition));
		}

		if (!cb.isEnabled()) {
			cb.setChecked(false);
		}

		if (cb != null) {
			cb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the summed size of checked children, enabled or not; it writes through mGroupHolder,
	 * so it has to follow createGroupHolder in the same bind.
	 */
	private void setGroupTotalSize(int groupPosition) {
		long groupSize = getSelectedGroupSize(mGroup[groupPosition]
				.getGroupId());
		mGroupHolder.mGroupTotalSize
				.setText(FileUtils.decimalNumberLocalization(FileUtils
						.convertCapacity(mContext, groupSize)));
		mGroupHolder.mGroupTotalSize.setVisibility(View.VISIBLE);
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View currentView, ViewGroup parent) {
		// The click handler sets this flag and calls notifyDataSetChanged, whose estimate reads it
		// before the redraw runs getGroupView and resets it.
		mIsMediaDataCheck = false;
		View rowView = createGroupHolder(currentView);

		final CheckBox cb = (CheckBox) rowView
				.findViewById(R.id.category_group_Checkbox);

		((CategoryVO) getGroup(groupPosition)).setCheckBox(cb);

		// Recomputes the checked and enabled state from the children on every bind instead of
		// trusting the recycled checkbox.
		setGroupCheckbox(groupPosition, cb);

		if (cb != null) {
			// The checkbox has already toggled when this runs; the group and its selectable
			// children take its new state. Unchecking group 400 or 500 also clears each child's
			// selected-home flag, and toggling group 700 stores the total checked media size on
			// the group.
			cb.setOnClickListener(new View.OnClickListener() {
				private int mPosition = groupPosition;

				@Override
				public void onClick(View v) {
					CategoryVO group = (CategoryVO) getGroup(mPosition);

					mSelectedGroupPosition = mPosition;
					group.setChecked(cb.isChecked());
					setChildCheck(mPosition, cb.isChecked());

					if ((group.getGroupId() == 400 || group
							.getGroupId() == 500)
							&& !group.isChecked()) {
						CategoryVO[] childs = mChild[mPosition];
						for (CategoryVO child : childs) {
							child.setSelectedHome(false);
						}
					}

					cb.setChecked(group.isChecked());

					if (group.isGroup()
							&& group.getGroupId() == 700) {
						group.setMediaSize(getSelectedMediaSize());

						if (cb.isChecked() && cb.isEnabled()) {
							mIsMediaDataCheck = true;
						} else {
							mIsMediaDataCheck = false;
						}
					} else {
						mIsMediaDataCheck = false;
					}
					notifyDataSetChanged();
				}
			});

			// The accessibility text wraps the title in the group description string only when the
			// checkbox is enabled.
			String groupTitle = getValue(mGroup[groupPosition].getUnitName());
			if (cb.isEnabled() == true)
				groupTitle = mContext
						.getString(
								R.string.accessibility_category_group_description,
								groupTitle);
			cb.setContentDescription(groupTitle);
		}

		mGroupHolder.mGroupTitle.setText(getValue(mGroup[groupPosition]
				.getUnitName()));
		setGroupTotalSize(groupPosition);

		// Expanded groups show the close icon with a fold description, collapsed groups the open
		// icon with an unfold description.
		if (isExpanded == true) {
			mGroupHolder.mExpanderIcon
					.setImageResource(R.drawable.expander_close_mtrl);
			String fold = mContext.getString(
					R.string.expandablelistview_action_fold,
					mGroupHolder.mGroupTitle.getText());
			mGroupHolder.mExpanderIcon.setContentDescription(fold);
		} else {
			mGroupHolder.mExpanderIcon
					.setImageResource(R.drawable.expander_open_mtrl);
			String unfold = mContext.getString(
					R.string.expandablelistview_action_unfold,
					mGroupHolder.mGroupTitle.getText());
			mGroupHolder.mExpanderIcon.setContentDescription(unfold);
		}
		// Expander clicks go to the activity with the position captured at bind time.
		mGroupHolder.mExpanderIcon.setOnClickListener(new View.OnClickListener() {
			private int mPosition = groupPosition;

			@Override
			public void onClick(View v) {
				mActivity.expandSelectedGroup(mPosition);
			}
		});

		// A row click forwards to the checkbox with sound muted for the synthetic click, so both
		// paths run the handler above; it is attached only to enabled rows.
		final View.OnClickListener rowViewOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cb != null) {
					cb.setSoundEffectsEnabled(false);
					cb.performClick();
					cb.setSoundEffectsEnabled(true);
				}
			}
		};

		if (rowView != null && rowView.isEnabled()) {
			rowView.setOnClickListener(rowViewOnClick);
		}

		CategoryVO group = (CategoryVO) getGroup(groupPosition);

		// After setCancelFromMediaCheckPopupFlag(true), the next bind of group 700 unchecks it and
		// its children and refreshes its size; clearing the flag before notifyDataSetChanged keeps
		// the following redraw from doing it again.
		if (group.isGroup()
				&& group.getGroupId() == 700
				&& mCancelFromMediaCheckPopup) {
			if (cb != null) {
				cb.setChecked(false);
			}
			mCancelFromMediaCheckPopup = false;

			unCheckMediaChildItem(groupPosition);

			setGroupTotalSize(groupPosition);
			notifyDataSetChanged();
		}

		// The next button is re-evaluated on every group bind as well as on data changes.
		setDoneBtnVisivility();

		return rowView;
	}

	private void unCheckMediaChildItem(int groupPosition) {
		setChildCheck(groupPosition, false);
	}

	/**
	 * True when at least one child is enabled and its package exists; an empty group gives false.
	 */
	private boolean existCanSelectItem(int groupPosition) {
		CategoryVO[] datas = mChild[groupPosition];
		boolean result = false;
		for (CategoryVO item : datas) {
			if (item.isExistPackage() && item.isEnable()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * With two of five children checked, the first branch formats select_cnt with 2 and 5; with
	 * GONE the second formats the selected pattern with 5 through MessageFormat.
	 */
	private void setSelectedItemCount(TextView itemCount, int groupPosition) {
		String textValue = null;
		if (checkVisivility != View.GONE) {
			textValue = mContext
					.getResources()
					.getString(
							R.string.select_cnt,
							getSelectedChildCnt(groupPosition),
							mChild[groupPosition].length);
		} else {
			String itemFormat = mContext.getResources().getText(R.string.selected)
					.toString();
			textValue = MessageFormat.format(itemFormat,
					mChild[groupPosition].length);
		}
		itemCount.setVisibility(View.VISIBLE);
		itemCount.setText(textValue);
	}

	/**
	 * Counts children that are both checked and enabled; the next-button check and
	 * getSeletecChildCountAll rely on this count.
	 */
	private int getSelectedChildCnt(int groupPosition) {
		CategoryVO[] datas = mChild[groupPosition];
		int selectedCnt = 0;

		for (CategoryVO item : datas) {
			if (item.isChecked() && item.isEnable()) {
				selectedCnt++;
			}
		}

		return selectedCnt;
	}

	/**
	 * Zero when there is no group 700; otherwise sums checked media children whether or not they
	 * are enabled.
	 */
	public long getSelectedMediaSize() {
		int findIndex = -1;
		for (int i = 0; i < mGroup.length; i++) {
			if (mGroup[i].getGroupId() == 700) {
				findIndex = i;
				break;
			}
		}

		long mediaSize = 0L;
		if (findIndex < 0) {
			return mediaSize;
		}
		CategoryVO[] datas = mChild[findIndex];

		for (CategoryVO item : datas) {
			if (item.isChecked()) {
				mediaSize += item.getMediaSize();
			}
		}

		return mediaSize;
	}

	/**
	 * Splits checked media sizes by storage using isInternalMedia: with 701 (100) and 705 (50)
	 * checked, INTERNAL_STORAGE gives 100 and SD_CARD gives 50; any other location adds nothing.
	 */
	public long getSelectedMediaStorageSize(StorageLocation storageLocation) {
		int findIndex = -1;
		for (int i = 0; i < mGroup.length; i++) {
			if (mGroup[i].getGroupId() == 700) {
				findIndex = i;
				break;
			}
		}

		long mediaSize = 0L;
		if (findIndex < 0) {
			return mediaSize;
		}
		CategoryVO[] datas = mChild[findIndex];

		for (CategoryVO item : datas) {
			if (!item.isChecked()) { // Check current checks only
				continue;
			}

			// Pick media from the storage
			if (storageLocation == StorageLocation.INTERNAL_STORAGE
					&& isInternalMedia(item.getUnitId())) {
				mediaSize += item.getMediaSize();
			} else if (storageLocation == StorageLocation.SD_CARD
					&& !isInternalMedia(item.getUnitId())) {
				mediaSize += item.getMediaSize();
			}
		}

		return mediaSize;
	}

	/**
	 * Counts checked children of groups 300 and 500 plus checked media on internal storage,
	 * without looking at enable state; e.g. 2 checked in 300, 1 in 500 and media 701 and 705
	 * checked gives 4.
	 */
	public int getSelectedItemsToInternal() {
		int selectedCount = 0;
		for (int i = 0; i < mGroup.length; ++i) {
			if (mGroup[i].getGroupId() == 300
					|| mGroup[i].getGroupId() == 500) {
				CategoryVO[] datas = mChild[i];
				for (CategoryVO item : datas) {
					if (item.isChecked()) {
						selectedCount += 1;
					}
				}
			}

			if (mGroup[i].getGroupId() == 700) {
				for (CategoryVO item : mChild[i]) {
					if (item.isChecked() && isInternalMedia(item.getUnitId())) {
						selectedCount += 1;
					}
				}
			}
		}
		return selectedCount;
	}

	/**
	 * Counts checked media children outside 701 to 704; zero when there is no group 700.
	 */
	public int getSelectedItemsToSD() {
		int findIndex = -1;
		for (int i = 0; i < mGroup.length; i++) {
			if (mGroup[i].getGroupId() == 700) {
				findIndex = i;
				break;
			}
		}
		int selectedCount = 0;
		if (findIndex < 0) {
			return selectedCount;
		}
		CategoryVO[] datas = mChild[findIndex];
		for (CategoryVO item : datas) {
			if (item.isChecked() && !isInternalMedia(item.getUnitId())) {
				selectedCount += 1;
			}
		}
		return selectedCount;
	}

	// Media units 701 to 704 are stored on internal storage.
	private boolean isInternalMedia(int unitId) {
		switch (unitId) {
		case 701:
		case 702:
		case 703:
		case 704:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sums checked children of the first group with this id, enabled or not, and returns 0 for an
	 * unknown id.
	 */
	public long getSelectedGroupSize(int groupId) {

		int findIndex = -1;
		for (int i = 0; i < mGroup.length; i++) {
			if (mGroup[i].getGroupId() == groupId) {
				findIndex = i;
				break;
			}
		}

		long groupSize = 0L;
		if (findIndex < 0) {
			return groupSize;
		}
		CategoryVO[] datas = mChild[findIndex];

		for (CategoryVO item : datas) {
			if (item.isChecked()) {
				groupSize += item.getMediaSize();
			}
		}

		return groupSize;
	}

	/**
	 * The label comes from the package manager, so applicationInfo must be non-null.
	 */
	private String getApplicationLabel(ApplicationInfo applicationInfo) {
		PackageManager pm = mContext.getPackageManager();
		return applicationInfo.loadLabel(pm).toString();
	}

	/**
	 * Disabled children always end unchecked; enabled success items take the requested state when
	 * their package exists and are unchecked otherwise; enabled items that are not success items
	 * keep their state.
	 */
	private void setChildCheck(int groupPosition, boolean checked) {
		CategoryVO[] childItems = mChild[groupPosition];

		for (CategoryVO item : childItems) {
			if (!item.isEnable()) {
				item.setChecked(false);
			}

			if (item.isEnable() == false && item.isChecked()) {
				item.setChecked(false);
			}
			if (item.isEnable() && item.isSuccessItem()) {
				if (item.isExistPackage() == false) {
					item.setChecked(false);
				} else if (item.isExistPackage()) {
					item.setChecked(checked);
				}
			}
		}
	}

	/**
	 * Both getters return the live arrays, so callers that change items change what the adapter
	 * shows and counts.
	 */
	public CategoryVO[] getGroup() {
		return mGroup;
	}

	public CategoryVO[][] getChild() {
		return mChild;
	}

	public CategoryVO getGroupById(int groupId) {
		for (CategoryVO lgu : getGroup()) {
			if (lgu.getGroupId() == groupId) {
				return lgu;
			}
		}
		return null;
	}

	/**
	 * Searches every group with this id for a child with this unit id, returning the first match
	 * or null.
	 */
	public CategoryVO getChildById(int groupId, int childId) {
		for (int i = 0; i < getGroupCount(); ++i) {
			CategoryVO currentGroup = (CategoryVO) getGroup(i);
			if (currentGroup.getGroupId() == groupId) {
				CategoryVO[] childs = getChild()[i];
				for (CategoryVO child : childs) {
					if (child.getUnitId() == childId) {
						return child;
					}
				}
			}
		}
		return null;
	}

	public int getSelectedGroupPosition() {
		return mSelectedGroupPosition;
	}

	/**
	 * Takes the text after the first slash as a string resource name in this package, e.g.
	 * "string/foo" looks up foo; without a slash indexOf gives -1 and the whole name is used. A
	 * null name gives an empty string.
	 */
	private String getValue(String unitName) {
		if (unitName == null) {
			return "";
		}

		String name = unitName.substring(unitName.indexOf("/") + 1);

		int id = mContext.getResources().getIdentifier(name, "string",
				mContext.getPackageName());
		return mContext.getString(id);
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
	 * Sum of checked, enabled children across all groups.
	 */
	public int getSeletecChildCountAll() {
		int count = 0;
		for (int i = 0; i < mGroup.length; ++i) {
			count += getSelectedChildCnt(i);
		}
		return count;
	}

	/**
	 * Reverses natural order so the largest size sorts first.
	 */
	class Descending implements Comparator<Long> {

		@Override
		public int compare(Long obj1, Long obj2) {
			return obj2.compareTo(obj1);
		}
	}

	/**
	 * Compares resolved display texts; if either unit name is null the pair counts as equal.
	 */
	Comparator<CategoryVO> mComparatorByAlphabet = new Comparator<CategoryVO>() {
		public int compare(CategoryVO currenObject, CategoryVO comparingObject) {
			if (currenObject.getUnitName() != null
					&& comparingObject.getUnitName() != null) {
				String currentName = getValue(currenObject.getUnitName());
				String comparingName = getValue(comparingObject.getUnitName());
				return currentName.compareTo(comparingName);
			}
			return 0;
		}
	};

	/**
	 * Orders by sort index ascending, treating equal indexes as equal.
	 */
	Comparator<CategoryVO> mComparatorBySortIndex = new Comparator<CategoryVO>() {
		public int compare(CategoryVO currenObject, CategoryVO comparingObject) {
			if (currenObject.getSortIndex() > comparingObject.getSortIndex()) {
				return 1;
			} else if (currenObject.getSortIndex() < comparingObject
					.getSortIndex()) {
				return -1;
			}
			return 0;
		}
	};

	/**
	 * Each comparison loads the label of both packages from the package manager twice.
	 */
	Comparator<CategoryVO> mComparatorByAppLabel = new Comparator<CategoryVO>() {
		public int compare(CategoryVO currenObject, CategoryVO comparingObject) {
			if (getApplicationLabel(currenObject.getUnitApplicationInfo()) != null
					&& getApplicationLabel(comparingObject
							.getUnitApplicationInfo()) != null) {
				String currentName = getApplicationLabel(currenObject
						.getUnitApplicationInfo());
				String comparingName = getApplicationLabel(comparingObject
						.getUnitApplicationInfo());
				return currentName.compareTo(comparingName);
			}
			return 0;
		}
	};

	/**
	 * Compares stored package labels; if either is null the pair counts as equal.
	 */
	Comparator<CategoryVO> mComparatorByAppLabelForRestore = new Comparator<CategoryVO>() {
		public int compare(CategoryVO currenObject, CategoryVO comparingObject) {
			if (currenObject.getUnitPackageLabel() != null
					&& comparingObject.getUnitPackageLabel() != null) {
				String currentName = currenObject.getUnitPackageLabel();
				String comparingName = comparingObject.getUnitPackageLabel();
				return currentName.compareTo(comparingName);
			}
			return 0;
		}
	};

	/**
	 * Button state and transfer estimates are computed from the model before super triggers the
	 * redraw, and every call walks all children again.
	 */
	@Override
	public void notifyDataSetChanged() {
		setDoneBtnVisivility();
		setItemCount();
		updateEstimatedTransferTime();
		super.notifyDataSetChanged();
	}

	public void setItemCount() {
	}

	// When set, the media group is unchecked the next time its view is bound.
	public void setCancelFromMediaCheckPopupFlag(boolean enable) {
		mCancelFromMediaCheckPopup = enable;
	}

	/**
	 * Unchecks group 500 and every group-500 child; it does not notify, so the screen and
	 * estimates change on the caller's next refresh.
	 */
	public void setUncheckDownloadApp() {
		for (CategoryVO currentGroup : mGroup) {
			if (currentGroup.getGroupId() == 500
					&& currentGroup.isChecked()) {
				currentGroup.setChecked(false);
			}
		}
		CategoryVO[][] childs = getChild();
		int size = childs.length;
		for (int i = 0; i < size; i++) {
			for (CategoryVO item : childs[i]) {
				MMLog.d("item.getGroupId() = " + item.getGroupId()
						+ ", item.getUnitId() = " + item.getUnitId());

				if (item.getGroupId() == 500
						&& item.isChecked()) {
					item.setChecked(false);
				}
			}
		}
	}

	/**
	 * Unchecks the checked media child with this unit id; the group itself is unchecked only when
	 * that child is its sole child. No redraw is triggered.
	 */
	public void setMediaChildUncheck(int unitId) {
		for (int i = 0; i < getGroupCount(); ++i) {
			CategoryVO currentGroup = (CategoryVO) getGroup(i);
			if (currentGroup.getGroupId() == 700) {
				CategoryVO[] childs = getChild()[i];
				for (CategoryVO child : childs) {
					if (child.getUnitId() == unitId && child.isChecked()) {
						child.setChecked(false);
						if (getChild()[i].length == 1)
							currentGroup.setChecked(false);
					}
				}
			}
		}
	}

	/**
	 * Clears the bridge's maps, then refills them from checked children whatever their enable
	 * state: media sizes for 700, sizes and record counts for 300, and sizes for 500 while
	 * tracking the largest. Group 400 contributes nothing.
	 */
	public void updateEstimatedTransferTime() {
		mInterface.clearMediaSizeMap();
		mInterface.clearPimsSizeMap();
		mInterface.clearPimsRecordCountMap();
		mInterface.clearAppsSizeList();
		mBiggestDownAppSize = 0;
		mFourBiggestDownAppSize = 0;
		for (CategoryVO[] groupArray : mChild) {
			for (CategoryVO item : groupArray) {
				if (item.isChecked() == true) {
					if (item.getGroupId() == 700) {
						mInterface.putMediaSizeMap(item.getUnitId(),
								item.getMediaSize());
					} else if (item.getGroupId() == 300) {
						mInterface.putPimsSizeMap(item.getUnitId(),
								item.getMediaSize());
						mInterface.putPimsRecordCountMap(item.getUnitId(),
								item.getRecordSize());
					} else if (item.getGroupId() == 500) {
						mInterface.putAppsSizeList(item.getMediaSize());
						if (item.getMediaSize() > mBiggestDownAppSize) {
							mBiggestDownAppSize = item.getMediaSize();
						}
					}
				}
			}
		}
		// After the bridge recomputes, the app sizes are sorted largest first and up to four are
		// summed: 5, 9, 1, 7, 3 sorts to 9, 7, 5, 3, 1 and gives 24, while two apps of 4 and 6
		// give 10.
		mInterface.updateEstimatedTransferTime(mIsMediaDataCheck);
		ArrayList<Long> downAppSizeList = mInterface.getAppsSizeList();
		Collections.sort(downAppSizeList, new Descending());
		for (int i = 0; i < 4; i++) {
			if (downAppSizeList.size() > i) {
				mFourBiggestDownAppSize += downAppSizeList.get(i);
			}
		}
	}

	/**
	 * True when any checked group-500 child has the same package name that getChildView gives a
	 * description line.
	 */
	public boolean isKakaoChecked() {
		CategoryVO[][] childs = mChild;
		int size = childs.length;
		for (int i = 0; i < size; i++) {
			for (CategoryVO item : childs[i]) {
				if (item.getGroupId() == 500
						&& item.isChecked()
						&& null != item.getUnitPackageName()
						&& "com.kakao.talk".equals(item
								.getUnitPackageName()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Both values are as of the last updateEstimatedTransferTime call.
	 */
	public long getBiggestDownAppSize() {
		return mBiggestDownAppSize;
	}

	public long getFourBiggestDownAppSize() {
		MMLog.d(mFourBiggestDownAppSize + "");
		return mFourBiggestDownAppSize;
	}

	/**
	 * Posts to the UI thread and enables the next button when at least one enabled child is
	 * checked; the runnable reads mActivity and mGroup when it runs, not when it is posted.
	 */
	public void setDoneBtnVisivility() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Button nextBtn = (Button) mActivity
						.findViewById(R.id.category_btn_next);
				int checkedCount = 0;
				for (int i = 0; i < mGroup.length; i++) {
					checkedCount += getSelectedChildCnt(i);
				}
				if (checkedCount > 0) {
					nextBtn.setEnabled(true);
				} else {
					nextBtn.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Counts every child, including disabled ones.
	 */
	public int getTotalCount() {
		int count = 0;
		for (int i = 0; i < mGroup.length; ++i) {
			for (int v = 0; v < mChild[i].length; ++v) {
				count = count + 1;
			}
		}
		return count;
	}

	/**
	 * Empties both arrays so every count becomes zero; it does not notify the list.
	 */
	public void removeAll() {
		mGroup = new CategoryVO[0];
		mChild = new CategoryVO[0][0];
	}

	public void recycle() {
		recursiveRecycle(mImageViewList);
	}

	/**
	 * Recycles the oldest half: with 9 references halfIndex is 4, so four are recycled and removed
	 * and five remain. The subList view is used up before removal, since removing from the parent
	 * list invalidates it.
	 */
	public void recycleHalf() {
		int halfIndex = mImageViewList.size() / 2;
		List<WeakReference<View>> disposableList = mImageViewList.subList(0,
				halfIndex);
		recursiveRecycle(disposableList);
		for (int i = 0; i < halfIndex; i++) {
			mImageViewList.remove(0);
		}
	}

	/**
	 * Walks all descendants and empties every ViewGroup that is not an AdapterView; for an
	 * ImageView that is not shown and holds a BitmapDrawable, it recycles the bitmap and clears
	 * the drawable so the recycled bitmap is not drawn. Null roots from cleared references are
	 * ignored.
	 */
	public void recursiveRecycle(View root) {
		if (root == null)
			return;

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;

			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				recursiveRecycle(group.getChildAt(i));
			}

			if (!(root instanceof AdapterView))
				group.removeAllViews();
		}

		if (root instanceof ImageView && root != null) {
			ImageView image = (ImageView) root;
			if (image.getDrawable() instanceof BitmapDrawable && !image.isShown()
					&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
				((BitmapDrawable) image.getDrawable()).getBitmap().recycle();
				image.setImageDrawable(null);
			}
		}
	}

	/**
	 * References whose views were already collected yield null, which the overload skips.
	 */
	public void recursiveRecycle(List<WeakReference<View>> recycleList) {
		Iterator<WeakReference<View>> it = recycleList.iterator();

		while (it.hasNext()) {
			WeakReference<View> ref = it.next();
			recursiveRecycle(ref.get());

		}
	}

	/**
	 * Drops context, activity, data and icon references; afterwards most methods would hit null
	 * fields, so it has to be the last call on the adapter.
	 */
	public void clearAdapter() {
		mContext = null;
		mActivity = null;
		mGroup = null;
		mChild = null;
		mImageViewList.clear();
		mImageViewList = null;
	}
}
