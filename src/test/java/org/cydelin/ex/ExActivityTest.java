/*
 * Robolectric tests of ExActivity in event and task modes and of the helpers underneath it. Event
 * tests start ExActivity through CalendarController, widget call intents or hand-built intents.
 * The intents are captured from the host activity's shadow, then the tests fill fields, click save
 * or delete, and read the rows back through the content resolver. Task tests insert rows into
 * TxContentProvider directly, with titles prefixed ":::". They check soft delete, MIME types, how
 * a new task's dtstart is placed between rows, the log totals, and reminder batches built with
 * back references. mHost is rebuilt before each test and is both the context and the starter whose
 * started intents are read back.
 */
package org.cydelin.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.EditText;
import android.widget.TextView;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.EventModel;
import org.cydelin.cnote.R;
import org.cydelin.main.GxPrefActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.tx.TxContentProvider;
import org.cydelin.tx.TxTabList;
import org.cydelin.wx.WxAppWidgetProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * ExActivity in event mode (jobs 23, 33 time button, 49 event prefs) against the calendar provider
 * stand-in, the task logs panel, and the rules under them (TxContentProvider, task placing,
 * saveRemindersWithBackRef).
 */
@RunWith(AppTestRunner.class)
public class ExActivityTest {

	/**
	 * A plain Activity; its shadow's getNextStartedActivity hands tests the intents sent through
	 * it.
	 */
	private Activity mHost;

