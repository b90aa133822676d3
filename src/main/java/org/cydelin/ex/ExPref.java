/*
 * Runs the event preference screen. It binds the exit option, the colour labels and four day
 * periods, and keeps their summaries, icons and enabled states in step with stored values. Each
 * period is edited through a two-time picker dialog. setState redraws the whole screen: it runs in
 * onCreate and again on each shared-preference change while the screen is started, so most
 * handlers only store values and let that refresh follow. A list setting picks the colour labels:
 * values 0 and 1 select preset label sets, and any other value selects user-entered labels. Each
 * period is stored as two "hh:mm" strings under its From and To keys.
 */
package org.cydelin.ex;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import androidx.fragment.app.FragmentActivity;

import org.android.datetimepicker.time.RadialPickerLayout;
import org.android.datetimepicker.time.TimePickerDialog;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyIntListPreference;
import org.cydelin.myclass.MySwitchPreference;
import org.cydelin.share.AxDebug;

public class ExPref extends MyBasePref implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

  static private final String TAG = "ExPref";
  /**
   * Formats picker output as "from-to" with two-digit fields, e.g. 9, 5, 13, 30 gives
   * "09:05-13:30", which is the exact layout getFrToTime reads back.
   */
  static private final String TIME_DISPLAY_FORMAT = "%02d:%02d-%02d:%02d";
  private static String []colorTexts;


  private Preference mPrefPeriodMorning;
  private Preference mPrefPeriodLunch;
  private Preference mPrefPeriodAfternoon;
  private Preference mPrefPeriodNight;

  private MyIntListPreference mPrefSaveWhenExit;

  private MySwitchPreference mPrefColorEnable;
  private ListPreference mPrefColorDefault;
  private EditTextPreference mPrefColorRed;
  private EditTextPreference mPrefColorBlue;
  private EditTextPreference mPrefColorGreen;
  private EditTextPreference mPrefColorBlack;

  /**
   * The last picker opened, kept so that a further tap does not open another one while it is
   * visible.
   */
  private TimePickerDialog mDialog;



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPrefSaveWhenExit = (MyIntListPreference) findPreference(getString(R.string.exKeyExitOptions));
    // The stored int, 0 when absent, is pushed into the list so that its entry, and therefore the
    // summary, matches the saved state.
    int def = MyBasePref.getInt(getActivity(), R.string.exKeyExitOptions, 0);
    mPrefSaveWhenExit.setValue(def);
    mPrefSaveWhenExit.setSummary(mPrefSaveWhenExit.getEntry());

    mPrefColorEnable = (MySwitchPreference) findPreference(getString(R.string.exKeyColorEnable));
    mPrefColorDefault = (ListPreference) findPreference(getString(R.string.exKeyColorDefault));
    mPrefColorRed = (EditTextPreference) findPreference(getString(R.string.exKeyColorRed));
    mPrefColorBlue = (EditTextPreference) findPreference(getString(R.string.exKeyColorBlue));
    mPrefColorGreen = (EditTextPreference) findPreference(getString(R.string.exKeyColorGreen));
    mPrefColorBlack = (EditTextPreference) findPreference(getString(R.string.exKeyColorBlack));

    // Only the four period entries get click listeners; a tap on one opens the two-time picker.
    mPrefPeriodMorning = findPreference(getString(R.string.exKeyPeriodMorning));
    mPrefPeriodMorning.setOnPreferenceClickListener(this);
    mPrefPeriodLunch = findPreference(getString(R.string.exKeyPeriodLunch));
    mPrefPeriodLunch.setOnPreferenceClickListener(this);
    mPrefPeriodAfternoon = findPreference(getString(R.string.exKeyPeriodAfternoon));
    mPrefPeriodAfternoon.setOnPreferenceClickListener(this);
    mPrefPeriodNight = findPreference(getString(R.string.exKeyPeriodNight));
    mPrefPeriodNight.setOnPreferenceClickListener(this);

    // Runs last because setState reads every field bound above.
    setState();
  }

  @Override
  protected int getPreferenceResId() {
    return R.xml.ex_preferences;
  }

  /**
   * Refreshes the preference states and notifies the backup manager.
   *
   * @param sharedPreferences The {@link android.content.SharedPreferences}
   * that received the change.
   * @param key The key of the preference that was changed, added, or
   * removed.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    // getActivity returns null once the fragment is detached, so the backup request is skipped
    // then while setState still runs.
    Context activity = getActivity();
    setState();
    if (activity != null) {
      BackupManager.dataChanged(activity.getPackageName());
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Paired with the unregister in onStop, so the fragment hears stored changes only while
    // started.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    setPreferenceListeners(this);
  }


  @Override
  public void onStop() {
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    // Passing null clears this fragment as change listener from every preference that
    // setPreferenceListeners covers.
    setPreferenceListeners(null);
    super.onStop();
  }

  /**
   * Sets or clears the change listener on the exit, colour-label and period preferences; the
   * default-set list is not among them, so its changes reach the screen only through
   * onSharedPreferenceChanged and setState.
   */
  private void setPreferenceListeners(Preference.OnPreferenceChangeListener listner) {
    mPrefSaveWhenExit.setOnPreferenceChangeListener(listner);

    mPrefColorEnable.setOnPreferenceChangeListener(listner);
    mPrefColorRed.setOnPreferenceChangeListener(listner);
    mPrefColorBlack.setOnPreferenceChangeListener(listner);
    mPrefColorBlue.setOnPreferenceChangeListener(listner);
    mPrefColorGreen.setOnPreferenceChangeListener(listner);

    mPrefPeriodMorning.setOnPreferenceChangeListener(listner);
    mPrefPeriodLunch.setOnPreferenceChangeListener(listner);
    mPrefPeriodAfternoon.setOnPreferenceChangeListener(listner);
    mPrefPeriodNight.setOnPreferenceChangeListener(listner);
  }


  /**
   * Updates the enabled state, icons and summaries of the preferences.
   */
  private void setState() {
    // The list value must be a numeric string, since Integer.valueOf throws otherwise; 0 and 1
    // pick preset label sets and 2 the user-entered set.
    int itemCount = Integer.valueOf(mPrefColorDefault.getValue());
    boolean colorEnabled = mPrefColorEnable.isChecked();
    // Label fields are editable only for the user set with colours on; e.g. colours enabled with
    // value 1 leaves them disabled while they show the preset 2 labels.
    boolean dayItemEnabled = (colorEnabled && itemCount == 2) ? true:false;

    mPrefColorDefault.setEnabled(colorEnabled);
    mPrefColorDefault.setSummary(mPrefColorDefault.getEntry());
    mPrefSaveWhenExit.setSummary(mPrefSaveWhenExit.getEntry());

    mPrefColorRed.setEnabled(dayItemEnabled);
    // Icons show their colour only while colours are enabled; otherwise all four show the white
    // background.
    mPrefColorRed.setIcon(colorEnabled ? R.drawable.background_red : R.drawable.background_white);
    // Summaries come from getColorText, so with a preset set selected they show the preset labels;
    // the text is set only for the user set, so stored labels are kept.
    if (itemCount == 2)
      mPrefColorRed.setText(getColorText(getActivity(), getString(R.string.exKeyColorRed)));
    mPrefColorRed.setSummary(getColorText(getActivity(), getString(R.string.exKeyColorRed)));
    mPrefColorBlue.setEnabled(dayItemEnabled);
    mPrefColorBlue.setIcon(colorEnabled ? R.drawable.background_blue : R.drawable.background_white);
    if (itemCount == 2)
      mPrefColorBlue.setText(getColorText(getActivity(), getString(R.string.exKeyColorBlue)));
    mPrefColorBlue.setSummary(getColorText(getActivity(), getString(R.string.exKeyColorBlue)));
    mPrefColorGreen.setEnabled(dayItemEnabled);
    mPrefColorGreen.setIcon(colorEnabled ? R.drawable.background_green : R.drawable.background_white);
    if (itemCount == 2)
      mPrefColorGreen.setText(getColorText(getActivity(), getString(R.string.exKeyColorGreen)));
    mPrefColorGreen.setSummary(getColorText(getActivity(), getString(R.string.exKeyColorGreen)));
    mPrefColorBlack.setEnabled(dayItemEnabled);
    mPrefColorBlack.setIcon(colorEnabled ? R.drawable.background_black : R.drawable.background_white);
    if (itemCount == 2)
      mPrefColorBlack.setText(getColorText(getActivity(), getString(R.string.exKeyColorBlack)));
    mPrefColorBlack.setSummary(getColorText(getActivity(), getString(R.string.exKeyColorBlack)));
    // Period summaries read the stored From and To keys, falling back to defaults such as
    // 09:00-13:00 for the morning.
    mPrefPeriodMorning.setSummary(getPeriodTextFromPref(getActivity(), getString(R.string.exKeyPeriodMorningFr)));
    mPrefPeriodLunch.setSummary(getPeriodTextFromPref(getActivity(), getString(R.string.exKeyPeriodLunchFr)));
    mPrefPeriodAfternoon.setSummary(getPeriodTextFromPref(getActivity(), getString(R.string.exKeyPeriodAfternoonFr)));
    mPrefPeriodNight.setSummary(getPeriodTextFromPref(getActivity(), getString(R.string.exKeyPeriodNightFr)));
  }


  /**
   * Returns the labels in the fixed order red, blue, green, black. The set number is read as a
   * string with default "0", so with nothing stored preset set 1 is returned; any value other than
   * 0 or 1 returns the stored user labels, each falling back to its preset-1 label when unset.
   */
  public static String[] getColorText(Context context) {
    SharedPreferences pref = MyBasePref.getSharedPref(context);

    int itemCount = Integer.valueOf(pref.getString(
        context.getString(R.string.exKeyColorDefault), "0"));
    switch (itemCount) {
    case 0:
      return new String[]{
          context.getString(R.string.exColor1Red),
          context.getString(R.string.exColor1Blue),
          context.getString(R.string.exColor1Green),
          context.getString(R.string.exColor1Black)
      };
    case 1:
      return new String[]{
          context.getString(R.string.exColor2Red),
          context.getString(R.string.exColor2Blue),
          context.getString(R.string.exColor2Green),
          context.getString(R.string.exColor2Black)
      };
    default:
      return new String[]{
          pref.getString(
              context.getString(R.string.exKeyColorRed),
              context.getString(R.string.exColor1Red)),
          pref.getString(
              context.getString(R.string.exKeyColorBlue),
              context.getString(R.string.exColor1Blue)),
          pref.getString(
              context.getString(R.string.exKeyColorGreen),
              context.getString(R.string.exColor1Green)),
          pref.getString(
              context.getString(R.string.exKeyColorBlack),
              context.getString(R.string.exColor1Black))
      };
    }
  }

  /**
   * Makes the same set choice as the array form, but for one colour key; a key that is none of the
   * four colour keys yields an empty string whichever set is chosen.
   */
  public static String getColorText(Context context, String key) {
    SharedPreferences pref = MyBasePref.getSharedPref(context);

    int itemCount = Integer.valueOf(pref.getString(
        context.getString(R.string.exKeyColorDefault), "0"));
    switch (itemCount) {
    case 1:
      if(key.equals(context.getString(R.string.exKeyColorRed)))
        return context.getString(R.string.exColor2Red);
      if(key.equals(context.getString(R.string.exKeyColorBlue)))
        return context.getString(R.string.exColor2Blue);
      if(key.equals(context.getString(R.string.exKeyColorGreen)))
        return context.getString(R.string.exColor2Green);
      if(key.equals(context.getString(R.string.exKeyColorBlack)))
        return context.getString(R.string.exColor2Black);
      break;
    case 0:
      if(key.equals(context.getString(R.string.exKeyColorRed)))
        return context.getString(R.string.exColor1Red);
      if(key.equals(context.getString(R.string.exKeyColorBlue)))
        return context.getString(R.string.exColor1Blue);
      if(key.equals(context.getString(R.string.exKeyColorGreen)))
        return context.getString(R.string.exColor1Green);
      if(key.equals(context.getString(R.string.exKeyColorBlack)))
        return context.getString(R.string.exColor1Black);
      break;
    default:
      if(key.equals(context.getString(R.string.exKeyColorRed)))
        return pref.getString(key, context.getString(R.string.exColor1Red));
      if(key.equals(context.getString(R.string.exKeyColorBlue)))
        return pref.getString(key, context.getString(R.string.exColor1Blue));
      if(key.equals(context.getString(R.string.exKeyColorGreen)))
        return pref.getString(key, context.getString(R.string.exColor1Green));
      if(key.equals(context.getString(R.string.exKeyColorBlack)))
        return pref.getString(key, context.getString(R.string.exColor1Black));
      break;
    }
    return "";
  }


  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // The four colour labels take the typed text and show it as summary at once.
    if(preference.equals(mPrefColorRed) ||
        preference.equals(mPrefColorBlack) ||
        preference.equals(mPrefColorBlue) ||
        preference.equals(mPrefColorGreen)) {
      ((EditTextPreference)preference).setText((String)newValue);
      preference.setSummary((String)newValue);
    } else
      if(preference.equals(mPrefPeriodMorning) ||
          preference.equals(mPrefPeriodLunch) ||
          preference.equals(mPrefPeriodAfternoon) ||
          preference.equals(mPrefPeriodNight)) {
        preference.setSummary((String)newValue);
      } else
        if (preference.equals(mPrefSaveWhenExit)) {
          // setState, run from the resulting shared-preference change, also refreshes this
          // summary.
          mPrefSaveWhenExit.setSummary(mPrefSaveWhenExit.getEntry());
        }

    // Always true, so the framework accepts and stores every change.
    return true;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {

    // Each period entry opens the picker with its From key; setPeriodTextToPref derives the
    // matching To key from it.
    if(preference.equals(mPrefPeriodMorning)) {
      onPopFrToTime(mPrefPeriodMorning, getActivity().getString(R.string.exKeyPeriodMorningFr));
    } else if(preference.equals(mPrefPeriodLunch)) {
      onPopFrToTime(mPrefPeriodLunch, getActivity().getString(R.string.exKeyPeriodLunchFr));
    } else if(preference.equals(mPrefPeriodAfternoon)) {
      onPopFrToTime(mPrefPeriodAfternoon, getActivity().getString(R.string.exKeyPeriodAfternoonFr));
    } else if(preference.equals(mPrefPeriodNight)) {
      onPopFrToTime(mPrefPeriodNight, getActivity().getString(R.string.exKeyPeriodNightFr));
    } else
      return false;

    // Only the four period entries are handled; any other preference returns false above so
    // default click handling applies.
    return true;
  }


  /**
   * Joins the stored From and To strings with "-", using each period's defaults (morning
   * 09:00-13:00, lunch 13:00-14:00, afternoon 14:00-18:00, night 19:00-21:00); only the four From
   * keys are accepted and anything else gives an empty string.
   */
  public static String getPeriodTextFromPref(Context context, String key) {
    SharedPreferences pref = MyBasePref.getSharedPref(context);

    if (key.equals(context.getString(R.string.exKeyPeriodMorningFr))) {
      return pref.getString(key, "09:00")
          + "-"
          + pref.getString(context.getString(R.string.exKeyPeriodMorningTo), "13:00");
    }
    if (key.equals(context.getString(R.string.exKeyPeriodLunchFr))) {
      return pref.getString(key, "13:00")
          + "-"
          + pref.getString(context.getString(R.string.exKeyPeriodLunchTo), "14:00");
    }
    if (key.equals(context.getString(R.string.exKeyPeriodAfternoonFr))) {
      return pref.getString(key, "14:00")
          + "-"
          + pref.getString(context.getString(R.string.exKeyPeriodAfternoonTo), "18:00");
    }
    if (key.equals(context.getString(R.string.exKeyPeriodNightFr))) {
      return pref.getString(key, "19:00")
          + "-"
          + pref.getString(context.getString(R.string.exKeyPeriodNightTo), "21:00");
    }
    return "";
  }

  private void onPopFrToTime(final Preference preference, final String key) {
    // Returns early while a previously opened picker is still visible, so repeated taps do not
    // stack dialogs.
    if (mDialog != null && mDialog.isVisible()) {
      return;
    }
    TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(RadialPickerLayout view, int hourOfDayFr, int minuteFr, int hourOfDayTo, int minuteTo) {
        // E.g. picking 9:05 to 13:30 gives "09:05-13:30"; the summary shows it as picked, while
        // setPeriodText may reorder it before storing.
        String text = String.format(TIME_DISPLAY_FORMAT, hourOfDayFr, minuteFr, hourOfDayTo, minuteTo);
        preference.setSummary(text);
        setPeriodText(getActivity(), key, text);
      }
    };
    // 9:00 is only the initial time given to newInstance; the stored period is handed over right
    // after through setTwoTimesWhenStartup.
    int hh = 9;
    int mm = 0;
    mDialog = TimePickerDialog.newInstance(listener,
        hh, mm, true);
    // Parses the stored or default period text, e.g. "09:00-13:00" gives {9, 0, 13, 0}.
    int []ftt = getFrToTime(getPeriodTextFromPref(getActivity(), key));
    mDialog.setTwoTimesWhenStartup(true, ftt[0], ftt[1], ftt[2], ftt[3]);
    // The cast requires the hosting activity to be a FragmentActivity, as ExPrefActivity is.
    mDialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), null);
  }

  /** Parses "hh:mm-hh:mm" into {fromHour, fromMinute, toHour, toMinute}. */
  static public int[] getFrToTime(String source) {
    // Fields are read at fixed offsets 0-1, 3-4, 6-7 and 9-10, so each part must be exactly two
    // digits. "9:00-13:00" misaligns and throws NumberFormatException, and text shorter than 11
    // characters throws StringIndexOutOfBoundsException.
    int[] ftt = {0, 0, 0, 0};
    ftt[0] = Integer.valueOf(source.substring(0,2));
    ftt[1] = Integer.valueOf(source.substring(3,5));
    ftt[2] = Integer.valueOf(source.substring(6,8));
    ftt[3] = Integer.valueOf(source.substring(9,11));
    return ftt;
  }

  static private void setPeriodText(Context context, String key, String text) {

    // Any exception from parsing is caught and logged with the text, and then nothing is stored.
    try {
      int[] ftt = getFrToTime(text);
      int frh = ftt[0];
      int frm = ftt[1];
      int toh = ftt[2];
      int tom = ftt[3];

      // keep the start of the period before its end
      if (frh > toh) {
        // A later start hour swaps the whole times, e.g. "18:30-09:15" is stored as 09:15 and
        // 18:30.
        int temph = toh;
        int tempm = tom;
        toh = frh;
        tom = frm;
        frh = temph;
        frm = tempm;
      } else if (frh == toh) {
        // With equal hours, a later start minute only raises the end and nothing is swapped, so
        // "10:40-10:20" is stored as 10:40 and 10:40.
        if (frm > tom) {
          tom = frm;
        }
      }
      // Stores the two halves re-padded to "hh:mm".
      setPeriodTextToPref(context, key,
          String.format("%02d:%02d", frh, frm),
          String.format("%02d:%02d", toh, tom));
    } catch(Exception e) {
      AxDebug.fix(TAG, "Wrong format (hh:mm-hh:mm) on ["+text+"]");
    }
  }

  /**
   * Writes the start under keyFr and the end under that period's To key; an unrecognised keyFr
   * writes nothing.
   */
  static private void setPeriodTextToPref(Context context, String keyFr, String fromText, String toText) {
    SharedPreferences pref = MyBasePref.getSharedPref(context);

    if (keyFr.equals(context.getString(R.string.exKeyPeriodMorningFr))) {
      // The two values go through separate editors, the first with apply and the second with
      // commit. Listeners therefore see two changes, and setState can run once with only the new
      // start stored.
      pref.edit().putString(keyFr, fromText).apply();
      pref.edit().putString(context.getString(R.string.exKeyPeriodMorningTo), toText).commit();
    } else if (keyFr.equals(context.getString(R.string.exKeyPeriodLunchFr))) {
      pref.edit().putString(keyFr, fromText).apply();
      pref.edit().putString(context.getString(R.string.exKeyPeriodLunchTo), toText).commit();
    } else if (keyFr.equals(context.getString(R.string.exKeyPeriodAfternoonFr))) {
      pref.edit().putString(keyFr, fromText).apply();
      pref.edit().putString(context.getString(R.string.exKeyPeriodAfternoonTo), toText).commit();
    } else if (keyFr.equals(context.getString(R.string.exKeyPeriodNightFr))) {
      pref.edit().putString(keyFr, fromText).apply();
      pref.edit().putString(context.getString(R.string.exKeyPeriodNightTo), toText).commit();
    }
  }

}
