package com.lge.mobilemigration.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.lge.mobilemigration.network.WirelessQMoveModuleDirect;

/**
 * Tells the listener once Wi-Fi has been switched on.
 */
public class WifiEnableReadyReceiver extends BroadcastReceiver {
	private WirelessQMoveModuleDirect.IWifiEnableReadyListener mListener;

	public WifiEnableReadyReceiver(WirelessQMoveModuleDirect.IWifiEnableReadyListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_ENABLED == intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_UNKNOWN)) {
			mListener.onWifiEnableReady();
		}
	}
}
