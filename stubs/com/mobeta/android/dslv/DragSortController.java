/*
 * Stand-in for com.mobeta.android.dslv.DragSortController of asia.ivity.android:drag-sort-listview:1.0, in the
 * modified form org.cydelin.tx.TxTabList was written against (it reads mIsHitDragHandle). Written from that
 * caller; it replaces the served class in the build and keeps the served SimpleFloatViewManager as its base.
 */
package com.mobeta.android.dslv;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * The controller a DragSortListView makes for itself (getFloatViewManager). A touch that goes down on a
 * row's drag handle starts a drag at once (init mode ON_DOWN) or after a long press (ON_LONG_PRESS, the
 * start mode). With swipe delete allowed, a touch elsewhere on a row can swipe the row away.
 */
public class DragSortController extends SimpleFloatViewManager
{
	public static final int ON_DOWN = 0;
	public static final int ON_LONG_PRESS = 2;

	/** True when the last touch went down on a row's drag handle. */
	public boolean mIsHitDragHandle;

	private final DragSortListView mDslv;
	private final GestureDetector mDetector;
	private final int mTouchSlop;

	private int mDragHandleId;
	private int mDragInitMode = ON_LONG_PRESS;

	private int mHitPos = -1;
	private int mDownX;
	private int mDownY;
	private View mSwipeRow;
	private int mSwipePos;
	private boolean mSwiping;

	public DragSortController (DragSortListView dslv)
	{
		super (dslv);
		mDslv = dslv;
		mTouchSlop = ViewConfiguration.get (dslv.getContext ()).getScaledTouchSlop ();
		mDetector = new GestureDetector (dslv.getContext (), new GestureDetector.SimpleOnGestureListener ()
		{
			@Override
			public void onLongPress (MotionEvent e)
			{
				if (mDragInitMode == ON_LONG_PRESS && mHitPos != -1)
					mDslv.startDrag (mHitPos, (int) e.getX (), (int) e.getY ());
			}
		});
	}

	/** Id of the view inside each row that starts a drag. */
	public void setDragHandleId (int id)
	{
		mDragHandleId = id;
	}

	/** ON_DOWN (0) or ON_LONG_PRESS (2). */
	public void setDragInitMode (int mode)
	{
		mDragInitMode = mode;
	}

	/** Sees each touch of the list while no drag is under way; true when it takes the gesture. */
	boolean onTouch (MotionEvent ev)
	{
		mDetector.onTouchEvent (ev);

		int x = (int) ev.getX ();
		int y = (int) ev.getY ();
		switch (ev.getActionMasked ())
		{
			case MotionEvent.ACTION_DOWN:
				mDownX = x;
				mDownY = y;
				mSwiping = false;
				mSwipeRow = null;
				mHitPos = dragHandleHitPosition (x, y);
				mIsHitDragHandle = (mHitPos != -1);
				if (mIsHitDragHandle && mDragInitMode == ON_DOWN)
					return mDslv.startDrag (mHitPos, x, y);

				int position = mDslv.pointToPosition (x, y);
				if (mDslv.mAllowSwipeDelete && !mIsHitDragHandle && isItem (position))
				{
					mSwipeRow = mDslv.getChildAt (position - mDslv.getFirstVisiblePosition ());
					mSwipePos = position - mDslv.getHeaderViewsCount ();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mSwipeRow == null)
					break;
				int dx = x - mDownX;
				if (!mSwiping && Math.abs (dx) > mTouchSlop && Math.abs (dx) > Math.abs (y - mDownY))
					mSwiping = true;
				if (mSwiping)
					mSwipeRow.setTranslationX (dx);
				return mSwiping;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mSwiping)
					break;
				View row = mSwipeRow;
				mSwipeRow = null;
				mSwiping = false;
				row.setTranslationX (0);
				if (ev.getActionMasked () == MotionEvent.ACTION_UP && Math.abs (x - mDownX) > row.getWidth () / 3)
					mDslv.removeItem (mSwipePos);
				return true;
		}
		return false;
	}

	private boolean isItem (int position)
	{
		return position != AdapterView.INVALID_POSITION && position >= mDslv.getHeaderViewsCount ()
				&& position < mDslv.getCount () - mDslv.getFooterViewsCount ();
	}

	/** Adapter position of the row whose drag handle is under the point, or -1. */
	private int dragHandleHitPosition (int x, int y)
	{
		int position = mDslv.pointToPosition (x, y);
		if (!isItem (position))
			return -1;

		View row = mDslv.getChildAt (position - mDslv.getFirstVisiblePosition ());
		View handle = row.findViewById (mDragHandleId);
		if (handle == null)
			return -1;

		int[] listLoc = new int[2];
		int[] handleLoc = new int[2];
		mDslv.getLocationOnScreen (listLoc);
		handle.getLocationOnScreen (handleLoc);
		int left = handleLoc[0] - listLoc[0];
		int top = handleLoc[1] - listLoc[1];
		if (x >= left && x < left + handle.getWidth () && y >= top && y < top + handle.getHeight ())
			return position - mDslv.getHeaderViewsCount ();
		return -1;
	}
}
