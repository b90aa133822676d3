package org.cydelin.cnote;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;

/**
 * The calendar provider queries (calendars, events, instances, reminders) and the date helpers of
 * the old calendar screens, the note editor and the widgets. All-day events are kept in UTC, as
 * the provider stores them: their day is compared as a UTC date.
 */
public class MyCalendarUtil {
    private static final String TAG = "MyCalendarUtil";
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    /** Instance cursor columns: 0 begin millis, 1 end millis, 2 title, 3 all-day flag, 4 event id. */
    private static final String[] INSTANCE_PROJECTION = new String[]{
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_ID
    };

    /** The event columns read by EventActivity and NxActivity. */
    private static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.ACCESS_LEVEL,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.EXDATE,
            CalendarContract.Events.HAS_ALARM
    };

    /** Reminder cursor columns: 0 id, 1 event id, 2 minutes, 3 method. */
    private static final String[] REMINDER_PROJECTION = new String[]{
            CalendarContract.Reminders._ID,
            CalendarContract.Reminders.EVENT_ID,
            CalendarContract.Reminders.MINUTES,
            CalendarContract.Reminders.METHOD
    };

    /** A calendar an event can be saved in; selected when the calendar is shown. */
    public static class MyCalendarList {
        public String id;
        public String name;
        public boolean selected;
    }

    /**
     * One cell of a month panel: its day, its type (0 a day of the month shown, 1 a day of the
     * month before or after), the number of its events and their titles (HTML, one a line).
     */
    public static class MyDayEvents {
        public int counter = 0;
        public String text = "";
        private final Calendar calendar;
        private final int type;

        public MyDayEvents(Calendar calendar, int type) {
            this.calendar = calendar;
            this.type = type;
        }

        public Calendar getCalendar() {
            return calendar;
        }

        public int getType() {
            return type;
        }
    }

    public static Uri getEventUri() {
        return CalendarContract.Events.CONTENT_URI;
    }

    public static Uri getReminderUri() {
        return CalendarContract.Reminders.CONTENT_URI;
    }

    /** The calendars an event can be written to, in id order. */
    public static MyCalendarList[] getCalendars(Context context) {
        List<MyCalendarList> list = new ArrayList<>();
        Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.VISIBLE},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars._ID + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                MyCalendarList calendar = new MyCalendarList();
                calendar.id = c.getString(0);
                calendar.name = c.getString(1);
                calendar.selected = c.getInt(2) == 1;
                list.add(calendar);
            }
            c.close();
        }
        return list.toArray(new MyCalendarList[0]);
    }

    /** The columns of one event by its id, as strings; empty when there is no such event. */
    public static HashMap<String, String> getEventCursor(Context context, String eventId) {
        HashMap<String, String> map = new HashMap<>();
        Cursor c = context.getContentResolver().query(getEventUri(), EVENT_PROJECTION,
                CalendarContract.Events._ID + "=?", new String[]{eventId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getColumnCount(); i++)
                    map.put(c.getColumnName(i), c.getString(i));
            }
            c.close();
        }
        return map;
    }

    public static Cursor getReminderCursor(Context context, String eventId) {
        return context.getContentResolver().query(getReminderUri(), REMINDER_PROJECTION,
                CalendarContract.Reminders.EVENT_ID + "=?", new String[]{eventId},
                CalendarContract.Reminders.MINUTES + " ASC");
    }

    public static Cursor getInstanceCursor(Context context, Calendar from, Calendar to) {
        return getInstanceCursor(context, from.getTimeInMillis(), to.getTimeInMillis(), "", "");
    }

    /**
     * The event instances from begin to end, in start order. selection, when not empty, is added
     * to the query; calendars is a comma list of calendar ids, and an empty list means every shown
     * calendar.
     */
    public static Cursor getInstanceCursor(Context context, long begin, long end, String selection, String calendars) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);

        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (TextUtils.isEmpty(calendars)) {
            where.append(CalendarContract.Instances.VISIBLE).append("=?");
            args.add("1");
        } else {
            where.append(CalendarContract.Instances.CALENDAR_ID).append(" IN (");
            String[] ids = calendars.split(",");
            for (int i = 0; i < ids.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(ids[i].trim());
            }
            where.append(")");
        }
        if (!TextUtils.isEmpty(selection))
            where.append(" AND (").append(selection).append(")");

        return context.getContentResolver().query(builder.build(), INSTANCE_PROJECTION,
                where.toString(), args.toArray(new String[0]),
                CalendarContract.Instances.BEGIN + " ASC");
    }

    /**
     * The cells of the month panel around day: whole weeks from the Sunday on or before the 1st
     * to the Saturday on or after the last day, each with the events of its day.
     */
    public static MyDayEvents[] getAllPanelDatesEvents(Context context, Calendar day, String calendars) {
        Calendar first = getFrIncludeDay(day);
        first.set(Calendar.DAY_OF_MONTH, 1);
        int month = first.get(Calendar.MONTH);
        first.add(Calendar.DATE, Calendar.SUNDAY - first.get(Calendar.DAY_OF_WEEK));

        Calendar last = getToIncludeDay(day);
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        last.add(Calendar.DATE, Calendar.SATURDAY - last.get(Calendar.DAY_OF_WEEK));

        List<MyDayEvents> days = new ArrayList<>();
        Calendar cell = (Calendar) first.clone();
        while (!cell.after(last)) {
            days.add(new MyDayEvents((Calendar) cell.clone(), cell.get(Calendar.MONTH) == month ? 0 : 1));
            cell.add(Calendar.DATE, 1);
        }

        // One query for the whole panel, up to the day after it so that all-day events kept in
        // UTC are found in every time zone.
        List<long[]> times = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        Cursor c = getInstanceCursor(context, first.getTimeInMillis(), getNextDay(last).getTimeInMillis(), "", calendars);
        if (c != null) {
            while (c.moveToNext()) {
                times.add(new long[]{c.getLong(0), c.getLong(1), c.getInt(3)});
                titles.add(c.getString(2));
            }
            c.close();
        }

        for (MyDayEvents dayEvents : days) {
            long fr = getFrIncludeDay(dayEvents.getCalendar()).getTimeInMillis();
            long to = getToIncludeDay(dayEvents.getCalendar()).getTimeInMillis();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < times.size(); i++) {
                long[] t = times.get(i);
                if (withinRange(t[0], t[1], t[2] != 0, fr, to) != 0) {
                    if (dayEvents.counter > 0)
                        text.append("<br>");
                    text.append(TextUtils.htmlEncode(titles.get(i) == null ? "" : titles.get(i)));
                    dayEvents.counter++;
                }
            }
            dayEvents.text = text.toString();
        }
        AxDebug.info(TAG, "Panel " + MyTime.sdf_YYYYMM.format(day.getTime()) + " days=" + days.size() + " events=" + times.size());
        return days.toArray(new MyDayEvents[0]);
    }

    /**
     * Whether an event from begin to end touches the time from fr to to: 0 not at all, 1 it
     * starts inside, 2 it started before and still runs. An all-day event covers the UTC dates
     * from begin up to end, and is compared with the local dates of fr and to.
     */
    public static int withinRange(long begin, long end, boolean isAllDay, long fr, long to) {
        if (isAllDay) {
            Calendar local = Calendar.getInstance();
            local.setTimeInMillis(fr);
            fr = getUTCinMillis(getFrIncludeDay(local));
            local.setTimeInMillis(to);
            to = getUTCinMillis(getFrIncludeDay(local)) + DAY_MILLIS - 1;
        }
        // An event without length counts on the moment it starts.
        boolean touches = begin <= to && (end > fr || (end <= begin && begin >= fr));
        if (!touches)
            return 0;
        return begin >= fr ? 1 : 2;
    }

    public static Calendar getFrIncludeDay(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Calendar getToIncludeDay(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }

    public static Calendar getNextDay(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DATE, 1);
        return c;
    }

    /** The millis of the same date and time of day read as UTC (how all-day events are kept). */
    public static long getUTCinMillis(Calendar cal) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        return utc.getTimeInMillis();
    }

    /** "yyyy-MM-dd EEE" in the local zone, as the event screen shows dates. */
    public static String getLocalDate(Calendar cal) {
        return format(MyTime.sdf_YYYYMMDD.toPattern(), null, cal) + " " + format(MyTime.sdfEEE.toPattern(), null, cal);
    }

    /** "HH:mm" in the local zone. */
    public static String getLocalTime(Calendar cal) {
        return format("HH:mm", null, cal);
    }

    /** "yyyy-MM-dd EEE" of the moment read in UTC. */
    public static String getUtcDate(Calendar cal) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        return format(MyTime.sdf_YYYYMMDD.toPattern(), utc, cal) + " " + format(MyTime.sdfEEE.toPattern(), utc, cal);
    }

    /** "HH:mm" of the moment read in UTC. */
    public static String getUtcTime(Calendar cal) {
        return format("HH:mm", TimeZone.getTimeZone("UTC"), cal);
    }

    private static String format(String pattern, TimeZone zone, Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        if (zone != null)
            sdf.setTimeZone(zone);
        return sdf.format(cal.getTime());
    }

    /**
     * The number of events of a day: "" for none; the circled number (1 to 20, more shows 20) when
     * isShort; otherwise "(n) ".
     */
    public static String getCounterString(int count, boolean isShort) {
        if (count <= 0)
            return "";
        if (isShort)
            return String.valueOf((char) (0x2460 + Math.min(count, 20) - 1));
        return "(" + count + ") ";
    }

    /** The RRULE day code of a Calendar.DAY_OF_WEEK value: 1 gives "SU", 7 gives "SA". */
    public static String day2RuleString(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return "SU";
            case Calendar.MONDAY:
                return "MO";
            case Calendar.TUESDAY:
                return "TU";
            case Calendar.WEDNESDAY:
                return "WE";
            case Calendar.THURSDAY:
                return "TH";
            case Calendar.FRIDAY:
                return "FR";
            default:
                return "SA";
        }
    }
}
