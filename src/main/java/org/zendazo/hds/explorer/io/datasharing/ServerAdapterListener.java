/*
 * Receives a server adapter's events: radio enabled, listening started or stopped, device
 * connected.
 */
package org.zendazo.hds.explorer.io.datasharing;

public interface ServerAdapterListener {

    void onDeviceEnabled(boolean enabled);
    void onServerListening();
    void onServerStoppedListening();
    void onDeviceConnected(SharingDevice info);
}
