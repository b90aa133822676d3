/*
 * Keeps an in-memory list of outline items, each with an indent level and a calendar id, in step
 * with its list view during drag-and-drop, insert and remove. A drag begins with dragStart. It
 * captures the dragged row plus the run of deeper-level rows after it as an ItemTree and reports
 * that index range to a DragSortListView. dragDrop then checks allowMove, and onItemMove pulls the
 * whole block out, shifts its levels by getLevelDiff and reinserts it. The captured tree is state
 * shared between these calls and is cleared after each move, so every drop needs a dragStart
 * before it; each change ends with notifyDataSetChanged on the adapter.
 */
package org.cydelin.tx;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import org.cydelin.share.AxDebug;

/**
 * The item list is kept by reference, so every removal and insertion made here is seen by any
 * other holder of the same list.
 */
class TxArrViewHelper {
    private final ListView mListView;
    private final ArrayList<TxListItem> mItems;
    private final TxTabListAdapter mAdapter;
    /**
     * Drag capture, boundary checks and touch location work only when the list view is a
     * DragSortListView; otherwise dragStart captures nothing and the getters return fixed
     * defaults.
     */
    private boolean mIsDragSortListView = true;
    /**
     * Block captured by dragStart and read by allowMove, getLevelDiff and onItemMove; it is null
     * before a drag and after a completed move.
     */
    private ItemTree mMoveItemTree;

    public TxArrViewHelper(ArrayList<TxListItem> taskRecords, ListView listView, TxTabListAdapter gTaskListAdapter) {
        mItems = taskRecords;
        mListView = listView;
        mAdapter = gTaskListAdapter;

        mIsDragSortListView = mListView instanceof DragSortListView;
    }

