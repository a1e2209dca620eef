/*
 * Two Robolectric tests drive the sharing screen end to end against a real DataSharingSession,
 * which plays the other tablet with a second ObjectBox store in a temporary folder. In the TCP
 * test the screen serves and the test connects over loopback. In the Bluetooth test the screen
 * connects to a shadow paired device, and the test answers on the far ends of the shadow socket's
 * streams. Both tests then poll the status text while idling the main looper until the screen
 * reports what it received.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import io.objectbox.BoxStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.datasharing.DataSharingSession;
import org.zendazo.hds.explorer.io.datasharing.SharingDevice;
import org.zendazo.hds.explorer.io.datasharing.bluetooth.BluetoothClientAdapter;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpSharingDevice;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpDevice;
import org.zendazo.hds.explorer.model.MyObjectBox;
import org.zendazo.hds.explorer.model.Region;

/**
 * The sharing screen serves on its port and shares with a tablet that connects to it, and over
 * Bluetooth connects to a paired tablet and shares with it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSharingActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serveWaitsForATabletAndSharesWithIt() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed on leaving the try block,
        // so the screen can bind that number when it starts serving.
        try (ServerSocket free = new ServerSocket(0)) {
            DataSharingActivity.port = free.getLocalPort();
        }
        // The region goes into the screen's own store, so the connecting tablet should receive
        // exactly one region (regionsAdded == 1).
        Region region = new Region();
        region.code = "RG";
        ObjectBoxDatabase.get().boxFor(Region.class).put(region);
        DataSharingActivity screen = Robolectric.buildActivity(DataSharingActivity.class).setup().get();

        screen.findViewById(R.id.btSharingServe).performClick();
        // A separate, empty store in a fresh temporary folder plays the connecting tablet's
        // database.
        BoxStore other = MyObjectBox.builder().directory(folder.newFolder()).build();
        Socket socket = new Socket("127.0.0.1", DataSharingActivity.port);
        // run blocks the test thread until the exchange finishes, so the screen's side must be
        // served from another thread.
        DataSharingSession.Result got = new DataSharingSession(other, "fw2", "1.0.0")
                .run(new TcpIpSharingDevice(new TcpIpDevice("screen", "127.0.0.1", DataSharingActivity.port), socket, true));

        assertEquals(1, got.regionsAdded);
        // Up to 50 rounds of 100 ms, about 5 seconds; each round idles the main looper so status
        // updates posted by the screen's worker get applied.
        for (int i = 0; i < 50 && !((TextView) screen.findViewById(R.id.txtSharingStatus)).getText().toString().startsWith("Received"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The connecting store was empty, so nothing new arrives; "fw2" is the name passed to the
        // session above.
        assertEquals("Received 0 new regions and 0 new households from fw2",
                ((TextView) screen.findViewById(R.id.txtSharingStatus)).getText().toString());
        other.close();
    }

    @Test
    public void bluetoothListsAPairedTabletAndSharesWithIt() throws Exception {
        // Without this permission the screen could not read the bonded devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        shadowOf(paired).setName("Tablet B");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A single bonded device, so the list below should hold exactly one row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        DataSharingActivity screen = Robolectric.buildActivity(DataSharingActivity.class).setup().get();

        screen.findViewById(R.id.rbSharingBluetooth).performClick();
        ListView list = screen.findViewById(R.id.lstSharingDevices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tablet B", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtItem1)).getText().toString());
        // Selects row 0 so the connect button targets the paired tablet.
        list.performItemClick(null, 0, 0);
        screen.findViewById(R.id.btSharingConnect).performClick();

        // The shadow hands out the same socket on every call, so this is the one the screen connects.
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(BluetoothClientAdapter.SERVICE_UUID);
        // The screen connects on its own thread, so this waits up to about 5 seconds for the
        // shared socket to report connected.
        for (int i = 0; i < 50 && !socket.isConnected(); i++) Thread.sleep(100);
        assertEquals(true, socket.isConnected());
        // The serving tablet is played over the shadow socket's other ends.
        ShadowBluetoothSocket wire = shadowOf(socket);
        // The streams are crossed: this side reads what the screen wrote (output sink) and writes
        // what the screen reads (input feeder).
        SharingDevice screenSide = new SharingDevice() {
            @Override public boolean isConnected() { return true; }
            @Override public void connect() { }
            @Override public InputStream getInputStream() { return wire.getOutputStreamSink(); }
            @Override public OutputStream getOutputStream() { return wire.getInputStreamFeeder(); }
        };
        BoxStore other = MyObjectBox.builder().directory(folder.newFolder()).build();
        Region region = new Region();
        region.code = "BT";
        // One region "BT" in the far store is what the screen should report as received.
        other.boxFor(Region.class).put(region);
        new DataSharingSession(other, "fw3", "1.0.0").run(screenSide);

        TextView status = screen.findViewById(R.id.txtSharingStatus);
        for (int i = 0; i < 50 && !status.getText().toString().startsWith("Received"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Received 1 new regions and 0 new households from fw3", status.getText().toString());
        other.close();
    }
}
