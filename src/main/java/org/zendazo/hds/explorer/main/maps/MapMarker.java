package org.zendazo.hds.explorer.main.maps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point to show on the map screen: its position, the title written under its icon and the code
 * of the household or member it stands for. Parcelable, so a list of them travels in the intent
 * that opens {@link MapViewActivity}.
 */
public class MapMarker implements Parcelable {

    private final double gpsLatitude;
    private final double gpsLongitude;
    /**
     * Spelt so throughout, getter included.
     */
    private final String tittle;
    private final String code;

    public MapMarker(double gpsLatitude, double gpsLongitude, String tittle, String code) {
        this.gpsLatitude = gpsLatitude;
        this.gpsLongitude = gpsLongitude;
        this.tittle = tittle;
        this.code = code;
    }

    /**
     * Reads in the order writeToParcel writes; changing one without the other mixes up the fields.
     */
    private MapMarker(Parcel in) {
        this(in.readDouble(), in.readDouble(), in.readString(), in.readString());
    }

    public double getGpsLatitude() {
        return gpsLatitude;
    }

    public double getGpsLongitude() {
        return gpsLongitude;
    }

    public String getTittle() {
        return tittle;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Read back in this order by the Parcel constructor.
        out.writeDouble(gpsLatitude);
        out.writeDouble(gpsLongitude);
        out.writeString(tittle);
        out.writeString(code);
    }

    /**
     * Required by the Parcelable contract so Android can rebuild markers and arrays of them.
     */
    public static final Creator<MapMarker> CREATOR = new Creator<MapMarker>() {
        @Override
        public MapMarker createFromParcel(Parcel in) {
            return new MapMarker(in);
        }

        @Override
        public MapMarker[] newArray(int size) {
            return new MapMarker[size];
        }
    };
}
