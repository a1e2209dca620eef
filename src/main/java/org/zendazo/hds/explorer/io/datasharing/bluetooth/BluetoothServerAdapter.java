package org.zendazo.hds.explorer.io.datasharing.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.zendazo.hds.explorer.io.datasharing.ServerAdapter;
import org.zendazo.hds.explorer.io.datasharing.ServerAdapterListener;

/**
 * Serves sharing over Bluetooth: registers the sharing service on an RFCOMM channel and hands the
 * first paired tablet that connects to the listener, then stops listening.
 */
public class BluetoothServerAdapter extends ServerAdapter {

    /** The name the service record is registered under. */
    static final String SERVICE_NAME = "hds-explorer-data-sharing";

    // No initialisers: init() assigns the adapter before the subclass initialisers would run.
    private BluetoothAdapter adapter;
    private final ServerAdapterListener listener;
    /**
     * Volatile: set by startListening, cleared by stopListening, read by getUUID, possibly on
     * different threads.
     */
    private volatile BluetoothServerSocket serverSocket;

    public BluetoothServerAdapter(ServerAdapterListener listener) {
        this.listener = listener;
    }

    /** init runs before the constructor body, where no Context is at hand, hence the default adapter. */
    @Override
    protected void init() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean isAvailable() {
        return adapter != null;
    }

    @Override
    public String getName() {
        return adapter == null ? null : adapter.getName();
    }

    /** The service uuid while listening, null otherwise. */
    @Override
    public String getUUID() {
        // The same SERVICE_UUID the client connects to, so both sides meet on one service record.
        return serverSocket == null ? null : BluetoothClientAdapter.SERVICE_UUID.toString();
    }

    @Override
    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Turns the radio on where the system still lets an app do so, then reports the state. */
    @Override
    public void enable() {
        BluetoothClientAdapter.turnOn(adapter);
        listener.onDeviceEnabled(isEnabled());
    }

    /**
     * Registers at once, so a failure is known when this returns; the wait for a tablet runs on
     * its own thread, and the listener hears of the connection on that thread.
     */
    @Override
    public void startListening() {
        final BluetoothServerSocket socket;
        try {
            // The radio being off is handled as a failed registration: the listener hears
            // stopped-listening and nothing is registered.
            if (!isEnabled()) throw new IOException("Bluetooth is off");
            // Throws SecurityException without the Bluetooth connect permission, caught with the
            // IOException.
            socket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, BluetoothClientAdapter.SERVICE_UUID);
        } catch (IOException | SecurityException e) {
            listener.onServerStoppedListening();
            return;
        }
        // Stored before onServerListening so getUUID answers during that callback.
        serverSocket = socket;
        listener.onServerListening();
        // The lambda uses the local socket, not the field, so stopListening clearing the field
        // does not affect the accept.
        acceptOne(() -> {
            BluetoothSocket client = socket.accept();
            // false: the remote tablet connected to this one, so it is not the server.
            return new BluetoothSharingDevice(client.getRemoteDevice(), client, false);
        }, listener, "sharing-bt-server");
    }

    @Override
    public void stopListening() {
        BluetoothServerSocket socket = serverSocket;
        // Cleared first so getUUID reads null while the socket is being closed.
        serverSocket = null;
        close(socket);
    }
}
