package org.cydelin;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.CalendarContract;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cydelin.cnote.MyFileHelper;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The device as the tests set it up: its network, the user's yes to permissions, its calendar, its editions, time passing. */
public final class TestDevice {
	private TestDevice() {}

	/** The device is on the internet (Robolectric starts with no network capabilities). */
	public static void online() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	/** The user's yes to reading and writing the calendar, and to the other permissions named. */
	public static void grantCalendar(String... others) {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		if (others.length > 0) Shadows.shadowOf(app).grantPermissions(others);
	}

	/** Adds a local, green calendar to the device (the calendar provider stand-in); returns its id. */
	public static long insertCalendar(String account, String displayName) {
		ContentValues cal = new ContentValues();
		cal.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
		cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
		cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
		cal.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff00aa00);
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Calendars.CONTENT_URI, cal).getLastPathSegment());
	}

	/** Puts a one-hour event in the device's calendar (the calendar provider stand-in); returns its id. */
	public static long insertEvent(long calendarId, String title, Calendar start) {
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		v.put(CalendarContract.Events.TITLE, title);
		v.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
		v.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + 3600000L);
		v.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
	}

	/** Installs a free edition as the shop's download does: its zip from the web stand-in's data unzipped among the app's databases. */
	public static void installEdition(String code) {
		String file = MyDB.getDB().getDBobj(code).fileName + ".db";
		assertTrue(MyFileHelper.extractZipFile(new File("stubs/data", file + ".zip").getPath(), MyDB.getDbPath() + "/" + file));
		MyDB.updateDbStatusAndGetFirstEditionCode(RuntimeEnvironment.getApplication(), true);
	}

	/** Lets n half-seconds pass on the main looper. */
	public static void idle(int n) {
		for (int i = 0; i < n; i++) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** Idles the main looper while background work (AsyncTask, the stand-in servers) runs, until cond holds. */
	public static void waitFor(BooleanSupplier cond) {
		waitFor(200, cond);
	}

	/** The same with the given number of tries, each 100 ms on the main looper and 50 ms of sleep. */
	public static void waitFor(int tries, BooleanSupplier cond) {
		for (int i = 0; i < tries && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	/**
	 * The app's language stays on its resources: MyApp.attachBaseContext hands the Application a context
	 * in the language of gxKeyLang, and MyApp's wrapper over it serves every activity. Robolectric then
	 * updates the Application's resources to its own configuration, which a device does not do; this
	 * puts MyApp's locale back. AppTestRunner calls it before each test.
	 */
	public static void keepAppLocale() {
		if (MyApp.mAppLocale == null) return;
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Configuration c = new Configuration(res.getConfiguration());
		c.setLocale(MyApp.mAppLocale);
		res.updateConfiguration(c, res.getDisplayMetrics());
	}
}
