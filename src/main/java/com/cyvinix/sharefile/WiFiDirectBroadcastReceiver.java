/*
 * Relays Wi-Fi Direct system broadcasts to the DiscoveryActivity it was built with. A state change
 * either starts discovery or clears the screen. A peer change asks the manager for the peer list
 * on behalf of the list fragment. A connection change either fetches connection and group info or
 * resets the activity, and a change to this device updates its shown status.
 */
package com.cyvinix.sharefile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver
{
    /**
     * The manager and channel are used for every request. When manager is null, peer and
     * connection events are skipped.
     */
    private WifiP2pManager manager;
    private Channel channel;
    private DiscoveryActivity activity;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, Channel channel, DiscoveryActivity activity) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }
    /**
     * Handles the Wi-Fi Direct system broadcasts and forwards each event to the discovery activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
    	
		// Any state other than WIFI_P2P_STATE_ENABLED counts as disabled, including the default of
		// -1 when the extra is missing.
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) 
        {
            // Check to see if Wi-Fi is enabled and notify appropriate activity
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            Log.d(FirstActivity.TAG, "P2P State Changed - "+state);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) 
            {
                // Wifi Direct is enabled.
                Log.i(FirstActivity.TAG, "Wifi Direct Enabled.");
                activity.setIsWifiP2pEnabled(true);
                activity.startDiscovery();
            } else 
            {
                // Wi-Fi Direct is not enabled.                
                Log.i(FirstActivity.TAG, "Wifi Direct Disabled.");
                activity.setIsWifiP2pEnabled(false);
                activity.setError404();
                activity.resetData();
            }
        } 
		else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) 
        {
            // Call WifiP2pManager.requestPeers() to get a list of current peers
            if (manager != null) 
            {
                // Without fine location, the peer list is not requested. Instead, the activity
                // asks for the permission with code 101 and this event is dropped, so the list
                // refreshes only on a later peer change.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                    return;
                }
                // The fragment with id frag_list receives the peer list, so it must implement
                // PeerListListener or the cast fails.
                manager.requestPeers(channel, (PeerListListener) activity.getSupportFragmentManager().findFragmentById(R.id.frag_list));
            }
            Log.d(FirstActivity.TAG,"P2P peers changed");
        } 
		else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) 
        {
            if (manager == null) 
            {
                return;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            if (networkInfo.isConnected()) 
            {

                // we are connected with the other device, request
                // connection info to find group owner IP
                manager.requestConnectionInfo(channel, activity);
                // Once connected, discovery is stopped. The activity receives both connection
                // info, which holds the group owner address, and group info through its listener
                // interfaces.
                manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(FirstActivity.TAG, "Peer Discovery Stopped");
                    }

                    @Override
                    public void onFailure(int i) {
                        Log.e(FirstActivity.TAG, "Error in stopping peer discovery.");
                    }
                });
                manager.requestGroupInfo(channel, activity);
            } 
            else 
            {
                // It's a disconnect                
                activity.resetData();
            }
        } 
		else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) 
        {
            WifiP2pDevice wifip2pdevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // getDeviceStatus also logs the raw status code.
            Log.d(FirstActivity.TAG, "My Status Changed to " + FirstActivity.getDeviceStatus(wifip2pdevice.status));
            activity.updateThisDevice(wifip2pdevice);
        }
    }
}
