/*
 * Measures download speed. It reads the server's stream until it closes, writes the bytes to a
 * scratch file named tmp in the given directory (truncated on each run), and reports the average
 * rate in Mbps through onRecvSpeedCheck.
 */
package com.lge.mobilemigration.network.socket;

import com.lge.mobilemigration.network.WirelessQMoveErrorCode;
import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

public class RecvSpeedCheck extends SocketClientData {
    private static final int BUFSIZE = 8192;
    private String mCacheDir;
    private ISocketConnectionCallback mCallback;

    public RecvSpeedCheck(String dirPath,
                          String serverIpAddress, int serverPort, ISocketConnectionCallback callback) {
        super(serverIpAddress, serverPort);
        mCacheDir = dirPath;
        mCallback = callback;
    }

    @Override
    public void transData() throws IOException {
        InputStream socketIn = mClientSocket.getInputStream();
        BufferedInputStream in = new BufferedInputStream(socketIn);
        byte[] buf = new byte[BUFSIZE];
        int byteRead;
        long start;
        long end;
        long speedCheckByte = 0L;
        FileOutputStream out = null;
        BufferedOutputStream bout = null;
        try {
            out = new FileOutputStream(mCacheDir + "/" + "tmp");
            bout = new BufferedOutputStream(out);
            start = System.currentTimeMillis();
            // default 8192byte
            while (!Thread.currentThread().isInterrupted() && -1 != (byteRead = in.read(buf, 0, BUFSIZE))) {
                bout.write(buf, 0, byteRead);
                speedCheckByte += byteRead;
            }
            end = System.currentTimeMillis();
            MMLog.d("speedCheckByte : " + speedCheckByte);
            MMLog.d("end - start : " + (end - start));
            // A zero elapsed time becomes 1 ms so the division cannot be by zero; 8192 bytes then
            // give 8192 byte/ms, or 62.5 Mbps.
            if (0L == (end - start)) {
                end++;
            }
            // Long division drops the fraction before the float conversion, so 1500 bytes in 1000
            // ms counts as 1 byte/ms.
            float byteData = speedCheckByte / (end - start);
            MMLog.d("byte/ms : " + byteData);
            float mbps = byteData * 8 / 1024 / 1024 * 1000;
            MMLog.d("Mbps : " + mbps);

            bout.flush();
            bout.close();
            out.close();
            in.close();
            socketIn.close();

            mCallback.onRecvSpeedCheck(mbps);
        } finally {
            // Closes the file if an exception skipped the closes above; closing it a second time
            // has no effect.
            if(out != null) {
                out.close();
            }
        }
    }

    @Override
    public void handledError(IOException e) {
        // Only socket errors are reported; other I/O errors produce no callback.
        if (e instanceof SocketException) {
            mCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, e.getMessage());
        }
    }
}
