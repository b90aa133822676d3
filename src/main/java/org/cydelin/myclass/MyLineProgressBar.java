/*
 * Each onDraw recomputes the whole row from the current size and padding, so nothing is cached
 * between frames. Every setter stores its value and calls invalidate so the next frame picks it
 * up. The text size and the gap are turned into pixels once, in the constructor, from the display
 * metrics.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A thin horizontal progress line: the reached part (progress of 100) in the reached colour, the
 * rest in the unreached colour, and optionally the percentage as text at the end of the reached
 * part.
 */
public class MyLineProgressBar extends View {

    public enum ProgressTextVisibility {
        Visible, Invisible
    }

    /**
     * Progress is a percentage, and onDraw scales the inner width by progress divided by this.
     */
    private static final int MAX = 100;

    private int mProgress = 0;
    private int mReachedBarColor = Color.DKGRAY;
    private int mUnreachedBarColor = Color.LTGRAY;
    private ProgressTextVisibility mProgressTextVisibility = ProgressTextVisibility.Visible;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels left free on each side of the percentage text; onDraw uses 0 instead when the text is
     * hidden.
     */
    private final float mTextGap;

    public MyLineProgressBar(Context context) {
        this(context, null);
    }

    public MyLineProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLineProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics()));
        mTextGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
    }

    /**
     * progress from 0 to 100; values outside are kept within.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setReachedBarColor(int color) {
        mReachedBarColor = color;
        invalidate();
    }

    public void setUnreachedBarColor(int color) {
        mUnreachedBarColor = color;
        invalidate();
    }

    public void setProgressTextVisibility(ProgressTextVisibility visibility) {
        mProgressTextVisibility = visibility;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = getPaddingLeft();
        final float right = getWidth() - getPaddingRight();
        final float top = getPaddingTop();
        final float bottom = getHeight() - getPaddingBottom();
        // The product is a float, so there is no integer rounding. For example, with left 0, right
        // 200 and progress 40, reachedEnd is 80.
        final float reachedEnd = left + (right - left) * mProgress / MAX;

        String text = null;
        float textWidth = 0;
        if (mProgressTextVisibility == ProgressTextVisibility.Visible) {
            text = mProgress + "%";
            textWidth = mTextPaint.measureText(text);
        }
        final float gap = (text == null) ? 0 : mTextGap;

        // reached part, then the text (if shown), then the unreached part
        mPaint.setColor(mReachedBarColor);
        float reachedRight = reachedEnd;
        if (text != null) {
            // The reached part is cut short so that the text and a gap on each side still fit
            // before right. For example, with right 200, textWidth 30 and gap 3, it stops at 164
            // even at 100%.
            reachedRight = Math.min(reachedEnd, right - textWidth - 2 * gap);
        }
        // Nothing is drawn at 0%, or when the view is too narrow for the text and reachedRight
        // falls below left.
        if (reachedRight > left) {
            canvas.drawRect(left, top, reachedRight, bottom, mPaint);
        }
        float unreachedLeft = reachedRight;
        if (text != null) {
            final float textX = reachedRight + gap;
            // Ascent is negative, so this baseline puts the middle of the glyphs on the bar's
            // vertical centre.
            final float textY = (top + bottom) / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            mTextPaint.setColor(mReachedBarColor);
            canvas.drawText(text, textX, textY, mTextPaint);
            unreachedLeft = textX + textWidth + gap;
        }
        // Continuing the 100% example, the text ends at 197 plus a gap of 3, so unreachedLeft is
        // 200 and no unreached part is drawn.
        if (unreachedLeft < right) {
            mPaint.setColor(mUnreachedBarColor);
            canvas.drawRect(unreachedLeft, top, right, bottom, mPaint);
        }
    }
}
