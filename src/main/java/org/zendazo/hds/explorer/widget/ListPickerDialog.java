package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.ScreenCapture;

/**
 * The shared picker dialog: a title, an optional body message, a list of rows and an optional
 * footer.
 *
 * <p>One-tap choosing ({@link #single}) closes the dialog as soon as a row is touched and reports
 * the row position. Multi-choice ({@link #multi}) lets rows be toggled, with an explicit confirm
 * button; on confirm the callback receives the checked positions.
 *
 * <p>Labels may contain a newline, in which case the remainder is rendered smaller and in the muted
 * text colour, so a caption below a label needs no markup.</p>
 */
public class ListPickerDialog extends AppCompatDialog {

    /**
     * The position is an index into the labels array passed to the factory.
     */
    public interface OnPickedListener {
        void onPicked(int position);
    }

    /**
     * Positions arrive in ascending order; the list is empty, not null, when nothing is checked.
     */
    public interface OnCheckedListener {
        void onConfirmed(List<Integer> positions);
    }

    private final CharSequence title;
    private final CharSequence[] labels;
    /**
     * The caller's array, written in place as rows toggle, so it still holds the last choices
     * after a cancel. A null array is what selects one-tap mode everywhere below.
     */
    private final boolean[] checked;
    private final CharSequence confirmText;

    private OnPickedListener pickedListener;
    private OnCheckedListener checkedListener;
    /**
     * Runs on the back gesture and the cancel button, never after a row pick or confirm.
     */
    private Runnable onCancelled;
    private CharSequence message;
    private CharSequence footer;
    private CharSequence cancelText;
    private boolean cancelButton = true;

    private ListPickerDialog(Context context, CharSequence title, CharSequence[] labels,
                            boolean[] checked, CharSequence confirmText) {
        super(context);
        this.title = title;
        this.labels = labels;
        this.checked = checked;
        this.confirmText = confirmText;
    }

    /** Picking a row closes the dialog and reports its position. */
    public static ListPickerDialog single(Context context, CharSequence title, CharSequence[] labels,
                                          OnPickedListener listener) {
        ListPickerDialog dialog = new ListPickerDialog(context, title, labels, null, null);
        dialog.pickedListener = listener;
        return dialog;
    }

    /** Title resource flavour of {@link #single}. */
    public static ListPickerDialog single(Context context, int titleId, CharSequence[] labels,
                                          OnPickedListener listener) {
        return single(context, context.getString(titleId), labels, listener);
    }

    /** Rows toggle in place; the dialog closes on the confirm button. */
    public static ListPickerDialog multi(Context context, int titleId, CharSequence[] labels,
                                         boolean[] checked, int confirmTextId,
                                         OnCheckedListener listener) {
        ListPickerDialog dialog = new ListPickerDialog(context, context.getString(titleId), labels,
                checked, context.getString(confirmTextId));
        dialog.checkedListener = listener;
        return dialog;
    }

    /**
     * A null or empty message leaves the message view as the layout declares it.
     */
    public ListPickerDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    /** Text shown below the list. */
    public ListPickerDialog setFooter(CharSequence footer) {
        this.footer = footer;
        return this;
    }

    public ListPickerDialog setCancelText(int textId) {
        this.cancelText = getContext().getString(textId);
        return this;
    }

    /** Whether the cancel button is shown. */
    public ListPickerDialog setCancelButton(boolean show) {
        this.cancelButton = show;
        return this;
    }

    /** Runs for the cancel button too, unlike {@link #setOnCancelListener}. */
    public ListPickerDialog setOnCancelled(Runnable onCancelled) {
        this.onCancelled = onCancelled;
        return this;
    }

    /**
     * super.show() runs onCreate on first show, so the window and content exist before protection
     * is applied.
     */
    @Override
    public void show() {
        super.show();
        // Guard the dialog's own window against screen capture.
        ScreenCapture.protect(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No floating title bar; the layout draws its own title.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // Must follow requestWindowFeature; requesting a window feature after content is added
        // throws.
        setContentView(R.layout.list_picker_dialog);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.ui_dialog_window);
            DialogWindows.fitWidth(window, getContext().getResources().getDisplayMetrics(), 0.94f, 560);
        }

