/*
 * Hosts three listen pages in a ViewPager below a horizontally scrolling tab bar. Tab clicks go
 * through setPageSelected. The page-change listener re-highlights the tab and saves the index in
 * "prefListenActiveIndex", which setTabIndexLoop restores on the next create. The pager adapter
 * builds pages lazily and stores them in pageBaseList, which getPage and the listener read. The
 * activity binds to ListenPlayerService after a deferred run, asks it for its current state, and
 * unbinds in onDestroy. onStop shows or hides the player notification depending on whether the
 * shared MediaPlayer is playing.
 */
package org.cydelin.cnote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Locale;

import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyScrollView;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class ListenActivity extends MyActivityWithCustomBar {

  private ViewPager mPager;
  private LinearLayout scrollContent;
  private HorizontalScrollView scroller;
  private TextView[] tabTextBtn;
  /**
   * Holds one slot per page, filled with nulls in onCreate so the adapter can set() by index. A
   * slot stays null until its page is instantiated.
   */
  private final ArrayList<ListenPageBaseInferface> pageBaseList = new ArrayList<ListenPageBaseInferface>();
  private static final int PAGE_DAILY = 0;
  private static final int PAGE_PLAY = 1;
  public static final int PAGE_FILE = 2;
  static final String LOG_TAG = ListenActivity.class.getSimpleName();
  private String[] mMenuList;

  //Service
  ListenPlayerService service;
  Context context;
  static final int BIND_FLAG = BIND_AUTO_CREATE;
  boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * The service is treated as local; the IBinder is cast to ListenPlayerService.LocalBinder.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    // Called when the connection with the service is established
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // We've bound to the player service, cast the IBinder and get the service instance
      ListenPlayerService.LocalBinder localBinder = (ListenPlayerService.LocalBinder) binder;
      service = localBinder.getService();

      //Get current state
      Intent intent = new Intent(service.getBaseContext(),  ListenPlayerService.class);
      // An index of -1 asks the service for its current state rather than a specific song.
      intent.putExtra("songIndex", -1);
      service.onHandleWork(intent);

      // Set only once the service reference exists.
      serviceBound = true;
    }
    // Called when the connection with the service disconnect unexpectedly
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Can return null if the page has not been instantiated yet.
   */
  public ListenPageBaseInferface getPage(int pagePosition) {
    return(pageBaseList.get(pagePosition));
  }

  /**
   * Resets every label, then marks the selected tab with bold white text and asterisks. If the bar
   * is wider than its scroller, it scrolls to centre the tab. The target is activeTabLeft minus
   * half of (scroller width minus tab width), clamped to [0, overflow]. With content 900, scroller
   * 400, tab left 600 and width 100, the overflow is 500 and the target is 600 - 150 = 450. A tab
   * at left 100 clamps to 0.
   */
  private void refreshTab(int pagePosition) {
    if (scroller == null || scrollContent == null)   return;

    if (tabTextBtn == null)  return;

    // Let's restore all tabs
    for (int i = 0; i < tabTextBtn.length; i++) {
      tabTextBtn[i].setText(mMenuList[i]);
    }

    // Bold the corresponding tab
    tabTextBtn[pagePosition].setText(MyHtml.fromHtml("<font color=\"white\"><b>*" + mMenuList[pagePosition] + "*</b></font>"));

    // We only have to adjust the tab if it can scroll horizontally
    int diffSize = scrollContent.getWidth() - scroller.getWidth();
    if (diffSize > 0) {
      View tView = (View)(tabTextBtn[pagePosition].getParent());
      int activeTabLeft = tView.getLeft();

      // adjust to the center
      diffSize = Math.max(0, Math.min(diffSize, activeTabLeft - (scroller.getWidth() - tabTextBtn[pagePosition].getWidth()) / 2));

      // Scroll the tab bar if needed
      int sX = tView.getWidth();
      int fudge = 50;
      // The bar scrolls only when the tab lies outside the visible window, with a 50 px tolerance.
      if (activeTabLeft >= scroller.getScrollX() - sX + fudge && activeTabLeft <= scroller.getScrollX() + scroller.getWidth() - sX + fudge) {
        // It's in the view, do nothing
      } else {
        // It's not in view, change the view
        scroller.scrollTo(diffSize, 0);
      }
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_listen;
  }

  /**
   * refreshTab needs real widths, so this reposts itself through runLater until scrollContent has
   * been laid out with a nonzero width. It then restores the saved tab. Index 0 only plays the
   * scroll animation, because the pager already starts there.
   */
  private void setTabIndexLoop() {
    if( scrollContent == null || scrollContent.getWidth() == 0){
      AxDebug.debug(this, "Check run.......");
      AxTools.runLater(new Runnable() {
        @Override
        public void run() {
          setTabIndexLoop();
        }
      });
    }else{
      int tabIndex = AxTools.getPrefInt("prefListenActiveIndex", 0);
      if (tabIndex == 0) {
        MyScrollView.scrollAnimation(scroller);
      } else {
        setPageSelected(tabIndex);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTheme(R.style.MyTheme_White_NoActionBar);

    // The nulls keep pageBaseList sized three, so the adapter's set() calls do not go out of
    // range.
    pageBaseList.add(PAGE_DAILY, null);
    pageBaseList.add(PAGE_PLAY, null);
    pageBaseList.add(PAGE_FILE, null);
    setTitle(R.string.MainBtnListen);

    mMenuList = new String[]{"每日靈糧", "經文播放", "下載清單"};

    scroller = (HorizontalScrollView) findViewById(R.id.xmlMainTabScroller);
    scrollContent = (LinearLayout) findViewById(R.id.xmlMainTabScrollContent);

    LinearLayout.LayoutParams mLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    mLL.setMargins(AxTools.dp2px(2.0F), 0, AxTools.dp2px(2.0F), 0);

    tabTextBtn = new TextView[mMenuList.length];
    for (int i = 0; i < mMenuList.length; i++) {
      LinearLayout mTabLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.my_textview_tabmenu, null);
      tabTextBtn[i] = (TextView) mTabLL.findViewById(R.id.xmlMainTabText);
      // The click listener reads this tag back to find which tab was pressed.
      tabTextBtn[i].setTag(R.id.TAG_POSITION, i);
      tabTextBtn[i].setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int index = Integer.parseInt(view.getTag(R.id.TAG_POSITION).toString());
          ListenActivity.this.setPageSelected(index);
        }
      });

      // The first tab starts highlighted to match the pager's initial page 0.
      if (i == 0)
        tabTextBtn[i].setText(MyHtml.fromHtml("<font color=\"white\"><b>*" + mMenuList[0] + "*</b></font>"));
      else
        tabTextBtn[i].setText(mMenuList[i]);
      scrollContent.addView(mTabLL, mLL);
    }

    mPager = (ViewPager) findViewById(R.id.xmlContentPager);
    final ListenViewPagerAdapter mPagerAdapter = new ListenViewPagerAdapter(this, mMenuList.length);

    mPager.setAdapter(mPagerAdapter);
    // The limit is above the page count, so the pager keeps all three pages once they are created.
    mPager.setOffscreenPageLimit(10);
    mPager.setPersistentDrawingCache(0);
    mPager.setDrawingCacheEnabled(false);
    mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Also set the tab
        AxTools.setPrefInt("prefListenActiveIndex", position);
        refreshTab(position);

        // The page may not be instantiated yet, so onRefresh is skipped for a null slot.
        if (pageBaseList.get(position) != null) {
          pageBaseList.get(position).onRefresh();
        }
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }
    });

    setTabIndexLoop();

    // The preference flips to "Y" before the alert, so the hint appears only once.
    if (AxTools.getPrefStr("prefHintListenDaily", "N").equalsIgnoreCase("N")) {
      AxTools.setPrefStr("prefHintListenDaily", "Y");
      MyAlert.show(this, MyApp.getStr(R.string.HintListenDaily));
    }

    // The default language code depends on whether the device country is "HK".
    AxDebug.trackClick("Lang_" + AxTools.getPrefStr("prefListenLang", (Locale.getDefault().getCountry().equalsIgnoreCase("HK") ? "C" : "M")), "L");


    context = this;
    // Binding is deferred. bindRequested records whether bindService accepted the request, and
    // onDestroy unbinds only in that case.
    AxTools.runLater(new Runnable() {
      @Override
      public void run() {
        // Bind to the player service
        Intent intent = new Intent(context, ListenPlayerService.class);
        bindRequested = bindService(intent, mConnection, BIND_FLAG);
      }
    });
  }

  /**
   * The index is saved here too, so it persists even when the pager is already on that page and
   * the listener does not fire.
   */
  public void setPageSelected(int pagePosition) {
    mPager.setCurrentItem(pagePosition);
    // Retain the current tab
    AxTools.setPrefInt("prefListenActiveIndex", pagePosition);
  }

  @Override
  protected void onPause() {
    super.onPause();
    ListenSongsProvider.syncConfig(this, false);
  }

  @Override
  public void onStop() {
    super.onStop();

    // player is static on the service. Exceptions from isPlaying are logged instead of crashing
    // onStop.
    MediaPlayer player = ListenPlayerService.player;
    if (player != null) {
      try {
        if (player.isPlaying()) {
          ListenPlayerService.showNotification(this);
        } else {
          ListenPlayerService.hideNotification(this);
        }
      } catch (Exception e) {
        AxDebug.error(LOG_TAG, e.getMessage());
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unbind from the service
    if (bindRequested) {
      // Unbind failures are ignored, and the flags are cleared either way.
      try{
        unbindService(mConnection);
      }catch (Exception e){

      }
      bindRequested = false;
      serviceBound = false;
    }
  }

  /**
   * instantiateItem creates the page object for a position and records it in pageBaseList. It adds
   * the page's layout to the container and returns that layout as the key, which isViewFromObject
   * compares by identity. Positions above 2 fall through to the file page. saveState returns null,
   * so no pager state is restored.
   */
  private class ListenViewPagerAdapter extends PagerAdapter {
    private int mLength;
    final transient ListenActivity activity;

    public ListenViewPagerAdapter(ListenActivity activity, int length) {
      this.activity = activity;
      this.mLength = length;
    }

    @Override
    public int getCount() {
      return mLength;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      return arg0 == ((View) arg1);
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
      ListenPageBaseInferface pageBase;
      switch (position) {
        case PAGE_DAILY:
          pageBase = new ListenPage1Daily(activity, view);
          pageBaseList.set(PAGE_DAILY, pageBase);
          break;
        case PAGE_PLAY:
          pageBase = new ListenPage2Play(activity, view);
          pageBaseList.set(PAGE_PLAY, pageBase);
          break;
        default:
        case PAGE_FILE:
          pageBase = new ListenPage3File(activity, view);
          pageBaseList.set(PAGE_FILE, pageBase);
          break;
      }

      view.addView(pageBase.getLayout());
      return pageBase.getLayout();
    }

    /**
     * Only the view is removed; the pageBaseList entry keeps the old page object.
     */
    @Override
    public void destroyItem(View view, int position, Object object) {
      ((ViewPager) view).removeView((View) object);
    }

    @Override
    public Parcelable saveState() {
      return null;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }
  }

  public ListenActivity() {
    super(false);
  }
}
