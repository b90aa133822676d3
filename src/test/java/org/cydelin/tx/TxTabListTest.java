/*
 * Drives the task list fragment TxTabList inside MainActivity: setUp stores the Task theme index,
 * builds MainActivity and polls the fragment tree until the list of folder 0 has a view. Tests act
 * through buttons, touches and popup items, and through the ExActivity editor that MainActivity
 * starts for result. They check two things: the titles the adapter shows (rows()) and the GTask
 * row (gtask()), whose LastAction and description fields hold each task's state. saveTask pauses
 * and resumes MainActivity after a save, the way returning from the editor does, before the waits
 * for new rows. waitFor idles the main looper and sleeps between checks so posted work can run.
 */
package org.cydelin.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExActivity;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.main.GxPrefActivity;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyVerticalTextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The task list of the Task theme (jobs 27-31), reached from MainActivity as the user left it on the
 * Task theme, with ExActivity in task mode for adding and editing.
 */
@RunWith(AppTestRunner.class)
public class TxTabListTest {

	/**
	 * Kept as the controller so tests can pause and resume MainActivity after an editor save.
	 */
	private ActivityController<MainActivity> mMain;
	/**
	 * The list of folder 0, found once in setUp and used by every test.
	 */
	private TxTabList mList;

	@Before
	public void setUp() {
		StartHosts.register();
		TestDevice.grantCalendar(Manifest.permission.GET_ACCOUNTS);
		// the user last left the app on the Task theme
		RuntimeEnvironment.getApplication().getSharedPreferences(MyBasePref.PREF_NAME, 0).edit()
				.putInt("prefThemeIndex", 2).commit();
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		// The list fragment is attached some time after setup, so its lookup is polled.
		waitFor(() -> findList(mMain.get().getSupportFragmentManager()) != null);
		mList = findList(mMain.get().getSupportFragmentManager());
	}

	/**
	 * Runs at most 100 rounds, each idling 200 ms of looper time and sleeping 30 ms of real time,
	 * then returns without failing; callers assert afterwards. With a condition that is always
	 * false it serves as a fixed pause.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			SystemClock.sleep(10);
			// An interrupt ends the wait early, skipping the final idle.
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	/**
	 * Searches depth first through nested child fragment managers. It takes only a TxTabList of
	 * index 0 whose view exists, and returns null when none is found.
	 */
	private static TxTabList findList(FragmentManager fm) {
		for (Fragment f : fm.getFragments()) {
			if (f instanceof TxTabList && ((TxTabList) f).getIndexNbr() == 0 && f.getView() != null) return (TxTabList) f;
			TxTabList inner = findList(f.getChildFragmentManager());
			if (inner != null) return inner;
		}
		return null;
	}

