/*
 * Stand-in for se.emilsjolander.stickylistheaders.WrapperViewList of se.emilsjolander:stickylistheaders:2.7.0
 * (package-private there), public as in the modified form org.cydelin.bx.BxTab was written against, with its
 * Callback for the fast-scroll touch strip. Written from the callers; it replaces the served class in the build.
 */
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The list inside a StickyListHeadersListView. With the fast-scroll touch strip on, a vertical drag that
 * starts within the touch width of the right edge scrolls fast: the finger's height in the list picks the
 * position, as on a scroll bar. A drag anywhere else is an ordinary (slow) scroll.
 */
public class WrapperViewList extends ListView
{
	/**
	 * Hooks of the fast-scroll touch strip. Each is called before the list's own step, and true means the
	 * callback took care of it, so the list skips that step.
	 */
	public interface Callback
	{
		/** During a fast scroll, before the list jumps to position. */
		boolean onRunning (int position);

		/** When a drag in the strip starts; true refuses the fast scroll. */
		boolean notifyStartFastScroll ();

		/** When an ordinary scroll drag starts; true cancels that scroll. */
		boolean notifyStartSlowScroll ();

		/** When a fast scroll ends, with the first visible position and its top from before it began. */
		boolean disableFastScroll (int position, int top);
	}

	private static final int SCROLL_NONE = 0;
	private static final int SCROLL_FAST = 1;
	private static final int SCROLL_SLOW = 2;
	private static final int SCROLL_REFUSED = 3;

	private final int mTouchSlop;

	private boolean mFastScrollTouch;
	private int mTouchWidth;
	private Callback mCallback;

	private float mDownY;
	private boolean mDownInStrip;
	private int mScrollMode = SCROLL_NONE;
	private int mStartPosition;
	private int mStartTop;

	WrapperViewList (Context context)
	{
		super (context);
		mTouchSlop = ViewConfiguration.get (context).getScaledTouchSlop ();
	}

	void setFastScrollTouchByWidth (boolean enabled, int touchWidth, Callback callback)
	{
		mFastScrollTouch = enabled;
		mTouchWidth = touchWidth;
		mCallback = callback;
	}

	/** Width in pixels of the fast-scroll strip at the right edge, 0 while it is off. */
	int getTouchWidth ()
	{
		return mFastScrollTouch ? mTouchWidth : 0;
	}

	/** Top of the first visible row, as setSelectionFromTop takes it. */
	int getListTop ()
	{
		View first = getChildAt (0);
		return (first == null) ? 0 : first.getTop () - getPaddingTop ();
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent ev)
	{
		if (!mFastScrollTouch)
			return super.dispatchTouchEvent (ev);

		switch (ev.getActionMasked ())
		{
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY ();
				mDownInStrip = ev.getX () > getWidth () - mTouchWidth;
				mScrollMode = SCROLL_NONE;
				mStartPosition = getFirstVisiblePosition ();
				mStartTop = getListTop ();
				break;

			case MotionEvent.ACTION_MOVE:
				if (mScrollMode == SCROLL_NONE && Math.abs (ev.getY () - mDownY) > mTouchSlop)
				{
					if (mDownInStrip && (mCallback == null || !mCallback.notifyStartFastScroll ()))
					{
						mScrollMode = SCROLL_FAST;
						cancelOwnScroll (ev);
					}
					else if (!mDownInStrip && mCallback != null && mCallback.notifyStartSlowScroll ())
					{
						mScrollMode = SCROLL_REFUSED;
						cancelOwnScroll (ev);
					}
					else
						mScrollMode = SCROLL_SLOW;
				}
				if (mScrollMode == SCROLL_FAST)
				{
					fastScrollTo (ev.getY ());
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mScrollMode == SCROLL_FAST)
				{
					mScrollMode = SCROLL_NONE;
					if (mCallback != null)
						mCallback.disableFastScroll (mStartPosition, mStartTop);
					return true;
				}
				break;
		}

		if (mScrollMode == SCROLL_REFUSED)
			return true;
		return super.dispatchTouchEvent (ev);
	}

	private void cancelOwnScroll (MotionEvent ev)
	{
		MotionEvent cancel = MotionEvent.obtain (ev);
		cancel.setAction (MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent (cancel);
		cancel.recycle ();
	}

	private void fastScrollTo (float y)
	{
		int count = getCount ();
		if (count == 0 || getHeight () == 0)
			return;
		int position = Math.max (0, Math.min (count - 1, (int) (y * count / getHeight ())));
		if (mCallback == null || !mCallback.onRunning (position))
			setSelection (position);
	}
}
