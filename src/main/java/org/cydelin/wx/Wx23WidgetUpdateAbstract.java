package org.cydelin.wx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.My2345WidgetUpdate;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Drives the list-view refresh for every placed widget of one provider; subclasses supply the
 * provider, service and target classes, layout, title and Uri scheme.
 */
public abstract class Wx23WidgetUpdateAbstract extends My2345WidgetUpdate
{
	private static final String TAG = "Wx23WidgetUpdateAbstract";

	private Handler mHandler = new Handler();
	/**
	 * Runs only once the debounce in updateAllWidgets settles. The update is skipped until
	 * baseProvider is set.
	 */
	private Runnable mRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Provider not connected yet ... retry a limited number of times
			if (baseProvider == null)
			{
				Log.e(TAG, "Cannot start yet ... wait for service " + counter);
				// At most 30 retries. After that the run returns with no update, and counter stays
				// at 30 until onOreoStart resets it.
				if (counter < 30)
				{
					counter++;
					// Each retry waits 200 ms and then the 300 ms debounce, so about 500 ms per
					// try, roughly 15 s in all.
					AxTools.runLater(200, new Runnable()
					{
						@Override
						public void run()
						{
							updateAllWidgets();
						}
					});
				}
				return;
			}
			// Connected...
			else if (baseProvider != null && counter > 0)
			{
				// Clearing the count lets a later disconnect get the full 30 retries again.
				counter = 0;
				Log.e(TAG, "Cannot start yet ... wait for service CONNECTED");
			}

