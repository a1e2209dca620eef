package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A spinner with a line saying what is being waited for; it cannot be closed by the user, so the
 * work that opened it decides when it ends.
 */
public class LoadingDialog extends AlertDialog {

    private final TextView text;

    public LoadingDialog(Context context) {
        super(context);
        int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new ProgressBar(context));
        text = new TextView(context);
        text.setPadding(pad, 0, 0, 0);
        row.addView(text);
        setView(row);
        setCancelable(false);
    }

    @Override
    public void setMessage(CharSequence message) {
        text.setText(message);
    }
}
