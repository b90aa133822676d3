/*
 * Static helpers read and write the app's private preferences file named by PREF_NAME, committing
 * each write synchronously, with overloads taking a key string or a string-resource id. The
 * abstract fragment binds its preference screen to that same file and loads the XML from
 * getPreferenceResId. If loading throws, it logs every stored entry, wipes the file and loads
 * again. Once its view exists, vertical scrollbars are turned off on every ListView inside it.
 */
package org.cydelin.mybase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Map;
import java.util.Set;

import org.cydelin.cnote.R;
import org.cydelin.share.AxDebug;

public abstract class MyBasePref extends PreferenceFragment {

    public static final String PREF_NAME = "org.cydelin.pref";
    public static String PREF_NAME_NO_BACKUP = "org.cydelin.pref_no_backup";

    public static SharedPreferences getSharedPref(final Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setDefaultValues(final Context context, int resId) {
        // With readAgain false, defaults from resId are applied only once per file, and existing
        // values are never overwritten.
        PreferenceManager.setDefaultValues(context, PREF_NAME, Context.MODE_PRIVATE, resId, false);
    }

    public static void setBool(final Context context, final String key, boolean value) {
        // commit writes on the calling thread and blocks until the write finishes.
        getSharedPref(context).edit().putBoolean(key, value).commit();
    }

    public static void setBool(final Context context, final int keyResId, boolean value) {
        setBool(context, context.getString(keyResId), value);
    }

    public static void setInt(final Context context, final int keyResId, int value) {
        // A WeekStartDay of 0 is logged as an error but is still stored.
        if (keyResId == R.string.cxKeyWeekStartDay
                && value == 0 ) {
            AxDebug.error("#", ">>>>> Set WeekStartDay=" + value +  " <<<<<<");
        }
        getSharedPref(context).edit().putInt(context.getString(keyResId), value).commit();
    }

    public static void setString(Context context, int keyResId, String value) {
        getSharedPref(context).edit().putString(context.getString(keyResId), value).commit();
    }

    public static int getInt(Context context, int keyResId, int def) {
        return getInt(context, context.getString(keyResId), def);
    }

    public static int getInt(Context context, String key, int def) {
        return getSharedPref(context).getInt(key, def);
    }

    public static boolean getBool(Context context, String key, boolean def) {
        return getSharedPref(context).getBoolean(key, def);
    }

    public static boolean getBool(Context context, int keyResId, boolean def) {
        return getBool(context, context.getString(keyResId), def);
    }

    public static String getString(Context context, int keyResId, String def) {
        return getString(context, context.getString(keyResId), def);
    }

    public static String getString(Context context, String key, String def) {
        return getSharedPref(context).getString(key, def);
    }

    public static String[] getStringArray(Context context, String key, String[] def) {
        // The stored set is unordered, so the array order is arbitrary and holds no duplicates; a
        // missing key returns def itself.
        Set<String> set = getSharedPref(context).getStringSet(key, null);
        if (set != null) {
            return set.toArray(new String[set.size()]);
        }
        else {
            return def;
        }
    }

    /**
     * disable scroll bar
     */
    private void disableScrollbar(View v) {
        // Recurses depth first through every ViewGroup before checking the view itself, so lists
        // at any depth lose their scrollbar; a ListView's current children are walked too.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {

                View child = vg.getChildAt(i);
                disableScrollbar(child);
            }
        }
        if (v instanceof ListView) {
            v.setVerticalScrollBarEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must precede addPreferencesFromResource so the inflated preferences bind to
        // PREF_NAME rather than the default file.
        getPreferenceManager().setSharedPreferencesName(PREF_NAME);

        try {
            addPreferencesFromResource(getPreferenceResId());
        } catch (Exception e) {
            String type = "";
            SharedPreferences sharedPreferences = getSharedPref(getActivity());
            Map<String, ?> allEntries = sharedPreferences.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                type = "";
                if (entry.getValue() instanceof String) type = "S";
                else if (entry.getValue() instanceof Boolean) type = "B";
                else if (entry.getValue() instanceof Integer) type = "I";
                Log.e("map values", entry.getKey() + ": " + entry.getValue().toString() + " type=" + type);
            }
            sharedPreferences.edit().clear().commit();

            addPreferencesFromResource(getPreferenceResId());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        disableScrollbar(view);
    }

    /**
     * Returns the preference XML resource that onCreate loads.
     */
    protected abstract int getPreferenceResId();

}
