/*
 * Stand-in for com.mobeta.android.dslv.DragSortListView of asia.ivity.android:drag-sort-listview:1.0, in the
 * modified form the task list (org.cydelin.tx.TxTabList, TxArrViewHelper) was written against: a drop names
 * the row that becomes the parent, a drag can leave the list (onto a folder tab or the trash), and start,
 * hover and before-remove listeners. Written from those callers; it replaces the served class in the build.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their handle (see DragSortController). The dragged row is drawn as a
 * float view under the finger while the rows of the dragged range stay dimmed in place; nothing moves in the
 * list until the drop listener has changed the adapter. Positions given to the listeners are adapter
 * positions, without the list's header views.
 */
public class DragSortListView extends ListView
{
	/** Makes and disposes the view drawn under the finger during a drag. */
	public interface FloatViewManager
	{
		View onCreateFloatView (int position);

		void onDragFloatView (View floatView, Point location, Point touch);

		void onDestroyFloatView (View floatView);
	}

	/**
	 * Called when a drag ends. The dragged row takes the place of row to; target is the row under the finger
	 * when the float view was pulled right far enough to move in (become a child of that row, or of the row
	 * above when it is the dragged row itself), otherwise -1. A drag that ends outside the list, or is
	 * cancelled, drops with to == from and target -1; getIsOutOfBoundary tells the first case.
	 */
	public interface DropListener
	{
		void drop (int from, int to, int target);
	}

	/** A row swiped away: remove is called only when beforeRemove allows it. */
	public interface RemoveListener
	{
		boolean beforeRemove (int which);

		void remove (int which);
	}

	/** Called when a drag starts, before anything is drawn, so setStartFirstItem/LastItem can widen the range. */
	public interface StartListener
	{
		void start (int position);
	}

	/** Called at each move of a drag with the finger's screen point; entered is true while it is outside the list. */
	public interface HoverListener
	{
		void hover (int screenX, int screenY, boolean entered);
	}

	/** Screen point of the last drag event (the release point once the drag has ended). */
	public int mTouchOnScreenX;
	public int mTouchOnScreenY;

	/** True when the drag under way, or the last one, has been outside the list at some moment. */
	public boolean mIsOutOfBoundBefore;

	private final DragSortController mController;
	private final FloatViewManager mFloatViewManager;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private StartListener mStartListener;
	private HoverListener mHoverListener;

	private boolean mAllowMoveIn;
	boolean mAllowSwipeDelete;

	/** Horizontal pull of the float view, in pixels, that makes a drop a move in. */
	private final int mMoveInWidth;

	private View mFloatView;
	private int mSrcPos = -1;
	private int mStartFirstItem = -1;
	private int mStartLastItem = -1;
	private int mDragStartX;
	private int mDragDeltaY;
	private int mTouchX;
	private int mTouchY;
	private boolean mIsOutOfBound;
	private boolean mListCancelled;

	/** Scrolls the list while the finger stays near its top or bottom edge during a drag. */
	private final Runnable mDragScroller = new Runnable ()
	{
		@Override
		public void run ()
		{
			if (mFloatView == null || mIsOutOfBound)
				return;
			int step = getHeight () / 30;
			if (mTouchY < getHeight () / 6)
				scrollListBy (-step);
			else if (mTouchY > getHeight () * 5 / 6)
				scrollListBy (step);
			else
				return;
			postDelayed (this, 20);
		}
	};

