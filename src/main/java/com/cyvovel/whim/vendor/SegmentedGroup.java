/*
 * Repaints every child button whenever the check changes or the tint is set. The checked button
 * gets a tint background with white text, and the others get the reverse.
 */
package com.cyvovel.whim.vendor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A row of RadioButtons shown as segments: the checked one is filled with the tint colour.
 */
public class SegmentedGroup extends RadioGroup {

    private int tintColor = Color.DKGRAY;

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The group registers itself as its own listener. Setting another checked-change listener
        // would replace this one and stop the repainting.
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateBackground();
            }
        });
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        updateBackground();
    }

    private void updateBackground() {
        for (int i = 0; i < getChildCount(); i++) {
            // The cast requires every child to be a RadioButton; any other child throws
            // ClassCastException.
            RadioButton button = (RadioButton) getChildAt(i);
            button.setBackgroundColor(button.isChecked() ? tintColor : Color.WHITE);
            button.setTextColor(button.isChecked() ? Color.WHITE : tintColor);
        }
    }
}
