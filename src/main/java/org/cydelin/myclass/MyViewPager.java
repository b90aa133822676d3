/*
 * A page container that funnels every page-change callback through one internal listener, which
 * records scroll state and pixel offset, relays each event to at most one external listener, and
 * clears a month view's waiting tasks when the user starts dragging. The constructors remove any
 * listeners already registered and install the internal one; later calls to
 * addOnPageChangeListener only swap the external target. setCurrentItem clears a flag, delegates,
 * and calls onPageSelected itself when the pager did not report the selection during that call.
 * The touch handlers turn an IllegalArgumentException into a plain false.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.cydelin.calendar.month.MonthAdapter;
import org.cydelin.calendar.month.MonthFragment;
import org.cydelin.cx.CxTab;
import org.cydelin.main.TabBaseView;
import org.cydelin.main.TabCalendar;
import org.cydelin.main.ThemeAdapter;
import org.cydelin.main.ThemePager;
import org.cydelin.main.TopicAdapter;
import org.cydelin.main.TopicPageChild;
import org.cydelin.main.TopicPager;
import org.cydelin.share.AxDebug;

/**
 * ViewPager that forwards page changes to a single listener and reports onPageSelected from setCurrentItem even when
 * the pager itself did not.
 */
public class MyViewPager extends MyEndlessViewPager {

  /**
   * The constant is true, so both constructors and addOnPageChangeListener always take the
   * internal-listener branch.
   */
  private final boolean FIX_BUG = true;
  /**
   * Only one external listener is held, and each new add replaces the last one; it is null until
   * set, so every relay checks for null first.
   */
  private ViewPager.OnPageChangeListener listener;
  private final OnPageChangeListener fixBugListener = new OnPageChangeListener() {
    @Override
    public void onPageScrollStateChanged(int state) {
      // The state is stored before it is relayed, so an external listener that reads mCurState
      // sees the new value.
      mCurState = state;

      if (listener != null)
        listener.onPageScrollStateChanged(state);

      switch (state) {
      case ViewPager.SCROLL_STATE_DRAGGING: {
        // The month view to clear is found by a different route depending on the runtime subclass,
        // the theme pager or the topic pager.
        if (MyViewPager.this instanceof ThemePager) {
          ViewPager pager = (ThemePager) MyViewPager.this;
          ThemeAdapter adapter = (ThemeAdapter) pager.getAdapter();
          // The fragment is checked for null before use, so a page with no existing fragment is
          // skipped.
          TabBaseView fragment = adapter.getExistingFragment(pager.getCurrentItem());
          if (fragment != null && fragment instanceof TabCalendar) {
            CxTab maintab = TabCalendar.getCurTopic();
            if (maintab != null) {
              Fragment curtab = maintab.getCurrentMwdaFragment();
              if (curtab != null && curtab instanceof MonthFragment) {
                MonthAdapter monthAdapter = (MonthAdapter) ((MonthFragment) curtab).getListAdapter();
                if (monthAdapter != null)
                  monthAdapter.onTapClearWaitingTasks();
              }
            }
          }
        } else if (MyViewPager.this instanceof TopicPager) {
          ViewPager pager = (TopicPager) MyViewPager.this;
          TopicAdapter adapter = (TopicAdapter) pager.getAdapter();
          // For a null item, instanceof is false, so nothing is cleared.
          TopicPageChild topicPageChild = (TopicPageChild) adapter.getItem(pager.getCurrentItem());
          if (topicPageChild instanceof CxTab) {
            CxTab cxtab = (CxTab) topicPageChild;
            if (cxtab.getCurrentMwdaFragment() instanceof MonthFragment) {
              MonthFragment mm = (MonthFragment) cxtab.getCurrentMwdaFragment();
              MonthAdapter monthAdapter = (MonthAdapter) mm.getListAdapter();
              monthAdapter.onTapClearWaitingTasks();
            }
          }
        }
        break;
      }
      }

      // When scrolling ends the offset goes back to 0, so between scrolls lastScrollPositionOffset
      // reads 0.
      if (state == ViewPager.SCROLL_STATE_IDLE) {
        // Finish
        lastScrollPositionOffset = 0;
      }

      invalidate();
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

      // Holds pixels, not the fraction; halfway across a 1080 px page this stores 540.
      lastScrollPositionOffset = positionOffsetPixels;

      if (listener != null)
        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);

      invalidate();
    }

    @Override
    public void onPageSelected(final int position) {
      AxDebug.debug(TAG, "onPageSelected pos=" + position);

      if (listener != null) {
        listener.onPageSelected(position);
        // The flag is set only when a listener actually received the call; setCurrentItem reads it
        // so it does not report the selection a second time.
        isAlreadyRunOnPageSelected = true;
      }

      invalidate();
    }
  };

  public MyViewPager(Context context) {
    super(context);

    // In the layout editor preview no listener is installed.
    if (isInEditMode())
      return;

    if (FIX_BUG) {
      // Registering through super bypasses this class's own override, which would otherwise store
      // the listener as the external target.
      super.clearOnPageChangeListeners();
      super.addOnPageChangeListener(fixBugListener);
    }
  }

  public MyViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);

    if (isInEditMode())
      return;

    if (FIX_BUG) {
      super.clearOnPageChangeListeners();
      super.addOnPageChangeListener(fixBugListener);
    }
  }

  /** Only the internal listener is registered on the pager; any other listener replaces the forwarded one. */
  @Override
  public void addOnPageChangeListener(OnPageChangeListener listener) {
    // Only the internal listener reaches the real pager; any other listener becomes the relay
    // target.
    if (FIX_BUG && listener.equals(fixBugListener)) {
      super.clearOnPageChangeListeners();
      super.addOnPageChangeListener(listener);
    } else {
      this.listener = listener;
    }
  }

  /** Returns false when the superclass throws IllegalArgumentException. */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    try {
      return super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      // Falls through to return false, so the event is not intercepted.
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    try {
      return super.onTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      // Returning false reports the event as not consumed.
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public void setCurrentItem(final int position) {
    // Reset before delegating so the flag reflects only this call: if the pager selects the page,
    // the internal listener sets it to true; otherwise the listener is called directly with the
    // same position.
    isAlreadyRunOnPageSelected = false;
    super.setCurrentItem(position);

    if (!isAlreadyRunOnPageSelected && listener != null) {
      listener.onPageSelected(position);
    }
  }

  /**
   * The last scroll state that was reported, one of the ViewPager SCROLL_STATE_ values.
   */
  public int mCurState;

  public int lastScrollPositionOffset = 0;

  /**
   * Meaningful only across a single setCurrentItem call.
   */
  private boolean isAlreadyRunOnPageSelected;

  private static final String TAG = "MyViewPager";
}
