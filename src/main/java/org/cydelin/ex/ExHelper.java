package org.cydelin.ex;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.ArrayList;

import org.cydelin.calendar.EventModel;
import org.cydelin.share.AxDebug;
import org.cydelin.tx.TxContentProvider;

/**
 * Shared calendar columns and helpers of the event editor, the event copy and the task tables.
 */
public class ExHelper {
    private static final String TAG = "ExHelper";

    /**
     * Event columns read by the editor, the copy (which drops the sync, owner and calendar-level
     * columns again before it inserts) and the move of old calendar tasks into GTask (which reads
     * the task columns by name).
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            /* 0 */Events._ID,
            /* 1 */Events.TITLE,
            /* 2 */Events.DESCRIPTION,
            /* 3 */Events.EVENT_LOCATION,
            /* 4 */Events.ALL_DAY,
            /* 5 */Events.HAS_ALARM,
            /* 6 */Events.CALENDAR_ID,
            /* 7 */Events.DTSTART,
            /* 8 */Events.DTEND,
            /* 9 */Events.DURATION,
            /*10 */Events.EVENT_TIMEZONE,
            /*11 */Events.RRULE,
            /*12 */Events._SYNC_ID,
            /*13 */Events.AVAILABILITY,
            /*14 */Events.ACCESS_LEVEL,
            /*15 */Events.OWNER_ACCOUNT,
            /*16 */Events.HAS_ATTENDEE_DATA,
            /*17 */Events.ORGANIZER,
            /*18 */Events.GUESTS_CAN_MODIFY,
            /*19 */Events.STATUS,
            /*20 */Events.CALENDAR_COLOR,
            /*21 */Events.EVENT_COLOR,
            /*22 */Events.EVENT_COLOR_KEY,
            /*23 */Events.CALENDAR_DISPLAY_NAME,
            /*24 */Events.CALENDAR_TIME_ZONE,
            /*25 */Events.SYNC_EVENTS,
    };

    /**
     * Column 1 is the minutes and column 2 the method, as ReminderEntry.valueOf takes them.
     */
    public static final String[] REMINDERS_PROJECTION = new String[]{
            /* 0 */Reminders._ID,
            /* 1 */Reminders.MINUTES,
            /* 2 */Reminders.METHOD,
    };

    /**
     * Start time for a new task placed on top of the folder typeIndex of topic topicIndex:
     * TIME_INTERVAL before its first task, or the middle of the folder's day when it is empty.
     * When the top of the day is already reached, the first task's start is reused.
     */
    public static long getNewEventStartTime(Context context, int topicIndex, int typeIndex) {
        long newDtstart = ExControlRecord.getTasksMidTime(typeIndex);
        Cursor cursor = TxContentProvider.getGTaskDbInstance(context).getTasks(null,
                new String[]{Events.DTSTART},
                Events.CALENDAR_ID + " = ? AND " + Events.DTSTART + " >= ? AND " + Events.DTSTART + " <= ? AND "
                        + Events.TITLE + " LIKE ?",
                new String[]{String.valueOf(topicIndex),
                        String.valueOf(ExControlRecord.getTasksBegTime(typeIndex)),
                        String.valueOf(ExControlRecord.getTasksEndTime(typeIndex)),
                        ":::%"},
                Events.DTSTART + " ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long firstDtstart = cursor.getLong(0);
                    newDtstart = ExTaskHelper.noMillsec(firstDtstart - ExTaskHelper.TIME_INTERVAL);
                    if (newDtstart < ExControlRecord.getTasksBegTime(typeIndex)) {
                        newDtstart = ExTaskHelper.noMillsec(firstDtstart);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        AxDebug.debug(TAG, "getNewEventStartTime=" + newDtstart);
        return newDtstart;
    }

    /**
     * Adds the operations that replace the reminders of the event inserted (or updated) by the
     * operation at eventIdIndex: the old rows are deleted and each reminder is inserted, both
     * pointing at that operation's result. Nothing is added when the lists are equal, unless
     * forceSave is set.
     */
    public static void saveRemindersWithBackRef(ArrayList<ContentProviderOperation> ops,
                                                int eventIdIndex, ArrayList<EventModel.ReminderEntry> reminders,
                                                ArrayList<EventModel.ReminderEntry> originalReminders, boolean forceSave) {
        if (reminders.equals(originalReminders) && !forceSave) {
            return;
        }

        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(Reminders.CONTENT_URI);
        b.withSelection(Reminders.EVENT_ID + "=?", new String[1]);
        b.withSelectionBackReference(0, eventIdIndex);
        ops.add(b.build());

        ContentValues values = new ContentValues();
        for (int i = 0; i < reminders.size(); i++) {
            EventModel.ReminderEntry re = reminders.get(i);

            values.clear();
            values.put(Reminders.MINUTES, re.getMinutes());
            values.put(Reminders.METHOD, re.getMethod());
            b = ContentProviderOperation.newInsert(Reminders.CONTENT_URI).withValues(values);
            b.withValueBackReference(Reminders.EVENT_ID, eventIdIndex);
            ops.add(b.build());
        }
    }
}
