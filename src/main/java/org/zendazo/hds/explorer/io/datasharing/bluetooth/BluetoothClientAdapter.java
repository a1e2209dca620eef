package org.zendazo.hds.explorer.io.datasharing.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

import org.zendazo.hds.explorer.io.datasharing.ClientAdapter;
import org.zendazo.hds.explorer.io.datasharing.ClientAdapterListener;

/**
 * Connects to a serving tablet over Bluetooth. The tablets are paired beforehand and the serving
 * one is picked from the paired devices, so a scan is one RFCOMM connection attempt to it.
 */
public class BluetoothClientAdapter extends ClientAdapter {

    /** The one service both tablets use: the server registers it, the client connects to it. */
    public static final UUID SERVICE_UUID = UUID.fromString("6f1c2b5e-3d4a-4c8e-9b7f-2a1d0e5c8b43");

    // No initialisers: init() assigns the adapter before the subclass initialisers would run.
    private BluetoothAdapter adapter;
    private final BluetoothDevice server;
    private final ClientAdapterListener listener;
    /**
     * Volatile: written by the connecting thread, read by stopScanning and getUUID on other
     * threads.
     */
    private volatile BluetoothSocket socket;

    public BluetoothClientAdapter(BluetoothDevice server, ClientAdapterListener listener) {
        this.server = server;
        this.listener = listener;
    }

    /** init runs before the constructor body, where no Context is at hand, hence the default adapter. */
    @Override
    protected void init() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** BluetoothAdapter.enable() is refused to apps from Android 13, which ask the user instead. */
    @SuppressWarnings("deprecation")
    static void turnOn(BluetoothAdapter adapter) {
        // A null adapter, one already on, or Android 13 and later leave the radio as it is.
        if (adapter != null && !adapter.isEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            adapter.enable();
        }
    }

    @Override
    public void enable() {
        turnOn(adapter);
        // enable() only starts turning the radio on, so this may still report false.
        listener.onDeviceEnabled(isEnabled());
    }

    /** The serving device's address once connected. */
    @Override
    public String getUUID() {
        return socket == null ? null : server.getAddress();
    }

    @Override
    public boolean isAvailable() {
        return adapter != null;
    }

    @Override
    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public String getName() {
        return adapter == null ? null : adapter.getName();
    }

    /** Connects on its own thread; the listener hears of the outcome on that thread. */
    @Override
    public void startScanning() {
        listener.onScanningDevices();
        // connect() blocks this thread until the serving tablet answers or the attempt fails.
        new Thread(() -> {
            listener.onDeviceConnecting();
            BluetoothSocket attempt = null;
            try {
                attempt = server.createRfcommSocketToServiceRecord(SERVICE_UUID);
                // Published before connect() so stopScanning can close an attempt still blocked in
                // it.
                socket = attempt;
                attempt.connect();
            } catch (IOException | SecurityException e) {
                // The failed socket is closed and cleared, so stopScanning has nothing left to
                // close.
                close(attempt);
                socket = null;
                listener.onScanningDevicesFinished();
                listener.onDeviceConnectionFailure();
                return;
            }
            listener.onScanningDevicesFinished();
            // The local tablet connected, so the remote one is the server: true.
            listener.onDeviceConnected(new BluetoothSharingDevice(server, attempt, true));
        }, "sharing-bt-client").start();
    }

    /** Ends an attempt still waiting for the serving tablet. */
    @Override
    public void stopScanning() {
        BluetoothSocket attempt = socket;
        // Closing makes the blocked connect() throw, and the listener hears of a failure; a
        // connected socket is left to the BluetoothSharingDevice holding it.
        if (attempt != null && !attempt.isConnected()) close(attempt);
    }

    private static void close(BluetoothSocket attempt) {
        if (attempt == null) return;
        try {
            attempt.close();
        } catch (IOException ignored) {
            // Closing is all that is wanted; a failure leaves nothing to do.
        }
    }
}
