/*
 * Extends the platform number picker so that its minimum, maximum and starting value can come from
 * plain, unnamespaced layout attributes, which are read once when the view is inflated.
 */
package org.zendazo.hds.forms.widget.utilities;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    /**
     * Without an attribute set, the picker keeps the framework's default range and value.
     */
    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addExtrasAttributeSet(attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.addExtrasAttributeSet(attrs);
    }

    /**
     * Each attribute falls back to 0 when absent. The value is set after the range, so the
     * framework keeps it within that range.
     */
    private void addExtrasAttributeSet(AttributeSet attributeSet){
        this.setMinValue(attributeSet.getAttributeIntValue(null,"min_value", 0));
        this.setMaxValue(attributeSet.getAttributeIntValue(null,"max_value", 0));
        this.setValue(attributeSet.getAttributeIntValue(null,"default_value", 0));
    }
}
