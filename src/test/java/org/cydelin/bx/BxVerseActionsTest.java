package org.cydelin.bx;

import static org.cydelin.bx.BxActivityTest.idle;
import static org.cydelin.bx.BxActivityTest.open;
import static org.cydelin.bx.BxActivityTest.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.cydelin.TestDevice;
import org.cydelin.cnote.CreateVerse1Activity;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.cnote.ShowAllVersionsActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.nx.NxActivity;
import org.cydelin.share.AxTools;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The actions a tap on a verse offers (BxTab.onClickEbcvActions), chosen from the real menu. */
@RunWith(AppTestRunner.class)
public class BxVerseActionsTest {
	private static final MyEBCV JOHN_3_16 = MyEBCV.createEbcvFromEBCV("tc", 43, 3, 16);

	@Rule
	public final FreshBible bible = new FreshBible();

	@Test
	public void starAndUnstar() {
		BxActivity activity = open(43, 3, 16);
		action(activity, 0);
		List<ContentValues> stars = MyDB.getDB().getStarRecordsWithEBCV(JOHN_3_16, 1, false);
		assertEquals(1, stars.size());
		assertTrue(screenText(activity).contains("3:16\n★"));
		action(activity, 0);
		assertEquals(0, MyDB.getDB().getStarRecordsWithEBCV(JOHN_3_16, 1, false).size());
	}

	@Test
	public void unstarKeepsAStarThatHoldsANote() {
		MyDB.getDB().insertStarRecord(JOHN_3_16, "約", null, "God's love");
		BxActivity activity = open(43, 3, 16);
		action(activity, 0);
		List<ContentValues> stars = MyDB.getDB().getStarRecordsWithEBCV(JOHN_3_16, 1, false);
		assertEquals(1, stars.size());
		assertEquals("God's love", stars.get(0).getAsString("Note"));
	}

	@Test
	public void addToRecentList() {
		BxActivity activity = open(43, 3, 16);
		action(activity, 1);
		assertEquals("約 3:16", AxTools.getPrefStr("prefSavedLastEBCV0", ""));
	}

	@Test
	public void shareSendsVerse() {
		BxActivity activity = open(43, 3, 16);
		action(activity, 2);
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("反得永生。 [約 3:16]"));
	}

	@Test
	public void editColourAndNote() {
		BxActivity activity = open(43, 3, 16);
		action(activity, 3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView verse = dialog.findViewById(R.id.xmlSetColorText);
		Selection.setSelection((Spannable) verse.getText(), 1, 5);
		dialog.findViewById(R.id.xmlTextHighlight0).performClick();
		((EditText) dialog.findViewById(R.id.xmlEditText)).setText("God's love");
		dialog.findViewById(R.id.xmlOk).performClick();
		idle();
		ContentValues star = MyDB.getDB().getStarRecordsWithEBCV(JOHN_3_16, 1, false).get(0);
		assertEquals("God's love", star.getAsString("Note"));
		assertTrue(star.getAsString("Content"), star.getAsString("Content").contains("background-color"));
		assertTrue(screenText(activity).contains("(God's love)"));
	}

	@Test
	public void otherVersionsListsLocalAndInternetEditions() throws Exception {
		TestDevice.online();
		BxActivity activity = open(43, 3, 16);
		action(activity, 4);
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowAllVersionsActivity.class.getName(), intent.getComponent().getClassName());
		ShowAllVersionsActivity versions = Robolectric.buildActivity(ShowAllVersionsActivity.class, intent).setup().get();
		TextView others = versions.findViewById(R.id.xmlTextViewOthers);
		// the internet editions come from the web service on a pool thread
		for (int i = 0; i < 100 && versions.findViewById(R.id.xmlBxProgressBar).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		String text = others.getText().toString();
		assertTrue(text, text.contains("For God so loved the world"));
		assertTrue(text, text.contains("*"));
	}

	@Test
	public void copyVerseToClipboard() {
		BxActivity activity = open(43, 3, 16);
		action(activity, 8);
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("反得永生。 [約 3:16]"));
	}

	@Test
	public void copyToGoldenVerseWritesMyVerse() {
		BxActivity activity = open(43, 3, 16);
		action(activity, 10);
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		CreateVerse1Activity create = Robolectric.buildActivity(CreateVerse1Activity.class, intent).setup().get();
		((TextView) create.findViewById(R.id.cvTopicText)).setText("愛");
		((TextView) create.findViewById(R.id.cvKeyWordText)).setText("神的愛");
		create.titleBtnMenu.performClick();
		List<ContentValues> rows = MyDB.getDB().getMyVerseRecords("愛", "神的愛");
		assertEquals(1, rows.size());
		assertEquals(16, (int) rows.get(0).getAsInteger("VerseNbr"));
		assertTrue(create.isFinishing());
	}

	@Test
	public void copyToNoteOpensNoteInAppendModeWithRange() {
		BxActivity activity = open(43, 3, 16);
		action(activity, 11);
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText range = (EditText) Shadows.shadowOf(input).getView();
		range.setText("16-18");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("約\u0001tc\u000143\u00013\u000116\u000118", MyTool.autoGoEBCV);
		Intent note = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(NxActivity.class.getName(), note.getComponent().getClassName());
		assertEquals("extraTypeAppend", note.getStringExtra("extraType"));
	}

	/** Taps verse 3:16 on the screen and picks menu item which. */
	private static void action(BxActivity activity, int which) {
		BxActivityTest.rowText(activity, 16);
		ListView list = BxActivityTest.tab(activity).mListView.getWrappedList();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i).findViewById(R.id.xmlRow1);
			if (((MyEBCV) row.getTag(R.id.TAG_EBCV)).verseNbr == 16) row.performClick();
		}
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = menu.findViewById(R.id.dialogListListView);
		items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
		idle();
	}
}
