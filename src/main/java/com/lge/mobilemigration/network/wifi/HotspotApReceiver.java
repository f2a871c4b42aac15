package com.lge.mobilemigration.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.mobilemigration.utils.MMLog;

public class HotspotApReceiver extends BroadcastReceiver {
    private WifiApManager mWiFiApMgr;
    
    public HotspotApReceiver(WifiApManager mWiFiApMgr) {
        this.mWiFiApMgr = mWiFiApMgr;
    }   
    public static final String INTENT_ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
		// Only the AP state-changed broadcast is handled. Other actions are ignored.
		if (intent.getAction().equals(INTENT_ACTION_WIFI_AP_STATE_CHANGED)) {
			// A missing extra reads as 0, which matches no case below.
			int wifiState = intent.getIntExtra("previous_wifi_state" , 0);
			int newWifiState = intent.getIntExtra("wifi_state", 0);

			// Forwarded for every new state, including 0, before any state-specific handling.
			mWiFiApMgr.onWifiStateChange(newWifiState);

			MMLog.d( " =======  INTENT_ACTION_WIFI_AP_STATE_CHANGED " +wifiState+ "--->" + newWifiState );
			switch (newWifiState) {
			
			/** Wi-Fi AP is currently being enabled. The state will change 
			 * to WIFI_AP_STATE_ENABLED if it finishes successfully. */
			case 12: //WifiManager.WIFI_AP_STATE_ENABLING:
				
				break;
				
				/** Wi-Fi AP is enabled; only reported when coming from the enabling state. */
			case 13://WifiManager.WIFI_AP_STATE_ENABLED:
				// Enabled is reported only after ENABLING (12). A repeated ENABLED broadcast from
				// another state is ignored.
				if (wifiState == 12) {
					String ssid = mWiFiApMgr.getEnableApSSID();

					MMLog.d( " =======  PREV_WIFI_AP_STATE " + wifiState);
					MMLog.d( " =======  WIFI_AP_STATE " + newWifiState );
					MMLog.d( " =======  SSID : " + ssid );
		    		
		    		mWiFiApMgr.onWifiApStateEnabled(ssid);
				}
	    		
				break;
				
				/** Wi-Fi AP is currently being disabled. The state will change 
				 * to WIFI_AP_STATE_DISABLED if it finishes successfully. */
			case 10://WifiManager.WIFI_AP_STATE_DISABLING:

				break;
				
			/** Wi-Fi AP is disabled. */
			case 11://WifiManager.WIFI_AP_STATE_DISABLED:
				// The SSID is taken from the manager at disable time rather than from the intent.
				String deviceSSID = mWiFiApMgr.getEnableApSSID();
				mWiFiApMgr.onWifiApStateDisabled(deviceSSID);

				break;
				
				/** Wi-Fi AP is in a failed state. This state will occur when an error occurs during 
				 * enabling or disabling */
			case 14://WifiManager.WIFI_AP_STATE_FAILED:
				
				break;
			}
		}
    }
}
