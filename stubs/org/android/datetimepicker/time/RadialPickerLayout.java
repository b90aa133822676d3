/*
 * Stand-in for org.android.datetimepicker.time.RadialPickerLayout (an unserved date-time picker
 * library). Written from its one caller, ExPref, which only receives it in
 * TimePickerDialog.OnTimeSetListener.onTimeSet.
 */
package org.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * The body of TimePickerDialog: one time picker, or a "from" and a "to" picker side by side.
 */
public class RadialPickerLayout extends FrameLayout {
    private final TimePicker frPicker;
    private final TimePicker toPicker;

    public RadialPickerLayout(Context context, boolean isTwoTimes, boolean is24HourMode,
                              int hourFr, int minuteFr, int hourTo, int minuteTo) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        frPicker = newPicker(context, is24HourMode, hourFr, minuteFr);
        row.addView(frPicker, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (isTwoTimes) {
            toPicker = newPicker(context, is24HourMode, hourTo, minuteTo);
            row.addView(toPicker, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        } else {
            toPicker = null;
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TimePicker newPicker(Context context, boolean is24HourMode, int hour, int minute) {
        TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(is24HourMode);
        picker.setHour(hour);
        picker.setMinute(minute);
        return picker;
    }

    public int getHours() {
        return frPicker.getHour();
    }

    public int getMinutes() {
        return frPicker.getMinute();
    }

    /** The "to" time; the same as the "from" time when only one time is picked. */
    public int getHoursTo() {
        return toPicker == null ? frPicker.getHour() : toPicker.getHour();
    }

    public int getMinutesTo() {
        return toPicker == null ? frPicker.getMinute() : toPicker.getMinute();
    }
}
