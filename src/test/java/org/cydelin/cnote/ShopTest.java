/*
 * Drives the edition shop and the donation page. It covers the listed editions and their states,
 * downloading a free edition, deleting it through the quick action popup, refusing a premium
 * edition, and an unpaid purchase. Outcomes are read from toasts, the database and files under the
 * database path. Downloads are awaited by polling MyDownload.downloadCounter while draining the
 * looper. lastToast and text are package-visible so ShareTest reuses them.
 */
package org.cydelin.cnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDBobj;
import org.cydelin.share.AxTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class ShopTest {

	/**
	 * Replaced by each start(), and quickActionItems reads the popup from whichever instance is
	 * current.
	 */
	private ShopActivity shop;

	@Before
	public void setUp() {
		StartHosts.register();
		TestDevice.online();
	}

	private static void idle() {
		for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	/** The text of the last toast, plain or the app's own card (a toast with a view). */
	static String lastToast() {
		// A plain toast gives its text directly. A toast with a custom view returns the text of
		// every text view in it, one per line, trimmed. Returns null when no toast has been shown
		// since the last reset.
		Toast t = ShadowToast.getLatestToast();
		if (t == null) return null;
		String plain = ShadowToast.getTextOfLatestToast();
		return plain != null ? plain : text(t.getView()).trim();
	}

	private ListView start() {
		// Options > more Bibles (MyDialogForBible)
		shop = Robolectric.buildActivity(ShopActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class))
				.setup().get();
		idle();
		return shop.findViewById(R.id.listView);
	}

	/**
	 * Returns the first position whose rendered text contains name, so a name that also matches an
	 * earlier row picks that row. Throws when no row matches.
	 */
	private int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list)).contains(name)) return i;
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Concatenates the text of every TextView depth first, each followed by a newline. Views that
	 * are neither text views nor groups add nothing.
	 */
	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private void click(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * Waits up to 200 rounds of 50 ms, about ten seconds, but never stops before the seventh
	 * round. This gives the download time to raise the counter before a zero is taken as finished.
	 */
	private void waitDownload() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			if (i > 5 && MyDownload.downloadCounter == 0) break;
		}
		idle();
	}

	private ViewGroup quickActionItems() {
		// Reads the activity's private mQuickAction field and then its private window by
		// reflection, so renaming either field breaks this lookup.
		PopupWindow popup = ReflectionHelpers.getField(ReflectionHelpers.getField(shop, "mQuickAction"), "window");
		assertTrue("quick action shown", popup.isShowing());
		return (ViewGroup) popup.getContentView();
	}

	/** Taps the QuickAction item of that title and says yes to its question. */
	private void quickAction(String title) {
		ViewGroup track = quickActionItems();
		for (int i = 0; i < track.getChildCount(); i++)
			if (((TextView) track.getChildAt(i)).getText().toString().equals(title)) track.getChildAt(i).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void shopListsTheEditions() {
		ListView list = start();
		// The shop lists exactly the editions that are not internet editions.
		assertEquals(MyDB.getDB().getAllNonInternetEditionList().length, list.getAdapter().getCount());
		assertTrue(text(list.getAdapter().getView(row(list, "和合本.繁體"), null, list))
				.contains(shop.getString(R.string.ShopStateInstalled)));
		assertTrue(text(list.getAdapter().getView(row(list, "King James"), null, list)).contains(
				String.format(shop.getString(R.string.ShopStateNotInstall), shop.getString(R.string.ShopInstallPremiumFree))));
	}

	@Test
	public void freeEditionDownloadsFromTheStandInAndDeletesForGood() throws Exception {
		ListView list = start();
		File db = new File(MyDB.getDbPath(), "bible_eng_kj.db");
		// download: MyDownload fetches the edition zip from the stand-in, unzips and indexes it
		click(list, row(list, "King James"));
		waitDownload();
		assertEquals(String.format(shop.getString(R.string.ShopDownloadCompleted), MyDB.getDB().getDBobj("kj").longName), lastToast());
		assertTrue(MyDB.getDB().getDBobj("kj").isDB());
		MyEBCV gen11 = new MyEBCV();
		gen11.edition = "kj";
		gen11.bookNbr = 1;
		gen11.chapterNbr = 1;
		gen11.verseNbr = 1;
		assertFalse("readable", MyDB.getDB().getScriptureRecords(gen11, 1).isEmpty());
		// delete it: it stays deleted, also in a shop opened again
		click(list, row(list, "King James"));
		quickAction(shop.getString(R.string.ShopBibleDelete));
		assertEquals(shop.getString(R.string.MsgDeleted), lastToast());
		assertFalse(db.exists());
		// The shop is opened again to show that the deletion is not undone when the page reloads.
		list = start();
		assertFalse(db.exists());
		assertFalse(MyDB.getDB().getDBobj("kj").isDB());
		// the first edition cannot be deleted
		click(list, row(list, "和合本.繁體"));
		// Child 0 is taken as the delete item. For the first edition it only shows a toast, and
		// the database file stays.
		quickActionItems().getChildAt(0).performClick();
		assertEquals(shop.getString(R.string.ShopBibleCannotDelete), lastToast());
		assertTrue(new File(MyDB.getDbPath(), "bible_cht_tc.db").isFile());
	}

	@Test
	public void premiumEditionIsSellExpiredAndItsPurchaseRefused() throws Exception {
		ListView list = start();
		int tr = row(list, "和合本修訂版");
		// Clearing old toasts makes the poll below wait for a toast from this tap only.
		ShadowToast.reset();
		click(list, tr);
		for (int i = 0; i < 100 && lastToast() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// sold no more from 2016
		assertEquals(shop.getString(R.string.SellExpire), lastToast());
		// not expired: the purchase goes to the billing stand-in, which refuses it
		java.util.List<MyDBobj> expired = new java.util.ArrayList<>(MyDB.expiredDbObjs);
		// The expired editions are kept in a static list. Emptying it for one tap lets the
		// purchase path run, and the finally block restores it so other tests see the same list.
		MyDB.expiredDbObjs.clear();
		try {
			click(list, tr);
			idle();
		} finally {
			MyDB.expiredDbObjs.addAll(expired);
		}
		// The purchase is refused, so the item is marked not bought, no database file appears and
		// the row still shows as not installed.
		assertFalse(MyTool.myShop.buyStatus.get("sku_bible_tr"));
		assertFalse(new File(MyDB.getDbPath(), "bible_cht_tr.db").exists());
		assertTrue(text(list.getAdapter().getView(tr, null, list)).contains(
				String.format(shop.getString(R.string.ShopStateNotInstall), shop.getString(R.string.ShopInstallOnSale))));
	}

	@Test
	public void donationPageAnswersUnpaid() {
		// left menu > Donation
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
		intent.putExtra("extraType", "prefHelpMessageBuy");
		intent.putExtra("extraKey", RuntimeEnvironment.getApplication().getString(R.string.HelpBuyMessage));
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		idle();
		View buy = help.findViewById(R.id.xmlHelpSupportBtn);
		assertEquals(View.VISIBLE, buy.getVisibility());
		// The support button opens a dialog listing the upgrades, and row 0 is the donation.
		buy.performClick();
		idle();
		// the first upgrade, Donation: the purchase ends not bought
		ListView upgrades = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListListView);
		upgrades.performItemClick(upgrades.getAdapter().getView(0, null, upgrades), 0, 0);
		idle();
		assertEquals(String.format(help.getString(R.string.ShopStateNotInstall), help.getString(R.string.ShopInstallPremium)), lastToast());
		// After an unpaid purchase, neither purchase preference is set and MyLicense reports no
		// upgrade.
		assertEquals(0, AxTools.getPrefInt("prefBuysku_donate_2013_08", 0));
		assertEquals(0, AxTools.getPrefInt("prefBuysku_201310_s_200", 0));
		assertFalse(MyLicense.isAlreadyBuyUpgade(help));
	}
}
