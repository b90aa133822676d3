/*
 * Opens MainActivity in the Note theme under Robolectric and acts on its NxGridLayout note grid
 * the way a user would, with taps, a pinch, long-press drags, tab clicks and dialog buttons.
 * Results are checked in MyDB, in preferences and in the editor Intent the grid starts.
 * openNoteTheme must run first in each test, because it sets main and grid, which every helper
 * reads. Touches go into the decor view at screen points worked out by centre. idle advances the
 * main looper in 300 ms steps, and layout re-measures the window so that newly loaded cells have
 * positions before cellOf or tap uses them.
 */
package org.cydelin.nx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.cydelin.StartHosts;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyVerticalTextView;
import org.cydelin.share.AxTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 32: the note grid by colour tab (NxTab in the Note theme of MainActivity). */
@RunWith(AppTestRunner.class)
public class NxTabTest {
	/**
	 * Set by openNoteTheme; null until it runs.
	 */
	private Activity main;
	/**
	 * The first shown NxGridLayout found under the decor view.
	 */
	private NxGridLayout grid;

	@Before
	public void setUp() {
		StartHosts.register();
	}

	/** MainActivity as the note widget opens it: customExtras WIDGET_ASK_NOTE selects the Note theme. */
	private void openNoteTheme() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		launch.putExtra("customExtras", R.id.WIDGET_ASK_NOTE);
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Twenty rounds give 6 s of looper time for the activity to load before the first layout
		// pass.
		idle(20);
		layout();
		grid = find(main.getWindow().getDecorView(), NxGridLayout.class);
		assertNotNull("the Note theme shows the note grid", grid);
	}

	private static void idle(int times) {
		// Each round runs 300 ms of main-looper time, so idle(2) advances 600 ms.
		for (int i = 0; i < times; i++) ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		// Searches depth first in child order and returns the first match that is shown. A hidden
		// match is passed over but its children are still searched, and null comes back if nothing
		// matches.
		if (cls.isInstance(v) && v.isShown()) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		}
		return null;
	}

	private GridView shownGrid() {
		// Of the grid's GridViews, only the one at gridViewIndex is the one on screen.
		return grid.gridViewArr[grid.gridViewIndex];
	}

	/** The user's finger on the screen: events go in at the window with screen coordinates. */
	private void touch(int action, float x, float y, long down) {
		// All events of one gesture pass the same down time, so they are read as a single gesture.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		main.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** From the parent's place: a grid cell laid out anew may not yet know its window in Robolectric. */
	private int[] centre(View v) {
		int[] p = new int[2];
		((View) v.getParent()).getLocationOnScreen(p);
		// For a parent at (0, 200) and a cell with left 100, width 80, top 0 and height 120, this
		// gives (140, 260).
		return new int[]{p[0] + v.getLeft() + v.getWidth() / 2, p[1] + v.getTop() + v.getHeight() / 2};
	}

	private void tap(View cell) {
		int[] c = centre(cell);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, c[0], c[1], down);
		// Down and up land on the same point with no move between them, which makes a tap; idle(2)
		// then lets the click's work run.
		touch(MotionEvent.ACTION_UP, c[0], c[1], down);
		idle(2);
	}

	private View cellOf(long msgID) {
		GridView g = shownGrid();
		for (int i = 0; i < g.getChildCount(); i++)
			if (String.valueOf(msgID).equals(String.valueOf(g.getChildAt(i).getTag()))) return g.getChildAt(i);
		return null;
	}

	private void clickTab(int colorIndex) {
		ViewGroup tabs = main.findViewById(R.id.xmlTaskTypeContainer);
		// A tab's child index is the colour index, as the colorIndex check in
		// newNoteFromTheGridIsSavedUnderItsColour shows.
		tabs.getChildAt(colorIndex).performClick();
		idle(2);
		layout();
	}

	private void layout() {
		View root = main.getWindow().getDecorView();
		// Measuring EXACTLY at the window's present size forces a new layout pass without changing
		// the size.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		idle(2);
	}

	private static List<ContentValues> notes(int color) {
		return MyDB.getDB().getNotepadRecordByColorAndDate(color);
	}

	@Test
	public void newNoteFromTheGridIsSavedUnderItsColour() {
		// Stored before the activity opens, so the grid opens on tab 2.
		AxTools.setPrefInt("prefNotepadActiveIndex", 2); // the tab the user left the grid on
		openNoteTheme();
		assertEquals(2, grid.colorIndex);
		View add = shownGrid().getChildAt(0);
		tap(add); // the add cell
		// The grid starts the editor for a result; that Intent is taken here and used to build the
		// editor below.
		Intent editor = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(NxActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("extraTypeAppend", editor.getStringExtra("extraType"));

		NxActivity nx = Robolectric.buildActivity(NxActivity.class, editor).setup().get();
		NxRichTextEditor rte = nx.findViewById(R.id.xmlRichTextEditor);
		rte.editText.append("Buy bread");
		// OK saves the text and closes the editor; the grid is then given time and a layout pass
		// to show the new cell.
		nx.btnOk.performClick();
		assertTrue(nx.isFinishing());
		idle(2);
		layout();

		List<ContentValues> saved = notes(2);
		assertEquals(1, saved.size());
		assertEquals("Buy bread", saved.get(0).getAsString("Content"));
		View cell = cellOf(saved.get(0).getAsLong("MsgID"));
		assertNotNull("the grid of colour 2 shows the new note", cell);
		TextView text = cell.findViewById(R.id.xmlGridItemTextView);
		assertEquals("Buy bread", text.getText().toString());
	}

	@Test
	public void tappingANoteOpensItInTheEditor() {
		// Colour 0 in the fourth argument puts the note on tab 0, which clickTab(0) then shows.
		long id = MyDB.getDB().insertNotepadRecord("", "", "", 0, "Psalm 23", "");
		openNoteTheme();
		clickTab(0);
		tap(cellOf(id));
		Intent editor = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("extraTypeEdit", editor.getStringExtra("extraType"));
		NxActivity nx = Robolectric.buildActivity(NxActivity.class, editor).setup().get();
		NxRichTextEditor rte = nx.findViewById(R.id.xmlRichTextEditor);
		assertEquals("Psalm 23", rte.editText.getText().toString());
	}

	@Test
	public void pinchingOverANoteDoesNotOpenIt() {
		long id = MyDB.getDB().insertNotepadRecord("", "", "", 0, "Psalm 23", "");
		openNoteTheme();
		clickTab(0);
		int[] c = centre(cellOf(id));
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, c[0], c[1], down);
		// ACTION_POINTER_DOWN with index 1 shifted into the action bits marks the second finger
		// coming down. It starts 10 px away, moves out to 60 px and is lifted before the first
		// finger.
		twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c, 10, down);
		twoFingers(MotionEvent.ACTION_MOVE, c, 60, down);
		twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c, 60, down);
		touch(MotionEvent.ACTION_UP, c[0], c[1], down);
		idle(2);
		// null means no activity was started, so the note was not opened.
		assertNull(Shadows.shadowOf(main).getNextStartedActivityForResult());
	}

	/** The first finger stays at c, the second is spread pixels right of and below it. */
	private void twoFingers(int action, int[] c, int spread, long down) {
		// Pointer ids are 0 and 1, and only the second finger is offset: with c = (140, 260) and
		// spread 60, it sits at (200, 320).
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].x = c[0] + i * spread;
			at[i].y = c[1] + i * spread;
			at[i].pressure = at[i].size = 1;
		}
		// A two-pointer event with meta state, button state, device, edge flags, source and flags
		// all 0, and x and y precision 1.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		main.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void draggingANoteToAColourMovesItAndToTheBinDeletesIt() {
		long moved = MyDB.getDB().insertNotepadRecord("", "", "", 0, "to move", "");
		long binned = MyDB.getDB().insertNotepadRecord("", "", "", 0, "to delete", "");
		openNoteTheme();
		clickTab(0);
		layout();
		ViewGroup colours = main.findViewById(R.id.xmlColorPanel);
		ViewGroup bin = main.findViewById(R.id.xmlTrashPanel);

		touchDragTo(cellOf(moved), colours, 4);
		// Dropping on colour strip 4 rewrites the note's Color column to 4.
		assertEquals(4, (int) MyDB.getDB().getNotepadRecordByMsgID(moved).get(0).getAsInteger("Color"));

		// The grid changed after the move, so it is laid out again before the second note's cell
		// is looked up.
		layout();
		touchDragTo(cellOf(binned), bin, 0);
		assertEquals(0, MyDB.getDB().getNotepadRecordByMsgID(binned).size());
		// With both colour-0 notes moved or deleted, colour 0 has no notes left.
		assertEquals(0, notes(0).size());
	}

	/** Long press on a note, then move the finger sideways and up to a colour strip or the bin and lift it. */
	private void touchDragTo(View cell, ViewGroup panel, int child) {
		int[] c = centre(cell);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, c[0], c[1], down);
		// The finger stays down for one 300 ms step as the long press. The window is laid out
		// again before the target's position is read.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		layout();
		int[] t = centre(panel.getChildAt(child));
		touch(MotionEvent.ACTION_MOVE, t[0], c[1], down); // a rightward drag is the note's, not the left menu's
		// The finger is taken along the horizontal first, at the cell's height, and then up or
		// down onto the target.
		touch(MotionEvent.ACTION_MOVE, t[0], t[1], down);
		touch(MotionEvent.ACTION_UP, t[0], t[1], down);
		idle(2);
	}

	@Test
	public void longPressOnATabRenamesTheColour() {
		openNoteTheme();
		ViewGroup tabs = main.findViewById(R.id.xmlTaskTypeContainer);
		// A long click on tab 1 opens the rename dialog.
		tabs.getChildAt(1).performLongClick();
		idle(3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
		input.setText("Prayer");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(2);
		// The new name is saved under syncColor_1 and shown on tab 1, and prefWaitSyncConfig is
		// set to "Y".
		assertEquals("Prayer", AxTools.getPrefStr("syncColor_1", ""));
		assertEquals("Prayer", ((MyVerticalTextView) ((ViewGroup) main.findViewById(R.id.xmlTaskTypeContainer))
				.getChildAt(1)).getText().toString());
		assertEquals("Y", AxTools.getPrefStr("prefWaitSyncConfig", ""));
	}

	@Test
	public void columnButtonsChangeTheGridWithin1To7() {
		openNoteTheme();
		// nbrOfColumns is static, so the count is read before the test changes it rather than
		// assumed.
		int before = NxGridLayout.nbrOfColumns;
		main.findViewById(R.id.xmlFontDecrease).performClick(); // the "small" icon adds a column
		layout();
		assertEquals(before + 1, shownGrid().getNumColumns());
		// Ten presses in either direction go past both ends, so the column count shows it is held
		// at 1 and at 7.
		for (int i = 0; i < 10; i++) main.findViewById(R.id.xmlFontIncrease).performClick();
		layout();
		assertEquals(1, shownGrid().getNumColumns());
		for (int i = 0; i < 10; i++) main.findViewById(R.id.xmlFontDecrease).performClick();
		layout();
		assertEquals(7, shownGrid().getNumColumns());
	}

	@Test
	public void deleteDuplicatesKeepsOneOfEachText() {
		MyDB.getDB().insertNotepadRecord("", "", "", 3, "same", "");
		MyDB.getDB().insertNotepadRecord("", "", "", 3, "same", "");
		MyDB.getDB().insertNotepadRecord("", "", "", 3, "other", "");
		openNoteTheme();
		clickTab(3);
		main.findViewById(R.id.xmlTaskDeleteDuplicate).performClick();
		idle(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(3);
		AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
		found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(2);
		// Of "same", "same" and "other" in colour 3, one "same" goes, leaving 2 notes.
		assertEquals(2, notes(3).size());
	}

	/** Long press on an empty area: the wallpaper menu; a choice needs the trial or a purchase. */
	@Test
	public void wallpaperMenuIsBehindTheTrialCheck() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.firstInstallTime = System.currentTimeMillis() - 200L * 24 * 3600 * 1000; // installed 200 days ago
		openNoteTheme();
		GridView g = shownGrid();
		// A point 5 px inside the grid's bottom-right corner, where no cell lies.
		int x = g.getWidth() - 5, y = g.getHeight() - 5; // below the add cell: no note there
		int[] p = new int[2];
		g.getLocationOnScreen(p);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, p[0] + x, p[1] + y, down);
		// Keeping the finger down for 900 ms of looper time makes the press a long one, which
		// opens the menu.
		idle(3);
		touch(MotionEvent.ACTION_UP, p[0] + x, p[1] + y, down);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView list = menu.findViewById(R.id.dialogListListView);
		// The default of 5 stands in for an unset value, so any refused choice leaves the reading
		// unchanged.
		int before = MyBasePref.getInt(main, R.string.gxKeyWallpaper, 5);
		Shadows.shadowOf(list).performItemClick(1);
		idle(2);
		assertEquals("the trial is over and nothing is bought: refused", before,
				MyBasePref.getInt(main, R.string.gxKeyWallpaper, 5));

		AxTools.setPrefInt("prefBuysku_201310_s_200", 1); // a purchase, set by the test
		// The same item is chosen again after the purchase preference is set, and this time the
		// choice is stored as 1.
		Shadows.shadowOf(list).performItemClick(1);
		idle(2);
		assertEquals(1, MyBasePref.getInt(main, R.string.gxKeyWallpaper, 5));
	}
}
