package org.zendazo.hds.forms.model;

/**
 * The verdict of the app's own check on a finished form: no errors, or a message about one answer.
 */
public class ValidationResult {

    private final boolean errors;
    private final ColumnValue columnValue;
    private final String message;

    /** No errors. */
    public ValidationResult() {
        // errors is false here, and the answer and message stay null.
        this(false, null, null);
    }

    /**
     * @param columnValue the answer to correct; null when the error concerns no single answer
     */
    public ValidationResult(ColumnValue columnValue, String message) {
        // Always an error, even with a null answer and a null message.
        this(true, columnValue, message);
    }

    private ValidationResult(boolean errors, ColumnValue columnValue, String message) {
        this.errors = errors;
        this.columnValue = columnValue;
        this.message = message;
    }

    /**
     * Returns a new instance on each call.
     */
    public static ValidationResult noErrors() {
        return new ValidationResult();
    }

    public boolean hasErrors() {
        return errors;
    }

    public ColumnValue getColumnValue() {
        return columnValue;
    }

    public String getMessage() {
        return message;
    }
}
