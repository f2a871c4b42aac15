/*
 * Wraps a growable list of CategoryVO items, appending in call order and returning either the live
 * list or one entry by index.
 */
package com.lge.mobilemigration.ui.vo;

import java.util.ArrayList;
import java.util.List;

public class CategoryListVO{
	private List<CategoryVO> itemList = null;
	public CategoryListVO(){
		itemList = new ArrayList<CategoryVO>();
	}
	
	public boolean add(CategoryVO object){
		itemList.add(object);
		return true;
	}
	
	public List<CategoryVO> getItemList(){
		return itemList;
	}
	   
	public CategoryVO getItemList(int position){
		return itemList.get(position);
	}
}
