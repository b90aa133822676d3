package org.cydelin.cnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.cydelin.myclass.MyTheme;

/**
 * Covers the web panel and draws the bar that follows the finger while the split line is
 * dragged: setImageBounds gives its size, setPos its top-left corner.
 */
public class MySplitMoveBar extends View {
    private int barWidth, barHeight, posX, posY;
    private final Paint paint = new Paint();

    public MySplitMoveBar(Context context) {
        super(context);
        paint.setColor(MyTheme.getThemeColor());
    }

    public MySplitMoveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(MyTheme.getThemeColor());
    }

    public void setImageBounds(int width, int height) {
        barWidth = width;
        barHeight = height;
        invalidate();
    }

    public void setPos(int x, int y) {
        posX = x;
        posY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(posX, posY, posX + barWidth, posY + barHeight, paint);
    }
}
