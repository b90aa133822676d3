/*
 * Copies one calendar event either into another calendar or onto a list of dates, with its
 * reminders. Both entry points fill a CopyEventInfo that travels as the query cookie. copyEvent
 * loads the source row asynchronously and turns it into insert values with an explicit end time;
 * when the event has an alarm, it loads the reminders in a second query before calling
 * copyAllEvents. copyAllEvents builds one batch of event inserts plus reminder operations that
 * reference them by index, starts it only with WRITE_CALENDAR, and shows a toast. A second later
 * it sends the source start time through CalendarController. The dialog methods and adapters let
 * the user pick the target calendar.
 */
package org.cydelin.ex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.cydelin.calendar.AsyncQueryService;
import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.EventModel;
import org.cydelin.calendar.Utils;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxHelper;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class ExCopyEvent {
    /**
     * Query tokens; TOKEN_TIME_EVENT_QUERY sends copyAllEvents down the date-copy branch, and any
     * other token copies into info.calendarId.
     */
    public static final int TOKEN_CAL_EVENT_QUERY = 0x15e;
    public static final int TOKEN_TIME_EVENT_QUERY = 0x226;

    /**
     * Builds the batch from info.cv, info.startTime, info.duration and info.reminders, all of
     * which copyEvent fills before calling here.
     */
    private static void copyAllEvents(final CopyEventInfo info) {
        final ArrayList<ContentProviderOperation> operationList = new ArrayList();
        final ArrayList<EventModel.ReminderEntry> reminders = new ArrayList();
        if (info.token == TOKEN_TIME_EVENT_QUERY) {
            for (int i = 0; i < info.copyToTimes.size(); i++) {
                // The index the next event insert will take in the batch, passed on so reminder
                // operations can refer to the new event's ID.
                int reminderBackRef = operationList.size();
                // Each copy starts at the source's time of day on its picked date.
                Calendar picked = info.copyToTimes.get(i), start = (Calendar) info.startTime.clone();
                // Fields are set in the source event's time zone, so the hour and minute are kept
                // in that zone even if the picked Calendar uses another. Only DTSTART and DTEND of
                // the reused cv change between copies.
                start.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
                long startTimeInMillis = start.getTimeInMillis();
                info.cv.put(Events.DTSTART, startTimeInMillis);
                info.cv.put(Events.DTEND, startTimeInMillis + info.duration);
                operationList.add(ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI).withValues(info.cv).build());
                // In this branch reminder operations are added only when the source had HAS_ALARM
                // set to 1.
                if (info.anyReminders) {
                    ExHelper.saveRemindersWithBackRef(operationList, reminderBackRef, info.reminders, reminders, false);
                }
            }
        } else {
            int reminderBackRef = operationList.size();
            // Calendar copy: one insert into calendarId, without the source's event color and
            // color key.
            info.cv.put(Events.CALENDAR_ID, String.valueOf(info.calendarId));
            info.cv.remove(CalendarContract.Events.EVENT_COLOR);
            info.cv.remove(CalendarContract.Events.EVENT_COLOR_KEY);
            operationList.add(ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI).withValues(info.cv).build());
            ExHelper.saveRemindersWithBackRef(operationList, reminderBackRef, info.reminders, reminders, false);
        }
        // Without WRITE_CALENDAR no batch starts, but the toast and the delayed event below still
        // run.
        if (ContextCompat.checkSelfPermission(info.activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            AsyncQueryService service = new AsyncQueryService(info.activity);
            // The batch is applied under the "com.android.calendar" authority with no delay.
            service.startBatch(service.getNextToken(), null, "com.android.calendar", operationList, 0L);
        }
        AxToast.toast(AxToast.MsgType.DETAIL, info.activity, R.string.exCopyComplete);
        // After one second, the source start time is passed to CalendarController.sendEvent.
        AxTools.runLater(1000L, new Runnable() {
            public void run() {
                CalendarController.getInstance(info.activity).sendEvent(-1, this, 128L, info.startTime);
            }
        });
    }

    /**
     * Queries the source row by _id with info as cookie; a null, closed or empty result ends
     * quietly with no copy and no toast.
     */
    private static void copyEvent(final CopyEventInfo info) {
        new AsyncQueryHandler(info.activity.getContentResolver()) {
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return;
                }
                try {
                    CopyEventInfo info = (CopyEventInfo) cookie;
                    cursor.moveToFirst();
                    int ix = 0;
                    // Copies each column into cv by Cursor type: 1 integer, 2 float, 3 string, 4
                    // blob. Null columns (type 0) hit default and are left out. _id, sync,
                    // organizer, owner and calendar display columns are skipped, so the provider
                    // assigns a new ID.
                    while (ix < cursor.getColumnCount()) {
                        String name = cursor.getColumnName(ix);
                        if (!(name.equalsIgnoreCase(Events._ID) ||
                                name.equalsIgnoreCase(Events.SYNC_EVENTS) ||
                                name.equalsIgnoreCase(Events._SYNC_ID) ||
                                name.equalsIgnoreCase(Events.GUESTS_CAN_MODIFY) ||
                                name.equalsIgnoreCase(Events.ORGANIZER) ||
                                name.equalsIgnoreCase(Events.OWNER_ACCOUNT) ||
                                name.equalsIgnoreCase("calendar_color") ||
                                name.equalsIgnoreCase(CalendarContract.Events.CALENDAR_TIME_ZONE) ||
                                name.equalsIgnoreCase("calendar_displayName")
                        )) {
                            switch (cursor.getType(ix)) {
                                case 1:
                                    info.cv.put(cursor.getColumnName(ix), cursor.getLong(ix));
                                    break;
                                case 2:
                                    info.cv.put(cursor.getColumnName(ix), cursor.getFloat(ix));
                                    break;
                                case 3:
                                    info.cv.put(cursor.getColumnName(ix), cursor.getString(ix));
                                    break;
                                case 4:
                                    info.cv.put(cursor.getColumnName(ix), cursor.getBlob(ix));
                                    break;
                                default:
                                    break;
                            }
                        }
                        ix++;
                    }
                    info.cv.put(Events.HAS_ATTENDEE_DATA, 1);
                    info.cv.put(Events.STATUS, 1);
                    // The start time is held as a Calendar in the event's own zone, or the device
                    // default when none is stored; copyAllEvents clones it for date copies.
                    info.dtStart = cursor.getLong(cursor.getColumnIndex(Events.DTSTART));
                    String eventTimezone = cursor.getString(cursor.getColumnIndex(Events.EVENT_TIMEZONE));
                    Calendar calendar = Calendar.getInstance(eventTimezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(eventTimezone));
                    info.startTime = calendar;
                    info.startTime.setTimeInMillis(info.dtStart);
                    // DURATION is in cv only when the source value was non-null, because null
                    // columns were skipped; then it is parsed, otherwise duration is DTEND minus
                    // DTSTART. E.g. DTSTART 1000 and DTEND 3601000 give 3600000 ms.
                    if (info.cv.containsKey(Events.DURATION)) {
                        info.duration = ExActivity.parseDuration(cursor.getString(cursor.getColumnIndex(Events.DURATION)));
                    } else {
                        info.duration = cursor.getLong(cursor.getColumnIndex(Events.DTEND)) - info.dtStart;
                    }
                    // Every copy then carries an explicit DTEND and a null DURATION instead of the
                    // source's duration string.
                    info.cv.put(Events.DURATION, (String) null);
                    info.cv.put(Events.DTEND, info.dtStart + info.duration);
                    info.cv.put(Events.EVENT_TIMEZONE, eventTimezone);
                    // Only a copied HAS_ALARM of 1 triggers the reminder query.
                    if (info.cv.containsKey(Events.HAS_ALARM) && info.cv.getAsInteger(Events.HAS_ALARM).intValue() == 1) {
                        info.anyReminders = true;
                    }
                    if (info.anyReminders) {
                        Uri remindersUri = Reminders.CONTENT_URI;
                        String[] selectionArgs = new String[]{Long.toString(info.frEventId)};
                        // Loads the source's reminder rows from columns 1 and 2 of
                        // REMINDERS_PROJECTION, sorts them and then copies; QueryHandler closes
                        // this cursor, and a null result means copyAllEvents is never called.
                        new ExControlRecord.QueryHandler(info.activity.getContentResolver(), new ExControlRecord.QueryInterface() {

                            public 	void onComplete(int token, Object cookie, Cursor cursor) {
                                if (cursor != null) {
                                    CopyEventInfo info = (CopyEventInfo) cookie;
                                    while (cursor.moveToNext()) {
                                        EventModel.ReminderEntry re = EventModel.ReminderEntry.valueOf(cursor.getInt(1), cursor.getInt(2));
                                        info.reminders.add(re);
                                    }
                                    Collections.sort(info.reminders);
                                    copyAllEvents(info);
                                }
                            }
                        }).startQuery(info.token, info, remindersUri, ExHelper.REMINDERS_PROJECTION, "event_id=?", selectionArgs, null);
                    } else {
                        copyAllEvents(info);
                    }
                } catch (Exception ex) {
                    AxToast.toast(AxToast.MsgType.ERROR, info.activity, ex.getMessage());
                } finally {
                    // The source event cursor is closed here on every path; the reminder query has
                    // its own cursor.
                    if (!cursor.isClosed()) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
        }.startQuery(info.token, info, Events.CONTENT_URI, ExHelper.EVENT_PROJECTION, "_id = " + info.frEventId, null, " dtstart ASC ");
    }

    /**
     * Copies into another calendar; the token routes copyAllEvents to its single-insert branch.
     */
    public static void copyEventToDiffCalendar(Activity activity, long frEventId, int calendarId) {
        CopyEventInfo info = new CopyEventInfo();
        info.frEventId = frEventId;
        info.calendarId = calendarId;
        info.activity = activity;
        info.token = TOKEN_CAL_EVENT_QUERY;
        copyEvent(info);
    }

    /**
     * The list is shallow-cloned, so later changes to the caller's list don't change which dates
     * are copied; the Calendar objects themselves are shared.
     */
    public static void copyEventToDiffTimes(Activity activity, long frEventId, ArrayList<Calendar> times) {
        CopyEventInfo info = new CopyEventInfo();
        info.frEventId = frEventId;
        info.copyToTimes = (ArrayList<Calendar>) times.clone();
        info.activity = activity;
        info.token = TOKEN_TIME_EVENT_QUERY;
        copyEvent(info);
    }

    /**
     * Picker over CalendarInfo entries. A calendar with access level below 500, or one not
     * visible, gets an explanatory alert and the picker stays open; otherwise the copy starts and
     * the picker closes.
     */
    public static void onClickCopyToOtherCalendar(final Activity activity, CxHelper.CalendarInfo[] infoArray, final long frEventId) {
        final CalendarInfoAdapter adapter = new CalendarInfoAdapter(activity, R.layout.calendars_dropdown_item, infoArray);
        Builder builder = new Builder(activity, 3);
        builder.setAdapter(adapter, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CxHelper.CalendarInfo entry = (CxHelper.CalendarInfo) adapter.getItem(which);
                String calendarName = entry.displayName;
                boolean allowModify = entry.accessLevel >= 500;
                boolean visible = entry.visible;
                if (!allowModify || !visible) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(calendarName);
                    builder.setMessage(R.string.exCalendarNotAccessible);
                    builder.show();
                } else {
                    copyEventToDiffCalendar(activity, frEventId, Integer.valueOf(entry.id));
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.cancel), null);
        builder.show();
    }

    /**
     * Same picker built on a calendars cursor; nothing is shown when the cursor is null or
     * frEventId is -1. On a click the cursor needs display name, access level, visible and _id
     * columns, or getColumnIndexOrThrow throws.
     */
    public static void onClickCopyToOtherCalendar(final Activity activity, Cursor c, final long frEventId) {
        if (c != null && frEventId != -1) {
            final CalendarCursorAdapter adapter = new CalendarCursorAdapter(activity, R.layout.calendars_dropdown_item, c);
            Builder builder = new Builder(activity, 3);
            builder.setAdapter(adapter, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Cursor entry = (Cursor) adapter.getItem(which);
                    String calendarName = entry.getString(entry.getColumnIndexOrThrow("calendar_displayName"));
                    boolean allowModify = entry.getInt(entry.getColumnIndexOrThrow("calendar_access_level")) >= 500;
                    boolean visible = entry.getInt(entry.getColumnIndexOrThrow(Events.VISIBLE)) == 1;
                    if (!allowModify || !visible) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(calendarName);
                        builder.setMessage(R.string.exCalendarNotAccessible);
                        builder.show();
                    } else {
                        int calIdCol = entry.getColumnIndexOrThrow(BaseColumns._ID);
                        copyEventToDiffCalendar(activity, frEventId, entry.getInt(calIdCol));
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(activity.getString(android.R.string.cancel), null);
            builder.show();
        }
    }

    /**
     * State carried through both async queries as the cookie; the entry point and copyEvent write
     * it, then copyAllEvents reads it.
     */
    private static class CopyEventInfo {
        /**
         * Source start in the event's time zone; also the value sent to CalendarController after
         * copying.
         */
        public Calendar startTime;
        /**
         * Event length in milliseconds, added to each copy's start to give DTEND.
         */
        public long duration;
        public long frEventId;
        public Activity activity;
        public int calendarId;
        public long dtStart;
        public int token;
        /**
         * Target dates, used only with TOKEN_TIME_EVENT_QUERY; calendarId is used only for
         * calendar copies.
         */
        public ArrayList<Calendar> copyToTimes;
        /**
         * Insert values built from the source row; copyAllEvents changes them for each copy before
         * adding an insert.
         */
        public ContentValues cv;
        public boolean anyReminders;
        public ArrayList<EventModel.ReminderEntry> reminders;

        public CopyEventInfo() {
            cv = new ContentValues();
            anyReminders = false;
            reminders = new ArrayList();
        }
    }

    /**
     * Array-backed adapter that draws each CalendarInfo in the same row layout the cursor adapter
     * uses.
     */
    private static class CalendarInfoAdapter extends ArrayAdapter {
        private final CxHelper.CalendarInfo[] mCalenarInfo;
        private final int mResourceId;

        public CalendarInfoAdapter(Context context, int resource, CxHelper.CalendarInfo[] objects) {
            super(context, resource, objects);
            mResourceId = resource;
            mCalenarInfo = objects;
        }

        /**
         * The count comes from the array given to the constructor.
         */
        public int getCount() {
            return mCalenarInfo.length;
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(mResourceId, null);
            } else {
                view = convertView;
            }
            View colorView = view.findViewById(R.id.color);
            if (colorView != null) {
                // The stored color goes through Utils.getDisplayColorFromColor before display.
                colorView.setBackgroundColor(Utils.getDisplayColorFromColor(mCalenarInfo[position].color));
            }
            TextView nameTextView = (TextView) view.findViewById(R.id.calendar_name);
            if (nameTextView != null) {
                nameTextView.setText(mCalenarInfo[position].displayName);
                TextView accountTextView = (TextView) view.findViewById(R.id.account_name);
                if (accountTextView != null) {
                    accountTextView.setText(mCalenarInfo[position].accountName);
                    accountTextView.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Binds calendar rows from a cursor; the drop-down always uses calendars_dropdown_item, even
     * when another layout is given for the closed view.
     */
    public static class CalendarCursorAdapter extends ResourceCursorAdapter {
        public CalendarCursorAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);

            if (layout != R.layout.calendars_dropdown_item) {
                setDropDownViewResource(R.layout.calendars_dropdown_item);
            }
        }

        /**
         * All three column indexes are looked up before any view check, so a cursor lacking
         * calendar_color, calendar_displayName or the owner account column throws here. The
         * account line shows the owner account.
         */
        public void bindView(View view, Context context, Cursor cursor) {
            View colorView = view.findViewById(R.id.color);
            int colorColumn = cursor.getColumnIndexOrThrow("calendar_color");
            int colNameIndex = cursor.getColumnIndexOrThrow("calendar_displayName");
            int colOwnerIndex = cursor.getColumnIndexOrThrow(Events.OWNER_ACCOUNT);
            if (colorView != null) {
                colorView.setBackgroundColor(Utils.getDisplayColorFromColor(cursor.getInt(colorColumn)));
            }
            TextView nameTextView = (TextView) view.findViewById(R.id.calendar_name);
            if (nameTextView != null) {
                nameTextView.setText(cursor.getString(colNameIndex));
                TextView accountTextView = (TextView) view.findViewById(R.id.account_name);
                if (accountTextView != null) {
                    accountTextView.setText(cursor.getString(colOwnerIndex));
                    accountTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
