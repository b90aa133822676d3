/*
 * Draws a round dial that fills clockwise from the top in proportion to progress over max. A
 * pinned or unpinned image is drawn on top depending on the checked state, followed by a shadow.
 * The view's preferred size comes from the shadow drawable's width, used for both sides. init
 * reads the defaults and XML attributes, onDraw lays everything out around the view's center, and
 * SavedState carries max and progress across instance-state saves.
 */
package org.cydelin.share;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public class AxClockView extends CompoundButton {
	private final Rect mTempRect = new Rect();
	private final RectF mTempRectF = new RectF();
	private int mMax;
	private int mProgress;
	private int mDrawableSize;
	private int mInnerSize;
	private Drawable mPinnedDrawable;
	private Drawable mUnpinnedDrawable;
	private Drawable mShadowDrawable;
	private Paint mCirclePaint;
	private Paint mProgressPaint;

	public AxClockView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public AxClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public AxClockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Starts from max 100 and progress 0 and from the resource colors, then lets any XML
	 * attributes override them.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		mMax = 100;
		mProgress = 0;

		Resources resources = getResources();

		int circleColor = resources.getColor(R.color.clock_view_default_circle_color);
		int progressColor = resources.getColor(R.color.clock_view_default_progress_color);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AxClockView, defStyle, 0);

			mMax = a.getInteger(R.styleable.AxClockView_max, mMax);
			mProgress = a.getInteger(R.styleable.AxClockView_progress, mProgress);
			circleColor = a.getColor(R.styleable.AxClockView_circleColor, circleColor);
			progressColor = a.getColor(R.styleable.AxClockView_progressColor, progressColor);

			a.recycle();
		}

		mPinnedDrawable = resources.getDrawable(R.drawable.clock_view_pinned);
		// Each drawable gets this view as its callback so it can ask this view to redraw.
		mPinnedDrawable.setCallback(this);
		mUnpinnedDrawable = resources.getDrawable(R.drawable.clock_view_unpinned);
		mUnpinnedDrawable.setCallback(this);
		mShadowDrawable = resources.getDrawable(R.drawable.clock_view_shadow);
		mShadowDrawable.setCallback(this);

		// The shadow's intrinsic width sets the square box for all three images and the preferred
		// measured size.
		mDrawableSize = mShadowDrawable.getIntrinsicWidth();
		mInnerSize = resources.getDimensionPixelSize(R.dimen.clock_view_inner_size);

		mCirclePaint = new Paint();
		mCirclePaint.setColor(circleColor);
		mCirclePaint.setAntiAlias(true);

		mProgressPaint = new Paint();
		mProgressPaint.setColor(progressColor);
		mProgressPaint.setAntiAlias(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		if (mPinnedDrawable.isStateful()) {
			mPinnedDrawable.setState(getDrawableState());
		}
		if (mUnpinnedDrawable.isStateful()) {
			mUnpinnedDrawable.setState(getDrawableState());
		}
		if (mShadowDrawable.isStateful()) {
			mShadowDrawable.setState(getDrawableState());
		}
	}

	public int getMax() {
		return mMax;
	}

	public int getProgress() {
		return mProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mTempRect.set(0, 0, mDrawableSize, mDrawableSize);
		// Centers the image box, e.g. a 120-pixel-wide view and a 100-pixel image give a left
		// offset of 10.
		mTempRect.offset((getWidth() - mDrawableSize) / 2, (getHeight() - mDrawableSize) / 2);
		// The dial rectangle is grown by half a pixel on each side before being centered.
		mTempRectF.set(-0.5f, -0.5f, mInnerSize + 0.5f, mInnerSize + 0.5f);
		mTempRectF.offset((getWidth() - mInnerSize) / 2, (getHeight() - mInnerSize) / 2);

		canvas.drawArc(mTempRectF, 0, 360, true, mCirclePaint);
		// The sweep starts at -90 degrees (twelve o'clock) and is computed in integer math, e.g.
		// progress 25 of max 100 gives 90 degrees. With useCenter set, it is drawn as a filled
		// wedge.
		canvas.drawArc(mTempRectF, -90, 360 * mProgress / mMax, true, mProgressPaint);

		((isChecked()) ? mPinnedDrawable : mUnpinnedDrawable).setBounds(mTempRect);
		((isChecked()) ? mPinnedDrawable : mUnpinnedDrawable).draw(canvas);
		mShadowDrawable.setBounds(mTempRect);
		mShadowDrawable.draw(canvas);
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for mDrawableSize on both axes and lets resolveSize fit it to each spec.
		setMeasuredDimension(resolveSize(mDrawableSize, widthMeasureSpec),
				resolveSize(mDrawableSize, heightMeasureSpec));
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// A state not written by this class is handed straight to the superclass.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());

		mMax = savedState.mMax;
		mProgress = savedState.mProgress;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();

		// Max and progress are saved only while saving is enabled; otherwise the superclass state
		// is returned unchanged.
		if (isSaveEnabled()) {
			SavedState savedState = new SavedState(parcelable);
			savedState.mMax = mMax;
			savedState.mProgress = mProgress;

			return savedState;
		}

		return parcelable;
	}

	/**
	 * Stores the value without range checks and redraws.
	 */
	public void setMax(int max) {
		mMax = max;

		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;

		invalidate();
	}

	public static class SavedState extends BaseSavedState {
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		private int mMax;
		private int mProgress;

		public SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		private SavedState(Parcel source) {
			super(source);

			// Reads progress and then max, the same order writeToParcel writes them; changing one
			// order without the other would swap the values.
			mProgress = source.readInt();
			mMax = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			dest.writeInt(mProgress);
			dest.writeInt(mMax);
		}
	}
}
