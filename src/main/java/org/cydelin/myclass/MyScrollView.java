/*
 * The class itself only passes its constructors through to ScrollView. scrollAnimation is a static
 * helper that works on whatever HorizontalScrollView it is given.
 */
package org.cydelin.myclass;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

/**
 * A ScrollView. scrollAnimation shows that a horizontal strip scrolls: once laid out, it scrolls to
 * the end and back to the start.
 */
public class MyScrollView extends ScrollView {
    private static final long ANIMATION_MS = 1200L;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void scrollAnimation(final HorizontalScrollView scroller) {
        // The animation is posted so that it runs after the pending layout pass, when the child
        // and scroller widths are known.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                if (scroller.getChildCount() == 0) {
                    return;
                }
                // For example, a child 900 wide in a scroller 600 wide gives 300, so scrollX
                // animates 0 to 300 and back to 0 over 1200 ms.
                final int range = scroller.getChildAt(0).getWidth() - scroller.getWidth();
                // When the child fits, there is nothing to reveal and nothing is animated.
                if (range <= 0) {
                    return;
                }
                ObjectAnimator animator = ObjectAnimator.ofInt(scroller, "scrollX", 0, range, 0);
                animator.setDuration(ANIMATION_MS);
                animator.start();
            }
        });
    }
}
