package org.zendazo.hds.explorer.update;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.zendazo.hds.forms.utilities.DeviceIdentity;

/**
 * Builds {@link DeviceInfo} from the current tablet.
 */
public final class AndroidDeviceInfo {

    private static final String TAG = "AndroidDeviceInfo";

    private AndroidDeviceInfo() {}

    /**
     * Read the current tablet's identity.
     * @param context Android context.
     * */
    public static DeviceInfo read(Context context) {
        // Never throws for a null context or a failing identity lookup; the id is then null and
        // the rest of the info is still filled.
        return of(deviceId(context));
    }

    /**
     * Build from a device identity.
     * @param deviceId Device id, or null when unknown.
     * */
    static DeviceInfo of(String deviceId) {
        // The OS and device strings are read from android.os.Build each time this runs.
        return new DeviceInfo(
                deviceId,
                "local",
                4,
                "1.0.0 build 4-local",
                Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                Build.MANUFACTURER + " " + Build.MODEL);
    }

    /**
     * Best-effort device id, or null when it cannot be read.
     * @param context Android context.
     * */
    private static String deviceId(Context context) {
        // A null context gives a null id without asking DeviceIdentity.
        if (context == null) return null;
        try {
            return DeviceIdentity.get(context);
        } catch (RuntimeException ignored) {
            Log.d(TAG, "no device id: " + ignored);
            return null;
        }
    }
}
