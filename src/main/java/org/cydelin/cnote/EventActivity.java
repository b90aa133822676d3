/*
 * Lets the user create, edit, copy or delete one event in the device calendar provider, then
 * reports the result to the caller or returns home. onCreate decides from the launching intent or
 * a widget call whether restoreEvent loads an existing event row or the form is filled from a
 * default date. saveEvent later reads everything back from the on-screen views, not from a
 * separate model. adjustDateTimeRange keeps the start, end and repeat-until fields in order
 * whenever a picker or calendar screen changes one of them. Reminders, excluded dates and extra
 * one-off copies live in three lists whose entries carry a status and a uniqueID; their rows are
 * rebuilt from those lists and find their entry again through that id in a view tag.
 */
package org.cydelin.cnote;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.nx.NxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Most form state lives in the views: a list-backed text view shows a chosen name and keeps its
 * list position in the TAG_POSITION tag, or keeps an unmatched raw code there. getCodeByTag turns
 * that tag back into a code when saving, and the repeat-rule list is regenerated from the start
 * date because its weekly and monthly entries depend on the start's weekday and day.
 */
@SuppressLint("InlinedApi")
public class EventActivity extends MyActivityWithCustomBar {
    /**
     * Values passed to adjustDateTimeRange to say which of the three date-time pairs was just
     * changed, so it knows which pair wins and which ones are pulled along.
     */
    private static final int CHANGE_ON_END_DATE_TIME = 3;

    private static final int CHANGE_ON_FR_DATE_TIME = 2;
    private static final int CHANGE_ON_TO_DATE_TIME = 1;
    /**
     * Preset codes for setFrToDateTime; 0 and 1 add one or two hours to the current start, while 2
     * to 5 read a start time and a length in hours from preferences.
     */
    private static final int FR_TO_AFTERNOON = 4;
    private static final int FR_TO_EVENING = 5;
    private static final int FR_TO_LUNCH = 3;
    private static final int FR_TO_MORNING = 2;

    private static final int FR_TO_ONE_HOUR = 0;
    private static final int FR_TO_TWO_HOUR = 1;
    private static final String TAG = "EventActivity";
    /**
     * Single shared slot for the copy row being edited. The row's click handlers store its views
     * and uniqueID here, and copyDateListener, copyTimeListener or onActivityResult write the
     * picked value back through them, so only the most recently clicked row receives a result.
     */
    private static TextView workingCopyDateView;
    private static TextView workingCopyTimeView;
    private static int workingCopyUniqueID;
    /**
     * Formats UNTIL and EXDATE timestamps; onCreate switches it to UTC, which the literal trailing
     * Z relies on, so it must not format anything before onCreate has run.
     */
    private static final SimpleDateFormat untilFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

    /**
     * Parallel label and zone-ID arrays sorted by label; they are static, so doGenerateTimeZone
     * fills them once per process when setLayout finds them null.
     */
    private static String[] timeZoneNames = null;
    private static String[] timeZoneCodes = null;
    /**
     * Parallel arrays from doGenerateCalendar; an index here is what qCalendar keeps in its
     * TAG_POSITION tag.
     */
    private String[] calendarCodes;
    private String[] calendarNames;

    /**
     * Callback of the list popup currently open; onClickPopup replaces it on every call, so a
     * popup opened with null clears the previous one.
     */
    private Callback callback;
    /**
     * Provider row id of the edited event as text, empty or null for a new one; saveEvent sets it
     * after the first successful non-copy save so that later saves update that row instead of
     * inserting again.
     */
    private String curEventID;
    /**
     * Until text shown when a loaded repeat rule had no UNTIL part; saveEvent adds UNTIL only when
     * the until date and time differ from it, so an open-ended rule stays open unless the user
     * moves its end.
     */
    private String openRuleEnd;
    /**
     * Calendar to save into, taken from preferences or else the first available calendar; it is
     * empty when no calendar exists, and checkEvent then refuses to save.
     */
    private String defaultCalendarID;
    /**
     * One fixed instant at which buildGmtDisplayName reads every zone's offset, so all labels
     * agree on whether daylight time is in effect.
     */
    private final long currentTime = Calendar.getInstance().getTimeInMillis();
    /**
     * Set in onCreate when a widget launched the screen; it suppresses the exit slide animation
     * and enables the long-press actions on OK and trash.
     */
    private boolean isCallFromWidget;
    /**
     * Parallel arrays from doGeneratePrivacy, codes "0" to "3", indexed like qPrivacy's
     * TAG_POSITION tag.
     */
    private String[] privacyCodes;
    private String[] privacyNames;
    private ImageView qAllDayOff;
    private ImageView qAllDayOn;
    private TextView qCalendar;
    private LinearLayout qCopyBox;
    private EditText qDescription;
    private LinearLayout qExcludeBox;
    private TextView qFrDate;
    private TextView qFrTime;
    private EditText qLocation;
    private TextView qPrivacy;
    private LinearLayout qReminderBox;
    private TextView qRuleEndDate;
    private TextView qRuleEndTime;
    private TextView qRuleMethod;

    private TextView qTimeZone;

    private EditText qTitle;

    private TextView qToDate;
    private TextView qToTime;
    /**
     * Parallel rule arrays rebuilt by doGenerateRules; a position always names the same kind of
     * rule, while its code embeds the start's weekday, week of month or day number.
     */
    private String[] ruleCodes;
    private String[] ruleNames;
    /**
     * Copies of the MyTime patterns that onCreate switches to UTC; getFrToDateTime uses them to
     * show an all-day event's end, which is stored as a UTC instant. utcEEE is built without
     * Locale.US, so its weekday names follow the default locale.
     */
    private static final SimpleDateFormat utcHM = new SimpleDateFormat(MyTime.sdf_HHMM.toPattern(), Locale.US);
    private static final SimpleDateFormat utcEEE = new SimpleDateFormat(MyTime.sdfEEE.toPattern());
    private static final SimpleDateFormat utcYMD = new SimpleDateFormat(MyTime.sdf_YYYYMMDD.toPattern(), Locale.US);
    private static final SimpleDateFormat utcYMDHM = new SimpleDateFormat(MyTime.sdf_YYYYMMDDHHMM.toPattern(),
            Locale.US);

    /**
     * Hook that onClickPopup runs after a choice has been written into the clicked view's text and
     * TAG_POSITION tag.
     */
    private interface Callback {
        void onAfterPopup(TextView clickedTimeView, int selectedOrder);
    }

    /**
     * Finds the reminder whose uniqueID sits in the view's TAG_ID tag and stores the chosen
     * offset; for example position 8 maps to code "60", one hour before the event.
     */
    private final Callback reminderCallback = new Callback() {
        public void onAfterPopup(TextView clickedTimeView, int selectedOrder) {
            int tempID = Integer.parseInt(clickedTimeView.getTag(R.id.TAG_ID).toString());
            for (int a = 0; a < myReminders.size(); a++) {
                MyEventReminder myEvent = myReminders.get(a);
                if (myEvent.uniqueID == tempID) {
                    myEvent.minutes = Integer.parseInt(MyEventReminder.getCodes()[selectedOrder]);
                    break;
                }
            }
        }
    };

    /**
     * After a new repeat choice, shows or hides the until and exclude panels.
     */
    private final Callback ruleCallback = new Callback() {
        public void onAfterPopup(TextView clickedTimeView, int selectedOrder) {
            setTillDateVisibility();
        }
    };

