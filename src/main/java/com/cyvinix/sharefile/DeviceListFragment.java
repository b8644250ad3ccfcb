/*
 * Shows the Wi-Fi Direct peers found by discovery as a tappable list and passes the user's choices
 * to the host activity. The peers list is shared with WiFiPeerListAdapter, so onPeersAvailable and
 * clearPeers change it in place and then notify the adapter to redraw. Tapping a row builds a
 * push-button connection config for that peer, and the refresh button asks for cancelDisconnect.
 * Both go through DeviceActionListener, which the host activity must implement or the casts throw
 * ClassCastException.
 */
package com.cyvinix.sharefile;

import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends ListFragment implements WifiP2pManager.PeerListListener {

    /**
     * Backing list for the adapter; it is refilled in place and never replaced, because the
     * adapter holds this same object.
     */
    private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    protected TextView listStatus;
    protected LinearLayout availableDevicesView;
    protected LottieAnimationView refresh;
    View mContentView = null;
    /**
     * Shared by every row; each bind picks a fresh random color from it, so a peer's avatar color
     * can change when its row is redrawn.
     */
    public ColorGenerator generator = ColorGenerator.MATERIAL;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is installed here, before any peer results arrive; onPeersAvailable and
        // clearPeers cast getListAdapter() and would fail if it were still null.
        this.setListAdapter(new WiFiPeerListAdapter(getActivity(),  R.layout.row_devices, peers));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.device_list, null);

        availableDevicesView = mContentView.findViewById(R.id.peers_info);

        listStatus = mContentView.findViewById(R.id.list_status);

        refresh = mContentView.findViewById(R.id.refresh_btn);

        // The click only calls cancelDisconnect on the host activity, which decides what that
        // does.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceActionListener)getActivity()).cancelDisconnect();
            }
        });

        return mContentView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes the same peers list that the adapter shows.
        WifiP2pDevice device = (WifiP2pDevice) getListAdapter().getItem(position);
        WifiP2pConfig config = new WifiP2pConfig();
        // Push-button WPS, so neither side has to enter a PIN.
        config.wps.setup = WpsInfo.PBC;
        config.deviceAddress = device.deviceAddress;
        ((DeviceActionListener) getActivity()).connect(config, device.deviceName);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerList) {
        // Peer results are applied only when DiscoveryActivity.caller is "sender" in any letter
        // case; for any other role the list is left as it was.
        if("sender".equalsIgnoreCase(DiscoveryActivity.caller)) {
            peers.clear();
            // A full replace rather than a merge, so peers that dropped out of discovery disappear
            // from the list.
            peers.addAll(peerList.getDeviceList());
            ((WiFiPeerListAdapter) getListAdapter()).notifyDataSetChanged();
            // An empty result reads as no devices found; any other count keeps inviting further
            // search.
            if (peers.size() == 0) {
                Log.d("ShareDroid", "No devices found");
                listStatus.setText(R.string.no_device_found);
                return;
            }
            else{
                listStatus.setText(R.string.search_for_more);
            }
        }
    }

    /**
     * Array adapter for ListFragment that maintains WifiP2pDevice list.
     */
    private class WiFiPeerListAdapter extends ArrayAdapter<WifiP2pDevice> {

        private List<WifiP2pDevice> items;

        public WiFiPeerListAdapter(Context context, int textViewResourceId,
                                   List<WifiP2pDevice> objects) {
            super(context, textViewResourceId, objects);
            // items is the same list passed in, so it follows peers without a copy.
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new row is inflated only when there is no recycled one to reuse.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_devices, null);
            }
            WifiP2pDevice device = items.get(position);
            if (device != null) {
                // A peer may report an empty name during discovery; its avatar then shows no letter.
                char peerDeviceInitial = device.deviceName.isEmpty() ? ' ' : device.deviceName.charAt(0);
                // Example: a peer named "pixel" gets the letter "P".
                String peerDeviceInitialCap = Character.toString(peerDeviceInitial).toUpperCase();

                TextDrawable textDrawable = TextDrawable.builder().buildRound(peerDeviceInitialCap, generator.getRandomColor());


                ImageView peerDeviceAvatar = v.findViewById(R.id.peer_device_avatar);
                peerDeviceAvatar.setImageDrawable(textDrawable);

                TextView top = v.findViewById(R.id.device_name);
                TextView bottom = v.findViewById(R.id.device_details);
                if (top != null) {
                    top.setText(device.deviceName);
                }
                if (bottom != null) {
                    // The numeric status code is turned into text by
                    // FirstActivity.getDeviceStatus.
                    bottom.setText(FirstActivity.getDeviceStatus(device.status));
                }
            }
            return v;

        }
    }

    public void clearPeers() {
        // Empties the shared list, then tells the adapter so the list is redrawn empty.
        peers.clear();
        ((WiFiPeerListAdapter) getListAdapter()).notifyDataSetChanged();
    }


    public interface DeviceActionListener {

        void cancelDisconnect();

        void connect(WifiP2pConfig config, String deviceName);

        void disconnect();
    }

}
