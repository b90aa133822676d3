/*
 * Checks under Robolectric that styled text survives a round trip through MySpan.span2Str and
 * MySpan.str2Span with its characters and span ranges intact. It also checks that image rows
 * written through MyDB can be moved onto a note and are deleted with it, and that MyUndoRedo
 * undoes and redoes typing within a history size that can be changed. The tests share no fields;
 * each one starts after StartHosts.register() has run in setUp.
 */
package org.cydelin.nx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.EditText;

import org.cydelin.StartHosts;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MySpan;
import org.cydelin.myclass.MyUndoRedo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the note jobs rest on: the stored form of styled text, image rows, the undo history. */
@RunWith(AppTestRunner.class)
public class NxRulesTest {

	@Before
	public void setUp() {
		// Runs before each test, so every test starts with the app's hosts registered.
		StartHosts.register();
	}

	@Test
	public void styledTextSurvivesTheStoredForm() {
		// the user's own '<', '>' and '&' stay text, before and after the styled parts
		SpannableStringBuilder s = new SpannableStringBuilder("<b>&Grace and peace Jn 3:16 > all");
		// Offsets count from the first '<': indexes 0 to 3 hold "<b>&", so 4 to 9 covers "Grace",
		// 10 to 13 covers "and", and 20 to 27 covers the seven characters of "Jn 3:16".
		s.setSpan(new BackgroundColorSpan(Color.YELLOW), 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Grace
		s.setSpan(new StrikethroughSpan(), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // and
		s.setSpan(new NxRichTextEditor.CustomSpan("1", "Jn 3:16"), 20, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The stored string mixes the styled parts with the user's own literal "<b>&" and '>', so
		// reading it back must not treat those as markup.
		String stored = MySpan.span2Str(RuntimeEnvironment.getApplication(), s);

		Spanned back = MySpan.str2Span(RuntimeEnvironment.getApplication(), stored, false, false, true);
		// Equal plain text shows that no user character was swallowed or added as a tag on the way
		// back.
		assertEquals(s.toString(), back.toString());
		assertSpan(back, BackgroundColorSpan.class, 4, 9);
		assertSpan(back, StrikethroughSpan.class, 10, 13);
		assertSpan(back, NxRichTextEditor.CustomSpan.class, 20, 27);
		// The CustomSpan's content field is carried through the stored form, not only its range.
		assertEquals("Jn 3:16", back.getSpans(0, back.length(), NxRichTextEditor.CustomSpan.class)[0].content);
		// and once more: what is stored again is what was stored
		assertEquals(stored, MySpan.span2Str(RuntimeEnvironment.getApplication(), back));
	}

	@Test
	public void nestedStrikesSurviveTheStoredForm() {
		// "abc" struck, then "b" struck again inside it
		SpannableStringBuilder s = new SpannableStringBuilder("abc");
		s.setSpan(new StrikethroughSpan(), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new StrikethroughSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Spanned back = MySpan.str2Span(RuntimeEnvironment.getApplication(),
				MySpan.span2Str(RuntimeEnvironment.getApplication(), s), false, false, true);
		assertEquals("abc", back.toString());
		StrikethroughSpan[] spans = back.getSpans(0, back.length(), StrikethroughSpan.class);
		// The found ranges become the assertion message, so a failure shows what came back.
		String ranges = "";
		for (StrikethroughSpan span : spans) ranges += back.getSpanStart(span) + "-" + back.getSpanEnd(span) + " ";
		assertEquals(ranges, 2, spans.length);
		// getSpans does not promise an order, so each expected range is looked for anywhere in the
		// list.
		assertTrue(ranges, ranges.contains("0-3 ") && ranges.contains("1-2 "));
	}

	@Test
	public void noteEndingInATagStartIsStored() {
		// The text ends in "<del", which starts like a tag; the test only requires that the text
		// before it is kept.
		String stored = MySpan.span2Str(RuntimeEnvironment.getApplication(), new SpannableStringBuilder("see <del"));
		assertTrue(stored, stored.startsWith("see"));
	}

	/**
	 * Requires exactly one span of the class, with the class's simple name as the failure message,
	 * and then checks its start and end.
	 */
	private static void assertSpan(Spanned s, Class<?> cls, int from, int to) {
		Object[] spans = s.getSpans(0, s.length(), cls);
		assertEquals(cls.getSimpleName(), 1, spans.length);
		assertEquals(from, s.getSpanStart(spans[0]));
		assertEquals(to, s.getSpanEnd(spans[0]));
	}

	@Test
	public void imageRowsFollowTheirNote() {
		long note = MyDB.getDB().insertNotepadRecord("", "", "", 0, "with photo", "");
		// The note id -1 leaves the image waiting for a note; getNotepadJustInsertImageID then
		// returns its row id.
		MyDB.getDB().insertNotepadImage(-1, MyDB.NotepadImage.IMAGE, new byte[]{1, 2, 3}, new byte[]{4});
		long dataID = MyDB.getDB().getNotepadJustInsertImageID();
		assertTrue(dataID > 0);
		MyDB.getDB().updateNotepadImageMsgID(dataID, note);
		// Once updateNotepadImageMsgID ties the row to the note, no waiting image is left and the
		// lookup returns -1.
		assertEquals("no image is left waiting for a note", -1, MyDB.getDB().getNotepadJustInsertImageID());

		// true reads the BigData column and false reads SmallData, each holding its own byte
		// array.
		List<ContentValues> big = MyDB.getDB().getNotepadImages(note, true);
		assertArrayEquals(new byte[]{1, 2, 3}, big.get(0).getAsByteArray("BigData"));
		List<ContentValues> small = MyDB.getDB().getNotepadImages(note, false);
		assertArrayEquals(new byte[]{4}, small.get(0).getAsByteArray("SmallData"));

		// Deleting the note also removes its image rows, whether they are looked up by note or by
		// data id.
		MyDB.getDB().deleteNotepad(note);
		assertEquals(0, MyDB.getDB().getNotepadImages(note, true).size());
		assertEquals(0, MyDB.getDB().getNotepadImagesByDataID(dataID).size());
	}

	private static void type(EditText e, String s) {
		// Inserts one character at a time at the cursor, so each character is a separate edit: "in
		// the beginning" makes 16 edits.
		for (char c : s.toCharArray()) e.getText().insert(e.getSelectionEnd(), String.valueOf(c));
	}

	@Test
	public void undoAndRedoStayWithinTheHistoryLimit() {
		EditText e = new EditText(RuntimeEnvironment.getApplication());
		MyUndoRedo history = new MyUndoRedo(e);
		type(e, "in the beginning");
		// The cap of 40 rounds stops the loop even if the history never reports that it is empty.
		for (int i = 0; i < 40 && history.getCanUndo(); i++) history.undo();
		assertEquals("", e.getText().toString());
		for (int i = 0; i < 40 && history.getCanRedo(); i++) history.redo();
		assertEquals("in the beginning", e.getText().toString());

		// Shrinking the history to 3 after 16 edits keeps only the last 3, so undo stops at 16 − 3
		// = 13 characters, "in the beginn".
		history.setMaxHistorySize(3);
		for (int i = 0; i < 40 && history.getCanUndo(); i++) history.undo();
		assertEquals("only the last 3 edits can be undone", "in the beginn", e.getText().toString());
	}
}
