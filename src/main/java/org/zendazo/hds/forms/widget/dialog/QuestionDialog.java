package org.zendazo.hds.forms.widget.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The forms library's own yes-or-no question, the way it builds its other dialogs: the host app
 * hears of it through {@link ShownDialogs} once shown.
 */
public class QuestionDialog extends AlertDialog {

    /** A question that must be answered: neither back nor a tap beside it closes it. */
    public QuestionDialog(Context context, int messageId, int yesId, int noId, Runnable onYes) {
        super(context);
        setMessage(context.getString(messageId));
        setButton(BUTTON_POSITIVE, context.getString(yesId), (dialog, which) -> onYes.run());
        // The no button has no listener of its own. The dialog still closes on either button.
        setButton(BUTTON_NEGATIVE, context.getString(noId), (OnClickListener) null);
        DialogDismissPolicy.forMessage(false, false, true, false).applyTo(this);
    }

    @Override
    public void show() {
        // The host app is only told once the dialog is really shown.
        super.show();
        ShownDialogs.shown(this);
    }
}
