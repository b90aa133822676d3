/*
 * Supplies the task rows of a ListFragment's list, binding each TxListItem from the shared
 * TxListItems to a recycled row view whose child views are cached in a ViewHolder. Ticking a row's
 * checkbox updates that item and items of its tree in memory, queues one content-provider update
 * per changed item in a shared list, sends them as a single batch through the AsyncQueryService,
 * and redraws the list. Row touches are split by the more button's left edge: touches left of it
 * get a short delayed press highlight, and a quick tap on it opens an insert/remove popup. Move
 * mode and due-date-only mode change how rows are drawn and stop the popup from opening.
 */
package org.cydelin.tx;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Calendar;

import org.cydelin.calendar.AsyncQueryService;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxPanelHelper;
import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxPopUpWindow;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.tx.TxArrViewHelper.ItemTree;
import org.cydelin.tx.TxTabList.ViewHolder;

public class TxTabListAdapter extends BaseAdapter implements OnClickListener
{
    /**
     * Read on every bind and touch; when true, rows show the move icon, the touch listener does
     * nothing, and the popup is refused.
     */
    public 	   boolean          mIsInMoveMode         = false;
    /**
     * When true, the more button is hidden and onClickMoreButton returns at once.
     */
    public     boolean          mShowDueDateOnly      = false;

    private    FragmentActivity mActivity;
    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP against a 400 ms tap window.
     */
    private    long             mLastDownTime;
    /**
     * Width of a measured checkbox, used as the indentation unit; 0 means not measured yet, and it
     * is measured only once.
     */
    private    int              mOneSpaceWidth;
    /**
     * Row whose press highlight is pending or showing; null means none. Shared by the touch
     * listener and both runnables, so only one row is highlighted at a time.
     */
    private    ViewGroup        mParentView;
    /**
     * Kept in a field so the menu's item listener can dismiss the popup it belongs to.
     */
    private    AxPopUpWindow    mPopUpWindow;
    private	   ListFragment     mListFragment;
    private	   AsyncQueryService mService;
    /**
     * Shared item list; every position passed to this adapter indexes its items.
     */
    private    TxListItems      mListItems;

    public TxTabListAdapter(boolean showDueDateOnly, FragmentActivity activity, ListFragment lf, AsyncQueryService service, TxListItems listItems)
    {
        mShowDueDateOnly = showDueDateOnly;
        mListFragment    = lf;
        mActivity        = activity;
        mService         = service;
        mListItems       = listItems;
        mIsInMoveMode    = false;
    }

    /**
     * Cancels a highlight not yet shown, removes any shown one, and forgets the row, so later MOVE
     * or UP events find nothing to clear.
     */
    private void clearBkgColor()
    {
        if (mParentView == null) return;
        mParentView.removeCallbacks(setRunnableBkgColor);
        mParentView.setBackground(null);
        mParentView = null;
    }

    /**
     * Posted 200 ms after a finger goes down on a row body; does nothing if the row was cleared in
     * the meantime.
     */
    private final Runnable setRunnableBkgColor = new Runnable()
    {
        @Override
        public void run()
        {
            if (mParentView == null) return;

            // A non-zero offset means the theme pager is between pages, so a horizontal swipe does
            // not leave a row highlighted.
            if (((MainActivity) mListFragment.getActivity()).mThemePager.lastScrollPositionOffset != 0) return;

            MyTheme.setViewGroup(mParentView);
            mParentView.setPressed(true);
            // The highlight lasts 300 ms and is then removed through clearBkgColor.
            AxTools.runLater(300, clearRunnableBkgColor);
        }
    };

    private final Runnable clearRunnableBkgColor = new Runnable()
    {
        @Override
        public void run()
        {
            clearBkgColor();
        }
    };

    @Override
    public int getCount()
    {
        return mListItems.items.size();
    }

    @Override
    public TxListItem getItem(int position)
    {
        return mListItems.items.get(position);
    }

