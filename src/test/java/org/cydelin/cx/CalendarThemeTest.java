/*
 * Robolectric tests that drive MainActivity on the Calendar theme against events and calendars
 * written straight into the calendar provider, then check what the CxTab shows: its current view
 * fragment, its selected time, the events a month row holds, its dialogs and the intents it
 * starts. setUp grants calendar access and marks two hint prefs as seen, so that only the hint
 * test meets the hint overlays. Every UI action is followed by idle, which runs the main looper
 * for half-second steps so that loaders and posted work finish before the asserts. The month
 * helpers reach a row's per-day event lists by reflection, and the other helpers walk the view
 * tree depth first.
 */
package org.cydelin.cx;

import static org.cydelin.TestDevice.insertEvent;
import static org.cydelin.cx.CalendarTheme.idle;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import org.cydelin.calendar.DayFragment;
import org.cydelin.calendar.agenda.AgendaFragment;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExActivity;
import org.cydelin.myclass.MyTime;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.month.MonthAdapter;
import org.cydelin.calendar.month.MonthFragment;
import org.cydelin.calendar.month.MonthRow;
import org.cydelin.main.MainActivity;
import org.cydelin.main.TabCalendar;
import org.cydelin.share.AxTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(AppTestRunner.class)
public class CalendarThemeTest {
	/**
	 * The running application, set in setUp and used for the content resolver, strings, prefs and
	 * the shadow permission calls.
	 */
	private Application app;
	/**
	 * Set by each test that starts the activity, so the test can reach its window, its fragments
	 * and the intents it started.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		TestDevice.grantCalendar(Manifest.permission.GET_ACCOUNTS);
		// the first-run hints are shown only by the test of the hint
		AxTools.setPrefStr("prefHintFirstHelp", "Y");
		AxTools.setPrefStr("prefHintCxHelp", "Y");
	}

	/**
	 * NATIVE graphics mode lets the decor view draw into a real bitmap, as the device would.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eventShowsInMonthViewOnItsDay() {
		// Ten o'clock today with minutes zeroed puts the event inside today's cell, whatever the
		// clock reads when the test runs.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);
		insertEvent(1, "Choir practice", day);
		CxTab tab = startCalendarTheme();
		Object f = tab.getCurrentMwdaFragment();
		// The fragment's own string is the failure message, so a failing run shows which view came
		// up.
		assertTrue(String.valueOf(f), f instanceof MonthFragment);
		// The whole list is compared, so a second copy of the event on the day fails as well as a
		// missing one.
		assertEquals(java.util.Collections.singletonList("Choir practice"), titlesOnDay(tab, day));
		Calendar next = (Calendar) day.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		// The next day must stay empty, so the event is not spread into a neighbouring cell; rowOf
		// throws if no laid-out row holds that day.
		assertEquals(java.util.Collections.emptyList(), titlesOnDay(tab, next));
		// the screen drawn as the device draws it, twice (the today icon and the today button
		// draw the same art), then the style sheet, which draws the menu bar again
		View root = main.getWindow().getDecorView();
		// The bitmap takes the size of the laid-out decor view.
		android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(screen));
		root.draw(new android.graphics.Canvas(screen));
		click(tab, R.id.xmlMenuLaunchTabMenu);
		// getLatestDialog returns the dialog shown most recently, so this checks what the menu
		// button opened.
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof MyDialogForBottomCalendar);
	}

	/**
	 * CalendarTheme.open sets the theme pref and idles 20 half-seconds; a null topic means the
	 * Calendar theme never became current.
	 */
	private CxTab startCalendarTheme() {
		main = CalendarTheme.open();
		CxTab tab = TabCalendar.getCurTopic();
		assertNotNull(tab);
		return tab;
	}

	/**
	 * Looks the id up in the tab's own view and hands it to the tab's onClick, as its listener
	 * would receive it, then gives six half-seconds of looper time.
	 */
	private void click(CxTab tab, int id) {
		View v = tab.getView().findViewById(id);
		assertNotNull(v);
		tab.onClick(v);
		idle(6);
	}

