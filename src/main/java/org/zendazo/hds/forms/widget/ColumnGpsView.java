/*
 * Shows a GPS question as a name label, a text line and a capture button. The button asks the host
 * for location permission, opens the capture dialog, and writes the fix back as four
 * space-separated numbers. setValue stores that text in the column model and redraws, so the shown
 * line is always read back from the model through ColumnValue's GPS parsing. afterUserInput runs
 * only after a fix arrives, marking the answer as the worker's and letting the form re-evaluate
 * its rules.
 */
package org.zendazo.hds.forms.widget;

import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;
import org.zendazo.hds.forms.utilities.GpsCapture;
import org.zendazo.hds.forms.widget.dialog.GpsCaptureDialog;

/**
 * A GPS point, captured with the {@link GpsCaptureDialog}. The answer is latitude, longitude,
 * altitude and accuracy separated by spaces, the text {@link ColumnValue} reads as a point.
 */
public class ColumnGpsView extends ColumnView {

    private final TextView txtName;
    private final TextView txtValue;
    private final Button btCapture;

    public ColumnGpsView(ColumnGroupView groupView, ColumnModel model, ExternalMethodCallListener externalMethodListener) {
        super(groupView, R.layout.column_button_item, null, model, externalMethodListener);
        txtColumnRequired = findViewById(R.id.txtColumnRequired);
        txtName = findViewById(R.id.txtColumnName);
        txtValue = findViewById(R.id.txtColumnValue);
        btCapture = findViewById(R.id.btColumnAction);
        btCapture.setText(R.string.form_capture_gps);
        // The dialog is built inside the callback handed to withLocationPermission, so it opens
        // only when the host runs that callback.
        btCapture.setOnClickListener(view -> groupView.host.withLocationPermission(() ->
                new GpsCaptureDialog(getContext(), new GpsCapture(), fix -> {
                    // A fix gives text such as "-25.9 32.6 40.0 5.0", in latitude, longitude,
                    // altitude, accuracy order.
                    setValue(fix.getLatitude() + " " + fix.getLongitude() + " " + fix.getAltitude() + " " + fix.getAccuracy());
                    afterUserInput();
                }).show()));
    }

    @Override
    public void refreshLabels() {
        setLabelHtml(txtName);
    }

    @Override
    public void refreshInteractionState() {
        // Read-only blocks only new captures; the stored point stays on screen.
        btCapture.setEnabled(!columnModel.isReadOnly());
    }

    @Override
    public void refreshModelToUI() {
        // The map keys are the column name plus Lat, Lon or Acc, e.g. "homeLat" for a column named
        // home; altitude is kept in the answer but not drawn.
        Map<String, Double> point = new ColumnValue(null, columnModel).getGpsValues();
        String name = columnModel.getName();
        // A null answer draws an empty line instead of the format filled with nulls.
        txtValue.setText(columnModel.getValue() == null ? "" : getContext().getString(R.string.form_gps_point,
                point.get(name + "Lat"), point.get(name + "Lon"), point.get(name + "Acc")));
    }

    @Override
    public void setValue(String value) {
        columnModel.setValue(value);
        refreshModelToUI();
    }

    @Override
    public String getValue() {
        return columnModel.getValue();
    }
}
