package org.zendazo.hds.explorer.eligibility;

/** One form's verdict for a subject, as listed by {@link EligibilityEvaluator#evaluateAll}. */
public final class FormEligibility {

    public final FormFacts form;
    public final Eligibility eligibility;

    /** Whether the form is required to finish the visit. */
    public final boolean owes;

    /**
     * owes is stored as given; nothing here checks it against the eligibility.
     */
    public FormEligibility(FormFacts form, Eligibility eligibility, boolean owes) {
        this.form = form;
        this.eligibility = eligibility;
        this.owes = owes;
    }
}
