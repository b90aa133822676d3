package org.cydelin.cx;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyIntListPreference;
import org.cydelin.share.AxDebug;

/**
 * The calendar preference page: first day of the week, public holidays shown in the month view,
 * the default reminder of new events and the default calendar.
 */
public class CxPref extends MyBasePref implements Preference.OnPreferenceChangeListener {
    private static final int[] REMINDER_MINUTES = {0, 5, 10, 15, 30, 60, 120, 1440};

    private MyIntListPreference mWeekStartDay;
    private MyIntListPreference mShowHoliday;
    private MyIntListPreference mReminderMins;
    private ListPreference mDefaultCalendar;

    /**
     * @return the first day of the week as a Calendar day (SUNDAY 1 to SATURDAY 7); the locale's
     * first day when none is stored
     */
    public static int getFirstDayOfWeekInCalendar(Context context) {
        int day = getInt(context, R.string.cxKeyWeekStartDay, Calendar.getInstance().getFirstDayOfWeek());
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
            day = Calendar.getInstance().getFirstDayOfWeek();
        }
        return day;
    }

    @Override
    protected int getPreferenceResId() {
        return R.xml.cx_preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();

        // Weekday names come from the locale; the values are Calendar days 1 to 7.
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        String[] dayNames = new String[7];
        int[] dayValues = new int[7];
        for (int i = 0; i < 7; i++) {
            dayNames[i] = weekdays[Calendar.SUNDAY + i];
            dayValues[i] = Calendar.SUNDAY + i;
        }
        mWeekStartDay = (MyIntListPreference) findPreference(getString(R.string.cxKeyWeekStartDay));
        setIntList(mWeekStartDay, dayNames, dayValues, getFirstDayOfWeekInCalendar(context));

        // Index 0 is "none", then the regions of CxHoliday.
        String[] cities = CxHoliday.getCities(context);
        int[] cityValues = new int[cities.length];
        for (int i = 0; i < cities.length; i++) {
            cityValues[i] = i;
        }
        mShowHoliday = (MyIntListPreference) findPreference(getString(R.string.cxKeyShowHoliday));
        setIntList(mShowHoliday, cities, cityValues, getInt(context, R.string.cxKeyShowHoliday, 0));

        String[] minutes = new String[REMINDER_MINUTES.length];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = REMINDER_MINUTES[i] + " " + getString(R.string.WordMinute);
        }
        mReminderMins = (MyIntListPreference) findPreference(getString(R.string.cxKeyReminderMins));
        setIntList(mReminderMins, minutes, REMINDER_MINUTES,
                getInt(context, R.string.cxKeyReminderMins, getResources().getInteger(R.integer.cxValueDefaultReminderTime)));

        CxHelper.CalendarInfo[] calendars = CxHelper.getAllSyncCalendars(context);
        String[] names = new String[calendars.length];
        for (int i = 0; i < calendars.length; i++) {
            names[i] = calendars[i].displayName;
        }
        mDefaultCalendar = (ListPreference) findPreference(getString(R.string.cxKeyDefaultCalendarName));
        mDefaultCalendar.setEntries(names);
        mDefaultCalendar.setEntryValues(names);
        String defaultName = CxHelper.getDefaultCalendarName(context);
        mDefaultCalendar.setValue(defaultName);
        mDefaultCalendar.setSummary(defaultName);
    }

    /**
     * Fills an int list and shows the entry of the current value as summary.
     */
    private void setIntList(MyIntListPreference pref, String[] entries, int[] values, int current) {
        pref.setEntries(entries);
        pref.setEntryValues(values);
        pref.setValue(current);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                pref.setSummary(entries[i]);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setPreferenceListeners(this);
    }

    @Override
    public void onStop() {
        setPreferenceListeners(null);
        super.onStop();
    }

    private void setPreferenceListeners(Preference.OnPreferenceChangeListener listener) {
        mWeekStartDay.setOnPreferenceChangeListener(listener);
        mShowHoliday.setOnPreferenceChangeListener(listener);
        mReminderMins.setOnPreferenceChangeListener(listener);
        mDefaultCalendar.setOnPreferenceChangeListener(listener);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        AxDebug.debug(this, preference.getKey() + "=" + newValue);
        if (preference instanceof MyIntListPreference) {
            MyIntListPreference p = (MyIntListPreference) preference;
            p.setValue((Integer) newValue);
            preference.setSummary(p.getEntry());
        } else if (preference == mDefaultCalendar) {
            mDefaultCalendar.setValue((String) newValue);
            preference.setSummary((String) newValue);
            // The default calendar is picked again from the provider on the next read.
            CxHelper.mReloadCalendarsInfo = true;
        }
        if (preference == mShowHoliday) {
            // The holidays of the new region are loaded on the next lookup.
            CxHoliday.clear();
        }
        // The calendar tab rebuilds its views when it resumes.
        CxTab.isForceRefreshCalendars = true;
        return true;
    }
}
