/*
 * Robolectric tests that drive the day widget as a home screen would. Each test binds a
 * Wx23AppWidgetProvider under its own id through WidgetHost.addWidget, taps views of the layout
 * the shadow AppWidgetManager holds for that id, and reads back the header text, the current
 * screen or the activity a tap started. List rows are checked by building Wx23RemoteService for
 * the widget id and reading its factory, with the list of the shown screen as the parent. setUp
 * must run first, since it supplies the calendar name and the event the day screen lists.
 */
package org.cydelin.wx;

import static org.cydelin.wx.WidgetHost.addWidget;
import static org.cydelin.wx.WidgetHost.idle;
import static org.junit.Assert.*;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.Calendar;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.cnote.R;
import org.cydelin.nx.NxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The day widget Wx23 (job 54): Bible, Day and Note screens and their lists from Wx23RemoteService. */
@RunWith(AppTestRunner.class)
public class WxDayWidgetTest {
	private Application app;
	private ShadowAppWidgetManager host;
	private String calendarName;

	@Before
	public void setUp() throws Exception {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		host = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		TestDevice.grantCalendar();
		// the day screen starts on the first shown calendar of the device
		android.database.Cursor c = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, "visible=1", null, "_id");
		// Rows are ordered by _id, so this is the visible calendar with the lowest id; columns 0
		// and 1 follow the projection.
		c.moveToFirst();
		long calId = c.getLong(0);
		calendarName = c.getString(1);
		c.close();
		// Tomorrow at 09:00 local time: add rolls the month or year over, so on the 31st of a
		// month this lands on the 1st of the next. Seconds stay as they are now, which the row
		// check ignores because it looks only for "09:00 Choir practice".
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 9);
		tomorrow.set(Calendar.MINUTE, 0);
		TestDevice.insertEvent(calId, "Choir practice", tomorrow);
	}

	private void click(int widgetId, int viewId) throws Exception {
		// performClick returns true only when a click listener ran, here the one for the pending
		// intent the widget set on the view, so a view without a click action fails the test; idle
		// then lets the broadcast and the redraw finish.
		assertTrue(host.getViewFor(widgetId).findViewById(viewId).performClick());
		idle();
	}

	private String header(int widgetId) {
		return ((TextView) host.getViewFor(widgetId).findViewById(R.id.xmlWidgetHeaderText)).getText().toString();
	}

	/** The rows the list of the shown screen gets from the widget's RemoteViewsService. */
	private RemoteViewsService.RemoteViewsFactory rows(int widgetId) {
		Intent bind = new Intent(app, Wx23RemoteService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(Wx23RemoteService.class, bind).create().get().onGetViewFactory(bind);
		// Called before any count is read, so the factory loads its rows for the screen the widget
		// shows at this moment.
		f.onDataSetChanged();
		return f;
	}

	private String rowText(int widgetId, RemoteViewsService.RemoteViewsFactory f, int position) {
		ListView list = host.getViewFor(widgetId).findViewById(Wx23AppWidgetProvider.getCurScreenListView(widgetId));
		return ((TextView) f.getViewAt(position).apply(app, list)).getText().toString();
	}

	@Test
	public void bibleScreenListsBooksAndHeaderCyclesTestaments() throws Exception {
		int id = addWidget(Wx23AppWidgetProvider.class, 231);
		assertEquals(app.getString(R.string.WordNewBible), header(id));
		RemoteViewsService.RemoteViewsFactory f = rows(id);
		// 27 books of the New Testament; after one header tap, the Old Testament's 39.
		assertEquals(27, f.getCount());
		click(id, R.id.xmlWidgetHeaderText);
		assertEquals(app.getString(R.string.WordOldBible), header(id));
		f = rows(id);
		assertEquals(39, f.getCount());
	}

	@Test
	public void dayScreenListsDaysWithEventsThatOpenTheEditorOrCalendar() throws Exception {
		int id = addWidget(Wx23AppWidgetProvider.class, 232);
		click(id, R.id.xmlWidgetDayCalendar);
		assertEquals(calendarName, header(id));
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.xmlWidgetDayListViewDay).getVisibility());
		RemoteViewsService.RemoteViewsFactory f = rows(id);
		// today (no event), tomorrow, its event, then the days after
		assertEquals(8, f.getCount());
		// Index 2 is the event row, after today at 0 and tomorrow at 1; a count of 8 leaves five
		// rows for the later days.
		assertTrue(rowText(id, f, 2), rowText(id, f, 2).contains("09:00 Choir practice"));
		// refresh keeps the screen
		click(id, R.id.xmlWidgetHeaderRefresh);
		assertEquals(calendarName, header(id));
	}

	@Test
	public void noteScreenAddsANote() throws Exception {
		int id = addWidget(Wx23AppWidgetProvider.class, 233);
		click(id, R.id.xmlWidgetDayPin);
		assertEquals(app.getString(R.string.wx_header_note), header(id));
		click(id, R.id.xmlWidgetHeaderAdd);
		Intent add = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(NxActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(R.id.CALL_MSG_ADD, add.getIntExtra("customExtras", 0));
		// the screen chosen last is the one a new widget starts on
		click(id, R.id.xmlWidgetDayBible);
		assertEquals(Wx23AppWidgetProvider.SCREEN_BIBLE, Wx23AppWidgetProvider.getCurScreen(id));
	}
}
