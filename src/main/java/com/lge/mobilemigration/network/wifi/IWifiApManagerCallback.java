/*
 * Events a Wi-Fi and hotspot manager reports to its client: reassociation, Wi-Fi on and off, scan
 * results as SSID strings, connection to the required SSID, hotspot on and off, and errors.
 */
package com.lge.mobilemigration.network.wifi;

import java.util.ArrayList;

public interface IWifiApManagerCallback{
	public void onNetworkReassociate( );
	
	
	public void onWifiDisabled();
	public void onWifiEnabled();
	
	public void onWifiScanList(ArrayList<String> SSIDs);
	public void onWifiConnectionComplete(String requiredSSID);
	

	
	public void onWifiApEnabled(String deviceSSID);
	public void onWifiApDisabled(String deviceSSID);
	
	public void onErrorListener(int errcode, String errMsg);


}// end of interface declaration
