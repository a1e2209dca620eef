package org.zendazo.hds.explorer.io.datasharing;

import java.io.Closeable;
import java.io.IOException;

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

    /** The connection a listening socket accepts, as the device it becomes. */
    protected interface Acceptance {
        SharingDevice accept() throws IOException;
    }

    /**
     * Waits on its own thread for the one tablet that connects, then stops listening and hands it
     * to the listener on that thread. A failed wait (the socket closed by stopListening, or the
     * port or radio gone) tells the listener that listening stopped.
     */
    protected void acceptOne(Acceptance acceptance, ServerAdapterListener listener, String threadName) {
        new Thread(() -> {
            SharingDevice device;
            try {
                device = acceptance.accept();
            } catch (IOException e) {
                listener.onServerStoppedListening();
                return;
            }
            stopListening();
            listener.onDeviceConnected(device);
        }, threadName).start();
    }

    /** Closes the socket listened on, if any; closing is all that is wanted, so a failure is ignored. */
    protected static void close(Closeable socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing is left to do
        }
    }
}
