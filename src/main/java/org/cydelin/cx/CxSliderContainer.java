/*
 * Sends a touch gesture either to one child, the slider, or through normal LinearLayout dispatch,
 * decided by where the down press lands. mActionDownOnSlider carries that decision from the down
 * event through each later event until up or cancel. The slider is found only when the layout has
 * exactly three children, by ordering them on Y, and is then cached in mSlider.
 */
package org.cydelin.cx;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CxSliderContainer extends LinearLayout {

	public CxSliderContainer(Context context) {
		super(context);
	}
	
	

	public CxSliderContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	public CxSliderContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private View 	mSlider = null;
	private boolean mActionDownOnSlider = false;
	private int mLeftIgnorePixels  = 0;
	private int mRightIgnorePixels = 0;
	private final SortableValueMap<View, Integer> map = new SortableValueMap();
	private final Rect rect = new Rect();

	// The slider is the second child when the children are ordered by their Y position.
	private View getSlider() {
		// The map is reused between calls, so it is cleared first. Collections.sort is stable, so
		// children with equal Y keep their child-index order.
		map.clear();
		for(int i = 0; i < getChildCount(); i++)
			map.put(getChildAt(i), (int)getChildAt(i).getY());
		map.sortByValue();
		int i = 0;
		for(View v : map.keySet())
			if(++i == 2)
				return v;
		return null;
	}
	
	// Hands the event to the slider in the slider's own coordinates.
	private boolean dispatchToSlider(MotionEvent ev) {
		// Example: scrollX 0 and slider left 40 give offsetX -40, so a touch at x 100 reaches the
		// slider as x 60.
		final float offsetX = getScrollX() - mSlider.getLeft();
		final float offsetY = getScrollY() - mSlider.getTop();
		ev.offsetLocation(offsetX, offsetY);
		final boolean handled = mSlider.dispatchTouchEvent(ev);
		// Undoes the shift so that callers and any later dispatch see the event's original
		// coordinates.
		ev.offsetLocation(-offsetX, -offsetY);
		return handled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_CANCEL ||
				ev.getAction() == MotionEvent.ACTION_UP) {
			// Up or cancel ends the gesture, so the flag is cleared on both paths and the next
			// down press is tested afresh.
			if(mActionDownOnSlider) {
				mActionDownOnSlider = false;
				return dispatchToSlider(ev);
			} else {
				mActionDownOnSlider = false;
				return super.dispatchTouchEvent(ev);
			}
		} else {
			if(mActionDownOnSlider) {
				return dispatchToSlider(ev);
			} else if(ev.getAction() == MotionEvent.ACTION_DOWN && 
					getChildCount() == 3) {
				mActionDownOnSlider = false;
				if(mSlider == null)
					mSlider = getSlider();
                mSlider.getGlobalVisibleRect(rect);
                // Extends the hit zone upward by one slider height. Example: visible top 300 and
                // height 50 give a top of 250.
                rect.top -= mSlider.getHeight();
                // The ignore margins narrow the zone from the left and right edges.
                rect.left += mLeftIgnorePixels;
                rect.right -= mRightIgnorePixels;
				if(rect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
					mActionDownOnSlider = true;
					return dispatchToSlider(ev);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public class SortableValueMap<K, V extends Comparable<V>> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = -8129834842071925848L;
		
		public SortableValueMap() {}   
		public SortableValueMap(Map<K, V> map) {
			super(map);
		}
		/**
		 * Sorts a copy of the entries by value and reinserts them, so iteration then runs in
		 * ascending value order.
		 */
		public void sortByValue() {
			List<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>(entrySet());
			Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
				@Override
				public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
					return e1.getValue().compareTo(e2.getValue());
				}
			});
			clear();
			for (Map.Entry<K, V> entry : entries) 
				put(entry.getKey(), entry.getValue());
		}
	}
	
	public void setLeftIgnorePixels(int pixels) {
		mLeftIgnorePixels = pixels;
	}
	
	public void setRightIgnorePixels(int pixels) {
		mRightIgnorePixels = pixels;
	}
}
