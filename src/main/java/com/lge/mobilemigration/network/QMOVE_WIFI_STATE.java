/*
 * Wi-Fi and hotspot states delivered through onWifiState, plus UNKNOWN.
 */
package com.lge.mobilemigration.network;

public enum QMOVE_WIFI_STATE {

    WIFI_ENABLED,
    WIFI_DISABLED,
    WIFI_AP_ENABLED,
    WIFI_AP_DISABLED,
    UNKNOWN
}
