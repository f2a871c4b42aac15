/*
 * Lets a server-side socket task report whether its listening socket became ready.
 */
package com.lge.mobilemigration.network.socket;

public interface ISocketServerReady {
	public void onSocketServerReady();
	public void onSocketServerReadyFailed();
}
