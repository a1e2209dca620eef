package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.ScreenCapture;

/**
 * The app's message dialogs: a message to acknowledge, a question answered yes or no, and a line
 * of text to type. Each is a dialog of its own, so a caller can adjust it before showing it.
 */
public final class DialogFactory extends AlertDialog {

    /** The buttons a message reports. */
    public enum Buttons { OK }

    /** The button of a message. */
    public interface OnClickListener {
        void onClicked(Buttons button);
    }

    /** The two answers of a yes-or-no question. */
    public interface OnYesNoClickListener {
        void onYesClicked();

        void onNoClicked();
    }

    /** The three answers of a question that can also be left without answering. */
    public interface OnYesNoCancelClickListener extends OnYesNoClickListener {
        void onCancelClicked();
    }

    /** What was typed, or that the typing was given up. */
    public interface OnInputTextListener {
        void onTextTyped(String text);

        void onNumberTyped(Integer number);

        void onCancel();
    }

    /** the yes and no actions, kept so a button can be relabelled before the dialog shows */
    private DialogInterface.OnClickListener yesAction;
    private DialogInterface.OnClickListener noAction;
    private DialogInterface.OnClickListener cancelAction;
    private DialogInterface.OnClickListener okAction;
    /** the look of the buttons: a destructive dialog draws its confirming button in red */
    private final DialogButtonRoles roles = new DialogButtonRoles();

    /**
     * Private, so every dialog comes from a factory method that wires its buttons.
     */
    private DialogFactory(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
    }

    /** A message with an OK button. */
    public static DialogFactory createMessageInfo(Context context, String title, String message) {
        return createMessageInfo(context, title, message, null);
    }

    /** A message with an OK button, from string resources. */
    public static DialogFactory createMessageInfo(Context context, int titleId, int messageId) {
        return createMessageInfo(context, context.getString(titleId), context.getString(messageId));
    }

    /** A message with an OK button that tells {@code listener} when it is pressed. */
    public static DialogFactory createMessageInfo(Context context, String title, String message,
                                                  OnClickListener listener) {
        DialogFactory dialog = new DialogFactory(context, title, message);
        // Kept in a field so setOkText can relabel without losing it; with a null listener OK only
        // closes the dialog.
        dialog.okAction = (d, which) -> {
            if (listener != null) listener.onClicked(Buttons.OK);
        };
        dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), dialog.okAction);
        return dialog;
    }

    /** A question; going back counts as no, so the listener always hears an answer. */
    public static DialogFactory createMessageYN(Context context, String title, String message, String yes, String no,
                                                OnYesNoClickListener listener) {
        DialogFactory dialog = new DialogFactory(context, title, message);
        // The listener must not be null: these lambdas call it without a check.
        dialog.yesAction = (d, which) -> listener.onYesClicked();
        dialog.noAction = (d, which) -> listener.onNoClicked();
        dialog.setButton(BUTTON_POSITIVE, yes, dialog.yesAction);
        dialog.setButton(BUTTON_NEGATIVE, no, dialog.noAction);
        // Going back reports no, so every way of closing gives an answer unless setCancelOption or
        // setCloseDeclines changes it.
        dialog.setOnCancelListener(d -> listener.onNoClicked());
        return dialog;
    }

    /** A question with the platform's Yes and No labels. */
    public static DialogFactory createMessageYN(Context context, String title, String message,
                                                OnYesNoClickListener listener) {
        return createMessageYN(context, title, message, context.getString(android.R.string.yes),
                context.getString(android.R.string.no), listener);
    }

    /** A question with Yes, No and Cancel; going back counts as cancel. */
    public static DialogFactory createMessageYNC(Context context, String title, String message,
                                                 OnYesNoCancelClickListener listener) {
        DialogFactory dialog = createMessageYN(context, title, message, listener);
        dialog.cancelAction = (d, which) -> listener.onCancelClicked();
        dialog.setButton(BUTTON_NEUTRAL, context.getString(android.R.string.cancel), dialog.cancelAction);
        // This replaces the no-on-back listener set by createMessageYN, so back reports cancel
        // instead.
        dialog.setOnCancelListener(d -> listener.onCancelClicked());
        return dialog;
    }

    /** A line of text to type; OK hands it on, and going back or Cancel gives up. */
    public static DialogFactory createTextInput(Context context, String title, String message,
                                                OnInputTextListener listener) {
        DialogFactory dialog = new DialogFactory(context, title, message);
        EditText input = new EditText(context);
        input.setSingleLine(true);
        dialog.setView(input);
        // This dialog reports only through onTextTyped; an empty field gives an empty string.
        dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (d, which) -> listener.onTextTyped(input.getText().toString()));
        // cancel() rather than dismiss(), so the Cancel button reaches onCancel through the cancel
        // listener, just as back does.
        dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (d, which) -> d.cancel());
        dialog.setOnCancelListener(d -> listener.onCancel());
        return dialog;
    }

    /** super.show() makes the window on first show, so it is protected after. */
    @Override
    public void show() {
        super.show();
        // The dialog's own window is not the activity's, so it is kept out of screen captures here.
        ScreenCapture.protect(this);
    }

    /**
     * With {@code cancel} true the negative answer becomes a plain Cancel that only closes the
     * dialog, the way {@link DialogButtonRoles#shownButtons} swaps NO for CANCEL.
     */
    public void setCancelOption(boolean cancel) {
        if (!cancel) return;
        // The cast names the listener overload of setButton.
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) (d, which) -> d.dismiss());
        // With no cancel listener, going back only closes and reports neither no nor cancel.
        setOnCancelListener(null);
    }

    /** Relabels the yes button of a question; it keeps its action. */
    public void setYesText(int textId) {
        // Use on questions only: on other dialogs yesAction is null, and the button would only
        // close.
        setButton(BUTTON_POSITIVE, getContext().getString(textId), yesAction);
    }

    /** Relabels the OK button of a message; it keeps its action. */
    public void setOkText(int textId) {
        // Use on messages only: elsewhere okAction is null, and the relabelled button would only
        // close.
        setButton(BUTTON_POSITIVE, getContext().getString(textId), okAction);
    }

    /** Whether the dialog may also be closed without an answer: by going back or a tap outside it. */
    public void setCloseButton(boolean close) {
        setCancelable(close);
        // Both follow one flag: a dialog that back cannot close also ignores taps outside.
        setCanceledOnTouchOutside(close);
    }

    /** Marks the dialog destructive: its confirming button is drawn in the error colour. */
    public void setDestructive(boolean destructive) {
        roles.setDestructive(destructive);
        // The button exists only once shown, so its colour is set on show; a later
        // setOnShowListener call replaces this one.
        setOnShowListener(d -> {
            if (roles.roleOf(DialogButtonRoles.Button.YES) == DialogButtonRoles.Role.DESTRUCTIVE) {
                getButton(BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.dialog_destructive_text));
            }
        });
    }

    /** Relabels the no button of a question; it keeps its action. */
    public void setNoText(int textId) {
        setButton(BUTTON_NEGATIVE, getContext().getString(textId), noAction);
    }

    /** Relabels the cancel button of a three-answer question; it keeps its action. */
    public void setCancelText(int textId) {
        setButton(BUTTON_NEUTRAL, getContext().getString(textId), cancelAction);
    }

    /** Whether closing a question without a button (going back) counts as its no answer. */
    public void setCloseDeclines(boolean declines) {
        // Without a no action, as on messages and text input, this only clears the cancel
        // listener, including any the factory set.
        setOnCancelListener(declines && noAction != null ? d -> noAction.onClick(d, BUTTON_NEGATIVE) : null);
    }
}
