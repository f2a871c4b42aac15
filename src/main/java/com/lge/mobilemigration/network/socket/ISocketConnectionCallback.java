/*
 * Event interface through which the socket transfer classes report progress, results and errors.
 * Among the receivers here, RecvFileData sends onReceiveStart, onReceiveProgress whenever the
 * whole percent changes and real-time speeds, then onReceiveComplete or onErrorListener.
 * RecvMultiFileData sends onMultiRecvStart, onMultiRecvProgress per file and onMultiRecvComplete.
 * RecvDeviceInfo passes its received line to onReceiveDeviceInfo, and RecvSpeedCheck reports one
 * average speed.
 */
package com.lge.mobilemigration.network.socket;

public interface ISocketConnectionCallback {
	public void onStartServer();
	public void onUpdateCurrentClientId(final int clientId);
	public void onSetClientIdComplete();
	public void onStartClient();
	public void onStopServer();
	public void onStopClient();
	public void onStartCommunicaiton(final int clientId);
	public void onStopCommunication(final int clientId);
	public void onSendProgress(long max, long progress, int percent);
	/**
	 * RecvFileData passes the expected total, the bytes so far (including any resumed offset and
	 * finished pieces) and a truncated whole percent.
	 */
	public void onReceiveProgress(long totalSize, long receivedSize, int percent);
	public void onReceiveMsg(String message, int sessionId);
	public void onSendComplete(long sentSize);
	public void onReceiveStart();
	public void onReceiveComplete(long receivedSize);
	public void onReceiveDeviceInfo(final String infoStr);
	public void onSendDeviceInfo();
	public void onRequestDeviceInfo();
	public void onErrorListener(int error_code, final String error_msg);
	public void onSendSpeedCheck(final float speed);
	public void onRecvSpeedCheck(final float speed);
	public void onSendRealTimeSpeedCheck(final float speed);
	public void onRecvRealTimeSpeedCheck(final float speed);
	public void onSendStart();
	public void onMultiSendStart(long totalFileCount);
	public void onMultiSendProgress(long totalFileCount, long doneFileCount,
			int currentPercent, String currentFileName);
	public void onMultiSendComplete();
	public void onMultiRecvStart(long totalFileCount);
	public void onMultiRecvProgress(long totalFileCount, long doneFileCount,
			int currentPercent, String currentFileName);
	public void onMultiRecvComplete();
}
