package org.cydelin.nx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;

/**
 * This the drag view which is displayed during drag and drop.
 */
public class NxDragView extends View {
	private final static int DRAG_SCALE = 0;
	private final static int BORDER_WIDTH = AxTools.dp2px(15.0f);
	/**
	 * Shared by every drag view, so onDraw sets the color it needs each time instead of relying on
	 * what another instance left.
	 */
	private final static Paint borderPaint = new Paint();
	private final static Paint bitmapPaint = new Paint();
	
	private float mAnimationScale = 0.9f;
	private int borderColor;
	private boolean isDrawDelete = false;

	private WindowManager.LayoutParams mLayoutParams;
	private final WindowManager mWindowManager;
	private final Bitmap mBitmap;
	private final int mRegistrationX;
	private final int mRegistrationY;

	/**
	 *
	 * Construct the drag view. The registration point is the point inside our cell that got touched
	 * to initiate the drag gesture.
	 * 
	 * @param context     The context
	 * @param bitmap      The bitmap of the view that we're dragging around.
	 * @param registrationX The x coordinate of the registration point.
	 * @param registrationY The y coordinate of the registration point.
	 */
	public NxDragView(Context context, Bitmap bitmap, int registrationX, int registrationY, int left, int top, int bottom, int right) {
		super(context);

		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Scale the dragged bitmap to a fixed square size
		mBitmap = Bitmap.createScaledBitmap(bitmap, AxTools.dp2px(120.0f), AxTools.dp2px(120.0f), false);
		mRegistrationX = registrationX;
		mRegistrationY = registrationY;
		
		borderPaint.setStyle(Paint.Style.FILL);
		// The stroke width only affects the delete cross lines; the border itself is a filled
		// rectangle.
		borderPaint.setStrokeWidth(BORDER_WIDTH);
		borderPaint.setAlpha(255);
	}

	/**
	 * Move the in-memory bitmap for this view to the location where it represents its logically
	 * attached item.
	 *  
	 * @param touchX absolute x touch location
	 * @param touchY absolute y touch location
	 */
	void moveTo(int touchX, int touchY) {
		// The window is placed so the touched point stays under the finger: touch (500, 800) with
		// registration (40, 60) puts the top-left at (460, 740). show() must run first, since it
		// creates mLayoutParams.
		mLayoutParams.x = touchX - mRegistrationX;
		mLayoutParams.y = touchY - mRegistrationY;
		mWindowManager.updateViewLayout(this, mLayoutParams);
	}

	/**
	 * Remove the view from the WindowManager.
	 */
	void dismiss() {
		mWindowManager.removeView(this);
	}

	/**
	 * Recycles the scaled bitmap once the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Once detached, this view cannot be shown again because its bitmap is recycled here.
		mBitmap.recycle();
	}

	/** 
	 * Draws the border, the bitmap and, when deleting, a cross.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		borderPaint.setColor(borderColor);
		// The filled rect covers the whole view. The bitmap drawn on top at alpha 100 lets this
		// color show through, and any margin left by scaling shows it fully.
		canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);

		// At or near a scale of 1 the transform is skipped, so the bitmap fills the view and
		// leaves no border margin.
		if (mAnimationScale < 0.999f) {
			float hh = mBitmap.getHeight();
			float ww = mBitmap.getWidth();
			// Scales about the center. A 360 px bitmap at 0.9 is shifted 18 px and drawn 324 px
			// wide, which leaves an 18 px border strip on each side.
			canvas.translate((ww - (ww * mAnimationScale)) / 2, (hh - (hh * mAnimationScale)) / 2);
			canvas.scale(mAnimationScale, mAnimationScale);
		}

		bitmapPaint.setAlpha(100);// 设置绘制图片的画笔透明度
		canvas.drawBitmap(mBitmap, 0.0f, 0.0f, bitmapPaint);

		if(isDrawDelete){
			borderPaint.setColor(0xFFDB0000);
			canvas.drawLine(0, 0, getWidth(), getHeight(), borderPaint);
			canvas.drawLine(getWidth(), 0, 0, getHeight(), borderPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size always equals the scaled bitmap and ignores the specs, so the WRAP_CONTENT
		// window takes this square size.
		setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
	}
	
	public void setBorderColor(int color) {
		// -1 selects delete mode (Color.WHITE is also -1). A borderColor of -1 gives opaque white
		// under the red cross.
		if(color == -1){	//wait for delete
			isDrawDelete = true;
			borderColor = -1;
		} else {
			isDrawDelete = false;
			borderColor = AxGraphics.rgbToArgb(color);
		}
		invalidate();
	}
	
	public void setBorderColorToDefault() {
		// 0 is fully transparent ARGB, so the border fill shows nothing.
		borderColor = 0;
		isDrawDelete = false;
		invalidate();
	}
	
	/**
	 * Only redraws the view; the given paint is not used.
	 * @param p
	 */
	public void setPaint(Paint p) {
		invalidate();
	}
	
	public void setScale(float f) {
		// Only values above 1 are clamped; any other value is used as given.
		if (f > 1.0f) {
			mAnimationScale = 1.0f;
		} else {
			mAnimationScale = f;
		}
		invalidate();
	}
	
	public void show(IBinder windowToken, int touchX, int touchY) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				  WindowManager.LayoutParams.WRAP_CONTENT,
				  WindowManager.LayoutParams.WRAP_CONTENT,
				  touchX - mRegistrationX,
				  touchY - mRegistrationY,
				  WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				  WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				  WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				  PixelFormat.TRANSLUCENT);
		// Top-left gravity makes x and y absolute offsets, which matches the arithmetic in moveTo.
		lp.gravity = Gravity.TOP | Gravity.LEFT;

		// A sub-panel window needs the token of the window it attaches to.
		lp.token = windowToken;
		lp.setTitle("DragView");
		mLayoutParams = lp;
		mWindowManager.addView(this, lp);
	}
}