    /**
     * Ids are just positions, so they do not follow an item if the list order changes.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Kept apart from the adapter's own onClick, which goes to the more-button handler, so that
     * checkbox taps reach onClickCheckBox.
     */
    private final OnClickListener onClickListener = new OnClickListener()
    {
        public void onClick(View view)
        {
            onClickCheckBox(view);
        }
    };

    /**
     * Shared queue of pending updates; cleared at the start of each checkbox click, filled by
     * updateCheckbox, then handed to startBatch.
     */
    private final ArrayList<ContentProviderOperation> mCPO = new ArrayList<>();

    /**
     * The position comes from the checkbox tag set in getView, so it refers to the row as last
     * bound.
     */
    private void onClickCheckBox(View view)
    {
        CheckBox cb	 = (CheckBox) view;
        boolean  fChecked = cb.isChecked();
        int position = (Integer) cb.getTag();

        mCPO.clear();

        // When checking, every index in the tree is updated; when unchecking, the loop stops after
        // the first index, so only that one entry is changed here.
        ItemTree itemTree = ItemTree.newInstanceOnChild(mListItems.items, position);
        for (int i = 0; i < itemTree.size(); i++)
        {
            int treeIndex = itemTree.treeNumbers.get(i);
            updateCheckbox(mListItems.items.get(treeIndex), fChecked);
            if (!fChecked) break;
        }

        // Unchecking an item whose level is above 0 also unchecks every index of the tree built by
        // newInstanceOnParent; level-0 items skip this.
        if (!fChecked && (mListItems.items.get(position).fLevel > 0))
        {
            itemTree = ItemTree.newInstanceOnParent(mListItems.items, position);
            for (int i = 0; i < itemTree.size(); i++)
            {
                int treeIndex = itemTree.treeNumbers.get(i);
                updateCheckbox(mListItems.items.get(treeIndex), fChecked);
            }
        }

        // Every update queued above goes out together in one batch.
        updateFinish();

        // Redrawing reapplies the strike-through and checkbox state to all rows whose items
        // changed.
        TxTabListAdapter adapter = (TxTabListAdapter) mListFragment.getListAdapter();
        adapter.notifyDataSetChanged();

        // The hint is shown only when checking, never when unchecking.
        if (fChecked) AxToast.hint(mActivity, R.string.txItemChecked, R.string.gxAppNoHint);
    }

