/*
 * Drives one Wi-Fi Direct session over WifiManager and WifiP2pManager: it finds peers, connects to
 * a chosen one and tears the link down again, reporting to an IWifiDirectManagerCallback. init
 * must run first, since it sets the callback and the isStarted flag that scanning checks, and on
 * its first call it records the Wi-Fi state that release later restores. WifiDirectReceiver feeds
 * broadcasts in: P2P enabling starts a scan, a peer change asks for the peer list, and
 * onPeersAvailable filters that list by primary device type before handing it to the callback.
 * Scanning holds a Wi-Fi lock until release, and selectDirectPeer records the chosen device that
 * the receiver uses to stop peer refreshes and to report the connection.
 */
package com.lge.mobilemigration.network.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;

import com.lge.mobilemigration.network.QMOVE_CONNECTION_STATE;
import com.lge.mobilemigration.network.QMOVE_MODE;
import com.lge.mobilemigration.network.QMOVE_WIFI_STATE;
import com.lge.mobilemigration.network.WirelessQMoveErrorCode;
import com.lge.mobilemigration.utils.MMLog;

import java.util.ArrayList;
import java.util.List;

public class WifiDirectManager implements IWifiDirectManagerController,
                                          IWifiDirectBroadcastReceiver,
                                          PeerListListener {
    private WifiManager                        mWifiManager;
    private WifiP2pManager                     mDirectManager;
    private WifiP2pManager.Channel             mChannel;
    private WifiP2pDevice                      mLocalWifiP2pDevice;
    private QMOVE_MODE                         mMode;
    private IWifiDirectManagerCallback         mCallback;
    private NetworkInfo.State                  mCurrentNetworkState;
    private Context                            mContext;
    private WifiP2pDevice mSelectDevice;
    private WifiP2pDevice mRetryDevice;
    public static final String AP_PREFIX = "LG_Backup";
    /**
     * Prefixes matched against a peer's primaryDeviceType in onPeersAvailable; a peer passes if
     * its type starts with either one.
     */
    public static final String CATEGORY_ID_PHONE_1   = "000A";
    public static final String CATEGORY_ID_PHONE_2   = "10";
    /**
     * Set by init and cleared by release; scanDirectPeer and the delayed rescan do nothing while
     * it is false.
     */
    private boolean isStarted = false;
    /**
     * Holds the last unfiltered peer list from onPeersAvailable; cleared before each peer request
     * and on disconnection, and read by the rescan timer to look for a group owner.
     */
    private List<WifiP2pDevice> mDeviceList = new ArrayList<WifiP2pDevice>();
    /**
     * -1 means not yet captured; checkPrevWifiState fills it only on the first init and nothing
     * here resets it, so a second init/release cycle restores the state seen at the very first
     * init.
     */
    private int mPrevWifiState = -1;
    /**
     * Starts as the WifiManager state read in init, then is overwritten with the raw P2P state
     * extra passed to onWifiDirectStateChange.
     */
    private int mCurrentWifiState = -1;
    /**
     * Created in the constructor without reference counting, so a single release frees it however
     * many times it was acquired; takeWifiLock also skips acquiring while it is held.
     */
    private WifiLock mWifiLock = null;

    /**
     * Values 0 to 2 equal the reason codes WifiP2pManager passes to ActionListener.onFailure
     * (error, unsupported, busy) and are matched in getActionError.
     */
    public static final int ACTION_SUCCESS = -1;
    public static final int ACTION_ERROR = 0;
    public static final int ACTION_UNSUPPORTED = 1;
    public static final int ACTION_BUSY = 2;

    public WifiDirectManager (Context context) {
        mContext = context;
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mDirectManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (mDirectManager != null) {
            // The channel is bound to the main looper, so the ActionListener, group and peer
            // callbacks below run on the main thread; if the P2P service is missing, mChannel
            // stays null and the P2P calls below are skipped by their mDirectManager checks.
            mChannel = mDirectManager.initialize(mContext, context.getMainLooper(),  null);
        } else {
            MMLog.d("WifiP2pManager is NULL");
        }
        mWifiLock = mWifiManager.createWifiLock(WifiDirectManager.class.getSimpleName());
        mWifiLock.setReferenceCounted(false);
    }

    /**
     * Must precede scanning and any broadcast handling, because the callback methods dereference
     * mCallback and scanDirectPeer refuses to run until isStarted is true; it also forgets any
     * retry device.
     */
    @Override
    public void init(QMOVE_MODE mode, IWifiDirectManagerCallback callback) {
        isStarted = true;
        checkPrevWifiState();
        mCurrentWifiState = mWifiManager.getWifiState();
        this.mMode = mode;
        mCallback = callback;

        mRetryDevice = null;
    }

    private void checkPrevWifiState() {
        if (mPrevWifiState == -1) {
            mPrevWifiState = mWifiManager.getWifiState();
            MMLog.d("mPrevWifiState "+mPrevWifiState);
        }
    }

    /**
     * In SERVER mode only the group or pending connection is removed; in other modes, including
     * before init when mMode is null, the selected device is also cleared, which lets
     * WifiDirectReceiver resume peer refreshes. Wi-Fi is then switched on only if the first
     * recorded state was WIFI_STATE_ENABLED: a recorded WIFI_STATE_ENABLING, for example, leads to
     * setWifiEnabled(false). Releasing the lock last ends the rescan chain, which checks isHeld.
     */
    @Override
    public void release() {
        MMLog.d("");
        isStarted = false;
        if(mMode == QMOVE_MODE.SERVER) {
            setWifiDirectGroupDisable();
        } else {
            removeConnection();
            mSelectDevice = null;
        }
        MMLog.d("mPrevWifiState  + "+mPrevWifiState);
        mWifiManager.setWifiEnabled(mPrevWifiState == WifiManager.WIFI_STATE_ENABLED ? true : false );
        releaseWifiLock();
    }

    @Override
    public void enableWifi() {
        if(!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            MMLog.d("wifi off -> enable");
        }
    }

    @Override
    public void disableWifi() {
      mWifiManager.setWifiEnabled(false);
    }

    /**
     * Sends a push-button WPS connect request with group owner intent 2 on the 0 to 15 scale, so
     * this device leans toward joining as a client. Wi-Fi is switched on first but not awaited.
     * mSelectDevice is set right away whatever the connect result, which is only logged; from then
     * on WifiDirectReceiver stops refreshing peers and passes this device to
     * onWifiDirectStateConnected.
     */
    @Override
    public void selectDirectPeer(WifiP2pDevice device) {
        mLocalWifiP2pDevice = device;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = mLocalWifiP2pDevice.deviceAddress;
        config.groupOwnerIntent = 2;
        config.wps.setup = WpsInfo.PBC;
        mWifiManager.setWifiEnabled(true);

        if(mDirectManager != null) {
            mDirectManager.connect(mChannel, config, new ActionListener() {
                @Override
                public void onFailure(int reason) {
                    MMLog.d("connect - "+reason);
                }
                @Override
                public void onSuccess() {
                    MMLog.d("connect - request Succes");
                }
            });
        }
        mSelectDevice = device;
        setConnectConfigure(device);
    }

    public WifiP2pManager getManager(){
        return mDirectManager;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public void createGroup() {
    }

    public void setConnectConfigure(WifiP2pDevice device) {
        MMLog.d("name = "+device.deviceName+", adr = "+device.deviceAddress);
    }

    public WifiP2pDevice getSelectDevice() {
        return mSelectDevice;
    }

    public WifiP2pDevice getRetryDevice() {
        return mRetryDevice;
    }

    /**
     * Null until the first onWifiNetworkStateChange, in which case isWifiNetworkConnected reports
     * false.
     */
    public NetworkInfo.State getWifiNetworkState() {
        return mCurrentNetworkState;
    }

    public boolean isWifiNetworkConnected() {
        return (NetworkInfo.State.CONNECTED.equals(mCurrentNetworkState));
    }

    /**
     * Asks asynchronously for the current group: as owner the group is removed, otherwise,
     * including when no group exists, a pending connect is cancelled. Nothing is sent when the
     * channel is null.
     */
    public void removeConnection() {
        if (mDirectManager != null && mChannel != null) {
            mDirectManager.requestGroupInfo(mChannel,
                                            new GroupInfoListener() {
                                                @Override
                                                public void onGroupInfoAvailable(WifiP2pGroup group) {
                                                  if(group != null && group.isGroupOwner()){
                                                      MMLog.d("remove Connection - request remove group");
                                                      removeGroup(group);
                                                  } else {
                                                      MMLog.d("remove Connection - request disconnection");
                                                      disconnection();
                                                  }
                                               }
                                   });
        }
    }

    /**
     * Empties the cached peer list first, so a later rescan check sees no group owner. Any
     * throwable from cancelConnect is printed and dropped.
     */
    public void disconnection() {
        mDeviceList.clear();
        if (mDirectManager != null) {
            try {
                mDirectManager.cancelConnect(mChannel, new ActionListener() {
                    @Override
                    public void onFailure(int reason) {
                        MMLog.d("cancelConnect - "+getActionError(reason));
                    }
                    @Override
                    public void onSuccess() {
                        MMLog.d("cancelConnect - Succes");
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The group argument is not passed on; WifiP2pManager removes whatever group the channel
     * currently has.
     */
    public void removeGroup(WifiP2pGroup group ) {
        if (mDirectManager != null) {
            mDirectManager.removeGroup(mChannel, new ActionListener() {
                @Override
                public void onFailure(int reason) {
                    MMLog.d("removeGroup - "+getActionError(reason));
                }
                @Override
                public void onSuccess() {
                    MMLog.d("removeGroup - Succes");
                }
            });
        }
    }

    private void setWifiDirectGroupDisable() {
        removeConnection();
    }

    private void takeWifiLock() {
        if(!mWifiLock.isHeld()){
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

    public int getCurrentWifiState() {
        return mCurrentWifiState;
    }

    /**
     * Gated on the state cached from the last onWifiNetworkStateChange rather than on a fresh
     * query, so before any broadcast it does nothing.
     */
    public void disconnect() {
        MMLog.d(" disconnect");
        if (NetworkInfo.State.CONNECTED.equals(mCurrentNetworkState)){
            mWifiManager.disconnect();
            MMLog.d("Successfully wifi disconnect");
        }
    }

    public WifiInfo getWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * Returns null when WifiUtils yields no AP configuration, otherwise that configuration's SSID
     * as stored.
     */
    public String getEnableApSSID() {
        WifiConfiguration curApConfig = null;
        curApConfig = WifiUtils.getWifiApConfiguration(mContext);
        if (curApConfig == null) {
            return null;
        }
        return curApConfig.SSID;
    }

    // After 10 seconds, scans again unless a group owner has been found
    private void discoverPeersRequestTimer(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MMLog.d("");
                // The lock check ties this to a live session: release drops the lock and clears
                // isStarted, so a pending post then does nothing. scanDirectPeer does not re-post
                // this timer, so each post gives at most one rescan.
                if(mWifiLock.isHeld() && isStarted ) {
                    if (mDeviceList == null ) {
                        scanDirectPeer();
                    } else {
                        // Reduces to: rescan when the list is empty or has no group owner. With
                        // three peers and none owning a group it scans again; with one group owner
                        // among them it logs and stops.
                        if ( (mDeviceList != null && mDeviceList.size() != 0 && !checkGroupOwner(mDeviceList)) || mDeviceList.size() == 0 )  {
                            scanDirectPeer();
                        } else {
                            MMLog.d("[stop] : "+isStarted+" "+mWifiLock.isHeld()+" "+mDeviceList.size());
                        }
                    }
                }
            }
        }, 1000 * 10);
    }

    /**
     * True as soon as any peer reports itself group owner; a null or empty list gives false.
     */
    private boolean checkGroupOwner(List<WifiP2pDevice> deviceList ) {
        if(deviceList == null){
            return false;
        }
        for(WifiP2pDevice device : deviceList){
            if(device.isGroupOwner()){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false before init, after release, or without a P2P manager; true only means the
     * requests were queued, since their outcomes arrive later in the listeners and are just
     * logged. The Wi-Fi lock is taken before the manager check, so it is held even when false is
     * returned for a missing manager. Service requests and local services are cleared on the same
     * channel before discoverPeers is issued; found peers are announced by a PEERS_CHANGED
     * broadcast.
     */
    @Override
    public boolean scanDirectPeer() {
        MMLog.d("");
        if(!isStarted){
            MMLog.d("isStarted false - return");
            return false;
        }
        takeWifiLock();
        if (mDirectManager != null) {
            mDirectManager.clearServiceRequests(mChannel, new ActionListener() {
                @Override
                public void onFailure(int reason) {
                    MMLog.d("clearServiceRequests - onFailure");
                }
                @Override
                public void onSuccess() {
                    MMLog.d("clearServiceRequests - onSuccess");
                }
            });
            mDirectManager.clearLocalServices(mChannel, new ActionListener() {
                @Override
                public void onFailure(int reason) {
                    MMLog.d("clearLocalServices - "+getActionError(reason));
                }
                @Override
                public void onSuccess() {
                    MMLog.d("clearLocalServices - Succes");
                }
            });
            mDirectManager.discoverPeers(mChannel, new ActionListener() {
                @Override
                public void onSuccess() {
                    MMLog.d("discoverPeers - Succes");
                }

                @Override
                public void onFailure(int err) {
                    MMLog.d("discoverPeers - "+getActionError(err));
                }
            });
            return true;
        } else {
          MMLog.e("WifiP2pManager is NULL !!!");
          return false;
        }
    }

    /**
     * -1 is the invalid network id WifiManager uses, so it is only logged.
     */
    public void removeNetwork(int netId) {
        if (netId != -1) {
            MMLog.d("removeNetwork : "+netId);
            mWifiManager.removeNetwork(netId);
        } else {
            MMLog.d("network ID : "+netId);
        }
    }

    /**
     * Intermediate states count as disabled: WIFI_STATE_ENABLING, for example, yields
     * WIFI_DISABLED, and only WIFI_STATE_ENABLED yields WIFI_ENABLED. Values matching no case give
     * UNKNOWN.
     */
    public QMOVE_WIFI_STATE getWifiState() {
        int state = mWifiManager.getWifiState();
        switch (state) {
        case WifiManager.WIFI_STATE_ENABLED:
            return QMOVE_WIFI_STATE.WIFI_ENABLED;
        case WifiManager.WIFI_STATE_DISABLED:
        case WifiManager.WIFI_STATE_DISABLING:
        case WifiManager.WIFI_STATE_ENABLING:
        case WifiManager.WIFI_STATE_UNKNOWN:
            return QMOVE_WIFI_STATE.WIFI_DISABLED;
        case WifiManager.WIFI_AP_STATE_ENABLED:
            return QMOVE_WIFI_STATE.WIFI_AP_ENABLED;
        case WifiManager.WIFI_AP_STATE_DISABLED:
        case WifiManager.WIFI_AP_STATE_DISABLING:
        case WifiManager.WIFI_AP_STATE_ENABLING:
        case WifiManager.WIFI_AP_STATE_FAILED:
            return QMOVE_WIFI_STATE.WIFI_AP_DISABLED;
        default:
            return QMOVE_WIFI_STATE.UNKNOWN;
        }
    }

    /**
     * Looks at the active network of any type, not only Wi-Fi; no active network, or any state but
     * CONNECTED such as CONNECTING, gives DISCONNECTED.
     */
    public QMOVE_CONNECTION_STATE getWifiConnectionState() {
        ConnectivityManager connectivityManager
        = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return QMOVE_CONNECTION_STATE.DISCONNECTED;
        }
        NetworkInfo.State mMobile = activeNetInfo.getState();
        if (NetworkInfo.State.CONNECTED.equals(mMobile)) {
            return QMOVE_CONNECTION_STATE.CONNECTED;
        } else {
            return QMOVE_CONNECTION_STATE.DISCONNECTED;
        }
    }

    /**
     * Caches the P2P network state for the getters and disconnect, then reports an error through
     * the callback only for a DISCONNECTED state while the isConnected flag in the private service
     * preferences is true; the flag defaults to false when absent.
     */
    @Override
    public void onWifiNetworkStateChange(State state) {
        mCurrentNetworkState = state;
        SharedPreferences mPref = mContext.getSharedPreferences("service", Context.MODE_PRIVATE);
        Boolean isConnected  = mPref.getBoolean("isConnected", false);
        if (NetworkInfo.State.DISCONNECTED.equals(state) && isConnected){
            mCallback.onErrorListener(WirelessQMoveErrorCode.COMMUNICATION_CONNECT_EXCEPTION, "wifi direct is disconnected");
        }
    }

    /**
     * Reports the group, then scans after 3 seconds on a Handler bound to the calling thread's
     * looper; if release ran in between, scanDirectPeer returns false without scanning.
     */
    @Override
    public void onWifiDirectStateEnabled(String groupName) {
        mCallback.onWifiDirectGroupEnabled(groupName);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MMLog.d("[onWifiDirectStateEnabled]");
                scanDirectPeer();
            }
        }, 1000 * 3);
    }

    @Override
    public void onWifiDirectDeviceUpdated(String groupName) {
        mCallback.onWifiDirectGroupOwnerDeviceNameChanged(groupName);
    }

    @Override
    public void onWifiDirectStateDisabled(String groupName) {
        mCallback.onWifiDirectGroupDisabled(groupName);
    }

    @Override
    public void onWifiDirectStateConnected(WifiP2pDevice device, String address) {
        mCallback.onWifiDirectConnectionComplete(device, address);
    }

    /**
     * Clears the cached peers and asks for the current list with this object as listener, so the
     * answer arrives in onPeersAvailable.
     */
    @Override
    public void onWifiDirectScanComplete() {
        mDeviceList.clear();
        if (mDirectManager != null) {
            mDirectManager.requestPeers(mChannel, this);
        }
   }

    @Override
    public void onWifiDirectStateChange(int state) {
        mCurrentWifiState = state;
    }

    /**
     * Turns an onFailure reason into a log label; unlisted codes keep their number, so reason 5
     * becomes Error Code : 5.
     */
    private String getActionError(int reason) {
        String reasonString = null;

        switch (reason) {
        case ACTION_ERROR:
            reasonString = "Error Code : 1 (error)";
            break;
        case ACTION_UNSUPPORTED:
            reasonString = "Error Code : 2 (unsupported)";
            break;
        case ACTION_BUSY:
            reasonString = "Error Code : 2 (framework is busy) ";
            break;
        default:
            reasonString = "Error Code : " + reason;
            break;
        }
        return reasonString;
    }

    /**
     * Unlike the variant taking a group name, this scans at once without a delay.
     */
    @Override
    public void onWifiDirectStateEnabled() {
        mCallback.onWifiDirectEnabled();
        scanDirectPeer();
    }

    @Override
    public void onWifiDirectStateDisabled() {
        mCallback.onWifiDirectDisabled();
    }

    /**
     * Keeps every peer in mDeviceList, so the group owner check sees unfiltered peers, but passes
     * the callback only peers whose primaryDeviceType starts with one of the two prefixes; peers
     * with a null type are dropped. The callback gets a new list on each call, possibly empty.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        MMLog.d("");
        mDeviceList.clear();
        mDeviceList.addAll(peers.getDeviceList());
        if (mDeviceList != null || mDeviceList.size() > 0) {
            ArrayList<WifiP2pDevice> refreshedPeersDevice
                = new ArrayList<WifiP2pDevice>();
            for (WifiP2pDevice device : mDeviceList) {
                if (device.primaryDeviceType != null) {
                    if (device.primaryDeviceType.startsWith(CATEGORY_ID_PHONE_1)
                            || device.primaryDeviceType.startsWith(CATEGORY_ID_PHONE_2)) {
                        refreshedPeersDevice.add(device);
                        MMLog.d("P2P device : " + device.deviceName);
                    }
                }
            }
            mCallback.onWifiDirectScanList(refreshedPeersDevice);
        }
    }
}
