/*
 * Shows one of three calendar views (month, multi-day week, agenda) inside a CxTab's child
 * fragment manager, one at a time, in a pager-like way. A view style or position picks a tab
 * index, and getViewFragment builds each fragment once on first use and keeps it for later
 * switches. The index, current fragment and force-refresh flag are shared state between
 * setCurrentItem and notifyDataSetChanged. mTab must be assigned before the first view switch,
 * because its tab number, preferences and fragment manager are used then.
 */
package org.cydelin.cx;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;

import org.cydelin.calendar.DayFragment;
import org.cydelin.calendar.agenda.AgendaFragment;
import org.cydelin.calendar.month.MonthFragment;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.share.AxDebug;

public class CxMWDA {
    private final static int                    MONTH_TAB = 0;
    private final static int                      DAY_TAB = 1;
    private final static int                  AGENDA_TAB = 2;
    private final static int                NBR_OF_TABS  = 3;

    /**
     * Handed to a fragment when it is created, or written into its mCallback when that fragment is
     * already current.
     */
    public interface Callback {
        void onViewCreated(View view);
    }

    public CxTab    mTab;
    private Context mContext;

    /**
     * -1 means nothing is shown yet, so the first setCurrentItem always differs from the old index
     * and builds a view.
     */
    private int     mCurItemIndex  = -1;
    /**
     * Makes the next setCurrentItem rebuild and re-attach even when the index has not changed.
     */
    private boolean mForceRefresh = false;
    private CxTopicPref.ViewStyle    mViewStyle = CxTopicPref.ViewStyle.NONE;

    private Fragment        mCurFragment;
    private MonthFragment   mMonthFragment;
    private DayFragment     mDayFragment;
    private AgendaFragment  mAgendaFragment;

    public CxMWDA(Context context) {
        mContext = context;
    }

    private Fragment getChild(int position) {
        switch (position) {
            case MONTH_TAB:
                return mMonthFragment;
            case DAY_TAB:
                return mDayFragment;
            case AGENDA_TAB:
                return mAgendaFragment;
            default:
                return null;
        }
    }

    /**
     * The tag depends on both the view and the tab, for example day view in tab 3 gives
     * "CxMWDA_1_3". It reads mCurItemIndex, so it must be called after the index is updated.
     */
    private String getTagString() {
        return CxMWDA.class.getSimpleName() + "_" +
                String.valueOf(mCurItemIndex) + "_" +
                String.valueOf(mTab.getIndexNbr()) ;
    }

    /**
     * If the current fragment already has the wanted type, it is kept and only its callback is
     * replaced, and only when one is given. Otherwise the cached fragment of that type is reused,
     * or created from the current time.
     */
    private Fragment getViewFragment(CxTopicPref.ViewStyle viewStyle, Callback callback) {
        long nowTime = Calendar.getInstance().getTimeInMillis();
        if (viewStyle == CxTopicPref.ViewStyle.MONTH) {
            if (mCurFragment == null  ||  !(mCurFragment instanceof MonthFragment)) {
                if (mMonthFragment == null)
                    mCurFragment = mMonthFragment =
                            MonthFragment.newInstance(mContext, MonthFragment.PURPOSE.FOR_CX_TAB,
                                    nowTime, mTab.getIndexNbr(), callback);
                else
                    mCurFragment = mMonthFragment;
            }
            else if (callback != null)
                ((MonthFragment)mCurFragment).mCallback = callback;
            return mCurFragment;
        }
        else if (viewStyle == CxTopicPref.ViewStyle.WEEK) {
            if (mCurFragment == null  ||  !(mCurFragment instanceof DayFragment)) {
                if (mDayFragment == null)
                    mCurFragment = mDayFragment =
                            DayFragment.newInstance(nowTime, mTab.mPref.getWeekShowDays(),
                                    mTab.getIndexNbr(), callback);
                else
                    mCurFragment = mDayFragment;
            }
            else if (callback != null)
                ((DayFragment)mCurFragment).mCallback = callback;
            return mCurFragment;
        }
        else if (viewStyle == CxTopicPref.ViewStyle.AGENDA) {
            if (mCurFragment == null  ||  !(mCurFragment instanceof AgendaFragment)) {
                if (mAgendaFragment == null)
                    mCurFragment = mAgendaFragment =
                            AgendaFragment.newInstance(nowTime, AgendaFragment.PURPOSE.FOR_CALENDAR,
                                    mTab.getIndexNbr(), "", callback);
                else
                    mCurFragment = mAgendaFragment;
            }
            else if (callback != null)
                ((AgendaFragment)mCurFragment).mCallback = callback;
            return mCurFragment;
        }
        else {
            AxDebug.error(this, "Developer Error: view style not defined=" + viewStyle);
            return null;
        }
    }


    public Fragment getCurrentChild() {
        return getChild(mCurItemIndex);
    }

    public int getCurrentItem() {
        return mCurItemIndex;
    }


    /**
     * If no view has been shown yet (index -1), nothing is attached and the flag stays set for the
     * next switch.
     */
    public void notifyDataSetChanged() {
        mForceRefresh = true;
        setCurrentItem(mCurItemIndex);
    }

    /**
     * Positions outside 0 to 2 are ignored.
     */
    public void setCurrentItem(int position) {
        switch (position) {
            case MONTH_TAB:
                setCurrentItem(CxTopicPref.ViewStyle.MONTH, null);
                break;
            case DAY_TAB:
                setCurrentItem(CxTopicPref.ViewStyle.WEEK, null);
                break;
            case AGENDA_TAB:
                setCurrentItem(CxTopicPref.ViewStyle.AGENDA, null);
                break;
        }
    }

    public Fragment setCurrentItem(CxTopicPref.ViewStyle viewStyle, Callback callback) {
            AxDebug.info(this, "mCurItemIndex=" + mCurItemIndex);
        int existingItemIndex = mCurItemIndex;
        mViewStyle = viewStyle;
        // Any style other than MONTH or WEEK maps to the agenda index.
        if (mViewStyle == CxTopicPref.ViewStyle.MONTH)
            mCurItemIndex = MONTH_TAB;
        else if (mViewStyle == CxTopicPref.ViewStyle.WEEK)
            mCurItemIndex = DAY_TAB;
        else
            mCurItemIndex = AGENDA_TAB;
        // With the same index and no forced refresh, the fragment is returned as is and the
        // callback argument is not applied.
        if (mCurItemIndex == existingItemIndex  &&  !mForceRefresh)
            return mCurFragment;
        else {
            mForceRefresh = false;

            MainActivity.progressClear();
            mCurFragment = getViewFragment(mViewStyle, callback);
            String tagString = getTagString();
            try {
                // Reuse the fragment already on the back stack under this tag, otherwise add it
                FragmentManager fragmentManager = mTab.getChildFragmentManager();
                // popBackStack with flags 0 removes the entries above the tagged one, so that
                // fragment becomes the visible one again without a second copy being added.
                if (fragmentManager.findFragmentByTag(tagString) != null)
                    fragmentManager.popBackStack(tagString, 0);
                else {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.main_pane, mCurFragment, tagString);
                    transaction.addToBackStack(tagString);
                    transaction.commit();
                }
            } catch (IllegalStateException e) {
                mForceRefresh = true;
                return null;
            }
            return mCurFragment;
        }
    }


    /**
     * smoothScroll has no effect here.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItem(item);
    }

    /**
     * Fixed at three: month, day and agenda.
     */
    public int getCount() {
        return NBR_OF_TABS;
    }


}
