/*
 * Snaps the dialog's minute to quarter hours whenever the picker reports a change. A minute
 * already on a quarter is left alone, which also ends the loop that updateTime starts by calling
 * back here.
 */
package com.cyvovel.whim.fragments.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog whose minutes move in quarter hours, as SelectTimeDialog's picker does.
 */
public class IntervalTimePickerDialog extends TimePickerDialog {

    private static final int TIME_PICKER_INTERVAL = 15;

    public IntervalTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
            int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (minute % TIME_PICKER_INTERVAL != 0) {
            // One step up from a quarter moves to the next quarter; any other minute drops to the
            // quarter below, and 60 wraps to 0.
            int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
            // For example, 31 becomes 45, 44 becomes 30, and 46 becomes 60, which is written as 0.
            // The hour is left as it is, so 10:46 becomes 10:00.
            minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
            updateTime(hourOfDay, minute == 60 ? 0 : minute);
        }
    }
}