    /**
     * The level shift is computed first, while the block is still in the list, because
     * getLevelDiff reads neighbouring rows by their indexes from before the removal.
     */
    private void onItemMove(int from, int to, boolean moveToSameLevel, int LastItem) {
        AxDebug.debug(this);
        int levelDiff = getLevelDiff(from, to, moveToSameLevel, LastItem);

        boolean moveDown = (from < to);

        TxListItem item;
        int deleteNum = 0;

        // List from back, because List.remove will cause all record number change
        for (int i = mMoveItemTree.lastItemNbr; i >= mMoveItemTree.firstItemNbr; i--) {
            item = mItems.get(i);
            deleteNum++;
            mItems.remove(item);
        }

        // When moving down, the target index was counted with the block still present, so it
        // shifts up by the block size, and the +1 places the block after the drop row. Example:
        // block 2..4 (three rows) dropped at 7 gives 7-3+1=5.
        if (moveDown) {
            to = to - deleteNum + 1;
        }

        if (to < 0) {
            to = 0;
        }

        AxDebug.debug(this, "firstItemLevel=" + mMoveItemTree.firstItemLevel + " levelDiff=" + levelDiff + "to=" + to);

        // Add into a new place
        for (int i = 0; i < mMoveItemTree.treeNumbers.size(); i++) {
            item = mMoveItemTree.treeItems.get(i);
            item.fLevel -= levelDiff;
            mItems.add(to++, item);
        }

        // Clearing the tree ends the drag, so the next drop needs a new dragStart.
        mMoveItemTree = null;

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Refuses a drop that would put the block inside itself. LastItem is the row shown before the
     * drop point, and when it is the dragged row the row above is used. An out-of-range LastItem
     * means a same-level drop with no parent. Example: block 3..5, to=4, LastItem=-1 is refused
     * because the target is inside the block; LastItem=4 is refused because that parent lies in
     * the block.
     */
    public boolean allowMove(int from, int to, int LastItem) {
        int touchItem = LastItem;
        if (from == LastItem) {
            LastItem--;
        }

        boolean moveToSameLevel = (LastItem < 0 || LastItem >= mItems.size());
        int parentNbr = moveToSameLevel ? -1 : LastItem;

        AxDebug.debug(this, "dropMoveItem from=" + from + " to=" + to + " moveToSameLevel=" + moveToSameLevel + " Last=" + LastItem + " touch=" + touchItem);
        AxDebug.debug(this, "mMoveItemFirstNbr=" + mMoveItemTree.firstItemNbr + " mMoveItemLastNbr=" + mMoveItemTree.lastItemNbr + " parentNbr=" + parentNbr);

        return (mMoveItemTree.firstItemNbr > to || to > mMoveItemTree.lastItemNbr || !moveToSameLevel)
                && (mMoveItemTree.firstItemNbr > parentNbr || parentNbr > mMoveItemTree.lastItemNbr);
    }

    /**
     * Only the row right after topicIndex is examined, since each branch returns or breaks on the
     * first pass: 2 if it has another calendar id, 1 if it is deeper, 0 if it is at the same or a
     * higher level or if topicIndex is the last row. Calendar is checked before level, so a deeper
     * row in another calendar still gives 2.
     */
    public int containChildOrOtherCalendar(int topicIndex) {
        AxDebug.debug(this);

        int firstItemLevel = mItems.get(topicIndex).fLevel;
        int firstCalID = mItems.get(topicIndex).calendarId;

        //Check its last sub topics, no, one, > one
        for (int i = topicIndex + 1; i < mItems.size(); i++) {
            int currItemLevel = mItems.get(i).fLevel;
            int nextCalID = mItems.get(i).calendarId;

            if (nextCalID != firstCalID) {
                return 2;
            }
            if (currItemLevel > firstItemLevel) {
                return 1; // Have sub topic
            }
            if (currItemLevel <= firstItemLevel) {
                break;
            }
        }

        return 0; // No sub topic
    }

    /**
     * The LastItem adjustment is repeated here because allowMove changes only its own copy of the
     * argument.
     */
    public void dragDrop(int from, int to, int LastItem) {
        AxDebug.debug(this, "touchItem=" + LastItem);

        // Check with firstItem and LastItem values!
        if (!allowMove(from, to, LastItem)) {
            return;
        }

        if (from == LastItem) {
            LastItem--;
        }

        boolean moveToSameLevel = (LastItem < 0 || LastItem >= mItems.size());

        // LastItem is display in front of items.
        // --> All child topics of record LastItem
        // --> if LastItem < 0, move to same level of the last item level
        onItemMove(from, to, moveToSameLevel, (moveToSameLevel ? -1 : LastItem));
    }

    /**
     * With a plain ListView no tree is captured, so the drop methods have no block to work on.
     */
    public void dragStart(int movePosition) {
        AxDebug.debug(this);
        if (mIsDragSortListView) {
            mMoveItemTree = ItemTree.newInstanceOnChild(mItems, movePosition);
            ((DragSortListView) mListView).setStartFirstItem(mMoveItemTree.firstItemNbr);
            ((DragSortListView) mListView).setStartLastItem(mMoveItemTree.lastItemNbr);
        }
    }

    /**
     * Screen coordinates of the last touch as {x, y}; {0, 0} when the list is not a
     * DragSortListView.
     */
    public int[] getActionUpLocation() {
        final int[] pos = new int[2];
        if (mIsDragSortListView) {
            pos[0] = ((DragSortListView) mListView).mTouchOnScreenX;
            pos[1] = ((DragSortListView) mListView).mTouchOnScreenY;
        }
        return pos;
    }

    /**
     * Without a DragSortListView this check reports true.
     */
    public boolean getIsOutOfBoundary() {
        if (mIsDragSortListView) {
            return ((DragSortListView) mListView).getIsOutOfBoundary();
        }
        return true;
    }

    public boolean getIsOutOfBoundaryDuringMove() {
        if (mIsDragSortListView) {
            return ((DragSortListView) mListView).mIsOutOfBoundBefore;
        }
        return true;
    }

    /**
     * Gives how many levels the block moves up (positive) or down (negative). For a same-level
     * drop the reference is the row that will follow the block: index to+1 when moving down, index
     * to when moving up (the decrement and increment cancel), or level 0 past the end. With a
     * parent, the reference is one level below it, with the parent clamped to the last row.
     * Example: a level-3 block under a level-0 parent gives 3-1=2.
     */
    public int getLevelDiff(int from, int to, boolean moveToSameLevel, int LastItem) {
        int LastItemLevel;

        /* ----- ---- ---- ---- ---+ ----
                                    +-
         * Last item + 1 ----------+
         * ---- ---- ---- ---- ----
         */
        if (moveToSameLevel) {
            // Find previous Item level
            if (from > to) {
                to--;
            }

            to++; // For let Section go through if (to < mItems.size())
            LastItemLevel = (to < mItems.size() ? mItems.get(to).fLevel : 0);
        } else {
            LastItem = Math.min(LastItem, mItems.size() - 1);
            LastItemLevel = mItems.get(LastItem).fLevel + 1;
        }

        return mMoveItemTree.firstItemLevel - LastItemLevel;
    }

    /**
     * Rows of the block being dragged, or null when no drag is in progress.
     */
    public ArrayList<TxListItem> getMoveItems() {
        if (mMoveItemTree == null) {
            return null;
        }

        return mMoveItemTree.treeItems;
    }

    /**
     * Insert a new item at position onClickPos in the tasks list
     * onClickPos = -1 insert to the first position (on top)
     *
     * @param onClickPos
     */
    public void onItemInsert(int onClickPos, TxListItem record) {
        // Insert new item at position = currLine
        int insertPosition = onClickPos == -1 ? 0 : onClickPos;
        // The record goes to index onClickPos (0 for -1), and the animated child is the on-screen
        // view of that same row.
        mItems.add(insertPosition, record);
        mAdapter.notifyDataSetChanged();

        // Add animation on new item
        int headerViewNum = mListView.getHeaderViewsCount();
        // Child views are indexed from the first visible row and include header views, so the list
        // index is converted to that numbering; getChildAt returns null when the row is not on
        // screen.
        View view = mListView.getChildAt(insertPosition + headerViewNum - mListView.getFirstVisiblePosition());

        if (view == null) {
            return; //May have null when invisible item (child of 'hidden' node)
        }

        // The row slides from 5% of its width to the right and one row height above into place
        // while fading from 20% to full opacity, both over 500 ms; false lets each animation keep
        // its own interpolator.
        Animation a1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, .05f,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);

        a1.setDuration(500);
        Animation a2 = new AlphaAnimation(0.2f, 1.0f);
        a2.setDuration(500);

        AnimationSet as = new AnimationSet(false);
        as.addAnimation(a1);
        as.addAnimation(a2);
        view.startAnimation(as);
    }

