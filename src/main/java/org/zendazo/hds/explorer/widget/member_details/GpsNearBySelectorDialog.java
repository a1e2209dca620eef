package org.zendazo.hds.explorer.widget.member_details;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.widget.ListPickerDialog;

/**
 * Asks how far around a point to search: one row per {@link Distance}, and Cancel. A tap on a row
 * closes the dialog and reports that distance.
 */
public class GpsNearBySelectorDialog extends DialogFragment {

    /** Told of the chosen distance, or that the choice was given up. */
    public interface OnClickListener {
        void onSelectedDistance(Distance distance);

        /**
         * Called for Cancel, back and a touch outside alike.
         */
        void onCancelClicked();
    }

    private FragmentManager fragmentManager;
    private OnClickListener listener;

    /**
     * Fields are set directly rather than through arguments, so a dialog the system re-creates has
     * no listener; it then closes without asking.
     */
    public static GpsNearBySelectorDialog createDialog(FragmentManager fragmentManager, OnClickListener listener) {
        GpsNearBySelectorDialog dialog = new GpsNearBySelectorDialog();
        dialog.fragmentManager = fragmentManager;
        dialog.listener = listener;
        return dialog;
    }

    public void show() {
        show(fragmentManager, "GpsNearBySelectorDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rows follow Distance.values() order, and the tapped index is read from this same array,
        // so reordering the enum reorders the rows.
        Distance[] distances = Distance.values();
        String[] labels = new String[distances.length];
        for (int i = 0; i < distances.length; i++) {
            labels[i] = distances[i].label();
        }
        ListPickerDialog dialog = ListPickerDialog.single(requireContext(), R.string.nearby_distance_title_lbl, labels, which -> {
            // the row closes the dialog itself before the listener opens the next screen
            if (listener != null) listener.onSelectedDistance(distances[which]);
        });
        // Cancel, back and outside touches give the choice up.
        return dialog.setCancelText(R.string.bt_cancel_lbl).setOnCancelled(() -> {
            if (listener != null) listener.onCancelClicked();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fields set in createDialog are gone when the system re-creates the dialog, so with no
        // listener there is nobody to report to and it closes before showing.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }
}
