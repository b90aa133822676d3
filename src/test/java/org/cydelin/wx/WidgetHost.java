package org.cydelin.wx;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.cydelin.mybase.MyAppWidgetProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The home screen that holds the widgets: it installs and binds them, and the system sends them their updates. */
final class WidgetHost {
	private WidgetHost() {}

	/** The provider is installed and the host binds a widget of it under id. */
	static void bind(Class<? extends AppWidgetProvider> provider, int id) {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		Shadows.shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
		Shadows.shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, info.provider);
	}

	/** The system delivers the provider the update of widget id. */
	static void update(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
	}

	/** The host binds the widget and the system delivers the provider its first update. */
	static int addWidget(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
		bind(provider, id);
		update(provider, id);
		// the first broadcast of a process only starts the app's setup in the background and is dropped:
		// once that is done, the system's next update draws the widget
		for (int i = 0; i < 500 && !MyAppWidgetProvider.isMyAppInitFinish; i++) Thread.sleep(10);
		idle();
		update(provider, id);
		idle();
		return id;
	}

	static void idle() throws Exception {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}
}
