/*
 * Declares the lifecycle of a socket connection: init with a mode, device info and event callback,
 * then start, send text, stop and release.
 */
package com.lge.mobilemigration.network.socket;

import com.lge.mobilemigration.network.PackedDeviceInfo;
import com.lge.mobilemigration.network.QMOVE_MODE;

public interface ISocketConnectionController {
	public void init(final QMOVE_MODE qmoveMode, final PackedDeviceInfo deviceInfo, final ISocketConnectionCallback mSocketConnectionCallback);
	public void release();
	public void start();
	public void stop();
	public void send(String str);
}
