/*
 * Checks each row of the share page by tapping it and inspecting the intent it starts: sharing the
 * app, rating it, mailing a problem report or an idea, and sending the last crash report. setUp
 * opens a fresh page for every test and drains the looper for half a second so the list is filled
 * before tap() reads it.
 */
package org.cydelin.cnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.cydelin.StartHosts;
import org.cydelin.share.AxDebug;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.cydelin.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class ShareTest {

	private ShareActivity share;

	@Before
	public void setUp() {
		StartHosts.register();
		// the left menu's Share
		share = Robolectric.buildActivity(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class))
				.setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns the next intent the page started after the tap, or null if the tap started none.
	 */
	private Intent tap(int pos) {
		ListView list = share.findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return Shadows.shadowOf(share).getNextStartedActivity();
	}

	@Test
	public void shareAndRateTheApp() {
		Intent chooser = tap(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(share.getString(R.string.app_name)));
		Intent rate = tap(1);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=org.cydelin.cnote", rate.getDataString());
	}

	@Test
	public void reportProblemAndIdeaByMailWithDeviceInfo() {
		Intent report = tap(2);
		assertEquals(Intent.ACTION_VIEW, report.getAction());
		assertEquals("mailto", report.getData().getScheme());
		// The mailto URI is decoded so the address and the device model line can be matched as
		// plain text.
		String mail = Uri.decode(report.getData().toString());
		assertTrue(mail, mail.contains("feedback@mail.example"));
		assertTrue(mail, mail.contains("Model:" + Build.MODEL));
		Intent idea = tap(3);
		assertTrue(idea.getData().toString().startsWith("mailto:?subject="));
		assertTrue(idea.getData().toString().contains("feedback@mail.example"));
	}

	@Test
	public void sendLastCrashReport() {
		// With no saved error, the row only shows a toast, which is read through
		// ShopTest.lastToast.
		tap(4);
		assertEquals(share.getString(R.string.gxNoLastError), ShopTest.lastToast());
		// what the crash handler writes
		AxDebug.setErrorReport(share, new IllegalStateException("boom-7"), true);
		// Once an error report exists, the same row opens a chooser around a send intent whose
		// text contains the exception message.
		Intent chooser = tap(4);
		assertNotNull(chooser);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("support@crashreports.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom-7"));
	}
}
