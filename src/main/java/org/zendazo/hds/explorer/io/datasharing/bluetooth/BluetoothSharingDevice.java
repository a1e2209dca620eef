package org.zendazo.hds.explorer.io.datasharing.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.zendazo.hds.explorer.io.datasharing.SharingDevice;

/**
 * Wraps an already-open RFCOMM socket as a sharing device; the remote device's hardware address
 * serves as its uuid.
 */
public class BluetoothSharingDevice extends SharingDevice {

    private final BluetoothSocket socket;

    /** The remote device is given, as the client knows it before it has a socket. */
    public BluetoothSharingDevice(BluetoothDevice remote, BluetoothSocket socket, boolean serverDevice) {
        this.socket = socket;
        // A paired device may have no name known; its address is then shown instead.
        String name = remote.getName();
        setName(name == null ? remote.getAddress() : name);
        // The hardware address, so the same tablet gets the same uuid in every session.
        setUuid(remote.getAddress());
        // The client adapter passes true, as its remote tablet serves; the server adapter passes
        // false.
        setServer(serverDevice);
    }

    @Override
    public boolean isConnected() {
        // Follows the socket's own state, which turns false once the socket is closed.
        return socket.isConnected();
    }

    /** The socket is connected before this object is built, so there is nothing to do here. */
    @Override
    public void connect() {
    }

    /** Null when the stream cannot be obtained, as for the TCP/IP device; callers must check. */
    @Override
    public InputStream getInputStream() {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
