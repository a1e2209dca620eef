package org.zendazo.hds.forms.model;

import java.util.LinkedHashMap;

/**
 * The answers of one filled form by question name, in the order they were put. A repeat's
 * answers sit under the repeat's name as one {@link RepeatColumnValue}.
 */
public class CollectedDataMap extends LinkedHashMap<String, ColumnValue> {

    /** Files the repeat's answers under its group name. */
    public void put(RepeatColumnValue repeat) {
        // A repeat is keyed by its group name, so a question of the same name would replace it,
        // and the repeat would replace that question.
        put(repeat.getGroupName(), repeat);
    }

    /** The answers of the named repeat; null when there are none. */
    public RepeatColumnValue getRepeatColumn(String name) {
        ColumnValue value = get(name);
        // Also null when the name holds a plain answer.
        return value instanceof RepeatColumnValue ? (RepeatColumnValue) value : null;
    }
}
