package org.cydelin.cnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.cydelin.share.AxDebug;

/**
 * LinearLayout that pads its child by 8 dp and paints four rounded corner pieces over it after the
 * children draw.
 */
public class MyWebFrame extends LinearLayout {
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Errors from drawing the child are logged and swallowed so the corners below are still
		// painted.
		try {
			super.dispatchDraw(canvas);
		} catch (WindowManager.BadTokenException e) {
			// Catches the WindowManager$BadTokenException that unable to add window
			// can not perform this action when the activity is not running
			// Catches the IllegalArgumentException view not attached to window manager
			AxDebug.fix(TAG, "dispathDraw " + e.getMessage());
		}
		catch (IllegalArgumentException e) {
			AxDebug.fix(TAG, "dispathDraw " + e.getMessage());
		}
		catch (IllegalStateException e) {
			AxDebug.fix(TAG, "dispathDraw " + e.getMessage());
		}
		// Runs after the children so the corners overlay the web view.
		createWindowFrame(canvas);
	}

	private static final String TAG = "MyWebFrame";
	
	private Bitmap[] aFrame;
	private Paint aPaint;
	private Paint aPaintPortered;
	private Canvas aCanvas;
	private final LinearLayout.LayoutParams aLp;
	private int aBorder;
	private int aCornerRadius;
	private int aCanvasSize;

	
	public MyWebView aWebView = null;
	
	private void createFrame(Bitmap bitmapForDrawing, RectF destinationRect) {
		// Inset by the border width. The rounded cut-out leaves only the frame edge opaque.
		RectF innerRect = new RectF(destinationRect.left + aBorder,
									destinationRect.top + aBorder,
									destinationRect.right - aBorder,
									destinationRect.bottom - aBorder);

		// Reuse the shared canvas to draw into the given bitmap.
		aCanvas.setBitmap(bitmapForDrawing);
		// Filling it with solid color (using my paint).
		aCanvas.drawRect(destinationRect, aPaint);
		// The SRC_OUT paint cuts the rounded inner area out of the filled rect.
		aCanvas.drawRoundRect(innerRect, aCornerRadius, aCornerRadius, aPaintPortered);
	}

	private void createWindowFrame(Canvas canvas) {
		// Corner bitmaps are built once and reused on every draw. Their size depends only on the
		// padding fixed at setup.
		if (aFrame == null) {
			// First drawing: create all the parts.
			// Creating four pieces of frame
			aFrame = new Bitmap[4];
			for (int i = 0; i < aFrame.length; i++)
				aFrame[i] = Bitmap.createBitmap(aCornerRadius * 2, aCornerRadius * 2, Bitmap.Config.ARGB_8888);
			
			// Now fill them with the rounded corners
			createFrame(aFrame[0], new RectF(0, 0, aCanvasSize * 2, aCanvasSize * 2));
			// Each rect is twice the piece size and offset so one quarter falls inside the bitmap.
			// Pieces 0 to 3 hold the top-left, top-right, bottom-right and bottom-left corners.
			createFrame(aFrame[1], new RectF(-aCanvasSize, 0, aCanvasSize, aCanvasSize * 2));
			createFrame(aFrame[2], new RectF(-aCanvasSize, -aCanvasSize, aCanvasSize, aCanvasSize));
			createFrame(aFrame[3], new RectF(0, -aCanvasSize, aCanvasSize * 2, aCanvasSize));
		}
		{
			int right = getWidth();
			int bottom = getHeight();

			// Draw the corners of the rounded frame
			canvas.drawBitmap(aFrame[0], 0, 0, null);
			// Offsets by the piece size so each piece lands on the corner it holds.
			canvas.drawBitmap(aFrame[1], right - aCanvasSize, 0, null);
			canvas.drawBitmap(aFrame[2], right - aCanvasSize, bottom - aCanvasSize, null);
			canvas.drawBitmap(aFrame[3], 0, bottom - aCanvasSize, null);
		}
	}


	private void initSetup() {
		// Set surrounding frame size (8 dp).
		int padSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		setPadding(padSize, padSize, padSize, padSize);

		// Disable long clicks.
		setLongClickable(false);

		// Simple paint that will be used to create windows frames plain part.
		aPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		aPaint.setColor(Color.BLACK);
		// Modes used for inverting the circle colors
		// Xfer mode that eats with source picture
		PorterDuffXfermode srcOutPorter = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
		// Paint for second step, note that any color may be used for it that can eat SRC 
		aPaintPortered = new Paint(Paint.ANTI_ALIAS_FLAG);
		aPaintPortered.setColor(Color.RED);
		aPaintPortered.setXfermode(srcOutPorter);
		// Just canvas used all over this code.
		aCanvas = new Canvas();
		// We store all the metrics right here, so it is easier to tweak them here
		aBorder = getPaddingLeft();
		aCornerRadius = aBorder * 2;
		aCanvasSize = aBorder * 4;
	}

	public MyWebFrame(Context context) {
		super(context);
		aLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		initSetup();
	}
	
	public MyWebFrame(Context context, AttributeSet as) {
		// Attribute set is here so this view can be used in xml layouts.
		super(context, as);
		aLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		initSetup();
	}
	
	public void onPauseRemoveWebView() {
		try {
			// Removal errors are logged and ignored.
			if (getChildCount() > 0)
				removeAllViews();
		}
		catch (Exception e) {
			AxDebug.fix(TAG, "onPauseRemoveWebViewInWebFrame " + e.getMessage());
		}
	}
	
	public void onResumeAddWebView(MyWebView webView) {
		addWebView(webView);
	}
	
	public void addWebView(MyWebView webView) {
		// Stored before detaching. The view is then removed from any earlier parent so addView
		// does not throw.
		aWebView = webView;
		aWebView.setLayoutParams(aLp);
		
		if (getChildCount() > 0)
			removeAllViews();
		
		if(aWebView.getParent() != null) {
			// prevent: Cannot add view ... that already has a parent; detach it first
			ViewGroup vg = (ViewGroup)aWebView.getParent();
			if(vg != null) {
				try {
					vg.removeView(aWebView);
				}
				catch (Exception e) {
					AxDebug.fix(TAG, "Cannot add view " + e.getMessage());
				}
			}
		}
		
		addView(aWebView);
	}
}
