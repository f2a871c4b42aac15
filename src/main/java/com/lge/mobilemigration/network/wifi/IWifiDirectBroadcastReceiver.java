/*
 * Receives Wi-Fi Direct events: raw state changes, enabled and disabled with or without a group
 * name, connection to a peer device in a group, network state, scan completion and device updates.
 * The enabled and disabled overloads differ only in whether a group name is passed.
 */
package com.lge.mobilemigration.network.wifi;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;

public interface IWifiDirectBroadcastReceiver {
	
	public void onWifiDirectStateChange(int newState);
	
	public void onWifiDirectStateEnabled();
	public void onWifiDirectStateDisabled();
	
	public void onWifiDirectStateEnabled(String groupname);
	public void onWifiDirectStateDisabled(String groupname);
	public void onWifiDirectStateConnected(WifiP2pDevice device, String groupname );
	public void onWifiNetworkStateChange(NetworkInfo.State state);
	public void onWifiDirectScanComplete();
	public void onWifiDirectDeviceUpdated(String groupname);

	
}
