package org.zendazo.hds.explorer.io.addon;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;

/**
 * Classifies a form by its {@code isCoreObservation} flag, not its name.
 */
public final class CoreModuleForms {

    public interface FormLookup {
        Form findByFormId(String formId);
    }

    /**
     * By default this takes the first Form in the database with this formId. setLookup replaces it
     * for every caller.
     */
    private static FormLookup lookup = formId -> ObjectBoxDatabase.get()
            .boxFor(Form.class)
            .query(Form_.formId.equal(formId))
            .build()
            .findFirst();

    private CoreModuleForms() {
        // Form catalogue helper
    }

    /**
     * Whether this form is a core observation, read from its own flag with no database lookup.
     */
    public static boolean isCoreModuleForm(Form form) {
        return form != null && form.isCoreObservation();
    }

    public static boolean isCoreModuleForm(String formId) {
        // A null formId or an unknown form counts as not core.
        return formId != null && isCoreModuleForm(lookup.findByFormId(formId));
    }

    static void setLookup(FormLookup newLookup) {
        // Package-private; this swaps the lookup used by all later calls.
        lookup = newLookup;
    }
}
