/*
 * Two-state connection status used by the deprecated onWifiConnectionState callback.
 */
package com.lge.mobilemigration.network;

public enum QMOVE_CONNECTION_STATE {

    DISCONNECTED,
    CONNECTED
}
