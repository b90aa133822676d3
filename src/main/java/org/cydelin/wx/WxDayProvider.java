package org.cydelin.wx;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExActivity;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;

/**
 * The day widget on the wx_23 layout: today's date with its events (today's verse when there are
 * none or the calendar may not be read), redrawn by the system update and by the refresh
 * broadcasts that carry the scheme "CydelinCalendar".
 */
public class WxDayProvider extends AppWidgetProvider {
	private static final String TAG = WxDayProvider.class.getSimpleName();

	public static final String URI_SCHEME = "CydelinCalendar";
	/**
	 * Sent by the event text of a day with events, as in Wx4455AppWidgetProvider.
	 */
	private static final int ACTION_CLICK_HEADER_EVENT = 12;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		MyApp.init(context);
		for (int id : appWidgetIds)
			appWidgetManager.updateAppWidget(id, getDayViews(context, id));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// The system's own updates carry a list of ids and went to onUpdate; the widget's buttons
		// and the refresh broadcasts carry a single id.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;

		MyApp.init(context);
		int action = intent.getIntExtra("customExtras", 0);
		AxDebug.debug(TAG, "onReceive widgetID:" + widgetId + " action=" + action);
		if (action == ACTION_CLICK_HEADER_EVENT)
			WxAppWidgetProvider.startCallActivity(context, MainActivity.class, R.id.WIDGET_ASK_DATE, MyTime.sdf_YYYYMMDD.format(Calendar.getInstance().getTime()), widgetId);
		else
			AppWidgetManager.getInstance(context).updateAppWidget(widgetId, getDayViews(context, widgetId));
	}

	private static RemoteViews getDayViews(Context context, int widgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wx_23);
		int style = MyBasePref.getInt(context, R.string.gxKeyWidgetStyle, 0);
		Calendar today = Calendar.getInstance();

		// only the header and the day's text of the layout are used
		views.setViewVisibility(R.id.xmlWidgetDayBible, View.GONE);
		views.setViewVisibility(R.id.xmlWidgetDayCalendar, View.GONE);
		views.setViewVisibility(R.id.xmlWidgetDayPin, View.GONE);
		views.setViewVisibility(R.id.xmlWidgetDayListViewBible, View.GONE);
		views.setViewVisibility(R.id.xmlWidgetHeaderRefresh, View.VISIBLE);
		views.setViewVisibility(R.id.xmlWidgetHeaderAdd, View.VISIBLE);
		views.setTextViewText(R.id.xmlWidgetHeaderText, context.getString(R.string.wx_header_day));
		WxAppWidgetProvider.setBtnToPopApp(context, widgetId, views, R.id.xmlWidgetHeaderImage, R.id.WIDGET_ASK_CALENDAR, "", MainActivity.class);
		WxAppWidgetProvider.setBtnToPopApp(context, widgetId, views, R.id.xmlWidgetHeaderAdd, R.id.CALL_EVENT_ADD, MyTime.sdf_YYYYMMDD.format(today.getTime()), ExActivity.class);
		WxAppWidgetProvider.setBtnReceive(views, widgetId, R.id.xmlWidgetHeaderRefresh, WxAppWidgetProvider.ACTION_REFRESH_FULL, -1, context, URI_SCHEME);

		views.setInt(R.id.xmlWidgetActiveEvent, "setBackgroundResource", WxVerseAppWidgetProvider.getColorBackground(style));
		views.setInt(R.id.xmlWidgetActiveVerse, "setBackgroundResource", WxVerseAppWidgetProvider.getColorBackground(style));
		views.setTextColor(R.id.xmlWidgetActiveEvent, WxAppWidgetProvider.getWidgetTextColor(context, style));
		views.setTextColor(R.id.xmlWidgetActiveVerse, WxAppWidgetProvider.getWidgetTextColor(context, style));
		// The calendar is read only with its permission, as on the month widgets.
		if (MyPermission.getInstance().checkPermission(context, 4, true))
			Wx4455AppWidgetProvider.showActiveDayPanel(context, views, widgetId, today, style, URI_SCHEME);
		else
			WxAppWidgetProvider.updateTodayVerse(context, widgetId, views);
		return views;
	}
}
