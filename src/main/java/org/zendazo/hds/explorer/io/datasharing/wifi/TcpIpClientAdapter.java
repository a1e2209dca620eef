package org.zendazo.hds.explorer.io.datasharing.wifi;

import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.zendazo.hds.explorer.io.datasharing.ClientAdapter;
import org.zendazo.hds.explorer.io.datasharing.ClientAdapterListener;

/**
 * Connects to a serving tablet over TCP/IP. There is nothing to scan on a network: the serving
 * tablet's address is typed in, so a scan is one connection attempt to it.
 */
public class TcpIpClientAdapter extends ClientAdapter {

    /** How long a connection attempt may wait for the serving tablet. */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final TcpIpDevice server;
    private final ClientAdapterListener listener;
    /**
     * Volatile: written by the connecting thread, read by stopScanning and getUUID on other
     * threads.
     */
    private volatile Socket socket;

    public TcpIpClientAdapter(TcpIpDevice server, ClientAdapterListener listener) {
        this.server = server;
        this.listener = listener;
    }

    /** A socket needs no radio to be set up. */
    @Override
    protected void init() {
    }

    @Override
    public void enable() {
        listener.onDeviceEnabled(true);
    }

    @Override
    public String getUUID() {
        Socket connected = socket;
        // Null before the first attempt; an unbound socket gives the text "null", a bound one its
        // local address and port.
        return connected == null ? null : String.valueOf(connected.getLocalSocketAddress());
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return Build.MODEL;
    }

    /** Connects on its own thread; the listener hears of the outcome on that thread. */
    @Override
    public void startScanning() {
        listener.onScanningDevices();
        new Thread(() -> {
            // A fresh Socket per attempt, published before connect so stopScanning can close it
            // while connect waits.
            Socket attempt = new Socket();
            socket = attempt;
            listener.onDeviceConnecting();
            try {
                // Waits at most CONNECT_TIMEOUT_MS, 10 s; a timeout throws SocketTimeoutException,
                // an IOException.
                attempt.connect(new InetSocketAddress(server.getHost(), server.getPort()), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                listener.onScanningDevicesFinished();
                listener.onDeviceConnectionFailure();
                return;
            }
            listener.onScanningDevicesFinished();
            // true: the remote tablet is the server.
            listener.onDeviceConnected(new TcpIpSharingDevice(server, attempt, true));
        }, "sharing-client").start();
    }

    /** Ends an attempt still waiting for the serving tablet. */
    @Override
    public void stopScanning() {
        Socket attempt = socket;
        // A connected socket is left open; it belongs to the TcpIpSharingDevice now.
        if (attempt != null && !attempt.isConnected()) {
            try {
                attempt.close();
            } catch (IOException ignored) {
                // Closing is all that is wanted; a failure leaves nothing to do.
            }
        }
    }
}
