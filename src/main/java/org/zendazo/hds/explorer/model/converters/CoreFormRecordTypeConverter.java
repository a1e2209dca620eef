package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.CoreFormRecordType;

/**
 * Stores a {@link CoreFormRecordType} as its code; a code no constant has reads back as null.
 */
public class CoreFormRecordTypeConverter implements PropertyConverter<CoreFormRecordType, String> {

    @Override
    public CoreFormRecordType convertToEntityProperty(String databaseValue) {
        return CoreFormRecordType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(CoreFormRecordType entityProperty) {
        // Null stays null. The code is what gets persisted, so changing it leaves rows saved under
        // the old code unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
