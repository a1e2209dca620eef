package org.zendazo.hds.explorer.io.datasharing.wifi;

import android.os.Build;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.zendazo.hds.explorer.io.datasharing.ServerAdapter;
import org.zendazo.hds.explorer.io.datasharing.ServerAdapterListener;

/**
 * Serves sharing over TCP/IP: listens on a port of every interface and hands the first tablet
 * that connects to the listener, then stops listening.
 */
public class TcpIpServerAdapter extends ServerAdapter {

    private final int port;
    private final ServerAdapterListener listener;
    /**
     * Volatile: set by startListening, cleared by stopListening, read by getPort and getUUID,
     * possibly on other threads.
     */
    private volatile ServerSocket serverSocket;

    /**
     * @param port the port to listen on; 0 takes a free one, read with {@link #getPort()}
     */
    public TcpIpServerAdapter(int port, ServerAdapterListener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** A socket needs no radio to be set up. */
    @Override
    protected void init() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getName() {
        return Build.MODEL;
    }

    @Override
    public String getUUID() {
        ServerSocket socket = serverSocket;
        // The socket listens on the wildcard address, so this text shows the port but no address
        // another tablet could use.
        return socket == null ? null : socket.getLocalSocketAddress().toString();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void enable() {
        listener.onDeviceEnabled(true);
    }

    /** The port listened on, or -1 when not listening. */
    public int getPort() {
        ServerSocket socket = serverSocket;
        // With port 0 given, this is the port the system chose.
        return socket == null ? -1 : socket.getLocalPort();
    }

    /**
     * Binds at once, so the port is known when this returns; the wait for a tablet runs on its
     * own thread, and the listener hears of the connection on that thread.
     */
    @Override
    public void startListening() {
        final ServerSocket socket;
        try {
            // Binds to every interface; a port in use or not permitted throws here and is reported
            // as stopped listening.
            socket = new ServerSocket(port);
        } catch (IOException e) {
            listener.onServerStoppedListening();
            return;
        }
        // Set before onServerListening so getPort and getUUID answer during that callback.
        serverSocket = socket;
        listener.onServerListening();
        // The lambda uses the local socket, not the field, so stopListening clearing the field
        // does not affect the accept.
        acceptOne(() -> {
            Socket client = socket.accept();
            String address = client.getInetAddress().getHostAddress();
            // false marks the remote as the connecting side; the local tablet serves.
            return new TcpIpSharingDevice(new TcpIpDevice(address, address, client.getPort()), client, false);
        }, listener, "sharing-server");
    }

    @Override
    public void stopListening() {
        ServerSocket socket = serverSocket;
        // Cleared first so getPort reads -1 and getUUID null once stopping begins.
        serverSocket = null;
        close(socket);
    }
}
