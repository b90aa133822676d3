package org.cydelin.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.io.Serializable;
import java.util.ArrayList;

import org.cydelin.tx.TxTaskJson;

/**
 * The data of one calendar event as the editors and the task lists use it, including the task
 * fields kept in the event's description (see TxTaskJson).
 */
public class EventModel implements Serializable {
    private static final long serialVersionUID = 2918373592618047291L;

    public long mEventId = -1;
    public String mTitle;
    public String mDescription;
    public long mStart = -1;

    public String mTaskTitle;
    public int mTaskLevel;
    public double mTaskTotal;
    public int mTaskColorIndex;
    public boolean mTaskChecked;
    public int mTaskShowAmt;
    public String mTaskDueDate;
    public int mTaskSyncFlag;
    public int mTaskType;
    public ArrayList<TxTaskJson.TaskLog> mTaskLogs = new ArrayList<>();

    public EventModel() {
    }

    /**
     * Takes the event id from an events uri in the intent's data, the title and description from
     * the Events.TITLE and Events.DESCRIPTION extras and the start from EXTRA_EVENT_BEGIN_TIME.
     * The task fields are read from the description.
     */
    public EventModel(Context context, Intent intent) {
        this();
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data != null && data.toString().startsWith(Events.CONTENT_URI.toString())) {
            try {
                mEventId = ContentUris.parseId(data);
            } catch (RuntimeException e) {
                mEventId = -1;
            }
        }
        mStart = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
        String title = intent.getStringExtra(Events.TITLE);
        if (title != null) {
            mTitle = title;
        }
        String description = intent.getStringExtra(Events.DESCRIPTION);
        if (description != null) {
            TxTaskJson.copyDescFieldToModel(description, this);
        }
    }

    public void clear() {
        mEventId = -1;
        mTitle = null;
        mDescription = null;
        mStart = -1;
        mTaskTitle = null;
        mTaskLevel = 0;
        mTaskTotal = 0;
        mTaskColorIndex = 0;
        mTaskChecked = false;
        mTaskShowAmt = 0;
        mTaskDueDate = null;
        mTaskSyncFlag = 0;
        mTaskType = 0;
        mTaskLogs = new ArrayList<>();
    }

    /**
     * A reminder: minutes before the event and the method (Reminders.METHOD_*). Sorted by
     * minutes, then method.
     */
    public static class ReminderEntry implements Serializable, Comparable<ReminderEntry> {
        private static final long serialVersionUID = 3164918207343962485L;
        private final int mMinutes;
        private final int mMethod;

        private ReminderEntry(int minutes, int method) {
            mMinutes = minutes;
            mMethod = method;
        }

        public static ReminderEntry valueOf(int minutes, int method) {
            return new ReminderEntry(minutes, method);
        }

        public int getMinutes() {
            return mMinutes;
        }

        public int getMethod() {
            return mMethod;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ReminderEntry)) {
                return false;
            }
            ReminderEntry re = (ReminderEntry) obj;
            return re.mMinutes == mMinutes && re.mMethod == mMethod;
        }

        @Override
        public int hashCode() {
            return mMinutes * 10 + mMethod;
        }

        @Override
        public int compareTo(ReminderEntry re) {
            if (re.mMinutes != mMinutes) {
                return mMinutes - re.mMinutes;
            }
            return mMethod - re.mMethod;
        }
    }
}