	@Test
	public void monthWeekAgendaAndMovingBetweenDates() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 10);
		insertEvent(1, "Choir practice", today);
		CxTab tab = startCalendarTheme();
		// The week menu item brings up a DayFragment, not a separate week class.
		click(tab, R.id.xmlMenuViewWeek);
		assertTrue(String.valueOf(tab.getCurrentMwdaFragment()), tab.getCurrentMwdaFragment() instanceof DayFragment);
		assertTrue(shownText(tab.getCurrentMwdaFragment().getView()).contains("Choir practice"));
		click(tab, R.id.xmlMenuViewAgenda);
		assertTrue(String.valueOf(tab.getCurrentMwdaFragment()), tab.getCurrentMwdaFragment() instanceof AgendaFragment);
		assertTrue(shownText(tab.getCurrentMwdaFragment().getView()).contains("Choir practice"));
		click(tab, R.id.xmlMenuViewMonth);
		assertTrue(tab.getCurrentMwdaFragment() instanceof MonthFragment);
		// Taken after the switch back to month, as the base for the month moves.
		Calendar now = Calendar.getInstance();
		click(tab, R.id.xmlMenuGoNextMth);
		// Day 1 is set before the month is added, so the month can't overshoot; for 31 January, 31
		// January plus one month would clamp to late February, while 1 January plus one month
		// gives 1 February.
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		assertEquals(next.get(Calendar.MONTH), tab.mSelectedTime.get(Calendar.MONTH));
		// Moving by month lands on the first of the month, not on the same day number.
		assertEquals(1, tab.mSelectedTime.get(Calendar.DAY_OF_MONTH));
		click(tab, R.id.xmlMenuGoLastMth);
		assertEquals(now.get(Calendar.MONTH), tab.mSelectedTime.get(Calendar.MONTH));
		// A second step back from the current month gives the month before it; for January,
		// Calendar.add rolls the year back to December.
		click(tab, R.id.xmlMenuGoLastMth);
		Calendar prev = (Calendar) now.clone();
		prev.set(Calendar.DAY_OF_MONTH, 1);
		prev.add(Calendar.MONTH, -1);
		assertEquals(prev.get(Calendar.MONTH), tab.mSelectedTime.get(Calendar.MONTH));
		click(tab, R.id.xmlMenuGoToday);
		// Only the day of the year is checked, so the time of day the tab keeps does not matter.
		assertEquals(now.get(Calendar.DAY_OF_YEAR), tab.mSelectedTime.get(Calendar.DAY_OF_YEAR));
		// a long press on today picks a date
		tab.onLongClick(tab.getView().findViewById(R.id.xmlMenuGoToday));
		// The long press opens a platform DatePickerDialog; its positive button applies the date
		// picked with updateDate.
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		picker.updateDate(now.get(Calendar.YEAR) + 1, Calendar.JUNE, 15);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(6);
		// A date a year ahead, 15 June, checks that the year, month and day of the picked date all
		// reach mSelectedTime.
		assertEquals(now.get(Calendar.YEAR) + 1, tab.mSelectedTime.get(Calendar.YEAR));
		assertEquals(Calendar.JUNE, tab.mSelectedTime.get(Calendar.MONTH));
		assertEquals(15, tab.mSelectedTime.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void addEventOpensTheEditorAtTheSelectedDate() {
		// One account is placed in the shadow AccountManager before the tab starts.
		Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		CxTab tab = startCalendarTheme();
		click(tab, R.id.xmlMenuAddEvent);
		// getNextStartedActivity hands back the intent the tab started and takes it off the
		// shadow's queue.
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ExActivity.class.getName(), started.getComponent().getClassName());
		// The editor is opened on today, as no other date was selected, with the date as a
		// yyyymmdd-style string built with the same formatter.
		assertEquals(MyTime.sdf_YYYYMMDD.format(Calendar.getInstance().getTime()), started.getStringExtra("extraDefaultDate"));
		// -1 is returned when the extra is missing, so this also checks that a begin time is
		// passed.
		assertTrue(started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1) > 0);
	}

	/**
	 * Depth-first search for the first view of the class that isShown, which is false if it or any
	 * ancestor is hidden; a hidden group's children are still searched, so a shown child under a
	 * hidden parent is still skipped.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v) && v.isShown()) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void searchFindsAnEventByAWordOfItsTitleAndGoesToItsDay() {
		Calendar day = Calendar.getInstance();
		// Forty days ahead puts the event outside the month first shown, so the jump to the hit is
		// seen in mSelectedTime.
		day.add(Calendar.DAY_OF_MONTH, 40);
		insertEvent(1, "Youth choir rehearsal", day);
		// A second event today whose title lacks the word, which must not show up as a hit.
		insertEvent(1, "Dentist", Calendar.getInstance());
		CxTab tab = startCalendarTheme();
		click(tab, R.id.xmlMenuSearch);
		View content = main.findViewById(android.R.id.content);
		// The first shown EditText under the content view is taken as the search box.
		EditText text = find(content, EditText.class);
		assertNotNull(text);
		text.setText("choir");
		idle(6);
		// The hit list is read as the second child of the search box's parent.
		ListView hits = (ListView) ((ViewGroup) text.getParent()).getChildAt(1);
		assertEquals(1, hits.getAdapter().getCount());
		assertTrue(String.valueOf(hits.getAdapter().getItem(0)).contains("Youth choir rehearsal"));
		hits.performItemClick(null, 0, 0);
		idle(6);
		// A null grandparent means the search panel was taken out of the view tree after the hit
		// was picked.
		assertNull(text.getParent().getParent());
		assertEquals(day.get(Calendar.DAY_OF_YEAR), tab.mSelectedTime.get(Calendar.DAY_OF_YEAR));
	}

	@Test
	public void calendarHintShowsOnceWhenTheThemeIsFirstSelected() {
		// Reset so this test sees the Calendar hint the first time.
		AxTools.setPrefStr("prefHintCxHelp", "N");
		// a backup made today: the backup reminder does not take the first tap
		AxTools.setPrefStr("prefLastBackupDate", MyTime.sdf_YYYYMMDDHHMM.format(Calendar.getInstance().getTime()));
		// The activity starts on theme 0, and one swipe of the pager then selects the next theme,
		// the one CalendarTheme.open selects as index 1.
		AxTools.setPrefInt("prefThemeIndex", 0);
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		idle(20);
		ViewPager pager = main.findViewById(R.id.xmlContentPager);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		idle(10);
		View hint = main.findViewById(R.id.xmlCxHint1Continue);
		assertNotNull(hint);
		hint.performClick();
		main.findViewById(R.id.xmlCxHint2Continue).performClick();
		// The second hint's view is removed once its button is tapped, and the pref records that
		// the hint was shown.
		assertNull(main.findViewById(R.id.xmlCxHint2Continue));
		assertEquals("Y", AxTools.getPrefStr("prefHintCxHelp", "N"));
	}

	@Test
	public void withoutCalendarPermissionThePromptAsksForIt() {
		// Both read and write are denied, so the tab must start on the no-rights layout.
		Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		AxTools.setPrefInt("prefThemeIndex", 1);
		// The controller is kept so the test can pause and resume the activity around the
		// permission answer.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		main = controller.get();
		idle(20);
		CxTab tab = TabCalendar.getCurTopic();
		View layout = tab.getView().findViewById(R.id.xmlNoRightsLayout);
		assertEquals(View.VISIBLE, layout.getVisibility());
		TextView prompt = tab.getView().findViewById(R.id.xmlNoRightsTextView);
		assertEquals(app.getString(R.string.cxGrantPermission), prompt.getText().toString());
		prompt.performClick();
		// Shadows record the last permission request; the prompt must ask for at least
		// READ_CALENDAR.
		String[] asked = Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_CALENDAR));
		// the system's permission dialog pauses the activity; the user says yes
		controller.pause();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		controller.resume();
		// A new int array is all zeros, and zero is PERMISSION_GRANTED, so every permission asked
		// for is answered as granted.
		main.onRequestPermissionsResult(Shadows.shadowOf(main).getLastRequestedPermission().requestCode, asked,
				new int[asked.length]);
		idle(10);
		// The tab is looked up again after the result instead of reusing the one read before.
		assertEquals(View.GONE, TabCalendar.getCurTopic().getView().findViewById(R.id.xmlNoRightsLayout).getVisibility());
	}

	/** The month row that shows the day. */
	private static MonthRow rowOf(CxTab tab, Calendar day) {
		// A row covers its first Julian day and the six after it; with a first day of 2460000, day
		// 2460006 is in that row and 2460007 is in the next.
		int jd = MyTime.calendarToJulian(day);
		ListView list = ((MonthFragment) tab.getCurrentMwdaFragment()).getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			MonthRow row = (MonthRow) list.getChildAt(i);
			if (row.getFirstJulianDay() <= jd && jd < row.getFirstJulianDay() + 7) return row;
		}
		// On failure the message lists each laid-out row's first day and the selected time, to
		// show which weeks were on screen.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) b.append(((MonthRow) list.getChildAt(i)).getFirstJulianDay()).append(' ');
		throw new AssertionError("no month row shows " + day.getTime() + " jd=" + jd + " rows " + b + " sel=" + tab.mSelectedTime.getTime());
	}

	/** The titles of the events the month row draws on the day. */
	private static java.util.List<String> titlesOnDay(CxTab tab, Calendar day) {
		MonthRow row = rowOf(tab, day);
		// mEvents holds one list per day of the row, in day order, read by reflection.
		java.util.List<java.util.ArrayList<Event>> days = ReflectionHelpers.getField(row, "mEvents");
		java.util.List<String> titles = new java.util.ArrayList<>();
		// A row with no event lists yet yields no titles rather than failing.
		if (days != null)
			for (Event e : days.get(MyTime.calendarToJulian(day) - row.getFirstJulianDay())) titles.add(e.title);
		return titles;
	}

	private static ViewGroup rowNamed(View v, String name) {
		// Matches a row whose tag is a TextHolder and whose text equals the name exactly; the
		// first such view, depth first, is returned cast to ViewGroup.
		if (v.getTag() instanceof CxMenuHelper.TextHolder && name.equals(((CxMenuHelper.TextHolder) v.getTag()).textView.getText().toString()))
			return (ViewGroup) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ViewGroup r = rowNamed(((ViewGroup) v).getChildAt(i), name);
				if (r != null) return r;
			}
		return null;
	}

	@Test
	public void hidingACalendarHidesItsEvents() {
		// A second calendar, so that one calendar's events can be hidden while the other's stay.
		long work = TestDevice.insertCalendar("Work", "Work");
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 8);
		insertEvent(1, "Choir practice", day);
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, work);
		v.put(CalendarContract.Events.TITLE, "Budget review");
		v.put(CalendarContract.Events.DTSTART, day.getTimeInMillis());
		// 3600000 ms, so the event lasts one hour from the same start as Choir practice.
		v.put(CalendarContract.Events.DTEND, day.getTimeInMillis() + 3600000L);
		app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
		CxTab tab = startCalendarTheme();
		// Both calendars' events are on the day before anything is hidden.
		assertEquals(2, titlesOnDay(tab, day).size());

		click(tab, R.id.xmlMenuToggleAllCalendars);
		// Phone is tapped only when the pref reports all calendars toggled on; either way the
		// final state must show only Choir practice.
		if (tab.mPref.getViewToggleAllCalendars()) rowNamed(tab.getView(), "Phone").performClick();
		idle(2);
		rowNamed(tab.getView(), "Work").performClick();
		idle(10);
		assertEquals(java.util.Collections.singletonList("Choir practice"), titlesOnDay(tab, day));
	}

	@Test
	public void aLongCalendarNameWithAShortPartAfterTheAtSignShowsInTheMenu() {
		TestDevice.insertCalendar("team@hq", "Team meetings@hq");
		CxTab tab = startCalendarTheme();
		click(tab, R.id.xmlMenuToggleAllCalendars);
		// The expected row text is exact: the name's head, an ellipsis, the part after the at
		// sign, and a trailing ellipsis.
		assertNotNull(rowNamed(tab.getView(), "Team \u2026hq\u2026"));
	}

	@Test
	public void editedGroupsAreStoredAndFilterTheMonth() {
		org.robolectric.android.controller.ActivityController<CxGroupViewActivity> c =
				Robolectric.buildActivity(CxGroupViewActivity.class, new Intent(Intent.ACTION_VIEW).setClass(app, CxGroupViewActivity.class)).setup();
		CxGroupViewActivity groups = c.get();
		// its title row shows below the window's action bar
		View bar = groups.getWindow().getDecorView().findViewById(app.getResources().getIdentifier("action_bar_container", "id", "android"));
		int[] top = new int[2];
		groups.findViewById(R.id.xmlTitlePanel).getLocationInWindow(top);
		// The title panel's top must sit at or below the bar's bottom, or at 0 or lower when no
		// bar is shown.
		assertTrue(top[1] >= (bar != null && bar.isShown() ? bar.getBottom() : 0));
		groups.findViewById(R.id.xmlTaskAddLog).performClick();
		EditText name = ((ViewGroup) groups.findViewById(R.id.xmlDragContainer)).getChildAt(0).findViewById(R.id.xmlTaskLogDesc);
		// A newly added group row starts with an empty name.
		assertEquals("", name.getText().toString());
		name.setText("Youth");
		groups.findViewById(R.id.btn_done).performClick();
		assertTrue(groups.isFinishing());
		// Done both finishes the activity and stores the new group name in the control record.
		assertTrue(org.cydelin.ex.ExControlRecord.getCxControlRecord(app).folderNameArr.contains("Youth"));

		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 8);
		// The first title starts with the group name and two dots, while the second carries no
		// group name.
		insertEvent(1, "Youth..Camp meeting", day);
		insertEvent(1, "Choir practice", day);
		CxTab tab = startCalendarTheme();
		assertEquals(2, titlesOnDay(tab, day).size());
		click(tab, R.id.xmlMenuToggleAllGroups);
		// When all groups are toggled on, Youth is tapped once here, and tapped again below; only
		// Choir practice must stay shown.
		if (tab.mPref.getViewToggleAllGroups()) rowNamed(tab.getView(), "Youth").performClick();
		idle(2);
		rowNamed(tab.getView(), "Youth").performClick();
		idle(10);
		assertEquals(java.util.Collections.singletonList("Choir practice"), titlesOnDay(tab, day));
	}

	@Test
	public void monthViewShowsLunarDatesAndHolidays() {
		// The holiday pref is written before the tab starts, and CxHoliday.clear() follows each
		// write, before holidays are read again.
		org.cydelin.mybase.MyBasePref.getSharedPref(app).edit().putInt(app.getString(R.string.cxKeyShowHoliday), 1).commit();
		CxHoliday.clear();
		CxTab tab = startCalendarTheme();
		tab.mPref.setMonthShowLunar(1);
		// the Lunar New Year of this year, in Hong Kong's holidays and then in Taiwan's
		Calendar newYear = new java.util.GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 1, 12, 0);
		while (!new MyChineseCalendar(newYear).ccMonthDay().equals("正月初一")) newYear.add(Calendar.DAY_OF_MONTH, 1);
		org.cydelin.calendar.CalendarController.getInstance(main).sendEvent(TabCalendar.getCurTopicIndex(), main, 32L, newYear);
		idle(10);
		// reattach rebuilds the tab's view on the given date, after the controller event has moved
		// it there.
		tab.reattach(newYear);
		idle(10);
		TextView title = tab.getView().findViewById(R.id.xmlSelectedDateTitle);
		assertTrue(title.getText().toString(), title.getText().toString().contains("農曆年初一"));
		// the first day of the next lunar month is drawn with its month name
		Calendar first = Calendar.getInstance();
		first.set(Calendar.HOUR_OF_DAY, 12);
		while (new MyChineseCalendar(first).ccDayNumber() != 1) first.add(Calendar.DAY_OF_MONTH, 1);
		org.cydelin.calendar.CalendarController.getInstance(main).sendEvent(TabCalendar.getCurTopicIndex(), main, 32L, first);
		idle(10);
		MonthRow row = rowOf(tab, first);
		// At least 700 by 200 pixels, so the row still has room to draw if its laid-out size is
		// smaller.
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				Math.max(row.getWidth(), 700), Math.max(row.getHeight(), 200), android.graphics.Bitmap.Config.ARGB_8888));
		row.draw(canvas);
		java.util.List<String> drawn = new java.util.ArrayList<>();
		org.robolectric.shadows.ShadowCanvas sc = Shadows.shadowOf(canvas);
		// The shadow canvas keeps each string passed to drawText, in order.
		for (int i = 0; i < sc.getTextHistoryCount(); i++) drawn.add(sc.getDrawnTextEvent(i).text);
		// The first day of a lunar month must show the lunar month name instead of a day number.
		assertTrue(drawn.toString(), drawn.contains(new MyChineseCalendar(first).ccMonth() + "月"));
		org.cydelin.mybase.MyBasePref.getSharedPref(app).edit().putInt(app.getString(R.string.cxKeyShowHoliday), 2).commit();
		CxHoliday.clear();
		// With the pref set to 2, getHolidayText for that date must give this holiday name.
		assertEquals("春節", CxHoliday.getHolidayText(app, newYear));
	}

	/**
	 * A view that is not VISIBLE contributes nothing, nor do its children; a TextView, Buttons
	 * included, adds its text and a newline, then a group adds its children in order.
	 */
	private static String shownText(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shownText(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	@Test
	public void monthRowsStartOnTheChosenWeekDay() {
		// The week start pref is written before the tab starts so the month view lays out with it.
		org.cydelin.mybase.MyBasePref.getSharedPref(app).edit().putInt(app.getString(R.string.cxKeyWeekStartDay), Calendar.MONDAY).commit();
		CxTab tab = startCalendarTheme();
		ListView list = ((MonthFragment) tab.getCurrentMwdaFragment()).getListView();
		assertTrue(list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(Calendar.MONDAY, MyTime.julianToCalendar(((MonthRow) list.getChildAt(i)).getFirstJulianDay(), false).get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void dayPopupListsTheDaysEventsAndAddsAnEventOnThatDay() {
		Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		Calendar day = Calendar.getInstance();
		// Three days ahead at 10:10 keeps the popup's day apart from today's.
		day.add(Calendar.DAY_OF_MONTH, 3);
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 10);
		insertEvent(1, "Choir practice", day);
		CxTab tab = startCalendarTheme();
		// a double tap on a day of the month view
		org.cydelin.calendar.CalendarController.getInstance(main).sendEvent(TabCalendar.getCurTopicIndex(), main, 8192L, day);
		idle(6);
		android.app.AlertDialog popup = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		// Falls back to searching the dialog's window when the dialog has no list view of its own.
		ListView list = popup.getListView() != null ? popup.getListView() : find(popup.getWindow().getDecorView(), ListView.class);
		assertEquals("Choir practice", ((Event) list.getAdapter().getItem(0)).title);
		popup.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(4);
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ExActivity.class.getName(), started.getComponent().getClassName());
		// The editor gets the tapped day's date, not today's.
		assertEquals(MyTime.sdf_YYYYMMDD.format(day.getTime()), started.getStringExtra("extraDefaultDate"));
	}

	@Test
	public void styleSheetSwitchesTheViewAndShowsWeekNumbers() {
		CxTab tab = startCalendarTheme();
		click(tab, R.id.xmlMenuLaunchTabMenu);
		android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(sheet instanceof MyDialogForBottomCalendar);
		ListView right = sheet.findViewById(R.id.xmlEasyListView2);
		// tab style: week
		right.performItemClick(null, 1, 1);
		idle(6);
		assertTrue(tab.getCurrentMwdaFragment() instanceof DayFragment);
		// tab style: month, then its week numbers on
		click(tab, R.id.xmlMenuLaunchTabMenu);
		sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		right = sheet.findViewById(R.id.xmlEasyListView2);
		// The right list is read from the same sheet again after the second tap on the menu
		// button.
		right.performItemClick(null, 0, 0);
		idle(6);
		assertTrue(tab.getCurrentMwdaFragment() instanceof MonthFragment);
		ListView left = sheet.findViewById(R.id.xmlEasyListView1);
		// Item 4 of the left list is the week-number setting; any asterisk in its text is stripped
		// before comparing.
		assertEquals(app.getString(R.string.cxMonthWeekNum), String.valueOf(left.getAdapter().getItem(4)).replace("*", ""));
		left.performItemClick(null, 4, 4);
		// The right list's position is the ENABLE constant's ordinal.
		right.performItemClick(null, CxTopicPref.EnableStyle.ENABLE.ordinal(), 0);
		idle(6);
		assertTrue(tab.mPref.getMonthWeekNumVisible());
		ListView list = ((MonthFragment) tab.getCurrentMwdaFragment()).getListView();
		// The expected week number comes from the first row's first day, in the default Calendar's
		// week numbering.
		int week = MyTime.julianToCalendar(((MonthRow) list.getChildAt(0)).getFirstJulianDay(), false).get(Calendar.WEEK_OF_YEAR);
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 400, android.graphics.Bitmap.Config.ARGB_8888));
		list.getChildAt(0).draw(canvas);
		org.robolectric.shadows.ShadowCanvas sc = Shadows.shadowOf(canvas);
		java.util.List<String> drawn = new java.util.ArrayList<>();
		for (int i = 0; i < sc.getTextHistoryCount(); i++) drawn.add(sc.getDrawnTextEvent(i).text);
		// The row must draw the week number as the letter w followed by that number.
		assertTrue(drawn.toString(), drawn.contains("w" + week));
	}

	@Test
	public void withoutAnyCalendarThePromptSaysSo() {
		// Deleting every calendar row leaves the theme with permission but with no calendar.
		app.getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, null, null);
		CxTab tab = startCalendarTheme();
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.xmlNoRightsLayout).getVisibility());
		TextView prompt = tab.getView().findViewById(R.id.xmlNoRightsTextView);
		// The same prompt view is used as for missing permission, but with the no-active-calendar
		// text.
		assertEquals(app.getString(R.string.exNoActiveCalendar), prompt.getText().toString());
	}
}
