/*
 * Serves as the shared base for the app's home-screen widget providers. It answers update
 * broadcasts, keeps per-widget state, fills RemoteViews for the pinned-note, day-dialog and
 * verse-keypad panels, and opens app activities from widget clicks. Each update or broadcast
 * builds a ReceiveRef and runs initData, which fetches or creates the widget's WxData from a
 * static map and attaches an update helper. Control then passes to the subclass through onUpdateDo
 * or onReceiveDo, and the resulting views are pushed. Clickable views are bound by setBtnReceive
 * to broadcasts back to the widget's provider, carrying an action code in "customExtras" and an
 * info string in "customInfo", so each click returns through onReceive.
 */
package org.cydelin.wx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExActivity;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyAppWidgetProvider;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.My2345WidgetUpdate;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MySpan;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.nx.NxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Subclasses supply the layout, URI scheme, preference name, update helper class and the two
 * dispatch hooks; the rest of the handling is shared here.
 */
public abstract class WxAppWidgetProvider extends MyAppWidgetProvider {
	    
	/**
	 * Click and navigation codes written to the "customExtras" extra. handleEbcvClick treats any
	 * code from 530 to 539 as a keypad digit, so new codes must stay out of that range.
	 */
	public static final int ACTION_PAGE_CALENDAR = 1;	//show  calendar	
	public static final int ACTION_PAGE_PIN      = 2;   //show  pin message	
	public static final int ACTION_PAGE_BIBLE    = 3;	//show  daily verse & time
	public static final int ACTION_NEXT_MTH      = 4; 
	public static final int ACTION_PREV_MTH      = 5;
	public static final int ACTION_THIS_MTH      = 6;
	public static final int ACTION_SHOW_VERSE    = 7;
	public static final int ACTION_NEXT_PAGE     = 9;
	public static final int ACTION_PREV_PAGE     = 10;
	public static final int ACTION_MSG_CLICK_CELL= 14;
	public static final int ACTION_MSG_EDIT      = 15;
	public static final int ACTION_DAY_DIALOG_HIDE = 16;
	public static final int ACTION_DAY_DIALOG_MORE = 17;
	public static final int ACTION_DAY_DIALOG_EDIT = 18;
	public static final int ACTION_DAY_DIALOG_PREV = 19;
	public static final int ACTION_DAY_DIALOG_NEXT = 20;
	public static final int ACTION_DAY_ADD       = 21;		
	public static final int ACTION_NO_ACTION     = 22;
	public static final int ACTION_TODAY         = 23;	
	
	/**
	 * Page modes kept in WxData.showPage; WxData.init reads it from the subclass's preference with
	 * SHOW_PAGE_BIBLE as the default.
	 */
	public static final int SHOW_PAGE_NONE     = 1;
	public static final int SHOW_PAGE_CALENDAR = 2;	//show  calendar	
	public static final int SHOW_PAGE_PIN      = 3;
	public static final int SHOW_PAGE_BIBLE    = 4;	//show bible passage & time
	
	public static final int SHOW_BIBLE_OLD  = 0;
	public static final int SHOW_BIBLE_NEW  = 1;
	public static final int CHANGE_TO_NEW_BIBLE_INDEX = 88;
	public static final int CHANGE_TO_OLD_BIBLE_INDEX = 99;
	
	/**
	 * ACTION_REFRESH_FULL is the code runFullRefresh broadcasts to every placed instance of a
	 * provider class.
	 */
	public static final int ACTION_REFRESH_FULL        = 547;
	public static final int ACTION_REFRESH_PARTIAL     = 548;
	
	
	/**
	 * Rows per page for both the pinned-note list and the day dialog. Each of the four row-id
	 * arrays below holds exactly this many ids, indexed 0 to 5, so changing this value needs
	 * matching layout ids.
	 */
	private static final int NBR_OF_RECORDS_IN_PAGE = 6;	
	
	/**
	 * Keypad codes. The ten digits occupy 530 to 539 in order, so the digit is the code minus
	 * ACTION_EBCV_DIGIT_BASE; for example, 537 - 530 gives 7.
	 */
	private static final int ACTION_EBCV_0 = 530; 
	private static final int ACTION_EBCV_1 = 531;
	private static final int ACTION_EBCV_2 = 532;
	private static final int ACTION_EBCV_3 = 533;
	private static final int ACTION_EBCV_4 = 534;
	private static final int ACTION_EBCV_5 = 535;
	private static final int ACTION_EBCV_6 = 536;
	private static final int ACTION_EBCV_7 = 537;
	private static final int ACTION_EBCV_8 = 538;
	private static final int ACTION_EBCV_9 = 539;	
	private static final int ACTION_EBCV_COLON = 540;
	private static final int ACTION_EBCV_SLASH = 541;
	private static final int ACTION_EBCV_C = 542;
	private static final int ACTION_EBCV_AC = 543;
	private static final int ACTION_EBCV_NOTE = 544;
	private static final int ACTION_EBCV_BIBLE = 545;
	
	/**
	 * Protected copies for subclasses. ACTION_EBCV_DIGIT_BASE equals ACTION_EBCV_0 and
	 * ACTION_EBCV_BIBLE_VALUE equals ACTION_EBCV_BIBLE, so each pair must change together.
	 */
	protected static final int ACTION_EBCV_CLOSE            = 521;
	protected static final int ACTION_EBCV_DIGIT_BASE       = 530;
	protected static final int ACTION_EBCV_BIBLE_VALUE      = 545;
	
	/**
	 * Extra key for the getUniqueId string put on each broadcast intent, and for the widget id on
	 * activity intents.
	 */
	public static final String UNIQUE_ID = "UniqueId";
	private final Object ebcvLock = new Object();	// EBCV
	private static final String TAG = WxAppWidgetProvider.class.getSimpleName();
	/**
	 * Parallel lists: lastDay at index i holds the day, formatted with MyTime.sdf_YYYYMMDD, last
	 * drawn for the widget id at index i of lastWidgetID. updateCalendarPage writes both and
	 * callAppCalendar reads them; being static, they last only while the process lives.
	 */
	private static final ArrayList<String> lastDay = new ArrayList<String>();  //myApp last day navigation
	private static final ArrayList<String> lastWidgetID = new ArrayList<String>();
	/**
	 * Row views for the pinned-note page: a filled row shows its Enable view and hides its Disable
	 * view, and an empty row does the reverse.
	 */
	private static final int[] widgetEventEnable     = {R.id.xmlWidgetEventEnable1,  R.id.xmlWidgetEventEnable2,  R.id.xmlWidgetEventEnable3,  R.id.xmlWidgetEventEnable4,  R.id.xmlWidgetEventEnable5,  R.id.xmlWidgetEventEnable6};
	private static final int[] widgetEventDisable    = {R.id.xmlWidgetEventDisable1, R.id.xmlWidgetEventDisable2, R.id.xmlWidgetEventDisable3, R.id.xmlWidgetEventDisable4, R.id.xmlWidgetEventDisable5, R.id.xmlWidgetEventDisable6};


