package org.cydelin.cnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

/**
 * A ScrollView that shows every touch to gDectector, when one is set, and keeps a two-finger
 * pinch from its children and from its own scrolling, so the pinch only reaches the detector.
 */
public class MyScrollViewGesture extends ScrollView {
    public ScaleGestureDetector gDectector = null;

    public MyScrollViewGesture(Context context) {
        super(context);
    }

    public MyScrollViewGesture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollViewGesture(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gDectector != null)
            gDectector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gDectector != null && ev.getPointerCount() > 1)
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gDectector != null && (ev.getPointerCount() > 1 || gDectector.isInProgress()))
            return true;
        return super.onTouchEvent(ev);
    }
}
