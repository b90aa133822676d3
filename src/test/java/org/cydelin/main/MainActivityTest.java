/*
 * Robolectric tests that build MainActivity from the package's launch intent or a given intent,
 * run the main looper, then act on its views and check the preferences written and the intents
 * started. setUp gives every test the same start: start hosts registered, the accounts permission
 * granted through TestDevice, first-run hints marked seen, a backup dated now, MyApp's locale
 * wrapper rebuilt and MainActivity.mAutoGo emptied. Started intents are read one at a time from
 * the shadow activity's queue, so each assertStarted uses up one and clicks must be checked in the
 * order they were made. Touch and slide helpers step the looper in 20 ms slices because the pager
 * and left menu move over time.
 */
package org.cydelin.main;

import static org.cydelin.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.FindActivity;
import org.cydelin.cnote.GenealogyActivity;
import org.cydelin.cnote.HelpActivity;
import org.cydelin.cnote.HotVerse1Activity;
import org.cydelin.cnote.ListenActivity;
import org.cydelin.cnote.Name1Activity;
import org.cydelin.cnote.OldCalendarActivity;
import org.cydelin.cnote.PaulActivity;
import org.cydelin.cnote.PhraseActivity;
import org.cydelin.cnote.R;
import org.cydelin.cnote.SelfVerse1Activity;
import org.cydelin.cnote.ShareActivity;
import org.cydelin.cnote.StarActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The shell started as the launcher starts it: themes, topics, the More menu, the left menu and back. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {
	/**
	 * The application of the running test, taken in setUp and used for preferences, strings and
	 * the package manager.
	 */
	private Application app;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		TestDevice.grantCalendar(Manifest.permission.GET_ACCOUNTS);
		// a user past the first-run hints who has just backed up
		AxTools.setPrefStr("prefHintFirstHelp", "Y");
		AxTools.setPrefStr("prefHintCxHelp", "Y");
		// A backup dated this minute keeps the backup reminder out of the back-press tests;
		// backupReminderTakesTheFirstBackOnAFreshInstall blanks it to bring the reminder back.
		AxTools.setPrefStr("prefLastBackupDate", now(0));
		// activities take MyApp's language wrapper as their base: build it over this test's application,
		// not over the one of the first test run in this JVM
		MyApp.mAppLocale = null;
		MyApp.setLocaleLang(app.getBaseContext());
		// mAutoGo is static, so entries left by one test would otherwise reach the next activity
		// built in this JVM.
		MainActivity.mAutoGo.clear();
	}

	@Test
	public void opensToFourThemesAndSwipes() {
		MainActivity a = launch(null).get();
		assertEquals(View.GONE, a.findViewById(R.id.xmlSplashScreen).getVisibility());
		// The pager starts on the Bible theme at some item cur; pages repeat every four, so cur+1
		// to cur+4 give Calendar, Task, Note and then Bible again.
		int cur = a.mThemePager.getCurrentItem();
		assertTrue(a.mThemeAdapter.getExistingFragment(cur) instanceof TabBible);
		Class<?>[] themes = {TabCalendar.class, TabTask.class, TabNote.class, TabBible.class};
		for (int i = 1; i <= 4; i++) {
			a.mThemePager.setCurrentItem(cur + i);
			idle(4);
			assertEquals(themes[i - 1], a.mThemeAdapter.getExistingFragment(cur + i).getClass());
			// The stored theme index is the page offset modulo 4: Calendar 1, Task 2, Note 3 and,
			// at i = 4, Bible 0.
			assertEquals(i % 4, AxTools.getPrefInt("prefThemeIndex", -1));
		}
	}

	@Test
	public void rightwardSwipeTurnsBackATheme_onlyOneFromTheLeftEdgeOpensTheMenu() {
		MainActivity a = launch(null).get();
		int cur = a.mThemePager.getCurrentItem();
		a.mThemePager.setCurrentItem(cur + 3); // Note
		idle(4);
		View root = a.getWindow().getDecorView();
		// Drags run at mid-height across the decor view's full width.
		int w = root.getWidth(), y = root.getHeight() / 2;
		// Starting a quarter of the way in, the drag counts as a page swipe rather than an edge
		// pull: from Note the pager steps back to Task at cur+2.
		drag(root, w / 4, w - 10, y);
		idle(4);
		assertEquals(cur + 2, a.mThemePager.getCurrentItem());
		assertFalse(a.mTabLeftMenu.isOpen());
		// Starting two pixels from the left edge, the same drag opens the left menu instead, once
		// slide has let its animation finish.
		drag(root, 2, w - 10, y);
		slide(a);
		assertTrue(a.mTabLeftMenu.isOpen());
	}

	/** A finger drawn across the screen from fromX to toX at height y. */
	private static void drag(View root, int fromX, int toX, int y) {
		// One down time is shared by every event, which ties them into a single gesture.
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Letting 20 ms pass on the main looper gives each move a later event time, so the
			// drag has a finite speed.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			// Moves are spaced evenly, the product taken before the integer division: from 2 to
			// w-10 the first move lands at 2 + (w-12)/5.
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 5, y, 0));
		}
		// The up event ends exactly at toX.
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void bibleOnlyScreenHasMenuButtons() {
		// Set before launch, so the activity builds the Bible-only layout, which has no theme
		// pager but keeps the More image and the menu buttons.
		MyBasePref.setBool(app, R.string.gxKeyShowBibleOnly, true);
		MainActivity a = launch(null).get();
		assertNull(a.mThemePager);
		assertNotNull(a.findViewById(R.id.xmlTabViewMoreImage));
		a.findViewById(R.id.mainBtnFind).performClick();
		assertStarted(a, FindActivity.class);
	}

	@Test
	public void topicAddedSurvivesRestartThenRenamedAndRemoved() {
		ActivityController<MainActivity> c = launch(null);
		TabBaseView bible = current(c.get());
		// The add image adds a second topic to the Bible theme.
		bible.getView().findViewById(R.id.xmlTabViewAddImage).performClick();
		idle(2);
		// Theme index 0 is the Bible theme, the same index prefThemeIndex holds for it.
		assertEquals(2, ThemePager.getThemeTabsCount(0));
		assertEquals(2, topicBar(bible).getChildCount());
		// Destroying and relaunching shows the count was stored, not only held in the view.
		c.pause().stop().destroy();

		MainActivity a = launch(null).get();
		bible = current(a);
		ViewGroup bar = topicBar(bible);
		assertEquals(2, bar.getChildCount());
		// The topic selected after the relaunch is the one renamed and then removed.
		int selected = bible.mTopicPager.getCurrentItem();
		// rename: long-press the current title, first popup item, type, OK
		bar.getChildAt(selected).performLongClick();
		clickPopupItem(0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = findEdit(dlg.getWindow().getDecorView());
		edit.setText("Psalms");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		// Titles are stored per theme class name and topic position, so the rename is read back
		// under "TabBible" at the selected position.
		assertEquals("Psalms", GxPref.getThemeTopicTitle(a, "TabBible", selected));
		assertTrue(((TextView) bar.getChildAt(selected)).getText().toString().contains("Psalms"));
		// remove: second popup item
		bar.getChildAt(selected).performLongClick();
		clickPopupItem(1);
		// Removing drops the count back to one both in storage and in the current theme's bar.
		assertEquals(1, ThemePager.getThemeTabsCount(0));
		assertEquals(1, topicBar(current(a)).getChildCount());
	}

	@Test
	public void moreMenuTogglesOptions() {
		MainActivity a = launch(null).get();
		// The More image belongs to the current theme fragment's view, so it is looked up once and
		// clicked again for each menu.
		View more = current(a).getView().findViewById(R.id.xmlTabViewMoreImage);
		more.performClick();
		clickPopupItem(2); // keep screen on (default on)
		// The fallback of true is the default; false shows the item flipped it.
		assertFalse(MyBasePref.getBool(a, R.string.gxKeyKeepScreenOn, true));
		more.performClick();
		clickPopupItem(4); // topic bar to the other side
		assertFalse(AxTools.getPrefBoolean("prefTopicOptionsTopicOnTop", true));
		more.performClick();
		clickPopupItem(5); // swipe themes instead of topics
		assertFalse(AxTools.getPrefBoolean("prefTopicOptionsSwipeTopic", true));
		// The static ThemePager.isSwipeThemeOnly follows the preference at once, which is why the
		// test resets it at the end.
		assertTrue(ThemePager.isSwipeThemeOnly);
		more.performClick();
		// Bible-only is chosen last because it asks to restart and finishes the activity.
		clickPopupItem(3); // Bible only, then the restart question
		assertTrue(MyBasePref.getBool(a, R.string.gxKeyShowBibleOnly, false));
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.gxAppPref_restart_message), Shadows.shadowOf(restart).getMessage().toString());
		// The neutral button restarts: the activity finishes and a new MainActivity is started.
		restart.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(1);
		assertTrue(a.isFinishing());
		assertStarted(a, MainActivity.class);
		// put the swipe mode back for the other tests of this JVM
		ThemePager.isSwipeThemeOnly = false;
	}

	@Test
	public void firstBackOpensLeftMenuWhoseButtonsStartTheirScreens() {
		MainActivity a = launch(null).get();
		// With a fresh backup no reminder is due, so the first back press goes to the left menu
		// rather than finishing.
		a.onBackPressed();
		idle(2);
		slide(a);
		assertTrue(a.mTabLeftMenu.isOpen());
		assertFalse(a.isFinishing());
		// ids and screens are paired by index, 16 of each; Donation, Parables and About all start
		// HelpActivity, and the gold sentence starts BxActivity like the Bible button.
		int[] ids = {R.id.mainBtnShare, R.id.mainBtnBible, R.id.mainBtnListen, R.id.mainBtnDonation,
				R.id.mainBtnParables, R.id.mainBtnPaulJouney, R.id.mainBtnGenealogy, R.id.mainBtnAbout,
				R.id.mainBtnSetup, R.id.mainBtnHotVerse, R.id.mainBtnMyVerse, R.id.mainBtnName,
				R.id.mainBtnStar, R.id.mainBtnPhrase, R.id.mainBtnFind, R.id.xmlMainGoldSentence};
		Class<?>[] screens = {ShareActivity.class, BxActivity.class, ListenActivity.class, HelpActivity.class,
				HelpActivity.class, PaulActivity.class, GenealogyActivity.class, HelpActivity.class,
				GxPrefActivity.class, HotVerse1Activity.class, SelfVerse1Activity.class, Name1Activity.class,
				StarActivity.class, PhraseActivity.class, FindActivity.class, BxActivity.class};
		for (int i = 0; i < ids.length; i++) {
			View button = a.mTabLeftMenu.findViewById(ids[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			// Each click's intent is taken off the queue by assertStarted at once, so the next
			// read sees the next click's screen.
			button.performClick();
			assertStarted(a, screens[i]);
		}
		// The old calendar button stays hidden on this screen.
		assertEquals(View.GONE, a.mTabLeftMenu.findViewById(R.id.mainBtnOldCalendar).getVisibility());
	}

	@Test
	public void mapButtonAsksLocationAndCalendarGrantOpensOldCalendar() {
		MainActivity a = launch(null).get();
		// Calls the menu's static click handler with the map id directly, without a button view.
		TabLeftMenu.onClick(a, R.id.mainBtnMap);
		ShadowActivity.PermissionsRequest req = Shadows.shadowOf(a).getLastRequestedPermission();
		// The map asks with request code 3 and includes fine location among the permissions.
		assertEquals(3, req.requestCode);
		assertTrue(java.util.Arrays.asList(req.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		// only the system's permission question was started, not the map
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Shadows.shadowOf(a).getNextStartedActivity().getAction());
		assertNull(Shadows.shadowOf(a).getNextStartedActivity());
		// code 4 answered "yes" on the Bible theme opens the old calendar
		a.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_CALENDAR},
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertStarted(a, OldCalendarActivity.class);
		a.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_CALENDAR},
				new int[]{PackageManager.PERMISSION_DENIED});
		// A denial starts nothing, so the queue stays empty.
		assertNull(Shadows.shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void exitsOnlyOnTwoBackPressesWithin600ms() {
		MainActivity a = launch(null).get();
		a.onBackPressed();
		idle(2); // past the 600 ms window: the menu opened, no exit
		a.onBackPressed();
		// This press came after the window closed, so it counts as a new first press and the
		// activity stays.
		assertFalse(a.isFinishing());
		idle(2);
		a.onBackPressed();
		// Presses 100 ms apart fall inside the 600 ms window, so the fourth press finishes the
		// activity.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backupReminderTakesTheFirstBackOnAFreshInstall() {
		// An empty last-backup date reads as never backed up, which makes the first back press
		// show the backup reminder.
		AxTools.setPrefStr("prefLastBackupDate", "");
		MainActivity a = launch(null).get();
		a.onBackPressed();
		idle(2);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dlg);
		assertEquals(app.getString(R.string.MsgPlsBackup), Shadows.shadowOf(dlg).getMessage().toString());
		// The reminder takes that press in place of the menu.
		assertFalse(a.mTabLeftMenu.isOpen());
		// The reminder date is now set, which is what lets the next press pass through.
		assertFalse(AxTools.getPrefStr("prefLastRemindDate", "").isEmpty());
		// reminded now: the next press goes on to the menu
		a.onBackPressed();
		idle(2);
		slide(a);
		assertTrue(a.mTabLeftMenu.isOpen());
	}

	@Test
	public void viewLinkFromAnotherAppOpensTheVerse() {
		openLink(false);
	}

	@Test
	public void viewLinkOpensTheVerseInBibleOnlyMode() {
		MyBasePref.setBool(app, R.string.gxKeyShowBibleOnly, true);
		openLink(true);
	}

	private void openLink(boolean bibleOnly) {
		// Installs the edition the link names, so its verse can be opened.
		TestDevice.installEdition("kj");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cnote://bible/kj%20Gen%201:3"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest's filter must route the browsable view link to MainActivity, the way
		// another app's link would arrive.
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// The resolved intent is then made explicit so Robolectric can build the activity from it.
		link.setClassName(app, MainActivity.class.getName());
		ActivityController<MainActivity> c = launch(link);
		// Window focus is given before idling, as a shown screen gets it.
		c.windowFocusChanged(true);
		idle(8);
		List<Intent> started = allStarted(c.get());
		Intent bx = find(started, BxActivity.class);
		// In Bible-only mode the first activity may start only a fresh MainActivity; that relaunch
		// is built too and its BxActivity intent checked.
		if (bx == null && bibleOnly) {
			// the Bible-only screen relaunches itself and the new one carries the request out
			Intent relaunch = find(started, MainActivity.class);
			assertNotNull(relaunch);
			bx = find(allStarted(launch(relaunch).get()), BxActivity.class);
		}
		assertNotNull(bx);
		// The extras are the edition, book, chapter and verse taken from the link's path: book 1,
		// chapter 1, verse 3.
		assertEquals("kj", bx.getStringExtra("extraEdition"));
		assertEquals(1, bx.getIntExtra("extraBookNbr", 0));
		assertEquals(1, bx.getIntExtra("extraChapterNbr", 0));
		assertEquals(3, bx.getIntExtra("extraVerseNbr", 0));
	}

	/**
	 * Drains the shadow's started-activity queue in start order; afterwards the queue is empty, so
	 * assertStarted would see nothing.
	 */
	private static List<Intent> allStarted(MainActivity a) {
		List<Intent> all = new ArrayList<>();
		Intent next;
		while ((next = Shadows.shadowOf(a).getNextStartedActivity()) != null) all.add(next);
		return all;
	}

	private static Intent find(List<Intent> started, Class<?> cls) {
		// Intents without a component, such as the permission request action, are skipped; the
		// first match by class name wins.
		for (Intent i : started)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		return null;
	}

	private ActivityController<MainActivity> launch(Intent intent) {
		// null means the launcher's intent for the app's own package.
		if (intent == null)
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs the activity through create, start, resume and visible before the looper is
		// idled.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle(20);
		return c;
	}

	/** Lets the left menu's slide run: frames are drawn, as the screen would. */
	private static void slide(MainActivity a) {
		// 40 frames of 20 ms, 800 ms in all; calling computeScroll on each frame advances the
		// menu's scroll as a draw pass would.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			a.mTabLeftMenu.computeScroll();
		}
	}

	private static TabBaseView current(MainActivity a) {
		// Needs the theme pager, so it does not suit the Bible-only screen, where mThemePager is
		// null; returns the fragment of the current page.
		return a.mThemeAdapter.getExistingFragment(a.mThemePager.getCurrentItem());
	}

	private static ViewGroup topicBar(TabBaseView tab) {
		return tab.getView().findViewById(R.id.xmlThemeTopicMenuBarContent);
	}

	private static void assertStarted(MainActivity a, Class<?> cls) {
		// Takes the next intent off the queue, so each call checks exactly one start.
		Intent started = Shadows.shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), started);
		assertEquals(cls.getName(), started.getComponent().getClassName());
	}

	/** Clicks an item of the last pop-up list shown and lets its 200 ms delay pass. */
	private static void clickPopupItem(int position) {
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		// Every window root is searched and the last shown one holding a list wins, which is the
		// newest pop-up in the order the roots are listed.
		String[] names = wm.getViewRootNames();
		ListView list = null;
		for (String name : names) {
			View root = wm.getRootView(name);
			ListView found = findList(root);
			if (found != null && root.isShown()) list = found;
		}
		assertNotNull("no pop-up shown", list);
		// A laid-out row is passed when there is one, otherwise null with only the position and
		// id.
		list.performItemClick(list.getChildCount() > position ? list.getChildAt(position) : null, position,
				list.getItemIdAtPosition(position));
		idle(1);
	}

	private static ListView findList(View v) {
		// Depth-first: the first ListView met in child order is returned, or null when there is
		// none.
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	private static EditText findEdit(View v) {
		// Same depth-first walk, returning the first EditText, here the rename dialog's field.
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}

	private static String now(int daysAgo) {
		Calendar c = Calendar.getInstance();
		// daysAgo is subtracted in days; 0 gives the current minute in MyTime's year-to-minute
		// format.
		c.add(Calendar.DATE, -daysAgo);
		return org.cydelin.myclass.MyTime.sdf_YYYYMMDDHHMM.format(c.getTime());
	}
}
