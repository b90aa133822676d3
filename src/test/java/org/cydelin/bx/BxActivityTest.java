/*
 * Drives the standalone Bible screen as a user would and checks what it shows. Each test opens the
 * screen through open, with book, chapter and verse extras. It then acts through click or pick,
 * both of which idle the main looper for three seconds afterwards. screenText reads the result: it
 * idles, lays out at 1080 by 1920, and joins the visible texts depth first, one per line. Verse
 * number and verse text are adjacent views, so assertions search for a reference, a newline and
 * the verse's opening words. BxRulesTest reuses these package-private helpers.
 */
package org.cydelin.bx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cydelin.cnote.BxScripMemoActivity;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.main.GxPref;
import org.cydelin.main.MainActivity;
import org.cydelin.main.ThemePager;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxTools;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.cydelin.TestDevice;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The standalone Bible screen opened the way its callers open it, read back from what it shows. */
@RunWith(AppTestRunner.class)
public class BxActivityTest {

	/**
	 * JUnit creates a new test instance, and so a new rule, for each test method and applies the
	 * rule around it.
	 */
	@Rule
	public final FreshBible bible = new FreshBible();

	@Test
	public void opensAtVerseFromExtras() {
		BxActivity activity = open(43, 3, 16);
		String shown = screenText(activity);
		assertTrue(shown, shown.contains("3:16\n「神愛世人"));
		assertEquals("約翰福音 3", String.valueOf(activity.getTitle()));
	}

	@Test
	public void nextAndPrevChapterPage() {
		BxActivity activity = open(1, 1, 1);
		screenText(activity);
		click(activity, R.id.xmlNextChapter);
		String shown = screenText(activity);
		assertTrue(shown, shown.contains("2:1\n天地萬物都造齊了"));
		// a page opened at a position is pinned to its chapter (GxPref's default), and Prev of a pinned page goes
		// back to the last verse of the chapter before
		click(activity, R.id.xmlPrevChapter);
		shown = screenText(activity);
		// Genesis 1 ends at verse 31; the absence of 2:1 shows that the page holds a single
		// chapter.
		assertTrue(shown, shown.contains("1:31\n神看著一切所造的都甚好。") && !shown.contains("2:1\n"));
	}

	@Test
	public void fontButtonsChangeVerseSize() {
		BxActivity activity = open(43, 3, 16);
		float before = rowText(activity, 16).getTextSize();
		click(activity, R.id.xmlFontIncrease);
		screenText(activity);
		// One increase, then two decreases: before + 4, then before + 4 - 4 - 4 = before - 4, so
		// each step changes the size by 4.
		assertEquals(before + 4, rowText(activity, 16).getTextSize(), 0.01);
		click(activity, R.id.xmlFontDecrease);
		click(activity, R.id.xmlFontDecrease);
		screenText(activity);
		assertEquals(before - 4, rowText(activity, 16).getTextSize(), 0.01);
	}

	@Test
	public void jumpByBookChapterVerse() {
		BxActivity activity = open(1, 1, 1);
		screenText(activity);
		click(activity, R.id.xmlDailyBook);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// the first book tab is a grid of abbreviations: Psalms is the 19th
		pick(dialog, R.id.xmlEasyGridView2, 18);
		// Positions are zero-based, so 22 picks chapter 23 and 3 picks verse 4, which gives Psalm
		// 23:4.
		pick(dialog, R.id.xmlEasyOneGridView, 22);
		pick(dialog, R.id.xmlEasyOneGridView, 3);
		String shown = screenText(activity);
		assertTrue(shown, shown.contains("23:4\n我雖然行過死蔭的幽谷"));
		assertEquals("tc 詩 23:4", GxPref.getBxTopicEbcv(activity, 999));
	}

