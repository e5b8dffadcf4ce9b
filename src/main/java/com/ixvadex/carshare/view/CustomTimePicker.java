package com.ixvadex.carshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.ixvadex.carshare.R;

/**
 * A 12-hour time picker built from three NumberPickers (hour 1..12, minute, AM/PM) in
 * R.layout.time_picker. Hours are read and set as hour of day (0..23).
 */
public class CustomTimePicker extends FrameLayout {
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private NumberPicker mAmPmPicker;

    public CustomTimePicker(Context context) {
        this(context, null);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.time_picker, this, true);

        mHourPicker = (NumberPicker) findViewById(R.id.hour);
        mHourPicker.setMinValue(1);
        mHourPicker.setMaxValue(12);

        mMinutePicker = (NumberPicker) findViewById(R.id.minute);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(new NumberPicker.Formatter() {
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        // Value 0 is AM and 1 is PM.
        mAmPmPicker = (NumberPicker) findViewById(R.id.amPm);
        mAmPmPicker.setMinValue(0);
        mAmPmPicker.setMaxValue(1);
        mAmPmPicker.setDisplayedValues(new String[] {"AM", "PM"});
    }

    /**
     * 12 AM gives 0 and 12 PM gives 12.
     */
    public int getCurrentHour() {
        return mHourPicker.getValue() % 12 + (mAmPmPicker.getValue() == 1? 12: 0);
    }

    public void setCurrentHour(int hourOfDay) {
        int hour = hourOfDay % 12;
        mHourPicker.setValue(hour == 0? 12: hour);
        mAmPmPicker.setValue(hourOfDay >= 12? 1: 0);
    }

    /**
     * The minute picker's value. A dialog that replaces its values (see HackedTimePickerDialog)
     * gets its own index back here.
     */
    public int getCurrentMinute() {
        return mMinutePicker.getValue();
    }

    public void setCurrentMinute(int minute) {
        mMinutePicker.setValue(minute);
    }

    public NumberPicker getMinutePicker() {
        return mMinutePicker;
    }
}
