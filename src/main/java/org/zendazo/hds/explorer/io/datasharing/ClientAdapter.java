/*
 * Abstract client side of data sharing, where subclasses enable the device and start or stop
 * scanning.
 */
package org.zendazo.hds.explorer.io.datasharing;

public abstract class ClientAdapter {

    public ClientAdapter() {
        // Runs before subclass field initializers, so init must not rely on them.
        init();
    }

    public abstract void enable();
    public abstract String getUUID();
    public abstract boolean isAvailable();
    public abstract boolean isEnabled();
    public abstract String getName();

    public abstract void startScanning();
    public abstract void stopScanning();

    protected abstract void init();

}
