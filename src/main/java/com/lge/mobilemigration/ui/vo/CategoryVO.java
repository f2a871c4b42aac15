/*
 * Holds one selectable entry: either an id pair with a name and description, or an app's package
 * label, name and icon. It also carries flags for selection, availability and outcome, plus two
 * size counters. Each constructor fills only its own subset, so every other field keeps its
 * declared default. Callers read and change the state only through paired getters and setters,
 * which do no checking and derive nothing.
 */
package com.lge.mobilemigration.ui.vo;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;

public class CategoryVO{
	private int groupId;
	private int unitId;
	private String unitName;
	private String unitDescription;
	private ApplicationInfo unitApplicationInfo;
	private String unitPackageLabel;
	private String unitPackageName;
	private boolean group = false;
	/**
	 * Starts true, so an entry counts as checked until something clears it.
	 */
	private boolean checked = true;
	private boolean selectedHome;
	private int sortIndex;
	private Drawable unitIcon;
	/**
	 * existPackage, isEnable and isSuccessItem also start true, while group, isLowVersion and
	 * selectedHome start false.
	 */
	private boolean existPackage = true;
	private boolean isLowVersion = false;
	private boolean isEnable = true;
	private long mediaSize;
	private long mRecordSize;
	private boolean isSuccessItem = true;
	/**
	 * Keeps a reference to a CheckBox view alongside the data, so the widget can be reached from
	 * the entry; it stays null until setCheckBox is called.
	 */
	private CheckBox checkBox;
	
	public CategoryVO(){
	}
	
	/**
	 * Fills group, package label, package name and icon; unitId, unitName and sortIndex stay 0 or
	 * null.
	 */
	public CategoryVO(int groupId, String unitPackageLabel, String unitPackageName, Drawable unitIcon){
		this.groupId = groupId;
		this.unitPackageLabel = unitPackageLabel;
		this.unitPackageName = unitPackageName;
		this.unitIcon = unitIcon;
	}
	
	/**
	 * Leaves unitId at 0; use the five-argument form when the unit id is needed.
	 */
	public CategoryVO(int groupId, String unitName, String unitDescription, int sortIndex){
		this.groupId = groupId;
		this.unitName = unitName;
		this.unitDescription = unitDescription;
		this.sortIndex = sortIndex;
	}
	
	public CategoryVO(int groupId, int unitId, String unitName, String unitDescription, int sortIndex){
		this.groupId = groupId;
		this.unitId = unitId;
		this.unitName = unitName;
		this.unitDescription = unitDescription;
		this.sortIndex = sortIndex;
	}
	
	/**
	 * Copies packageName out of the given ApplicationInfo, so a null argument throws
	 * NullPointerException here; the label and icon stay null until set.
	 */
	public CategoryVO(int groupId, ApplicationInfo unitApplicationInfo){
		this.groupId = groupId;
		this.unitApplicationInfo = unitApplicationInfo;
		this.unitPackageName = unitApplicationInfo.packageName;
	}
	
	/**
	 * Same as the four-argument package constructor but leaves the icon null.
	 */
	public CategoryVO(int groupId, String unitPackageLabel, String unitPackageName){
		this.groupId = groupId;
		this.unitPackageLabel = unitPackageLabel;
		this.unitPackageName = unitPackageName;
	}
	
	public int getGroupId(){
		return groupId;
	}
	
	public void setGroupId(int groupId){
		this.groupId = groupId;
	}
	
	public int getUnitId(){
		return unitId;
	}

	public void setUnitId(int unitId){
		this.unitId = unitId;
	}
	
	public String getUnitName(){
		return unitName;
	}
	
	public void setUnitName(String unitName){
		this.unitName = unitName;
	}
	
	public String getUnitDescription(){
		return unitDescription;
	}
	
	public void setUnitDescription(String unitDescription){
		this.unitDescription = unitDescription;
	}
	
	public ApplicationInfo getUnitApplicationInfo(){
		return unitApplicationInfo;
	}
	
	public void setUnitApplicationInfo(ApplicationInfo unitApplicationInfo){
		this.unitApplicationInfo = unitApplicationInfo;
	}

	public String getUnitPackageLabel(){
		return unitPackageLabel;
	}
	
	public void setUnitPackageLabel(String unitPackageLabel){
		this.unitPackageLabel = unitPackageLabel;
	}
	
	public String getUnitPackageName(){
		return unitPackageName;
	}
	
	public void setUnitPackageName(String unitPackageName){
		this.unitPackageName = unitPackageName;
	}
	
	public boolean isGroup(){
		return group;
	}
	
	public void setGroup(boolean group){
		this.group = group;
	}
	
	public boolean isChecked(){
		return checked;
	}
	
	public void setChecked(boolean checked){
		this.checked = checked;
	}
	
	public boolean isSelectedHome(){
		return selectedHome;
	}
	
	public void setSelectedHome(boolean selectedHome){
		this.selectedHome = selectedHome;
	}
	
	public int getSortIndex(){
		return sortIndex;
	}
	
	public void setSortIndex(int sortIndex){
		this.sortIndex = sortIndex;
	}
	
	public Drawable getUnitIcon(){
		return unitIcon;
	}
	
	public void setUnitIcon(Drawable unitIcon){
		this.unitIcon = unitIcon;
	}
	
	public boolean isExistPackage(){
		return existPackage;
	}
	
	public void setExistPackage(boolean existPackage){
		this.existPackage = existPackage;
	}

	public boolean isLowVersion() {
		return isLowVersion;
	}

	public void setLowVersion(boolean isLowVersion) {
		this.isLowVersion = isLowVersion;
	}
	
	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public long getMediaSize() {
		return mediaSize;
	}

	public void setMediaSize(long mediaSize) {
		this.mediaSize = mediaSize;
	}

	/**
	 * Reads mRecordSize, which is separate from mediaSize; neither is computed here, and both stay
	 * 0 until set.
	 */
	public long getRecordSize() {
		return mRecordSize;
	}

	public void setRecordSize(long size) {
		this.mRecordSize = size;
	}
	
	public boolean isSuccessItem() {
		return isSuccessItem;
	}

	public void setSuccessItem(boolean isSuccessItem) {
		this.isSuccessItem = isSuccessItem;
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}
}