	@Before
	public void setUp() {
		StartHosts.register();
		// Calendar access plus GET_ACCOUNTS is granted before any activity is built.
		TestDevice.grantCalendar(Manifest.permission.GET_ACCOUNTS);
		mHost = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Projection and sort are null, so every column comes back in the provider's order; the caller
	 * must close the cursor.
	 */
	private Cursor query(Uri uri, String sel, String... args) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, sel, args, null);
	}

	/**
	 * Returns the title of the row with that id, or null when the provider returns no row.
	 */
	private String eventTitle(long id) {
		try (Cursor c = query(ContentUris.withAppendedId(Events.CONTENT_URI, id), null)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(Events.TITLE)) : null;
		}
	}

	/**
	 * Returns the minutes when the event has exactly one reminder row, the negated minutes of the
	 * first row when it has several (two rows starting with 10 give -10), and -1 when it has none.
	 */
	private int reminderMinutes(long id) {
		try (Cursor c = query(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", String.valueOf(id))) {
			return c.moveToFirst() ? c.getInt(c.getColumnIndex(Reminders.MINUTES)) * (c.getCount() == 1 ? 1 : -1) : -1;
		}
	}

	/**
	 * Fails unless the activity set RESULT_OK, then parses the String extra "extraEventID";
	 * Long.parseLong throws NumberFormatException if that extra is missing or not a number.
	 */
	private static long resultEventId(Activity ex) {
		Intent data = Shadows.shadowOf(ex).getResultIntent();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(ex).getResultCode());
		return Long.parseLong(data.getStringExtra("extraEventID"));
	}

	/** Creates an event from the calendar's "+" (CalendarController's create event) and saves it. */
	private long addEvent(String title) {
		// "+" keeps the seconds of the selected time
		Calendar start = Calendar.getInstance();
		// 2030-01-05 10:00:55, a future time whose 55 seconds (plus the current milliseconds) let
		// the first test check that saving trims to whole minutes.
		start.set(2030, Calendar.JANUARY, 5, 10, 0, 55);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		CalendarController.getInstance(mHost).sendEvent(-1, this, 1L, start, end, -1L, null);
		// The controller is expected to have started exactly one activity on mHost, which becomes
		// the editor under test.
		Intent intent = Shadows.shadowOf(mHost).getNextStartedActivity();
		assertNotNull(intent);
		ExActivity ex = Robolectric.buildActivity(ExActivity.class, intent).setup().get();
		assertEquals("Phone", ((TextView) ex.findViewById(R.id.xmlExCalendar)).getText().toString());
		// the top row shows below the action bar
		int[] top = new int[2];
		ex.findViewById(R.id.xmlExTitle).getLocationInWindow(top);
		// Compares the title field's y position in the window with the action bar height, and
		// shows both numbers on failure.
		assertTrue(top[1] + " < " + ex.getActionBar().getHeight(), top[1] >= ex.getActionBar().getHeight());
		((EditText) ex.findViewById(R.id.xmlExTitle)).setText(title);
		ex.findViewById(R.id.xmlExSave).performClick();
		// Saving must finish the editor and leave the new id in the result intent.
		assertTrue(ex.isFinishing());
		return resultEventId(ex);
	}

	@Test
	public void eventSavedWithReminderThenEditedAndDeleted() {
		long id = addEvent("Dentist");
		assertEquals("Dentist", eventTitle(id));
		try (Cursor c = query(ContentUris.withAppendedId(Events.CONTENT_URI, id), null)) {
			assertTrue(c.moveToFirst());
			// A remainder of zero modulo 60000 means the 55 seconds and milliseconds given to the
			// controller were dropped on save.
			assertEquals(0, c.getLong(c.getColumnIndex(Events.DTSTART)) % 60000);
			assertEquals(0, c.getLong(c.getColumnIndex(Events.DTEND)) % 60000);
		}
		// A new event gets one reminder whose minutes come from this integer resource.
		int defaultMins = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.cxValueDefaultReminderTime);
		assertEquals(defaultMins, reminderMinutes(id));

		// edit from the calendar (CalendarController's edit): new title, the reminder removed
		CalendarController.getInstance(mHost).launchEditEvent(mHost, id, 0, 0, true, -1);
		// Editing goes through the same activity class, loaded with the existing event's values.
		ExActivity ex = Robolectric.buildActivity(ExActivity.class, Shadows.shadowOf(mHost).getNextStartedActivity()).setup().get();
		assertEquals("Dentist", ((EditText) ex.findViewById(R.id.xmlExTitle)).getText().toString());
		// the colour line and the first colour choice name the calendar's own colour
		TextView color = ex.findViewById(R.id.xmlExColor);
		// With no event colour set, the colour line shows the calendar-colour label, and that
		// label is also the first entry of the colour dialog.
		assertEquals(ex.getString(R.string.exColorOfCalendar), color.getText().toString());
		color.performClick();
		assertEquals(ex.getString(R.string.exColorOfCalendar),
				((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
		((EditText) ex.findViewById(R.id.xmlExTitle)).setText("Dentist 2");
		// The second child of the first reminder row is the control that removes that reminder
		// before the save.
		android.view.ViewGroup reminders = ex.findViewById(R.id.xmlExRemindersContainer);
		((android.view.ViewGroup) reminders.getChildAt(0)).getChildAt(1).performClick();
		ex.findViewById(R.id.xmlExSave).performClick();
		assertEquals("Dentist 2", eventTitle(id));
		// -1 from reminderMinutes means no reminder row is left for the event.
		assertEquals(-1, reminderMinutes(id));

		// delete it
		CalendarController.getInstance(mHost).launchEditEvent(mHost, id, 0, 0, true, -1);
		ex = Robolectric.buildActivity(ExActivity.class, Shadows.shadowOf(mHost).getNextStartedActivity()).setup().get();
		// Delete asks for confirmation first; the positive button confirms, and idling the main
		// looper lets the deletion that was posted run.
		ex.findViewById(R.id.xmlExDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ex.isFinishing());
		try (Cursor c = query(ContentUris.withAppendedId(Events.CONTENT_URI, id), null)) {
			// Passes if the row is gone or still present with DELETED set to 1, since the calendar
			// provider can keep deleted rows flagged.
			assertTrue(!c.moveToFirst() || c.getInt(c.getColumnIndex(Events.DELETED)) == 1);
		}
	}

	@Test
	public void widgetIntentsAddOnTheDayAndEditById() {
		// A widget add call for the date 2030-02-03, which must appear at the start of the
		// start-date field.
		Intent add = WxAppWidgetProvider.getCallIntent(mHost, ExActivity.class, R.id.CALL_EVENT_ADD, "2030-02-03", 7);
		ExActivity ex = Robolectric.buildActivity(ExActivity.class, add).setup().get();
		assertTrue(((TextView) ex.findViewById(R.id.xmlExStartDate)).getText().toString().startsWith("2030-02-03"));
		((EditText) ex.findViewById(R.id.xmlExTitle)).setText("From widget");
		ex.findViewById(R.id.xmlExSave).performClick();
		long id = resultEventId(ex);
		try (Cursor c = query(ContentUris.withAppendedId(Events.CONTENT_URI, id), null)) {
			assertTrue(c.moveToFirst());
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(c.getLong(c.getColumnIndex(Events.DTSTART)));
			assertEquals(2030, start.get(Calendar.YEAR));
			// Only year and month are checked, so the time of day the widget path picks does not
			// matter.
			assertEquals(Calendar.FEBRUARY, start.get(Calendar.MONTH));
		}

		// An edit call by widget takes the event id as a String and must load the saved title.
		Intent edit = WxAppWidgetProvider.getCallIntent(mHost, ExActivity.class, R.id.CALL_EVENT_EDIT, String.valueOf(id), 7);
		ex = Robolectric.buildActivity(ExActivity.class, edit).setup().get();
		assertEquals("From widget", ((EditText) ex.findViewById(R.id.xmlExTitle)).getText().toString());
	}

	@Test
	public void noteTimeButtonOpensTheLinkedEvent() {
		long id = addEvent("Linked");
		// the intent NxRichTextEditor's time button builds for the note's event
		Intent intent = new Intent(mHost, ExActivity.class);
		// Edit type, the event id as a String and a slide-in animation resource are the extras the
		// note's time button sends.
		intent.putExtra("extraType", "extraTypeEdit");
		intent.putExtra("extraEventID", String.valueOf(id));
		intent.putExtra("extraAnimation", R.anim.slide_in_right);
		ExActivity ex = Robolectric.buildActivity(ExActivity.class, intent).setup().get();
		// The activity stays open and shows the linked event's title.
		assertFalse(ex.isFinishing());
		assertEquals("Linked", ((EditText) ex.findViewById(R.id.xmlExTitle)).getText().toString());
	}

	@Test
	public void eventPrefTimePickerSetsPeriod() {
		// The ExPref screen sits in the framework fragment manager, while the time picker is a
		// support fragment, so each is looked up in its own manager.
		Intent intent = new Intent(mHost, GxPrefActivity.class).putExtra("extraKey", GxPrefActivity.POPMENU_EVENT);
		GxPrefActivity pref = Robolectric.buildActivity(GxPrefActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ExPref exPref = (ExPref) pref.getFragmentManager().findFragmentById(R.id.xmlContent);
		android.preference.Preference morning = exPref.findPreference(pref.getString(R.string.exKeyPeriodMorning));
		// Calling the click handler directly opens the time picker without going through the
		// preference list's views.
		exPref.onPreferenceClick(morning);
		ShadowLooper.idleMainLooper();
		org.android.datetimepicker.time.TimePickerDialog dialog = null;
		// Searches the support fragments for the time picker; if there were several, the last one
		// found would be kept.
		for (androidx.fragment.app.Fragment f : pref.getSupportFragmentManager().getFragments())
			if (f instanceof org.android.datetimepicker.time.TimePickerDialog) dialog = (org.android.datetimepicker.time.TimePickerDialog) f;
		assertNotNull(dialog);
		// the picker starts at the stored morning period and reports it back on OK
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming without moving the picker stores 09:00-13:00, which is read back both from
		// the second preference key and from the preference summary.
		assertEquals("09:00-13:00", ExPref.getPeriodTextFromPref(pref, pref.getString(R.string.exKeyPeriodMorningFr)));
		assertEquals("09:00-13:00", morning.getSummary().toString());
	}

	/** Own colour labels stay stored while a preset set is chosen, and come back with the own set. */
	@Test
	public void eventPrefPresetSetKeepsOwnLabels() {
		// Value "2" selects the own colour set, and "Mine" is an own label for red stored before
		// the screen opens.
		MyBasePref.setString(mHost, R.string.exKeyColorDefault, "2");
		MyBasePref.setString(mHost, R.string.exKeyColorRed, "Mine");
		Intent intent = new Intent(mHost, GxPrefActivity.class).putExtra("extraKey", GxPrefActivity.POPMENU_EVENT);
		GxPrefActivity pref = Robolectric.buildActivity(GxPrefActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ExPref exPref = (ExPref) pref.getFragmentManager().findFragmentById(R.id.xmlContent);
		android.preference.ListPreference set = (android.preference.ListPreference) exPref.findPreference(pref.getString(R.string.exKeyColorDefault));
		// Switching to preset set "0" and back to "2" must not overwrite the own label.
		set.setValue("0");
		set.setValue("2");
		assertEquals("Mine", ExPref.getColorText(pref, pref.getString(R.string.exKeyColorRed)));
	}

	/** ExTaskHelper's total counts the unchecked logs, with the widest decimal part. */
	@Test
	public void taskLogsTotalSkipsCheckedRows() {
		// Task mode with id -1 and position -1 opens an empty new task.
		Intent intent = new Intent(mHost, ExActivity.class).putExtra(TxTabList.EXTRA_TASK_MODE, true)
				.putExtra(TxTabList.EXTRA_TASK_ID, -1L).putExtra(TxTabList.EXTRA_TASK_POSITION, -1);
		ExActivity ex = Robolectric.buildActivity(ExActivity.class, intent).setup().get();
		TextView showAmt = ex.findViewById(R.id.xmlTaskShowAmount);
		showAmt.performClick();
		showAmt.performClick(); // integer and decimal
		// Three clicks add three log rows, whose holders are reached through each row view's tag.
		ex.findViewById(R.id.xmlTaskAddLog).performClick();
		ex.findViewById(R.id.xmlTaskAddLog).performClick();
		ex.findViewById(R.id.xmlTaskAddLog).performClick();
		android.view.ViewGroup logs = ex.findViewById(R.id.xmlTaskLogsContainer);
		// Amounts 1.5, 2.25 and 10 sum to 13.75 shown with two decimals, the widest decimal part
		// entered; checking the third row drops 10, leaving 3.75.
		String[][] amounts = {{"1", "5"}, {"2", "25"}, {"10", ""}};
		for (int i = 0; i < 3; i++) {
			ExTaskHelper.LogViewHolder h = (ExTaskHelper.LogViewHolder) logs.getChildAt(i).getTag();
			h.descView.setText("log" + i);
			h.integerView.setText(amounts[i][0]);
			h.decimalView.setText(amounts[i][1]);
		}
		TextView total = ex.findViewById(R.id.xmlTaskTotalAmt);
		assertEquals("13.75", total.getText().toString());
		((ExTaskHelper.LogViewHolder) logs.getChildAt(2).getTag()).checkBoxView.performClick();
		assertEquals("3.75", total.getText().toString());

		((EditText) ex.findViewById(R.id.xmlExTitle)).setText("Shopping");
		ex.findViewById(R.id.xmlExSave).performClick();
		// Task rows are stored with ":::" in front of the title, so the saved "Shopping" is found
		// as ":::Shopping".
		try (Cursor c = query(TxContentProvider.gGetUri(), "title = ?", ":::Shopping")) {
			assertTrue(c.moveToFirst());
			String desc = c.getString(c.getColumnIndex("description"));
			// The stored description keeps each log's amount and text, for example ",1.5,log0",
			// and the checked log is written with a leading ~ and its amount as 10.0.
			assertTrue(desc, desc.contains(",1.5,log0\n") && desc.contains("~,10.0,log2\n") && desc.contains(":::,,2,"));
		}
	}

	/** Soft delete, single and multiple, the URIs and types, and the typeIndex kept from dtstart. */
	@Test
	public void contentProviderSoftDeletesAndUris() {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("title", ":::One");
		// The typeIndex of 7 is overridden, since the raw table read below shows 2, the value that
		// goes with this dtstart.
		v.put("dtstart", ExControlRecord.getTasksMidTime(2));
		v.put("calendar_id", 0);
		v.put("typeIndex", 7);
		Uri one = cr.insert(TxContentProvider.gGetUri(), v);
		// A single-row URI reports the item MIME type, and the collection URI reports the dir
		// type.
		assertEquals("vnd.android.cursor.item/vnd.org.cydelin.tx.gtask", cr.getType(one));
		assertEquals("vnd.android.cursor.dir/vnd.org.cydelin.tx.gtask", cr.getType(TxContentProvider.gGetUri()));
		v = new ContentValues();
		v.put("title", ":::Two");
		// A second row 3000 ms later, with no typeIndex, lands in the same folder.
		v.put("dtstart", ExControlRecord.getTasksMidTime(2) + 3000);
		v.put("calendar_id", 0);
		cr.insert(TxContentProvider.gGetUri(), v);
		// Reads the table directly, without going through the provider's query, to see the stored
		// typeIndex.
		android.database.sqlite.SQLiteDatabase db = TxContentProvider.getGTaskDbDatabase(RuntimeEnvironment.getApplication());
		try (Cursor c = db.rawQuery("SELECT typeIndex FROM GTask WHERE title = ':::One'", null)) {
			c.moveToFirst();
			assertEquals(2, c.getInt(0));
		}
		// The selection TxTabList builds for index pair (0, 2) matches both inserted rows.
		String folder = TxTabList.getQuerySelectionByTopicIndex(0, 2);
		try (Cursor c = cr.query(TxContentProvider.gGetUri(), TxContentProvider.TASK_PROJECTION, folder, null, null)) {
			assertEquals(2, c.getCount());
		}

		// Deleting by item URI reports one row, and afterwards the folder query no longer returns
		// it.
		assertEquals(1, cr.delete(one, null, null));
		try (Cursor c = cr.query(TxContentProvider.gGetUri(), TxContentProvider.TASK_PROJECTION, folder, null, null)) {
			assertEquals(1, c.getCount());
		}
		// a single-row query still finds the soft-deleted row, marked D
		try (Cursor c = cr.query(one, TxContentProvider.TASK_PROJECTION, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("D", c.getString(3));
		}
		// The LIKE pattern matches both ":::" titles, but only the one live row is counted, so the
		// soft-deleted row is not deleted again.
		assertEquals(1, cr.delete(TxContentProvider.gGetUri(), "title LIKE ':::%'", null));
		try (Cursor c = cr.query(TxContentProvider.gGetUri(), TxContentProvider.TASK_PROJECTION, folder, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	/** A task inserted after a row lands between it and the next; rows packed tight are spread. */
	@Test
	public void newTaskPlacedAfterTheAskedRow() {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Three rows in folder 0 spaced 1000 ms apart from that folder's mid time, only 1000 ms of
		// room for a new row between neighbours.
		long mid = ExControlRecord.getTasksMidTime(0);
		long[] ids = new long[3];
		long[] starts = {mid, mid + 1000, mid + 2000};
		for (int i = 0; i < 3; i++) {
			ContentValues v = new ContentValues();
			v.put("title", ":::T" + i);
			v.put("dtstart", starts[i]);
			v.put("calendar_id", 0);
			// Only T1 carries "1" after the second ":::", and that is the row whose level the new
			// task must copy.
			v.put("description", ":::\n:::" + (i == 1 ? "1" : "") + ",,,,,,");
			ids[i] = ContentUris.parseId(cr.insert(TxContentProvider.gGetUri(), v));
		}
		// Asks for a new task after position 1, the row with id ids[1], in folder 0.
		ExActivity.TaskInfo info = new ExActivity.TaskInfo();
		info.typeIndex = 0;
		info.toBeInsertPosition = 1;
		info.toBeInsertPosEventId = ids[1];
		try (Cursor c = cr.query(TxContentProvider.gGetUri(), TxContentProvider.TASK_PROJECTION,
				TxTabList.getQuerySelectionByTopicIndex(0, 0), null, " dtstart ASC ")) {
			// The computed dtstart and level come from the cursor of folder rows sorted by
			// dtstart.
			ExTaskHelper.NewEventInfo n = ExTaskHelper.calculateEventDtstart(mHost, info, c);
			// the new task takes the level of the row it follows
			assertEquals(1, n.level);
			assertTrue(n.dtstart > starts[1]);
			// Waits for the following row to move: each of at most 50 rounds idles the main
			// looper, checks column 7 (dtstart) of T2 and sleeps 20 ms, about one second in all.
			for (int i = 0; i < 50; i++) {
				ShadowLooper.idleMainLooper();
				try (Cursor t = cr.query(TxContentProvider.gGetUri(ids[2]), TxContentProvider.TASK_PROJECTION, null, null, null)) {
					t.moveToFirst();
					if (t.getLong(7) > n.dtstart) break;
				}
				try { Thread.sleep(20); } catch (InterruptedException e) { break; }
			}
			// the row below was moved on so the new one fits before it
			try (Cursor t = cr.query(TxContentProvider.gGetUri(ids[2]), TxContentProvider.TASK_PROJECTION, null, null, null)) {
				t.moveToFirst();
				assertTrue(t.getLong(7) > n.dtstart);
			}
		}
		// top of the folder: 3 s before the first row
		info.toBeInsertPosition = -1;
		// Position -1 puts the task at the top of the folder, at the first row's dtstart minus
		// 3000 ms.
		try (Cursor c = cr.query(TxContentProvider.gGetUri(), TxContentProvider.TASK_PROJECTION,
				TxTabList.getQuerySelectionByTopicIndex(0, 0), null, " dtstart ASC ")) {
			assertEquals(mid - 3000, ExTaskHelper.calculateEventDtstart(mHost, info, c).dtstart);
		}
	}

	/** A stored insert position past the folder's last row falls back to finding the row by id. */
	@Test
	public void newTaskAfterAStalePositionFindsTheRowById() {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long mid = ExControlRecord.getTasksMidTime(0);
		long id = 0;
		for (int i = 0; i < 2; i++) {
			ContentValues v = new ContentValues();
			v.put("title", ":::T" + i);
			v.put("dtstart", mid + i * 1000);
			v.put("calendar_id", 0);
			// T0 gets level digit 0 and T1 gets 1, so a result of level 1 shows the lookup reached
			// T1.
			v.put("description", ":::\n:::" + i + ",,,,,,");
			id = ContentUris.parseId(cr.insert(TxContentProvider.gGetUri(), v));
		}
		ExActivity.TaskInfo info = new ExActivity.TaskInfo();
		info.typeIndex = 0;
		// Position 4 is past the last of the two rows, so only the stored id (the last inserted
		// row, T1) can find the row to follow.
		info.toBeInsertPosition = 4; // rows were deleted since it was stored
		info.toBeInsertPosEventId = id;
		try (Cursor c = cr.query(TxContentProvider.gGetUri(), TxContentProvider.TASK_PROJECTION,
				TxTabList.getQuerySelectionByTopicIndex(0, 0), null, " dtstart ASC ")) {
			assertEquals(1, ExTaskHelper.calculateEventDtstart(mHost, info, c).level);
		}
	}

	/** The reminders follow the event inserted in the same batch through back references. */
	@Test
	public void remindersFollowTheInsertedEvent() throws Exception {
		// One event insert at index 0 of the batch, whose result URI carries the new event id.
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, 1);
		v.put(Events.TITLE, "Batch");
		v.put(Events.DTSTART, 1000000L);
		v.put(Events.DTEND, 2000000L);
		v.put(Events.EVENT_TIMEZONE, "UTC");
		ops.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(v).build());
		ArrayList<EventModel.ReminderEntry> reminders = new ArrayList<>();
		reminders.add(EventModel.ReminderEntry.valueOf(30, Reminders.METHOD_ALERT));
		// The reminder inserts refer back to operation 0 for their event id; the old list is empty
		// and forcing is off.
		ExHelper.saveRemindersWithBackRef(ops, 0, reminders, new ArrayList<>(), false);
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.applyBatch(CalendarContract.AUTHORITY, ops)[0].uri);
		assertEquals(30, reminderMinutes(id));
		// equal lists add nothing unless forced
		ops.clear();
		// With identical new and old lists and no forcing, nothing is added to the batch.
		ExHelper.saveRemindersWithBackRef(ops, 0, reminders, reminders, false);
		assertEquals(0, ops.size());
	}
}
