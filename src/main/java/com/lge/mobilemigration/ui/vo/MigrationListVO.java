/*
 * Wraps an ArrayList of MigrationVO, passing add, indexed get, size and clear straight through.
 */
package com.lge.mobilemigration.ui.vo;

import java.util.ArrayList;
import java.util.List;

public class MigrationListVO {

	ArrayList<MigrationVO> itemList = null;

	public MigrationListVO(){
		itemList = new ArrayList<MigrationVO>();
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so changes through either reference show
	 * in both.
	 */
	public MigrationListVO(ArrayList<MigrationVO> itemList){
		this.itemList = itemList;
	}

	public boolean add(MigrationVO object){
		itemList.add(object);
		return true;
	}

	public List<MigrationVO> getItemList(){
		return itemList;
	}

	public MigrationVO getItemList(int position){
		return itemList.get(position);
	}

	public int size() {
		return itemList.size();
	}

	public void clear(){
		itemList.clear();
	}
}