	@Test
	public void secondEditionInOptionsShowsBothTexts() {
		TestDevice.installEdition("kj");
		BxActivity activity = open(43, 3, 16);
		screenText(activity);
		click(activity, R.id.xmlDailyOptions);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView right = dialog.findViewById(R.id.xmlEasyListView2);
		String kjName = MyDB.getEditionName("kj");
		// row stays -1 if kj is not listed; the assertion also rejects position 0, so kj must
		// follow at least one other row.
		int row = -1;
		for (int i = 0; i < right.getCount(); i++)
			if (kjName.equals(right.getItemAtPosition(i))) row = i;
		assertTrue("kj listed", row > 0);
		pick(dialog, R.id.xmlEasyListView2, row);
		// The saved list keeps the default edition first and appends kj after a comma.
		assertEquals(MyDB.getEditionName("tc") + "," + kjName, AxTools.getPrefStr("prefSavedEditions", ""));
		String shown = screenText(activity);
		assertTrue(shown, shown.contains("「神愛世人") && shown.contains("For God so loved the world"));
		// the default edition (tc) stays: its row, marked "*", is refused
		for (int i = 0; i < right.getCount(); i++)
			if (("*" + MyDB.getEditionName("tc")).equals(right.getItemAtPosition(i))) pick(dialog, R.id.xmlEasyListView2, i);
		assertEquals(MyDB.getEditionName("tc") + "," + kjName, AxTools.getPrefStr("prefSavedEditions", ""));
	}

