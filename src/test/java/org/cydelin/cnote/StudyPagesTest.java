/*
 * Drives the reference pages the way the left menu opens them: a click on a plain host activity
 * starts an intent, and each page is built from that intent so it gets the menu's extras. The
 * genealogy and Paul pages are checked through the HTML they load and the JavaScript bridge that
 * HTML calls. The help pages are checked through their asset files and the link handling of their
 * WebViewClient. One test walks every t_, s_ and e_ asset and looks each verse reference up in the
 * database, and the map test checks the menu's refusal before driving the place list on its own.
 */
package org.cydelin.cnote;

import static org.cydelin.TestDevice.idle;
import static org.cydelin.cnote.StudyIntents.assertBible;
import static org.cydelin.cnote.StudyIntents.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.main.TabLeftMenu;
import org.cydelin.myclass.MyDB;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * The reference pages of the left menu and the verse menu (jobs 18-20 and other versions): the genealogy and Paul
 * pages over their JS bridge, the help pages with their bm:// links, other versions with an internet edition from
 * the web service stand-in, and the map's gate and place list.
 */
@RunWith(AppTestRunner.class)
public class StudyPagesTest {
	private Application app;
	/**
	 * Plain activity passed to TabLeftMenu.onClick; whatever the menu starts is read back from its
	 * shadow.
	 */
	private Activity menuHost;

	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		TestDevice.online();
		menuHost = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void genealogyNameTapOpensSearchAndVerseTapOpensTheBible() {
		TabLeftMenu.onClick(menuHost, R.id.mainBtnGenealogy);
		// The page is built from the intent the menu started, so it sees the same extras the
		// program would pass.
		GenealogyActivity page = Robolectric.buildActivity(GenealogyActivity.class, started(menuHost)).setup().get();
		ShadowWebView web = Shadows.shadowOf(page.mWebView);
		String html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<svg ") && html.contains("onclick=\"findName('亞當');\""));
		assertTrue(html, html.contains("onclick=\"gotoVerse('bm://約_3.16');\""));
		// The object registered under the name Android; calling its methods directly does what the
		// onclick handlers in the HTML call.
		SvgActivity.WebAppInterface bridge = (SvgActivity.WebAppInterface) web.getJavascriptInterface("Android");
		bridge.findName("亞當");
		idle(1);
		Intent find = started(page);
		assertEquals(FindResultActivity.class.getName(), find.getComponent().getClassName());
		assertEquals("亞當", find.getStringExtra("extraKey"));
		assertEquals("tc", find.getStringExtra("extraEdition"));
		bridge.gotoVerse("bm://約_3.16");
		idle(1);
		assertBible(started(page), "tc", 43, 3, 16);
	}

	@Test
	public void paulJourneyNameTapOpensSearchAndVerseTapOpensTheBible() {
		TabLeftMenu.onClick(menuHost, R.id.mainBtnPaulJouney);
		PaulActivity page = Robolectric.buildActivity(PaulActivity.class, started(menuHost)).setup().get();
		ShadowWebView web = Shadows.shadowOf(page.mWebView);
		String html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("onclick=\"gotoVerse('bm://約_3.36');\""));
		SvgActivity.WebAppInterface bridge = (SvgActivity.WebAppInterface) web.getJavascriptInterface("Android");
		bridge.findName("路司得");
		idle(1);
		assertEquals("路司得", started(page).getStringExtra("extraKey"));
		bridge.gotoVerse("bm://約_3.36");
		idle(1);
		assertBible(started(page), "tc", 43, 3, 36);
	}

	@Test
	public void helpPagesLoadTheirAssetAndABmLinkOpensTheBibleAtItsVerse() throws Exception {
		HelpActivity help = null;
		WebView web = null;
		// Each of these four entries opens the help page on a different asset; the last page and
		// WebView are kept for the link check below.
		for (int id : new int[]{R.id.mainBtnParables, R.id.mainBtnTeachings, R.id.mainBtnResurrection, R.id.mainBtnMiracles}) {
			TabLeftMenu.onClick(menuHost, id);
			help = Robolectric.buildActivity(HelpActivity.class, started(menuHost)).setup().get();
			idle(1);
			web = help.findViewById(R.id.xmlHelpWeb);
			String url = Shadows.shadowOf(web).getLastLoadedUrl();
			assertTrue(url, url.startsWith("file:///android_asset/t_"));
			assertTrue(url, asset(url.substring("file:///android_asset/".length())).contains("href=\"bm://"));
		}
		Matcher link = Pattern.compile("href=\"(bm://[^\"]+)\"").matcher(asset("t_Miracles.html"));
		assertTrue(link.find());
		// True means the client handled the link itself by starting the Bible page; the first link
		// of that file is expected at book 43, chapter 3, verse 2.
		assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		idle(1);
		assertBible(started(help), "tc", 43, 3, 2);

		// The About entry uses the same page but shows a text view, and its support button
		// finishes the page.
		TabLeftMenu.onClick(menuHost, R.id.mainBtnAbout);
		help = Robolectric.buildActivity(HelpActivity.class, started(menuHost)).setup().get();
		TextView about = help.findViewById(R.id.xmlHelpAbout);
		assertTrue(about.isShown() && about.getText().length() > 0);
		help.findViewById(R.id.xmlHelpSupportBtn).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void everyVerseLinkOfThePagesIsAVerseTheEditionsHold() throws Exception {
		// the help pages' bm:// links and the SVG pages' "(Book c:v)" labels; the editions hold the same chapters
		Pattern ref = Pattern.compile("href=\"bm://([^\"]+)\"|<tspan>\\((.+:.+)\\)<");
		int links = 0;
		for (String name : app.getAssets().list("")) {
			if (!name.matches("[tse]_.*")) continue;
			// The prefix picks the edition the reference is written in: t_ is tc, s_ is sc, and
			// anything else passing the filter is kj.
			String edition = name.startsWith("t_") ? "tc" : name.startsWith("s_") ? "sc" : "kj";
			Matcher m = ref.matcher(asset(name));
			for (; m.find(); links++) {
				String code = m.group(1) == null ? m.group(2)
						: URLDecoder.decode(m.group(1), "UTF-8").replace('_', ' ').replace('.', ':');
				MyEBCV ebcv = MyEBCV.createEbcvFromString(edition + " " + code, false);
				// The lookup is always done in tc, so a reference only has to parse in its own
				// edition.
				ebcv.edition = "tc";
				assertFalse(name + " " + code, MyDB.getDB().getScriptureContent(ebcv).isEmpty());
			}
		}
		// Guards against a pattern that matches nothing, which would let the loop pass without
		// checking a single verse.
		assertTrue(links > 0);
	}

	@Test
	public void mapIsGatedOnPlayServicesAndItsPlaceListReturnsThePickedPlace() {
		// Both location permissions are granted, so they are not what keeps the map closed.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// no Google Play services here: the menu starts nothing
		assertFalse(TabLeftMenu.isMapReady(menuHost));
		assertFalse(TabLeftMenu.onClick(menuHost, R.id.mainBtnMap));
		assertNull(Shadows.shadowOf(menuHost).getNextStartedActivity());

		// the place list as Map2Activity's add button opens it
		Intent intent = new Intent(app, MapsPlaceActivity.class);
		intent.putExtra("extraEdition", "tc");
		MapsPlaceActivity places = Robolectric.buildActivity(MapsPlaceActivity.class, intent).setup().get();
		idle(1);
		ListView list = places.listView;
		assertEquals(3, list.getAdapter().getCount()); // the places (Tag >= 0) of the Obj table
		int row = -1;
		// Finds the row by its Key; if the key were listed twice, the last row would win.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("伯拉河".equals(((android.content.ContentValues) list.getAdapter().getItem(i)).getAsString("Key"))) row = i;
		assertTrue(row >= 0);
		View item = list.getAdapter().getView(row, null, list);
		list.performItemClick(item, row, row);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(places).getResultCode());
		Intent picked = Shadows.shadowOf(places).getResultIntent();
		assertEquals("伯拉河", picked.getStringExtra("extraKey"));
		assertEquals("1", picked.getStringExtra("extraTag"));
		// The tag value is one comma-separated string of eight parts.
		assertEquals(8, picked.getStringExtra("extraTagValue").split(",").length);
	}

	// ------------------------------------------------------------------ helpers

	private String asset(String name) throws Exception {
		// Reads the whole asset as UTF-8 text; try-with-resources closes the stream even when
		// reading fails.
		try (InputStream in = app.getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
