/*
 * Numeric error codes built as offsets from two bases: client-side codes run 101 to 108 and
 * server-side codes 301 to 304.
 */
package com.lge.mobilemigration.network;

public class WirelessQMoveErrorCode {

    private static final int CLIENT_BASE = 100;
    private static final int SERVER_BASE = 300;

    /**
     * Declared first but numbered 107; the values, not declaration order, keep codes distinct, so
     * any new code needs an unused offset.
     */
    public static final int WIFI_DISABLED = CLIENT_BASE + 7;
    public static final int CLIENT_SOCKET_EXCEPTION = CLIENT_BASE + 1;
    public static final int PREFERED_NETWORK_LIST_IS_NULL = CLIENT_BASE + 2;
    public static final int SEND_DATA_FAILED = CLIENT_BASE + 3;
    public static final int NOT_FOUND_FILE = CLIENT_BASE + 4;
    public static final int REMOTE_MSG_ALREADY_CONNECTED_DEVICE = CLIENT_BASE + 5;
    public static final int COMMUNICATION_CONNECT_EXCEPTION = CLIENT_BASE + 6;
    public static final int DISCONNECT_INTERNAL_REASSOCIATE = CLIENT_BASE + 8;

    public static final int RECV_DATA_FAILED = SERVER_BASE + 1;
    public static final int DISCONNECT_CLIENT = SERVER_BASE + 2;
    public static final int WIFI_AP_DISABLED = SERVER_BASE + 3;
    public static final int READ_INPUTSTREAM_IS_NULL = SERVER_BASE + 4;

}
