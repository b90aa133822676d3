/*
 * Edits one calendar event or one task in a single screen; onCreate chooses the mode once from the
 * intent. For a task, the GTask row's description is decoded into mTaskModel, ExTaskHelper drives
 * the log panel, and saveTask encodes the model back; a new task first gets a dtstart that places
 * it among its folder's rows. For an event, the event and its reminders are read into mStart,
 * mEnd, mReminders and the colour index, with original copies kept so saveEvent writes only
 * changed reminders and colour in one batch. Pickers, the period dialog and save all share the two
 * Calendar fields. Save, delete and Back set the result before finish.
 */
package org.cydelin.ex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.EventModel;
import org.cydelin.cnote.EventActivity;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxHelper;
import org.cydelin.mybase.MyBaseFragmentActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.tx.TxContentProvider;
import org.cydelin.tx.TxListItem;
import org.cydelin.tx.TxTabList;
import org.cydelin.tx.TxTaskJson;

/**
 * The editor of calendar events and of tasks. In task mode (extraTaskMode) it edits or inserts a
 * GTask row of TxContentProvider, with ExTaskHelper for the logs; otherwise it edits or inserts a
 * calendar event through CalendarContract. The result (RESULT_OK) carries extraEventID, and in task
 * mode also extraTaskId.
 */
