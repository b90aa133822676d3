/*
 * Lets a pinch resize the week rows of the month list. dispatchTouchEvent feeds every touch to a
 * ScaleGestureDetector before normal dispatch, and the listener works on the attached
 * MonthAdapter. onScaleBegin starts only when the adapter allows scaling and flags
 * _IsStartScaling. onScale resizes mMonthRowHeight. onScaleEnd clears the flag and saves the
 * height in the fragment topic's preferences.
 */
package org.cydelin.calendar.month;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

import org.cydelin.cx.CxTopicPref;
import org.cydelin.main.TabCalendar;

/**
 * The list of week rows of a month view. When the adapter allows it, a pinch changes the row
 * height, which is kept in the topic preference.
 */
public class MonthListView extends ListView {
    /**
     * Both are set by MonthFragment.onCreateView; mMonthFragment supplies the topic index when the
     * height is saved.
     */
    public Activity mActivity;
    public MonthFragment mMonthFragment;
    private final ScaleGestureDetector mScaleDetector;

    public MonthListView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                MonthAdapter adapter = (MonthAdapter) getAdapter();
                // Returning false declines the gesture, so the detector sends no onScale or
                // onScaleEnd for it.
                if (adapter == null || !adapter.mAllowScaleCell) {
                    return false;
                }
                adapter._IsStartScaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                MonthAdapter adapter = (MonthAdapter) getAdapter();
                // A height of zero or less cannot be scaled, so the event is consumed without a
                // change.
                if (adapter == null || adapter.mMonthRowHeight <= 0) {
                    return true;
                }
                // Example: a height of 120 with a factor of 1.25 gives 150, which is then clamped
                // between gStyle.mMinRowHeight and the list's own height. The list redraws only on
                // a change.
                int height = (int) (adapter.mMonthRowHeight * detector.getScaleFactor());
                height = Math.max(TabCalendar.gStyle.mMinRowHeight, Math.min(getHeight(), height));
                if (height != adapter.mMonthRowHeight) {
                    adapter.mMonthRowHeight = height;
                    adapter.notifyDataSetChanged();
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                MonthAdapter adapter = (MonthAdapter) getAdapter();
                if (adapter == null) {
                    return;
                }
                adapter._IsStartScaling = false;
                if (mMonthFragment != null) {
                    CxTopicPref.getInstance(getContext(), mMonthFragment.getIndexNbr())
                            .setMonthRowHeight(adapter.mMonthRowHeight);
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The rows consume single touches themselves, so the pinch is watched before dispatch.
        mScaleDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
