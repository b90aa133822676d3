/*
 * Robolectric tests that drive OldCalendarActivity and EventActivity against the calendar content
 * provider. Each test makes events through TestDevice.insertEvent or the content resolver, builds
 * an activity from an intent, and calls TestDevice.idle(4) after every step. It then reads the
 * outcome from the activity's views and adapter, or by querying CalendarContract tables. setUp
 * runs before each test and registers start hosts, grants calendar access and stores a last-backup
 * time of now. Only the app field is shared, and each test builds its own activities.
 */
package org.cydelin.cx;

import static org.cydelin.TestDevice.idle;
import static org.cydelin.TestDevice.insertEvent;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ViewAnimator;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.cnote.CalendarAdapter;
import org.cydelin.cnote.EventActivity;
import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.OldCalendarActivity;
import org.cydelin.cnote.R;
import org.cydelin.myclass.MyTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The old month grid and event editor, reached from the left menu and the Bible tab's permission result. */
@RunWith(AppTestRunner.class)
public class OldCalendarTest {
	/**
	 * Used both as the context for intents and for the content resolver that tests query directly.
	 */
	private Application app;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		// Granted before any test inserts or reads events through the provider.
		TestDevice.grantCalendar();
		// a backup made today: no backup reminder in the way
		org.cydelin.share.AxTools.setPrefStr("prefLastBackupDate", MyTime.sdf_YYYYMMDDHHMM.format(Calendar.getInstance().getTime()));
	}

	/**
	 * Builds EventActivity through create, start and resume with the event id as a String extra,
	 * idles, and returns the live activity so a test can click its buttons.
	 */
	private EventActivity openEditor(long id) {
		Intent intent = new Intent(app, EventActivity.class);
		intent.putExtra("extraEventID", String.valueOf(id));
		EventActivity a = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		idle(4);
		return a;
	}

	@Test
	public void monthGridShowsAnEventOnItsDay() {
		Calendar day = Calendar.getInstance();
		// Calendar.set leaves the milliseconds taken from getInstance, so this time is 18:30:00
		// plus some random milliseconds, which is why later checks compare whole minutes.
		day.set(2024, Calendar.MARCH, 14, 18, 30, 0);
		insertEvent(1, "Elders meeting", day);
		Intent intent = new Intent(app, OldCalendarActivity.class);
		// The default date names the event's own day, so the grid the test reads is expected to
		// cover March 2024.
		intent.putExtra("extraDefaultDate", "2024-03-14 12:00");
		OldCalendarActivity a = Robolectric.buildActivity(OldCalendarActivity.class, intent).setup().get();
		idle(4);
		ViewAnimator animator = a.findViewById(R.id.xmlReminderViewAnimator);
		// The animator's current child is taken to be the month grid, so the cast fails if another
		// view is showing.
		GridView grid = (GridView) animator.getCurrentView();
		CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
		MyCalendarUtil.MyDayEvents found = null;
		// Cells with no calendar are skipped, and a cell matches only when its formatted date
		// equals the event's date and its month is March.
		for (MyCalendarUtil.MyDayEvents d : adapter.daysEvents)
			if (d.getCalendar() != null && MyTime.sdf_YYYYMMDD.format(d.getCalendar().getTime()).equals(MyTime.sdf_YYYYMMDD.format(day.getTime()))
					&& d.getCalendar().get(Calendar.MONTH) == Calendar.MARCH)
				found = d;
		assertNotNull(found);
		// Exactly one event is counted on that day, and the loop below requires every other cell
		// to count zero, so the event is not spread onto other days.
		assertEquals(1, found.counter);
		for (MyCalendarUtil.MyDayEvents d : adapter.daysEvents)
			if (d != found) assertEquals(0, d.counter);
	}

	@Test
	public void eventEditorSavesAnEditedTitle() {
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 14, 18, 30, 0);
		long id = insertEvent(1, "Elders meeting", day);
		EventActivity a = openEditor(id);
		EditText title = a.findViewById(R.id.xmlEventTitle);
		assertEquals("Elders meeting", title.getText().toString());
		title.setText("Elders and deacons meeting");
		a.btnOk.performClick();
		idle(4);
		try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "dtstart"},
				"_id = ?", new String[]{String.valueOf(id)}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Elders and deacons meeting", c.getString(0));
			// Both sides are divided by 60000 because day keeps stray milliseconds, for example
			// 18:30:00.437 and 18:30:00.000 fall in the same minute.
			assertEquals(day.getTimeInMillis() / 60000, c.getLong(1) / 60000);
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void savingARepeatingEventWithoutAnEndKeepsItEndless() {
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 14, 18, 30, 0);
		long id = insertEvent(1, "Prayer meeting", day);
		ContentValues v = new ContentValues();
		// A weekly Thursday rule with a one-hour DURATION of 3600 seconds and a null DTEND, the
		// shape the calendar provider uses for repeating events.
		v.put(CalendarContract.Events.RRULE, "WKST=SU;FREQ=WEEKLY;BYDAY=TH");
		v.put(CalendarContract.Events.DURATION, "P3600S");
		v.putNull(CalendarContract.Events.DTEND);
		app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), v, null, null);
		EventActivity a = openEditor(id);
		// Saved with no edits, so any UNTIL found afterwards could only come from the save itself.
		a.btnOk.performClick();
		idle(4);
		try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"rrule"},
				"_id = ?", new String[]{String.valueOf(id)}, null)) {
			assertTrue(c.moveToFirst());
			// The stored rule is the failure message, and it must keep FREQ=WEEKLY without gaining
			// an UNTIL.
			assertTrue(c.getString(0), c.getString(0).contains("FREQ=WEEKLY") && !c.getString(0).contains("UNTIL"));
		}
	}

	@Test
	public void copyingAnEventGivesTheCopyItsOwnReminder() {
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 14, 18, 30, 0);
		long id = insertEvent(1, "Elders meeting", day);
		// One 10-minute alert reminder on the original event, which the copy should get its own
		// instance of.
		ContentValues r = new ContentValues();
		r.put(CalendarContract.Reminders.EVENT_ID, id);
		r.put(CalendarContract.Reminders.MINUTES, 10);
		r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
		app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
		EventActivity a = openEditor(id);
		a.findViewById(R.id.xmlEventCopy).performClick();
		idle(4);
		// Counts every event titled "Elders meeting" and requires each one to have exactly one
		// reminder row, so the copy neither shares nor doubles the original's reminder.
		int events = 0;
		try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"},
				"title = ?", new String[]{"Elders meeting"}, null)) {
			while (c.moveToNext()) {
				events++;
				try (Cursor rc = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[]{"minutes"},
						"event_id = ?", new String[]{c.getString(0)}, null)) {
					assertEquals("reminders of event " + c.getString(0), 1, rc.getCount());
				}
			}
		}
		assertEquals(2, events);
	}

	@Test
	public void newEventFromTheTitleBarSavesTheShownTimes() {
		Intent intent = new Intent(app, OldCalendarActivity.class);
		intent.putExtra("extraDefaultDate", "2024-03-14 12:00");
		OldCalendarActivity cal = Robolectric.buildActivity(OldCalendarActivity.class, intent).setup().get();
		idle(4);
		// The shadow records the intent that btnAdd starts instead of launching it, and the next
		// statement builds EventActivity from that recorded intent.
		cal.btnAdd.performClick();
		EventActivity a = Robolectric.buildActivity(EventActivity.class,
				org.robolectric.Shadows.shadowOf(cal).getNextStartedActivity()).setup().get();
		idle(4);
		((EditText) a.findViewById(R.id.xmlEventTitle)).setText("Bible study");
		a.btnOk.performClick();
		idle(4);
		try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"allDay", "dtstart", "dtend"},
				"title = ?", new String[]{"Bible study"}, null)) {
			assertTrue(c.moveToFirst());
			// A timed event (allDay 0) from 09:00 to 13:00 local time; sdf_HHMM output carries a
			// leading space, as the expected strings show.
			assertEquals(0, c.getInt(0));
			assertEquals(" 09:00", MyTime.sdf_HHMM.format(new java.util.Date(c.getLong(1))));
			assertEquals(" 13:00", MyTime.sdf_HHMM.format(new java.util.Date(c.getLong(2))));
		}
	}
}