    /**
     * Writes the picked until time as zero-padded hh:mm, then lets adjustDateTimeRange pull start
     * and end back if they now lie after it.
     */
    private final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            qRuleEndTime.setText(AxTools.padZero(hourOfDay, 2) + ":"
                    + AxTools.padZero(minute, 2));
            adjustDateTimeRange(CHANGE_ON_END_DATE_TIME);
        }
    };

    /**
     * A newly picked until date resets its time to 23:59, so occurrences anywhere on the chosen
     * day still fall inside the rule.
     */
    private final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // Calendar.set leaves the current time of day in place, but only the date part reaches
            // the view through cal2yyyymmddEEE.
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.set(year, monthOfYear, dayOfMonth);
            qRuleEndDate.setText(cal2yyyymmddEEE(tmpCal));
            qRuleEndTime.setText("23:59");
            adjustDateTimeRange(CHANGE_ON_END_DATE_TIME);
        }
    };

    /**
     * A new start time may push end and until forward and rebuilds the repeat list through
     * adjustDateTimeRange.
     */
    private final TimePickerDialog.OnTimeSetListener frTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            qFrTime.setText(AxTools.padZero(hourOfDay, 2) + ":"
                    + AxTools.padZero(minute, 2));
            adjustDateTimeRange(CHANGE_ON_FR_DATE_TIME);
        }
    };

    /**
     * An end time earlier than the start pulls the start back to it.
     */
    private final TimePickerDialog.OnTimeSetListener toTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            qToTime.setText(AxTools.padZero(hourOfDay, 2) + ":"
                    + AxTools.padZero(minute, 2));
            adjustDateTimeRange(CHANGE_ON_TO_DATE_TIME);
        }
    };

    /**
     * A new start date regenerates the rule names for its weekday and may move end and until
     * forward.
     */
    private final DatePickerDialog.OnDateSetListener frDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.set(year, monthOfYear, dayOfMonth);
            qFrDate.setText(cal2yyyymmddEEE(tmpCal));
            adjustDateTimeRange(CHANGE_ON_FR_DATE_TIME);
        }
    };

    /**
     * A new end date before the start drags the start back; an until before it is moved up to its
     * date.
     */
    private final DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.set(year, monthOfYear, dayOfMonth);
            qToDate.setText(cal2yyyymmddEEE(tmpCal));
            adjustDateTimeRange(CHANGE_ON_TO_DATE_TIME);
        }
    };

    /**
     * Deleting a row does not remove its entry here; the status becomes STATUS_DELETE and the
     * add...UI methods skip it, and only saveReminder finally drops deleted reminders.
     */
    private final List<MyEventReminder> myReminders = new ArrayList<>();
    private final List<MyEventCopy> myCopies = new ArrayList<>();
    private final List<MyExclude> myExcludes = new ArrayList<>();

    /**
     * Result of a copy row's calendar-icon picker: updates both the row's date view and the
     * MyEventCopy whose uniqueID matches workingCopyUniqueID.
     */
    private final DatePickerDialog.OnDateSetListener copyDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.set(year, monthOfYear, dayOfMonth);
            final String strDate = cal2yyyymmddEEE(tmpCal);
            workingCopyDateView.setText(strDate);
            for (int a = 0; a < myCopies.size(); a++) {
                if (myCopies.get(a).uniqueID == workingCopyUniqueID) {
                    myCopies.get(a).copyDate = strDate;
                    break;
                }
            }
        }
    };

    /**
     * Same pattern for a copy's start time; the copy's length is taken from the main event when
     * saveEvent inserts it.
     */
    private final TimePickerDialog.OnTimeSetListener copyTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            final String strTime = AxTools.padZero(hourOfDay, 2) + ":"
                    + AxTools.padZero(minute, 2);
            workingCopyTimeView.setText(strTime);
            for (int a = 0; a < myCopies.size(); a++) {
                if (myCopies.get(a).uniqueID == workingCopyUniqueID) {
                    myCopies.get(a).copyTime = strTime;
                    break;
                }
            }
        }
    };

    public EventActivity() {
        super(false);
    }

    /**
     * Inflates one row for a copy and adds it to qCopyBox; every control carries the copy's
     * uniqueID in TAG_ID so its listener can find the entry in myCopies again.
     */
    private void addCopyUI(MyEventCopy myEvent) {
        // Deleted copies get no row, which is how refreshCopies hides them.
        if (myEvent.status == MyEventCopy.STATUS_DELETE) return;

        LinearLayout uiCopyRecord = (LinearLayout) MyTool.getLayout(this, R.layout.activity_event_copy);
        TextView uiCopyDate = (TextView) uiCopyRecord.findViewById(R.id.xmlEventCopyDate);
        uiCopyDate.setTag(R.id.TAG_ID, myEvent.uniqueID);
        uiCopyDate.setText(myEvent.copyDate);
        uiCopyDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!(v instanceof TextView)) return;

                TextView textView = (TextView) v;
                // Remembered for onActivityResult, which handles REQUEST_COPY_DATE by writing the
                // chosen date into this view and this entry.
                workingCopyDateView = textView;
                workingCopyUniqueID = Integer.parseInt(textView.getTag(R.id.TAG_ID).toString());

                Intent intent = new Intent(EventActivity.this, OldCalendarActivity.class);
                intent.putExtra("extraType", "extraTypeSelect");
                String strDate = workingCopyDateView.getText().toString();
                // Cutting the text at the pattern's length drops the weekday that cal2yyyymmddEEE
                // appended, leaving only the date for the selection screen.
                intent.putExtra("extraDefaultDate",
                        strDate.substring(0, MyTime.sdf_YYYYMMDD.toPattern().length()));
                EventActivity.this.startActivityForResult(intent, MyConst.REQUEST_COPY_DATE);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_not_move);

            }
        });

        ImageView uiCopyDateIcon = (ImageView) uiCopyRecord.findViewById(R.id.xmlEventCopyIcon);
        uiCopyDateIcon.setTag(R.id.TAG_ID, myEvent.uniqueID);
        // The icon keeps its row's date view in a tag so the picker result can be shown without
        // another lookup.
        uiCopyDateIcon.setTag(R.id.TAG_TEXT_ID, uiCopyDate);
        uiCopyDateIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!(v instanceof ImageView)) return;

                TextView view = (TextView) v.getTag(R.id.TAG_TEXT_ID);
                workingCopyDateView = view;
                workingCopyUniqueID = Integer.parseInt(v.getTag(R.id.TAG_ID).toString());
                popDate(EventActivity.this, view.getText().toString(),
                        copyDateListener);
            }
        });

        TextView uiCopyTime = (TextView) uiCopyRecord.findViewById(R.id.xmlEventCopyTime);
        uiCopyTime.setTag(R.id.TAG_ID, myEvent.uniqueID);
        uiCopyTime.setText(myEvent.copyTime);
        uiCopyTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!(v instanceof TextView)) return;

                TextView textView = (TextView) v;
                workingCopyTimeView = textView;
                workingCopyUniqueID = Integer.parseInt(textView.getTag(R.id.TAG_ID).toString());
                popTime(EventActivity.this, workingCopyTimeView.getText().toString(),
                        copyTimeListener);
            }
        });

        final ImageView uiCopyCancel = (ImageView) uiCopyRecord
                .findViewById(R.id.xmlEventCopyCancel);
        uiCopyCancel.setTag(R.id.TAG_ID, myEvent.uniqueID);
        // Marks the copy deleted and rebuilds the box, which then leaves it out; the entry itself
        // stays in myCopies.
        uiCopyCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int tempID = Integer.parseInt(v.getTag(R.id.TAG_ID)
                        .toString());
                for (int a = 0; a < myCopies.size(); a++) {
                    MyEventCopy curCopy = myCopies.get(a);
                    if (curCopy.uniqueID == tempID) {
                        curCopy.status = MyEventCopy.STATUS_DELETE;
                        break;
                    }
                }
                refreshCopies();
            }
        });
        qCopyBox.addView(uiCopyRecord);
    }

    /**
     * Same row scheme for one excluded date in qExcludeBox; saveEvent later builds EXDATE from
     * these rows, not from myExcludes.
     */
    private void addExcludeUI(MyExclude excludeDate) {
        if (excludeDate.status == MyExclude.STATUS_DELETE) return;

        LinearLayout uiExcludeRecord = (LinearLayout) MyTool.getLayout(this, R.layout.activity_event_exclude);

        TextView eventExcludeDateTxt = (TextView) uiExcludeRecord.findViewById(R.id.xmlEventExcludeDate);
        eventExcludeDateTxt.setText(excludeDate.excludeDate);
        eventExcludeDateTxt.setTag(R.id.TAG_ID, excludeDate.uniqueID);
        eventExcludeDateTxt.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            }
        });

        final ImageView deleteBtn = (ImageView) uiExcludeRecord
                .findViewById(R.id.xmlEventExcludeCancel);
        deleteBtn.setTag(R.id.TAG_ID, excludeDate.uniqueID);
        // Marks the exclude deleted; the rebuilt box no longer shows it, so it is not written to
        // EXDATE on save.
        deleteBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int tempID = Integer.parseInt(v.getTag(R.id.TAG_ID)
                        .toString());
                for (int a = 0; a < myExcludes.size(); a++) {
                    MyExclude myEvent = myExcludes.get(a);
                    if (myEvent.uniqueID == tempID) {
                        myEvent.status = MyExclude.STATUS_DELETE;
                        break;
                    }
                }
                refreshExclude();
            }
        });
        qExcludeBox.addView(uiExcludeRecord);
    }

    /**
     * Builds one reminder row; the minutes view shows the name matching the reminder's minutes,
     * and picking another entry goes through reminderCallback.
     */
    private void addReminderUI(MyEventReminder myReminder) {
        if (myReminder.status == MyEventReminder.STATUS_DELETE) return;

        LinearLayout uiReminderRecord = (LinearLayout) MyTool.getLayout(this, R.layout.activity_event_reminder);

        TextView remindMinute = (TextView) uiReminderRecord.findViewById(R.id.xmlEventMinutes);
        remindMinute.setTag(R.id.TAG_ID, myReminder.uniqueID);
        remindMinute.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                onClickPopup(MyEventReminder.getNames(), (TextView) v, reminderCallback);
            }
        });

        ImageView uiReminderCancel = (ImageView) uiReminderRecord
                .findViewById(R.id.xmlEventReminderCancel);
        uiReminderCancel.setTag(R.id.TAG_ID, myReminder.uniqueID);
        uiReminderCancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Deletion is only recorded here; saveReminder removes the provider row on the
                // next save.
                final int tempID = Integer.parseInt(v.getTag(R.id.TAG_ID).toString());
                for (int a = 0; a < myReminders.size(); a++) {
                    MyEventReminder reminder = myReminders.get(a);
                    if (reminder.uniqueID == tempID) {
                        reminder.status = MyEventReminder.STATUS_DELETE;
                        break;
                    }
                }
                refreshReminder();
            }
        });
        // A minutes value that is none of the 17 codes shows "---" and a toast, because
        // setNameByCode cannot match it.
        setNameByCode(remindMinute, String.valueOf(myReminder.minutes),
                MyEventReminder.getCodes(), MyEventReminder.getNames());
        qReminderBox.addView(uiReminderRecord);
    }

    /**
     * Parses the three date-time pairs from their views and, depending on which pair changed,
     * copies that pair into the ones now out of order. For example, with start 09:00 and end 13:00
     * on the same day, setting the start to 15:00 makes the end 15:00 too, and an earlier until
     * becomes the start date at 23:59.
     */
    private void adjustDateTimeRange(int changingZone) {
        final Calendar frCal = yyyymmddEEE2Cal(qFrDate.getText()
                .toString(), qFrTime.getText().toString());
        final Calendar toCal = yyyymmddEEE2Cal(qToDate.getText()
                .toString(), qToTime.getText().toString());
        final Calendar endCal = yyyymmddEEE2Cal(qRuleEndDate.getText()
                .toString(), qRuleEndTime.getText().toString());

        switch (changingZone) {
            case CHANGE_ON_FR_DATE_TIME :
                // Rewrites the start with its own values only to flash it and to regenerate the
                // rule list for the new weekday and week of month.
                changeFrDateTime(qFrDate, qFrTime, frCal);

                // An end before the start is set equal to the start, giving a zero-length event
                // until the user edits it.
                if (toCal.compareTo(frCal) < 0) changeToDateTime(qFrDate, qFrTime);

                if (endCal.compareTo(frCal) < 0) changeEndDateTime(qFrDate, qFrTime);
                break;

            case CHANGE_ON_TO_DATE_TIME :
                // Moving the end before the start drags the start back to the end; in this case
                // the start is never moved forward.
                if (frCal.compareTo(toCal) > 0) changeFrDateTime(qToDate, qToTime, toCal);

                if (endCal.compareTo(toCal) < 0) changeEndDateTime(qToDate, qToTime);
                break;

            case CHANGE_ON_END_DATE_TIME :
                // An until moment before the start moves start and, if needed, end to the until
                // date and time.
                if (frCal.compareTo(endCal) > 0) changeFrDateTime(qRuleEndDate, qRuleEndTime, endCal);

                if (toCal.compareTo(endCal) > 0) changeToDateTime(qRuleEndDate, qRuleEndTime);
                break;
        }
    }

    /**
     * Asks for confirmation, then deletes the event row by id through the content resolver.
     * Nothing else happens unless the provider reports at least one deleted row.
     */
    private void askDelete(final long eventID, final boolean goHome) {
        final DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Uri uri = ContentUris
                        .withAppendedId(MyCalendarUtil.getEventUri(),
                                eventID);
                int rowAffected = getContentResolver().delete(
                                uri, null, null);

                if (rowAffected >= 1) {
                    Toast.makeText(EventActivity.this,
                            R.string.MsgDeleted,
                            Toast.LENGTH_SHORT).show();
                    // Widgets are refreshed so they stop showing the deleted event.
                    MyBroadcastReceiver
                            .updateAllWidget(EventActivity.this);

                    // goHome is true for the widget long press; otherwise the caller receives an
                    // empty extraEventID, meaning the event no longer exists.
                    if (goHome) {
                        onClickHome(false);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("extraEventID", "");
                        setResult(RESULT_OK, i);
                        finish();
                        if (!isCallFromWidget) overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                }
            }
        };
        MyAlert.show(this,
                MyApp.getStr(R.string.TxtDelete), onOk,
                MyAlert.CANCEL_LISTENER);
    }

    /**
     * Builds a sortable zone label. An offset of +5 h 30 min is 19800000 ms, so hour = 5 gives
     * "05" and minute = 330 % 60 = 30, giving "(GMT+05:30) " followed by the shortened zone name;
     * negative offsets use the absolute value with a '-' sign.
     */
    private String buildGmtDisplayName(TimeZone timeZone) {
        final int offsetMillsec = timeZone.getOffset(currentTime);
        final int offsetAbs = Math.abs(offsetMillsec);

        final StringBuilder name = new StringBuilder();
        name.append("GMT");
        if (offsetMillsec < 0) {
            name.append('-');
        } else {
            name.append('+');
        }

        long hour = offsetAbs / (1000 * 60 * 60);
        if (hour < 10)
            name.append("0" + hour);
        else
            name.append(hour);

        name.append(':');

        final int minute = (offsetAbs / (1000 * 60)) % 60;
        if (minute < 10) name.append('0');

        name.append(minute);

        name.insert(0, "(");
        name.append(") ");

        // Removes "Standard Time" before "Time", and the matching CJK phrases longest first, so
        // the shorter word does not leave part of the longer one behind; labels that become
        // identical are merged later by doGenerateTimeZone.
        String cityName = timeZone.getDisplayName(Locale.getDefault())
                .replaceAll("Standard Time", "")
                .replaceAll("Time", "")
                .replaceAll("标准时间", "")
                .replaceAll("时间", "")
                .replaceAll("標準時間", "")
                .replaceAll("時間", "");
        name.append(cityName);
        // A trailing " *" marks zones that observe daylight time.
        if (timeZone.useDaylightTime()) {
            name.append(" *");
        }
        return name.toString();
    }

    /**
     * Every date view holds this form: date, a space, then weekday. Readers cut it back to the
     * date by the length of the sdf_YYYYMMDD pattern.
     */
    private static String cal2yyyymmddEEE(Calendar newDate) {
        return MyTime.sdf_YYYYMMDD.format(newDate
                .getTime())
                + " "
                + MyTime.sdfEEE.format(newDate.getTime());
    }

    /**
     * Copies only the date of the source pair; the until time is always set to 23:59, and both
     * fields are highlighted for one second.
     */
    private void changeEndDateTime(TextView zoneDate, TextView zoneTime) {
        qRuleEndDate.setText(zoneDate.getText());
        qRuleEndTime.setText("23:59");
        qRuleEndDate.setPressed(true);
        qRuleEndTime.setPressed(true);
        AxTools.runLater(1000, new Runnable() {
            public void run() {
                qRuleEndDate.setPressed(false);
                qRuleEndTime.setPressed(false);
            }
        });
    }

    /**
     * Copies the source pair into start and highlights it for one second. It then rebuilds the
     * rule list from sourceCal and reselects the same position with its new name, so a weekly rule
     * stays weekly but on the new weekday.
     */
    private void changeFrDateTime(TextView zoneDate, TextView zoneTime,
            Calendar sourceCal) {
        qFrDate.setText(zoneDate.getText());
        qFrTime.setText(zoneTime.getText());
        qFrDate.setPressed(true);
        qFrTime.setPressed(true);
        AxTools.runLater(1000, new Runnable() {
            public void run() {
                qFrDate.setPressed(false);
                qFrTime.setPressed(false);
            }
        });

        doGenerateRules(sourceCal);
        // A position of -1, meaning no rule code, is treated as the single-event entry at 0.
        if (qRuleMethod.getTag(R.id.TAG_POSITION).toString()
                .equals("-1")) {
            qRuleMethod.setTag(R.id.TAG_POSITION, "0");
        }
        setNameByPosition(qRuleMethod, qRuleMethod
                .getTag(R.id.TAG_POSITION).toString(),
                ruleCodes, ruleNames);
    }

    private void changeToDateTime(TextView zoneDate, TextView zoneTime) {
        qToDate.setText(zoneDate.getText());
        qToTime.setText(zoneTime.getText());
        qToDate.setPressed(true);
        qToTime.setPressed(true);
        AxTools.runLater(1000, new Runnable() {
            public void run() {
                qToDate.setPressed(false);
                qToTime.setPressed(false);
            }
        });
    }

    /**
     * Checks run in order and the first failure shows a toast and returns false: a default
     * calendar must exist, the title must not be empty, and the chosen calendar must have a code
     * and be marked selected. A repeating event may also have no live copies.
     */
    private boolean checkEvent() {
        if (defaultCalendarID.equals("")) {
            Toast.makeText(this, R.string.MsgCalendarNoDefault, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (qTitle.getText().toString().equals("")) {
            Toast.makeText(this, R.string.MsgCalendarEnterTitle, Toast.LENGTH_SHORT).show();
            return false;
        }

        // A calendar view showing "---" yields its raw tag; -1 there means no calendar was ever
        // chosen.
        final String calendarCode = getCodeByTag(qCalendar, calendarCodes);
        if (calendarCode.equals("-1")) {
            Toast.makeText(this, R.string.MsgCalendarNoDefault, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Refuses to save into a calendar that MyCalendarUtil reports as not selected, naming it
        // in the message.
        for (MyCalendarUtil.MyCalendarList curCalendar : MyCalendarUtil.getCalendars(this)) {
            if (calendarCode.equals(curCalendar.id) && !curCalendar.selected) {
                Toast.makeText(this, String.format(getString(R.string.MsgCalendarNotDisplay),
                        curCalendar.name),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // The rule counts as repeating unless its code is -1 or empty or its position is 0; only
        // then are the non-deleted copies counted.
        if (!(getCodeByTag(qRuleMethod, ruleCodes).equals("-1")
                || getCodeByTag(qRuleMethod, ruleCodes).equals("") || qRuleMethod
                .getTag(R.id.TAG_POSITION).toString().equals("0"))) {

            int nbr = 0;
            for (int a = 0; a < myCopies.size(); a++) {
                if (myCopies.get(a).status != MyEventCopy.STATUS_DELETE) nbr ++;
            }

            if (nbr > 0) {
                Toast.makeText(this, R.string.Event_CopySingleTaskOnly, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the default calendar id from preferences and builds the name and code lists. If that
     * id is empty or not among the calendars, the first calendar's id is used, or empty text when
     * there are none.
     */
    private void doGenerateCalendar() {
        defaultCalendarID = AxTools.getPrefStr(
                "prefCalendarIdDefault", "");

        MyCalendarUtil.MyCalendarList[] calendars = MyCalendarUtil.getCalendars(this);
        calendarNames = new String[calendars.length];
        calendarCodes = new String[calendars.length];

        boolean found = false;
        for (int a = 0; a < calendars.length; a++) {
            calendarNames[a] = calendars[a].name;
            calendarCodes[a] = calendars[a].id;

            if (!(defaultCalendarID.equals("")) &&
                    defaultCalendarID.equals(calendars[a].id)) found = true;
        }

        if (!found) {
            if (calendars.length == 0) defaultCalendarID = "";
            else if (calendarCodes.length > 0) defaultCalendarID = calendarCodes[0];
            else defaultCalendarID = calendars[0].id;
        }
    }

    /**
     * Four fixed privacy choices; saveEvent stores the chosen code as the integer accessLevel.
     */
    private void doGeneratePrivacy() {
        privacyNames = new String[4];
        privacyCodes = new String[4];
        privacyNames[0] = getResources().getString(R.string.TxtPrivacyDefault);
        privacyCodes[0] = "0";
        privacyNames[1] = getResources().getString(R.string.TxtPrivacyConfidential);
        privacyCodes[1] = "1";
        privacyNames[2] = getResources().getString(R.string.TxtPrivacyPrivate);
        privacyCodes[2] = "2";
        privacyNames[3] = getResources().getString(R.string.TxtPrivacyPublic);
        privacyCodes[3] = "3";
    }

    /**
     * Rebuilds the 34 repeat choices for start c. nth counts the days from the 1st up to c's date
     * that fall on c's weekday, so a Wednesday on the 17th counts the 3rd, 10th and 17th, giving
     * nth = 3 and monthly codes whose BYDAY is 3 followed by the day2RuleString result.
     */
    private void doGenerateRules(Calendar c) {
        final String dd = MyTime.sdfEEE.format(c
                .getTime());

        // Only the language preference "EN" gets English ordinal suffixes; every other value uses
        // the TxtRemindEvery text before the count.
        String lang = MyBasePref.getString(this, R.string.gxKeyLang, "HK");

        Calendar calendar = (Calendar) c.clone();
        calendar.set(Calendar.DATE, 1);
        int nth = 0;
        if (c.get(Calendar.DATE) != 1) {
            // Steps one day at a time until it passes c's date or leaves c's month.
            do {
                if (calendar.get(Calendar.DAY_OF_WEEK) == c
                        .get(Calendar.DAY_OF_WEEK)) nth++;

                calendar.add(Calendar.DATE, 1);
            } while (calendar.get(Calendar.DATE) <= c
                    .get(Calendar.DATE)
                    && calendar.get(Calendar.MONTH) == c
                            .get(Calendar.MONTH));
        }

        String postfix;
        // English suffixes: 1st, 2nd, 3rd, and th for every other count.
        if (lang.equals("EN")) {
            if (nth == 1) {
                postfix = " (" + nth + "st" + " " + dd + ")";
            } else if (nth == 2) {
                postfix = " (" + nth + "nd" + " " + dd + ")";
            } else if (nth == 3) {
                postfix = " (" + nth + "rd" + " " + dd + ")";
            } else { postfix = " (" + nth + "th" + " " + dd + ")"; }
        } else {
            postfix = " (" + getResources().getString(R.string.TxtRemindEvery) + nth + " " + dd + ")";
        }

        // Weekly labels show just the weekday, monthly-by-date labels just the day number.
        String postfixOnlyDay = " (" + dd + ")";

        String rule = MyCalendarUtil.day2RuleString(c
                .get(Calendar.DAY_OF_WEEK));
        String ruleNth = nth + rule;

        String rulePostfixOnlyDate = " ("
                + String.valueOf(c.get(Calendar.DATE)) + ")";
        String ruleOnlyDate = "WKST=SU;FREQ=MONTHLY;BYMONTHDAY="
                + c.get(Calendar.DATE) + ";";

        // Layout by position: 0 single event with empty code, 1 weekdays, 2 to 7 daily every 1 to
        // 6 days, 8 to 13 weekly, 14 to 19 monthly on the nth weekday, 20 to 25 monthly on the
        // same day number, 26 to 31 monthly on the last day, 32 and 33 yearly. Codes list WKST,
        // FREQ, BYDAY or BYMONTHDAY, then INTERVAL, the order sortRule produces, so loaded rules
        // can match them.
        ruleCodes = new String[34];
        ruleNames = new String[34];
        int base = 0;
        Resources r = getResources();
        ruleNames[base + 0] = r.getString(R.string.EventRepeatSingleEvent);
        ruleCodes[base + 0] = "";

        r.getString(R.string.EventRepeatWeekday);
        ruleNames[base + 1] = r.getString(R.string.EventRepeatWeekday);
        ruleCodes[base + 1] = "WKST=SU;FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;";

        String tempFormat = r.getString(R.string.EventRepeatDaily);
        ruleNames[base + 2] = String.format(tempFormat, "1");
        ruleCodes[base + 2] = "WKST=SU;FREQ=DAILY;";
        ruleNames[base + 3] = String.format(tempFormat, "2");
        ruleCodes[base + 3] = "WKST=SU;FREQ=DAILY;INTERVAL=2;";
        ruleNames[base + 4] = String.format(tempFormat, "3");
        ruleCodes[base + 4] = "WKST=SU;FREQ=DAILY;INTERVAL=3;";
        ruleNames[base + 5] = String.format(tempFormat, "4");
        ruleCodes[base + 5] = "WKST=SU;FREQ=DAILY;INTERVAL=4;";
        ruleNames[base + 6] = String.format(tempFormat, "5");
        ruleCodes[base + 6] = "WKST=SU;FREQ=DAILY;INTERVAL=5;";
        ruleNames[base + 7] = String.format(tempFormat, "6");
        ruleCodes[base + 7] = "WKST=SU;FREQ=DAILY;INTERVAL=6;";

        tempFormat = r.getString(R.string.EventRepeatWeekly);
        final String ruleWeekly = "WKST=SU;FREQ=WEEKLY;BYDAY=" + rule + ";";
        ruleNames[base + 8] = String.format(tempFormat, "1")
                + postfixOnlyDay;
        ruleCodes[base + 8] = ruleWeekly;
        ruleNames[base + 9] = String.format(tempFormat, "2")
                + postfixOnlyDay;
        ruleCodes[base + 9] = ruleWeekly + "INTERVAL=2;";
        ruleNames[base + 10] = String.format(tempFormat, "3")
                + postfixOnlyDay;
        ruleCodes[base + 10] = ruleWeekly + "INTERVAL=3;";
        ruleNames[base + 11] = String.format(tempFormat, "4")
                + postfixOnlyDay;
        ruleCodes[base + 11] = ruleWeekly + "INTERVAL=4;";
        ruleNames[base + 12] = String.format(tempFormat, "5")
                + postfixOnlyDay;
        ruleCodes[base + 12] = ruleWeekly + "INTERVAL=5;";
        ruleNames[base + 13] = String.format(tempFormat, "6")
                + postfixOnlyDay;
        ruleCodes[base + 13] = ruleWeekly + "INTERVAL=6;";

        tempFormat = r.getString(R.string.EventRepeatMonthly);
        final String ruleMonthly = "WKST=SU;FREQ=MONTHLY;BYDAY=" + ruleNth + ";";

        ruleNames[base + 14] = String.format(tempFormat, "1")
                + postfix;
        ruleCodes[base + 14] = ruleMonthly;
        ruleNames[base + 15] = String.format(tempFormat, "2")
                + postfix;
        ruleCodes[base + 15] = ruleMonthly + "INTERVAL=2;";
        ruleNames[base + 16] = String.format(tempFormat, "3")
                + postfix;
        ruleCodes[base + 16] = ruleMonthly + "INTERVAL=3;";
        ruleNames[base + 17] = String.format(tempFormat, "4")
                + postfix;
        ruleCodes[base + 17] = ruleMonthly + "INTERVAL=4;";
        ruleNames[base + 18] = String.format(tempFormat, "5")
                + postfix;
        ruleCodes[base + 18] = ruleMonthly + "INTERVAL=5;";
        ruleNames[base + 19] = String.format(tempFormat, "6")
                + postfix;
        ruleCodes[base + 19] = ruleMonthly + "INTERVAL=6;";

        tempFormat = r.getString(R.string.EventRepeatMonthly);
        ruleNames[base + 20] = String.format(tempFormat, "1")
                + rulePostfixOnlyDate;
        ruleCodes[base + 20] = ruleOnlyDate;

        ruleNames[base + 21] = String.format(tempFormat, "2")
                + rulePostfixOnlyDate;
        ruleCodes[base + 21] = ruleOnlyDate + "INTERVAL=2;";

        ruleNames[base + 22] = String.format(tempFormat, "3")
                + rulePostfixOnlyDate;
        ruleCodes[base + 22] = ruleOnlyDate + "INTERVAL=3;";

        ruleNames[base + 23] = String.format(tempFormat, "4")
                + rulePostfixOnlyDate;
        ruleCodes[base + 23] = ruleOnlyDate + "INTERVAL=4;";

        ruleNames[base + 24] = String.format(tempFormat, "5")
                + rulePostfixOnlyDate;
        ruleCodes[base + 24] = ruleOnlyDate + "INTERVAL=5;";

        ruleNames[base + 25] = String.format(tempFormat, "6")
                + rulePostfixOnlyDate;
        ruleCodes[base + 25] = ruleOnlyDate + "INTERVAL=6;";

        tempFormat = r.getString(R.string.EventRepeatLastly);
        // BYMONTHDAY=-1 selects the last day of each month.
        final String rulePrefix = "WKST=SU;FREQ=MONTHLY;BYMONTHDAY=-1;";

        ruleNames[base + 26] = String.format(tempFormat, "1");
        ruleCodes[base + 26] = rulePrefix;

        ruleNames[base + 27] = String.format(tempFormat, "2");
        ruleCodes[base + 27] = rulePrefix + "INTERVAL=2;";

        ruleNames[base + 28] = String.format(tempFormat, "3");
        ruleCodes[base + 28] = rulePrefix + "INTERVAL=3;";

        ruleNames[base + 29] = String.format(tempFormat, "4");
        ruleCodes[base + 29] = rulePrefix + "INTERVAL=4;";

        ruleNames[base + 30] = String.format(tempFormat, "5");
        ruleCodes[base + 30] = rulePrefix + "INTERVAL=5;";

        ruleNames[base + 31] = String.format(tempFormat, "6");
        ruleCodes[base + 31] = rulePrefix + "INTERVAL=6;";

        tempFormat = r.getString(R.string.EventRepeatYearly);
        ruleNames[base + 32] = String.format(tempFormat, "1");
        ruleCodes[base + 32] = "WKST=SU;FREQ=YEARLY;";

        ruleNames[base + 33] = String.format(tempFormat, "2");
        ruleCodes[base + 33] = "WKST=SU;FREQ=YEARLY;INTERVAL=2;";
    }

    /**
     * Builds the time-zone choices: each available ID gets a label from buildGmtDisplayName, and
     * the first ID seen for each label, compared ignoring case, is kept. The labels are then
     * sorted and each is matched back to its ID through cities, which keeps the original order
     * alongside displayOrder.
     */
    private void doGenerateTimeZone() {
        final String[] zones = TimeZone.getAvailableIDs();

        final ArrayList<String> displayOrder = new ArrayList<>();
        final ArrayList<String> cities = new ArrayList<>();
        final ArrayList<String> displayNames = new ArrayList<>();

        for (String name : zones) {

            TimeZone zone = TimeZone.getTimeZone(name);
            String dispName = buildGmtDisplayName(zone);

            // Linear scan over all kept labels, so the whole build is quadratic in the number of
            // zone IDs; it runs once per process.
            boolean dup = false;
            for (int i = 0; i < displayNames.size(); i++) {
                if (dispName.equalsIgnoreCase(displayNames.get(i)
                        .toString()))
                    dup = true;
            }

            if (!dup) {
                displayNames.add(dispName);
                displayOrder.add(name);
                cities.add(dispName);
            }
        }

        // Only displayNames is sorted; cities and displayOrder stay aligned by index, which the
        // lookup below relies on.
        Collections.sort(displayNames);
        timeZoneNames = new String[displayNames.size()];
        displayNames.toArray(timeZoneNames);
        timeZoneCodes = new String[timeZoneNames.length];
        for (int a = 0; a < timeZoneNames.length; a++) {
            for (int b = 0; b < cities.size(); b++) {
                if (timeZoneNames[a].equalsIgnoreCase(cities.get(b)
                        .toString())) {
                    timeZoneCodes[a] = displayOrder.get(
                            b).toString();
                    break;
                }
            }
        }

    }

    /**
     * Returns the stored code for a list view. When the view shows "---", the tag holds an
     * unmatched raw code, or -1 when no code was given, and that is returned as text; otherwise
     * the tag is a position, e.g. position 9 in the rule view returns ruleCodes[9].
     */
    private String getCodeByTag(TextView tView, String[] datas) {
        if (tView.getText().toString().equals("---")) {
            return tView.getTag(R.id.TAG_POSITION).toString();
        } else {
            return datas[Integer.parseInt(tView.getTag(R.id.TAG_POSITION).toString())];
        }
    }

    /**
     * Converts an event map into six strings: all-day flag, start date, start time, end date, end
     * time and start millis. All-day starts go through the UTC helpers and timed ones through the
     * local helpers; the end comes from dtend, or from duration when dtend is missing or 0.
     */
    public static String[] getFrToDateTime(Context context, HashMap<String, String> cursor) {
        String frDate;
        String frTime;
        String toDate;
        String toTime;

        String[] results = new String[6];
        String allDay = results[0] = getMapString(cursor, "allDay");
        boolean isAllDay = allDay.equals("1");

        Calendar frCal;
        if (isAllDay) {
            frCal = Calendar.getInstance();
            frCal.setTimeInMillis(Long.parseLong(cursor.get("dtstart")));
            frDate = MyCalendarUtil.getUtcDate(frCal);
            frTime = MyCalendarUtil.getUtcTime(frCal);
        } else {
            frCal = Calendar.getInstance();
            frCal.setTimeInMillis(Long.parseLong(cursor.get("dtstart")));
            frDate = MyCalendarUtil.getLocalDate(frCal);
            frTime = MyCalendarUtil.getLocalTime(frCal);
        }
        results[1] = frDate;
        results[2] = frTime;

        Calendar toCal = (Calendar) frCal.clone();
        Long tmpDtend = getMapLong(cursor, "dtend");
        // Repeating events store a duration instead of dtend, so the end is derived from the
        // start.
        if (tmpDtend == 0) {
            String duration = getMapString(cursor, "duration");
            if (duration.equals("")) Toast.makeText(context, R.string.MsgCalendarErrorEndDura, Toast.LENGTH_SHORT)
                    .show();
            else {
                // Only the last letter of the duration is checked; the count is the text between
                // the leading character and that letter.
                String postFix = duration
                        .substring(duration.length() - 1,
                                duration.length());
                try {
                // "PnS" adds n seconds: "P5400S" gives 5400, so the end is 90 minutes after the
                // start.
                if (postFix.equalsIgnoreCase("S")) {
                    toCal.add(Calendar.SECOND, Integer
                            .parseInt(duration.substring(1,
                                    duration.length() - 1)));
                    } else if (postFix.equalsIgnoreCase("D")) {
                        // "PnD" adds n - 1 days, so "P1D" ends on the start day; this matches
                        // saveEvent, which writes P1D for an all-day event that ends at 23:59 of
                        // its start day.
                        toCal.add(Calendar.DATE, Integer
                                .parseInt(duration.substring(1,
                                        duration.length() - 1)) - 1);
                    } else {
                        Toast.makeText(context, context.getString(R.string.MsgCalendarErrorDuration) + ":" + duration, Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric count is logged and the end stays equal to the start.
                    AxDebug.fix(TAG, "DurationError:" + duration);
                }
            }


            // In the duration branch the end is shown with the MyTime formats, also for all-day
            // events.
            toDate = MyTime.sdf_YYYYMMDD.format(toCal
                    .getTime())
                    + " "
                    + MyTime.sdfEEE.format(toCal.getTime());
            toTime = MyTime.sdf_HHMM.format(toCal.getTime());
        } else {
            toCal.setTimeInMillis(tmpDtend);
            if (isAllDay) {
                // An all-day dtend marks the beginning of the following day, so one minute is
                // taken off and the end shows the last covered day at 23:59 in UTC.
                toCal.add(Calendar.MINUTE, -1);
                toDate = utcYMD.format(toCal.getTime()) + " "
                        + utcEEE.format(toCal.getTime());
                toTime = utcHM.format(toCal.getTime());
            } else {
                toDate = MyTime.sdf_YYYYMMDD.format(toCal
                        .getTime())
                        + " "
                        + MyTime.sdfEEE.format(toCal.getTime());
                toTime = MyTime.sdf_HHMM.format(toCal.getTime());
            }
        }
        results[3] = toDate;
        results[4] = toTime;
        // Raw start millis, so restoreEvent can rebuild the rule list from it.
        results[5] = String.valueOf(frCal.getTimeInMillis());
        return results;
    }

    /**
     * Returns 0 when the key is missing, maps to null or does not parse as a long.
     */
    private static Long getMapLong(HashMap<String, String> map, String key) {
        Long r = 0L;
        if (map.containsKey(key)) {
            try {
                r = Long.parseLong(getMapString(map, key));
            }  catch (Exception e) {;}

        }

        return r;
    }

    /**
     * Missing keys and null values both read as empty text.
     */
    private static String getMapString(HashMap<String, String> map, String key) {
      return map.containsKey(key) ? map.get(key) == null ? "" : map.get(key) : "";
    }

    /**
     * Parses the date text, weekday cut off by length, plus hh:mm; on a parse error the returned
     * calendar keeps the current time.
     */
    private Calendar getTime(String strDate, String strTime) {
        Calendar cal = Calendar.getInstance();

        try {
            cal.setTimeInMillis(MyTime.sdf_YYYYMMDDHHMM.parse(
                    strDate.substring(0, MyTime.sdf_YYYYMMDD.toPattern().length()) +
                            " " + strTime).getTime());
        } catch (ParseException e) {
        }
        return cal;
    }

    private Calendar getTime(TextView dateView, String strTime) {
        return getTime(dateView.getText().toString(), strTime);
    }

    /**
     * Reads an EXDATE value into myExcludes. Text containing ';' is taken as zone;list, otherwise
     * as the list alone in UTC; entries are comma-separated and only their first eight characters
     * are read, as year, month and day.
     */
    private int loadExcludes(String exDateString) {
        if (!(exDateString == null || exDateString.equals(""))) {
        String strZone;
        String[] strDates;
        String[] strExDateList = exDateString
                .split(";");

        if (strExDateList.length > 1) {
            strZone = strExDateList[0];
            strDates = strExDateList[1].split(",");
        } else {
            strZone = "UTC";
            strDates = strExDateList[0].split(",");
        }

        // The list is cleared only when there is EXDATE text to read.
        myExcludes.clear();
        Calendar c = Calendar.getInstance();
        // A malformed entry ends the loop; entries read before it remain.
        try {
            for (String strDate : strDates) {
                String isUTC = strDate.substring(
                        strDate.length() - 1, strDate.length());
                // An entry ending in a lowercase z is read in UTC, any other in the zone from the
                // prefix.
                if (isUTC.equals("z")) {
                    c.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else
                    c.setTimeZone(TimeZone.getTimeZone(strZone));

                c.set(Calendar.YEAR, Integer.parseInt(strDate
                        .substring(0, 4)));
                c.set(Calendar.MONTH,
                        Integer.parseInt(strDate.substring(
                                4, 6)) - 1);
                c.set(Calendar.DATE, Integer.parseInt(strDate
                        .substring(6, 8)));
                myExcludes
                        .add(new MyExclude(cal2yyyymmddEEE(c)));
            }
        } catch (Exception e) {
        }
        }
        // Returns 0 whatever was loaded.
        return 0;
    }

    /**
     * Loads the event's reminder rows into myReminders as STATUS_EXIST, with the row id from
     * column 0, minutes from column 2 and method from column 3. Rows whose method is neither 0 nor
     * 1 are skipped, and the number kept is returned.
     */
    private int loadReminders() {
        int nbr = 0;
        myReminders.clear();
        Cursor cr = MyCalendarUtil.getReminderCursor(this, curEventID);
        if (cr != null) {
            if (cr.moveToFirst()) do {
                if (cr.getInt(3) == 1 ||
                        cr.getInt(3) == 0) {
                    nbr++;
                    myReminders.add(new MyEventReminder(
                            MyEventReminder.STATUS_EXIST, cr.getInt(0),
                            cr.getInt(2), cr.getInt(3)));
                }
            } while (cr.moveToNext());
            cr.close();
        }
        return nbr;
    }

    /**
     * Opens the calendar screen in select mode at the start date; onActivityResult adds the picked
     * day under REQUEST_EXCLUDE_DATE after checking it lies between start and until.
     */
    private void onAddExclude() {
        Intent intent = new Intent(EventActivity.this, OldCalendarActivity.class);
        intent.putExtra("extraType", "extraTypeSelect");
        // The selection screen gets the start date without its weekday.
        String strDate = qFrDate.getText().toString();
        intent.putExtra("extraDefaultDate",
                strDate.substring(0, MyTime.sdf_YYYYMMDD.toPattern().length()));
        EventActivity.this.startActivityForResult(intent, MyConst.REQUEST_EXCLUDE_DATE);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_not_move);
    }

    /**
     * Saves the event, then opens the note tied to it in NxActivity, creating a new note titled
     * like the event when none is linked.
     */
    private void onClickNotepad() {
        long msgID = -1;
        // A failed save shows its own message from saveEvent but does not stop the note from
        // opening.
        if (saveEvent(false) != null) {
            Toast.makeText(this, R.string.MsgEdited, Toast.LENGTH_SHORT)
                    .show();
            MyBroadcastReceiver.updateAllWidget(this);
        }
        // An event that was never saved has no id; the note is then created with an empty event
        // id.
        if (curEventID == null) curEventID = "";
        if (!curEventID.equals("")) {
            List<ContentValues> li = MyDB.getDB()
                    .getNotepadRecordByEventID(curEventID);
            // The first linked note is used when several exist.
            if (li.size() > 0)
                msgID = li.get(0).getAsInteger("MsgID");
        }

        if (msgID == -1) {
            int listIndex = AxTools.getPrefInt(
                    "prefNotepadActiveIndex", 0);

            msgID = MyDB.getDB().insertNotepadRecord("", "", "",
                    listIndex, qTitle.getText().toString(),
                    curEventID);
            AxDebug.info(this, "New Msg:" + msgID);
        } else {
            AxDebug.info(this, "Old Msg:" + msgID);
        }

        Intent i = new Intent(EventActivity.this, NxActivity.class);
        i.addFlags(AxTools.getTopActivityFlags());
        i.putExtra("extraType", "extraTypeEdit");
        i.putExtra("extraKey", msgID);
        i.putExtra("extraAnimation", R.anim.slide_in_right);

        startActivity(i);
        // This screen closes after the note opens, so edits are kept only if the save above
        // succeeded.
        finish();

        overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);

    }

    /**
     * Saves and, on success, refreshes widgets and closes. In copy mode the current event is first
     * saved in place, and only if that works is the form saved again as a new row. The returned
     * start goes back to the caller as extraDefaultDate.
     */
    private void onClickOK(final boolean goHome, boolean copy) {
        Calendar freshEventDate = null;
        if (copy) {
            freshEventDate = saveEvent(false);
            if (freshEventDate == null) return;

            freshEventDate = saveEvent(true);
        }
        else freshEventDate = saveEvent(false);

        if (freshEventDate != null) {
            MyBroadcastReceiver.updateAllWidget(this);
            if (goHome) {
                onClickHome(true);
            } else {
                Intent i = new Intent();
                i.putExtra("extraEventID", curEventID);
                i.putExtra("extraDefaultDate",
                        MyTime.sdf_YYYYMMDDHHMM
                                .format(freshEventDate.getTime()));
                setResult(RESULT_OK, i);
                finish();
                if (!isCallFromWidget)
                    overridePendingTransition(
                            R.anim.slide_in_left,
                            R.anim.slide_out_right);
            }
        }
    }

    /**
     * Shows the names as a list. A selection writes the name into the view and its position into
     * TAG_POSITION, then calls the stored callback and closes the dialog; a result of -1 changes
     * nothing.
     */
    private void onClickPopup(final String[] names, final TextView tView, Callback callback) {
        // Kept in a field because the dialog's listener reads it later, after this method has
        // returned.
        this.callback = callback;
        new MyDialogList(this, null, 0, names, -1, new MyDialogList.ReadyListener() {
            public void ready(MyDialogList dialog, int selectedOrder) {
                if (selectedOrder != -1) {
                    tView.setText(names[selectedOrder]);
                    tView.setTag(R.id.TAG_POSITION, selectedOrder);
                    if (EventActivity.this.callback != null) EventActivity.this.callback.onAfterPopup(tView, selectedOrder);
                    dialog.dismiss();
                }
            }
        }).show();
    }

    private void onClickTimeZone() {
        onClickPopup(timeZoneNames, qTimeZone, null);
    }

    /**
     * Takes the text before the first space and splits it on '-', expecting year, month and day in
     * that order, and turns the 1-based month into the 0-based month the dialog needs, so "03"
     * becomes 2.
     */
    @SuppressLint("InlinedApi")
    private static void popDate(Context context, String dateToSet, final DatePickerDialog.OnDateSetListener listener) {
        final String[] dateArray = dateToSet.split(" ")[0]
                .split("-");

        new DatePickerDialog(context,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                listener,
                Integer.parseInt(dateArray[0]),
                Integer.parseInt(dateArray[1]) - 1,
                Integer.parseInt(dateArray[2])).show();
    }

    /**
     * Overload without a dismiss callback.
     */
    private static void popTime(Context context, String s, final TimePickerDialog.OnTimeSetListener listener) {
        popTime(context, s, listener, null);
    }

    /**
     * Opens a 24-hour time picker at the hh:mm given. With a listener, it builds the dialog
     * without one, reaches the inner TimePicker through the private field mTimePicker, and
     * installs its own OK and Cancel buttons: OK reads the picker's hour and minute and calls the
     * listener, while Cancel calls dismissListener if one was given.
     */
    @SuppressLint("InlinedApi")
    private static void popTime(Context context, String timeToSet, final TimePickerDialog.OnTimeSetListener listener,
            final DialogInterface.OnDismissListener dismissListener) {

        String[] timeArray = timeToSet.split(":");
        for (int i = 0; i < timeArray.length; i++) {
        timeArray[i] = timeArray[i].trim();
        }

        // With a null listener the code goes straight to the plain dialog below.
        if (listener != null) {
        TimePickerDialog dialog = new TimePickerDialog(context,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar, null,
                Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]),
                true);

        Field f;
        try {
             f = TimePickerDialog.class.getDeclaredField("mTimePicker");
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
            f = null;
        }

        if (f != null) {
            f.setAccessible(true);
            try {
                // The field's value is the dialog's inner TimePicker, which the OK button reads
                // directly.
                final TimePicker picker = (TimePicker) f.get(dialog);
                // Back and outside taps dismiss without calling the listener.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getText(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dismissListener != null && dialog != null) dismissListener.onDismiss(dialog);
                            }
                        });

                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        context.getText(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
                            }
                        });

                dialog.show();
                // Returning here keeps the plain dialog below from opening as well.
                return;
            } catch (IllegalAccessException e) {
                    e.printStackTrace();
            }
        }
    }
        // Fallback when the inner picker cannot be reached
        TimePickerDialog dialog = new TimePickerDialog(context,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar, listener,
                Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]),
                true);
        // On this path the dismiss callback runs on every dismissal, including after OK.
        if (dismissListener != null) dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Rebuilds the copy rows from myCopies; addCopyUI leaves out deleted entries.
     */
    private void refreshCopies() {
        qCopyBox.removeAllViews();
        for (int a = 0; a < myCopies.size(); a++) {
            addCopyUI(myCopies.get(a));
        }
    }

    private void refreshExclude() {
        qExcludeBox.removeAllViews();
        for (int a = 0; a < myExcludes.size(); a++) {
            addExcludeUI(myExcludes.get(a));
        }
    }

    /**
     * Rebuilds the reminder rows; deleted reminders that saveReminder has not yet dropped are left
     * out.
     */
    private void refreshReminder() {
        qReminderBox.removeAllViews();
        for (int a = 0; a < myReminders.size(); a++) {
            addReminderUI(myReminders.get(a));
        }
    }

    /**
     * Fills the form from an event map. The order matters: dates come first, and the rule list is
     * generated from the start before the stored rule is matched, because the rule codes depend on
     * the start's weekday and day.
     */
    private void restoreEvent(HashMap<String, String> cursor) {
        AxDebug.showMap(cursor);

        qTitle.setText(getMapString(cursor, "title"));
        qLocation.setText(getMapString(cursor, "eventLocation"));
        qDescription.setText(getMapString(cursor, "description"));

        String[] frToDateTime = getFrToDateTime(this, cursor);
        boolean isAllDay = frToDateTime[0].equals("1");
        // setAllDayOn writes 00:00 and 23:59 and setAllDayOff selects the device zone, so both run
        // before the loaded times and zone are applied.
        if (isAllDay) setAllDayOn();
        else setAllDayOff();

        qFrDate.setText(frToDateTime[1]);
        qFrTime.setText(frToDateTime[2]);
        qToDate.setText(frToDateTime[3]);
        qToTime.setText(frToDateTime[4]);

        Calendar frCal = Calendar.getInstance();
        frCal.setTimeInMillis(Long.parseLong(frToDateTime[5]));
        doGenerateRules(frCal);

        String tZone = getMapString(cursor, "eventTimezone");
        // All-day events are stored with zone UTC, which is shown as the first zone whose code
        // starts with "Etc/".
        if (tZone.equalsIgnoreCase("UTC")) {
            setNameByStartWithCode(qTimeZone, "Etc/", timeZoneCodes,
                    timeZoneNames);
        } else {
            setNameByCode(qTimeZone,
                    getMapString(cursor, "eventTimezone"),
                    timeZoneCodes, timeZoneNames);
        }
        setNameByCode(qCalendar,
                getMapString(cursor, "calendar_id"),
                calendarCodes, calendarNames);

        setNameByCode(qPrivacy,
                getMapString(cursor, "accessLevel"),
                privacyCodes, privacyNames);

        // The stored rule is normalised by sortRule, dropping UNTIL and other parts, so it can
        // equal one of the generated codes; "FREQ=WEEKLY;WKST=SU;BYDAY=MO;UNTIL=x" becomes
        // "WKST=SU;FREQ=WEEKLY;BYDAY=MO;".
        String sortRule = getMapString(cursor, "rrule");
        sortRule = sortRule(sortRule);
        AxDebug.info(this, "Sorted Rule:" + sortRule);

        setNameByCode(qRuleMethod, sortRule, ruleCodes, ruleNames);
        // An empty rule gives position -1 and is shown as the single-event entry; an unmatched
        // rule keeps "---" with the rule text as its tag.
        if (qRuleMethod.getTag(R.id.TAG_POSITION).toString().equals("-1")) {
            qRuleMethod.setText(ruleNames[0]);
            qRuleMethod.setTag(R.id.TAG_POSITION, "0");
        }
        Calendar toCal;
        final String rule = getMapString(cursor, "rrule");
        if (!(rule == null | rule.equals(""))) {
            toCal = Calendar.getInstance();
            String strPost = "";
            // Cuts the UNTIL value up to the next ';' or the end of the rule.
            int pos = rule.indexOf("UNTIL=");
            if (pos >= 0) {
                int pos2 = rule.indexOf(
                        ";", pos);
                if (pos2 >= 0)
                    strPost = rule.substring(pos + 6,
                            pos2);
                else strPost = rule.substring(pos + 6,
                        rule.length());
            }

            try {
                // A date-only UNTIL of eight characters is taken as the end of that day in UTC; if
                // parsing fails, toCal keeps the current time.
                toCal.setTime(untilFormat.parse(strPost.length() == 8 ? strPost + "T235959Z" : strPost));
            } catch (Exception e) {
            }

            qRuleEndDate.setText(MyCalendarUtil
                    .getLocalDate(toCal));
            qRuleEndTime.setText(MyCalendarUtil
                    .getLocalTime(toCal));
            // A rule without UNTIL records the shown until text, so saveEvent can tell whether the
            // user changed it.
            if (pos < 0) openRuleEnd = qRuleEndDate.getText() + " " + qRuleEndTime.getText();
        } else {
            // For a single event the until pair starts equal to the end.
            qRuleEndDate.setText(qToDate.getText()
                    .toString());
            qRuleEndTime.setText(qToTime.getText()
                    .toString());
        }

        setTillDateVisibility();

        loadExcludes(getMapString(cursor, "exdate"));
        refreshExclude();

        int nbr = loadReminders();
        // If the event claims an alarm but no usable reminder rows were found, it is saved again
        // at once; with no reminder rows on screen yet, hasAlarm is written as 0.
        if (nbr == 0 && getMapString(cursor, "hasAlarm").equals("1")) {
            saveEvent(false);
        }
        refreshReminder();
    }

    /**
     * Validates the form and writes it to the provider, returning the start calendar, or null on
     * any failure; copy forces an insert of a new row. All-day events store a UTC start and zone,
     * single events dtend, and repeating events duration, rrule and exdate. Reminders follow
     * through saveReminder, and a non-copy save of a single event also inserts each live copy as
     * its own event.
     */
    private Calendar saveEvent(boolean copy) {
        if (!checkEvent()) return null;

        String saveID;
        if (copy) saveID = "";
        else saveID = curEventID;

        ContentValues values = new ContentValues();
        values.put("title", qTitle.getText().toString());
        values.put("description", qDescription.getText()
                .toString());
        values.put("eventLocation", qLocation.getText().toString());

            // All-day is read from which of the two toggle icons is visible, not from a field.
            boolean isAllDay = qAllDayOn.getVisibility() != View.GONE;

            String strFrTime = isAllDay?"00:00":qFrTime.getText().toString();
            String strToTime = isAllDay?"23:59":qToTime.getText().toString();
            String lastUntilTime = qRuleEndTime.getText()
                    .toString();

            Calendar frTime = getTime(qFrDate, strFrTime);
            Calendar toTime = getTime(qToDate, strToTime);
            // The until time comes from its own view, also for all-day events.
            Calendar lastUntilCal = getTime(qRuleEndDate, lastUntilTime);

        if (isAllDay) {
            // Makes the all-day end exclusive: 23:59 becomes 00:00 of the next day.
            toTime.add(Calendar.MINUTE, 1);

            values.put("allDay", 1);
            values.put("dtstart", MyCalendarUtil.getUTCinMillis(frTime));
            values.put("eventTimezone", "UTC");
        } else {
            values.put("allDay", 0);
            values.put("dtstart", frTime.getTimeInMillis());

            // A zone tag of -1 leaves eventTimezone out of the values.
            String tempZone = getCodeByTag(qTimeZone, timeZoneCodes);
            if (!tempZone.equals("-1")) values.put("eventTimezone", tempZone);
        }

        String tempRule = getCodeByTag(qRuleMethod, ruleCodes);
        // Same single-event test as in checkEvent and the add-copy button: code -1 or empty, or
        // position 0.
        boolean firstRun = tempRule.equals("-1") ||
                tempRule.equals("") || qRuleMethod
                .getTag(R.id.TAG_POSITION).toString().equals("0");

        // Single event without a repeat rule
        if (firstRun) {
            values.putNull("duration");

            // dtend is set and duration, rrule and exdate are cleared, so a former repeating event
            // turns back into a single one.
            if (isAllDay) {
                values.put("dtend",
                    MyCalendarUtil.getUTCinMillis(toTime));
            } else {
                values.put("dtend",
                    toTime.getTimeInMillis());
            }
            values.putNull("rrule");
            values.putNull("exdate");
        } else {
            // Duration in milliseconds, stored as PnD or PnS
            long dura = MyCalendarUtil.getUTCinMillis(toTime) - MyCalendarUtil
                    .getUTCinMillis(frTime);

            // Ensures one trailing ';' before UNTIL is appended.
            String firstDuration = tempRule
                    + (tempRule.endsWith(";") ? "" : ";");
            // UNTIL is written in the UTC form of untilFormat.
            if (!(qRuleEndDate.getText() + " " + lastUntilTime).equals(openRuleEnd))
                firstDuration += "UNTIL="
                    + untilFormat.format(lastUntilCal.getTime());
            // All-day lengths are rounded up to whole days: a start at 00:00 and an end of 23:59
            // plus one minute span 86400000 ms, and (86400000 + 86399999) / 86400000 gives "P1D".
            if (isAllDay) {
                // Round up to whole days
                String strDur = "P" + (dura + 86399999L) / 86400000L + "D";
                values.put("duration", strDur);
            } else {
                // Timed events store seconds, e.g. 90 minutes gives "P5400S".
                String strDur = "P" + dura / 1000L + "S";
                values.put("duration", strDur);
            }
            // dtend is cleared, leaving duration as the length of each occurrence.
            values.putNull("dtend");

            values.put("rrule", firstDuration);

            // EXDATE is built from the exclude rows on screen, each at the event's start time and
            // formatted by untilFormat, joined with commas; no rows give an empty string.
            String strExDate = "";
            String strTime = MyTime.sdf_HHMM.format(frTime.getTime());
            for (int a = 0; a < qExcludeBox.getChildCount(); a++) {
                LinearLayout tVGroup = (LinearLayout) qExcludeBox
                        .getChildAt(a);
                TextView date = (TextView) tVGroup
                        .findViewById(R.id.xmlEventExcludeDate);
                Calendar exDate = yyyymmddEEE2Cal(date.getText().toString(), strTime);

                if (strExDate.equals("")) strExDate = untilFormat.format(exDate
                                .getTime());
                else strExDate = strExDate
                                + ","
                                + untilFormat.format(exDate
                                        .getTime());

            }
            values.put("exdate", strExDate);
        }

        // calendar_id is sent only when the view holds a code other than -1.
        String calendarID = getCodeByTag(qCalendar, calendarCodes);
        if (!(calendarID.equals("-1"))) values.put("calendar_id", Integer.parseInt(calendarID));
        values.put("accessLevel",
                Integer.parseInt(getCodeByTag(qPrivacy, privacyCodes)));

        // hasAlarm follows the number of reminder rows on screen, not the size of myReminders.
        int nbr = qReminderBox.getChildCount();
        if (nbr == 0) {
            values.put("hasAlarm", 0);
        } else
            values.put("hasAlarm", 1);

        Uri eventUri = MyCalendarUtil.getEventUri();
        if (saveID == null || saveID.equals("")) { // New entry
            try {
                // The new row id is the last path segment of the URI that the insert returns.
                saveID = String
                        .valueOf(Long.valueOf(getContentResolver().insert(eventUri, values).getLastPathSegment()));

                if (copy) {
                    Toast.makeText(this, R.string.Event_Copy, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.MsgInserted, Toast.LENGTH_SHORT).show();
                }
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, R.string.MsgInputError, Toast.LENGTH_SHORT).show();
                AxDebug.fix(TAG, "newEvent:"
                                + (eventUri == null ? "null" : eventUri.toString()) + " " + e.getMessage());
                return null;
            }
        } else {
            Uri uri = null;
            try {
                uri = ContentUris.withAppendedId(eventUri, Long.parseLong(saveID));
                getContentResolver().update(uri, values, null, null);
                Toast.makeText(this, R.string.MsgEdited, Toast.LENGTH_SHORT).show();
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, R.string.MsgInputError, Toast.LENGTH_SHORT).show();
                AxDebug.fix(this, saveID + ","
                        + (uri == null ? "null" : uri.toString())
                        + e.getMessage());
                return null;
            }
        }
        // Reminders are written for the saved row; for a copy they go to the new row.
        saveReminder(saveID);
        // Only a non-copy save takes over the new id, so a copy never redirects later saves.
        if (!copy) curEventID = saveID;

        // Copies are inserted only by a non-copy save of a single event; they reuse values and
        // change just start and end.
        if (!copy && firstRun && myCopies.size() > 0) {
            // Length of the main event in minutes, e.g. 09:00 to 13:00 gives 240.
            int interval = (int) ((toTime.getTimeInMillis() - frTime.getTimeInMillis()) / 1000 / 60);
            for (int a = 0; a < myCopies.size(); a++) {
                if (myCopies.get(a).status == MyEventCopy.STATUS_DELETE) continue;

                if (isAllDay) {
                    // All-day copies start at 00:00 on their date, and the end is moved forward by
                    // the interval and then cut to midnight; with a one-day event's exclusive end,
                    // 1440 minutes, the copy ends at 00:00 of the next day.
                    Calendar newFrTime = getTime(myCopies.get(a).copyDate, "00:00");
                    Calendar newToTime = (Calendar) newFrTime.clone();
                    newToTime.add(Calendar.MINUTE, interval);
                    newToTime.set(Calendar.HOUR_OF_DAY, 0);
                    newToTime.set(Calendar.MINUTE, 0);
                    newToTime.set(Calendar.SECOND, 0);

                    values.put("dtstart",
                            MyCalendarUtil.getUTCinMillis(newFrTime));
                    values.put("dtend",
                            MyCalendarUtil.getUTCinMillis(newToTime));
                } else {
                    // Timed copies start at their own date and time and keep the main event's
                    // length.
                    Calendar newFrTime = getTime(myCopies.get(a).copyDate, myCopies.get(a).copyTime);
                    Calendar newToTime = (Calendar) newFrTime.clone();
                    newToTime.add(Calendar.MINUTE, interval);

                    values.put("dtstart", newFrTime.getTimeInMillis());
                    values.put("dtend", newToTime.getTimeInMillis());
                }

                try {
                    // saveID now holds the copy's id, so saveReminder gives the copy reminder rows
                    // of its own.
                    saveID = String
                            .valueOf(Long.valueOf(getContentResolver().insert(eventUri, values).getLastPathSegment()));

                    if (copy) {
                        Toast.makeText(this, R.string.Event_Copy, Toast.LENGTH_SHORT).show();
                    }
                } catch (IllegalArgumentException e) {
                    AxDebug.fix(TAG, "newEvent:" + (eventUri == null ? "null" : eventUri.toString())
                            + e.getMessage());
                }
               saveReminder(saveID);
            }
        }
        return frTime;
    }

    /**
     * Syncs myReminders with the provider for event saveID. Deleted entries with a row id lose
     * their row; new ones are inserted; existing ones are updated when saving the same event, or
     * inserted afresh when saveID belongs to another event such as a copy. Afterwards deleted
     * entries are dropped and new ones become existing. Returns the count of non-deleted
     * reminders.
     */
    private int saveReminder(String saveID) {
        // An empty id, as after a failed insert, writes nothing.
        if (saveID.equals("")) return 0;

        int nbr = 0;
        boolean ok = true;
        for (int a = 0; a < myReminders.size(); a++) {
            MyEventReminder temp = myReminders.get(a);
            if (temp.status == MyEventReminder.STATUS_DELETE) {
                // A reminder that never reached the provider has id -1 and needs no delete.
                if (temp.reminderID != -1) {
                    Uri reminderUri = MyCalendarUtil.getReminderUri();
                    reminderUri = ContentUris.withAppendedId(reminderUri,
                            temp.reminderID);
                    int rowAffected = getContentResolver().delete(
                                    reminderUri, null, null);
                    AxDebug.info(this, "NbrOfRowsDeleted=" + rowAffected);
                }
            } else {
                nbr++;
                ContentValues values = new ContentValues();
                values.put("event_id", Integer.parseInt(saveID));
                values.put("minutes", temp.minutes);
                values.put("method", temp.method);

                long id = Long.parseLong(saveID);
                if (temp.status == MyEventReminder.STATUS_NEW) {
                    try {
                        // reminderID holds the event id until the insert returns a URI, whose
                        // parsed id then replaces it.
                        temp.reminderID = id;
                        Uri reminderUri = MyCalendarUtil
                                .getReminderUri();
                        reminderUri = ContentUris.withAppendedId(
                                reminderUri, id);
                        Uri newUri = getContentResolver().insert(reminderUri, values);
                        if (newUri != null) temp.reminderID = ContentUris.parseId(newUri);
                    } catch (Exception e) {
                    // If the insert throws and the event id is positive, the values are written
                    // with an update on the reminder URI plus the event id instead; otherwise the
                    // failure is logged and a toast follows after the loop.
                    if (id > 0) {
                        Uri reminderUri = MyCalendarUtil
                            .getReminderUri();
                        reminderUri = ContentUris.withAppendedId(
                                reminderUri, id);
                        getContentResolver().update(reminderUri, values, null, null);
                        } else {
                            AxDebug.fix(TAG, "Cannot insert reminder_" + saveID + " " + e.getMessage());
                            ok = false;
                        }
                    }
                } else if (!saveID.equals(curEventID)) {
                    // A copy gets reminder rows of its own; the saved ones stay with their event.
                    getContentResolver().insert(MyCalendarUtil.getReminderUri(), values);
                } else {
                    // Same event: the existing reminder row is updated through its own id.
                    Uri reminderUri = MyCalendarUtil.getReminderUri();
                    reminderUri = ContentUris.withAppendedId(reminderUri, temp.reminderID);
                    getContentResolver().update(reminderUri, values, null, null);
                }
            }
        }

        // Walks backwards so that removing an entry does not shift the ones still to visit.
        for (int a = myReminders.size() - 1; a >= 0; a--) {
            MyEventReminder temp = myReminders.get(a);
            if (temp.status == MyEventReminder.STATUS_DELETE) {
                myReminders.remove(a);
            } else if (temp.status == MyEventReminder.STATUS_NEW) {
                temp.status = MyEventReminder.STATUS_EXIST;
            }
        }
        // Rebuilds the rows so deleted reminders disappear from the screen.
        refreshReminder();
        if (!ok) {
            Toast.makeText(this, R.string.MsgReminderInsertError, Toast.LENGTH_SHORT).show();
        }
        return nbr;
    }

    /**
     * Re-enables the time and zone fields and selects the device's default zone, replacing
     * whatever zone was shown.
     */
    private void setAllDayOff() {
        qAllDayOn.setVisibility(View.GONE);
        qAllDayOff.setVisibility(View.VISIBLE);
        qFrTime.setTextColor(getResources().getColor(R.color.black));
        qFrTime.setEnabled(true);
        qToTime.setTextColor(getResources().getColor(R.color.black));
        qToTime.setEnabled(true);
        qTimeZone.setTextColor(getResources().getColor(R.color.black));
        qTimeZone.setEnabled(true);

        setNameByCode(qTimeZone, TimeZone.getDefault().getID(),
                timeZoneCodes, timeZoneNames);
    }

    /**
     * Greys out and disables the time and zone fields, selects the first "Etc/" zone, and sets
     * 00:00 and 23:59 so the form covers the whole day.
     */
    private void setAllDayOn() {
        qAllDayOff.setVisibility(View.GONE);
        qAllDayOn.setVisibility(View.VISIBLE);
        qFrTime.setTextColor(getResources().getColor(R.color.greyWhite));
        qFrTime.setEnabled(false);
        qToTime.setTextColor(getResources().getColor(R.color.greyWhite));
        qToTime.setEnabled(false);
        qTimeZone.setTextColor(getResources().getColor(R.color.greyWhite));
        qTimeZone.setEnabled(false);

        setNameByStartWithCode(qTimeZone, "Etc/", timeZoneCodes,
                timeZoneNames);
        qFrTime.setText("00:00");
        qToTime.setText("23:59");
    }

    /**
     * Fills the end, and for the four day-part presets also the start time. Codes 0 and 1 add one
     * or two hours to the start date and time; the others read a start time and length from
     * preferences, e.g. the morning defaults 09:00 and 4 hours give 09:00 to 13:00. An end past
     * midnight moves the end date to the next day.
     */
    private void setFrToDateTime(int hourDuration) {
        final Calendar tempCal = Calendar.getInstance();

        String tempTime;
        String startTime;
        // Leaving all-day mode makes the current clock time the base for the one- and two-hour
        // presets.
        if (qAllDayOn.getVisibility() == View.VISIBLE) {
            setAllDayOff();
            tempTime = MyTime.sdf_HHMM.format(tempCal.getTime());
        } else
            tempTime = qFrTime.getText().toString();

        // The start date is cut from its view by the pattern length, which drops the weekday.
        String tempDate = qFrDate.getText().toString()
                .substring(0, MyTime.sdf_YYYYMMDD.toPattern().length());
        int duration;

        try {
            if (hourDuration == FR_TO_ONE_HOUR) {
                tempCal.setTimeInMillis(MyTime.sdf_YYYYMMDDHHMM.parse(
                                tempDate + " " + tempTime).getTime());
                tempCal.add(Calendar.HOUR_OF_DAY, 1);
            } else if (hourDuration == FR_TO_TWO_HOUR) {
                tempCal.setTimeInMillis(MyTime.sdf_YYYYMMDDHHMM.parse(tempDate
                                + " " + tempTime).getTime());
                tempCal.add(Calendar.HOUR_OF_DAY, 2);
            } else {
                if (hourDuration == FR_TO_MORNING) {
                    startTime = AxTools.getPrefStr(
                            "prefEventMorningTime", "09:00");
                    duration = AxTools.getPrefInt(
                            "prefEventMorningHours",
                            4);
                } else if (hourDuration == FR_TO_LUNCH) {
                    startTime = AxTools.getPrefStr(
                            "prefEventLunchTime", "13:00");
                    duration = AxTools.getPrefInt(
                            "prefEventLunchHours",
                            1);
                } else if (hourDuration == FR_TO_AFTERNOON) {
                    startTime = AxTools.getPrefStr(
                            "prefEventAfternoonTime", "14:00");
                    duration = AxTools.getPrefInt(
                            "prefEventAfternoonHours",
                            4);
                } else {
                    startTime = AxTools.getPrefStr(
                            "prefEventNightTime", "19:00");
                    duration = AxTools.getPrefInt(
                            "prefEventNightHours", 4);
                }
                tempCal.setTimeInMillis(MyTime.sdf_YYYYMMDDHHMM.parse(tempDate
                                + " " + startTime).getTime());

                qFrTime.setText(MyTime.sdf_HHMM.format(tempCal
                        .getTime()));

                tempCal.add(Calendar.HOUR_OF_DAY, duration);
            }

            qToDate.setText(cal2yyyymmddEEE(tempCal));
            qToTime.setText(MyTime.sdf_HHMM.format(tempCal
                    .getTime()));

            // Lets the start move back if the new end lies before it; a parse error skips the
            // whole update without a message.
            adjustDateTimeRange(CHANGE_ON_TO_DATE_TIME);
        } catch (ParseException e) {
        }
    }

    /**
     * Binds all views and listeners and builds the time-zone, privacy and calendar lists; it must
     * run before any setNameByCode call, since those calls look up the arrays built here.
     */
    private void setLayout() {
        // The zone arrays are static and built only on the first launch in the process.
        if (timeZoneNames == null) doGenerateTimeZone();

        qTitle = (EditText) findViewById(R.id.xmlEventTitle);
        qLocation = (EditText) findViewById(R.id.xmlEventLocation);
        qDescription = (EditText) findViewById(R.id.xmlEventDescription);

        qFrDate = (TextView) findViewById(R.id.xmlEventFrDate);
        qFrDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, OldCalendarActivity.class);
                intent.putExtra("extraType", "extraTypeSelect");
                String strDate = qFrDate.getText().toString();
                intent.putExtra("extraDefaultDate",
                        strDate.substring(0, MyTime.sdf_YYYYMMDD.toPattern().length()));
                EventActivity.this.startActivityForResult(intent, MyConst.REQUEST_FR_DATE);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_not_move);

            }
        });

        qFrTime = (TextView) findViewById(R.id.xmlEventFrTime);
        qFrTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              popTime(EventActivity.this, qFrTime.getText()
                      .toString(), frTimeListener);
            }
        });

        qToDate = (TextView) findViewById(R.id.xmlEventToDate);
        qToDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, OldCalendarActivity.class);
                intent.putExtra("extraType", "extraTypeSelect");
                // The end date's calendar screen opens at the start date.
                String strDate = qFrDate.getText().toString();
                intent.putExtra("extraDefaultDate",
                        strDate.substring(0, MyTime.sdf_YYYYMMDD.toPattern().length()));
                EventActivity.this.startActivityForResult(intent, MyConst.REQUEST_TO_DATE);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_not_move);
            }
        });

        qToTime = (TextView) findViewById(R.id.xmlEventToTime);
        qToTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              popTime(EventActivity.this, qToTime.getText()
                      .toString(), toTimeListener);
            }
        });

        ImageView qFrDateIcon = (ImageView) findViewById(R.id.xmlEventFrIcon);
        qFrDateIcon.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                popDate(EventActivity.this, qFrDate
                                .getText().toString(), frDateListener);
            }
        });

        ImageView qToDateIcon = (ImageView) findViewById(R.id.xmlEventToIcon);
        qToDateIcon.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                popDate(EventActivity.this, qToDate.getText()
                                .toString(), toDateListener);
            }
        });

        ImageView oneHourBtn = (ImageView) findViewById(R.id.xmlEventOneHour);
        oneHourBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setFrToDateTime(FR_TO_ONE_HOUR);
            }
        });

        ImageView twoHourBtn = (ImageView) findViewById(R.id.xmlEventTwoHour);
        twoHourBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setFrToDateTime(FR_TO_TWO_HOUR);
            }
        });

        ImageView morningBtn = (ImageView) findViewById(R.id.xmlEventMorning);
        morningBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The day-part presets run only when MyLicense.isAllowToRun returns true.
                if (MyLicense.isAllowToRun(EventActivity.this, true, true, false))
                        setFrToDateTime(FR_TO_MORNING);
            }
        });

        ImageView lunchBtn = (ImageView) findViewById(R.id.xmlEventLunch);
        lunchBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (MyLicense.isAllowToRun(EventActivity.this, true, true, false))
                        setFrToDateTime(FR_TO_LUNCH);
            }
        });

        ImageView afternoonBtn = (ImageView) findViewById(R.id.xmlEventAfternoon);
        afternoonBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (MyLicense.isAllowToRun(EventActivity.this, true, true, false))
                        setFrToDateTime(FR_TO_AFTERNOON);
            }
        });

        ImageView eveningBtn = (ImageView) findViewById(R.id.xmlEventEvening);
        eveningBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (MyLicense.isAllowToRun(EventActivity.this, true, true, false))
                        setFrToDateTime(FR_TO_EVENING);
            }
        });

        // The copy button saves the event in place and then saves the form again as a new event.
        ImageView copyBtn = (ImageView) findViewById(R.id.xmlEventCopy);
        copyBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickOK(false, true);
            }
        });

        qTimeZone = (TextView) findViewById(R.id.xmlEventTimeZone);
        qTimeZone.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                onClickTimeZone();
            }
        });

        // Only one toggle icon is visible at a time, and tapping it switches to the other state.
        qAllDayOn = (ImageView) findViewById(R.id.xmlEventAllDayOn);
        qAllDayOn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                setAllDayOff();
            }
        });

        qAllDayOff = (ImageView) findViewById(R.id.xmlEventAllDayOff);
        qAllDayOff.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                setAllDayOn();
            }
        });

        qRuleMethod = (TextView) findViewById(R.id.xmlEventRule);
        qRuleMethod.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Rebuilds the rule list from the current start before showing it, so the labels
                // name the start's weekday and day.
                final Calendar frDate = yyyymmddEEE2Cal(qFrDate
                                .getText().toString(), qFrTime.getText()
                                .toString());
                doGenerateRules(frDate);
                onClickPopup(ruleNames, qRuleMethod, ruleCallback);
            }
        });

        qRuleEndDate = (TextView) findViewById(R.id.xmlEventRuleTillDate);
        qRuleEndDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, OldCalendarActivity.class);
                intent.putExtra("extraType", "extraTypeSelect");
                // The until date's calendar screen also opens at the start date.
                String strDate = qFrDate.getText().toString();
                intent.putExtra("extraDefaultDate",
                strDate.substring(0, MyTime.sdf_YYYYMMDD.toPattern().length()));
                EventActivity.this.startActivityForResult(intent, MyConst.REQUEST_END_DATE);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_not_move);
            }
        });

        qRuleEndTime = (TextView) findViewById(R.id.xmlEventRuleTillTime);
        qRuleEndTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                popTime(EventActivity.this, qRuleEndTime.getText()
                        .toString(), endTimeListener);
            }
        });

        ImageView qRuleEndIcon = (ImageView) findViewById(R.id.xmlEventRuleTillIcon);
        qRuleEndIcon.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                popDate(EventActivity.this, qRuleEndDate.getText()
                                .toString(), endDateListener);
            }
        });

        doGeneratePrivacy();
        qPrivacy = (TextView) findViewById(R.id.xmlEventPrivacy);
        qPrivacy.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                onClickPopup(privacyNames, qPrivacy, null);
            }
        });

        doGenerateCalendar();
        qCalendar = (TextView) findViewById(R.id.xmlEventCalendar);
        qCalendar.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                onClickPopup(calendarNames, qCalendar, null);
            }
        });

        qCopyBox = (LinearLayout) findViewById(R.id.xmlEventCopyBox);
        qReminderBox = (LinearLayout) findViewById(R.id.xmlEventReminderBox);
        qExcludeBox = (LinearLayout) findViewById(R.id.xmlEventRepeatExcludeBox);
    }

    /**
     * Walks the view tree recursively and paints the theme colour on every leaf view whose tag is
     * "Old", ignoring case.
     */
    private void setLineColor(ViewGroup layout) {
        for (int a = 0; a < layout.getChildCount(); a++) {
            View v = layout.getChildAt(a);
            if (v instanceof ViewGroup) {
                setLineColor((ViewGroup) v);
            } else if (v.getTag() != null
                    && v.getTag().toString()
                            .equalsIgnoreCase("Old")) {
                v.setBackgroundColor(MyTheme.getThemeColor());
            }
        }
    }

    /**
     * Shows the name for a code and keeps its position in TAG_POSITION. An empty or null code
     * gives "---" with tag -1; a code not found, compared ignoring case, gives "---" with the code
     * itself as tag, plus a toast and an error log. getCodeByTag relies on these three forms.
     */
    private void setNameByCode(TextView tView, String strCode, String[] codes, String[] names) {
        if (strCode == null || strCode.equals("")) {
            tView.setText("---");
            tView.setTag(R.id.TAG_POSITION, -1);
        } else {
            int selectedOrder = -1;
            for (int a = 0; a < codes.length; a++) {
                if (codes[a].equalsIgnoreCase(strCode)) {
                    selectedOrder = a;
                    break;
                }
            }

            if (selectedOrder == -1) {
                tView.setText("---");
                tView.setTag(R.id.TAG_POSITION, strCode);
                Toast.makeText(this, "Not recognized cmd:" + strCode + "[" + strCode + "]",
                        Toast.LENGTH_LONG).show();
                AxDebug.error(this, "Not recognized cmd:["
                        + strCode + "]");
            } else {
                tView.setText(names[selectedOrder]);
                tView.setTag(R.id.TAG_POSITION, selectedOrder);
            }
        }
    }

    /**
     * Like setNameByCode but from a position string; text that does not parse counts as position 0
     * after logging, and a position outside the arrays shows "---" with the string as tag.
     */
    private void setNameByPosition(TextView tView, String strPosition, String[] codes, String[] names) {
        if (strPosition == null) {
            tView.setText("---");
            tView.setTag(R.id.TAG_POSITION, -1);
        } else {
            int selectedOrder = 0;
            try {
                selectedOrder = Integer.parseInt(strPosition);
            } catch (Exception e) {
                AxDebug.fix(TAG, "parseInt_" + strPosition + " " + e.getMessage());
            }
            if (selectedOrder < 0 || selectedOrder >= codes.length) {
                tView.setText("---");
                tView.setTag(R.id.TAG_POSITION, strPosition);
                Toast.makeText(this, "Not recognized cmd:" + strPosition, Toast.LENGTH_LONG).show();
            } else {
                tView.setText(names[selectedOrder]);
                tView.setTag(R.id.TAG_POSITION, selectedOrder);
            }
        }
    }

    /**
     * Selects the first code starting with strCode, in array order; for "Etc/" that is the first
     * Etc zone in label order.
     */
    private void setNameByStartWithCode(TextView e, String strCode, String[] codes, String[] names) {
        int selectedOrder = -1;
        for (int a = 0; a < codes.length; a++) {
            if (codes[a].startsWith(strCode)) {
                selectedOrder = a;
                break;
            }
        }

        if (selectedOrder == -1) {
            e.setText("---");
            e.setTag(R.id.TAG_POSITION, strCode);
            Toast.makeText(this, "Not recognized cmd:" + strCode + "[" + names[0] + "]",
                Toast.LENGTH_LONG).show();
        } else {
            e.setText(names[selectedOrder]);
            e.setTag(R.id.TAG_POSITION, selectedOrder);
        }
    }

    /**
     * Repeat panels are hidden while the rule view shows the single-event name; any other text,
     * including "---", shows them.
     */
    private void setTillDateVisibility() {
        final LinearLayout tillDateBox = (LinearLayout) findViewById(R.id.xmlEventRepeatTillPanel);
        final LinearLayout excludeDateBox = (LinearLayout) findViewById(R.id.xmlEventRepeatExcludePanel);
        final LinearLayout excludeBox = (LinearLayout) findViewById(R.id.xmlEventRepeatExcludeBox);
        if (qRuleMethod.getText().equals(ruleNames[0])) {
            tillDateBox.setVisibility(View.GONE);
            excludeDateBox.setVisibility(View.GONE);
            excludeBox.setVisibility(View.GONE);
        } else {
            tillDateBox.setVisibility(View.VISIBLE);
            excludeDateBox.setVisibility(View.VISIBLE);
            excludeBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds a rule from at most one part per key, in the order WKST, FREQ, BYDAY, BYMONTHDAY,
     * INTERVAL, each ending in ';'; other parts such as UNTIL are dropped. Empty input returns
     * null, which setNameByCode treats as no rule.
     */
    private String sortRule(String tempRule) {
        if (tempRule == null || tempRule.equals("")) {
            return null;
        }
        // split drops trailing empty strings, so a rule ending in ';' yields no empty last part.
        String[] tempPart = tempRule.split(";");
        // Sized by the input's part count; at most five slots are filled.
        String[] newPart = new String[tempPart.length];

        int pos = 0;
        for (String part : tempPart) {
            if (part.startsWith("WKST=")) {
            newPart[pos++] = part;
                break;
        }
        }
        for (String part : tempPart) {
            if (part.startsWith("FREQ=")) {
            newPart[pos++] = part;
            break;
        }
        }
        for (String part : tempPart) {
            if (part.startsWith("BYDAY=")) {
            newPart[pos++] = part;
                break;
        }
        }
        for (String part : tempPart) {
            if (part.startsWith("BYMONTHDAY=")) {
            newPart[pos++] = part;
                break;
        }
        }
        for (String part : tempPart) {
            if (part.startsWith("INTERVAL=")) {
            newPart[pos++] = part;
                break;
        }
        }

        String result = "";
        for (int a = 0; a < pos; a++) {
            result += newPart[a] + ";";
        }
        return result;
    }

    /**
     * Same parsing as getTime, with a logged error; a failed parse returns the current time.
     */
    private Calendar yyyymmddEEE2Cal(String strDateWithEEE, String strTime) {
        Calendar cal = Calendar.getInstance();
        // The text must be at least as long as the date pattern, or substring throws.
        String strDate = strDateWithEEE.substring(0, MyTime.sdf_YYYYMMDD.toPattern().length());
        try {
            cal.setTimeInMillis(MyTime.sdf_YYYYMMDDHHMM.parse(
                    strDate + " " + strTime).getTime());
        } catch (ParseException e) {
            AxDebug.fix(TAG, "ConversionError " + strDate);
        }
        return cal;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event;
    }

    /**
     * Handles the five date-selection screens. The chosen day arrives as extraSelectMillsec; a
     * cancel or a value of 0 changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case MyConst.REQUEST_FR_DATE:
        case MyConst.REQUEST_TO_DATE:
        case MyConst.REQUEST_END_DATE:
        case MyConst.REQUEST_EXCLUDE_DATE:
        case MyConst.REQUEST_COPY_DATE:
            if (resultCode == RESULT_OK) {
                // 0 is what getLongExtra returns when the selection screen sent no date.
                long nowMS = data.getLongExtra("extraSelectMillsec", 0);
                if (nowMS != 0) {
                    final Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(nowMS);

                    if (requestCode == MyConst.REQUEST_FR_DATE) {
                        qFrDate.setText(cal2yyyymmddEEE(now));
                        qFrDate.setPressed(true);
                        adjustDateTimeRange(CHANGE_ON_FR_DATE_TIME);
                        AxTools.runLater(1000, new Runnable() {
                            public void run() {
                                qFrDate.setPressed(false);
                            }
                        });
                    } else if (requestCode == MyConst.REQUEST_TO_DATE) {
                        qToDate.setText(cal2yyyymmddEEE(now));
                        qToDate.setPressed(true);
                        adjustDateTimeRange(CHANGE_ON_TO_DATE_TIME);
                        AxTools.runLater(1000, new Runnable() {
                            public void run() {
                                qToDate.setPressed(false);
                            }
                        });
                    } else if (requestCode == MyConst.REQUEST_END_DATE) {
                        qRuleEndDate.setText(cal2yyyymmddEEE(now));
                        qRuleEndDate.setPressed(true);
                        adjustDateTimeRange(CHANGE_ON_END_DATE_TIME);
                        AxTools.runLater(1000, new Runnable() {
                            public void run() {
                                qRuleEndDate.setPressed(false);
                            }
                        });
                    } else if (requestCode == MyConst.REQUEST_EXCLUDE_DATE) {
                        // A candidate exclude date takes the start's time of day and must lie
                        // between the start and the until moment; otherwise it is rejected with a
                        // toast.
                        final Calendar frCal = yyyymmddEEE2Cal(qFrDate
                                .getText().toString(), qFrTime.getText()
                                .toString());
                        final Calendar toCal = yyyymmddEEE2Cal(qRuleEndDate
                                .getText().toString(), qRuleEndTime.getText()
                                .toString());

                        now.set(Calendar.HOUR_OF_DAY,
                                frCal.get(Calendar.HOUR_OF_DAY));
                        now.set(Calendar.MINUTE, frCal.get(Calendar.MINUTE));
                        now.set(Calendar.SECOND, frCal.get(Calendar.SECOND));

                        if (now.before(frCal) || now.after(toCal)) {
                            Toast.makeText(this, R.string.MsgCalendarInvalidDate, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            myExcludes
                                    .add(new MyExclude(cal2yyyymmddEEE(now)));
                            refreshExclude();
                        }
                    } else if (requestCode == MyConst.REQUEST_COPY_DATE) {
                        // Writes the picked date into the copy recorded by the last copy-row
                        // click.
                        final String strDate = cal2yyyymmddEEE(now);
                        for (int a = 0; a < myCopies.size(); a++) {
                            if (myCopies.get(a).uniqueID == workingCopyUniqueID) {
                                myCopies.get(a).copyDate = strDate;
                                break;
                            }
                        }
                        // Updates the remembered row view and flashes it for one second.
                        workingCopyDateView.setText(strDate);
                        workingCopyDateView.setPressed(true);
                        AxTools.runLater(1000, new Runnable() {
                            public void run() {
                                workingCopyDateView.setPressed(false);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Switches the shared formats to UTC before anything formats with them, then builds the
     * layout. It works out whether an event is edited or created, fills the form, and wires the
     * OK, notepad, exclude, reminder and copy buttons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.MainBtnEvent);

        untilFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcYMDHM.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcYMD.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcHM.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcEEE.setTimeZone(TimeZone.getTimeZone("UTC"));

        setLayout();

        String strDefaultDate;
        final Intent defaultIntent = this.getIntent();
        // A non-null result is treated as a widget launch; for an add its extra is the default
        // date, for an edit the event id.
        MyWidgetCaller widgetCall = getWidgetCaller(defaultIntent,
                new int[]{R.id.CALL_EVENT_ADD, R.id.CALL_EVENT_EDIT});
        if (widgetCall != null) {
            isCallFromWidget = true;
            if (widgetCall.actionID == R.id.CALL_EVENT_ADD) {
                AxDebug.trackClick(EventActivity.class.getSimpleName() + "_A", "W");
                curEventID = "";
                strDefaultDate = widgetCall.extra;
            } else {
                AxDebug.trackClick(EventActivity.class.getSimpleName() + "_E", "W");
                curEventID = widgetCall.extra;
                strDefaultDate = "";
            }
        } else {
            isCallFromWidget = false;
            // Leaving without saving reports a cancel to the caller.
            setResult(RESULT_CANCELED);

            curEventID = defaultIntent.getStringExtra("extraEventID");
            strDefaultDate = defaultIntent.getStringExtra("extraDefaultDate");
        }

        AxDebug.info(this, "isCallFromWidget:" + isCallFromWidget);

        HashMap<String, String> tempCursor = null;
        boolean founded = false;
        final Calendar defaultCal = Calendar.getInstance();
        // The event counts as found only when the provider returned a non-empty map.
        if (curEventID != null && !curEventID.equals("")) {
            tempCursor = MyCalendarUtil.getEventCursor(EventActivity.this,
                    curEventID);
            if (tempCursor.size() > 0)
                founded = true;
        } else {
            // A new event starts on the default date at the current time of day; a missing or
            // unparsable date leaves today.
            try {
                final Calendar tmpCal = Calendar.getInstance();
                defaultCal.setTime(MyTime.sdf_YYYYMMDD
                        .parse(strDefaultDate));
                defaultCal.set(Calendar.HOUR_OF_DAY,
                        tmpCal.get(Calendar.HOUR_OF_DAY));
                defaultCal.set(Calendar.MINUTE,
                        tmpCal.get(Calendar.MINUTE));
                defaultCal.set(Calendar.SECOND,
                        tmpCal.get(Calendar.SECOND));
                defaultCal.set(Calendar.MILLISECOND,
                        tmpCal.get(Calendar.MILLISECOND));
            } catch (Exception e) {
            }

        }

        ImageView eventCopy = (ImageView) findViewById(R.id.xmlEventCopy);
        // Copy and trash appear only for a found event; the trash long press, which deletes and
        // goes home, is added only for widget launches.
        if (founded) {
            eventCopy.setVisibility(View.VISIBLE);
            btnTrash.setVisibility(View.VISIBLE);
            if (isCallFromWidget) {
                btnTrash.setOnLongClickListener(new OnLongClickListener() {

                    public boolean onLongClick(View v) {
                        AxDebug.debug(this, "Vibrate");
                        AxTools.vibrate(EventActivity.this);
                        // curEventID holds the numeric id the event was just found by.
                        askDelete(Long.parseLong(curEventID), true);
                        return false;
                    }
                });
            }
            btnTrash.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    askDelete(Long.parseLong(curEventID), false);
                }
            });
            // restoreEvent runs after setLayout, which built every list it matches against.
            restoreEvent(tempCursor);
        } else {
            // INVISIBLE keeps the copy button's space in the layout.
            eventCopy.setVisibility(View.INVISIBLE);

            doGenerateRules(defaultCal);

            qTitle.setText("");
            qLocation.setText("");
            qDescription.setText("");
            qFrDate.setText(MyTime.sdf_YYYYMMDD.format(defaultCal
                    .getTime())
                    + " "
                    + MyTime.sdfEEE.format(defaultCal.getTime()));
            // New events default to 09:00 to 13:00 on the default date, with the until pair set to
            // the end.
            qFrTime.setText("09:00");
            qToDate.setText(MyTime.sdf_YYYYMMDD.format(defaultCal
                    .getTime())
                    + " "
                    + MyTime.sdfEEE.format(defaultCal.getTime()));
            qToTime.setText("13:00");
            qRuleEndDate.setText(MyTime.sdf_YYYYMMDD.format(defaultCal
                    .getTime())
                    + " "
                    + MyTime.sdfEEE.format(defaultCal.getTime()));
            qRuleEndTime.setText("13:00");
            // An empty code shows "---" with tag -1, which later counts as a single event.
            setNameByCode(qRuleMethod, "", ruleCodes, ruleNames);
            setTillDateVisibility();
            setNameByCode(qTimeZone, TimeZone.getDefault().getID(),
                    timeZoneCodes, timeZoneNames);
            setNameByCode(qPrivacy, "0", privacyCodes, privacyNames);
            setNameByCode(qCalendar, defaultCalendarID,
                    calendarCodes, calendarNames);

            // A default reminder row is added unless the preference equals the no-reminder value.
            int dReminder = MyBasePref.getInt(this, R.string.cxKeyReminderMins, 
                    getResources().getInteger(R.integer.cxValueDefaultReminderTime));
            if(dReminder != getResources().getInteger(R.integer.cxValueNoReminder)) {
            myReminders.add(new MyEventReminder(EventActivity.this));
            refreshReminder();
            }
        }

        btnOk.setVisibility(View.VISIBLE);
        // From a widget, a long press on OK saves and goes home instead of returning to a caller.
        if (isCallFromWidget) {
            Toast.makeText(this, R.string.MsgHoldOkToStay, Toast.LENGTH_LONG).show();
            btnOk.setOnLongClickListener(new OnLongClickListener() {

                public boolean onLongClick(View v) {
                  onClickOK(true, false);
                    return true;
                }
            });
        }
        btnOk.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
              onClickOK(false, false);
            }
        });

        ImageView toNotepad = (ImageView) findViewById(R.id.xmlEventNotepad);
        toNotepad.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                onClickNotepad();
            }
        });

        final ImageView addExcludeBtn = (ImageView) findViewById(R.id.xmlEventAddExclude);
        addExcludeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onAddExclude();
                refreshExclude();
            }
        });

        final ImageView addReminderBtn = (ImageView) findViewById(R.id.xmlEventAddReminder);
        addReminderBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                myReminders.add(new MyEventReminder(EventActivity.this));
                refreshReminder();
            }
        });

        final ImageView addCopyBtn = (ImageView) findViewById(R.id.xmlEventAddCopy);
        addCopyBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Copies are allowed only for single events, matching the check in checkEvent.
                boolean firstRun = getCodeByTag(qRuleMethod, ruleCodes).equals("-1")
                        || getCodeByTag(qRuleMethod, ruleCodes).equals("") || qRuleMethod
                        .getTag(R.id.TAG_POSITION).toString().equals("0");

                if (firstRun) {
                    Calendar frTime = yyyymmddEEE2Cal(qFrDate
                                    .getText().toString(), qFrTime.getText()
                                    .toString());
                    // A new copy starts at the event's current start date and time.
                    myCopies.add(new MyEventCopy(frTime));
                    refreshCopies();
                } else {
                    Toast.makeText(EventActivity.this, R.string.Event_CopySingleTaskOnly, Toast.LENGTH_SHORT).show();
                }
            }
        });

        setLineColor((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Reminder entry plus static lookup tables of 17 offsets that share indexes: names are shown
     * in the popup, and codes are the offsets in minutes as text.
     */
    public static class MyEventReminder {
        private static String[] names = null;
        private static String[] codes = null;

        /**
         * Every lookup builds the tables on first use through init; getIndexByCode returns -1 and
         * the name lookups return empty text when nothing matches.
         */
        public static int getIndexByCode(String code) {
            if (names == null || codes == null) init();

            for (int a = 0; a < codes.length; a++) {
                if (code.equals(codes[a])) return a;
            }

            return -1;
        }

        public static String getCodeByName(String name) {
            if (names == null || codes == null) init();

            for (int a = 0; a < names.length; a++) {
                if (name.equals(names[a])) return codes[a];
            }

            return "";
        }

        public static String[] getCodes() {
            if (names == null || codes == null) init();
            return codes;
        }

        public static String getNameByCode(String code) {
            if (names == null || codes == null) init();

            for (int a = 0; a < codes.length; a++) {
                if (code.equals(codes[a])) return names[a];
            }

            return "";
        }

        public static String[] getNames() {
            if (names == null || codes == null) init();
            return names;
        }

        /**
         * Puts the disable label at index 0, so position p in this list matches codes[p - 1].
         */
        public static String[] getNamesWithNone() {
            if (names == null || codes == null) init();
            String[] namesExt = new String[names.length+1];
            namesExt[0] = MyApp.getStr(R.string.WordDisable);
            for (int a = 1; a <= names.length; a++) {
                namesExt[a] = names[a-1];
            }

            return namesExt;
        }

        /**
         * Codes are minutes, e.g. "1 day" is 24 × 60 = 1440 and "2 weeks" is 14 × 1440 = 20160;
         * names use localised unit words read through MyApp.getStr.
         */
        private static void init() {
            names = new String[17];
            codes = new String[17];
            final String strMinutes = MyApp.getStr(R.string.TxtRemindMinutes);
            final String strHours = MyApp.getStr(R.string.TxtRemindHours);
            final String strDays = MyApp.getStr(R.string.TxtRemindDays);
            final String strWeeks = MyApp.getStr(R.string.TxtRemindWeeks);
            int base = 0;
            names[base] = "0 " + strMinutes;
            codes[base++] = "0";

            names[base] = "1 " + strMinutes;
            codes[base++] = "1";

            names[base] = "3 " + strMinutes;
            codes[base++] = "3";

            names[base] = "5 " + strMinutes;
            codes[base++] = "5";

            names[base] = "10 " + strMinutes;
            codes[base++] = "10";

            names[base] = "15 " + strMinutes;
            codes[base++] = "15";

            names[base] = "30 " + strMinutes;
            codes[base++] = "30";

            names[base] = "45 " + strMinutes;
            codes[base++] = "45";

            names[base] = "1 " + strHours;
            codes[base++] = "60";

            names[base] = "2 " + strHours;
            codes[base++] = "120";

            names[base] = "3 " + strHours;
            codes[base++] = "180";

            names[base] = "6 " + strHours;
            codes[base++] = "360";

            names[base] = "12 " + strHours;
            codes[base++] = "720";

            names[base] = "1 " + strDays;
            codes[base++] = "1440";

            names[base] = "2 " + strDays;
            codes[base++] = "2880";

            names[base] = "1 " + strWeeks;
            codes[base++] = "10080";

            names[base] = "2 " + strWeeks;
            codes[base++] = "20160";
        }

        /**
         * NEW has no provider row yet, EXIST has one, and DELETE waits for saveReminder to remove
         * it.
         */
        public static final int STATUS_NEW = 1;
        public static final int STATUS_EXIST = 2;
        public static final int STATUS_DELETE = 3;
        /**
         * Shared by all instances and never reset, so uniqueID values stay distinct for the life
         * of the process and can identify rows through view tags.
         */
        private static int counter = 0;

        public final int uniqueID;
        /**
         * Provider row id; -1 for a reminder created in the form.
         */
        public long reminderID = 0;
        public int minutes;
        /**
         * Method code copied into the provider row; reminders created in the form use 1.
         */
        public final int method;
        public int status;

        /**
         * New reminder with the preferred default offset; saveReminder inserts it on the next
         * save.
         */
        public MyEventReminder(Context context) {
            final int defaultReminder = MyBasePref.getInt(context, R.string.cxKeyReminderMins,
                    context.getResources().getInteger(R.integer.cxValueDefaultReminderTime));
            status = STATUS_NEW;
            uniqueID = counter++;
            method = 1;
            reminderID = -1;
            try {
                minutes = defaultReminder;
            } catch (NumberFormatException e) {
                minutes = 0;
            }
        }

        /**
         * Reminder read from the provider with its row id, offset and method.
         */
        public MyEventReminder(int status, long reminderID, int minutes, int method) {
            uniqueID = counter++;
            this.reminderID = reminderID;
            this.minutes = minutes;
            this.method = method;
            this.status = status;
        }
    }

    /**
     * Excluded date as displayed text; saveEvent builds EXDATE from the rows on screen, not from
     * this object.
     */
    private static class MyExclude {
        public static final int STATUS_NEW = 1;
        public static final int STATUS_EXIST = 2;
        public static final int STATUS_DELETE = 3;
        private static int counter = 0;

        public final int uniqueID;
        public int status;
        public final String excludeDate;

        public MyExclude(String excludeDate) {
            this.excludeDate = excludeDate;
            uniqueID = counter++;
            status = STATUS_NEW;
        }
    }

    /**
     * Extra one-off copy of a single event: date text as cal2yyyymmddEEE writes it and start time
     * as MyTime.sdf_HHMM formats it. Its length comes from the main event at save time.
     */
    private static class MyEventCopy {
        public static final int STATUS_NEW = 1;
        public static final int STATUS_EXIST = 2;
        public static final int STATUS_DELETE = 3;
        private static int counter = 0;
        public final int uniqueID;
        public int status;
        public String copyDate;
        public String copyTime;

        public MyEventCopy(Calendar myEvent) {
            uniqueID = counter++;
            status = STATUS_NEW;
            copyDate = cal2yyyymmddEEE(myEvent);
            copyTime = MyTime.sdf_HHMM.format(myEvent.getTime());
        }
    }

}
