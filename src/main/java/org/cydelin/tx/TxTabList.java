/*
 * Shows one topic's tasks, which are stored as calendar events, as a reorderable list split into
 * folder tabs plus a trash folder, and turns taps, drags and drops into content-provider updates.
 * Data flows runNewQuery → QueryHandler → swapCursor into mListItems, which the adapter and
 * TxArrViewHelper share; showCalendarAndTaskType then rebuilds the tabs and the adapter is
 * notified. A drag within the list becomes new dtstart values in runMoveQuery, sent as one batch
 * through QueryService, and every finished batch, update or delete requeries. Removals go through
 * RemoveClass, which holds an undo toast; removeMap tracks pending removals and the list is
 * force-refreshed only once the last one completes. onCreateView must run before
 * onActivityCreated, because it sets mContext and mRootView, which every later step reads.
 */
package org.cydelin.tx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.cydelin.calendar.AsyncQueryService;
import org.cydelin.calendar.EventModel;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyDialogInput;
import org.cydelin.cnote.MyGmailSyncCallback;
import org.cydelin.cnote.MyGmailSyncReceiver;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExActivity;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.ex.ExTaskHelper;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyTabInterface;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTopicPrefInterface;
import org.cydelin.myclass.MyVerticalTextView;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxPopUpWindow;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.share.SuperCardToast;

/**
 * List fragment for one topic that also acts as click, long-click, drag and app-event listener for
 * its own folder tabs, trash view and list rows.
 */
