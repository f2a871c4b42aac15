/*
 * Translates Wi-Fi Direct system broadcasts into calls on one WifiDirectManager. P2P on/off
 * changes reach the enable or disable hook and then the raw state, peer changes trigger a
 * peer-list request only while no device is selected, and connection changes update the cached
 * network state and, once CONNECTED, report the group owner's address together with the selected
 * device.
 */
package com.lge.mobilemigration.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.lge.mobilemigration.utils.MMLog;

public class WifiDirectReceiver extends BroadcastReceiver {
    private WifiDirectManager mWifiDirectmgr;
    public static String sApAddress = "" ;

    public WifiDirectReceiver(WifiDirectManager manager){
        mWifiDirectmgr = manager;
    }

    @Override
    public void onReceive (final Context context, final Intent intent) {
        String action = intent.getAction();
        MMLog.d("action : "+action);
        // The three action strings equal WifiP2pManager's state, peers and connection change
        // action constants.
        if(action.equals("android.net.wifi.p2p.STATE_CHANGED")){ //Wi-Fi Direct Enable or Disable
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

            // Any state but ENABLED, including the -1 given when the extra is missing, is handled
            // as disabled.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                MMLog.v("WIFI_P2P_STATE_ENABLED");
                mWifiDirectmgr.onWifiDirectStateEnabled();
            } else {
                MMLog.v("WIFI_P2P_STATE_DISABLED");
                mWifiDirectmgr.onWifiDirectStateDisabled();
            }
            mWifiDirectmgr.onWifiDirectStateChange(state);
        } else if(action.equals("android.net.wifi.p2p.PEERS_CHANGED")){
            // selectDirectPeer sets the selected device, after which peer changes are ignored
            // until release clears it outside server mode.
            if (mWifiDirectmgr.getSelectDevice() == null) {
              mWifiDirectmgr.onWifiDirectScanComplete();
            }
        } else if(action.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")){
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pInfo p2pInfo     = (WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            if (networkInfo != null && p2pInfo != null) {

                State networkInfoState = networkInfo.getState();
                MMLog.v("[WifiDirectReceiver] NetworkInfo.State : "+networkInfoState);
                SharedPreferences pref = context.getSharedPreferences("service", Context.MODE_PRIVATE);

                Boolean isConnected = pref.getBoolean("isConnected", false);
                // While the shared isConnected flag is true only a DISCONNECTED state gets
                // through, which the manager then reports as an error.
                if (isConnected) {
                    if (!NetworkInfo.State.DISCONNECTED.equals(networkInfoState)) {
                        MMLog.e("[WifiDirectReceiver] LGBackup devices are Connected : return");
                        return;
                    }
                }
                mWifiDirectmgr.onWifiNetworkStateChange(networkInfoState);
                if (networkInfo.getState() == State.CONNECTED) {
                    MMLog.v("[WifiDirectReceiver] Server IP : "+p2pInfo.groupOwnerAddress.getHostAddress().toString());
                     // Null when no peer was chosen through selectDirectPeer or release cleared
                     // it; it is passed on as is.
                     WifiP2pDevice device = mWifiDirectmgr.getSelectDevice();
                     mWifiDirectmgr.onWifiDirectStateConnected(device, p2pInfo.groupOwnerAddress.getHostAddress().toString());
                }
            } else {
                MMLog.v("[WifiDirectReceiver] networkInfo or p2pInfo null ");
            }
        }
    }
}
