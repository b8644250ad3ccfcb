/*
 * Runs a Wi-Fi Direct file sharing session: it finds peers, connects to one, learns both devices'
 * addresses, then hands sending and receiving to background services while showing their progress.
 * onCreate looks up the views, asks for storage permissions, fills the P2P intent filter and
 * registers the transfer receiver. onResume and onPause register and drop a
 * WiFiDirectBroadcastReceiver built with this activity. Once a group forms,
 * onConnectionInfoAvailable records the owner address and runs a one-shot socket exchange on port
 * 9001 so the owner learns the member's address. onGroupInfoAvailable then records the peer name
 * and starts FileServerService, and files picked later go to FileTransferService. The static
 * connectedDevices holds the names, addresses, ports and roles that these steps share.
 */
package com.cyvinix.sharefile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.cyvinix.sharefile.model.ConnectedDevices;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The four interfaces map to the callbacks below: ChannelListener to onChannelDisconnected,
 * DeviceActionListener to connect, disconnect and cancelDisconnect, and the two info listeners to
 * onConnectionInfoAvailable and onGroupInfoAvailable.
 */
public class DiscoveryActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener,
        DeviceListFragment.DeviceActionListener, WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener {

    private static final String TAG = "ShareDroid";

    /**
     * Request code for the document picker that the send button opens. The picked files come back
     * in onActivityResult.
     */
    protected static final int CHOOSE_FILE_RESULT_CODE = 20;

    /**
     * Filled in onCreate with the four Wi-Fi Direct actions, and used on each resume to register
     * the P2P receiver.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    private WifiP2pManager manager;
    /**
     * Set from outside through setIsWifiP2pEnabled. startDiscovery changes the UI and starts peer
     * discovery only while this is true.
     */
    private boolean isWifiP2pEnabled = false;
    /**
     * Allows one channel re-initialization after a loss. It is set to true on the first retry and
     * nothing in this class sets it back, so every later loss only shows a toast.
     */
    private boolean retryChannel = false;
    /**
     * Taken from the "invokedBy" extra. The value "sender", in any letter case, shows the peer
     * list when discovery succeeds and dismisses the connecting dialog when the group forms.
     */
    public static String caller;

    /**
     * When a broadcast with this action arrives, ftBroadcastReceiver switches the screen to the
     * cancelled state.
     */
    protected static final String INTERRUPT_TRANSFER = "com.cyvinix.sharefile.INTERRUPT_TRANSFER";
    /**
     * When this action arrives, ftBroadcastReceiver updates only the data counter text.
     */
    protected static final String UPDATE_DATA_COUNTER = "com.cyvinix.sharefile.DiscoveryActivity.dataCounter";
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver receiver = null;
    public LinearLayout initialLoader;
    private LinearLayout myDeviceInfo;
    protected TextView currentMode, dataCounter, fileCounter;
    protected LottieAnimationView transferDone;
    protected ProgressBar horizontalBar;
    /**
     * Holds whichever dialog was shown last: the "Connecting To..." dialog from connect or the
     * leave confirmation. onGroupInfoAvailable dismisses it on the sender side.
     */
    protected AlertDialog dialog;
    protected Button disconnect, sendFiles, seeFiles, enableWifi;
    protected ImageButton cancelTransfer;
    /**
     * Built once in onCreate. Back and up navigation create a fresh dialog from it each time this
     * device is connected.
     */
    private AlertDialog.Builder disconnectDialog = null ;
    private LinearLayout transferringView, connectionView, actionView, error404;
    /**
     * Static, so one instance is shared by every instance of this activity in the process. It
     * carries names, IPs, ports and the owner/member role from the connection callbacks to the
     * send and receive services.
     */
    protected static ConnectedDevices connectedDevices = new ConnectedDevices();
    private TextView myDeviceName, myDeviceStatus, connectedText;
    private ImageView myAvatar, peer1, peer2;

    private DeviceListFragment deviceListFragment;
    /**
     * This device's own P2P info, as last passed to updateThisDevice. Its status decides whether
     * leaving asks for confirmation and whether files may be sent.
     */
    private WifiP2pDevice device;
    /**
     * Last connection info handed to onConnectionInfoAvailable.
     */
    private WifiP2pInfo info;
    /**
     * Static flag that the cancel button sets to true. Nothing in this class sets it back to
     * false.
     */
    protected static boolean shouldStop = false;
    /**
     * Assigned in onCreate. The static isGpsEnabled reads it, so that method needs onCreate to
     * have run first.
     */
    private static LocationManager locationManager = null;
    /**
     * Thread for the one-shot address exchange. Each onConnectionInfoAvailable call that sees a
     * formed group replaces it.
     */
    private Thread worker;

    private ScrollView mainView;

    public void setIsWifiP2pEnabled(boolean wifiP2pEnabled) {
        this.isWifiP2pEnabled = wifiP2pEnabled;
    }

    /**
     * Reports whether the GPS location provider is on. startDiscovery uses it on API levels above
     * M.
     */
    public static boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones used in startDiscovery and onCreate. Each request
        // asks for a single permission, so only grantResults[0] is read. A denial closes the
        // activity. Code 101 from connect() has no case here. A request cut short, such as the
        // second of two asked back to back in onCreate, comes back with empty arrays and is ignored.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 1:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Location permission Denied!");
                    DiscoveryActivity.this.finish();
                }
                break;
            case 2:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Read permission Denied!");
                    DiscoveryActivity.this.finish();
                }
                break;
            case 3:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Write permission Denied!");
                    DiscoveryActivity.this.finish();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver on each resume pairs with the unregister in onPause, so Wi-Fi Direct
        // events are handled only while the screen is in the foreground.
        receiver = new WiFiDirectBroadcastReceiver(manager, channel, this);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Unregisters ftBroadcastReceiver, which onCreate registered.
        super.onDestroy();
        // However the screen is left, its transfer updates stop with it.
        unregisterReceiver(ftBroadcastReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // When this device's state is unknown or not CONNECTED, leaving tears the group down and
        // closes at once. Otherwise a non-cancelable confirmation dialog appears, and its Yes
        // button calls disconnect and finish.
        if (device == null || device.status != WifiP2pDevice.CONNECTED) {
            Log.i(TAG, "Discovery Activity Stopped.");
            this.disconnect();
            finish();
        } else {
            dialog = disconnectDialog.create();
            dialog.setCancelable(false);
            dialog.show();
        }
        // Returning true marks up navigation as handled, so the framework does not also navigate.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Applies the same rule as up navigation, so the back key and the up arrow behave the
        // same.
        if (device == null || device.status != WifiP2pDevice.CONNECTED) {
            Log.i(TAG, "Discovery Activity Stopped.");
            this.disconnect();
            finish();
        } else {
            dialog = disconnectDialog.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Shows the unavailable state. It hides the loader, this device's info and the peer list, sets
     * the status text for UNAVAILABLE, and reveals the error view.
     */
    public void setError404(){
        if (initialLoader.isShown()) {
            initialLoader.setVisibility(View.GONE);
        }
        myDeviceInfo.setVisibility(View.GONE);
        deviceListFragment.availableDevicesView.setVisibility(View.GONE);
        myDeviceStatus.setText(FirstActivity.getDeviceStatus(WifiP2pDevice.UNAVAILABLE));
        error404.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false at the first failing step, in this order: the Wi-Fi Direct feature flag, the
     * Wi-Fi service, the P2P service, then the channel. On true, manager and channel are set for
     * every later P2P call.
     */
    private boolean initializeP2P() {
        // Device capability definition check
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            Log.e(TAG, "Wi-Fi Direct is not supported by this device.");
            return false;
        }
        // Hardware capability check
        @SuppressLint("WifiManagerLeak")
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.e(TAG, "Cannot get Wi-Fi Service.");
            return false;
        }

        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager == null) {
            Log.e(TAG, "Cannot get Wi-Fi Direct Service.");
            return false;
        }

        // Passing the main looper makes Wi-Fi Direct callbacks run on the UI thread, so they may
        // touch views directly. Loss of the channel is reported to onChannelDisconnected.
        channel = manager.initialize(this, getMainLooper(), this);
        if (channel == null) {
            Log.e(TAG, "Cannot initialize Wi-Fi Direct.");
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // Assigned here, before startDiscovery can call isGpsEnabled.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        caller = getIntent().getStringExtra("invokedBy");

        // Codes 2 and 3 match the cases in onRequestPermissionsResult, where a denial of either
        // closes the activity.
        int READ_STORAGE_PERMISSION_REQUEST_CODE = 2;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_PERMISSION_REQUEST_CODE);
        }

        int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 3;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION_REQUEST_CODE);
        }

        /*My Device UI*/
        myDeviceInfo = findViewById(R.id.self_info);
        myAvatar = findViewById(R.id.my_device_avatar);
        myDeviceName = findViewById(R.id.my_name);
        myDeviceStatus = findViewById(R.id.my_status);
        /*Initial loader UI*/
        initialLoader = findViewById(R.id.initial_loader);
        // The loader stays visible until discovery succeeds on the sender side or a group forms.
        initialLoader.setVisibility(View.VISIBLE);
        /*Fragment*/
        deviceListFragment = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_list);

        /*Enable Wifi Button (when disabled)*/
        enableWifi = findViewById(R.id.turn_on_wifi);

        /* 404 view*/
        error404 = findViewById(R.id.error_404);
        error404.setVisibility(View.GONE);

        // These four actions are the Wi-Fi Direct broadcasts the P2P receiver gets while
        // registered.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // finish() only schedules the close. onCreate keeps running, and the view setup below
        // still takes place.
        if (!initializeP2P()) {
            Log.e(TAG, "Failed to initialize P2P.");
            DiscoveryActivity.this.finish();
        }

        mainView = findViewById(R.id.main_view);

        // Transferring View
        connectionView = findViewById(R.id.connection_view);
        connectedText = findViewById(R.id.connected_text);
        transferringView = findViewById(R.id.transferring_view);
        transferringView.setVisibility(View.GONE);
        actionView = findViewById(R.id.action_view);
        peer1 = findViewById(R.id.peer1);
        peer2 = findViewById(R.id.peer2);
        fileCounter = findViewById(R.id.file_counter);
        dataCounter = findViewById(R.id.data_counter);
        currentMode = findViewById(R.id.current_mode);
        horizontalBar = findViewById(R.id.data_progressbar);
        cancelTransfer = findViewById(R.id.cancel_button);
        transferDone = findViewById(R.id.transfer_done);
        seeFiles = findViewById(R.id.see_files);
        disconnect = findViewById(R.id.disconnect_btn);
        sendFiles = findViewById(R.id.send_files_btn);
        // Only configured here. Each confirmation dialog is created from it when back or up
        // navigation is used while connected.
        disconnectDialog = new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert_Bridge);
        disconnectDialog.setTitle(R.string.disconnect_peer_button);
        disconnectDialog.setMessage(R.string.disconn_dialog);
        disconnectDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "Discovery Activity Stopped.");
                DiscoveryActivity.this.disconnect();
                finish();
            }
        });
        // A null listener on No just dismisses the dialog and keeps the session.
        disconnectDialog.setNegativeButton(R.string.no, null);

        // Between the two filters, the transfer receiver gets SEND_FILE, RECEIVE_FILE and
        // INTERRUPT_TRANSFER.
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.cyvinix.sharefile.SEND_FILE");
        filter1.addAction(INTERRUPT_TRANSFER);

        IntentFilter filter2 = new IntentFilter();
        filter1.addAction("com.cyvinix.sharefile.RECEIVE_FILE");
        filter2.addAction(INTERRUPT_TRANSFER);

        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from within this app reach the
        // receiver.
        ContextCompat.registerReceiver(this, ftBroadcastReceiver, filter1, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, ftBroadcastReceiver, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);

        enableWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user turns Wi-Fi on in system settings. This screen never changes the Wi-Fi
                // state itself.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        seeFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the Download/ShareDroid path under external storage as a plain path Uri
                // and sends a view intent with a directory MIME type. An app that handles that
                // type can then open the folder.
                String location = Environment.getExternalStorageDirectory() + File.separator + "Download" + File.separator + "ShareDroid";
                Log.d(TAG, String.valueOf(Environment.getExternalStorageDirectory()));
                Uri selectedUri = Uri.parse(location);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(selectedUri, "vnd.android.document/directory");
                startActivity(intent);
            }
        });

        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disconnect() ends by finishing the activity, and onDestroy stops transfer updates.
                DiscoveryActivity.this.disconnect();
            }
        });

        sendFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Files may be picked only while this device reports CONNECTED. In any other state
                // it shows a toast and closes the screen.
                if (device.status == WifiP2pDevice.CONNECTED) {
                    // Clears the completion marker and the see-files button left by an earlier
                    // transfer before a new pick.
                    if (transferDone.getVisibility() == View.VISIBLE) {
                        transferDone.setVisibility(View.GONE);
                        seeFiles.setVisibility(View.GONE);
                    }
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    // Multiple selection of any MIME type. Persistable and read grants are
                    // requested with the picked document URIs.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("*/*");
                    startActivityForResult(intent, CHOOSE_FILE_RESULT_CODE);
                } else {
                    Toast.makeText(getApplicationContext(), "Sorry! You're Disconnected.\nTry connecting again.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        cancelTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only raises the static flag and confirms with a toast. The screen changes to the
                // cancelled state only when an INTERRUPT_TRANSFER broadcast arrives.
                shouldStop = true;
                Toast.makeText(getApplicationContext(), "Stopping Transfer", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void startDiscovery() {
        // GPS must be on above API level M. finish() does not return, so the checks below still
        // run in the same call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (!isGpsEnabled()) {
                Toast.makeText(getApplicationContext(), "Seems your GPS is disabled.\nEnable it and try again!",
                        Toast.LENGTH_LONG).show();
                DiscoveryActivity.this.finish();
            }
        }

        // When P2P is enabled, this shows this device as available and hides the peer list until
        // discovery succeeds.
        if (isWifiP2pEnabled) {
            error404.setVisibility(View.GONE);
            myDeviceInfo.setVisibility(View.VISIBLE);
            myDeviceStatus.setText(FirstActivity.getDeviceStatus(WifiP2pDevice.AVAILABLE));
            deviceListFragment.availableDevicesView.setVisibility(View.GONE);

            // Code 1 matches onRequestPermissionsResult, where a denial closes the activity.
            // discoverPeers is called right away, without waiting for the user's answer.
            int DISCOVER_PEERS_PERMISSION_REQUEST_CODE = 1;
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, DISCOVER_PEERS_PERMISSION_REQUEST_CODE);
            }

            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // The sender side swaps the loader for the peer list. Other callers keep the
                    // loader until onGroupInfoAvailable hides it.
                    if ("sender".equalsIgnoreCase(caller)) {
                        initialLoader.setVisibility(View.GONE);
                        deviceListFragment.availableDevicesView.setVisibility(View.VISIBLE);
                    } else
                        initialLoader.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int reason) {
                    // The WifiP2pManager failure reason code is appended directly to the message.
                    Toast.makeText(getApplicationContext(), "No Device Found." + reason, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Created as a field initializer, registered in onCreate and unregistered in onDestroy. Each
     * action is tested by its own if, so exactly one branch matches any given action.
     */
    BroadcastReceiver ftBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (UPDATE_DATA_COUNTER.equals(intent.getAction())) {
                dataCounter.setText(intent.getStringExtra("data"));
            }

            if ("com.cyvinix.sharefile.SEND_FILE".equals(intent.getAction())) {
                currentMode.setText(intent.getStringExtra("mode"));
                fileCounter.setText(intent.getStringExtra("filecounter"));
                dataCounter.setText(intent.getStringExtra("data"));
                // The "last" extra defaults to false, so an update without it leaves the
                // in-progress controls on screen.
                boolean isLastTransfer = intent.getBooleanExtra("last", false);
                if (isLastTransfer) {
                    currentMode.setText(R.string.transfer_completed);
                    horizontalBar.setVisibility(View.GONE);
                    cancelTransfer.setVisibility(View.GONE);
                    transferDone.setVisibility(View.VISIBLE);
                    sendFiles.setVisibility(View.VISIBLE);
                } else {
                    sendFiles.setVisibility(View.GONE);
                    horizontalBar.setVisibility(View.VISIBLE);
                    cancelTransfer.setVisibility(View.VISIBLE);
                    transferDone.setVisibility(View.GONE);
                }
            }

            // The sending side shows the transferring view in onActivityResult, so only the
            // receive path has to switch it on here.
            if ("com.cyvinix.sharefile.RECEIVE_FILE".equals(intent.getAction())) {
                transferringView.setVisibility(View.VISIBLE);
                connectedText.setVisibility(View.GONE);
                currentMode.setText(intent.getStringExtra("mode"));
                fileCounter.setText(intent.getStringExtra("filecounter"));
                dataCounter.setText(intent.getStringExtra("data"));
                boolean isLastTransfer = intent.getBooleanExtra("last", false);
                if (isLastTransfer) {
                    currentMode.setText(R.string.transfer_completed);
                    horizontalBar.setVisibility(View.GONE);
                    cancelTransfer.setVisibility(View.GONE);
                    transferDone.setVisibility(View.VISIBLE);
                    // Only a completed receive shows the success toast. A completed send just
                    // shows the marker.
                    Toast.makeText(getApplicationContext(), R.string.transfer_success, Toast.LENGTH_LONG).show();
                    sendFiles.setVisibility(View.VISIBLE);
                } else {
                    sendFiles.setVisibility(View.GONE);
                    horizontalBar.setVisibility(View.VISIBLE);
                    cancelTransfer.setVisibility(View.VISIBLE);
                    transferDone.setVisibility(View.GONE);
                }
            }

            // Cancelled state: the progress, completion and cancel controls are hidden and the
            // send button comes back for another try.
            if (INTERRUPT_TRANSFER.equals(intent.getAction())) {
                currentMode.setText(R.string.transfer_cancel);
                horizontalBar.setVisibility(View.GONE);
                transferDone.setVisibility(View.GONE);
                cancelTransfer.setVisibility(View.GONE);
                seeFiles.setVisibility(View.GONE);
                sendFiles.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Stores this device, then draws a round avatar from the uppercased first letter of its name
     * in a random Material color chosen on each call. An empty device name makes charAt(0) throw.
     * The name is also saved in connectedDevices for onGroupInfoAvailable.
     */
    public void updateThisDevice(WifiP2pDevice device) {
        this.device = device;
        char c = device.deviceName.charAt(0);
        ColorGenerator generator = ColorGenerator.MATERIAL;

        TextDrawable myInitial = TextDrawable.builder().buildRound(Character.toString(c).toUpperCase(), generator.getRandomColor());
        myAvatar.setImageDrawable(myInitial);
        myDeviceName.setText(device.deviceName);
        connectedDevices.setMyName(device.deviceName);
        myDeviceStatus.setText(FirstActivity.getDeviceStatus(device.status));
    }

    @Override
    public void connect(final WifiP2pConfig config, final String deviceName) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Code 101 has no case in onRequestPermissionsResult, and the connect call below does
            // not wait for the user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        }
        // onSuccess means only that the request was accepted. The group forms later, through the
        // connection and group info callbacks.
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(DiscoveryActivity.this,
                        R.style.Theme_MaterialComponents_Light_Dialog_Alert_Bridge);
                dialog.setTitle("Connecting To...");

                // The peer's name is recorded now. onGroupInfoAvailable overwrites it with the
                // name the group reports.
                connectedDevices.setYourName(deviceName);
                dialog.setMessage(deviceName);
                dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel goes through cancelDisconnect, which chooses between aborting the
                        // invitation and tearing down the group based on this device's status.
                        DiscoveryActivity.this.cancelDisconnect();
                    }
                });
                DiscoveryActivity.this.dialog = dialog.create();
                DiscoveryActivity.this.dialog.setCancelable(false);
                DiscoveryActivity.this.dialog.show();
            }
            @Override
            public void onFailure(int reason) {
                Toast.makeText(getApplicationContext(), "Unable to connect.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void disconnect() {
        // removeGroup is asynchronous, so its toast or log shows after the code below has already
        // finished the activity.
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(int reasonCode) {
                Log.d(TAG, "Disconnect failed." + reasonCode);
            }

            @Override
            public void onSuccess() {
                Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
            }
        });
        try {
            // Looks up every public method named deletePersistentGroup by reflection. Each one is
            // called with netIds 0 through 31 and a null listener. The first exception ends the
            // loop and is only logged.
            for (Method method : manager.getClass().getMethods()) {
                if (method.getName().equals("deletePersistentGroup")) {
                    for (int netId = 0; netId < 32; netId++) {
                        method.invoke(manager, channel, netId, null);
                    }
                }
            }
            Log.i(TAG, "Wifi Groups erased.");
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete Persistent Groups.");
            e.printStackTrace();
        }
        // Always reached, whether the group calls succeed or not, so every path through disconnect
        // closes this screen.
        finish();
    }

    /**
     * Clears the peer list in the fragment, if the fragment exists.
     */
    public void resetData() {
        DeviceListFragment fragment = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_list);
        if (fragment != null) {
            fragment.clearPeers();
        }
    }

    @Override
    public void onChannelDisconnected() {
        // On the first loss, the peer list is cleared and the channel is initialized again with
        // the same looper and listener. Once retryChannel is true, any later loss only asks the
        // user to re-enable Wi-Fi.
        if (manager != null && !retryChannel) {
            Toast.makeText(getApplicationContext(), "Channel lost. Trying again", Toast.LENGTH_LONG).show();
            resetData();
            retryChannel = true;
            manager.initialize(this, getMainLooper(), this);
        } else {
            Toast.makeText(getApplicationContext(), "Please Re-Enable Wifi.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void cancelDisconnect() {
        if (manager != null) {
            // An unknown or CONNECTED device gets a full disconnect, which also closes the screen.
            // AVAILABLE or INVITED cancels the pending invitation. Any other status does nothing.
            if (device == null || device.status == WifiP2pDevice.CONNECTED) {
                disconnect();
            } else if (device.status == WifiP2pDevice.AVAILABLE || device.status == WifiP2pDevice.INVITED) {
                manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(getApplicationContext(), R.string.cancel_conn, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailure(int reasonCode) {
                        Toast.makeText(getApplicationContext(), "Refreshing", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo info) {
        this.info = info;
        Log.d(TAG, "Connection Info Available - " + info.toString());
        // The owner address is stored before the role is decided, because the member needs it for
        // its ping and later for sending.
        connectedDevices.setOwnerIp(info.groupOwnerAddress.getHostAddress());
        // Three cases: group owner, member, or no group formed. In the last case only the fields
        // above are updated.
        if (info.groupFormed && info.isGroupOwner) {
            Log.i(TAG, "I am an owner.");
            connectedDevices.setOwner(true);
            // Owner waits for the member's ping to learn its address
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!worker.isInterrupted()) {
                        // Port 9001 must match the port the member connects to below. accept()
                        // blocks this worker until the member's ping arrives. Only the peer's
                        // address is read, and then both sockets are closed.
                        try (ServerSocket serverSocket = new ServerSocket(9001);
                             Socket clientSocket = serverSocket.accept()) {
                            Log.i(TAG, "Connection Established.");
                            InetAddress inetAddress = clientSocket.getInetAddress();
                            connectedDevices.setMemberIp(inetAddress.getHostAddress());
                            Log.d(TAG, "Member IP - " + inetAddress.getHostAddress());
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred at owner server ->" + e.getMessage());
                        }
                    }
                }
            });
            // connectedDevices is static, so a member IP learned earlier skips the server
            // entirely. For example, a second callback in the same session finds memberIp set and
            // starts no thread.
            if (connectedDevices.getMemberIp() == null) {
                worker.start();
            }
        } else if (info.groupFormed) {
            Log.i(TAG, "I am a member.");
            connectedDevices.setMember(true);
            // Member pings the owner so the owner can learn the member's address
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                        // bind(null) picks any local address and port. The connect to the owner's
                        // port 9001 gives up after 10000 ms, and a failure is only logged. The
                        // socket closes at once, because the owner needs nothing but the
                        // connection's source address.
                        try (Socket socket = new Socket()) {
                            socket.bind(null);
                            socket.connect(new InetSocketAddress(connectedDevices.getOwnerIp(),
                                    9001), 10000);
                            Log.i(TAG, "Is member connected to owner? - " + socket.isConnected());
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred in pinging owner ->" + e.getMessage());
                        }
                }
            });
            worker.start();
        }
    }

    /**
     * The left avatar uses the name saved by updateThisDevice, so that call must come first. Each
     * role then names the peer and starts FileServerService on its own role's port: the owner port
     * for the owner, the member port for the member. onActivityResult sends to the other side's
     * address and port, so the two pair up.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        ColorGenerator generator = ColorGenerator.MATERIAL;
        char c = connectedDevices.getMyName().charAt(0);
        TextDrawable myInitial = TextDrawable.builder().buildRound(Character.toString(c).toUpperCase(), generator.getRandomColor());
        peer1.setImageDrawable(myInitial);

        if (connectedDevices.isOwner()) {
            // Only the first client is used, because the loop breaks after one. With an empty
            // client list, the peer name keeps the value set in connect, and the service still
            // starts.
            for (WifiP2pDevice device : group.getClientList()) {
                Log.i(TAG, "Peer(who's member) Name: " + device.deviceName);
                connectedDevices.setYourName(device.deviceName);
                char initial = connectedDevices.getYourName().charAt(0);
                TextDrawable peerInitial = TextDrawable.builder().buildRound(Character.toString(initial).toUpperCase(), generator.getRandomColor());
                peer2.setImageDrawable(peerInitial);
                break;
            }
            Intent service = new Intent(DiscoveryActivity.this, FileServerService.class);
            service.setAction("com.cyvinix.sharefile.RECEIVE_FILE");
            service.putExtra("service_port", connectedDevices.getOwnerPort());
            service.putExtra("peer_name", connectedDevices.getYourName());
            startService(service);
        }

        if (connectedDevices.isMember()) {
            WifiP2pDevice owner = group.getOwner();
            connectedDevices.setYourName(owner.deviceName);
            Log.i(TAG, "Peer(who's owner) Name: " + owner.deviceName);
            char initial = connectedDevices.getYourName().charAt(0);
            TextDrawable peerInitial = TextDrawable.builder().buildRound(Character.toString(initial).toUpperCase(), generator.getRandomColor());
            peer2.setImageDrawable(peerInitial);

            Intent service = new Intent(DiscoveryActivity.this, FileServerService.class);
            service.setAction("com.cyvinix.sharefile.RECEIVE_FILE");
            service.putExtra("service_port", connectedDevices.getMemberPort());
            service.putExtra("peer_name", connectedDevices.getYourName());
            startService(service);
        }

        // Only the sender dismisses the connecting dialog here.
        if (dialog != null && "sender".equalsIgnoreCase(caller)) {
            if (dialog.isShowing())
                dialog.dismiss();
        }

        // Hides the discovery UI and shows the main view with the peers and the transfer controls.
        myDeviceInfo.setVisibility(View.GONE);
        deviceListFragment.mContentView.setVisibility(View.GONE);
        initialLoader.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Multi-selection results come in ClipData, and a single pick comes in getData. A
        // cancelled picker returns null data, so the list stays empty and nothing is sent.
        ArrayList<String> paths = new ArrayList<>();
        if (data != null) {
            if ((data.getClipData() != null)) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    ClipData.Item item = data.getClipData().getItemAt(i);
                    Uri uri = item.getUri();
                    paths.add(uri.toString());
                }
            } else {
                Uri uri = data.getData();
                paths.add(uri.toString());
            }
        }
        Log.d(TAG, "Selected files: " + paths);
        if (!paths.isEmpty()) {
            Intent serviceIntent = new Intent(this, FileTransferService.class);
            serviceIntent.setAction("com.cyvinix.sharefile.SEND_FILE");
            // The target is always the other side. For example, an owner sending two files gets
            // go_host set to memberIp and go_port set to memberPort, with a file_url list of two
            // URI strings.
            if (connectedDevices.isOwner()) {
                serviceIntent.putExtra("go_host", connectedDevices.getMemberIp());
                serviceIntent.putExtra("go_port", connectedDevices.getMemberPort());
                serviceIntent.putExtra("peer_name", connectedDevices.getYourName());
            } if (connectedDevices.isMember()) {
                serviceIntent.putExtra("go_host", connectedDevices.getOwnerIp());
                serviceIntent.putExtra("go_port", connectedDevices.getOwnerPort());
                serviceIntent.putExtra("peer_name", connectedDevices.getYourName());
            }
            // The ArrayList matches the putExtra(String, Serializable) overload, so the URI
            // strings travel as one Serializable extra.
            serviceIntent.putExtra("file_url", paths);
            // The transferring view is shown before the service starts, so its progress broadcasts
            // find the view already visible.
            transferringView.setVisibility(View.VISIBLE);
            connectedText.setVisibility(View.GONE);
            startService(serviceIntent);
        }
    }
}
