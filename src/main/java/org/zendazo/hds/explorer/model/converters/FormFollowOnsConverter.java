/*
 * Converts a form's list of follow-on links to a JSON string with Gson and back, using one shared
 * generic type for both directions; null passes through unchanged either way.
 */
package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.zendazo.hds.explorer.model.FormFollowOn;

/**
 * Stores a form's follow-on links as a JSON array of their fields.
 */
public class FormFollowOnsConverter implements PropertyConverter<List<FormFollowOn>, String> {

    /**
     * The anonymous TypeToken subclass keeps the element type, which erasure would drop, so Gson
     * rebuilds FormFollowOn objects rather than generic maps.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<FormFollowOn>>() {}.getType();

    @Override
    public List<FormFollowOn> convertToEntityProperty(String databaseValue) {
        return databaseValue == null ? null : new Gson().fromJson(databaseValue, LIST_TYPE);
    }

    @Override
    public String convertToDatabaseValue(List<FormFollowOn> entityProperty) {
        return entityProperty == null ? null : new Gson().toJson(entityProperty, LIST_TYPE);
    }
}
