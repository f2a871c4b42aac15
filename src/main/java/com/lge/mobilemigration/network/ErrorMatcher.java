/*
 * Translates the numeric client and server error codes from WirelessQMoveErrorCode into app-level
 * ErrorCode values through a static table filled once when the class loads. Both lookups read the
 * same table and throw IllegalArgumentException for any code it lacks, so the server codes 301 to
 * 303 are rejected here.
 */
package com.lge.mobilemigration.network;

import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMLog;

import java.util.HashMap;

public class ErrorMatcher {

    private static final boolean DEBUG_LOG = true;
    /**
     * Many-to-one: socket, connect and null-input-stream failures all map to
     * WIFI_NETWORK_EXCEPTION.
     */
    private static HashMap<Integer, ErrorCode> sErrorMap;

    static {
        sErrorMap = new HashMap<>();

        sErrorMap.put(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, ErrorCode.WIFI_NETWORK_EXCEPTION);
        sErrorMap.put(WirelessQMoveErrorCode.COMMUNICATION_CONNECT_EXCEPTION, ErrorCode.WIFI_NETWORK_EXCEPTION);
        sErrorMap.put(WirelessQMoveErrorCode.READ_INPUTSTREAM_IS_NULL, ErrorCode.WIFI_NETWORK_EXCEPTION);
        sErrorMap.put(WirelessQMoveErrorCode.REMOTE_MSG_ALREADY_CONNECTED_DEVICE, ErrorCode.WIFI_ALREADY_CONNECTED_DEVICE);
        sErrorMap.put(WirelessQMoveErrorCode.PREFERED_NETWORK_LIST_IS_NULL, ErrorCode.WIFI_ADD_NETWORK_FAILED);
        sErrorMap.put(WirelessQMoveErrorCode.NOT_FOUND_FILE, ErrorCode.WIFI_NOT_FOUND_FILE);
        sErrorMap.put(WirelessQMoveErrorCode.SEND_DATA_FAILED, ErrorCode.WIFI_SEND_DATA_FAILED);
        sErrorMap.put(WirelessQMoveErrorCode.WIFI_DISABLED, ErrorCode.WIFI_DISABLED);
        sErrorMap.put(WirelessQMoveErrorCode.DISCONNECT_INTERNAL_REASSOCIATE, ErrorCode.WIFI_DISCONNECT_INTERNAL_REASSOCIATE);
    }

    /**
     * Returns the matched ErrorCode itself; for example 101 (CLIENT_SOCKET_EXCEPTION) yields
     * WIFI_NETWORK_EXCEPTION.
     */
    public static ErrorCode findErrorMatch(int errorCode) {
        final ErrorCode ret = sErrorMap.get(errorCode);
        if (ret == null) {
            throw new IllegalArgumentException("Unknown errorCode: " + errorCode);
        }
        if (DEBUG_LOG) MMLog.d("errorCode =" + errorCode + ", match is " + ret.getMessage());
        return ret;
    }

    /**
     * Same lookup, but returns the number from the ErrorCode's value() rather than the enum.
     */
    public static int findErrorCodeMatch(int errorCode) {
        final ErrorCode ret = sErrorMap.get(errorCode);
        if (ret == null) {
            throw new IllegalArgumentException("Unknown errorCode: " + errorCode);
        }
        if (DEBUG_LOG) MMLog.d("errorCode =" + errorCode + ", match is " + ret.getMessage());
        return ret.value();
    }

}
