/*
 * Runs the study screens end to end as a user reaches them. A click on the left menu of a plain
 * host activity starts an intent, and each next page is built from the intent the previous one
 * started. List rows are clicked and read through the helpers at the end, which match a row by the
 * visible text of its header and field views. Uploads run in the background, so tests that create
 * or delete a verse wait on MyApp's sync flag and the unsynced rows before asking for the server's
 * hot list. Deletes are reached through a row's touch listener, which reacts near the right edge
 * of the row.
 */
package org.cydelin.cnote;

import static org.cydelin.TestDevice.idle;
import static org.cydelin.TestDevice.waitFor;
import static org.cydelin.cnote.StudyIntents.assertBible;
import static org.cydelin.cnote.StudyIntents.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.main.TabLeftMenu;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The study screens of the left menu (jobs 13-17 and 43) reached as the program reaches them, on the shipped
 * editions and the web service stand-in.
 */
@RunWith(AppTestRunner.class)
public class StudyScreensTest {
	private Application app;
	private Activity menuHost;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		TestDevice.online();
		menuHost = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void myVerseCreatedIsUploadedAndComesBackInHotVersesThenOpensTheBible() {
		// the verse menu of the Bible page opens CreateVerse1Activity this way (BxTab.onClickEbcvToCreatVerse)
		Intent intent = new Intent(app, CreateVerse1Activity.class);
		intent.putExtra("extraEdition", "tc");
		intent.putExtra("extraBookNbr", 43);
		intent.putExtra("extraChapterNbr", 3);
		intent.putExtra("extraVerseNbr", 16);
		CreateVerse1Activity create = Robolectric.buildActivity(CreateVerse1Activity.class, intent).setup().get();
		// The topic panel opens a dialog list; pickInDialogList clicks its first row.
		create.findViewById(R.id.cvTopicPanel).performClick();
		pickInDialogList(0); // the first topic of a traditional edition
		assertEquals("人生", ((TextView) create.findViewById(R.id.cvTopicText)).getText().toString());
		// The keyword panel opens an input dialog once the looper has run.
		create.findViewById(R.id.cvKeyWordPanel).performClick();
		idle(2);
		// The latest dialog is the keyword input, and its view is the EditText that takes the
		// keyword.
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(input).getView()).setText("新生命");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		// Saving finishes the page with RESULT_OK; when it does not, the assertion message shows
		// the last toast and the keyword text.
		create.titleBtnMenu.performClick();
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "|" + ((TextView) create.findViewById(R.id.cvKeyWordText)).getText(), create.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
		// Both parts are checked because the flag alone can be false before the upload has
		// started.
		waitFor(() -> !MyApp.isSyncMyVerseWorking && MyDB.getDB().getMyVerseRecordsNotSync().isEmpty());

