/*
 * Contract for the wireless transfer module: a caller initializes it with a callback and
 * optionally a root directory, then discovers and selects a Wi-Fi Direct peer or access point,
 * sets file paths, sends data or messages, and finally calls release.
 */
package com.lge.mobilemigration.network;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.p2p.WifiP2pDevice;

import java.util.ArrayList;

public interface IWirelessQMoveModule {


    public void init(IWirelessQMoveCallback callback);

    /**
     * Variant that also takes a root directory path.
     */
    public void init(String rootDirPath, IWirelessQMoveCallback callback);

    public void setDeviceInfo(String deviceInfo);

    public String getDeviceInfo();

    public boolean searchWifi();

    public void enableWifiScanListCallback(boolean enable);

    public boolean searchDirectPeer();

    public void selectPeer(WifiP2pDevice device);

    public void selectAp(String ssid);

    public void sendBackupData();

    public void sendBackupData(String filePath, String destPath);

    public void setSendFilePath(String filePath, String destPath);

    public void setRecvFilePath(String filePath, String destPath);

    public void setRecvMultiFilePath(String path);

    public void sendMsg(String msg);

    public void sendMultiFile(ArrayList<String> fileList);

    public void resendBackupData();

    public void setPrevWifiState(int prevState);

    /**
     * Takes the earlier hotspot state and its configuration, alongside the plain Wi-Fi state given
     * to setPrevWifiState.
     */
    public void setPrevWifiApState(int enabled, WifiConfiguration wifiApConfig);

    public void currentEstimatedSpeed();

    public void getRemoteDeviceInfo();

    public void release();

}
