package org.zendazo.hds.explorer.io.datasharing;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The other tablet of a sharing session, reached over Bluetooth or TCP/IP: its name, its uuid
 * (an address), whether it is the one that serves, and the streams the messages travel on.
 */
public abstract class SharingDevice {

    /**
     * Set only through the setters; a subclass must call all three, or the fields stay null and
     * false.
     */
    private String name;
    private String uuid;
    /**
     * DataSharingSession.run reads this to pick which tablet sends first, so the two ends must
     * hold opposite values.
     */
    private boolean server;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** True when this device is the tablet that listened, so the local one is the one that connected. */
    public boolean isServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    public abstract boolean isConnected();

    public abstract void connect();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();
}
