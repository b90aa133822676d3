/*
 * Splits a vertical LinearLayout between a top view and a bottom view separated by a draggable
 * bar, writing both heights into their layout params and caching them in fields. Dragging the bar
 * resizes the panels live through setViewsHeight. A strip on the right edge turns vertical swipes,
 * or taps on two buttons, into stepped moves toward the middle, full or minimal position, animated
 * by a ValueAnimator. Drag release and the stepped moves report a STATE and the top view's height
 * to OnChangeListener. A one-shot global layout listener applies the initial params, and after
 * each change a delayed runnable resets the bar's TouchDelegate area.
 */
package org.cydelin.cx;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import org.cydelin.cnote.R;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxTools;

public class CxSliderHelper implements View.OnTouchListener {
	/**
	 * Sentinel arguments for setSliderPos. Because MIN is 0, setSliderPos(0) selects the minimal
	 * position instead of a zero height; any value other than these three is taken as a top height
	 * in pixels.
	 */
	public static final int SLIDER_POS_MID = -1;
	public static final int SLIDER_POS_MAX = -2;
	public static final int SLIDER_POS_MIN = 0;
	private static final int ANIM_DURATION = 300;
	private static final String TAG = CxSliderHelper.class.getSimpleName();
	private static final int GLOW_ANIM_DURATION = 400;
	/**
	 * Weights for the middle position; they sum to 1, so with a 1010 px container and a 10 px bar
	 * the top gets 650 px and the bottom 350 px.
	 */
	private static final float LEFT_RATIO = 0.65f;
	private static final float RIGHT_RATIO = 0.35f;
	private final Activity mActivity;
	private final View mTopView;
	private final View mHorizontalSlideBar;
	private final View mBottomView;
	private final LinearLayout mContainer;
	private final CxTab mCxTab;
	private final View mRightEdgeBar;
	private final View mControlBar;
	private final View mDblUpCollapseButton;
	private final View mDblDnExpandButton;
	private final OnChangeListener mOnChangeListener;
	/**
	 * Snapshot of the bar taken at touch-down, put back as its background when the glow effect is
	 * hidden.
	 */
	private Bitmap mSlideBarDrawable;
	private boolean mFirstCreate;
	/**
	 * Gap between the finger's raw Y and the top view height at touch-down, so moves keep the bar
	 * under the finger.
	 */
	private float mMovePointerOffset;
	private LAYOUT mLayout = LAYOUT.VERTICAL;
	/**
	 * Both heights start at -1, which equals LayoutParams.MATCH_PARENT when setParamsValues writes
	 * them before any height has been computed.
	 */
	private int mLeftHeight = -1;
	private int mRightHeight = -1;
	/**
	 * Target top height left by the last resize, used as the end value of the stepped-move
	 * animation.
	 */
	private int calculatedHeight;
	private ObjectAnimator mSlideBarAnim;
	private boolean mFlingInit = false;
	private boolean mStartOnMove = false;
	private final boolean mIsSliderVisible = true;
	private Rect mSlideBarRect = new Rect();
	/**
	 * Bar thickness in pixels; the constructor sets it to 10 dp.
	 */
	private int mSliderBarSize = -1;
	
