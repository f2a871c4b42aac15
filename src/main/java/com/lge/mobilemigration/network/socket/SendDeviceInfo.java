package com.lge.mobilemigration.network.socket;

import com.lge.mobilemigration.network.PackedDeviceInfo;
import com.lge.mobilemigration.network.WirelessQMoveErrorCode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.SocketException;

/**
 *  receiver 가 ip/port를 가지고 있어 connect하고 socket open까지는 접속이 완료 한 다음 데이터를 전송함
 *  이 객체는 데이터 전송을 위한 작업 객체로 connect 시점이 이후임
 *  기기 정보를 전송한다.
 */

public class SendDeviceInfo extends SocketClientData {
    private PackedDeviceInfo mDeviceInfo;
    private ISocketConnectionCallback mCallback;

    public SendDeviceInfo(PackedDeviceInfo info, String ip, int port, ISocketConnectionCallback callback) {
        super(ip, port);
        mDeviceInfo = info;
        mCallback = callback;
    }

    /**
     * 기기정보를 전송한다.
     * @throws IOException
     */
    @Override
    public void transData() throws IOException {
        PrintWriter writer = new PrintWriter(
                new BufferedWriter(
                        new OutputStreamWriter(mClientSocket.getOutputStream())), true);

        // Nothing is sent and the callback is not told when there is no device info. The autoflush
        // writer pushes the line out before onSendDeviceInfo runs.
        if (mDeviceInfo != null) {
            writer.println(mDeviceInfo.getPackedDeviceInfo());
            mCallback.onSendDeviceInfo();
        }
    }

    @Override
    public void handledError(IOException e) {
        // Only socket errors reach the callback, as code 101. Other I/O errors end without a
        // report.
        if (e instanceof SocketException) {
            mCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, e.getMessage());
        }
    }
}
