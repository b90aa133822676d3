/*
 * Runs the app's main screen, built either as a four-theme swipe pager inside a left menu or, when
 * a preference asks for it, as a single Bible-only layout. On the first window focus it reads the
 * launching intent (widget, alarm, news message or a one-segment URI) into the static AutoGo. A
 * retry runnable on the main-thread handler then waits until the selected theme page reports ready
 * and calls onRequestAction, which opens the requested screen and resets AutoGo. While the
 * activity is resumed it counts theme-ready AxEvents, and after three of them it hides the splash
 * and broadcasts an all-ready event. It also handles the two-press back exit, first-run hint
 * overlays, a popup options menu and a background lookup of the latest published version.
 */
package org.cydelin.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.DefaultTransformer;

import java.util.Calendar;
import java.util.List;

import org.cydelin.bx.BxActivity;
import org.cydelin.bx.BxTab;
import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.TabCalendarHelper;
import org.cydelin.cnote.HelpActivity;
import org.cydelin.cnote.ListenPlayerService;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.OldCalendarActivity;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxHelper;
import org.cydelin.cx.CxTab;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.cx.SearchCalendar;
import org.cydelin.mybase.MyBaseFragmentActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDBobj;
import org.cydelin.myclass.MyLineProgressBar;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.nx.NxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxPopUpWindow;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.shimmer.Shimmer;
import org.cydelin.shimmer.ShimmerTextView;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Stores itself in MyApp.mMainActivity on create and on resume and clears it on destroy, so static
 * helpers such as getExistingTabBaseView reach the live instance through that field.
 */
