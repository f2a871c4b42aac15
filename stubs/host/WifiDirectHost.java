/*
 * sPeers is static, so the peers in range stay the same across tests and shadow instances until
 * peerInRange changes them.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Stands in for the Android Wi-Fi Direct framework (WifiP2pManager and its broadcasts). Use it as
 * a Robolectric shadow (@Config(shadows = WifiDirectHost.class)). Discovery, connect (Robolectric's
 * own shadow) and cancel requests succeed. requestPeers answers on the main looper with the peers the host has put in
 * range. The static broadcast methods send what the framework sends: the P2P state, peers
 * changed, and connection changed with NetworkInfo CONNECTED and a WifiP2pInfo whose group owner
 * is 127.0.0.1, where the receiving phone stand-in listens.
 */
@Implements(WifiP2pManager.class)
public class WifiDirectHost extends ShadowWifiP2pManager {
    private static final ArrayList<WifiP2pDevice> sPeers = new ArrayList<WifiP2pDevice>();

    /** Puts one phone in range (replacing any other), or none for null. */
    public static void peerInRange(WifiP2pDevice device) {
        sPeers.clear();
        if (device != null) {
            sPeers.add(device);
        }
    }

    /** A phone as Wi-Fi Direct lists it: a name, a MAC and the phone device type. */
    public static WifiP2pDevice phone(String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        // Every phone made here has this same address and type, so two of them cannot be told
        // apart by address.
        device.deviceAddress = "02:00:00:00:00:01";
        device.primaryDeviceType = "10-0050F204-5";
        return device;
    }

    public static void broadcastStateEnabled(Context context) {
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    public static void broadcastPeersChanged(Context context) {
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(sPeers)));
    }

    public static void broadcastConnected(Context context) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        // This device is always a client and never the group owner.
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                0, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        // Discovery always reports success, unlike the framework, which calls onFailure when P2P
        // is busy or unsupported.
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(Channel channel, final PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(sPeers);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(list);
            }
        });
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void clearServiceRequests(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    private static void succeed(final ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }
}
