/*
 * Abstract dialog that lets the user pick an hour and minute on a time picker whose minutes snap
 * to quarter hours. When the create button is pressed, it hands the choice to the subclass through
 * createPressed and then dismisses itself.
 */
package com.cyvovel.whim.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.cyvovel.whim.R;

public abstract class SelectTimeDialog extends DialogFragment {

    private Button create;
    private TimePicker picker;
    private static final int TIME_PICKER_INTERVAL = 15;
    /**
     * True only while the listener is setting the minute itself.
     */
    private boolean mIgnoreEvent = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_whim_time, container);

        picker = (TimePicker) view.findViewById(R.id.txt_your_name);
        picker.setOnTimeChangedListener(mTimePickerListener);

        getDialog().setTitle("Select a time to meet");
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        create = (Button) view.findViewById(R.id.create);
        create.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// Removing focus commits any value still being typed into the picker before it is
            	// read.
            	picker.clearFocus();
            	
                // Only hour and minute are copied from the picker; every other field keeps what a
                // new Time holds.
                Time time = new Time();
                
                time.hour = picker.getCurrentHour();
                time.minute = picker.getCurrentMinute();
                
                createPressed(time);
                getDialog().dismiss();
            }
        });

        return view;
    }
    
    private TimePicker.OnTimeChangedListener mTimePickerListener =
        new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                if (!mIgnoreEvent) {
                    // A one-minute step up from a quarter jumps to the next quarter, and any other
                    // value snaps down to the quarter below. For example, 16 becomes 30, 29 (a
                    // step down from 30) becomes 15, and 46 becomes 60, which is stored as 0 with
                    // the hour left unchanged.
                    if (minute % TIME_PICKER_INTERVAL != 0) {
                        int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
                        minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
                        if (minute == 60) minute = 0;
                        // Keeps the change event fired by setCurrentMinute from being rounded
                        // again.
                        mIgnoreEvent = true;
                        timePicker.setCurrentMinute(minute);
                        mIgnoreEvent = false;
                    }
                }
            }
        };

    public abstract void createPressed(Time time);
}
