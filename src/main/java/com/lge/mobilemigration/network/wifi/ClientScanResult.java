/*
 * Mutable holder for one scanned client: its IP address, hardware address, device string and
 * whether it was reachable, each with a getter and setter.
 */
package com.lge.mobilemigration.network.wifi;

public  class ClientScanResult {
	private String mIpAddr;
	private String mHWAddr;
	private String mDevice;
	private boolean mIsReachable;
	
	public ClientScanResult(String IpAddr, String HWAddr, String Device, boolean isReachable) {
		mIpAddr = IpAddr;
		mHWAddr = HWAddr;
		mDevice = Device;
		// Uses the setter, so the constructor and later updates set reachability the same way.
		setReachable(isReachable);
	}
	
	public String getIpAddr() {
		return mIpAddr;
	}
	public void setIpAddr(String ipAddr) {
		mIpAddr = ipAddr;
	}
	public String getHWAddr() {
		return mHWAddr;
	}
	public void setHWAddr(String hWAddr) {
		mHWAddr = hWAddr;
	}
	public String getDevice() {
		return mDevice;
	}
	public void setDevice(String device) {
		mDevice = device;
	}
	public void setReachable(boolean isReachable) {
		mIsReachable = isReachable;
	}
	public boolean isReachable() {
		return mIsReachable;
	}
	

}
