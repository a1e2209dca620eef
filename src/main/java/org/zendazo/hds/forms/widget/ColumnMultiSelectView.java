/*
 * Shows a form column as a group of check boxes, one for each entry of the column's type options,
 * and keeps the column model's comma-joined value in step with which boxes are checked. When the
 * user checks a box, onSelectedItem builds the value from the checked boxes, stores it through
 * setValue, then calls afterUserInput. setValue then runs refreshModelToUI, which re-checks the
 * boxes from the model with their listeners detached, so the sync cannot loop. refreshModelToUI
 * also works out locking and, for the selected-only display style, hides unchecked boxes.
 */
package org.zendazo.hds.forms.widget;

import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.enums.ColumnDisplayStyle;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;
import org.zendazo.hds.forms.model.parsers.form.model.FormOptions;

public class ColumnMultiSelectView extends ColumnView {

    private RadioGroup rdgColumnRadioGroup;
    private TextView txtName;
    /**
     * One listener instance is shared by every box so that refreshModelToUI can detach it and
     * attach it again.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> onSelectedItem();
    /**
     * Holds one entry per created box, in the iteration order of the type-option keys; it is
     * filled once, by fillOptions.
     */
    private List<SelectOption> rdbOptions = new ArrayList<>();

    public ColumnMultiSelectView(ColumnGroupView groupView, AttributeSet attrs, ColumnModel model, ExternalMethodCallListener externalMethodListener) {
        super(groupView, R.layout.column_select_item, attrs, model, externalMethodListener);
        createView();
    }

    public ColumnMultiSelectView(ColumnGroupView groupView, ColumnModel model, ExternalMethodCallListener externalMethodListener) {
        this(groupView, null, model, externalMethodListener);
    }

    /**
     * The views must be found before fillOptions adds boxes to the group, and refreshModelToUI
     * runs last so the first checked state comes from the model value.
     */
    private void createView() {
        txtColumnRequired = (TextView) findViewById(R.id.txtColumnRequired);
        txtName = findViewById(R.id.txtColumnName);
        rdgColumnRadioGroup = findViewById(R.id.rdgColumnRadioGroup);

        txtColumnRequired.setVisibility(columnModel.isRequired() ? View.VISIBLE : View.GONE);
        rdgColumnRadioGroup.setEnabled(!columnModel.isReadOnly());

        fillOptions();
        refreshModelToUI();
    }

    private void onSelectedItem() {
        setValue(getSelectedValue());
        afterUserInput();
    }

    @Override
    public void refreshLabels() {
        setLabelHtml(txtName);
        rdbOptions.forEach(o -> setTextHtml(o.button, o.optionValue.label));
    }

    private void fillOptions() {
        Map<String, FormOptions.OptionValue> options = column.getTypeOptions();

        // Each map key becomes the option's stored value, and the map's iteration order sets the
        // order of the boxes.
        for (String key : options.keySet()) {
            FormOptions.OptionValue optValue = options.get(key);
            String optionDescription = optValue.label;
            CheckBox cbx = new CheckBox(getContext());

            styleOption(cbx);
            setTextHtml(cbx, optionDescription);
            cbx.setOnCheckedChangeListener(onCheckedChangeListener);

            if (!optValue.displayable) {
                cbx.setVisibility(View.GONE);
            }

            cbx.setEnabled(!optValue.readonly);

            rdgColumnRadioGroup.addView(cbx);

            rdbOptions.add(new SelectOption(optValue, key, optionDescription, cbx, optValue.readonly));
        }
    }

