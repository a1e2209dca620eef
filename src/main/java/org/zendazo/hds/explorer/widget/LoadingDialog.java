package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.zendazo.hds.explorer.R;

/**
 * A spinner with a line saying what is being waited for; going back does not close it, so the
 * work that opened it decides when it ends, unless it offers the cancel button.
 */
public class LoadingDialog extends AlertDialog {

    private final TextView text;
    /** Hidden until {@link #showCancelButton()}: only a wait the user may give up offers it. */
    private final Button cancel;
    private Listener listener;

    /** Told when the user gives up the wait with the cancel button. */
    public interface Listener {
        void onCancelled();
    }

    public LoadingDialog(Context context) {
        super(context);
        // 24 dp in pixels for this screen.
        int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new ProgressBar(context));
        text = new TextView(context);
        text.setPadding(pad, 0, 0, 0);
        row.addView(text);
        cancel = new Button(context);
        cancel.setText(R.string.bt_cancel_lbl);
        // GONE rather than INVISIBLE, so the row keeps no room for the button until it is shown.
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(v -> {
            // Closes first, so the listener runs after the wait has ended.
            dismiss();
            if (listener != null) listener.onCancelled();
        });
        row.addView(cancel);
        setView(row);
        // Back does nothing; only dismiss() by the work or the cancel button closes the dialog.
        setCancelable(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showCancelButton() {
        cancel.setVisibility(View.VISIBLE);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Writes to the row's own label beside the spinner, not to AlertDialog's message area.
        text.setText(message);
    }
}
