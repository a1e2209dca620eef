package org.zendazo.hds.forms.utilities;

import org.zendazo.hds.forms.listeners.FormCollectionListener;
import org.zendazo.hds.forms.model.HForm;

/**
 * Tells whether a screen recreated from saved state has lost its {@link HForm} or its
 * {@link FormCollectionListener}.
 */
public final class FormRestore {

    private FormRestore() {
    }

    /**
     * @param savedInstanceState whether this creation restores saved state
     * @param form the form this process held, or null when it held none
     * @param listener the listener that form had attached, or null when it had none
     */
    public static boolean isOrphaned(boolean savedInstanceState, HForm form, FormCollectionListener listener) {
        // A fresh creation is never orphaned; only a restore with either piece missing is.
        return savedInstanceState && (form == null || listener == null);
    }
}
