/*
 * Arranges square picker buttons in rows that wrap, sizing them from the available width.
 * onMeasure picks a column count from orientation and screen diagonal, gives every child the same
 * square layout params, then calFrameWidthAndHeight widens the gap so whole cells fill a row,
 * positions each child and records the frame size passed to setMeasuredDimension. Children are
 * placed while measuring, not in onLayout. Every child must be a MyPickerButton or the casts fail.
 */
package org.cydelin.cnote;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.cydelin.share.AxTools;

public class MyAutoWrapView extends FrameLayout {

    private Context context;
    FrameLayout.LayoutParams layoutParams = null;
    private int frameWidth = 0, frameHeight = 0;
    public boolean isChineseWithBiggerSize = true;
    /**
     * One instance is shared by all children, so changing its size in onMeasure resizes every
     * button at once.
     */
    private final FrameLayout.LayoutParams childLayout = new FrameLayout.LayoutParams(10, 10);
    private static final int VIEW_MARGIN = 8;

    public MyAutoWrapView(Context context) {
        super(context);
        onInit(context);
    }

    public MyAutoWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit(context);
    }

    public MyAutoWrapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit(context);
    }

    private void onInit(Context context) {
        this.context = context;
    }

    /**
     * Positions were already set by calFrameWidthAndHeight during onMeasure; leaving this empty
     * keeps FrameLayout's own placement from moving them.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /**
     * top shifts every row down, mWidth is the row width limit, and durX is the cell side, where 0
     * means use the first child's measured size.
     */
    private void calFrameWidthAndHeight(int top, int mWidth, int durX) {
        frameWidth = 0;
        frameHeight = 0;

        int childCount = getChildCount();
        int heightY = durX;

        if(childCount>0 && durX==0) {
            durX = getChildAt(0).getMeasuredWidth();
            heightY = getChildAt(0).getMeasuredHeight();
        }
        int padding = 2;
        int lineWidth = 0;

        // spread the space left on a row over the gaps between buttons
        boolean isOk = false;
        for(int i=0; i<childCount; i++) {
            // Counts in j how many cells of durX plus a 2-pixel gap fit, then adds the leftover
            // divided by that count to the gap; with mWidth 500 and durX 92, five cells use 470,
            // so padding becomes 2 + 30/5 = 8.
            for(int j=0; j<100; j++) {
                if(lineWidth + durX <= mWidth) {
                    lineWidth += (durX + padding);
                } else {
                    int remainder = mWidth-lineWidth;
                    if(remainder>0)
                        padding += remainder/j;
                    isOk = true;
                    break;
                }
            }

            if(isOk)
                break;
        }

        int sumWidth = 0, sumHeight = 0;
        for(int i=0; i<childCount; i++) {
            MyPickerButton child = (MyPickerButton)getChildAt(i);

            // (width + space) * i (can find x)
            // (height + space) * j (can find y)
            sumWidth += (durX + padding);
            int y;

            y = heightY + VIEW_MARGIN + top + sumHeight;
            // sumWidth is this cell's right edge plus its gap; beyond mWidth the cell starts a new
            // row one cell height plus VIEW_MARGIN lower, so with a stride of 100 and width 500
            // the sixth cell (600) wraps.
            if(sumWidth > mWidth) {
                sumHeight += (heightY + VIEW_MARGIN);
                sumWidth = 0;
                sumWidth += (durX + padding);  // add start
                y = heightY + VIEW_MARGIN + top + sumHeight;
            } else {
                frameWidth = Math.max(frameWidth, sumWidth);
            }
            frameHeight = Math.max(frameHeight, y);

            // The height also uses durX, so each button is a durX square whose top sits
            // VIEW_MARGIN below its row's start.
            child.layout(sumWidth-durX-padding, y - heightY , sumWidth-durX-padding + durX, y - heightY + durX);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int orientation = context.getResources().getConfiguration().orientation;
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final double inchValue = 6.5;
        boolean isGreatScreen = AxTools.diagonal(context) > inchValue;
        // Columns per row: 10 or 8 in landscape, 7 or 5 in portrait, the larger count for screens
        // over 6.5 inches; a small portrait screen 500 wide gives 500/5 - 8 = 92.
        int rate = orientation == Configuration.ORIENTATION_LANDSCAPE ? (isGreatScreen ? 10: 8) : (isGreatScreen ? 7 : 5) ;
        int wid = (int) Math.floor(maxWidth / rate) - VIEW_MARGIN;

        // let me set button with width and height...
        childLayout.width = wid;
        childLayout.height = wid;

        for(int i=0; i<getChildCount(); i++) {
            MyPickerButton aButton = ((MyPickerButton)getChildAt(i));
            aButton.setLayoutParams(childLayout);
        }
        measureChildren(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);

        // Places the children now and fills frameWidth and frameHeight, which the next line
        // reports as this view's size.
        calFrameWidthAndHeight(0, maxWidth, wid);
        setMeasuredDimension(frameWidth, frameHeight);
    }
}
