/*
 * Describes one storage location: mount state, type, icon, title, path, size text, sort position
 * and selection. The single constructor fixes every value except mount state and selection, which
 * have setters.
 */
package com.lge.mobilemigration.ui.vo;

import android.graphics.drawable.Drawable;

import com.lge.mobilemigration.utils.StorageType;

public class StorageVO {
	private boolean mIsMount;
	private Drawable mIcon;
	private String mTitle;
	private StorageType mType;
	private String mPath;
	/**
	 * Kept as the String passed in; nothing here parses or formats it.
	 */
	private String mSize;
	private int mSortIndex;
	private boolean mSelectFlag;

	public StorageVO(boolean isMount, StorageType type, Drawable icon, String title, String path, String size, int sortIndex, boolean isSelected) {
		mIsMount = isMount;
		mType = type;
		mIcon = icon;
		mTitle = title;
		mPath = path;
		mSize = size;
		mSortIndex = sortIndex;
		mSelectFlag = isSelected;
	}

	public void setIsMount(boolean isMount) {
		mIsMount = isMount;
	}
	
	public boolean getIsMount() {
		return mIsMount;
	}

	public Drawable getIcon(){
		return mIcon;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public StorageType getStorageType(){
		return mType;
	}
	
	public String getPath(){
		return mPath;
	}

	public String getSize(){
		return mSize;
	}

	public int getSortIndex(){
		return mSortIndex;
	}

	/**
	 * Each entry's flag is independent; nothing here keeps only one entry selected.
	 */
	public boolean getSelectFlag(){
		return mSelectFlag;
	}
	
	public void setSelectFlag(boolean selectFlag){
		mSelectFlag = selectFlag;
	}
}
