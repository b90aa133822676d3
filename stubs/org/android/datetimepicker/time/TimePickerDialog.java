/*
 * Stand-in for org.android.datetimepicker.time.TimePickerDialog (an unserved date-time picker
 * library, in the range variant whose listener gets a "from" and a "to" time). Written from its
 * one caller, ExPref: newInstance, setTwoTimesWhenStartup, show(androidx FragmentManager, tag).
 */
package org.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * An androidx DialogFragment that picks a time, or two times (from and to) once
 * setTwoTimesWhenStartup(true, ...) is set, and reports them through OnTimeSetListener when OK
 * is pressed. With one time, the "to" time equals the "from" time.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDayFr, int minuteFr, int hourOfDayTo, int minuteTo);
    }

    private OnTimeSetListener mCallback;
    private int mInitialHourOfDay;
    private int mInitialMinute;
    private boolean mIs24HourMode;
    private boolean mIsTwoTimes = false;
    private int mInitialHourOfDayTo;
    private int mInitialMinuteTo;

    public TimePickerDialog() {
        // Empty constructor required for dialog fragment.
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mCallback = callback;
        dialog.mInitialHourOfDay = hourOfDay;
        dialog.mInitialMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        dialog.mInitialHourOfDayTo = hourOfDay;
        dialog.mInitialMinuteTo = minute;
        return dialog;
    }

    /** Shows a "from" and a "to" picker, starting at the given times, when isTwoTimes is true. */
    public void setTwoTimesWhenStartup(boolean isTwoTimes, int hourOfDayFr, int minuteFr, int hourOfDayTo, int minuteTo) {
        mIsTwoTimes = isTwoTimes;
        if (isTwoTimes) {
            mInitialHourOfDay = hourOfDayFr;
            mInitialMinute = minuteFr;
            mInitialHourOfDayTo = hourOfDayTo;
            mInitialMinuteTo = minuteTo;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialPickerLayout pickerLayout = new RadialPickerLayout(requireContext(), mIsTwoTimes, mIs24HourMode,
                mInitialHourOfDay, mInitialMinute, mInitialHourOfDayTo, mInitialMinuteTo);
        return new AlertDialog.Builder(requireContext())
                .setView(pickerLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onTimeSet(pickerLayout, pickerLayout.getHours(), pickerLayout.getMinutes(),
                                    pickerLayout.getHoursTo(), pickerLayout.getMinutesTo());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
