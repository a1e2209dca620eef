package org.zendazo.hds.explorer.eligibility;

/**
 * Where a form stands for one subject on one visit: the state half of an {@link Eligibility}.
 */
public enum FormState {

    /** May be started now. */
    AVAILABLE,

    /** Already collected for this subject; a module form may still be reopened. */
    COLLECTED,

    /** Shown, but the subject does not qualify. */
    NOT_APPLICABLE,

    /** Offered, but its definition has not reached this tablet. */
    NOT_ON_TABLET,

    /** Switched off for every subject. */
    DISABLED,

    /** Not part of this visit at all. */
    NOT_OFFERED;

    /**
     * Whether the form is still on offer to the subject. A collected form counts, so a draft can
     * be resumed and a required one stays owed until it is completed; a form whose definition is
     * missing counts too, so it is still owed and its row can explain why it cannot open.
     */
    public boolean isOffered() {
        // NOT_APPLICABLE, DISABLED and NOT_OFFERED are never on offer; a new state stays off offer
        // until it is added here.
        return this == AVAILABLE || this == COLLECTED || this == NOT_ON_TABLET;
    }
}
