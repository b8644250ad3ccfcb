/*
 * Robolectric tests of DiscoveryActivity that replace the Wi-Fi Direct service with the Wifi
 * shadow and drive the screen by sending the system broadcasts a phone would send. The shadow logs
 * the calls that act on discovery and connection in a static list, answers several listeners
 * inside the call, and hands back the peer list, connection info and group a test has stored in
 * its static fields beforehand. open() resets the shared ConnectedDevices and brings a new screen
 * to the front, and formGroup() carries a sender from discovery to a formed group, playing the
 * peer over loopback sockets on port 9001. Only the call log is cleared before each test, so a
 * test sets every other static field it relies on.
 */
package com.cyvinix.sharefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.cyvinix.sharefile.model.ConnectedDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Wifi shadow is installed for every test of the class in place of Robolectric's plain
 * WifiP2pManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiscoveryTest.Wifi.class)
public class DiscoveryTest {

    /**
     * The phone's Wi-Fi Direct service for what Robolectric's shadow leaves out: discovery, the
     * peer list, cancelling a connection, and the connection and group of the current test.
     */
    @Implements(WifiP2pManager.class)
    public static class Wifi extends ShadowWifiP2pManager {
        /**
         * Names of the logged calls in the order they happened; connect entries also carry the
         * target address.
         */
        static List<String> calls = new ArrayList<>();
        /**
         * Read by requestPeers; tests set it before each peers-changed broadcast.
         */
        static WifiP2pDeviceList peers;
        static WifiP2pInfo info;
        static WifiP2pGroup group;
        /**
         * Listener from the latest initialize, kept so a test can report a lost channel to the
         * screen.
         */
        static ChannelListener channelListener;

        @Implementation
        protected Channel initialize(Context context, Looper looper, ChannelListener listener) {
            // Delegates to the base shadow so the screen still gets a working Channel.
            calls.add("initialize");
            channelListener = listener;
            return super.initialize(context, looper, listener);
        }

        @Implementation
        protected void discoverPeers(Channel channel, ActionListener listener) {
            calls.add("discoverPeers");
            // Reports success inside the call, so discovery counts as started before discoverPeers
            // returns.
            listener.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
            // Only logged; its listener is never called.
            calls.add("stopPeerDiscovery");
        }

        @Implementation
        protected void requestPeers(Channel channel, PeerListListener listener) {
            // Hands over peers synchronously, so the list is filled within the broadcast that
            // asked for it.
            listener.onPeersAvailable(peers);
        }

        @Implementation
        protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
            calls.add("connect " + config.deviceAddress);
            // The base shadow handles the listener; this override only adds the call and its
            // address to the log.
            super.connect(channel, config, listener);
        }

        @Implementation
        protected void cancelConnect(Channel channel, ActionListener listener) {
            calls.add("cancelConnect");
            // Cancelling always succeeds at once.
            listener.onSuccess();
        }

        @Implementation
        protected void removeGroup(Channel channel, ActionListener listener) {
            calls.add("removeGroup");
            super.removeGroup(channel, listener);
        }

        @Implementation
        protected void requestConnectionInfo(Channel channel, ConnectionInfoListener listener) {
            // Passes the stored info synchronously; formGroup sets it before the broadcasts that
            // lead to this request.
            listener.onConnectionInfoAvailable(info);
        }

