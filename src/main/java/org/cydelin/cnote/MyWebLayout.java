/*
 * Builds a framed web view area with a title, a hidden active-frame indicator and a zoom control,
 * and manages the text zoom of the web view placed inside it. Setup inflates the layout and
 * installs an empty frame, so addWebView must supply the web view before zooming or
 * setDefaultFontSize, which both use it. Pinch gestures and the zoom buttons both end in onZoomIn
 * or onZoomOut. These step aFontSize by four and push it to the web settings and the page images.
 */
package org.cydelin.cnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.cydelin.bx.BxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;

public class MyWebLayout extends RelativeLayout {

	public BxActivity aWebActivity;
	public MyWebView aWebView;
	private MyZoomControl aZoomControl;
	public TextView aWebTitle;
	// Frame.
	public MyWebFrame aWebFrame;
	public MyActiveRoundFrame aActiveFrame = null;
	private FrameLayout aWebFramePlaceholder;

	private static final String TAG = "MyWebLayout";
	/**
	 * These zoom bounds use the same units as the web view's default font size. The step of 4 can
	 * overshoot them by up to 3 when aFontSize is not a multiple of 4, for example 95 becomes 99.
	 */
	private static final int MAX_PIXELS = 96;
	private static final int MIN_PIXELS = 12;
	public int aFontSize;
	
