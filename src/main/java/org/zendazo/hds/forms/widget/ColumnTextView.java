/*
 * Shows one EditText for text, integer, decimal and barcode questions, choosing the keyboard type
 * from the column type. For barcodes it also shows a scan button that goes through the host's
 * scanner callback. Answers flow two ways: the text watcher copies what the worker types into the
 * column model, and refreshModelToUI copies the model back into the field. An empty field is
 * stored as null, and each direction compares before writing so it does not retrigger the other.
 */
package org.zendazo.hds.forms.widget;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Objects;

import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.enums.ColumnType;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;

/**
 * A typed answer: text, a whole or a decimal number, or a barcode, which may also be read by a
 * scanner app.
 */
public class ColumnTextView extends ColumnView {

    private final TextView txtName;
    private final EditText edtValue;
    private final Button btScan;

    public ColumnTextView(ColumnGroupView groupView, ColumnModel model, ExternalMethodCallListener externalMethodListener) {
        super(groupView, R.layout.column_text_item, null, model, externalMethodListener);
        txtColumnRequired = findViewById(R.id.txtColumnRequired);
        txtName = findViewById(R.id.txtColumnName);
        edtValue = findViewById(R.id.edtColumnValue);
        btScan = findViewById(R.id.btColumnAction);

        edtValue.setInputType(inputTypeOf(column.getType()));
        // Only BARCODE makes the scan button visible and gives it a click handler.
        if (column.getType() == ColumnType.BARCODE) {
            btScan.setVisibility(VISIBLE);
            btScan.setOnClickListener(view -> groupView.host.scanBarcode(code -> {
                // setValue sets the field text, which fires afterTextChanged; the text already
                // equals the model then, so the watcher skips and afterUserInput runs once, here.
                setValue(code);
                afterUserInput();
            }));
        }
        edtValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Clearing the field stores null, which unanswers the question instead of storing
                // an empty string.
                String value = text.length() == 0 ? null : text.toString();
                // Drawing the model's answer changes the text too; only the worker's typing counts.
                if (!Objects.equals(value, columnModel.getValue())) {
                    columnModel.setValue(value);
                    afterUserInput();
                }
            }
        });
    }

    private static int inputTypeOf(ColumnType type) {
        // INTEGER allows a minus sign but no decimal point; DECIMAL adds the point; STRING and
        // BARCODE get a plain text keyboard.
        if (type == ColumnType.INTEGER) return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        if (type == ColumnType.DECIMAL) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    @Override
    public void refreshLabels() {
        setLabelHtml(txtName);
    }

    @Override
    public void refreshInteractionState() {
        // Both the field and the scan button follow the question's read-only state.
        edtValue.setEnabled(!columnModel.isReadOnly());
        btScan.setEnabled(!columnModel.isReadOnly());
    }

    @Override
    public void refreshModelToUI() {
        // A null answer is drawn as empty text; the watcher maps that back to null, equal to the
        // model, so nothing is written.
        String value = columnModel.getValue() == null ? "" : columnModel.getValue();
        // Setting equal text would move the cursor under the worker's fingers.
        if (!value.contentEquals(edtValue.getText())) edtValue.setText(value);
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
