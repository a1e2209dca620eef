package org.zendazo.hds.explorer.model;

/**
 * A form that may follow a module form once it is finished: offered when the condition holds on the
 * parent's answers, in the order of its ordinal. Stored inside {@link Form#followOns}.
 */
public class FormFollowOn {

    public String formId;
    /** The expression on the parent's answers; a blank condition is always due. */
    public String condition;
    public boolean required;
    public int ordinal;

    /**
     * Stores the four values as given, with no checks; a blank condition is kept and counts as
     * always due.
     */
    public FormFollowOn(String formId, String condition, boolean required, int ordinal) {
        this.formId = formId;
        this.condition = condition;
        this.required = required;
        this.ordinal = ordinal;
    }
}
