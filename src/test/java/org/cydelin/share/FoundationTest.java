/*
 * Checks the app's shared services under its test runner: preferences written through AxTools and
 * read through MyBasePref, AxEvents dispatch by type bits, and the daily verse alarm set by
 * MyBroadcastReceiver. It also covers MyDefaultExceptionHandler's counting and passing on,
 * MyLicense's trial and purchase gates, MyPermission's request and answer path, and
 * MyGestureListener's horizontal flings. The only shared field is app, set before each test. Tests
 * that change global state remove the event handlers or restore the default uncaught handler they
 * installed.
 */
package org.cydelin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyGestureListener;
import org.cydelin.cnote.MyLicense;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyDefaultExceptionHandler;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** The foundation the screens stand on: preferences, events, alarms, crash reports, licence, permissions, gestures. */
@RunWith(AppTestRunner.class)
public class FoundationTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void prefSetThroughAxToolsIsReadByMyBasePref() {
		// The keys come from the same string resources MyBasePref reads, so each value must reach
		// the other helper under the same key.
		AxTools.setPrefInt(app.getString(R.string.gxKeyTheme), 1);
		AxTools.setPrefBoolean(app.getString(R.string.gxKeyShowBibleOnly), true);
		AxTools.setPrefStr(app.getString(R.string.gxKeyLang), "CN");
		assertEquals(1, MyBasePref.getInt(app, R.string.gxKeyTheme, 0));
		assertTrue(MyBasePref.getBool(app, R.string.gxKeyShowBibleOnly, false));
		assertEquals("CN", MyBasePref.getString(app, R.string.gxKeyLang, ""));
	}

	@Test
	public void eventReachesOnlyHandlersOfItsType() {
		List<String> got = new ArrayList<>();
		AxEvents events = AxEvents.getInstances();
		// The types are bit masks. 'a' takes 2|4 = 6, 'b' takes 8 and 'c' takes 4, and 'c' is put
		// ahead of the others.
		events.registerEventHandler(901, handler("a", 2L | 4L, got));
		events.registerEventHandler(902, handler("b", 8L, got));
		events.registerFirstEventHandler(903, handler("c", 4L, got));
		events.sendEvent(new AxEvents.AxEventInfo(this, 0, 4L));
		// An event of type 4 matches 'a' (6 & 4 = 4) and 'c' but not 'b', and 'c' is called first.
		assertEquals("[c, a]", got.toString());
		got.clear();
		events.deregisterEventHandler(903);
		events.sendEvent(new AxEvents.AxEventInfo(this, 0, 8L));
		assertEquals("[b]", got.toString());
		// The ids are removed so that the handlers do not stay in the AxEvents instance for later
		// tests.
		events.deregisterEventHandler(901);
		events.deregisterEventHandler(902);
	}

	@Test
	public void dailyVerseAlarmIsArmedForMyBroadcastReceiver() {
		// The enable flag must be on for setDailyAlarmVerse to arm the alarm.
		MyBasePref.setBool(app, R.string.bxKeyAlertSeeVerseEnable, true);
		MyBroadcastReceiver.setDailyAlarmVerse(app, 7, 30);
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
		assertEquals("AxAlarm_1", fired.getAction());
		assertEquals(MyBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// The trigger is at 7:30 and later than now, whatever the time of day the test runs.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		// switched off: the alarm goes
		MyBasePref.setBool(app, R.string.bxKeyAlertSeeVerseEnable, false);
		MyBroadcastReceiver.setDailyAlarmVerse(app, 7, 30);
		// With the flag off, the same call leaves no alarm scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void crashIsStoredAndCounted() {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyDefaultExceptionHandler);
		List<Throwable> passedOn = new ArrayList<>();
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		// A collector replaces the default handler, so an exception passed on is recorded instead
		// of ending the test; finally puts the app's handler back.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			// built as MyApp builds it, over the system's handler
			MyDefaultExceptionHandler handler = new MyDefaultExceptionHandler(app, false, true);
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom one"));
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom two"));
			// Each call adds one to prefNbrOfFatalErros, so two crashes count 2, and the error
			// report holds the latest message.
			assertEquals(2, AxTools.getPrefInt("prefNbrOfFatalErros", 0));
			assertTrue(AxDebug.getErrorReport(app).contains("boom two"));
			// The handler was built after the collector was installed, and both exceptions reached
			// the collector.
			assertEquals(2, passedOn.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
	}

	@Test
	public void trialRunsFromFirstInstallAndPurchaseOnlyGateRefusesUnpaid() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		setInstalledDaysAgo(80);
		// At 80 days days remain, and at 93 the count is below zero. A true first argument lets
		// the trial count, and false asks for a purchase only.
		assertTrue(MyLicense.nbrOfDaysRemain(activity) > 0);
		assertTrue(MyLicense.isAllowToRun(activity, true, true, false));
		assertFalse(MyLicense.isAllowToRun(activity, false, true, false)); // purchase only
		setInstalledDaysAgo(93);
		assertTrue(MyLicense.nbrOfDaysRemain(activity) < 0);
		assertFalse(MyLicense.isAllowToRun(activity, true, true, false));
		// the saved account alone is no super account without the accounts permission
		AxTools.setPrefStr("PrefGmailAccountName", "Morgan.Alex@mail.example");
		assertFalse(MyLicense.isAlreadyBuyUpgade(activity));
		// a purchase, set here by the test only, opens both gates
		AxTools.setPrefInt("prefBuysku_donate_2013_08", 1);
		assertTrue(MyLicense.isAllowToRun(activity, false, true, false));
		assertTrue(MyLicense.isAllowToRun(activity, true, true, false));
	}

	@Test
	public void permissionAnswerReachesTheCallback() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Without the calendar permissions, the check returns false and sends a request carrying
		// code 4.
		assertFalse(MyPermission.getInstance().checkPermission(activity, 4, false));
		assertEquals(4, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
		List<String> answers = new ArrayList<>();
		MyPermission.Callback cb = (code, granted) -> answers.add(code + "=" + granted);
		String[] asked = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
		// Code 4 returns false and calls back with granted true only when every result is granted:
		// a denied second result gives 4=false, and two grants give 4=true.
		assertFalse(MyPermission.getInstance().onNoPermission(4, asked,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, cb));
		assertFalse(MyPermission.getInstance().onNoPermission(4, asked,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, cb));
		// Code 77 returns true and never reaches the callback, so only two answers are recorded.
		assertTrue(MyPermission.getInstance().onNoPermission(77, asked, new int[]{0, 0}, cb)); // not ours
		assertEquals("[4=false, 4=true]", answers.toString());
		Shadows.shadowOf(app).grantPermissions(asked);
		assertTrue(MyPermission.getInstance().checkPermission(activity, 4, false));
	}

	@Test
	public void flingReachesTheGestureCallback() {
		List<String> got = new ArrayList<>();
		// Each callback returns the result of List.add, which is true.
		GestureDetector detector = new GestureDetector(app, new MyGestureListener(new MyGestureListener.Callback() {
			public boolean onLeft() { return got.add("left"); }
			public boolean onRight() { return got.add("right"); }
			public boolean onClick(MotionEvent e) { return got.add("click"); }
			public boolean onLongPress(MotionEvent e) { return got.add("long"); }
		}));
		// As the assertion shows, moving the finger left from 600 to 100 calls onRight, moving it
		// right calls onLeft, and a 90 px move from 300 to 390 calls nothing.
		fling(detector, 600, 100); // finger to the left: the next page
		fling(detector, 100, 600); // finger to the right: the previous page
		fling(detector, 300, 390); // too short
		assertEquals("[right, left]", got.toString());
	}

	private static void fling(GestureDetector detector, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		detector.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		// The move halfway between down and up gives the detector a velocity; y stays at 300, so
		// only x changes over the 20 ms.
		detector.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		detector.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	private static AxEvents.AxEventHandler handler(String name, long types, List<String> got) {
		return new AxEvents.AxEventHandler() {
			// The bit mask of event types this handler accepts.
			public long axGetSupportedTypes() { return types; }
			public void axHandleEvent(AxEvents.AxEventInfo info) { got.add(name); }
			public void axEventsChanged() { }
		};
	}

	private void setInstalledDaysAgo(int days) {
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.firstInstallTime = System.currentTimeMillis() - days * 86400000L;
	}
}
