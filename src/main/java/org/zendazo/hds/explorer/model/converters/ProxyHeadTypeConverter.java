package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.ProxyHeadType;

/**
 * Stores a {@link ProxyHeadType} as its code; a code no constant has reads back as null.
 */
public class ProxyHeadTypeConverter implements PropertyConverter<ProxyHeadType, String> {

    @Override
    public ProxyHeadType convertToEntityProperty(String databaseValue) {
        return ProxyHeadType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(ProxyHeadType entityProperty) {
        // Null stays null. The persisted value is the code, so a constant's code must stay fixed
        // once stored.
        return entityProperty == null ? null : entityProperty.code;
    }
}
