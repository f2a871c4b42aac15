/*
 * Callback contract through which the wireless transfer module reports Wi-Fi state, connection
 * setup, peer and access-point discovery, device-info exchange, transfer progress and errors back
 * to its caller.
 */
package com.lge.mobilemigration.network;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.ArrayList;

public interface IWirelessQMoveCallback {

    public void onWifiState(QMOVE_WIFI_STATE state);


    /**
     * Marked deprecated; connection state here uses QMOVE_CONNECTION_STATE, which has only two
     * values.
     */
    @Deprecated
    public void onWifiConnectionState(QMOVE_CONNECTION_STATE state);


    public void onStartCommunication();

    public void onStopCommunication();

    public void onReceiveMsg(String msg);

    public void onStartServer();

    public void onStopServer();

    public void onUpdateCurrentClientId(int clientId);

    //P2P
    public void onWifiSearchDeviceList(ArrayList<WifiP2pDevice> deviceList);


    //P2P,
    public void onSelectWifiDirectRetryConnect();

    //AP, configured AP list
    public void onSelectAPRetryConnect();

    public void onStartClient();
    public void onStopClient();

    public void onSendDeviceInfo();

    public void onRecvRemoteDeviceInfo(String deviceInfo);

    public void onWifiApInfo(String ssid);


    public void onWifiConnectionComplete(String ipAddress);

    public void onWifiSearchApList(ArrayList<String> apList);

    public void onWifiDirectConnectionComplete(WifiP2pDevice mDevice);

    public void onSendStart();

    public void onSendComplete();

    /**
     * Receives an integer error code together with a text explanation; ErrorMatcher can turn such
     * codes into ErrorCode values.
     */
    public void onErrorListener(int wirelessError, String wirelessErrorExp);
    /**
     * Reports current and total amounts along with a precomputed percent.
     */
    public void onProgress(final long current, final long total, int percent);

    public void onRealTimeSpeed(float realTimeSpeed);

    public void onCurEstimatedSpeed(float estiamatedSpeed);

    /**
     * Multi-file transfers report a start with the file count, then per-file progress, then
     * completion.
     */
    public void onMultiFileTransStart(long totalNum);

    public void onMultiFileTransProgress(long current, long index, int type, String fileName);

    public void onMultiFileTransComplete();

    public void onRecvStart();

    public void onRecvComplete();

}
