package org.cydelin.cx;

import android.content.Intent;

import org.cydelin.main.MainActivity;
import org.cydelin.share.AxTools;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The Calendar theme as the user left the app on it, and the time its views take. */
final class CalendarTheme {
	private CalendarTheme() {}

	/** Starts MainActivity on the Calendar theme and lets it settle. */
	static MainActivity open() {
		AxTools.setPrefInt("prefThemeIndex", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		idle(20);
		return main;
	}

	/** Lets n half-seconds pass on the main looper, with a moment for the loader threads between them. */
	static void idle(int n) {
		for (int i = 0; i < n; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}
}
