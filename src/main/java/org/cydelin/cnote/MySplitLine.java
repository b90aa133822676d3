package org.cydelin.cnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.cydelin.myclass.MyTheme;

/**
 * Covers the web panel and draws the split line between its two panes in the bounds given by
 * setImageBounds. MyWebPanel reads the touches on it to pick a pane or drag the line.
 */
public class MySplitLine extends View {
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();

    public MySplitLine(Context context) {
        super(context);
        paint.setColor(MyTheme.getThemeColor());
    }

    public MySplitLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(MyTheme.getThemeColor());
    }

    public void setImageBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(bounds, paint);
    }
}
