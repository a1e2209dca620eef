package org.zendazo.hds.forms.widget.dialog;

import android.app.Dialog;

public enum DialogDismissPolicy {
    /** back + outside-tap close. */
    DISMISSIBLE(true, true),
    /** back closes, outside-tap locked. */
    BACK_ONLY(true, false),
    /** back + outside-tap locked. */
    BLOCKING(false, false);

    public final boolean closesOnBack;
    public final boolean closesOnOutsideTap;

    DialogDismissPolicy(boolean closesOnBack, boolean closesOnOutsideTap) {
        this.closesOnBack = closesOnBack;
        this.closesOnOutsideTap = closesOnOutsideTap;
    }

    /**
     * Resolves the effective policy for a message dialog.
     *
     * A requested {@code dismissible} is honored unless the message is a single OK-button
     * acknowledgement. Otherwise a single OK or an explicit OK button gives {@link #BACK_ONLY};
     * without either, a negative or neutral button makes the dialog {@link #BLOCKING}, and a
     * dialog with none of these buttons is {@link #DISMISSIBLE}.
     */
    public static DialogDismissPolicy forMessage(boolean singleOkButton,
                                                 boolean hasExplicitOkButton,
                                                 boolean hasNegativeButton,
                                                 boolean hasNeutralButton,
                                                 boolean dismissibleRequested) {
        // A single OK acknowledgement is never fully dismissible, even on request, so it falls
        // through to BACK_ONLY.
        if (dismissibleRequested && !singleOkButton) {
            return DISMISSIBLE;
        }
        // Order matters: an OK button wins over negative or neutral ones, so OK plus CANCEL gives
        // BACK_ONLY, not BLOCKING.
        if (singleOkButton || hasExplicitOkButton) {
            return BACK_ONLY;
        }
        // Reached only without any OK button, so a negative or neutral choice must be answered
        // explicitly.
        if (hasNegativeButton || hasNeutralButton) {
            return BLOCKING;
        }
        return DISMISSIBLE;
    }

    public static DialogDismissPolicy forMessage(boolean singleOkButton,
                                                 boolean hasExplicitOkButton,
                                                 boolean hasNegativeButton,
                                                 boolean hasNeutralButton) {
        // Omitting the request flag is the same as not asking for dismissible.
        return forMessage(singleOkButton, hasExplicitOkButton, hasNegativeButton, hasNeutralButton, false);
    }

    /**
     * Resolves the policy from an optional explicit override: {@code true} gives
     * {@link #DISMISSIBLE}, {@code false} gives {@link #BLOCKING}, and {@code null} keeps the
     * {@code derived} policy.
     */
    public static DialogDismissPolicy resolve(Boolean dismissibleOverride, DialogDismissPolicy derived) {
        if (dismissibleOverride == null) {
            return derived;
        }
        // A non-null override discards the derived policy entirely; there is no override that
        // yields BACK_ONLY.
        return dismissibleOverride ? DISMISSIBLE : BLOCKING;
    }

    /** Applies this policy to a dialog's framework cancel flags. */
    public void applyTo(Dialog dialog) {
        // A null dialog is ignored rather than raising an error.
        if (dialog == null) {
            return;
        }
        // Cancelable false also blocks outside-tap cancelling, so BLOCKING locks both; BACK_ONLY
        // relies on the second call to lock only outside taps.
        dialog.setCancelable(closesOnBack);
        dialog.setCanceledOnTouchOutside(closesOnOutsideTap);
    }
}
