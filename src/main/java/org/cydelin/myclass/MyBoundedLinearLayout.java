/*
 * Reads optional width and height bounds from MyBoundedView attributes and shrinks the parent's
 * measure specs to them before normal LinearLayout measuring.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.cydelin.cnote.R;

@SuppressWarnings("UnusedDeclaration")
public class MyBoundedLinearLayout extends LinearLayout {
    // LinearLayout whose measured size is capped at the bounded width/height
    private final int mBoundedWidth;
    private final int mBoundedHeight;

    /**
     * Instances built in code have no bounds and measure like a plain LinearLayout.
     */
    public MyBoundedLinearLayout(final Context context) {
        super(context);
        mBoundedWidth = 0;
        mBoundedHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // A bound applies only when positive and below the offered size, keeping the mode; e.g. a
        // 300 px bound turns AT_MOST 500 into AT_MOST 300, while AT_MOST 200 stays.
        if (mBoundedWidth > 0 && mBoundedWidth < widthSize) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mBoundedWidth, widthMode);
        }
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (mBoundedHeight > 0 && mBoundedHeight < heightSize) {
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mBoundedHeight, heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public MyBoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Styleable index 1 is read as width and index 0 as height; a missing attribute gives 0,
        // meaning no bound.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyBoundedView);
        mBoundedWidth = a.getDimensionPixelSize(1, 0);
        mBoundedHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }
}
