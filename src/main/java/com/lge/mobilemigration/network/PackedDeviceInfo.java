/*
 * Wraps one packed device-info string, readable through the public field or the getter.
 */
package com.lge.mobilemigration.network;

public class PackedDeviceInfo {
    public String mPackedDeviceInfo;

    public PackedDeviceInfo(String packedDeviceInfo) {
        mPackedDeviceInfo = packedDeviceInfo;
    }

    public String getPackedDeviceInfo() {
        return mPackedDeviceInfo;
    }

}
