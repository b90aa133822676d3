/*
 * Checks the rules the study screens rely on by calling MyPHP, MyDB and FindActivity directly. The
 * reply tests cover rows, news, download links and the hot verses that come back. The sync test
 * uses the private sync helper, which starts an upload and pumps the main looper until MyApp
 * reports it done. The search tests cover word cleaning, the rule that both words must match,
 * whole-word English matching and a label with an apostrophe.
 */
package org.cydelin.cnote;

import static org.cydelin.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.mybase.MyBasePref;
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
import org.robolectric.shadows.ShadowLooper;

/** The rules the study screens rest on: MyPHP's reply parsing and error answers, and the search word split. */
@RunWith(AppTestRunner.class)
public class StudyRulesTest {
	private Application app;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		TestDevice.online();
	}

	@Test
	public void bibleDataRowsAreSplitIntoFieldsAndAnErrorAnswerGivesNoRows() {
		// The range runs from 43003016 to 43003017, and the rows come back as book 43, verses 16
		// and 17, one row for each verse.
		List<ContentValues> rows = MyPHP.getInstance().getBibleData(app, "kj", "43003016-43003017");
		assertEquals(2, rows.size());
		assertEquals(43, (int) rows.get(0).getAsInteger("BookNbr"));
		assertEquals(16, (int) rows.get(0).getAsInteger("VerseNbr"));
		assertEquals(17, (int) rows.get(1).getAsInteger("VerseNbr"));
		assertTrue(rows.get(0).getAsString("Content").startsWith("For God so loved the world"));
		// the service answers "$N..." to a range it can't read
		assertTrue(MyPHP.getInstance().getBibleData(app, "kj", "John 3:16").isEmpty());
		assertTrue(MyPHP.getInstance().getBibleIsReady(app));
		// An edition with no link gives an empty string, not null.
		assertEquals("", MyPHP.getInstance().getDownloadLink(app, "zz"));
		assertTrue(MyPHP.getInstance().getDownloadLink(app, "kj").endsWith("/bible_eng_kj.db.zip"));
	}

	@Test
	public void latestNewsIsTheUsersLanguageElseTheFirstRow() {
		MyBasePref.setString(app, R.string.gxKeyLang, "EN");
		// The news text starts with its language code followed by the character \1.
		assertTrue(MyPHP.getInstance().getLatestNews(app).startsWith("EN\1"));
		MyBasePref.setString(app, R.string.gxKeyLang, "XX");
		// XX matches no row, so the first row, HK, is returned.
		assertTrue(MyPHP.getInstance().getLatestNews(app).startsWith("HK\1"));
	}

	@Test
	public void aMyVerseTheServiceRefusesStaysUnsyncedAndIsSentAgain() {
		MyEBCV ebcv = new MyEBCV();
		ebcv.edition = "kj";
		ebcv.bookNbr = 43;
		ebcv.chapterNbr = 3;
		ebcv.verseNbr = 17;
		// no keyword: the service answers "$NMissing Keyword"
		MyDB.getDB().insertMyVerseRecord(null, "", null, ebcv, "Salvation", "", "", "");
		sync();
		// The refused record is still waiting to be sent.
		assertEquals(1, MyDB.getDB().getMyVerseRecordsNotSync().size());
		// A second record for the same verse, this time with a keyword.
		MyDB.getDB().insertMyVerseRecord(null, "", null, ebcv, "Salvation", "Saved", "", "");
		sync();
		List<ContentValues> left = MyDB.getDB().getMyVerseRecordsNotSync();
		assertEquals(1, left.size());
		// Only the record without a keyword is left: the refused one is kept and tried again on
		// the next sync, while the other went through.
		assertEquals("", left.get(0).getAsString("Key"));
		boolean found = false;
		// The server lists the uploaded verse under the edition code KJ, in capitals.
		for (ContentValues hot : MyPHP.getInstance().getHotVerse(app, HotVerse1Activity.getServerVerseEdition("kj"))) {
			found |= hot.getAsString("Key").equals("Saved") && hot.getAsInteger("VerseNbr") == 17
					&& hot.getAsString("Type").equals("Salvation") && hot.getAsString("Edition").equals("KJ");
		}
		assertTrue(found);
	}

	@Test
	public void hotVersesAreAskedUnderTheServersCodeOfEachEdition() {
		// Each local edition code maps to its server constant in MyDB.
		assertEquals(MyDB.SERVER_TC, HotVerse1Activity.getServerVerseEdition("tc"));
		assertEquals(MyDB.SERVER_SC, HotVerse1Activity.getServerVerseEdition("sc"));
		assertEquals(MyDB.SERVER_KJ, HotVerse1Activity.getServerVerseEdition("kj"));
		assertEquals(MyDB.SERVER_BE, HotVerse1Activity.getServerVerseEdition("be"));
	}

	@Test
	public void searchWordsAreCleanedAndJoinedWithAmpersandAndBothMustMatch() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		org.cydelin.main.TabLeftMenu.onClick(host, R.id.mainBtnFind);
		FindActivity find = Robolectric.buildActivity(FindActivity.class,
				Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
		EditText word1 = find.findViewById(R.id.findWordEditText), word2 = find.findViewById(R.id.findWord2EditText);
		// only the second word: it moves to the first box and nothing is searched yet
		word1.setText(" ");
		word2.setText("世人");
		find.titleBtnMenu.performClick();
		assertEquals("世人", word1.getText().toString());
		assertEquals("", word2.getText().toString());
		assertEquals(null, Shadows.shadowOf(find).getNextStartedActivity());
		// Spaces, brackets, *, ', % and & are dropped, so the words become 神 and 世人 and are joined
		// as 神&世人.
		word1.setText(" (神*) ");
		word2.setText("世'人%&");
		find.titleBtnMenu.performClick();
		Intent go = Shadows.shadowOf(find).getNextStartedActivity();
		assertEquals("神&世人", go.getStringExtra("extraKey"));
		// Each cleaned word is also kept in its own preference.
		assertEquals("神", AxTools.getPrefStr("prefLastSearchWord", ""));
		assertEquals("世人", AxTools.getPrefStr("prefLastSearchWord2", ""));
		// special characters alone are no words
		word1.setText("()");
		word2.setText("*");
		find.titleBtnMenu.performClick();
		assertEquals(null, Shadows.shadowOf(find).getNextStartedActivity());

		// both words must be in a verse: "loved&world" finds John 3:16 but not 3:17 (world only)
		TestDevice.installEdition("kj");
		Intent intent = new Intent(app, FindResultActivity.class);
		intent.putExtra("extraKey", "loved&world");
		intent.putExtra("extraEdition", "kj");
		intent.putExtra("extraFrBook", 1);
		intent.putExtra("extraToBook", 66);
		FindResultActivity result = Robolectric.buildActivity(FindResultActivity.class, intent).setup().get();
		// idle gives the result list time to fill before it is read.
		idle(2);
		boolean has16 = false, has17 = false;
		for (int i = 0; i < result.listView.getAdapter().getCount(); i++) {
			ContentValues cv = (ContentValues) result.listView.getAdapter().getItem(i);
			has16 |= cv.getAsInteger("BookNbr") == 43 && cv.getAsInteger("VerseNbr") == 16;
			has17 |= cv.getAsInteger("BookNbr") == 43 && cv.getAsInteger("VerseNbr") == 17;
		}
		assertTrue(has16);
		assertFalse(has17);
	}

	@Test
	public void anEnglishSearchMatchesWholeWordsOnly() {
		TestDevice.installEdition("kj");
		// The search starts from book 1, chapter 1, verse 1 of kj.
		MyEBCV begin = MyEBCV.createEbcvFromEBCV("kj", 1, 1, 1);
		// John 3:16 and 3:19 have "loved", 3:35 "loveth"; no verse has the word "love"
		assertEquals(2, MyDB.getDB().getScriptureRecords(new String[] {"loved"}, false, begin, 50, 66, null).size());
		assertTrue(MyDB.getDB().getScriptureRecords(new String[] {"love"}, false, begin, 50, 66, null).isEmpty());
	}

	@Test
	public void aVerseLabelWithAnApostropheIsReadBack() {
		TestDevice.installEdition("kj");
		// The apostrophe in the label must survive both the stored-verse query and the hot-verse
		// query.
		MyDB.getDB().insertMyVerseRecord(null, "", null, MyEBCV.createEbcvFromEBCV("kj", 43, 3, 16), "Love", "God's love", "", "");
		assertEquals(1, MyDB.getDB().getMyVerseRecords("Love", "God's love").size());
		assertEquals(1, MyDB.getDB().getHotVerseRecords("Love", "God's love", "kj").size());
	}

	/**
	 * Starts an upload, then pumps the main looper for up to 100 rounds while MyApp reports the
	 * sync busy. Each round runs 100 ms of looper time plus 50 ms of real time. Because of i == 0
	 * there is always at least one round, even when the flag is not yet set, and the wait is
	 * capped near five seconds of real time.
	 */
	private void sync() {
		MyPHP.getInstance().syncMyVerseToServer(app);
		for (int i = 0; i < 100 && (MyApp.isSyncMyVerseWorking || i == 0); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
		// A sync still running after the last round fails the test.
		assertFalse(MyApp.isSyncMyVerseWorking);
	}
}
