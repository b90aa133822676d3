/*
 * Checks the date rules the calendar views use by calling MyTime, CxPref, CxTopicPref, the lunar
 * classes and EventLoader directly. Julian day numbers tie the tests together: the week counts,
 * the date conversions and the event loader's first day are given or checked as Julian days.
 * Preferences are written straight to shared preferences, and the event test inserts one repeating
 * event into the calendar provider and loads it on the loader's own background thread.
 */
package org.cydelin.cx;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.provider.CalendarContract;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.EventLoader;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/** The rules the calendar views rest on: week start, Julian days, lunar dates, solar terms, repeats. */
@RunWith(AppTestRunner.class)
public class CalendarRulesTest {
	private Application app;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		TestDevice.grantCalendar();
	}

	@Test
	public void weekStartsOnTheStoredDayOrTheLocalesDay() {
		// With nothing stored, the locale's first day of week is used.
		assertEquals(Calendar.getInstance().getFirstDayOfWeek(), CxPref.getFirstDayOfWeekInCalendar(app));
		MyBasePref.getSharedPref(app).edit().putInt(app.getString(R.string.cxKeyWeekStartDay), Calendar.MONDAY).commit();
		assertEquals(Calendar.MONDAY, CxPref.getFirstDayOfWeekInCalendar(app));
		// 9 lies outside Calendar's day constants 1 to 7, so the stored value is ignored and the
		// locale's day is used again.
		MyBasePref.getSharedPref(app).edit().putInt(app.getString(R.string.cxKeyWeekStartDay), 9).commit();
		assertEquals(Calendar.getInstance().getFirstDayOfWeek(), CxPref.getFirstDayOfWeekInCalendar(app));
		// weeks counted from the epoch start on the chosen day: 1970-01-05 was a Monday
		assertEquals(0, MyTime.getEpochNbrOfWeeksInCalendar(2440592, Calendar.MONDAY) - MyTime.getEpochNbrOfWeeksInCalendar(2440598, Calendar.MONDAY));
		// 2440588 is the epoch's first day, as asserted below, so 2440592 is day 4, a Monday, and
		// 2440598 is day 10, a Sunday. With weeks starting on Monday both fall in one week, and
		// 2440599, day 11, starts the next.
		assertEquals(1, MyTime.getEpochNbrOfWeeksInCalendar(2440599, Calendar.MONDAY) - MyTime.getEpochNbrOfWeeksInCalendar(2440598, Calendar.MONDAY));
		// With weeks starting on Sunday, day 10 opens a new week after day 9.
		assertEquals(1, MyTime.getEpochNbrOfWeeksInCalendar(2440598, Calendar.SUNDAY) - MyTime.getEpochNbrOfWeeksInCalendar(2440597, Calendar.SUNDAY));
	}

	@Test
	public void julianDaysOfKnownDates() {
		assertEquals(2451545, MyTime.calendarToJulian(new GregorianCalendar(2000, Calendar.JANUARY, 1)));
		assertEquals(2440588, MyTime.calendarToJulian(new GregorianCalendar(1970, Calendar.JANUARY, 1)));
		assertEquals(2460351, MyTime.calendarToJulian(new GregorianCalendar(2024, Calendar.FEBRUARY, 10)));
		// 2460370 is 19 days after 2460351, which is the 10th, so converting back must land on the
		// 29th of that leap-year February.
		Calendar back = MyTime.julianToCalendar(2460370, false);
		assertEquals(2024, back.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, back.get(Calendar.MONTH));
		assertEquals(29, back.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void lunarDatesOfKnownDays() {
		MyChineseCalendar newYear = new MyChineseCalendar(new GregorianCalendar(2024, Calendar.FEBRUARY, 10));
		assertEquals("正月初一", newYear.ccMonthDay());
		assertEquals(1, newYear.ccDayNumber());
		// The day before falls on the last day of the previous lunar month.
		assertEquals("十二月三十", new MyChineseCalendar(new GregorianCalendar(2024, Calendar.FEBRUARY, 9)).ccMonthDay());
		assertEquals("八月十五", new MyChineseCalendar(new GregorianCalendar(2024, Calendar.SEPTEMBER, 17)).ccMonthDay());
		// 2023 had a leap second month, from 22 March
		assertEquals("閏二月初一", new MyChineseCalendar(new GregorianCalendar(2023, Calendar.MARCH, 22)).ccMonthDay());
		assertEquals("二月三十", new MyChineseCalendar(new GregorianCalendar(2023, Calendar.MARCH, 21)).ccMonthDay());
		// A day in 1899 gives no lunar date, only an empty string.
		assertEquals("", new MyChineseCalendar(new GregorianCalendar(1899, Calendar.JUNE, 1)).ccMonthDay());
	}

	@Test
	public void solarTermsFallOnTheirDays() {
		assertEquals("立春", MyCalendarLunar.Solar.getSolarTerm(new GregorianCalendar(2024, Calendar.FEBRUARY, 4)));
		assertEquals("清明", MyCalendarLunar.Solar.getSolarTerm(new GregorianCalendar(2024, Calendar.APRIL, 4)));
		assertEquals("冬至", MyCalendarLunar.Solar.getSolarTerm(new GregorianCalendar(2024, Calendar.DECEMBER, 21)));
		// A day that is not a solar term gives an empty string.
		assertEquals("", MyCalendarLunar.Solar.getSolarTerm(new GregorianCalendar(2024, Calendar.FEBRUARY, 5)));
		// The chinese-calendar object reports the same term through ccSolar.
		assertEquals("立春", new MyChineseCalendar(new GregorianCalendar(2024, Calendar.FEBRUARY, 4)).ccSolar());
	}

	@Test
	public void removingATabMovesTheNextTabsChoicesIntoItsPlace() {
		// Preferences are kept per tab index, and tab 2 is given distinct choices.
		CxTopicPref next = CxTopicPref.getInstance(app, 2);
		next.setViewStyleIndex(CxTopicPref.ViewStyle.WEEK.ordinal());
		next.setViewToggleAllCalendars(false);
		next.setViewGroupList("Youth");
		CxTopicPref.getInstance(app, 1).setWeek24Hours(true);
		// Removing tab 1 moves tab 2's values into slot 1, so tab 1's own true 24-hour setting
		// does not survive.
		CxTopicPref.removePref(1);
		CxTopicPref moved = CxTopicPref.getInstance(app, 1);
		assertEquals(CxTopicPref.ViewStyle.WEEK, moved.getViewStyle());
		assertFalse(moved.getViewToggleAllCalendars());
		assertEquals("Youth", moved.getViewGroupList());
		assertFalse(moved.getWeek24Hours());
	}

	@Test
	public void recurringEventsLoadOneInstanceADay() throws Exception {
		Calendar start = new GregorianCalendar(2024, Calendar.MAY, 6, 19, 0);
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, 1);
		v.put(CalendarContract.Events.TITLE, "Prayer meeting");
		v.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
		v.put(CalendarContract.Events.DURATION, "PT1H");
		v.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;COUNT=3");
		v.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The loader's background thread is started before loading and stopped afterwards.
		EventLoader loader = new EventLoader(CxPanelHelper.CallFrom.FROM_CX_TAB, activity);
		loader.startBackgroundThread(0);
		ArrayList<Event> events = new ArrayList<>();
		boolean[] done = {false};
		int first = MyTime.calendarToJulian(new GregorianCalendar(2024, Calendar.MAY, 1));
		loader.loadEventsInBackground(4 | 8, 42, events, first, () -> done[0] = true, null);
		// Polls up to 100 rounds, sleeping 20 ms and pumping the main looper each time so a
		// callback posted there can run.
		for (int i = 0; i < 100 && !done[0]; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		loader.stopBackgroundThread();
		assertTrue(done[0]);
		assertEquals(3, events.size());
		// The first occurrence is 5 days after first, and the weekly repeats fall 7 and 14 days
		// after that.
		assertEquals(first + 5, events.get(0).startDay);
		assertEquals(first + 12, events.get(1).startDay);
		assertEquals(first + 19, events.get(2).startDay);
		// PT1H puts the end 3,600,000 ms after the start.
		assertEquals(start.getTimeInMillis() + 3600000L, events.get(0).endMillis);
	}
}
