/*
 * Runs as a started, unbindable service because onBind returns null. Each start command rebuilds
 * the progress notification and promotes the service to the foreground with it when one is
 * available.
 */
package com.lge.mobilemigration.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.MMLog;

/**
 * Keeps the OTG wire move running in the foreground with a sending
 * progress notification.
 */

public class OTGWireMoveService extends Service {

	private Context mContext;
	private INotiManager mNoti = null;

	public OTGWireMoveService() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		MMLog.d("onCreate()");
		super.onCreate();
		
		mContext = getApplicationContext();
		UIBridgeInterface.getInstance(mContext);
	}

	@Override
	public void onDestroy() {
		MMLog.d("onDestroy()");
		if (mNoti != null) {
			// Passing false leaves the notification shown after the service leaves the foreground.
			stopForeground(false);
		}
				
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		MMLog.d("onStartCommand()");
		// The manager is made once and reused, but it is reset and re-initialised on every start.
		if (mNoti == null) {
			mNoti = new NotiManager(mContext, (new Intent()));
		}
		mNoti.cancel();
		mNoti.setProgressState(2);
		mNoti.init(2);
		
		Notification noti = mNoti.getNotification();
		if (noti != null) {
			// The foreground id 11 is used only when the manager returns a notification.
			startForeground(11, noti);
		}

		return START_NOT_STICKY; // service will not be restarted by os
									// in case of low resources
	}

}
