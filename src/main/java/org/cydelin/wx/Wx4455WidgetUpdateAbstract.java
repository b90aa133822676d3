/*
 * Renders one home-screen widget instance for a WxAppWidgetProvider and pushes the result through
 * AppWidgetManager. onStart saves the context and turns the broadcast receiver on, then requests a
 * redraw. updateAllWidgets coalesces repeated requests into one delayed run of mRunnable. That run
 * waits for baseProvider to be set, builds a fresh RemoteViews from the provider's layout, and
 * lets the static helpers in AsyncRemoteViews fill it from the provider's shared mWxData: colours,
 * page icons, buttons, today's verse, then the calendar, pin or Bible page chosen by showPage.
 * onStop clears the same WxData and turns the receiver off.
 */
package org.cydelin.wx;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.main.GxPrefActivity;
import org.cydelin.main.MainActivity;
import org.cydelin.myclass.My2345WidgetUpdate;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.nx.NxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;
import org.cydelin.wx.WxAppWidgetProvider.WxData;

//***********************************************************************************************
//*********** Updates the widget's view
//***********************************************************************************************
public abstract class Wx4455WidgetUpdateAbstract extends My2345WidgetUpdate {

	private static final String TAG = "Wx4455WidgetUpdateAbstract";
	
	/**
	 * Must be set before mRunnable can draw anything; while it is null the run only reschedules
	 * itself.
	 */
	public WxAppWidgetProvider baseProvider;  //Provider whose mWxData (uriScheme, widgetId, showPage and colorStyle) is rendered
	
	/**
	 * Rebuilt on every successful run of mRunnable, wrapping the remoteViews built in that same
	 * run.
	 */
	public AsyncRemoteViews asyncRemoteViews;	
    
	/**
	 * Replaced with a new instance from the provider's layout on each run, so every push starts
	 * from the bare layout rather than from a previous update.
	 */
	private RemoteViews 	  remoteViews;  
	

	@SuppressWarnings("deprecation")
	private void onOreoStart(){
		// Resetting the counter gives each start a full set of 30 retries while the provider is
		// still missing.
		counter=0;
		updateAllWidgets();
	}
	
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * mRunnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Number of retries made while baseProvider is null; capped at 30 in mRunnable and reset to 0
     * by onOreoStart and by the first run that finds the provider.
     */
    private int counter;
    private Runnable mRunnable = new Runnable() {
   		public void run() {
   			
   			// Retry path: while fewer than 30 attempts have been made, AxTools.runLater is asked
   			// to call updateAllWidgets with a delay of 200, which then posts this runnable again
   			// after another 300 ms. After the 30th attempt nothing more is scheduled until
   			// onOreoStart or another updateAllWidgets call.
   			if (baseProvider==null){
    			Log.e(TAG, "Cannot start yet ... wait for service "+counter);
   				if (counter<30){
    				counter++;
   	  				AxTools.runLater(200l, new Runnable(){
   	  				    @Override
   						public void run() {
   							updateAllWidgets();
   						}
   	  				});
    			}
    			
    			return;
    		}else if (counter>0){
    			counter=0;
    			Log.e(TAG, "Cannot start yet ... wait for service CONNECTED");
    		}    		
    		
    		// Page 1 is replaced by the page stored under the provider's preference name,
    		// defaulting to 2 (calendar). Later steps handle only pages 2, 3 and 4.
    		if (baseProvider.mWxData.showPage == 1)
    			baseProvider.mWxData.showPage = AxTools.getPrefInt(baseProvider.getPrefName(), 2);
    		
  			AxDebug.info(TAG, "Start Remote Service");
   			
	        remoteViews = new RemoteViews(mContext.getPackageName(), baseProvider.getLayoutId());
	        asyncRemoteViews = new AsyncRemoteViews(mContext, remoteViews, baseProvider);
	        
			Context context = mContext.getApplicationContext();
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        // Lists every placed instance of this provider's class, not only the one described by
	        // mWxData.
	        int[] myWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, baseProvider.getClass()));

			//Specific settings for every widget 
        	AxDebug.debug(TAG, "nbr. Of widgets="+myWidgetIds.length);
			