	/**
	 * Same pairing for the six rows of the day dialog, filled by updateDayDialog.
	 */
	private static final int[] widgetDialogEnable    = {R.id.xmlWidgetDialogEnable1, R.id.xmlWidgetDialogEnable2, R.id.xmlWidgetDialogEnable3, R.id.xmlWidgetDialogEnable4, R.id.xmlWidgetDialogEnable5, R.id.xmlWidgetDialogEnable6};
	private static final int[] widgetDialogDisable   = {R.id.xmlWidgetDialogDisable1,R.id.xmlWidgetDialogDisable2,R.id.xmlWidgetDialogDisable3,R.id.xmlWidgetDialogDisable4,R.id.xmlWidgetDialogDisable5,R.id.xmlWidgetDialogDisable6};
	/**
	 * Per-widget state keyed by widget id. A manifest-declared receiver gets a fresh object for
	 * each broadcast, so anything that must survive from one click to the next is kept in these
	 * shared WxData objects. This includes the keypad text and the last click time.
	 */
	private static final HashMap<Integer, WxData> mWxDatas = new HashMap<Integer, WxData>();
	
	
	/**
	 * Ref of the broadcast being handled. loopOnReceiveDo reads it when a delayed retry runs.
	 */
	private ReceiveRef receiveRef;
	/**
	 * Last page index shown by updateDayDialog, already wrapped into range.
	 */
	protected int dialogPageIndex = 0;		
	public WxData mWxData;	
	/**
	 * Context of the latest onUpdate or onReceive; the methods that open activities or query the
	 * calendar use it.
	 */
	protected Context appContext;	
	protected int widgetAction;
	
	   /**
	    * Sends one explicit ACTION_APPWIDGET_UPDATE broadcast to each placed instance of
	    * appWidgetClass, with widgetAction in "customExtras" and an empty "customInfo", so each
	    * instance runs onReceive with that action. Nothing is sent when there is no
	    * AppWidgetManager or the id lookup throws.
	    */
	   public static void broadcastUpdateAppWidget(Context pContext, int widgetAction, String uriScheme, Class<?> appWidgetClass){
		   
           AppWidgetManager widgetManager = AppWidgetManager.getInstance(pContext);	
           if (widgetManager == null) return;
           					  			       
           int[] widgetIDs =  null;
		   try{
               widgetIDs = widgetManager.getAppWidgetIds(new ComponentName(pContext,  appWidgetClass));
		   }catch(Exception e) { return; }		
               
           for (int widgetID : widgetIDs) {
               AxDebug.info(Wx4455AppWidgetProvider.LOG_TAG, "### UPDATE AppWidget:" + widgetID);
               Intent intentUpdate = new Intent(pContext, appWidgetClass);	// explicit: Android 8+ delivers no implicit broadcast to a manifest receiver
               intentUpdate.putExtra(UNIQUE_ID, getUniqueId(widgetID));   //make this widget unique
               intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
               intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
               intentUpdate.putExtra("customExtras", widgetAction);
               intentUpdate.putExtra("customInfo", "");
               Uri data = Uri.withAppendedPath(Uri.parse(uriScheme +"://widget/" + widgetAction + "/"), String.valueOf(widgetID) );
               intentUpdate.setData(data);
               pContext.sendBroadcast(intentUpdate);					
           }


	   }
	   
	protected static void startCallActivity(Context context, Class<?> actClass, int action , String info, int id){
		Intent intent = getCallIntent(context, actClass, action , info, id);
		context.startActivity(intent);
	}	
	   
	/**
	 * Starts the activity, hides the dialog and keypad panels in views, and clears the selected
	 * book index. The hidden panels only take effect once the caller pushes views to the
	 * AppWidgetManager.
	 */
	protected static void callActivityAndResetPanels(Context context, Class<?> actClass, int action , String info, int id, RemoteViews views, WxData wxDatas){
		Intent intent = getCallIntent(context, actClass, action , info, id);
		context.startActivity(intent);
		views.setViewVisibility(R.id.xmlWidgetDialogPanel, View.GONE);
		views.setViewVisibility(R.id.xmlWidgetEBCVPanel, View.GONE);
		wxDatas.selectedBibleIndex = -1;
	}	
	
	/**
	 * Opens BxActivity with the reference text as info; the same call also hides the keypad panel.
	 */
	private void callAppBible(ReceiveRef ref, String info){		
		        callActivityAndResetPanels(ref.context, BxActivity.class, R.id.WIDGET_ASK_BIBLE , info, ref.widgetID, ref.views, mWxData);
	}
	
	private void callAppEditor(ReceiveRef ref, String info){		
	        callActivityAndResetPanels(ref.context, NxActivity.class, R.id.CALL_EDITOR , info, ref.widgetID, ref.views, mWxData);
	}
	
	
	/**
	 * Opens the main app on the day last shown for this widget, or today if no calendar has been
	 * drawn for it yet.
	 */
	public void callAppCalendar(ReceiveRef ref){
		    // Look up the day last drawn for this widget; with no entry, because nothing has been
		    // drawn since the process started, today is used.
		    int p = lastWidgetID.indexOf(String.valueOf(ref.widgetID));
		    String thisDay;
			if (p >= 0) {
				thisDay = lastDay.get(p);
			} else {
				thisDay = MyTime.sdf_YYYYMMDD.format(Calendar.getInstance().getTime());
			}	
	
			callActivityAndResetPanels(appContext, MainActivity.class, R.id.WIDGET_ASK_CALENDAR, thisDay, ref.widgetID, ref.views, mWxData);
	}	
	
	/**
	 * Opens the event editor for the event id in the broadcast's "customInfo". With no intent, as
	 * with an onUpdate ref, or with an empty id, nothing happens.
	 */
	public void callAppEvent(Context context, ReceiveRef ref){		
			 String eventId = (ref.intent == null ) ? "" : ref.intent.getStringExtra("customInfo");			 			 
             if (!TextUtils.isEmpty(eventId)) 
            	 callActivityAndResetPanels(context, ExActivity.class, R.id.CALL_EVENT_EDIT, eventId, ref.widgetID, ref.views, mWxData);
	}	
	
	/**
	 * Returns a copy of the day moved to the next month, set to pNewDay if it is positive and
	 * otherwise to the 1st; the argument is not changed. From the last month of a year it goes to
	 * the first month of the next year.
	 */
	public static Calendar getNextMonth(Calendar pThisObjectDay, int pNewDay) {
		Calendar nextMonthDay = (Calendar) pThisObjectDay.clone();
		// Going to day 1 before adding a month stops a day such as the 31st from spilling past a
		// shorter target month into the month after it.
		nextMonthDay.set(Calendar.DATE, 1);
		if (nextMonthDay.get(Calendar.MONTH) == nextMonthDay.getActualMaximum(Calendar.MONTH)) 
		     nextMonthDay.set(nextMonthDay.get(Calendar.YEAR) + 1,  nextMonthDay.getActualMinimum(Calendar.MONTH), 1);			     
		else nextMonthDay.set(Calendar.MONTH, nextMonthDay.get(Calendar.MONTH) + 1);
		if (pNewDay > 0) nextMonthDay.set(Calendar.DAY_OF_MONTH, pNewDay);
		return nextMonthDay;
	}

