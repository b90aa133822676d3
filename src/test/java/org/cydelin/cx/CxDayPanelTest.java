/*
 * Tests the more-button menu of the Calendar theme's day panel by inserting events into calendar
 * 1, opening the theme and choosing one menu position, then checking rows in the calendar
 * provider. The tests use position 0 to remove, 1 to copy to other dates and 2 to copy to another
 * calendar. Removal is deferred: the MonthAdapter first records the event id in mRemovedEvents
 * while the provider row stays, and the row is deleted only after some looper time has passed
 * without undo. The copies are checked in the provider, with their times and reminders.
 */
package org.cydelin.cx;

import static org.cydelin.TestDevice.insertEvent;
import static org.cydelin.cx.CalendarTheme.idle;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.month.MonthAdapter;
import org.cydelin.calendar.month.MonthFragment;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.main.TabCalendar;
import org.cydelin.myclass.MyDragContainer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** The day panel's more-button menu: remove with undo, copy to other dates, copy to another calendar. */
@RunWith(AppTestRunner.class)
public class CxDayPanelTest {
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		TestDevice.grantCalendar(Manifest.permission.GET_ACCOUNTS);
	}

	/**
	 * Queries with a null projection and returns the row count; the cursor is closed when the
	 * query ends.
	 */
	private int count(Uri uri, String where, String... args) {
		try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
			return c.getCount();
		}
	}

	/** Starts the calendar theme and picks item 'which' of the more-button menu of the panel row of 'title'. */
	private void panelMenu(String title, int which) {
		main = CalendarTheme.open();
		CxTab tab = TabCalendar.getCurTopic();
		MyDragContainer panel = tab.getView().findViewById(R.id.xmlEventsPanel);
		View more = null;
		for (int i = 0; i < panel.getChildCount(); i++) {
			View row = panel.getChildAt(i);
			// Each panel row keeps its Event as a tag under the edit-body key, on its item view.
			Event e = (Event) row.findViewById(R.id.xmlEventItem).getTag(R.id.xmlEditEventBody);
			// Every row is scanned, so with two rows of the same title the last one's more icon is
			// used.
			if (title.equals(e.title)) more = row.findViewById(R.id.xmlEventItemMoreIcon);
		}
		assertNotNull("no panel row for " + title, more);
		// The panel's more-button listener is called directly with the icon.
		panel.mOnClickMoreButton.onClick(more);
		// The menu is the latest popup window, and its content view is the list that is clicked by
		// position.
		PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		list.performItemClick(null, which, which);
		idle(4);
	}

	private Button undoButton(View v, String text) {
		// Finds a plain TextView holding the text, then returns the first Button among its
		// siblings; the search goes on depth first and gives null if no card matches.
		if (v instanceof TextView && !(v instanceof Button) && String.valueOf(((TextView) v).getText()).contains(text)) {
			ViewGroup card = (ViewGroup) v.getParent();
			for (int i = 0; i < card.getChildCount(); i++)
				if (card.getChildAt(i) instanceof Button) return (Button) card.getChildAt(i);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = undoButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		return null;
	}

	/**
	 * Minutes, seconds and milliseconds are zeroed, so start times can be compared to the exact
	 * millisecond.
	 */
	private static Calendar todayAt(int hour) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	@Test
	public void removeWithUndoKeepsTheEvent() {
		long id = insertEvent(1, "Dentist", todayAt(9));
		panelMenu("Dentist", 0);
		Button undo = undoButton(main.getWindow().getDecorView(), "Dentist");
		assertNotNull(undo);
		// Undo is pressed before the looper time that would delete the event passes.
		undo.performClick();
		idle(12);
		assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "_id = ?", String.valueOf(id)));
		MonthAdapter adapter = (MonthAdapter) ((MonthFragment) TabCalendar.getCurTopic().getCurrentMwdaFragment()).getListAdapter();
		// After undo the event is still in the provider and no longer marked removed.
		assertFalse(adapter.mRemovedEvents.contains(id));
	}

	@Test
	public void removeWithoutUndoDeletesTheEvent() {
		long id = insertEvent(1, "Dentist", todayAt(9));
		panelMenu("Dentist", 0);
		MonthAdapter adapter = (MonthAdapter) ((MonthFragment) TabCalendar.getCurTopic().getCurrentMwdaFragment()).getListAdapter();
		// Right after the remove the id is marked removed, yet the provider row is still there.
		assertTrue(adapter.mRemovedEvents.contains(id));
		assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "_id = ?", String.valueOf(id)));
		idle(12);
		// Six seconds of looper time later the row is deleted.
		assertEquals(0, count(CalendarContract.Events.CONTENT_URI, "_id = ?", String.valueOf(id)));
	}

	@Test
	public void copyToOtherDatesInsertsCopiesWithReminders() {
		long id = insertEvent(1, "Bible study", todayAt(19));
		ContentValues r = new ContentValues();
		r.put(CalendarContract.Reminders.EVENT_ID, id);
		r.put(CalendarContract.Reminders.MINUTES, 15);
		r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
		// A 15-minute alert reminder, which each copy must get as well.
		app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
		panelMenu("Bible study", 1);
		CxDialog picker = (CxDialog) main.getSupportFragmentManager().findFragmentByTag("calendarPickerDialog");
		assertNotNull(picker);
		MonthAdapter adapter = null;
		// The picker holds a MonthFragment among its child fragments, whose adapter takes the
		// chosen days.
		for (Fragment f : picker.getChildFragmentManager().getFragments())
			if (f instanceof MonthFragment) adapter = (MonthAdapter) ((MonthFragment) f).getListAdapter();
		assertNotNull(adapter);
		Calendar in2 = todayAt(19);
		in2.add(Calendar.DAY_OF_MONTH, 2);
		Calendar in5 = todayAt(19);
		in5.add(Calendar.DAY_OF_MONTH, 5);
		// a tapped day carries the time of day last selected in the calendar, here 11:20
		adapter.setMultipleDays(in2.getTimeInMillis() - 460 * 60000L);
		// The copies still start at 19:00, the event's own time: 19:00 less 460 minutes is 11:20,
		// and that time of day is not taken by the copies.
		adapter.setMultipleDays(in5.getTimeInMillis() - 460 * 60000L);
		picker.getView().findViewById(R.id.xmlPickerOkButton).performClick();
		idle(10);
		try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[]{"_id", "dtstart", "dtend"}, "title = ? AND _id <> ?", new String[]{"Bible study", String.valueOf(id)}, "dtstart")) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals(in2.getTimeInMillis(), c.getLong(1));
			// The one-hour length is kept.
			assertEquals(in2.getTimeInMillis() + 3600000L, c.getLong(2));
			// Each copy has its own reminder row with the same minutes.
			assertEquals(1, count(CalendarContract.Reminders.CONTENT_URI, "event_id = ? AND minutes = 15", c.getString(0)));
			c.moveToNext();
			assertEquals(in5.getTimeInMillis(), c.getLong(1));
			assertEquals(1, count(CalendarContract.Reminders.CONTENT_URI, "event_id = ? AND minutes = 15", c.getString(0)));
		}
	}

	@Test
	public void copyToAnotherCalendar() {
		long work = TestDevice.insertCalendar("Work", "Work");
		long id = insertEvent(1, "Board meeting", todayAt(14));
		panelMenu("Board meeting", 2);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(chooser);
		int which = -1;
		for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++)
			if (String.valueOf(work).equals(((CxHelper.CalendarInfo) chooser.getListView().getAdapter().getItem(i)).id)) which = i;
		assertTrue(which >= 0);
		Shadows.shadowOf(chooser).clickOnItem(which);
		idle(10);
		assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "title = ? AND calendar_id = ?", "Board meeting", String.valueOf(work)));
		// The original stays in calendar 1; the copy is a new row.
		assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "_id = ? AND calendar_id = 1", String.valueOf(id)));
	}

	@Test
	public void copyToOtherDatesIsRefusedForARepeatingEvent() {
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, 1);
		v.put(CalendarContract.Events.TITLE, "Prayer meeting");
		v.put(CalendarContract.Events.DTSTART, todayAt(7).getTimeInMillis());
		v.put(CalendarContract.Events.DURATION, "PT1H");
		// A repeating event, given a duration instead of an end time.
		v.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=2");
		app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
		panelMenu("Prayer meeting", 1);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("calendarPickerDialog"));
		// No picker is opened, and no copy is made.
		assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "title = ?", "Prayer meeting"));
	}
}