        // The system back gesture cancels the dialog. A programmatic close (a row tap, confirm)
        // does not fire it.
        setOnCancelListener(dialog -> cancelled());

        ((TextView) findViewById(R.id.txtPickerTitle)).setText(title);
        showText((TextView) findViewById(R.id.txtPickerMessage), message);
        showText((TextView) findViewById(R.id.txtPickerFooter), footer);

        Button cancel = findViewById(R.id.btPickerCancel);
        cancel.setVisibility(cancelButton ? View.VISIBLE : View.GONE);
        if (cancelText != null) {
            cancel.setText(cancelText);
        }
        // dismiss() does not fire the cancel listener, so cancelled() is called directly and runs
        // once.
        cancel.setOnClickListener(v -> {
            dismiss();
            cancelled();
        });

        Button confirm = findViewById(R.id.btPickerConfirm);
        // Only multi mode wires the confirm button; in one-tap mode it keeps the layout's
        // visibility.
        if (checked != null) {
            confirm.setVisibility(View.VISIBLE);
            confirm.setText(confirmText);
            confirm.setOnClickListener(v -> {
                // Positions are read at confirm time from the live array, so they include every
                // toggle made.
                dismiss();
                if (checkedListener != null) {
                    checkedListener.onConfirmed(checkedPositions(checked));
                }
            });
        }

        // A dialog with no buttons must not reserve an empty row below the list.
        if (!cancelButton && checked == null) {
            findViewById(R.id.layoutPickerButtons).setVisibility(View.GONE);
        }

        addRows(findViewById(R.id.layoutPickerRows));
    }

    private void cancelled() {
        if (onCancelled != null) {
            onCancelled.run();
        }
    }

    private static void showText(TextView view, CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * For {true, false, true} this returns [0, 2]; a null array gives an empty list.
     */
    static List<Integer> checkedPositions(boolean[] checked) {
        List<Integer> positions = new ArrayList<>();
        if (checked == null) {
            return positions;
        }
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                positions.add(i);
            }
        }
        return positions;
    }

    private void addRows(LinearLayout list) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // An 8 dp gap; at density 2.625 that is Math.round(21.0) = 21 px.
        int gap = Math.round(8 * getContext().getResources().getDisplayMetrics().density);

        for (int i = 0; i < labels.length; i++) {
            final int position = i;
            View row;

            if (checked == null) {
                // Inflating against the list without attaching gives LinearLayout params, which
                // the cast below relies on.
                TextView text = (TextView) inflater.inflate(R.layout.list_picker_row, list, false);
                text.setText(rowText(labels[i]));
                text.setOnClickListener(v -> {
                    dismiss();
                    if (pickedListener != null) {
                        pickedListener.onPicked(position);
                    }
                });
                row = text;
            } else {
                row = inflater.inflate(R.layout.list_picker_check_row, list, false);
                CheckBox box = row.findViewById(R.id.chkPickerRow);
                box.setText(rowText(labels[i]));
                box.setChecked(checked[i]);
                // Writes straight into the caller's array, which is the only record of the
                // choices.
                box.setOnCheckedChangeListener((button, isChecked) -> checked[position] = isChecked);
                // The whole row is the target; toggling through the box keeps one source of truth.
                row.setOnClickListener(v -> box.toggle());
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
            // The gap goes between rows only, so the first row sits flush with the top of the
            // list.
            if (i > 0) {
                params.topMargin = gap;
            }
            list.addView(row, params);
        }
    }

    /**
     * Renders a newline as a smaller, muted second line so a caption needs no markup. Returns the
     * label untouched when there is nothing to split, so plain rows keep their typography.
     */
    private CharSequence rowText(CharSequence text) {
        // Only the first newline splits. For "Name\nHouse 12" the split is 4, so characters 5 to
        // the end are muted and smaller, and any later lines are styled the same way.
        int split = text.toString().indexOf('\n');
        if (split < 0) {
            return text;
        }
        SpannableStringBuilder styled = new SpannableStringBuilder(text);
        int textSmall = getContext().getResources().getDimensionPixelSize(R.dimen.ui_text_meta);
        styled.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(getContext(), R.color.ui_text_muted)),
                split + 1, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styled.setSpan(new AbsoluteSizeSpan(textSmall),
                split + 1, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }
}
