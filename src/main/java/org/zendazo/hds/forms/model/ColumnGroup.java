package org.zendazo.hds.forms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a form: the consecutive questions of the columns sheet that share a {@code group}
 * cell. A question with a blank group is a page of its own.
 */
public class ColumnGroup {

    private final String name;
    private final String label;
    /**
     * The list is final but mutable: pages are filled through getColumns, and every holder sees
     * the changes.
     */
    private final List<Column> columns = new ArrayList<>();

    public ColumnGroup(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /** The live list of the page's questions, in sheet order. */
    public List<Column> getColumns() {
        return columns;
    }
}
