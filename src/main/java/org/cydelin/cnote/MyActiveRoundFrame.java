package org.cydelin.cnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.cydelin.myclass.MyTheme;

/**
 * View drawing a rounded outline frame.
 */
public class MyActiveRoundFrame extends View {
	/**
	 * Reused on every draw so onDraw allocates nothing.
	 */
	private final RectF rect = new RectF();
	private Paint paint; // initialized in initSetup()
	
	/**
	 * Instantiates a new my active round frame.
	 *
	 * @param context the context
	 */
	public MyActiveRoundFrame(Context context) {
		super(context);
		initSetup(context);
	}

	/**
	 * Instantiates a new my active round frame.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public MyActiveRoundFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSetup(context);
	}

	/**
	 * Instantiates a new my active round frame.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public MyActiveRoundFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSetup(context);
	}

	/**
	 * Inits the setup.
	 *
	 * @param context the context
	 */
	private void initSetup(Context context) {
		paint = new Paint();
		paint.setColor(MyTheme.getColor(context, R.color.mainHiColorBeg));
		paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * On draw.
	 *
	 * @param canvas the canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Left padding drives the whole frame. Padding 8 gives an inset of 8, corner radius 16 and
		// stroke 4.
		final float radius = getPaddingLeft();
		final float cornerRadius = radius * 2.0f;
		rect.set(radius, radius, getWidth() - radius, getHeight() - radius);
		// The stroke is centred on the rect edge, so half of it (inset/4) reaches outward and
		// stays inside the view. Padding 0 gives width 0, which Paint draws as a hairline.
		paint.setStrokeWidth(radius / 2.0f);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
	}
}