	@Test
	public void pinPageToMainBibleTheme() throws Exception {
		BxActivity activity = open(43, 3, 16);
		screenText(activity);
		// The tab count of theme pager 0 is taken first because the new tab is expected at index
		// count.
		int count = ThemePager.getThemeTabsCount(0);
		click(activity, R.id.xmlPinToMain);
		BxTab tab = tab(activity);
		// The popup window is a private field of the tab's wrapper, so popup reaches it by
		// reflection. Clicking the first menu item adds one tab, stores the verse at the new index
		// and starts MainActivity.
		ListView menu = (ListView) popup(tab.mPopUpWindow).getContentView();
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		idle();
		assertEquals(count + 1, ThemePager.getThemeTabsCount(0));
		assertEquals("tc 約 3:16", GxPref.getBxTopicEbcv(activity, count));
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void recentPositionsAndStarsBars() {
		MyEBCV john316 = MyEBCV.createEbcvFromEBCV("tc", 43, 3, 16);
		// Psalm 23:1 is recorded as the last selection and John 3:16 is starred before the screen
		// opens, so both bars have entries to show.
		MyEBCV.saveLastSelect(MyEBCV.createEbcvFromEBCV("tc", 19, 23, 1));
		MyDB.getDB().insertStarRecord(john316, "約", null, null);
		BxActivity activity = open(1, 1, 1);
		screenText(activity);
		click(activity, R.id.xmlRecentEbcv);
		ViewGroup bar = activity.findViewById(R.id.xmlBxMenuSelectTextList);
		// Child 1 of the bar holds the expected entry; clicking it moves the page to that verse.
		TextView recent = (TextView) bar.getChildAt(1);
		assertEquals("詩 23:1", recent.getText().toString());
		recent.performClick();
		assertTrue(screenText(activity).contains("23:1\n大衛的詩。耶和華是我的牧者"));
		click(activity, R.id.xmlRecentStar);
		TextView star = (TextView) bar.getChildAt(1);
		assertEquals("約 3:16", star.getText().toString());
		star.performClick();
		// the starred verse shows its star mark between number and text
		assertTrue(screenText(activity).contains("3:16\n★\n「神愛世人"));
	}

	@Test
	public void starMemoDraftSavesStarRow() {
		// a memo left by Back keeps its draft; the page offers the edit button to go back to it
		MyTool.editingEBCV = MyEBCV.createEbcvFromEBCV("tc", 43, 3, 16);
		MyTool.editingBookAbbrev = "約";
		MyTool.editingDetail = MyDB.getDB().getScriptureContent(MyTool.editingEBCV);
		MyTool.editingMemo = "draft";
		// Opened only after the MyTool editing fields are set, so the screen finds the draft
		// during setup.
		BxActivity activity = open(43, 3, 16);
		screenText(activity);
		View edit = activity.findViewById(R.id.xmlBxEditStatusButton);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		// The edit button starts the memo screen for a result. Robolectric only records that
		// start, so the test builds the memo screen itself from the captured intent.
		Intent memoIntent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BxScripMemoActivity.class.getName(), memoIntent.getComponent().getClassName());
		ActivityController<BxScripMemoActivity> memoController = Robolectric.buildActivity(BxScripMemoActivity.class, memoIntent).setup();
		BxScripMemoActivity memo = memoController.get();
		assertEquals("draft", ((TextView) memo.findViewById(R.id.noteEditText)).getText().toString());
		((TextView) memo.findViewById(R.id.noteEditText)).setText("for the world");
		memo.btnOk.performClick();
		assertTrue(memo.isFinishing());
		// The memo screen is run through pause, stop and destroy before its result code and the
		// saved star row are read.
		memoController.pause().stop().destroy();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(memo).getResultCode());
		List<ContentValues> stars = MyDB.getDB().getStarRecordsWithEBCV(MyEBCV.createEbcvFromEBCV("tc", 43, 3, 16), 1, false);
		assertEquals("for the world", stars.get(0).getAsString("Note"));
		// receiveResult hands the memo's OK back to the Bible screen, which then shows the note in
		// parentheses and hides the edit button.
		Shadows.shadowOf(activity).receiveResult(memoIntent, Activity.RESULT_OK, null);
		String shown = screenText(activity);
		assertTrue(shown, shown.contains("(for the world)"));
		assertEquals(View.GONE, edit.getVisibility());
	}

	/**
	 * The extras name the tc edition and the position to open at; setup runs the activity through
	 * create, start and resume before it is returned.
	 */
	static BxActivity open(int book, int chapter, int verse) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BxActivity.class);
		intent.putExtra("extraEdition", "tc");
		intent.putExtra("extraBookNbr", book);
		intent.putExtra("extraChapterNbr", chapter);
		intent.putExtra("extraVerseNbr", verse);
		intent.putExtra("extraWithEBCV", true);
		return Robolectric.buildActivity(BxActivity.class, intent).setup().get();
	}

	/**
	 * Casts the fragment in the page container; any other fragment type there throws
	 * ClassCastException.
	 */
	static BxTab tab(BxActivity activity) {
		return (BxTab) activity.getSupportFragmentManager().findFragmentById(R.id.xmlBxActivityPage);
	}

	static void idle() {
		for (int i = 0; i < 6; i++) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Passes a null view with an id equal to the position, so the list's item-click listener gets
	 * only the position to work with.
	 */
	static void pick(Dialog dialog, int listId, int position) {
		AbsListView list = dialog.findViewById(listId);
		list.performItemClick(null, position, position);
		idle();
	}

	/**
	 * getDeclaredField searches only the object's own class, not its superclasses; if the field is
	 * declared elsewhere, NoSuchFieldException is thrown.
	 */
	static android.widget.PopupWindow popup(Object axPopUpWindow) throws Exception {
		java.lang.reflect.Field f = axPopUpWindow.getClass().getDeclaredField("mPopupWindow");
		f.setAccessible(true);
		return (android.widget.PopupWindow) f.get(axPopUpWindow);
	}

	/** The text of the first edition row of a verse on the screen. */
	static TextView rowText(BxActivity activity, int verse) {
		// The layout runs first so the list has child rows. Only rows attached right now are
		// searched, each matched by the MyEBCV tag on its first row, so a verse scrolled off
		// screen ends in the AssertionError below.
		layout(activity);
		ListView list = tab(activity).mListView.getWrappedList();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i).findViewById(R.id.xmlRow1);
			if (row != null && ((MyEBCV) row.getTag(R.id.TAG_EBCV)).verseNbr == verse)
				return row.findViewById(R.id.xmlRowText);
		}
		throw new AssertionError("verse " + verse + " not on screen");
	}

	static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	/**
	 * Idles before the layout so queued updates reach the views before they are read.
	 */
	static String screenText(Activity activity) {
		idle();
		layout(activity);
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/**
	 * Unlike Start's walk, this keeps text untrimmed and drops it only when it is empty, so
	 * whitespace-only texts still add lines.
	 */
	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