    /**
     * Remove an item or more item at position onClickPos from the tasks list
     * onClickPos = -1 remove checked items
     *
     * @param onClickPos
     */
    public void onItemRemove(int onClickPos) {
        // Checked rows are removed from the end so each removal leaves the indexes still to be
        // visited unchanged. An out-of-range onClickPos removes nothing but still refreshes the
        // adapter.
        if (onClickPos == -1) {
            // Remove checked position list, start from last one
            int i = mItems.size() - 1;
            while (i >= 0) {
                final TxListItem taskRec = mItems.get(i);
                if (taskRec.fChecked) {
                    mItems.remove(i);
                }
                i--;
            }
        } else if (onClickPos >= 0 && onClickPos < mItems.size()) {
            mItems.remove(onClickPos);
        }

        mAdapter.notifyDataSetChanged();
    }

    public void onItemChecked(int currPosition) {

    }

    /**
     * A set of list rows. treeNumbers and treeItems are parallel lists of indexes and items,
     * firstItemNbr is where collection started and lastItemNbr is the last index collected.
     */
    public static class ItemTree {
        public final int firstItemNbr;
        public final ArrayList<Integer> treeNumbers;
        public final ArrayList<TxListItem> treeItems;
        public int firstItemLevel;
        public int lastItemNbr;

        public ItemTree(int firstItemNbr1) {
            this.firstItemNbr = firstItemNbr1;
            lastItemNbr = firstItemNbr;
            treeNumbers = new ArrayList<Integer>();
            treeItems = new ArrayList<TxListItem>();
        }

        /**
         * Collects firstItem and every following row with a deeper level, stopping at the first
         * row at the same or a higher level, so lastItemNbr is never below firstItemNbr. Example:
         * levels [0,1,2,1] from index 1 collect indexes 1 and 2.
         */
        public static ItemTree newInstanceOnChild(ArrayList<TxListItem> items, int firstItem) {
            ItemTree tree = new ItemTree(firstItem);
            tree.firstItemLevel = items.get(firstItem).fLevel;

            /*
             * Find firstItem level, and all its childs*
             * more 1 if because of setStartLastItem
             */
            for (int LastItem = tree.firstItemNbr; LastItem < items.size(); LastItem++) {
                TxListItem nextItem = items.get(LastItem);

                if (nextItem.fLevel > tree.firstItemLevel || LastItem == tree.firstItemNbr) {
                    tree.treeNumbers.add(LastItem);
                    tree.treeItems.add(nextItem);

                    tree.lastItemNbr = LastItem;
                } else {
                    break;
                }
            }

            return tree;
        }

        /**
         * Walks backward from position and collects the row itself, then each row whose level is
         * lower than the last one collected, which is its chain of ancestors, stopping at a
         * level-0 row. lastItemNbr ends as the smallest index. Example: levels [0,1,1,2] from
         * index 3 collect 3, 2 and 0.
         */
        public static ItemTree newInstanceOnParent(ArrayList<TxListItem> items, int position) {
            ItemTree tree = new ItemTree(position);
            tree.firstItemLevel = items.get(position).fLevel;
            int lastItemLevel = items.get(position).fLevel + 1;

            //Find firstItem level, and all its parent
            for (int i = tree.firstItemNbr; i >= 0; i--) {
                TxListItem item = items.get(i);

                if (item.fLevel < lastItemLevel) {
                    tree.treeNumbers.add(i);
                    tree.treeItems.add(item);

                    tree.lastItemNbr = i;
                    lastItemLevel = item.fLevel;

                    if (lastItemLevel == 0) {
                        // Try to find the fistItem of the topic
                        break;
                    }
                }
            }

            return tree;
        }

        public int size() {
            return (treeNumbers == null ? 0 : treeNumbers.size());
        }
    }
}
