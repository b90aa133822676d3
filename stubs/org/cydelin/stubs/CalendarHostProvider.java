/*
 * Answers calendar URIs from an in-memory SQLite database opened in onCreate. An instances query
 * first empties the Instances table, refills it from every Events row, then joins those rows with
 * EventsView, which adds each event's calendar columns.
 */
package org.cydelin.stubs;

/*
 * Stand-in for Android's calendar provider (CalendarContract, authority "com.android.calendar"), a part of the
 * device that Robolectric does not have. It keeps calendars, events (with simple RRULE repeats), their instances
 * in a range, reminders and attendees in an in-memory SQLite database. The start and the tests register it;
 * it is not part of the app's manifest.
 */

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class CalendarHostProvider extends ContentProvider {

	private static final String CAL_COLS = "account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT,"
			+ " calendar_color INTEGER, calendar_color_index TEXT, calendar_access_level INTEGER DEFAULT 700,"
			+ " visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1, calendar_timezone TEXT, ownerAccount TEXT,"
			+ " canOrganizerRespond INTEGER DEFAULT 1, canModifyTimeZone INTEGER DEFAULT 1, maxReminders INTEGER DEFAULT 5,"
			+ " allowedReminders TEXT DEFAULT '0,1,2', allowedAvailability TEXT DEFAULT '0,1',"
			+ " allowedAttendeeTypes TEXT DEFAULT '0,1,2', isPrimary INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
			+ " dirty INTEGER DEFAULT 0, cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, cal_sync5 TEXT,"
			+ " cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, cal_sync9 TEXT, cal_sync10 TEXT";
	private static final String EVENT_COLS = "calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
			+ " eventColor INTEGER, eventColor_index TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
			+ " eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT,"
			+ " exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER,"
			+ " originalAllDay INTEGER, hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0,"
			+ " hasExtendedProperties INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0,"
			+ " guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT,"
			+ " isOrganizer INTEGER DEFAULT 1, selfAttendeeStatus INTEGER DEFAULT 1, accessLevel INTEGER DEFAULT 0,"
			+ " availability INTEGER DEFAULT 0, eventStatus INTEGER DEFAULT 1, lastDate INTEGER, deleted INTEGER DEFAULT 0,"
			+ " dirty INTEGER DEFAULT 0, _sync_id TEXT, sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT,"
			+ " sync_data4 TEXT, sync_data5 TEXT, sync_data6 TEXT, sync_data7 TEXT, sync_data8 TEXT, sync_data9 TEXT,"
			+ " sync_data10 TEXT, customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT, lastSynced INTEGER DEFAULT 0";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CAL_COLS + ")");
				d.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENT_COLS + ")");
				d.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " minutes INTEGER, method INTEGER DEFAULT 1)");
				d.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER,"
						+ " attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
				d.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER,"
						+ " endMinute INTEGER)");
				// events as the app sees them: with their calendar's columns and the colour shown
				d.execSQL("CREATE VIEW EventsView AS SELECT Events.*, Events._id AS event_id,"
						+ " COALESCE(Events.eventColor, Calendars.calendar_color) AS displayColor,"
						+ " Calendars.account_name, Calendars.account_type, Calendars.calendar_displayName,"
						+ " Calendars.calendar_color, Calendars.calendar_access_level, Calendars.visible,"
						+ " Calendars.sync_events, Calendars.calendar_timezone, Calendars.ownerAccount,"
						+ " Calendars.canOrganizerRespond, Calendars.maxReminders, Calendars.allowedReminders,"
						+ " Calendars.isPrimary FROM Events LEFT JOIN Calendars ON Events.calendar_id = Calendars._id");
				// the device's own local calendar, as a phone has before any account is added
				d.execSQL("INSERT INTO Calendars (account_name, account_type, name, calendar_displayName, calendar_color,"
						+ " calendar_timezone, ownerAccount, isPrimary) VALUES ('Phone', 'LOCAL', 'Phone', 'Phone',"
						+ " -14575885, 'UTC', 'Phone', 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int o, int n) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		switch (s.isEmpty() ? "" : s.get(0)) {
			case "calendars": return "Calendars";
			case "events": return "Events";
			case "reminders": return "Reminders";
			case "attendees": return "Attendees";
			case "instances": return "Instances";
			default: throw new IllegalArgumentException("Unknown calendar URI " + uri);
		}
	}

	/** A selection narrowed to the row id of an item URI such as events/12. */
	private static String byId(Uri uri, String selection, List<String> args) {
		List<String> s = uri.getPathSegments();
		if (s.size() == 2 && !"instances".equals(s.get(0))) {
			args.add(0, s.get(1));
			return "_id = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
		}
		return selection;
	}

	private static List<String> list(String[] a) {
		List<String> l = new ArrayList<>();
		if (a != null) for (String x : a) l.add(x);
		return l;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String t = table(uri);
		List<String> args = list(selectionArgs);
		if ("Instances".equals(t)) {
			List<String> s = uri.getPathSegments();
			String kind = s.get(1);
			long begin, end;
			if ("whenbyday".equals(kind)) {
				begin = julianDayToMillis(Integer.parseInt(s.get(2)));
				end = julianDayToMillis(Integer.parseInt(s.get(3)) + 1) - 1;
			} else {
				begin = Long.parseLong(s.get(2));
				end = Long.parseLong(s.get(3));
			}
			String where = selection;
			if ("search".equals(kind) && s.size() > 4) {
				where = "(title LIKE ? OR description LIKE ? OR eventLocation LIKE ?)"
						+ (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
				String q = "%" + s.get(4) + "%";
				args.add(0, q); args.add(0, q); args.add(0, q);
			}
			expand(begin, end);
			StringBuilder cols = new StringBuilder();
			for (String col : (EVENT_COLS + ", event_id, displayColor, account_name, account_type, calendar_displayName,"
					+ " calendar_color, calendar_access_level, visible, sync_events, calendar_timezone, ownerAccount,"
					+ " canOrganizerRespond, maxReminders, allowedReminders, isPrimary").split(","))
				cols.append("EventsView.").append(col.trim().split(" ")[0]).append(", ");
			String from = "(SELECT " + cols + "Instances._id AS _id, Instances.begin AS begin, Instances.end AS end,"
					+ " Instances.startDay AS startDay, Instances.endDay AS endDay, Instances.startMinute AS startMinute,"
					+ " Instances.endMinute AS endMinute FROM Instances JOIN EventsView"
					+ " ON Instances.event_id = EventsView.event_id)";
			return db.query(from, projection, where, args.toArray(new String[0]), null, null, sortOrder);
		}
		String from = "Events".equals(t) ? "EventsView" : t;
		String where = byId(uri, selection, args);
		Cursor c = db.query(from, projection, where, args.toArray(new String[0]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String t = table(uri);
		if ("Reminders".equals(t)) db.execSQL("UPDATE Events SET hasAlarm = 1 WHERE _id = ?",
				new Object[]{values.getAsLong(CalendarContract.Reminders.EVENT_ID)});
		long id = db.insert(t, null, values);
		changed();
		return id < 0 ? null : Uri.withAppendedPath(Uri.parse("content://com.android.calendar/" + uri.getPathSegments().get(0)),
				String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = list(selectionArgs);
		int n = db.update(table(uri), values, byId(uri, selection, args), args.toArray(new String[0]));
		changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String t = table(uri);
		List<String> args = list(selectionArgs);
		String where = byId(uri, selection, args);
		String[] a = args.toArray(new String[0]);
		if ("Events".equals(t)) {
			String ids = "SELECT _id FROM Events" + (where == null ? "" : " WHERE " + where);
			db.execSQL("DELETE FROM Reminders WHERE event_id IN (" + ids + ")", a);
			db.execSQL("DELETE FROM Attendees WHERE event_id IN (" + ids + ")", a);
		}
		int n = db.delete(t, where, a);
		changed();
		return n;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] r = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return r;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void changed() {
		Context c = getContext();
		if (c != null) c.getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
	}

	// ---- instances ----

	private static long julianDayToMillis(int julianDay) {
		return LocalDate.ofEpochDay(julianDay - 2440588L).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static int julianDay(long millis, ZoneId zone) {
		return (int) (Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toEpochDay() + 2440588L);
	}

	/** Fills Instances with the occurrences of every event that meet [begin, end]. */
	private void expand(long begin, long end) {
		db.delete("Instances", null, null);
		try (Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, allDay, rrule, eventTimezone FROM Events", null)) {
			while (c.moveToNext()) {
				long start = c.getLong(1);
				long length = c.isNull(2) ? durationMillis(c.getString(3)) : c.getLong(2) - start;
				boolean allDay = c.getInt(4) != 0;
				ZoneId zone = allDay ? ZoneId.of("UTC") : ZoneId.systemDefault();
				for (long s : occurrences(start, c.getString(5), zone, end)) {
					long e = s + Math.max(length, 0);
					if (e < begin || s > end) continue;
					ContentValues v = new ContentValues();
					v.put("event_id", c.getLong(0));
					v.put("begin", s);
					v.put("end", e);
					ZonedDateTime zs = Instant.ofEpochMilli(s).atZone(zone);
					long endForDay = allDay && e > s ? e - 1 : e;
					ZonedDateTime ze = Instant.ofEpochMilli(endForDay).atZone(zone);
					v.put("startDay", julianDay(s, zone));
					v.put("endDay", julianDay(endForDay, zone));
					v.put("startMinute", zs.getHour() * 60 + zs.getMinute());
					v.put("endMinute", allDay ? 1440 : ze.getHour() * 60 + ze.getMinute());
					db.insert("Instances", null, v);
				}
			}
		}
	}

	private static long durationMillis(String d) {
		if (d == null) return 0;
		// RFC 2445 durations as the provider stores them: P<n>S, P<n>D, P<n>W, PT<n>H, PT<n>M
		long total = 0, n = 0;
		for (char ch : d.toCharArray()) {
			if (Character.isDigit(ch)) { n = n * 10 + (ch - '0'); continue; }
			switch (ch) {
				case 'W': total += n * 7 * 86400000L; break;
				case 'D': total += n * 86400000L; break;
				case 'H': total += n * 3600000L; break;
				case 'M': total += n * 60000L; break;
				case 'S': total += n * 1000L; break;
				default: break;
			}
			n = 0;
		}
		return total;
	}

	/** The start times of an event up to 'until': its own, or those its RRULE (FREQ, INTERVAL, COUNT, UNTIL) gives. */
	private static List<Long> occurrences(long start, String rrule, ZoneId zone, long until) {
		List<Long> out = new ArrayList<>();
		if (rrule == null || rrule.isEmpty()) {
			out.add(start);
			return out;
		}
		String freq = "DAILY";
		int interval = 1, count = Integer.MAX_VALUE;
		long last = until;
		// Only FREQ, INTERVAL, COUNT and UNTIL are read, and at most 5000 occurrences are made.
		// Parts such as BYDAY, BYMONTHDAY and WKST, and the event's rdate, exrule and exdate
		// columns, are ignored. Android's provider applies the whole recurrence rule.
		for (String part : rrule.split(";")) {
			String[] kv = part.split("=", 2);
			if (kv.length < 2) continue;
			switch (kv[0]) {
				case "FREQ": freq = kv[1]; break;
				case "INTERVAL": interval = Integer.parseInt(kv[1]); break;
				case "COUNT": count = Integer.parseInt(kv[1]); break;
				case "UNTIL":
					// Only the date of UNTIL is kept, so occurrences run to the end of that UTC
					// day whatever time the rule gives. For example, UNTIL=20250110T090000Z still
					// allows a daily occurrence at 18:00 UTC on 10 January, which Android's
					// provider would leave out.
					String u = kv[1].replace("Z", "");
					LocalDate day = LocalDate.of(Integer.parseInt(u.substring(0, 4)), Integer.parseInt(u.substring(4, 6)),
							Integer.parseInt(u.substring(6, 8)));
					last = Math.min(until, day.plusDays(1).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli() - 1);
					break;
				default: break;
			}
		}
		ZonedDateTime t = Instant.ofEpochMilli(start).atZone(zone);
		for (int i = 0; i < count && i < 5000; i++) {
			long ms = t.toInstant().toEpochMilli();
			if (ms > last) break;
			out.add(ms);
			switch (freq) {
				case "WEEKLY": t = t.plusWeeks(interval); break;
				case "MONTHLY": t = t.plusMonths(interval); break;
				case "YEARLY": t = t.plusYears(interval); break;
				default: t = t.plusDays(interval); break;
			}
		}
		return out;
	}

}
