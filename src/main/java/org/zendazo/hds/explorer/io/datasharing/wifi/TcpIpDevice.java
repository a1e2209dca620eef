package org.zendazo.hds.explorer.io.datasharing.wifi;

/**
 * A tablet on the network: the name shown for it and the host and port it serves on.
 */
public class TcpIpDevice {

    private final String name;
    private final String host;
    private final int port;

    /**
     * Built by TcpIpServerAdapter, name and host are the client's IP text and port its own end,
     * not a port it serves on.
     */
    public TcpIpDevice(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }
}
