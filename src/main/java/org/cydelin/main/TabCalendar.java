/*
 * A tab fragment that shows calendar topic pages in a pager and keeps a static reference to the
 * live instance, so other code can ask which topic is showing. newInstance stores that reference,
 * runs init to pick a theme and get a TabCalendarHelper, and then attaches its arguments bundle.
 * onResume takes the reference back and registers the helper and the event handler. onPause
 * unregisters the helper and saves the current page index. onDestroy clears the reference only if
 * it still points to this instance.
 */
package org.cydelin.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.TabCalendarHelper;
import org.cydelin.calendar.month.CalendarStyle;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxTab;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxTools;

public class TabCalendar extends TabBaseView implements AxEvents.AxEventHandler,TabBaseViewInterface
{
	private static final String TAG = "TabCalendar";

	/**
	 * The most recently created or resumed instance; static lookups such as getCurTopic go through it.
	 */
	private static TabCalendar sTabCalendar = null;
	private TabCalendarHelper _TabCore;

	public static CalendarStyle gStyle;

	@Override
	public void onSceneItemSelected(int i)
	{
	}

	public static CxTab getCurTopic()
	{
		// The instance, pager and adapter must all be set; if not, a warning names the first
		// missing one and null is returned.
		if(sTabCalendar!=null&&sTabCalendar.mTopicPager!=null&&(sTabCalendar.mTopicAdapter!=null))
		{
			int i= sTabCalendar.mTopicPager.getCurrentItem();
			CxTab tell= (CxTab) sTabCalendar.mTopicAdapter.getItem(i);
			return tell;
		}
		
		if(sTabCalendar==null)
			AxDebug.warn(TAG,"wTabCalendar==null");
		else
		if(sTabCalendar.mTopicPager==null)
			AxDebug.warn(TAG,"wTabCalendar.get().mTopicPager==null");
		else
		if(sTabCalendar.mTopicAdapter==null)
			AxDebug.warn(TAG,"wTabCalendar.get().mTopicAdapter==null");
		else
			AxDebug.warn(TAG,"getCurrentItem==null");
		return null;
	}

	public static int getCurTopicIndex()
	{
		// Returns -1 when there is no instance or no pager; the adapter is not checked here.
		if(sTabCalendar!=null&&sTabCalendar.mTopicPager!=null)
		{
			return sTabCalendar.mTopicPager.getCurrentItem();
		}
		return -1;
	}

	private void init(FragmentActivity activity)
	{
		// The theme is chosen before the helper is created.
		boolean isTardis= MyBasePref.getBool(activity,"preferences_tardis_1",false);
		if(isTardis)
			activity.setTheme(R.style.CalendarTheme_WithActionBarWallpaper);

		// The intent is null when the activity is null.
		Intent j=(activity==null?null:activity.getIntent());

		_TabCore = TabCalendarHelper.getInstance(activity,j);
		_TabCore.init();
	}

	public static TabCalendar newInstance(FragmentActivity activity,int pageIndex,int sceneZoneTagFlags)
	{
		AxDebug.debug(TAG,"newInstance");
		TabCalendar f = new TabCalendar();
		// The static reference is set before init, so static lookups reach this instance from this
		// point on.
		sTabCalendar=f;
		f.init(activity);

		Bundle bd = f.getBundle(pageIndex,TabCalendar.class.getSimpleName(),activity.getString(R.string.gxThemeTitle_Calendar),null,sceneZoneTagFlags);
		f.setArguments(bd);

		return f;
	}

	@Override
	public void axHandleEvent(AxEvents.AxEventInfo ev)
	{
		super.axHandleEvent(ev);
	}

	@Override
	public long axGetSupportedTypes()
	{
		return super.axGetSupportedTypes();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A newer instance may already have taken the reference in onResume, so only a matching
		// one is cleared.
		if(sTabCalendar==this)
			sTabCalendar=null;
		if(_TabCore!=null&&_TabCore.mController!=null)
			_TabCore.mController.deregisterAllEventHandlers();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The core is paused and unregistered first; then the current page index is saved under
		// cxPrefTabCalendarIndex.
		_TabCore.onCorePause();
		_TabCore.onCoreUnregister(getContext());

		if(mTopicPager!=null)
			AxTools.setPrefInt("cxPrefTabCalendarIndex", mTopicPager.getCurrentItem());
	}

	@Override
	public void onResume()
	{
		super.onResume();


		sTabCalendar=this;
		// Covers an instance that was not built through newInstance; init is not run on this path.
		if(_TabCore==null)
			_TabCore = TabCalendarHelper.getInstance(getContext(),(getActivity()==null?null:getActivity().getIntent()));
		_TabCore.onCoreResume();
		_TabCore.onCoreRegister(getContext());
		AxEvents.getInstances().registerEventHandler(MyConst.EVENT_KEY_TAB_CALENDAR,this);
	}

	@Override
	public TopicAdapter getTopicAdapterNewInstance()
	{  return new TopicAdapter(mTopicPager,mMainActivity,getChildFragmentManager(),mTopicTitles.length,new TopicAdapter.Callback()
	{
		@Override
		public TopicAdapter.TabPageAdapterChild onNewInstance(TopicAdapter page,int position,boolean isFirstChild)
		{
			AxDebug.debug(TabCalendar.this,"isFirstChild="+isFirstChild+" pos="+position+" / "+page.getCount());
			// Each pager position gets its own CxTab.
			return CxTab.newInstance(position,TabCalendar.class.getSimpleName());

        }
	} );}

	@Override
	public void axEventsChanged()
	                            {
		                            // When no pager exists, getCurTopicIndex gives -1, and that
		                            // value is sent to the controller.
		                            _TabCore.mController.sendEvent(getCurTopicIndex(),TAG,128L);
	                            }

}
