package org.zendazo.hds.forms.utilities;

import j$.util.Objects;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.forms.model.ColumnGroupModel;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.enums.ColumnValueStatus;

/**
 * Tells whether the rendered answers differ from when the form opened -- the question behind
 * "leave without saving?".
 *
 * <p>Compares by what would be stored (null and empty are the same), and counts a field that was blank
 * when opened but carries an answer now as a change.
 */
public final class AnswerChanges {

    /**
     * Keyed by identity, so two columns that compare equal are still tracked apart.
     */
    private final Map<ColumnModel, String> opened = new IdentityHashMap<ColumnModel, String>();

    public AnswerChanges(List<ColumnGroupModel> pages) {
        for (ColumnGroupModel page : pages) {
            for (ColumnModel column : page.getColumnModels()) {
                opened.put(column, column.getValue());
            }
        }
    }

    public boolean hasChanges(List<ColumnGroupModel> pages) {
        Map<ColumnModel, Boolean> seen = new IdentityHashMap<ColumnModel, Boolean>();
        for (ColumnGroupModel page : pages) {
            for (ColumnModel column : page.getColumnModels()) {
                seen.put(column, Boolean.TRUE);
                // Only answers entered by the user count; columns filled any other way are
                // ignored, both here and in the map of opened values.
                if (column.getValueStatus() != ColumnValueStatus.FROM_USER_INPUT) {
                    continue;
                }
                if (opened.containsKey(column)) {
                    // "" and null compare equal, so clearing a blank field is not a change.
                    if (!Objects.equals(blankToNull(opened.get(column)), blankToNull(column.getValue()))) {
                        return true;
                    }
                } else if (blankToNull(column.getValue()) != null) {
                    // Not present when the form opened: any answer it holds now is a change.
                    return true;
                }
            }
        }
        // A field that is no longer rendered but still holds an answer counts as a change.
        for (Map.Entry<ColumnModel, String> entry : opened.entrySet()) {
            // Reads the column's current value, not the opened one, for a column missing from the
            // pages now.
            if (!seen.containsKey(entry.getKey()) && blankToNull(entry.getKey().getValue()) != null) {
                return true;
            }
        }
        return false;
    }

    private static String blankToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
