/*
 * Turns a symptom set into a code string and back through StringCollectionConverter's
 * getStringFrom and getCollectionFrom; null stays null in both directions.
 */
package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import java.util.LinkedHashSet;
import java.util.Set;

import org.zendazo.hds.explorer.model.enums.IllnessSymptoms;

/**
 * Stores a set of symptoms as their codes joined by commas; codes no constant has are dropped on
 * reading.
 */
public class IllnessSymptomsCollectionConverter implements PropertyConverter<Set<IllnessSymptoms>, String> {

    @Override
    public Set<IllnessSymptoms> convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) return null;
        Set<IllnessSymptoms> symptoms = new LinkedHashSet<>();
        for (String code : StringCollectionConverter.getCollectionFrom(databaseValue)) {
            // An unknown code is skipped rather than added as null, so two stored codes with one
            // unknown read back as a one-element set.
            IllnessSymptoms symptom = IllnessSymptoms.getFrom(code);
            if (symptom != null) symptoms.add(symptom);
        }
        return symptoms;
    }

    @Override
    public String convertToDatabaseValue(Set<IllnessSymptoms> entityProperty) {
        if (entityProperty == null) return null;
        // LinkedHashSet keeps the order in which the input set iterates its symptoms.
        Set<String> codes = new LinkedHashSet<>();
        for (IllnessSymptoms symptom : entityProperty) {
            codes.add(symptom.code);
        }
        return StringCollectionConverter.getStringFrom(codes);
    }
}
