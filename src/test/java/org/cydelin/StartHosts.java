package org.cydelin;

import java.io.File;
import java.io.IOException;

import android.provider.CalendarContract;

import org.cydelin.stubs.CalendarHostProvider;
import org.cydelin.stubs.GmailHostServer;
import org.cydelin.stubs.WebHostServer;
import org.robolectric.Robolectric;

/** Registers the host stand-ins from stubs/ that the start and the tests need. */
public final class StartHosts {
	private StartHosts() {}

	public static void register() {
		// the device's calendar provider
		Robolectric.setupContentProvider(CalendarHostProvider.class, CalendarContract.AUTHORITY);
		// the web service (HTTPS, 443), edition download and mp3 hosts on 127.0.0.1:80; .ci/hosts points their names here;
		// the editions it serves are kept in stubs/data and the app's assets
		try {
			File dir = new File(System.getProperty("user.dir"));
			WebHostServer.startOnce(80, null, new File(dir, "stubs/data"), new File(dir, "src/main/assets/db"));
		} catch (IOException e) {
			throw new IllegalStateException("WebHostServer cannot start on ports 80 and 443", e);
		}
		// the Gmail service on a free loopback port; its root URL goes to the property cnote.gmail.rootUrl
		try {
			GmailHostServer.startOnce();
		} catch (IOException e) {
			throw new IllegalStateException("GmailHostServer cannot start", e);
		}
	}
}
