/*
 * Shows a NumericWheelAdapter's items as the labels of a NumberPicker. The picker's values are the
 * indexes 0 to count-1, so the current item is an index, not the number shown. Setting the adapter
 * or the label rebuilds every label.
 */
package com.selravik.box.customize.wheelwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A scrolling wheel of the adapter's items, each followed by the label. The current item is the
 * index of the shown item.
 */
public class WheelView extends NumberPicker {

    private NumericWheelAdapter adapter;
    private String label;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        updateItems();
    }

    public void setLabel(String label) {
        this.label = label;
        updateItems();
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public int getCurrentItem() {
        return getValue();
    }

    private void updateItems() {
        if (adapter == null) {
            return;
        }
        // At least one entry keeps the range non-empty. For example, min 1, max 12 and label "h"
        // give values 0..11, with index 0 reading "1 h".
        int count = Math.max(1, adapter.getItemsCount());
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = adapter.getItem(i) + (label == null ? "" : " " + label);
        }
        // Clears the old labels before the range changes.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(count - 1);
        setDisplayedValues(items);
    }
}
