/*
 * Callbacks reporting a client as its device is enabled, scans, connects or fails to connect.
 */
package org.zendazo.hds.explorer.io.datasharing;

public interface ClientAdapterListener {
    /** Client activities */
    void onDeviceEnabled(boolean enabled);
    void onDeviceConnecting();
    void onScanningDevices();
    void onScanningDevicesFinished();
    void onDeviceConnected(SharingDevice server);
    void onDeviceConnectionFailure();
}
