package org.zendazo.hds.explorer.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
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
import org.zendazo.hds.explorer.io.datasharing.DataSharingSession;
import org.zendazo.hds.explorer.io.datasharing.ServerAdapterListener;
import org.zendazo.hds.explorer.io.datasharing.SharingDevice;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpClientAdapter;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpDevice;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpServerAdapter;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;

/**
 * The sharing screen: one tablet serves over Wi-Fi, the other types its address and connects;
 * both then share their regions and households and keep the ones they lacked.
 */
public class DataSharingActivity extends AppCompatActivity implements ServerAdapterListener, ClientAdapterListener {

    /**
     * The port a serving tablet listens on, so the connecting one needs only its address. Not
     * final so that a test can serve on a free port.
     */
    static int port = 5757;

    private final Handler main = new Handler(Looper.getMainLooper());
    private TcpIpServerAdapter server;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_sharing);
        setTitle(R.string.data_sharing_title);
        status = findViewById(R.id.txtSharingStatus);
        EditText address = findViewById(R.id.edtSharingAddress);
        findViewById(R.id.btSharingServe).setOnClickListener(v -> serve());
        findViewById(R.id.btSharingConnect).setOnClickListener(v -> {
            String host = address.getText().toString().trim();
            new TcpIpClientAdapter(new TcpIpDevice(host, host, port), this).startScanning();
        });
    }

    @Override
    protected void onDestroy() {
        if (server != null) server.stopListening();
        super.onDestroy();
    }

    private void serve() {
        if (server != null) server.stopListening();
        server = new TcpIpServerAdapter(port, this);
        server.startListening();
    }

    /** Runs on the adapter's thread, which the exchange may then hold. */
    private void share(SharingDevice device) {
        show(getString(R.string.data_sharing_exchanging_lbl, device.getName()));
        User user = Bootstrap.getCurrentUser();
        DataSharingSession session = new DataSharingSession(ObjectBoxDatabase.get(),
                user == null ? null : user.username, AndroidDeviceInfo.read(this).versionName);
        try {
            DataSharingSession.Result result = session.run(device);
            String peer = result.peer.get("user") == null ? device.getName() : result.peer.get("user");
            show(getString(R.string.data_sharing_done_lbl, result.regionsAdded, result.householdsAdded, peer));
        } catch (IOException e) {
            show(getString(R.string.data_sharing_failed_lbl, e.getMessage()));
        }
    }

    private void show(String text) {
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
        show(getString(R.string.data_sharing_listening_lbl, addresses(), server.getPort()));
    }

    @Override
    public void onServerStoppedListening() {
        // Leaving the screen, or serving anew, stops the old listening too, which is no failure.
        if (!isFinishing() && server.getPort() == -1) show(getString(R.string.data_sharing_listen_failed_lbl, port));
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
        share(device);
    }

    @Override
    public void onDeviceConnectionFailure() {
        show(getString(R.string.data_sharing_connect_failed_lbl));
    }
}
