/*
 * Wraps a socket that is already open as a sharing device. The name comes from the given TCP
 * device, and the identifier comes from the socket's remote address. Both streams are taken
 * straight from the socket, and connect does nothing, so the connection state is whatever the
 * caller handed in.
 */
package org.zendazo.hds.explorer.io.datasharing.wifi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.zendazo.hds.explorer.io.datasharing.SharingDevice;

public class TcpIpSharingDevice extends SharingDevice {

    private TcpIpDevice tcpDevice;
    private Socket socket;

    public TcpIpSharingDevice(TcpIpDevice tcpDevice, Socket socket, boolean serverDevice) {
        this.tcpDevice = tcpDevice;
        this.socket = socket;
        setName(tcpDevice.getName());

        setUuid(socket.getRemoteSocketAddress().toString());
        setServer(serverDevice);

        // The address text from the socket can begin with a slash when no host name is known.
        // Every slash is removed, so "/host:port" is stored as "host:port".
        if (getUuid().startsWith("/")) {
            setUuid(getUuid().replace("/",""));
        }

    }

    @Override
    public boolean isConnected() {
        // Socket.isConnected stays true after the socket is closed, so this reports whether the
        // socket was ever connected.
        return socket != null && socket.isConnected();
    }

    @Override
    public void connect() {
    }

    @Override
    public InputStream getInputStream() {
        // The result is null when there is no socket or the stream cannot be opened, so callers
        // must check for null. getOutputStream follows the same rule.
        if (socket != null) {
            try {
                return socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        if (socket != null) {
            try {
                return socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
