package com.lge.mobilemigration.network.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Binds mPort, reports ready, accepts one client, hands the socket to transData, and always
 * closes both sockets afterwards.
 */
public abstract class SocketServerData implements Runnable{
	private static final int ACCEPT_TIMEOUT = 60 * 1000;
	protected int mPort = -1;
	protected Socket mClientSocket;
	protected ServerSocket mServerSocket;
	private ISocketServerReady mReadyListener;

	public SocketServerData(int port, ISocketServerReady readyListener){
		mPort = port;
		mReadyListener = readyListener;
	}

	public void run() {
		try {
			mServerSocket = new ServerSocket();
			mServerSocket.setReuseAddress(true);
			mServerSocket.setSoTimeout(ACCEPT_TIMEOUT);
			mServerSocket.bind(new InetSocketAddress(mPort));
		} catch (IOException e) {
			e.printStackTrace();
			close(mServerSocket);
			if (mReadyListener != null) {
				mReadyListener.onSocketServerReadyFailed();
			}
			return;
		}
		try {
			if (mReadyListener != null) {
				mReadyListener.onSocketServerReady();
			}
			mClientSocket = mServerSocket.accept();

			// transfer data
			transData();

		} catch (SocketTimeoutException e) {
			serverTimeoutReport();
		} catch (IOException e) {
			e.printStackTrace();
			handledError(e);
		} finally {
			close(mClientSocket);
			close(mServerSocket);
		}
	}

	private static void close(java.io.Closeable socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void serverTimeoutReport() {
	}

	public abstract void handledError(IOException e);
	public abstract void transData() throws IOException ;
}
