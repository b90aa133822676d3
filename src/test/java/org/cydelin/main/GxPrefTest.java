/*
 * Robolectric tests of the general preference screen, the GxPref fragment that GxPrefActivity
 * opens with extraKey 0, and of the backup reminder rule in GxPref.backupRemind. They also cover a
 * full export and import of the app's data across a simulated process restart. Preference checks
 * call each preference's change listener through change(), which reports whether a value is
 * accepted without storing it, and the test stores accepted values itself when it needs them.
 * Backup and remind dates are strings made by daysAgo with MyTime.sdf_YYYYMMDDHHMM. setUp clears
 * MyApp's static locale and applies the locale again before each test.
 */
package org.cydelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cydelin.StartHosts;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** General preferences (GxPrefActivity with GxPref), backup export and import, and the backup reminder rule. */
@RunWith(AppTestRunner.class)
public class GxPrefTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		// mAppLocale is static, so it is cleared before setLocaleLang recomputes the locale from
		// the stored preferences.
		MyApp.mAppLocale = null;
		MyApp.setLocaleLang(app.getBaseContext());
	}

	@Test
	public void backupReminderFollowsTheDaysRule() {
		// The remind date is empty here, so only the 30-day default and the last backup date
		// decide the result.
		AxTools.setPrefStr("prefLastBackupDate", daysAgo(29));
		AxTools.setPrefStr("prefLastRemindDate", "");
		assertFalse(GxPref.backupRemind()); // default 30 days not reached
		AxTools.setPrefStr("prefLastBackupDate", daysAgo(31));
		assertTrue(GxPref.backupRemind());
		assertFalse(GxPref.backupRemind()); // just reminded
		AxTools.setPrefStr("prefLastRemindDate", daysAgo(6));
		assertFalse(GxPref.backupRemind());
		AxTools.setPrefStr("prefLastRemindDate", daysAgo(7));
		assertTrue(GxPref.backupRemind()); // re-reminded after 7 days
		AxTools.setPrefStr("prefLastRemindDate", "");
		AxTools.setPrefInt("prefRemindDays", 0);
		assertFalse(GxPref.backupRemind()); // 0 turns it off
		AxTools.setPrefInt("prefRemindDays", 10);
		AxTools.setPrefStr("prefLastBackupDate", ""); // fresh install counts as long ago
		assertTrue(GxPref.backupRemind());
	}

	@Test
	public void reminderDaysAcceptOnlyOneTo99() {
		GxPref pref = openGeneral();
		// The reminder days preference starts at 30, and its listener rejects 0, 100 and
		// non-numbers but accepts 15.
		EditTextPreference days = (EditTextPreference) pref.findPreference(app.getString(R.string.gxKeyBackupRemindDays));
		assertEquals("30", days.getText());
		assertFalse(change(days, "0"));
		assertFalse(change(days, "100"));
		assertFalse(change(days, "ten"));
		assertTrue(change(days, "15"));
		days.setText("15");
		// After setText, the same value is readable as the int 15 under prefRemindDays.
		assertEquals(15, AxTools.getPrefInt("prefRemindDays", 30));
	}

	@Test
	public void languageChosenInGeneralRestartsTheAppInIt() {
		// a first start with no language set comes up as HK, in traditional Chinese
		GxPref pref = openGeneral();
		assertEquals("語言", pref.findPreference(app.getString(R.string.gxKeyLang)).getTitle());
		String[][] langs = {{"CN", "语言"}, {"EN", "Language"}, {"TW", "語言"}};
		// For each language, the listener accepts the code, setValue stores it, and the neutral
		// button of the dialog that appears starts MainActivity; reopening the screen must show
		// the title in that language.
		for (String[] lang : langs) {
			ListPreference list = (ListPreference) pref.findPreference(app.getString(R.string.gxKeyLang));
			assertTrue(change(list, lang[0]));
			list.setValue(lang[0]);
			ShadowLooper.idleMainLooper();
			assertEquals(lang[0], MyBasePref.getString(app, R.string.gxKeyLang, ""));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			ShadowLooper.idleMainLooper();
			Intent restart = Shadows.shadowOf(pref.getActivity()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
			pref = openGeneral();
			assertEquals(lang[1], pref.findPreference(app.getString(R.string.gxKeyLang)).getTitle());
		}
	}

	@Test
	public void wallpaperChangeNeedsTheTrial() throws Exception {
		// The shadow package info sets the install date, so 10 days is inside the trial and 100
		// days is past it.
		setInstalledDaysAgo(10);
		GxPref pref = openGeneral();
		Preference wallpaper = pref.findPreference(app.getString(R.string.gxKeyWallpaper));
		assertTrue(change(wallpaper, 3));
		setInstalledDaysAgo(100); // trial over, nothing bought
		assertFalse(change(wallpaper, 4));
		// With the purchase flag set, the change is accepted again even after the trial.
		AxTools.setPrefInt("prefBuysku_201310_s_200", 1); // a purchase, set by the test only
		assertTrue(change(wallpaper, 4));
	}

	@Test
	public void exportedBackupImportedIntoAFreshAppBringsTheStarBack() throws Exception {
		// A star on edition kj, book 1, chapter 1, verse 3; its note "starred" is what must come
		// back after import.
		MyEBCV ebcv = new MyEBCV();
		ebcv.edition = "kj";
		ebcv.bookNbr = 1;
		ebcv.chapterNbr = 1;
		ebcv.verseNbr = 3;
		assertTrue(MyDB.getDB().insertStarRecord(ebcv, "Gen", "Let there be light", "starred"));
		// The last backup date is cleared so the check below proves that export records a new one.
		AxTools.setPrefStr("prefLastBackupDate", "");

		GxPref pref = openGeneral();
		Activity activity = pref.getActivity();
		Preference export = pref.findPreference(app.getString(R.string.gxKeyExportData));
		export.getOnPreferenceClickListener().onPreferenceClick(export);
		// Advances the main looper by 600 ms of simulated time so the export can write its file
		// and open the share chooser.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		File zip = new File(app.getCacheDir(), "Export/cydelin.data");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// If the zip is missing, the failure message is the text of the latest error dialog.
		assertTrue(error == null ? "" : Shadows.shadowOf(error).getMessage().toString(), zip.exists());
		List<String> names = zipNames(zip);
		assertTrue(names.toString(), names.contains("church.db"));
		assertTrue(names.toString(), names.contains(MyBasePref.PREF_NAME + ".xml"));
		// The chooser wraps an ACTION_SEND whose stream is a content URI under the package name
		// plus ".provider".
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
		assertFalse(AxTools.getPrefStr("prefLastBackupDate", "").isEmpty());

		// the user keeps the file elsewhere; the app's data is lost
		File kept = new File(app.getExternalCacheDir(), "kept.data");
		// The zip is copied out of the cache, and then the star is deleted to stand for lost app
		// data.
		kept.getParentFile().mkdirs();
		GxPrefActivity.copyFileByChannel(zip, kept);
		MyDB.getDB().deleteStarRecord(ebcv);
		assertTrue(MyDB.getDB().getStarRecordsWithEBCV(ebcv, 1, false).isEmpty());

		// pick the file, confirm, and restart as the app asks: the restart ends the process
		Intent picked = new Intent().setData(Uri.fromFile(kept));
		((GxPrefActivity) activity).onActivityResult(GxPref.REQUEST_CODE, Activity.RESULT_OK, picked);
		// The first positive button confirms the import, which puts church.db under the cache's
		// Import folder; the second asks for the restart, which must kill the process.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(app.getCacheDir(), "Import/church.db").exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Databases are closed so the new process opens church.db fresh.
		MyDB.getDB().closeAllDatabase(); // the ended process's files are closed

		// the relaunch is a new process: the app's classes afresh over the same data, its Application started
		startNewProcess();
		// The new process must have removed the Import folder, and church.db must again hold the
		// star and its note.
		assertFalse(new File(app.getCacheDir(), "Import").exists());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(MyDB.getDbPath(), "church.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("SELECT Note FROM Star WHERE Edition = ? AND BookNbr = 1"
				+ " AND ChapterNbr = 1 AND VerseNbr = 3", new String[]{"kj"})) {
			assertTrue(c.moveToFirst());
			assertEquals("starred", c.getString(0));
		}
	}

	/** A new process of the app: its classes loaded anew (so their statics start afresh) and its Application created. */
	private void startNewProcess() throws Exception {
		// Defines every org.cydelin class anew from the .class bytes of the test's class loader
		// while sharing all other classes, so app statics start over. MyApp is then created
		// through that loader, attached by reflection to the existing base context, and given
		// onCreate.
		final ClassLoader sandbox = getClass().getClassLoader();
		ClassLoader process = new ClassLoader(sandbox) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes outside the app package come from the parent, so android.app.Application
				// is the same class on both sides and the cast below works.
				if (!name.startsWith("org.cydelin.")) return super.loadClass(name, resolve);
				// The lock and findLoadedClass keep this loader from defining one class twice,
				// which defineClass would reject with a LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c != null) return c;
					try (InputStream in = sandbox.getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] b = in.readAllBytes();
						return defineClass(name, b, 0, b.length);
					} catch (IOException | NullPointerException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
			}
		};
		Application next = (Application) process.loadClass(MyApp.class.getName()).getDeclaredConstructor().newInstance();
		ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
		next.onCreate();
	}

	/**
	 * extraKey 0 opens the general screen; the fragment is looked up in the framework fragment
	 * manager after idling.
	 */
	private GxPref openGeneral() {
		Intent intent = new Intent(app, GxPrefActivity.class);
		intent.putExtra("extraKey", 0);
		GxPrefActivity activity = Robolectric.buildActivity(GxPrefActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return (GxPref) activity.getFragmentManager().findFragmentById(R.id.xmlContent);
	}

	/** What a preference's dialog asks before it stores the user's choice. */
	private static boolean change(Preference p, Object value) {
		// Returns the listener's verdict only; nothing is stored unless the caller sets the value
		// afterwards.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private void setInstalledDaysAgo(int days) throws Exception {
		PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The long literal keeps the product from overflowing int, since 100 days is 8,640,000,000
		// ms, above the int maximum of 2,147,483,647.
		info.firstInstallTime = System.currentTimeMillis() - days * 86400000L;
	}

	private static List<String> zipNames(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) names.add(e.getName());
		}
		return names;
	}

	/**
	 * Goes back the given number of days plus one minute and formats to minutes, so daysAgo(7)
	 * lies just past seven full days even at minute precision.
	 */
	private static String daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		c.add(Calendar.MINUTE, -1);
		return MyTime.sdf_YYYYMMDDHHMM.format(c.getTime());
	}
}