	public DragSortListView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		// Less than half the 40dp handle at the row's right end (tx_listitem), which sits against the
		// screen edge: a wider pull could not be made from the handle without leaving the list.
		mMoveInWidth = (int) (16 * context.getResources ().getDisplayMetrics ().density);
		mController = new DragSortController (this);
		mFloatViewManager = mController;
	}

	public FloatViewManager getFloatViewManager ()
	{
		return mFloatViewManager;
	}

	public void setDropListener (DropListener l)
	{
		mDropListener = l;
	}

	public void setRemoveListener (RemoveListener l)
	{
		mRemoveListener = l;
	}

	public void setStartListener (StartListener l)
	{
		mStartListener = l;
	}

	public void setHoverListener (HoverListener l)
	{
		mHoverListener = l;
	}

	/** With true, pulling the float view to the right makes the drop a move in (see DropListener). */
	public void setAllowMoveInAndBecomeChild (boolean allow)
	{
		mAllowMoveIn = allow;
	}

	/** With true, a row swiped sideways by a third of its width is offered to the RemoveListener. */
	public void setAllowSwipeDelete (boolean allow)
	{
		mAllowSwipeDelete = allow;
	}

	/** First row of the range being dragged (the start listener may set it). */
	public void setStartFirstItem (int position)
	{
		mStartFirstItem = position;
	}

	/** Last row of the range being dragged (the start listener may set it). */
	public void setStartLastItem (int position)
	{
		mStartLastItem = position;
	}

	/** True when the last touch went down on a row's drag handle. */
	public boolean isHitDragHandle ()
	{
		return mController.mIsHitDragHandle;
	}

	/** True when the drag ended (or is now) outside the list. */
	public boolean getIsOutOfBoundary ()
	{
		return mIsOutOfBound;
	}

	/**
	 * Starts dragging the row at position; x and y are the touch point in the list. Called by the
	 * controller.
	 */
	boolean startDrag (int position, int x, int y)
	{
		View child = getChildAt (position + getHeaderViewsCount () - getFirstVisiblePosition ());
		if (mFloatView != null || child == null)
			return false;

		mFloatView = mFloatViewManager.onCreateFloatView (position);
		if (mFloatView == null)
			return false;
		mFloatView.measure (MeasureSpec.makeMeasureSpec (child.getWidth (), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec (child.getHeight (), MeasureSpec.EXACTLY));
		mFloatView.layout (0, 0, child.getWidth (), child.getHeight ());

		mSrcPos = position;
		mStartFirstItem = position;
		mStartLastItem = position;
		mDragStartX = x;
		mDragDeltaY = y - child.getTop ();
		mTouchX = x;
		mTouchY = y;
		mIsOutOfBound = false;
		mIsOutOfBoundBefore = false;

		if (mStartListener != null)
			mStartListener.start (position);

		invalidate ();
		return true;
	}

	/** A row swiped away by the controller. */
	void removeItem (int position)
	{
		if (mRemoveListener != null && mRemoveListener.beforeRemove (position))
			mRemoveListener.remove (position);
	}

	/**
	 * Every touch goes to the controller first, and to the drag while one is under way. When either takes
	 * the gesture, the list's own handling of it is cancelled once.
	 */
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev)
	{
		if (ev.getActionMasked () == MotionEvent.ACTION_DOWN)
			mListCancelled = false;

		boolean used = (mFloatView != null) ? onDragTouch (ev) : mController.onTouch (ev);
		if (!used)
			return super.dispatchTouchEvent (ev);

		if (!mListCancelled)
		{
			mListCancelled = true;
			MotionEvent cancel = MotionEvent.obtain (ev);
			cancel.setAction (MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent (cancel);
			cancel.recycle ();
		}
		return true;
	}

	private boolean onDragTouch (MotionEvent ev)
	{
		mTouchX = (int) ev.getX ();
		mTouchY = (int) ev.getY ();
		int[] loc = new int[2];
		getLocationOnScreen (loc);
		mTouchOnScreenX = loc[0] + mTouchX;
		mTouchOnScreenY = loc[1] + mTouchY;
		mIsOutOfBound = mTouchX < 0 || mTouchY < 0 || mTouchX > getWidth () || mTouchY > getHeight ();
		if (mIsOutOfBound)
			mIsOutOfBoundBefore = true;

		switch (ev.getActionMasked ())
		{
			case MotionEvent.ACTION_MOVE:
				if (mHoverListener != null)
					mHoverListener.hover (mTouchOnScreenX, mTouchOnScreenY, mIsOutOfBound);
				removeCallbacks (mDragScroller);
				mDragScroller.run ();
				invalidate ();
				break;

			case MotionEvent.ACTION_UP:
				stopDrag (true);
				break;

			case MotionEvent.ACTION_CANCEL:
				mIsOutOfBound = false;
				stopDrag (false);
				break;
		}
		return true;
	}

	/** Ends the drag. A cancelled drag drops the row back where it was. */
	private void stopDrag (boolean drop)
	{
		int from = mSrcPos;
		int to = from;
		int target = -1;

		if (drop && !mIsOutOfBound)
		{
			int count = getCount () - getHeaderViewsCount () - getFooterViewsCount ();
			int row = pointToPosition (getWidth () / 2, mTouchY);
			if (row == INVALID_POSITION)
				row = (getChildCount () > 0 && mTouchY < getChildAt (0).getTop ()) ? getFirstVisiblePosition () : getLastVisiblePosition ();
			row = Math.max (0, Math.min (row - getHeaderViewsCount (), count - 1));

			if (mAllowMoveIn && mTouchX - mDragStartX >= mMoveInWidth)
			{
				// Moving in places the dragged rows right after their new parent.
				target = row;
				to = (row >= from) ? row : row + 1;
			}
			else
				to = row;
		}

		removeCallbacks (mDragScroller);
		mFloatViewManager.onDestroyFloatView (mFloatView);
		mFloatView = null;
		mSrcPos = -1;
		mStartFirstItem = -1;
		mStartLastItem = -1;
		invalidate ();

		if (mDropListener != null)
			mDropListener.drop (from, to, target);
	}

	/** The rows of the dragged range are drawn faded while they wait for the drop. */
	@Override
	protected boolean drawChild (Canvas canvas, View child, long drawingTime)
	{
		int position = getFirstVisiblePosition () + indexOfChild (child) - getHeaderViewsCount ();
		if (mFloatView == null || position < mStartFirstItem || position > mStartLastItem)
			return super.drawChild (canvas, child, drawingTime);

		int save = canvas.saveLayerAlpha (child.getLeft (), child.getTop (), child.getRight (), child.getBottom (), 70);
		boolean result = super.drawChild (canvas, child, drawingTime);
		canvas.restoreToCount (save);
		return result;
	}

	/** The float view follows the finger; with move in allowed it also shows the pull to the right. */
	@Override
	protected void dispatchDraw (Canvas canvas)
	{
		super.dispatchDraw (canvas);
		if (mFloatView == null)
			return;

		int left = mAllowMoveIn ? Math.max (0, mTouchX - mDragStartX) : 0;
		int top = mTouchY - mDragDeltaY;
		mFloatViewManager.onDragFloatView (mFloatView, new Point (left, top), new Point (mTouchX, mTouchY));

		canvas.save ();
		canvas.translate (left, top);
		mFloatView.draw (canvas);
		canvas.restore ();
	}
}
