package org.zendazo.hds.explorer.widget;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's message dialogs: a message to acknowledge, and a question answered yes or no.
 */
public final class DialogFactory {

    private DialogFactory() { }

    /** The two answers of a yes-or-no question. */
    public interface OnYesNoClickListener {
        void onYesClicked();

        void onNoClicked();
    }

    /** A message with an OK button. */
    public static AlertDialog createMessageInfo(Context context, String title, String message) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /** A question; going back counts as no, so the listener always hears an answer. */
    public static AlertDialog createMessageYN(Context context, String title, String message, String yes, String no,
                                              OnYesNoClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> listener.onYesClicked())
                .setNegativeButton(no, (dialog, which) -> listener.onNoClicked())
                .setOnCancelListener(dialog -> listener.onNoClicked())
                .create();
    }
}
