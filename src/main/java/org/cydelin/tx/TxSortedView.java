/*
 * Shows the current topic's tasks in a list sorted by due date, with a cancel button that finishes
 * the activity. onActivityCreated builds the adapter over mFilteredListItems and a helper over
 * mFullListItems, then starts an asynchronous query. When the query completes,
 * TxTabList.swapCursor fills both lists, the filtered one is sorted and the adapter is refreshed.
 * QueryService delete and batch completions rerun the query, as does every resume after the first.
 * Tapping a row opens ExActivity in task mode for that row's event.
 */
package org.cydelin.tx;

import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import java.util.Collections;
import java.util.Comparator;

import org.cydelin.calendar.AsyncQueryService;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxHelper;
import org.cydelin.ex.ExActivity;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;

public class TxSortedView extends ListFragment implements 
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String 	TAG = TxSortedView.class.getSimpleName();
	/**
	 * A layout resource id serves as the query token.
	 */
	private static final int       LOADER_ID = R.layout.tx_sorted_view;
	private ExControlRecord.QueryHandler mQuery;
	private int                     mDefaultCalendar=-1;  
	private int                     mTopicIndexNbr; 
	private TxArrViewHelper    		mArrViewHelper;
	private TxTabListAdapter  	    mAdapter; 
	private boolean					mForceRefreshItem =false;
	/**
	 * The filtered list is what the adapter shows. The full list is indexed by each item's tag.
	 */
	private final TxListItems 	 	mFilteredListItems = new TxListItems(); 
	private final TxListItems     	mFullListItems = new TxListItems();
	/**
	 * Skips the first onResume, because onActivityCreated has already started a query.
	 */
	private boolean                 mIsJustCreated = true;

	/**
	 * The topic is stored in a field and in the arguments.
	 */
	public static TxSortedView getInstance(int topicIndexNbr) {
		TxSortedView createView = new TxSortedView();
		Bundle args = new Bundle();
		args.putInt("topicIndexNbr", topicIndexNbr);
		createView.setArguments(args);
		createView.mTopicIndexNbr = topicIndexNbr;
		return createView;
	}

	/**
	 * Selects tasks between getTasksBegTime(0) and getTasksEndTime(8) whose calendar_id equals the
	 * topic index and whose title starts with the literal ":::". For example, topic 3 adds "AND
	 * (calendar_id = 3)".
	 */
	private static String getQuerySelectionByTopicIndex(int topicIndexNbr) {
		String selection = "(dtstart >= " + ExControlRecord.getTasksBegTime(0)
					  + " AND dtstart <= " + ExControlRecord.getTasksEndTime(8) + ")";
		selection += "  AND (calendar_id = " + topicIndexNbr + ")"; 
		selection += "  AND (title LIKE ':::%') ";  	
		AxDebug.info(TAG+" Static queryStr=", selection);
		return selection; 
	}
	
	private static void runNewQuery(final TxSortedView view, final Context context) {
		AxDebug.debug(TAG);
		// mDefaultCalendar is -1 until onActivityCreated finds a default calendar, so no query
		// runs before that or without one.
		if( view.mDefaultCalendar == -1 ) {
			return ;
		}		
		
		// The handler is created once and reused. Progress is shown only on that first creation
		// but hidden on every completion.
		if (view.mQuery == null) {
            MainActivity.progressShow("createTask","runNewQuery");
			view.mQuery = new ExControlRecord.QueryHandler(context.getContentResolver(), new ExControlRecord.QueryInterface() {
				public void onComplete(int token, Object cookie, Cursor cursor) {
					MainActivity.progressHide("createTask");
					// Only the filtered list is cleared here. The full list goes to swapCursor as
					// it stands.
					view.mFilteredListItems.items.clear();
					TxTabList.swapCursor(true, cursor, view.mFullListItems, view.mFilteredListItems, view.mForceRefreshItem);
					Collections.sort(view.mFilteredListItems.items, new SortItemsByDueDate());
					// The force flag applies to one completed query only.
					view.mForceRefreshItem = false;
					view.mAdapter.notifyDataSetChanged();
				}
			});
		}
		// The provider returns rows by dtstart, and onComplete then re-sorts the filtered list by
		// due date.
		view.mQuery.startQuery(LOADER_ID, null, TxContentProvider.gGetUri(),
				TxContentProvider.TASK_PROJECTION, 
				TxSortedView.getQuerySelectionByTopicIndex(view.mTopicIndexNbr),
				null, " dtstart asc");
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			// Reading the topic from the arguments lets it survive recreation, where the field set
			// in getInstance would be lost.
			mTopicIndexNbr = getArguments().getInt("topicIndexNbr", mTopicIndexNbr);
		}
		// The adapter gets this service, so its delete and batch completions rerun the query for
		// this fragment.
		QueryService service = new QueryService(this, getActivity());
		mDefaultCalendar = CxHelper.getDefaultCalendarId(getActivity());
		mAdapter = new TxTabListAdapter (true, getActivity(), this, service, mFilteredListItems);
		setListAdapter(mAdapter);
		mArrViewHelper = new TxArrViewHelper (mFullListItems.items, getListView(), mAdapter);
		getListView().setOnItemClickListener(this);	
		runNewQuery(this, getActivity());
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.xmlTxSortedViewCancel:
			getActivity().finish();
			break;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		
		// Inflating with a null parent drops the layout's own params, so match-parent params are
		// set explicitly.
		final View view = inflater.inflate(R.layout.tx_sorted_view, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));

        view.findViewById(R.id.xmlTxSortedViewCancel).setOnClickListener(this);
        view.findViewById(R.id.xmlTaskSortedTitle).setBackgroundColor(MyTheme.getColor(view.getContext(), R.color.ccMonthTextColor));
		return view;
	}

	
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		AxDebug.debug(this);
		// position indexes the sorted filtered list, and the item's tag indexes mFullListItems.
		int showTag = mFilteredListItems.items.get(position).tag;
		// The remove button is enabled only when the helper returns 0 for this entry.
		boolean enableRemoveButton = (mArrViewHelper.containChildOrOtherCalendar(showTag)==0);
		// keep the eventId, not the shown position
		long eventId = mFullListItems.items.get(showTag).fEventId;
		Intent intent = new Intent();
        intent.setClass(getActivity(), ExActivity.class);
        intent.putExtra("extraTaskMode", true);
        intent.putExtra("extraTaskTopicIndex", mTopicIndexNbr);
        intent.putExtra("extraTaskTypeIndex", 0);
        intent.putExtra("extraTaskId", eventId);
        intent.putExtra("extraTaskPosition", -1);
        intent.putExtra("extraTaskPosEventId", -1);
        intent.putExtra("extraTaskCalendarId", mDefaultCalendar);
        intent.putExtra("extraTaskEnableRemoveButton", enableRemoveButton);
        // A negative request code returns no result. onResume's forced requery refreshes the list
        // after the editor closes.
        startActivityForResult(intent, -1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the next completed query runs swapCursor with the force flag.
		mForceRefreshItem = true;
		if(!mIsJustCreated) {
			runNewQuery(this, getActivity());
		} else {
			mIsJustCreated = false;
		}
	}
	
	/**
	 * Holds the fragment and context so async completions can rerun runNewQuery for this view.
	 */
	private static class QueryService extends AsyncQueryService {
		final Context	context;
		final TxSortedView 	sortedView; 
		
		public QueryService(TxSortedView view, Context context) {
			super(context);
			this.context = context;
			this.sortedView = view; 
		}
		
		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			runNewQuery(sortedView, context);
		}
	
		@Override
		protected void onBatchComplete(int token, Object cookie, ContentProviderResult[] results) {
			runNewQuery(sortedView, context);
		}
	}
	
	/**
	 * Orders by fDueDate parsed as an int, ascending. For example, "7" sorts before "20", unlike
	 * string order. A null or non-numeric date throws NumberFormatException during the sort.
	 */
	private static class SortItemsByDueDate implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			TxListItem l_arg = (TxListItem)arg0;
			TxListItem r_arg = (TxListItem)arg1;
			int l = Integer.valueOf(l_arg.fDueDate);
			int r = Integer.valueOf(r_arg.fDueDate);
			int result = (l==r) ? 0 :  ((l>r) ? 1 : -1);
			return result;
		}
	}
}
