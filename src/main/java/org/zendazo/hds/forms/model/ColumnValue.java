package org.zendazo.hds.forms.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.forms.model.enums.ColumnType;

/**
 * The saved answer of one question: its text as written to the instance XML, read and set
 * through the typed accessors as well.
 *
 * <p>The text of a {@link ColumnType#GPS} answer, as the question's model holds it, is the four
 * numbers latitude, longitude, altitude and accuracy separated by spaces, with a blank part for
 * an unknown one; {@link #getGpsValues()} gives it as a point keyed {@code <name>Lat},
 * {@code <name>Lon}, {@code <name>Alt} and {@code <name>Acc}.
 */
public class ColumnValue {

    /**
     * The order matches the parts of the text: part i of the split belongs to GPS_PARTS[i].
     */
    private static final String[] GPS_PARTS = {"Lat", "Lon", "Alt", "Acc"};

    private String columnName;
    private ColumnType columnType;
    private String value;

    /**
     * For subclasses; name, type and value stay null.
     */
    protected ColumnValue() {
    }

    /** A snapshot of the question's current answer; later changes to the model are not seen. */
    public ColumnValue(ColumnGroupModel groupModel, ColumnModel columnModel) {
        this.columnName = columnModel.getName();
        this.columnType = columnModel.getColumn().getType();
        this.value = columnModel.getValue();
    }

    public String getColumnName() {
        return columnName;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The answer read as a stored date, date-time or timestamp; null when it is none of them. */
    public Date getDateValue() {
        // Tries a plain day, then a date-time, then a precise timestamp, and returns the first
        // that parses.
        Date date = DateUtil.toDateYMD(value);
        if (date == null) date = DateUtil.toDateYMDHMS(value);
        return date != null ? date : DateUtil.toDatePrecise(value);
    }

    /** Stores the date in the form of the question's type: a day, a timestamp or a date-time. */
    public void setDateValue(Date date) {
        // A null date goes to the day formatter whatever the type.
        if (date == null || columnType == ColumnType.DATE) {
            this.value = DateUtil.formatGregorianYMD(date);
        } else if (columnType == ColumnType.TIMESTAMP || columnType == ColumnType.START_TIMESTAMP
                || columnType == ColumnType.END_TIMESTAMP) {
            this.value = DateUtil.formatGregorianPrecise(date);
        } else {
            // Any other type, including a null type, gets a Gregorian date-time; the screen's
            // calendar plays no part in stored text.
            this.value = new DateUtil(DateUtil.SupportedCalendar.GREGORIAN).formatYMDHMS(date);
        }
    }

    public void setIntegerValue(Integer number) {
        this.value = number == null ? null : number.toString();
    }

    public void setDecimalValue(Double number) {
        this.value = number == null ? null : number.toString();
    }

    /** Stores the chosen values joined by commas; none chosen clears the answer. */
    public void setMultiSelectValues(List<String> values) {
        // Example: ["1","3"] is stored as "1,3"; an empty list is stored as null, not as an empty
        // string.
        this.value = values == null || values.isEmpty() ? null : String.join(",", values);
    }

    /** The point of a GPS answer, read from its text; null for any other type. */
    public Map<String, Double> getGpsValues() {
        if (columnType != ColumnType.GPS) return null;
        Map<String, Double> point = new LinkedHashMap<>();
        // split(" ", -1) keeps the empty parts, so an unknown altitude does not shift the accuracy.
        String[] parts = value == null ? new String[0] : value.split(" ", -1);
        // Example: "1.5 2.5  4" gives Lat 1.5, Lon 2.5, Alt null, Acc 4.0, and "1.5 2.5" gives
        // null altitude and accuracy.
        for (int i = 0; i < GPS_PARTS.length; i++) {
            String part = i < parts.length ? parts[i].trim() : "";
            point.put(columnName + GPS_PARTS[i], part.isEmpty() ? null : Double.valueOf(part));
        }
        return point;
    }

    /** Stores the point as its text; a point without any number clears the answer. */
    public void setGpsValues(Map<String, Double> gpsValues) {
        List<String> parts = new ArrayList<>();
        boolean known = false;
        for (String part : GPS_PARTS) {
            Double number = gpsValues == null ? null : gpsValues.get(columnName + part);
            known |= number != null;
            // Double.toString form, so 10 is written as "10.0".
            parts.add(number == null ? "" : number.toString());
        }
        // Example: only a latitude of 1.0 gives "1.0" followed by three spaces, keeping the
        // four-part shape.
        this.value = known ? String.join(" ", parts) : null;
    }
}
