/*
 * One static peer list is shared by all instances: place adds a peer and broadcasts, discoverPeers
 * empties the list, and requestPeers passes a snapshot of it.
 */
package com.cyvilor.localservice;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/**
 * Stand-in for the system's Wi-Fi Direct side (not the app's code), a WifiP2pManager shadow registered in
 * robolectric.properties: discovery succeeds; requestPeers gives the peers placed since, each place() sending
 * WIFI_P2P_PEERS_CHANGED_ACTION.
 */
@Implements(WifiP2pManager.class)
public class WifiDirect extends ShadowWifiP2pManager {
    private static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();

    public static void place(String mac, String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = mac;
        device.deviceName = name;
        synchronized (peers) {
            peers.add(device);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        synchronized (peers) {
            peers.clear();
        }
        // The success callback runs on the main looper whatever the channel, unlike
        // WifiP2pManager, which uses the channel's looper.
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList list;
        synchronized (peers) {
            list = new WifiP2pDeviceList(peers);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }
}
