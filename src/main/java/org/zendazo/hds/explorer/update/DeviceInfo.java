/*
 * Builds the identity headers a device sends, from six values fixed at construction. headers()
 * passes each value through put, which calls sanitize and keeps only non-empty results, so the
 * returned map holds between one and six entries, in a fixed order.
 */
package org.zendazo.hds.explorer.update;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The identity headers this device sends with its requests.
 */
public final class DeviceInfo {

    public static final String HEADER_DEVICE_ID = "X-Device-Id";
    public static final String HEADER_APP_FLAVOR = "X-App-Flavor";
    public static final String HEADER_APP_VERSION_CODE = "X-App-Version-Code";
    public static final String HEADER_APP_VERSION_NAME = "X-App-Version-Name";
    public static final String HEADER_ANDROID_VERSION = "X-Android-Version";
    public static final String HEADER_DEVICE_MODEL = "X-Device-Model";

    public final String deviceId;
    public final String flavor;
    public final int versionCode;
    public final String versionName;
    public final String androidVersion;
    public final String deviceModel;

    public DeviceInfo(String deviceId, String flavor, int versionCode, String versionName,
                      String androidVersion, String deviceModel) {
        this.deviceId = deviceId;
        this.flavor = flavor;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.androidVersion = androidVersion;
        this.deviceModel = deviceModel;
    }

    /**
     * Headers, sanitised: anything outside printable ASCII becomes '?'. Values that are null or
     * empty after sanitising are left out.
     */
    public Map<String, String> headers() {
        // The LinkedHashMap keeps the headers in the order they are added below.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        put(headers, HEADER_DEVICE_ID, deviceId);
        put(headers, HEADER_APP_FLAVOR, flavor);
        // versionCode is an int, so this header is always present; a code of 0 is sent as "0".
        put(headers, HEADER_APP_VERSION_CODE, String.valueOf(versionCode));
        put(headers, HEADER_APP_VERSION_NAME, versionName);
        put(headers, HEADER_ANDROID_VERSION, androidVersion);
        put(headers, HEADER_DEVICE_MODEL, deviceModel);
        return headers;
    }

    private static void put(Map<String, String> headers, String name, String value) {
        String clean = sanitize(value);
        // A value of only spaces trims to "" and is skipped, so no header is sent with an empty
        // value.
        if (clean != null && !clean.isEmpty()) headers.put(name, clean);
    }

    static String sanitize(String value) {
        if (value == null) return null;
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Visible ASCII plus space is safe in an HTTP header value; everything else is not.
            out.append((c >= 0x20 && c <= 0x7E) ? c : '?');
        }
        // Replacement runs before trimming, so "\tPixel " becomes "?Pixel " and then "?Pixel": the
        // tab is kept as '?' and is not trimmed away.
        return out.toString().trim();
    }
}
