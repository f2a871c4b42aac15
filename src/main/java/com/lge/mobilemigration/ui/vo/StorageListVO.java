/*
 * Holds storage entries in insertion order and reports whether exactly one is mounted.
 */
package com.lge.mobilemigration.ui.vo;

import com.lge.mobilemigration.utils.StorageType;

import java.util.ArrayList;
import java.util.List;

public class StorageListVO{
	private List<StorageVO> mItemList = null;
	
	public StorageListVO(){
		mItemList = new ArrayList<StorageVO>();
	}
	
	public boolean add(StorageVO item){
		mItemList.add(item);
		return true;
	}
	
	public List<StorageVO> getItemList(){
		return mItemList;
	}
	   
	public StorageVO getItemList(int position){
		return mItemList.get(position);
	}
	
	public void clear(){
		mItemList.clear();
	}
	
	/**
	 * Counts mounted entries and SD_CARD or INTERNAL_STORAGE entries separately, so a mounted
	 * internal entry plus an unmounted SD card gives 1 and 2, which is false.
	 */
	public boolean isOnlyOneMount(){
		int num = 0;
		int internalNum = 0;
		for(StorageVO s : mItemList) {
			if(s.getIsMount()) {
				num++;
			}
			if (s.getStorageType() == StorageType.SD_CARD || s.getStorageType() == StorageType.INTERNAL_STORAGE) {
				internalNum++;
			}
		}
		return num == 1 && internalNum == 1;
	}
	
	/**
	 * Returns the first mounted entry without checking for others, or null if there is none.
	 */
	public StorageVO getOnlyOneStorageVO(){
		
		for(StorageVO s : mItemList) {
			if(s.getIsMount()) {
				return s;
			}
		}
		
		return null;
	}
}