		TabLeftMenu.onClick(menuHost, R.id.mainBtnHotVerse);
		HotVerse1Activity hot1 = Robolectric.buildActivity(HotVerse1Activity.class, started(menuHost)).setup().get();
		// Waits for the new keyword to appear in the list before clicking its row.
		waitFor(() -> rowIndex(hot1.listView, "新生命") >= 0);
		click(hot1.listView, rowIndex(hot1.listView, "新生命"));
		// The second page lists the verses under that keyword.
		HotVerse2Activity hot2 = Robolectric.buildActivity(HotVerse2Activity.class, started(hot1)).setup().get();
		idle(2);
		assertTrue(rowText(hot2.listView, 0), rowText(hot2.listView, 0).contains("神愛世人"));
		click(hot2.listView, 0);
		assertBible(started(hot2), "tc", 43, 3, 16);
	}

	@Test
	public void myVersesListedThenDeletedIsUploadedWithLastActionD() {
		// Book 19, chapter 23, verse 1 of tc, stored with its text and then uploaded so it is on
		// the server's hot list.
		MyEBCV ebcv = MyEBCV.createEbcvFromEBCV("tc", 19, 23, 1);
		MyDB.getDB().insertMyVerseRecord(null, "", null, ebcv, "情感", "牧者", "", MyDB.getDB().getScriptureContent(ebcv));
		MyPHP.getInstance().syncMyVerseToServer(app);
		waitFor(() -> !MyApp.isSyncMyVerseWorking && MyDB.getDB().getMyVerseRecordsNotSync().isEmpty());
		assertTrue(hotKeys().contains("牧者"));

		TabLeftMenu.onClick(menuHost, R.id.mainBtnMyVerse);
		SelfVerse1Activity self1 = Robolectric.buildActivity(SelfVerse1Activity.class, started(menuHost)).setup().get();
		idle(2);
		int row = rowIndex(self1.listView, "牧者");
		assertTrue(row >= 0);
		click(self1.listView, row);
		SelfVerse2Activity self2 = Robolectric.buildActivity(SelfVerse2Activity.class, started(self1)).setup().get();
		// Waits until no sync is running before the list is read.
		waitFor(() -> !MyApp.isSyncMyVerseWorking);
		assertTrue(rowText(self2.listView, 0), rowText(self2.listView, 0).contains("耶和華是我的牧者"));
		// the trash image at the right end of the row
		View item = self2.listView.getAdapter().getView(0, null, self2.listView);
		// x is five pixels in from the screen's right edge, where the trash image sits; true means
		// the listener took the touch.
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, AxTools.getScreenWidth() - 5, 10, 0);
		assertTrue(Shadows.shadowOf(item).getOnTouchListener().onTouch(item, down));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(self2).getResultCode());
		// The delete is uploaded, so the key leaves the server's hot list as well as the local
		// table.
		waitFor(() -> !MyApp.isSyncMyVerseWorking && MyDB.getDB().getMyVerseRecordsNotSync().isEmpty());
		assertFalse(hotKeys().contains("牧者"));
		assertTrue(MyDB.getDB().getMyVerseRecords("情感", "牧者").isEmpty());
	}

	@Test
	public void searchOneWordBetweenTwoBooksListsTheVerseAndOpensTheBibleWithTheWord() {
		TabLeftMenu.onClick(menuHost, R.id.mainBtnFind);
		FindActivity find = Robolectric.buildActivity(FindActivity.class, started(menuHost)).setup().get();
		// from John to John through the book picker
		find.findViewById(R.id.findFrBookPanel).performClick();
		Intent pick = started(find);
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
		ListView books = picker.findViewById(R.id.pickerListView);
		// Position 42 is the 43rd book, which the search intent below carries as 43.
		click(books, 42);
		// Hands the picker's result back to FindActivity as onActivityResult would.
		Shadows.shadowOf(find).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
		find.findViewById(R.id.findToBookPanel).performClick();
		pick = started(find);
		picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
		click((ListView) picker.findViewById(R.id.pickerListView), 42);
		Shadows.shadowOf(find).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
		((EditText) find.findViewById(R.id.findWordEditText)).setText("獨生子");
		((EditText) find.findViewById(R.id.findWord2EditText)).setText("");
		// With the second box empty, the first word is searched alone.
		find.titleBtnMenu.performClick();
		Intent go = started(find);
		assertEquals(43, go.getIntExtra("extraFrBook", 0));
		assertEquals(43, go.getIntExtra("extraToBook", 0));
		FindResultActivity result = Robolectric.buildActivity(FindResultActivity.class, go).setup().get();
		idle(2);
		assertEquals(View.VISIBLE, result.btnNext.getVisibility());
		assertTrue(result.btnNext.isShown());
		int row = rowIndex(result.listView, "神愛世人");
		assertTrue(row >= 0);
		click(result.listView, row);
		Intent bible = started(result);
		assertBible(bible, "tc", 43, 3, 16);
		// The Bible page also receives the searched word.
		assertEquals("獨生子", bible.getStringExtra("extraKey"));
	}

	@Test
	public void searchResultsArePagedFiftyAtATime() {
		TestDevice.installEdition("kj");
		Intent intent = new Intent(app, FindResultActivity.class);
		// A common word, so the hits run past the first page.
		intent.putExtra("extraKey", "the");
		intent.putExtra("extraEdition", "kj");
		intent.putExtra("extraFrBook", 1);
		intent.putExtra("extraToBook", 66);
		FindResultActivity result = Robolectric.buildActivity(FindResultActivity.class, intent).setup().get();
		idle(2);
		// The first page holds fifty rows, at positions 0 to 49.
		assertEquals(50, result.listView.getAdapter().getCount());
		String last = rowText(result.listView, 49);
		Object lastRow = result.listView.getAdapter().getItem(49);
		result.btnNext.performClick();
		// pageNbr counts from 0, so the second page is 1.
		assertEquals(1, result.pageNbr);
		assertTrue(result.listView.getAdapter().getCount() > 0);
		assertFalse(rowText(result.listView, 0).equals(last));
		// The label counts from 1: with 50 rows on the second page it reads 51 - 100.
		assertEquals("51 - " + (50 + result.listView.getAdapter().getCount()),
				((TextView) result.findViewById(R.id.listViewCurr)).getText().toString());
		result.btnPrev.performClick();
		// the text shows the verse from a random point before the word, so the row itself is compared
		assertEquals(lastRow, result.listView.getAdapter().getItem(49));
	}

	@Test
	public void namesListTypesThenKeysThenTheVersesOfAName() {
		TabLeftMenu.onClick(menuHost, R.id.mainBtnName);
		Name1Activity name1 = Robolectric.buildActivity(Name1Activity.class, started(menuHost)).setup().get();
		idle(2);
		// Each level is built from the intent the row click started: type, then key, then verses.
		click(name1.listView, rowIndex(name1.listView, "人名"));
		Name2Activity name2 = Robolectric.buildActivity(Name2Activity.class, started(name1)).setup().get();
		idle(2);
		click(name2.listView, rowIndex(name2.listView, "尼哥底母"));
		Intent toName3 = started(name2);
		// The chosen type travels on to the verse list.
		assertEquals("人名", toName3.getStringExtra("extraType"));
		Name3Activity name3 = Robolectric.buildActivity(Name3Activity.class, toName3).setup().get();
		idle(2);
		int row = rowIndex(name3.listView, "尼哥底母");
		assertTrue(row >= 0);
		// The verse row shows its reference, here in chapter 3 of 約.
		assertTrue(rowText(name3.listView, row), rowText(name3.listView, row).contains("約 3:"));
		click(name3.listView, row);
		assertEquals("尼哥底母", started(name3).getStringExtra("extraKey"));
	}

	@Test
	public void phrasesListWordsAndOpenTheirVerses() {
		TabLeftMenu.onClick(menuHost, R.id.mainBtnPhrase);
		PhraseActivity phrase = Robolectric.buildActivity(PhraseActivity.class, started(menuHost)).setup().get();
		idle(2);
		// Setting the text filters the list without a button press.
		phrase.editText.setText("伊");
		assertEquals("伊甸", rowText(phrase.listView, 0).trim());
		click(phrase.listView, 0);
		Intent toName3 = started(phrase);
		Name3Activity name3 = Robolectric.buildActivity(Name3Activity.class, toName3).setup().get();
		idle(2);
		assertTrue(rowIndex(name3.listView, "伊甸") >= 0);
	}

	@Test
	public void starredVerseListedUnderItsMonthOpensTheBibleAndIsDeleted() {
		MyEBCV ebcv = MyEBCV.createEbcvFromEBCV("tc", 1, 1, 1);
		// The new star is listed under the month the page opens on, not the month before.
		MyDB.getDB().insertStarRecord(ebcv, "創", MyDB.getDB().getScriptureContent(ebcv), "開始");
		TabLeftMenu.onClick(menuHost, R.id.mainBtnStar);
		StarActivity star = Robolectric.buildActivity(StarActivity.class, started(menuHost)).setup().get();
		idle(2);
		// The ViewAnimator's current child is the list for the month on screen.
		ListView list = (ListView) ((android.widget.ViewAnimator) star.findViewById(R.id.starViewAnimator)).getCurrentView();
		int row = rowIndex(list, "創 1:1");
		assertTrue(row >= 0);
		assertTrue(rowText(list, row).contains(">開始"));
		// the notes tab lists it, the stars-only tab does not
		star.findViewById(R.id.startTabStar).performClick();
		assertEquals(-1, rowIndex(list, "創 1:1"));
		star.findViewById(R.id.startTabAll).performClick();
		// the previous month does not hold it
		star.findViewById(R.id.startPrevMonth).performClick();
		ListView other = (ListView) ((android.widget.ViewAnimator) star.findViewById(R.id.starViewAnimator)).getCurrentView();
		assertEquals(-1, rowIndex(other, "創 1:1"));
		star.findViewById(R.id.startNextMonth).performClick();
		// The animator has switched views, so the current list is fetched again.
		list = (ListView) ((android.widget.ViewAnimator) star.findViewById(R.id.starViewAnimator)).getCurrentView();
		row = rowIndex(list, "創 1:1");
		assertTrue(row >= 0);
		// a tap on the row opens the Bible at the verse
		layout(star);
		// getChildAt counts only visible children, so the position is offset by the first visible
		// one; without the layout call there would be no child.
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		// Twenty pixels in from the left edge stays clear of the trash image on the right.
		tap(list, child.getLeft() + 20, child.getTop() + child.getHeight() / 2);
		assertBible(started(star), "tc", 1, 1, 1);
		// the trash image deletes it
		View item = list.getAdapter().getView(row, null, list);
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, AxTools.getScreenWidth() - 5, 10, 0);
		assertTrue(Shadows.shadowOf(item).getOnTouchListener().onTouch(item, down));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(-1, rowIndex(list, "創 1:1"));
		// The record is gone from the table, not only from the list.
		assertTrue(MyDB.getDB().getStarRecordsWithEBCV(ebcv, 1, false).isEmpty());
	}

	// ------------------------------------------------------------------ helpers

	private List<String> hotKeys() {
		// Keys of the server's hot list for the tc edition.
		List<String> keys = new java.util.ArrayList<>();
		for (ContentValues cv : MyPHP.getInstance().getHotVerse(app, HotVerse1Activity.getServerVerseEdition("tc")))
			keys.add(cv.getAsString("Key"));
		return keys;
	}

	private static void pickInDialogList(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The list view inside the latest dialog, found by its layout id.
		ListView list = dialog.findViewById(R.id.dialogListListView);
		click(list, position);
		idle(2);
	}

	/**
	 * Builds a fresh row view from the adapter, so the list need not be laid out; the item id
	 * passed is the position.
	 */
	private static void click(ListView list, int position) {
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, position);
	}

	/**
	 * Joins the visible header and field texts, each followed by a space. A row that is itself a
	 * TextView and has none of those ids gives its own text.
	 */
	private static String rowText(ListView list, int position) {
		View item = list.getAdapter().getView(position, null, list);
		StringBuilder sb = new StringBuilder();
		for (int id : new int[]{R.id.myListViewHeader, R.id.myListViewField1, R.id.myListViewField2}) {
			TextView t = item.findViewById(id);
			if (t != null && t.getVisibility() == View.VISIBLE) sb.append(t.getText()).append(' ');
		}
		if (sb.length() == 0 && item instanceof TextView) sb.append(((TextView) item).getText());
		return sb.toString();
	}

	/**
	 * Returns -1 when there is no adapter or no match, otherwise the first matching position.
	 */
	private static int rowIndex(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) return -1;
		for (int i = 0; i < adapter.getCount(); i++)
			if (rowText(list, i).contains(text)) return i;
		return -1;
	}

	/**
	 * Measures and lays out the window at 1080 by 1920 so the list's children exist and have
	 * positions for a tap.
	 */
	private static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	private static void tap(View view, float x, float y) {
		// A down and then an up 50 ms later at the same point reads as a tap; idle then lets the
		// click handler run.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(2);
	}
}
