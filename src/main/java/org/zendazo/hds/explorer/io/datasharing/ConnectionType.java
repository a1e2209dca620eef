/*
 * Lists the two ways to share data, each with a code and a label string resource, and finds a type
 * by its code.
 */
package org.zendazo.hds.explorer.io.datasharing;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

public enum ConnectionType {
    BLUETOOTH("BLUETOOTH", R.string.data_sharing_connection_type_bluetooth_lbl),
    TCP_IP("WIFI", R.string.data_sharing_connection_type_wifi_lbl);

    public String code;
    public int name;

    private static final Map<String, ConnectionType> MAP = new HashMap<>();

    static {
        // TCP_IP is stored under the code "WIFI", not its constant name.
        for (ConnectionType e: values()) {
            MAP.put(e.code, e);
        }
    }

    ConnectionType(String code, int name) {
        this.code = code;
        this.name = name;
    }

    public String getId(){
        return this.code;
    }

    public static ConnectionType getFrom(String code) {
        if (code == null) { return null; }
        // An unknown code gives null, as does a null code.
        return MAP.get(code);
    }

}
