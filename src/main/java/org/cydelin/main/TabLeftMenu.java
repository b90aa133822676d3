/*
 * Hosts the app's main screen body and a slide-out left menu inside one SlideMenu, and sets up
 * both panels when the object is constructed. Each slide state change runs one listener. It
 * inflates the menu content once, checks that the current theme page has topic pages, and rewires
 * the menu through onOpenSetup. It can also resize the menu header or show a backup reminder.
 * Static helpers apply the chosen wallpaper and theme colours to any view tree and map menu button
 * ids to the activities they open. The owner must assign mActivity before the first slide event,
 * because the listener, key handling and clicks all dereference it.
 */
package org.cydelin.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aretha.slidemenu.SlideMenu;

import java.util.Calendar;

import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyGmailHelper;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyLineProgressBar;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;

@SuppressLint("ValidFragment")
public class TabLeftMenu extends SlideMenu implements View.OnClickListener
{
	/**
	 * Assigned by the owning activity, not here; it is read without a null check in the slide
	 * listener, dispatchKeyEvent and onClick.
	 */
	public  MainActivity mActivity;
	/**
	 * Shared across instances; -1 means the exit count has not been read yet. It is read only when
	 * sync is off or no account is set, and once read it is no longer -1, so the reminder check
	 * runs at most once per process.
	 */
	public  static long mNbrOfAppExits = -1;
	/**
	 * Incremented only while it is 0 or 1, so the header blink plays at most twice per process,
	 * across all menu instances.
	 */
	private static int  mBlinkCounter; //The counter for the new release found message
	
	private ViewGroup 		mLeftMenuSubView;
	private ViewGroup 		mMainBodySubView;
	/**
	 * Its tag holds the theme colour captured when the stub is inflated; a mismatch later means
	 * the theme colour has changed since then.
	 */
	private View      		mLeftMenuColorLine;
	/**
	 * Stays null until the first slide state change, which makes it the flag for the one-time stub
	 * inflation.
	 */
	private ViewStub  		mStub;
	
	/**
	 * All three constructors end in onCreateClass, so both child panels exist however the view is
	 * created, including from XML.
	 */
	public TabLeftMenu(Context context)
	{
		super(context);
		onCreateClass();
	}

	public TabLeftMenu(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		onCreateClass();
	}

	public TabLeftMenu(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		onCreateClass(); 
	}

	/**
	 * Maps the stored wallpaper choice 1 to 10 to a drawable. Any other stored value returns 0,
	 * which setWallpaperFragment treats as no image and setWallpaperLeftMenu replaces with the
	 * dewdrop background.
	 */
	public static int getImgId(Context context)
	{
		int iSelectedImg = MyBasePref.getInt(context, R.string.gxKeyWallpaper, MyConst.DEFAULT_WALLPAPER);

		switch (iSelectedImg) {
	        case 1: return R.drawable.bkg_bluesky;   
	        case 2: return R.drawable.bkg_butterfly;
	        case 3: return R.drawable.bkg_candle;  
	        case 4: return R.drawable.bkg_clothes;  
	        case 5: return R.drawable.bkg_dewdrop;
	        case 6: return R.drawable.bkg_flowers;  
	        case 7: return R.drawable.bkg_leaves;
	        case 8: return R.drawable.bkg_nightsky;
	        case 9: return R.drawable.bkg_pink;
			case 10:return R.drawable.bkg_stone;
	        default: return 0;
	    }
	}

	private void onCreateClass()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root's XML layout params are dropped; explicit params
		// are supplied when the view is added below.
		mLeftMenuSubView = (ViewGroup) inflater.inflate(R.layout.main_left_menu, null);
		mLeftMenuSubView.setOnClickListener(this);
		
