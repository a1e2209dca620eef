/*
 * Lets the user pick Wi-Fi or Bluetooth, then either serve (a ServerAdapter listens) or connect (a
 * client adapter for the typed host or the chosen paired device). Both paths meet in the listener
 * callbacks: onDeviceConnected hands the peer to share, which runs a DataSharingSession against
 * the local database and reports how many regions and households it added. The callbacks may
 * arrive off the main thread, so every status text goes through show, which posts to the main
 * looper. choose must set the type before serve or connect read it. The one live server is kept so
 * it can be stopped when serving again or leaving the screen.
 */
package org.zendazo.hds.explorer.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.datasharing.ClientAdapterListener;
import org.zendazo.hds.explorer.io.datasharing.ConnectionType;
import org.zendazo.hds.explorer.io.datasharing.DataSharingSession;
import org.zendazo.hds.explorer.io.datasharing.ServerAdapter;
import org.zendazo.hds.explorer.io.datasharing.ServerAdapterListener;
import org.zendazo.hds.explorer.io.datasharing.SharingDevice;
import org.zendazo.hds.explorer.io.datasharing.bluetooth.BluetoothClientAdapter;
import org.zendazo.hds.explorer.io.datasharing.bluetooth.BluetoothDeviceArrayAdapter;
import org.zendazo.hds.explorer.io.datasharing.bluetooth.BluetoothServerAdapter;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpClientAdapter;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpDevice;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpServerAdapter;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;

/**
 * The sharing screen: one tablet serves over Wi-Fi or Bluetooth, the other types its address (Wi-Fi)
 * or picks it among the paired devices (Bluetooth) and connects; both then share their regions and
 * households and keep the ones they lacked.
 */
public class DataSharingActivity extends AppCompatActivity implements ServerAdapterListener, ClientAdapterListener {

    /**
     * The port a serving tablet listens on, so the connecting one needs only its address. Not
     * final so that a test can serve on a free port.
     */
    static int port = 5757;

