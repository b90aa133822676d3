/*
 * An ImageView that acts as a drop target and tints the floating NxDragView's border while a drag
 * hovers over it. The tint comes from an integer stored as a view tag by setColorByTag.
 * onDragEnter applies it, onDragExit restores the default border, and onDragOver and onDrop do
 * nothing.
 */
package org.cydelin.nx;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.cydelin.cnote.R;

public class NxDropItem extends ImageView implements NxDropTarget {

	public NxDropItem(Context context) {
		super(context);
	}

	public NxDropItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NxDropItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDragEnter(NxDragSource source, int x, int y, int xOffset,
			int yOffset, NxDragView dragView, Object dragInfo) {
		// Color.WHITE is the int -1, which NxDragView.setBorderColor treats as its delete case, so
		// an item with no colour tag makes the drag view draw the red cross.
		int t = getColorByTag();
		if(t == -1){
			dragView.setBorderColor(Color.WHITE);
		} else {
			dragView.setBorderColor(t);
		}
	}

	@Override
	public void onDragOver(NxDragSource source, int x, int y, int xOffset,
			int yOffset, NxDragView dragView, Object dragInfo) {
	}

	@Override
	public void onDragExit(NxDragSource source, int x, int y, int xOffset,
			int yOffset, NxDragView dragView, Object dragInfo) {
		dragView.setBorderColorToDefault();
	}

	@Override
	public void onDrop(NxDragSource source, int x, int y, int xOffset,
			int yOffset, NxDragView dragView, Object dragInfo) {
	}

	/*
	 * when a NxDragView stands over a NxDropItem its border changes to the color returned by getColorByTag()
	 */
	public void setColorByTag(int color, int colorIndex) {
		setTag(R.id.TAG_COLOR, color);
		setTag(R.id.TAG_COLOR_INDEX, colorIndex);
	}

	public int getColorByTag() {
		int result = -1;
        // A missing tag makes toString throw and non-numeric text makes parseInt throw; both are
        // swallowed, so the result stays -1.
        try {
            result = Integer.parseInt(getTag(R.id.TAG_COLOR).toString());
        } catch (Exception e) { }
        return result;
	}

	public int getColorIndexByTag() {
		int result = -1;
        try {
            result = Integer.parseInt(getTag(R.id.TAG_COLOR_INDEX).toString());
        } catch (Exception e) { }
        return result;
	}

}
