package org.cydelin.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import java.util.ArrayList;

import org.cydelin.tx.TxTaskJson;

/**
 * One instance of a calendar event, as the month rows, the day panel and the day popup show it.
 * <p>
 * Titles carry the app's markers: a title starting with "::" is a memo record kept by the app
 * (":::" tasks, "::#" control rows); its first three characters are the memo marker and the rest
 * is the title. Any other title "Group..Text" belongs to the event group "Group" and shows "Text".
 */
public class Event implements Cloneable {

    private static final String[] PROJECTION = new String[]{
            Instances.TITLE,                 // 0
            Instances.EVENT_LOCATION,        // 1
            Instances.ALL_DAY,               // 2
            Instances.DISPLAY_COLOR,         // 3
            Instances.EVENT_ID,              // 4
            Instances.BEGIN,                 // 5
            Instances.END,                   // 6
            Instances.START_DAY,             // 7
            Instances.END_DAY,               // 8
            Instances.RRULE,                 // 9
            Instances.SELF_ATTENDEE_STATUS,  // 10
            Instances.CALENDAR_ID            // 11
    };
    private static final int PROJECTION_TITLE_INDEX = 0;
    private static final int PROJECTION_LOCATION_INDEX = 1;
    private static final int PROJECTION_ALL_DAY_INDEX = 2;
    private static final int PROJECTION_COLOR_INDEX = 3;
    private static final int PROJECTION_EVENT_ID_INDEX = 4;
    private static final int PROJECTION_BEGIN_INDEX = 5;
    private static final int PROJECTION_END_INDEX = 6;
    private static final int PROJECTION_START_DAY_INDEX = 7;
    private static final int PROJECTION_END_DAY_INDEX = 8;
    private static final int PROJECTION_RRULE_INDEX = 9;
    private static final int PROJECTION_SELF_ATTENDEE_STATUS_INDEX = 10;
    private static final int PROJECTION_CALENDAR_ID_INDEX = 11;

    private static final String SORT_ORDER = Instances.BEGIN + " ASC, " + Instances.END + " DESC, "
            + Instances.TITLE + " ASC";

    public long id;
    public long calendarId;
    public int color;
    public String title;
    public CharSequence location;
    public CharSequence eventGroup;
    public CharSequence rrule;
    public boolean allDay;
    public boolean isMemoRecord;
    public String memoMarker;
    public int selfAttendeeStatus;
    /**
     * Julian days of the first and the last day of the instance.
     */
    public int startDay;
    public int endDay;
    public long startMillis;
    public long endMillis;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The title, followed by ", location" when there is one.
     */
    public String getTitleAndLocation() {
        String text = title == null ? "" : title;
        if (!TextUtils.isEmpty(location)) {
            text = text + ", " + location;
        }
        return text;
    }

    /**
     * Loads into events the instances of the days startDay to startDay + days - 1 (Julian days),
     * ordered by start. selection narrows them down (calendars, groups); it may be empty.
     */
    static void loadEvents(Context context, ArrayList<Event> events, int startDay, int days, String selection) {
        events.clear();
        int endDay = startDay + days - 1;
        Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
        builder.appendPath(Integer.toString(startDay));
        builder.appendPath(Integer.toString(endDay));
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(builder.build(), PROJECTION,
                TextUtils.isEmpty(selection) ? null : selection, null, SORT_ORDER);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                events.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    private static Event fromCursor(Cursor cursor) {
        Event e = new Event();
        e.id = cursor.getLong(PROJECTION_EVENT_ID_INDEX);
        e.calendarId = cursor.getLong(PROJECTION_CALENDAR_ID_INDEX);
        e.color = cursor.getInt(PROJECTION_COLOR_INDEX);
        e.location = cursor.getString(PROJECTION_LOCATION_INDEX);
        e.allDay = cursor.getInt(PROJECTION_ALL_DAY_INDEX) != 0;
        e.startMillis = cursor.getLong(PROJECTION_BEGIN_INDEX);
        e.endMillis = cursor.getLong(PROJECTION_END_INDEX);
        e.startDay = cursor.getInt(PROJECTION_START_DAY_INDEX);
        e.endDay = cursor.getInt(PROJECTION_END_DAY_INDEX);
        e.rrule = cursor.getString(PROJECTION_RRULE_INDEX);
        e.selfAttendeeStatus = cursor.getInt(PROJECTION_SELF_ATTENDEE_STATUS_INDEX);
        String title = cursor.getString(PROJECTION_TITLE_INDEX);
        if (title == null) {
            title = "";
        }
        if (title.startsWith(TxTaskJson.CYDELIN_TITLE_MARKER) && title.length() >= 3) {
            e.isMemoRecord = true;
            e.memoMarker = title.substring(0, 3);
            e.title = title.substring(3);
        } else {
            e.memoMarker = "";
            int cut = title.indexOf(TxTaskJson.CALENDAR_TITLE_FIELD_MARKER);
            if (cut > 0) {
                e.eventGroup = title.substring(0, cut);
                e.title = TxTaskJson.getCalendarTitleFromField(title);
            } else {
                e.title = title;
            }
        }
        return e;
    }
}
