package org.cydelin.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * Moves the shine of a ShimmerTextView from its left edge past its right edge, over and over,
 * until cancel().
 */
public class Shimmer {
    private static final long DURATION = 1000;
    private static final long START_DELAY = 0;

    private ObjectAnimator animator;
    private ShimmerTextView pendingView;
    private Runnable pendingAnimate;

    public void start(final ShimmerTextView shimmerView) {
        if (animator != null && animator.isRunning())
            return;

        final Runnable animate = new Runnable() {
            @Override
            public void run() {
                pendingAnimate = null;
                pendingView = null;
                shimmerView.setShimmering(true);
                // The band spans the view's width, so it leaves the text at twice the width.
                animator = ObjectAnimator.ofFloat(shimmerView, "maskX", 0, shimmerView.getWidth() * 2);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setDuration(DURATION);
                animator.setStartDelay(START_DELAY);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        shimmerView.setShimmering(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        shimmerView.setShimmering(false);
                    }
                });
                animator.start();
            }
        };

        // Before the first layout the width is still 0: wait for it.
        if (shimmerView.getWidth() == 0) {
            pendingView = shimmerView;
            pendingAnimate = animate;
            shimmerView.post(animate);
        } else
            animate.run();
    }

    public void cancel() {
        if (pendingAnimate != null) {
            pendingView.removeCallbacks(pendingAnimate);
            pendingAnimate = null;
            pendingView = null;
        }
        if (animator != null)
            animator.cancel();
    }
}
