/*
 * Pages through the topics of one theme and keeps vertical-leaning gestures from being
 * intercepted. onInterceptTouchEvent feeds each event to a GestureDetector, whose scroll listener
 * reports whether horizontal movement beat vertical movement. It intercepts only when the base
 * pager also wants to. canScroll leaves drags over nested pagers to this pager, and page scrolls
 * go to an optional callback.
 */
package org.cydelin.main;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.cydelin.cnote.R;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyViewPager;
import org.cydelin.share.AxDebug;

public class TopicPager extends MyViewPager {
	private boolean isSwipeEnabled = true;
	public boolean isScrolling = false;
    private final GestureDetector mGestureDetector;
	private Callback mCallback;

	public TopicPager(final MainActivity context){
		super(context);
		mGestureDetector = new GestureDetector(context, new XScrollDetector());
		// Edge glow is turned off, so swiping past the first or last topic shows no overscroll
		// effect.
		super.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

    @Override
    protected boolean canScroll(final View v, final boolean checkV, final int dx, final int x, final int y) {
		// Before all themes are ready, no child is reported as scrollable.
		if (!MyApp.isAllMainThemesReady) return false;
		AxDebug.info(this, " v=" + v.getClass().getSimpleName());
		// The text-selection view keeps the drag; with swipe disabled every view claims it, so
		// this pager does not start a drag from interception.
		if (v.getId() == R.id.xmlCxMenuSelectText) {
			return true;
		} else if (isSwipeEnabled) {
			if ((v == this) || !(v instanceof ViewPager)) {
				return super.canScroll(v, checkV, dx, x, y);
			} else {
				// A nested pager never keeps the drag here.
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event){
		AxDebug.debug(this);
		if(isSwipeEnabled) {
			// The detector's result is stored, so isScrolling is false for events that produce no
			// scroll callback.
			isScrolling = mGestureDetector.onTouchEvent(event);
			AxDebug.info(this, "isScroll=" + isScrolling);
			// Intercepts only when the base pager would and the latest event belonged to a mainly
			// horizontal scroll.
			return super.onInterceptTouchEvent(event) && isScrolling;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		// The callback gets only the position, not the offset.
		if (mCallback != null) mCallback.onTopicPageScrolled(position);
	}

	public void setOnPageScrolledCallback(Callback callback) {
		mCallback = callback;
	}

    public abstract static class Callback {
        public abstract void onTopicPageScrolled(final int position);
    }

	public void setSwipeEnabled(final boolean isEnabled){
		isSwipeEnabled = isEnabled;
		// Disabling also zeroes the fading edge, and enabling does not restore it.
		if(!isSwipeEnabled) setFadingEdgeLength(0);
	}

    private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            isScrolling = false;
            AxDebug.info(this, "distanceX=" + distanceX + " distanceY=" + distanceY);
            // True only when horizontal travel exceeds vertical; ties count as vertical.
            return Math.abs(distanceY) < Math.abs(distanceX);
        }
    }
}
