package org.zendazo.hds.forms.model;

import org.zendazo.hds.forms.model.enums.ColumnValueStatus;

/**
 * The state of one question while a form is open: its answer and whether it is shown, locked and
 * required now.
 *
 * <p>The models are linked through {@link #getPreviousModel()} in the order the form asks them;
 * an expression evaluated on a model reads each {@code ${var}} from the nearest model of that name
 * along the chain.
 */
public class ColumnModel {

    private final Column column;
    private final ColumnGroupModel groupModel;
    private String value;
    private ColumnValueStatus valueStatus;
    /**
     * Null at the start of the chain, which is where a variable lookup stops.
     */
    private ColumnModel previousModel;
    /**
     * Starts true, so a question is shown until set otherwise.
     */
    private boolean displayable = true;
    private boolean readOnly;
    /**
     * Starts false whatever the required condition says; it must be set from that condition's
     * evaluation.
     */
    private boolean required;

    /**
     * @param groupModel the page this question is on; null for a question outside any form
     */
    public ColumnModel(Column column, ColumnGroupModel groupModel) {
        this.column = column;
        this.groupModel = groupModel;
        // Only a definition fixed to "true" is taken here. An expression that depends on the
        // answers starts editable until it is evaluated.
        this.readOnly = column.isReadOnly();
    }

    public Column getColumn() {
        return column;
    }

    public ColumnGroupModel getGroupModel() {
        return groupModel;
    }

    public String getName() {
        return column.getName();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Null unless the value came from the worker. */
    public ColumnValueStatus getValueStatus() {
        return valueStatus;
    }

    public void setValueStatus(ColumnValueStatus valueStatus) {
        this.valueStatus = valueStatus;
    }

    public ColumnModel getPreviousModel() {
        return previousModel;
    }

    public void setPreviousModel(ColumnModel previousModel) {
        this.previousModel = previousModel;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
