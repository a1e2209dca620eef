/*
 * Answers a date, time or date-and-time question through the platform pickers. The button runs
 * choose(), which seeds one Calendar from the current answer and opens the date picker, the time
 * picker, or both in a chain. The confirmed result goes through choose(String), then setValue and
 * afterUserInput. refreshModelToUI shows the stored text through DisplayDates in the group's
 * calendar, and refreshInteractionState disables the button while the question is read-only.
 */
package org.zendazo.hds.forms.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.enums.ColumnType;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;
import org.zendazo.hds.forms.model.utilities.DisplayDates;

/**
 * A date, a date and time, a timestamp or a time of day, chosen with the platform pickers. The
 * answer is stored Gregorian and shown in the site's calendar.
 */
public class ColumnDateView extends ColumnView {

    private final TextView txtName;
    private final TextView txtValue;
    private final Button btChoose;

    public ColumnDateView(ColumnGroupView groupView, ColumnModel model, ExternalMethodCallListener externalMethodListener) {
        super(groupView, R.layout.column_button_item, null, model, externalMethodListener);
        txtColumnRequired = findViewById(R.id.txtColumnRequired);
        txtName = findViewById(R.id.txtColumnName);
        txtValue = findViewById(R.id.txtColumnValue);
        btChoose = findViewById(R.id.btColumnAction);
        btChoose.setText(R.string.form_choose);
        btChoose.setOnClickListener(view -> choose());
    }

    private void choose() {
        // A snapshot of the answer reads and writes it in the stored form of the question's type.
        ColumnValue answer = new ColumnValue(null, columnModel);
        Calendar chosen = Calendar.getInstance();
        // With no answer the Calendar keeps the current moment, so the pickers open on now.
        Date current = answer.getDateValue();
        if (current != null) chosen.setTime(current);
        // DATE opens only the date picker and TIME only the time picker. Every other type, such as
        // DATETIME or TIMESTAMP, opens the date picker and then the time picker.
        if (column.getType() == ColumnType.DATE) {
            pickDate(chosen, () -> {
                answer.setDateValue(chosen.getTime());
                choose(answer.getValue());
            });
        } else if (column.getType() == ColumnType.TIME) {
            // A time answer skips the ColumnValue conversion and is written as 24-hour text; hour
            // 9 and minute 5 give "09:05". Locale.US keeps the digits ASCII.
            pickTime(chosen, () -> choose(String.format(Locale.US, "%02d:%02d",
                    chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE))));
        } else {
            // Both steps share the same Calendar, so the date set by the first picker is still
            // there when the time picker's callback converts it.
            pickDate(chosen, () -> pickTime(chosen, () -> {
                answer.setDateValue(chosen.getTime());
                choose(answer.getValue());
            }));
        }
    }

    private void pickDate(Calendar chosen, Runnable then) {
        new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            // The picker's month is zero-based like Calendar's own, so it is passed straight
            // through.
            chosen.set(year, month, day);
            then.run();
        }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(Calendar chosen, Runnable then) {
        new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            chosen.set(Calendar.HOUR_OF_DAY, hour);
            chosen.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are cleared so the seed time's do not leak in; picking
            // 14:30 at 10:12:47 gives 14:30:00.000.
            chosen.set(Calendar.SECOND, 0);
            chosen.set(Calendar.MILLISECOND, 0);
            then.run();
        }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
    }

    /**
     * Every picker path ends here, and only after the worker confirms a choice; a dismissed dialog
     * changes nothing.
     */
    private void choose(String value) {
        setValue(value);
        afterUserInput();
    }

    @Override
    public void refreshLabels() {
        setLabelHtml(txtName);
    }

    @Override
    public void refreshInteractionState() {
        btChoose.setEnabled(!columnModel.isReadOnly());
    }

    @Override
    public void refreshModelToUI() {
        txtValue.setText(DisplayDates.of(column.getType(), columnModel.getValue(), groupView.calendar));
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
