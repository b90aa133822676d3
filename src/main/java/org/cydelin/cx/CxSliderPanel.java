/*
 * RelativeLayout subclass that passes the three standard constructors to its parent; two private
 * setters change its layout params height or width and then request a new layout.
 */
package org.cydelin.cx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CxSliderPanel extends RelativeLayout {
	
	public CxSliderPanel(Context context) {
		super(context);
	}
	
	private void setMyHeight(int newHeight) {
		// getLayoutParams returns null until the panel has layout params, so these setters need an
		// attached view.
		ViewGroup.LayoutParams mParams = getLayoutParams();
		mParams.height = newHeight;
		requestLayout();
	}
	
	
	private void setMyWidth(int newWidth) {
		ViewGroup.LayoutParams mParams = getLayoutParams();
		mParams.width = newWidth;
		requestLayout();
	}
	
	
	public CxSliderPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public CxSliderPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
