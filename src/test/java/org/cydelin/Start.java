/*
 * Starts the app the way a launcher would and records its first screen. Host services are
 * registered, the Robolectric device is put online with a Google account, and calendar and account
 * permissions are granted; only after that is the manifest's launch activity built and set up.
 * After ten seconds of main-looper time, the window's decor view is laid out at 1080 by 1920. Its
 * visible text is printed in depth-first order, and the same view is drawn into a bitmap of that
 * size and saved as a PNG.
 */
package org.cydelin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.FileOutputStream;

/**
 * The start: runs the app as Android would, the Application from the manifest, then the launcher
 * activity through its MAIN/LAUNCHER intent; prints the visible text and saves target/start.png.
 * Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class,
		ShadowGoogleApiClient.class, ShadowGoogleSignInApi.class})
public class Start {

	@Test
	public void start() throws Exception {
		// Registered before any activity exists, so the calendar provider and servers are already
		// in place when setup runs.
		StartHosts.register();
		// the device is online
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		// The capabilities are attached to the current active network, so code that asks the
		// active network for its capabilities sees INTERNET.
		Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		// the device's Google account
		Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("reader@example.com", "com.google"));
		// the user's yes to the permissions the app asks for
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS);
		// getLaunchIntentForPackage returns null when the manifest has no MAIN/LAUNCHER activity,
		// which would end the test with a NullPointerException on the next line.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Twenty idles of 500 ms each advance the main looper by ten seconds, so posted and
		// delayed work can run.
		for (int i = 0; i < 20; i++) ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		View root = activity.getWindow().getDecorView();
		// Exact specs give the tree a fixed size without a real display; the size matches the
		// bitmap, so the drawing fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("=== " + activity.getClass().getName() + " ===\n" + text);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// Walks the tree depth first in child-index order. An invisible or gone view is skipped along
	// with all its children, and text that is blank after trimming is dropped.
	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) out.append(t.toString().trim()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}
}
