/*
 * Task topic page that hosts a TxTabList as a child fragment and swaps in a TxSortedView on
 * request. Two event buses feed it. AxEvents brings theme changes, which refresh the adapter, and
 * sort toggles. CalendarController brings type 128, which makes the list requery. Both handlers
 * are registered in onResume under the topic index plus EVENT_KEY_TAB_TASK_PAGES.
 * setDelayContentView creates the list fragment and tags it with the container id and topic index.
 */
package org.cydelin.tx;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.cydelin.calendar.CalendarController;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.main.TopicPageChild;
import org.cydelin.mybase.MyBaseFragment;
import org.cydelin.myclass.MyTabInterface;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;

public class TxTab extends TopicPageChild implements MyTabInterface, AxEvents.AxEventHandler, CalendarController.EventHandler {
	
	private TxTabList 		mListFragment;
	private TxTopicPref		mPref;
	private int 			mContainerId;
		
	/**
	 * The topic and title are stored both in fields and in the argument bundle.
	 */
	public static TxTab newInstance(int topicNbr, String title) {
		TxTab f = new TxTab();
		f.mArgsTopicIndex = topicNbr;
		f.mArgsClassName  = title;
		f.setArguments( f.getBundle(topicNbr, title) );
		return f;
	}
	
	private void onClickToggleSort() {
		final FragmentManager fm = getChildFragmentManager();
		Fragment vFragment;
		// The back stack count decides the toggle. With 0 entries the sorted view replaces the
		// list and pushes an entry, and otherwise popping restores the list.
		if( fm.getBackStackEntryCount() == 0 ) {
			vFragment = TxSortedView.getInstance(mArgsTopicIndex);
			final FragmentTransaction ft = fm.beginTransaction();
			// The same enter and exit pair serves both the push and the pop.
			ft.setCustomAnimations(R.anim.scalex_enter,R.anim.scalex_exit,R.anim.scalex_enter,R.anim.scalex_exit);
			ft.replace(R.id.VIEW_FRAGMENT_ROOT, vFragment, 
					TxSortedView.class.getSimpleName()
					+"_"+String.valueOf(mContainerId)
					+"_"+mArgsTopicIndex);
			ft.addToBackStack(null);
			ft.commit();
		} else {
			getChildFragmentManager().popBackStack();
		}
	}
	
	@Override
	public void axHandleEvent(AxEvents.AxEventInfo eventInfo) {
		// Theme changes skip the topic filter, so every tab refreshes its adapter.
		if( eventInfo.eventType == MyConst.AX_EVENT_TYPE_THEME_CHANGE_COLOR ) {
			if( mListFragment != null ) {
				((TxTabListAdapter)mListFragment.getListAdapter()).notifyDataSetChanged();
			}
			return;
		}
		// An index of -1 reaches every tab, and any other index must match this topic.
		if( (eventInfo.indexNbr != -1) && (eventInfo.indexNbr != getIndexNbr()) ) {
			return;
		}

		if( eventInfo.eventType == MyConst.AX_TXTABLIST_TOGGLE_SORT ) {
			onClickToggleSort();
		}
	}

	@Override
	public void axEventsChanged() {
	
	}

	@Override
	public long axGetSupportedTypes() {
		// The bitmask covers exactly the two types axHandleEvent acts on.
		return MyConst.AX_EVENT_TYPE_THEME_CHANGE_COLOR | MyConst.AX_TXTABLIST_TOGGLE_SORT;
	}

	@Override
	public int getIndexNbr() {
		return mArgsTopicIndex;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo eventInfo) {
		AxDebug.debug(this, eventInfo.toString());
		// Events with tabIndex 999 are dropped before any filtering.
		if( eventInfo.tabIndex == 999 ) {
			return;
		}
		
		// As in axHandleEvent, -1 passes the filter and any other mismatched index is logged and
		// dropped.
		if( (eventInfo.tabIndex != -1) && (eventInfo.tabIndex != getIndexNbr()) ) {
			AxDebug.fix(this, "RejectType="+eventInfo.eventType+" index="+eventInfo.tabIndex+" visible="+isVisible()+":"+(isVisible()?"Y":"N"));
			return;
		}
		
		switch ((int)eventInfo.eventType) {
		// 128 is the only type handled, matching getSupportedEventTypes.
		case 128:
			if( mListFragment != null ) {
				mListFragment.runForceRefreshQuery();
			}
			break;
		}
	}

	@Override
	public long getSupportedEventTypes() {
		return 128L;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AxDebug.info(this, "mArgsTopicIndex="+mArgsTopicIndex);
		// getTopicPref returns null until this has run.
		mPref = TxTopicPref.getInstance(getActivity(),mArgsTopicIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both registrations use the key index+EVENT_KEY_TAB_TASK_PAGES, so a resume re-registers under the same key.
		AxEvents.getInstances().registerEventHandler(getIndexNbr() + MyConst.EVENT_KEY_TAB_TASK_PAGES, this);
		CalendarController.getInstance(getActivity()).registerEventHandler(
				getIndexNbr()+ MyConst.EVENT_KEY_TAB_TASK_PAGES, this);
	}

	@Override
	public void setDelayContentView(boolean isRunningOnCreateView, final FrameLayout flContainer) {
		AxDebug.debug(this, "isRunningOnCreateView="+isRunningOnCreateView +" mArgsTopicIndex="+mArgsTopicIndex);
		// A generated id is given to a container that has none, because the id becomes part of the
		// fragment tag.
		if( flContainer.getId() == View.NO_ID ) {
			flContainer.setId(MyBaseFragment.genViewId());
		}

		mContainerId = flContainer.getId();
		mListFragment= TxTabList.newInstance(mArgsTopicIndex);

		AxDebug.info(this, "Before addFragment  containerId="+mContainerId+" mRootViewId="+mRootView.getId()
				+" rootId="+R.id.VIEW_FRAGMENT_ROOT+" mArgsTopicIndex="+mArgsTopicIndex );
		FragmentManager fm = getChildFragmentManager();
		// Runs queued transactions first, so findFragmentByTag can see a fragment added earlier.
		fm.executePendingTransactions();
		FragmentTransaction ft = fm.beginTransaction();
		
		String tag0 = getClass().getSimpleName()+"_"+String.valueOf(mContainerId)+"_"+mArgsTopicIndex;
		// Removes any fragment under the same tag before adding, e.g. "TxTab_42_2" for container
		// 42 and topic 2, so repeated calls do not leave two list fragments.
		Fragment detachedFragment = fm.findFragmentByTag(tag0);
		if( detachedFragment != null ) {
			ft.remove(detachedFragment);
		}
		
		// The list goes into VIEW_FRAGMENT_ROOT, the same id that onClickToggleSort replaces. The
		// container id appears only in the tag.
		ft.add(R.id.VIEW_FRAGMENT_ROOT, mListFragment, getClass().getSimpleName()+"_"+String.valueOf(mContainerId)+"_"+mArgsTopicIndex);
		ft.commit();
		AxDebug.debug(this, "After addFragment");
	}
	
	@Override
	public TxTopicPref getTopicPref() {
		return mPref;
	}
}
