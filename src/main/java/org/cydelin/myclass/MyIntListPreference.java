/*
 * Keeps the string-based list API of ListPreference while the stored preference is an int.
 * persistString parses each string before writing it with persistInt, and getPersistedString turns
 * the stored int back into a string. onSetInitialValue reaches the store through these two methods
 * when the preference is attached.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose values are ints: they are stored with putInt, and the change listener
 * gets an Integer.
 */
public class MyIntListPreference extends ListPreference {

    public MyIntListPreference(Context context) {
        super(context);
    }

    public MyIntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        setValue(String.valueOf(value));
    }

    /**
     * Each int becomes its decimal string, so these entries match the strings that setValue(int)
     * stores for the same numbers.
     */
    public void setEntryValues(int[] values) {
        final CharSequence[] entryValues = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            entryValues[i] = String.valueOf(values[i]);
        }
        setEntryValues(entryValues);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        if (newValue instanceof String) {
            // A non-numeric entry value makes Integer.valueOf throw NumberFormatException before
            // any listener runs.
            return super.callChangeListener(Integer.valueOf((String) newValue));
        }
        return super.callChangeListener(newValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedString(getValue()) : String.valueOf(defaultValue));
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The contains check is needed because getPersistedInt(0) returns 0 for a missing key,
        // which could not be told from a stored 0.
        if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return String.valueOf(getPersistedInt(0));
    }
}
