/*
 * Stand-in for se.emilsjolander.stickylistheaders.StickyListHeadersListView of
 * se.emilsjolander:stickylistheaders:2.7.0, in the modified form the Bible and listen lists (org.cydelin.bx.BxTab,
 * BxTabAdapter, org.cydelin.cnote.ListenPage1Daily) were written against: with getListTop, getTouchWidth and
 * setFastScrollTouchByWidth. Written from those callers; it replaces the served class in the build and keeps
 * the served AdapterWrapper, SectionIndexerAdapterWrapper and WrapperView, which put each section's header
 * above its first row.
 */
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A frame holding the list (a WrapperViewList) and, when headers are sticky, the header of the first visible
 * row's section on top of it, pushed up by the next section's header as that one arrives.
 */
public class StickyListHeadersListView extends FrameLayout
{
	public interface OnHeaderClickListener
	{
		void onHeaderClick (StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky);
	}

	private final WrapperViewList mList;
	private AdapterWrapper mAdapter;
	private OnHeaderClickListener mOnHeaderClickListener;

	private boolean mAreHeadersSticky = true;
	private boolean mIsDrawingListUnderStickyHeader = true;

	/** The sticky header, its section's header id and the position it was made for. */
	private View mHeader;
	private Long mHeaderId;
	private int mHeaderPosition;

	private final DataSetObserver mDataSetObserver = new DataSetObserver ()
	{
		@Override
		public void onChanged ()
		{
			// The header is asked for again (reusing its view) at the next layout of the list.
			mHeaderId = null;
		}

		@Override
		public void onInvalidated ()
		{
			clearHeader ();
		}
	};

	public StickyListHeadersListView (Context context)
	{
		this (context, null);
	}

	public StickyListHeadersListView (Context context, AttributeSet attrs)
	{
		this (context, attrs, 0);
	}

	public StickyListHeadersListView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		mList = new WrapperViewList (context);
		mList.setOnScrollListener (new AbsListView.OnScrollListener ()
		{
			@Override
			public void onScrollStateChanged (AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				updateHeader ();
			}
		});
		addView (mList, new LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter (StickyListHeadersAdapter adapter)
	{
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver (mDataSetObserver);
		clearHeader ();

		mAdapter = (adapter instanceof SectionIndexer)
				? new SectionIndexerAdapterWrapper (getContext (), adapter)
				: new AdapterWrapper (getContext (), adapter);
		mAdapter.registerDataSetObserver (mDataSetObserver);
		mAdapter.setOnHeaderClickListener (new AdapterWrapper.OnHeaderClickListener ()
		{
			@Override
			public void onHeaderClick (View header, int itemPosition, long headerId)
			{
				if (mOnHeaderClickListener != null)
					mOnHeaderClickListener.onHeaderClick (StickyListHeadersListView.this, header, itemPosition, headerId, false);
			}
		});
		mList.setAdapter (mAdapter);
	}

	public void setOnHeaderClickListener (OnHeaderClickListener l)
	{
		mOnHeaderClickListener = l;
	}

	public void setAreHeadersSticky (boolean areHeadersSticky)
	{
		mAreHeadersSticky = areHeadersSticky;
		updateHeader ();
	}

	/** With false, the list is not drawn under the sticky header. */
	public void setDrawingListUnderStickyHeader (boolean drawingListUnderStickyHeader)
	{
		mIsDrawingListUnderStickyHeader = drawingListUnderStickyHeader;
		invalidate ();
	}

	/**
	 * Turns the fast-scroll touch strip of the list on or off; touchWidth is the strip's width in dp and
	 * callback (may be null) gets its hooks.
	 */
	public void setFastScrollTouchByWidth (boolean enabled, int touchWidth, WrapperViewList.Callback callback)
	{
		mList.setFastScrollTouchByWidth (enabled, (int) (touchWidth * getResources ().getDisplayMetrics ().density + 0.5f), callback);
	}

	/** Width in pixels of the fast-scroll strip at the right edge, 0 while it is off. */
	public int getTouchWidth ()
	{
		return mList.getTouchWidth ();
	}

	/** Top of the first visible row, as setSelectionFromTop takes it (goes with getFirstVisiblePosition). */
	public int getListTop ()
	{
		return mList.getListTop ();
	}

	public ListView getWrappedList ()
	{
		return mList;
	}

	public void setOnItemClickListener (AdapterView.OnItemClickListener listener)
	{
		mList.setOnItemClickListener (listener);
	}

	public void setEmptyView (View view)
	{
		mList.setEmptyView (view);
	}

	public int getFirstVisiblePosition ()
	{
		return mList.getFirstVisiblePosition ();
	}

	public void setSelection (int position)
	{
		mList.setSelection (position);
	}

	public void setSelectionFromTop (int position, int y)
	{
		mList.setSelectionFromTop (position, y);
	}

	public void smoothScrollBy (int distance, int duration)
	{
		mList.smoothScrollBy (distance, duration);
	}

	private void clearHeader ()
	{
		if (mHeader != null)
			removeView (mHeader);
		mHeader = null;
		mHeaderId = null;
	}

	/** Shows the header of the first visible row's section and moves it up when the next section comes near. */
	private void updateHeader ()
	{
		int position = mList.getFirstVisiblePosition () - mList.getHeaderViewsCount ();
		if (!mAreHeadersSticky || mAdapter == null || mList.getChildCount () == 0 || position < 0 || position >= mAdapter.getCount ())
		{
			clearHeader ();
			return;
		}

		long headerId = mAdapter.getHeaderId (position);
		if (mHeaderId == null || mHeaderId != headerId)
		{
			View header = mAdapter.getHeaderView (position, mHeader, this);
			if (header != mHeader)
			{
				if (mHeader != null)
					removeView (mHeader);
				if (header.getLayoutParams () == null)
					header.setLayoutParams (new LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				header.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						if (mOnHeaderClickListener != null && mHeaderId != null)
							mOnHeaderClickListener.onHeaderClick (StickyListHeadersListView.this, v, mHeaderPosition, mHeaderId, true);
					}
				});
				addView (header);
				mHeader = header;
			}
			mHeader.measure (MeasureSpec.makeMeasureSpec (Math.max (0, getWidth () - getPaddingLeft () - getPaddingRight ()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED));
			mHeaderId = headerId;
		}
		mHeaderPosition = position;

		int offset = 0;
		for (int i = 1; i < mList.getChildCount (); i++)
		{
			View child = mList.getChildAt (i);
			if (child instanceof WrapperView && ((WrapperView) child).hasHeader ())
			{
				offset = Math.min (0, child.getTop () - mHeader.getMeasuredHeight ());
				break;
			}
		}
		mHeader.setTranslationY (offset);
		invalidate ();
	}

	@Override
	protected boolean drawChild (Canvas canvas, View child, long drawingTime)
	{
		if (child != mList || mIsDrawingListUnderStickyHeader || mHeader == null)
			return super.drawChild (canvas, child, drawingTime);

		canvas.save ();
		canvas.clipRect (0, mHeader.getBottom () + (int) mHeader.getTranslationY (), getWidth (), getHeight ());
		boolean result = super.drawChild (canvas, child, drawingTime);
		canvas.restore ();
		return result;
	}
}
