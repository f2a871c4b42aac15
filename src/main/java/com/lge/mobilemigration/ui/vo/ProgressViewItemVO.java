/*
 * Carries one row of progress state: group and unit ids, name, description, status, fail code, and
 * either a success count or a success size. Only status and fail code can change after
 * construction.
 */
package com.lge.mobilemigration.ui.vo;

public class ProgressViewItemVO {
	private boolean isgroup;
	private int groupId;
	private int unitId;
	private int status;
	private String unitName;
	private String description;
	private int failCode;
	private int successCount;
	private Long successSize;
	
	/**
	 * Sets successCount and leaves successSize null; the Long overload does the reverse, and an
	 * int argument selects this one.
	 */
	public ProgressViewItemVO(boolean isgroup, int groupId, int unitId, String unitName, String description, int status, int failCode, int successCount) {
		this.groupId = groupId;
		this.isgroup = isgroup;
		this.description = description;
		this.status = status;
		this.unitId = unitId;
		this.unitName = unitName;
		this.failCode = failCode;
		this.successCount = successCount;
	}

	public ProgressViewItemVO(boolean isgroup, int groupId, int unitId, String unitName, String description, int status, int failCode, Long successSize) {
		this.groupId = groupId;
		this.isgroup = isgroup;
		this.description = description;
		this.status = status;
		this.unitId = unitId;
		this.unitName = unitName;
		this.failCode = failCode;
		this.successSize = successSize;
	}
	
	/**
	 * Sets only the group flag, name and group id; the other ints stay 0, and description and
	 * successSize stay null.
	 */
	public ProgressViewItemVO(boolean isgroup, String unitName, int groupId) {
		this.isgroup = isgroup;
		this.unitName = unitName;
		this.groupId = groupId;
	}
	
	public boolean IsGroup() {
		return isgroup;
	}

	public int getGroupId() {
		return groupId;
	}
	
	public int getUnitId() {
	   return unitId;
	}

	public int getStatus() {
	   return status;
	}

	public void setStatus(int status) {
	   this.status = status;
	}

	public String getUnitName() {
	   return unitName;
	}

	public String getDescription() {
	   return description;
	}

	public void setFailCode(int failCode) {
	   this.failCode = failCode;
	}

	public int getFailCode() {
	   return failCode;
	}

	public int getSuccessCount() {
		return successCount;
	}
	
	/**
	 * Null unless the Long constructor built the item, so unboxing it can throw.
	 */
	public Long getSuccessSize() {
		return successSize;
	}

}
