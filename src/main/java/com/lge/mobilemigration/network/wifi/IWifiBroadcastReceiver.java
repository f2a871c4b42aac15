/*
 * Receives Wi-Fi, network and hotspot state events. HotspotApReceiver calls methods with these
 * names on WifiApManager, passing each raw hotspot state to onWifiStateChange and the current SSID
 * to the hotspot enabled and disabled methods.
 */
package com.lge.mobilemigration.network.wifi;

import android.net.NetworkInfo;

public interface IWifiBroadcastReceiver {
	
	public void onWifiStateChange(int newState);
	
	
	public void onWifiStateEnabled();
	public void onWifiStateDisabled();
	
	public void onWifiStateConnected(String ssid );
	public void onWifiNetworkStateChange(NetworkInfo.State state);
	public void onWifiScanComplete();

	public void onWifiApStateEnabled(String ssid);
	public void onWifiApStateDisabled(String ssid);

	
}
