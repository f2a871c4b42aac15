/*
 * Base class for outgoing socket tasks. run, on whatever thread executes it, connects to the
 * stored address and port and hands the open socket to the subclass's transData. Any IOException
 * from connecting or transferring goes to handledError, and the socket is closed afterwards unless
 * it is already closed.
 */
package com.lge.mobilemigration.network.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class SocketClientData implements Runnable{
	protected int mPort = -1; 
	protected Socket mClientSocket;
	protected String mRemoteAddress;

	public SocketClientData(String remoteAddress, int port){
		mPort = port;
		mRemoteAddress = remoteAddress;
	}

	public void run() {
		try {
			mClientSocket = new Socket();
			// Must be set before connect, because the option only takes effect before the socket
			// binds.
			mClientSocket.setReuseAddress(true);

			mClientSocket.connect(new InetSocketAddress(mRemoteAddress, mPort));

			// transfer data
			transData();

		} catch (IOException e) {
			e.printStackTrace();
			handledError(e);
		}finally {

			if(mClientSocket != null && !mClientSocket.isClosed()){
				try {
					mClientSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public abstract void handledError(IOException e);
	public abstract void transData() throws IOException ;


}
