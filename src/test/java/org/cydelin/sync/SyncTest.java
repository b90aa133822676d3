/*
 * Exercises the Gmail sync end to end under Robolectric: each test fills or empties the local
 * database, signs in through SyncActivity, presses the start button and then reads the mailbox
 * back through MyGmailHelper to check labels, headers and bodies. setUp puts the per-test account
 * in the shadow AccountManager, grants account and calendar permissions and puts the device on
 * Wi-Fi, so the readiness rules pass unless a test changes them. signIn must come before runSync,
 * since the start button belongs to a signed-in set-up. The waits poll the static
 * MyApp.isServiceRunning flag, and results are read from preferences through AxTools.
 */
package org.cydelin.sync;

import static org.cydelin.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.cydelin.AppTestRunner;
import org.cydelin.ShadowGoogleApiAvailability;
import org.cydelin.ShadowGoogleApiClient;
import org.cydelin.ShadowGoogleAuthUtil;
import org.cydelin.ShadowGoogleSignInApi;
import org.cydelin.StartHosts;
import org.cydelin.TestDevice;
import org.cydelin.cnote.BxScripMemoActivity;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyGmailHelper;
import org.cydelin.cnote.MyGmailSyncCallback;
import org.cydelin.cnote.MyGmailSyncReceiver;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.cnote.SyncActivity;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxTools;
import org.cydelin.tx.TxContentProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gmail sync (jobs 41-42) as the program reaches it: SyncActivity sets it up and starts it, MyGmailSyncReceiver checks
 * readiness, MyGmailHelper and MyGmailSyncCallback talk to the Gmail stand-in (stubs/.../GmailHostServer); Google
 * sign-in, its token and Play services are the Shadow* stand-ins beside StartHosts. Each test has a mailbox of its own
 * (its own account); the second device that syncs the same mailbox is this app with its local records wiped.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class, ShadowGoogleApiClient.class,
		ShadowGoogleSignInApi.class})
public class SyncTest {
	// The nanosecond clock keeps this name from matching any earlier test's, so labels and
	// messages left by other tests are never seen here.
	private final String account = "reader" + System.nanoTime() + "@example.com";
	private Application app;

