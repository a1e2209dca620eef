/*
 * Holds one stored location record with its code, name, region, type and an optional GPS point,
 * kept in ObjectBox through the annotations and the type converter. Coordinates are meant to go
 * through setPoint, which clears the whole point when latitude or longitude is missing and then
 * refreshes the cached sine and cosine values. isGpsNull, hasPoint and isComplete read that state
 * back, and the remaining getters serve the CoreEntity interface.
 */
package org.zendazo.hds.explorer.model;

import java.io.Serializable;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import mz.betainteractive.utilities.ReflectionUtils;

import org.zendazo.hds.explorer.model.converters.LocationTypeConverter;
import org.zendazo.hds.explorer.model.enums.LocationType;

@Entity
public class Location implements CoreEntity, Serializable {

    @Id
    public long id;

    public String code;

    public String name;

    public String region;

    @Convert(converter = LocationTypeConverter.class, dbType = String.class)
    public LocationType type;

    public String typeOther;

    public boolean gpsNull = true; //true while no point (latitude and longitude) is set

    public Double gpsAccuracy;

    public Double gpsAltitude;

    public Double gpsLatitude;

    public Double gpsLongitude;

    public Double cosLatitude; //cos(LatitudeRadians)

    public Double sinLatitude; //sin(LatitudeRadians)

    public Double cosLongitude; //cos(LongitudeRadians)

    public Double sinLongitude; //sin(LongitudeRadians)

    public boolean noLongerExists;

    public String collectedId;

    public boolean recentlyCreated = false;

    public String recentlyCreatedUri = null;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Reports no point when the flag is set or either coordinate is null, so a record with gpsNull
     * false but a null latitude still counts as having no point.
     */
    public boolean isGpsNull() {
        return gpsNull || gpsLatitude == null || gpsLongitude == null;
    }

    public boolean hasPoint() {
        return !isGpsNull();
    }

    public boolean isComplete() {
        // Needs a real type (neither null nor INVALID_ENUM) and a full point; altitude and
        // accuracy are not checked.
        return type != null && type != LocationType.INVALID_ENUM && hasPoint();
    }

    public void setPoint(Double latitude, Double longitude, Double altitude, Double accuracy) {
        // Example: setPoint(10.0, null, 5.0, 3.0) sets gpsNull true and stores null in all four
        // GPS fields, dropping altitude and accuracy as well.
        this.gpsNull = (latitude == null || longitude == null);

        this.gpsLatitude  = this.gpsNull ? null : latitude;
        this.gpsLongitude = this.gpsNull ? null : longitude;

        this.gpsAltitude  = this.gpsNull ? null : altitude;
        this.gpsAccuracy  = this.gpsNull ? null : accuracy;

        updateGpsCalculations();
    }

    public String getValueByName(String variableName) {
        return ReflectionUtils.getValueByName(this, variableName);
    }

    /**
     * Converts degrees to radians before taking sine and cosine; latitude 30 gives 30*π/180 = π/6,
     * so sinLatitude 0.5 and cosLatitude about 0.866, while a null coordinate gives null values.
     * Code that assigns gpsLatitude or gpsLongitude directly must call this to keep the cached
     * values in step.
     */
    public void updateGpsCalculations() {
        this.sinLatitude = gpsLatitude == null ? null : Math.sin(gpsLatitude * Math.PI  / 180);
        this.cosLatitude = gpsLatitude == null ? null : Math.cos(gpsLatitude * Math.PI  / 180);
        this.sinLongitude = gpsLongitude == null ? null : Math.sin(gpsLongitude * Math.PI  / 180);
        this.cosLongitude = gpsLongitude == null ? null : Math.cos(gpsLongitude * Math.PI  / 180);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getCollectedId() {
        return collectedId;
    }

    @Override
    public boolean isRecentlyCreated() {
        return recentlyCreated;
    }

    @Override
    public String getRecentlyCreatedUri() {
        return recentlyCreatedUri;
    }
}
