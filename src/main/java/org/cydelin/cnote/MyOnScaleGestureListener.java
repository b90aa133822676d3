/*
 * Reduces a pinch gesture to one direction. During the gesture it keeps the last ten scale factors
 * in a sliding window, cleared at each gesture start. At gesture end it reports +1 to the callback
 * if the newest recorded factor is above 1 (fingers spreading), and -1 otherwise.
 */
package org.cydelin.cnote;

import android.view.ScaleGestureDetector;

import org.cydelin.share.AxDebug;

// ----------------------------------------------------------------- MyOnScaleGestureListener
public class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private static final String TAG = MyOnScaleGestureListener.class.getSimpleName();
    /**
     * Newest factor at the last index; 0 marks an empty slot.
     */
    private final float[] scaleNbrs = new float[10];
    private final CallBack callback;

    public interface CallBack {
        void onChange(int direction);
    }

    public MyOnScaleGestureListener(CallBack onChange) {
        this.callback = onChange;
        for (int count = 0; count < scaleNbrs.length; count++) scaleNbrs[count] = 0;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        try {
            // Shifts left, dropping the oldest: after 12 onScale calls the window holds factors 3
            // through 12.
            for(int i=1; i<scaleNbrs.length; i++) {
                scaleNbrs[i-1] = scaleNbrs[i];
            }
            scaleNbrs[scaleNbrs.length-1] = detector.getScaleFactor();
        } catch (Exception e) {
            AxDebug.fix(TAG, "onScaleError" + e.getMessage());
        }
        // Returning true marks the event handled, so each getScaleFactor is relative to the
        // previous event.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        try {
            for (int count = 0; count < scaleNbrs.length; count++) scaleNbrs[count] = 0;
        } catch (Exception e) {
            AxDebug.fix(TAG, "onScaleBeginError " + e.getMessage());
        }
        // The detector only goes on tracking the gesture if this returns true.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        try {
            // Scans from the newest slot, so only the latest factor decides. 1.05 gives +1; 0.97
            // or exactly 1 gives -1. With no onScale calls, no callback fires.
            for(int i=scaleNbrs.length-1; i>=0; i--) {
                if(scaleNbrs[i] != 0) {
                    if(scaleNbrs[i] > 1) {
                        this.callback.onChange(1);
                    } else {
                        this.callback.onChange(-1);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            AxDebug.fix(TAG, "onScaleEndError " + e.getMessage());
        }
    }
}