	/**
	 * Mirrors getNextMonth: returns a copy moved to the previous month, from the first month of a
	 * year to the last month of the year before, set to pNewDay if positive and otherwise to the
	 * 1st.
	 */
	public static Calendar getPrevMonth(Calendar pThisObjectDay, int pNewDay) {
		Calendar prevMonthDay = (Calendar) pThisObjectDay.clone();
		prevMonthDay.set(Calendar.DATE, 1);
		if (prevMonthDay.get(Calendar.MONTH) == prevMonthDay.getActualMinimum(Calendar.MONTH)) 
			 prevMonthDay.set(prevMonthDay.get(Calendar.YEAR) - 1,  prevMonthDay.getActualMaximum(Calendar.MONTH), 1);			     			
		else prevMonthDay.set(Calendar.MONTH, prevMonthDay.get(Calendar.MONTH) - 1);
		if (pNewDay > 0) prevMonthDay.set(Calendar.DAY_OF_MONTH, pNewDay);
		return prevMonthDay;
	}

	
	/**
	 * Builds an explicit intent for appClass carrying the widget id under both UNIQUE_ID and
	 * EXTRA_APPWIDGET_ID, the action code in "customExtras" and info in "customInfo". Its flags
	 * come from AxTools.getTopActivityFlags.
	 */
	public static Intent getCallIntent(Context context, Class <?> appClass, int action, String info, int id){
		Intent intent = new Intent(context, appClass);	
		intent.putExtra(UNIQUE_ID,id);
		intent.addFlags(AxTools.getTopActivityFlags());
		// Only MainActivity gets these three strings added as categories.
		if (appClass.equals(MainActivity.class)) {
			intent.addCategory(Intent.ACTION_PACKAGE_RESTARTED); 
			intent.addCategory(Intent.ACTION_MAIN); 
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		intent.putExtra("customExtras", action);
		intent.putExtra("customInfo", info);	
		return intent;
	}
	
	/**
	 * Counts the calendar instances that overlap the given day, from the calendars chosen in
	 * "prefCxWidgetCalendars". Returns "" when there are none, the event id when there is exactly
	 * one, and null when there are several; callAppSpecificDate branches on these three results.
	 */
	private String getEventId(Calendar pNewDay){
		
		String eventId = null;
		int eventCount = 0;
		
		long frDate = MyCalendarUtil.getFrIncludeDay(pNewDay).getTimeInMillis(); 		
		long toDate = MyCalendarUtil.getToIncludeDay(pNewDay).getTimeInMillis();
		String calendars = AxTools.getPrefStr("prefCxWidgetCalendars","");

		Cursor c = MyCalendarUtil.getInstanceCursor(appContext, frDate, toDate, "", calendars);
		Calendar cc = Calendar.getInstance();
		
		if (c != null) {
			if (c.moveToFirst()) {
				do {            		
						cc.setTimeInMillis(Long.parseLong(c.getString(0)));
						
						// Column 3 holds the all-day flag, where any value other than "0" means
						// all day; columns 0 and 1 hold begin and end in milliseconds as strings.
						boolean isAllDay = !c.getString(3).equals("0");
						long eventBegin = Long.parseLong(c.getString(0));		
						long eventEnd = Long.parseLong(c.getString(1));
						
						// withinRange decides whether an instance overlaps the day; a row the
						// cursor returns but which is reported 0 here is not counted.
						int onRange = MyCalendarUtil.withinRange(eventBegin, eventEnd, isAllDay, frDate, toDate);
						if (onRange != 0) {
							eventId = c.getString(c.getColumnIndex("event_id"));
							eventCount++;
						}
				} while (c.moveToNext());
			}
			c.close();
		}		
		
		if (eventCount == 0)  return "";
		if (eventCount == 1)  return eventId;
		return null;
		
	}
	
	/**
	 * Current time in milliseconds, a space, then the id, for example "<millis> 12"; calls made at
	 * different milliseconds give different values.
	 */
	public static String getUniqueId(int id){
		return String.valueOf(Calendar.getInstance().getTimeInMillis()) + " " + String.valueOf(id);
	}

	
	/**
	 * Gets this widget's WxData from mWxDatas and refreshes it through init, or creates and stores
	 * a new one, then sets mWxData. When serviceClass names one of the three update helpers, a new
	 * helper is started and bound so mWxData receives its service, provider and URI scheme. For
	 * Wx21AppWidgetProvider or any other class, nothing is bound.
	 */
	private void initData(Context context, int widgetId, Class serviceClass){
		if (mWxDatas.containsKey(widgetId)){
			AxDebug.info(TAG, "Found Static data " +  serviceClass.getName());
			mWxData = mWxDatas.get(widgetId);
			mWxData.init(context, widgetId, getPrefName(), serviceClass, this);
		}
		else {
			AxDebug.info(TAG, "No Static data...create now class=" + serviceClass.getName());
			mWxData = new WxData(context, widgetId, getPrefName(), serviceClass, this);	
			mWxDatas.put(widgetId, mWxData);
		}
		
		// Classes are compared by name, so each branch matches only that exact class, not a
		// subclass of it.
		if (serviceClass.getName().contentEquals(Wx23AppWidgetProvider.Wx23WidgetUpdate.class.getName())){
			Wx23WidgetUpdateAbstract wwua = new Wx23AppWidgetProvider.Wx23WidgetUpdate();
			wwua.onStart(context);
		    // bindConnection calls onStart on the helper again after wiring it up.
		    bindConnection(context, wwua);
	    }else if (serviceClass.getName().contentEquals(Wx44AppWidgetProvider.Wx44WidgetUpdate.class.getName())){
	    	Wx4455WidgetUpdateAbstract wwua = new Wx44AppWidgetProvider.Wx44WidgetUpdate();
	    	wwua.onStart(context);
	    	bindConnection(context, wwua);
	     
	    } else if (serviceClass.getName().contentEquals(Wx55AppWidgetProvider.Wx55WidgetUpdate.class.getName())){
	    	Wx4455WidgetUpdateAbstract wwua = new Wx55AppWidgetProvider.Wx55WidgetUpdate();
	    	wwua.onStart(context);
	    	bindConnection(context, wwua);
	    }else if (serviceClass.getName().contentEquals(Wx21AppWidgetProvider.class.getName())){
	    }
	   
	}
	
	/**
	 * EXTRA_APPWIDGET_ID defaults to 0 here, which equals INVALID_APPWIDGET_ID, so a broadcast
	 * without the extra also counts as invalid.
	 */
	private boolean isInvalidWidget(Intent intent){
		
		int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);			
		if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
			AxDebug.debug(this, "onReceiveInvalidAppWidget");
			return true;
		}
		else return false;
	}
	
	/**
	 * Subclass hooks: onUpdateDo returns true when its views should be pushed, and onReceiveDo
	 * handles one click or refresh action on ref.views.
	 */
	public abstract String getUriScheme();
	protected abstract int getLayoutId();
	protected abstract void onReceiveDo(ReceiveRef ref); //implement in each widget for implementation-specific app
	protected abstract boolean onUpdateDo(ReceiveRef ref); //implement in each widget for implementation-specific app
	protected abstract Class<?> getServiceClass();
	protected abstract String getPrefName();
	
	/**
	 * Stores the helper and this provider in mWxData, sets this provider on the helper, copies
	 * getUriScheme into mWxData and calls the helper's onStart. Only the Wx23 helper class takes
	 * the first branch; any other helper passed here must extend Wx4455WidgetUpdateAbstract for
	 * the casts to hold.
	 */
	public void bindConnection(Context context, My2345WidgetUpdate service){
		String className = service.getClass().getName();
		Log.i(TAG, "onServiceConnected " + className);
		if (className.contentEquals(Wx23AppWidgetProvider.Wx23WidgetUpdate.class.getName())){	
			mWxData.wxBaseService =  service;
			((Wx23AppWidgetProvider.Wx23WidgetUpdate) service).baseProvider = this;
			mWxData.wxBaseProvider = this;
			mWxData.uriScheme = getUriScheme();
			((Wx23WidgetUpdateAbstract) mWxData.wxBaseService).onStart(context);			
		}
		else {						
			mWxData.wxBaseService =  service;
			((Wx4455WidgetUpdateAbstract) service).baseProvider = this;
			mWxData.wxBaseProvider = this;
			mWxData.uriScheme = getUriScheme();
			((Wx4455WidgetUpdateAbstract) mWxData.wxBaseService).onStart(context);			
		}	
	}
	
	/**
	 * Style 0 maps to widget1Text, style 1 to widget2Text, and any other value to widget3Text.
	 */
	protected static int getWidgetTextColor(Context context, int widgetStyle){
		int colorId = R.color.widget3Text;
		if (widgetStyle == 0) colorId = R.color.widget1Text;
		else if (widgetStyle == 1) colorId = R.color.widget2Text ;
		return MyTheme.getColor(context, colorId);
	}	
	
	/**
	 * Performs the same panel reset as callActivityAndResetPanels, without opening an activity.
	 */
	protected static void resetPanels(RemoteViews views, WxData mWxDatas){
		views.setViewVisibility(R.id.xmlWidgetDialogPanel, View.GONE);
		views.setViewVisibility(R.id.xmlWidgetEBCVPanel, View.GONE);		
		mWxDatas.selectedBibleIndex = -1;
	}		
	
	/**
	 * Waits for initData to have set wxBaseProvider, checking again every 100 ms, then runs
	 * onReceiveDo on the saved receiveRef and pushes its views.
	 */
	private void loopOnReceiveDo(final int pLoopCount) {
		Log.i(TAG, "In loop onReceive " + pLoopCount);
		if (mWxData.wxBaseProvider == null) {
			// Counts 0 to 6 each schedule one more try, so there are at most seven retries about
			// 100 ms apart; at count 7 the broadcast is dropped without touching the widget.
			if (pLoopCount > 6) {
				return;
			}
			AxTools.runLater(100, new Runnable() {

				@Override
				public void run() {
					loopOnReceiveDo(pLoopCount + 1);
				}
			});
		} else {
			Log.i(TAG, "In loop onReceive .... ok");
			onReceiveDo(receiveRef);
			if (receiveRef != null) {
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
				widgetManager.updateAppWidget(receiveRef.widgetID, receiveRef.views);
			}

		}
	}
	
	/**
	 * Fills the six rows with the pinned notes of one page and returns the page index actually
	 * shown after wrapping. The page count is the ceiling of records over six, with a minimum of
	 * one, and the label reads like "2 / 3".
	 */
	protected static int updatePinPage(Context context, RemoteViews views, int widgetId, int pageIndex, String uriScheme, int widgetStyle){
		
		int recordsSize , fullPages, totPage, frRec;
		
		List<ContentValues> records = MyDB.getDB().getNotepadRecordByPin();
		recordsSize = records.size();
		// Example: 13 pinned notes give fullPages 2; since 2 * 6 = 12 is not 13, totPage becomes
		// 3. Zero notes give 0 pages, which is raised to 1.
		fullPages = recordsSize / NBR_OF_RECORDS_IN_PAGE;
		totPage = fullPages;
		if (totPage * NBR_OF_RECORDS_IN_PAGE != recordsSize) totPage++;		
		if (totPage < 1) totPage = 1;
		
		// Wrap-around for the previous and next buttons: -1 becomes the last page and one past the
		// last becomes page 0, so with 3 pages index 3 shows page 0. frRec is then the first
		// record of that page, for example 12 for page 2.
		if (pageIndex < 0) pageIndex = totPage-1;
		else if (pageIndex > totPage-1) pageIndex = 0;
		frRec  = NBR_OF_RECORDS_IN_PAGE * pageIndex;
		
		AxDebug.debug(TAG, "recordsSize="+recordsSize + " totPage="+fullPages);
		views.setTextViewText(R.id.xmlWidgetPageNbr, String.valueOf(pageIndex+1)+ " / " + String.format("%d", totPage));
		
		boolean isPWDEnable = MyBasePref.getBool(context, R.string.bxKeyNotePasswordEnable,false);
		String strPwd = context.getResources().getString(R.string.PasswordLocked);	
		boolean isLocked;
  	  	for (int i=0; i<NBR_OF_RECORDS_IN_PAGE; i++){

  	  		// Rows past the last record show their Disable view instead; on the last page of 13
  	  		// notes only row 0 is filled.
  	  		if (frRec < recordsSize){
  	  			ContentValues cv = records.get(frRec);  			
  				// Type "L" or "PL" marks a locked note. When the note password preference is on,
  				// only its first MyConst.PREF_PASSCODE_SHOW_CHARACTERS characters appear, inside
  				// the PasswordLocked format string.
  				isLocked = cv.getAsString("Type").equals("L") || cv.getAsString("Type").equals("PL");
  				Spanned span = MySpan.str2Span(context, cv.getAsString("Content"), true, true, false);
  	        	views.setViewVisibility(widgetEventEnable[i], View.VISIBLE);  	        	
  	        	views.setViewVisibility(widgetEventDisable[i], View.GONE);
  	        	views.setTextViewText(widgetEventDisable[i], "");
  	       	 
  	        	if (isPWDEnable && isLocked) 
  	        		  	views.setTextViewText(widgetEventEnable[i], String.format(strPwd, span.toString().substring(0, Math.min(MyConst.PREF_PASSCODE_SHOW_CHARACTERS, span.toString().length()))) );
  	        	else    views.setTextViewText(widgetEventEnable[i],span);    								
  				// A click on a filled row sends ACTION_MSG_CLICK_CELL with the note's MsgID, which
  				// onReceiveClickMsgCell reads back from "customInfo".
  				setBtnReceive(views, widgetId, widgetEventEnable[i], ACTION_MSG_CLICK_CELL, cv.getAsInteger("MsgID"), context, uriScheme);
  				
  	  		}
  	  		else {	  			
  	        	views.setViewVisibility(widgetEventEnable[i], View.GONE);
  	        	views.setViewVisibility(widgetEventDisable[i], View.VISIBLE);  	        	
  	        	views.setTextViewText(widgetEventEnable[i], "");
  	        	views.setTextViewText(widgetEventDisable[i], "");
  				// Empty rows are still bound, sending ACTION_SHOW_VERSE with info -1.
  				setBtnReceive(views, widgetId, widgetEventDisable[i], ACTION_SHOW_VERSE, -1,  context, uriScheme);
  	  		}
  	  		views.setTextColor(widgetEventEnable[i],  getWidgetTextColor(context, widgetStyle));   
  	  		frRec++;
       	} 
  	  		
  		return pageIndex;
  	}	

	/**
	 * Shows the keypad panel, stores ebcvIndex as the selected book, and binds every key to a
	 * broadcast carrying its key code with ebcvIndex as info. handleEbcvClick then reads the book
	 * back from "customInfo".
	 */
	public static void onReceiveClickBibleCell(WxAppWidgetProvider wxProvider, RemoteViews views, int widgetId, int ebcvIndex, Context widgetContext, String uriScheme) {
		AxDebug.info(TAG, "onReceiveClickBibleCell setPanelCell widgetId=" + widgetId + " bibleIndex=" + ebcvIndex + " uriScheme=" + uriScheme);
   	  	
   	  	views.setViewVisibility(R.id.xmlWidgetEBCVPanel, View.VISIBLE);		
   	  	wxProvider.mWxData.selectedBibleIndex = ebcvIndex;
   	  	
   		// Both the close button and the panel itself send ACTION_EBCV_CLOSE.
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEBCVClose,  ACTION_EBCV_CLOSE, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEBCVPanel,  ACTION_EBCV_CLOSE, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv1 ,   ACTION_EBCV_1, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv2 ,   ACTION_EBCV_2, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv3 ,   ACTION_EBCV_3, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv4 ,   ACTION_EBCV_4, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv5 ,   ACTION_EBCV_5, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv6 ,   ACTION_EBCV_6, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv7 ,   ACTION_EBCV_7, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv8 ,   ACTION_EBCV_8, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv9 ,   ACTION_EBCV_9, ebcvIndex, widgetContext, uriScheme); 
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcv0 ,   ACTION_EBCV_0, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcvC ,   ACTION_EBCV_C, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcvAC ,  ACTION_EBCV_AC, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcvColon, ACTION_EBCV_COLON, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcvSlash, ACTION_EBCV_SLASH, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcvNote,  ACTION_EBCV_NOTE, ebcvIndex, widgetContext, uriScheme);
   		setBtnReceive(views, widgetId, R.id.xmlWidgetEbcvBible, ACTION_EBCV_BIBLE, ebcvIndex, widgetContext, uriScheme);
   		
	}

	/**
	 * Asks every placed widget of providerClass to redraw by broadcasting ACTION_REFRESH_FULL.
	 */
	public static void runFullRefresh(Context context, String uriScheme, Class<?> providerClass) {
		AxDebug.debug(Wx4455AppWidgetProvider.LOG_TAG, "### FULL REFRESH "+ uriScheme + "," + providerClass.getSimpleName());
		broadcastUpdateAppWidget(context, ACTION_REFRESH_FULL, uriScheme, providerClass);
	}	

	public static void setBtnReceive(RemoteViews views, int widgetId, int id, int extra, int info, Context context, String uriScheme) {
		String strInfo =  String.valueOf(info);
		// An invalid id is only logged; the binding still goes ahead.
		if ((widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) || (widgetId == 888888))
			AxDebug.debug(TAG, "Invalid AppWidgetId");
			
		
		Intent intentUpdate = new Intent();
		// explicit to the widget's own provider: Android 8+ delivers no implicit broadcast to a manifest receiver
		AppWidgetProviderInfo providerInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
		// When the manager has no info for widgetId, the intent is left without a component.
		if (providerInfo != null) intentUpdate.setComponent(providerInfo.provider);
		intentUpdate.putExtra(UNIQUE_ID, getUniqueId(widgetId));   //make this widget unique
		intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intentUpdate.putExtra("customExtras", extra);
		intentUpdate.putExtra("customInfo",strInfo);

		// the view id and info in the data uri keep each button's pending intent distinct
		Uri data = Uri.withAppendedPath(Uri.parse(uriScheme +"://widget/" + id + "/" + strInfo), String.valueOf(widgetId) );
		intentUpdate.setData(data);

		// The request code is the widget id. FLAG_UPDATE_CURRENT replaces the extras of an
		// existing PendingIntent with the same intent identity, and FLAG_IMMUTABLE stops the
		// sender from changing the intent.
		PendingIntent pendingIntentUpdate = PendingIntent.getBroadcast(context, widgetId, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(id, pendingIntentUpdate);
	}	
	
	/**
	 * Binds a view to open appClass directly. The call intent has no data URI, so within one
	 * widget all buttons aimed at the same activity class share one PendingIntent, and the extras
	 * from the latest call apply to all of them.
	 */
	public static void setBtnToPopApp(Context context, int widgetId, RemoteViews views, int id, int extra, String info, Class<?> appClass) {
		PendingIntent intent = PendingIntent.getActivity(context, widgetId,getCallIntent(context, appClass, extra, info, widgetId), PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(id, intent);
	}	

	/**
	 * Shows the text from MyBroadcastReceiver.getTodayGoldenSentence in the active verse view;
	 * tapping it opens BxActivity with WIDGET_ASK_TODAY_VERSE.
	 */
	public static void updateTodayVerse(Context context, int widgetId, RemoteViews views) {


		String panelContent = "";			
		panelContent = MyBroadcastReceiver.getTodayGoldenSentence(false, false);
		
		Wx4455AppWidgetProvider.updateViews(views, R.id.xmlWidgetActiveVerse);
		views.setTextViewText(R.id.xmlWidgetActiveVerse, panelContent);
		setBtnToPopApp(context, widgetId, views, R.id.xmlWidgetActiveVerse, R.id.WIDGET_ASK_TODAY_VERSE, "", BxActivity.class);
	}	
	
	
	/**
	 * Shows one pinned note, looked up by msgID, in the active message view and binds it to
	 * ACTION_MSG_EDIT; an id with no record shows empty text.
	 */
	private void updatePin(Context context, RemoteViews views, int widgetId, int msgID) {

		String panelContent = "";		

		List<ContentValues> records = MyDB.getDB().getNotepadRecordByMsgID(msgID);
		boolean isWarningShow;

		if (records.size() > 0) {
			ContentValues cv = records.get(0);
			panelContent = cv.getAsString("Content");
			// Removes paragraph and line-break tags such as "<p>", "</p>", "<p class=x>" and
			// "<br>" before the text is turned into a span.
			panelContent = panelContent.replaceAll("\\<.?p>|\\<p.*?>|\\<.?br>", "");	
			boolean isLocked = cv.getAsString("Type").equals("L") || cv.getAsString("Type").equals("PL");
			isWarningShow = MyBasePref.getBool(context, R.string.bxKeyNotePasswordEnable,false) && isLocked;
		} else {
			isWarningShow = false;
		}
		
		// Keeps at most the first 256 characters: a 300-character note is cut to 256, and shorter
		// text is left as it is.
		if (panelContent.length() == 0) panelContent = "";
		else if (panelContent.length() < 256) panelContent = panelContent.substring(0, panelContent.length());
		 else		                  panelContent = panelContent.substring(0, 256);
		Spanned span = MySpan
				.str2Span(context, panelContent, true, true, false);
		
		AxDebug.debug(Wx4455AppWidgetProvider.LOG_TAG, "Msg:" + panelContent);
       	if (isWarningShow){
       		String strPwd = context.getResources().getString(R.string.PasswordLocked);
       		views.setTextViewText(R.id.xmlWidgetActiveMsg, String.format(strPwd, span.toString().substring(0, Math.min(MyConst.PREF_PASSCODE_SHOW_CHARACTERS, span.toString().length()))));
       	}else              views.setTextViewText(R.id.xmlWidgetActiveMsg, span );
   		
   		Wx4455AppWidgetProvider.updateViews(views, R.id.xmlWidgetActiveMsg);

		setBtnReceive(views, widgetId, R.id.xmlWidgetActiveMsg, ACTION_MSG_EDIT, msgID, context, mWxData.uriScheme);
	}
		
	/**
	 * Waits for initData to set wxBaseService, checking again every 200 ms for counters 0 to 9,
	 * then hands over to loopOnReceiveDo; after ten misses it stops without touching the widget.
	 */
	private void updateRemoteViewsLoop(final int  counter){		
		if (mWxData.wxBaseService != null) loopOnReceiveDo(0);
		else if (counter < 10){
			AxDebug.info(TAG, "update is in looping counter=" + counter);
			AxTools.runLater(200,  new Runnable(){
				@Override
				public void run() {
					updateRemoteViewsLoop(counter+1);
			}});
		}
	}
	
	// true when the same click action comes again within 550 ms; only a day cell (11) and a pinned note are tracked
	protected boolean isDoubleClick(int clickActionCode){
		// Any other code clears the stored action, so a tap elsewhere between two taps breaks the
		// pair. Trace: a note tap at 1000 ms stores the code and time; a second at 1400 ms gives
		// an interval of 400, which is at most 550, so it returns true; a third at 2200 ms gives
		// 800 and returns false.
		boolean isDouble = false;
		if (clickActionCode != 11 && clickActionCode != ACTION_MSG_CLICK_CELL){
			mWxData.lastClickActionCode = -1;
			return false;
		}
		
		Calendar now = Calendar.getInstance();
		if (mWxData.lastClickActionCode == clickActionCode){
			if (mWxData.lastClickTimeStamp == null) mWxData.lastClickTimeStamp = Calendar.getInstance();
			long interval = now.getTimeInMillis() - mWxData.lastClickTimeStamp.getTimeInMillis();
			mWxData.lastClickTimeStamp = now;
			if (interval <= 550) isDouble = true;
		}
		mWxData.lastClickActionCode = clickActionCode;
		mWxData.lastClickTimeStamp = now;
		return isDouble;
	}
	
	/**
	 * An empty "customInfo" gives msgID -1, which shows today's verse instead of a note. Two quick
	 * taps on the same note open it in NxActivity, while a single tap shows it through updatePin.
	 */
	protected void onReceiveClickMsgCell(Intent intent, RemoteViews views, int widgetId){
		String info = intent.getStringExtra("customInfo");
		int msgID = info.equals("") ? -1 : Integer.valueOf(info);
		
		AxDebug.debug(Wx4455AppWidgetProvider.LOG_TAG, "MsgID:" + msgID);
		if (msgID != -1){
			// isDoubleClick is the left operand, so it runs on every tap and keeps its timestamp
			// current. The tap counts as double only when the previous tap also hit this msgID,
			// which is stored at the end.
			if (isDoubleClick(ACTION_MSG_CLICK_CELL) && mWxData.clickedMsgID == msgID){
				AxDebug.debug(Wx4455AppWidgetProvider.LOG_TAG, "Double Click");
				callActivityAndResetPanels(appContext, NxActivity.class, R.id.CALL_MSG_EDIT, String.valueOf(msgID), widgetId, views, mWxData);
			}
			else updatePin(appContext, views, widgetId, msgID);
		}
		else updateTodayVerse(appContext, widgetId, views);
		mWxData.clickedMsgID = msgID;
	}
	
	/**
	 * Shows the calendar instances of pDay in the six dialog rows for one page. A first pass
	 * counts instances that overlap the day, and page count and wrapping follow the pinned-page
	 * rules. A second pass skips earlier pages and fills rows with the time in the theme colour
	 * plus the title from column 2. When the cursor holds exactly one row, that event opens in
	 * ExActivity instead, or a toast appears when no calendar exists.
	 */
	protected void updateDayDialog(Context context, RemoteViews views, int widgetId, Calendar pDay, int pageIndex){
		
		long frDate = MyCalendarUtil.getFrIncludeDay(pDay).getTimeInMillis(); 		
		long toDate = MyCalendarUtil.getToIncludeDay(pDay).getTimeInMillis();
		Cursor c = MyCalendarUtil.getInstanceCursor(context, frDate, toDate, "", AxTools.getPrefStr("prefCxWidgetCalendars",""));
		
		int recordsSize = 0;
		if (c != null && c.moveToFirst()) {
			do {
				if (MyCalendarUtil.withinRange(Long.parseLong(c.getString(0)), Long.parseLong(c.getString(1)),
						!c.getString(3).equals("0"), frDate, toDate) != 0)
					recordsSize++;
			} while (c.moveToNext());
		}
		
		int totPage = recordsSize / NBR_OF_RECORDS_IN_PAGE;
		if (totPage * NBR_OF_RECORDS_IN_PAGE != recordsSize) totPage++;
		if (totPage < 1) totPage = 1;
		
		if (pageIndex < 0) pageIndex = totPage-1;
		else if (pageIndex > totPage-1) pageIndex = 0;
		
		AxDebug.debug(Wx4455AppWidgetProvider.LOG_TAG, "Nbr Of Records = " + recordsSize + " TotPage:" + totPage + " PageIndex:" + pageIndex);
		dialogPageIndex = pageIndex;
		views.setTextViewText(R.id.xmlWidgetDialogPageNbr, String.valueOf(pageIndex+1) + " / " + String.format("%d", totPage));
		
		// time colour as RGB hex, without the alpha byte
		String hhmmColor = Integer.toHexString(MyTheme.getColor(context, R.color.widgetDialogContentHHMM));
		// Integer.toHexString of an opaque colour gives eight digits with alpha first; for
		// example, 0xFF336699 gives "ff336699", and "336699" is kept for the font tag.
		if (hhmmColor.length() > 6) hhmmColor = hhmmColor.substring(2, hhmmColor.length());
		
		int frRec = NBR_OF_RECORDS_IN_PAGE * pageIndex;
		int cell = 0;
		if (c != null && c.moveToFirst()) {
			if (c.getCount() == 1) {
				if (MyCalendarUtil.getCalendars(context).length > 0)
					callActivityAndResetPanels(context, ExActivity.class, R.id.CALL_EVENT_EDIT, String.valueOf(c.getInt(4)), widgetId, views, mWxData);
				else
					Toast.makeText(context, R.string.MsgCalendarNoDefault, Toast.LENGTH_SHORT).show();
				c.close();
				return;
			}
			
			// skip the records shown on the previous pages
			int skipped = 0;
			// Advances the cursor until frRec overlapping rows have been passed; rows outside the
			// day are stepped over without counting. On page 1, with frRec 6, it stops on the row
			// after the sixth overlapping one.
			while (skipped < frRec) {
				if (MyCalendarUtil.withinRange(Long.parseLong(c.getString(0)), Long.parseLong(c.getString(1)),
						!c.getString(3).equals("0"), frDate, toDate) != 0)
					skipped++;
				if (!c.moveToNext()) break;
			}
			
			Calendar cc = Calendar.getInstance();
			// Fills rows until the cursor ends or six rows are used; all-day instances show no
			// time prefix. A click sends ACTION_DAY_DIALOG_EDIT with the event id from column 4.
			do {
				cc.setTimeInMillis(Long.parseLong(c.getString(0)));
				boolean isAllDay = !c.getString(3).equals("0");
				if (MyCalendarUtil.withinRange(Long.parseLong(c.getString(0)), Long.parseLong(c.getString(1)),
						isAllDay, frDate, toDate) != 0) {
					views.setViewVisibility(widgetDialogEnable[cell], View.VISIBLE);
					views.setViewVisibility(widgetDialogDisable[cell], View.GONE);
					views.setTextViewText(widgetDialogEnable[cell], MyHtml.fromHtml("<font color='#" + hhmmColor + "'>"
							+ (isAllDay ? "" : MyTime.sdf_HHMM.format(cc.getTime()) + " ") + "</font>" + c.getString(2)));
					setBtnReceive(views, widgetId, widgetDialogEnable[cell], ACTION_DAY_DIALOG_EDIT, c.getInt(4), context, mWxData.uriScheme);
					cell++;
				}
			} while (c.moveToNext() && cell < NBR_OF_RECORDS_IN_PAGE);
		}
		
		// Leftover rows are hidden and bound with info -1, so they send the edit action without an
		// event.
		for (; cell < NBR_OF_RECORDS_IN_PAGE; cell++) {
			views.setViewVisibility(widgetDialogEnable[cell], View.GONE);
			views.setViewVisibility(widgetDialogDisable[cell], View.VISIBLE);
			views.setTextViewText(widgetDialogDisable[cell], "");
			setBtnReceive(views, widgetId, widgetDialogEnable[cell], ACTION_DAY_DIALOG_EDIT, -1, context, mWxData.uriScheme);
			AxDebug.info(Wx4455AppWidgetProvider.LOG_TAG, "Dialog:" + cell);
		}
		if (c != null) c.close();
	}
	
	/**
	 * Records the clicked day for this widget in lastWidgetID and lastDay, adding an entry the
	 * first time, then draws the month through Wx4455AppWidgetProvider.updateCalendarView.
	 */
	protected void updateCalendarPage(Context context, RemoteViews views, int widgetId, WxData data, String uriScheme){
		int p = lastWidgetID.indexOf(String.valueOf(widgetId));
		if (p >= 0) {
			lastDay.set(p, MyTime.sdf_YYYYMMDD.format(data.clickedDay.getTime()));
		} else {
			lastDay.add(MyTime.sdf_YYYYMMDD.format(data.clickedDay.getTime()));
			lastWidgetID.add(String.valueOf(widgetId));
		}
		Wx4455AppWidgetProvider.updateCalendarView(context, views, widgetId, data.clickedDay, mWxData.colorStyle, uriScheme);
	}
	
	/**
	 * For each valid id, builds a ref without an intent, prepares the widget's WxData, and pushes
	 * views only when onUpdateDo returns true.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		AxDebug.debug(this, "ON UPDATE ### NbrOfWidgetID="+ appWidgetIds.length + "(" + getClass().getName() + ")");
		appContext = context;				
		MyApp.init(context);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);	
		for (int id: appWidgetIds){
			if (id != AppWidgetManager.INVALID_APPWIDGET_ID){
				ReceiveRef ref = new ReceiveRef(context, id, getLayoutId());
				initData(context, id, getServiceClass());
				if (onUpdateDo(ref))
				    widgetManager.updateAppWidget(ref.widgetID,  ref.views);
			}
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);	
	}

	/**
	 * Runs the superclass first, then ignores the broadcast while isMyAppInitFinish is false or
	 * the widget id is invalid. Otherwise it builds the ref, saves it for delayed retries and
	 * prepares WxData.
	 */
	@Override
	public void onReceive(Context context, Intent intent){
		
		super.onReceive(context, intent);
		if (!isMyAppInitFinish){
			AxDebug.warn(this, "STILL INIT APP");
			return;
		}
		
		appContext = context;				
		if (isInvalidWidget(intent)){
			AxDebug.debug(this, "ON RECEIVE ### " + getClass().getName() + "(invalid widgetId)");
			return;
		}
			
		ReceiveRef receiveRef = new ReceiveRef(context, intent, getLayoutId());
		this.receiveRef = receiveRef;
		AxDebug.debug(this, "ON RECEIVE ### widgetID:" +
				receiveRef.widgetID + " action=" + receiveRef.widgetAction +  " serviceClass=" + getServiceClass().toString());
		
		initData(context, receiveRef.widgetID, getServiceClass());
		// With the Wx44 or Wx55 helper, initData has already bound the provider, so onReceiveDo
		// runs at once and views are not pushed here. Other helpers go through loopOnReceiveDo,
		// which pushes the views itself.
		if ((getServiceClass().toString().equals(Wx44AppWidgetProvider.Wx44WidgetUpdate.class.toString()) ||  getServiceClass().toString().equals(Wx55AppWidgetProvider.Wx55WidgetUpdate.class.toString()))  ){
			onReceiveDo(receiveRef);
		}else  loopOnReceiveDo(0);
		
	}


	/**
	 * Updates the keypad text in mWxData.ebcvResult from one key press and shows it in the result
	 * view. Digits are appended, the colon key appends ":", the slash key appends "-", C removes
	 * the last character and AC clears the text. The note and Bible keys open a reference built
	 * from the text.
	 */
	protected void handleEbcvClick(ReceiveRef ref){
		
			if (!mWxData.ebcvResult.equals(""))  mWxData.ebcvResult = mWxData.ebcvResult.replace(" ", "");			     
			if (ref.widgetAction >= ACTION_EBCV_0 && ref.widgetAction <= ACTION_EBCV_9)
			      mWxData.ebcvResult  = mWxData.ebcvResult + String.valueOf(ref.widgetAction - ACTION_EBCV_DIGIT_BASE);
			else switch (ref.widgetAction) {
			case ACTION_EBCV_COLON: mWxData.ebcvResult = mWxData.ebcvResult + ":"; break;
			case ACTION_EBCV_SLASH: mWxData.ebcvResult = mWxData.ebcvResult + "-"; break;
			case ACTION_EBCV_C: if (mWxData.ebcvResult.length() > 0) 
				                     mWxData.ebcvResult = mWxData.ebcvResult.substring(0, mWxData.ebcvResult.length()-1);
				                break;
		    case ACTION_EBCV_AC: mWxData.ebcvResult = ""; break;			
			case ACTION_EBCV_NOTE:	
			case ACTION_EBCV_BIBLE: 
				// With no text entered, these keys open chapter 1 verse 1.
				if (mWxData.ebcvResult.equals("")) mWxData.ebcvResult = "1:1";


				String editionCode = MyDB.getDefaultEditionCode();
				String info = ref.intent == null? "" :  ref.intent.getStringExtra("customInfo");
				// "customInfo" holds the book index bound by onReceiveClickBibleCell. Adding one
				// gives the number passed to getBookAbbrev and getMultipleVerse, so index 0
				// becomes 1, and an empty string gives 0.
				int bibleIndex = info.equals("") ? -1 : Integer.valueOf(info);
				bibleIndex = bibleIndex +1;
				 

				//a chapter number alone refers to its first verse
				try{
					// Example: "3" parses and prints back as "3", so it becomes "3:1"; "03" prints
					// as "3" and stays unchanged; "3-5" fails to parse and also stays unchanged.
					if (!mWxData.ebcvResult.contains(":") && !mWxData.ebcvResult.contains(";")){
						if (String.valueOf(Integer.parseInt(mWxData.ebcvResult)).equals(mWxData.ebcvResult)){
							mWxData.ebcvResult = mWxData.ebcvResult + ":1";
						}
					}
				}catch (Exception e){}

				AxDebug.debug(this,"call 1=>"+mWxData.ebcvResult);
				
				String bookAbbrev = MyDB.getDB().getBookAbbrev(MyDB.getLocalEditionCode(editionCode), bibleIndex);
				// When getMultipleVerse finds no verses, the method returns before opening
				// anything or updating the result view.
				if (MyEBCV.getMultipleVerse(appContext, mWxData.ebcvResult, bibleIndex,  bookAbbrev) == null) return;

				// The activity receives the edition code, book abbreviation and reference,
				// separated by spaces.
				info = editionCode + " " + bookAbbrev + " " + mWxData.ebcvResult;
				AxDebug.debug(this,"call 2=>"+info);
				
				if (ref.widgetAction == ACTION_EBCV_NOTE)
					callAppEditor(ref, info );
				else 
					callAppBible(ref, info  );

				ref.views.setTextViewText(R.id.xmlWidgetEBCVresult, mWxData.ebcvResult);
				break;
			default:
				break;
			}
			
			ref.views.setTextViewText(R.id.xmlWidgetEBCVresult, mWxData.ebcvResult);						
	}	
	
	/**
	 * Opens the main app on a day with several events, the event-add screen on a day with none,
	 * and the event editor on a day with exactly one. A null day means today.
	 */
	public void callAppSpecificDate(ReceiveRef ref, Calendar pNewDay){
			 
		 Calendar thisday;
		 if (pNewDay == null) thisday = Calendar.getInstance();
		 else 			      thisday = pNewDay;
		 
		 String eventId = getEventId(thisday);
			 
		if (eventId == null)
			 callActivityAndResetPanels(appContext, MainActivity.class, R.id.WIDGET_ASK_DATE, MyTime.sdf_YYYYMMDD.format(thisday.getTime()), ref.widgetID, ref.views, mWxData);
		else if (eventId.contentEquals(""))
			 callActivityAndResetPanels(appContext, ExActivity.class,   R.id.CALL_EVENT_ADD, MyTime.sdf_YYYYMMDD.format(thisday.getTime()), ref.widgetID, ref.views, mWxData);
		else 
			 callActivityAndResetPanels(appContext, ExActivity.class,  R.id.CALL_EVENT_EDIT, eventId, ref.widgetID, ref.views, mWxData);
	}	
	
	/**
	 * Snapshot of one update or broadcast: the context, the widget id, a fresh RemoteViews for the
	 * subclass layout, and the decoded extras. Because views starts empty each time, the widget is
	 * redrawn from its layout plus whatever this handling sets.
	 */
	public static class ReceiveRef  {
		
		 public final Context context;
		 public final Intent intent;
	     public final String widgetInfo;
	     public final String intentAction;
         public final int widgetID;
         public final RemoteViews views;
         public final AppWidgetManager appMgr;
         public int widgetAction;	         	         
             
         public ReceiveRef(Context context, Intent intent, int layoutId){
        	     this.context  = context;
        	     this.intentAction = intent.getAction();
                 this.views =  new RemoteViews(this.context.getPackageName(), layoutId);
                 this.appMgr = AppWidgetManager.getInstance(this.context);
                 this.intent = intent;
         	 	 // A missing id or action reads as 0.
         	 	 this.widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);	        
         	 	 this.widgetAction = intent.getIntExtra("customExtras",0);
     
         	 	 // widgetInfo is null when the broadcast has no "customInfo".
         	 	 this.widgetInfo =   intent.getStringExtra("customInfo");         		 					
        }          
         
         
         /**
          * Used by onUpdate: there is no intent, the action and info strings are empty, and the
          * action code is 0.
          */
         public ReceiveRef(Context context, int widgetID, int layoutId){
        	     this.context  = context;
        	     this.intentAction = "";
                 this.views =  new RemoteViews(this.context.getPackageName(), layoutId);
                 this.appMgr = AppWidgetManager.getInstance(this.context);
                 this.widgetID = widgetID;
                 this.intent = null;
         	 	 this.widgetAction = 0;	 
         	 	 this.widgetInfo =   "";         		 					
        }  
    }
	

	
	/**
	 * Mutable per-widget state shared through mWxDatas. It holds the page mode and style, the
	 * clicked day and note, double-click tracking, keypad text and selected book, and the bound
	 * helper, provider and URI scheme.
	 */
	public static class WxData {

		public int widgetId;
		public int colorStyle = 0;
		public int showPage = SHOW_PAGE_NONE;
		public int showBible  = SHOW_BIBLE_OLD; //default old version
        public int pagePinIndex  = 0;
		public String bibleFontSize = "";
		
        //calendar     
		public Calendar clickedDay = Calendar.getInstance();  		
		/**
		 * Null until the first tracked tap; together with lastClickActionCode it forms the state
		 * that isDoubleClick reads and writes.
		 */
		public Calendar lastClickTimeStamp;
		public int lastClickActionCode = -1;        
		public int clickedMsgID = -1;
		
		public Calendar     panelDay = Calendar.getInstance();
		public String ebcvResult = "";
		public MyCalendarUtil.MyDayEvents[] events;
		
		/**
		 * -1 means no book is selected; each panel reset sets it back to -1.
		 */
		public int selectedBibleIndex = -1;
     	
		//internal
		public My2345WidgetUpdate wxBaseService;
		public WxAppWidgetProvider wxBaseProvider;
		public String uriScheme = "";

		
		public WxData(Context context, int widgetId,String pPrefName, Class serviceClass, WxAppWidgetProvider wxBaseProvider) {
			init(context, widgetId, pPrefName, serviceClass, wxBaseProvider );
		}
		
		/**
		 * Re-reads colour style and page mode from preferences on every call, so preference
		 * changes apply on the next broadcast; other fields keep their values.
		 */
		public void init(Context context, int widgetId,String pPrefName, Class serviceClass, WxAppWidgetProvider wxBaseProvider) {
			
			colorStyle  =  MyBasePref.getInt(context, R.string.gxKeyWidgetStyle, 0);
			showPage = AxTools.getPrefInt(pPrefName, SHOW_PAGE_BIBLE);						     
			this.widgetId = widgetId;
	        // The font size is chosen only once per WxData: "+1" when scaledDensity is 1 on a 600
	        // by 976 or 976 by 600 screen, and "+2" otherwise.
	        if (bibleFontSize.equals("")){
				bibleFontSize = "+2";
				if (Resources.getSystem().getDisplayMetrics().scaledDensity == 1){
	                if (AxTools.getScreenWidth() == 600 && AxTools.getScreenHeight() == 976)
				       bibleFontSize = "+1";
	                else if (AxTools.getScreenWidth() == 976 && AxTools.getScreenHeight() == 600)
	                    bibleFontSize = "+1";
				}
			}
		}
	}
	

}
