/*
 * Pairs a device name with a device number as plain strings; the no-argument constructor leaves
 * both null until the setters run.
 */
package com.lge.mobilemigration.ui.vo;

public class DeviceVO {

	private String mDeviceName;
	private String mDeviceNumber;
	
	public DeviceVO() {
		
	}

	public DeviceVO(String deviceName, String deviceNumber) {
		mDeviceName = deviceName;
		mDeviceNumber = deviceNumber;
	}
	
	public void setDeviceName(String deviceName){
		mDeviceName = deviceName;
	}
	
	public void setDeviceNumber(String deviceNumber){
		mDeviceNumber = deviceNumber;
	}
	
	public String getDeviceName(){
		return mDeviceName;
	}
	
	public String getDeviceNumber(){
		return mDeviceNumber;
	}
	
}
