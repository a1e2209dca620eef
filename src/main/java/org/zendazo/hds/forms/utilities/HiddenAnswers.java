package org.zendazo.hds.forms.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroupModel;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.ColumnValue;

/**
 * Skipped answers: columns the worker would answer (not hidden, not read-only, not calculated)
 * that are not displayed. Their values can be blanked before saving.
 *
 * Hidden, read-only and calculated columns are never blanked.
 */
public final class HiddenAnswers {

    private HiddenAnswers() {
    }

    public static boolean isSkipped(ColumnModel column) {
        return column != null
            && !column.isDisplayable()
            && isAnsweredByWorker(column);
    }

    private static boolean isAnsweredByWorker(ColumnModel column) {
        // Assumes every column model carries a definition; a null one would throw here.
        Column definition = column.getColumn();
        return !definition.isHidden()
            && !definition.isReadOnly()
            && !column.isReadOnly()
            && (definition.getCalculation() == null
                || definition.getCalculation().trim().isEmpty());
    }

    /**
     * The value to store: with hideSkipped, a skipped column's value is blanked in every field.
     */
    public static ColumnValue valueToSave(ColumnGroupModel group, ColumnModel column, boolean hideSkipped) {
        ColumnValue value = new ColumnValue(group, column);
        if (hideSkipped && isSkipped(column)) {
            blank(value);
        }
        return value;
    }

    private static void blank(ColumnValue value) {
        value.setValue(null);
        value.setIntegerValue(null);
        value.setDecimalValue(null);
        value.setDateValue(null);
        // Multi-select becomes an empty list, not null.
        value.setMultiSelectValues(new ArrayList<String>());

        // GPS keys are kept with null values, so the value keeps its set of fields.
        Map<String, Double> keys = value.getGpsValues();
        if (keys != null) {
            Map<String, Double> empty = new LinkedHashMap<String, Double>();
            for (String key : keys.keySet()) {
                empty.put(key, null);
            }
            value.setGpsValues(empty);
        }
    }
}
