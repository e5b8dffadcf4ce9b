package com.ixvadex.carshare.view;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * A CustomTimePickerDialog whose minutes step by TIME_PICKER_INTERVAL: the minute picker shows
 * "00", "15", "30", "45" and holds their index, which is turned back into minutes for the listener.
 */
public class HackedTimePickerDialog extends CustomTimePickerDialog {
    public static final int TIME_PICKER_INTERVAL = 15;

    public HackedTimePickerDialog(Context context, OnTimeSetListener callback, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, callback, hourOfDay, minute, is24HourView);

        int steps = 60 / TIME_PICKER_INTERVAL;
        String[] values = new String[steps];
        for (int i = 0; i < steps; i++) {
            values[i] = String.format("%02d", i * TIME_PICKER_INTERVAL);
        }

        // Displayed values are cleared before the range shrinks and set after, so they always
        // cover the range.
        NumberPicker minutePicker = getTimePicker().getMinutePicker();
        minutePicker.setDisplayedValues(null);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(steps - 1);
        minutePicker.setDisplayedValues(values);
        minutePicker.setValue(getRoundedMinute(minute) / TIME_PICKER_INTERVAL);
    }

    @Override
    protected int getMinute(CustomTimePicker picker) {
        return picker.getCurrentMinute() * TIME_PICKER_INTERVAL;
    }

    /**
     * Rounds to the nearest step; a result of 60 becomes the last step of the hour:
     * 7 gives 0, 8 gives 15, 52 and 53 give 45.
     */
    public static int getRoundedMinute(int minute) {
        int rounded = Math.round(minute / (float) TIME_PICKER_INTERVAL) * TIME_PICKER_INTERVAL;
        return rounded >= 60? 60 - TIME_PICKER_INTERVAL: rounded;
    }
}