    /**
     * Acts only on a view whose id is the more button; it is reached from the row's touch listener
     * and from the adapter's onClick.
     */
    private void onClickMoreButton(View view)
    {
        if (mShowDueDateOnly) return;

        if (view.getId() == R.id.xmlDragListMoreButton)
        {
            if (mIsInMoveMode) return;

            // The menu order fixes the meaning of each index in the listener below.
            final String[] menuitems = {mActivity.getString(R.string.gxWordInsertRecord), mActivity.getString(R.string.gxWordRemoveRecord),};
            // The row of the tapped button, for the insert and remove below.
            final int position = mListFragment.getListView().getPositionForView(view);

            mPopUpWindow = new AxPopUpWindow(R.id.xmlMainContentDimBackground, view, mActivity, menuitems, new OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int index, long arg3)
                {
                    // Menu index 0 is insert and index 1 is remove, matching the order of
                    // menuitems; both act on the row of the tapped button.
                    if      (index == 0) ((TxTabList) mListFragment).onClickNewTask(position);
                    else if (index == 1) ((TxTabList) mListFragment).onItemRemove(position);
                    mPopUpWindow.dismiss();
                }
            });
            mPopUpWindow.show(view);
        }
    }

    /**
     * Changes the flag in memory first, then serializes the whole item into the description column
     * and queues an update for the item's event URI; nothing is written until updateFinish runs.
     */
    private void updateCheckbox(TxListItem listItem, boolean checked)
    {
        listItem.fChecked = checked;

        ContentValues values = new ContentValues();
        values.put("description", TxTaskJson.item2String(listItem));

        Uri uri = TxContentProvider.gGetUri(listItem.fEventId);

        mCPO.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
    }

    private void updateFinish()
    {
        mService.startBatch(mService.getNextToken(), null, "org.cydelin.tx", mCPO, 0);
    }

    /**
     * Strike-through follows the checkbox's current state, so this must run after setChecked, as
     * getView does.
     */
    private void updateViewFontStyle(ViewHolder viewHolder)
    {
        int flags;

        if (viewHolder.checkBox.isChecked())
        {
            flags = viewHolder.mainTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
        }
        else
        {
            flags = viewHolder.mainTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        viewHolder.mainTextView.setPaintFlags(flags);
        viewHolder.logsTextView.setPaintFlags(flags);
        viewHolder.eventsTextView.setPaintFlags(flags);
    }

    /**
     * Rows are recycled, so every visual property is reset on each bind, otherwise a reused row
     * would keep the previous item's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View       view;
        ViewHolder viewHolder;

        if (convertView == null)
        {
            view = LayoutInflater.from(mActivity).inflate(R.layout.tx_listitem, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            TextView  mainTextView  = (TextView) view.findViewById(R.id.xmlDragListViewMainText);
            TextView  logsTextView  = (TextView) view.findViewById(R.id.xmlDragListViewDateText);
            TextView  spaceTextView  = (TextView) view.findViewById(R.id.xmlDragListViewSpace);
            TextView  eventsTextView  = (TextView) view.findViewById(R.id.xmlDragListViewTagText);
            TextView  dueDateTextView  = (TextView) view.findViewById(R.id.xmlDragListViewDueDate);
            TextView  bottomTextView  = (TextView) view.findViewById(R.id.xmlDragListViewBottomText);
            ImageView tagImageView = (ImageView) view.findViewById(R.id.xmlDragListViewTagImage);
            View      tagPanel = view.findViewById(R.id.xmlDragListViewTagPanel);
            AxImageView moreButton = (AxImageView) view.findViewById(R.id.xmlDragListMoreButton);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.xmlDragListViewCheckBox);

            // The checkbox listener is attached once, when the row is created, and is reused for
            // every later bind.
            checkBox.setOnClickListener(onClickListener);

            viewHolder            = new ViewHolder();
            viewHolder.mainTextView        = mainTextView;
            viewHolder.logsTextView        = logsTextView;
            viewHolder.checkBox   = checkBox;
            viewHolder.spaceTextView        = spaceTextView;
            viewHolder.tagImage   = tagImageView;
            viewHolder.eventsTextView = eventsTextView;
            viewHolder.tagPanel   = tagPanel;
            viewHolder.dueDateTextView   = dueDateTextView;
            viewHolder.bottomTextView = bottomTextView;
            viewHolder.moreButton = moreButton;
            viewHolder.parentView = view;
            view.setTag(viewHolder);
        }
        else
        {
            view       = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        MyTheme.setCheckbox(viewHolder.checkBox);
        // Clears any highlight a recycled row might still carry.
        view.setBackground(null);

        if (mShowDueDateOnly)
        {
            viewHolder.moreButton.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.moreButton.setVisibility(View.VISIBLE);

            // The button's tag records the mode the row was last bound in; a null tag counts as
            // normal mode. The fade-in runs only when the mode differs from that record, so
            // switching modes animates each row once, and a fresh row animates only if bound in
            // move mode.
            boolean oldFocusableState = (viewHolder.moreButton.getTag() != null) && viewHolder.moreButton.getTag().equals(true);

            if (mIsInMoveMode)
            {
                viewHolder.moreButton.setTag(true);
                viewHolder.moreButton.setToggleImage(R.drawable.svg_mnu_move_grey);

                if (!oldFocusableState)
                {
                    viewHolder.moreButton.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
                }
            }
            else
            {
                viewHolder.moreButton.setTag(false);
                viewHolder.moreButton.setToggleImage(R.drawable.svg_more_grey);

                if (oldFocusableState)
                {
                    viewHolder.moreButton.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
                }
            }
        }

        // Both modes leave the button unclickable and without a listener, so its taps reach the
        // row's touch listener, which decides whether to open the menu.
        if (mIsInMoveMode)
        {
            viewHolder.moreButton.setFocusableInTouchMode(false);
            viewHolder.moreButton.setFocusable(false);
            viewHolder.moreButton.setClickable(false);
            viewHolder.moreButton.setOnClickListener(null);
        }
        else
        {
            viewHolder.moreButton.setFocusableInTouchMode(false);
            viewHolder.moreButton.setFocusable(false);
            viewHolder.moreButton.setClickable(false);
            viewHolder.moreButton.setOnClickListener(null);
        }

        final ViewHolder finalHolder = viewHolder;

        viewHolder.parentView.setBackground(null);
        // A new listener replaces the previous one on every bind and captures this bind's holder,
        // so it always tests this row's button.
        viewHolder.parentView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Log.e("#", "ParentView onTouch " + event.getX() + " " + finalHolder.moreButton.getLeft());

                // In move mode the listener neither highlights nor opens the menu and does not
                // consume the event.
                if (mIsInMoveMode) return false;

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    mLastDownTime = System.currentTimeMillis();
                    // Touches left of the more button are treated as the row body and schedule the
                    // delayed highlight; touches on the button cancel any highlight for this row.
                    if (event.getX() < finalHolder.moreButton.getLeft())
                    {
                        mParentView = (ViewGroup) finalHolder.parentView;
                        AxTools.runLater(200, setRunnableBkgColor);
                    }
                    else
                    {
                        mParentView = null;
                        finalHolder.parentView.setBackground(null);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // Any movement cancels a pending highlight and clears one already shown, so
                    // scrolling does not leave a pressed row.
                    if (mParentView != null)
                    {
                        mParentView.removeCallbacks(setRunnableBkgColor);
                        mParentView.post(clearRunnableBkgColor);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (mParentView != null)
                    {
                        v.removeCallbacks(setRunnableBkgColor);
                        v.post(clearRunnableBkgColor);
                    }
                    // A lift over the button within 400 ms of the down opens the menu and consumes
                    // the event; e.g. down at 1000 ms and up at 1350 ms gives 350 < 400, while a
                    // 500 ms hold does nothing.
                    if ((event.getX() >= finalHolder.moreButton.getLeft()) && ((System.currentTimeMillis() - mLastDownTime) < 400))
                    {
                        onClickMoreButton(finalHolder.moreButton);
                        return true;
                    }
                }

                return false;
            }
        });

        TxListItem listItem = mListItems.items.get(position);

        viewHolder.checkBox.setChecked(listItem.fChecked);
        // Read back by onClickCheckBox to find which item was tapped.
        viewHolder.checkBox.setTag(position);
        updateViewFontStyle(viewHolder);

        // With no due date, both date lines are emptied at 10 sp.
        if (TextUtils.isEmpty(listItem.fDueDate))
        {
            viewHolder.dueDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
            viewHolder.dueDateTextView.setText(null);
            viewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
            viewHolder.bottomTextView.setText(null);
        }
        else
        {
            try
            {
                Calendar curCal = Calendar.getInstance();
                Calendar dueCal = Calendar.getInstance();
                // fDueDate is read as digits in year, month, day order: the first four characters
                // are the year, the next two the month minus one because Calendar months start at
                // 0, the next two the day, at 12:00:00. A string that is too short or not numeric
                // throws and falls into the catch below.
                dueCal.set(Integer.valueOf(listItem.fDueDate.substring(0, 4)), Integer.valueOf(listItem.fDueDate.substring(4, 6)) - 1, Integer.valueOf(listItem.fDueDate.substring(6, 8)), 12, 0, 0);

                // Before API 23 only the overload taking a Context exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    viewHolder.dueDateTextView.setTextAppearance(mActivity, android.R.style.TextAppearance_Small);
                    viewHolder.bottomTextView.setTextAppearance(mActivity, android.R.style.TextAppearance_Small);
                }
                else
                {
                    viewHolder.dueDateTextView.setTextAppearance(android.R.style.TextAppearance_Small);
                    viewHolder.bottomTextView.setTextAppearance(android.R.style.TextAppearance_Small);
                }

                // The date turns red once the current time is past noon on the due day; on that
                // day before 12:00 it stays blue.
                viewHolder.dueDateTextView.setTextColor(MyTheme.getColor(mActivity, (curCal.compareTo(dueCal) > 0) ? R.color.red : android.R.color.holo_blue_dark));
                viewHolder.bottomTextView.setTextColor(MyTheme.getColor(mActivity, android.R.color.holo_blue_dark));

                String title = CxPanelHelper.getTitleDateString(mActivity, dueCal);
                viewHolder.dueDateTextView.setText(title);
            }
            catch (Exception e)
            {
                viewHolder.dueDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                viewHolder.dueDateTextView.setText(null);
                viewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                viewHolder.bottomTextView.setText(null);
            }
        }

        viewHolder.mainTextView.setText(listItem.fTitle);

        int flags;
        // The logs line is struck through if the item is checked or its first log is checked,
        // replacing the flag set earlier by updateViewFontStyle.
        final String s = listItem.getLogsDesc();

        if (TextUtils.isEmpty(s))
        {
            viewHolder.logsTextView.setText("");
            viewHolder.logsTextView.setVisibility(TextView.GONE);
        }
        else
        {
            if (listItem.fChecked || listItem.isFirstLogsIsChecked())
                flags = viewHolder.logsTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
            else
                flags = viewHolder.logsTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.logsTextView.setPaintFlags(flags);
            viewHolder.logsTextView.setText(s);
            viewHolder.logsTextView.setVisibility(TextView.VISIBLE);
        }

        int color;
        // Index 0 and the last index (equal to COLOR_CODES.length) both use the theme's text
        // colour, black on the white theme and white otherwise; any other index n uses
        // COLOR_CODES[n - 1], e.g. with five codes, index 3 gives COLOR_CODES[2] and index 5 gives
        // the theme colour.
        if      (listItem.fColorIndex == 0) color = (MyTheme.sIsWhiteTheme) ? Color.parseColor("#000000") : Color.parseColor("#FFFFFF");
        else if ((listItem.fColorIndex - 1) == (TxTaskJson.COLOR_CODES.length - 1)) color = (MyTheme.sIsWhiteTheme) ? Color.parseColor("#000000") : Color.parseColor("#FFFFFF");
        else color = TxTaskJson.COLOR_CODES[listItem.fColorIndex - 1];

        viewHolder.mainTextView.setTextColor(color);
        viewHolder.logsTextView.setTextColor(color);
        viewHolder.bottomTextView.setTextColor(color);
        viewHolder.eventsTextView.setTextColor(color);
        // The events text and tag panel are reset to empty and hidden on every bind.
        viewHolder.eventsTextView.setText("");

        viewHolder.tagPanel.setVisibility(TextView.GONE);

        if (mOneSpaceWidth == 0)
        {
            // Measuring with zero specs lets the checkbox report its natural width; the value is
            // cached for all later rows.
            viewHolder.checkBox.measure(0, 0);
            mOneSpaceWidth = viewHolder.checkBox.getMeasuredWidth();
        }

        // Indent is 0.6 checkbox widths per level, truncated; e.g. a 48 px checkbox at level 2
        // gives 57.6, so 57 px, and level 0 gives no indent.
        viewHolder.spaceTextView.setWidth((int) (0.6 * mOneSpaceWidth * listItem.fLevel));

        return view;
    }

    /**
     * Forwards to onClickMoreButton, which ignores any view other than the more button.
     */
    @Override
    public void onClick(View view)
    {
        onClickMoreButton(view);
    }
}
