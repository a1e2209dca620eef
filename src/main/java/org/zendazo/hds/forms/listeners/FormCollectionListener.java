package org.zendazo.hds.forms.listeners;

import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;

/**
 * What the app is told while one of its forms is filled, and how it answers the form's
 * {@code call:} functions.
 */
public interface FormCollectionListener extends ExternalMethodCallListener {

    /** The app's own check of the answers before the form may finish. */
    ValidationResult onFormValidate(HForm form, CollectedDataMap collectedData);

    /** Last chance to change answers, which are then written to the XML. */
    void onBeforeFormFinished(HForm form, CollectedDataMap collectedData);

    /**
     * Called after the form screen is dismissed; the answers include any changes made in
     * onBeforeFormFinished.
     */
    void onFormFinished(HForm form, CollectedDataMap collectedData, XmlFormResult result);

    /**
     * Called after the screen is dismissed; a draft is written without any checks.
     */
    void onFormSavedAsDraft(HForm form, CollectedDataMap collectedData, XmlFormResult result);

    /**
     * Called after the screen closes without saving, read-only forms included.
     */
    void onFormCancelled();
}
