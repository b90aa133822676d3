/*
 * Draws the line of text set by setText centred over the bar, in black 12sp by default; both
 * setters invalidate so the next onDraw shows the change.
 */
package org.cydelin.cnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that writes a line of text (setText) centred over the bar.
 */
public class MyProgressBar extends ProgressBar {
    private String text = "";
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    public MyProgressBar(Context context) {
        this(context, null);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        // Without a given style the bar takes the platform's horizontal style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public synchronized void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Text bounds are measured from the baseline, so top is negative; subtracting left and top
        // turns the centred box into a drawText origin, e.g. height 40, bounds top -12 and height
        // 16 give y = 12 + 12 = 24.
        float x = (getWidth() - textBounds.width()) / 2f - textBounds.left;
        float y = (getHeight() - textBounds.height()) / 2f - textBounds.top;
        canvas.drawText(text, x, y, textPaint);
    }
}