        //setup slide menu width which is set to about 2/3 of the smaller screen dimension
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // For example, a 1080x1920 screen gives min 1080 times 0.66 = 712.8, rounded to 713 px,
        // whatever the orientation.
        int leftMenuWidth = Math.round(Math.min(dm.widthPixels, dm.heightPixels)*0.66f);
        mMainBodySubView = (ViewGroup) inflater.inflate(R.layout.main_body, null);
        //role 0: main body content, role 1: left menu
        addView(mMainBodySubView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0));
        addView(mLeftMenuSubView, new LayoutParams(leftMenuWidth, LayoutParams.MATCH_PARENT, 1));
        
        setOnSlideStateChangeListener(new OnSlideStateChangeListener()
		{
			@Override
			public void onSlideStateChange(int state)
			{   
		        AxDebug.info(this, "onSlideState=" + state + " open=" + isOpen());
		        // Runs only on the first state change: the menu content is inflated, the
		        // activity's sync status is cleared, and the colour line's tag is seeded with the
		        // current theme colour.
		        if (mStub==null) {
		        	mStub = (ViewStub) mLeftMenuSubView.findViewById(R.id.stub);
		        	mStub.inflate();
		        	mActivity.clearSyncStatus();
		        	mLeftMenuColorLine = mLeftMenuSubView.findViewById(R.id.xmlLeftColorline);
		        	mLeftMenuColorLine.setTag(MyTheme.getThemeColor());
		        }
		        // If the visible theme page is missing or its topic pager has no children, the app
		        // restarts instead of setting up the menu.
		        TabBaseView baseView = mActivity.mThemeAdapter.getExistingFragment(mActivity.mThemePager.getCurrentItem());
		        if (baseView==null || baseView.mTopicPager==null || baseView.mTopicPager.getChildCount()==0) {
		        	AxTools.restartApp(mActivity, mActivity, "Invalid child");
		        }
		        else {
			        // Runs on every qualifying state change, so buttons, title, golden sentence
			        // and colours are refreshed each time.
			        onOpenSetup(mActivity, mLeftMenuSubView, TabLeftMenu.this);
			        RelativeLayout mainHeader = (RelativeLayout) mLeftMenuSubView.findViewById(R.id.xmlMainHeader);
			        // && binds tighter than ||, so this reads as (state 16 while closed) or state
			        // 2, plus the three non-null checks.
			        if ((state==16 && !isOpen() || state==2) && 
			        	mLeftMenuColorLine!=null && mMainBodySubView!=null && mainHeader!=null)
			        {
			        	//When the theme color has changed, match the left menu header height to the topic menu bar
			        	if (mLeftMenuColorLine.getTag()==null || ((int) mLeftMenuColorLine.getTag()) != MyTheme.getThemeColor()) {
			        		if (mMainBodySubView.findViewById(R.id.xmlThemeTopicMenuBar) != null) {
				        		LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) mainHeader.getLayoutParams();
				    			// getHeight is 0 until the topic bar has been laid out, so an
				    			// early call would collapse the header to zero height.
				    			layoutParams3.height = mMainBodySubView.findViewById(R.id.xmlThemeTopicMenuBar).getHeight();
				    			mainHeader.setLayoutParams(layoutParams3);
			        		}
			    		}
			        	//Remind the user to back up on every 100th app exit when sync is not enabled
			        	if (mNbrOfAppExits==-1 && state==2) {
			        		String emailUser = AxTools.getPrefStr("PrefGmailAccountName", "");
							String prefSync  = AxTools.getPrefStr("prefSync", "N");
			    			// The reminder is considered only when sync is not "Y" or the account
			    			// name is empty.
			    			if (!prefSync.equalsIgnoreCase("Y") || TextUtils.isEmpty(emailUser)) {
			    				mNbrOfAppExits = AxTools.getPrefLong("prefNbrOfAppExit", 0);
			    				AxDebug.debug(this, "mNbrOfAppExits=" + mNbrOfAppExits + " => " + mNbrOfAppExits%2);
				        		// The toast fires when the stored count ends in 99. For example,
				        		// 199 % 100 = 99 shows it, while 200 does not.
				        		if (mNbrOfAppExits%100==99) {
				        			Toast.makeText(mActivity, R.string.gxAppBackup, Toast.LENGTH_LONG).show();
				        		}
			    			}	        			
			        	}
		    		}
		        }
			}
			@Override
			public void onSlideOffsetChange(float percent)
			{
			}
		});
	}
	
	/**
	 * Takes the menu root and a click handler, so it works for this slide menu and for other
	 * hosts; the instanceof check at the end picks the header sizing. Synchronized on the class
	 * because it also updates the static blink counter.
	 */
	synchronized static public void onOpenSetup(final MainActivity activity, View parentView, View.OnClickListener viewClickHandler)
	{
		int[] btnIDs = { R.id.mainBtnAbout, R.id.mainBtnShare, R.id.mainBtnDonation, R.id.mainBtnSetup, R.id.mainBtnListen, R.id.mainBtnBible, R.id.mainBtnHotVerse, R.id.mainBtnMyVerse, 
						 R.id.mainBtnMap, R.id.mainBtnGenealogy, R.id.mainBtnPaulJouney, R.id.mainBtnMiracles, 
						 R.id.mainBtnTeachings, R.id.mainBtnResurrection, R.id.mainBtnParables, R.id.mainBtnName, R.id.mainBtnStar, R.id.mainBtnPhrase,
						 R.id.mainBtnFind, R.id.mainBtnOldBible, R.id.mainBtnOldCalendar,
						 };  
		int iBtnID;
		View view;
		for (int nInx=0; nInx < btnIDs.length; nInx++) {
	        iBtnID = btnIDs[nInx];
			view = parentView.findViewById(iBtnID);
			// Ids missing from this layout are skipped, so a layout may omit some buttons.
			if (view != null) {
				view.setOnClickListener(viewClickHandler);
				MyTheme.setLeftMenuRoundItem(view);
			}
		}
		// These three stay hidden even though two of them were wired above.
		parentView.findViewById(R.id.mainBtnOldBible).setVisibility(View.GONE);
		parentView.findViewById(R.id.mainBtnOldCalendar).setVisibility(View.GONE);
		parentView.findViewById(R.id.mainBtnRemoveSoon).setVisibility(View.GONE);
		
		String pageTitle;
		TextView xmlMainHeaderText = (TextView) parentView.findViewById(R.id.xmlMainHeaderText);
		// Resets the state a previous call may have left behind, namely a running blink and a
		// two-line title.
		xmlMainHeaderText.clearAnimation();
		xmlMainHeaderText.setLines(1);
		AxTools.setTextViewSize(AxTools.TextSize.SMALLER, xmlMainHeaderText);
		
		try {
			PackageManager manager = activity.getPackageManager();
			String versionName = manager.getPackageInfo(activity.getPackageName(), 0).versionName;
			// With no known latest version, the title shows only the installed version.
			if (!TextUtils.isEmpty(activity.mLatestVersion))
			{
				int nInx;
				double currentVersionValue = 0;
				// Each dot part takes two decimal digits, so the comparison holds only while every
				// part is under 100. For example, installed "2.3.15" has three parts and gives
				// 2*10^6 + 3*10^4 + 15*10^2 = 2031500. A latest version of "2.4" gives 2040000,
				// which is higher and so triggers the download prompt.
				String[] versionNums1 = versionName.split("\\.");
				int[] currents = new int[versionNums1.length];
				String[] versionNums2 = activity.mLatestVersion.split("\\.");
				int[] olds = new int[versionNums1.length];
				for (nInx = 0; nInx < versionNums1.length; nInx++) {
					currentVersionValue = currentVersionValue + Integer.valueOf(versionNums1[nInx]) * Math.pow(10, (versionNums1.length - nInx) * 2);
				}
				double oldVersionValue = 0;
				for (nInx=0; nInx < versionNums1.length; nInx++) {
					// The latest version is read with the installed version's part count. A
					// shorter latest string has its missing parts read as 0, and a longer one has its extra parts ignored.
					// A non-numeric part also throws, and the catch below then shows the title
					// without a version.
					oldVersionValue = oldVersionValue + (nInx < versionNums2.length ? Integer.valueOf(versionNums2[nInx]) : 0) * Math.pow(10, (versionNums1.length - nInx) * 2);
				}
				// The comparison is strict, so an equal latest version shows the normal title.
				if (currentVersionValue < oldVersionValue) {
					pageTitle = activity.getString(R.string.gxAppTitle) + "\n" + activity.getString(R.string.gxAppClickToDownload) + " v" + activity.mLatestVersion;
					xmlMainHeaderText.setLines(2);
					if (mBlinkCounter<=1) {
						mBlinkCounter ++;
						// Fades the title in and out after a 220 ms delay: one pass plus 3
						// reversing repeats, 4 x 350 ms in all.
						AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);  	
						alphaAnimation.setDuration(350);				//350 millisecond animation	
						alphaAnimation.setStartOffset(220);				//start after 220ms
						alphaAnimation.setRepeatMode(Animation.REVERSE);//play back and forth
						alphaAnimation.setRepeatCount(3);				//repeat 3 times
						xmlMainHeaderText.startAnimation(alphaAnimation);
					}
					// Tapping the two-line title opens the app's store page through the market:
					// URI.
					xmlMainHeaderText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						}});
				}
				else {
					pageTitle = activity.getString(R.string.gxAppTitle) + " v" + versionName;
				}
			}
			else {
				pageTitle = activity.getString(R.string.gxAppTitle) + " v" + versionName;
			}
		} catch (Exception e) {
			// Any exception, from the package lookup or from a non-numeric version part, falls
			// back to the bare app title.
			pageTitle = activity.getString(R.string.gxAppTitle);
		}
		xmlMainHeaderText.setText(pageTitle);
		
		String scheme;
		int iPadding = AxTools.dp2px(12);
		TextView xmlMainGoldSentence = (TextView) parentView.findViewById(R.id.xmlMainGoldSentence);
		scheme = MyBroadcastReceiver.getTodayGoldenSentence(false, false);
		xmlMainGoldSentence.setText(scheme);
      	MyTheme.setLeftMenuRoundItem(xmlMainGoldSentence);
      	xmlMainGoldSentence.setPadding(iPadding, iPadding, iPadding, iPadding);
		// Builds the same reader intent as the xmlMainGoldSentence case of the static onClick,
		// using today's golden verse reference at tap time.
		xmlMainGoldSentence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, org.cydelin.bx.BxActivity.class);
		        MyEBCV myEBCV = MyBroadcastReceiver.getTodayGoldenEBCV();
		        intent.putExtra("extraEdition",   myEBCV.edition);
		        intent.putExtra("extraBookNbr",   myEBCV.bookNbr);
		        intent.putExtra("extraChapterNbr",myEBCV.chapterNbr);
		        intent.putExtra("extraVerseNbr",  myEBCV.verseNbr);	
				activity.startActivity(intent);
			}
		});

		setWallpaperLeftMenu(parentView);
		
		MyTheme.setColorLineColor((MyLineProgressBar) parentView.findViewById(R.id.xmlLeftColorline));

        // Inside the slide menu, the header's minimum height is the Y of the main colour line, so
        // the two line up. Other hosts get a fixed 8 dp vertical padding instead.
        if (viewClickHandler instanceof TabLeftMenu) {
        	View mainColorline = (MyLineProgressBar) ((TabLeftMenu) viewClickHandler).findViewById(R.id.xmlMainColorline);
        	if (mainColorline != null) {
        		xmlMainHeaderText.setMinimumHeight((int) mainColorline.getY());
        	}
        }
        else {
        	int iPaddingV = AxTools.dp2px(8);
        	xmlMainHeaderText.setPadding(0, iPaddingV, 0, iPaddingV);
        }
	}
	
	/**
	 * Refreshes both the page wallpaper and the menu wallpaper from the window's decor view; a
	 * null activity is ignored.
	 */
	public static void setWallpaperAndTitleColor(Activity activity)
	{
		if (activity == null) {
			return;
		}
		View rootView = activity.getWindow().getDecorView();
		if (rootView != null) {
			setWallpaperFragment(rootView);
			setWallpaperLeftMenu(rootView);
		}
	}

    /**
     * The image view's tag caches the last drawable id applied, so an unchanged choice is not
     * reloaded. setWallpaperTitle still runs every time, even when the view is absent.
     */
    public static void setWallpaperFragment(View rootView)
    {
    	if (rootView==null) return;
		int iImgId = getImgId(rootView.getContext());
	    ImageView xmlConfigStyleWallpaperName = (ImageView) rootView.findViewById(R.id.xmlConfigStyleWallpaperName);
	    if (xmlConfigStyleWallpaperName!=null && 
	        (xmlConfigStyleWallpaperName.getTag()==null || Integer.valueOf(xmlConfigStyleWallpaperName.getTag().toString())!=iImgId))
	    {
	    	try {
	    		// Id 0 means no wallpaper, so the view is hidden and its drawable cleared.
	    		if (iImgId==0) {
	    			xmlConfigStyleWallpaperName.setVisibility(View.GONE);
	    			xmlConfigStyleWallpaperName.setImageResource(0);
        			xmlConfigStyleWallpaperName.setImageDrawable(null);
	    		}
	    		else {
	    			xmlConfigStyleWallpaperName.setVisibility(View.VISIBLE);
        			xmlConfigStyleWallpaperName.setImageResource(iImgId);
	    		}
    			// Set only after the image call succeeds. If setImageResource runs out of memory,
    			// the tag keeps its old value and the next call tries again.
    			xmlConfigStyleWallpaperName.setTag(Integer.valueOf(iImgId));
    			xmlConfigStyleWallpaperName.invalidate();
	    	} catch (OutOfMemoryError error) {
	    		try {
					// Out-of-memory retry with a bitmap from AxGraphics sized for the device; a
					// failure here leaves the view unchanged.
					xmlConfigStyleWallpaperName.setImageBitmap(AxGraphics.getBitmapUponDevicePixels(iImgId));
				} catch (Exception e1) {}
	    	}
	    }
	    setWallpaperTitle(rootView);
    }

	/**
	 * Sets the menu scroll view's background without tag caching, so the background is reapplied
	 * on every call. Id 0 falls back to dewdrop, so the menu is never left without a background.
	 */
	private static void setWallpaperLeftMenu(View rootView)
	{
		if (rootView==null) return;
		int iImgId = getImgId(rootView.getContext());
		View xmlLeftMenuSubView = rootView.findViewById(R.id.xmlLeftMenuScrollView);
	    if (xmlLeftMenuSubView != null) {
	    	if (iImgId==0) {
	    		iImgId = R.drawable.bkg_dewdrop;
	    	}
	    	try {
	    		xmlLeftMenuSubView.setBackgroundResource(iImgId);
	    	} catch (OutOfMemoryError error) {
	    		try {
					Bitmap bitmap = AxGraphics.getBitmapUponDevicePixels(iImgId);
					xmlLeftMenuSubView.setBackground(new BitmapDrawable(rootView.getResources(), bitmap));
				} catch (Exception e1) {}
	    	}
	    	xmlLeftMenuSubView.invalidate();
	    }
	}
	
	/**
	 * Applies the wallpaper colour to the action bar root and the topic menu bar, the theme colour
	 * to the action bar's parent, and a fixed colour to the bar's divider line. It then recolours
	 * both progress colour lines.
	 */
	private static void setWallpaperTitle(View rootView)
	{
		if (rootView==null) return;
	    //set wallpaper title color
		int colorInx = MyTheme.getWallpaperColor(rootView.getContext());
	    View xmlActionRootView = rootView.findViewById(R.id.xmlActionRootView);
	    if (xmlActionRootView != null) {
	    	xmlActionRootView.setBackgroundColor(colorInx);
	    	if (xmlActionRootView.getParent() != null && xmlActionRootView.getParent() instanceof ViewGroup) {
	    		((ViewGroup) xmlActionRootView.getParent()).setBackgroundColor(MyTheme.getThemeColor());
	    	}
	    	xmlActionRootView.findViewById(R.id.xmlActionBarHorizontalLine).setBackgroundColor(MyTheme.getColor(rootView.getContext(), R.color.gxWallpaperBlackLightLine));
	    }
	    View xmlThemeTopicMenuBar = rootView.findViewById(R.id.xmlThemeTopicMenuBar);
        if (xmlThemeTopicMenuBar != null) {
        	xmlThemeTopicMenuBar.setBackgroundColor(colorInx);
        	xmlThemeTopicMenuBar.invalidate();
        }  
		MyTheme.setColorLineColor((MyLineProgressBar) rootView.findViewById(R.id.xmlLeftColorline));
        MyTheme.setColorLineColor((MyLineProgressBar) rootView.findViewById(R.id.xmlMainColorline));
	}

	/**
	 * Passes every key event on to SlideMenu; this override only adds bookkeeping on release.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (isOpen()) {
				if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
					// Releasing back while the menu is open marks the activity ready for 600 ms,
					// so it can tell whether a second back press follows within that window.
					mActivity.mReadyForDetectSecondPress = true;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							mActivity.mReadyForDetectSecondPress = false;
						}
					}, 600);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		// The static handler returns true only for ids it does not handle, so only such clicks,
		// like a tap on the menu background itself, close the menu. Launching an activity leaves
		// the menu open.
		if (onClick(mActivity, v.getId())) {
			close(true);
		}
	}
	
	/**
	 * Checks run in this order, and the first failure shows its own toast except the first: Play
	 * services availability, OpenGL ES 2.0 (reqGlEsVersion keeps the major version in the high 16
	 * bits), store app version above 1, and a minimum Play services version.
	 */
	@SuppressLint("NewApi")
	public static boolean isMapReady(Activity activity)
	{
		if (!MyGmailHelper.isGooglePlayServicesAvailable(activity, activity)) {
			return false;
		}

		ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
		if (am.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000) {
			Toast.makeText(activity, R.string.MapMsgInvalidGlEs, Toast.LENGTH_LONG).show();
			return false;
		}
		PackageManager pm = activity.getPackageManager();
        try {
			int appVersion = pm.getPackageInfo("com.android.vending", 0).versionCode;
			if (appVersion <= 1) {
				Toast.makeText(activity, "Your device vending version is less than 1. Feature not supported.", Toast.LENGTH_LONG).show();
				return false;
			}
			int gmsVersion = pm.getPackageInfo("com.google.android.gms", 0).versionCode;
			if (gmsVersion < 3136136) {
				Toast.makeText(activity, "Your device Google Play Services version is not updated. Feature not supported.", Toast.LENGTH_LONG).show();
				return false;
			}
		} catch(Exception e) {
			Toast.makeText(activity, R.string.MapMsgNotSupport, Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}

	/**
	 * Returns false after starting an activity or when a permission or map check fails. It returns
	 * true, without starting anything, only for ids not listed here.
	 */
	public static boolean onClick(Activity activity, int id)
	{
    	Intent intent;
    	
    	switch (id) {
	        case R.id.mainBtnShare:
				intent = new Intent(activity, org.cydelin.cnote.ShareActivity.class);
				break;
			case R.id.mainBtnBible: 
				intent = new Intent(activity, org.cydelin.bx.BxActivity.class);
				intent.putExtra("customExtras", R.id.CALL_MAIN_BIBLE_ONLY);
				intent.putExtra("extraTag", 777);
				break;
			case R.id.mainBtnListen: 
				intent = new Intent(activity, org.cydelin.cnote.ListenActivity.class);
				break;
			case R.id.mainBtnDonation: 
				intent = new Intent(activity, org.cydelin.cnote.HelpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("extraType", "prefHelpMessageBuy");
				intent.putExtra("extraKey", activity.getResources().getString(R.string.HelpBuyMessage));
				break;
			case R.id.mainBtnParables: 
				intent = new Intent(activity, org.cydelin.cnote.HelpActivity.class);
				intent.putExtra("extraType", "prefHelpMessageParables");
				break;
			case R.id.mainBtnMiracles: 
				intent = new Intent(activity, org.cydelin.cnote.HelpActivity.class);
				intent.putExtra("extraType", "prefHelpMessageMiracles");
				break;
			case R.id.mainBtnTeachings: 
				intent = new Intent(activity, org.cydelin.cnote.HelpActivity.class);
				intent.putExtra("extraType", "prefHelpMessageTeachings");
				break;
			case R.id.mainBtnResurrection: 
				intent = new Intent(activity, org.cydelin.cnote.HelpActivity.class);
				intent.putExtra("extraType", "prefHelpMessageResurrection");
				break;
			case R.id.mainBtnPaulJouney: 
				intent = new Intent(activity, org.cydelin.cnote.PaulActivity.class);
				intent.putExtra("extraType", "prefHelpMessagePaulJourney");
				break;
			case R.id.mainBtnGenealogy: 
				intent = new Intent(activity, org.cydelin.cnote.GenealogyActivity.class);
				intent.putExtra("extraType", "prefHelpMessageGenealogy");
				break;
			case R.id.mainBtnAbout: 
				intent = new Intent(activity, org.cydelin.cnote.HelpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("extraType", "prefHelpMessageAbout");
				intent.putExtra("extraKey", activity.getString(R.string.HelpAppAbout));
				break;
			case R.id.mainBtnSetup: 
				intent = new Intent(activity, GxPrefActivity.class);
				intent.putExtra("extraKey", 0);
				intent.putExtra("extraTag", "");
				break;
			case R.id.mainBtnHotVerse: 
				intent = new Intent(activity, org.cydelin.cnote.HotVerse1Activity.class);
				break;
			case R.id.mainBtnMyVerse: 
				intent = new Intent(activity, org.cydelin.cnote.SelfVerse1Activity.class);
				break;
			case R.id.mainBtnMap: 
				// A denied permission returns before the map checks run.
				if (!MyPermission.getInstance().checkPermission(activity, 3, false)) {
					return false;
				}
				if (!isMapReady(activity)) {
					return false;
				}
				intent = new Intent(activity, org.cydelin.cnote.Map2Activity.class);
				break;
			case R.id.mainBtnName: 
				intent = new Intent(activity, org.cydelin.cnote.Name1Activity.class);
				break;
			case R.id.mainBtnStar: 
				intent = new Intent(activity, org.cydelin.cnote.StarActivity.class);
				break;
			case R.id.mainBtnPhrase: 
				intent = new Intent(activity, org.cydelin.cnote.PhraseActivity.class);
				break;
			case R.id.mainBtnFind: 
				intent = new Intent(activity, org.cydelin.cnote.FindActivity.class);
	        	break;
	        case R.id.mainBtnOldCalendar:
	        	{
		    		if (!MyPermission.getInstance().checkPermission(activity, 4, false)) {
		    			return false;
		    		}
	        		// Uses the "customInfo" date passed to the launching activity when present and
	        		// non-empty; otherwise the current time is formatted with
	        		// MyTime.sdf_YYYYMMDDHHMM.
	        		String calendarDate = activity.getIntent().getStringExtra("customInfo");
	        		if (calendarDate==null || calendarDate.equals("")) {
	        			calendarDate = MyTime.sdf_YYYYMMDDHHMM.format(Calendar.getInstance().getTime());
	        		}
	        		intent = new Intent(activity, org.cydelin.cnote.OldCalendarActivity.class);
	        		intent.putExtra("extraDefaultDate", calendarDate);
				}
			    break;
			case R.id.xmlMainGoldSentence:
				intent = new Intent(activity, org.cydelin.bx.BxActivity.class);
		        MyEBCV myEBCV = MyBroadcastReceiver.getTodayGoldenEBCV();
		        intent.putExtra("extraEdition",   myEBCV.edition);
		        intent.putExtra("extraBookNbr",   myEBCV.bookNbr);
		        intent.putExtra("extraChapterNbr",myEBCV.chapterNbr);
		        intent.putExtra("extraVerseNbr",  myEBCV.verseNbr);	
				break;
		    default: return true;
    	}
    	// Reached by every case that built an intent; all of them share this single start call.
    	activity.startActivity(intent);
		return false;
    }
}
