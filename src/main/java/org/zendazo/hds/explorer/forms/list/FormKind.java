package org.zendazo.hds.explorer.forms.list;

import org.zendazo.hds.explorer.eligibility.FormFacts;
import org.zendazo.hds.explorer.model.Form;

/**
 * The kind of a form: a core event, a core observation, or a module form.
 */
public enum FormKind {
    /** A core event form. */
    CORE_EVENT,

    /** A core observation form. */
    CORE_OBSERVATION,

    /** A module form. */
    MODULE;

    public static FormKind of(Form form) {
        // A null form counts as a module form, so records of unknown forms are listed with module
        // forms.
        if (form == null) {
            // Without a form definition it counts as a module form.
            return MODULE;
        }
        if (form.isCoreEvent()) {
            return CORE_EVENT;
        }
        if (form.isCoreObservation()) {
            return CORE_OBSERVATION;
        }
        return MODULE;
    }

    /**
     * How a form is classified in the visit form list: the visit facts decide first, then the
     * catalogue {@link Form}.
     */
    public static FormKind of(FormFacts facts, Form form) {
        if (facts != null) {
            // A tile binding decides for certain.
            if (facts.tile != null) {
                // A tile binding settles it: the tile reports whether it is a core event, and
                // otherwise it is a core observation.
                return facts.tile.isCoreEvent() ? FormKind.CORE_EVENT : FormKind.CORE_OBSERVATION;
            }
            // Otherwise the kind the facts declare.
            if (facts.isCoreEvent()) {
                return FormKind.CORE_EVENT;
            }
            if (facts.isCoreObservation()) {
                return FormKind.CORE_OBSERVATION;
            }
        }
        // Without facts, or with facts that declare no core kind, the catalogue form decides.
        return of(form);
    }

    /** True for core events and core observations. */
    public boolean isCore() {
        // The order of the constants is also the sort order of kinds in the form list.
        return this == CORE_EVENT || this == CORE_OBSERVATION;
    }
}
