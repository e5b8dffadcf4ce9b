package com.ixvadex.carshare.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.ixvadex.carshare.R;

/**
 * An AlertDialog holding a CustomTimePicker. "Set" passes the picked time to the listener;
 * "Cancel" only closes.
 */
public class CustomTimePickerDialog extends AlertDialog {

    public interface OnTimeSetListener {
        void onTimeSet(CustomTimePicker view, int hourOfDay, int minute);
    }

    private final OnTimeSetListener mCallback;
    private final CustomTimePicker mTimePicker;

    /**
     * is24HourView is accepted for the callers' sake; the picker always shows 12 hours with AM/PM.
     */
    public CustomTimePickerDialog(Context context, OnTimeSetListener callback, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context);
        mCallback = callback;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.time_picker_dialog, null);
        mTimePicker = (CustomTimePicker) view.findViewById(R.id.timePicker);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        setView(view);

        setTitle("Set time");
        setButton(BUTTON_POSITIVE, "Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mCallback != null) {
                    // Clearing focus commits a value typed into a picker's text field.
                    mTimePicker.clearFocus();
                    mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), getMinute(mTimePicker));
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
    }

    public CustomTimePicker getTimePicker() {
        return mTimePicker;
    }

    /**
     * The minute handed to the listener. Subclasses that change the minute picker's values
     * convert here.
     */
    protected int getMinute(CustomTimePicker picker) {
        return picker.getCurrentMinute();
    }
}
