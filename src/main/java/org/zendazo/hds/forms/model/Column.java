package org.zendazo.hds.forms.model;

import java.util.Map;

import org.zendazo.hds.forms.model.enums.ColumnType;
import org.zendazo.hds.forms.model.parsers.form.model.FormOptions;

/**
 * One question of a form definition, as read from a row of the columns sheet.
 *
 * <p>The read-only, hidden and required cells are boolean expressions. {@link #isReadOnly()} and
 * {@link #isHidden()} tell only whether the definition fixes them to {@code true}; an expression
 * that depends on the answers is evaluated for each question model by the screen.
 */
public class Column {

    /**
     * Compared with equals, so only exactly "true" counts as fixed. "TRUE" or " true" is left as
     * an expression for the screen.
     */
    private static final String TRUE = "true";

    private String name;
    private ColumnType type;
    private String label;
    /**
     * Keyed by option value.
     */
    private Map<String, FormOptions.OptionValue> typeOptions;
    private String validation;
    private String validationMessage;
    private String calculation;
    private String displayCondition;
    private String readOnlyCondition;
    private String hiddenCondition;
    private String requiredCondition;
    private String displayStyle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ColumnType getType() {
        return type;
    }

    public void setType(ColumnType type) {
        this.type = type;
    }

    /** The label in the device's language when the definition has it; may hold HTML. */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The options of a select question by value, this question's own copy; null otherwise. */
    public Map<String, FormOptions.OptionValue> getTypeOptions() {
        return typeOptions;
    }

    public void setTypeOptions(Map<String, FormOptions.OptionValue> typeOptions) {
        this.typeOptions = typeOptions;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public void setValidationMessage(String validationMessage) {
        this.validationMessage = validationMessage;
    }

    public String getCalculation() {
        return calculation;
    }

    public void setCalculation(String calculation) {
        this.calculation = calculation;
    }

    public String getDisplayCondition() {
        return displayCondition;
    }

    public void setDisplayCondition(String displayCondition) {
        this.displayCondition = displayCondition;
    }

    public String getReadOnlyCondition() {
        return readOnlyCondition;
    }

    public void setReadOnlyCondition(String readOnlyCondition) {
        this.readOnlyCondition = readOnlyCondition;
    }

    /** Whether the definition makes the question read-only whatever the answers. */
    public boolean isReadOnly() {
        // A null or any other condition gives false here, even one that evaluates to true.
        return TRUE.equals(readOnlyCondition);
    }

    /** Fixes the question read-only, or editable, in place of the definition's expression. */
    public void setReadOnly(boolean readOnly) {
        // Writes "true" or "false", so isReadOnly follows at once and the definition's expression
        // is gone.
        this.readOnlyCondition = String.valueOf(readOnly);
    }

    public String getHiddenCondition() {
        return hiddenCondition;
    }

    public void setHiddenCondition(String hiddenCondition) {
        this.hiddenCondition = hiddenCondition;
    }

    /** Whether the definition hides the question whatever the answers. */
    public boolean isHidden() {
        // As with read-only, only the exact text "true" hides; a null condition gives false.
        return TRUE.equals(hiddenCondition);
    }

    public String getRequiredCondition() {
        return requiredCondition;
    }

    public void setRequiredCondition(String requiredCondition) {
        this.requiredCondition = requiredCondition;
    }

    /** The {@code display_style} code as written, compared with ColumnDisplayStyle codes. */
    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }
}
