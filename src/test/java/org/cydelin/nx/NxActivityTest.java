/*
 * Robolectric tests that open NxActivity with the extras a note is opened with, then drive the
 * rich text editor's toolbar, list dialogs and pickers, and check the text's spans, the stored
 * notepad rows and the intents started. open replaces ctl, nx and rte on each call, so a test that
 * reopens a note works on the new activity after saving or destroying the old one. The dialog
 * helpers always act on the latest dialog shown, so steps must follow the order the dialogs
 * appear. Permissions, preferences and content provider rows are set up before the step that reads
 * them, and results from pickers are fed back through the shadow activity's receiveResult.
 */
package org.cydelin.nx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.cydelin.StartHosts;
import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.BlankActivity;
import org.cydelin.cnote.MyDialogUserPwd;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 33-34: the note editor (NxActivity + NxRichTextEditor) and the locked-note passcode. */
@RunWith(AppTestRunner.class)
public class NxActivityTest {
	/**
	 * Controller, activity and editor of the editor opened last; each open overwrites all three.
	 */
	private ActivityController<NxActivity> ctl;
	private NxActivity nx;
	private NxRichTextEditor rte;

	@Before
	public void setUp() {
		StartHosts.register();
	}

	/**
	 * Each step runs the main looper over 300 ms of clock, so idle(2) covers 600 ms and idle(13)
	 * 3.9 s.
	 */
	private static void idle(int times) {
		for (int i = 0; i < times; i++) ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	/** The intents NxGridLayout.gotoRecord builds. */
	private void open(String type, long key) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NxActivity.class);
		i.putExtra("extraType", type);
		// For an append the key acts as the note's colour, as the tests read rows back by colour
		// 0, 1 or 5; for an edit it is the note id; either way it is put in as an int.
		i.putExtra("extraKey", (int) key);
		i.putExtra("extraAnimation", R.anim.slide_in_right);
		ctl = Robolectric.buildActivity(NxActivity.class, i).setup();
		nx = ctl.get();
		// rte is the editor view that holds the toolbar buttons and editText.
		rte = nx.findViewById(R.id.xmlRichTextEditor);
		idle(2);
	}

	private void click(int id) {
		// Buttons are looked up inside the editor, and one idle step lets the click's work land.
		rte.findViewById(id).performClick();
		idle(1);
	}

	private Editable text() {
		return rte.editText.getText();
	}

	private static void chooseInLatestList(int item) {
		// The latest dialog must be a list dialog holding dialogListListView.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.dialogListListView);
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item); // the row may lie below the laid-out ones
		idle(2);
	}

	private static void purchase() {
		AxTools.setPrefInt("prefBuysku_201310_s_200", 1); // a purchase, set among the tests
	}

	@Test
	public void highlightStrikeNormalAndUndoRedo() {
		open("extraTypeAppend", 0);
		rte.editText.append("Grace and peace");
		// 0 to 5 selects "Grace", and 6 to 9 below selects "and".
		rte.editText.setSelection(0, 5);
		click(R.id.xmlTextHighlight);
		assertEquals(1, text().getSpans(0, 5, BackgroundColorSpan.class).length);
		rte.editText.setSelection(6, 9);
		click(R.id.xmlTextStrike);
		assertEquals(1, text().getSpans(6, 9, StrikethroughSpan.class).length);
		// The whole text is selected, so Normal has to strip both span kinds in one press.
		rte.editText.setSelection(0, text().length());
		click(R.id.xmlTextNormal);
		assertEquals(0, text().getSpans(0, text().length(), BackgroundColorSpan.class).length);
		assertEquals(0, text().getSpans(0, text().length(), StrikethroughSpan.class).length);

		rte.editText.append(" to you");
		// Each append is one undo step: the first undo drops the second append, the second leaves
		// the text empty, and two redos put both back.
		click(R.id.xmlUndo);
		assertEquals("Grace and peace", text().toString());
		click(R.id.xmlUndo);
		assertEquals("", text().toString());
		click(R.id.xmlRedo);
		click(R.id.xmlRedo);
		assertEquals("Grace and peace to you", text().toString());
	}

	@Test
	public void fontSizeStepsAreKeptWithinLimitsAndRemembered() {
		open("extraTypeAppend", 0);
		float before = rte.editText.getTextSize();
		click(R.id.xmlFontIncrease);
		// One press grows the size by 2 px, and the new size is stored as an int in
		// prefNotepadFontSize.
		assertEquals(before + 2, rte.editText.getTextSize(), 0.01);
		assertEquals((int) before + 2, AxTools.getPrefInt("prefNotepadFontSize", 0));
		// A hundred presses pass any limit, so the size must stop at 32 dp, and at 12 dp going
		// down.
		for (int i = 0; i < 100; i++) rte.findViewById(R.id.xmlFontIncrease).performClick();
		assertEquals(AxTools.dp2px(32f), rte.editText.getTextSize(), 0.01);
		for (int i = 0; i < 100; i++) rte.findViewById(R.id.xmlFontDecrease).performClick();
		assertEquals(AxTools.dp2px(12f), rte.editText.getTextSize(), 0.01);
	}

	@Test
	public void readModeRefusesEditsUntilSwitchedBack() {
		open("extraTypeAppend", 0);
		rte.editText.append("Amen");
		click(R.id.xmlEditorRead);
		// Read mode removes the key listener, and the toolbar's delete does nothing while it
		// lasts.
		assertNull(rte.editText.getKeyListener());
		rte.editText.setSelection(0, 4);
		click(R.id.xmlDel);
		assertEquals("Amen", text().toString());
		click(R.id.xmlEditorRead);
		// A second press restores editing, so the same delete now empties the text.
		assertNotNull(rte.editText.getKeyListener());
		rte.editText.setSelection(0, 4);
		click(R.id.xmlDel);
		assertEquals("", text().toString());
	}

	@Test
	public void insertMenuTimeStamp() {
		// Granted up front so the insert menu opens no permission request before its list.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
		open("extraTypeAppend", 0);
		click(R.id.xmlEditorInsert);
		chooseInLatestList(0); // time stamp
		idle(2);
		chooseInLatestList(3); // "kk:mm"
		// Format 3 inserts hours and minutes with a trailing space, so the text is exactly two
		// digits, a colon, two digits and a space.
		assertTrue(text().toString(), text().toString().matches("\\d\\d:\\d\\d "));
	}

	/** A note with a photo from the insert menu's picker (ACTION_GET_CONTENT). */
	private void insertPhoto() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // DCIM lies in the storage, as on a device
		open("extraTypeAppend", 0);
		rte.editText.append("with a picture");
		click(R.id.xmlEditorInsert);
		chooseInLatestList(4); // photo
		idle(2);
		// Choosing photo starts a content picker.
		Intent pick = Shadows.shadowOf(nx).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// A 40 by 30 bitmap compressed to PNG is what the shadow content resolver returns for the
		// picked URI.
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
		// The result answers the picker's own intent, carrying the photo's URI as data.
		Shadows.shadowOf(nx).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
		idle(2);
	}

	@Test
	public void insertPhotoStoresItInNotepadFilesAndSharesItThroughTheProvider() throws Exception {
		insertPhoto();
		LinearLayout panel = nx.findViewById(R.id.xmlImagePanel);
		// One thumbnail in the panel and one image row for the note, whose row already exists
		// although OK was not pressed.
		assertEquals(1, panel.getChildCount());
		List<ContentValues> notes = MyDB.getDB().getNotepadRecordByColorAndDate(0);
		assertEquals(1, notes.size());
		long msgID = notes.get(0).getAsLong("MsgID");
		List<ContentValues> rows = MyDB.getDB().getNotepadImages(msgID, true);
		assertEquals(1, rows.size());
		// BigData holds the picture's bytes, so a non-empty array shows it was stored.
		assertTrue(rows.get(0).getAsByteArray("BigData").length > 0);

		// Tapping the thumbnail starts a chooser wrapping a view intent.
		panel.getChildAt(0).performClick(); // view it
		idle(2);
		Intent chooser = Shadows.shadowOf(nx).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(chooser.toString() + " " + chooser.getExtras(), view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view URI is served under the app's provider authority and can be opened as a stream.
		assertEquals("org.cydelin.cnote.provider", view.getData().getAuthority());
		assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData()));
	}

	/** Picks an edition, then John 3:16 to 17, in the insert menu's Bible dialog (MyDialogForPost). */
	private void insertJohn3v16to17(int menuItem, String editionName) {
		grantInsertMenu();
		click(R.id.xmlEditorInsert);
		chooseInLatestList(menuItem);
		idle(2);
		Dialog post = ShadowDialog.getLatestDialog();
		ListView editions = post.findViewById(R.id.xmlEasyListView2);
		// The edition row is found by its display name; the last match is kept.
		int row = -1;
		for (int i = 0; i < editions.getCount(); i++)
			if (editionName.equals(editions.getItemAtPosition(i))) row = i;
		// The name must appear below the first row.
		assertTrue(editionName + " listed", row > 0);
		pick(post, R.id.xmlEasyListView2, row);
		pick(post, R.id.xmlEasyGridView2, 42); // John, in the grid of abbreviations
		pick(post, R.id.xmlEasyOneGridView, 2); // chapter 3
		pick(post, R.id.xmlEasyOneGridView, 15); // verse 16
		pick(post, R.id.xmlEasyListView2, 1); // to verse 17
		// The dialog closes itself after the last choice.
		assertFalse(post.isShowing());
	}

	/** The user's yes to the insert menu's camera and contacts permissions. */
	private static void grantInsertMenu() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_CONTACTS);
	}

	private static void pick(Dialog dialog, int listId, int position) {
		android.widget.AbsListView list = dialog.findViewById(listId);
		list.performItemClick(null, position, position);
		idle(3);
	}

	private NxRichTextEditor.CustomSpan[] links() {
		return text().getSpans(0, text().length(), NxRichTextEditor.CustomSpan.class);
	}

	@Test
	public void insertBibleLinkOpensTheVerse() {
		open("extraTypeAppend", 0);
		// Menu item 2 inserts a link only: the shown text is the reference and a space, and the
		// single span's content leaves the space out.
		insertJohn3v16to17(2, MyDB.getEditionName("tc"));
		assertEquals("約 3:16-17 ", text().toString());
		assertEquals(1, links().length);
		assertEquals("約 3:16-17", links()[0].content);
		// Clicking the span opens the verse in BxActivity.
		links()[0].onClick(rte.editText);
		Intent bible = Shadows.shadowOf(nx).getNextStartedActivity();
		assertEquals(BxActivity.class.getName(), bible.getComponent().getClassName());
	}

	@Test
	public void insertBibleTextFromALocalEdition() {
		open("extraTypeAppend", 0);
		// Menu item 1 inserts the verses' text from the local edition.
		insertJohn3v16to17(1, MyDB.getEditionName("tc"));
		String shown = text().toString();
		// Book 43's name in that edition heads the text, then the reference, then each verse on
		// its own line behind its chapter:verse number.
		assertTrue(shown, shown.startsWith(MyDB.getDB().getBookName("tc", 43)));
		assertTrue(shown, shown.contains("約 3:16-17 \n3:16 「神愛世人") && shown.contains("\n3:17 因為神差"));
		// The reference still carries a link span, the first one in the text.
		assertEquals("約 3:16-17", links()[0].content);
	}

	@Test
	public void insertBibleTextFromAnInternetEdition() throws Exception {
		// Giving the active network the internet capability makes the device count as online, so
		// the web edition can be used.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps); // the device is online
		open("extraTypeAppend", 0);
		insertJohn3v16to17(1, MyDB.getEditionName("kji"));
		// the verses come from the web service on a pool thread
		for (int i = 0; i < 100 && !text().toString().contains("loved"); i++) {
			Thread.sleep(100);
			idle(1);
		}
		String shown = text().toString();
		assertTrue(shown, shown.contains("3:16 For God so loved the world") && shown.contains("3:17"));
	}

	@Test
	public void insertContactKeepsItsLinkInTheStoredNote() {
		grantInsertMenu();
		open("extraTypeAppend", 0);
		rte.editText.append("call ");
		click(R.id.xmlEditorInsert);
		chooseInLatestList(3); // contact
		// The contact item starts a pick on the contacts URI for a result.
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(nx).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());

		// The picked contact is row 42 under the contacts URI.
		Uri mary = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42");
		final MatrixCursor row = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
		row.addRow(new Object[]{"42", "Mary Martha"});
		// A cursor stub answering only these four calls from a one-row MatrixCursor stands for the
		// contacts provider's row.
		Shadows.shadowOf(nx.getContentResolver()).setCursor(mary, new BaseCursor() { // the contacts provider's row
			@Override public boolean moveToFirst() { return row.moveToFirst(); }
			@Override public int getColumnIndexOrThrow(String column) { return row.getColumnIndexOrThrow(column); }
			@Override public String getString(int column) { return row.getString(column); }
			@Override public void close() { row.close(); }
		});
		Shadows.shadowOf(nx).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(mary));
		idle(1);
		// The display name is inserted after "call " with a trailing space.
		assertEquals("call Mary Martha ", text().toString());
		// OK stores the note, which is then reopened by the id of the colour 0 row.
		nx.btnOk.performClick();

		open("extraTypeEdit", MyDB.getDB().getNotepadRecordByColorAndDate(0).get(0).getAsLong("MsgID"));
		// The link spans come back after opening, so up to 50 idle steps are allowed for them.
		for (int i = 0; i < 50 && links().length == 0; i++) idle(1);
		assertEquals("call Mary Martha ", text().toString());
		assertEquals(1, links().length);
		// The span begins at 5, just past "call ", and its content is the contact id, a space and
		// the name.
		assertEquals(5, text().getSpanStart(links()[0]));
		assertEquals("42 Mary Martha", links()[0].content);
		links()[0].onClick(rte.editText);
		Intent view = Shadows.shadowOf(nx).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Clicking the link views the same contact URI that was picked.
		assertEquals(mary, view.getData());
	}

	@Test
	public void insertReadingPlanGoesOnFromTheBlockBefore() {
		grantInsertMenu();
		open("extraTypeAppend", 0);
		click(R.id.xmlEditorInsert);
		chooseInLatestList(6); // reading plan
		idle(2);
		// Plan 1's second range spans days 66 to 130, 65 days of five links each, 325 spans.
		chooseInLatestList(1); // plan 1, days 66-130
		String shown = text().toString();
		String day = nx.getString(R.string.NoteReadBibleDay);
		assertTrue(shown, shown.startsWith(nx.getString(R.string.NoteReadBible) + "\n" + String.format(day, 66)));
		assertTrue(shown, shown.contains(String.format(day, 130)) && !shown.contains(String.format(day, 65))
				&& !shown.contains(String.format(day, 131)));
		assertEquals(5 * 65, links().length);
		// two chapters of books 1-17, then one of 18-22, 23-39 and 40-66: day 66 reads Nu 14-15, Ps 24, Is 66, Lk 22
		String[] day66 = {"4 14", "4 15", "19 24", "23 66", "42 22"};
		for (int i = 0; i < 5; i++) {
			String[] bc = day66[i].split(" ");
			// Each link's content is the book abbreviation in the default edition and the chapter,
			// compared after trimming.
			assertEquals(MyDB.getDB().getBookAbbrev("tc", Integer.parseInt(bc[0])) + " " + bc[1], links()[i].content.trim());
		}
		// Numbers ends with the first chapter of day 77: its second link opens Deuteronomy 1
		NxRichTextEditor.CustomSpan dt1 = links()[(77 - 66) * 5 + 1];
		assertEquals(MyDB.getDB().getBookAbbrev("tc", 5) + " 1", dt1.content.trim());
		dt1.onClick(rte.editText);
		Intent bible = Shadows.shadowOf(nx).getNextStartedActivity();
		// If no intent started, the latest toast's text becomes the failure message.
		assertNotNull(ShadowToast.getTextOfLatestToast(), bible);
		// The span opens book 5 at chapter 1.
		assertEquals(5, bible.getIntExtra("extraBookNbr", 0));
		assertEquals(1, bible.getIntExtra("extraChapterNbr", 0));
	}

	@Test
	public void shareAndDeleteAnImage() throws Exception {
		insertPhoto();
		LinearLayout panel = nx.findViewById(R.id.xmlImagePanel);
		// The note's id is read before deleting so its image rows can be counted afterwards.
		long msgID = MyDB.getDB().getNotepadRecordByColorAndDate(0).get(0).getAsLong("MsgID");
		panel.getChildAt(0).performLongClick();
		idle(1);
		// Long-press item 1 shares: a chooser wrapping a send intent whose stream URI the app's
		// provider serves.
		chooseInLatestList(1); // share
		Intent send = Shadows.shadowOf(nx).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("org.cydelin.cnote.provider", stream.getAuthority());
		assertNotNull(nx.getContentResolver().openInputStream(stream));

		panel.getChildAt(0).performLongClick();
		idle(1);
		// Item 0 deletes, after a confirmation whose positive button is pressed.
		chooseInLatestList(0); // delete
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(0, panel.getChildCount());
		assertEquals(0, MyDB.getDB().getNotepadImages(msgID, true).size());
		// Only the image goes: the panel and image rows empty while the note's text stays.
		assertEquals("with a picture", MyDB.getDB().getNotepadRecordByColorAndDate(0).get(0).getAsString("Content"));
	}

	@Test
	public void timeButtonLinksACalendarEvent() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR);
		open("extraTypeAppend", 0);
		rte.editText.append("meeting");
		// The time button opens ExActivity for a result with request code 932.
		click(R.id.xmlEditorTime);
		ShadowActivity.IntentForResult ex = Shadows.shadowOf(nx).getNextStartedActivityForResult();
		assertEquals(ExActivity.class.getName(), ex.intent.getComponent().getClassName());
		assertEquals(932, ex.requestCode);

		// A real event row is inserted through the calendar provider so the returned id names an
		// existing event.
		ContentValues ev = new ContentValues();
		ev.put(CalendarContract.Events.CALENDAR_ID, 1);
		ev.put(CalendarContract.Events.TITLE, "Prayer meeting");
		ev.put(CalendarContract.Events.DTSTART, System.currentTimeMillis());
		ev.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 3600000L);
		ev.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		Uri uri = nx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev);
		String eventID = uri.getLastPathSegment();
		// The result carries the event id as a string extra.
		Shadows.shadowOf(nx).receiveResult(ex.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("extraEventID", eventID));
		idle(1);
		// The timer panel shows and the note row stores the event id.
		assertEquals(View.VISIBLE, rte.findViewById(R.id.xmlRichTimerPanel).getVisibility());
		assertEquals(eventID, MyDB.getDB().getNotepadRecordByColorAndDate(0).get(0).getAsString("EventID"));
	}

	@Test
	public void pinShareBibleAndScreenOff() {
		MyBasePref.setBool(RuntimeEnvironment.getApplication(), R.string.bxKeyNoteToWidget, false); // new notes start unpinned
		// Colour 5 keeps these notes apart from other colours' rows.
		open("extraTypeAppend", 5);
		rte.editText.append("Pinned");
		click(R.id.xmlEditorPin);
		nx.btnOk.performClick();
		// Pin then OK stores the note with type P.
		assertEquals("P", MyDB.getDB().getNotepadRecordByColorAndDate(5).get(0).getAsString("Type"));

		open("extraTypeAppend", 5);
		rte.editText.append("share me");
		click(R.id.xmlShare);
		// Share starts a chooser whose send intent carries the plain text.
		Intent send = Shadows.shadowOf(nx).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.xmlPopBible);
		Intent bible = Shadows.shadowOf(nx).getNextStartedActivity();
		assertEquals(BxActivity.class.getName(), bible.getComponent().getClassName());
		// The Bible button starts BxActivity with extraTag 888.
		assertEquals(888, bible.getIntExtra("extraTag", 0));

		// Screen off starts BlankActivity, which is then built here from that intent.
		click(R.id.xmlOffScreen);
		Intent off = Shadows.shadowOf(nx).getNextStartedActivity();
		assertEquals(BlankActivity.class.getName(), off.getComponent().getClassName());
		Settings.System.putInt(nx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200); // the device's brightness
		ActivityController<BlankActivity> blank = Robolectric.buildActivity(BlankActivity.class, off).setup();
		idle(13);
		// After 13 idle steps the blank page's window brightness is 0.1.
		assertEquals(0.1f, blank.get().getWindow().getAttributes().screenBrightness, 0.001);
		View panel = blank.get().findViewById(R.id.blankTouchPanel);
		// Two taps on the touch panel finish the page.
		panel.performClick();
		panel.performClick();
		assertTrue("a double tap leaves the screen-off page", blank.get().isFinishing());
	}

	@Test
	public void backAsksToSaveWhenTheSavePromptIsOn() {
		MyBasePref.setBool(RuntimeEnvironment.getApplication(), R.string.bxKeyNoteAskSave, true);
		open("extraTypeAppend", 1);
		rte.editText.append("draft");
		// With the save prompt on, back shows a question instead of leaving.
		nx.btnBack.performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // exit without saving
		idle(1);
		assertTrue(nx.isFinishing());
		// The activity is destroyed before the database is read.
		ctl.pause().stop().destroy();
		// Colour 1 has no row, so nothing was saved.
		assertEquals(0, MyDB.getDB().getNotepadRecordByColorAndDate(1).size());

		open("extraTypeAppend", 1);
		rte.editText.append("kept");
		nx.btnBack.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // save and exit
		idle(1);
		assertTrue(nx.isFinishing());
		ctl.pause().stop().destroy();
		// The positive button saved the text as the note's content.
		assertEquals("kept", MyDB.getDB().getNotepadRecordByColorAndDate(1).get(0).getAsString("Content"));
	}

	@Test
	public void lockButtonNeedsAPurchaseThenSetsAPasscode() {
		open("extraTypeAppend", 0);
		click(R.id.xmlEditorLock);
		// Without a purchase the lock button does nothing, so the lock state stays off.
		assertFalse("unpaid: refused", rte.getBtnLockState());

		purchase();
		click(R.id.xmlEditorLock);
		enterPasscode("9876543210"); // the field takes 9 digits, which an int holds
		// The code is entered twice, once to set and once to confirm.
		enterPasscode("9876543210");
		assertTrue(rte.getBtnLockState());
		// The stored passcode is the first nine digits, 987654321.
		assertEquals(987654321L, AxTools.getPrefLong("prefPasscodeNumber", -2));
		// Setting the passcode also turns the note password preference on.
		assertTrue(MyBasePref.getBool(nx, R.string.bxKeyNotePasswordEnable, false));
	}

	/** Turns the note passcode (2468) on and stores a note "secret"; returns its id. */
	private static long lockedNote() {
		// The passcode preference and number are set directly, and the note row is stored with
		// type L and the content "secret".
		MyBasePref.setBool(RuntimeEnvironment.getApplication(), R.string.bxKeyNotePasswordEnable, true);
		AxTools.setPrefLong("prefPasscodeNumber", 2468L);
		return MyDB.getDB().insertNotepadRecord("", "", "L", 0, "secret", "");
	}

	private static void enterPasscode(String code) {
		// Works on the latest dialog, which must be the passcode dialog.
		MyDialogUserPwd d = (MyDialogUserPwd) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.xmlPasswordEdit)).setText(code);
		((Button) d.findViewById(R.id.dialogListOkBtn)).performClick();
		idle(1);
	}

	@Test
	public void lockedNoteAsksForThePasscodeAndOpensAfterTheRightOne() {
		long id = lockedNote();
		open("extraTypeEdit", id);
		View cover = nx.findViewById(R.id.xmlPasswordProtect);
		// A locked note opens behind a cover with the passcode dialog shown.
		assertEquals(View.VISIBLE, cover.getVisibility());
		MyDialogUserPwd d = (MyDialogUserPwd) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		enterPasscode("1111");
		// A wrong code leaves the cover up.
		assertEquals(View.VISIBLE, cover.getVisibility());
		enterPasscode("2468");
		// The right code removes the cover and shows the note's text.
		assertEquals(View.GONE, cover.getVisibility());
		assertEquals("secret", text().toString());
	}

	@Test
	public void aLockedNoteLeftAtThePasscodeAsksAgainWhenReopened() {
		long id = lockedNote();
		open("extraTypeEdit", id);
		// Cancelling the passcode dialog finishes the editor.
		ShadowDialog.getLatestDialog().cancel();
		idle(1);
		assertTrue(nx.isFinishing());
		ctl.pause().stop().destroy();
		open("extraTypeEdit", id);
		// Leaving at the dialog unlocks nothing, so reopening shows the cover again.
		assertEquals(View.VISIBLE, nx.findViewById(R.id.xmlPasswordProtect).getVisibility());
	}
}