    /**
     * Ties the BLUETOOTH_CONNECT request made in choose to its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_BLUETOOTH = 1;

    /**
     * Bound to the main looper, so posts from adapter threads update the views on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null until the first serve; held so that serve and onDestroy can stop it.
     */
    private ServerAdapter server;
    /**
     * Starts as TCP_IP to match the Wi-Fi button that onCreate checks.
     */
    private ConnectionType type = ConnectionType.TCP_IP;
    private TextView status;
    private EditText address;
    private ListView deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_sharing);
        setTitle(R.string.data_sharing_title);
        status = findViewById(R.id.txtSharingStatus);
        address = findViewById(R.id.edtSharingAddress);
        deviceList = findViewById(R.id.lstSharingDevices);
        RadioButton wifi = findViewById(R.id.rbSharingWifi);
        RadioButton bluetooth = findViewById(R.id.rbSharingBluetooth);
        // Button labels come from the connection types' names. choose is not called here, so the
        // address field and device list start with whatever visibility the layout gives them.
        wifi.setText(ConnectionType.TCP_IP.name);
        bluetooth.setText(ConnectionType.BLUETOOTH.name);
        wifi.setChecked(true);
        wifi.setOnClickListener(v -> choose(ConnectionType.TCP_IP));
        bluetooth.setOnClickListener(v -> choose(ConnectionType.BLUETOOTH));
        findViewById(R.id.btSharingServe).setOnClickListener(v -> serve());
        findViewById(R.id.btSharingConnect).setOnClickListener(v -> connect());
    }

    /** Shows the address field for Wi-Fi, the paired devices for Bluetooth. */
    private void choose(ConnectionType chosen) {
        // Stored first, since serve and connect read it to pick the adapter.
        type = chosen;
        boolean bluetooth = chosen == ConnectionType.BLUETOOTH;
        address.setVisibility(bluetooth ? View.GONE : View.VISIBLE);
        deviceList.setVisibility(bluetooth ? View.VISIBLE : View.GONE);
        // Wi-Fi needs no device list and no permission.
        if (!bluetooth) return;
        // From Android 12 the paired devices and RFCOMM sockets need the runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // If this is granted, onRequestPermissionsResult fills the list afterwards.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH);
            return;
        }
        listPairedDevices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the first result is checked, since one permission was asked for; a denial leaves
        // the list as it was.
        if (requestCode == REQUEST_BLUETOOTH && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            listPairedDevices();
        }
    }

    /** The tablets are paired in the system settings beforehand, so no discovery is run here. */
    private void listPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> paired = new ArrayList<>();
        // With no adapter, or with Bluetooth off, the list is set empty, so no stale devices stay
        // selectable.
        if (adapter != null && adapter.isEnabled()) paired.addAll(adapter.getBondedDevices());
        deviceList.setAdapter(new BluetoothDeviceArrayAdapter(this, paired));
    }

    private void connect() {
        if (type == ConnectionType.BLUETOOTH) {
            // INVALID_POSITION when nothing is checked. The adapter is still null if the list was
            // never filled, for example when the permission was denied.
            int chosen = deviceList.getCheckedItemPosition();
            if (chosen == ListView.INVALID_POSITION || deviceList.getAdapter() == null) {
                show(getString(R.string.data_sharing_bt_choose_device_lbl));
                return;
            }
            new BluetoothClientAdapter((BluetoothDevice) deviceList.getAdapter().getItem(chosen), this).startScanning();
            return;
        }
        String host = address.getText().toString().trim();
        // The trimmed text serves as both the device's name and its host, on the shared static
        // port.
        new TcpIpClientAdapter(new TcpIpDevice(host, host, port), this).startScanning();
    }

    @Override
    protected void onDestroy() {
        // Stopped before super, so the listener does not outlive the screen.
        if (server != null) server.stopListening();
        super.onDestroy();
    }

    private void serve() {
        // The previous listener is stopped first, so only one serves at a time.
        if (server != null) server.stopListening();
        // Wi-Fi serves on the static port; Bluetooth needs no port.
        server = type == ConnectionType.BLUETOOTH ? new BluetoothServerAdapter(this) : new TcpIpServerAdapter(port, this);
        server.startListening();
    }

    /** Runs on the adapter's thread, which the exchange may then hold. */
    private void share(SharingDevice device) {
        show(getString(R.string.data_sharing_exchanging_lbl, device.getName()));
        User user = Bootstrap.getCurrentUser();
        // With no signed-in user the session gets a null user name; the app's version name goes
        // along too.
        DataSharingSession session = new DataSharingSession(ObjectBoxDatabase.get(),
                user == null ? null : user.username, AndroidDeviceInfo.read(this).versionName);
        try {
            DataSharingSession.Result result = session.run(device);
            // The peer's "user" entry names it when present; otherwise the connected device's name
            // does.
            String peer = result.peer.get("user") == null ? device.getName() : result.peer.get("user");
            show(getString(R.string.data_sharing_done_lbl, result.regionsAdded, result.householdsAdded, peer));
        } catch (IOException e) {
            // Any IOException from the session ends the exchange and shows its message; nothing is
            // retried.
            show(getString(R.string.data_sharing_failed_lbl, e.getMessage()));
        }
    }

    private void show(String text) {
        // Called from adapter threads, so the view is only touched inside the posted runnable.
        main.post(() -> status.setText(text));
    }

    /** This tablet's IPv4 addresses, for the other tablet to type in. */
    private static String addresses() {
        List<String> found = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> faces = NetworkInterface.getNetworkInterfaces();
            // Null when the tablet has no interface at all.
            if (faces == null) return "";
            for (NetworkInterface face : Collections.list(faces)) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) found.add(address.getHostAddress());
                }
            }
        } catch (SocketException ignored) {
            // No interface list: the port alone is shown.
        }
        return TextUtils.join(", ", found);
    }

    @Override
    public void onDeviceEnabled(boolean enabled) {
    }

    @Override
    public void onServerListening() {
        if (server instanceof TcpIpServerAdapter) {
            // Wi-Fi shows these addresses with the port the adapter reports; Bluetooth shows the
            // adapter's name instead.
            show(getString(R.string.data_sharing_listening_lbl, addresses(), ((TcpIpServerAdapter) server).getPort()));
        } else {
            show(getString(R.string.data_sharing_bt_listening_lbl, server.getName()));
        }
    }

    @Override
    public void onServerStoppedListening() {
        // Leaving the screen, or serving anew, stops the old listening too, which is no failure.
        if (isFinishing() || server.getUUID() != null) return;
        // The message names the static port for Wi-Fi and is generic for Bluetooth.
        show(server instanceof TcpIpServerAdapter ? getString(R.string.data_sharing_listen_failed_lbl, port)
                : getString(R.string.data_sharing_bt_listen_failed_lbl));
    }

    @Override
    public void onDeviceConnecting() {
        show(getString(R.string.data_sharing_connecting_lbl));
    }

    @Override
    public void onScanningDevices() {
    }

    @Override
    public void onScanningDevicesFinished() {
    }

    @Override
    public void onDeviceConnected(SharingDevice device) {
        // share runs on whatever thread delivers this callback.
        share(device);
    }

    @Override
    public void onDeviceConnectionFailure() {
        // Only the status changes; the user can press connect again.
        show(getString(R.string.data_sharing_connect_failed_lbl));
    }
}
