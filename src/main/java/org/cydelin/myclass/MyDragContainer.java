/*
 * Hosts a list of item views that can be reordered by a vertical drag or swiped sideways to be
 * removed. A drag starts from a touch handle that addItem registers for each item. Each handle's
 * DragAreaTouchListener records the down point; a long press, a move while mOnDownDragMode is set,
 * or a horizontal move then calls onActionDragStart. That step draws a snapshot and a tinted cover
 * on the activity's decor view and hides the real item. onActionMove moves the snapshot and, in
 * vertical mode, reorders children; onActionUp ends the drag. mActivity must be set before any
 * drag.
 */
package org.cydelin.myclass;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import org.cydelin.cnote.R;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyDragContainer extends LinearLayout {
    /**
     * Alpha of the cover over the snapshot at rest; during a sideways drag it is scaled by the
     * square of the fade factor.
     */
    private static final float IMAGE_ALPHA = 0.7f;
    /**
     * Milliseconds of the slide-out animation; the remove decision runs 300 ms after it.
     */
    private static final int REMOVE_DURATION = 200;
    private LinearLayout mItemContainer;
    private ScrollView mParentScrollView;
    /**
     * Touch handle that got the down event; onActionDragStart uses it to find which item to drag.
     */
    private View mStartView;
    /**
     * Direct child being dragged and its index; the index follows the item as onActionMove
     * reorders children.
     */
    private View mDragItem;
    private int mDragItemIndex;
    /**
     * Snapshot of the dragged item, and below it a coloured cover, both floated on the decor view.
     */
    private ImageView mDragImage;
    private View mDragCover;
    /**
     * Raw screen point of the down event; every drag offset is measured from it.
     */
    private float mStartRawX;
    private float mStartRawY;
    /**
     * Item's screen position at drag start; the snapshot is placed at this position plus the
     * finger's offset.
     */
    private float mDragItemStartOnScreenLeft;
    private float mDragItemStartOnScreenTop;
    /**
     * True from onActionDragStart until onActionDragEnd; while true, new down events are ignored,
     * including during the delayed removal after a swipe.
     */
    private boolean mIsDragging;
    /**
     * Pointer id at pointer index 0 on down; move and up only act while index 0 still has this id,
     * and onActionUp resets it to -1.
     */
    private int mStartPointerId;
    private boolean mAllowRemoveDrag = true;
    /**
     * Decor view size and visible-frame top, captured at drag start to clamp the snapshot and
     * trigger auto-scroll.
     */
    private int mRootHeight;
    private int mRootWidth;
    private int mRootTop;
    /**
     * DRAG_FREE after down until a direction is known, then DRAG_X for swipe-to-remove or DRAG_Y
     * for reordering.
     */
    private DRAG_MODE mDragMode;
    private ViewGroup mRootView;

    /**
     * When null, a swipe past the threshold removes the item without asking.
     */
    public OnRemoveListener mOnRemoveListener;
    /**
     * Called with the touch handle on an up event that did not turn into a drag.
     */
    public View.OnClickListener mOnClickMoreButton;
    public Activity mActivity;
    /**
     * When true, the first move after down starts a vertical drag without waiting for a long
     * press.
     */
    public boolean mOnDownDragMode =false;

    /* 길게 누르면 세로 드래그를 시작한다 */
    private final Runnable mRunLongPress = new Runnable() {
        // Posted on down with the system long-press timeout and removed on up, cancel or a move
        // past 10 px, so it fires only if the finger stays put; the mIsDragging check skips it if
        // a drag already began.
        @Override
        public void run() {
            if (mIsDragging == false) {
                AxDebug.debug(this, "Vibrate");
                AxTools.vibrate(mActivity);
                onActionDragStart(mStartView,DRAG_MODE.DRAG_Y);
            }
        }
    };

    /**
     * allowRemove is asked after the slide-out animation; remove is called only after the view has
     * been taken out of the container.
     */
    public interface OnRemoveListener {
        void remove(View dragItem);
        boolean allowRemove(View dragItem);
    }

    public enum DRAG_MODE {
        DRAG_FREE,
        DRAG_X,
        DRAG_Y
    }

    /**
     *
     * constructor
     */
    public MyDragContainer(Context context) {
        super(context);
        init();
    }
    public MyDragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public MyDragContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     *
     * container area touch event
     */
    private class DragAreaTouchListener implements OnTouchListener {
        /**
         * Returning true for every action, down included, keeps the following move and up events
         * coming to this listener.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    AxDebug.debug(this, "Down");
                    if (mIsDragging == false) {
                        onActionDown(v, event);
                        // mItemContainer is this view, so the long-press runnable is posted on and
                        // removed from the same queue.
                        mItemContainer.postDelayed(mRunLongPress, ViewConfiguration.getLongPressTimeout());
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    AxDebug.debug(this, "Cancel/Up");
                    mItemContainer.removeCallbacks(mRunLongPress);
                    if (mIsDragging == true) {
                        // Only the pointer that started the gesture can end a drag.
                        if (event.getPointerId(0) == mStartPointerId) {
                            onActionUp(event);
                        }
                    } else {
                        // A tap that never became a drag counts as a click on the handle; a cancel
                        // does not.
                        if (event.getAction() == MotionEvent.ACTION_UP && mOnClickMoreButton != null) {
                            mOnClickMoreButton.onClick(v);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsDragging == false) {
                        // Direction detection is skipped: the first move starts a vertical drag
                        // and the rest of this event is ignored.
                        if (mOnDownDragMode == true) {
                            onActionDragStart(mStartView,DRAG_MODE.DRAG_Y);
                            break;
                        }
                    }
                    if (mIsDragging == false && mDragMode == DRAG_MODE.DRAG_FREE) {
                        // Sideways travel is checked first: over 10 raw px cancels the long press
                        // and starts a swipe if removal is allowed. Over 10 px vertically instead
                        // cancels the long press and sets DRAG_Y without starting a drag, so this
                        // check stops running for the gesture.
                        if (Math.abs(event.getRawX() - mStartRawX) > 10) {
                            mItemContainer.removeCallbacks(mRunLongPress);
                            if (mAllowRemoveDrag) {
                                onActionDragStart(mStartView, DRAG_MODE.DRAG_X);
                            }
                        } else if (Math.abs(event.getRawY() - mStartRawY) > 10) {
                            mItemContainer.removeCallbacks(mRunLongPress);
                            mDragMode = DRAG_MODE.DRAG_Y;
                        }
                    }
                    if (mIsDragging == true) {
                        if (event.getPointerId(0) == mStartPointerId) {
                            onActionMove(event);
                        }
                    }
                    break;
            }
            return true;    // consume all events
        }
    }

    /**
     *
     * drag handling
     */

    private void init() {
        // mItemContainer is simply this layout; both refer to the same child list.
        mItemContainer = this;
        // Snapshot and cover start at wrap size; onActionDragStart resizes them to the item before
        // showing them.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        /* 드래그 이미지 */
        mDragImage = new ImageView(getContext());
        mDragImage.setLayoutParams(lp);

        /* 이미지위를 덮고 있는 커버 */
        mDragCover = new View(getContext());
        mDragCover.setLayoutParams(lp);

        mIsDragging = false;
    }
    /**
     * Depth-first search that compares only non-ViewGroup descendants with view, so passing a
     * ViewGroup itself never matches.
     */
    private boolean containChild(ViewGroup parent, View view) {
        for (int i=0; i<parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewGroup) {
                if (containChild((ViewGroup) parent.getChildAt(i), view) == true)
                    return true;
            }
            else {
                if (parent.getChildAt(i).equals(view) == true) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Walks up the parents to the nearest ScrollView, leaving mParentScrollView null if the chain
     * ends or meets a non-ViewGroup parent first; updateDragPosition scrolls it when the snapshot
     * reaches an edge.
     */
    private void getParentScrollScreen() {
        ViewGroup scrollParent = mItemContainer;
        mParentScrollView = null;
        while (scrollParent.getParent() != null) {
            if (scrollParent.getParent() instanceof ViewGroup == false)
                break;

            scrollParent = (ViewGroup) scrollParent.getParent();
            if (scrollParent == null)
                break;
            if (scrollParent instanceof ScrollView) {
                mParentScrollView = (ScrollView) scrollParent;
                break;
            }
        }
    }

    private void onActionDown(View startView, MotionEvent event) {
        mStartView = startView;
        mStartRawX = event.getRawX();
        mStartRawY = event.getRawY();
        mStartPointerId = event.getPointerId(0);
        // Each new down returns to DRAG_FREE so direction is detected again.
        mDragMode = DRAG_MODE.DRAG_FREE;

    }
    private boolean onActionDragStart(View startView, DRAG_MODE mode) {
        // If no item holds startView this returns false with mDragMode already set to mode and no
        // drag started.
        mDragMode = mode;
        AxTools.hideKeyboard(mActivity);

        getParentScrollScreen();

        mDragItem = null;
        mDragItemIndex = -1;
        // A child matches when findViewById with the handle's id returns that exact view, so items
        // whose handles share an id are told apart by identity.
        for (int i=0; i<mItemContainer.getChildCount(); i++) {
            if (mItemContainer.getChildAt(i) instanceof ViewGroup == false)
                continue;

            ViewGroup item = (ViewGroup) mItemContainer.getChildAt(i);
            View view = item.findViewById(startView.getId());
            if (view != null && view.equals(startView)) {
                mDragItem = item;
                mDragItemIndex = i;
                AxDebug.debug(this, "drag start " + item.getChildCount());
                break;
            }
        }
        if (mDragItem == null) {
            AxDebug.debug(this, "cannot find item to drag");
            return false;
        }

        int[] xy = new int[]{0,0};
        // Screen coordinates, the same space as the raw touch coordinates used by
        // updateDragPosition.
        mDragItem.getLocationOnScreen(xy);

        // Software layer and drawing cache let getDrawingCache below return a bitmap of the item.
        mDragItem.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        mDragItem.setDrawingCacheEnabled(true);
        // The parent is this container; the request is passed up to ancestors such as a ScrollView
        // so they stop intercepting moves. onActionDragEnd clears it.
        mDragItem.getParent().requestDisallowInterceptTouchEvent(true); // scrollview drag event

        mDragItemStartOnScreenLeft = xy[0];
        mDragItemStartOnScreenTop = xy[1];

        /* 최상위 레이아웃 */
        mRootView = (ViewGroup) mActivity.getWindow().getDecorView();
        mRootHeight = mRootView.getHeight();
        mRootWidth = mRootView.getWidth();
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);
        // Top of the visible display frame; updateDragPosition keeps the snapshot below it.
        mRootTop = r.top;

        /* 드래그 이미지의 파라메터 확보 */
        ViewGroup.LayoutParams lp = mDragImage.getLayoutParams();
        lp.width = mDragItem.getWidth();
        lp.height = mDragItem.getHeight();

        /* 이미지설치 */
        mDragImage.setLayoutParams(lp);
        mDragImage.setImageBitmap(mDragItem.getDrawingCache());
        mDragImage.setAlpha(1);
        mRootView.addView(mDragImage);

        /* 커버설치 */
        mDragCover.setLayoutParams(lp);
        mDragCover.setAlpha(IMAGE_ALPHA);       // 반투명 커버
        // Grey marks a swipe; a vertical drag shows blue for 500 ms, then light grey.
        if (mDragMode == DRAG_MODE.DRAG_X)
            mDragCover.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey));
        else {
            mDragCover.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.holo_blue));
            mDragCover.postDelayed( new Runnable() {
                public void run() {
                    mDragCover.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightGrey));
                }
            },500);
        }

        // Added after the image so the cover draws on top of it.
        mRootView.addView(mDragCover);

        /* 이미지를 시작 위치에 놓다 */
        updateDragPosition(mStartRawX, mStartRawY);

        /* 원본아이템을 감추다 */
        mDragItem.setVisibility(View.INVISIBLE);

        // With the snapshot placed at zero offset and the item hidden, later moves and the up
        // event go to onActionMove and onActionUp.
        mIsDragging = true;

        return true;
    }
    /**
     * The snapshot always follows the finger; reordering happens only in vertical mode.
     */
    private void onActionMove(MotionEvent event) {
        // Move Image
        updateDragPosition(event.getRawX(), event.getRawY());

        if (mDragMode != DRAG_MODE.DRAG_Y)
            return;

        // 옮기기
        Rect rect = new Rect();
        int index = -1;
        int i;
        int[] xy = new int[]{0,0};
        // Finds the first child whose on-screen rectangle holds the finger; index stays -1 between
        // or outside children, and then nothing moves.
        for (i = 0; i<mItemContainer.getChildCount(); i++) {
            View child = mItemContainer.getChildAt(i);
            child.getLocationOnScreen(xy);
            rect.set(xy[0], xy[1], xy[0] + child.getWidth(), xy[1] + child.getHeight());
            if (rect.contains((int)event.getRawX(), (int)event.getRawY())) {
                index = i;
                break;
            }
        }

        // Each child from the dragged item up to the one under the finger moves one slot toward
        // the dragged item's old index. With adjacent items at 3 (dragged) and 2 (hovered), the
        // hovered one goes to 3 and the dragged index becomes 2.
        while (index != -1 && mDragItemIndex != -1 && mDragItemIndex != index) {
            View item;
            int next = (mDragItemIndex > index) ? mDragItemIndex - 1 : mDragItemIndex + 1;
            if (mDragItemIndex > index) {
                item = mItemContainer.getChildAt(next);
                mItemContainer.removeViewAt(next);
                mItemContainer.addView(item, next + 1);
            } else {
                item = mItemContainer.getChildAt(next);
                mItemContainer.removeViewAt(next);
                mItemContainer.addView(item, next - 1);
            }
            mDragItemIndex = next;
        }
    }
    private void onActionUp(MotionEvent event) {
        AxDebug.debug(this, "actionUp/DragEnd mIsDragging=" + mIsDragging);
        mStartPointerId = -1;

        updateDragPosition(event.getRawX(), event.getRawY());

        // For a swipe the real item is shown again and animated, while the snapshot and cover are
        // removed at the end of this method right away.
        if (mDragMode == DRAG_MODE.DRAG_X) {
            int      x = mDragItem.getLeft();
            final int left = x;
            float diffX = Math.abs(event.getRawX() - mStartRawX);
            AxDebug.debug(this, "moveX="+diffX);

            // Over 300 raw px of horizontal travel, either way, counts as a remove.
            if (diffX > 300 && mAllowRemoveDrag) {     // Remove
                AxDebug.debug(this, "Animation Remove");
                mDragItem.setVisibility(View.VISIBLE);      //움직임 애니매이션을 위해 다시 표시할 필요가 있다
                // Slides the item from where it was released to one width left of its layout
                // position: with left 0, diffX 350 and width 400, x goes from -350 to -400.
                ObjectAnimator animation = ObjectAnimator.ofFloat(mDragItem, "x", x-diffX, x-mDragItem.getWidth());

                animation.setDuration(REMOVE_DURATION);
                animation.start();

                // Runs 300 ms after the animation ends; mIsDragging stays true until then. If
                // allowRemove returns false the item is put back at its left edge.
                AxTools.runLater(REMOVE_DURATION + 300, new Runnable() {
                    @Override
                    public void run() {
                        boolean allowRemove =
                            (mOnRemoveListener == null)
                                ? true
                                : mOnRemoveListener.allowRemove(mDragItem);
                        onActionDragEnd();
                        if (allowRemove == true) {
                            mItemContainer.removeView(mDragItem);
                            if (mOnRemoveListener != null)
                                mOnRemoveListener.remove(mDragItem);
                        } else {
                            mDragItem.setX(left);
                        }
                    }
                });
            }
            else {                                     // Animation Back
                AxDebug.debug(this, "Animation Back");
                mDragItem.setVisibility(View.VISIBLE);
                // Animates back from the released offset to the layout position over 200 ms, then
                // restores the left edge and ends the drag.
                ObjectAnimator animation = ObjectAnimator.ofFloat(mDragItem, "x", mDragItem.getLeft()-diffX, mDragItem.getLeft());

                animation.setDuration(200);
                animation.start();

                AxTools.runLater(200, new Runnable() {
                    @Override
                    public void run() {
                        mDragItem.setLeft(left); // Return original position
                        onActionDragEnd();
                    }
                });
            }
        }
        else {
            // A vertical drag ends at once; onActionMove already put the item in its new slot.
            mDragItem.setVisibility(View.VISIBLE);
            onActionDragEnd();
        }

        /* 이미지와 커버를 빼다 */
        mRootView.removeView(mDragImage);
        // In every mode both overlays leave the decor view here at once, even while a swipe
        // animation of the real item still runs.
        mRootView.removeView(mDragCover);
    }
    /**
     * Undoes the drag-start setup: drops the drawing cache, lets ancestors intercept again, and
     * clears mIsDragging so the next down is accepted.
     */
    private void onActionDragEnd() {
        if (mDragItem != null) {
            mDragItem.setDrawingCacheEnabled(false);
            if (mDragItem.getParent() != null)
                mDragItem.getParent().requestDisallowInterceptTouchEvent(false);
        }
        mIsDragging = false;
    }
    /**
     * Both arguments are raw finger coordinates, not deltas; the offset from the down point is
     * added to the item's start position on each axis the mode allows, and the other axis stays at
     * the start.
     */
    private void updateDragPosition(float xRawDelta, float yRawDelta) {
        if (mDragMode == DRAG_MODE.DRAG_FREE || mDragMode == DRAG_MODE.DRAG_X) {
            float x = xRawDelta - mStartRawX;
            float posX = mDragItemStartOnScreenLeft + x;
            // The move is dropped, leaving the snapshot where it was, if its right edge would be
            // below 0 or at or beyond the root width.
            if (posX + mDragImage.getWidth() >= 0 && posX + mDragImage.getWidth() < mRootWidth) {
                mDragImage.setX(posX);
                mDragCover.setX(posX);
            }

            // Fade factor (width + dx) / width: with width 400 and dx -100 it is 0.75, giving
            // image alpha 0.5625 and cover alpha about 0.394; a full width to the left gives 0.
            float alpha = (mDragImage.getWidth() - x * -1) / mDragImage.getWidth();
            mDragImage.setAlpha(alpha*alpha);
            mDragCover.setAlpha(IMAGE_ALPHA*alpha*alpha);
        }
        else {
            mDragImage.setX(mDragItemStartOnScreenLeft);
            mDragCover.setX(mDragItemStartOnScreenLeft);

            mDragImage.setAlpha(1F);
            mDragCover.setAlpha(IMAGE_ALPHA);       // 반투명 커버

        }

        if (mDragMode == DRAG_MODE.DRAG_FREE || mDragMode == DRAG_MODE.DRAG_Y) {
            float y = yRawDelta - mStartRawY;
            float posY = mDragItemStartOnScreenTop + y;
            float oldPos = mDragImage.getY();
            // Vertical moves apply only while the top stays below the visible-frame top and the
            // bottom stays above the root height.
            if (posY > mRootTop && posY + mDragImage.getHeight() < mRootHeight) {
                mDragImage.setY(posY);
                mDragCover.setY(posY);
            }
            // 아래위로 스크롤 할 때, 조금씩
            if (oldPos != posY) {
                // oldPos is the snapshot's Y before this call, so scrolling fires only when the
                // target changed: a bottom at or past the root height scrolls 44 px down, a top
                // above the visible top plus any action bar scrolls 44 px up.
                if (posY + mDragImage.getHeight() >= mRootHeight) {
                    if (mParentScrollView != null)
                        mParentScrollView.smoothScrollBy(0, 44);
                }
                else if (posY < mRootTop + (mActivity.getActionBar()==null?0:mActivity.getActionBar().getHeight()) ) {
                    if (mParentScrollView != null)
                        mParentScrollView.smoothScrollBy(0, -44);
                }
            }
        }
        else {
            mDragImage.setY(mDragItemStartOnScreenTop);
            mDragCover.setY(mDragItemStartOnScreenTop);
        }
    }

    /*
    * exposed funcs
     */
    public void setAllowRemoveDrag(boolean allow) {
        // Read when a sideways move is detected and again on release.
        mAllowRemoveDrag = allow;
    }

    /**
     * Only dragAreaView gets a touch listener, so drags start from that handle; it is also stored
     * on the item under TAG_INDEX. Each item gets its own listener, but all share this container's
     * drag state. Position -1 appends.
     */
    public void addItem(View item, int position, View dragAreaView) {
        if (dragAreaView != null) {
            dragAreaView.setOnTouchListener(new DragAreaTouchListener());
            item.setTag(R.id.TAG_INDEX, dragAreaView);
        }
        if (position == -1) {
            mItemContainer.addView(item);
        } else {
            mItemContainer.addView(item, position);
        }
    }
    /**
     * Returns the index of the direct child holding srcView as a leaf descendant, or -1; each
     * direct child must be a ViewGroup for the cast.
     */
    public int getClickedIndex(View srcView) {
        for(int i=0; i<getChildCount(); i++) {
            if (containChild((ViewGroup) getChildAt(i), srcView) == true)
                return i;
        }
        return -1;
    }
}