@SuppressWarnings("ForLoopReplaceableByForEach")
public class TxTabList extends ListFragment implements MyTabInterface, View.OnClickListener, View.OnLongClickListener,
		View.OnDragListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AxEvents.AxEventHandler
{
	private static final String TAG = TxTabList.class.getSimpleName ();

	/**
	 * Folder index of the trash. showCalendarAndTaskType builds at most 9 folder tabs, indices 0
	 * to 8, so this value never collides with a real folder tab.
	 */
	public static final short TRASH_INDEX = 9;

	/**
	 * Token passed with the main list query in runNewQuery.
	 */
	private static final int LOADER_ID = 321;
	/**
	 * Length passed to AxTools.getStrLeftRight when a task title is quoted inside a move or trash
	 * toast.
	 */
	private static final short NBR_OF_CHARACTERS_SHOWN = 20;

	private static final int DRAG_BY_LONG_PRESS = 1;

	/**
	 * Intent extra keys that onEditEvent puts on the intent for ExActivity.
	 */
	public static final String EXTRA_TASK_TOPIC_INDEX        = "extraTaskTopicIndex";
	public static final String EXTRA_TASK_TYPE_INDEX 	     = "extraTaskTypeIndex";
	public static final String EXTRA_TASK_CALENDAR_ID 	     = "extraTaskCalendarId";

	public static final String EXTRA_TASK_MODE 					= "extraTaskMode";
	public static final String EXTRA_TASK_ID 					= "extraTaskId";
	public static final String EXTRA_TASK_POSITION 				= "extraTaskPosition";
	public static final String EXTRA_TASK_POSITION_EVENT_ID 	= "extraTaskPosEventId";
	public static final String EXTRA_TASK_ENABLE_REMOVE_BUTTON 	= "extraTaskEnableRemoveButton";

	/**
	 * Static, so it is shared by every instance. It holds event ids whose delete has been started,
	 * and swapCursor skips those rows so a deleted task disappears even if a requery returns it
	 * before the delete lands. It is cleared in onDestroyView.
	 */
	private static final HashMap<Long,Long> deleteList = new HashMap<> ();
	
	/**
	 * Single backing list shared by the adapter and TxArrViewHelper. swapCursor refills it or
	 * updates its items in place; it is never replaced.
	 */
	private final TxListItems mListItems = new TxListItems ();

	/**
	 * Created lazily by the first runNewQuery and reused for every later query of this fragment.
	 */
	private ExControlRecord.QueryHandler mQuery;
	/**
	 * Runs the batch, update and delete operations. Its completion callbacks requery, so each
	 * write is followed by a reload.
	 */
	private QueryService 	   mService;

	private Context 		mContext;
	private Activity 		mActivity;
	private View            mRootView;

	/**
	 * True until the first onResume, which skips its query because onActivityCreated has just
	 * started one.
	 */
	private boolean mIsJustCreated = true;
	/**
	 * Set by runForceRefreshQuery and cleared when the next query result has been applied. It
	 * makes swapCursor flag every reused item for a log refresh.
	 */
	private boolean mForceRefreshItem = false;

	/**
	 * Current folder: 0 to 8 for a folder tab, or TRASH_INDEX. It is read into the query selection
	 * and is reset from the topic prefs by showCalendarAndTaskType after each query.
	 */
	private int mFolderIndexNbr = 0;
	/**
	 * Set only by newInstance. It identifies this tab for events and is also used as the
	 * calendar_id in the query selection.
	 */
	private int mTopicIndexNbr;

	private TxTabListAdapter mAdapter;
	private TxArrViewHelper  mArrViewHelper;
    private TxTopicPref      mTxTopicPref;

	private View mTrashView;
	/**
	 * Holds the folder tabs followed by the trash view, which is always kept as the last child.
	 */
	private ViewGroup	     mTypeContainer;

    /**
     * Kept in a field so the popup's own item listener can dismiss it.
     */
    private AxPopUpWindow mPopUpWindow;

    @SuppressWarnings("FieldCanBeLocal")
    private CustomDragShadowBuilder mDrawShadowBuilder;

	/**
	 * Requeries with a forced refresh when the observed data changes from elsewhere.
	 */
	private final ContentObserver mObserver = new ContentObserver (new Handler ())
	{
		@Override
		public boolean deliverSelfNotifications() {
			AxDebug.debug (this);
			return false;
		}

		// Self changes are ignored because this fragment's own writes already requery through the
		// QueryService callbacks.
		@Override
		public void onChange(boolean selfChange) {
			AxDebug.debug (this, "selfChange=" + selfChange);
			if (!selfChange)
				runForceRefreshQuery ();
		}
	};

	/**
	 * The topic index becomes both the tab identity returned by getIndexNbr and the calendar_id
	 * used to select rows.
	 */
	public static TxTabList newInstance (int topicIndexNbr)
	{
		AxDebug.info (TAG, "index=" + topicIndexNbr);

		TxTabList f = new TxTabList ();
		f.mTopicIndexNbr = topicIndexNbr;

		return f;
	}

	@Override
	public int getIndexNbr() {
		return mTopicIndexNbr;
	}

	/**
	 * Returns true when no item in moveItems carries this event id, including when moveItems is
	 * empty. The renumbering code uses it to skip the items being moved, since they are placed
	 * separately.
	 */
	private boolean isNoEventInArray (long id, ArrayList<TxListItem> moveItems)
	{
		for (int i = 0; i < moveItems.size (); i++)
		{
			if (id == moveItems.get(i).fEventId)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Folder tabs in folder-index order: entry i is folder i, whatever order they have on screen.
	 * The popup list and drop targets index into it directly.
	 */
	private final ArrayList<MyVerticalTextView> mTextViewArr = new ArrayList<> ();

	@Override
	public MyTopicPrefInterface getTopicPref() {
		return TxTopicPref.getInstance (mContext, mTopicIndexNbr);
	}

	/**
	 * The order matters here. mTxTopicPref, mTypeContainer and mTrashView must exist before
	 * showCalendarAndTaskType picks the folder and builds the tabs, and the adapter and helper
	 * must exist before runNewQuery's callback notifies them.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated (savedInstanceState);

		AxDebug.debug (this, "mTopicIndexNbr=" + mTopicIndexNbr);

		mActivity = getActivity();

		mTxTopicPref = TxTopicPref.getInstance(mContext, mTopicIndexNbr);
        
        mTypeContainer = mRootView.findViewById (R.id.xmlTaskTypeContainer);

        // Handle Trash View
        //---------------------
		mTrashView = mRootView.findViewById (R.id.xmlTrashView);
		ImageView imageTrashView = mTrashView.findViewById (R.id.xmlTrashViewImage);
		// Uses the dark trash image on the white theme and the light image otherwise.
		imageTrashView.setImageResource (MyTheme.sIsWhiteTheme ? R.drawable.img_trash_bk : R.drawable.img_trash_wh);
		
		mTrashView.setOnClickListener (this);
		mTrashView.setOnDragListener (this);

		// Sets mFolderIndexNbr from the saved default folder, so the first query selects the right
		// dtstart range.
		showCalendarAndTaskType (this, mContext);

	    mService = new QueryService (this, mContext);

	    final DragSortListView listView = (DragSortListView)getListView ();
		// Whether a dropped row may become a child of another comes from app prefs, defaulting to
		// allowed.
		listView.setAllowMoveInAndBecomeChild (MyBasePref.getBool (mContext, R.string.txKeyAllowChild, true));
		listView.setAllowSwipeDelete (false);       	// set this value to false to disable swipe remove event

		DragSortController sortController = (DragSortController) listView.getFloatViewManager ();
		// List drags can only begin from the row's more button.
		sortController.setDragHandleId (R.id.xmlDragListMoreButton);

		listView.setDropListener (new DragSortListView.DropListener ()
		{
			@Override
		    public void drop (int from, int to, int target)
		    {
		    	// After a drop, hover with entered false clears any tab highlight without setting
		    	// a new one.
		    	onItemDrop (from, to, target);
				hoverListener.hover (0, 0, false);
		    }
	    });

	    listView.setRemoveListener (new DragSortListView.RemoveListener ()
	    {
			@Override
		    public boolean beforeRemove (int position) {
		    	// A veto here stops the row from being removed while it still has children or
		    	// items from another calendar.
		    	return onItemBeforeRemove (position);
		    }

			@Override
		    public void remove (int position) {
		    	onItemRemove (position);
		    }

	    });

	    listView.setStartListener (new DragSortListView.StartListener ()
	    {
			@Override
		    public void start (int position){
		    	onItemDrag (position);
		    }
	    });

	    listView.setOnItemClickListener (this);
	    listView.setOnItemLongClickListener (this);
	    listView.setHoverListener (hoverListener);

	    listView.setHapticFeedbackEnabled (false);
	    
		// The adapter works on the same mListItems and can start service operations itself.
		mAdapter = new TxTabListAdapter (false, (FragmentActivity)mActivity, this, mService, mListItems);
		setListAdapter (mAdapter);

		mArrViewHelper  = new TxArrViewHelper (mListItems.items, (DragSortListView)getListView(), mAdapter);

		// after the adapter: a query that completes at once notifies it
	    runNewQuery (this, mContext);
    }
    
    /**
     * Inflates the root without a parent, so MATCH_PARENT layout params are set by hand. It also
     * stores mContext and mRootView, which the rest of the lifecycle relies on.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		mContext = inflater.getContext ();

    	mRootView = inflater.inflate (R.layout.tx_main, null);
 	   	mRootView.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Picks the shadow of the separator line by theme.
		Drawable shadowFromRes = ContextCompat.getDrawable(mRootView.getContext(), MyTheme.sIsWhiteTheme
				? R.drawable.gx_shadow_day_mode
				: R.drawable.gx_shadow_nigh_mode);
		mRootView.findViewById (R.id.xmlVerticalLine).setBackground(shadowFromRes);

 	   	mRootView.findViewById (R.id.xmlTaskAddEvent).setOnClickListener (this);
 	   	mRootView.findViewById (R.id.xmlTaskSortDueDate).setOnClickListener (this);
 	   	mRootView.findViewById (R.id.xmlTaskToggleMove).setOnClickListener (this);
 	   	mRootView.findViewById (R.id.xmlTaskPopup).setOnClickListener (this);
 	   	mRootView.findViewById (R.id.xmlTaskDeleteAllChecked).setOnClickListener (this);
		mRootView.findViewById (R.id.xmlTaskRefresh).setOnClickListener (this);
		// A long press on refresh runs a user-requested sync instead of a requery (see
		// onLongClick).
		mRootView.findViewById (R.id.xmlTaskRefresh).setOnLongClickListener (this);

 	   	mRootView.findViewById (R.id.xmlTxProgressBar).setVisibility (View.GONE);

     	return mRootView;
    }
    
    /**
     * Sets alpha only on leaf views and recurses through groups, because alpha on a group and its
     * children would multiply. The trash view uses this to dim to 0.5 when it is not the selected
     * folder.
     */
    private void setTransparent (View rootView, float transparent)
    {
    	if (rootView instanceof ViewGroup)
    	{
    		for (int i = 0; i < ((ViewGroup)rootView).getChildCount (); i++)
    			setTransparent (((ViewGroup)rootView).getChildAt(i), transparent);
    	}
    	else
    		rootView.setAlpha (transparent);
    }

    /**
     * Registers for app events under a key combining the topic index and a constant. Later resumes
     * reapply the allow-child pref, which may have changed in settings, and requery.
     */
    @Override
    public void onResume ()
    {
		super.onResume ();
		AxDebug.debug (this);

		AxEvents.getInstances ().registerEventHandler (getIndexNbr () + MyConst.EVENT_KEY_TAB_TASK_LIST, this);

		// Immediate update when user have change setting of Allow Child from App Preference
		//------------------------------------------------------------------------------------
		if (!mIsJustCreated)
		{
			DragSortListView listView = (DragSortListView)getListView ();
			listView.setAllowMoveInAndBecomeChild (MyBasePref.getBool (mContext, R.string.txKeyAllowChild, true));
			listView.setAllowSwipeDelete (false);

			runNewQuery (this, mContext);
		}
		else
			mIsJustCreated = false;
	}

	@Override
	public void onPause()
	{
		super.onPause ();

		// Hides the "createTask" progress shown by runNewQuery, so it is not left on screen if a
		// query is still pending when the fragment pauses.
		MainActivity.progressHide ("createTask");
	}

	@Override
	public void axHandleEvent (AxEvents.AxEventInfo event)
	{
		// An indexNbr of -1 is a broadcast that every tab handles; any other value is handled only
		// by the tab with that topic index.
		if (event.indexNbr != -1 && event.indexNbr != getIndexNbr ())
			return;

		if (event.eventType == MyConst.AX_TXTABLIST_CHANGE_MAX_TABS)
		{
			showCalendarAndTaskType (this, mContext);
			runForceRefreshQuery ();
		}
		else if (event.eventType == MyConst.AX_EVENT_TYPE_TAB_EDIT)
			showCalendarAndTaskType (this, mContext);
		else if (event.eventType == MyConst.AX_TXTABLIST_TASK_INSERT)
		{
			// intTag is a list position that counts header views. Subtracting the header count
			// gives the item index; for example, intTag 5 with one header gives pos 4. pos stays
			// -1 for broadcasts or when no position is given.
			int headerViewsCount = getListView ().getHeaderViewsCount();

			int intTag = event.intTag;
			int pos = -1;
			if (event.indexNbr != -1 && intTag != -1)
				pos = intTag - headerViewsCount;

			AxDebug.info (this, "position=" + pos + " event.indexNbr=" + event.indexNbr + " headerCount=" + headerViewsCount);

			EventModel m = (EventModel)event.objTag;
			// With a valid pos, assignItemByModel copies the level of the item at pos, so the
			// inserted task matches its neighbour's indentation.
			TxListItem item = assignItemByModel (m, new TxListItem ( ), pos);

			// The helper receives the raw position, headers included, while assignItemByModel used
			// the header-adjusted one.
			mArrViewHelper.onItemInsert (intTag, item);
			mAdapter.notifyDataSetChanged ();
		}
		else if (event.eventType == MyConst.AX_TXTABLIST_TASK_EDIT)
		{
			showCalendarAndTaskType (this, mContext);
			runForceRefreshQuery ();
		}
	}

	@Override
	public long axGetSupportedTypes ()
	{
		return 6912L;
	}

	@Override
	public void axEventsChanged ()
	{
	}

	/**
	 * Removals waiting for their undo toast to close, keyed by RemoveClass instance. The value is
	 * the list position, or -1 for delete-all-checked.
	 */
	private final HashMap<RemoveClass, Integer> removeMap = new HashMap<> ();
	private final CompleteListener mOnRemoveActionCompleteListener = new CompleteListener ()
	{
		@Override
		public void onComplete (RemoveClass rr) {
			// Drops the toast and item references once the removal has finished.
			rr.clean ();

			removeMap.remove (rr);
			// Refreshes only after the last pending removal, so a requery cannot bring back rows
			// that other open undo toasts have hidden only on screen.
			if (removeMap.size () == 0)
				runForceRefreshQuery ();
		}
	};

	@Override
	public void onDestroyView ()
	{
		// Clears the shared static pending-delete set together with this view.
		deleteList.clear ();

		super.onDestroyView ();
	}

	@Override
    public void onClick (View v)
    {
		AxDebug.debug (this);

		// Folder tabs and the trash view share one handler that switches folder; every other view
		// is dispatched by its id.
		if (v instanceof MyVerticalTextView || v.equals (mTrashView))
			onClickJobType (v, false);
		else
		{
			switch (v.getId())
			{
				case R.id.xmlTaskAddEvent:
					onClickNewTask (-1);
					break;

				case R.id.xmlTaskToggleMove:
					DragSortController sortController = (DragSortController) ((DragSortListView)getListView ()).getFloatViewManager ();
					TxTabListAdapter adapter = (TxTabListAdapter)getListAdapter ();
					// The toggle image shows the mode being left, and the drag init mode switches
					// between 0 and 2 with the move mode.
					boolean oldMode = adapter.mIsInMoveMode;
					int imgToChange = oldMode
							? R.drawable.svg_mnu_move_grey
							: R.drawable.svg_mnu_move_white;
					((AxImageView)mRootView.findViewById (R.id.xmlTaskToggleMove)).setToggleImage (imgToChange);
					adapter.mIsInMoveMode = !oldMode;

					if (!oldMode)
					{
						AxToast.toast (AxToast.MsgType.DETAIL, mContext, getString (R.string.txCanMoveItem));
						sortController.setDragInitMode (0);
					}
					else
						sortController.setDragInitMode (2);

					adapter.notifyDataSetChanged ( );
					break;

				case R.id.xmlTaskRefresh:
					// Ignored while removals are pending, for the same reason as the completion
					// listener above.
					if (removeMap.size () == 0)
					{
						runForceRefreshQuery ();
					}
					break;
				case R.id.xmlTaskSortDueDate:
					Intent intent = new Intent(mContext, TxDueDateActivity.class);
					mContext.startActivity (intent);
					break;

				case R.id.xmlTaskPopup:
					// The dialog lists folder names in folder-index order, so the chosen "which"
					// indexes mTextViewArr directly.
					AlertDialog.Builder builder = new AlertDialog.Builder (mContext);
					builder.setTitle (R.string.txTypeListTitle);
					final ArrayAdapter<CharSequence> arrayAdapter =
						new ArrayAdapter<CharSequence> (mActivity, android.R.layout.simple_list_item_1);

					for (int i = 0; i < mTextViewArr.size(); i++)
						arrayAdapter.add (mTextViewArr.get(i).getText());

					builder.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener ()
						{ public void onClick (DialogInterface dialog, int which) { dialog.dismiss(); } });

					builder.setAdapter (arrayAdapter, new DialogInterface.OnClickListener ()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (mTextViewArr.get (which) != null)
							{
								onClickJobType (mTextViewArr.get (which), false);
								dialog.dismiss ();
							}
						}
					});
					builder.show ();
					break;

				case R.id.xmlTaskDeleteAllChecked:
				{
					// Counts checked items first so an empty selection only shows a warning. The
					// button is visible only in the trash folder (see runNewQuery), so the
					// RemoveClass below runs in trash-delete mode.
					int count = 0;
					for (int i = 0; i < mListItems.items.size(); i++)
					{
						TxListItem item = mListItems.items.get(i);
						if (item.fChecked)
							count++;
					}

					if (count == 0)
						AxToast.toast (AxToast.MsgType.WARN, mActivity, R.string.MsgNoRecord);
					else
					{
						MyAlert.show (mContext, getString (R.string.txDeleteAllChecked), new DialogInterface.OnClickListener () {
								@Override
								public void onClick (DialogInterface dialog, int which) {
									// A null item with position -1 makes RemoveClass collect every
									// checked item itself and take them off the list.
									RemoveClass rr = new RemoveClass (mTopicIndexNbr, mFolderIndexNbr, null, -1, mOnRemoveActionCompleteListener);
									removeMap.put (rr, -1);
								}
							}, MyAlert.CANCEL_LISTENER);
					}
					break;
				}
			}
		}
    }
    
    /**
     * Highlights the tab that was hit and records its index as the folder, or TRASH_INDEX for the
     * trash view. The trash drops to half alpha when it is not selected.
     */
    private void onClickJobType (View v, boolean showRenameDialog)
    {
		// Taken before the loop, which overwrites mFolderIndexNbr, so a real folder change can be
		// detected.
		final int saveFolderIndexNbr = mFolderIndexNbr;

    	for (int i = 0; i < mTextViewArr.size(); i++)
    	{
    		if (v.equals (mTextViewArr.get (i)))
    		{
    			mFolderIndexNbr = i;
    			setTaskTypeAppearance (mTextViewArr.get (i), true);
    		}
    		else
    			setTaskTypeAppearance (mTextViewArr.get (i), false);
    	}
    	
    	if (v.equals (mTrashView))
    		mFolderIndexNbr = TRASH_INDEX;

    	setTransparent (mTrashView, v.equals (mTrashView) ? 1.0f : 0.5f);

    	v.invalidate ();

    	Context context = mContext;

    	if (mFolderIndexNbr != - 1)
    	{
    		// Only a real change saves the default folder and requeries. Clicking the current tab
    		// just repaints it.
    		if (saveFolderIndexNbr != mFolderIndexNbr)
    		{
				mTxTopicPref.setDefaultFolderNbr(mFolderIndexNbr);
    			runNewQuery (this, context);
    		}

    		if (showRenameDialog)
    		{
    			// The index is captured now because the delayed rename must act on the tab that
    			// was long-pressed, even if the folder changes within the 500 ms delay.
    			final short index = (short)mFolderIndexNbr;
    			
                AxTools.runLater (500L, new Runnable ()
                {
                    public void run() {
    			    	onClickRenameTaskTypeTitle (index);
                    }
                });
    		}
		}
    }

    /**
     * Opens an input dialog prefilled with the folder's current name. On confirm it saves the new
     * name, sends a tab-edit event so tabs are rebuilt from the record, and starts a non-user
     * sync.
     */
    private void onClickRenameTaskTypeTitle (final short index)
    {
    	if (index == -1)
    		return;

    	final Context context = mContext;

		ExControlRecord.TxControlRecord r = ExControlRecord.getTxControlRecord (context, mTopicIndexNbr);
    	final String title = getString (R.string.txPref_rename_task_type);
    	
    	MyDialogInput.show (mActivity, title, new MyDialogInput.Callback ()
		{
				@Override
				public boolean ready(DialogInterface dialog, String s) {
					ExControlRecord.setTxControlRecord (getActivity (), mTopicIndexNbr, index, s);
					AxEvents.getInstances ().sendEvent (new AxEvents.AxEventInfo (this, mTopicIndexNbr, MyConst.AX_EVENT_TYPE_TAB_EDIT,  TxTabList.class.getSimpleName ()));
					syncTask (false);
					return true;
				}
			},
			r.folderNameArr.get (index), true);
    }
    
	/**
	 * Vibrates on every long press. Refresh starts a user sync, and a tab or the trash is selected
	 * and opens the rename dialog. Other views return false, leaving the event unconsumed.
	 */
	@Override
	public boolean onLongClick (View v)
	{
		AxDebug.debug (this, "Vibrate");

		AxTools.vibrate (getActivity ());

		if (v.getId () == R.id.xmlTaskRefresh) {
			syncTask (true);
			return true;
		}

		if (v instanceof MyVerticalTextView || v.equals (mTrashView))
		{
			onClickJobType (v, true);
			return true;
		}

		return false;
	}
    
	@Override
	public void onItemClick (AdapterView<?> adapterView, View v, final int position, long arg3)
	{
		DragSortListView listView = (DragSortListView)getListView ();

		// A tap on the drag handle opens the insert/remove popup instead of the editor. It does
		// nothing when the adapter shows due dates only or is in move mode.
		if (listView.isHitDragHandle ())
		{
			TxTabListAdapter adapter = (TxTabListAdapter)getListAdapter ();
			if (adapter.mShowDueDateOnly || adapter.mIsInMoveMode)
				return;

			String[] list = {mContext.getString (R.string.gxWordInsertRecord), mContext.getString (R.string.gxWordRemoveRecord)};

			View moreButton = v.findViewById (R.id.xmlDragListMoreButton);
			mPopUpWindow = new AxPopUpWindow(R.id.xmlMainContentDimBackground, moreButton, mActivity, list, new AdapterView.OnItemClickListener ()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
					if (index == 0)
					{
						// New tasks cannot be inserted into the trash, so insert only warns there.
						if (mFolderIndexNbr == TRASH_INDEX)
							AxToast.toast (AxToast.MsgType.WARN, mActivity, R.string.txCannotInsertInTrash);
						else
							onClickNewTask (position);
					}
					else if (index == 1)
						onItemRemove (position);

					mPopUpWindow.dismiss ();
				}
			});
			mPopUpWindow.show (moreButton);
			return;
		}

		// Rows in the trash cannot be opened for editing.
		if (mFolderIndexNbr == TRASH_INDEX)
		{
			AxToast.toast (AxToast.MsgType.WARN, mActivity, R.string.txCannotInsertInTrash);
			return;
		}

		AxDebug.debug (this, "position=" + position);

		// The editor's remove button is enabled only when the row has no children and no items
		// from another calendar.
		boolean isAllowEditting = mArrViewHelper.containChildOrOtherCalendar(position) == 0;

		onEditEvent (-1, -1, mListItems.items.get(position).fEventId, isAllowEditting);

	}

	/**
	 * Long presses on the drag handle are left to the list, returning false. Elsewhere a long
	 * press inserts a new task at the pressed row, except in the trash.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l)
	{
		DragSortListView listView = (DragSortListView)getListView ();
		DragSortController sortController = (DragSortController)listView.getFloatViewManager ();

		if (sortController.mIsHitDragHandle)
			return false;

		if (mFolderIndexNbr == TRASH_INDEX)
		{
			AxToast.toast (AxToast.MsgType.WARN, mActivity, R.string.txCannotInsertInTrash);
			return false;
		}

		AxDebug.debug (this, "Vibrate");
		AxTools.vibrate (mContext);

		onClickNewTask (position);

		return true;
	}

	/**
	 * On API 23 and later, the runtime READ_CALENDAR permission must be granted, or the user gets
	 * a toast and nothing opens. Position -1 creates an unanchored task; otherwise the
	 * header-adjusted row supplies the anchor event id.
	 */
	public void onClickNewTask (int position)
	{
		AxDebug.debug (this, "position=" + position);

		if (Build.VERSION.SDK_INT >= 23)
		{
			if (ContextCompat.checkSelfPermission (getContext (), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
			{
				AxToast.toast (AxToast.MsgType.INFO, getActivity (), R.string.gxAppPref_NoCalendarPermission);
				return;
			}
		}

		if (position == -1)
			onEditEvent (-1, -1, -1, false);
		else
		{
			int itemIndex = position - getListView ().getHeaderViewsCount ();
			onEditEvent (position, mListItems.items.get(itemIndex).fEventId, -1, false);
		}
	}

	/**
	 * Packs the folder, target event, anchor position and anchor event id into ExActivity's
	 * extras. The calendar id is always -1. The activity starts it, so the REQUEST_EVENT result
	 * goes to the host activity.
	 */
	private void onEditEvent (int eventPosition, long id, long eventId, boolean isAllowEditting)
	{
		AxDebug.debug (this);
		Intent intent = new Intent (mContext, ExActivity.class);
		intent.putExtra (EXTRA_TASK_MODE, true);
		intent.putExtra (EXTRA_TASK_TOPIC_INDEX, mTopicIndexNbr);
		intent.putExtra (EXTRA_TASK_TYPE_INDEX, mFolderIndexNbr);
		intent.putExtra (EXTRA_TASK_ID, eventId);
		intent.putExtra (EXTRA_TASK_POSITION, eventPosition);
		intent.putExtra (EXTRA_TASK_POSITION_EVENT_ID, id);
		intent.putExtra (EXTRA_TASK_CALENDAR_ID, -1);
		intent.putExtra (EXTRA_TASK_ENABLE_REMOVE_BUTTON, isAllowEditting);

        mActivity.startActivityForResult (intent, MyConst.REQUEST_EVENT);
    }

    private void onItemDrag(int position)
	{
		mArrViewHelper.dragStart (position);
	}

	private boolean onItemBeforeRemove (final int position)
	{
		// A count above zero vetoes the swipe removal. The toast explains why, and notifying
		// redraws the row that the list already started to hide.
		int count = mArrViewHelper.containChildOrOtherCalendar (position);
		boolean allowToContinue = (count == 0);
		if (!allowToContinue)
		{
			Toast.makeText (getListView ().getContext (), R.string.gxWordRemoveChildFirst, Toast.LENGTH_SHORT).show ();
			mAdapter.notifyDataSetChanged ();
		}

		return allowToContinue;
    }

	/**
	 * Registers the removal, whose constructor shows the undo toast, then takes the row off screen
	 * at once. The data change happens only when the toast is dismissed without undo.
	 */
	public void onItemRemove (final int position)
	{
		RemoveClass rr = new RemoveClass (mTopicIndexNbr, mFolderIndexNbr, mListItems.items.get (position), position, mOnRemoveActionCompleteListener);
		removeMap.put (rr, position);

		mArrViewHelper.onItemRemove (position);
    }

    private void onItemDrop (int position, int newPosition, int header)
    {
		AxDebug.debug (this);

		// Out-of-boundary means the row was released outside the list, so the release point is
		// hit-tested against the trash first and then the folder tabs.
		if (mArrViewHelper.getIsOutOfBoundary ())
		{
			View foundTypeTab = null;
			int[] loc = mArrViewHelper.getActionUpLocation ();

			View vv = mRootView.findViewById (R.id.xmlTrashView);
			foundTypeTab = getSelectTaskTypeView (vv, loc[0], loc[1], null);
			if (foundTypeTab == null)
			{
				vv = mRootView.findViewById (R.id.xmlTaskTypeContainer);
				foundTypeTab = getSelectTaskTypeView (vv, loc[0], loc[1], foundTypeTab);
			}

			if (foundTypeTab != null)
			{
				// Dropping on the trash from a non-trash folder moves the task there at once,
				// without an undo toast. Dropping on the trash while already in it does nothing.
				if (foundTypeTab.equals (mTrashView) && mFolderIndexNbr != TRASH_INDEX)
				{
					String desc = getString (R.string.txMoveToTrash);

					String s1 = AxTools.getStrLeftRight(mListItems.items.get (position).fTitle, NBR_OF_CHARACTERS_SHOWN, true, true);
					String s2 = s1 + " " + desc;

					AxToast.toast (AxToast.MsgType.INFO, mActivity, s2);

					runChangeTaskTypeQuery (mListItems.items.get (position), mTopicIndexNbr, mFolderIndexNbr, TRASH_INDEX, null, null);

					mArrViewHelper.onItemRemove (position);
				}
				else if (foundTypeTab instanceof MyVerticalTextView)
				{
					// R.id.TAG_INDEX holds the folder index set in showCalendarAndTaskType.
					// Dropping onto the current folder is ignored.
					int destIndex = (Integer)foundTypeTab.getTag (R.id.TAG_INDEX);
					if (mFolderIndexNbr != destIndex)
					{
						String desc = getString (R.string.txMoveTo) + "'" + mTextViewArr.get (destIndex).getText () + "'";
						String s1 = AxTools.getStrLeftRight(mListItems.items.get (position).fTitle, NBR_OF_CHARACTERS_SHOWN, true, true);

						String s2 = s1 + " " + desc;
						AxToast.toast (AxToast.MsgType.INFO, mActivity, s2);

						runChangeTaskTypeQuery (mListItems.items.get (position), mTopicIndexNbr, mFolderIndexNbr, destIndex, null, null);

						mArrViewHelper.onItemRemove (position);
					}
				}
			}
		}
		else
		{
			// A drop inside the list first asks the helper whether the move is allowed. The
			// in-memory order changes only if runMoveQuery prepared the dtstart updates.
			if (!mArrViewHelper.allowMove (position, newPosition, header))
				return; 
			
			boolean result = runMoveQuery (position, newPosition, header);
			if (result)
				mArrViewHelper.dragDrop (position, newPosition, header);
	
			mAdapter.notifyDataSetChanged ();
		}
    }

	/**
	 * Walks the views under rootView and resets each visited view's background to transparent,
	 * which clears old hover highlights. Views are hit-tested with testOnScreen only while nothing
	 * has been found, and a non-null foundTypeTab passed in is carried through and returned. The
	 * trash view is handled as a single view, even if it is a group.
	 */
	private View getSelectTaskTypeView (View rootView, int locX, int locY, View foundTypeTab)
	{
		if (rootView instanceof ViewGroup && !rootView.equals (mTrashView))
		{
			for (int i = 0; i < ((ViewGroup)rootView).getChildCount(); i++)
			{
				View v = ((ViewGroup)rootView).getChildAt (i);
				v.setBackgroundColor (Color.TRANSPARENT);

				if (foundTypeTab == null)
				{
					foundTypeTab = testOnScreen (v, locX, locY);
					if (foundTypeTab == null && v instanceof ViewGroup)
						foundTypeTab = getSelectTaskTypeView (((ViewGroup)v), locX, locY, v);
				}
			}
		}
		else
		{
			rootView.setBackgroundColor (Color.TRANSPARENT);
			if (foundTypeTab == null)
				foundTypeTab = testOnScreen (rootView, locX, locY);
		}

		return foundTypeTab;
	}

	/**
	 * On every hover move, clears highlights on the trash and tabs and then highlights the tab
	 * under the pointer while the pointer is inside. The trash is checked first, so its match is
	 * carried through the tab check.
	 */
	private final DragSortListView.HoverListener hoverListener = new DragSortListView.HoverListener ()
    {
		@Override
		public void hover(int locX, int locY, boolean entered) {
			View foundTypeTab = null;

			foundTypeTab = getSelectTaskTypeView (mTrashView, locX, locY, foundTypeTab);
			foundTypeTab = getSelectTaskTypeView (mTypeContainer, locX, locY, foundTypeTab);
			if (entered && foundTypeTab != null)
				foundTypeTab.setBackgroundColor(Color.LTGRAY);
		}
         
    };

	/**
	 * Compares screen coordinates against the view's screen rectangle, edges included; for
	 * example, a view at x 100 with width 50 accepts x from 100 to 150. Only the trash view or a
	 * folder tab counts as a hit.
	 */
	private View testOnScreen (View v, int locX, int locY)
	{
		View foundTypeTab = null;
		int[] locO = { 0, 0 };
		v.getLocationOnScreen (locO);

		if (locX >= locO[0] && locX <= locO[0] + v.getWidth ())
		{
			if (locY >= locO[1] && locY <= locO[1] + v.getHeight ())
			{
				if (v.equals(mTrashView) || v instanceof MyVerticalTextView)
				{
					foundTypeTab = v;
				}
			}
		}

		return foundTypeTab;
	}

  /**
   * Items are ordered by dtstart ascending, so a move is done by giving the moved items and their
   * neighbours new dtstart values. header is the target row; when it equals the source it steps
   * back one row. A header outside the list means the drop lands at the bottom of a level and is
   * marked as -1.
   */
  private boolean runMoveQuery (int position, int newPosition, int header)
  {
    if (position == header)
    	header--;

    boolean isAtTheInsertedLevelBottom = (header < 0) || (header >= mListItems.items.size());

    if (isAtTheInsertedLevelBottom)
      header = -1;
    
    int levelDiff = mArrViewHelper.getLevelDiff (position, newPosition, isAtTheInsertedLevelBottom, header);
 
    ArrayList<TxListItem> movedItems = mArrViewHelper.getMoveItems ();
    ArrayList<PendingChange> pendingChangeArr = new ArrayList<PendingChange> ();

    long time = 0;

	long defaultTimeTaskDtstartEnd = 3000;	// MAX 3000 ms

    // Drop at the very top: the moved items are placed 3000 ms apart, ending just before the first
    // item. For example, a first dtstart of 100000 with two moved items gives 94000 and 97000. If
    // that start is before the folder's begin time, the whole folder is renumbered.
    if (newPosition == 0 && isAtTheInsertedLevelBottom)	// moved to the top of the list
    {
		time = mListItems.items.get (0).dtstart;
		time -= defaultTimeTaskDtstartEnd * movedItems.size ();
		time = ExTaskHelper.noMillsec (time);

		if (time < ExControlRecord.getTasksBegTime (mFolderIndexNbr))
		{
			runReindexEventsAtStart (levelDiff);
			return true;
		}

    	for (int i = 0; i < movedItems.size (); i++)
    	{
    		TxListItem item = movedItems.get(i);
    		PendingChange pc = new PendingChange (item.fEventId, item.dtstart, item, levelDiff);

			pc.newDtstart = time;
    		pendingChangeArr.add (pc);
    		time += defaultTimeTaskDtstartEnd;
    	}

    	runUpdateMovedQuery (pendingChangeArr);
    	return true;
    }
    else if (isAtTheInsertedLevelBottom)
    {
    	// When moving downward, the source row's removal shifts the target up one, so the index is
    	// decremented.
    	if (position > newPosition)
    	  newPosition--;
    }
    else
    	newPosition = header;

    //------ handle within the same level
    //----------------------------------

    TxListItem item = mListItems.items.get(newPosition);
    long oldTime = item.dtstart;

    AxDebug.info (this, "move to item=" + item.fTitle + " pos=" + newPosition + " dtstart=" + oldTime);
	pendingChangeArr.add (new PendingChange (item.fEventId, item.dtstart, item, 0));		// add old one, cause be recorded, but got no dtstart to change

    for (int i = 0; i < movedItems.size (); i++)
    {
    	item = movedItems.get(i);
    	pendingChangeArr.add (new PendingChange (item.fEventId, item.dtstart, item, levelDiff));
    }

    // Walks the rows after the anchor and adds each non-moved one as a pending change until one
    // lies more than (pending count × 1000) ms after the anchor, leaving at least one second per
    // slot.
    long nextTimeStamp = -1;

    for (int i = newPosition + 1; i < mListItems.items.size(); i++)
    {
    	item = mListItems.items.get(i);

    	if (isNoEventInArray(item.fEventId, movedItems)
    			&& item.fEventId != mListItems.items.get(newPosition).fEventId)
    	{
    		// test if enough space for change
			pendingChangeArr.add (new PendingChange (item.fEventId, item.dtstart, item, 0));		// set levelDiff == 0 cause its not to be changed

			if (item.dtstart - oldTime > (pendingChangeArr.size ()) * 1000)
            {
    			// found enough space for change
				nextTimeStamp = item.dtstart;
            	break;
            }
    	}
    }

    // No gap was found, so the end is set 3000 ms past the last item. If that passes the folder's
    // end time, the whole folder is renumbered instead.
    if (nextTimeStamp == -1)
    {
		nextTimeStamp = mListItems.items.get (mListItems.items.size () - 1).dtstart + defaultTimeTaskDtstartEnd;
		if (nextTimeStamp > ExControlRecord.getTasksEndTime (mFolderIndexNbr))
    	{
    		runReindexEventsAtPosition (newPosition, levelDiff);
        	return true;
    	}
    }

    // Spreads the pending changes evenly from the anchor's time to the gap, capped at 3000 ms per
    // step, and the anchor keeps its own time at i = 0. For example, anchor 10000, one moved item
    // and next item at 20000 give three changes: step 10000 / 2 = 5000, capped to 3000, so the
    // times are 10000, 13000 and 16000.
    time = (nextTimeStamp - oldTime) / (pendingChangeArr.size () - 1);
    time = ExTaskHelper.noMillsec (time);

    // A step under one second would break the ordering, so nothing is written and false tells
    // onItemDrop not to apply the in-memory move.
    if (time < 1000)
    {
      AxDebug.fix (this, "Fatal Error: Should not happened");
      return false;
    }

	if (time > defaultTimeTaskDtstartEnd)
		time = defaultTimeTaskDtstartEnd;

    for (int i = 0; i < pendingChangeArr.size(); i++)
    {
    	PendingChange pc = pendingChangeArr.get(i);
    	pc.newDtstart = oldTime + time * i;
    }

    runUpdateMovedQuery (pendingChangeArr);

    return true;
  }

  /**
   * Integer.MAX_VALUE tells runReindexEventsAtPosition to put the moved items first.
   */
  private void runReindexEventsAtStart (int levelDiff)
  {
    runReindexEventsAtPosition (Integer.MAX_VALUE, levelDiff);
  }

  /**
   * Rewrites the dtstart of every item in the folder, 3000 ms apart, in the order: rows up to and
   * including the target, then the moved items with their level change, then the remaining rows.
   * The block is centred on the folder's mid time; for example, four moved items start 6000 ms
   * before it.
   */
  private void runReindexEventsAtPosition (int position, int levelDiff)
  {
	  ArrayList<PendingChange> pendingChangeArr = new ArrayList<PendingChange> ();
	  TxListItem item;

	  ArrayList<TxListItem> movedItems = mArrViewHelper.getMoveItems ();

	  long timeBeg = ExControlRecord.getTasksMidTime (mFolderIndexNbr);
	  timeBeg -= 3000 * movedItems.size ()/2;

	  timeBeg = ExTaskHelper.noMillsec (timeBeg);

	  if (position == Integer.MAX_VALUE)			// at the beginning
		  position = -1;
	  else
	  {
		  for (int i = 0; i < position + 1; i++)	// old item above current position (dest)
		  {
			  item = mListItems.items.get (i);

			  if (isNoEventInArray (item.fEventId, movedItems))
			  {
				  addPendingChange (pendingChangeArr, item, 0, timeBeg);
				  timeBeg += 3000;
			  }
		  }
	  }

	  for (int i = 0; i < movedItems.size (); i++)				// current inserted
	  {
		  item = movedItems.get (i);
		  addPendingChange (pendingChangeArr, item, levelDiff, timeBeg);
		  timeBeg += 3000;
	  }

	  for (int i = position + 1; i < mListItems.items.size (); i++)	// old item below current position (dest) to end
	  {
		  item = mListItems.items.get (i);
		  if (isNoEventInArray (item.fEventId, movedItems))
		  {
			  addPendingChange (pendingChangeArr, item, 0, timeBeg);
			  timeBeg += 3000;
		  }
	  }

	  runUpdateMovedQuery (pendingChangeArr);
  }

  private void addPendingChange (ArrayList<PendingChange> pendingChangeArr, TxListItem item, int levelDiff, long timeBeg)
  {
    PendingChange pc = new PendingChange (item.fEventId, item.dtstart, item, levelDiff);
	pc.newDtstart = timeBeg;

    pendingChangeArr.add (pc);
  }

  	/**
  	 * One planned row update. levelDiff is subtracted from the item's level, and 0 means the level
  	 * is unchanged.
  	 */
  	private static class PendingChange
  	{
    	public final long eventId;
    	public final long oldDtstart;
    	public long newDtstart;
		public final TxListItem item;
		public final int levelDiff;

		public PendingChange(long eventId, long oldDtstart, TxListItem item, int levelDiff)
		{
      		this.eventId     = eventId;
      		this.oldDtstart  = oldDtstart;
      		this.item        = item;
      		this.levelDiff   = levelDiff;
		}
  	}
  
  /**
   * Builds one provider update per row that changes, matched by _id. dtstart is written only when
   * it differs. A level change first updates the in-memory item (for example, level 2 with
   * levelDiff 1 becomes 1) and then rewrites its JSON description. Everything is sent as a single
   * batch, even an empty one, and its onBatchDone requeries.
   */
  private void runUpdateMovedQuery (ArrayList <PendingChange> pendingChangeArr)
  {
    AsyncQueryService service = mService;
    PendingChange pc;
    
    ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation> ();

    for (int i = 0; i < pendingChangeArr.size(); i++)
    {
      pc = pendingChangeArr.get(i);

      if (pc.oldDtstart == pc.newDtstart && pc.levelDiff == 0)
      {
        AxDebug.info (this, "fEventId=" + pc.eventId + " NO CHANGE from=" + pc.oldDtstart + " to=" + pc.newDtstart + " fLevel= fTitle=" + pc.item.fTitle );
        continue;
      }

      ContentValues cv = new ContentValues ();

      if (pc.oldDtstart != pc.newDtstart)
          cv.put ("dtstart", pc.newDtstart);

      int fLevel = -1;
      if (pc.levelDiff != 0)
      {
          fLevel = pc.item.fLevel - pc.levelDiff;
          pc.item.fLevel = fLevel;
          cv.put ("description", TxTaskJson.item2String (pc.item));
      }

      ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate (TxContentProvider.gGetUri ());
      op.withValues (cv);
      op.withSelection ("_id=" + pc.eventId, null);

      operationList.add (op.build ());

      AxDebug.info (this, "fEventId=" + pc.eventId + " update from=" + pc.oldDtstart + " to=" + pc.newDtstart + " fLevel=" + (fLevel != -1 ? fLevel : "") + " fTitle=" + pc.item.fTitle );
    }
    
    service.startBatch (service.getNextToken (), null, TxContentProvider.gGetUri ().getAuthority (), operationList, 0);

    pendingChangeArr.clear ();
  }

  /**
   * Records the id in deleteList before the delete starts, so any requery hides the row. The
   * delete uses the item's own URI, and onOperationDone requeries.
   */
  private void runRemoveQuery (TxListItem item)
  {
	  AxDebug.debug (this);

	  deleteList.put (item.fEventId, item.fEventId);

	  Uri delUri = ContentUris.withAppendedId (TxContentProvider.gGetUri (), item.fEventId);
	  mService.startDelete (mService.getNextToken (), null, delUri, null, null, 0);
  }

	/**
	 * A folder is a dtstart range, taken from ExControlRecord for typeNbr, inside the topic's
	 * calendar, and only rows whose title starts with ":::" are task rows. The values are
	 * concatenated into the SQL text, with no selection arguments.
	 */
	public static String getQuerySelectionByTopicIndex(int topicNbr, int typeNbr)
	{
		String title = ":::%";

		long time1 = ExControlRecord.getTasksBegTime (typeNbr);
		long time2 = ExControlRecord.getTasksEndTime (typeNbr);

		String queryStr =
            "(dtstart >= " + time1 + " AND dtstart <= " + time2 + ")" +
            " "	+
            " AND (calendar_id = " + topicNbr + ") " +
            " AND (title LIKE '" + title + "' " + ")";

		AxDebug.info ("Static queryStr=", queryStr);

		return queryStr;
	}

	/**
	 * Static so that the static query callback can call it. It restores the saved folder and
	 * clamps a non-trash index into the existing names; for example, a saved 5 with three names
	 * becomes 0. It then rebuilds at most 9 folder tabs in front of the trash view.
	 */
	private static void showCalendarAndTaskType (final TxTabList tabList, final Context context)
  	{
		ExControlRecord.TxControlRecord txCntlRec = ExControlRecord.getTxControlRecord (context, tabList.mTopicIndexNbr);

	    int index1 = tabList.mTxTopicPref.getDefaultFolderNbr();
		tabList.mFolderIndexNbr = index1;

		if (tabList.mFolderIndexNbr != TRASH_INDEX)
		{
	      if (tabList.mFolderIndexNbr > txCntlRec.folderNameArr.size() - 1)
	          tabList.mFolderIndexNbr = 0;
	    
	      if (tabList.mFolderIndexNbr < 0)
	        tabList.mFolderIndexNbr = 0;
		}

	    // Removes every child except the last one, so the trash view stays in place.
	    if (tabList.mTypeContainer.getChildCount () > 1) 	// last child is the trash view
	    	tabList.mTypeContainer.removeViews (0, tabList.mTypeContainer.getChildCount () - 1);

	    tabList.mTextViewArr.clear ();

	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    
	    int count = Math.min(9, txCntlRec.folderNameArr.size());

	    for (int i = 0; i < count; i++)
	    {
	    	MyVerticalTextView tv = new MyVerticalTextView(tabList.mRootView.getContext());
			tv.setText (txCntlRec.folderNameArr.get(i));
			tv.setLayoutParams (lp);

			tv.setTag (R.id.TAG_INDEX, i);	// for drop
			tv.setOnClickListener (tabList);
			tv.setOnLongClickListener (tabList);
			tv.setOnDragListener (tabList);
			
			tabList.setTaskTypeAppearance (tv, i == tabList.mFolderIndexNbr);

			tabList.mTextViewArr.add (tv);
	    }

	    tabList.setTransparent (tabList.mTrashView, tabList.mFolderIndexNbr == TRASH_INDEX ? 1.0f : 0.5f);

		// The saved order is a comma list of folder indices. It is used only if it has one entry
		// per tab and contains every index from 0 to count - 1: "2,0,1" is accepted for three
		// tabs, but "0,0,1" is rejected because 2 is missing. Non-numeric entries are skipped
		// during the check.
		String s = tabList.mTxTopicPref.getFolderTabsOrder();
		String[] tabOrderArr = s.split (",");
			  
		boolean isValid = tabOrderArr.length == tabList.mTextViewArr.size();
		int value;

		for (int i = 0; isValid && i < count; i++)
		{
			isValid = false;

			for (String sa : tabOrderArr)
			{
				try
				{
					value = Integer.valueOf (sa);
					boolean valid = value == i;
					if (valid)
					{
						isValid = true;
						break;
					}
				}
				catch (Exception e) {}
			}

			if (!isValid)
			{
				AxDebug.fix (TAG, "Invalid tabOrderStr=" + s);
				break;
			}
		}

		if (isValid)
		{
			for (String saVariable : tabOrderArr)
			{
				value = Integer.valueOf (saVariable);

				tabList.mTypeContainer.addView (tabList.mTextViewArr.get (value), tabList.mTypeContainer.getChildCount () - 1);	// -1 for trash view
			}
		}
		else
			for (int i = 0; i < count; i++)
				tabList.mTypeContainer.addView (tabList.mTextViewArr.get (i), tabList.mTypeContainer.getChildCount () - 1);		// -1 for trash view

		// After 1500 ms, and only once per scroll view (the tag marks it done), scrolls the tab
		// strip to the bottom when the selected folder is among the last three tabs. The trash
		// index gives a negative difference, so it also scrolls.
		AxTools.runLater (1500L, new Runnable() {

			public void run() {
				final ScrollView scrollView = (ScrollView) tabList.mRootView.findViewById (R.id.xmlTaskTypeScrollView);

				if (scrollView.getTag( ) == null)
				{
					scrollView.setTag (0);

					if (tabList.mTextViewArr.size( ) - tabList.mFolderIndexNbr <= 3)
						scrollView.smoothScrollTo (0, ((ViewGroup) tabList.mRootView.findViewById (R.id.xmlTaskTypeContainer)).getHeight ( ));
				}
			}
		});
    }

  /**
   * Selected tabs use the theme's contrast colour and style 1, others light grey and style 0. The
   * resulting text colour is also stored under the R.id.color tag.
   */
  private void setTaskTypeAppearance (MyVerticalTextView view, boolean isSelected)
  {
    final int c = ContextCompat.getColor(view.getContext(), MyTheme.sIsWhiteTheme ? R.color.black : R.color.white);
    view.setTextColor (isSelected ? c : ContextCompat.getColor(view.getContext ( ), R.color.lightGrey));
    view.setTypeface (isSelected ? 1 : 0, c);

    view.setTag (R.id.color, view.getTextColor());
  }
  
  /**
   * A null cursor leaves the lists untouched. If the row count equals the current list size, the
   * existing items are updated in place by read order and keep their identity. Only those whose
   * original field string changed, or all of them when forceRefresh is set, are flagged for a log
   * refresh. Otherwise the list is cleared and rebuilt.
   */
  public static void swapCursor(boolean forAllTaskWithDate, Cursor cursor, TxListItems listItems, TxListItems listDueDateItems, boolean forceRefresh)
  {
    if (cursor != null)
    {
    	boolean notNeedToClear = cursor.getCount () == listItems.items.size ();
    	
        if (!notNeedToClear)
        	listItems.items.clear ();
        
        if (listDueDateItems != null)
        	listDueDateItems.items.clear ();

        int indexId 		 = cursor.getColumnIndex (CalendarContract.Events._ID);
        int indexTitle 	     = cursor.getColumnIndex (CalendarContract.Events.TITLE);
        int indexDtstart 	 = cursor.getColumnIndex (CalendarContract.Events.DTSTART);
        int indexDescription = cursor.getColumnIndex (CalendarContract.Events.DESCRIPTION);
        int indexCalendarId  = cursor.getColumnIndex (CalendarContract.Events.CALENDAR_ID);
        
  		AxDebug.info (TAG, "nbr of records loaded=" + cursor.getCount ());

        long id;
        int readIndex = 0;

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
        	id = cursor.getLong (indexId);

        	// Rows with a delete in progress are skipped in both the rebuild and the in-place
        	// paths.
        	if (!deleteList.containsKey (id))
        	{
		        TxListItem r = new TxListItem();
		        r.fEventId    	 = id;
		        r.dtstart 		 = cursor.getLong (indexDtstart);
		        r.calendarId     = cursor.getInt (indexCalendarId);
		        
	          	// get for assemble title / desctiption
		        String originalTitle 			= cursor.getString (indexTitle);
		        String descr 					= cursor.getString (indexDescription);

			    // get for right display
		        TxTaskJson json 		= new TxTaskJson (descr);
		        r.fLevel      	  		= json.fLevel;
		        r.fTotal      	  		= json.fTotal;
		        r.fColorIndex 	  		= json.fColorIndex;
		        r.fChecked    			= json.fChecked;

		        // Takes the title from the title field. If getToDoTitleFromField returns it
		        // unchanged, the title stored in the JSON description is used instead.
		        r.fTitle 		= TxTaskJson.getToDoTitleFromField (originalTitle);
				if (r.fTitle.contentEquals(originalTitle))
					r.fTitle = json.fTitle;

		        	r.originalFieldStr     = json.originalStr;
		        r.fShowAmt		= json.fShowAmt;
		        r.fDueDate 		= json.fDueDate;
		        r.fSyncFlag     = json.fSyncFlag;
		        r.fSort 	    = json.fSort;
	            r.fType         = json.fType;
	
		        if (forAllTaskWithDate)
		        {
			        // The due-date list gets unchecked items whose due date has exactly 8
			        // characters. tag records the item's index in the main list, which is the
			        // current size when rebuilding and readIndex when updating in place.
			        if (!r.fChecked && !TextUtils.isEmpty (r.fDueDate) && r.fDueDate.length () == 8 && listDueDateItems != null)
			        {
			        	if (!notNeedToClear)
			        		r.tag = listItems.items.size();
			        	else
			        		r.tag = readIndex;
			        	
			        	listDueDateItems.items.add (r);
			        }
		        }

	        	if (!notNeedToClear)
            		listItems.items.add (r);
            	else
            	{
            		TxListItem r1 = listItems.items.get (readIndex);

		      		r1.fEventId   		= r.fEventId;
		      		r1.dtstart 	        = r.dtstart;
					r1.calendarId       = r.calendarId;
		      		r1.fLevel           = r.fLevel;
		      		r1.fTotal           = r.fTotal;
		      		r1.fColorIndex  	= r.fColorIndex;
					r1.fShowAmt		    = r.fShowAmt;
					r1.fDueDate 		= r.fDueDate;
		      		r1.fChecked         = r.fChecked;
		      		r1.fSort 	        = r.fSort;

					r1.fTitle 		    = r.fTitle;
		            r1.fType            = r.fType;

		            if (forceRefresh || !r1.originalFieldStr.equals (r.originalFieldStr))
	            	{
	            		r1.originalFieldStr = r.originalFieldStr;
	            		r1.setForceRefreshLogs (true);
	                }
            	
	              readIndex++;
	              
	      	    }

        	}

        }
    }
  }

  /**
   * Asks the sync receiver to sync the task folder, with a different reason code for user-started
   * syncs.
   */
  private void syncTask (boolean isUserRequest)
  {
	  int reason = isUserRequest ? 12 : 8;
	  MyGmailSyncReceiver.tryToGo (mActivity, MyGmailSyncCallback.SyncFolder.TASK, reason);
  }

  @SuppressWarnings("unused")
public static class ViewHolder {
		public AxImageView moreButton;
		public CheckBox checkBox;
		public View parentView;
		public View tagPanel;
		public ImageView tagImage;
      	public TextView mainTextView;
      	public TextView bottomTextView;
		public TextView eventsTextView;
		public TextView logsTextView;
		public TextView dueDateTextView;
		@SuppressWarnings("unused")
		public TextView spaceTextView;
	}

	/**
	 * Every finished batch or single operation triggers a plain requery of the owning fragment,
	 * which keeps the list in step with its own writes.
	 */
	private static class QueryService extends AsyncQueryService
	{
		  final TxTabList mtaskList;
		  final Context context;

	  	public QueryService (TxTabList list, Context context)
	  	{
	    	super (context);

	    	mtaskList = list;
	    	this.context = context;
	  	}
	  
	  	@Override
	  	protected void onBatchDone (int token, Object cookie, ContentProviderResult[] results)
	  	{
			runNewQuery (mtaskList, context);
	  	}

	  	@Override
	  	protected void onOperationDone (int token, Object cookie, int count)
	  	{
	  		runNewQuery (mtaskList, context);
	  	}
  	}

	private static void runNewQuery (final TxTabList tabList, final Context context)
	{
		AxDebug.debug (TAG);

		// The delete-all-checked button is shown only while the trash folder is open.
		tabList.mRootView.findViewById (R.id.xmlTaskDeleteAllChecked).setVisibility (tabList.mFolderIndexNbr == TRASH_INDEX ? View.VISIBLE : View.GONE);

		if (tabList.mQuery == null)
		{
			// Progress is shown only when the handler is first created, and each result hides it.
			MainActivity.progressShow ("createTask", "runNewQuery");

			tabList.mQuery = new ExControlRecord.QueryHandler (context.getContentResolver (), new ExControlRecord.QueryInterface ()
			{
				@Override
				public void onComplete (int token, Object cookie, Cursor cursor)
				{
					// Applies the rows, then rebuilds the tabs, which also resyncs mFolderIndexNbr
					// from prefs. The force flag is consumed before the adapter is notified.
					MainActivity.progressHide ("createTask");

					swapCursor (false, cursor, tabList.mListItems, null, tabList.mForceRefreshItem);
					showCalendarAndTaskType (tabList, context);

					tabList.mForceRefreshItem = false;
					tabList.mAdapter.notifyDataSetChanged();
				}
			});
		}

		ExControlRecord.QueryHandler q = tabList.mQuery;
		// The selection is built from the folder current at call time, so a folder switch followed
		// by this call loads the new folder.
		String selection = getQuerySelectionByTopicIndex(tabList.mTopicIndexNbr, tabList.mFolderIndexNbr);
		q.startQuery (LOADER_ID, null, TxContentProvider.gGetUri (), TxContentProvider.TASK_PROJECTION, selection, null, " dtstart asc");
	}
	
	/**
	 * The flag is read when the result arrives, so this refresh also flags every reused item.
	 */
	public void runForceRefreshQuery ()
	{
  		AxDebug.debug (this);
		mForceRefreshItem = true;

		runNewQuery (this, mContext);
	}
	
	/**
	 * Queries the destination folder's rows in dtstart order, so ChangeTypeQueryHandler can pick a
	 * start time inside that folder. The listener and RemoveClass are null for direct drops and
	 * set for undoable removals.
	 */
	private void runChangeTaskTypeQuery (TxListItem txListItem, final int topicIndex, int fromIndex, final int typeIndex, CompleteListener onRemoveCompleteListener, RemoveClass mRemoveMessageInfo)
	{
		AxDebug.debug (this);

		ExActivity.TaskInfo taskInfo = new ExActivity.TaskInfo();
		taskInfo.eventId = txListItem.fEventId;
		taskInfo.topicIndex = topicIndex;
		taskInfo.typeIndex  = typeIndex;
		taskInfo.toBeInsertPosition = -1;
		taskInfo.txListItem = txListItem;

		String selection = getQuerySelectionByTopicIndex (topicIndex, typeIndex);
		String sortOrder = " dtstart ASC ";

		ChangeTypeQueryHandler  gp = new ChangeTypeQueryHandler (mService, taskInfo, mActivity, mActivity.getContentResolver (), onRemoveCompleteListener, mRemoveMessageInfo);
		gp.startQuery (0, null, TxContentProvider.gGetUri (), TxContentProvider.TASK_PROJECTION, selection, null, sortOrder);
	}
	
	/**
	 * Completes a move to another folder once the destination's rows have been read, then reports
	 * to the removal listener when one is given.
	 */
	private static class ChangeTypeQueryHandler extends AsyncQueryHandler
	{
		private final CompleteListener mCompleteListener;
		private final RemoveClass mRemoveClass;
		private final ExActivity.TaskInfo taskInfo;
		private final Activity mActivity;
		private final QueryService mQueryService;

		public ChangeTypeQueryHandler (QueryService mQueryService, ExActivity.TaskInfo taskInfo, Activity activity, ContentResolver cr, CompleteListener onRemoveCompleteListener, RemoveClass mRemoveMessageInfo)
	    {
	      super (cr);
	      this.mCompleteListener = onRemoveCompleteListener;
		  this.taskInfo       = taskInfo;
		  this.mRemoveClass   = mRemoveMessageInfo;
		  this.mActivity      = activity;
		  this.mQueryService  = mQueryService;
	    }

	    @Override
	    protected void onQueryComplete (int token, final Object cookie, final Cursor srcCursor)
	    {
	    		// Without a cursor no update is made, but the listener is still called after 2 s
	    		// so the removal is not left in removeMap.
	    		if (srcCursor == null)
	    		{
	    			if (mCompleteListener != null)
	    			{
	    				AxTools.runLater (2000L, new Runnable() {
							public void run() {
	    						mCompleteListener.onComplete (mRemoveClass);
							}
	    				});
	    			}

	    			return;
	    		}

	    		try
	    		{
		    		final Activity task = mActivity;
					// When the activity is gone nothing is written, but the finally block still
					// schedules the completion.
					if (task == null || task.isFinishing())
						return;

					AxDebug.debug (this, "ChangeTypeQueryHandler.onQueryComplete ");

		          	ExTaskHelper.NewEventInfo newEv = ExTaskHelper.calculateEventDtstart (task, taskInfo, srcCursor);
			    	// The moved task starts at top level in its new folder. dtend equals dtstart,
			    	// and the new folder index goes in the typeIndex column. The update runs
			    	// through QueryService, whose onOperationDone requeries.
			    	taskInfo.txListItem.fLevel = 0;

		          	ContentValues values = new ContentValues ();

		    	  	values.put (CalendarContract.Events.DTSTART, newEv.dtstart);
		    	  	values.put (CalendarContract.Events.DTEND,   newEv.dtstart);

		    	  	values.put (CalendarContract.Events.DESCRIPTION,   TxTaskJson.item2String(taskInfo.txListItem));

					values.put ("typeIndex",   taskInfo.typeIndex);

					mQueryService.startUpdate (mQueryService.getNextToken (), null, TxContentProvider.gGetUri (taskInfo.txListItem.fEventId), values, CalendarContract.Events._ID + "=" + taskInfo.eventId, null, 0);
	    		}
	    		finally
	    		{
	    			// The completion is delayed 2000 ms, after the update has been started, so the
	    			// refresh that follows the last removal comes after the write.
	    			if (mCompleteListener != null)
	    			{
	    				AxTools.runLater (2000L, new Runnable() {
							public void run() {
	    						mCompleteListener.onComplete(mRemoveClass);
							}
	    				});
	    			}
	    		}
	    }
	}

	/**
	 * Fills the item from the model and its JSON description. When the title contains ":::", it
	 * keeps the part from the first ":::" onward, marker included; otherwise it uses the JSON
	 * title. A valid position copies the level of the item already at that index.
	 */
	private TxListItem assignItemByModel (EventModel m, TxListItem item, int position)
	{
		TxTaskJson json = new TxTaskJson (m.mDescription);

	    item.fEventId   	= m.mEventId;
	    item.dtstart 	    = m.mStart;
	    item.fLevel 	    = json.fLevel;
	    item.fTotal 	    = json.fTotal;
	    item.fColorIndex 	= json.fColorIndex;
	    item.fType          = json.fType;
	    
	    item.fChecked 		= json.fChecked;
	    if (m.mTitle.contains (":::"))
	    {
	    	item.fTitle = m.mTitle.substring(m.mTitle.indexOf(":::"));
		  	item.originalFieldStr = json.originalStr;
	    }
	    else
	    {
	    	item.fTitle   = json.fTitle;
		  	item.originalFieldStr = json.originalStr;
	    }
	    item.fShowAmt   	= json.fShowAmt;
		item.fDueDate 	= json.fDueDate;
		item.fSyncFlag      = json.fSyncFlag;
		item.fSort 		= json.fSort;
        item.fType      	= json.fType;

		if (position != -1 && mListItems.items.size() > 0)
	    	item.fLevel 	= mListItems.items.get(position).fLevel;
	    
	    return item;
	}

	/**
	 * Drag shadow drawn from the view's drawing cache, scaled to twice the view's width and
	 * height, with the touch point at the centre of the bitmap.
	 */
	private class CustomDragShadowBuilder extends View.DragShadowBuilder
	{
		final Bitmap shadowBitmap;

		// Defines the constructor for myDragShadowBuilder
		private CustomDragShadowBuilder (View v)
		{
			// Stores the View parameter passed to myDragShadowBuilder.
			super (v);

			v.setDrawingCacheEnabled (true);
			Bitmap drawingCache = v.getDrawingCache ();

			shadowBitmap = AxGraphics.getResizedBitmap (drawingCache, v.getWidth () * 2, v.getHeight () * 2, true);
		}

		// Defines a callback that draws the drag shadow in a Canvas that the system constructs
		// from the dimensions passed by onProvideShadowMetrics().
		@Override
		public void onDrawShadow (Canvas canvas)
		{
			canvas.drawBitmap (shadowBitmap, 0, 0, null);
		}
		// Defines a callback that sends the drag shadow dimensions and touch point back to the system.
		@Override
		public void onProvideShadowMetrics(Point size, Point touch)
		{
			size.x = shadowBitmap.getWidth ();
			size.y = shadowBitmap.getHeight ();
			touch.x = size.x / 2;
			touch.y = size.y / 2;
		}
	}

	/**
	 * While false, onDrag ignores every drag event.
	 */
	private boolean mIsAskingToStartDrag = false;

	/**
	 * Handles drags only on folder tabs and the trash. Start hides the dragged tab, entering a tab
	 * moves the dragged tab there, and drop or end saves the order and shows the tab again on a
	 * following pass. Returning true keeps the view receiving the later drag events.
	 */
	@Override
	public boolean onDrag (View v, DragEvent event)
	{
		if (!mIsAskingToStartDrag)
			return false;

		if (!(v instanceof MyVerticalTextView) && !v.equals (mTrashView))
			return false;

		if (event.getAction () == DragEvent.ACTION_DRAG_STARTED)
			mDrawShadowBuilder.getView ().setVisibility (View.INVISIBLE);
		else if (event.getAction () == DragEvent.ACTION_DRAG_ENTERED)
			typeTabReorder (v);
		else if (event.getAction () == DragEvent.ACTION_DROP || event.getAction () == DragEvent.ACTION_DRAG_ENDED)
		{
			typeTabSaveToPref ();
			AxTools.runFollow (new Runnable( ) {
				public void run ( ) {
					mIsAskingToStartDrag = false;
					mDrawShadowBuilder.getView ().setVisibility (View.VISIBLE);
				}
			});
		}

		return true;
	}

	/**
	 * Searches every child except the last, so the trash view is never moved. For example, [A, B,
	 * C, Trash] with A entering C removes index 0 and re-adds A at index 2, giving [B, C, A,
	 * Trash].
	 */
	private void typeTabReorder (View v)
	{
		View source = mDrawShadowBuilder.getView();
		int idxSrc = -1;
		int idxDst = -1;

		for (int i = 0; i < mTypeContainer.getChildCount () - 1; i++)
		{
			if (mTypeContainer.getChildAt (i).equals (source))
			{
				idxSrc = i;
				break;
			}
		}

		for (int j = 0; j < mTypeContainer.getChildCount () - 1; j++)
		{
			if (mTypeContainer.getChildAt(j).equals (v))
			{
				idxDst = j;
				break;
			}
		}

		if (idxSrc != -1 && idxDst != -1)
		if (idxSrc != idxDst)
		{
			mTypeContainer.removeViewAt(idxSrc);
			mTypeContainer.addView (source, idxDst);
		}
	}

	/**
	 * Saves the folder indices of the tabs in on-screen order, without the trash; for example,
	 * "2,0,1". showCalendarAndTaskType reads this back.
	 */
	private void typeTabSaveToPref ()
	{
		String s = "";

		for (int i = 0; i < mTypeContainer.getChildCount () - 1; i++)
		{
			View tv = mTypeContainer.getChildAt (i);
			s += (i == 0 ? "" : ",") + tv.getTag (R.id.TAG_INDEX);
		}

		mTxTopicPref.setFolderTabsOrder (s);
	}

	/**
	 * Remove with undo. In the trash, delete-all-checked takes every checked item off the list at
	 * once, and it is deleted when the toast is dismissed without undo. Elsewhere the item is moved to the trash
	 * folder when the toast is dismissed without undo.
	 */
	private class RemoveClass
	{
		public final int mTopicIndex;
		public final int mTypeIndex;

		/**
		 * List position of the removed row, or -1 for delete-all-checked. Undo also sets it to -1,
		 * so the move listener does nothing.
		 */
		public int 	mRemoveNbr  = -1;
		private boolean mDeleteRecordInTrash = false;
		/**
		 * Event ids of the checked items taken off screen in delete-all mode, deleted from the
		 * database only if the toast closes without undo.
		 */
		private final ArrayList<Long> deleteIds = new ArrayList<Long> ( );

		private boolean mIsUndo = false;

		public final CompleteListener mRemoveListener;
		public TxListItem mRemoveItem;
		public SuperCardToast mUndoToast;

		public RemoveClass(int topicIndex, int typeIndex, TxListItem item, int position, CompleteListener onRemoveActionCompleteListener)
		{
			mDeleteRecordInTrash 		 = typeIndex == TxTabList.TRASH_INDEX;

			mTopicIndex = topicIndex;
			mTypeIndex = typeIndex;
			mRemoveNbr 					 = position;

			mRemoveItem 				 = item;
			mRemoveListener			 	 = onRemoveActionCompleteListener;

			mIsUndo 					 = false;

			if (mDeleteRecordInTrash)
			{
				String desc = mContext.getString (R.string.gxWordRemoveRecord);
				if (position != -1)
					desc += " (" + item.fTitle + ")";

				deleteIds.clear ();
				// Walks backwards so that removing an item does not shift the indices still to be
				// visited.
				if (position == -1)
				for (int i = mListItems.items.size () - 1; i >= 0; i--)
				{
					TxListItem checkItem = mListItems.items.get(i);
					if (checkItem.fChecked)
					{
						deleteIds.add (checkItem.fEventId);
						mListItems.items.remove(i);
					}
				}

				((TxTabListAdapter)getListAdapter ()).notifyDataSetChanged ();

				String title = "";

				// In the trash the toast ends in a real delete; elsewhere it ends in a move to the
				// trash.
				mUndoToast = AxToast.toast (mActivity, desc, title, mOnRemoveClickUndoListener, mOnRemoveDismissListener);
			}
			else
			{
				String desc = getString (R.string.txMoveToTrash);
				String title = "";
				String desc1 = AxTools.getStrLeftRight (mRemoveItem.fTitle, NBR_OF_CHARACTERS_SHOWN, true, true);
				mUndoToast = AxToast.toast (mActivity, desc1 + " " + desc, title, mOnRemoveClickUndoListener, mOnMoveDismissListener);
			}
		}
		
		public void clean()
		{
			mRemoveItem = null;
			mUndoToast = null;
		}

    	/**
    	 * Undo marks the removal undone, closes the toast and force-refreshes. Rows were only
    	 * hidden on screen, so the requery brings them back.
    	 */
    	private final View.OnClickListener mOnRemoveClickUndoListener = new View.OnClickListener ()
    	{
			@Override
			public void onClick (View view) {
				mIsUndo = true;
				mRemoveNbr = -1;

				mUndoToast.dismissImmediately ();
				runForceRefreshQuery ();
			}
		};

		/**
		 * Without undo, moves the item to the trash. Completion then comes from
		 * ChangeTypeQueryHandler after its 2 s delay. With undo, the removal completes at once.
		 */
		private final SuperCardToast.OnDismissListener mOnMoveDismissListener = new SuperCardToast.OnDismissListener ()
		{
			public void onDismiss(SuperCardToast toast)
			{
				if (!mIsUndo && mRemoveNbr != -1)
					runChangeTaskTypeQuery (RemoveClass.this.mRemoveItem, mTopicIndex, mTypeIndex, TxTabList.TRASH_INDEX, mRemoveListener, RemoveClass.this);
				else
					mRemoveListener.onComplete (RemoveClass.this);
			}
		};
    			
		/**
		 * Without undo, deletes the single item through the provider, or removes each collected
		 * checked id through the task database. Either way the removal completes, and after 5 s a
		 * sync starts if the activity is still running.
		 */
		private final SuperCardToast.OnDismissListener mOnRemoveDismissListener = new SuperCardToast.OnDismissListener ()
		{
			public void onDismiss(SuperCardToast toast)
			{
				if (!mIsUndo)
				{
			        if (mRemoveNbr != -1 && mRemoveItem != null)
			        	runRemoveQuery (mRemoveItem);
			        else
			        {
			        	for (int i = 0; i < deleteIds.size (); i++)
				    	{
			        		 TxContentProvider.getGTaskDbInstance (mContext).removeTrashCheckedItems (deleteIds.get (i));
			        	}
			        }
				}

				mRemoveListener.onComplete (RemoveClass.this);

				if (!mIsUndo)
                {
                    AxTools.runLater (5000L, new Runnable() {
                          public void run() {
                            if (mActivity != null && !mActivity.isFinishing ())
                              MyGmailSyncReceiver.tryToGo (mActivity, MyGmailSyncCallback.SyncFolder.TASK, 8);
                          }
                    });
                }
			}
		};

	}

	/**
	 * Called once a RemoveClass has finished, whether it was undone, moved or deleted, so its
	 * entry can leave removeMap.
	 */
	private interface CompleteListener
	{
		void onComplete(RemoveClass rr);
	}

}
