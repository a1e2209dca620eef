package org.zendazo.hds.explorer.widget;

import android.content.Context;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.details.VisitGpsCheck;

/**
 * The GPS confirmation for a visit whose recorded position sits far from the expected
 * point or was taken with a bad GPS fix.
 *
 * A far point asks for a reason: one picker of the common reasons (away, the point is
 * wrong, moved, signal, other), with "other" opening a typing box. A poor fix is a
 * separate note. Both can apply at once: the warning for the far point carries the poor
 * fix in its text, and the poor fix alone gets a simple acknowledgment.
 *
 * When nothing suspicious is found, the listener is answered at once with no reason.
 */
public final class VisitGpsWarningDialog {

    private VisitGpsWarningDialog() {
    }

    /**
     * Receives the deviation reason: the name of a suggested reason, the free typed text,
     * or null when no reason was needed.
     */
    public interface Listener {
        void onAnswered(String deviationReason);
    }

    /**
     * Confirms the capture point. The dialogs cannot be cancelled; closing the typing box
     * without a valid reason returns to the reason picker.
     *
     * @param outcome    the check result for this capture point
     * @param gpsMeters  the recorded fix accuracy, shown when the fix was poor
     * @param radiusM    the tolerance that was exceeded, shown in the messages
     */
    public static void show(Context context, VisitGpsCheck.Outcome outcome, Double gpsMeters, int radiusM, Listener listener) {
        // The far-point case is checked first, so a poor fix that comes with it is folded into
        // that warning instead of getting its own dialog.
        if (outcome.beyondRadius) {
            askReason(context, outcome, gpsMeters, radiusM, listener);
        } else if (outcome.poorAccuracy) {
            // The accuracy limit 20 passed to the message is a literal here, so it must be kept in
            // step with the threshold used by the check.
            DialogFactory dialog = DialogFactory.createMessageInfo(context,
                    context.getString(R.string.visit_gps_accuracy_title_lbl),
                    context.getString(R.string.visit_gps_accuracy_msg_lbl, VisitGpsCheck.text(gpsMeters), 20),
                    button -> listener.onAnswered(null));
            dialog.setCancelable(false);
            dialog.show();
        } else {
            listener.onAnswered(null);
        }
    }

    /** The far-point warning: a poor fix, when present, is noted in the same text. */
    private static void askReason(Context context, VisitGpsCheck.Outcome outcome, Double gpsMeters, int radiusM, Listener listener) {
        VisitGpsCheck.Reason[] reasons = VisitGpsCheck.Reason.values();
        // One extra slot holds "other" after all enum reasons; the fixed labels at indices 0 to 3
        // assume the enum has exactly four values in this order, otherwise the array overflows or
        // a slot stays null.
        String[] items = new String[reasons.length + 1];
        items[0] = context.getString(R.string.visit_gps_reason_away_lbl);
        items[1] = context.getString(R.string.visit_gps_reason_point_wrong_lbl);
        items[2] = context.getString(R.string.visit_gps_reason_moved_lbl);
        items[3] = context.getString(R.string.visit_gps_reason_signal_lbl);
        items[reasons.length] = context.getString(R.string.visit_gps_reason_other_lbl);

        String message = context.getString(R.string.visit_gps_far_msg_lbl, VisitGpsCheck.text(outcome.distance), radiusM);
        if (outcome.poorAccuracy) {
            message += "\n\n" + context.getString(R.string.visit_gps_accuracy_also_lbl, VisitGpsCheck.text(gpsMeters), 20);
        }

        ListPickerDialog dialog = ListPickerDialog.single(context, R.string.visit_gps_far_title_lbl, items, index -> {
            // Picked indices map straight onto the enum, and its constant name is what the
            // listener gets; the last index opens the typing box instead.
            if (index < reasons.length) {
                listener.onAnswered(reasons[index].name());
            } else {
                typeReason(context, outcome, gpsMeters, radiusM, listener);
            }
        });
        dialog.setMessage(message);
        // Both the cancel button and back-press cancelling are disabled, so the dialog ends only
        // when a reason is picked.
        dialog.setCancelButton(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /** The free-text reason box: closing it without a valid reason returns to the picker. */
    private static void typeReason(Context context, VisitGpsCheck.Outcome outcome, Double gpsMeters, int radiusM, Listener listener) {
        // A one-element array, because the lambdas below need a final reference they can still
        // change.
        boolean[] answered = {false};

        DialogFactory dialog = DialogFactory.createTextInput(context,
                context.getString(R.string.visit_gps_reason_other_title_lbl),
                context.getString(R.string.visit_gps_reason_other_msg_lbl, VisitGpsCheck.text(outcome.distance)),
                new DialogFactory.OnInputTextListener() {
                    @Override
                    public void onTextTyped(String text) {
                        String reason = VisitGpsCheck.typedReason(text);
                        // An invalid typed reason leaves answered false, so the dismiss listener
                        // brings back the picker.
                        if (reason == null) return;
                        answered[0] = true;
                        listener.onAnswered(reason);
                    }

                    @Override
                    public void onNumberTyped(Integer number) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });

        // Any dismissal without an accepted reason reopens the picker, so the listener always gets
        // exactly one non-null reason from this path.
        dialog.setOnDismissListener(dismissedDialog -> {
            if (!answered[0]) askReason(context, outcome, gpsMeters, radiusM, listener);
        });
        dialog.show();
    }
}
