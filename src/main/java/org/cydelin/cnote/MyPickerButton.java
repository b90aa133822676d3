/*
 * A TextView that always measures itself as a square, with height set to the given width, and
 * scales its text size to that width; each constructor runs initSetup to center the text and
 * enable long clicks.
 */
package org.cydelin.cnote;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class MyPickerButton extends TextView {

	public MyPickerButton(final Context context) {
		super(context);
		initSetup();
	}

	public MyPickerButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initSetup();
	}

	public MyPickerButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initSetup();
	}

	private void initSetup() {
		setGravity(Gravity.CENTER);
		setLongClickable(true);
		// Sample text shows only in the layout editor preview, so the square sizing can be seen
		// there.
		if (isInEditMode()) setText("\u4e2d\u6587");
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the width spec size whatever its mode and ignores heightMeasureSpec entirely.
        int width = MeasureSpec.getSize(widthMeasureSpec);     
        int height = width;
        // Vertical padding is taken from the width, which works because height equals width; e.g.
        // width 100 with padding 5 top and bottom gives 90 / 2.5 = 36 px.
        int textSize = (int)((width - getPaddingTop() - getPaddingBottom()) / 2.5);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setMeasuredDimension(width, height);
	}

}
