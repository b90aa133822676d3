/*
 * Robolectric tests of the two month widgets, Wx44 and Wx55. Each test adds a widget under its own
 * id, moves between its pages by tapping buttons, finds day cells by their shown text, and checks
 * the texts drawn and the intents of the activities the taps start. setUp creates a visible
 * calendar with a single 09:00 event on the 10th of next month, so every test that opens the
 * calendar page steps forward one month before it looks for that day. click, view and text all
 * read the view the shadow AppWidgetManager holds at the time of the call, and that view changes
 * after each redraw.
 */
package org.cydelin.wx;

import static org.cydelin.wx.WidgetHost.addWidget;
import static org.cydelin.wx.WidgetHost.idle;
import static org.junit.Assert.*;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExActivity;
import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTime;
import org.cydelin.nx.NxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The month widgets Wx44/Wx55 (job 55): calendar page, day dialog, pinned notes, Bible page. */
@RunWith(AppTestRunner.class)
public class WxMonthWidgetTest {
	private Application app;
	private ShadowAppWidgetManager host;
	private long calId;
	private long eventId;
	private Calendar eventDay;

	@Before
	public void setUp() throws Exception {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		host = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		TestDevice.grantCalendar();
		ContentValues cal = new ContentValues();
		cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@mail.example");
		cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home");
		// 700 is the value of CalendarContract.Calendars.CAL_ACCESS_OWNER.
		cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
		cal.put(CalendarContract.Calendars.VISIBLE, 1);
		// The returned content URI ends in the new calendar's row id, which is parsed here so the
		// events can reference it.
		calId = Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal).getLastPathSegment());
		// one event on the 10th of next month at 09:00
		eventDay = WxAppWidgetProvider.getNextMonth(Calendar.getInstance(), 10);
		eventDay.set(Calendar.HOUR_OF_DAY, 9);
		eventDay.set(Calendar.MINUTE, 0);
		eventId = TestDevice.insertEvent(calId, "Choir practice", eventDay);
	}

	private void click(int widgetId, int... viewIds) throws Exception {
		// Taps run in the given order with a full idle after each, so each id is looked up in the
		// view drawn after the previous tap; the message names the id that failed.
		for (int v : viewIds) {
			assertTrue("click " + v, host.getViewFor(widgetId).findViewById(v).performClick());
			idle();
		}
	}

	private View view(int widgetId, int viewId) {
		return host.getViewFor(widgetId).findViewById(viewId);
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) view(widgetId, viewId)).getText().toString();
	}

	/** The day cell of the widget's month grid that shows the given day of the month. */
	private int cellOf(int widgetId, int dayOfMonth) {
		for (int cell : Wx4455AppWidgetProvider.widgetCalendarDay) {
			View v = view(widgetId, cell);
			// The text must start with the day number followed by a non-digit, or be exactly that
			// number. For day 1, "1 Choir" matches but "10 Choir" does not, since a digit follows
			// the 1. Hidden cells are skipped.
			if (v.getVisibility() == View.VISIBLE && text(widgetId, cell).matches("^" + dayOfMonth + "\\D[\\s\\S]*|^" + dayOfMonth + "$"))
				return cell;
		}
		// 0 when no visible cell shows that day.
		return 0;
	}

	@Test
	public void nextMonthShowsTheMonthWithItsEvent() throws Exception {
		int id = addWidget(Wx44AppWidgetProvider.class, 44);
		click(id, R.id.xmlWidgetBtnCalendar);
		assertEquals(View.VISIBLE, view(id, R.id.xmlWidgetCalendar).getVisibility());
		// The month label starts on the current month, formatted by MyTime.sdf_YYYYMM, and comes
		// back to it after a step to the next month and one to the previous.
		assertEquals(MyTime.sdf_YYYYMM.format(Calendar.getInstance().getTime()), text(id, R.id.xmlWidgetThisMth));
		click(id, R.id.xmlWidgetBtnNextMth);
		assertEquals(MyTime.sdf_YYYYMM.format(eventDay.getTime()), text(id, R.id.xmlWidgetThisMth));
		int cell = cellOf(id, 10);
		assertTrue(cell != 0);
		assertTrue(text(id, cell), text(id, cell).contains("Choir"));
		click(id, R.id.xmlWidgetBtnPrevMth);
		assertEquals(MyTime.sdf_YYYYMM.format(Calendar.getInstance().getTime()), text(id, R.id.xmlWidgetThisMth));
	}

	@Test
	public void dayWithAnUntitledEventStillShowsItsEvents() throws Exception {
		// A second event on the same day with no title, so the day holds one titled event and one
		// untitled event.
		TestDevice.insertEvent(calId, null, eventDay);
		int id = addWidget(Wx44AppWidgetProvider.class, 46);
		click(id, R.id.xmlWidgetBtnCalendar, R.id.xmlWidgetBtnNextMth);
		click(id, cellOf(id, 10));
		assertTrue(text(id, R.id.xmlWidgetActiveEvent), text(id, R.id.xmlWidgetActiveEvent).contains("Choir practice"));
	}

	@Test
	public void dayWithEventOpensItsEditorAndEmptyDayAddsAnEvent() throws Exception {
		int id = addWidget(Wx55AppWidgetProvider.class, 55);
		click(id, R.id.xmlWidgetBtnCalendar, R.id.xmlWidgetBtnNextMth);
		// a tap selects the day and shows its events; a second tap on it opens the day in the app
		int cell = cellOf(id, 10);
		click(id, cell);
		assertTrue(text(id, R.id.xmlWidgetActiveEvent), text(id, R.id.xmlWidgetActiveEvent).contains("Choir practice"));
		click(id, R.id.xmlWidgetActiveEvent);
		Intent open = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(ExActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(R.id.CALL_EVENT_EDIT, open.getIntExtra("customExtras", 0));
		assertEquals(String.valueOf(eventId), open.getStringExtra("customInfo"));
		// Two taps on the already selected day. Between them only the tasks already due on the
		// main looper run, whereas idle() would move the looper's clock on by 20 × 100 ms = 2 s.
		view(id, cell).performClick();
		ShadowLooper.idleMainLooper();
		view(id, cell).performClick();
		idle();
		Intent day = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), day.getComponent().getClassName());
		assertEquals(R.id.WIDGET_ASK_DATE_POPUP, day.getIntExtra("customExtras", 0));
		assertEquals(MyTime.sdf_YYYYMMDD.format(eventDay.getTime()), day.getStringExtra("customInfo"));
		// an empty day: the add button opens the editor for a new event on that day
		int empty = cellOf(id, 11);
		// The cell is tapped first so that the 11th is the selected day when the add button is
		// pressed.
		click(id, empty, R.id.xmlWidgetBtnAddEvent);
		Intent add = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(ExActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(R.id.CALL_EVENT_ADD, add.getIntExtra("customExtras", 0));
		// Cloned from eventDay so the year and month stay those of next month and only the day
		// changes to 11.
		Calendar eleventh = (Calendar) eventDay.clone();
		eleventh.set(Calendar.DAY_OF_MONTH, 11);
		assertEquals(MyTime.sdf_YYYYMMDD.format(eleventh.getTime()), add.getStringExtra("customInfo"));
	}

	@Test
	public void pinPageShowsPinnedNotesAndBiblePageTodaysVerse() throws Exception {
		MyDB.getDB().insertNotepadRecord("", "", MyDB.NOTEPAD_TYPE_PIN, 0, "Buy bread", "");
		int id = addWidget(Wx44AppWidgetProvider.class, 45);
		click(id, R.id.xmlWidgetBtnPin);
		assertEquals(View.VISIBLE, view(id, R.id.xmlWidgetPin).getVisibility());
		assertEquals(View.GONE, view(id, R.id.xmlWidgetCalendar).getVisibility());
		assertTrue(text(id, R.id.xmlWidgetEventEnable1), text(id, R.id.xmlWidgetEventEnable1).contains("Buy bread"));
		assertEquals("1 / 1", text(id, R.id.xmlWidgetPageNbr));
		// a tap shows the note; a tap on it opens it in the editor
		int sent = Shadows.shadowOf(app).getBroadcastIntents().size();
		click(id, R.id.xmlWidgetEventEnable1);
		Intent tap = Shadows.shadowOf(app).getBroadcastIntents().get(sent);
		assertTrue(text(id, R.id.xmlWidgetActiveMsg).contains("Buy bread"));
		click(id, R.id.xmlWidgetActiveMsg);
		Intent edit = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(NxActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(R.id.CALL_MSG_EDIT, edit.getIntExtra("customExtras", 0));
		// a double tap on the pinned note opens it too; Android hands each tap's broadcast to a new provider
		new Wx44AppWidgetProvider().onReceive(app, tap);
		// As with the day cell above, only due tasks run between the two deliveries, so the looper
		// clock does not move on.
		ShadowLooper.idleMainLooper();
		new Wx44AppWidgetProvider().onReceive(app, tap);
		idle();
		Intent twice = Shadows.shadowOf(app).getNextStartedActivity();
		assertNotNull(twice);
		assertEquals(NxActivity.class.getName(), twice.getComponent().getClassName());
		assertEquals(R.id.CALL_MSG_EDIT, twice.getIntExtra("customExtras", 0));
		// the Bible page: today's verse, the book grid; a book opens the keypad
		click(id, R.id.xmlWidgetBtnBible);
		assertEquals(MyBroadcastReceiver.getTodayGoldenSentence(false, false), text(id, R.id.xmlWidgetActiveVerse));
		click(id, R.id.xmlWidgetActiveVerse);
		Intent verse = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(BxActivity.class.getName(), verse.getComponent().getClassName());
		assertEquals(R.id.WIDGET_ASK_TODAY_VERSE, verse.getIntExtra("customExtras", 0));
		// On the Bible page the first cell of the grid is the first book's button; the keypad
		// panel then shows that book's name from the default edition.
		click(id, Wx4455AppWidgetProvider.widgetCalendarDay[0]);
		assertEquals(View.VISIBLE, view(id, R.id.xmlWidgetEBCVPanel).getVisibility());
		assertTrue(text(id, R.id.xmlWidgetEBCVbookName).startsWith(MyDB.getDB().getBookName(MyDB.getDefaultEditionCode(), 1)));
	}
}
