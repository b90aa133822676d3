package org.cydelin.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose icon can be painted in one colour, whose image is switched as a toggle, which
 * can draw a short text centred over the image (the day number on the today icon) and which
 * darkens or lightens while pressed, as its Style says.
 */
public class AxImageView extends ImageView {

    public enum Style {
        DARKER, LIGHTER
    }

    private static final float PRESSED_FACTOR = 0.3f;

    /**
     * 0: the icon keeps its own colours.
     */
    private int mIconColor = 0;
    private Style mStyle;
    private CharSequence mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AxImageView(Context context) {
        super(context);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public AxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public AxImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getIconColor() {
        return mIconColor;
    }

    /**
     * Paints the icon in color.
     */
    public void setIconColor(int color) {
        mIconColor = color;
        applyColor();
    }

    /**
     * Shows the image resId painted in color.
     */
    public void setIconColorResource(int color, int resId) {
        setImageResource(resId);
        setIconColor(color);
    }

    /**
     * Switches to the image resId, keeping the icon colour.
     */
    public void setToggleImage(int resId) {
        setImageResource(resId);
        applyColor();
    }

    public void setStyle(Style style) {
        mStyle = style;
        applyColor();
    }

    public CharSequence getText() {
        return mText;
    }

    public float getTextSize() {
        return mTextPaint.getTextSize();
    }

    /**
     * Draws text centred over the image, in textSize pixels and color.
     */
    public void setTextAndTextSize(CharSequence text, float textSize, int color) {
        mText = text;
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(color);
        invalidate();
    }

    private static int shade(int color, Style style) {
        final int target = (style == Style.DARKER) ? 0 : 255;
        final int red = (int) (Color.red(color) + (target - Color.red(color)) * PRESSED_FACTOR);
        final int green = (int) (Color.green(color) + (target - Color.green(color)) * PRESSED_FACTOR);
        final int blue = (int) (Color.blue(color) + (target - Color.blue(color)) * PRESSED_FACTOR);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    private void applyColor() {
        final boolean pressed = isPressed() && mStyle != null;
        if (mIconColor != 0) {
            setColorFilter(pressed ? shade(mIconColor, mStyle) : mIconColor, PorterDuff.Mode.SRC_IN);
        } else if (pressed) {
            setColorFilter(mStyle == Style.DARKER ? 0x4D000000 : 0x4DFFFFFF, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mStyle != null) {
            applyColor();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText != null && mText.length() > 0) {
            final float x = getWidth() / 2f;
            final float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mText, 0, mText.length(), x, y, mTextPaint);
        }
    }
}
