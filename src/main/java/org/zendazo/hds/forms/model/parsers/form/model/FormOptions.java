package org.zendazo.hds.forms.model.parsers.form.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The option lists of a form definition's options sheet, by list name, each list keyed by option
 * value in sheet order.
 */
public class FormOptions {

    /**
     * List names and option values keep the order in which they first appear in the sheet.
     */
    private final Map<String, Map<String, OptionValue>> lists = new LinkedHashMap<>();

    public void add(String listName, String value, OptionValue option) {
        // Adding an existing value again replaces its option but keeps its first position.
        lists.computeIfAbsent(listName, name -> new LinkedHashMap<>()).put(value, option);
    }

    /**
     * A fresh copy of the named list, so each question can change its own options (remove one,
     * evaluate their conditions) without touching another's; empty for an unknown list.
     */
    public Map<String, OptionValue> copyOf(String listName) {
        Map<String, OptionValue> copy = new LinkedHashMap<>();
        Map<String, OptionValue> list = lists.get(listName);
        if (list != null) {
            for (Map.Entry<String, OptionValue> entry : list.entrySet()) {
                copy.put(entry.getKey(), new OptionValue(entry.getValue()));
            }
        }
        return copy;
    }

    /**
     * One option. {@code displayable} and {@code readonly} hold the current results of the
     * option's {@code displayCondition} and {@code readonlyCondition} expressions (blank when the
     * sheet gives none), so the screen changes them as the answers change.
     */
    public static class OptionValue {
        public String label;
        /**
         * An option with no display condition is shown, and one with no readonly condition can be
         * chosen, until a condition says otherwise.
         */
        public boolean displayable = true;
        public boolean readonly;
        public String displayCondition;
        public String readonlyCondition;

        public OptionValue(String label, String displayCondition, String readonlyCondition) {
            this.label = label;
            this.displayCondition = displayCondition;
            this.readonlyCondition = readonlyCondition;
        }

        /**
         * Copies the current displayable and readonly results as well as the conditions, so the
         * copy matches the original at the moment it is copied.
         */
        OptionValue(OptionValue other) {
            this(other.label, other.displayCondition, other.readonlyCondition);
            this.displayable = other.displayable;
            this.readonly = other.readonly;
        }
    }
}
