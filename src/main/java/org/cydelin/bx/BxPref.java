/*
 * Settings screen for the reader and the notes. It lists the installed bible editions and the
 * long-press action, guards notes with a numeric passcode, schedules two daily reminders and shows
 * the sync account. onCreate looks up every preference into a field and fills in entries and
 * summaries. onStart attaches this object both as the shared-preferences listener and as each
 * preference's change listener, and onStop removes both. onPreferenceChange runs before a value is
 * stored and can veto it, while onSharedPreferenceChanged runs after it is stored and starts
 * follow-up work: passcode dialogs, alarm rescheduling or edition refresh.
 */
package org.cydelin.bx;

import android.app.TimePickerDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.Field;

import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyDialogUserPwd;
import org.cydelin.cnote.MyGmailHelper;
import org.cydelin.cnote.MyLicense;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.cnote.ShopActivity;
import org.cydelin.cnote.SyncActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyCheckBoxPreference;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyIntListPreference;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxTools;

/**
 * The listeners read the fields that the prepare methods fill in onCreate, so onCreate must run
 * before onStart registers them.
 */
public class BxPref extends MyBasePref implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
    /**
     * Set by wasChangedEdition when the default edition changes; onStop reads it to ask the bible
     * page to rebuild once the screen is left.
     */
    private boolean isShouldRefreshBiblePage = false;
    /**
     * Last confirmed state of the passcode switch. wasChangeNotePasswordEnable puts the switch
     * back to this value until the passcode dialogs succeed. changePwdStatus updates it before
     * writing the preference, so the write it triggers is seen as no change.
     */
    private boolean mOldPasswordEnable = false;

    private enum AlarmType {VERSE, LISTEN}
    /**
     * Set by the verse or listen time click handler just before popTime. The shared timeListener
     * reads it to choose which key, summary and alarm to update.
     */
    private AlarmType alarmType;

    private ListPreference mEdition;
    private ListPreference mLongPressDefault;

    private MyCheckBoxPreference   mNotePasswordEnable;
    private MyIntListPreference    mNotePasswordMinutes;
    private Preference             mNotePasswordChange;
    private Preference             mNotePasswordReset;
    private MyCheckBoxPreference   mNoteShowOk;
    private MyCheckBoxPreference   mNoteShowDelete;
    private MyCheckBoxPreference   mNoteAskSave;
    private MyCheckBoxPreference   mNoteSuggestion;
    private MyCheckBoxPreference   mAlertVerseEnable;
    private Preference             mAlertVerseTime;
    private MyCheckBoxPreference   mAlertListenEnable;
    private Preference             mAlertListenTime;
    private Preference             mSyncAccount;

    @Override
    protected int getPreferenceResId() {
        return R.xml.bx_preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each prepare step fills a field that updateChildPreferences reads, so that call must
        // come last.
        prepareEdition();
        prepareLongPressDefault();
        prepareNotePasswordEnable();
        prepareNotePasswordChange();
        prepareNotePasswordReset();
        prepareNotePasswordMinute();
        prepareNoteShowOk();
        prepareNoteShowDelete();
        prepareNoteAskSave();
        prepareNoteSuggestion();
        prepareAlertVerseEnable();
        prepareAlertVerseTime();
        prepareAlertListenEnable();
        prepareAlertListenTime();
        prepareSyncAccount();
        updateChildPreferences();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // REQUEST_SHOP is the request code onChangeEdition uses to open ShopActivity; the list is
            // rebuilt so newly installed editions appear.
            case MyConst.REQUEST_SHOP:
                prepareEdition();
                break;
            // REQUEST_SYNC is the code onPermissionGo uses to open SyncActivity. The summary is
            // rebuilt so it shows the account name or the disabled text as left by that screen.
            case MyConst.REQUEST_SYNC:
                prepareSyncAccount();
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Runs after the new value is already stored. Only these four keys need follow-up work;
        // every other key reaches only the backup notice below.
        if (key.equals(getString(R.string.bxKeyDefaultEdition))) {
            wasChangedEdition();
        } else if (key.equals(getString(R.string.bxKeyNotePasswordEnable))) {
            wasChangeNotePasswordEnable();
        } else if (key.equals(getString(R.string.bxKeyAlertSeeVerseEnable))) {
            wasChangeAlertVerseEnable();
        } else if (key.equals(getString(R.string.bxKeyAlertListenEnable))) {
            wasChangeAlertListenEnable();
        }

        // Every stored change, whatever the key, tells the backup service that data changed.
        // getActivity is null once the fragment is detached, and the call is skipped then.
        if (getActivity() != null) {
            BackupManager.dataChanged(getActivity().getPackageName());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Runs before the value is stored, and returning false rejects it. Edition, long-press and
        // the passcode switch have handlers that may veto; all other items are accepted.
        if (preference == mEdition) {
            return onChangeEdition((String) newValue);
        } else if (preference == mLongPressDefault) {
            return onChangeLongPress((String) newValue);
        } else if (preference == mNotePasswordEnable) {
            return onChangePasswordEnable((Boolean) newValue);
        } else {
            // For the remaining items the value is written into the preference here. An int list
            // also shows its visible entry as summary, e.g. picking 30 shows the "30 minute"
            // label.
            if (preference instanceof MyIntListPreference) {
                MyIntListPreference p = (MyIntListPreference) preference;
                p.setValue((Integer)newValue);
                preference.setSummary(p.getEntry());
            } else {
                if (preference instanceof MyCheckBoxPreference) {
                    ((MyCheckBoxPreference) preference).setChecked((Boolean) newValue);
                }
            }
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so callbacks arrive only while the screen is
        // started. setPreferenceListeners touches every field, so all must be set by onCreate.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setPreferenceListeners(this);
    }

    @Override
    public void onStop() {
        // Both listeners come off before the base onStop, so values written after this point reach
        // no handler on this screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        setPreferenceListeners(null);
        super.onStop();

        // refresh bible page
        if (isShouldRefreshBiblePage) {
            // After 100 ms an event asks the bible page to recreate its items for the new edition.
            // The anonymous Runnable itself is passed as the event sender.
            AxTools.runLater(100L, new Runnable() {
                @Override
                public void run() {
                    AxEvents.getInstances().sendEvent(new AxEvents.AxEventInfo(this, 0, MyConst.AX_EVENT_TYPE_THEME_RECREATE_ITEM));
                }
            });
        }
    }

    /**
     * Same dialog with no dismiss callback.
     */
    public static void popTime(final Context context, String sTime, final TimePickerDialog.OnTimeSetListener callBack) {
        popTime(context, sTime, callBack, null);
    }
    /**
     * sTime must be "HH:mm" with both parts numeric, e.g. "07:30" opens at 7 and 30 in 24-hour
     * mode; without a ':' the read of s[1] throws. Before Android 8.0 with a callback, the dialog
     * is built without a listener and its buttons are replaced so OK reads the inner TimePicker
     * directly. In every other case a plain TimePickerDialog gets the callback and the dismiss
     * listener.
     */
    public static void popTime(final Context context, String sTime, final TimePickerDialog.OnTimeSetListener callBack, final DialogInterface.OnDismissListener onDismiss) {
        String[] s = sTime.split(":");

        if ((callBack != null)&&(android.os.Build.VERSION.SDK_INT < 26)) {
            TimePickerDialog dlg = new TimePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, null, Integer.parseInt(s[0]), Integer.parseInt(s[1]), true);

            // Use of reflections: look hidden TimePicker in TimePickerDialog, for Android before 8.0
            Field mTimePickerField = null;
            try {
                // If the private field is absent, mTimePickerField stays null and the plain dialog
                // below is used.
                mTimePickerField = TimePickerDialog.class.getDeclaredField("mTimePicker");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            if (mTimePickerField != null) {
                mTimePickerField.setAccessible(true);
                try {
                    final TimePicker mTimePicker = (TimePicker) mTimePickerField.get(dlg);
                    // In this path onDismiss runs only from the Cancel button, not as a dismiss
                    // listener, and OK hands the picker's hour and minute to callBack.
                    dlg.setCanceledOnTouchOutside(true);

                    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {@Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onDismiss != null) {
                                    onDismiss.onDismiss(dialog);
                                }
                                dialog.dismiss();
                            }});
                    dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok),
                            new DialogInterface.OnClickListener() {@Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Above API 23 getHour and getMinute are used, otherwise
                                // getCurrentHour and getCurrentMinute.
                                if (Build.VERSION.SDK_INT > 23) {
                                    callBack.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute());
                                } else {
                                    callBack.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                                }
                            }});
                    dlg.show();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    dlg = new TimePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, callBack, Integer.parseInt(s[0]), Integer.parseInt(s[1]), true);
                    if (onDismiss != null) {
                        dlg.setOnDismissListener(onDismiss);
                    }
                    dlg.show();
                }
            } else {
                dlg = new TimePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, callBack, Integer.parseInt(s[0]), Integer.parseInt(s[1]), true);
                if (onDismiss != null) {
                    dlg.setOnDismissListener(onDismiss);
                }
                dlg.show();
            }
        } else {
            // On API 26 and later, or with no callback, the standard dialog reports the time
            // itself through callBack.
            TimePickerDialog dlg = new TimePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, callBack, Integer.parseInt(s[0]), Integer.parseInt(s[1]), true);
            if (onDismiss != null) {
                dlg.setOnDismissListener(onDismiss);
            }
            dlg.show();
        }
    }

    /**
     * Second passcode prompt, compared with the first entry. On a match the passcode is stored as
     * a long under prefPasscodeNumber, with -1 for an empty entry, and changePwdStatus applies
     * newStatus. A newStatus of -1 stores the passcode only. A mismatch shows a toast and saves
     * nothing.
     */
    private void askPasscodeAgain(final String passCodeEntered, final int newStatus) {
        final String getPassCodeEnter = passCodeEntered;

        MyDialogUserPwd dlg = new MyDialogUserPwd(getActivity(), R.string.PasswordReenter, new MyDialogUserPwd.Callback() {
            @Override
            public void onFinish(MyDialogUserPwd dialog, String passcodeAgain) {
                dialog.dismiss();
                // A null result means the dialog was left without an entry, so nothing changes.
                if (passcodeAgain == null)
                    return;

                if (passcodeAgain.equals(getPassCodeEnter)) {
                    long passCode = -1;
                    if (!passcodeAgain.equals("")) {
                        // A non-empty passcode goes through Integer.valueOf, so it must be decimal
                        // digits within int range or NumberFormatException is thrown.
                        passCode = Integer.valueOf(passcodeAgain).intValue();
                    }
                    refreshAndUpdate();
                    AxTools.setPrefLong("prefPasscodeNumber", passCode);
                    changePwdStatus(newStatus);
                } else {
                    Toast.makeText(getActivity(), R.string.PasswordSame, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dlg.show();
    }

    /**
     * status 0 turns the passcode on, 1 turns it off, and any negative value returns at once; the
     * change-passcode flow passes -1.
     */
    private void changePwdStatus(int status) {
        if (status < 0) {
            return;
        }

        boolean bl = true;
        if (status == 0) {
            bl = true;
        } else {
            bl = false;
        }
        // mOldPasswordEnable is set before setBool, so the change event that write raises finds
        // old and new equal in wasChangeNotePasswordEnable and opens no dialogs.
        mOldPasswordEnable = bl;
        setBool(getActivity(), R.string.bxKeyNotePasswordEnable, mOldPasswordEnable);
        Toast.makeText(getActivity(), (status == 0) ? R.string.WordEnabled : R.string.WordDisabled, Toast.LENGTH_SHORT).show();

        // reset "Leave time"
        AxTools.setPrefLong("prefPasscodeLastTime", -1);

        // Set the default lock minutes when none is stored yet
        if (getInt(getActivity(), R.string.bxKeyNotePasswordMins, 0) == 0) {
            setInt(getActivity(), R.string.bxKeyNotePasswordMins, getResources().getInteger(R.integer.cxValueNotePasswordMins));
        }

        // Change values for some preferences (Reset, Change, Time) base on "status"
        mNotePasswordEnable.setChecked(status == 0);
        // Change, Reset and the lock minutes follow status 0, so they can be used only while the
        // passcode is on.
        mNotePasswordChange.setEnabled(status == 0);
        mNotePasswordReset.setEnabled(status == 0);
        mNotePasswordMinutes.setEnabled(status == 0);

        refreshAndUpdate();
    }

    /**
     * ver is an entry value from prepareEdition. The empty value belongs to the shop row: it opens
     * ShopActivity and returns false, so the empty code is never stored. A code equal to the
     * current default needs no work. Any other code updates the summary and adds its name to
     * prefSavedEditions.
     */
    private boolean onChangeEdition(String ver) {
        if (ver.isEmpty()) {
            startActivityForResult(new Intent(getActivity(), ShopActivity.class), MyConst.REQUEST_SHOP);
            return false;
        }

        if (!ver.equalsIgnoreCase(MyDB.getDefaultEditionCode())) {
            mEdition.setValue(ver);
            String editionName = MyDB.getEditionName(ver);
            mEdition.setSummary(editionName);

            // prefSavedEditions holds edition names separated by commas, with no leading or
            // trailing comma.
            String ss = AxTools.getPrefStr("prefSavedEditions", "");
            // Commas around both sides make the match cover a whole name: ",A,B," contains
            // ",B,".
            if (!("," + ss + ",").contains("," + editionName + ",")) {
                // A comma goes before the new name only when the list already has one, e.g. ""
                // becomes "B" and "A" becomes "A,B".
                if (!ss.isEmpty()) {
                    ss += ",";
                }
                ss += editionName;
                AxTools.setPrefStr("prefSavedEditions", ss);
            }
        }

        return true;
    }

    /**
     * value is an index string from setLongPressOptionsToPreference, so "3" shows entries[3]; a
     * non-numeric value makes Integer.valueOf throw.
     */
    private boolean onChangeLongPress(String value) {
        mLongPressDefault.setValue(value);
        CharSequence[] entries = mLongPressDefault.getEntries();
        mLongPressDefault.setSummary(entries[Integer.valueOf(value)]);
        return true;
    }

    /**
     * Reads the stored switch state before the new value is written, so
     * wasChangeNotePasswordEnable can restore it. Returning the license check's result vetoes the
     * change when the license does not allow it.
     */
    private boolean onChangePasswordEnable(boolean newValue) {
        mOldPasswordEnable = getBool(getActivity(), R.string.bxKeyNotePasswordEnable, false);
        return MyLicense.isAllowToRun(getActivity(), false, true, false);
    }

    private void onPermissionGo(boolean bGranted) {
        // SyncActivity's result comes back under REQUEST_SYNC in onActivityResult, which refreshes
        // the account summary.
        startActivityForResult(new Intent(getActivity(), SyncActivity.class), MyConst.REQUEST_SYNC);

    }

    private void prepareAlertListenEnable() {
        mAlertListenEnable = (MyCheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyAlertListenEnable));
    }

    private void prepareAlertListenTime() {
        mAlertListenTime = getPreferenceScreen().findPreference(getString(R.string.bxKeyAlertListenTime));
        mAlertListenTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The stored time, or the default resource string when none is saved, seeds the
                // picker. alarmType must be set before popTime because timeListener reads it when
                // the user confirms.
                final String s = getString(getActivity(), R.string.bxKeyAlertListenTime, getString(R.string.bxValueDefaultListenTime));

                alarmType = AlarmType.LISTEN;
                popTime(getActivity(), s, timeListener, null);
                return false;
            }
        });
        // The summary shows the same stored-or-default time that the picker opens with.
        mAlertListenTime.setSummary(getString(getActivity(), R.string.bxKeyAlertListenTime, getString(R.string.bxValueDefaultListenTime)));
    }

    private void prepareAlertVerseEnable() {
        mAlertVerseEnable = (MyCheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyAlertSeeVerseEnable));
    }

    private void prepareAlertVerseTime() {
        mAlertVerseTime = getPreferenceScreen().findPreference(getString(R.string.bxKeyAlertSeeVerseTime));
        mAlertVerseTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Same flow as the listen reminder, with the verse reminder's key, default time
                // and alarm type.
                final String s = getString(getActivity(), R.string.bxKeyAlertSeeVerseTime, getString(R.string.bxValueDefaultSeeVerseTime));

                alarmType = AlarmType.VERSE;
                popTime(getActivity(), s, timeListener, null);
                return false;
            }
        });
        mAlertVerseTime.setSummary(getString(getActivity(), R.string.bxKeyAlertSeeVerseTime, getString(R.string.bxValueDefaultSeeVerseTime)));
    }

    /**
     * Rebuilds the edition list from the installed editions, so it also runs after ShopActivity
     * returns. Row 0 is the shop row with an empty value, followed by each installed name with its
     * code, e.g. two installed editions give three rows. The summary is the current default
     * edition's name, or empty when there is no default code.
     */
    private void prepareEdition() {
        mEdition = (ListPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyDefaultEdition));

        String editionCode = MyDB.getDefaultEditionCode();
        String editionName = "";
        if (!editionCode.equals("")) {
            editionName = MyDB.getEditionName(editionCode);
        }
        mEdition.setSummary(editionName);
        String [] instList = MyDB.getInstalledEditionList(false);
        String [] entries = new String[instList.length + 1];
        String [] entryValues = new String[instList.length + 1];
        int pos = 0;
        entries[pos] = getActivity().getResources().getString(R.string.ShopMoreBible);
        entryValues[pos] = "";
        for (String name : instList) {
            pos++;
            entries[pos] = name;
            entryValues[pos] = MyDB.getEditionCodeByName(name);
        }
        mEdition.setEntries(entries);
        // setDefaultValue only gives the fallback used when nothing is stored; it does not change
        // the selected value.
        mEdition.setDefaultValue(editionCode);
        mEdition.setEntryValues(entryValues);

    }

    /**
     * Options are set once here and again on every click, so the list and summary reflect the
     * stored value each time the dialog opens.
     */
    private void prepareLongPressDefault() {
        mLongPressDefault = (ListPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyDefaultLongPress));

        setLongPressOptionsToPreference(mLongPressDefault, R.string.bxKeyDefaultLongPress, R.string.bxLongPressDefault);

        mLongPressDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                setLongPressOptionsToPreference(mLongPressDefault, R.string.bxKeyDefaultLongPress, R.string.bxLongPressDefault);
                return true;
            };
        });
    }

    private void prepareNoteAskSave() {
        mNoteAskSave = (MyCheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyNoteAskSave));
    }

    private void prepareNotePasswordChange() {
        mNotePasswordChange = getPreferenceScreen().findPreference(getString(R.string.bxKeyNotePasswordChange));
        mNotePasswordChange.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // A stored passcode of -2, the default given to getPrefLong, means none was ever
                // saved, so the user enters and confirms a new one. Otherwise the old passcode
                // must pass isValidPassword before a new one is entered and confirmed. Both paths
                // call askPasscodeAgain with -1, so the enabled state stays as it is.
                boolean isFirstTimeEnable = AxTools.getPrefLong("prefPasscodeNumber", -2) == -2;
                if (isFirstTimeEnable) {
                    final MyDialogUserPwd dlg = new MyDialogUserPwd(getActivity(), R.string.PasswordEnter, new MyDialogUserPwd.Callback() {
                        @Override
                        public void onFinish(MyDialogUserPwd dlg, String userPwd) {
                            dlg.dismiss();
                            if (userPwd == null) return;

                            askPasscodeAgain(userPwd, -1);
                        }
                    });

                    dlg.show();
                } else {
                    final MyDialogUserPwd dlg = new MyDialogUserPwd(getActivity(), R.string.PasswordOld, new MyDialogUserPwd.Callback() {
                        @Override
                        public void onFinish(final MyDialogUserPwd dlgOld, String userPwdOld) {
                            dlgOld.dismiss();
                            if (userPwdOld == null) return;

                            if (dlgOld.isValidPassword(userPwdOld)) {
                                final MyDialogUserPwd dlgNew = new MyDialogUserPwd(getActivity(), R.string.PasswordNew, new MyDialogUserPwd.Callback() {
                                    @Override
                                    public void onFinish(MyDialogUserPwd dialog, String userPwdNew) {
                                        dialog.dismiss();
                                        if (userPwdNew == null)
                                            return;

                                        askPasscodeAgain(userPwdNew, -1);
                                    }
                                });
                                dlgNew.show();
                            } else {
                                Toast.makeText(getActivity(), R.string.PasswordInvalid, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    dlg.show();
                }

                return false;
            }
        });
    }

    private void prepareNotePasswordEnable() {
        boolean isEnable = getBool(getActivity(), R.string.bxKeyNotePasswordEnable, false);

        mNotePasswordEnable =(MyCheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyNotePasswordEnable));

        mOldPasswordEnable = isEnable;
        mNotePasswordEnable.setChecked(isEnable);

        // Without a license that allows it, the switch is shown unchecked even if the stored value
        // is true. mOldPasswordEnable still keeps the stored value.
        if (!MyLicense.isAllowToRun(getActivity(), false, true, true)) {
            mNotePasswordEnable.setChecked(false);
        }
    }

    private void prepareNotePasswordMinute() {
        mNotePasswordMinutes = (MyIntListPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyNotePasswordMins));
        int nMinValue = getInt(getActivity(), R.string.bxKeyNotePasswordMins, 0);

        // Each label starts with its minute count and a space; the loop below reads that number
        // back, e.g. "120 minute" gives 120.
        String [] entries = new String[] {
                 "0 " + getString(R.string.WordMinute), "1 " + getString(R.string.WordMinute),
                 "2 " + getString(R.string.WordMinute), "3 " + getString(R.string.WordMinute),
                 "5 " + getString(R.string.WordMinute),"10 " + getString(R.string.WordMinute),
                "30 " + getString(R.string.WordMinute),"60 " + getString(R.string.WordMinute),
                "120 " + getString(R.string.WordMinute),"240 " + getString(R.string.WordMinute),
                "480 " + getString(R.string.WordMinute),
        };
        int[] entryValues = new int[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            String s = entries[i];
            entryValues[i] = Integer.valueOf(s.substring(0, s.indexOf(" ")));
        }

        // Find the entry matching the stored value, else the first one
        int pos = 0, i;
        // The search starts at 1 because pos already points at entry 0. A stored 30 gives pos 6; a
        // stored 0, or any value not in the list such as 7, leaves pos at 0.
        for (i = 1; i < entryValues.length; i++) {
            if (nMinValue == entryValues[i]) {
                pos = i;
                break;
            }
        }

        mNotePasswordMinutes.setSummary(entries[pos]);
        mNotePasswordMinutes.setEntries(entries);
        mNotePasswordMinutes.setDefaultValue(pos);
        mNotePasswordMinutes.setEntryValues(entryValues);
    }

    private void prepareNotePasswordReset() {
        mNotePasswordReset = getPreferenceScreen().findPreference(getString(R.string.bxKeyNotePasswordReset));
        mNotePasswordReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Confirming resets the leave time under prefPasscodeLastTime to -1, as
            // changePwdStatus does. The stored passcode is not touched.
            public boolean onPreferenceClick(Preference preference) {
                MyAlert.show(getActivity(), MyApp.getStr(R.string.ConfigResetNotePasswordReset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AxTools.setPrefLong("prefPasscodeLastTime", -1);
                        Toast.makeText(getActivity(), R.string.PasswordReset, Toast.LENGTH_SHORT).show();

                        refreshAndUpdate();
                    }
                }, MyAlert.CANCEL_LISTENER);

                return false;
            }
        });
    }

    private void prepareNoteShowDelete() {
        mNoteShowDelete = (MyCheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyNoteShowDelete));
    }

    private void prepareNoteShowOk() {
        mNoteShowOk = (MyCheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyNoteShowOk));
    }

    private void prepareNoteSuggestion() {
        mNoteSuggestion = (MyCheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.bxKeyNoteSuggestion));
    }

    private void prepareSyncAccount() {
        mSyncAccount = findPreference(getString(R.string.gxKeySyncAccount));

        String s = "";
        // The summary shows the account name only when prefSync is "Y" and the name is not blank;
        // otherwise it shows the disabled message.
        if (AxTools.getPrefStr("prefSync", "N").equals("Y")) {
            s = AxTools.getPrefStr("PrefGmailAccountName", "");
        }
        if (s.trim().equals("")) {
            s = getString(R.string.MsgDisable);
        }
        mSyncAccount.setSummary(s);

        mSyncAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // SyncActivity opens only when Play Services are available and checkPermission
                // returns true. Without Play Services the click only logs through AxDebug.
                if (MyGmailHelper.isGooglePlayServicesAvailable(getActivity(), getActivity())) {
                    if (MyPermission.getInstance().checkPermission(getActivity(), 5, false)) {
                        onPermissionGo(false);
                    }
                } else {
                    AxDebug.fix(this, "Google Play Services not available");
                }
                return true;
            }
        });
    }

    /**
     * The stored value for prefCode defaults to "3" and is both the entry value and the position,
     * so entries[Integer.valueOf(v)] is its label, e.g. "5" gives the web search label. A stored
     * value outside "0" to "12" throws on that lookup. prefName gives the dialog title.
     */
    private void setLongPressOptionsToPreference(Preference pref, int prefCode, int prefName) {
        String v = getString(getActivity(), prefCode, "3");
        String[] entries = new String[] {
            getString(R.string.bxStarred),  // 0
            getString(R.string.bxAddToRecentList),  // 1
            getString(R.string.TxtIdeaTitleShare),  // 2
            getString(R.string.bxEditVerse),  // 3
            getString(R.string.bxShowOtherVersions),  // 4
            getString(R.string.bxWebSearch),  // 5
            getString(R.string.bxCopyToCache),  // 6
            getString(R.string.bxViewCache),  // 7
            getString(R.string.bxCopyToPasteboardSingle),  // 8
            getString(R.string.bxCopyToPasteboardMultiple),  // 9
            getString(R.string.bxCopyToGoldVerse),  // 10
            getString(R.string.bxCopyToNote),  // 11
            getString(R.string.bxNone),  // 12
        };
        String[] entryValues = new String[] {
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
            "10",
            "11",
            "12",
        };

        ListPreference list = (ListPreference)pref;
        list.setEntries(entries);
        list.setEntryValues(entryValues);
        list.setDialogTitle(getString(prefName));
        list.setDefaultValue("3");
        list.setValue(v);
        list.setSummary(entries[Integer.valueOf(v)]);
    }

    /**
     * onStart passes this and onStop passes null. Every preference field must already be set by
     * onCreate.
     */
    private void setPreferenceListeners(Preference.OnPreferenceChangeListener listener) {
        mEdition.setOnPreferenceChangeListener(listener);
        mLongPressDefault.setOnPreferenceChangeListener(listener);

        mAlertVerseEnable.setOnPreferenceChangeListener(listener);
        mAlertVerseTime.setOnPreferenceChangeListener(listener);

        mAlertListenEnable.setOnPreferenceChangeListener(listener);
        mAlertListenTime.setOnPreferenceChangeListener(listener);

        mNotePasswordEnable.setOnPreferenceChangeListener(listener);
        mNotePasswordMinutes.setOnPreferenceChangeListener(listener);

        mSyncAccount.setOnPreferenceChangeListener(listener);

        mNoteShowOk.setOnPreferenceChangeListener(listener);
        mNoteShowDelete.setOnPreferenceChangeListener(listener);
        mNoteAskSave.setOnPreferenceChangeListener(listener);
        mNoteSuggestion.setOnPreferenceChangeListener(listener);
    }

    private final TimePickerDialog.OnTimeSetListener timeListener =
      new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
            // Saved in the "HH:mm" form that popTime splits on ':', e.g. hour 7 and minute 5 give
            // "07:05".
            final String sTime = AxTools.padZero(hourOfDay, 2) + ":" + AxTools.padZero(minute, 2);

            // The chosen time is stored, shown as summary and passed to the matching daily alarm.
            switch(alarmType) {
                case VERSE:
                    setString(getActivity(), R.string.bxKeyAlertSeeVerseTime, sTime);
                    mAlertVerseTime.setSummary(sTime);
                    MyBroadcastReceiver.setDailyAlarmVerse(getActivity(), hourOfDay, minute);
                    break;
                case LISTEN:
                    setString(getActivity(), R.string.bxKeyAlertListenTime, sTime);
                    mAlertListenTime.setSummary(sTime);
                    MyBroadcastReceiver.setDailyAlarmListen(getActivity(), hourOfDay, minute);
                    break;
            }
        }
    };

    private void refreshAndUpdate() {
    }

    /**
     * The passcode items are enabled only when the license allows it and the switch is checked.
     * Each time item is enabled only while its reminder is on. Called at the end of onCreate and
     * after each reminder switch change.
     */
    private void updateChildPreferences() {
        boolean bPwdEnable = MyLicense.isAllowToRun(getActivity(), false, true, true) && mNotePasswordEnable.isChecked();
        mNotePasswordMinutes.setEnabled(bPwdEnable);
        mNotePasswordReset.setEnabled(bPwdEnable);
        mNotePasswordChange.setEnabled(bPwdEnable);
        mAlertVerseTime.setEnabled(mAlertVerseEnable.isChecked());
        mAlertListenTime.setEnabled(mAlertListenEnable.isChecked());
    }

    /**
     * Runs after the listen switch is stored. The one-argument setDailyAlarmListen is called on
     * every change, on or off, then a toast reports the new state.
     */
    private void wasChangeAlertListenEnable() {
        MyBroadcastReceiver.setDailyAlarmListen(getActivity());
        if (mAlertListenEnable.isChecked()) {
            Toast.makeText(getActivity(), R.string.MsgEnableReminder, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.MsgDisableReminder, Toast.LENGTH_SHORT).show();
        }
        updateChildPreferences();
    }

    /**
     * Same as the listen reminder, for the verse reminder switch and its alarm.
     */
    private void wasChangeAlertVerseEnable() {
        MyBroadcastReceiver.setDailyAlarmVerse(getActivity());
        if (mAlertVerseEnable.isChecked()) {
            Toast.makeText(getActivity(), R.string.MsgEnableReminder, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.MsgDisableReminder, Toast.LENGTH_SHORT).show();
        }
        updateChildPreferences();
    }

    /**
     * The stored switch has already flipped, so the switch and its stored value go back to
     * mOldPasswordEnable; changePwdStatus applies the new state only after the passcode is
     * confirmed. Example: old false and stored true give isNowEnabled true, the switch shows
     * unchecked and false is stored again, with status 0 waiting for the dialogs.
     */
    private void wasChangeNotePasswordEnable() {
        boolean isNowEnabled = getBool(getActivity(), R.string.bxKeyNotePasswordEnable, false);
        mNotePasswordEnable.setChecked(mOldPasswordEnable);
        // The setBool below raises this method again. That second call finds the stored value
        // equal to mOldPasswordEnable and returns here.
        if (mOldPasswordEnable == isNowEnabled) {
            return;
        }
        setBool(getActivity(), R.string.bxKeyNotePasswordEnable, mOldPasswordEnable);

        // 0 enables the password, 1 disables it
        final int getNewStatus2 = isNowEnabled ? 0 : 1;

        // With no stored passcode (-2), enabling asks for a new one and confirms it through
        // askPasscodeAgain. Otherwise the old passcode must be valid before changePwdStatus
        // applies the status.
        final boolean isFirstTimeEnable = AxTools.getPrefLong("prefPasscodeNumber", -2) == -2;

        if (isFirstTimeEnable) {
            final MyDialogUserPwd dlg = new MyDialogUserPwd(getActivity(), R.string.PasswordEnter, new MyDialogUserPwd.Callback() {
                @Override
                public void onFinish(MyDialogUserPwd dialog, String userPwd) {
                    dialog.dismiss();
                    if (userPwd == null) return;

                    askPasscodeAgain(userPwd, getNewStatus2);
                }
            });

            dlg.show();
        } else {
            final MyDialogUserPwd dlg = new MyDialogUserPwd(getActivity(), R.string.PasswordOld, new MyDialogUserPwd.Callback() {
                @Override
                public void onFinish(final MyDialogUserPwd dlgOld, String userPwdOld) {
                    dlgOld.dismiss();
                    if (userPwdOld == null) return;

                    if (dlgOld.isValidPassword(userPwdOld)) {
                        changePwdStatus(getNewStatus2);
                    } else {
                        Toast.makeText(getActivity(), R.string.PasswordInvalid, Toast.LENGTH_SHORT).show();
                    }

                }
            });
            dlg.show();
        }
    }

    /**
     * Runs after a new default edition is stored. It calls clearDefaultEditionCode and
     * getTodayGoldenSentence, then sets isShouldRefreshBiblePage so onStop sends the recreate
     * event.
     */
    private void wasChangedEdition() {
        MyDB.clearDefaultEditionCode();
        MyBroadcastReceiver.getTodayGoldenSentence(false, true);
        isShouldRefreshBiblePage = true;
    }

}
