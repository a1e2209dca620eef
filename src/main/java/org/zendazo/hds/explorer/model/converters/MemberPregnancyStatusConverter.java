package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.MemberPregnancyStatus;

/**
 * Stores a {@link MemberPregnancyStatus} as its code; a code no constant has reads back as null.
 */
public class MemberPregnancyStatusConverter implements PropertyConverter<MemberPregnancyStatus, String> {

    @Override
    public MemberPregnancyStatus convertToEntityProperty(String databaseValue) {
        return MemberPregnancyStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(MemberPregnancyStatus entityProperty) {
        // Null stays null. Stored rows hold this code, so a constant's code must stay fixed once
        // data exists.
        return entityProperty == null ? null : entityProperty.code;
    }
}
