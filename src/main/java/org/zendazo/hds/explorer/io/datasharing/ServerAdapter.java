package org.zendazo.hds.explorer.io.datasharing;

/**
 * init runs from the base constructor, before any subclass field initialisers, so implementations
 * must not rely on their own initialised fields inside init.
 */
public abstract class ServerAdapter {

    public ServerAdapter() {
        init();
    }

    protected abstract void init();
    public abstract boolean isAvailable();
    public abstract String getName();
    public abstract String getUUID();
    public abstract boolean isEnabled();
    public abstract void startListening();
    public abstract void stopListening();
    public abstract void enable();
}
