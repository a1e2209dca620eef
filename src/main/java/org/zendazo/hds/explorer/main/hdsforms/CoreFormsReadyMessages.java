package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/**
 * Turns a {@link CoreFormsReady.Result} into the words shown to the user.
 *
 * <p>Kept apart from {@link CoreFormsReady} so that part stays free of Android.
 */
public final class CoreFormsReadyMessages {

    private CoreFormsReadyMessages() { }

    /** The form name with its id, or just the id when it is not a known core form. */
    private static String formName(Context context, String formId) {
        // Ids that are not a known core form are shown as the bare id.
        CoreFormEntity entity = CoreFormEntity.getFrom(formId);
        if (entity == null) return formId;
        return context.getString(entity.name) + " (" + formId + ")";
    }

    /** One line per missing form, saying why. */
    public static String missingList(Context context, CoreFormsReady.Result result) {
        StringBuilder sb = new StringBuilder();
        for (CoreFormsReady.Missing missing : result.missing) {
            // DOWNLOAD_FAILED shares the default branch, so a Why value added later falls back to
            // the download text.
            int why;
            switch (missing.why) {
                case NOT_PUBLISHED:
                    why = R.string.setup_core_form_why_not_published_lbl;
                    break;
                case CHECKSUM_MISMATCH:
                    why = R.string.setup_core_form_why_checksum_lbl;
                    break;
                case WRITE_FAILED:
                    why = R.string.setup_core_form_why_write_lbl;
                    break;
                case NEEDS_NEWER_APP:
                    why = R.string.setup_core_form_why_newer_app_lbl;
                    break;
                case DOWNLOAD_FAILED:
                default:
                    why = R.string.setup_core_form_why_download_lbl;
                    break;
            }
            // The newline goes only between entries, with none at the end. An empty missing list
            // gives "".
            if (sb.length() > 0) sb.append("\n");
            sb.append("\u2022 ").append(formName(context, missing.formId)).append(": ")
              .append(context.getString(why));
        }
        return sb.toString();
    }

    /** The full text for the dialog that stops the setup. */
    public static String setupBlocked(Context context, CoreFormsReady.Result result) {
        // The bullet list is passed as the format argument of the blocking message.
        return context.getString(R.string.setup_core_forms_missing_msg_lbl,
                missingList(context, result));
    }

    /**
     * The one-line warning when forms fell back to an older version, or null when
     * there is nothing to warn about.
     */
    public static String previousVersionWarning(Context context, CoreFormsReady.Result result) {
        // Callers must handle null, which comes back when usingPrevious is empty.
        if (!result.hasWarning()) return null;
        // n is passed twice: once to choose the plural form, once as the number in the text. With
        // 2 forms, the "other" form is used with 2 in it.
        int n = result.usingPrevious.size();
        return context.getResources().getQuantityString(
                R.plurals.core_forms_previous_version_lbl, n, n);
    }
}
