/*
 * A ViewPager with an optional looping mode in which page positions beyond the real page count are
 * folded back with modulo. It also keeps a map from folded position to page object, filled through
 * setObjectForPosition. Stored objects are turned back into child views by asking the adapter's
 * isViewFromObject about each child. onPageScrolled also tracks whether the current swipe heads
 * left or right before handing the call to ViewPager.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyEndlessViewPager extends ViewPager {
    private final static String TAG = "MyEndlessViewPager";
    private boolean mEndlessLoop = false;   /* 도는 스크롤*/
    /**
     * Real page count; positions are reduced modulo this while looping is on.
     */
    private int mEndlessLoopActualCount = 0;   /* 도는 스크롤 교체수 */
    /**
     * In loop mode the keys are folded positions; insertion order decides which entry
     * getPositionForObject finds first.
     */
    private HashMap<Integer, Object> mObjs = new LinkedHashMap<Integer, Object>();  // pageindex : Object
    private State mState;
    /**
     * Page that was current when the swipe began; compared with the scroll position to tell
     * direction.
     */
    private int mLastSelectBigPage;

    /* onPageScrolled에서 holding하지 않게 하기위하여. */
    private static enum State {
        IDLE,
        GOING_LEFT,
        GOING_RIGHT
    }

    /*
     * Constructor
     */
    public MyEndlessViewPager(@NonNull Context context) {
        super(context);
    }
    public MyEndlessViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        isInEditMode();
    }

    private View wrapChild(View child) {
        return child;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A swipe starts when the state is IDLE and an offset appears; if the page left of the
        // scroll is the current item, the swipe heads right. mState starts null and first becomes
        // IDLE when an offset below 0.0001 is reported.
        if ( mState == State.IDLE && positionOffset > 0 ) {
            mState = (  position == ( mLastSelectBigPage = getCurrentItem() ) )
                    ? State.GOING_RIGHT : State.GOING_LEFT;
        }
        // Direction flips when the swipe turns back: past 0.4 while off the starting page means
        // left, past 0.6 on it means right.
        boolean selected  = ( position == mLastSelectBigPage );

        /* Calibrate only right or left ! */
        if ( mState ==  State.GOING_RIGHT && !selected && positionOffset > 0.4f )
            mState = State.GOING_LEFT;
        else if ( mState ==  State.GOING_LEFT && selected && positionOffset > 0.6f )
            mState = State.GOING_RIGHT;

        // Offsets under 0.0001 count as settled, so the state returns to IDLE after ViewPager has
        // handled the scroll.
        float offset = isSmall( positionOffset ) ? 0 : positionOffset;
        super.onPageScrolled( position, positionOffset, positionOffsetPixels );
        if ( offset == 0 )
            mState = State.IDLE;
    }

    private boolean isSmall( float positionOffset ) {
        return Math.abs(positionOffset) < .0001;
    }

    public int getChildCountActual() {
        // In loop mode this reports the real page count, not the number of attached children.
        return mEndlessLoop ? mEndlessLoopActualCount : getChildCount();
    }
    /*
        공개함수 Override
         */
    public void setEndlessLoopActualCount(int count) {
        // Zero or less turns looping off but keeps the previous count.
        if (count <= 0) {
            mEndlessLoop = false;
        }
        else {
            mEndlessLoop = true;
            mEndlessLoopActualCount = count;
        }
    }

    public void addView(android.view.View child) {
        // In loop mode the child is first removed from this pager, so re-adding a view already
        // attached here does not fail for having a parent.
        if (mEndlessLoop) {
            super.removeView(wrapChild(child));
        }
        super.addView(wrapChild(child));
    }
    public void addView(View child, int index) {
        if (mEndlessLoop) {
            super.removeView(wrapChild(child));
        }
        super.addView(wrapChild(child), index);
    }
    public void addView(View child, int width, int height) {
        if (mEndlessLoop) {
            super.removeView(wrapChild(child));
        }
        super.addView(wrapChild(child), width, height);
    }
    public void addView(View child, int index, LayoutParams params) {
        if (mEndlessLoop) {
            super.removeView(wrapChild(child));
        }
        super.addView(wrapChild(child), index, params);
    }
    public void addView(View child, ViewPager.LayoutParams params) {
        if (mEndlessLoop) {
            super.removeView(wrapChild(child));
        }
        super.addView(wrapChild(child), params);
    }

    /*
     * PageIndex & Object
     */
    public View findViewFromObject(Object obj) {
        // Checks the first getChildCountActual() children with the adapter's isViewFromObject and
        // returns the first match; an adapter must be set.
        View v = null;
        final int count = getChildCountActual();
        final PagerAdapter adapter = getAdapter();
        for (int i=0; i<count; i++) {
            v = getChildAt(i);
            if (adapter.isViewFromObject(v, obj))
                return v;
        }
        Log.w(TAG, "no isViewFromObject count="+count);
        return null;
    }
    public View findViewFromPosition(int position) {
        // In loop mode with no actual count set this returns null.
        if (mEndlessLoop && mEndlessLoopActualCount == 0)
            return null;

        if (mEndlessLoop)
            position = position % mEndlessLoopActualCount;

        Object obj = mObjs.get(position);
        if (obj == null) {
            Log.w(TAG, "mObjs not exist count="+mEndlessLoopActualCount+" position="+position);
            return null;
        }
        return findViewFromObject(obj);
    }

    public Object getObjectForPosition(int position) {
        // Folds the position the same way; returns null when nothing is stored under the key.
        if (mEndlessLoop)
            position = position % mEndlessLoopActualCount;

        return mObjs.get(position);
    }
    public int getPositionForObject(Object obj) {
        if (obj == null)
            return -1;

        int position = -1; //포지션이 없다
        Object c;
        // Every stored key is searched.
        for (Map.Entry<Integer, Object> navi : mObjs.entrySet())
        {
            c = navi.getValue();
            if (c != null && c.equals(obj)) {
                position = navi.getKey();
                break;
            }
        }
        // Keys stored under the same count are already below it, so the modulo only changes keys
        // stored before looping or under another count.
        if (position == -1)
            return position;

        if (mEndlessLoop)
            position = position % mEndlessLoopActualCount;

        return position;
    }

    /*
     * 고리된 스크롤은 pageindex가 더 높은 숫자이다. 실제로 아이가 숫자를 환산해줘야 한다.
     */

    public void removeObjectForPosition(int position) {
        if (mEndlessLoop)
            position = position % mEndlessLoopActualCount;

        // Removes only the folded key, so every looped position that shares it loses its object.
        mObjs.remove(position);
    }
    public void setObjectForPosition(Object obj, int position) {
        if (mEndlessLoop)
            position = position % mEndlessLoopActualCount;

        // A later call for the same folded position replaces the earlier object.
        mObjs.put(position, obj);
    }
}
