/*
 * Commands a caller issues to a Wi-Fi and hotspot manager: init with IP, required SSID, role,
 * callback and key, plus scanning, choosing an access point by SSID, toggling Wi-Fi and release.
 */
package com.lge.mobilemigration.network.wifi;

import com.lge.mobilemigration.network.QMOVE_MODE;

public interface IWifiApManagerController {
	public void init( String IP, String requiredSSID, QMOVE_MODE role, IWifiApManagerCallback callback, String secreteKey);
	public void release( );
	public boolean scanWifi();
	public void selectWifiAp(String targetSSID);
	public void enableWifi( );
	public void disableWifi( );
}// end of interface declaration