        @Implementation
        protected void requestGroupInfo(Channel channel, GroupInfoListener listener) {
            // Passes the group formGroup built, whose owner or client list names the peer.
            listener.onGroupInfoAvailable(group);
        }
    }

    @Before
    public void resetWifi() {
        // Only the log is cleared; peers, info, group and the channel listener keep what the
        // previous test left.
        Wifi.calls.clear();
    }

    /**
     * Controller of the screen opened last, so the next open() can pause it as a new activity in
     * front would.
     */
    static ActivityController<DiscoveryActivity> shown;

    /** Opens the screen as the Share tab does; the screen shown before goes to the background. */
    static DiscoveryActivity open(String caller) {
        AppStartTest.phone();
        // A new ConnectedDevices per screen, so roles and addresses from an earlier screen cannot
        // end formGroup's wait on getMemberIp().
        DiscoveryActivity.connectedDevices = new ConnectedDevices();
        // Robolectric gives each test a new application, so a controller left from an earlier
        // test, or a screen already finishing, is not paused.
        if (shown != null && shown.get().getApplication() == RuntimeEnvironment.getApplication() && !shown.get().isFinishing()) {
            shown.pause();
        }
        // Carries the same "invokedBy" extra the Share tab puts on its intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscoveryActivity.class)
                .putExtra("invokedBy", caller);
        shown = Robolectric.buildActivity(DiscoveryActivity.class, intent).setup();
        return shown.get();
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the registered receivers, and what they post, before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void p2pState(int state) {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
    }

    static WifiP2pDevice device(String name, String address, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = status;
        return device;
    }

    static void thisDevice(String name, int status) {
        // This device always has the address ending in 01, distinct from every peer used here.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(name, "02:00:00:00:00:01", status)));
    }

    static void connected() {
        // A connected, available Wi-Fi Direct network; formGroup sends it once info and group are
        // set, and the handshake follows it.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, true)));
    }

    /** The peer list shows this one peer, and the user taps it. */
    static void tapPeer(DiscoveryActivity activity, WifiP2pDevice peer) {
        // The list is replaced by this single peer, so it is row 0.
        Wifi.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peer)));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ListView list = (ListView) view(activity, android.R.id.list);
        // A row view is built through the adapter and passed with position 0, which is what the
        // list's item click listener receives.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Runs what the click posted, such as the connecting dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wi-Fi Direct reports a group with this device ("nexus") as owner or member of "pixel" at
     * 127.0.0.1; the test's own socket plays the other side of the handshake on port 9001.
     */
    static DiscoveryActivity formGroup(boolean owner) throws Exception {
        // Opens as sender, whose enabled state starts discovery and shows the peer list that
        // tapPeer needs.
        DiscoveryActivity activity = open("sender");
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        thisDevice("nexus", WifiP2pDevice.AVAILABLE);
        WifiP2pDevice peer = device("pixel", "02:00:00:00:00:02", WifiP2pDevice.AVAILABLE);
        tapPeer(activity, peer);
        // This device is reported connected before any connection info is read.
        thisDevice("nexus", WifiP2pDevice.CONNECTED);
        Wifi.info = new WifiP2pInfo();
        Wifi.info.groupFormed = true;
        Wifi.info.isGroupOwner = owner;
        // The owner address is loopback in both roles, so both ends of the handshake stay inside
        // this process's host.
        Wifi.info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        Wifi.group = new WifiP2pGroup();
        if (owner) {
            Wifi.group.addClient(peer);
            connected();
            // As owner the screen listens on 9001; the test reconnects every 50 ms until it is
            // listening, holds each connection 100 ms, and fails if no member address is stored
            // within 10 seconds.
            for (long end = System.currentTimeMillis() + 10000; DiscoveryActivity.connectedDevices.getMemberIp() == null; ) {
                try (Socket ping = new Socket("127.0.0.1", 9001)) {
                    Thread.sleep(100);
                } catch (IOException notListeningYet) {
                    assertTrue(System.currentTimeMillis() < end);
                    Thread.sleep(50);
                }
            }
        } else {
            Wifi.group.setOwner(peer);
            // As member the screen connects to the owner address on 9001, so the test binds there
            // on loopback with a backlog of 1 before connected() triggers it.
            try (ServerSocket ownerSide = new ServerSocket(9001, 1, InetAddress.getLoopbackAddress())) {
                // accept() then gives up after 10 seconds with a SocketTimeoutException, failing
                // the test instead of hanging.
                ownerSide.setSoTimeout(10000);
                connected();
                // Accepting and closing at once is the whole owner side of the handshake.
                ownerSide.accept().close();
            }
        }
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String initial(View root, int id) {
        // Avatars are TextDrawable instances; getText gives the letter drawn.
        return ((TextDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getText();
    }

    static View view(DiscoveryActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void p2pStateStartsDiscoveryOrShowsTheWifiOffView() {
        DiscoveryActivity sender = open("sender");
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // With the state enabled the shadow saw exactly initialize and then discoverPeers, in that
        // order.
        assertEquals(Arrays.asList("initialize", "discoverPeers"), Wifi.calls);
        assertEquals(View.GONE, view(sender, R.id.initial_loader).getVisibility());
        assertEquals(View.VISIBLE, view(sender, R.id.frag_list).getVisibility());

        // A receiver screen stays on the loader after enabling; the peer list is shown only to a
        // sender.
        DiscoveryActivity receiver = open("receiver");
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        assertEquals(View.VISIBLE, view(receiver, R.id.initial_loader).getVisibility());
        assertEquals(View.GONE, view(receiver, R.id.frag_list).getVisibility());

        // The disabled state reaches the current screen, the receiver, which swaps the loader for
        // the Wi-Fi-off view.
        p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertEquals(View.VISIBLE, view(receiver, R.id.error_404).getVisibility());
        assertEquals(View.GONE, view(receiver, R.id.initial_loader).getVisibility());
        // Its button opens the system Wi-Fi settings.
        view(receiver, R.id.turn_on_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(receiver).getNextStartedActivity().getAction());

        DiscoveryActivity noGps = open("sender");
        // The GPS provider is off before the enabled state arrives, so the screen toasts and
        // finishes instead of showing the list.
        shadowOf((LocationManager) noGps.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        assertEquals("Seems your GPS is disabled.\nEnable it and try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(noGps.isFinishing());
    }

    @Test
    public void peersChangedFillsTheList() {
        DiscoveryActivity activity = open("sender");
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // An empty list gives the no-device status text.
        Wifi.peers = new WifiP2pDeviceList();
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals(activity.getString(R.string.no_device_found), text(activity.getWindow().getDecorView(), R.id.list_status));

        // Three peers, two invited and one without a name, cover both status words and the
        // empty-name avatar.
        Wifi.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                device("pixel", "02:00:00:00:00:02", WifiP2pDevice.AVAILABLE),
                device("galaxy", "02:00:00:00:00:03", WifiP2pDevice.INVITED), device("", "02:00:00:00:00:04", WifiP2pDevice.INVITED))));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals(activity.getString(R.string.search_for_more), text(activity.getWindow().getDecorView(), R.id.list_status));
        ListView list = (ListView) view(activity, android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            WifiP2pDevice peer = (WifiP2pDevice) list.getAdapter().getItem(i);
            assertEquals(peer.deviceName, text(row, R.id.device_name));
            // AVAILABLE shows as "Available" and INVITED as "Invited".
            assertEquals(peer.deviceName.equals("pixel") ? "Available" : "Invited", text(row, R.id.device_details));
            // The avatar holds the first letter in upper case; the appended space makes the
            // expectation " " for the empty name, while "pixel" gives "P".
            assertEquals((peer.deviceName + " ").substring(0, 1).toUpperCase(), initial(row, R.id.peer_device_avatar));
        }
    }

    @Test
    public void tappingAPeerConnectsAndCancelStopsTheConnection() {
        DiscoveryActivity activity = open("sender");
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        thisDevice("nexus", WifiP2pDevice.AVAILABLE);
        tapPeer(activity, device("pixel", "02:00:00:00:00:02", WifiP2pDevice.AVAILABLE));
        // Tapping a peer connects to that peer's address.
        assertTrue(Wifi.calls.contains("connect 02:00:00:00:00:02"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connecting To...", shadowOf(dialog).getTitle().toString());
        assertEquals("pixel", shadowOf(dialog).getMessage().toString());

        // The dialog's negative button cancels: cancelConnect is called, the cancel toast shows
        // and the screen stays open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Wifi.calls.contains("cancelConnect"));
        assertEquals(activity.getString(R.string.cancel_conn), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Wifi.calls.clear();
        // At the moment of the click, refresh logs only cancelConnect.
        view(activity, R.id.refresh_btn).performClick();
        assertEquals(Arrays.asList("cancelConnect"), Wifi.calls);
    }

    @Test
    public void thisDeviceChangedShowsMyNameStatusAndAvatar() {
        DiscoveryActivity activity = open("receiver");
        thisDevice("nexus", WifiP2pDevice.AVAILABLE);
        assertEquals("nexus", text(activity.getWindow().getDecorView(), R.id.my_name));
        assertEquals("Available", text(activity.getWindow().getDecorView(), R.id.my_status));
        // "nexus" gives the avatar "N".
        assertEquals("N", initial(activity.getWindow().getDecorView(), R.id.my_device_avatar));
        // The name is also kept in the shared ConnectedDevices.
        assertEquals("nexus", DiscoveryActivity.connectedDevices.getMyName());
    }

    @Test
    public void disconnectBackAndUpCloseTheScreen() {
        DiscoveryActivity button = open("sender");
        // The disconnect button removes the group, toasts and finishes without asking.
        button.findViewById(R.id.disconnect_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Wifi.calls.contains("removeGroup"));
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isFinishing());

        Wifi.calls.clear();
        DiscoveryActivity back = open("sender");
        // With no connected peer, back also removes the group and finishes without a dialog.
        back.onBackPressed();
        assertTrue(Wifi.calls.contains("removeGroup"));
        assertTrue(back.isFinishing());

        // With a connected peer, back and up ask first; Yes disconnects and closes.
        DiscoveryActivity up = open("sender");
        thisDevice("nexus", WifiP2pDevice.CONNECTED);
        up.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // No leaves the screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(up.isFinishing());
        Wifi.calls.clear();
        // The up button asks the same question; nothing is called on Wi-Fi Direct until it is
        // answered.
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(up.getString(R.string.disconn_dialog), shadowOf(dialog).getMessage().toString());
        assertTrue(Wifi.calls.isEmpty());
        // Yes calls removeGroup alone and closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("removeGroup"), Wifi.calls);
        assertTrue(up.isFinishing());
    }

    @Test
    public void lostChannelIsRetriedOnce() {
        open("sender");
        // The first lost channel shows a retry toast and calls initialize again, the second entry
        // in the log.
        Wifi.channelListener.onChannelDisconnected();
        assertEquals("Channel lost. Trying again", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("initialize", "initialize"), Wifi.calls);
        // A second loss only asks the user to re-enable Wi-Fi; no third initialize is made.
        Wifi.channelListener.onChannelDisconnected();
        assertEquals("Please Re-Enable Wifi.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Wifi.calls.size());
    }

    @Test
    public void connectionMakesThisSideOwnerOrMemberAndTheySwapAddresses() throws Exception {
        // As owner, this side stores the member's loopback address from the handshake and stops
        // peer discovery.
        formGroup(true);
        ConnectedDevices owner = DiscoveryActivity.connectedDevices;
        assertTrue(owner.isOwner());
        assertFalse(owner.isMember());
        assertEquals("127.0.0.1", owner.getMemberIp());
        assertTrue(Wifi.calls.contains("stopPeerDiscovery"));

        // As member, the owner address comes from groupOwnerAddress and no member address is
        // stored.
        formGroup(false);
        ConnectedDevices member = DiscoveryActivity.connectedDevices;
        assertTrue(member.isMember());
        assertFalse(member.isOwner());
        assertEquals("127.0.0.1", member.getOwnerIp());
        assertNull(member.getMemberIp());
    }

    @Test
    public void groupInfoStartsTheServerOnThisSidesPortAndShowsTheTransferView() throws Exception {
        for (boolean owner : new boolean[]{true, false}) {
            DiscoveryActivity activity = formGroup(owner);
            ConnectedDevices devices = DiscoveryActivity.connectedDevices;
            // Each formGroup opens a new screen, and its first started service is the file server.
            Intent service = shadowOf(activity).getNextStartedService();
            assertEquals(FileServerService.class.getName(), service.getComponent().getClassName());
            assertEquals(FileServerService.ACTION_RECEIVE_FILE, service.getAction());
            // The owner listens on getOwnerPort() and the member on getMemberPort(), 8988 and 8989
            // in ConnectedDevices.
            assertEquals(owner ? devices.getOwnerPort() : devices.getMemberPort(), service.getIntExtra("service_port", 0));
            assertEquals("pixel", service.getStringExtra("peer_name"));
            // peer1 shows this device's initial ("nexus") and peer2 the peer's ("pixel").
            assertEquals("N", initial(activity.getWindow().getDecorView(), R.id.peer1));
            assertEquals("P", initial(activity.getWindow().getDecorView(), R.id.peer2));
            // The connecting dialog is dismissed, and the transfer view replaces the peer list and
            // this device's info.
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(View.VISIBLE, view(activity, R.id.main_view).getVisibility());
            assertEquals(View.GONE, view(activity, R.id.frag_list).getVisibility());
            assertEquals(View.GONE, view(activity, R.id.self_info).getVisibility());
        }
        // The ports differ, so each side's server and the other side's sender meet on distinct
        // ports.
        assertTrue(DiscoveryActivity.connectedDevices.getOwnerPort() != DiscoveryActivity.connectedDevices.getMemberPort());
    }
}
