/*
 * Forwards infrastructure Wi-Fi broadcasts to a WifiApManager. Wi-Fi state changes pass the raw
 * state on and fire the enabled or disabled hook; network state changes update the cached state
 * and, when fully connected to an AP whose SSID contains the selected one, report the connection,
 * while a disconnect calls reNetworkEnable. Scan results trigger onWifiScanComplete unless the
 * device is already on or joining the selected AP.
 */
package com.lge.mobilemigration.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.lge.mobilemigration.network.WirelessQMoveUtils;
import com.lge.mobilemigration.utils.MMLog;

public class WifiReceiver extends BroadcastReceiver {

    private WifiApManager mWiFiApMgr;

    public WifiReceiver(WifiApManager manager){
        mWiFiApMgr = manager;
    }

    @Override
    public void onReceive (final Context context, final Intent intent){
        String action = intent.getAction();
        if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
            MMLog.v("[WifiReceiver][WIFI_STATE_CHANGED_ACTION]");
            // -1 when the extra is missing; onWifiStateChange still receives it, but
            // checkWifiState ignores it.
            int state = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE, -1);
            mWiFiApMgr.onWifiStateChange(state);
            checkWifiState(context, state);
        }else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
            MMLog.v("[WifiReceiver][NETWORK_STATE_CHANGED_ACTION]");
            NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Unavailable network info is skipped whole, so neither the cached state nor
            // checkNetworkState sees it.
            if(networkInfo != null && networkInfo.isAvailable()){
                State networkInfoState = networkInfo.getState();
                mWiFiApMgr.onWifiNetworkStateChange(networkInfoState);
                checkNetworkState(context, networkInfoState, networkInfo);
            }
        }else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals (action)) {
            MMLog.w("[WifiReceiver] SCAN_RESULTS_AVAILABLE_ACTION");

            // WifiInfo.getSSID may return the name wrapped in double quotes, which the contains
            // test below tolerates: a quoted current SSID still contains the bare selected name.
            String ssid = mWiFiApMgr.getWifiInfo().getSSID();
            boolean networkConnect=false;
            State state = mWiFiApMgr.getWifiNetworkState();
            // CONNECTING counts as well, so a join still in progress also suppresses scan
            // handling.
            if (state != null && (state.equals(State.CONNECTED)
                    || state.equals(State.CONNECTING))) {
                networkConnect = true;
            }
            // Scan handling is skipped only while the current SSID contains the selected AP and a
            // connection is up or in progress; any mismatch or empty SSID triggers
            // onWifiScanComplete.
            String selectApSsid = mWiFiApMgr.getSelectApSsid();
            if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(selectApSsid)
                    && ssid.contains(selectApSsid) && networkConnect) {
                MMLog.d("select AP Connecting or Connected");
            } else {
                MMLog.w("[WifiReceiver] ssid = "+ssid+ ", networkConnect = "+networkConnect);
                mWiFiApMgr.onWifiScanComplete();
            }
        }
    }

    private void checkNetworkState(Context context,
                                   State networkState,
                                   NetworkInfo networkInfo) {
        MMLog.d("MetwprlState Change : " + networkState);
        MMLog.d("MetwprlState Detail State Change : "
                + networkInfo.getDetailedState());

        // Both the coarse and the detailed state must be CONNECTED before the SSID is examined.
        if(networkState.equals(State.CONNECTED)
                && networkInfo.getDetailedState() == DetailedState.CONNECTED) {

            String connectedAp =
                    mWiFiApMgr.getConnectedApSSID();
            // A null or empty SSID from getConnectedApSSID ends handling here.
            if(TextUtils.isEmpty(connectedAp)) {
                MMLog.e("connected ap is not QmoveAP");
                return;
            } else {
                connectedAp = connectedAp.trim();
                MMLog.d(" Connected AP SSID : " + connectedAp);
            }

            String selectApSSID =
                    mWiFiApMgr.getSelectApSsid();

            // Matching is by substring after trimming, so any connected SSID containing the
            // selected SSID qualifies; an empty selection never matches.
            if (!TextUtils.isEmpty(selectApSSID) &&
                    connectedAp.contains(selectApSSID)) {
                // A third check: isConnected must also hold before onWifiStateConnected is called.
                if (networkInfo.isConnected()) {
                    MMLog.e("Local Address : " +
                            WirelessQMoveUtils.getWifiLocalIpAddress());

                    mWiFiApMgr.onWifiStateConnected(connectedAp);
                } else {
                    MMLog.d("network state is connected, but networkInfo isConnected not connected!!");
                }
            } else {
                MMLog.d("connected ap is not selected QmoveAP");
            }
        } else if (networkState.equals(State.DISCONNECTED)) {
            MMLog.d("disconnected ap ... remove network id");

            mWiFiApMgr.reNetworkEnable();
        }
    }

    /**
     * Only ENABLED and DISABLED fire hooks; ENABLING, DISABLING, UNKNOWN and -1 reach
     * WifiApManager solely through onWifiStateChange.
     */
    private void checkWifiState(Context context, int state) {
        switch (state) {
        case WifiManager.WIFI_STATE_ENABLED:
            mWiFiApMgr.onWifiStateEnabled();
            break;
        case WifiManager.WIFI_STATE_DISABLED:
            mWiFiApMgr.onWifiStateDisabled();
            break;
        }
    }
}
