/*
 * Stand-in for com.aretha.slidemenu.SlideMenu (an unserved slide-menu library). Written from its
 * one caller, main/TabLeftMenu, which extends it: children added with LayoutParams(w, h, role)
 * (role 0 the content, role 1 the left menu), open(boolean, boolean), close(boolean), isOpen()
 * and setOnSlideStateChangeListener.
 */
package com.aretha.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays out a content view and a left menu. Opening slides the content to the right by the menu's
 * width and brings the menu in beside it. While closed, a rightward drag that starts in a narrow band
 * at the left edge opens it by hand (elsewhere the content keeps its own gestures); while open, a
 * leftward drag closes it, and a tap on the content closes it.
 */
public class SlideMenu extends ViewGroup {
    public static final int STATE_CLOSE = 1;
    public static final int STATE_OPEN_LEFT = 2;
    public static final int STATE_OPEN_RIGHT = 4;
    public static final int STATE_DRAG = 8;
    public static final int STATE_SCROLL = 16;

    private static final int DURATION = 250;
    private static final int EDGE_DP = 20;

    public interface OnSlideStateChangeListener {
        void onSlideStateChange(int slideState);

        void onSlideOffsetChange(float offsetPercent);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public static final int ROLE_CONTENT = 0;
        public static final int ROLE_PRIMARY_MENU = 1;

        public int role;

        public LayoutParams(int width, int height, int role) {
            super(width, height);
            this.role = role;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private View mContent;
    private View mPrimaryMenu;
    private int mOffset = 0;
    private int mSlideState = STATE_CLOSE;
    private OnSlideStateChangeListener mListener;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mEdgeWidth;
    private float mDownX, mDownY, mLastX;
    private boolean mIsDragging = false;

    public SlideMenu(Context context) {
        this(context, null);
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mEdgeWidth = (int) (EDGE_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSlideStateChangeListener(OnSlideStateChangeListener listener) {
        mListener = listener;
    }

    public boolean isOpen() {
        return mSlideState == STATE_OPEN_LEFT;
    }

    /**
     * isSlideLeft true would slide the content to the left, towards a right menu, which this
     * menu does not have; false opens the left menu.
     */
    public void open(boolean isSlideLeft, boolean isAnimated) {
        if (isSlideLeft || mPrimaryMenu == null)
            return;
        smoothScrollTo(getMenuWidth(), isAnimated);
    }

    public void close(boolean isAnimated) {
        smoothScrollTo(0, isAnimated);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params : new LayoutParams(params);
        if (lp.role == LayoutParams.ROLE_PRIMARY_MENU)
            mPrimaryMenu = child;
        else
            mContent = child;
        super.addView(child, index, lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.ROLE_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    private int getMenuWidth() {
        return mPrimaryMenu == null ? 0 : mPrimaryMenu.getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(Math.min(lp.width, width), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int childHeightSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            child.measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
        // A menu left open keeps its width after a new measure (for example on rotation).
        if (mSlideState == STATE_OPEN_LEFT)
            mOffset = getMenuWidth();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (mContent != null)
            mContent.layout(mOffset, 0, mOffset + mContent.getMeasuredWidth(), height);
        if (mPrimaryMenu != null) {
            int menuWidth = mPrimaryMenu.getMeasuredWidth();
            mPrimaryMenu.layout(mOffset - menuWidth, 0, mOffset, height);
        }
    }

    private void setOffset(int offset) {
        offset = Math.max(0, Math.min(offset, getMenuWidth()));
        if (offset == mOffset)
            return;
        int dx = offset - mOffset;
        mOffset = offset;
        if (mContent != null)
            mContent.offsetLeftAndRight(dx);
        if (mPrimaryMenu != null)
            mPrimaryMenu.offsetLeftAndRight(dx);
        invalidate();
        if (mListener != null && getMenuWidth() > 0)
            mListener.onSlideOffsetChange((float) mOffset / getMenuWidth());
    }

    private void setSlideState(int state) {
        if (mSlideState == state)
            return;
        mSlideState = state;
        if (mListener != null)
            mListener.onSlideStateChange(state);
    }

    private void smoothScrollTo(int target, boolean isAnimated) {
        target = Math.max(0, Math.min(target, getMenuWidth()));
        mScroller.abortAnimation();
        if (!isAnimated || target == mOffset) {
            setOffset(target);
            setSlideState(target == 0 ? STATE_CLOSE : STATE_OPEN_LEFT);
            return;
        }
        setSlideState(STATE_SCROLL);
        mScroller.startScroll(mOffset, 0, target - mOffset, 0, DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mSlideState != STATE_SCROLL)
            return;
        if (mScroller.computeScrollOffset()) {
            setOffset(mScroller.getCurrX());
            postInvalidateOnAnimation();
        } else {
            setOffset(mScroller.getFinalX());
            setSlideState(mOffset == 0 ? STATE_CLOSE : STATE_OPEN_LEFT);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mIsDragging = false;
                // A touch on the content of an open menu is taken, to close it or drag it back.
                return isOpen() && ev.getX() >= mOffset;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) * 2
                        && ((dx > 0 && !isOpen() && mDownX < mEdgeWidth) || (dx < 0 && isOpen()))) {
                    mIsDragging = true;
                    mLastX = ev.getX();
                    setSlideState(STATE_DRAG);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                // Taken where no child took it only on an open menu or at the left edge.
                return isOpen() || mDownX < mEdgeWidth;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mIsDragging = true;
                    setSlideState(STATE_DRAG);
                }
                if (mIsDragging) {
                    setOffset(mOffset + (int) (ev.getX() - mLastX));
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mIsDragging = false;
                    // Released past half the menu width it opens, otherwise it closes.
                    smoothScrollTo(mOffset > getMenuWidth() / 2 ? getMenuWidth() : 0, true);
                } else if (isOpen()) {
                    close(true);
                }
                return true;
            default:
                return true;
        }
    }
}