        	for (int widgetID:myWidgetIds) {
	    	   // Id 0 is AppWidgetManager's invalid id and is skipped. Only the instance matching
	    	   // mWxData.widgetId gets its content built, with isUpdateAll true so colours,
	    	   // buttons and the verse are included.
	    	   if ((widgetID!=0)&&(baseProvider.mWxData.widgetId==widgetID)) {    	 
	    	       AxDebug.debug(TAG, "widgetId="+widgetID+" uriScheme="+baseProvider.mWxData.uriScheme+" pageNbr:"+baseProvider.mWxData.showPage);
	    	       AsyncRemoteViews.pushUpdateForEachWidgetID(context, baseProvider, remoteViews, true);
	    	   }
		    }
	                
	        try{
	        	// The same RemoteViews goes to every id from the list. If no id matched
	        	// mWxData.widgetId, these views hold only what the layout defines.
	        	widgetManager.updateAppWidget(myWidgetIds, remoteViews);
	        }catch(Exception e) {
		        // Fallback when the full update throws: each id gets a partial update with the
		        // same views, and any second failure is ignored.
		        try{
		        	for (int widgetID:myWidgetIds){
		        		widgetManager.partiallyUpdateAppWidget(widgetID, remoteViews);
		        	}
		        }catch(Exception e2){}
	        }
   		}
    };    
	
    /**
     * mContext must be set here before onOreoStart, because mRunnable and onStop both use it.
     */
    public void onStart(Context context){
	   	this.mContext = context;    	
		MyApp.init(context);
		MyBroadcastReceiver.setReceiverOn(context);
	    
	   	onOreoStart();
    }

	/**
	 * Clears the scheme and the provider and service references held in the shared WxData. Uses
	 * the mContext saved by onStart, so onStart must have run first.
	 */
	public void onStop(WxData wxData){
		      
        wxData.uriScheme  = "";
    	wxData.wxBaseProvider = null;
    	wxData.wxBaseService = null;
		
		MyBroadcastReceiver.setReceiverOff(mContext);
		
	}  	
	
	//Signal to update all screens
    public void updateAllWidgets(){
    	
   		// Removing the pending run before posting again debounces bursts: several calls within 300
   		// ms lead to a single run 300 ms after the last one.
   		mHandler.removeCallbacks(mRunnable);
  		mHandler.postDelayed(mRunnable, 300);
    }

	protected abstract void updateEvents(MyCalendarUtil.MyDayEvents[] events);

	/**
	 * Returns this same object, so callers holding it reach the running updater directly.
	 */
	public Wx4455WidgetUpdateAbstract getService(){
		return this;
	}
	
    protected abstract Class<?> getProviderClass();


	//********************************************************************
	//*** Will build everything that is to be show on the screens
	//*** Can be called from differents classes
	//********************************************************************
	public static class AsyncRemoteViews {
		    	        
		/**
		 * The helpers below are static and work only on their parameters. These instance fields
		 * just keep the views, the provider and that provider's WxData together for callers that
		 * hold an instance.
		 */
		public  RemoteViews         mRemoteViews;
		public  WxAppWidgetProvider mWxBaseProvider;
	    private Context     	    mContext;
	    private WxAppWidgetProvider.WxData wxData;
	        
	    public AsyncRemoteViews(Context mContext, RemoteViews remoteViews, WxAppWidgetProvider mWxBaseProvider) {
	            this.mRemoteViews = remoteViews;
	            this.mContext = mContext;	      
	            this.mWxBaseProvider = mWxBaseProvider;
	            // Keeps the WxData object the provider held at construction; if the provider later
	            // gets a new mWxData, this field still points at the old one.
	            this.wxData = mWxBaseProvider.mWxData; 
	    }
	
	    //**************************************************************
	    //****  Presenting the calendar dates on the screen
	    //****  Also sets the upper left button TODAY
	    //**************************************************************
	    private static void doUpdateCalendar(Context context, RemoteViews remoteViews, WxData wxData){
			
	        //For today button
	        remoteViews.setTextViewText(R.id.xmlTodayMMM, context.getString(R.string.WordToday));		    	        

    		//Set with no events if no permission
    		if (MyPermission.getInstance().checkPermission(context, 4, true)){
	            // Events are filled only when permission check 4 passes. Otherwise wxData.events
	            // keeps its previous value and the calendar cells keep what the layout or
	            // resetPanels left. Calendar.MONTH is zero-based, hence the +1 in the log.
	            AxDebug.info(context, "panelDay="+(wxData.panelDay.get(Calendar.MONTH)+1)+"/"+wxData.panelDay.get(Calendar.DAY_OF_MONTH));
			    wxData.events  = Wx4455AppWidgetProvider.fillCalendarPanel(context, remoteViews, wxData.widgetId, wxData.uriScheme, wxData);
	        }

	    }

	    
		//***************************************************************************
		//********************  BIBLE  SPECIFIC *****************************************
		//***************************************************************************
		private static void doUpdateBible(Context context, RemoteViews remoteViews, WxData wxData) {
		    
			//Preparing the days
	    	MyDB DB = MyDB.getDB();		    	
			// Books come from the default edition's records in list order. The Old Testament
			// branch reads positions 0 to 38, so the list needs at least 39 entries, and the grid
			// needs at least 40 cells (39 books plus the final switch cell).
			String edition = MyDB.getDefaultEditionCode();
			List<ContentValues> bibleGuide = DB.getBooksRecords(edition);
			int col;
			if (wxData.showBible==0){ //ShowOT
				// Example with a 42-cell grid: cells 0 to 38 show the first 39 books, cells 39 and
				// 40 are blank, and cell 41 shows the New Testament label with index 88.
				col = 0;
				for (int index=0;index<39;index++){
					ContentValues detail = bibleGuide.get(index);
					setBibleGrid(context, remoteViews, wxData, Wx4455AppWidgetProvider.widgetCalendarDay[col++], index, detail.getAsString("Abbrev"), detail.getAsString("Name"));
				}
				for (int index=39;index<Wx4455AppWidgetProvider.widgetCalendarDay.length-1;index++)
					setBibleGrid(context, remoteViews, wxData, Wx4455AppWidgetProvider.widgetCalendarDay[col++], index, null, "");
				// The last cell always switches testament: its abbrev is the localized label and
				// its title is empty, so setBibleGrid draws it in plain colour and binds action 11
				// with index 88 (99 in the other branch).
				setBibleGrid(context, remoteViews, wxData, Wx4455AppWidgetProvider.widgetCalendarDay[Wx4455AppWidgetProvider.widgetCalendarDay.length-1],
						     88, context.getResources().getString(R.string.WordNewBible), "");
				
				
			}else{ //ShowNT 
				// New Testament branch: records from position 39 to the end fill cells starting at
				// 0. col is the next free cell after these records.
				col = 0;
				for (int index=39;index<bibleGuide.size();index++){
					ContentValues detail = bibleGuide.get(index);		                
					setBibleGrid(context, remoteViews, wxData, Wx4455AppWidgetProvider.widgetCalendarDay[col++], index, detail.getAsString("Abbrev"), detail.getAsString("Name"));
				}
				// The blank loop counts its index from 27 while writing cells from col onward.
				// With exactly 27 records after position 39, col is also 27, so both counters
				// advance together up to the last but one cell.
				for (int index=27;index<Wx4455AppWidgetProvider.widgetCalendarDay.length-1;index++)
					setBibleGrid(context, remoteViews, wxData, Wx4455AppWidgetProvider.widgetCalendarDay[col++], index, null, "");
				setBibleGrid(context, remoteViews, wxData, Wx4455AppWidgetProvider.widgetCalendarDay[Wx4455AppWidgetProvider.widgetCalendarDay.length-1],
						     99, context.getResources().getString(R.string.WordOldBible), "");
			}

			
	    }
	    /**
	     * title must not be null. An empty title draws only the abbrev, in black for colour style
	     * 1 and white otherwise. A non-empty title draws a coloured abbrev above a small title. A
	     * null abbrev marks a blank cell.
	     */
	    private static void setBibleGrid(Context context, RemoteViews remoteViews, WxData wxData, int widgetDay, int index, String abbrev, String title) {
	    	
	    	remoteViews.setTextColor(widgetDay, MyTheme.getColor(context, Wx4455AppWidgetProvider.getWeekdayTextActiveColor(wxData.colorStyle)));

	    	// The blank filler cells and the testament-switch cell both pass an empty title, so
	    	// both take this branch.
	    	if (title.equals("")){
	    		String bwColorName = (wxData.colorStyle == 1 ? "black" : "white");
	    		remoteViews.setTextViewText(widgetDay, MyHtml.fromHtml("<font size=\""+wxData.bibleFontSize+"\" color=\""+bwColorName+"\">" + (abbrev==null?"":abbrev) + "" + "</font><br></center>"));
	        }else{
	        	String colorName = (wxData.colorStyle == 1 ? "#669966" : "yellow");
	        	// The "CydelinVerse55" scheme sizes the text with big and small tags and ignores
	        	// bibleFontSize.
	        	if (wxData.uriScheme.equals("ArkistVerse55"))
	        		remoteViews.setTextViewText(widgetDay, MyHtml.fromHtml("<font color=\"" + colorName + "\"><big>" + (abbrev!=null?abbrev:"") + "</big></font>" + "<br>" + "<small>" + title + "</small></center>"));
	        	else	        	
	        		remoteViews.setTextViewText(widgetDay, MyHtml.fromHtml("<font size=\""+wxData.bibleFontSize+"\" color=\"" + colorName + "\">" + (abbrev!=null?abbrev:"") + "</font>" + "<br>" + "<small>" + title + "</small></center>"));
	        }
	            
		    // Blank cells get a transparent background and action 22. Book cells and the switch
		    // cell get the normal cell background and action 11. All of them pass their index, so
		    // the receiver can tell which cell was tapped.
		    if (abbrev==null){
		        remoteViews.setInt(widgetDay, "setBackgroundResource", R.color.transparent);	            
		        WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, widgetDay, 22, index, context, wxData.uriScheme);	            
		    }else{
		        remoteViews.setInt(widgetDay, "setBackgroundResource", R.drawable.widget_unselected_cell_normal_day);
		        WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, widgetDay, 11, index, context, wxData.uriScheme);	            
		    }
		}
	    


	    //****************************************************************
	    //*****************  BUTTONS and TEXT that are common for ALL PAGES
	    //*****************  Ex. Calendar, Bible, Pins, ...
	    //****************************************************************
	    private static void doUpdateGeneral(Context context, RemoteViews remoteViews, WxData wxData) {
	    	
		 	//************************************************
			//******************  PAGE for ALL MODES 
		 	//************************************************	        

		 	//Dialog panel buttons
	        WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetDialogPanel,       16,      -1, context, wxData.uriScheme);
		    // Each setBtnReceive pairs a view with a numeric action code that is sent back to the
		    // receiver for this widget id and scheme. -1 means no item index.
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetDialogPrevPage,    19,        -1, context, wxData.uriScheme);	    
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetDialogNextPage,    20,        -1, context, wxData.uriScheme);
		    	       
		    
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnCalendar, 1,    -1, context, wxData.uriScheme);	    	    	    
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnPin,      2,         -1, context, wxData.uriScheme);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnBible,    3,          -1, context, wxData.uriScheme);

		    // Unlike setBtnReceive, setBtnToPopApp opens an activity with a request id and an
		    // extra string argument.
		    WxAppWidgetProvider.setBtnToPopApp(context, wxData.widgetId, remoteViews, R.id.xmlWidgetActiveVerse,   R.id.WIDGET_ASK_TODAY_VERSE,  "", BxActivity.class);
		    
		    
		    // The app button's background is always set. Its tap target is bound only for pages 2,
		    // 3 and 4, each opening MainActivity with the request id for that page.
		    remoteViews.setInt(R.id.xmlWidgetBtnApp, "setBackgroundResource", R.drawable.widget_unselected_cell_normal_day);
		    switch(wxData.showPage){
		    case 3:		    	
		    	WxAppWidgetProvider.setBtnToPopApp(context, wxData.widgetId, remoteViews, R.id.xmlWidgetBtnApp,       R.id.WIDGET_ASK_NOTE, "", MainActivity.class);
		    break;
		    case 2:
		    	WxAppWidgetProvider.setBtnToPopApp(context, wxData.widgetId, remoteViews, R.id.xmlWidgetBtnApp,       R.id.WIDGET_ASK_CALENDAR, "", MainActivity.class);
		    	break;
		    case 4:
		    	WxAppWidgetProvider.setBtnToPopApp(context, wxData.widgetId, remoteViews, R.id.xmlWidgetBtnApp,       R.id.WIDGET_ASK_BIBLE, "", MainActivity.class);
		    break;
		    }
			
		    
		 	//************************************************
			//******************  PAGE CALENDAR / NOTES  
		 	//************************************************
		    WxAppWidgetProvider.setBtnToPopApp(context, wxData.widgetId, remoteViews, R.id.xmlWidgetBtnMemoConfig,   R.id.CALL_CONFIG,      String.valueOf(4),      GxPrefActivity.class);
		    // The memo config button passes "4" as its argument, while the event config button
		    // below passes the calendar page number.
		    WxAppWidgetProvider.setBtnToPopApp(context, wxData.widgetId, remoteViews, R.id.xmlWidgetBtnAddMemo,      R.id.CALL_MSG_ADD,      "", NxActivity.class);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnNextPage,              9,     -1, context, wxData.uriScheme);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnPrevPage,              10,     -1, context, wxData.uriScheme);
		    // Both refresh buttons, here and for events, send the same code 547.
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnMemoRefresh,           547,    -1, context, wxData.uriScheme);
		    

		    
		 	//************************************************
			//******************  PAGE CALENDAR / PIN  
		 	//************************************************
		    // *********  Calendars
		    int calendarPage= (wxData.showPage==2? 2: 1);
		    // Example: showPage 2 passes "2"; showPage 3 or 4 passes "1".
		    WxAppWidgetProvider.setBtnToPopApp(context, wxData.widgetId, remoteViews, R.id.xmlWidgetBtnEventConfig,   R.id.CALL_CONFIG,  String.valueOf(calendarPage),   GxPrefActivity.class);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnAddEvent,            21,  -1, context, wxData.uriScheme);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetThisMth,                6,  -1, context, wxData.uriScheme);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetFreeArea,               7,  -1, context, wxData.uriScheme);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlTodayMMM,                     23,  -1, context, wxData.uriScheme);	    
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnNextMth,             4,  -1, context, wxData.uriScheme);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnPrevMth,             5,  -1, context, wxData.uriScheme);
		    WxAppWidgetProvider.setBtnReceive(remoteViews, wxData.widgetId, R.id.xmlWidgetBtnEventRefresh,        547,  -1, context, wxData.uriScheme);	    

		    // *********  Week-headings
			Calendar sdfCalPeriod = Calendar.getInstance(); 
			// Calendar months are zero-based, so 01 means February. The time of day stays the
			// current one, which does not affect the weekday names.
			sdfCalPeriod.set(2013, 01, 01);  //Feb. 1st 2013 is a friday
			// Walking forward one day per heading from a known Friday gives the localized short
			// weekday names in the order Fri to Thu without depending on today's date.
			DateFormat sdf_dd_eee = MyTime.sdfEEE;
		    remoteViews.setTextViewText(R.id.xmlWidgetTitleFri,  sdf_dd_eee.format(sdfCalPeriod.getTime())); sdfCalPeriod.add(Calendar.DAY_OF_MONTH,1);
		    remoteViews.setTextViewText(R.id.xmlWidgetTitleSat,  sdf_dd_eee.format(sdfCalPeriod.getTime())); sdfCalPeriod.add(Calendar.DAY_OF_MONTH,1);			        
		    remoteViews.setTextViewText(R.id.xmlWidgetTitleSun,  sdf_dd_eee.format(sdfCalPeriod.getTime())); sdfCalPeriod.add(Calendar.DAY_OF_MONTH,1);
		    remoteViews.setTextViewText(R.id.xmlWidgetTitleMon,  sdf_dd_eee.format(sdfCalPeriod.getTime())); sdfCalPeriod.add(Calendar.DAY_OF_MONTH,1);
		    remoteViews.setTextViewText(R.id.xmlWidgetTitleTue,  sdf_dd_eee.format(sdfCalPeriod.getTime())); sdfCalPeriod.add(Calendar.DAY_OF_MONTH,1);
		    remoteViews.setTextViewText(R.id.xmlWidgetTitleWed,  sdf_dd_eee.format(sdfCalPeriod.getTime())); sdfCalPeriod.add(Calendar.DAY_OF_MONTH,1);
		    remoteViews.setTextViewText(R.id.xmlWidgetTitleThu,  sdf_dd_eee.format(sdfCalPeriod.getTime()));

	    }
	    
	    
	    //*********************************************************
	    //***************  All icons are painted as white, where 
	    //*************** required they are repainted
	    //*********************************************************
	    private static void doUpdateIconColors(Context context, RemoteViews remoteViews, WxData wxData) {
	    
		    // Style 0 and style 1 have their own background, shadow and subtitle colours. Any
		    // other value falls to the third set.
		    int alphaColor = WxAppWidgetProvider.getWidgetTextColor(context, wxData.colorStyle);
			
		    int textGray;
			int imageViewBkgID;
			int imageViewShadowC;
			switch(wxData.colorStyle){
			case 0:
				textGray = MyTheme.getColor(context, R.color.widget1SubtitleText);
				imageViewBkgID  = R.drawable.widget1_bkg;
				imageViewShadowC = R.color.widget1BkgShadow;
				break;
			case 1:
				textGray = MyTheme.getColor(context, R.color.widget2SubtitleText);
				imageViewBkgID  = R.drawable.widget2_bkg;
				imageViewShadowC = R.color.widget2BkgShadow;
				break;
			default:
				textGray = MyTheme.getColor(context, R.color.widget3SubtitleText);
				imageViewBkgID  = R.drawable.widget3_bkg;
				imageViewShadowC = R.color.widget3BkgShadow;
			} 

			 // Both shadow strips share one colour resource, chosen with the background.
			 remoteViews.setInt(R.id.xmlWidgetBackground   ,"setBackgroundResource",imageViewBkgID);
			 remoteViews.setInt(R.id.xmlWidgetShadowRight  ,"setBackgroundResource",imageViewShadowC);
			 remoteViews.setInt(R.id.xmlWidgetShadowBottom ,"setBackgroundResource",imageViewShadowC);	 
		 
			 remoteViews.setTextColor(R.id.xmlWidgetActiveVerse, alphaColor);	    
			 remoteViews.setTextColor(R.id.xmlWidgetActiveMsg,   alphaColor);
		     remoteViews.setTextColor(R.id.xmlWidgetActiveEvent, alphaColor);
			 remoteViews.setTextColor(R.id.xmlWidgetActiveTitle, alphaColor);       		        

			 // Secondary labels (month, today button, page number) use the subtitle grey; main
			 // texts use alphaColor.
			 remoteViews.setTextColor(R.id.xmlWidgetThisMth, textGray);
			 remoteViews.setTextColor(R.id.xmlTodayMMM  	, textGray);
			 remoteViews.setTextColor(R.id.xmlWidgetCopyright,alphaColor);
			 remoteViews.setTextColor(R.id.xmlWidgetPageNbr , textGray);

			//****************  Converting the icons
			if (wxData.colorStyle==1){
				
				// For style 1, the white icons are recoloured into bitmaps by setBlackBitmap. The
				// other styles use the white drawables as they are. Each branch sets all of these
				// icons, so a style change overwrites the previous image.
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnEventConfig,R.drawable.img_action_tool_white);
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnMemoConfig, R.drawable.img_action_tool_white);
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnEventRefresh, R.drawable.img_action_refresh_white);
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnMemoRefresh, R.drawable.img_action_refresh_white);
				
			}else{
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnEventConfig,R.drawable.img_action_tool_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnMemoConfig,R.drawable.img_action_tool_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnEventRefresh,R.drawable.img_action_refresh_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnMemoRefresh,R.drawable.img_action_refresh_white);
			}	
			
			if (wxData.colorStyle==1){
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnPrevMth, R.drawable.img_tb_go_left_white);
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnNextMth, R.drawable.img_tb_go_right_white);
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnAddEvent, R.drawable.img_action_add_white);
			}else{
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnPrevMth, R.drawable.img_tb_go_left_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnNextMth, R.drawable.img_tb_go_right_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnAddEvent,  R.drawable.img_action_add_white);
			}

			if (wxData.colorStyle==1){
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnPrevPage, R.drawable.img_tb_go_left_white);
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnNextPage, R.drawable.img_tb_go_right_white);
				setBlackBitmap(context, remoteViews, R.id.xmlWidgetBtnAddMemo, R.drawable.img_action_add_white);
			}else{
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnPrevPage, R.drawable.img_tb_go_left_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnNextPage, R.drawable.img_tb_go_right_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnAddMemo,  R.drawable.img_action_add_white);
			}		


	    }

	    //******************************************************
	    //********************  TOP RIGHT CORNER  PIN + CALENDAR
	    //******************************************************
	    private static void doUpdateTopRightCorner(Context context, RemoteViews remoteViews, WxData wxData) {
	    	
		    // In style 1 the active page's icon is white and the others are grey; a page other
		    // than 2, 3 or 4 changes no icon here. The other styles always show all three icons in
		    // their normal colours.
		    if (wxData.colorStyle==1){
				switch (wxData.showPage){
				case 2:
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnBible, R.drawable.img_tb_book_darkgray);
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnPin, R.drawable.widget_pin_gray);
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnCalendar,  R.drawable.img_tb_clock_white);
					break;
				case 3:
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnCalendar, R.drawable.widget_time_gray);
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnBible, R.drawable.img_tb_book_darkgray);
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnPin, R.drawable.img_tb_pin_white);
					break;
				case 4:
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnCalendar, R.drawable.widget_time_gray);
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnPin, R.drawable.widget_pin_gray);
					remoteViews.setImageViewResource(R.id.xmlWidgetBtnBible,  R.drawable.img_bible);
					break;
				}

			}else{
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnPin, R.drawable.img_tb_pin_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnCalendar,  R.drawable.img_tb_clock_white);
				remoteViews.setImageViewResource(R.id.xmlWidgetBtnBible,  R.drawable.img_bible);
			}			    
		    
		    //Showing the correct panel    
		    switch(wxData.showPage){
		    // The Bible page (4) reuses the calendar grid, which is why page 4 also shows
		    // xmlWidgetCalendar but swaps the head for the tail. The active page's button gets the
		    // green background.
		    case 2:		    	
		        remoteViews.setViewVisibility(R.id.xmlWidgetCalendarHead, View.VISIBLE);
		        remoteViews.setViewVisibility(R.id.xmlWidgetCalendarTail, View.GONE);
				remoteViews.setViewVisibility(R.id.xmlWidgetCalendar, View.VISIBLE);
		        remoteViews.setViewVisibility(R.id.xmlWidgetPin, View.GONE);
		        remoteViews.setInt(R.id.xmlWidgetBtnCalendar, "setBackgroundResource", R.color.win_green);
		        remoteViews.setInt(R.id.xmlWidgetBtnPin, "setBackgroundResource", R.color.transparent);
		        remoteViews.setInt(R.id.xmlWidgetBtnBible, "setBackgroundResource", R.color.transparent);
		    break;
		    case 3:
		        // Page 3 does not touch the calendar head or tail visibility; hiding the whole
		        // calendar makes them irrelevant.
		        remoteViews.setViewVisibility(R.id.xmlWidgetCalendar, View.GONE);
		        remoteViews.setViewVisibility(R.id.xmlWidgetPin, View.VISIBLE);
		        remoteViews.setInt(R.id.xmlWidgetBtnCalendar, "setBackgroundResource", R.color.transparent);
		        remoteViews.setInt(R.id.xmlWidgetBtnPin, "setBackgroundResource", R.color.win_green);
		        remoteViews.setInt(R.id.xmlWidgetBtnBible, "setBackgroundResource", R.color.transparent);
		    break;
		    case 4:
				remoteViews.setViewVisibility(R.id.xmlWidgetPin, View.GONE);
		        remoteViews.setViewVisibility(R.id.xmlWidgetCalendarHead, View.GONE);
		        remoteViews.setViewVisibility(R.id.xmlWidgetCalendarTail, View.VISIBLE);
		        remoteViews.setViewVisibility(R.id.xmlWidgetCalendar, View.VISIBLE);		    
		        remoteViews.setInt(R.id.xmlWidgetBtnCalendar, "setBackgroundResource", R.color.transparent);
		        remoteViews.setInt(R.id.xmlWidgetBtnBible, "setBackgroundResource", R.color.win_green);
		        remoteViews.setInt(R.id.xmlWidgetBtnPin, "setBackgroundResource", R.color.transparent);
		    	break;
		    }
	    }
	    
	    

	    //*************************************************************************
	    //************   PINNING NOTES  *******************************************
	    //*************************************************************************

	    private static void doUpdatePins(Context context, RemoteViews remoteViews, WxData wxData) {
	    	           // The pin page index returned by updatePinPage is stored back so the next
	    	           // render continues from that page.
	    	           wxData.pagePinIndex = WxAppWidgetProvider.updatePinPage(context, remoteViews, wxData.widgetId,  wxData.pagePinIndex, wxData.uriScheme, wxData.colorStyle);
	    }	    

			
		/**
		 * Works on the single WxData of the given provider; it does nothing when the provider or
		 * its data is null. isUpdateAll adds the parts shared by all pages before the page
		 * content. Page values other than 2, 3 or 4 get only that shared part.
		 */
		public static void pushUpdateForEachWidgetID(Context context, WxAppWidgetProvider wxProvider, RemoteViews remoteViews, boolean isUpdateAll) {
	 
			if (wxProvider==null) return;
			if (wxProvider.mWxData==null) return;
			
			WxData wxData = wxProvider.mWxData;
	        
			//First the work that is done whatever the screen
			//**************************************************************
			if (isUpdateAll){
		        //Updating the widget for the color Style
		        doUpdateIconColors(context, remoteViews, wxData);
		        
		        //Refreshing the icons on top
		        doUpdateTopRightCorner(context, remoteViews, wxData);
			
			    //Rebuilding the buttons ...
		        doUpdateGeneral(context, remoteViews, wxData);

		        //*** Getting the today's verse
		        WxAppWidgetProvider.updateTodayVerse(context, wxData.widgetId, remoteViews);
			}
			
	        
	        //**************************************************************
	        //*****************  PAGE CALENDAR / PIN
	        //**************************************************************
		    switch(wxData.showPage){	        
		        case 2:
			    	AxDebug.info(context, "ShowCalendar");

			    	// Pages 2 and 3 clear the panels before filling them; page 4 overwrites every
			    	// grid cell itself, so it skips the reset.
			    	WxAppWidgetProvider.resetPanels(remoteViews, wxData);			    	
					AsyncRemoteViews.doUpdateCalendar(context, remoteViews, wxData);
		        break;
		        case 3:
			    	AxDebug.info(context, "ShowPin");

		        	WxAppWidgetProvider.resetPanels(remoteViews, wxData);

					AsyncRemoteViews.doUpdatePins(context, remoteViews, wxData);

		            break;
		        case 4:
			    	AxDebug.info(context, "ShowBible");
			    	AsyncRemoteViews.doUpdateBible(context, remoteViews, wxData);
					break;
	        }
		}


	}

	/**
	 * Draws the given drawable tinted with the lightGrey colour through AxGraphics and sets it as
	 * the image bitmap. This replaces any drawable resource on that view.
	 */
	private static void setBlackBitmap(Context context, RemoteViews remoteViews, int id, int bitmapID) {
		Bitmap refreshBtn = AxGraphics.getColorBitmap(context.getResources(), bitmapID, R.color.lightGrey);
		remoteViews.setImageViewBitmap(id, refreshBtn);
	}
	
}
