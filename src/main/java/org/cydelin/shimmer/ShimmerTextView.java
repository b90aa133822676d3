package org.cydelin.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text carries a band of light. Shimmer moves the band across the text through
 * setMaskX while it runs; without it the text is drawn as usual.
 */
public class ShimmerTextView extends TextView {
    private LinearGradient linearGradient;
    private final Matrix linearGradientMatrix = new Matrix();
    private float maskX;
    private boolean isShimmering = false;

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getMaskX() {
        return maskX;
    }

    public void setMaskX(float maskX) {
        this.maskX = maskX;
        invalidate();
    }

    void setShimmering(boolean shimmering) {
        isShimmering = shimmering;
        if (!shimmering)
            getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int textColor = getCurrentTextColor();
        // The band is as wide as the view: the text colour on both sides, white in the middle.
        linearGradient = new LinearGradient(-w, 0, 0, 0,
                new int[]{textColor, Color.WHITE, textColor},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isShimmering && linearGradient != null) {
            linearGradientMatrix.setTranslate(maskX, 0);
            linearGradient.setLocalMatrix(linearGradientMatrix);
            getPaint().setShader(linearGradient);
        }
        super.onDraw(canvas);
    }
}