	@SuppressLint("NewApi")
	public CxSliderHelper(Activity activity, CxTab cxTab, final LinearLayout container,
	                      View controlBar, View rightEdgeBar, View hBar, View topView, View bottomView,
	                      View dblUpCollapseButton, View dblDnExpandButton, OnChangeListener lstnr) {
		
		mFirstCreate = true;
		mActivity = activity;
		mCxTab = cxTab;
		mHorizontalSlideBar = hBar;
		mHorizontalSlideBar.setOnTouchListener(this);
		mContainer = container;
		mRightEdgeBar = rightEdgeBar;
		mLayout = LAYOUT.VERTICAL;
		mTopView = topView;
		mBottomView = bottomView;
		mControlBar = controlBar;
		mDblUpCollapseButton = dblUpCollapseButton;
		mDblDnExpandButton = dblDnExpandButton;
		mOnChangeListener = lstnr;
		
		// Touch handling for the right-edge strip: a swipe beyond the touch slop expands or
		// collapses, and a tap counts only when it starts and ends inside the same button.
		mRightEdgeBar.setOnTouchListener(new View.OnTouchListener() {
			private float mLocY;
			private int[] mShowLoc = new int[]{0, 0};
			private int[] mHideLoc = new int[]{0, 0};
			// Lazily filled with the platform touch slop on the first ACTION_UP.
			private int mPixelAsMove = -1;
			private boolean mIsClickOnExpandButton = false;
			private boolean mIsClickOnCollapseButton = false;
			
			// Ends the bar glow and, if a button was pressed, restores its icon color and
			// re-enables clicks on a later run via mEnableButtons.
			private void enableExpandAndCollapse() {
				AxDebug.debug(this, "enableExpandAndCollapse mIsClickOnExpandButton="
						+ mIsClickOnExpandButton + " mIsClickOnCollapseButton=" + mIsClickOnCollapseButton);
				hideSliderBarEffect();
				if (mIsClickOnExpandButton)
					((AxImageView) mDblDnExpandButton).setIconColor(MyTheme.getColor(mDblDnExpandButton.getContext(), R.color.black));
				if (mIsClickOnCollapseButton)
					((AxImageView) mDblUpCollapseButton).setIconColor(MyTheme.getColor(mDblUpCollapseButton.getContext(), R.color.black));
				if (mIsClickOnExpandButton || mIsClickOnCollapseButton)
					AxTools.runLater(mEnableButtons);
			}
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				try {
					// When a tab is present and not in month style, the touch is left unconsumed;
					// refreshUI still runs from the finally block.
					if (mCxTab != null && !mCxTab.isMonthStyle())
						return false;
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							mRightEdgeBar.setAlpha(0.0f);
							AxDebug.debug(this, "rightEdge OnUp");
							enableExpandAndCollapse();
							// A multi-pointer release is not treated as a swipe or tap.
							if (event.getPointerCount() > 1)
								break;
							// a vertical swipe beyond the touch slop counts as a move
							float moveY = event.getY() - mLocY;
							if (mPixelAsMove == -1)
								mPixelAsMove = ViewConfiguration.get(mActivity).getScaledTouchSlop();
							// Positive moveY means the finger went down: the top panel grows; an
							// upward swipe shrinks it.
							if (Math.abs(moveY) > mPixelAsMove)
								if (moveY > 0)
									showLeftPanelByPhrase(); // expand
								else
									showRightPanelByPhrase(); // collapse
							else {
								// A tap moves the slider only if the release point is still inside
								// the button that was hit at touch-down.
								if (mIsClickOnExpandButton) { // expand
									if (event.getRawX() >= mShowLoc[0]
											&& event.getRawX() <= mShowLoc[0] + mDblDnExpandButton.getWidth()
											&& event.getRawY() >= mShowLoc[1]
											&& event.getRawY() <= mShowLoc[1] + mDblDnExpandButton.getHeight()) {
										showLeftPanelByPhrase();
									}
								} else if (mIsClickOnCollapseButton) { // collapse
									if (event.getRawX() >= mHideLoc[0]
											&& event.getRawX() <= mHideLoc[0] + mDblUpCollapseButton.getWidth()
											&& event.getRawY() >= mHideLoc[1]
											&& event.getRawY() <= mHideLoc[1] + mDblUpCollapseButton.getHeight()) {
										showRightPanelByPhrase();
									}
								}
							}
							break;
						case MotionEvent.ACTION_MOVE:
							AxDebug.debug(this, "rightEdge OnMove");
							break;
						case MotionEvent.ACTION_CANCEL:
							AxDebug.debug(this, "rightEdge OnCancel");
							mRightEdgeBar.setAlpha(0.0f);
							enableExpandAndCollapse();
							break;
						case MotionEvent.ACTION_DOWN:
							AxDebug.debug(this, "rightEdge OnDown");
							mRightEdgeBar.setAlpha(0.05f);
							if (event.getPointerCount() > 1) { // not a single touch
								enableExpandAndCollapse();
								break;
							}
							// Flags are reset on each single-pointer down so a previous gesture's
							// button does not carry over.
							mIsClickOnExpandButton = false;
							mIsClickOnCollapseButton = false;
							mLocY = event.getY();
							// Hit-tests the raw touch against the expand button's screen
							// rectangle; on a hit its icon turns grey-white and both buttons stop
							// being clickable until mEnableButtons runs.
							mDblDnExpandButton.getLocationOnScreen(mShowLoc);
							if (event.getRawX() >= mShowLoc[0]
									&& event.getRawX() <= mShowLoc[0] + mDblDnExpandButton.getWidth()
									&& event.getRawY() >= mShowLoc[1]
									&& event.getRawY() <= mShowLoc[1] + mDblDnExpandButton.getHeight()) {
								mIsClickOnExpandButton = true;
								((AxImageView) mDblDnExpandButton).setIconColor(MyTheme.getColor(mDblDnExpandButton.getContext(), R.color.greyWhite));
								mDblDnExpandButton.setClickable(false);
								mDblUpCollapseButton.setClickable(false);
							}
							// The collapse button is tested only when the expand button was not
							// hit, so at most one flag is set.
							if (!mIsClickOnExpandButton) {
								mDblUpCollapseButton.getLocationOnScreen(mHideLoc);
								if (event.getRawX() >= mHideLoc[0]
										&& event.getRawX() <= mHideLoc[0] + mDblUpCollapseButton.getWidth()
										&& event.getRawY() >= mHideLoc[1]
										&& event.getRawY() <= mHideLoc[1] + mDblUpCollapseButton.getHeight()) {
									mIsClickOnCollapseButton = true;
									((AxImageView) mDblUpCollapseButton).setIconColor(MyTheme.getColor(mDblUpCollapseButton.getContext(), R.color.greyWhite));
									mDblDnExpandButton.setClickable(false);
									mDblUpCollapseButton.setClickable(false);
								}
							}
							showSliderBarEffect();
							break;
					
					}
				} finally {
					refreshUI();
				}
				return true;
			}
		});
		
		// Initial sizing waits for the first layout pass, when the container has a real height.
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		
		this.mSliderBarSize = AxTools.dp2px(10);
	}
	
	private LAYOUT getOrientation() {
		return mLayout;
	}
	
	/**
	 * Stops a running glow, then swaps the background for the saved snapshot so the animated color
	 * does not remain.
	 */
	private void hideSliderBarEffect() {
		if (mSlideBarAnim != null && mSlideBarAnim.isRunning())
			mSlideBarAnim.end();
		mHorizontalSlideBar.setDrawingCacheEnabled(false);
		mHorizontalSlideBar.setBackground(new BitmapDrawable(mActivity.getResources(), mSlideBarDrawable));
		mHorizontalSlideBar.invalidate();
	}
	
	@SuppressLint("NewApi")
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			AxDebug.debug(TAG, "onGlobalLayout....");
			// Runs once, only after the bar is visible, then unregisters itself.
			if (mFirstCreate && (mHorizontalSlideBar.getVisibility() == View.VISIBLE)) {
				setInitalValues();
				mFirstCreate = false;
				mOnChangeListener.onFirstLayout();
				mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
		}
	};
	
	/**
	 * Invalidates the whole decor view on the UI thread, so it can be called from any thread.
	 */
	private void refreshUI() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.getWindow().getDecorView().invalidate();
			}
		});
	}
	
	private void setInitalValues() {
		AxDebug.info(TAG, "Inital: mSliderBarSize=" + mSliderBarSize);
		setParamsValues();
		// Removing before posting keeps a single pending touch-delegate update, run 300 ms later.
		mContainer.removeCallbacks(mRunTouchDelegate);
		mContainer.postDelayed(mRunTouchDelegate, ANIM_DURATION);
	}
	
	private void setParamsValues() {
		LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) mTopView.getLayoutParams();
		LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) mBottomView.getLayoutParams();
		LinearLayout.LayoutParams HBarParams = (LinearLayout.LayoutParams) mHorizontalSlideBar.getLayoutParams();
		AxDebug.debug(this, "mLeftHeight: " + mLeftHeight + " mRightHeight: " + mRightHeight);
		AxDebug.debug(this, "mLeftWidth: " + 0 + " mRightWidth: " + 0);
		// In vertical mode both panels span the full width, take their heights from the cached
		// fields, and the bar is mSliderBarSize tall.
		if (getOrientation() == LAYOUT.VERTICAL) {
			// Left is top, Right is bottom
			paramsRight.width = LinearLayout.LayoutParams.MATCH_PARENT;
			paramsLeft.width = LinearLayout.LayoutParams.MATCH_PARENT;
			paramsRight.height = mRightHeight;
			paramsLeft.height = mLeftHeight;
			HBarParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			HBarParams.height = mSliderBarSize;
		} else {
			// Left is left, Right is right
			paramsRight.width = 0;
			paramsLeft.width = 0;
			paramsRight.height = LinearLayout.LayoutParams.MATCH_PARENT;
			paramsLeft.height = LinearLayout.LayoutParams.MATCH_PARENT;
			HBarParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			HBarParams.width = mSliderBarSize;
		}
	}
	
	/**
	 * Sets the top view to delta pixels and gives the bottom the rest minus the bar; returns false
	 * when the new split cannot be applied.
	 */
	private boolean setViewsHeight(int delta) {
		try {
			int parentHeight = mContainer.getHeight();
			int minHeight = getTopOrLeftMinHeight();
			// Requests at or below the 128 dp minimum are raised to the minimum, but never past
			// half the container; with a 400 px container and a 256 px minimum, delta becomes 200.
			if (delta <= minHeight) {
				if (parentHeight > 0) {
					delta = Math.min(minHeight, parentHeight / 2);
				}
			}
			ViewGroup.LayoutParams paramsTop = mTopView.getLayoutParams();
			// While the bottom view has no height yet and the top has a fixed height, growing the
			// top is refused and nothing is changed.
			if (mBottomView.getHeight() < 1 && delta > paramsTop.height
					&& paramsTop.height != LinearLayout.LayoutParams.MATCH_PARENT) {
				return false;
			}
			// A height that would push the bar outside the container is ignored and the previous
			// top height is kept.
			if (delta >= 0 && (delta + mSliderBarSize) <= parentHeight)
				paramsTop.height = delta;
			mTopView.setLayoutParams(paramsTop);
			ViewGroup.LayoutParams paramsBottom = mBottomView.getLayoutParams();
			// Bottom gets the remainder: container 1000, top 650, bar 10 gives 340; a negative
			// remainder aborts after the top params were already set.
			int minHeightDiff = parentHeight - paramsTop.height - mSliderBarSize;
			if (minHeightDiff <= -1)
				return false;
			int paramsBottomHeight = minHeightDiff;
			paramsBottom.height = paramsBottomHeight;
			mLeftHeight = paramsTop.height;
			mRightHeight = paramsBottomHeight;
			mBottomView.setLayoutParams(paramsBottom);
			calculatedHeight = mLeftHeight;
		} finally {
			refreshUI();
		}
		return true;
	}
	
	/**
	 * Gives the top all the space but the bar; skipped while the container has not been laid out.
	 */
	private void showLeftPanel() {
		if (mContainer.getHeight() == 0)
			return;
		setViewsHeight(mContainer.getHeight() - mSliderBarSize);
		mOnChangeListener.onChangeSliderPos(STATE.MAX, mTopView.getHeight());
	}
	
	private void showRightPanel() {
		// Asking for 1 px is raised to the minimum top height by setViewsHeight.
		setViewsHeight(1);
		mOnChangeListener.onChangeSliderPos(STATE.MIN, mTopView.getHeight());
	}
	
	/**
	 * Saves the current bar look as a bitmap and starts the glow animation.
	 */
	private void showSliderBarEffect() {
		AxDebug.debug(this, "showSlideBarEffect");
		// The drawing cache must be on for getDrawingCache to produce the bitmap copied here.
		mHorizontalSlideBar.setDrawingCacheEnabled(true);
		mSlideBarDrawable = Bitmap.createBitmap(mHorizontalSlideBar.getDrawingCache());
		// Fades the background between two blue tones: 200 ms forward, one reversed repeat, 400 ms
		// in total.
		mSlideBarAnim = ObjectAnimator.ofObject(mHorizontalSlideBar, "backgroundColor",
				new ArgbEvaluator(),
				MyTheme.getColor(mActivity, android.R.color.holo_blue_bright),
				MyTheme.getColor(mActivity, android.R.color.holo_blue_dark));
		// Set the duration
		mSlideBarAnim.setDuration(GLOW_ANIM_DURATION / 2);
		mSlideBarAnim.setRepeatMode(ObjectAnimator.REVERSE);
		mSlideBarAnim.setRepeatCount(1);
		// Start animation
		mSlideBarAnim.start();
	}
	
	/**
	 * Only the top view's height is animated; the caller has already set the bottom view's final
	 * params.
	 */
	private ValueAnimator slideAnimator(int start, int end) {
		
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				//Update Height
				int value = (Integer) valueAnimator.getAnimatedValue();
				
				ViewGroup.LayoutParams layoutParams = mTopView.getLayoutParams();
				layoutParams.height = value;
				mTopView.setLayoutParams(layoutParams);
				refreshUI();
			}
		});
		return animator;
	}
	
	public View getContainer() {
		return mContainer;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		try {
			// Only touches on the bar itself are handled; other views are left unconsumed.
			if (view != mHorizontalSlideBar)
				return false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					float x = event.getRawX();
					AxDebug.info(this, "ACTION_DOWN x=" + x);
					mMovePointerOffset = event.getRawY() - mTopView.getHeight();
					showSliderBarEffect();
					return true;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					AxDebug.debug(this, "ACTION_UP");
					hideSliderBarEffect();
					// The bar has moved, so its enlarged touch area is rebuilt after the delay.
					mContainer.removeCallbacks(mRunTouchDelegate);
					mContainer.postDelayed(mRunTouchDelegate, ANIM_DURATION);
					mOnChangeListener.onChangeSliderPos(STATE.CUSTOM, mTopView.getHeight());
					break;
				case MotionEvent.ACTION_MOVE:
					AxDebug.debug(this, "ACTION_MOVE");
					// New top height is the finger's raw Y minus the offset taken at touch-down.
					int delta = (int) (event.getRawY() - mMovePointerOffset);
					setViewsHeight(delta);
					return true;
			}
		} finally {
			refreshUI();
		}
		// Up and cancel fall through to false; down and move return true to keep the gesture.
		return false;
	}
	
	public int getTopOrLeftMinHeight() {
		return AxTools.dp2px(128);
	}
	
	public void setHeightsFromWeight() {
		setHeightsFromWeight(LEFT_RATIO, RIGHT_RATIO);
	}
	
	/**
	 * Extends the bar's hit rect by one bar height above and below and trims 100 dp from each
	 * side; a 10 px bar at 650..660 answers touches from 640 to 670.
	 */
	private Runnable mRunTouchDelegate = new Runnable() {
		@Override
		public void run() {
			Rect bounds = new Rect();
			mHorizontalSlideBar.getHitRect(bounds);
			bounds.top -= mHorizontalSlideBar.getHeight();
			bounds.bottom += mHorizontalSlideBar.getHeight();
			bounds.left += AxTools.dp2px(100);
			bounds.right -= AxTools.dp2px(100);
			mContainer.setTouchDelegate(new TouchDelegate(bounds, mHorizontalSlideBar));
			mHorizontalSlideBar.invalidate();
			AxDebug.info(this, "touchDelegate=" + bounds.toShortString());
		}
	};
	
	/**
	 * Dispatches on the sentinels; any other value is a pixel height for the top view, applied
	 * without notifying the listener.
	 */
	public void setSliderPos(int val) {
		AxDebug.debug(this);
		if (val == SLIDER_POS_MID) {
			setHeightsFromWeight();
		} else if (val == SLIDER_POS_MAX) {
			showLeftPanel();
		} else if (val == SLIDER_POS_MIN) {
			showRightPanel();
		} else {
			setViewsHeight(val);
		}
		mContainer.removeCallbacks(mRunTouchDelegate);
		mContainer.postDelayed(mRunTouchDelegate, ANIM_DURATION);
	}
	
	/**
	 * The top view stays visible; only the bottom view, bar, both buttons and the optional control
	 * bar change.
	 */
	public void setVisibility(int visibility) {
		mBottomView.setVisibility(visibility);
		mHorizontalSlideBar.setVisibility(visibility);
		mDblUpCollapseButton.setVisibility(visibility);
		mDblDnExpandButton.setVisibility(visibility);
		if (mControlBar != null) {
			mControlBar.setVisibility(visibility);
		}
	}
	
	/**
	 * Expands in steps: a bar above 65 % of the usable height jumps to the middle, otherwise to
	 * full; with 1000 px usable the threshold is 650. The top view then animates from its old
	 * height to calculatedHeight.
	 */
	public void showLeftPanelByPhrase() {
		int parentHeight = mContainer.getHeight();
		int baseHeight = mTopView.getHeight();
		int averageHeight = (int) ((parentHeight - mSliderBarSize) * 0.65f);
		AxDebug.info(this, "parentHeight=" + parentHeight + " oldHeight=" + baseHeight
				+ " margin=" + averageHeight + " mHorizontalSlideBar.getTop()=" + mHorizontalSlideBar.getTop());
		if (mHorizontalSlideBar.getTop() < averageHeight) {
			setHeightsFromWeight(LEFT_RATIO, RIGHT_RATIO);
			mOnChangeListener.onChangeSliderPos(STATE.MID, mTopView.getHeight());
		} else {
			setViewsHeight(parentHeight - mSliderBarSize);
			mOnChangeListener.onChangeSliderPos(STATE.MAX, mTopView.getHeight());
		}
		ValueAnimator slide = slideAnimator(baseHeight, calculatedHeight);
		slide.setDuration(ANIM_DURATION);
		slide.start();
	}
	
	/**
	 * Mirror of the expand step: a bar below the 65 % line goes back to the middle, otherwise to
	 * the minimum; if setViewsHeight refuses, neither a report nor an animation follows.
	 */
	public void showRightPanelByPhrase() {
		int parentHeight = mContainer.getHeight();
		int baseHeight = mTopView.getHeight();
		int averageHeight = (int) ((parentHeight - mSliderBarSize) * 0.65f);
		if (mHorizontalSlideBar.getTop() > averageHeight) {
			setHeightsFromWeight(LEFT_RATIO, RIGHT_RATIO);
			mOnChangeListener.onChangeSliderPos(STATE.MID, mTopView.getHeight());
		} else {
			if (!setViewsHeight(1))
				return;
			mOnChangeListener.onChangeSliderPos(STATE.MIN, mTopView.getHeight());
		}
		ValueAnimator slide = slideAnimator(baseHeight, calculatedHeight);
		slide.setDuration(ANIM_DURATION);
		slide.start();
	}
	
	private void setHeightsFromWeight(float topWeight, float bottomWeight) {
		int parentHeight = mContainer.getHeight();
		// Usable height divided by the weight sum gives pixels per weight unit; both results are
		// truncated, so a pixel can be lost.
		float pixelWeight = ((parentHeight - mSliderBarSize) / (topWeight + bottomWeight));
		mLeftHeight = (int) (pixelWeight * topWeight);
		mRightHeight = (int) (pixelWeight * bottomWeight);
		ViewGroup.LayoutParams paramsLeft = mTopView.getLayoutParams();
		paramsLeft.height = mLeftHeight;
		mTopView.setLayoutParams(paramsLeft);
		ViewGroup.LayoutParams paramsRight = mBottomView.getLayoutParams();
		paramsRight.height = mRightHeight;
		mBottomView.setLayoutParams(paramsRight);
		calculatedHeight = mLeftHeight;
		refreshUI();
	}
	
	private enum LAYOUT {VERTICAL, HORIZONTAL}
	
	/**
	 * CUSTOM is reported when a drag on the bar ends.
	 */
	public enum STATE {MAX, MIN, MID, CUSTOM}
	
	public interface OnChangeListener {
		void onFirstLayout();
		
		/**
		 * dividerY is the top view's current height.
		 */
		void onChangeSliderPos(STATE pos, int dividerY);
	}
	
	/**
	 * Restores clicks on both buttons; posted later so the gesture that disabled them finishes
	 * first.
	 */
	private Runnable mEnableButtons = new Runnable() {
		@Override
		public void run() {
			mDblDnExpandButton.setClickable(true);
			mDblUpCollapseButton.setClickable(true);
		}
	};
}
