/*
 * Lays out a container whose height is 1.1 times the width it is offered, and it expects at least
 * two children. While measuring, it stretches the first child over the whole area from the
 * top-left and places the second child at its own left and top margins, then reports the computed
 * size. The empty onLayout keeps the positions set here.
 */
package org.cydelin.cnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MySquareView extends RelativeLayout {
	private final LayoutParams lp = new LayoutParams(10, 10);

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iWidthParent, iWidth, iHeight, iWV1Left, iWV1Top;
		View widgetWV;
		LayoutParams rlp;
		
		iWidthParent = View.MeasureSpec.getSize(widthMeasureSpec);
		
		iWidth = iWidthParent;
		// Example: an offered width of 500 gives a height of 550, and the cast drops any fraction.
		iHeight = (int)(iWidth * 1.1);
		
		// be careful about the position of the root
		widgetWV = getChildAt(0);
		lp.width = iWidth;
		lp.height = iHeight;
		widgetWV.setLayoutParams(lp);
		widgetWV.layout(0, 0, iWidth, iHeight);
		
		widgetWV = getChildAt(1);
		rlp = (LayoutParams) widgetWV.getLayoutParams();
		iWV1Left = rlp.leftMargin;
		iWV1Top = rlp.topMargin;
		widgetWV.layout(
				iWV1Left,
				iWV1Top,
				iWV1Left + widgetWV.getMeasuredWidth(),
				iWV1Top + widgetWV.getMeasuredHeight());
		
		measureChildren(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
		
		setMeasuredDimension(iWidth, iHeight);
	}
	
	public MySquareView(Context context) {
		super(context);
	}

	public MySquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySquareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
