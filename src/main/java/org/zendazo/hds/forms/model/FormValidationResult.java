/*
 * Collects validation errors in the order they are added. hasErrors is true once any entry is
 * added, whatever its severity, including WARNING.
 */
package org.zendazo.hds.forms.model;

import java.util.ArrayList;
import java.util.List;

public class FormValidationResult {

    private List<FormValidationError> errors = new ArrayList<>();

    public void addError(FormValidationError e) {
        this.errors.add(e);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<FormValidationError> getErrors() {
        // Returns the list field itself, so any change a caller makes alters this result.
        return errors;
    }

    public enum Severity{
        FATAL,
        ERROR,
        WARNING
    }
}
