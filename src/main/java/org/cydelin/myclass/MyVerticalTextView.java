/*
 * Draws one line of text rotated to read from bottom to top, with an optional line beside it. The
 * width comes from layout. onMeasure derives the text size from that width and sets the height to
 * the text's length plus a fixed padding, and onDraw lays the text along a vertical path centred
 * in that box.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import org.cydelin.cnote.R;
import org.cydelin.share.AxTools;

public class MyVerticalTextView extends View {
	public MyVerticalTextView(Context context) {
		super(context);

		onInit(null);
	}

	public MyVerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		onInit(attrs);
	}

	protected MyVerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		onInit(attrs);
	}

	//******************************************************************************************************

	private static final int _padding = AxTools.dp2px(36f);

	private final Paint _paint = new TextPaint();
	private final Path _path = new Path();
	private int _width;
	private int _height;
	private float _widthOffset;
	private float _heightOffset;
	private String _text = "";

	private final Paint mUnderlinePaint = new Paint();
	private int mUnderlineColor = Color.TRANSPARENT;
	private boolean _setUnderline = false;
	private boolean mIsShowUnderline = true;

	/**
	 * Reads text, color and size from the styled attributes by index, or uses black when there are
	 * none. It then applies bold with a transparent underline, so the underline flag is on but
	 * draws nothing until setTypeface supplies a color.
	 */
	private void onInit(AttributeSet attrs) {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);


		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyVerticalTextView, 0, 0);

			_text = a.getString(0);
			if (_text == null) {
				_text = "";
			}

			int color = a.getInt(1, Color.BLACK);
			_paint.setColor(color);

			int size = a.getInt(2, 24);
			_paint.setTextSize(size);

			a.recycle();
		}
		else {
			setTextColor(Color.BLACK);
		}

		setLongClickable(true);
		setClickable(true);
		setFocusable(true);

		setTypeface(Typeface.BOLD, mUnderlineColor);
	}

	/**
	 * Text size is half the width minus horizontal padding; example: width 100 with no padding
	 * gives 50. Height is _padding plus the text's measured length. The baseline sits at width
	 * minus half of (width minus ascent), so glyphs reaching left by the ascent end up centred
	 * across the width.
	 */
	private void onSetTextFlags() {
		int w = _width / 2;
		_paint.setTextSize(_width - getPaddingRight() - getPaddingLeft() - w);

		int downShift = (int)Math.abs(_paint.ascent());
		int textWidth = (int)_paint.measureText(_text);

		_height = _padding + textWidth;
		_widthOffset = ((_width - downShift) / 2);
		_heightOffset = ((_height - textWidth) / 2);

		invalidate();
	}

	public String getText() {
		return _text;
	}

	public int getTextColor() {
		return _paint.getColor();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path runs from bottom to top, so the text reads upward, with half of _padding left
		// free at each end.
		float[] start = new float[] {
				_width - _widthOffset,
				_height - _heightOffset
		};
		float[] end = new float[] {
				_width - _widthOffset,
				_heightOffset
		};

		_path.reset();
		_path.moveTo(start[0], start[1]);
		_path.lineTo(end[0], end[1]);

		// In the layout editor the text is drawn horizontally instead of along the path.
		if (isInEditMode()) {
			canvas.drawText(_text, 0, _height / 2, _paint);
		}
		else {
			canvas.drawTextOnPath(_text, _path, 0, 0, _paint);
			if (mIsShowUnderline && _setUnderline) {
				// A 4px line parallel to the text, 8px right of its baseline.
				canvas.drawLine(start[0] + 8, start[1], end[0] + 8, end[1], mUnderlinePaint);
			}
		}
	}

	/**
	 * Keeps the width the parent offered but replaces the height with the one derived from the
	 * text.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		_width = getMeasuredWidth();

		onSetTextFlags();

		setMeasuredDimension(_width, _height);
	}

	public void setShowUnderline(boolean show) {
		mIsShowUnderline = show;
	}

	/**
	 * Requests layout because the height depends on the text's length.
	 */
	public void setText(String text) {
		_text = text;
		requestLayout();
	}

	public void setTextColor(int color) {
		_paint.setColor(color);
	}

	public void setTextSize(int size) {
		_paint.setTextSize(size);

		onSetTextFlags();
	}

	/**
	 * Typeface.BOLD turns the underline and shadow on; any other value turns both off.
	 */
	public void setTypeface(int typeface, int underlineColor) {
		if (typeface == Typeface.BOLD) {
			_setUnderline = true;
			_paint.setTypeface(Typeface.DEFAULT_BOLD);

			if (!isInEditMode()) {
				_paint.setShadowLayer(3, 2, 2, Color.GRAY);
			}
		}
		else {
			_setUnderline = false;
			_paint.setTypeface(Typeface.DEFAULT);

			if (!isInEditMode()) {
				_paint.clearShadowLayer();
			}
		}

		mUnderlineColor = underlineColor;
		mUnderlinePaint.setColor(underlineColor);
		mUnderlinePaint.setStrokeWidth(4);

		onSetTextFlags();
	}
}
