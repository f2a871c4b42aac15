/*
 * Backs a drop-down list of storage locations, drawing each StorageVO with its title, icon and
 * size and disabling the text of unmounted entries. The adapter reads its own mStorageList rather
 * than the list held by ArrayAdapter, so getCount, getItem and the row views all follow whichever
 * list ChangeListAdapter last installed. The selected index mSelectedVariation is set as a side
 * effect of drawing rows and reset by removeItemAdapter. The getSelected accessors read that
 * index.
 */
package com.lge.mobilemigration.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.vo.StorageVO;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageType;

import java.util.Iterator;
import java.util.List;

public class StorageListAdapter extends ArrayAdapter<StorageVO> {

    private int mResource;
    private int mSelectedVariation;
    /**
     * Package-visible and replaceable through ChangeListAdapter, while the superclass keeps the
     * list passed to the constructor.
     */
    List<StorageVO> mStorageList;
    private Context mContext;

    public StorageListAdapter(Context _context, int _resource, List<StorageVO> _path) {
        super(_context, _resource, _path);
        this.mStorageList = _path;
        this.mResource = _resource;
        this.mContext = _context;
    }

    /**
     * change the list to be showed
     *
     * @return always true
     */
    public boolean ChangeListAdapter(List<StorageVO> structureVolume) {
        // Only swaps the reference: neither notifyDataSetChanged nor the superclass is involved,
        // so views update only once the list is redrawn.
        this.mStorageList = structureVolume;
        return true;
    }

    /**
     * Handles a storage path going away or changing mount state, acting only on the first entry
     * whose path matches. That entry loses its selection flag and the selected index falls back to
     * 0, whether or not it was selected. Entries whose type value is below SD_CARD are removed,
     * while SD_CARD and above stay and take the new mount flag. Returns true only when a selected
     * entry was cleared; no match returns false and leaves the index untouched.
     */
    public boolean removeItemAdapter(boolean isMount, String path) {
        boolean refreshFlag = false;
        StorageVO tempStorageVo = null;
        Iterator<StorageVO> iterator = mStorageList.iterator();

        while (iterator.hasNext()) {
            tempStorageVo = iterator.next();
            if (tempStorageVo.getPath().equals(path)) {
                mSelectedVariation = 0;

                if (tempStorageVo.getSelectFlag()) {
                    tempStorageVo.setSelectFlag(false);
                    refreshFlag = true;
                }

                if (tempStorageVo.getStorageType().value() < StorageType.SD_CARD.value()) {
                    iterator.remove();
                } else {
                    tempStorageVo.setIsMount(isMount);
                }
                break;
            }
        }
        return refreshFlag;
    }

    @Override
    public int getCount() {
        return mStorageList.size();
    }

    @Override
    public StorageVO getItem(int position) {
        return mStorageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        MMLog.v("[getDropDownView]");
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MMLog.v("[getView] position : " + position);
        return getCustomView(position, convertView, parent);
    }

    class ItemHolder {
        TextView mTitle;
        ImageView mIconImage;
        TextView mSize;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        MMLog.v("[getCustomView] position : " + position);

        StorageVO structure = mStorageList.get(position);

        ItemHolder itemHolder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResource, null);
            itemHolder = new ItemHolder();
            itemHolder.mTitle = (TextView) convertView.findViewById(R.id.storage_title);
            itemHolder.mIconImage = (ImageView) convertView.findViewById(R.id.icon_image_view);
            itemHolder.mSize = (TextView) convertView.findViewById(R.id.storage_size);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        if (structure != null) {
            itemHolder.mTitle.setText(structure.getTitle());
            itemHolder.mIconImage.setImageDrawable(structure.getIcon());
            itemHolder.mSize.setText(structure.getSize());

            // Unmounted storage stays in the list, but its title and size are shown disabled.
            if (mStorageList.get(position).getIsMount()) {
                itemHolder.mTitle.setEnabled(true);
                itemHolder.mSize.setEnabled(true);

                StorageType type = mStorageList.get(position).getStorageType();
                if (StorageType.SD_CARD == type) {

                } else if (StorageType.INTERNAL_STORAGE == type) {

                }
            } else {
                itemHolder.mTitle.setEnabled(false);
                itemHolder.mSize.setEnabled(false);

                StorageType type = mStorageList.get(position).getStorageType();
                if (StorageType.SD_CARD == type) {

                } else if (StorageType.INTERNAL_STORAGE == type) {

                }
            }

            // Selection is picked up while drawing: whichever flagged row was drawn last sets the
            // index, and until such a row is drawn the index keeps its previous value, 0 at first.
            if (mStorageList.get(position).getSelectFlag()) {
                mSelectedVariation = position;
            }
        }
        return convertView;
    }

    public String getSelectedItemPath() {

        // Returns null when the lookup fails, e.g. when the stored index no longer fits a list
        // that has shrunk.
        try {
            return mStorageList.get(mSelectedVariation).getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public StorageType getSelectedStorageType() {

        return mStorageList.get(mSelectedVariation).getStorageType();
    }

    public String getSelectedStorageName() {

        return mStorageList.get(mSelectedVariation).getTitle();
    }

}
