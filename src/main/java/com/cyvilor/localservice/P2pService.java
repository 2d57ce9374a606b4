/*
 * Discovers Wi-Fi Direct peers and queues each one on the web server under type "p2p". The
 * constructor opens a channel on the main looper and registers for peer-list changes, and only
 * then starts discovery. Every change broadcast re-reads the whole peer list.
 */
package com.cyvilor.localservice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import org.json.JSONObject;

public class P2pService {

    LocalService context;
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;

    class P2pReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context c, Intent intent) {
            manager.requestPeers(channel, peers -> {
                // Every peer in the list is pushed again on each change, so one peer can appear
                // several times. JSONObject.quote escapes the name, while the MAC is placed
                // unescaped between literal quotes.
                for (WifiP2pDevice device : peers.getDeviceList())
                    context.getWebServer().pushData("{\"mac\":\"" + device.deviceAddress + "\",\"name\":" + JSONObject.quote(device.deviceName) + "}", "p2p");
            });
        }
    }

    @SuppressLint("MissingPermission")
    P2pService(LocalService context) {
        this.context = context;
        manager = context.getSystemService(WifiP2pManager.class);
        channel = manager.initialize(context, context.getMainLooper(), null);
        context.registerReceiver(new P2pReceiver(), new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        manager.discoverPeers(channel, null);
    }
}
