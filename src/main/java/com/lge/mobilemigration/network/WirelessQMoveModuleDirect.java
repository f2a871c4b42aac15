/*
 * Drives a Wi-Fi Direct transfer session between two devices and relays its events to one
 * IWirelessQMoveCallback, always by posting them to the thread that built the module. Holder keeps
 * one shared instance per mode, and init must run before any send method, because each send method
 * checks the init flag and only logs when it is clear. WifiDirectManager reports peer, group and
 * link events through mWifiDirectCallback, which passes the peer IP to SocketConnectionManager and
 * starts it. The socket manager then reports protocol and transfer events through
 * mSocketConnectionCallback. release tears down the handler thread, receivers, managers and wake
 * lock, and init calls it first so a second init undoes the previous one.
 */
package com.lge.mobilemigration.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lge.mobilemigration.network.socket.ISocketConnectionCallback;
import com.lge.mobilemigration.network.socket.SocketConnectionManager;
import com.lge.mobilemigration.network.wifi.ClientScanResult;
import com.lge.mobilemigration.network.wifi.IWifiDirectManagerCallback;
import com.lge.mobilemigration.network.wifi.WifiApManager;
import com.lge.mobilemigration.network.wifi.WifiDirectManager;
import com.lge.mobilemigration.network.wifi.WifiDirectReceiver;
import com.lge.mobilemigration.network.wifi.WifiEnableReadyReceiver;
import com.lge.mobilemigration.network.wifi.WifiUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class WirelessQMoveModuleDirect implements IWirelessQMoveModule {
	protected Context mContext;
	protected String mUUID;

	protected IWirelessQMoveCallback mQMoveCallback;
	protected QMOVE_MODE mMode;
	protected boolean mIsWirelessQMoveModuleInit;
	/**
	 * Gates postScanDeviceResultToUiHandler. selectPeer clears it so scan results stop reaching
	 * the UI once a peer is chosen, and searchDirectPeer, registerReceiver and release set it
	 * again.
	 */
	protected boolean mEnableWifiScanListCallback = true;
	
	protected final static String AP_SSID = "LG_Backup";
	protected final static String AP_PASS = "1234567890";
	public static final String DEFAULT_BACKUP_FILE_NAME = "qmove_backup_data.lbf.wmv";
	public static final String DEFAULT_BACKUP_DATA_DIR = WirelessQMoveConstants.DEFAULT_BACKUP_DATA_DIR;
	public static final String DEFAULT_BACKUP_FILE_FULL_PATH = WirelessQMoveConstants.DEFAULT_BACKUP_FILE_FULL_PATH;
	public static final String DEFAULT_BACKUP_MULTI_DATA_DIR = DEFAULT_BACKUP_DATA_DIR + "/RecvMulti";
	protected String mHotspotName;
	protected String mPinCode;
	
	protected WifiApManager mWiFiApMgr;	
	protected SocketConnectionManager mConnectionMgr;	
	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Counts consecutive failed client checks and is shared by checkClientConnection and
	 * checkClientConnection2. It is reset to 0 on success or right after a disconnect error is
	 * posted.
	 */
	protected int mCheckClientConnectionTryCnt = 0;
	protected PackedDeviceInfo mDeviceInfo;
	/**
	 * Set by the socket callbacks onStartServer and onStopServer, and read in
	 * onWifiDirectGroupDisabled to decide whether losing the group is an error. It is touched only
	 * through the synchronized getter and setter.
	 */
	protected boolean mIsStartServer = false;
	
	/**
	 * Each init creates a fresh thread here, and mThreadHandler posts the reachability loop onto
	 * it so the blocking isReachable calls stay off the UI thread.
	 */
	protected HandlerThread mHandlerThread;
	protected Handler mThreadHandler;

	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the module; every call into mQMoveCallback is posted through it.
	 */
	protected UIHandler mUiHandler = new UIHandler();

	public class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Fires from the WifiEnableReadyReceiver that init registers when Wi-Fi was off. It repeats
	 * registerReceiver and takeWakeLock, then marks the module ready so handleErrorCallback stops
	 * dropping client errors; the mIsReady check turns later broadcasts into no-ops.
	 */
	private IWifiEnableReadyListener mWifiEnableReadyListener = new IWifiEnableReadyListener() {
		@Override
		public void onWifiEnableReady() {
			if (!mIsReady) {
				MMLog.e("onWifiEnableReady() module ready");
				if (mWiFiDirectMgr != null && mContext != null) {
					registerReceiver();
					takeWakeLock();
					
					mIsReady = true;
				}
			}
		}
	};
	
	/**
	 * Lazy holder for one shared module, using double-checked locking on the volatile field.
	 */
	public static class Holder {
        private static volatile WirelessQMoveModuleDirect sWirelessQMoveModule = null;
        private static Object sLock = new Object();

        protected Holder() {
        }

        /**
         * Creates the module on first use and keeps only the application context. If the requested
         * mode differs from the current one, the old instance is released and replaced, so any
         * caller still holding the old reference has a released module.
         */
        public static WirelessQMoveModuleDirect getWirelessQMoveModule(Context context, QMOVE_MODE mode) {
            if (sWirelessQMoveModule == null) {
                synchronized (sLock) {
                    if (sWirelessQMoveModule == null) {
                        sWirelessQMoveModule = new WirelessQMoveModuleDirect(context.getApplicationContext(), mode);
                    }
                }
            } else {
            	if (sWirelessQMoveModule.getMode() != mode) {
            		synchronized (sLock) {
            			if (sWirelessQMoveModule.getMode() != mode) {
            				sWirelessQMoveModule.release();
            				sWirelessQMoveModule = new WirelessQMoveModuleDirect(context.getApplicationContext(), mode);
            			}
            		}
            	}
            }
            return sWirelessQMoveModule;
        }
    }
    
    /**
     * Set at once in init for SERVER mode or when Wi-Fi is already on; otherwise it is set later
     * by mWifiEnableReadyListener.
     */
    protected boolean mIsReady = false;

	/**
	 * Creates no context, managers or wake lock; only the two-argument constructor sets these up.
	 */
	public WirelessQMoveModuleDirect() {
	}

	public WirelessQMoveModuleDirect(Context context, QMOVE_MODE mode) {
		mContext = context;
		mMode = mode;
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// The wake lock is not reference counted, so one release drops it however many times it
		// was acquired.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WirelessQMoveModuleDirect");
		mWakeLock.setReferenceCounted(false);

		mWiFiDirectMgr = new WifiDirectManager(mContext);
		mConnectionMgr = new SocketConnectionManager(mContext);
		
		// Default layout: the outgoing file lives in the backup data dir, an incoming single file
		// goes under its Recv subdirectory, and incoming multi-file sets go under Multi. The
		// public setters can override these later.
		String sendFilePath = DEFAULT_BACKUP_DATA_DIR;
		mConnectionMgr.setSendFilePath(sendFilePath, DEFAULT_BACKUP_FILE_NAME);
		mConnectionMgr.setRecvFilePath(sendFilePath + "/Recv", DEFAULT_BACKUP_FILE_NAME);
		mConnectionMgr.setRecvMultiFilePath(sendFilePath + "/Multi");
		mConnectionMgr.setCacheDir(mContext.getCacheDir().getAbsolutePath());
		
	}

	@Override
	public void init(IWirelessQMoveCallback cb) {
		init(null, cb);
	}

	@Override
	public void init(String packedDeviceInfo, IWirelessQMoveCallback cb) {
		// Undoes any previous session first. release returns at once when the init flag is clear,
		// so the first init only logs there.
		release();
		setWirelessInitFlag(true);
		mQMoveCallback = cb;
		
		// A new handler thread is needed for each init, because release quits the previous one.
		mHandlerThread = new HandlerThread("CheckConnectionHandler");
		mHandlerThread.start();
		mThreadHandler = new Handler(mHandlerThread.getLooper());
		MMLog.v("[init] 1 mConnectionMgr.init ");
		// Passes the device info last given to setDeviceInfo, so that must be called before init.
		mConnectionMgr.init(mMode, mDeviceInfo, mSocketConnectionCallback);
		
		MMLog.v("[init] 2 mWiFiApMgr.init ");
		mWiFiDirectMgr.init(mMode, mWifiDirectCallback);
		
		// Only non-server modes wait for Wi-Fi. For example, a CLIENT with Wi-Fi off gets mIsReady
		// false, registers the wifi-ready receiver below and switches Wi-Fi on, and
		// handleErrorCallback drops its errors until the broadcast arrives.
		if (mMode != QMOVE_MODE.SERVER) {
			if (WifiUtils.isWifiEnable(mContext)) {
				mIsReady = true;
				MMLog.e("wifi module ready ok");
			} else {
				mIsReady = false;
				MMLog.e("wifi module not ready");
			}
		} else {
			mIsReady = true;	// server has none ready..
		}
		MMLog.v("[init] 3 mWiFiApMgr.clearQmoveNetworks()");
		// Registers the P2P receiver and takes the wake lock in every mode, even before Wi-Fi is
		// ready.
		registerReceiver();
		takeWakeLock();
		
		if (!mIsReady) {
			// Listens for WIFI_STATE_CHANGED so mWifiEnableReadyListener can finish setup once
			// Wi-Fi comes up; unregisterReceiver drops this receiver in non-server modes.
			mWifiReadyReceiver = new WifiEnableReadyReceiver(mWifiEnableReadyListener);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			mContext.registerReceiver(mWifiReadyReceiver, intentFilter);
			WifiUtils.setWifiEnable(mContext, true);
		}
		
	}
	
	/**
	 * Returns the first seven characters of curCode, and throws StringIndexOutOfBoundsException if
	 * it has fewer than seven.
	 */
	protected String get8HexCode(String curCode) {
		curCode = curCode.substring(0, 7);
		MMLog.d("get 8 hexcode : " + curCode);
		return curCode;
	}

	/**
	 * The flag guards release and every send method; synchronized access lets callback threads see
	 * the latest value.
	 */
	protected synchronized void setWirelessInitFlag(boolean flag) {
		mIsWirelessQMoveModuleInit = flag;
	}

	public synchronized boolean isWirelessInit() {
		return mIsWirelessQMoveModuleInit;
	}

	/**
	 * Order of teardown: stop the reachability loop and quit its thread, drop receivers, stop the
	 * socket manager only if it is running, release Wi-Fi Direct, free the wake lock, re-enable
	 * scan results, and clear the init flag last.
	 */
	public void release() {
		if (!isWirelessInit()) {
			MMLog.d("not init, first init ... ");
			return;
		}
		if (mThreadHandler != null) {
			mThreadHandler.removeCallbacks(mCheckClientConnectionRunnable);
			mHandlerThread.quit();
		}
		unregisterReceiver();
		
		if (mConnectionMgr != null && mConnectionMgr.isRunning()) {
			mConnectionMgr.release();
		}
		
		if (mWiFiDirectMgr != null) {
			mWiFiDirectMgr.release();
		}
		releaseWakeLock();
		
		enableWifiScanListCallback(true);
				
		setWirelessInitFlag(false);
	}
	
	
	private WifiDirectManager mWiFiDirectMgr;
	
	/** CB Function **/
	private IWifiDirectManagerCallback mWifiDirectCallback = new IWifiDirectManagerCallback() {
		// Gives the socket manager the IP reported for the connection before starting it, so start
		// has an address to use.
		@Override
		public void onWifiDirectConnectionComplete(final WifiP2pDevice device, String ipAddress) {
			MMLog.d("onWifiDirectConnectionComplete === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onWifiDirectConnectionComplete(device);
				}
			});
			mConnectionMgr.setApAdrress(ipAddress);
			mConnectionMgr.start();
		}

		@Override
		public void onWifiDirectEnabled() {
			MMLog.d("onWifiDirectEnabled === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onWifiState(QMOVE_WIFI_STATE.WIFI_ENABLED);
				}
			});
		}

		// Losing Wi-Fi Direct stops the socket manager and reports both a state change and a
		// WIFI_DISABLED error to the UI.
		@Override
		public void onWifiDirectDisabled() {
			MMLog.d("onWifiDirectDisabled === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onWifiState(QMOVE_WIFI_STATE.WIFI_DISABLED);
					mQMoveCallback.onErrorListener(WirelessQMoveErrorCode.WIFI_DISABLED, "wifi disabled");
				}
			});
			mConnectionMgr.stop();
		}

		// Routed through handleErrorCallback with the caller tag WIFI, which may drop or remap the
		// code.
		@Override
		public void onErrorListener(int errorCode, String msg) {
			handleErrorCallback(errorCode, msg, "WIFI");
		}
		
		@Override
		public void onNetworkReassociate() {
		}

		// The UI receives the group password pwd as AP info, and the socket manager is started on
		// this side.
		@Override
		public void onWifiDirectGroupEnabled(final String pwd) {
			MMLog.d("onWifiDirectGroupEnabled === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onWifiState(QMOVE_WIFI_STATE.WIFI_AP_ENABLED);
					mQMoveCallback.onWifiApInfo(pwd);
				}
			});
			mConnectionMgr.start(); 	// start server
			
		}

		@Override
		public void onWifiDirectGroupDisabled(String netName) {
			MMLog.d("onWifiDirectGroupDisabled === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onWifiState(QMOVE_WIFI_STATE.WIFI_AP_DISABLED);
					// if onWifiDirectGroupDisabled() is executed before connection being established,
					// it would be called as well.
					// so in order to prevent above case, check connection status
					if (IsStartServer()) {
						mQMoveCallback.onErrorListener(WirelessQMoveErrorCode.WIFI_AP_DISABLED, "wifi ap disabled");
					} else {
						MMLog.d("wifi ap disable!!!.. can't be handled..");
					}
				}
			});
			
		}

		// Forwarded only while mEnableWifiScanListCallback is set.
		@Override
		public void onWifiDirectScanList(ArrayList<WifiP2pDevice> devices) {
			MMLog.d("onWifiDirectScanList === ");
			postScanDeviceResultToUiHandler(devices);
		}

		@Override
		public void onWifiDirectGroupOwnerDeviceNameChanged(String deviceName) {
		}
		
	};

	/**
	 * Most socket events are reposted unchanged onto mUiHandler; a few also update state or send
	 * follow-up commands.
	 */
	protected ISocketConnectionCallback mSocketConnectionCallback = new ISocketConnectionCallback() {
		@Override
		public void onStartServer() {
			MMLog.d("onStartServer === ");
			// The flag is set before posting, so IsStartServer is already true when a later
			// group-disabled event runs on the UI thread.
			setStartServer(true);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onStartServer();
				}
			});
		}

		@Override
		public void onStopServer() {
			MMLog.d("onStopServer === ");
			setStartServer(false);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onStopServer();
				}
			});
		}
		
		@Override
		public void onStartClient() {
			MMLog.d("onStartClient === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onStartClient();
				}
			});
		}

		@Override
		public void onStopClient() {
			MMLog.d("onStopClient === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onStopClient();
				}
			});
		}

		// In SERVER mode each new communication also sends the id to the peer with the setClientId
		// command.
		@Override
		public void onStartCommunicaiton(int clientId) {
			MMLog.d("onStartCommunicaiton === " + clientId);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onStartCommunication();
				}
			});
			if (mMode == QMOVE_MODE.SERVER) {
				setRemoteClientId(clientId);
			}
		}

		@Override
		public void onStopCommunication(int clientId) {
			MMLog.d("onStopCommunication === " + clientId);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onStopCommunication();
				}
			});
		}

		// Only a CLIENT follows up, sending getInfo and speedCheck. These calls run directly on
		// the calling thread, not via mUiHandler.
		@Override
		public void onSetClientIdComplete() {
			MMLog.d("onSetClientIdComplete === ");
			if (mMode == QMOVE_MODE.CLIENT) {
				getRemoteDeviceInfo();
				currentEstimatedSpeed();
			}
		}

		// The request is answered by sending a getInfo command, posted to the UI thread first.
		@Override
		public void onRequestDeviceInfo() {
			MMLog.d("onRequestDeviceInfo === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					getRemoteDeviceInfo();
				}
			});
		}

		@Override
		public void onReceiveDeviceInfo(final String deviceInfo) {
			MMLog.d("onResponseDeviceInfo === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onRecvRemoteDeviceInfo(deviceInfo);
				}
			});
		}

		@Override
		public void onReceiveMsg(final String msg, int clientId) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onReceiveMsg(msg);
				}
			});
		}

		@Override
		public void onSendDeviceInfo() {
			MMLog.d("onSendDeviceInfo === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onSendDeviceInfo();
				}
			});
		}

		@Override
		public void onSendStart() {
			MMLog.d("onSendStart === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onSendStart();
				}
			});
		}

		@Override
		public void onSendProgress(final long totalFileSize, final long sumReadBytes, final int progress) {
			MMLog.d("onSendProgress === " + progress);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onProgress(totalFileSize, sumReadBytes, progress);
				}
			});
		}

		@Override
		public void onSendComplete(long fileSize) {
			MMLog.d("onSendComplete === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onSendComplete();
				}
			});
		}

		@Override
		public void onReceiveStart() {
			MMLog.d("onReceiveStart === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onRecvStart();
				}
			});
		}

		@Override
		public void onReceiveProgress(final long totalFileSize, final long sumReadBytes, final int progress) {
			MMLog.d("onReceiveProgress === " + progress);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onProgress(totalFileSize, sumReadBytes, progress);
				}
			});
		}

		@Override
		public void onReceiveComplete(long fileSize) {
			MMLog.d("onReceiveComplete === ");
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onRecvComplete();
				}
			});
		}

		// Send and receive speed checks share one UI callback, and the real-time pair below does
		// the same, so the UI cannot tell direction from them.
		@Override
		public void onSendSpeedCheck(final float bps) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onCurEstimatedSpeed(bps);
				}
			});
		}

		@Override
		public void onRecvSpeedCheck(final float bps) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onCurEstimatedSpeed(bps);
				}
			});
		}

		@Override
		public void onSendRealTimeSpeedCheck(final float bps) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onRealTimeSpeed(bps);
				}
			});

		}

		@Override
		public void onRecvRealTimeSpeedCheck(final float bps) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onRealTimeSpeed(bps);
				}
			});
		}

		// Tagged SOCKET for handleErrorCallback.
		@Override
		public void onErrorListener(int errorCode, String msg) {
			handleErrorCallback(errorCode, msg, "SOCKET");
		}

		@Override
		public void onUpdateCurrentClientId(final int currentClientId) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onUpdateCurrentClientId(currentClientId);
				}
			});
		}

		// Send and receive multi-file events both map to the onMultiFileTrans callbacks.
		@Override
		public void onMultiSendStart(final long totalFileCount) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onMultiFileTransStart(totalFileCount);
				}
			});
		}

		@Override
		public void onMultiSendProgress(final long totalFileCount, final long sumFileCount, final int progress, final String targetDir) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onMultiFileTransProgress(totalFileCount, sumFileCount, progress, targetDir);
				}
			});
		}

		@Override
		public void onMultiRecvStart(final long totalFileCount) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onMultiFileTransStart(totalFileCount);
				}
			});
		}

		@Override
		public void onMultiRecvProgress(final long totalFileCount, final long sumFileCount, final int progress, final String targetDir) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onMultiFileTransProgress(totalFileCount, sumFileCount, progress, targetDir);
				}
			});
		}

		@Override
		public void onMultiSendComplete() {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onMultiFileTransComplete();
				}
			});
		}

		@Override
		public void onMultiRecvComplete() {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onMultiFileTransComplete();
				}
			});
		}
	};

	/**
	 * Replaces any existing P2P receiver instead of registering a second one. It listens for the
	 * four P2P broadcasts on a WifiDirectReceiver built around mWiFiDirectMgr, then asks the
	 * manager to enable Wi-Fi and re-enables scan results.
	 */
	private void registerReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		if (mWifiDirectReceiver != null) {
			mContext.unregisterReceiver(mWifiDirectReceiver);
		}
		mWifiDirectReceiver = new WifiDirectReceiver(mWiFiDirectMgr);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		mContext.registerReceiver(mWifiDirectReceiver, intentFilter);
		mWiFiDirectMgr.enableWifi();
		enableWifiScanListCallback(true);
	}

	/**
	 * The extra receiver that is dropped depends on mode: SERVER clears mWifiDirectApReceiver, and
	 * other modes clear the wifi-ready receiver registered by init.
	 */
	private void unregisterReceiver() {
		if (mWifiDirectReceiver != null) {
			mContext.unregisterReceiver(mWifiDirectReceiver);
			mWifiDirectReceiver = null;
		}
		if (mMode == QMOVE_MODE.SERVER) {
			if (mWifiDirectApReceiver != null) {
				mContext.unregisterReceiver(mWifiDirectApReceiver);
				mWifiDirectApReceiver = null;
			}
		} else {
			if (mWifiReadyReceiver != null) {
				mContext.unregisterReceiver(mWifiReadyReceiver);
				mWifiReadyReceiver = null;
			}
		}
	}

	
	/**
	 * Each send helper checks the init flag and only logs when it is clear; the command string
	 * goes to the socket manager as is.
	 */
	@Override
	public void getRemoteDeviceInfo() {
		if (isWirelessInit()) {
			mConnectionMgr.send("getInfo");
		} else {
			MMLog.e("not init module!!");
		}
	}

	private void setRemoteClientId(int clientId) {
		if (isWirelessInit()) {
			mConnectionMgr.send("setClientId", clientId);
		} else {
			MMLog.e("not init module!!");
		}
	}

	public void sendBackupData() {
		if (isWirelessInit()) {
			mConnectionMgr.send("sendDataInfo");
		} else {
			MMLog.e("not init module!!");
		}
	}

	/**
	 * Sends getLBFSize rather than sendDataInfo.
	 */
	@Override
	public void resendBackupData() {
		if (isWirelessInit()) {
			mConnectionMgr.send("getLBFSize");
		} else {
			MMLog.d("[WirelessQMoveModule]not init module!!");
		}
	}
	
	public void sendMultiFile(ArrayList<String> list) {
		if (isWirelessInit()) {
			// The file list is stored on the socket manager before the notification command, so it
			// is already set when the peer is notified.
			mConnectionMgr.setSendMultiFileTrans(list);
			mConnectionMgr.send("multiFileTransNoti");
		} else {
			MMLog.e("not init module!!");
		}
	}
	
	
	/**
	 * Overrides the send path for this transfer and later ones, then sends the same command as the
	 * no-argument sendBackupData.
	 */
	public void sendBackupData(String dirPath, String fileName) {
		if (isWirelessInit()) {
			mConnectionMgr.setSendFilePath(dirPath, fileName);
			mConnectionMgr.send("sendDataInfo");
		} else {
			MMLog.e("not init module!!");
		}
	}
	public void sendMsg(String msg) {
		if (isWirelessInit()) {
			mConnectionMgr.send(msg);
		} else {
			MMLog.e("not init module!!");
		}
	}

	
	protected BroadcastReceiver mHotspotApReceiver;
	protected BroadcastReceiver mWifiReceiver;
	private BroadcastReceiver mWifiDirectApReceiver;
	private BroadcastReceiver mWifiDirectReceiver;
	private WifiEnableReadyReceiver mWifiReadyReceiver;
	
	public void setPrevWifiApState(int state, WifiConfiguration config) {
	}

	public void setPrevWifiState(int state) {
	}
	
	public void enableWifiScanListCallback(boolean enable) {
		mEnableWifiScanListCallback = enable;
	}
	

	/**
	 * Stops scan results from reaching the UI before connecting to the chosen peer.
	 */
	public void selectPeer(WifiP2pDevice device) {
		enableWifiScanListCallback(false);
		mWiFiDirectMgr.selectDirectPeer(device);
	}

	public void selectAp(String mPwd) {
	}

	public void currentEstimatedSpeed() {
		if (isWirelessInit()) {
			mConnectionMgr.send("speedCheck");
		} else {
			MMLog.e("not init module!!");
		}
	}
	
	/**
	 * init hands the wrapped value to the socket manager, so call this before init.
	 */
	public void setDeviceInfo(String deviceInfo) {
		mDeviceInfo = new PackedDeviceInfo(deviceInfo);
	}
	
	/**
	 * Returns null until setDeviceInfo has been called.
	 */
	public String getDeviceInfo() {
		if (mDeviceInfo != null) {
			return mDeviceInfo.getPackedDeviceInfo();
		}
		return null;
	}
	
	public void setSendFilePath(String filePath, String fileName) {
		if (mConnectionMgr != null) {
			mConnectionMgr.setSendFilePath(filePath, fileName);
		}
	}
	
	public void setRecvFilePath(String filePath, String fileName) {
		if (mConnectionMgr != null) {
			
			mConnectionMgr.setRecvFilePath(filePath, fileName);
		}
	}
	
	public void setRecvMultiFilePath(String filePath) {
		if (mConnectionMgr != null) {
			mConnectionMgr.setRecvMultiFilePath(filePath);
		}
	}

	/**
	 * Acquires with no timeout; the isHeld check makes repeated calls from init and the ready
	 * listener harmless.
	 */
	protected void takeWakeLock() {
		if (!mWakeLock.isHeld()) {
			MMLog.d("Acquiring wake lock");
			mWakeLock.acquire();
		}
	}

	protected void releaseWakeLock() {
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
			MMLog.d("Releasing wake lock");
		}
	}

	/**
	 * Plain Wi-Fi search is not done in this module, which always returns false.
	 */
	@Override
	public boolean searchWifi() {
		return false;
	}

	/**
	 * Re-enables scan results, drops any current P2P connection, then starts a new peer scan and
	 * returns its result.
	 */
	@Override
	public boolean searchDirectPeer() {
		enableWifiScanListCallback(true);
		mWiFiDirectMgr.disconnection();
		return mWiFiDirectMgr.scanDirectPeer();
	}

	public QMOVE_MODE getMode() {
		return mMode;
	}
	
	/**
	 * A client id of -1 from the socket manager means no peer; any other value counts as
	 * connected.
	 */
	public QMOVE_CONNECTION_STATE getConnectionState() {
		if (mConnectionMgr.getCurrentServerClientId() != -1) {
			return QMOVE_CONNECTION_STATE.CONNECTED;
		}
		return QMOVE_CONNECTION_STATE.DISCONNECTED;
	}
	
	/**
	 * Pings the current client with a 1000 ms isReachable, and an unresolvable host or IO error
	 * counts as a miss. It returns false only on the third miss in a row: the count goes from 0 to
	 * 1, then from 1 to 2, then at 2 DISCONNECT_CLIENT is posted and the count is reset. An empty
	 * address returns false at once without changing the count.
	 */
	private boolean checkClientConnection() {
		String destAddr = mConnectionMgr.getCurrentConnectionClientIpAddr();
		if (TextUtils.isEmpty(destAddr)) {
			MMLog.e("has connection client is null");
			return false;
		}

		boolean isClientConn = false;
		try {
			isClientConn = InetAddress.getByName(destAddr).isReachable(1000);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (isClientConn) {
			mCheckClientConnectionTryCnt = 0;
		} else {
			MMLog.e("has not connection client..." + mCheckClientConnectionTryCnt);
			if (mCheckClientConnectionTryCnt > 1) {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						mQMoveCallback.onErrorListener(WirelessQMoveErrorCode.DISCONNECT_CLIENT, "disconnect client");
					}
				});
				mCheckClientConnectionTryCnt = 0;
				return false;
			} else {
				mCheckClientConnectionTryCnt++;
			}
		}
		return true;
	}
	
	/**
	 * Uses the same three-miss rule and shared counter as checkClientConnection. Instead of
	 * pinging, it checks whether the client IP appears in WifiUtils.getClientList(true), and a
	 * null list counts as no clients.
	 */
	protected boolean checkClientConnection2() {
		ArrayList<String> deviceList = new ArrayList<String>();
		ArrayList<ClientScanResult> scanResult = WifiUtils.getClientList(true);
		if (scanResult != null) {
			for (ClientScanResult result : scanResult) {
				MMLog.e(result.getIpAddr() + " / " + result.getHWAddr());
				deviceList.add(result.getIpAddr());
			}
		}
		
		String destAddr = mConnectionMgr.getCurrentConnectionClientIpAddr();
		if (TextUtils.isEmpty(destAddr) || !deviceList.contains(destAddr)) {
			MMLog.e("has not connection client..." + mCheckClientConnectionTryCnt);
			if (mCheckClientConnectionTryCnt > 1) {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						mQMoveCallback.onErrorListener(WirelessQMoveErrorCode.DISCONNECT_CLIENT, "disconnect client");
					}
				});
				mCheckClientConnectionTryCnt = 0;
				return false;
			} else {
				mCheckClientConnectionTryCnt++;
			}
		} else {
			MMLog.e("has connection client..." + destAddr);
			mCheckClientConnectionTryCnt = 0;
		}
		return true;
	}

	protected synchronized boolean IsStartServer() {
		return mIsStartServer;
	}

	protected synchronized void setStartServer(boolean flag) {
		mIsStartServer = flag;
	}

	/**
	 * Filters errors before they reach the UI, and a non-server module that is not ready drops
	 * them all. In SERVER mode, 303 and 304 also stop the reachability loop and are still
	 * forwarded. On a client, 101, 106 and 107 pass unchanged while Wi-Fi is on; with Wi-Fi off,
	 * (106, "x") becomes (107, "x-> handled wifi off"). 304 is remapped the same way only when
	 * Wi-Fi is off, and 108 is never forwarded.
	 */
	protected void handleErrorCallback(int errorCode, String msg, String caller) {
		MMLog.d("["+ caller + "]" + msg +" : " + errorCode);
		if (!mIsReady && mMode != QMOVE_MODE.SERVER) {
			MMLog.d("module not ready!!! Does not send error msg to Callback");
			return;
		}
		if (mMode == QMOVE_MODE.SERVER) {
			switch (errorCode) {
				case 303:
					MMLog.d("if has pair client, remove CheckClientConnectRunnable");
					mThreadHandler.removeCallbacks(mCheckClientConnectionRunnable);
					break;
				case 304:
					MMLog.d("pair client disconnect remove CheckClientConnectRunnable");
					mThreadHandler.removeCallbacks(mCheckClientConnectionRunnable);
					break;
			}
		} else {
			// -- client error 
			switch (errorCode) {
				case 101:
				case 106:
				case 107:
					if (WifiUtils.isWifiEnable(mContext)) {	// wifi on
						break;
					}
					msg += "-> handled wifi off";
					MMLog.d("handled wifi off");
					postErrorMsgToUiHandler(107, msg);
					return;
				case 304:
					if (!WifiUtils.isWifiEnable(mContext)) {	// wifi off
						MMLog.d("handled wifi off");
						postErrorMsgToUiHandler(107, msg + "-> handled wifi off");
						return;
					}
					break;
				case 108:	// handle only internal
					MMLog.d("RETRY : disconnected but internally being re-associated");
					return;
			}
		}
		
		postErrorMsgToUiHandler(errorCode, msg);
	}

	protected void postErrorMsgToUiHandler(final int errorCode, final String msg) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mQMoveCallback.onErrorListener(errorCode, msg);
			}
		});
	}
	
	private void postScanDeviceResultToUiHandler(final ArrayList<WifiP2pDevice> list) {
		if (mEnableWifiScanListCallback) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mQMoveCallback.onWifiSearchDeviceList(list);
				}
			});
		}
	}
	
	/**
	 * Runs on mThreadHandler. While the module is initialised and each check passes, it reposts
	 * itself every 500 ms; when a check fails it removes the current client's socket entry and
	 * stops.
	 */
	public Runnable mCheckClientConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			if (isWirelessInit()) {
				if (checkClientConnection()) {
					mThreadHandler.postDelayed(mCheckClientConnectionRunnable, 500L);
				} else {
					mConnectionMgr.removeClientSockMap(mConnectionMgr.getCurrentServerClientId());
				}
			}
		}
	};
	
	/**
	 * Implemented by mWifiEnableReadyListener and handed to WifiEnableReadyReceiver.
	 */
	public interface IWifiEnableReadyListener {
		void onWifiEnableReady();
	}

}
