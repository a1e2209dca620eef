package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.MemberStatus;

/**
 * Stores a {@link MemberStatus} as its code; a code no constant has reads back as null.
 */
public class MemberStatusConverter implements PropertyConverter<MemberStatus, String> {

    @Override
    public MemberStatus convertToEntityProperty(String databaseValue) {
        return MemberStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(MemberStatus entityProperty) {
        // Null passes through as null. Rows hold the code, so changing a constant's code orphans
        // existing rows.
        return entityProperty == null ? null : entityProperty.code;
    }
}
