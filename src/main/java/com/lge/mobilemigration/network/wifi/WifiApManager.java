/*
 * Controls Wi-Fi and the hotspot for a device-to-device session: in server mode it brings up a
 * WPA-PSK hotspot, and in client mode it turns Wi-Fi on, scans for access points whose SSID
 * contains AP_PREFIX and joins the chosen one. init records the pre-session Wi-Fi and hotspot
 * state and sets the mode and callback that every other call relies on, so it must come first;
 * release later restores that state, deletes configured networks containing the prefix and drops
 * the Wi-Fi lock. Broadcast events arrive through the receiver methods, which update the cached
 * Wi-Fi and network state or forward to the callback.
 */
package com.lge.mobilemigration.network.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.lge.mobilemigration.network.QMOVE_CONNECTION_STATE;
import com.lge.mobilemigration.network.QMOVE_MODE;
import com.lge.mobilemigration.network.QMOVE_WIFI_STATE;
import com.lge.mobilemigration.network.WirelessQMoveUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WifiApManager implements IWifiApManagerController,
		IWifiBroadcastReceiver {
	/**
	 * SSID substring marking this feature's networks; it filters scan results, selects configured
	 * networks to delete, and decides whether a saved hotspot configuration is replaced by a fresh
	 * default on release.
	 */
	public static final String AP_PREFIX = "LG_Backup";

	private WifiManager mWifiManager;
	private IWifiApManagerCallback mCallback;
	private QMOVE_MODE mMode;
	private Context mContext;

	private String mSSID;
	private String mHotspotPass;
	private String mSelectApSsid;
	private String mRetryApSsid;

	/**
	 * -1 means not yet recorded; checkPrevWifiState fills only fields still at -1 or null, so
	 * values given earlier through the setters win.
	 */
	private int mPrevWifiApState = -1;

	private WifiConfiguration mPrevWifiApConfiguration = null;
	private int mNetworkID = -1;
	private int mPrevWifiState = -1;
	private int mCurrentWifiState = -1;
	private WifiManager.WifiLock mWifiLock = null;
	private volatile boolean mConnected = false;
	private NetworkInfo.State mCurrentNetworkState;

	Handler mHandler = new Handler();

	// polls the scan results until they are available
	Runnable mWifiRunnable = new Runnable() {
		@Override
		public void run() {
			List<ScanResult> results = mWifiManager.getScanResults();
			if (results == null) {
				mHandler.postDelayed(this, 3000L);
				return;
			}
			// Also drops any other pending posts of this runnable, so polling ends once.
			mHandler.removeCallbacks(this);
			if (results.size() > 0) {
				searchQMoveAp(results);
			}
		}
	};

	public WifiApManager(Context context) {
		mContext = context;

		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock("WifiApManager");
		// Not reference-counted, so a single release frees the lock however many times acquire
		// ran; takeWifiLock and releaseWifiLock guard with isHeld as well.
		mWifiLock.setReferenceCounted(false);
	}

	public void setPrevWifiState(int prevWifiState) {
		this.mPrevWifiState = prevWifiState;
		MMLog.d("PrevWifiState : " + prevWifiState);
	}

	public void setPrevWifiApState(int prevWifiApState, WifiConfiguration config) {
		this.mPrevWifiApState = prevWifiApState;
		this.mPrevWifiApConfiguration = config;

		MMLog.d("PrevWifiApState : " + prevWifiApState);
		if (this.mPrevWifiApConfiguration != null) {
			MMLog.d("PrevWifiApSSID : " + mPrevWifiApConfiguration.SSID);
		}
	}

	@Override
	public void init(String ssid, String hotspotPassword,
			QMOVE_MODE qmoveMode, IWifiApManagerCallback callback,
			String retryApSsid) {
		// Must run before enableWifiCheck below, which may turn the hotspot off and Wi-Fi on and
		// would otherwise overwrite the state release restores.
		checkPrevWifiState();

		this.mCurrentWifiState = this.mWifiManager.getWifiState();
		this.mMode = qmoveMode;
		this.mCallback = callback;
		this.mSSID = ssid;
		this.mHotspotPass = hotspotPassword;
		this.mRetryApSsid = retryApSsid;
		MMLog.v("[init]mMode = " + mMode + ", mSSID = " + mSSID
				+ ", mRetryApSsid = " + mRetryApSsid);
		// Both modes start with the hotspot off and Wi-Fi on; server mode switches to the hotspot
		// later through enableWifi.
		enableWifiCheck();
		takeWifiLock();
	}

	private void checkPrevWifiState() {
		if (mPrevWifiState == -1) {
			this.mPrevWifiState = mWifiManager.getWifiState();
		}

		if (this.mPrevWifiApState == -1) {
			this.mPrevWifiApState = WifiUtils.getWifiApState(mContext);
		}

		if (mPrevWifiApConfiguration == null) {
			this.mPrevWifiApConfiguration = WifiUtils
					.getWifiApConfiguration(mContext);

			if (mPrevWifiApConfiguration != null) {
				MMLog.d("Prev Wifi AP state : " + mPrevWifiApState
						+ "\nPrev wifi Ap ssid : "
						+ mPrevWifiApConfiguration.SSID);
			} else {
				MMLog.d("Prev Wifi AP state : " + mPrevWifiApState
						+ "\nPrev wifi Ap configure is null");
			}
		}
	}

	/**
	 * Deletes prefix networks first, then in server mode turns the hotspot off and, if a previous
	 * configuration exists, re-enables it with that configuration (or a new default when its SSID
	 * contains the prefix), switching it off again unless the previous state was 13. Example:
	 * previous state 11 with SSID containing the prefix gives off, on with default, then off
	 * again. Wi-Fi ends enabled only if the recorded state was WIFI_STATE_ENABLED.
	 */
	@Override
	public void release() {
		clearQmoveNetworks();
		if (mMode == QMOVE_MODE.SERVER) {
			setWifiApEnabled(null, false);
			if (mPrevWifiApConfiguration != null) {
				MMLog.d("revert wifiap configuration "
						+ mPrevWifiApConfiguration.SSID);
				if (mPrevWifiApConfiguration.SSID.contains(AP_PREFIX)) {
					MMLog.e("revert wifiap configuration "
							+ mPrevWifiApConfiguration.SSID
							+ " set wifiap default");
					setWifiApEnabled(getDefaultApConfiguration(), true);
				} else
					setWifiApEnabled(mPrevWifiApConfiguration, true);
				if (mPrevWifiApState != 13) {
					setWifiApEnabled(null, false);
				}
			}
		}

		mWifiManager
				.setWifiEnabled(mPrevWifiState == WifiManager.WIFI_STATE_ENABLED);
		releaseWifiLock();
	}

	/**
	 * Server mode starts the hotspot with the SSID and password from init; client mode only makes
	 * sure Wi-Fi is on.
	 */
	@Override
	public void enableWifi() {
		if (mMode == QMOVE_MODE.SERVER) {
			setConifgServer(mSSID, mHotspotPass);
		} else {
			enableWifiCheck();
		}
	}

	@Override
	public void disableWifi() {
		if (mMode == QMOVE_MODE.SERVER) {
			setWifiApEnabled(null, false);
		} else {
			disableWifiCheck();
		}
	}

	@Override
	public void selectWifiAp(String apSsid) {
		MMLog.v("[selectWifiAp]" + apSsid);
		this.mSelectApSsid = apSsid;
		setConnectConfigure(apSsid, mHotspotPass);
	}

	public void setConnectConfigure(String ssid, String passwd) {
		MMLog.v("[setConnectConfigure]ssid = " + ssid);
		setConfigClient(ssid, passwd);
	}

	public String getSelectApSsid() {
		return mSelectApSsid;
	}

	public String getRetryApSsid() {
		return mRetryApSsid;
	}

	public int getQMoveNetworkID() {
		return mNetworkID;
	}

	public NetworkInfo.State getWifiNetworkState() {
		return mCurrentNetworkState;
	}

	public boolean isWifiNetworkConnected() {
		return NetworkInfo.State.CONNECTED.equals(mCurrentNetworkState);
	}

	private void setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
		WifiUtils.setWifiApEnabled(mContext, configuration, enabled);
	}

	private void takeWifiLock() {
		if (!mWifiLock.isHeld()) {
			mWifiLock.acquire();
			MMLog.d("Take Wifi lock");
		}
	}

	private void releaseWifiLock() {
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
			MMLog.d("Releasing wifi lock");
		}
	}

	private void enableWifiNetwork(String ssid) {
		// disableOthers is true, so other configured networks are disabled and the device
		// associates with this one; on success Wi-Fi is re-checked so the hotspot is off.
		boolean isEnabled = mWifiManager.enableNetwork(mNetworkID, true);
		if (isEnabled) {
			MMLog.e("################## Wifi Network has been started with "
					+ ssid);
			enableWifiCheck();
		}
	}

	private void enableWifiCheck() {
		MMLog.v("[enableWifiCheck]");
		// 13 is the hotspot-enabled code listed in getWifiState; the 500 ms sleep blocks the
		// calling thread to let the hotspot go down before Wi-Fi is switched on.
		if (WifiUtils.getWifiApState(mContext) == 13) {
			MMLog.e("WifiApState.WIFI_AP_STATE_ENABLE");
			setWifiApEnabled(null, false);
			// wait for wifi ap off state...
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
			MMLog.d("wifi off -> enable");
		} else {
			MMLog.d("pre wifi on");
		}
	}

	private void disableWifiCheck() {
		mWifiManager.setWifiEnabled(false);
		MMLog.d("disableWifiCheck");
	}

	private void setConifgServer(String ssid, String str) {
		WifiConfiguration wifiConfig = new WifiConfiguration();

		// Hotspot SSID and key are set unquoted, unlike the client configuration, which wraps both
		// in quotes.
		wifiConfig.SSID = ssid;
		wifiConfig.preSharedKey = str;
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		WifiUtils.setWifiApEnabled(mContext, wifiConfig, true);
		MMLog.d("setConfigServer <<<<<<<<<<<<<<<<<<<< ");
	}

	private void setConfigClient(final String ssid, final String passwd) {
		MMLog.d("[setConfigClient]ssid = " + ssid);
		WifiConfiguration wifiCfg = new WifiConfiguration();
		wifiCfg.SSID = WifiUtils.convertToQuotedString(ssid);
		wifiCfg.status = WifiConfiguration.Status.ENABLED;
		// High priority makes this network preferred over other saved networks.
		wifiCfg.priority = 99999;
		wifiCfg.preSharedKey = WifiUtils.convertToQuotedString(passwd);
		wifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiCfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

		// Devices whose manufacturer and model match these substrings also get an explicit WPA
		// protocol with TKIP pairwise and group ciphers.
		if ((Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.MODEL
				.contains("250"))
				|| (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL
						.contains("120"))) {
			MMLog.w("GalaxyS2/Cayman wificonfiguration featuring!!!!!!!!!!");
			wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wifiCfg.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiCfg.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
		}

		// addNetwork returns -1 on failure; the fallback then reuses an existing configured
		// network whose SSID contains the requested one, and if none matches it deletes all prefix
		// networks and reports error 102.
		mNetworkID = mWifiManager.addNetwork(wifiCfg);
		MMLog.w(wifiCfg.SSID + "/" + wifiCfg.status + "/" + wifiCfg.priority
				+ "/" + mNetworkID);

		if (mNetworkID != -1) {
			enableWifiNetwork(ssid);
		} else {
			MMLog.d("enableNetwork failed " + ssid);
			List<WifiConfiguration> networkList = mWifiManager
					.getConfiguredNetworks();
			if (networkList != null) {
				mNetworkID = findQMoveNetworks(networkList, ssid);
				if (mNetworkID != -1) {
					MMLog.d("found networkId " + mNetworkID);
					enableWifiNetwork(ssid);
				} else {
					removeAllQMoveNetworks(networkList);
					mCallback
							.onErrorListener(
									102,
									"networkList is null, add network failed");
				}
			} else {
				MMLog.e("networkList is null ");
				mCallback
						.onErrorListener(
								102,
								"networkList is null, add network failed");
				// Even with no configured-network list, Wi-Fi is left on so the caller can retry.
				enableWifiCheck();
			}
		}
	}

	private void removeAllQMoveNetworks(List<WifiConfiguration> list) {
		for (WifiConfiguration config : list) {
			MMLog.d("networkList ID : " + config.SSID);

			if (config.SSID.contains(AP_PREFIX)) {
				MMLog.d("remove network ssid : " + config.SSID);
				removeNetwork(config.networkId);
			}
		}
	}

	private int findQMoveNetworks(List<WifiConfiguration> list, String ssid) {
		int foundNetworkId = -1;
		for (WifiConfiguration config : list) {
			// Substring match with the first hit winning; because configured SSIDs are quoted,
			// "LG_Backup_1" matches "\"LG_Backup_1\"" but also "\"LG_Backup_12\"" if that one is
			// listed first.
			if (config.SSID.contains(ssid)) {
				foundNetworkId = config.networkId;
				break;
			}
		}
		return foundNetworkId;
	}

	public int getCurrentWifiState() {
		return mCurrentWifiState;
	}

	public void disconnect() {
		MMLog.d("Wifi Network disconnecting");
		// Acts only when the last network state from onWifiNetworkStateChange was CONNECTED;
		// otherwise nothing is sent.
		if (NetworkInfo.State.CONNECTED.equals(mCurrentNetworkState)) {
			mWifiManager.disconnect();
			MMLog.d("Successfully wifi disconnect");
			return;
		}
	}

	@Override
	public void onWifiApStateEnabled(String ssid) {
		mCallback.onWifiApEnabled(ssid);
	}

	@Override
	public void onWifiApStateDisabled(String ssid) {
		mCallback.onWifiApDisabled(ssid);
	}

	@Override
	public void onWifiStateConnected(String ssid) {
		mCallback.onWifiConnectionComplete(ssid);
	}

	@Override
	public void onWifiScanComplete() {
		MMLog.v("[onWifiScanComplete]");
		searchQMoveAp(mWifiManager.getScanResults());
	}

	@Override
	public void onWifiStateEnabled() {
		// Wi-Fi coming on starts a scan; its results come back through onWifiScanComplete.
		mCallback.onWifiEnabled();
		scanWifi();
	}

	@Override
	public void onWifiStateDisabled() {
		mCallback.onWifiDisabled();
	}

	private void searchQMoveAp(List<ScanResult> result) {
		MMLog.v("[searchQMoveAp]");
		if (result == null) {
			MMLog.e("ScanResult is null");
			return;
		}

		ArrayList<String> ssidList = new ArrayList<>();
		for (ScanResult scanResult : result) {
			String ssid = scanResult.SSID;
			// Empty SSIDs are skipped; matches are passed on with quotes stripped, and the list is
			// delivered even when nothing matched.
			if (!TextUtils.isEmpty(ssid) && ssid.contains(AP_PREFIX)) {
				ssidList.add(WifiUtils.removeToQuotedString(ssid));
				MMLog.w("[searchQMoveAp]ssid = " + ssid);
			}
		}
		mCallback.onWifiScanList(ssidList);
	}

	public String getConnectedApSSID() {
		return mWifiManager.getConnectionInfo().getSSID();
	}

	public WifiInfo getWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	public String getEnableApSSID() {
		WifiConfiguration config = WifiUtils.getWifiApConfiguration(mContext);
		if (config == null) {
			return null;
		}
		return config.SSID;
	}

	@Override
	public boolean scanWifi() {
		MMLog.d(" start Scan");
		return mWifiManager.startScan();
	}

	public void removeNetwork(int networkId) {
		if (networkId != -1) {
			MMLog.d("removeNetwork : " + networkId);
			mWifiManager.removeNetwork(networkId);
		} else {
			MMLog.d("network ID : " + networkId);
		}
	}

	public QMOVE_WIFI_STATE getWifiState() {
		// Reads the live state rather than the cached mCurrentWifiState; ENABLING and UNKNOWN
		// count as disabled, and hotspot codes 10 to 14 map to AP states.
		switch (mWifiManager.getWifiState()) {
		case WifiManager.WIFI_STATE_DISABLING:
		case WifiManager.WIFI_STATE_DISABLED:
		case WifiManager.WIFI_STATE_ENABLING:
		case WifiManager.WIFI_STATE_UNKNOWN:
			return QMOVE_WIFI_STATE.WIFI_DISABLED;
		case WifiManager.WIFI_STATE_ENABLED:
			return QMOVE_WIFI_STATE.WIFI_ENABLED;
		// hotspot states: 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14 failed
		case 10:
		case 11:
		case 12:
		case 14:
			return QMOVE_WIFI_STATE.WIFI_AP_DISABLED;
		case 13:
			return QMOVE_WIFI_STATE.WIFI_AP_ENABLED;
		default:
			return QMOVE_WIFI_STATE.UNKNOWN;
		}
	}

	public QMOVE_CONNECTION_STATE getWifiConnectionState() {
		ConnectivityManager conManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks the active network of any type, so a connected non-Wi-Fi network also reports
		// CONNECTED; no active network means DISCONNECTED.
		NetworkInfo activeInfo = conManager.getActiveNetworkInfo();
		if (activeInfo == null) {
			return QMOVE_CONNECTION_STATE.DISCONNECTED;
		}
		NetworkInfo.State state = activeInfo.getState();

		if (NetworkInfo.State.CONNECTED.equals(state)) {
			return QMOVE_CONNECTION_STATE.CONNECTED;
		}
		return QMOVE_CONNECTION_STATE.DISCONNECTED;
	}

	@Override
	public void onWifiStateChange(int state) {
		this.mCurrentWifiState = state;
	}

	@Override
	public void onWifiNetworkStateChange(NetworkInfo.State state) {
		this.mCurrentNetworkState = state;
	}

	public void clearQmoveNetworks() {
		MMLog.d("clearQmoveNetworks");
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if (list != null) {
			removeAllQMoveNetworks(list);
		}
	}

	public void reNetworkEnable() {
		// Does nothing until an AP was selected; every configured network whose SSID contains the
		// selected one reports 108 and is re-enabled, and each failed enableNetwork reports 102.
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if (list == null || list.isEmpty() || mSelectApSsid == null)
			return;
		for (WifiConfiguration wc : list) {
			if (wc.SSID.contains(mSelectApSsid)) {
				mCallback
						.onErrorListener(
								108,
								"disconnected but internally being re-associated");
				boolean ret = mWifiManager.enableNetwork(wc.networkId, true);
				MMLog.d("[reNetworkEnable]wc.networkId : " + wc.networkId);
				if (!ret) {
					mCallback.onErrorListener(
							102,
							"enableNetwork error");
				}
			}
		}
	}
	
	private WifiConfiguration getDefaultApConfiguration() {
		WifiConfiguration mConfig = new WifiConfiguration();
		mConfig.SSID = WirelessQMoveUtils.getBrandName() + "_"
				+ WirelessQMoveUtils.getModelName();
		mConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		mConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

		String uuid = UUID.randomUUID().toString();
		// Builds a 12-character key from the first 8 and next 4 hex digits of a random UUID,
		// skipping the hyphen at index 8; for "1234abcd-ef56-..." the key is "1234abcdef56".
		mConfig.preSharedKey = uuid.substring(0, 8) + uuid.substring(9, 13);
		
		return mConfig;
	}
}