    /**
     * Only restores visibility from the displayable flag; under the selected-only style, the
     * following refreshModelToUI hides unchecked boxes again.
     */
    public void refillOptions() {
        rdbOptions.forEach(option -> {
            option.button.setVisibility(option.optionValue.displayable? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void refreshInteractionState() {
        refillOptions();
        refreshModelToUI();
    }

    private void refreshLock() {
        // A single checked read-only option locks every box, including editable ones; an unchecked
        // read-only option locks only itself.
        boolean lockAll = columnModel.isReadOnly() || rdbOptions.stream().anyMatch(so -> so.button.isChecked() && so.optionValue.readonly);

        rdbOptions.forEach(option -> {
            //usable only when nothing is locked and the option itself is not read-only
            option.button.setClickable(!lockAll && !option.optionValue.readonly);
            option.button.setEnabled(!lockAll && !option.optionValue.readonly);
        });

    }

    @Override
    public void refreshModelToUI() {
        String value = columnModel.getValue();
        // For example, "a,b" gives [a, b]; contains compares exact strings, so in "a, b" the part
        // " b" does not match key "b". A null value leaves every box unchecked.
        List<String> values = value != null ? Arrays.asList(value.split(",")) : new ArrayList<>();

        this.rdbOptions.forEach(opt -> {
            boolean isCheck = values.contains(opt.value);
            // Without detaching, setChecked would fire onSelectedItem, which calls setValue and
            // re-enters this method.
            opt.button.setOnCheckedChangeListener(null);

            if (opt.button.isChecked() != isCheck) {
                opt.button.setChecked(isCheck);
            }

            opt.button.setOnCheckedChangeListener(onCheckedChangeListener);
        });

        refreshLock();

        if (ColumnDisplayStyle.SELECTED_ONLY.getCode().equals(column.getDisplayStyle())) {
            //display only selected options, and hide no-selected
            rdbOptions.forEach(opt -> {
                opt.button.setVisibility(values.contains(opt.value)? View.VISIBLE : View.GONE);
            });
        }
    }

    //option value
    public String getSelectedValue() {
        // Collecting into a Set means the joined order is not guaranteed to follow the box order,
        // so checking a then b may give "b,a".
        Set<SelectOption> options = rdbOptions.stream().filter(selectOption -> selectOption.button.isChecked()).collect(Collectors.toSet());

        if (!options.isEmpty()) {
            StringBuilder value = new StringBuilder();

            for (SelectOption option : options) {
                value.append(",").append(option.value);
            }

            // Drops the leading comma, so ",a,b" becomes "a,b"; with nothing checked the method
            // returns null, and onSelectedItem then stores null in the model.
            return value.substring(1);
        }

        return null;
    }

    // option value description
    public String getSelectedValueLabel() {
        // Same joining as getSelectedValue, but with labels instead of keys, and the same
        // unordered Set.
        Set<SelectOption> options = rdbOptions.stream().filter(selectOption -> selectOption.button.isChecked()).collect(Collectors.toSet());

        if (options.size() > 0) {
            StringBuilder value = new StringBuilder();

            for (SelectOption option : options) {
                value.append(",").append(option.label);
            }

            return value.substring(1);
        }

        return null;
    }

    @Override
    public void setValue(String value) {
        // The model is written first because refreshModelToUI reads the boxes' state back from it.
        this.columnModel.setValue(value);
        refreshModelToUI();
    }

    @Override
    public String getValue() {
        return columnModel.getValue();
    }

    public List<String> getValues() {
        String value = columnModel.getValue();

        // A null value gives a new mutable list; otherwise the list from Arrays.asList has a fixed
        // size, and an empty string gives one empty element.
        if (value == null) {
            return new ArrayList<>();
        }

        return Arrays.asList(value.split(","));
    }

    /**
     * Links an option key to its label, its check box and the option settings it was built from.
     */
    static class SelectOption {
        public FormOptions.OptionValue optionValue;
        public String value;
        public String label;
        public CheckBox button;
        public boolean readonly;

        public SelectOption(FormOptions.OptionValue optionValue, String value, String label, CheckBox button, boolean readonly) {
            this.optionValue = optionValue;
            this.value = value;
            this.label = label;
            this.button = button;
            this.readonly = readonly;
        }

        @Override
        public String toString() {
            // Concatenating with an empty string turns a null label into "null" instead of
            // throwing.
            return ""+label;
        }
    }
}
