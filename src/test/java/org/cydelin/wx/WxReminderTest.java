/*
 * Robolectric tests of the reminder alarms and the app's broadcast receiver, observed through the
 * shadow AlarmManager and NotificationManager. A test arms a reminder through MyBroadcastReceiver,
 * finds it with alarm by the action of its saved intent, and fires its PendingIntent. It then
 * takes the content intent of the last notification posted, starts MainActivity with it through
 * open, and checks the activity MainActivity starts in turn. Other tests send the boot, time zone
 * and screen broadcasts and check that alarms are armed again or removed and that bound widgets
 * are redrawn.
 */
package org.cydelin.wx;

import static org.cydelin.wx.WidgetHost.bind;
import static org.cydelin.wx.WidgetHost.idle;
import static org.cydelin.wx.WidgetHost.update;
import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.cydelin.StartHosts;
import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyGmailSyncService;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyAppWidgetProvider;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.cnote.MyEBCV;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The reminders and the broadcast receiver (jobs 57, 59 and the 180 s widget refresh of 53/55). */
@RunWith(AppTestRunner.class)
public class WxReminderTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has the given action, or null when none
	 * does; tests use the null to show an alarm is not armed.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (action.equals(Shadows.shadowOf(a.operation).getSavedIntent().getAction())) return a;
		return null;
	}

	/** The system fires the alarm's pending intent at its time. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// Sending the PendingIntent delivers its saved intent as the system would at the alarm's
		// time; idle lets the receiver run and post its notification.
		alarm.operation.send();
		idle();
	}

	/**
	 * The last notification in the shadow's list is taken; the assertion gives a plain failure
	 * when nothing was posted.
	 */
	private Notification posted() {
		List<Notification> all = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertFalse(all.isEmpty());
		return all.get(all.size() - 1);
	}

	private Intent contentIntent(Notification n) {
		List<Intent> saved = Shadows.shadowOf(n.contentIntent).getSavedIntents() == null ? null
				: java.util.Arrays.asList(Shadows.shadowOf(n.contentIntent).getSavedIntents());
		// The last saved intent is taken, which for a PendingIntent built from a stack of intents
		// is the one started on top.
		return saved.get(saved.size() - 1);
	}

	/** The user taps the notification: MainActivity starts with its intent and gets the focus. */
	private Intent open(Intent intent) throws Exception {
		// setup runs the activity up to resumed, and window focus is then given by hand. Up to 40
		// rounds of idle, each moving the main looper 2 s on, give MainActivity up to 80 s of
		// looper time to start its next activity. peek finds that activity and get consumes it;
		// null means none was started.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main.get().onWindowFocusChanged(true);
		for (int i = 0; i < 40; i++) {
			idle();
			Intent next = Shadows.shadowOf(main.get()).peekNextStartedActivity();
			if (next != null) return Shadows.shadowOf(main.get()).getNextStartedActivity();
		}
		return null;
	}

	@Test
	public void verseReminderAtItsTimeOpensTodaysGoldenVerse() throws Exception {
		MyBasePref.setBool(app, R.string.bxKeyAlertSeeVerseEnable, true);
		// BxPref's time picker stores the time and arms the alarm
		MyBasePref.setString(app, R.string.bxKeyAlertSeeVerseTime, "06:30");
		MyBroadcastReceiver.setDailyAlarmVerse(app, 6, 30);
		ShadowAlarmManager.ScheduledAlarm a = alarm("AxAlarm_1");
		assertNotNull(a);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(a.getTriggerAtMs());
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// The trigger must be later than now whatever the clock: if 06:30 has already passed
		// today, it has to fall on tomorrow.
		assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());

		fire(a);
		Notification n = posted();
		assertNotNull(n.getChannelId());
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));
		Intent tap = contentIntent(n);
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// The verse reminder's tap carries extraType 1; the listen reminder's below carries 4.
		assertEquals(1, tap.getIntExtra("extraType", 0));
		// fired, the alarm is armed again for the next day
		assertNotNull(alarm("AxAlarm_1"));

		Intent verse = open(tap);
		assertNotNull(verse);
		assertEquals(BxActivity.class.getName(), verse.getComponent().getClassName());
		// The verse opened must be the same book, chapter and verse that MyBroadcastReceiver
		// computes for today.
		MyEBCV golden = MyBroadcastReceiver.getTodayGoldenEBCV();
		assertEquals(golden.bookNbr, verse.getIntExtra("extraBookNbr", 0));
		assertEquals(golden.chapterNbr, verse.getIntExtra("extraChapterNbr", 0));
		assertEquals(golden.verseNbr, verse.getIntExtra("extraVerseNbr", 0));
	}

	@Test
	public void listenReminderOpensTheListenPlayerAndAnOffReminderIsNotArmed() throws Exception {
		MyBroadcastReceiver.setDailyAlarmListen(app, 21, 0);
		// Listen reminders are not enabled yet at this point, so arming one leaves no alarm.
		assertNull(alarm("AxAlarm_5"));
		MyBasePref.setBool(app, R.string.bxKeyAlertListenEnable, true);
		MyBroadcastReceiver.setDailyAlarmListen(app, 21, 0);
		fire(alarm("AxAlarm_5"));
		Intent tap = contentIntent(posted());
		assertEquals(4, tap.getIntExtra("extraType", 0));
		Intent listen = open(tap);
		assertNotNull(listen);
		assertEquals(org.cydelin.cnote.ListenActivity.class.getName(), listen.getComponent().getClassName());
	}

	@Test
	public void aBackgroundSyncLeavesTheRemindersChannelAsItIs() throws Exception {
		MyBasePref.setBool(app, R.string.bxKeyAlertListenEnable, true);
		MyBroadcastReceiver.setDailyAlarmListen(app, 21, 0);
		fire(alarm("AxAlarm_5"));
		String channel = posted().getChannelId();
		// The sync service is only created, and the reminders channel, found through the posted
		// notification, must keep the app's name.
		Robolectric.buildService(MyGmailSyncService.class).create();
		assertEquals(app.getString(R.string.app_name), ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel(channel).getName().toString());
	}

	@Test
	public void bootAndTimeZoneChangeRearmTheAlarmsAndRefreshTheWidgets() throws Exception {
		MyBasePref.setBool(app, R.string.bxKeyAlertSeeVerseEnable, true);
		MyBasePref.setBool(app, R.string.bxKeyAlertListenEnable, true);
		bind(Wx21AppWidgetProvider.class, 3);
		// at boot the system first sends each bound widget its update, which also starts the app's init in the
		// fresh process (a provider drops other broadcasts until that init is done)
		update(Wx21AppWidgetProvider.class, 3);
		// Waits up to 200 × 10 ms = 2 s for the app's init; the loop ends as soon as the flag is
		// set.
		for (int i = 0; i < 200 && !MyAppWidgetProvider.isMyAppInitFinish; i++) Thread.sleep(10);
		// each update from now on draws a new view, so a redraw by the refresh can be told apart
		Shadows.shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
		android.view.View drawnAtBoot = Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(3);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idle();
		assertNotNull(alarm("AxAlarm_1"));
		assertNotNull(alarm("AxAlarm_5"));
		boolean refreshed = false;
		// Any broadcast sent so far whose data URI starts with the prefix counts as the widget
		// refresh.
		for (Intent b : Shadows.shadowOf(app).getBroadcastIntents())
			refreshed |= b.getData() != null && b.getData().toString().startsWith("CydelinVerse://widget/547/");
		assertTrue(refreshed);
		assertNotNull(Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(3));
		// A view object different from the one drawn before boot shows the widget was drawn again,
		// since every update now recreates the view.
		assertNotSame(drawnAtBoot, Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(3));

		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm("AxAlarm_1").operation);
		assertNull(alarm("AxAlarm_1"));
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(app.getPackageName()));
		idle();
		assertNotNull(alarm("AxAlarm_1"));
	}

	@Test
	public void monthWidgetsRefreshEvery180sWhileTheScreenIsOn() throws Exception {
		bind(Wx44AppWidgetProvider.class, 4);
		MyBroadcastReceiver.setReceiverOn(app);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		ShadowAlarmManager.ScheduledAlarm refresh = null;
		// The refresh alarm is found by its interval of 180000 ms, that is 180 s; if several
		// alarms have it, the last one is kept.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a.getIntervalMs() == 180000L) refresh = a;
		assertNotNull(refresh);
		// Broadcasts sent before the tick are counted, so the refresh's own broadcast can be shown
		// to come after them.
		int before = Shadows.shadowOf(app).getBroadcastIntents().size();
		// the alarm is explicit to the receiver, which the system delivers whatever its filters
		Intent tick = Shadows.shadowOf(refresh.operation).getSavedIntent();
		new MyBroadcastReceiver().onReceive(app, tick);
		idle();
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		assertTrue(sent.size() > before);
		// The last broadcast sent is the widget update: it is explicit to Wx44AppWidgetProvider
		// and carries widget id 4, the id bound above.
		Intent update = sent.get(sent.size() - 1);
		assertEquals(Wx44AppWidgetProvider.class.getName(), update.getComponent().getClassName());
		assertEquals(4, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertNotNull(Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(4));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// After screen off, no scheduled alarm may still repeat every 180 s.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			assertNotEquals(180000L, a.getIntervalMs());
	}
}
