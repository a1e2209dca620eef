package org.zendazo.hds.explorer.io;

import android.content.Context;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;

/**
 * The words the worker reads about each {@link UploadRejection}, in two lengths:
 * <ul>
 *   <li>the LABEL, one short line;</li>
 *   <li>the HINT, a longer explanation of what to do.</li>
 * </ul>
 */
public final class UploadRejectionText {

    private UploadRejectionText() {
    }

    public static int label(UploadRejection kind) {
        // UNCLASSED and any unlisted kind, NONE included, fall back to the generic failed label.
        switch (kind) {
            case ANSWER:
                return R.string.upload_rejection_answer_lbl;
            case DEPENDENCY:
                return R.string.upload_rejection_dependency_lbl;
            case HELD:
                return R.string.upload_rejection_held_lbl;
            case UNCLASSED:
            default:
                return R.string.add_on_collected_status_failed_lbl;
        }
    }

    /**
     * ANSWER and UNCLASSED share a hint, and DEPENDENCY and HELD each have their own.
     */
    public static int hint(UploadRejection kind) {
        switch (kind) {
            case DEPENDENCY:
                return R.string.upload_rejection_dependency_hint_lbl;
            case HELD:
                return R.string.upload_rejection_held_hint_lbl;
            case ANSWER:
            case UNCLASSED:
            default:
                return R.string.upload_rejection_answer_hint_lbl;
        }
    }

    /**
     * One line in the dialog: its word and, when the server said one, its own reason.
     */
    public static String line(Context context, UploadRejection kind, String raw) {

        final String word = context.getString(label(kind));

        // A null or blank reason gives just the label, with no trailing separator.
        if (StringUtil.isBlank(raw)) return word;

        // The server's reason is kept whole, with its newlines turned into separators.
        return word + " · " + raw.trim().replace("\n", " · ");
    }
}