public class ExActivity extends MyBaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = ExActivity.class.getSimpleName();

    /**
     * Where a task goes: the task itself (eventId, -1 for a new one), its topic and folder, and
     * the row it is inserted after (toBeInsertPosition in the folder's dtstart order, -1 for the
     * top, with the event id expected there).
     */
    public static class TaskInfo {
        /**
         * -1 while the task is new; saveTask sets it to the inserted row's id.
         */
        public long eventId = -1;
        public long toBeInsertPosEventId = -1;
        public int toBeInsertPosition = -1;
        /**
         * Also selects the folder's rows for placement and becomes CALENDAR_ID of a new task row.
         */
        public int topicIndex;
        public TxListItem txListItem;
        public int typeIndex;
    }

    /**
     * Read once in onCreate; save, delete and the colour dialog branch on it.
     */
    private boolean mIsTaskMode;
    private final TaskInfo mTaskInfo = new TaskInfo();
    /**
     * Filled from the row's description on load and again from the views in saveTask before it is
     * encoded back.
     */
    private EventModel mTaskModel;
    /**
     * Exists only in task mode; readTaskLogs and saveTask read its views.
     */
    private ExTaskHelper mTaskHelper;
    /**
     * An empty string means no due date; otherwise it holds the text written with
     * MyTime.sdfYYYYMMDD.
     */
    private String mDueDate = "";

    /**
     * -1 for a new event; a non-positive or unreadable id from the intent also becomes -1, and
     * saveEvent stores the inserted id here.
     */
    private long mEventId = -1;
    /**
     * -1 means no calendar, and saveEvent refuses to save in that case.
     */
    private long mCalendarId = -1;
    /**
     * A non-empty rule marks a recurring event, which saveEvent stores with DURATION instead of
     * DTEND.
     */
    private String mRrule = null;
    /**
     * Both are in the default time zone; for an all-day event they hold local midnight of the
     * start day and of the last day.
     */
    private final Calendar mStart = Calendar.getInstance();
    private final Calendar mEnd = Calendar.getInstance();
    private final ArrayList<EventModel.ReminderEntry> mReminders = new ArrayList<>();
    /**
     * saveEvent compares this list with mReminders and rewrites the reminders only when the two
     * differ.
     */
    private final ArrayList<EventModel.ReminderEntry> mOriginalReminders = new ArrayList<>();

    /**
     * Index into TxTaskJson.COLOR_CODES. For an event, -1 means the calendar's own colour.
     */
    private int mColorIndex = -1;
    /**
     * saveEvent writes EVENT_COLOR only when mColorIndex differs from this loaded value.
     */
    private int mOriginalColorIndex = -1;

    private View mRootView;
    private EditText mTitleView;
    private EditText mDescriptionView;
    private CheckBox mTaskCheckedView;
    private CheckBox mAllDayView;
    private TextView mStartDateView;
    private TextView mStartTimeView;
    private TextView mEndDateView;
    private TextView mEndTimeView;
    private TextView mCalendarView;
    private TextView mColorView;
    private TextView mDueDateView;
    private ViewGroup mRemindersContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ex_activity);
        // Cancelled unless a save or delete sets the result.
        setResult(RESULT_CANCELED);

        mRootView = findViewById(R.id.xmlExRoot);
        mTitleView = findViewById(R.id.xmlExTitle);
        mDescriptionView = findViewById(R.id.xmlExDescription);
        mTaskCheckedView = findViewById(R.id.xmlExTaskChecked);
        mAllDayView = findViewById(R.id.xmlExAllDay);
        mStartDateView = findViewById(R.id.xmlExStartDate);
        mStartTimeView = findViewById(R.id.xmlExStartTime);
        mEndDateView = findViewById(R.id.xmlExEndDate);
        mEndTimeView = findViewById(R.id.xmlExEndTime);
        mCalendarView = findViewById(R.id.xmlExCalendar);
        mColorView = findViewById(R.id.xmlExColor);
        mDueDateView = findViewById(R.id.xmlExDueDate);
        mRemindersContainer = findViewById(R.id.xmlExRemindersContainer);

        findViewById(R.id.xmlExSave).setOnClickListener(this);
        findViewById(R.id.xmlExDelete).setOnClickListener(this);
        // Save, delete and colour apply in both modes; the other click targets are wired in
        // onCreateTask or onCreateEvent.
        mColorView.setOnClickListener(this);
        // Colours are offered only while the colour labels are switched on in ExPref.
        mColorView.setVisibility(MyBasePref.getBool(this, R.string.exKeyColorEnable, true) ? View.VISIBLE : View.GONE);

        final Intent intent = getIntent();
        // The mode cannot change afterwards, so each branch sets up only its own views.
        mIsTaskMode = intent.getBooleanExtra(TxTabList.EXTRA_TASK_MODE, false);
        if (mIsTaskMode) {
            onCreateTask(intent);
        } else {
            onCreateEvent(intent);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Task mode
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void onCreateTask(Intent intent) {
        mTaskInfo.topicIndex = intent.getIntExtra(TxTabList.EXTRA_TASK_TOPIC_INDEX, 0);
        mTaskInfo.typeIndex = intent.getIntExtra(TxTabList.EXTRA_TASK_TYPE_INDEX, 0);
        mTaskInfo.eventId = intent.getLongExtra(TxTabList.EXTRA_TASK_ID, -1);
        mTaskInfo.toBeInsertPosition = intent.getIntExtra(TxTabList.EXTRA_TASK_POSITION, -1);
        mTaskInfo.toBeInsertPosEventId = intent.getLongExtra(TxTabList.EXTRA_TASK_POSITION_EVENT_ID, -1);
        // Tasks live in GTask under their topic index, so the calendar id is only logged.
        mCalendarId = intent.getIntExtra(TxTabList.EXTRA_TASK_CALENDAR_ID, -1);
        final boolean enableRemoveButton = intent.getBooleanExtra(TxTabList.EXTRA_TASK_ENABLE_REMOVE_BUTTON, false);
        AxDebug.debug(TAG, "task id=" + mTaskInfo.eventId + " topic=" + mTaskInfo.topicIndex + " type=" + mTaskInfo.typeIndex
                + " position=" + mTaskInfo.toBeInsertPosition + " posEventId=" + mTaskInfo.toBeInsertPosEventId
                + " calendarId=" + mCalendarId);

        mTaskModel = new EventModel();
        // An existing task is loaded by id; if its row cannot be read, the screen warns and
        // closes.
        if (mTaskInfo.eventId != -1) {
            boolean found = false;
            Cursor cursor = getContentResolver().query(TxContentProvider.gGetUri(mTaskInfo.eventId),
                    TxContentProvider.TASK_PROJECTION, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Columns are found by Events names inside
                        // TxContentProvider.TASK_PROJECTION.
                        mTaskModel.mEventId = cursor.getLong(cursor.getColumnIndex(Events._ID));
                        mTaskModel.mTitle = cursor.getString(cursor.getColumnIndex(Events.TITLE));
                        mTaskModel.mStart = cursor.getLong(cursor.getColumnIndex(Events.DTSTART));
                        // Check state, colour, due date, logs and the plain title all come from
                        // the description text, which TxTaskJson decodes into the model.
                        TxTaskJson.copyDescFieldToModel(cursor.getString(cursor.getColumnIndex(Events.DESCRIPTION)), mTaskModel);
                        found = true;
                    }
                } finally {
                    cursor.close();
                }
            }
            if (!found) {
                AxToast.toast(AxToast.MsgType.WARN, this, R.string.exNotExist);
                finish();
                return;
            }

            // The plain title is shown, not mTitle, which saveTask stores with the marker in
            // front.
            mTitleView.setText(mTaskModel.mTaskTitle);
            mTaskCheckedView.setChecked(mTaskModel.mTaskChecked);
            // Only the free text is editable; the encoded fields after it are written again from
            // the model on save.
            mDescriptionView.setText(getTextBeforeTaskFields(mTaskModel.mDescription));
            mColorIndex = mTaskModel.mTaskColorIndex;
            mDueDate = (mTaskModel.mTaskDueDate == null) ? "" : mTaskModel.mTaskDueDate;
            // The delete button is shown only when the caller allows removal.
            findViewById(R.id.xmlExDelete).setVisibility(enableRemoveButton ? View.VISIBLE : View.GONE);
        } else {
            // A new task starts with the colour index of a fresh EventModel.
            mColorIndex = mTaskModel.mTaskColorIndex;
        }

        mTaskCheckedView.setVisibility(View.VISIBLE);
        mDueDateView.setVisibility(View.VISIBLE);
        mDueDateView.setOnClickListener(this);
        mDueDateView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press clears the due date.
                mDueDate = "";
                showDueDate();
                return true;
            }
        });
        findViewById(R.id.xmlEventLogsGroup).setVisibility(View.VISIBLE);

        // Built after the model is loaded so setTaskUiFromModel can fill the log panel from it.
        mTaskHelper = new ExTaskHelper(this, mRootView);
        mTaskHelper.setTaskUiFromModel(mTaskModel);

        showDueDate();
        showColor();
    }

    /**
     * The free text of a task description: what stands before the first ":::" marker.
     */
    private static String getTextBeforeTaskFields(String description) {
        // A null description gives an empty text. Example: "call back" followed by the marker and
        // encoded fields gives "call back"; a description without the marker is returned whole.
        if (description == null) {
            return "";
        }
        int cut = description.indexOf(TxTaskJson.TODO_TITLE_MARKER);
        return (cut == -1) ? description : description.substring(0, cut);
    }

    private void showDueDate() {
        // The label shows either the no-due-date text or the due-date caption followed by
        // mDueDate.
        if (TextUtils.isEmpty(mDueDate)) {
            mDueDateView.setText(R.string.exNoDueDate);
        } else {
            mDueDateView.setText(getString(R.string.exDueDate) + " " + mDueDate);
        }
    }

    /**
     * Reads the log rows of the panel in their shown order. The amount is the integer field plus
     * the decimal field; text that does not parse counts as 0.
     */
    private ArrayList<TxTaskJson.TaskLog> readTaskLogs() {
        ArrayList<TxTaskJson.TaskLog> logs = new ArrayList<>();
        ViewGroup container = mTaskHelper.logsContainer;
        for (int ss = 0; ss < container.getChildCount(); ss++) {
            // Each child row carries its LogViewHolder as tag, so the rows are read in their shown
            // order.
            ExTaskHelper.LogViewHolder holder = (ExTaskHelper.LogViewHolder) container.getChildAt(ss).getTag();
            String integerStr = holder.integerView.getText().toString().trim();
            String decimalStr = holder.decimalView.getText().toString().trim();
            double amt = 0;
            try {
                // Example: integer "12" and decimal "5" give 12.5; an empty integer with decimal
                // "5" gives 0.5; "1x" fails to parse, a warning is logged and the amount stays 0.
                amt = Double.valueOf((TextUtils.isEmpty(integerStr) ? "0" : integerStr)
                        + (TextUtils.isEmpty(decimalStr) ? "" : "." + decimalStr));
            } catch (Exception e) {
                AxDebug.warn(TAG, "amount=" + integerStr + "." + decimalStr);
            }
            logs.add(new TxTaskJson.TaskLog(holder.descView.getText().toString(), amt, holder.checkBoxView.isChecked()));
        }
        return logs;
    }

    /**
     * A new task is placed after the row TxTabList asked for (or on top), respacing the rows
     * below when needed; an existing task keeps its place and only its title and fields change.
     */
    private boolean saveTask() {
        // A title of only spaces counts as empty; the task is not saved and the screen stays open.
        final String title = mTitleView.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            AxToast.toast(AxToast.MsgType.WARN, this, R.string.MsgCalendarEnterTitle);
            return false;
        }

        final EventModel m = mTaskModel;
        // The stored title carries the task marker in front; mTaskTitle keeps the plain text for
        // display.
        m.mTitle = TxTaskJson.TODO_TITLE_MARKER + title;
        m.mTaskTitle = title;
        m.mDescription = mDescriptionView.getText().toString();
        m.mTaskChecked = mTaskCheckedView.isChecked();
        m.mTaskColorIndex = mColorIndex;
        m.mTaskDueDate = mDueDate;
        // The show-amount choice lives in the tag of showAmtView as an Integer and is unboxed
        // here.
        m.mTaskShowAmt = (int) mTaskHelper.showAmtView.getTag();
        m.mTaskLogs = readTaskLogs();
        try {
            // The total is parsed from the shown text; text that does not parse stores 0.
            m.mTaskTotal = Double.valueOf(mTaskHelper.totalAmtView.getText().toString());
        } catch (Exception e) {
            m.mTaskTotal = 0;
        }

        ContentValues values = new ContentValues();
        long dtstart = 0;
        // Only a new task queries its folder's rows in ascending dtstart order, which is the order
        // ExTaskHelper places the task in.
        if (mTaskInfo.eventId == -1) {
            Cursor cursor = getContentResolver().query(TxContentProvider.gGetUri(), TxContentProvider.TASK_PROJECTION,
                    TxTabList.getQuerySelectionByTopicIndex(mTaskInfo.topicIndex, mTaskInfo.typeIndex), null, " dtstart ASC ");
            ExTaskHelper.NewEventInfo newEv;
            try {
                newEv = ExTaskHelper.calculateEventDtstart(this, mTaskInfo, cursor);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            dtstart = newEv.dtstart;
            // -1: the rows below could not be moved, so the task goes on top of the folder.
            if (dtstart == -1) {
                dtstart = ExHelper.getNewEventStartTime(this, mTaskInfo.topicIndex, mTaskInfo.typeIndex);
            }
            // The level chosen with the placement is kept in the model and encoded into the
            // description below.
            m.mTaskLevel = newEv.level;

            // A new task row starts and ends at the same instant, carries the fixed task duration,
            // uses the topic index as calendar id and UTC, and stores colour 0 in both colour
            // columns.
            values.put(Events.DTSTART, dtstart);
            values.put(Events.DTEND, dtstart);
            values.put(Events.DURATION, ExControlRecord.TASKS_DURATION);
            values.put(Events.CALENDAR_ID, mTaskInfo.topicIndex);
            values.put(Events.EVENT_TIMEZONE, "UTC");
            values.put(Events.EVENT_COLOR, 0);
            values.put(Events.CALENDAR_COLOR, 0);
        }
        // An update writes only title and description, so an existing task keeps its dtstart and
        // its place in the folder.
        values.put(Events.TITLE, m.mTitle);
        values.put(Events.DESCRIPTION, TxTaskJson.copyEventModelToDescField(m));

        if (mTaskInfo.eventId == -1) {
            // A null Uri means the insert failed: an error is shown and the screen stays open.
            Uri uri = getContentResolver().insert(TxContentProvider.gGetUri(), values);
            if (uri == null) {
                AxToast.toast(AxToast.MsgType.ERROR, this, R.string.MsgSystemError);
                return false;
            }
            // The new row's id is taken from the returned Uri so the result can carry it.
            m.mEventId = ContentUris.parseId(uri);
            m.mStart = dtstart;
            mTaskInfo.eventId = m.mEventId;
        } else {
            getContentResolver().update(TxContentProvider.gGetUri(mTaskInfo.eventId), values, null, null);
        }
        AxDebug.info(TAG, "task saved id=" + mTaskInfo.eventId);

        Intent data = new Intent();
        // The result carries the id twice, as a long under the task extra and as a string under
        // extraEventID.
        data.putExtra(TxTabList.EXTRA_TASK_ID, mTaskInfo.eventId);
        data.putExtra(MyConst.EXTRA_EVENT_ID, String.valueOf(mTaskInfo.eventId));
        setResult(RESULT_OK, data);
        return true;
    }

    /**
     * Soft delete: the GTask row is marked 'D'.
     */
    private void deleteTask() {
        // The row is addressed by its id; the result then carries that id with an empty
        // extraEventID.
        getContentResolver().delete(TxContentProvider.gGetUri(mTaskInfo.eventId), null, null);
        Intent data = new Intent();
        data.putExtra(TxTabList.EXTRA_TASK_ID, mTaskInfo.eventId);
        data.putExtra(MyConst.EXTRA_EVENT_ID, "");
        setResult(RESULT_OK, data);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Event mode
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The event comes from a widget (CALL_EVENT_EDIT with its id, CALL_EVENT_ADD with a day) or
     * from extraEventID (empty or -1 for a new event), with the begin and end time extras of
     * CalendarContract for a new one.
     */
    private void onCreateEvent(Intent intent) {
        String eventIdStr = "";
        long begin = -1;
        long end = -1;
        // A widget caller is checked first; intent extras and data are read only when no widget
        // called.
        final MyActivityWithCustomBar.MyWidgetCaller caller = MyActivityWithCustomBar.getWidgetCaller(intent,
                new int[]{R.id.CALL_EVENT_ADD, R.id.CALL_EVENT_EDIT});
        if (caller != null) {
            if (caller.actionID == R.id.CALL_EVENT_EDIT) {
                eventIdStr = caller.eventId;
            } else {
                // The widget's day, at the next full hour of the current time.
                Calendar now = Calendar.getInstance();
                Calendar day = (Calendar) caller.calendar.clone();
                day.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                day.add(Calendar.HOUR_OF_DAY, 1);
                begin = day.getTimeInMillis();
            }
        } else {
            // The id extra may be of any type and is turned into text; without it, the id is the
            // last segment of the data Uri.
            Object idExtra = (intent.getExtras() == null) ? null : intent.getExtras().get(MyConst.EXTRA_EVENT_ID);
            if (idExtra != null) {
                eventIdStr = String.valueOf(idExtra);
            } else if (intent.getData() != null) {
                eventIdStr = String.valueOf(ContentUris.parseId(intent.getData()));
            }
            begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
            end = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, -1);
            mAllDayView.setChecked(intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        }
        try {
            // Text that is not a number, and any id of 0 or less, makes this a new event.
            mEventId = TextUtils.isEmpty(eventIdStr) ? -1 : Long.parseLong(eventIdStr);
        } catch (NumberFormatException e) {
            mEventId = -1;
        }
        if (mEventId <= 0) {
            mEventId = -1;
        }
        AxDebug.debug(TAG, "event id=" + mEventId + " begin=" + begin + " end=" + end);

        if (mEventId != -1) {
            // A missing event warns and closes the screen before any event view is wired.
            if (!loadEvent()) {
                AxToast.toast(AxToast.MsgType.WARN, this, R.string.exNotExist);
                finish();
                return;
            }
            findViewById(R.id.xmlExDelete).setVisibility(View.VISIBLE);
        } else {
            // Without an asked start, the start is the next full hour of now.
            if (begin <= 0) {
                Calendar now = Calendar.getInstance();
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                now.add(Calendar.HOUR_OF_DAY, 1);
                begin = now.getTimeInMillis();
            }
            // Times are shown and picked to the minute, so an asked start or end drops its seconds.
            begin -= begin % 60000L;
            // Example: an end of -1 gives -1 % 60000 = -1, so the end becomes 0; it is then before
            // the start and is set to one hour after it.
            end -= end % 60000L;
            if (end < begin) {
                end = begin + 3600000L;
            }
            mStart.setTimeInMillis(begin);
            mEnd.setTimeInMillis(end);
            mCalendarId = getDefaultCalendarId();

            // The preferred reminder minutes apply only to new events; the no-reminder value adds
            // none.
            final int noReminder = getResources().getInteger(R.integer.cxValueNoReminder);
            final int minutes = MyBasePref.getInt(this, R.string.cxKeyReminderMins,
                    getResources().getInteger(R.integer.cxValueDefaultReminderTime));
            if (minutes != noReminder) {
                mReminders.add(EventModel.ReminderEntry.valueOf(minutes, Reminders.METHOD_ALERT));
            }
        }

        findViewById(R.id.xmlExEventGroup).setVisibility(View.VISIBLE);
        mStartDateView.setOnClickListener(this);
        mStartTimeView.setOnClickListener(this);
        // A long press on the start time offers the preset periods instead of the time picker.
        mStartTimeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onClickPeriod();
                return true;
            }
        });
        mEndDateView.setOnClickListener(this);
        mEndTimeView.setOnClickListener(this);
        mCalendarView.setOnClickListener(this);
        findViewById(R.id.xmlExAddReminder).setOnClickListener(this);
        // Switching all day only changes what is shown; the times are kept and converted in
        // saveEvent.
        mAllDayView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showDateTime();
            }
        });

        // All views are filled once here; later changes refresh only the affected view.
        showDateTime();
        showCalendar();
        showColor();
        showReminders();
    }

    /**
     * The first editable calendar named as default in the preferences, else the first editable
     * one, else -1.
     */
    private long getDefaultCalendarId() {
        long id = CxHelper.getDefaultCalendarId(this);
        if (id != -1) {
            return id;
        }
        for (CxHelper.CalendarInfo info : CxHelper.getAllSyncCalendars(this)) {
            if (CxHelper.isEditableCalendar(info)) {
                // Calendar ids are held as text in CalendarInfo and parsed here.
                return Long.parseLong(info.id);
            }
        }
        return -1;
    }

    /**
     * Returns false when the query gives no cursor or no row. The reminders are read afterwards,
     * and a null reminder cursor still counts as loaded.
     */
    private boolean loadEvent() {
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, mEventId),
                ExHelper.EVENT_PROJECTION, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            mTitleView.setText(cursor.getString(cursor.getColumnIndex(Events.TITLE)));
            mDescriptionView.setText(cursor.getString(cursor.getColumnIndex(Events.DESCRIPTION)));
            mCalendarId = cursor.getLong(cursor.getColumnIndex(Events.CALENDAR_ID));
            mRrule = cursor.getString(cursor.getColumnIndex(Events.RRULE));
            final boolean allDay = cursor.getInt(cursor.getColumnIndex(Events.ALL_DAY)) != 0;
            final long dtstart = cursor.getLong(cursor.getColumnIndex(Events.DTSTART));
            long dtend = cursor.getLong(cursor.getColumnIndex(Events.DTEND));
            // Recurring events hold a DURATION instead of DTEND.
            if (dtend == 0) {
                // Example: a recurring timed event with DURATION "P3600S" gets an end one hour
                // after its start.
                dtend = dtstart + parseDuration(cursor.getString(cursor.getColumnIndex(Events.DURATION)));
            }
            if (allDay) {
                // All-day times are UTC midnights and DTEND is exclusive, so the shown end is
                // the day before it.
                setLocalDayFromUtc(mStart, dtstart);
                // Example: a one-day event stored from one UTC midnight to the next gives start
                // and end on the same day. The max keeps the end from going before the start when
                // dtend is not more than a day after dtstart.
                setLocalDayFromUtc(mEnd, Math.max(dtstart, dtend - 86400000L));
            } else {
                mStart.setTimeInMillis(dtstart);
                mEnd.setTimeInMillis(dtend);
            }
            mAllDayView.setChecked(allDay);

            // The stored colour is matched against COLOR_CODES; a colour not in the list leaves
            // -1, the calendar's own colour, and if several codes match, the last one wins.
            final int colorIndex = cursor.getColumnIndex(Events.EVENT_COLOR);
            if (!cursor.isNull(colorIndex)) {
                final int color = cursor.getInt(colorIndex);
                for (int i = 0; i < TxTaskJson.COLOR_CODES.length; i++) {
                    if (TxTaskJson.COLOR_CODES[i] == color) {
                        mColorIndex = i;
                    }
                }
            }
            mOriginalColorIndex = mColorIndex;
        } finally {
            cursor.close();
        }

        // Reminder columns are read by index, 1 for minutes and 2 for method, so
        // REMINDERS_PROJECTION must keep that order.
        Cursor reminders = getContentResolver().query(Reminders.CONTENT_URI, ExHelper.REMINDERS_PROJECTION,
                Reminders.EVENT_ID + "=?", new String[]{String.valueOf(mEventId)}, null);
        if (reminders != null) {
            try {
                while (reminders.moveToNext()) {
                    // Each row is added to both lists so later edits can be compared with what was
                    // loaded.
                    mReminders.add(EventModel.ReminderEntry.valueOf(reminders.getInt(1), reminders.getInt(2)));
                    mOriginalReminders.add(EventModel.ReminderEntry.valueOf(reminders.getInt(1), reminders.getInt(2)));
                }
            } finally {
                reminders.close();
            }
        }
        return true;
    }

    /**
     * Milliseconds of an RFC 2445 duration such as "P1S", "P3600S", "P1D", "P2W" or "PT1H30M".
     * Anything else gives what could be read, down to 0.
     */
    static long parseDuration(String duration) {
        // Digits build a number, and each letter applies that number in its unit and resets it, so
        // P and T contribute nothing. Example: "PT1H30M" gives 3600000 + 1800000 = 5400000.
        long millis = 0;
        if (TextUtils.isEmpty(duration)) {
            return millis;
        }
        long value = 0;
        for (int i = 0; i < duration.length(); i++) {
            char c = duration.charAt(i);
            if (Character.isDigit(c)) {
                value = value * 10 + (c - '0');
                continue;
            }
            switch (Character.toUpperCase(c)) {
                case 'W':
                    millis += value * 7 * 86400000L;
                    break;
                case 'D':
                    millis += value * 86400000L;
                    break;
                case 'H':
                    millis += value * 3600000L;
                    break;
                case 'M':
                    millis += value * 60000L;
                    break;
                case 'S':
                    millis += value * 1000L;
                    break;
                default:
                    break;
            }
            value = 0;
        }
        return millis;
    }

    /**
     * Keeps the calendar date of a UTC instant and sets it as local midnight; clear first resets
     * milliseconds and other fields. Example: UTC midnight at the start of a day becomes local
     * midnight of that same date in any zone.
     */
    private static void setLocalDayFromUtc(Calendar local, long utcMillis) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    }

    /**
     * The reverse of setLocalDayFromUtc: the local calendar date becomes the UTC midnight millis
     * of that date.
     */
    private static long getUtcDay(Calendar local) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return utc.getTimeInMillis();
    }

    private void showDateTime() {
        final boolean allDay = mAllDayView.isChecked();
        mStartDateView.setText(MyTime.sdf_YYYYMMDD.format(mStart.getTime()) + " " + MyTime.sdfEEE.format(mStart.getTime()));
        mEndDateView.setText(MyTime.sdf_YYYYMMDD.format(mEnd.getTime()) + " " + MyTime.sdfEEE.format(mEnd.getTime()));
        mStartTimeView.setText(String.format("%02d:%02d", mStart.get(Calendar.HOUR_OF_DAY), mStart.get(Calendar.MINUTE)));
        mEndTimeView.setText(String.format("%02d:%02d", mEnd.get(Calendar.HOUR_OF_DAY), mEnd.get(Calendar.MINUTE)));
        // INVISIBLE keeps the space of the time views, so the rows do not shift when all day is
        // toggled.
        mStartTimeView.setVisibility(allDay ? View.INVISIBLE : View.VISIBLE);
        mEndTimeView.setVisibility(allDay ? View.INVISIBLE : View.VISIBLE);
    }

    private void showCalendar() {
        String name = "";
        for (CxHelper.CalendarInfo info : CxHelper.getAllSyncCalendars(this)) {
            // The name is found by comparing ids as text; if no calendar matches, the
            // no-active-calendar text is shown.
            if (info != null && info.id.equals(String.valueOf(mCalendarId))) {
                name = info.displayName;
            }
        }
        mCalendarView.setText(TextUtils.isEmpty(name) ? getString(R.string.exNoActiveCalendar) : name);
    }

    private void showColor() {
        // Any index outside COLOR_CODES, -1 included, shows the calendar-colour text in the
        // title's text colour.
        if (mColorIndex < 0 || mColorIndex >= TxTaskJson.COLOR_CODES.length) {
            mColorView.setText(R.string.exColorOfCalendar);
            mColorView.setTextColor(mTitleView.getCurrentTextColor());
        } else {
            // ExPref's colour texts are indexed like COLOR_CODES, so one index gives both the
            // label and its colour.
            mColorView.setText(ExPref.getColorText(this)[mColorIndex]);
            mColorView.setTextColor(TxTaskJson.COLOR_CODES[mColorIndex]);
        }
    }

    private String getReminderName(int minutes) {
        // A code with a known name uses that name; other values show as minutes followed by the
        // minutes label.
        String name = EventActivity.MyEventReminder.getNameByCode(String.valueOf(minutes));
        return TextUtils.isEmpty(name) ? minutes + " " + getString(R.string.TxtRemindMinutes) : name;
    }

    /**
     * One row per reminder: tapping its text picks other minutes, its button removes it.
     */
    private void showReminders() {
        // All rows are rebuilt on every change, so the index each row captures always matches its
        // current place in mReminders.
        mRemindersContainer.removeAllViews();
        for (int i = 0; i < mReminders.size(); i++) {
            final int index = i;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView textView = new TextView(this);
            textView.setText(getReminderName(mReminders.get(i).getMinutes()));
            textView.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
            textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String[] codes = EventActivity.MyEventReminder.getCodes();
                    new AlertDialog.Builder(ExActivity.this)
                            .setItems(EventActivity.MyEventReminder.getNames(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the minutes change; the reminder keeps its method. The
                                    // picked code is parsed as an int.
                                    mReminders.set(index, EventModel.ReminderEntry.valueOf(Integer.parseInt(codes[which]),
                                            mReminders.get(index).getMethod()));
                                    showReminders();
                                }
                            }).show();
                }
            });
            row.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            ImageView removeView = new ImageView(this);
            removeView.setImageResource(R.drawable.svg_delete_green);
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a removal the rows are rebuilt, so the rows below it get new indexes.
                    mReminders.remove(index);
                    showReminders();
                }
            });
            int size = (int) (40 * getResources().getDisplayMetrics().density);
            row.addView(removeView, new LinearLayout.LayoutParams(size, size));

            mRemindersContainer.addView(row);
        }
    }

    /**
     * Sets the times from one of the four periods of ExPref (e.g. "09:00-13:00").
     */
    private void onClickPeriod() {
        // Each preference key holds one period's text, and getFrToTime turns the picked text into
        // start hour, start minute, end hour, end minute.
        final String[] keys = {
                getString(R.string.exKeyPeriodMorningFr),
                getString(R.string.exKeyPeriodLunchFr),
                getString(R.string.exKeyPeriodAfternoonFr),
                getString(R.string.exKeyPeriodNightFr)};
        final String[] names = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = ExPref.getPeriodTextFromPref(this, keys[i]);
        }
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int[] ftt = ExPref.getFrToTime(names[which]);
                mStart.set(Calendar.HOUR_OF_DAY, ftt[0]);
                mStart.set(Calendar.MINUTE, ftt[1]);
                // The end is first copied from the start so it lands on the start's day. Example:
                // "09:00-13:00" gives 09:00 to 13:00 on the start date, and all day is switched
                // off.
                mEnd.setTimeInMillis(mStart.getTimeInMillis());
                mEnd.set(Calendar.HOUR_OF_DAY, ftt[2]);
                mEnd.set(Calendar.MINUTE, ftt[3]);
                mAllDayView.setChecked(false);
                showDateTime();
            }
        }).show();
    }

    private void onClickCalendar() {
        // Only editable calendars are offered; with none, a warning is shown and nothing changes.
        final ArrayList<CxHelper.CalendarInfo> editable = new ArrayList<>();
        for (CxHelper.CalendarInfo info : CxHelper.getAllSyncCalendars(this)) {
            if (CxHelper.isEditableCalendar(info)) {
                editable.add(info);
            }
        }
        if (editable.size() == 0) {
            AxToast.toast(AxToast.MsgType.WARN, this, R.string.exNoActiveCalendar);
            return;
        }
        String[] names = new String[editable.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = editable.get(i).displayName;
        }
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCalendarId = Long.parseLong(editable.get(which).id);
                showCalendar();
            }
        }).show();
    }

    /**
     * An event may go back to its calendar's colour (the first item); a task always has one of the
     * four colours.
     */
    private void onClickColor() {
        final String[] colorTexts = ExPref.getColorText(this);
        // Events get an extra first item for the calendar's colour, which shifts the dialog
        // positions by one. Example: for an event, item 0 gives -1 and item 1 gives colour 0; for
        // a task, item 1 gives colour 1.
        final int offset = mIsTaskMode ? 0 : 1;
        final String[] items = new String[colorTexts.length + offset];
        if (!mIsTaskMode) {
            items[0] = getString(R.string.exColorOfCalendar);
        }
        System.arraycopy(colorTexts, 0, items, offset, colorTexts.length);
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mColorIndex = which - offset;
                showColor();
            }
        }).show();
    }

    /**
     * Start and end are written with the picked times; an end left before the start is refused
     * when saving.
     */
    private void pickDate(final Calendar target, final boolean keepDuration) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The duration is measured before the change. target.set keeps the time of day,
                // and the start pickers pass keepDuration so the end moves with the start.
                // Example: start 10:00, end 11:00, start moved to the next day gives an end of
                // 11:00 on that day.
                long duration = mEnd.getTimeInMillis() - mStart.getTimeInMillis();
                target.set(year, month, dayOfMonth);
                if (keepDuration) {
                    mEnd.setTimeInMillis(mStart.getTimeInMillis() + duration);
                }
                showDateTime();
            }
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final Calendar target, final boolean keepDuration) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Example: start 10:00 and end 11:30; setting the start to 14:00 with keepDuration
                // moves the end to 15:30.
                long duration = mEnd.getTimeInMillis() - mStart.getTimeInMillis();
                target.set(Calendar.HOUR_OF_DAY, hourOfDay);
                target.set(Calendar.MINUTE, minute);
                if (keepDuration) {
                    mEnd.setTimeInMillis(mStart.getTimeInMillis() + duration);
                }
                showDateTime();
            }
        }, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    private void pickDueDate() {
        final Calendar due = Calendar.getInstance();
        try {
            // An empty or unreadable due date fails to parse, and the picker opens on today.
            due.setTime(MyTime.sdfYYYYMMDD.parse(mDueDate));
        } catch (Exception e) {
            // no due date yet: start from today
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                due.set(year, month, dayOfMonth);
                mDueDate = MyTime.sdfYYYYMMDD.format(due.getTime());
                showDueDate();
            }
        }, due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Inserts or updates the event and replaces its reminders in one batch. All-day events are
     * stored in UTC from midnight to the midnight after the end day; a recurring event keeps its
     * rule and gets a DURATION in place of DTEND.
     */
    private boolean saveEvent() {
        // Without write permission nothing is saved and the screen stays open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            AxToast.toast(AxToast.MsgType.WARN, this, R.string.gxAppPref_NoCalendarPermission);
            return false;
        }
        final String title = mTitleView.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            AxToast.toast(AxToast.MsgType.WARN, this, R.string.MsgCalendarEnterTitle);
            return false;
        }
        // An event needs a calendar; -1 comes from having no editable calendar.
        if (mCalendarId == -1) {
            AxToast.toast(AxToast.MsgType.WARN, this, R.string.exNoActiveCalendar);
            return false;
        }

        final boolean allDay = mAllDayView.isChecked();
        final long dtstart;
        final long dtend;
        final String timezone;
        if (allDay) {
            // All-day events run from the UTC midnight of the start date to the UTC midnight after
            // the end date. Example: start and end on the same date give a span of 86400000.
            dtstart = getUtcDay(mStart);
            dtend = getUtcDay(mEnd) + 86400000L;
            timezone = "UTC";
        } else {
            dtstart = mStart.getTimeInMillis();
            dtend = mEnd.getTimeInMillis();
            // Timed events are stored with the device's default zone id.
            timezone = TimeZone.getDefault().getID();
        }
        // An end equal to the start is allowed; only an earlier end is refused.
        if (dtend < dtstart) {
            AxToast.toast(AxToast.MsgType.WARN, this, R.string.MsgWrongFromTo);
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, mCalendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DESCRIPTION, mDescriptionView.getText().toString());
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.DTSTART, dtstart);
        values.put(Events.EVENT_TIMEZONE, timezone);
        // The alarm flag follows whether any reminder is left.
        values.put(Events.HAS_ALARM, mReminders.size() > 0 ? 1 : 0);
        if (TextUtils.isEmpty(mRrule)) {
            values.put(Events.DTEND, dtend);
            if (mEventId != -1) {
                // On an update, any DURATION left from earlier is cleared so the event keeps only
                // DTEND.
                values.putNull(Events.DURATION);
            }
        } else {
            // Example: a recurring 90-minute event gives "P5400S", and a recurring two-day all-day
            // event gives "P2D".
            values.put(Events.DURATION, allDay
                    ? "P" + ((dtend - dtstart) / 86400000L) + "D"
                    : "P" + ((dtend - dtstart) / 1000L) + "S");
            values.putNull(Events.DTEND);
        }
        if (mColorIndex != mOriginalColorIndex) {
            // -1 stores a null colour, so the event goes back to its calendar's colour.
            if (mColorIndex == -1) {
                values.putNull(Events.EVENT_COLOR);
            } else {
                values.put(Events.EVENT_COLOR, TxTaskJson.COLOR_CODES[mColorIndex]);
            }
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        if (mEventId == -1) {
            ops.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(values).build());
            // The reminder operations reference result 0, the event insert at the head of ops, so
            // they can be added in the same batch before the new id is known.
            ExHelper.saveRemindersWithBackRef(ops, 0, mReminders, mOriginalReminders, false);
        } else {
            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Events.CONTENT_URI, mEventId))
                    .withValues(values).build());
            if (!mReminders.equals(mOriginalReminders)) {
                // Changed reminders are replaced as a whole: all of the event's rows are deleted,
                // then each current entry is inserted.
                ops.add(ContentProviderOperation.newDelete(Reminders.CONTENT_URI)
                        .withSelection(Reminders.EVENT_ID + "=?", new String[]{String.valueOf(mEventId)}).build());
                for (EventModel.ReminderEntry re : mReminders) {
                    ops.add(ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
                            .withValue(Reminders.EVENT_ID, mEventId)
                            .withValue(Reminders.MINUTES, re.getMinutes())
                            .withValue(Reminders.METHOD, re.getMethod()).build());
                }
            }
        }

        try {
            ContentProviderResult[] results = getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
            if (mEventId == -1) {
                // results[0] is the event insert, so its Uri carries the new id.
                mEventId = ContentUris.parseId(results[0].uri);
            }
        } catch (Exception e) {
            AxDebug.error(TAG, "saveEvent " + e.getMessage());
            AxToast.toast(AxToast.MsgType.ERROR, this, R.string.MsgSystemError);
            return false;
        }
        AxDebug.info(TAG, "event saved id=" + mEventId);

        Intent data = new Intent();
        data.putExtra(MyConst.EXTRA_EVENT_ID, String.valueOf(mEventId));
        setResult(RESULT_OK, data);
        // The result is set first, then CalendarController is told the calendar data changed.
        CalendarController.getInstance(this).sendEvent(-1, this, 128L);
        return true;
    }

    private void deleteEvent() {
        // The event is deleted by id, and the result carries an empty extraEventID.
        getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, mEventId), null, null);
        Intent data = new Intent();
        data.putExtra(MyConst.EXTRA_EVENT_ID, "");
        setResult(RESULT_OK, data);
        CalendarController.getInstance(this).sendEvent(-1, this, 128L);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Both modes
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean save() {
        return mIsTaskMode ? saveTask() : saveEvent();
    }

    private void askDelete() {
        // The delete runs only on confirmation, and the screen then closes in either mode.
        new AlertDialog.Builder(this)
                .setMessage(R.string.exDeleteConfirm)
                .setPositiveButton(R.string.BtnDelete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mIsTaskMode) {
                            deleteTask();
                        } else {
                            deleteEvent();
                        }
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xmlExSave:
                // The screen closes only when the save succeeded, so a warning leaves the edits in
                // place.
                if (save()) {
                    finish();
                }
                break;
            case R.id.xmlExDelete:
                askDelete();
                break;
            case R.id.xmlExColor:
                onClickColor();
                break;
            case R.id.xmlExDueDate:
                pickDueDate();
                break;
            case R.id.xmlExStartDate:
                // Start pickers keep the duration; end pickers change only the end.
                pickDate(mStart, true);
                break;
            case R.id.xmlExStartTime:
                pickTime(mStart, true);
                break;
            case R.id.xmlExEndDate:
                pickDate(mEnd, false);
                break;
            case R.id.xmlExEndTime:
                pickTime(mEnd, false);
                break;
            case R.id.xmlExCalendar:
                onClickCalendar();
                break;
            case R.id.xmlExAddReminder: {
                // A new reminder uses the default minutes with the alert method and appears at the
                // end of the list.
                int minutes = getResources().getInteger(R.integer.cxValueDefaultReminderTime);
                mReminders.add(EventModel.ReminderEntry.valueOf(minutes, Reminders.METHOD_ALERT));
                showReminders();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Back saves and leaves when ExPref's exit option is 0 (the default) and a title was typed;
     * with option 1, or with no title, it leaves without saving.
     */
    @Override
    public void onBackPressed() {
        // A failed save keeps the screen open, so Back then does not discard the edits.
        if (MyBasePref.getInt(this, R.string.exKeyExitOptions, 0) == 0
                && mTitleView.getText().toString().trim().length() > 0) {
            if (save()) {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }
}
