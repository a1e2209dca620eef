/*
 * Holds one location reading that is set once by the constructor and only read back through its
 * getters, with nothing computed, converted or checked along the way.
 */
package org.zendazo.hds.forms.utilities;

/**
 * One location reading: where, how accurate (metres) and when, and which provider gave it.
 */
public class GpsFix {

    private final String provider;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float accuracy;
    private final long timeMillis;

    /**
     * Stores each argument exactly as given, with no range checks. Latitude, longitude and
     * altitude are adjacent doubles, so callers must keep this order.
     */
    public GpsFix(String provider, double latitude, double longitude, double altitude,
                  float accuracy, long timeMillis) {
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.timeMillis = timeMillis;
    }

    public String getProvider() {
        return provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
