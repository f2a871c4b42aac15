/*
 * Events a Wi-Fi Direct manager reports to its client, like the hotspot callback but with peer
 * devices in place of SSID lists: reassociation, on and off, discovered peers, connection to a
 * peer, group up and down, owner name change and errors.
 */
package com.lge.mobilemigration.network.wifi;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.ArrayList;

public interface IWifiDirectManagerCallback{
	public void onNetworkReassociate( );
	
	
	public void onWifiDirectDisabled();
	
	public void onWifiDirectEnabled();
	
	public void onWifiDirectScanList(ArrayList<WifiP2pDevice> devices);
	
	public void onWifiDirectConnectionComplete(WifiP2pDevice device, String requiredSSID);
	
	public void onWifiDirectGroupEnabled(String ssid);
	
	public void onWifiDirectGroupDisabled(String ssid);
	
	public void onWifiDirectGroupOwnerDeviceNameChanged( String requiredSSID );
		
	public void onErrorListener(int errcode, String errMsg);

}// end of interface declaration
