/*
 * Builds one radio button per option key at construction and remembers each button's value in the
 * options' order. It then redraws them from the column model on each refresh: labels from the
 * options' HTML, visibility and enabled state from the option flags ColumnView.refresh computes,
 * and the checked button from the stored value. A worker's tap goes through the shared onChecked
 * listener to setValue and afterUserInput. Redraws detach that listener so their checks are not
 * counted as input.
 */
package org.zendazo.hds.forms.widget;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.enums.ColumnDisplayStyle;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;
import org.zendazo.hds.forms.model.parsers.form.model.FormOptions;

/**
 * A single choice, drawn as radio buttons; the answer is the chosen option's value.
 */
public class ColumnSelectView extends ColumnView {

    private final TextView txtName;
    /** The option value of each button, in the options' order. */
    private final Map<RadioButton, String> buttons = new LinkedHashMap<>();
    /**
     * Only the newly checked button acts; the RadioGroup unchecks the previous one, which fires
     * with checked false and is ignored.
     */
    private final CompoundButton.OnCheckedChangeListener onChecked = (button, checked) -> {
        if (checked) {
            // setValue redraws through refreshModelToUI, which detaches this listener while it
            // sets checks, so the call does not recurse.
            setValue(buttons.get(button));
            afterUserInput();
        }
    };

    public ColumnSelectView(ColumnGroupView groupView, ColumnModel model, ExternalMethodCallListener externalMethodListener) {
        super(groupView, R.layout.column_select_item, null, model, externalMethodListener);
        txtColumnRequired = findViewById(R.id.txtColumnRequired);
        txtName = findViewById(R.id.txtColumnName);
        RadioGroup group = findViewById(R.id.rdgColumnRadioGroup);
        // Buttons get no text here; refreshLabels fills it on each refresh, so labels can follow
        // the answers they refer to.
        for (String value : column.getTypeOptions().keySet()) {
            RadioButton button = new RadioButton(getContext());
            styleOption(button);
            button.setOnCheckedChangeListener(onChecked);
            group.addView(button);
            buttons.put(button, value);
        }
    }

    @Override
    public void refreshLabels() {
        setLabelHtml(txtName);
        for (Map.Entry<RadioButton, String> entry : buttons.entrySet()) {
            setTextHtml(entry.getKey(), column.getTypeOptions().get(entry.getValue()).label);
        }
    }

    @Override
    public void refreshInteractionState() {
        // With SELECTED_ONLY, only the chosen button stays visible: options 1, 2 and 3 with answer
        // "2" show just button 2, and with no answer none shows.
        boolean selectedOnly = ColumnDisplayStyle.SELECTED_ONLY.getCode().equals(column.getDisplayStyle());
        for (Map.Entry<RadioButton, String> entry : buttons.entrySet()) {
            FormOptions.OptionValue option = column.getTypeOptions().get(entry.getValue());
            boolean chosen = entry.getValue().equals(columnModel.getValue());
            // An option whose display condition failed is hidden whatever the style.
            entry.getKey().setVisibility(option.displayable && (!selectedOnly || chosen) ? View.VISIBLE : View.GONE);
            // A button is editable only when neither the question nor that option is read-only.
            entry.getKey().setEnabled(!columnModel.isReadOnly() && !option.readonly);
        }
    }

    @Override
    public void refreshModelToUI() {
        for (Map.Entry<RadioButton, String> entry : buttons.entrySet()) {
            // Detached while drawing, or checking a button would count as the worker's choice.
            entry.getKey().setOnCheckedChangeListener(null);
            // A null or unknown value leaves every button unchecked.
            entry.getKey().setChecked(entry.getValue().equals(columnModel.getValue()));
            entry.getKey().setOnCheckedChangeListener(onChecked);
        }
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
