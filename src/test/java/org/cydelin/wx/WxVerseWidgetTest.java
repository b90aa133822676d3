/*
 * Tests the two verse widgets through Robolectric's shadow AppWidgetManager. Each test adds a
 * widget, then reads texts and visibility from the view the shadow keeps for that widget id. Keys
 * are clicked one at a time, with idle run after each. The keypad tests open the keypad from the
 * header, type a reference and check the result line. They then check the intent the keypad
 * starts: its target activity, customExtras and customInfo. Expected verse and book come from
 * MyBroadcastReceiver and MyDB rather than fixed strings, so they follow the day the tests run.
 */
package org.cydelin.wx;

import static org.cydelin.wx.WidgetHost.addWidget;
import static org.cydelin.wx.WidgetHost.idle;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.cydelin.StartHosts;
import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.R;
import org.cydelin.myclass.MyDB;
import org.cydelin.nx.NxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The verse widgets Wx21/Wx41 (job 53): today's verse and the book/chapter/verse keypad. */
@RunWith(AppTestRunner.class)
public class WxVerseWidgetTest {
	private Application app;
	private ShadowAppWidgetManager host;

	@Before
	public void setUp() throws Exception {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		// The shadow of the application's AppWidgetManager, which holds the view of each added
		// widget; every lookup below goes through it.
		host = Shadows.shadowOf(AppWidgetManager.getInstance(app));
	}

	/**
	 * A click that finds no listener makes performClick return false, which fails the test with
	 * the key's id. idle after each click lets the widget update before the next key is looked up.
	 */
	private void click(int widgetId, int... viewIds) throws Exception {
		for (int v : viewIds) {
			assertTrue("click " + v, host.getViewFor(widgetId).findViewById(v).performClick());
			idle();
		}
	}

	/**
	 * Looks the view up again on each call, so it reads the text shown after the latest click.
	 */
	private String text(int widgetId, int viewId) {
		return ((TextView) host.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	@Test
	public void updateShowsTodaysVerse() throws Exception {
		int id = addWidget(Wx21AppWidgetProvider.class, 21);
		String verse = text(id, R.id.xmlWidgetActiveVerse);
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.xmlWidgetActiveVerse).getVisibility());
		// the shipped editions hold 16 subject verses, so days 17-31 of a month have none (see report)
		assertEquals(MyBroadcastReceiver.getTodayGoldenSentence(false, false), verse);
		// The header shows the book name, in the default edition, of today's golden verse.
		assertEquals(MyDB.getDB().getBookName(MyDB.getDefaultEditionCode(), MyBroadcastReceiver.getTodayGoldenEBCV().bookNbr),
				text(id, R.id.xmlWidgetHeaderText));
	}

	@Test
	public void keypadOpensBibleAtChosenVerse() throws Exception {
		int id = addWidget(Wx41AppWidgetProvider.class, 41);
		click(id, R.id.xmlWidgetHeaderText);
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.xmlWidgetEBCVPanel).getVisibility());
		// the widget's book is that of the day's golden verse: every book has 1:1
		click(id, R.id.xmlWidgetEbcv1, R.id.xmlWidgetEbcvColon, R.id.xmlWidgetEbcv1);
		assertEquals("1:1", text(id, R.id.xmlWidgetEBCVresult));
		click(id, R.id.xmlWidgetEbcvBible);
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(BxActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(R.id.WIDGET_ASK_BIBLE, started.getIntExtra("customExtras", 0));
		// The text before " 1:1" is the book; the assertion message prints the whole string when
		// it fails.
		assertTrue(started.getStringExtra("customInfo"), started.getStringExtra("customInfo").endsWith(" 1:1"));
		// The activity is built from the started intent itself, so it reads the same customInfo.
		// Its title is expected to end with the chapter, " 1".
		Activity bx = Robolectric.buildActivity(BxActivity.class, started).setup().get();
		idle();
		assertTrue(String.valueOf(bx.getTitle()), bx.getTitle().toString().endsWith(" 1"));
		assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.xmlWidgetEBCVPanel).getVisibility());
	}

	@Test
	public void keypadEntryRules() throws Exception {
		int id = addWidget(Wx21AppWidgetProvider.class, 22);
		click(id, R.id.xmlWidgetHeaderText);
		// C takes back one key, AC clears, the slash is a range
		click(id, R.id.xmlWidgetEbcv1, R.id.xmlWidgetEbcv2, R.id.xmlWidgetEbcvC);
		assertEquals("1", text(id, R.id.xmlWidgetEBCVresult));
		click(id, R.id.xmlWidgetEbcvAC);
		assertEquals("", text(id, R.id.xmlWidgetEBCVresult));
		// Keys 2, colon, 1, slash, 3 are expected to read "2:1-3": the slash key shows as a dash.
		click(id, R.id.xmlWidgetEbcv2, R.id.xmlWidgetEbcvColon, R.id.xmlWidgetEbcv1, R.id.xmlWidgetEbcvSlash, R.id.xmlWidgetEbcv3);
		assertEquals("2:1-3", text(id, R.id.xmlWidgetEBCVresult));
		// the close key hides the keypad
		click(id, R.id.xmlWidgetEBCVClose);
		assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.xmlWidgetEBCVPanel).getVisibility());
		// a chapter alone means its first verse; the note key opens a new note there
		click(id, R.id.xmlWidgetHeaderText, R.id.xmlWidgetEbcv2, R.id.xmlWidgetEbcvNote);
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(NxActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(R.id.CALL_EDITOR, started.getIntExtra("customExtras", 0));
		assertTrue(started.getStringExtra("customInfo"), started.getStringExtra("customInfo").endsWith(" 2:1"));
		// a chapter past the end of the book opens nothing
		click(id, R.id.xmlWidgetHeaderText, R.id.xmlWidgetEbcv9, R.id.xmlWidgetEbcv9, R.id.xmlWidgetEbcv9, R.id.xmlWidgetEbcvBible);
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
	}
}
