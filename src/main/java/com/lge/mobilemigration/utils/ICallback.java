/*
 * Receiver of the reports that CallBackEvent forwards; its OnProgress and isUnMounted answers go
 * back to the caller unchanged.
 */
package com.lge.mobilemigration.utils;

public interface ICallback {
	
	public boolean isUnMounted();
	
	public void OnSetCategorySize(int category, int type, long volumn);
	
	public boolean OnProgress(long i);
	
	public void OnBeginCategory(int category, int type);
	
	public void OnEndCategory(int category);
}
