package org.cydelin.cnote;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

/**
 * Turns taps, long presses and horizontal flings into Callback calls. A fling whose finger moves
 * to the left asks for the page on the right (onRight, the next one); a fling to the right asks
 * for the page on the left (onLeft, the previous one). onDown stays false, so the detector
 * reports only the gestures taken here.
 */
public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public interface Callback {
        boolean onLeft();
        boolean onRight();
        boolean onClick(MotionEvent e);
        boolean onLongPress(MotionEvent e);
    }

    private final Callback callback;

    public MyGestureListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return callback.onClick(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        callback.onLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The framework may give no down event for a fling.
        if (e1 == null)
            return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Mostly vertical flings are left to the list or grid to scroll.
        if (Math.abs(dx) < Math.abs(dy) || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
            return false;
        if (dx < -SWIPE_MIN_DISTANCE)
            return callback.onRight();
        if (dx > SWIPE_MIN_DISTANCE)
            return callback.onLeft();
        return false;
    }

    /** The next child slides in from the right while the current one leaves to the left. */
    public static void slideInFromLeft(Context context, ViewAnimator viewAnimator) {
        viewAnimator.setInAnimation(context, R.anim.slide_in_right);
        viewAnimator.setOutAnimation(context, R.anim.slide_out_left);
        viewAnimator.showNext();
    }

    /** The previous child slides in from the left while the current one leaves to the right. */
    public static void slideInFromRight(Context context, ViewAnimator viewAnimator) {
        viewAnimator.setInAnimation(context, R.anim.slide_in_left);
        viewAnimator.setOutAnimation(context, R.anim.slide_out_right);
        viewAnimator.showPrevious();
    }
}
