/*
 * Checks the rules behind the Bible features directly on MyEBCV, MyDB and MyBroadcastReceiver,
 * reading stored values back through AxTools preferences. Two tests open the Bible screen through
 * BxActivityTest's helpers and read its text. Tests that need a second edition install kj first.
 */
package org.cydelin.bx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.PickerActivity;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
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
import org.robolectric.shadows.ShadowActivity;

/** The rules the Bible jobs rest on: references, chapter and verse bounds, editions, the golden verse. */
@RunWith(AppTestRunner.class)
public class BxRulesTest {

	@Rule
	public final FreshBible bible = new FreshBible();

	@Test
	public void referencesParseAgainstBooksAndBounds() {
		TestDevice.installEdition("kj");
		// A bracketed reference with a verse range yields the range's first verse, shown with the
		// edition code and the book abbreviation.
		MyEBCV ebcv = MyEBCV.createEbcvFromString("[tc 約翰福音 3:16-18]", true);
		assertEquals("tc 約 3:16", MyEBCV.getEbcvDisplayNoBracket(ebcv, true));
		// a book the default edition does not name is looked up in the other installed editions
		assertEquals("kj", MyEBCV.createEbcvFromString("Gen 2:3", false).edition);
		// A verse past the chapter's end, a chapter past the book's end, or a missing verse each
		// give null rather than a clamped position.
		assertNull(MyEBCV.createEbcvFromString("約 3:37", false));
		assertNull(MyEBCV.createEbcvFromString("約 22:1", false));
		assertNull(MyEBCV.createEbcvFromString("約 3", false));
	}

	@Test
	public void chapterAndVerseTables() {
		int chapters = 0, verses = 0;
		for (int b = 1; b <= 66; b++) {
			chapters += MyEBCV.getNbrOfChapters(b);
			// Each book's verse table needs one entry per chapter; summed over the 66 books, the
			// tables must give 1189 chapters and 31102 verses.
			assertEquals(MyEBCV.getNbrOfChapters(b), BxConst.NBR_OF_VERSES[b - 1].length);
			for (int c = 1; c <= MyEBCV.getNbrOfChapters(b); c++) verses += MyEBCV.getNbrOfVerses(b, c);
		}
		assertEquals(1189, chapters);
		assertEquals(31102, verses);
		assertEquals(176, MyEBCV.getNbrOfVerses(19, 119));
		// From the last chapter of book 66 there is no next chapter; the position returned still
		// has verse number 21.
		MyEBCV end = MyEBCV.getNextChapter(MyEBCV.createEbcvFromEBCV("tc", 66, 22, 1));
		assertEquals(21, end.verseNbr);
		MyEBCV back = MyEBCV.getPrevChapter(MyEBCV.createEbcvFromEBCV("tc", 2, 1, 1), true);
		// Prev from Exodus 1:1 with true crosses into the previous book and lands on Genesis
		// 50:26.
		assertEquals("1 50 26", back.bookNbr + " " + back.chapterNbr + " " + back.verseNbr);
		MyEBCV clamped = MyEBCV.getValidEBCV(MyEBCV.createEbcvFromEBCV("tc", 43, 3, 99));
		// An out-of-range verse is reset to verse 1, not to the chapter's last verse.
		assertEquals(1, clamped.verseNbr);
	}

	@Test
	public void editionSwitchAndDefaultFallback() {
		TestDevice.installEdition("kj");
		// a premium edition that is not installed falls back to the default
		assertEquals("tc", MyEBCV.getValidEBCV(MyEBCV.createEbcvFromEBCV("tr", 43, 3, 16)).edition);
		MyBasePref.setString(RuntimeEnvironment.getApplication(), R.string.bxKeyDefaultEdition, "kj");
		// Cleared after the preference changes, so the next getDefaultEditionCode returns kj.
		MyDB.clearDefaultEditionCode();
		assertEquals("kj", MyDB.getDefaultEditionCode());
		BxActivity activity = BxActivityTest.open(43, 3, 16);
		String shown = BxActivityTest.screenText(activity);
		// open still passes extraEdition tc, yet John 3:16 appears in kj's text.
		assertTrue(shown, shown.contains("3:16\nFor God so loved the world"));
	}

	@Test
	public void goldenVersesAreMadeAgainOnlyAfterTwelveDays() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		String yesterday = f.format(day.getTime());
		AxTools.setPrefStr("prefLastGenVerseDate", yesterday);
		MyBroadcastReceiver.doGenerateRandomVerse(false, false);
		// A date one day back is within twelve days, so nothing is regenerated and the stored date
		// stays.
		assertEquals(yesterday, AxTools.getPrefStr("prefLastGenVerseDate", ""));
		// Another -19 days puts the date 20 days back, past twelve, so generation runs and stores
		// today's date.
		day.add(Calendar.DATE, -19);
		AxTools.setPrefStr("prefLastGenVerseDate", f.format(day.getTime()));
		MyBroadcastReceiver.doGenerateRandomVerse(false, false);
		assertEquals(f.format(new Date()), AxTools.getPrefStr("prefLastGenVerseDate", ""));
	}

	@Test
	public void goldenVerseFillsEveryDayAndOpensThere() {
		MyBroadcastReceiver.doGenerateRandomVerse(false, true);
		for (int day = 1; day <= 31; day++) {
			// %02d pads the day, so the keys run from 01 to 31; each content must end with a
			// bracketed chapter:verse reference.
			String key = String.format("%02d", day);
			String verse = AxTools.getPrefStr("prefAlarmContent" + key, "");
			assertTrue(key + verse, verse.matches(".+\\[.+ \\d+:\\d+\\]"));
			assertTrue(AxTools.getPrefStr("prefAlarmTitle" + key, "").contains(","));
		}
		MyEBCV today = MyBroadcastReceiver.getTodayGoldenEBCV();
		String verse = MyBroadcastReceiver.getTodayGoldenSentence(false, false);
		assertTrue(verse, verse.endsWith(" " + today.chapterNbr + ":" + today.verseNbr + "]"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BxActivity.class);
		intent.putExtra("customExtras", R.id.WIDGET_ASK_TODAY_VERSE);
		BxActivity activity = Robolectric.buildActivity(BxActivity.class, intent).setup().get();
		String shown = BxActivityTest.screenText(activity);
		String text = MyDB.getDB().getScriptureContent(today);
		// Keeps the text after the first '|'; with no '|', indexOf gives -1 and the whole string
		// is kept. Only the first five characters are compared, and substring throws if the text
		// is shorter.
		text = text.substring(text.indexOf('|') + 1);
		assertTrue(shown, shown.contains(today.chapterNbr + ":" + today.verseNbr + "\n"));
		assertTrue(shown, shown.contains(text.substring(0, 5)));
	}

	@Test
	public void pickerReturnsBook() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class);
		intent.putExtra("extraEdition", "tc");
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
		android.widget.ListView list = picker.findViewById(R.id.pickerListView);
		// Position 42 is the 43rd book; its row view comes straight from the adapter because this
		// list is never laid out.
		list.performItemClick(list.getAdapter().getView(42, null, list), 42, 42);
		ShadowActivity shadow = Shadows.shadowOf(picker);
		assertEquals(android.app.Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(43, shadow.getResultIntent().getIntExtra("extraBookNbr", 0));
		assertEquals("約翰福音", shadow.getResultIntent().getStringExtra("extraBookName"));
	}
}