	private void initSetup(Context c) {
		MyTool.setLayoutToView(c, this, R.layout.activity_bible_layout);
		
		aActiveFrame = (MyActiveRoundFrame) findViewById(R.id.webFrameIndicator);
		aActiveFrame.setVisibility(View.GONE);
        
        aWebFramePlaceholder = (FrameLayout)this.findViewById(R.id.webFramePlaceholder);
		addWebFrame(new MyWebFrame(c));

		aZoomControl = (MyZoomControl)findViewById(R.id.webZoom);
        // Each button press shows the zoom hint toast before changing the size.
        aZoomControl.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AxToast.toast(AxToast.MsgType.INFO, aWebActivity, R.string.HelpZoom);
            	MyWebLayout.this.onZoomIn();
            }
        });
        aZoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AxToast.toast(AxToast.MsgType.INFO, aWebActivity, R.string.HelpZoom);
                MyWebLayout.this.onZoomOut();
            }
        });
        aZoomControl.setVisibility(View.GONE);

        aWebTitle = (TextView)findViewById(R.id.webFrameTitle);
	}
	

	public MyWebLayout(Context context) {
		super(context);
		initSetup(context);
	}
	
	public MyWebLayout(Context context, AttributeSet as) {
		super(context, as);
		initSetup(context);
	}
	
	public MyWebLayout(Context context, AttributeSet as, int defStyle) {
		super(context, as, defStyle);
		initSetup(context);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(aZoomControl != null)
			aZoomControl.measure(widthMeasureSpec, heightMeasureSpec);
			
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * The frame removal runs first and its errors are only logged. Clearing the touch listener
	 * stops the detached web view from feeding this layout's scale detector.
	 */
	public void onPauseRemoveWebView(MyWebView webView) {
		try {
			if (aWebFrame != null)
				aWebFrame.onPauseRemoveWebView();
		}
		catch (Exception e) {
			AxDebug.error(this, e.getMessage());
		}

		webView.setOnTouchListener(null);
	}
	
	public void onResumeAddWebView(MyWebView webView) {
		aWebFrame.onResumeAddWebView(webView);
	}
	
	/**
	 * For a new frame, the web view it carries is still null, so aWebView stays null until
	 * addWebView. A tag on this layout is copied to the web view only when both exist.
	 */
	public void addWebFrame(MyWebFrame webFrame) {
		aWebFramePlaceholder.addView(webFrame);
		this.aWebFrame = webFrame;
		this.aWebView = aWebFrame.aWebView;
		
		if(this.getTag() != null && aWebView != null) aWebView.setTag(this.getTag());
	}
	
	public void removeWebFrame(MyWebFrame webFrame) {
		aWebFramePlaceholder.removeView(webFrame);
	}
	
	public void addWebView(MyWebView webView) {
		this.aWebView = webView;
		
		// set zoom bar when touch it
		this.aWebView.aZoomControl = aZoomControl;
		
		aWebFrame.addWebView(webView);
		
		// A new detector is built on each call. Each scale callback maps to one zoom step: a
		// positive delta zooms in, anything else zooms out.
		sgDetector = new ScaleGestureDetector(getContext(), new MyOnScaleGestureListener(new MyOnScaleGestureListener.CallBack() {
			
			@Override
			public void onChange(int delta) {
				if(delta > 0) MyWebLayout.this.onZoomIn();
				else MyWebLayout.this.onZoomOut();
			}
		}));
		// Returning false lets the web view still handle every touch, scrolling included, while
		// the detector only watches.
		aWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				sgDetector.onTouchEvent(event);
				return false;
			}
		});
	}
	
	public ScaleGestureDetector sgDetector;
	
	public void onZoomIn() {
		try {
			if(aFontSize < MAX_PIXELS) {
				aFontSize += 4;
				callMethod(aFontSize);
				aWebView.getSettings().setDefaultFontSize(aFontSize);
				
				int imgLen;
				// The page images follow the font within 18..28: font 20 gives a height of 20 and
				// a width of 40, while font 40 gives 28 and 56.
				imgLen = Math.max(18, Math.min(aFontSize, 28));
				aWebView.loadUrl("javascript:(function() {document.getElementById('npImage1').style.height ='" + imgLen + "';document.getElementById('npImage2').style.height ='" + imgLen + "';document.getElementById('npImage3').style.height ='" + imgLen + "';document.getElementById('npImage4').style.height ='" + imgLen + "';document.getElementById('npImage1').style.width ='" + imgLen * 2 + "';document.getElementById('npImage2').style.width ='" + imgLen * 2 + "';document.getElementById('npImage3').style.width ='" + imgLen * 2 + "';document.getElementById('npImage4').style.width ='" + imgLen * 2 + "';})()");
			}
			// The control is shown even when the limit stopped the change, so the user still sees
			// it.
			aZoomControl.showAndAutoHide();
		} catch (Exception e) {
			AxDebug.fix(TAG, "onZoomIn" + aFontSize + " " + e.getMessage());
		}
	}
	
	public void onZoomOut() {
		try {
			if(aFontSize > MIN_PIXELS) {
				aFontSize -= 4;
				callMethod(aFontSize);
				aWebView.getSettings().setDefaultFontSize(aFontSize);
				int imgLen;
				imgLen = Math.max(18, Math.min(aFontSize, 28));
				aWebView.loadUrl("javascript:(function() {document.getElementById('npImage1').style.height ='" + imgLen + "';document.getElementById('npImage2').style.height ='" + imgLen + "';document.getElementById('npImage3').style.height ='" + imgLen + "';document.getElementById('npImage4').style.height ='" + imgLen + "';document.getElementById('npImage1').style.width ='" + imgLen * 2 + "';document.getElementById('npImage2').style.width ='" + imgLen * 2 + "';document.getElementById('npImage3').style.width ='" + imgLen * 2 + "';document.getElementById('npImage4').style.width ='" + imgLen * 2 + "';})()");
			}
			
			aZoomControl.showAndAutoHide();
		} catch (Exception e) {
			AxDebug.error(this, "onZoomOut" + aFontSize + " " + e.getMessage());
		}
	}
	
	// Hook called on font size change; currently does nothing.
	private void callMethod(int newFontSize) {
	}
	
	/**
	 * Zero means derive the size from the web view's current default, so 16 becomes 24, and a
	 * product of 0 falls back to 16. Any other value is applied as given, without the zoom bounds.
	 */
	public void setDefaultFontSize(int fontSize) {
		int z;
		
		if(fontSize == 0) {
			z = (int) (aWebView.getSettings().getDefaultFontSize()*1.5);
			aFontSize = z;
			aFontSize = aFontSize == 0 ? 16 : aFontSize;
			aWebView.getSettings().setDefaultFontSize(aFontSize);
		} else {
			aFontSize = fontSize;
			aWebView.getSettings().setDefaultFontSize(aFontSize);
		}
	}
}