	// The account must be in AccountManager before SyncActivity is built. WRITE_CALENDAR is
	// granted because the sync refuses without it, as the status 18 case below shows.
	@Before
	public void setUp() {
		StartHosts.register();
		app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_CALENDAR);
		// Wi-Fi satisfies the Wi-Fi-only rule by default; the readiness test switches to a mobile
		// network to reach that rule.
		network(ConnectivityManager.TYPE_WIFI);
	}

	@Test
	public void setUpChoosesTheAccountAndTheTestButtonCreatesTheLabelAndListsMessages() throws Exception {
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup().get();
		// The test button stays hidden until sync is enabled and an account is chosen.
		assertEquals(View.GONE, sync.findViewById(R.id.xmlSyncTestButton).getVisibility());
		signIn(sync);
		// Enabling sync and choosing the account are both stored as preferences, and by now the
		// app's label already exists in the mailbox.
		assertEquals("Y", AxTools.getPrefStr("prefSync", ""));
		assertEquals(account, AxTools.getPrefStr(MyGmailHelper.PREF_ACCOUNT_NAME, ""));
		assertTrue(labelNames().contains(MyGmailSyncCallback.FOLDER_NAME));

		((CheckBox) sync.findViewById(R.id.xmlSyncWifiOnly)).performClick();
		// The box starts checked, so one click turns Wi-Fi only off and stores "N".
		assertEquals("N", AxTools.getPrefStr("prefSyncWiFi", ""));
		TextView status = sync.findViewById(R.id.xmlSyncTestStatus);
		sync.findViewById(R.id.xmlSyncTestButton).performClick();
		// The progress dialog shows while the access test runs in the background; the wait ends
		// only when it has closed and the status line reads the success text.
		android.app.Dialog testing = ShadowDialog.getLatestDialog();
		assertTrue(testing.isShowing());
		waitFor(() -> !testing.isShowing() && status.getText().toString().equals(sync.getString(R.string.SyncTestSuccess)));
		// The start button appears once the access test has passed.
		assertEquals(View.VISIBLE, sync.findViewById(R.id.xmlSyncStartButton).getVisibility());
	}

	@Test
	public void fullSyncWritesTheLocalRecordsToTheMailboxAndShowsTheStatus() throws Exception {
		// One record of each kind (star, note, verse, calendar task) plus one config preference;
		// each should land under its own sub-label.
		MyEBCV star = ebcv(43, 3, 16);
		MyDB.getDB().insertStarRecord(star, MyDB.getDB().getBookAbbrev(star), MyDB.getDB().getScriptureContent(star), "God so loved");
		MyDB.getDB().insertNotepadRecord(null, null, "T", 1, "<p>a note</p>", "");
		MyDB.getDB().insertMyVerseRecord(null, "", null, ebcv(19, 23, 1), "Comfort", "Shepherd", "", "");
		ContentValues task = new ContentValues();
		task.put("title", "Read Psalm 23");
		task.put("description", "");
		task.put("dtstart", System.currentTimeMillis());
		task.put("duration", "P1S");
		task.put("eventTimezone", "UTC");
		task.put("calendar_id", 1);
		// The task goes through TxContentProvider's task database, which the sync reads for the
		// Task folder.
		TxContentProvider.getGTaskDbInstance(app).addNewTask(task);
		// A syncColor_ preference is expected in the Config message, which is checked below on its
		// raw text.
		AxTools.setPrefStr("syncColor_1", "Blue");

		SyncActivity sync = signIn(Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup().get());
		runSync(sync);
		assertEquals("Y", AxTools.getPrefStr("prefSyncLastStatus", ""));
		String end = AxTools.getPrefStr("prefSyncLastEndTime", "");
		// The end time is stored as four-digit year, month, day, then hours and minutes, which is
		// what the regex matches.
		assertTrue(end, end.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(sync.getString(R.string.MsgSyncFinish), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// only() fails unless exactly one message sits under the label, so each sub-label must
		// have received exactly one upload.
		MimeMessage starMsg = only("Cydelin/Star");
		// AB-Message-ID carries the record's GlobalID, which lets another device match the message
		// to its own row.
		assertEquals(MyDB.getDB().getStarRecordsByDate().get(0).getAsString("GlobalID"), starMsg.getHeader("AB-Message-ID")[0]);
		assertEquals("N", starMsg.getHeader("AB-Message-Deleted")[0]);
		assertTrue(starMsg.getSubject(), starMsg.getSubject().contains("3:16"));
		MimeMessage noteMsg = only("Cydelin/Note");
		// Color and type come from the fourth and third arguments of insertNotepadRecord.
		assertEquals("1", noteMsg.getHeader("AB-Message-Color")[0]);
		assertEquals("T", noteMsg.getHeader("AB-Message-Type")[0]);
		// The verse message's subject is its two tags joined with a comma.
		assertEquals("Comfort,Shepherd", only("Cydelin/Verse").getSubject());
		assertEquals("Read Psalm 23", only("Cydelin/Task").getSubject());
		assertTrue(new String(raw(only("Cydelin/Config"))).contains("syncColor_1"));
		// the control message is gone (trashed), one LastSync message is left
		MimeMessage last = only("Cydelin");
		assertTrue(last.getSubject(), last.getSubject().startsWith("LastSync:"));
	}

	@Test
	public void aNoteGoesToTheMailboxWithItsImage() throws Exception {
		long id = MyDB.getDB().insertNotepadRecord(null, null, "T", 1, "<p>a picture</p>", "");
		// The image bytes are stored against the note's row id; the sync attaches them, and the
		// attachment name shows up in the raw MIME text.
		MyDB.getDB().insertNotepadImage(id, MyDB.NotepadImage.IMAGE, new byte[]{1, 2, 3}, new byte[]{1});
		runSync(signIn(Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup().get()));
		assertTrue(new String(raw(only("Cydelin/Note"))).contains("image-1.png"));
	}

	@Test
	public void aStarSavedOnItsMemoScreenIsSyncedToTheMailbox() throws Exception {
		// The memo screen does not pass through SyncActivity, so sync and the account are switched
		// on directly, letting the readiness check pass.
		AxTools.setPrefStr("prefSync", "Y");
		AxTools.setPrefStr(MyGmailHelper.PREF_ACCOUNT_NAME, account);
		// the Bible page opens the memo screen of a verse so (BxTab)
		MyTool.editingEBCV = ebcv(43, 3, 16);
		MyTool.editingBookAbbrev = MyDB.getDB().getBookAbbrev(MyTool.editingEBCV);
		MyTool.editingDetail = MyDB.getDB().getScriptureContent(MyTool.editingEBCV);
		// The memo screen reads the verse from the static MyTool fields set above.
		BxScripMemoActivity memo = Robolectric.buildActivity(BxScripMemoActivity.class,
				new Intent(app, BxScripMemoActivity.class).putExtra("extraAnimation", R.anim.slide_in_right)).setup().get();
		((TextView) memo.findViewById(R.id.noteEditText)).setText("born again");
		// Saving the memo starts a sync at once: the running flag is already true right after the
		// click, and the test waits for it to fall.
		memo.findViewById(R.id.title_btn_ok).performClick();
		assertTrue(MyApp.isServiceRunning);
		waitFor(() -> !MyApp.isServiceRunning);
		assertEquals("Y", AxTools.getPrefStr("prefSyncLastStatus", ""));
		MimeMessage star = only("Cydelin/Star");
		assertEquals(MyDB.getDB().getStarRecordsByDate().get(0).getAsString("GlobalID"), star.getHeader("AB-Message-ID")[0]);
		// The memo text typed on the screen travels in the star message's body.
		assertTrue(new String(raw(star)).contains("born again"));
	}

	@Test
	public void twoDataSetsOfOneMailboxExchangeAStarAndANote() throws Exception {
		MyEBCV star = ebcv(43, 3, 16);
		MyDB.getDB().insertStarRecord(star, MyDB.getDB().getBookAbbrev(star), MyDB.getDB().getScriptureContent(star), "God so loved");
		MyDB.getDB().insertNotepadRecord(null, null, "T", 2, "<p>from A</p>", "");
		ContentValues starA = MyDB.getDB().getStarRecordsByDate().get(0);
		ContentValues noteA = MyDB.getDB().getNotepadRecordByDate().get(0);
		SyncActivity sync = signIn(Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup().get());
		// First run: device A uploads its star and note.
		runSync(sync);

		wipeLocalRecords();
		// Second run on the wiped data acts as device B and pulls both records down.
		runSync(sync);
		assertEquals("Y", AxTools.getPrefStr("prefSyncLastStatus", ""));
		ContentValues starB = MyDB.getDB().getStarRecordsByDate().get(0);
		// The same GlobalID shows the row was rebuilt from the message rather than created anew.
		assertEquals(starA.getAsString("GlobalID"), starB.getAsString("GlobalID"));
		assertEquals(16, (int) starB.getAsInteger("VerseNbr"));
		assertEquals("God so loved", starB.getAsString("Note"));
		ContentValues noteB = MyDB.getDB().getNotepadRecordByDate().get(0);
		assertEquals(noteA.getAsString("GlobalID"), noteB.getAsString("GlobalID"));
		// Color 2, type and content survive the trip through the mailbox.
		assertEquals(2, (int) noteB.getAsInteger("Color"));
		assertEquals("T", noteB.getAsString("Type"));
		assertTrue(noteB.getAsString("Content"), noteB.getAsString("Content").contains("from A"));
	}

	@Test
	public void aDeletedStarIsMarkedOnTheServerAndRemovedOnTheOtherSide() throws Exception {
		MyEBCV star = ebcv(19, 23, 1);
		MyDB.getDB().insertStarRecord(star, MyDB.getDB().getBookAbbrev(star), MyDB.getDB().getScriptureContent(star), "");
		ContentValues starA = MyDB.getDB().getStarRecordsByDate().get(0);
		SyncActivity sync = signIn(Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup().get());
		runSync(sync);
		// B: gets the star, deletes it and syncs
		wipeLocalRecords();
		runSync(sync);
		// B deletes its copy by MsgID; the next sync marks the server message instead of removing
		// it.
		MyDB.getDB().deleteStarRecord(MyDB.getDB().getStarRecordsByDate().get(0).getAsLong("MsgID"));
		runSync(sync);
		MimeMessage marked = only("Cydelin/Star");
		assertEquals("Y", marked.getHeader("AB-Message-Deleted")[0]);
		// The deleted message's subject begins with the SyncDeleted text.
		assertTrue(marked.getSubject().startsWith(sync.getString(R.string.SyncDeleted)));

		// A, which still has the star as it was, syncs
		wipeLocalRecords();
		// The row is put back with A's GlobalID, Date and ModifiedDate, so it matches the marked
		// message while still holding A's old state.
		MyDB.getDB().insertStarRecord(starA.getAsString("GlobalID"), starA.getAsString("Date"), starA.getAsString("ModifiedDate"),
				star, starA.getAsString("BookAbbrev"), starA.getAsString("Content"), "");
		runSync(sync);
		// The row is kept with LastAction "D". getStarRecordsByDate still returns it, while
		// getStarRecords(10) lists nothing.
		assertEquals("D", MyDB.getDB().getStarRecordsByDate().get(0).getAsString("LastAction"));
		assertTrue(MyDB.getDB().getStarRecords(10).isEmpty());
	}

	@Test
	public void theReadinessRulesStopTheSyncWithTheirStatus() throws Exception {
		// A plain Activity is enough as the caller, because tryToGo needs one only for dialogs,
		// toasts and the account picker.
		Activity star = Robolectric.buildActivity(Activity.class).setup().get();
		// sync off: the sync set-up is offered
		assertFalse(MyGmailSyncReceiver.tryToGo(star, MyGmailSyncCallback.SyncFolder.STAR, 4));
		// Idling lets the set-up dialog be posted before it is looked up.
		idle(1);
		assertNotNull(ShadowDialog.getLatestDialog());
		AxTools.setPrefStr("prefSync", "Y");
		// no account chosen: the account picker is opened
		assertFalse(MyGmailSyncReceiver.tryToGo(star, MyGmailSyncCallback.SyncFolder.STAR, 4));
		// With no account name stored, tryToGo starts the account picker for result with
		// REQUEST_ACCOUNT_PICKER.
		assertEquals(MyGmailHelper.REQUEST_ACCOUNT_PICKER, Shadows.shadowOf(star).getNextStartedActivityForResult().requestCode);
		AxTools.setPrefStr(MyGmailHelper.PREF_ACCOUNT_NAME, account);
		// Wi-Fi only on a mobile network
		network(ConnectivityManager.TYPE_MOBILE);
		assertFalse(MyGmailSyncReceiver.tryToGo(star, MyGmailSyncCallback.SyncFolder.STAR, 4));
		assertEquals(star.getString(R.string.MsgNoInternetOrWifi), ShadowToast.getTextOfLatestToast());
		// already running
		MyApp.isServiceRunning = true;
		// Wi-Fi only is turned off, so the mobile network now passes and the busy flag is the rule
		// that stops the sync.
		AxTools.setPrefStr("prefSyncWiFi", "N");
		assertFalse(MyGmailSyncReceiver.tryToGo(star, MyGmailSyncCallback.SyncFolder.STAR, 4));
		assertEquals(star.getString(R.string.SyncIsBusy), ShadowToast.getTextOfLatestToast());
		// The flag is reset by hand so the later steps are not reported as busy.
		MyApp.isServiceRunning = false;
		// no calendar permission: status 18 with code 12
		List<float[]> statuses = new ArrayList<>();
		// The receiver collects every status and value broadcast on the local "AxSync" action, so
		// the test can count them.
		LocalBroadcastManager.getInstance(app).registerReceiver(new MyGmailSyncReceiver(star,
				(context, status, value, flags) -> statuses.add(new float[]{status, value})), new IntentFilter("AxSync"));
		Shadows.shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
		// The sync is started directly for message id 0; with calendar permission denied, exactly
		// one broadcast arrives and the running flag is cleared.
		MyGmailSyncReceiver.runSyncForMsgId(app, MyGmailSyncCallback.SyncFolder.STAR, 0, MyGmailSyncReceiver.SyncPurpose.UPDATE);
		idle(1);
		assertEquals(1, statuses.size());
		assertEquals(18, (int) statuses.get(0)[0]);
		assertEquals(12, (int) statuses.get(0)[1]);
		assertFalse(MyApp.isServiceRunning);
		// all ready on a mobile network when Wi-Fi only is off: the sync runs to its end
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
		// With every rule met, tryToGo returns true and the sync runs; the last broadcast status
		// is then 16.
		assertTrue(MyGmailSyncReceiver.tryToGo(star, MyGmailSyncCallback.SyncFolder.STAR, 4));
		waitFor(() -> !MyApp.isServiceRunning);
		idle(1);
		assertEquals(16, (int) statuses.get(statuses.size() - 1)[0]);
		assertEquals("Y", AxTools.getPrefStr("prefSyncLastStatus", ""));
	}

	@Test
	public void aSyncRunningOnAnotherDeviceMakesThisOneBusy() throws Exception {
		SyncActivity sync = signIn(Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup().get());
		// The label id is looked up by name because insertMessage takes an id, not a name.
		Gmail gmail = MyGmailHelper.getGMail(app);
		String folder = null;
		for (Label l : gmail.users().labels().list("me").execute().getLabels())
			if (l.getName().equals(MyGmailSyncCallback.FOLDER_NAME)) folder = l.getId();
		// A message with this subject under the app's label is what the sync treats as another
		// device's sync still in progress.
		assertTrue(MyGmailHelper.insertMessage(app, gmail, folder, "ControlSync:Do not delete this mail.", ""));
		runSync(sync);
		// The sync stops without success: the status is "N", no end time is written, and the busy
		// toast is shown.
		assertEquals("N", AxTools.getPrefStr("prefSyncLastStatus", ""));
		assertEquals("", AxTools.getPrefStr("prefSyncLastEndTime", ""));
		assertEquals(sync.getString(R.string.SyncIsBusy), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theDeviceOrTheServerCopyWinsByItsModifyTime() throws Exception {
		// Modify times are fourteen-digit stamps that compare in time order.
		MyDB.getDB().insertNotepadRecord(null, "20240101000000", "T", 0, "first", "");
		ContentValues note = MyDB.getDB().getNotepadRecordByDate().get(0);
		SyncActivity sync = signIn(Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup().get());
		runSync(sync);
		// the device's copy is newer: it replaces the server's
		MyDB.getDB().updateNotepadRecord(note.getAsString("GlobalID"), note.getAsLong("MsgID"), "T", 0, "20240102000000", "second", "");
		runSync(sync);
		MimeMessage server = only("Cydelin/Note");
		assertEquals("20240102000000", server.getHeader("AB-Message-Modify")[0]);
		assertTrue(new String(raw(server)).contains("second"));
		// the server's copy is newer: it replaces the device's
		MyDB.getDB().updateNotepadRecord(note.getAsString("GlobalID"), note.getAsLong("MsgID"), "T", 0, "20240101120000", "stale", "");
		runSync(sync);
		ContentValues local = MyDB.getDB().getNotepadRecordByDate().get(0);
		assertEquals("20240102000000", local.getAsString("ModifiedDate"));
		assertTrue(local.getAsString("Content"), local.getAsString("Content").contains("second"));
	}

	@Test
	public void theReceivedDateComesFromTheReceivedHeaderThenTheDateHeaderNeverTheFuture() throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setHeader("Received", "by mx.example; Tue, 3 Mar 2020 10:00:00 +0000");
		m.setHeader("Date", "Mon, 2 Mar 2020 09:00:00 +0000");
		// The Received header's time is preferred: the expected value is that header's instant.
		assertEquals(1583229600000L, MyGmailHelper.resolveReceivedDate(m).getTime());
		m.setHeader("Received", "by mx.example; Tue, 3 Mar 2099 10:00:00 +0000");
		// A Received time in the future is ignored, so the value falls back to the Date header's
		// instant.
		assertEquals(1583139600000L, MyGmailHelper.resolveReceivedDate(m).getTime());
		m.removeHeader("Date");
		// With no Date header and only a future Received time, no date is returned.
		assertNull(MyGmailHelper.resolveReceivedDate(m));
		// and a message goes to the mailbox and back unchanged, with its labels
		m.setSentDate(new Date(0));
		m.setSubject("Ünïcode subject", "utf-8");
		m.setText("body");
		m.saveChanges();
		// The label ids are passed on to the Gmail Message in the order given.
		Message msg = MyGmailHelper.mimeMessage2Message(m, "Label_1", "STARRED");
		assertEquals(java.util.Arrays.asList("Label_1", "STARRED"), msg.getLabelIds());
		// The raw text uses the URL-safe Base64 alphabet, so neither '+' nor '/' appears.
		assertFalse(msg.getRaw().contains("+") || msg.getRaw().contains("/"));
		// The utf-8 encoded subject decodes back unchanged.
		assertEquals("Ünïcode subject", MyGmailHelper.message2mimeMessage(msg).getSubject());
	}

	/** The sign-in the enable box starts, answered with the test's account; the access test then runs. */
	private SyncActivity signIn(SyncActivity sync) {
		TextView status = sync.findViewById(R.id.xmlSyncTestStatus);
		((CheckBox) sync.findViewById(R.id.xmlSyncEnabledCheckBox)).performClick();
		// Clicking the enable box starts the sign-in activity for result; that intent is picked up
		// and answered below.
		Intent signIn = Shadows.shadowOf(sync).getNextStartedActivityForResult().intent;
		assertEquals(ShadowGoogleSignInApi.ACTION, signIn.getAction());
		// The result carries the account under KEY_ACCOUNT_NAME, which SyncActivity stores and
		// then tests access with.
		Shadows.shadowOf(sync).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		waitFor(() -> status.getText().toString().equals(sync.getString(R.string.SyncTestSuccess)));
		return sync;
	}

	/** The start button of SyncActivity, then the wait for the sync's end. */
	private static void runSync(SyncActivity sync) {
		// The start button begins the sync, which raises MyApp.isServiceRunning until it ends.
		sync.findViewById(R.id.xmlSyncStartButton).performClick();
		waitFor(() -> !MyApp.isServiceRunning);
		// One more idle lets the finish toast and the dialog dismissal posted at the end run
		// before the caller asserts.
		idle(1);
	}

	// Lists the names of all labels of the signed-in user ("me") through the Gmail client.
	private List<String> labelNames() throws Exception {
		List<String> names = new ArrayList<>();
		for (Label l : MyGmailHelper.getGMail(app).users().labels().list("me").execute().getLabels()) names.add(l.getName());
		return names;
	}

	/** The one message (not trashed) under a label of the mailbox. */
	private MimeMessage only(String labelName) throws Exception {
		Gmail gmail = MyGmailHelper.getGMail(app);
		String id = null;
		for (Label l : gmail.users().labels().list("me").execute().getLabels())
			if (l.getName().equals(labelName)) id = l.getId();
		List<Message> list = MyGmailHelper.getMessagesByLabels(gmail, "me", Collections.singletonList(id), "");
		// Fails, naming the label, when the label holds anything but exactly one message.
		assertEquals(labelName, 1, list.size());
		// The message is fetched again in full, so its headers and body can be read.
		return MyGmailHelper.message2mimeMessage(gmail, "me", list.get(0).getId());
	}

	// Serializes headers and body together, so text checks see attachment names and config keys as
	// well as the message text.
	private static byte[] raw(MimeMessage m) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		m.writeTo(out);
		return out.toByteArray();
	}

	/** The second device: this app without its local records. */
	private void wipeLocalRecords() {
		// The user database name is read from MyDB's static USER_FILE field by reflection.
		String user = ReflectionHelpers.getStaticField(MyDB.class, "USER_FILE");
		for (String table : new String[]{"Star", "Notepad", "MyVerse"})
			MyDB.getDB().getEditionDB(user).delete(table, null, null);
		TxContentProvider.getGTaskDbDatabase(app).delete("GTask", null, null);
	}

	private void network(int type) {
		// The connected network of the given type becomes the active one that the readiness check
		// reads.
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	private static MyEBCV ebcv(int book, int chapter, int verse) {
		// Book, chapter and verse are used as given, e.g. 43, 3, 16 gives the star whose subject
		// contains "3:16".
		return MyEBCV.createEbcvFromEBCV("kj", book, chapter, verse);
	}

	/** Idles the main looper while background work (AsyncTask, the Gmail stand-in) runs, until cond holds. */
	private static void waitFor(BooleanSupplier cond) {
		TestDevice.waitFor(300, cond);
	}
}
