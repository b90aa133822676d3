/*
 * Drives the listening page under Robolectric, covering the daily reading plan, chapter downloads
 * into the mp3 folder and their recycling, playback through the bound player service, the settings
 * dialog and the reminder notification. Each test opens the page through start(), which first
 * registers the service's binder, because Robolectric does not bind services on its own. Tests
 * that need files on disk call putMp3 before start() so the lists are built with those files. Page
 * state lives in preferences read by ListenSongsProvider and in static fields of
 * ListenPlayerService, and the tests read both directly. Waits combine real sleeps with draining
 * the main looper.
 */
package org.cydelin.cnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.cydelin.StartHosts;
import org.cydelin.share.AxTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(AppTestRunner.class)
public class ListenTest {

	/**
	 * Set by start(). dailyList, download and the settings steps read it, so they can only run
	 * after start().
	 */
	private ListenActivity activity;

	@Before
	public void setUp() {
		// The locale set below decides the plan language when no choice is saved, so a test that
		// wants another language must change it before start().
		StartHosts.register();
		// a Hong Kong device: with no choice saved, the plan is in Cantonese (the C_ files)
		Locale.setDefault(new Locale("zh", "HK"));
	}

	private static void idle() {
		// Five steps of 200 ms each advance the main looper one simulated second, so delayed posts
		// such as the service connection and list refreshes get to run.
		for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	private ListenActivity start() {
		// Android creates the bound service and hands its binder to the activity; Robolectric needs it given
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), ListenPlayerService.class);
		// Registering the component with a binder lets bindService hand that binder to the
		// activity. Without it activity.service stays null, which servicePlaysTheFile checks.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.buildService(ListenPlayerService.class, bind).create().get().onBind(bind));
		// the left menu's intent (TabLeftMenu mainBtnListen)
		activity = Robolectric.buildActivity(ListenActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ListenActivity.class)).setup().get();
		idle();
		return activity;
	}

	private ListView dailyList() {
		// The sticky header view wraps a plain ListView, and adapter positions and item clicks go
		// through that inner list.
		return ((StickyListHeadersListView) activity.findViewById(R.id.xmlListenListView)).getWrappedList();
	}

	/**
	 * Searches depth first for the first view of type cls whose text contains text, where a null
	 * text matches any instance. When text is given, cls must be a TextView type for the cast to
	 * hold. Returns null when nothing matches.
	 */
	private static View find(View v, Class<?> cls, String text) {
		if (cls.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (f != null) return f;
			}
		return null;
	}

	/** Taps a chapter row of the daily list and says OK to the download question. */
	private void download(int position) throws Exception {
		ListView list = dailyList();
		// The tap on a chapter row asks whether to download, and the OK button is then found by
		// its label anywhere in the activity's window.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Button ok = (Button) find(activity.getWindow().getDecorView(), Button.class, activity.getString(android.R.string.ok));
		assertNotNull("download question shown", ok);
		ok.performClick();
		// The expected name is the plan entry's file name plus .mp3, so position 0 on a Hong Kong
		// device gives C_01_001.mp3.
		File mp3 = new File(MyTool.getMp3Folder(activity), ListenSongsProvider.getMp3List(activity).get(position).fileName + ".mp3");
		// Polls up to 100 times at 50 ms, about five seconds, until the provider gives the row a
		// play list index other than -1, draining the looper each time so posted work runs.
		for (int i = 0; i < 100 && ListenSongsProvider.getPlayListIndex(position) == -1; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Requiring more than 10 KB rules out an empty or truncated file.
		assertTrue(mp3 + " downloaded", mp3.isFile() && mp3.length() > 10 * 1024);
	}

	private void putMp3(String name) throws Exception {
		// Writes 20,000 zero bytes and registers the file with ShadowMediaPlayer as 3000 ms long
		// with no preparation delay. The shadow player can then prepare it and complete it after
		// three seconds of looper time.
		File f = new File(MyTool.getMp3Folder(RuntimeEnvironment.getApplication()), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[20000]);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void dailyListShowsAndMarksDaysDone() {
		// prefListenOkList holds the adapter positions of the first chapter row of each finished
		// day. Tapping day 1's header at row 0 appends 0, giving "3,0".
		AxTools.setPrefStr("prefListenOkList", "3");
		AxTools.setPrefStr("prefListenOkDate", "2024/05/01");
		start();
		ListView list = dailyList();
		assertEquals(21, list.getAdapter().getCount());
		// tap day 1's header: it is marked done
		View header = list.getAdapter().getView(0, null, list);
		TextView day = (TextView) find(header, TextView.class, "第 1 日");
		assertNotNull("day 1 header", day);
		((View) day.getParent()).performClick();
		assertEquals("3,0", AxTools.getPrefStr("prefListenOkList", ""));
		// day 2 (its first chapter is row 3) shows the date it was done
		View h2 = list.getAdapter().getView(3, null, list);
		// Row 3 is already in the finished list, so its header shows the stored date.
		TextView date = h2.findViewById(R.id.xmlListenDate);
		assertEquals(View.VISIBLE, date.getVisibility());
		assertEquals("2024/05/01", date.getText().toString());
	}

	@Test
	public void withNoChoiceSavedADeviceOutsideHongKongListensInMandarin() {
		Locale.setDefault(Locale.US);
		start();
		// The first file's M_ prefix shows the Mandarin plan was chosen.
		assertEquals("M_01_001", ListenSongsProvider.getMp3List(activity).get(0).fileName);
	}

	@Test
	public void downloadLandsInMp3FolderAndSecondRecyclesFirstForFreeUser() throws Exception {
		start();
		// Without a purchase, the second download removes the first file, leaving only
		// C_01_002.mp3.
		download(0);
		assertTrue(new File(MyTool.getMp3Folder(activity), "C_01_001.mp3").isFile());
		download(1);
		String[] left = MyTool.getMp3Folder(activity).list();
		assertEquals(1, left.length);
		assertEquals("C_01_002.mp3", left[0]);
	}

	@Test
	public void atTheLimitTheOldestFileIsRecycled() throws Exception {
		// a purchase (set by the test) and a limit of two files
		AxTools.setPrefInt("prefBuysku_201310_s_200", 1);
		// With the purchase preference set and a limit of two, the two files written below fill
		// the folder.
		AxTools.setPrefInt("prefListenMaxDownloadFiles", 2);
		putMp3("C_01_002.mp3");
		putMp3("C_01_001.mp3");
		File folder = MyTool.getMp3Folder(RuntimeEnvironment.getApplication());
		// The oldest file is chosen by last-modified time, not by name. C_01_002 is set 20 s back
		// and C_01_001 10 s back, so C_01_002 is the one recycled.
		new File(folder, "C_01_002.mp3").setLastModified(System.currentTimeMillis() - 20000);
		new File(folder, "C_01_001.mp3").setLastModified(System.currentTimeMillis() - 10000);
		start();
		download(2);
		assertFalse("the oldest is recycled", new File(folder, "C_01_002.mp3").exists());
		assertTrue(new File(folder, "C_01_001.mp3").exists());
		assertTrue(new File(folder, "C_01_003.mp3").exists());
	}

	@Test
	public void servicePlaysTheFileShowsTheChapterAndAdvancesOnCompletion() throws Exception {
		putMp3("C_01_001.mp3");
		putMp3("C_01_002.mp3");
		start();
		// The field is filled only once the binder registered in start() reaches the activity.
		assertNotNull("service bound", activity.service);
		ListView files = activity.findViewById(R.id.listsong_listview);
		// The failure message includes the folder contents and the provider's song list, so a
		// mismatch shows what each side saw.
		assertEquals(java.util.Arrays.toString(MyTool.getMp3Folder(activity).list()) + ListenSongsProvider.getSongsTitleAndPathList(activity), 2, files.getAdapter().getCount());
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		idle();
		// Playback state is read from the service's static fields, not from the views.
		MediaPlayer player = ListenPlayerService.player;
		assertTrue(player.isPlaying());
		assertEquals(0, ListenPlayerService.currentSongIndex);
		TextView title = activity.findViewById(R.id.song_title_txt);
		assertTrue(title.getText().toString(), title.getText().toString().contains("1"));
		// The chapter text is loaded into the play page's static web view, and "1:1<" shows that
		// the first verse reference was rendered.
		String html = Shadows.shadowOf(ListenPage2Play.pWebView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("1:1<"));
		// played through: the next chapter starts
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		idle();
		assertEquals(1, ListenPlayerService.currentSongIndex);
		assertTrue(ListenPlayerService.currentSongPath.endsWith("C_01_002.mp3"));
		assertTrue(ListenPlayerService.player.isPlaying());
	}

	@Test
	public void pauseNextRepeatShuffleAndAutoScroll() throws Exception {
		putMp3("C_01_001.mp3");
		putMp3("C_01_002.mp3");
		start();
		ListView files = activity.findViewById(R.id.listsong_listview);
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		idle();
		// This button toggles between play and pause, and here it pauses the track started above.
		activity.findViewById(R.id.xmlPagePlayPlay).performClick();
		assertFalse("paused", ListenPlayerService.player.isPlaying());
		activity.findViewById(R.id.xmlPagePlayNext).performClick();
		idle();
		assertEquals(1, ListenPlayerService.currentSongIndex);
		assertTrue(ListenPlayerService.player.isPlaying());
		// repeat: the same chapter again after completion
		activity.findViewById(R.id.xmlPagePlayRepeat).performClick();
		assertTrue(AxTools.getPrefBoolean("prefListenRepeat", false));
		// With repeat on, completion replays index 1 instead of advancing.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		idle();
		assertEquals(1, ListenPlayerService.currentSongIndex);
		assertTrue(ListenPlayerService.currentSongPath.endsWith("C_01_002.mp3"));
		// shuffle turns repeat off and plays one of the list
		activity.findViewById(R.id.xmlPagePlayShuffle).performClick();
		assertTrue(AxTools.getPrefBoolean("prefListenShuffle", false));
		assertFalse(AxTools.getPrefBoolean("prefListenRepeat", true));
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		idle();
		// With only two files, shuffle may pick either one, so both indexes are accepted.
		assertTrue(ListenPlayerService.currentSongIndex == 0 || ListenPlayerService.currentSongIndex == 1);
		assertTrue(ListenPlayerService.player.isPlaying());
		// auto-scroll is on by default; a tap turns it off
		activity.findViewById(R.id.xmlPagePlayAutoScroll).performClick();
		assertFalse(AxTools.getPrefBoolean("prefListenAutoScroll", true));
	}

	@Test
	public void downloadedFilesPageDeletesAFile() throws Exception {
		putMp3("C_01_001.mp3");
		putMp3("C_01_002.mp3");
		start();
		ListView files = activity.findViewById(R.id.listsong_listview);
		View row = files.getAdapter().getView(0, null, files);
		// The trash icon asks for confirmation first. After OK the same adapter reports one row,
		// so the list refreshes in place.
		row.findViewById(R.id.myRowTrash).performClick();
		Button ok = (Button) find(activity.getWindow().getDecorView(), Button.class, activity.getString(android.R.string.ok));
		ok.performClick();
		assertFalse(new File(MyTool.getMp3Folder(activity), "C_01_001.mp3").exists());
		assertEquals(1, files.getAdapter().getCount());
	}

	@Test
	public void unmarkingADayWithABlankDateKeepsTheDatesAligned() {
		AxTools.setPrefStr("prefListenOkList", "3,5");
		// The date string "," splits into two blank dates, matching the two finished rows.
		AxTools.setPrefStr("prefListenOkDate", ",");
		// Called first so the provider holds both lists from preferences before one entry is
		// removed. Removing 5 and its blank date leaves "3" and an empty date string.
		ListenSongsProvider.getOkList();
		ListenSongsProvider.removeAndSetOkList(5);
		assertEquals("3", AxTools.getPrefStr("prefListenOkList", ""));
		assertEquals("", AxTools.getPrefStr("prefListenOkDate", ""));
	}

	private ListView dialogList(int id) {
		// The settings dialog is the latest dialog, and its two lists are found by id.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void settingsLanguageRestartsAndMaxFilesRefusedForFreeUser() {
		start();
		activity.findViewById(R.id.xmlDailyMore).performClick();
		idle();
		// max files: 5 is refused without a purchase
		ListView left = dialogList(R.id.xmlEasyListView1);
		// The left list picks the setting (1 is the maximum number of files, 0 is the language)
		// and the right list picks its value. Value position 4 asks for five files.
		left.performItemClick(null, 1, 1);
		dialogList(R.id.xmlEasyListView2).performItemClick(null, 4, 4);
		idle();
		// The request is refused, so the stored limit stays at 1.
		assertEquals(1, AxTools.getPrefInt("prefListenMaxDownloadFiles", 0));
		// a purchase (set by the test) allows it
		AxTools.setPrefInt("prefBuysku_201310_s_200", 1);
		activity.findViewById(R.id.xmlDailyMore).performClick();
		idle();
		dialogList(R.id.xmlEasyListView1).performItemClick(null, 1, 1);
		dialogList(R.id.xmlEasyListView2).performItemClick(null, 4, 4);
		idle();
		assertEquals(5, AxTools.getPrefInt("prefListenMaxDownloadFiles", 0));
		// language: Mandarin, then the restart
		activity.findViewById(R.id.xmlDailyMore).performClick();
		idle();
		dialogList(R.id.xmlEasyListView1).performItemClick(null, 0, 0);
		dialogList(R.id.xmlEasyListView2).performItemClick(null, 1, 1);
		idle();
		assertEquals("M", AxTools.getPrefStr("prefListenLang", ""));
		// Changing the language shows a dialog whose neutral button finishes this activity and
		// starts the main activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(activity.isFinishing());
		Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(restart);
		assertEquals(org.cydelin.main.MainActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void listenReminderOpensTheListenPage() throws Exception {
		// Grants the notification and calendar permissions before the alarm broadcast is delivered
		// to the receiver.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS,
				android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
		new MyBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("AxAlarm_5"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		Intent tap = Shadows.shadowOf(all.get(0).contentIntent).getSavedIntent();
		assertEquals(4, tap.getIntExtra("extraType", 0));
		// Android gives the window focus once it is shown; the activity reads its intent then
		Activity main = Robolectric.buildActivity(org.cydelin.main.MainActivity.class, tap).setup().windowFocusChanged(true).get();
		Intent next = null;
		// Polls up to 20 half-second looper steps. Each step drains the started intents and skips
		// any that are not ListenActivity, so an unrelated start does not end the search early.
		for (int i = 0; i < 20 && next == null; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			next = Shadows.shadowOf(main).getNextStartedActivity();
			while (next != null && !ListenActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()))
				next = Shadows.shadowOf(main).getNextStartedActivity();
		}
		assertNotNull("Listen page started", next);
	}
}
