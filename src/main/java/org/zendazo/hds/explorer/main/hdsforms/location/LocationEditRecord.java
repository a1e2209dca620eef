package org.zendazo.hds.explorer.main.hdsforms.location;

import java.io.StringReader;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.GeneralUtil;

import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.CoreFormRecordType;
import org.zendazo.hds.explorer.model.enums.LocationType;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The {@code edited_location} record a location correction collects.
 * <br><br>
 * Pure: turns answers into the record's field map, reads such records back and builds their
 * upload rows.
 */
public final class LocationEditRecord {

    /** Why the location is being corrected. */
    public enum Reason {

        SPELLING_MISTAKE("1"),
        WRONG_VALUE("2"),
        POSITION_TAKEN_AGAIN("3"),
        OTHER("4");

        /** The answer code of this reason. */
        public final String answer;

        Reason(String answer) {
            this.answer = answer;
        }

        /** Finds a reason by answer code or by name, ignoring case. */
        public static Reason of(String answer) {
            if (answer == null) return null;
            for (var reason : values()) {
                // Accepts the answer code or the enum name, so both "2" and "wrong_value" give
                // WRONG_VALUE. This lets read-back values, which hold names, resolve too.
                if (reason.answer.equals(answer.trim()) || reason.name().equalsIgnoreCase(answer.trim())) {
                    return reason;
                }
            }
            return null;
        }
    }

    /** Root tag of the record. */
    public static final String ROOT = CoreFormEntity.EDITED_LOCATION.code;

    private LocationEditRecord() {
    }

    /** Builds a correction record's field map without visit code or reason. */
    public static Map<String, String> answers(String locationCode, String name,
            LocationType type, String typeOther,
            Double latitude, Double longitude, Double altitude, Double accuracy,
            String collectedBy, Date collectedDate) {
        // Visit code and reason are passed as null, so they are stored as empty strings.
        return answers(locationCode, name, type, typeOther,
                latitude, longitude, altitude, accuracy,
                null, null, null, collectedBy, collectedDate);
    }

    /** The complete correction: facts, visit code, reason and who/when stamps. */
    public static Map<String, String> answers(String locationCode, String name,
            LocationType type, String typeOther,
            Double latitude, Double longitude, Double altitude, Double accuracy,
            String visitCode, Reason reason, String reasonOther,
            String collectedBy, Date collectedDate) {
        // The point is all-or-nothing. A latitude without a longitude writes no coordinates, and
        // altitude and accuracy are written only alongside a point.
        boolean hasPoint = latitude != null && longitude != null;

        var fields = new LinkedHashMap<String, String>();
        fields.put("locationCode", locationCode);
        fields.put("locationName", blank(name));
        // Both null and INVALID_ENUM are stored as "".
        fields.put("locationType", type != null && type != LocationType.INVALID_ENUM ? type.code : "");
        // The "other" text is kept only for type OTHER and cleared for every other type.
        fields.put("locationTypeOther", type == LocationType.OTHER ? blank(typeOther) : "");
        fields.put("gpsLat", hasPoint ? String.valueOf(latitude) : "");
        fields.put("gpsLon", hasPoint ? String.valueOf(longitude) : "");
        fields.put("gpsAlt", hasPoint && altitude != null ? String.valueOf(altitude) : "");
        fields.put("gpsAcc", hasPoint && accuracy != null ? String.valueOf(accuracy) : "");
        // The reason is stored by enum name, not by answer code. Reason.of accepts both forms.
        fields.put("correctionReason", reason == null ? "" : reason.name());
        fields.put("correctionReasonOther", reason == Reason.OTHER ? blank(reasonOther) : "");
        fields.put("visitCode", blank(visitCode));
        // Unlike the trimmed fields above, locationCode and collectedBy are stored exactly as
        // given, null included.
        fields.put("collectedBy", collectedBy);
        fields.put("collectedDate", DateUtil.formatGregorianPrecise(collectedDate));
        return fields;
    }

    /** Reads a correction record's field map back from the stored form XML. */
    public static Map<String, String> read(String formXml) {
        var fields = new LinkedHashMap<String, String>();
        if (formXml == null || formXml.trim().isEmpty()) return fields;
        try {
            var factory = DocumentBuilderFactory.newInstance();
            try {
                // Documents carrying a DOCTYPE are rejected. If the parser lacks this feature,
                // parsing goes on with only entity expansion turned off.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports this feature
            }
            factory.setExpandEntityReferences(false);
            var document = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(formXml)));
            // Only direct children of the root element become fields. getTextContent flattens any
            // nested elements into one text.
            var children = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                var child = children.item(i);
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                // A repeated tag overwrites the earlier value but keeps the position of its first
                // appearance.
                fields.put(child.getNodeName(), child.getTextContent());
            }
        } catch (Exception e) {
            // A parse failure returns an empty map.
            fields.clear(); // an unreadable record yields no fields rather than half of them
        }
        return fields;
    }

    /** A correction saying the location no longer exists. */
    public static Map<String, String> noLongerExists(String locationCode, String collectedBy, Date collectedDate) {
        var fields = new LinkedHashMap<String, String>();
        fields.put("locationCode", locationCode);
        // The flag is stored as the text "true".
        fields.put("noLongerExists", "true");
        fields.put("collectedBy", collectedBy);
        fields.put("collectedDate", DateUtil.formatGregorianPrecise(collectedDate));
        return fields;
    }

    /** The upload row for a correction record outside a visit. */
    public static CoreCollectedData uploadRecord(Location location, String formFileName) {
        // Visit id 0 is used for a correction made outside any visit.
        return uploadRecord(location, formFileName, 0);
    }

    /**
     * The upload row for a correction record.
     *
     * @param visitId the visit the correction belongs to.
     */
    public static CoreCollectedData uploadRecord(Location location, String formFileName, long visitId) {
        // location must not be null, since its id, code and name are read directly.
        var record = new CoreCollectedData();
        record.visitId = visitId;
        record.formEntity = CoreFormEntity.EDITED_LOCATION;
        record.recordType = CoreFormRecordType.UPDATE_RECORD;
        record.formEntityId = location.id;
        record.formEntityCode = location.code;
        record.formEntityCodes = location.code;
        record.formEntityName = location.name;
        // Each call draws a new UUID, so two calls for the same location give two distinct rows.
        record.formUuid = GeneralUtil.generateUUID();
        record.formFilename = formFileName;
        record.createdDate = new Date();
        record.collectedId = "";
        record.uploaded = false;
        return record;
    }

    private static String blank(String value) {
        return value == null ? "" : value.trim();
    }
}
