package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.ProxyHeadChangeReason;

/**
 * Stores a {@link ProxyHeadChangeReason} as its code; a code no constant has reads back as null.
 */
public class ProxyHeadChangeReasonConverter implements PropertyConverter<ProxyHeadChangeReason, String> {

    @Override
    public ProxyHeadChangeReason convertToEntityProperty(String databaseValue) {
        return ProxyHeadChangeReason.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(ProxyHeadChangeReason entityProperty) {
        // Null stays null. Stored rows hold this code, so a constant's code must not change once
        // data uses it.
        return entityProperty == null ? null : entityProperty.code;
    }
}