	/** The row titles the list shows. */
	private String rows() {
		// Each row is built from the adapter with no recycled view, so this reads adapter data
		// rather than laid-out children; an empty list gives "".
		ListView lv = mList.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			sb.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.xmlDragListViewMainText)).getText());
		}
		return sb.toString();
	}

	/** Saves the task ExActivity was started for, then comes back to the list as the user does. */
	private ExActivity saveTask(String title) {
		// The caller must have just caused MainActivity to start the editor for result; that
		// pending intent is consumed here.
		Intent intent = Shadows.shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		ExActivity ex = Robolectric.buildActivity(ExActivity.class, intent).setup().get();
		((EditText) ex.findViewById(R.id.xmlExTitle)).setText(title);
		ex.findViewById(R.id.xmlExSave).performClick();
		// A save finishes the editor, which confirms the task was accepted.
		assertTrue(ex.isFinishing());
		mMain.pause().resume();
		return ex;
	}

	private void addTask(String title) {
		// New tasks go to the top, so adding "Second" then "First" gives "First,Second".
		mList.getView().findViewById(R.id.xmlTaskAddEvent).performClick();
		saveTask(title);
		waitFor(() -> rows().contains(title));
	}

	/** LastAction and description of the GTask row of a task title. */
	private String[] gtask(String title) {
		// Task titles are stored with a ":::" prefix. The method returns null when no row has the
		// title.
		Cursor c = TxContentProvider.getGTaskDbDatabase(RuntimeEnvironment.getApplication()).rawQuery(
				"SELECT LastAction, description FROM GTask WHERE title = ?", new String[]{":::" + title});
		try {
			return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
		} finally {
			c.close();
		}
	}

	private void touch(int action, float x, float y) {
		// One single-pointer event at list coordinates, sent straight to the ListView's dispatch.
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		mList.getListView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Centre of a row's drag handle, in list coordinates. */
	private float[] handleOf(int row) {
		ListView lv = mList.getListView();
		// The row index is a child index among the laid-out views, not an adapter position.
		View handle = lv.getChildAt(row).findViewById(R.id.xmlDragListMoreButton);
		int[] l = new int[2];
		int[] h = new int[2];
		lv.getLocationOnScreen(l);
		handle.getLocationOnScreen(h);
		// Screen positions are made relative to the list, e.g. a handle at screen x 400 with width
		// 40, in a list at x 0, gives x 420.
		return new float[]{h[0] - l[0] + handle.getWidth() / 2f, h[1] - l[1] + handle.getHeight() / 2f};
	}

	private void clickPopupItem(int index) {
		// The remove menu is the latest popup window, whose content is a ListView of items.
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView();
		menu.performItemClick(null, index, index);
	}

	@Test
	public void addTaskShowsInFolder() {
		addTask("Buy milk");
		assertEquals("Buy milk", rows());
		// A newly added task has LastAction "A".
		assertEquals("A", gtask("Buy milk")[0]);
	}

	@Test
	public void insertAfterTappedRowAndEdit() {
		addTask("Second");
		addTask("First");
		assertEquals("First,Second", rows());
		// a long press on row 0 inserts after it
		mList.getListView().getOnItemLongClickListener().onItemLongClick(mList.getListView(), null, 0, 0);
		saveTask("Middle");
		waitFor(() -> rows().contains("Middle"));
		assertEquals("First,Middle,Second", rows());

		// a tap opens the task for editing
		mList.getListView().performItemClick(null, 2, 0);
		Intent intent = Shadows.shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		ExActivity ex = Robolectric.buildActivity(ExActivity.class, intent).setup().get();
		assertEquals("Second", ((EditText) ex.findViewById(R.id.xmlExTitle)).getText().toString());
		((EditText) ex.findViewById(R.id.xmlExTitle)).setText("Last");
		ex.findViewById(R.id.xmlExSave).performClick();
		mMain.pause().resume();
		waitFor(() -> rows().contains("Last"));
		assertEquals("First,Middle,Last", rows());
		// Editing an existing task sets LastAction to "U".
		assertEquals("U", gtask("Last")[0]);
	}

	@Test
	public void checkRemoveToTrashThenDeleteChecked() {
		addTask("Keep");
		addTask("Done");
		// handleOf reads laid-out children, so both rows must be drawn first.
		waitFor(() -> mList.getListView().getChildCount() == 2);
		// check row 0 ("Done")
		mList.getListView().getChildAt(0).findViewById(R.id.xmlDragListViewCheckBox).performClick();
		// Checking the box rewrites the task's description to contain ":::,~,".
		waitFor(() -> gtask("Done")[1].contains(":::,~,"));
		assertTrue(gtask("Done")[1], gtask("Done")[1].contains(":::,~,"));
		// tap the handle of row 0 and remove: it goes to the Trash once the undo toast is gone
		float[] p = handleOf(0);
		// Pressing the handle and cancelling, then clicking the row, opens the row's popup; item 1
		// removes it.
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(MotionEvent.ACTION_CANCEL, p[0], p[1]);
		mList.getListView().performItemClick(mList.getListView().getChildAt(0), 0, 0);
		clickPopupItem(1);
		// The row leaves the list at once, but LastAction moves off "A" only after the undo toast
		// has gone.
		waitFor(() -> rows().equals("Keep") && !"A".equals(gtask("Done")[0]));
		assertEquals("Keep", rows());

		// in the Trash: delete all checked marks the row deleted
		mList.getView().findViewById(R.id.xmlTrashView).performClick();
		waitFor(() -> rows().equals("Done"));
		assertEquals("Done", rows());
		mList.getView().findViewById(R.id.xmlTaskDeleteAllChecked).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> "D".equals(gtask("Done")[0]));
		assertEquals("D", gtask("Done")[0]);
		// A row marked "D" no longer shows, even in the Trash.
		assertEquals("", rows());
	}

	@Test
	public void refreshStillWorksAfterAnUndoneRemove() {
		addTask("Keep");
		addTask("Undone");
		waitFor(() -> mList.getListView().getChildCount() == 2);
		float[] p = handleOf(0);
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(MotionEvent.ACTION_CANCEL, p[0], p[1]);
		mList.getListView().performItemClick(mList.getListView().getChildAt(0), 0, 0);
		clickPopupItem(1);
		// the undo button ends the card the remove put last in the content view
		android.view.ViewGroup content = mMain.get().findViewById(android.R.id.content);
		// The undo button is the last child of the card the remove added last to the content view.
		android.view.ViewGroup card = (android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1);
		card.getChildAt(card.getChildCount() - 1).performClick();
		// After the undo the task is back at the top, with "Keep" below it.
		waitFor(() -> rows().equals("Undone,Keep"));
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("title", ":::Kept");
		// The title is changed behind the list through the content provider, so only a reload can
		// show it.
		RuntimeEnvironment.getApplication().getContentResolver().update(TxContentProvider.gGetUri(), v,
				"title = ?", new String[]{":::Keep"});
		mList.getView().findViewById(R.id.xmlTaskRefresh).performClick();
		waitFor(() -> rows().equals("Undone,Kept"));
		assertEquals("Undone,Kept", rows());
		// The undone task still has LastAction "A".
		assertEquals("A", gtask("Undone")[0]);
	}

	@Test
	public void dragMovesAndMoveInMakesChild() {
		addTask("C");
		addTask("B");
		addTask("A");
		waitFor(() -> mList.getListView().getChildCount() == 3);
		// Move mode must be on before a handle drag moves rows.
		mList.getView().findViewById(R.id.xmlTaskToggleMove).performClick();
		ShadowLooper.idleMainLooper();
		// drag A by its handle down onto the last row
		float[] from = handleOf(0);
		float[] to = handleOf(2);
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		// The drag keeps the handle's x and moves to the y of row 2, so A ends up last.
		touch(MotionEvent.ACTION_MOVE, from[0], to[1]);
		touch(MotionEvent.ACTION_UP, from[0], to[1]);
		waitFor(() -> rows().equals("B,C,A"));
		assertEquals("B,C,A", rows());

		// pull C right by its handle (which sits at the list's right edge): it becomes a child of B
		float[] c = handleOf(1);
		// 18 dp turned into pixels with the screen density, e.g. 18 px at density 1 and 36 px at
		// density 2.
		float pull = 18 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(MotionEvent.ACTION_MOVE, c[0] + pull, c[1]);
		touch(MotionEvent.ACTION_UP, c[0] + pull, c[1]);
		// The first field after the last ":::" is the level, so ":::1," means C now sits one level
		// in, under B.
		waitFor(() -> gtask("C")[1].contains(":::1,"));
		assertTrue(gtask("C")[1], gtask("C")[1].contains(":::1,"));
		assertEquals("B,C,A", rows());
	}

	@Test
	public void renameFolderWritesControlRow() {
		// Child 1 of the type container is the tab of folder 1.
		View tab = ((android.view.ViewGroup) mList.getView().findViewById(R.id.xmlTaskTypeContainer)).getChildAt(1);
		assertTrue(tab instanceof MyVerticalTextView);
		tab.performLongClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename dialog's own view is the text box the new name is typed into.
		EditText input = (EditText) Shadows.shadowOf(dialog).getView();
		input.setText("Errands");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A fixed pause, because no view change marks the end of the rename.
		waitFor(() -> false);
		// The new name is stored in the task control record at folder index 1, and the tab text
		// shows it too.
		assertEquals("Errands", ExControlRecord.getTxControlRecord(mMain.get(), 0).folderNameArr.get(1));
		assertEquals("Errands", ((MyVerticalTextView) ((android.view.ViewGroup) mList.getView()
				.findViewById(R.id.xmlTaskTypeContainer)).getChildAt(1)).getText().toString());
	}

	@Test
	public void dueDateViewListsByDueDateAndTapOpensEditor() {
		addTask("Later");
		addTask("Sooner");
		// Due dates are written straight into the description; "Sooner" gets the earlier stamp.
		setDueDate("Later", "20300105");
		setDueDate("Sooner", "20300101");
		mList.getView().findViewById(R.id.xmlTaskSortDueDate).performClick();
		// The sort button starts TxDueDateActivity normally, not for result.
		Intent intent = Shadows.shadowOf(mMain.get()).getNextStartedActivity();
		assertEquals(TxDueDateActivity.class.getName(), intent.getComponent().getClassName());
		TxDueDateActivity due = Robolectric.buildActivity(TxDueDateActivity.class, intent).setup().get();
		// The sorted list is the fragment placed in the activity's content view.
		TxSortedView sorted = (TxSortedView) due.getSupportFragmentManager().findFragmentById(android.R.id.content);
		waitFor(() -> sorted.getListView().getAdapter().getCount() == 2);
		ListView lv = sorted.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Sooner", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.xmlDragListViewMainText)).getText().toString());
		// Position 1 of the due-date order is "Later", so its editor must open.
		lv.performItemClick(null, 1, 0);
		Intent edit = Shadows.shadowOf(due).getNextStartedActivityForResult().intent;
		ExActivity ex = Robolectric.buildActivity(ExActivity.class, edit).setup().get();
		assertEquals("Later", ((EditText) ex.findViewById(R.id.xmlExTitle)).getText().toString());
	}

	/** Sets a due date the way the editor stores it. */
	private void setDueDate(String title, String yyyymmdd) {
		String desc = gtask(title)[1];
		// ":::level,checked,showAmt,syncFlag,dueDate,..." : replace the 5th field of the last line
		int cut = desc.lastIndexOf(":::");
		// The limit -1 keeps trailing empty fields, so the join writes back the same number of
		// fields, e.g. ":::0,a,b,c,d" puts the date in place of "d".
		String[] f = desc.substring(cut + 3).split(",", -1);
		f[4] = yyyymmdd;
		android.content.ContentValues v = new android.content.ContentValues();
		// Every line before the last ":::" is kept as it was.
		v.put("description", desc.substring(0, cut + 3) + String.join(",", f));
		RuntimeEnvironment.getApplication().getContentResolver().update(TxContentProvider.gGetUri(), v,
				"title = ?", new String[]{":::" + title});
	}

	@Test
	public void taskPrefsAllowChildAndFolderCount() {
		Intent intent = new Intent(mMain.get(), GxPrefActivity.class).putExtra("extraKey", GxPrefActivity.POPMENU_TASK);
		GxPrefActivity pref = Robolectric.buildActivity(GxPrefActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		TxPref txPref = (TxPref) pref.getFragmentManager().findFragmentById(R.id.xmlContent);
		android.preference.CheckBoxPreference allow = (android.preference.CheckBoxPreference)
				txPref.findPreference(pref.getString(R.string.txKeyAllowChild));
		android.preference.EditTextPreference folders = (android.preference.EditTextPreference)
				txPref.findPreference(pref.getString(R.string.txKeyMaxTabsShown));
		// ten folders are refused, four are taken
		assertTrue(!folders.getOnPreferenceChangeListener().onPreferenceChange(folders, "10"));
		assertTrue(folders.getOnPreferenceChangeListener().onPreferenceChange(folders, "4"));
		folders.setText("4");
		allow.setChecked(false);
		// A fixed pause for the preference changes to reach the control record and the list.
		waitFor(() -> false);
		assertEquals(4, ExControlRecord.getTxControlRecord(mMain.get(), 0).folderNameArr.size());
		// The type container holds one child more than the four folders.
		assertEquals(4 + 1, ((android.view.ViewGroup) mList.getView().findViewById(R.id.xmlTaskTypeContainer)).getChildCount());
		// Unchecking the box stores false for txKeyAllowChild.
		assertTrue(!MyBasePref.getBool(mMain.get(), R.string.txKeyAllowChild, true));
	}
}