			AxDebug.info(TAG, "Start Remote Service");
			startUpdateRemoteView(mContext);
		}
	};

	protected abstract Class<?> getProviderClass();
	protected abstract Class<?> getRemoteServiceClass();
	protected abstract Class<?> getClickClass();
	protected abstract int getBaseScreen();
	protected abstract int getLayoutResId();
	protected int getTitleResId() { return 0; }	// the subclass writes the header itself in onAfterUpdate
	protected abstract int getListViewId();
	protected abstract int getLoadingViewId();
	protected abstract String getUriSchemeName();
	protected abstract void onAfterUpdate(Context context, RemoteViews views, int appWidgetId);

	private int counter = 0;
	public WxAppWidgetProvider baseProvider;
	public Wx23WidgetUpdateAbstract getService()
	{
		return this;
	}


	/**************************************
	 * Service start
	 **************************************/
	private void onOreoStart()
	{
		 counter = 0;
		 updateAllWidgets();
	}

		/**
		 * onAfterUpdate runs first, so the subclass edits the views before the shared header,
		 * adapter and click template are applied.
		 */
		private void pushUpdateForEachWidgetID(Context context, int appWidgetID, final AppWidgetManager appWidgetManager, final RemoteViews views)
		{
		  AxDebug.debug(TAG, "pushUpdateForEachWidgetID widgetID:" + appWidgetID);

		  onAfterUpdate(context, views, appWidgetID);

		  int curScreen = 0;
		  // Falls back to style 0 when no style preference is stored.
		  int colorStyle = MyBasePref.getInt(context, R.string.gxKeyWidgetStyle, 0);

		  // Title

		  if (getTitleResId() != 0)
		    views.setTextViewText(R.id.xmlWidgetHeaderText, mContext.getString(getTitleResId()));

		  // Header image button opens the main app

		  WxAppWidgetProvider.setBtnToPopApp(context, appWidgetID, views, R.id.xmlWidgetHeaderImage, R.id.WIDGET_ASK_MAIN, "", MainActivity.class);

		  // Set up the intent for the RemoteViewsService that supplies the list adapter;
		  // the data Uri keeps the intent distinct for each widget

		  Wx23RemoteService.setRemoteServiceFactory(context, appWidgetID);
		  Intent svcIntent = new Intent(mContext, getRemoteServiceClass());
		  svcIntent.putExtra("UniqueId", WxAppWidgetProvider.getUniqueId(appWidgetID));
		  svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
		  svcIntent.setData(Uri.withAppendedPath(Uri.parse(getUriSchemeName() + "://widget/"), String.valueOf(appWidgetID)));

		  // List view currently shown by this widget

		  curScreen = Wx23AppWidgetProvider.getCurScreenListView(appWidgetID);
		  views.setInt(curScreen, "setBackgroundResource", WxVerseAppWidgetProvider.getColorBackground(colorStyle));
		  views.setRemoteAdapter(curScreen, svcIntent);

		  Intent targetIntent = new Intent(context, getClickClass());
		  targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  targetIntent.putExtra("UniqueId", WxAppWidgetProvider.getUniqueId(appWidgetID));

		  PendingIntent targetPendingIntent;

		  // Item clicks go back to the provider as an update broadcast when the target is the
		  // provider itself; otherwise they open the target activity. The template stays mutable:
		  // each row's fill-in intent adds its extras, which an immutable one would drop (API 31+).
		  if (getClickClass() == null || getClickClass().getName().equals(getProviderClass().getName()))
		  {
		    targetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    // Using the widget ID as the request code gives each widget its own PendingIntent, so
		    // FLAG_UPDATE_CURRENT does not overwrite another widget's.
		    targetPendingIntent = PendingIntent.getBroadcast(context, appWidgetID, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		  }
		  else
		  {
		    targetPendingIntent = PendingIntent.getActivity(context, appWidgetID, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		  }

		  views.setPendingIntentTemplate(curScreen, targetPendingIntent);
		  views.setViewVisibility(getLoadingViewId(), TextView.VISIBLE);

			// Hide the loading indicator and push the update after a short delay
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					views.setViewVisibility(getLoadingViewId(), TextView.GONE);

					appWidgetManager.updateAppWidget(appWidgetID, views);
				}
			}, 300);
		}

	/**
	 * The wake lock is only taken below Oreo. The finally block schedules its release after the
	 * delayed widget updates, even if a widget update throws.
	 */
	private void startUpdateRemoteView(Context context)
	{
	  PowerManager.WakeLock wl = null;
	  if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
	  {
	    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cnote:");
	    wl.acquire();
	  }

	  try
	  {
	    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
	    final ComponentName providerName = new ComponentName(mContext, getProviderClass());
	    // An empty array, when no widgets are placed, skips the loop.
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(providerName);

	    // Push the update for each widget, then notify that its list data changed
	    for (int appWidgetId : appWidgetIds)
	    {
	      AxDebug.debug(TAG, "Service push update...." + getProviderClass().getName() + " AppWidgetID:" + appWidgetId);
	      final RemoteViews views = new RemoteViews(mContext.getPackageName(), getLayoutResId());
	      pushUpdateForEachWidgetID(mContext, appWidgetId, appWidgetManager, views);

	      // Tells the adapter of the list currently shown to reload its data after the new remote
	      // adapter is set.
	      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, Wx23AppWidgetProvider.getCurScreenListView(appWidgetId));
	    }
	  }
	  finally
	  {
	    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O && wl != null)
	    {
	      final PowerManager.WakeLock lock = wl;
	      new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
	      {
	        @Override
	        public void run()
	        {
	          lock.release();
	        }
	      }, 300);
	    }
	  }
	}

	/**
	 * Calls within 300 ms of each other collapse into a single run.
	 */
	private void updateAllWidgets()
	{
	  // Timer to smooth out the high volume
	  mHandler.removeCallbacks(mRunnable);
	  mHandler.postDelayed(mRunnable, 300);
	}

	public void onStart(Context context)
	{
		// mContext must be set before MyApp.init, the receiver and the update runnable, which all
		// read it.
		mContext = context;

	  MyApp.init(mContext);

	  MyBroadcastReceiver.setReceiverOn(mContext);

	  onOreoStart();
	}

	/**
	 * Clears the scheme and the provider and service references held in the shared widget data.
	 */
	public void onStop(WxAppWidgetProvider.WxData wxData)
	{
	  // Clear the references to this widget's provider and service

	  wxData.uriScheme = "";
		wxData.wxBaseProvider = null;
		wxData.wxBaseService = null;
	}

}