public class MainActivity extends MyBaseFragmentActivity implements AxEvents.AxEventHandler, View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Retry cap for mRunnableRequestAction. Retries are spaced DELAY_TIME (400 ms) apart, so the
     * selected page gets about 8 × 400 = 3200 ms to become ready before the app is restarted.
     */
    private static final int MAX_NBR_OF_TRIES_1 = 8;
    /**
     * The one pending navigation request. It is static and public, so it outlives this instance
     * and other code may set it. The isFrom... intent parsers fill it and onRequestAction consumes
     * and resets it.
     */
    public static final AutoGo mAutoGo = new AutoGo();

    /**
     * Set by the first back press and cleared 600 ms later, and also cleared on pause and resume.
     * A back press that arrives while it is true leaves the screen.
     */
    public boolean mReadyForDetectSecondPress = false;
    /**
     * Static, so it is shared by every instance. While it is true, setHintShown keeps the theme
     * pager disabled and back presses are ignored.
     */
    private static boolean isHintShowing = false;
    public ThemeAdapter mThemeAdapter; // initiate on onCreate()
    public ThemePager mThemePager; // initiate on onCreate()
    private boolean mIsShowBibleOnly; // initiate on onCreate()
    private boolean mIsEndlessSwipe = true; // initiate on onCreate()

    private AxPopUpWindow mPopupMoreMenu;
    private AxImageView mPopUpImageButton;
    /**
     * Static so that progressShow, progressHide and the other static methods can reach it without
     * an instance. onCreate replaces it with a helper bound to the newest activity.
     */
    private static MainActivityProgress mRunnableProgress;
    public ViewGroup mMainRootView;
    public TabLeftMenu mTabLeftMenu;
    private Shimmer mShimmer;
    /**
     * Cycles from 0 to NBR_OF_TRIES_BEFORE_SYNC. Each resume and each delayed menu open advance it
     * by one, and at 8 it wraps to 0. The version lookup in onResume runs only while it is above
     * 1.
     */
    private int syncCounter = 0;
    /**
     * Filled by the background version lookup in onResume, and written from that worker thread.
     * While it is empty, later resumes may run the lookup again.
     */
    public String mLatestVersion = "";
    private Handler backPressedHandler;
    /**
     * When true, the request action runs without the extra DELAY_TIME wait. It is set in
     * Bible-only mode and by a back-to-Bible request, and cleared by onCreate and by the
     * goAdvanceRun step of onRequestAction.
     */
    private boolean mGoToRequestPageAtOnce = false;
    /**
     * Date text from a widget intent. onRequestAction reads it by fixed offsets (characters 0–3
     * year, 5–6 month, 8–9 day) and sets it to null once it has been used.
     */
    private String mWidgetRequestedGoToDate;
    private boolean mIsWidgetRequestPopup;
    private int mRunnableNbrOfTries;
    /**
     * Counts AX_EVENT_TYPE_THEME_CHILD_READY events until MyApp.isAllMainThemesReady is set. Three
     * events are enough to finish the splash.
     */
    private int nbrOfThemeChildSelectedReady = 0;
    /**
     * True until the first window focus, so the launching intent is parsed only once per instance.
     */
    private boolean mIsWaitingForFirstFocus = true;
    /**
     * Guards against queueing the request action twice. It is set just before the post and cleared
     * at the start of onRequestAction.
     */
    private boolean mIsAlreadyRunRequest = false;
    /**
     * Created on the first onPageSelected and never replaced after that. Its isViewReady flag
     * decides whether mRunnableRequestAction may go ahead.
     */
    private CreateTabChildView mPageSelectedTabView;
    /**
     * Main-looper handler shared with CreateTabChildView. onDestroy removes every callback and
     * message posted to it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRunnableRequestAction = new Runnable() {
        @Override
        public void run() {
            AxDebug.debug(this, "mRunnableRequestAction " + (mPageSelectedTabView == null ? "null" : ""));
            // onResume and onWindowFocusChanged reset this counter to 0 before each fresh post, so
            // the cap counts only the current wait.
            mRunnableNbrOfTries++;
            // Page not ready yet: post again after DELAY_TIME. On the eighth run without success
            // it restarts the app and passes a diagnostic string.
            if (mPageSelectedTabView == null || !mPageSelectedTabView.isViewReady) {
                if (mRunnableNbrOfTries < MAX_NBR_OF_TRIES_1) {
                    runHandlerPostDelayed(mRunnableRequestAction);
                } else {
                    String errorInfo = "";
                    // An exception while building the diagnostic text leaves it empty, and the
                    // restart still goes ahead.
                    try {
                        errorInfo = "Too many tries: mThemeAdapter.getCount()=" + mThemeAdapter.getCount() +
                                " mIsWaitingForFirstFocus=" + mIsWaitingForFirstFocus +
                                " mIsAlreadyRunRequest=" + mIsAlreadyRunRequest +
                                " mPageSelectedTabView=" + (mPageSelectedTabView == null ? "null" : mPageSelectedTabView.isViewReady) +
                                " mShimmer=" + (mShimmer == null ? "null" : "yes") +
                                " isAllMainThemesReady=" + MyApp.isAllMainThemesReady +
                                " nbrOfThemeChildSelectedReady=" + nbrOfThemeChildSelectedReady +
                                " isServiceRunning=" + MyApp.isServiceRunning
                        ;
                    } catch (Exception ex) {
                    }
                    AxTools.restartApp(getApplicationContext(), MyApp.mMainActivity, errorInfo);
                }
                return;
            }
            try {
                // Page ready: run the request now in immediate mode, or else after one more
                // DELAY_TIME so the page can settle.
                if (mGoToRequestPageAtOnce) {
                    onRequestAction();
                } else {
                    runHandlerPostDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRequestAction();
                        }
                    });
                }
            } catch (Exception ex) {
                AxDebug.fix(this, "Fatal error on runBible=" + ex.getMessage());
            }
        }
    };

    /**
     * Posted 500 ms after a first back press. It opens the left menu and advances syncCounter with
     * the same wrap rule that onResume uses.
     */
    private final Runnable mRunnableOpenMenu = new Runnable() {
        @Override
        public void run() {
            if (mTabLeftMenu != null) mTabLeftMenu.open(false, true);
            syncCounter = (syncCounter < NBR_OF_TRIES_BEFORE_SYNC) ? syncCounter + 1 : 0;
        }
    };
    /**
     * Posted 700 ms after a first back press, unless a second press removes it first. Exceptions
     * from the toast are ignored.
     */
    private final Runnable mRunnableShowCanPressTwice = new Runnable() {
        @Override
        public void run() {
            try {
                Toast.makeText(getBaseContext(), R.string.gxPressTwiceToExit, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }

        }
    };
    /**
     * Index of the item picked in the popup menu. runMoreMenuOptions reads it 200 ms after the
     * click.
     */
    private int runPosition;
    /**
     * Indexes follow the order of mainButtons in showTopicOptions. Entries 0–3 carry the same
     * meaning in both the Bible-only and the tabbed lists.
     */
    private final Runnable runMoreMenuOptions = new Runnable() {
        public void run() {
            // The popup is dismissed before acting, so it does not remain over a screen that is
            // about to be launched.
            if ((mPopupMoreMenu != null) && mPopupMoreMenu.isShowing())
                mPopupMoreMenu.dismiss();

            if (runPosition == 0) {
                Intent intent = new Intent(MainActivity.this, GxPrefActivity.class);
                intent.putExtra("extraKey", 0);
                intent.putExtra("extraTag", TabBible.class.getSimpleName());
                startActivity(intent);
            } else if (runPosition == 1) { // goto in app purchase
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("extraType", "prefHelpMessageBuy");
                intent.putExtra("extraKey", getResources().getString(R.string.HelpBuyMessage));
                startActivity(intent);
            } else if (runPosition == 2) { // toggle stay screen on
                // Keep-screen-on defaults to true here, just as in onWindowFocusChanged. The new
                // value goes to the root view at once, so no refocus is needed.
                boolean ansBool = !MyBasePref.getBool(MainActivity.this, R.string.gxKeyKeepScreenOn, true);
                MyBasePref.setBool(MainActivity.this, R.string.gxKeyKeepScreenOn, ansBool);
                AxToast.toast(AxToast.MsgType.INFO, MainActivity.this, (ansBool) ? R.string.gxTopicKeepScreenOnEnabled : R.string.gxTopicKeepScreenOnDisabled);
                mMainRootView.setKeepScreenOn(ansBool);
            } else if (runPosition == 3) { // switch bible only
                // onCreate chooses the layout from this preference, so the change takes effect
                // only after the restart that popRestart asks for.
                boolean ansBool = !MyBasePref.getBool(MainActivity.this, R.string.gxKeyShowBibleOnly, false);
                MyBasePref.setBool(MainActivity.this, R.string.gxKeyShowBibleOnly, ansBool);
                GxPref.popRestart(MainActivity.this);
            }

        }
    };

    private void wakeUpReceiver() {
    }

    public void clearSyncStatus() {
    }

    /**
     * Delay used by runHandlerPostDelayed and by the CreateTabChildView retries.
     */
    private static final int DELAY_TIME = 400;
    private static final int THE_TRY_NBR_FOR_SYNC = 4;
    /**
     * Wrap limit for syncCounter: the value after 8 is 0.
     */
    private static final int NBR_OF_TRIES_BEFORE_SYNC = 8;

    /**
     * Returns the fragment behind the pager's current page, or null when no activity is registered
     * or no fragment exists for that page. It depends on mThemeAdapter and mThemePager, which only
     * the tabbed layout sets.
     */
    public static TabBaseView getExistingTabBaseView() {
        MainActivity mainActivity = MyApp.mMainActivity;
        if (mainActivity == null) return null;
        return mainActivity.mThemeAdapter.getExistingFragment(mainActivity.mThemePager.getCurrentItem());
    }

    /**
     * In endless mode the adapter reports many virtual pages, so the target is moved near the
     * middle and rounded up to a multiple of 4, which keeps position % 4 equal to the theme index.
     * Example: a count of 1002 gives 501, which rounds up to 504, so theme 1 maps to page 505, and
     * 505 % 4 = 1. The division is integer division, so Math.round receives a value that is
     * already truncated.
     */
    private void goToThemeTabIndex(int index) {
        if (mIsEndlessSwipe) {
            int count = Math.round(mThemeAdapter.getCount() / 2);
            // set the correct index here
            while ((count % 4) != 0) {
                count++;
            }
            index = count + index;
        }
        // when already on the target index, switch away first
        if (mThemePager.getCurrentItem() == index) {
            if (index == 0) {
                mThemePager.setCurrentItem(1);
            } else {
                mThemePager.setCurrentItem(0);
            }
        }
        mThemePager.setCurrentItem(index);
        AxDebug.info(this, "ScrollToTabIndex=" + index + " scrollX=" + mThemePager.getScrollX());
        // If the pager reports a negative scroll after the jump, it is forced to index × (width +
        // page margin). For example, index 504 with width 1080 and margin 0 scrolls to 544320 px.
        if (mThemePager.getScrollX() < 0) {
            mThemePager.scrollTo(index * (mThemePager.getWidth() + mThemePager.getPageMargin()), mThemePager.getScrollY());
        }
    }

    private void gotoBibleTab() {
        // The Bible-only screen has no theme pager; it already shows the Bible.
        if (mThemePager == null) return;
        // It jumps only when the current fragment exists and is not already a TabBible. A missing
        // fragment therefore leaves the page unchanged.
        TabBaseView tabBaseView = mThemeAdapter.getExistingFragment(mThemePager.getCurrentItem());
        if (tabBaseView != null && !(tabBaseView instanceof TabBible)) {
            goToThemeTabIndex(0);
        }
    }

    /**
     * Id 17 is handled here as a jump to the bible theme; every other id goes to
     * TabLeftMenu.onClick.
     */
    private void doOnClick(int btnId) {
        if (btnId == 17) {
            gotoBibleTab();
        } else {
            TabLeftMenu.onClick(this, btnId);
        }
    }

    /**
     * Returns true, meaning invalid, unless all of these exist and have content: the left menu
     * with its pager, the adapter, a ready mPageSelectedTabView, and the current fragment with its
     * view, content view and topic pager. Any exception also counts as invalid. onResume restarts
     * the app on true, and onBackPressed just finishes.
     */
    private boolean getAnyInvalidControls() {
        boolean isInvalid = true;
        if ((mTabLeftMenu != null)
                && (mTabLeftMenu.findViewById(R.id.xmlContentPager) != null)
                && (mThemePager != null)
                && (mThemeAdapter != null)
                && (mThemePager.getChildCount() != 0)
                && (mThemePager.getChildAt(0) != null)
                && (mPageSelectedTabView != null)
                && (mPageSelectedTabView.isViewReady)
        ) {
            try {
                TabBaseView baseView = mThemeAdapter.getExistingFragment(mThemePager.getCurrentItem());
                if ((baseView != null)
                        && (baseView.getView() != null)
                        && (baseView.getContentView() != null)
                        && (baseView.mTopicPager.getChildCount() != 0)
                        && (baseView.mTopicAdapter.getItem(0) != null)
                )
                    isInvalid = false;
            } catch (Exception ex) {
            }
        }
        return isInvalid;
    }

    /**
     * The runnable is removed before it is posted, so repeated calls leave at most one pending
     * copy instead of stacking duplicates.
     */
    private void runHandlerPost(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
        mHandler.post(runnable);
    }

    private void runHandlerPostDelayed(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, DELAY_TIME);
    }

    /**
     * Walks the view tree recursively and sets the progress of every MyLineProgressBar it finds.
     * The float progress is truncated to int, so 42.9 becomes 42.
     */
    private void showSyncStatusOnColorBar(ViewGroup group, float progress) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                showSyncStatusOnColorBar((ViewGroup) child, progress);
            } else if (child instanceof MyLineProgressBar) {
                ((MyLineProgressBar) child).setProgress((int) progress);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Life Cycle functions
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AxDebug.debug(this);
        wakeUpReceiver();
        // Registered before any view is built, so static helpers that run during view creation see
        // this instance.
        MyApp.mMainActivity = this;
        mPageSelectedTabView = null;
        nbrOfThemeChildSelectedReady = 0;
        mIsWaitingForFirstFocus = true;
        mIsAlreadyRunRequest = false;
        mIsEndlessSwipe = true;
        mReadyForDetectSecondPress = false;
        // A widget launch selects a theme by writing prefThemeIndex before the views exist, so the
        // first goToThemeTabIndex opens that theme. Date requests also keep the date and the popup
        // flag for onRequestAction. An unknown extra leaves the stored theme as it was.
        if (getIntent() != null) {
            int item_nbr = getIntent().getIntExtra("customExtras", 0);
            if (item_nbr == R.id.WIDGET_ASK_CALENDAR) {
                AxTools.setPrefInt("prefThemeIndex", 1);
            } else if (item_nbr == R.id.WIDGET_ASK_DATE_POPUP) {
                AxTools.setPrefInt("prefThemeIndex", 1);
                mWidgetRequestedGoToDate = getIntent().getStringExtra("customInfo");
                mIsWidgetRequestPopup = true;
                AxDebug.info(this, "popup Date=" + mWidgetRequestedGoToDate);
            } else if (item_nbr == R.id.WIDGET_ASK_NOTE) {
                AxTools.setPrefInt("prefThemeIndex", 3);
            } else if (item_nbr == R.id.WIDGET_ASK_DATE) {
                AxTools.setPrefInt("prefThemeIndex", 1);
                mWidgetRequestedGoToDate = getIntent().getStringExtra("customInfo");
                mIsWidgetRequestPopup = false;
                AxDebug.info(this, "goto Date=" + mWidgetRequestedGoToDate);
            } else if ((item_nbr == R.id.WIDGET_ASK_BIBLE) || (item_nbr == -999)) {
                AxTools.setPrefInt("prefThemeIndex", 0);
            }
        }
        mIsEndlessSwipe = MyBasePref.getBool(this, R.string.gxKeyEndlessSwipe, true);
        int themeCount = (mIsEndlessSwipe) ? 4 : 4;
        // A stored theme index of 4 or more is reset to the Bible theme at 0.
        if (AxTools.getPrefInt("prefThemeIndex", 0) >= themeCount) {
            AxTools.setPrefInt("prefThemeIndex", 0);
        }
        // Rebuilt for each instance, so the static progress methods drive the newest activity.
        mRunnableProgress = new MainActivityProgress(this);
        mGoToRequestPageAtOnce = false;
        MyApp.isAllMainThemesReady = false;
        mIsShowBibleOnly = MyBasePref.getBool(this, R.string.gxKeyShowBibleOnly, false);
        // Bible-only mode has no theme readiness handshake. It marks all themes ready and lets
        // requests run without delay.
        if (mIsShowBibleOnly) {
            mGoToRequestPageAtOnce = true;
            MyApp.isAllMainThemesReady = true;
            onCreateBibleOnlyMainView();
        } else onCreateMainView();
        // Loads the web request quantity and the auto-star state from preferences into MyTool
        // statics, with MyConst defaults when they are unset.
        MyTool.webRequestQty = AxTools.getPrefInt("prefWebRequestQty", MyConst.PREF_WEB_REQUEST_QTY_ALL);
        MyTool.webAutoStarState = AxTools.getPrefInt("prefAutoStar", MyConst.PREF_WEB_AUTO_STAR_DEFAULT);
    }

    @Override
    protected void onDestroy() {
        AxDebug.debug(this);
        // The service is stopped only if MyApp reports that it is running.
        if (MyApp.isServiceRunning) MyApp.setServiceStop(this);

        // Resets the remembered search book range to -1 so that the next launch starts without it.
        AxTools.setPrefInt("prefLastSearchFrBook", -1);
        AxTools.setPrefInt("prefLastSearchToBook", -1);
        if (mThemeAdapter != null) mThemeAdapter.destoryAllFragments();
        // Removing everything here also stops the request retries and the CreateTabChildView
        // re-posts, which share this handler.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        // Cleared so that static helpers and getExistingTabBaseView stop reaching a destroyed
        // instance.
        MyApp.mMainActivity = null;
        MyApp.isAllMainThemesReady = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AxDebug.debug(this);
        // A pending second-press window does not last past leaving the screen.
        mReadyForDetectSecondPress = false;
        SearchCalendar.getInstance(this).searchViewOnHide();
        AxDebug.debug(this, "searchViewOnHideCompleted");
        super.onPause();

        MyApp.setReloadAllCache();

        // Pairs with registerFirstEventHandler(MyConst.EVENT_KEY_MAIN, this) in onResume. AxEvents reach this activity
        // only while it is resumed, and that includes the theme-ready counting in axHandleEvent.
        AxEvents.getInstances().deregisterEventHandler(MyConst.EVENT_KEY_MAIN);
    }

    @Override
    public void onResume() {
        AxDebug.debug(this,"on Resume MainActivity");
        super.onResume();
        MyApp.mMainActivity = this;
        AxDebug.debug(this);
        mReadyForDetectSecondPress = false;
        // Bible-only: the request is handled directly on every resume, and the left-menu scroll
        // view's background is applied again.
        if (mIsShowBibleOnly) {
            MyApp.isAllMainThemesReady = true;
            onRequestAction();
            if (mMainRootView != null) {

                // A result of 0 falls back to the built-in default background.
                int displayBackgroundResID = TabLeftMenu.getImgId(mMainRootView.getContext());
                View menuScrollView = mMainRootView.findViewById(R.id.xmlLeftMenuScrollView);
                if (menuScrollView != null) {
                    if (displayBackgroundResID == 0) {
                        displayBackgroundResID = R.drawable.bkg_dewdrop;
                    }
                    // If the resource is too large to load, a bitmap sized to the device's pixels
                    // is decoded and used. A failure there too leaves the background as it was.
                    try {
                        menuScrollView.setBackgroundResource(displayBackgroundResID);
                    } catch (OutOfMemoryError e) {
                        try {
                            Bitmap bitmap = AxGraphics.getBitmapUponDevicePixels(displayBackgroundResID);
                            menuScrollView.setBackground(new BitmapDrawable(mMainRootView.getResources(), bitmap));
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        } else {
            // A null mShimmer means onCreateMainView never got as far as starting the splash. Once
            // all themes are ready, any missing control also forces a restart, because later
            // requests depend on those controls.
            if ((mShimmer == null) || (MyApp.isAllMainThemesReady && getAnyInvalidControls())) {
                AxTools.restartApp(getApplicationContext(), MyApp.mMainActivity, "Restart (onResume)");
                return;
            }
            mRunnableNbrOfTries = 0;
            // The request is posted only once. mIsAlreadyRunRequest stays true until
            // onRequestAction runs, so onWindowFocusChanged cannot queue a second copy.
            if (!mIsAlreadyRunRequest) {
                mIsAlreadyRunRequest = true;
                if (mGoToRequestPageAtOnce) runHandlerPost(mRunnableRequestAction);
                else runHandlerPostDelayed(mRunnableRequestAction);
            }
        }
        clearSyncStatus();
        // Paired with the deregistration in onPause, so theme events reach this activity only
        // while it is resumed.
        AxEvents.getInstances().registerFirstEventHandler(MyConst.EVENT_KEY_MAIN, this);
        AxDebug.info(this, "***onIdle=" + syncCounter);
        // Example: a first resume takes syncCounter from 0 to 1, so the lookup below waits at
        // least until the second resume.
        syncCounter = ((syncCounter < NBR_OF_TRIES_BEFORE_SYNC) ? syncCounter + 1 : 0);
        // The version lookup runs only when all of these hold: the themes are ready, syncCounter
        // is above 1, no version is known yet, and no hint is on screen.
        if ((MyApp.isAllMainThemesReady)
                && (syncCounter > 1)
                && TextUtils.isEmpty(mLatestVersion)
                && !isHintShowing
                ) {
            // Runs on AsyncTask's background executor. The first request uses a desktop user
            // agent, a 10 s timeout and ignoreHttpErrors, so an error status returns a response
            // instead of throwing. Its only purpose is to check for status 200 before a second,
            // plain fetch that gets parsed.
            AsyncTask.execute(new Runnable() {
                public void run() {
                    final String packageName = MainActivity.this.getPackageName();
                    Connection.Response response = null;
                    String urlString = "https://play.google.com/store/apps/details?id=" + packageName;
                    try {
                        response = Jsoup.connect(urlString)
                                .userAgent("Mozilla/5.0 (Windows NT 6.0) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.46 Safari/536.5")
                                .timeout(10000).ignoreHttpErrors(true)
                                .execute();
                    } catch (Exception ex) {
                    }
                    if ((response != null) && (response.statusCode() == 200)) {
                        try {
                            Document doc = Jsoup.connect(urlString).get();
                            if (doc != null) {
                                // An element with itemprop softwareVersion is preferred. Otherwise
                                // the code takes the word after "Current Version" in the page
                                // text; 15 is that phrase's length. Example: "… Current Version
                                // 3.2.1 Requires …" gives "3.2.1". If no space follows that word,
                                // nothing is stored.
                                Elements attr = doc.getElementsByAttributeValue("itemprop", "softwareVersion");
                                Element ref = attr.first();
                                if (ref == null) {
                                    int idx = doc.text().indexOf("Current Version");
                                    if (idx != -1) {
                                        String allString = doc.text();
                                        String lname = allString.substring(idx + 15).trim();
                                        idx = lname.indexOf(" ");
                                        if (idx != -1) {
                                            mLatestVersion = lname.substring(0, idx);
                                        }
                                    }
                                } else {
                                    mLatestVersion = ref.text();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the menu's in-memory exit count to -1 and increments the stored exit count. The
        // stored count starts from 1, so the first stop stores 2.
        TabLeftMenu.mNbrOfAppExits = -1;
        AxTools.setPrefLong("prefNbrOfAppExit", (AxTools.getPrefLong("prefNbrOfAppExit", 1L) + 1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are also handed to every fragment, including nested ones, through
        // onFragmentResult.
        onFragmentResult(getSupportFragmentManager(), requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private Initial Create
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void onCreateMainView() {
        Log.d(TAG, "onCreateMainView");
        // TabLeftMenu becomes the root view. The splash text shimmers until axHandleEvent cancels
        // it once all themes are ready.
        AxTools.init(this);
        mTabLeftMenu = new TabLeftMenu(this);
        mTabLeftMenu.setBackgroundResource(R.color.tab_background);
        mTabLeftMenu.mActivity = this;
        mTabLeftMenu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ShimmerTextView tv = (ShimmerTextView) mTabLeftMenu.findViewById(R.id.xmlSplashText);
        mShimmer = new Shimmer();
        mShimmer.start(tv);
        setContentView(mTabLeftMenu);

        nbrOfThemeChildSelectedReady = 0;
        mMainRootView = (ViewGroup) mTabLeftMenu.findViewById(R.id.xmlMainBody);
        mThemePager = (ThemePager) mMainRootView.findViewById(R.id.xmlContentPager);
        // Endless mode loops over 4 themes and keeps 1 page alive on each side. Otherwise -1 turns
        // the loop off and 4 offscreen pages keep every theme alive.
        int nbrOfLoop = (mIsEndlessSwipe) ? 4 : -1;
        mThemePager.setEndlessLoopActualCount(nbrOfLoop);
        int nbrOfBeforeAfter = (mIsEndlessSwipe) ? 1 : 4;
        mThemePager.setOffscreenPageLimit(nbrOfBeforeAfter);
        mThemePager.setPageTransformer(true, new DefaultTransformer());
        mThemePager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // Fragments that the framework restored from an earlier instance are removed before the
        // new adapter is attached. Failures are ignored.
        try {
            AxTools.killAllFragments(getSupportFragmentManager());
        } catch (Exception ex) {
        }
        // Adapter for four themes. The final local copy lets the listener below use it.
        final ThemeAdapter themeAdapter = mThemeAdapter = new ThemeAdapter(getSupportFragmentManager(), this, mThemePager, 4);
        mThemePager.setAdapter(mThemeAdapter);
        mThemePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The pager's isScrolling flag is true for any state other than idle, including
                // dragging and settling.
                mThemePager.isScrolling = (state != ViewPager.SCROLL_STATE_IDLE);
                AxDebug.debug(this, "isScrolling=" + mThemePager.isScrolling);
            }

            @Override
            public void onPageSelected(int position) {
                // Selections that arrive while the activity is finishing are ignored.
                if (isFinishing()) return;
                AxDebug.debug(this, "position=" + position);
                // if it's the bible, remove the toasts
                int page = position % 4 + 1;
                // curIndex holds the theme shown before this selection, because the preference is
                // overwritten only further down. When that theme was the Bible, each BxTab topic
                // of the fragment at adapter position 0 has its toasts dismissed.
                int curIndex = AxTools.getPrefInt("prefThemeIndex", 0);
                if (curIndex == 0) {  // if the bible, remove toast
                    TabBaseView baseView = themeAdapter.getExistingFragment(curIndex);
                    if ((baseView != null) && (baseView instanceof TabBible)) {
                        if ((((TabBible) baseView).mTopicAdapter != null)) {
                            // how many topics bible has
                            for (int i = 0; i < ((TabBible) baseView).mTopicAdapter.getCount(); i++) {
                                BxTab bbt = (BxTab) ((TabBible) baseView).mTopicAdapter.getItem(i);
                                if (bbt != null) bbt.dismissAllToasts();
                            }
                        }
                    }
                }

                AxTools.setPrefInt("prefThemeIndex", page - 1);
                // Created only for the first selected position. Later selections keep the same
                // object, so its readiness reflects that first page.
                if (mPageSelectedTabView == null) {
                    AxDebug.warn(this, "mPageSelectedTabView==null");
                    mPageSelectedTabView = new CreateTabChildView(mThemeAdapter, position, mHandler);
                }
                // Only theme 0 (Bible) and theme 1 (calendar) have first-run hints.
                displayHint(page - 1);
            }
        });
        // goToThemeTabIndex hops away first when the pager is already on the target, so
        // onPageSelected runs here and creates mPageSelectedTabView.
        goToThemeTabIndex(AxTools.getPrefInt("prefThemeIndex", 0));
        mThemeAdapter.notifyDataSetChanged();
    }

    /**
     * Visits the fragments depth-first and recurses into each child fragment manager. A null list
     * or a null entry is skipped.
     */
    private void onFragmentResult(FragmentManager fragmentsManager, int requestCode, int resultCode, Intent data) {
        if ((fragmentsManager != null) && (fragmentsManager.getFragments() != null))
            for (Fragment fragment : fragmentsManager.getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                    onFragmentResult(fragment.getChildFragmentManager(), requestCode, resultCode, data);
                }
            }
    }

    private void onBibleActionFromExternalApp() {
        final AutoGo autoGo = mAutoGo;
        // Acts only on goInteger 17 with a non-empty goString, which isFromWidget (extra 14) and
        // isFromApp set up.
        final boolean goMyIntent = (autoGo.goInteger == 17) && (!autoGo.goString.equals(""));
        if (!goMyIntent) return;
        String tagValue = autoGo.goString;
        AxDebug.info(this, "Call From External:" + tagValue);
        String[] editionList = MyDB.getDB().getAllNonInternetEditionList();
        boolean isWrongEdition = true;
        boolean isAbleToUse = false;
        // The first listed edition whose code is a prefix of the request wins. It counts as usable
        // only when its store is a database or a zip.
        for (String ed : editionList) {
            String eCode = MyDB.getEditionCodeByName(ed);
            AxDebug.info(this, "EditionCode:" + eCode);
            if (autoGo.goString.startsWith(eCode)) {
                isWrongEdition = false;
                MyDBobj db = MyDB.getDB().getDBobj(eCode);
                isAbleToUse = (db.isDB() || db.isZip());
                break;
            }
        }
        // Text that cannot be parsed is logged and replaced by a default MyEBCV, so the Bible
        // screen still opens.
        MyEBCV ebcv = MyEBCV.createEbcvFromString(autoGo.goString, false);
        if (ebcv == null) {
            Log.e(TAG, "Wrong tagValue:" + autoGo.goString);
            ebcv = new MyEBCV();
        }
        // For an unknown or unusable edition the user sees a toast and the default edition is
        // used. Book, chapter and verse come from the parsed reference either way.
        if (isWrongEdition) {
            AxToast.toast(AxToast.MsgType.ERROR, this, R.string.MainMsgBibleNotFind);
            ebcv.edition = MyDB.getDefaultEditionCode();
        } else {
            if (!isAbleToUse) {
                AxToast.toast(AxToast.MsgType.ERROR, this, R.string.MainMsgBibleNotBuy);
                ebcv.edition = MyDB.getDefaultEditionCode();
            }
        }

        Intent intent = new Intent(this, BxActivity.class);
        intent.putExtra("extraWithEBCV", true);
        intent.putExtra("extraEdition", ebcv.edition);
        intent.putExtra("extraBookNbr", ebcv.bookNbr);
        intent.putExtra("extraChapterNbr", ebcv.chapterNbr);
        intent.putExtra("extraVerseNbr", ebcv.verseNbr);
        intent.putExtra("extraAnimation", R.anim.slide_in_right);
        // Cleared before the launch, so returning here does not also trigger a back-to-Bible jump.
        // Tag 2 in debugStartActivity only logs a failure.
        autoGo.goBackToBible = false;
        debugStartActivity(intent, 2);
    }

    private void onCreateBibleOnlyMainView() {
        // The Bible-only layout is inflated with no parent and then set as the content view, on a
        // black background.
        mMainRootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.main_bible_only, null);
        mMainRootView.setBackgroundColor(Color.BLACK);
        mPopUpImageButton = (AxImageView) mMainRootView.findViewById(R.id.xmlTabViewMoreImage);
        mPopUpImageButton.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     // A pending backup reminder takes the place of the
                                                     // menu; the dialog's button only closes it.
                                                     if (GxPref.backupRemind()) {
                                                         MyAlert.show(MainActivity.this, MyApp.getStr(R.string.MsgPlsBackup), new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {
                                                             }
                                                         });
                                                         return;
                                                     }
                                                     showTopicOptions();
                                                 }
                                             }
        );
        setContentView(mMainRootView);
        // Passes this activity as the click listener, so menu buttons arrive in onClick, and in
        // this mode onClick forwards them to TabLeftMenu.onClick.
        TabLeftMenu.onOpenSetup(this, mMainRootView, this);

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // App Call Jobs
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static class CreateTabChildView {
        private final ThemeAdapter themeAdapter;
        private final int runPosition;
        public boolean isViewReady = false;
        public final Handler handler;

        /**
         * The constructor runs createView at once. createView posts itself again every DELAY_TIME
         * on the shared handler until the adapter has a fragment at runPosition. It then selects
         * that fragment's saved topic (prefTopicIndex plus its class name, default 0) and sets
         * isViewReady. The polling ends only on success or when onDestroy clears the handler.
         */
        public CreateTabChildView(ThemeAdapter themeAdapter, int position, Handler h) {
            this.themeAdapter = themeAdapter;
            this.runPosition = position;
            this.handler = h;
            createView();
        }

        private void createView() {
            AxDebug.debug(this, "runPosition=" + runPosition
                    + " mTabBaseViews=" + themeAdapter.mTabBaseViews.size()
                    + " mAdapter=" + themeAdapter.getCount()
            );
            for (TabBaseView tabBaseView : themeAdapter.mTabBaseViews) {
                AxDebug.debug(this, tabBaseView.mArgsClassName);
            }
            // Both lookups must return a fragment before the view counts as ready.
            Fragment fragment = themeAdapter.getItemWithoutCreate(runPosition);
            if (fragment == null) isViewReady = false;
            else {
                TabBaseView tabBaseView = themeAdapter.getExistingFragment(runPosition);
                if (tabBaseView == null) isViewReady = false;
                else {
                    tabBaseView.onTopicItemSelected(AxTools.getPrefInt("prefTopicIndex" +
                            tabBaseView.mArgsClassName, 0));
                    isViewReady = true;
                }
            }
            if (!isViewReady) {
                // The adapter is refreshed before each retry, which gives it a chance to create
                // the missing fragment.
                themeAdapter.notifyDataSetChanged();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        createView();
                    }
                }, DELAY_TIME);
            }
        }
    }

    /**
     * Only intents that carry an appWidgetId are considered. customExtras 14 becomes an
     * external-app request with goInteger 17, which onBibleActionFromExternalApp handles.
     * customExtras 17 becomes a widget request, which onRequestAction passes to doOnClick(17), the
     * Bible jump. Any other value returns false.
     */
    private boolean isFromWidget(Intent intent) {
        int[] REQUESTED_ACTION = {17, 14};
        boolean isFromWidget = false;
        int appWidgetId = intent.getIntExtra("appWidgetId", -1);
        int customExtras = intent.getIntExtra("customExtras", -1);
        if (appWidgetId != -1) {
            for (int i = 0; i < REQUESTED_ACTION.length; i++) {
                if (customExtras == REQUESTED_ACTION[i]) {
                    if (customExtras == 14) {
                        AxDebug.info(this, "Action from External");
                        mAutoGo.setAutoGo(MyConst.AUTO_BIBLE_FROM_EXTERNAL_APP, 17,
                                intent.getStringExtra("customInfo"),false);
                    } else {
                        mAutoGo.setAutoGo(MyConst.AUTO_BIBLE_FROM_WIDGET, customExtras,
                                intent.getStringExtra("customInfo"),false);
                    }
                    isFromWidget = true;
                    break;
                }
            }
        }
        return (isFromWidget);
    }

    private boolean isFromAlarm(Intent intent) {
        boolean isFromAlarm = false;
        // extraType 4 and 3 become listen requests carrying extraKey, and 1 becomes the
        // today-verse request. A missing extra reads as 0 and, like any other value, returns
        // false.
        int actionType = intent.getIntExtra("extraType", 0);
        AxDebug.debug(this,"actionType="+actionType);
        switch (actionType) {
            case 4:
                isFromAlarm = true;
                mAutoGo.setAutoGo(MyConst.AUTO_BIBLE_FROM_ALARM_TODAY_LISTEN, 0,
                        intent.getStringExtra("extraKey"),false);
                break;
            case 3:
                isFromAlarm = true;
                mAutoGo.setAutoGo(MyConst.AUTO_BIBLE_FROM_ALARM_LISTEN, 0,
                        intent.getStringExtra("extraKey"),false);
                break;
            case 1:
                // Resets the daily-call preference to "N" whenever an alarm of type 1 opens the
                // app.
                AxTools.setPrefStr("prefAlarmDailyCall", "N");
                isFromAlarm = true;
                mAutoGo.setAutoGo(MyConst.AUTO_BIBLE_FROM_ALARM_TODAY_VERSE, 0,
                        "",false);
                break;
            default:
        }
        return isFromAlarm;
    }

    /**
     * extraType 2 stores extraKey as a message, which onRequestAction shows with MyAlert. The
     * types used by isFromAlarm and isFromNews do not overlap.
     */
    private boolean isFromNews(Intent intent) {
        boolean isFromNews = false;
        int actionType = intent.getIntExtra("extraType", 0);
        if (actionType == 2) {
            isFromNews = true;
            mAutoGo.setAutoGo(MyConst.AUTO_BIBLE_FROM_NEWS, 0,
                    intent.getStringExtra("extraKey"),false);
        }
        return isFromNews;
    }

    private boolean isFromApp(Intent intent) {
        boolean isFromApp = false;
        Uri popUrl = intent.getData();

        // Accepts only a URI with exactly one path segment that MyEBCV can parse. It switches to
        // the Bible theme and stores the segment as an external-app request with goInteger 17.
        if ((popUrl != null)){
            List<String> kList = popUrl.getPathSegments();
            if ((kList != null) && (kList.size() == 1)) {
                String keyValue = kList.get(0);
                if (MyEBCV.createEbcvFromString(keyValue, false) != null) {
                    gotoBibleTab();
                    AxDebug.info(this, "Action from browser:" + keyValue);
                    mAutoGo.setAutoGo(MyConst.AUTO_BIBLE_FROM_EXTERNAL_APP, 17, keyValue, false);
                    isFromApp = true;
                }
            }
        }
        return isFromApp;
    }

    /**
     * Opens BxActivity at the given reference with a right-to-left slide. The chapter text is sent
     * as extraKey only when it is non-empty.
     */
    public static void callBxBible(Activity activity,
                                   String curEdition,
                                   int curBookNbr,
                                   int curChapterNbr,
                                   int curVerseNbr,
                                   String strChapter
    ) {
        AxDebug.debug(TAG,"callBxBible");
        Intent intent = new Intent(activity, BxActivity.class);
        if ((strChapter != null) && (!strChapter.isEmpty()))
            intent.putExtra("extraKey", strChapter);
        intent.putExtra("extraEdition", curEdition);
        intent.putExtra("extraBookNbr", curBookNbr);
        intent.putExtra("extraChapterNbr", curChapterNbr);
        intent.putExtra("extraVerseNbr", curVerseNbr);
        intent.putExtra("extraAnimation", R.anim.slide_in_right);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * nbr tags the call site. A failure with tag 4 shows the user an error toast, while any other
     * tag is only logged.
     */
    private void debugStartActivity(Intent intent,int nbr){
        try {
            startActivity(intent);
        } catch (Exception ex) {
            if (nbr == 4) {
                AxToast.toast(AxToast.MsgType.ERROR, MainActivity.this, R.string.ShopErrorOpen);
            } else AxDebug.fix(TAG, "startActivity[" + nbr + "]" + ex.getMessage());
        }
    }

    private void onRequestAction() {
        final MainActivity.AutoGo autoGo = mAutoGo;
        // somewhere to go from head/Widget
        AxDebug.debug(this, "Request Aciton=" + autoGo.goKey);
        // Cleared first, so a later resume or focus change can queue the action again.
        mIsAlreadyRunRequest = false;
        // In tabbed mode a pending widget date comes first. For example, the month text "03"
        // becomes index 2 because Calendar months start at 0. The date is consumed and AutoGo is
        // left untouched for the next run. The popup flag chooses which of the two event types is
        // sent.
        if ((!mIsShowBibleOnly) && !TextUtils.isEmpty(mWidgetRequestedGoToDate)) {
            Calendar popUrl = Calendar.getInstance();
            popUrl.set(Calendar.YEAR, Integer.valueOf(mWidgetRequestedGoToDate.substring(0, 4)));
            popUrl.set(Calendar.MONTH, Integer.valueOf(mWidgetRequestedGoToDate.substring(5, 7)) - 1);
            popUrl.set(Calendar.DAY_OF_MONTH, Integer.valueOf(mWidgetRequestedGoToDate.substring(8, 10)));
            mWidgetRequestedGoToDate = null;
            CalendarController.getInstance(this).sendEvent(0, this, mIsWidgetRequestPopup ? 64L : 32L, popUrl);
            return;
        }
        boolean goAdvanceRun;
        // A back-to-Bible request jumps to the Bible theme, clears AutoGo and switches to
        // immediate mode for the next request.
        if (autoGo.goBackToBible) {
            autoGo.goBackToBible = false;
            doOnClick(17);
            autoGo.clear();
            mGoToRequestPageAtOnce = true;
            return;
        }
        try {
            // Most keys become a doOnClick id, so TabLeftMenu.onClick handles them. Widget
            // requests pass their stored goInteger through unchanged.
            switch (autoGo.goKey) {
                case MyConst.AUTO_BIBLE_GO_BIBLE:
                    doOnClick(17);
                    break;
                case MyConst.AUTO_BIBLE_GO_MY_VERSE:
                    doOnClick (R.id.mainBtnMyVerse);
                    break;
                case MyConst.AUTO_BIBLE_GO_NOTE:
                    if (!mIsShowBibleOnly) {
                        Intent intent = new Intent(this, NxActivity.class);
                        intent.putExtra("extraAnimation", R.anim.slide_in_right);
                        intent.putExtra("extraType", "extraTypeAppend");
                        // Request code REQUEST_NX_NOTE; the result is handed to every fragment by
                        // onFragmentResult.
                        startActivityForResult(intent, MyConst.REQUEST_NX_NOTE);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    break;
                case MyConst.AUTO_BIBLE_GO_FIND_WORDS:
                    doOnClick (R.id.mainBtnFind);
                    break;
                case MyConst.AUTO_BIBLE_GO_FIND_MAP:
                    doOnClick (R.id.mainBtnMap);
                    break;
                case MyConst.AUTO_BIBLE_GO_FIND_PHRASE:
                    doOnClick (R.id.mainBtnPhrase);
                    break;
                case MyConst.AUTO_BIBLE_GO_FIND_VERSE:
                    doOnClick (R.id.mainBtnHotVerse);
                    break;
                case MyConst.AUTO_BIBLE_GO_FIND_NAME:
                    doOnClick (R.id.mainBtnName);
                    break;
                case MyConst.AUTO_BIBLE_GO_FIND_STAR:
                    doOnClick (R.id.mainBtnStar);
                    break;
                case MyConst.AUTO_BIBLE_FROM_ALARM_TODAY_VERSE:
                    doOnClick (R.id.xmlMainGoldSentence);
                    break;
                case MyConst.AUTO_BIBLE_FROM_ALARM_TODAY_LISTEN:
                    // A today-listen alarm resets the active listen index to 0 before opening
                    // listening.
                    AxTools.setPrefInt("prefListenActiveIndex", 0);
                    doOnClick (R.id.mainBtnListen);
                    break;
                case MyConst.AUTO_BIBLE_FROM_ALARM_LISTEN:
                    // An alarm's song name becomes the player's default notification name only
                    // when it is non-empty.
                    if (!TextUtils.isEmpty(autoGo.goString))
                        ListenPlayerService.notificationDefaultSongName = autoGo.goString;
                    doOnClick (R.id.mainBtnListen);
                    break;
                case MyConst.AUTO_BIBLE_FROM_WIDGET:
                    doOnClick (autoGo.goInteger);
                    break;
                case MyConst.AUTO_BIBLE_FROM_EXTERNAL_APP:
                    onBibleActionFromExternalApp ();
                    break;
                case MyConst.AUTO_BIBLE_FROM_NEWS:
                    MyAlert.show(this,autoGo.goString);
                    autoGo.goString = "";
                    break;
                default:
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            // goAdvanceRun is true only in immediate mode when goInteger equals CALL_FROM_BIBLE.
            // In that case the reset keeps goBackToBible set and immediate mode is switched off,
            // so the next run returns to the Bible theme after the normal delay.
            goAdvanceRun = (mGoToRequestPageAtOnce && (autoGo.goInteger == R.id.CALL_FROM_BIBLE));
            if (goAdvanceRun) mGoToRequestPageAtOnce = false;
            // Reset arguments to avoid repeated actions
            autoGo.setAutoGo(MyConst.AUTO_BIBLE_GO_NONE, 0, "", goAdvanceRun);
        }
    }

    /**
     * Holds one request at a time. clear() and setAutoGo(AUTO_BIBLE_GO_NONE, 0, "", false) leave
     * the same state, and someWhereToGo() is false after either.
     */
    public static class AutoGo {
        public int goKey;
        public int goInteger;
        public String goString;
        public boolean goBackToBible = false;

        public void clear() {
            goKey = MyConst.AUTO_BIBLE_GO_NONE;
            goInteger = 0;
            goBackToBible = false;
            goString = "";
        }

        public void setAutoGo(int ikey, int iInt, String sInfo, boolean xandler) {
            goKey = ikey;
            goInteger = iInt;
            goString = sInfo;
            goBackToBible = xandler;
        }

        public boolean someWhereToGo() {
            return (goKey != MyConst.AUTO_BIBLE_GO_NONE);
        }
    }

    /**
     * Runs when the all-ready event comes back through axHandleEvent. It records the first install
     * time only if none is stored and resets the fatal-error count to 0.
     */
    private void onThemeReady() {
        AxDebug.debug(this);
        clearSyncStatus();
        if (AxTools.getPrefStr("prefFirstInstallDate", "").equals("")) {
            AxTools.setPrefStr("prefFirstInstallDate", MyTime.sdf_YYYYMMDDHHMM.format(Calendar.getInstance().getTime()));
        }
        AxTools.setPrefInt("prefNbrOfFatalErros", 0);

    }

    /**
     * The four progress helpers do nothing when no progress helper exists yet.
     */
    public static void progressShow(String topicString, String msgString) {
        if (mRunnableProgress != null)
            mRunnableProgress.show(topicString, msgString);
    }

    public static void progressHide(String msgString) {
        if (mRunnableProgress != null)
            mRunnableProgress.hide(msgString);
    }

    public static void progressClear() {
        if (mRunnableProgress != null)
            mRunnableProgress.clear();
    }

    /**
     * Hides after 300 ms. The helper is checked again at run time, because a newer activity may
     * have replaced it by then.
     */
    public static void progressDelayHide(final String msgString) {
        AxTools.runLater(300, new Runnable() {
            @Override
            public void run() {
                if (mRunnableProgress != null)
                    mRunnableProgress.hide(msgString);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Code for the gestures
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Checks run in this order: a pending backup reminder blocks back, invalid controls just
        // finish, a visible hint swallows the press, and only then does the two-press logic run.
        if (GxPref.backupRemind()) {
            MyAlert.show(this, MyApp.getStr(R.string.MsgPlsBackup), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return;
        }
        if (getAnyInvalidControls()) {
            finish();
            return;
        }
        if (isHintShowing) return;
        if (!isFinishing()) {
            final SearchCalendar searchCalendar = SearchCalendar.getInstance(this);
            searchCalendar.searchViewOnHide();
        }
        // Created lazily on the calling thread's looper, which is the main thread for back
        // presses.
        if (backPressedHandler == null) backPressedHandler = new Handler();
        // A second press within the 600 ms window cancels the pending menu and toast and runs the
        // default back handling. A first press arms the window, opens the menu at 500 ms and shows
        // the toast at 700 ms, so a press after 600 ms counts as a new first press.
        if (mReadyForDetectSecondPress) {
            mReadyForDetectSecondPress = false;
            backPressedHandler.removeCallbacks(mRunnableShowCanPressTwice);
            backPressedHandler.removeCallbacks(mRunnableOpenMenu);
            if (!isFinishing()) super.onBackPressed();
        } else {
            mReadyForDetectSecondPress = true;
            backPressedHandler.postDelayed(new Runnable() {
                public void run() {
                    mReadyForDetectSecondPress = false;
                }
            }, 600);
            backPressedHandler.postDelayed(mRunnableOpenMenu, 500);
            backPressedHandler.postDelayed(mRunnableShowCanPressTwice, 700);
        }
    }

    private void showTopicOptions() {
        String[] mainButtons = null;
        // Each toggle label names the action the item will perform: with keep-screen-on true, the
        // item offers to turn it off. The Bible-only list has 4 items and the tabbed list has 7.
        boolean isTopicOnTop = AxTools.getPrefBoolean("prefTopicOptionsTopicOnTop", true);
        boolean isSwipeTopic = AxTools.getPrefBoolean("prefTopicOptionsSwipeTopic", true);
        boolean isEndlessSwipe = MyBasePref.getBool(this, R.string.gxKeyEndlessSwipe, true);
        boolean isKeepScreenOn = MyBasePref.getBool(this, R.string.gxKeyKeepScreenOn, true);
        boolean isShowBibleOnly = MyBasePref.getBool(this, R.string.gxKeyShowBibleOnly, false);
        if (isShowBibleOnly) { // bible only: no theme options
            mainButtons = new String[]{getString(R.string.menu_preferences),
                    getString(R.string.MainBtnDonation),
                    (isKeepScreenOn) ? getString(R.string.gxTopicOptions_NotKeepScreenOn) : getString(R.string.gxTopicOptions_KeepScreenOn),
                    getString(R.string.gxTopicOptions_ShowAllThemes)
            };
        } else { // tab
            mainButtons = new String[]{getString(R.string.menu_preferences),
                    getString(R.string.MainBtnDonation),
                    (isKeepScreenOn) ? getString(R.string.gxTopicOptions_NotKeepScreenOn) : getString(R.string.gxTopicOptions_KeepScreenOn),
                    getString(R.string.gxTopicOptions_ShowBibleTheme),
                    (isTopicOnTop) ? getString(R.string.gxTopicOptions_TopicOnBottom) : getString(R.string.gxTopicOptions_TopicOnTop),
                    (isSwipeTopic) ? getString(R.string.gxTopicOptions_SwipeTheme) : getString(R.string.gxTopicOptions_SwipeTopic),
                    (isEndlessSwipe) ? getString(R.string.gxTopicOptions_NoEndlessLoop) : getString(R.string.gxTopicOptions_EndlessLoop)
            };
        }
        // The click stores the chosen position and runs the action 200 ms later.
        mPopupMoreMenu = new AxPopUpWindow(R.id.xmlMainContentDimBackground, mPopUpImageButton, this, mainButtons, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                runPosition = position;
                AxTools.runLater(200, runMoreMenuOptions);
            }
        });
        mPopupMoreMenu.show(mPopUpImageButton);
    }

    @Override
    public void onClick(View v) {
        if (GxPref.backupRemind()) {
            MyAlert.show(this, MyApp.getStr(R.string.MsgPlsBackup), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return;
        }
        // In Bible-only mode every click goes to TabLeftMenu.onClick. In tabbed mode only the two
        // calendar-hint continue buttons are handled.
        if (mIsShowBibleOnly) {
            TabLeftMenu.onClick(this, v.getId());
        } else {
            final ViewGroup hintContainer = (ViewGroup) mMainRootView.findViewById(R.id.xmlHintContainer);
            switch (v.getId()) {
                // Step one of the calendar hint gives way to step two, whose switches hitScreen2
                // wires up.
                case R.id.xmlCxHint1Continue:
                    hintContainer.findViewById(R.id.xmlCxHint1Background).setVisibility(View.GONE);
                    hintContainer.findViewById(R.id.xmlCxHint2Background).setVisibility(View.VISIBLE);
                    hitScreen2();
                    break;
                case R.id.xmlCxHint2Continue:
                    // Finishing step two removes the overlay, stores "Y" so the hint is not shown
                    // again, and enables the pager again.
                    hintContainer.removeAllViews();
                    hintContainer.setOnTouchListener(null);
                    AxTools.setPrefStr("prefHintCxHelp", "Y");
                    setHintShown(false);
                    break;
            }
        }
    }

    /**
     * Keeps the static flag and the pager's enabled state in step: while a hint shows, the pager
     * cannot be swiped.
     */
    private void setHintShown(boolean yesHintShown) {
        isHintShowing = yesHintShown;
        mThemePager.setEnabled(!yesHintShown);
    }

    /**
     * Only theme 0 and theme 1 have hints. Any exception while showing one is ignored, so a
     * missing view does not stop the page change.
     */
    private void displayHint(final int curThemeIndex) {
        try {
            switch (curThemeIndex) {
                case 0:
                    displayBibleHint();
                    break;
                case 1:
                    displayCalendarHint();
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private void displayBibleHint() {
        if (isHintShowing) return;
        // Shown only while prefHintFirstHelp equals "N", compared without case. The continue
        // button stores "Y".
        if (!AxTools.getPrefStr("prefHintFirstHelp", "N").equalsIgnoreCase("N"))
            return;
        final ViewGroup hintContainer = (ViewGroup) mMainRootView.findViewById(R.id.xmlHintContainer);
        final ViewGroup mainHintView = (ViewGroup) LayoutInflater.from(mMainRootView.getContext()).inflate(R.layout.bx_hint, null);
        hintContainer.addView(mainHintView);
        setHintShown(true);
        boolean isTopicOnTop = AxTools.getPrefBoolean("prefTopicOptionsTopicOnTop", true);
        mainHintView.findViewById(R.id.xmlHintLeftImageMenu).setVisibility((isTopicOnTop) ? View.VISIBLE : View.GONE);
        mainHintView.findViewById(R.id.xmlHintLeftTextMenu).setVisibility((isTopicOnTop) ? View.VISIBLE : View.GONE);
        // The overlay is darker on the dark theme: alpha 0xDD against 0x88 on the white theme.
        mainHintView.setBackgroundColor((MyTheme.sIsWhiteTheme) ? 0x88000000 : 0xDD454545);
        mainHintView.findViewById(R.id.xmlClickToContinue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainHintView.setVisibility(View.GONE);
                hintContainer.removeView(mainHintView);
                AxTools.setPrefStr("prefHintFirstHelp", "Y");
                setHintShown(false);
            }
        });

        // Returns true for touches on the overlay whose view id differs from the continue button,
        // which keeps them from reaching the views underneath.
        mainHintView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return (v.getId() != R.id.xmlClickToContinue);
            }
        });
    }

    private void displayCalendarHint() {
        if (isHintShowing) return;
        final Context context = mMainRootView.getContext();
        // From Android 6.0 the hint needs calendar read permission, and it also needs a default
        // calendar. Without either it stays hidden and prefHintCxHelp remains "N", so it can
        // appear on a later visit.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        if (CxHelper.getDefaultCalendarId(context) == -1)
            return;
        if (!AxTools.getPrefStr("prefHintCxHelp", "N").equalsIgnoreCase("N"))
            return;
        final ViewGroup hintContainer = (ViewGroup) mMainRootView.findViewById(R.id.xmlHintContainer);
        final ViewGroup mainHintView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cx_hint, null);
        hintContainer.addView(mainHintView);
        setHintShown(true);
        mainHintView.setBackgroundColor((MyTheme.sIsWhiteTheme) ? 0x88000000 : 0xAA454545);
        // This activity handles the continue click in onClick, which moves on to step two.
        mainHintView.findViewById(R.id.xmlCxHint1Continue).setOnClickListener(this);
        hintContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return (v.getId() != R.id.xmlCxHint1Continue);
            }
        });
    }

    private void hitScreen2() {
        final ViewGroup hintContainer = (ViewGroup) mMainRootView.findViewById(R.id.xmlHintContainer);
        final ViewGroup window2View = (ViewGroup) hintContainer.findViewById(R.id.xmlCxHint2Background);
        Switch switch2_1 = (Switch) window2View.findViewById(R.id.xmlHint2EventsInCalendar);
        Switch switch2_2 = (Switch) window2View.findViewById(R.id.xmlHint2DisplayPreviewPane);
        int switchColor = MyTheme.getColor(mMainRootView.getContext(), R.color.gxHintSwitchColor);
        MyTheme.setSwitch(switch2_1, switchColor);
        MyTheme.setSwitch(switch2_2, switchColor);
        TabBaseView tabBaseView = mThemeAdapter.getExistingFragment(mThemePager.getCurrentItem());
        if ((tabBaseView != null)
                && (tabBaseView.getView() != null)
                && (tabBaseView.getContentView() != null)
        ) {
            // The switches start from the current calendar topic: the first is on when the month
            // event style is TEXT, and the second is on when the slider position is -1.
            boolean isChecked1 = (TabCalendar.getCurTopic().mPref.getMonthEventStyle() == CxTopicPref.MonthStyle.TEXT.ordinal());
            boolean isChecked2 = (TabCalendar.getCurTopic().mPref.getMonthSliderPos() == -1);
            switch2_1.setChecked(isChecked1);
            switch2_2.setChecked(isChecked2);
        }
        switch2_1.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                TabBaseView tabBaseView = mThemeAdapter.getExistingFragment(mThemePager.getCurrentItem());
                if ((tabBaseView != null)
                        && (tabBaseView.getView() != null)
                        && (tabBaseView.getContentView() != null)
                        && (tabBaseView instanceof TabCalendar)
                ) {
                    // Either switch forces month view, writes its group of preferences and
                    // reattaches the topic at the current time, so the change shows at once.
                    // Nothing happens unless the current page is a TabCalendar with its views in
                    // place.
                    final int MONTH_INDEX = CxTopicPref.ViewStyle.MONTH.ordinal();
                    CxTab tabCalendar = ((TabCalendar) tabBaseView).getCurTopic();
                    CxTopicPref pref = tabCalendar.mPref;
                    pref.setViewStyleIndex(MONTH_INDEX);
                    // On: text events, hidden month title, first day not on top, cell scale 3 and
                    // text ratio 4. Off: no events, visible title, first day on top and text ratio
                    // 3.
                    if (isChecked) {
                        pref.setMonthEventStyle(CxTopicPref.MonthStyle.TEXT.ordinal());
                        pref.setMonthMthTitleVisible(false);
                        pref.setMonthFirstDayOnTop(false);
                        pref.setMonthScaleCell(3);
                        pref.setMonthTextRatioIndex(4);
                    } else {
                        pref.setMonthEventStyle(CxTopicPref.MonthStyle.NONE.ordinal());
                        pref.setMonthMthTitleVisible(true);
                        pref.setMonthFirstDayOnTop(true);
                        pref.setMonthScaleCell(2);
                        pref.setMonthScaleCell(0);
                        pref.setMonthTextRatioIndex(3);
                    }
                    tabCalendar.reattach(Calendar.getInstance());
                }
            }
        });
        switch2_2.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                TabBaseView tabBaseView = mThemeAdapter.getExistingFragment(mThemePager.getCurrentItem());
                if ((tabBaseView != null)
                        && (tabBaseView.getView() != null)
                        && (tabBaseView.getContentView() != null)
                        && (tabBaseView instanceof TabCalendar)
                ) {
                    final int MONTH_INDEX = CxTopicPref.ViewStyle.MONTH.ordinal();
                    CxTab tabCalendar = ((TabCalendar) tabBaseView).getCurTopic();
                    CxTopicPref pref = tabCalendar.mPref;
                    pref.setViewStyleIndex(MONTH_INDEX);
                    if (isChecked) {
                        // A slider position of -1 shows the preview pane and -2 hides it, matching
                        // the on-check in the test above.
                        pref.setMonthSliderPos(-1); // show
                    } else {
                        pref.setMonthSliderPos(-2); // hide
                    }
                    tabCalendar.reattach(Calendar.getInstance());
                }
            }
        });
        window2View.findViewById(R.id.xmlCxHint2Continue).setOnClickListener(this);
        hintContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return (v.getId() != R.id.xmlCxHint2Continue);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // The eventHandle at the bottom of source
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public long axGetSupportedTypes() {
        return 232L;
    }

    @Override
    public void axHandleEvent(AxEvents.AxEventInfo eventInfo) {
        // Events arrive only while the activity is resumed, between registration in onResume and
        // deregistration in onPause.
        if (eventInfo.eventType == MyConst.AX_EVENT_TYPE_THEME_CHILD_SELECTED_READY) {
            AxDebug.debug(this, "eventType=AX_EVENT_TYPE_THEME_CHILD_SELECTED_READY");
        } else if (eventInfo.eventType == MyConst.AX_EVENT_TYPE_THEME_CHILD_READY) {
            // Once all themes are ready, further child-ready events are ignored.
            if (MyApp.isAllMainThemesReady) return;
            AxDebug.debug(this, "eventType=AX_EVENT_TYPE_THEME_CHILD_READY (" + eventInfo.indexNbr + ")");
            nbrOfThemeChildSelectedReady++;
            // At the third ready event it waits 500 ms and then, on the UI thread, marks all
            // themes ready, stops the shimmer and hides the splash. It then broadcasts ALL_READY,
            // which comes back here and runs onThemeReady.
            if (nbrOfThemeChildSelectedReady >= 3) {
                AxDebug.info(this, "******* ALL_DAY_OF_WEEK THEMES ("
                        + nbrOfThemeChildSelectedReady + ") ARE CREATED ! *********");
                AxTools.runLater(500, new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                MyApp.isAllMainThemesReady = true;
                                if (mShimmer != null) mShimmer.cancel();
                                mMainRootView.findViewById(R.id.xmlSplashScreen).setVisibility(View.GONE);
                                AxEvents.getInstances().sendEvent(new AxEvents.AxEventInfo(this, -1, MyConst.AX_EVENT_TYPE_THEME_ALL_READY));
                            }
                        });
                    }
                });
            }
        } else if (eventInfo.eventType == MyConst.AX_EVENT_TYPE_THEME_RECREATE_ITEM) {
            AxDebug.debug(this, "eventType=AX_EVENT_TYPE_THEME_RECREATE_ITEM");
            if (mThemeAdapter != null) {
                // Rebuilds the adapter item at the index carried by the event.
                mThemeAdapter.recreateItem(getSupportFragmentManager(),eventInfo.indexNbr);
            }
        } else if (eventInfo.eventType == MyConst.AX_EVENT_TYPE_THEME_ALL_READY) {
            onThemeReady();
        }
    }

    @Override
    public void axEventsChanged() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // MyPermission gets the result first, and the default handling also runs when it returns
        // true. Request code 4 acts on the current page. On a TabBible page with permission
        // granted, it opens the old calendar screen at the intent's customInfo date, or at the
        // current time when that is empty. On a TabCalendar page it sends the controller an event
        // whether or not permission was granted.
        if (MyPermission.getInstance().onNoPermission(requestCode, permissions, grantResults, new MyPermission.Callback() {
            @Override
            public void onRequestResult(int requestCode, boolean isGranted) {
                if (requestCode == 4) {
                    if ((mThemePager != null) && (mThemeAdapter != null)) {
                        TabBaseView tabBaseView = mThemeAdapter.getExistingFragment(mThemePager.getCurrentItem());
                        if ((tabBaseView != null) && (tabBaseView instanceof TabBible)) {
                            if (isGranted) {
                                final String intentCallDate = getIntent().getStringExtra("customInfo");
                                final String requestedGoToDate = ((intentCallDate == null) || intentCallDate.equals("")) ?
                                        MyTime.sdf_YYYYMMDDHHMM.format(Calendar.getInstance().getTime()) :
                                        intentCallDate;
                                final Intent intent = new Intent(MainActivity.this, OldCalendarActivity.class);
                                intent.putExtra("extraDefaultDate", requestedGoToDate);
                                intent.putExtra("extraAnimation", R.anim.slide_in_right);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                AxDebug.debug(this, "Move Completed");
                            }
                        } else if (tabBaseView instanceof TabCalendar) {
                            TabCalendarHelper.getInstance().mController.sendEvent(-1, this, 65536L);
                        }
                    }
                }
            }
        })) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AxDebug.debug(this,"hasFocus="+hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gains focus, keep-screen-on is applied again from the preference,
        // which defaults to on.
        if (hasFocus) {
            View decorView = (getWindow() == null || getWindow().getDecorView() == null) ? null : getWindow().getDecorView();
            if (decorView != null)
                decorView.setKeepScreenOn(MyBasePref.getBool(this, R.string.gxKeyKeepScreenOn, true));
            if (mIsWaitingForFirstFocus) {
                mIsWaitingForFirstFocus = false;
                if (getIntent() != null) {
                    // Extract the requested action from the launching intent
                    if (!isFromWidget(getIntent()) && !isFromAlarm(getIntent()) && !isFromNews(getIntent())) isFromApp(getIntent());
                }
                // The request is posted only when something is pending. It runs immediately only
                // in immediate mode with a decor view present, and otherwise after DELAY_TIME.
                if (mAutoGo.goBackToBible || mAutoGo.someWhereToGo()) {
                    mRunnableNbrOfTries = 0;
                    if (!mIsAlreadyRunRequest) {
                        mIsAlreadyRunRequest = true;
                        // Simply run our request action code after the layout and controls are valid
                        if (!mGoToRequestPageAtOnce || (decorView == null))
                            runHandlerPostDelayed(mRunnableRequestAction);
                        else runHandlerPost(mRunnableRequestAction);
                    }
                }
            }
        }
    }

}
