/*
 * Commands for a Wi-Fi Direct manager: init with role and callback, scan for peers, select a peer
 * device, toggle Wi-Fi, and release.
 */
package com.lge.mobilemigration.network.wifi;

import android.net.wifi.p2p.WifiP2pDevice;

import com.lge.mobilemigration.network.QMOVE_MODE;

public interface IWifiDirectManagerController {
	public void init( QMOVE_MODE role, IWifiDirectManagerCallback callback);
	public void release( );
	public boolean scanDirectPeer();
	public void selectDirectPeer(WifiP2pDevice targetDevice);
	public void enableWifi( );
	public void disableWifi( );
}// end of interface declaration
