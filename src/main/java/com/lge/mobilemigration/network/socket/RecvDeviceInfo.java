/*
 * Server-side receiver for a peer's device description. transData reads a single line from the
 * connected client socket, decoded with the platform default charset, and hands it to
 * onReceiveDeviceInfo. If the stream ends before any line, readLine gives null and no callback
 * fires.
 */
package com.lge.mobilemigration.network.socket;

import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RecvDeviceInfo extends SocketServerData {
    private BufferedReader mInput;
    private ISocketConnectionCallback mCallback;

    public RecvDeviceInfo(final int port, final ISocketConnectionCallback slistener, final ISocketServerReady socketServerStatus) {
        super(port, socketServerStatus);
        mCallback = slistener;
    }

    @Override
    public void transData() throws IOException {
        mInput = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream()));
        String str = mInput.readLine();
        MMLog.d("Receive[port:" + mPort + "] : " + str);
        if(str != null) {
            mCallback.onReceiveDeviceInfo(str);
        }
    }

    @Override
    public void handledError(IOException e) {
    }
}
