/*
 * Holds one volume's path, type and mounted flag, which start as null, UNDEFINED and false. The
 * path and type setters are protected, so only this package and subclasses can change them.
 */
package com.lge.mobilemigration.utils;

public class StorageVolumeVO {
	private boolean mMounted = false ;
	private StorageType mType = StorageType.UNDEFINED;
	private String mPath = null ;
	
	
	public StorageType getType() {
		return mType;
	}
	protected void setType(StorageType type) {
		this.mType = type;
	}
	public String getPath() {
		return mPath;
	}
	protected void setPath(String path) {
		this.mPath = path;
	}
	public boolean isMounted() {
		return mMounted;
	}
	public void setMounted(boolean mounted) {
		this.mMounted = mounted;
	}
}
