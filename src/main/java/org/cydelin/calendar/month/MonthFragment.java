/*
 * Shows one topic tab's calendar as a scrolling list of week rows and keeps the events for those
 * rows loaded. newInstance stores the purpose, start time and topic index in the arguments, and
 * onCreate reads them back. onViewCreated builds the adapter through setupAdapter. onResume starts
 * an EventLoader and registers with CalendarController under the index plus 70, and onPause undoes
 * both. mSelectedDay is the shared anchor: controller events and rebuilds move it, and both
 * scrolling and loading start from it. loadEvents records the julian-day window it requested, so a
 * scroll stop reloads only when a visible row falls outside that window.
 */
package org.cydelin.calendar.month;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.EventLoader;
import org.cydelin.calendar.Utils;
import org.cydelin.cx.CxMWDA;
import org.cydelin.cx.CxPanelHelper;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;

/**
 * The month view: a list of week rows (MonthRow) filled by MonthAdapter. It follows the date
 * events of its tab (go to, select), and loads the events of the visible weeks into the adapter.
 */
public class MonthFragment extends ListFragment implements CalendarController.EventHandler,
        AbsListView.OnScrollListener {
    private static final String TAG = MonthFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_PURPOSE = "month_purpose";
    private static final String KEY_INITIAL_TIME = "month_initial_time";
    private static final String KEY_INDEX = "month_topic_index";
    /** The controller key is the topic index plus this offset (CxTab uses +30, TxTab +50). */
    private static final int EVENT_HANDLER_KEY_OFFSET = 70;
    /** Days loaded before and after the visible weeks. */
    private static final int EXTRA_DAYS = 14;

    /**
     * FOR_CX_TAB and FOR_MULTIPLE_PICKER choose the loader's CallFrom in onResume; only the picker
     * passes each selected day to setMultipleDays.
     */
    public enum PURPOSE {FOR_CX_TAB, FOR_MULTIPLE_PICKER}

    /**
     * Set only by newInstance and not kept in the arguments, so a fragment recreated by the system
     * has none, and onViewCreated then skips the call.
     */
    public CxMWDA.Callback mCallback;
    /** Set by a touch on a row; the next scroll stop then aligns the nearest row to the top. */
    public boolean mAllowAutoAdjustPosition = false;
    /** Set when the tab switches to the month view; the next adapter starts its weeks at today. */
    public boolean mEnsureTodayPinIsOn = false;

    private PURPOSE mPurpose = PURPOSE.FOR_CX_TAB;
    /**
     * Topic index: it picks the preferences, the loader thread and the controller key, and
     * handleEvent filters on it.
     */
    private int mIndexNbr;
    /**
     * The framed day. Its time zone is set only in newInstance, so the julian days taken from it
     * follow that zone.
     */
    private final Calendar mSelectedDay = Calendar.getInstance();
    private MonthListView mListView;
    private MonthAdapter mAdapter;
    private EventLoader mEventLoader;
    /**
     * Start and length of the last requested window. The value -1 means nothing is recorded, which
     * makes needsReload true once rows exist.
     */
    private int mLoadedFirstJulianDay = -1;
    private int mLoadedNumDays = 0;

    /**
     * The initial time goes both into the arguments and straight into mSelectedDay, so the day is
     * right even before onCreate runs.
     */
    public static MonthFragment newInstance(Context context, PURPOSE purpose, long initialTime, int indexNbr,
                                            CxMWDA.Callback callback) {
        MonthFragment fragment = new MonthFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PURPOSE, purpose.ordinal());
        args.putLong(KEY_INITIAL_TIME, initialTime);
        args.putInt(KEY_INDEX, indexNbr);
        fragment.setArguments(args);
        fragment.mCallback = callback;
        String tz = Utils.getTimeZone(context, null);
        fragment.mSelectedDay.setTimeZone(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
        fragment.mSelectedDay.setTimeInMillis(initialTime);
        return fragment;
    }

    int getIndexNbr() {
        return mIndexNbr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing purpose reads as ordinal 0, which is FOR_CX_TAB.
            mPurpose = PURPOSE.values()[args.getInt(KEY_PURPOSE, 0)];
            mIndexNbr = args.getInt(KEY_INDEX, 0);
            // On a restore, or when an adapter already exists, mSelectedDay keeps its current day
            // instead of going back to the initial time.
            if (savedInstanceState == null && mAdapter == null) {
                mSelectedDay.setTimeInMillis(args.getLong(KEY_INITIAL_TIME, System.currentTimeMillis()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code and given back-references, so a pinch can reach this
        // fragment's topic index.
        mListView = new MonthListView(getActivity());
        mListView.mActivity = getActivity();
        mListView.mMonthFragment = this;
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setSelector(android.R.color.transparent);
        return mListView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scroll stops drive row snapping and event reloads in onScrollStateChanged.
        mListView.setOnScrollListener(this);
        setupAdapter();
        if (mCallback != null) {
            mCallback.onViewCreated(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CxPanelHelper.CallFrom callFrom = mPurpose == PURPOSE.FOR_CX_TAB
                ? CxPanelHelper.CallFrom.FROM_CX_TAB : CxPanelHelper.CallFrom.FROM_EX_PICKER;
        // A fresh loader is made on each resume. onPause stops it and clears the field, which
        // turns loadEvents into a no-op while paused.
        mEventLoader = new EventLoader(callFrom, getActivity());
        mEventLoader.startBackgroundThread(mIndexNbr);
        CalendarController.getInstance(getActivity()).registerEventHandler(mIndexNbr + EVENT_HANDLER_KEY_OFFSET, this);
        // This is the first real load. The call from setupAdapter during onViewCreated returns
        // early, because mEventLoader is still null at that point.
        loadEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        CalendarController.getInstance(getActivity()).deregisterEventHandler(mIndexNbr + EVENT_HANDLER_KEY_OFFSET);
        if (mEventLoader != null) {
            mEventLoader.stopBackgroundThread();
            mEventLoader = null;
        }
    }

    /**
     * Builds a new adapter from the topic preferences, keeping the "weeks start today" choice and
     * the picked days of the previous adapter.
     */
    private void setupAdapter() {
        if (mListView == null || getActivity() == null) {
            return;
        }
        // A first adapter always starts its weeks at today; later ones keep the previous adapter's
        // choice.
        boolean todayIsStartWeek = mAdapter == null || mAdapter.getTodayIsStartWeek();
        // The previous picked days are copied into the new adapter's list below, so a rebuild
        // keeps them.
        ArrayList<Calendar> pickedDays = mAdapter == null ? null : mAdapter.mSelectedTimes;
        CxTopicPref pref = CxTopicPref.getInstance(getActivity(), mIndexNbr);
        HashMap<String, Integer> params = new HashMap<>();
        params.put(MonthAdapter.WEEK_PARAMS_NUM_WEEKS, 6);
        params.put(MonthAdapter.WEEK_PARAMS_SHOW_WEEK, pref.getMonthWeekNumVisible() ? 1 : 0);
        params.put(MonthAdapter.WEEK_PARAMS_SHOW_MTH_TITLE, pref.getMonthMthTitleVisible() ? 1 : 0);
        params.put(MonthAdapter.WEEK_PARAMS_SHOW_PAST_DIAGONAL, pref.getMonthDrawPastDiagonal() ? 1 : 0);
        params.put(MonthAdapter.WEEK_PARAMS_SHOW_PAST_GREY, pref.getMonthDrawPastGray() ? 1 : 0);
        // The adapter's weeks are anchored on the framed day, given as a julian day.
        params.put(MonthAdapter.WEEK_PARAMS_JULIAN_DAY, MyTime.calendarToJulian(mSelectedDay));
        params.put(MonthAdapter.WEEK_PARAMS_NUM_DAYS, pref.getMonthDaysPerWeek());
        params.put(MonthRow.DX_VIEW_PARAMS_FRAGMENT_INDEX, mIndexNbr);
        mAdapter = new MonthAdapter(getActivity(), mListView, mPurpose, params, mIndexNbr);
        // A pending request to start at today overrides the kept choice, and only once.
        if (mEnsureTodayPinIsOn) {
            mEnsureTodayPinIsOn = false;
            todayIsStartWeek = true;
        }
        if (!todayIsStartWeek) {
            mAdapter.setTodayIsStartWeek(false);
        }
        if (pickedDays != null) {
            mAdapter.mSelectedTimes.addAll(pickedDays);
        }
        // The adapter is attached before scrolling, so getWeekPosition reads the new adapter's
        // week numbers.
        setListAdapter(mAdapter);
        mAdapter.setFrameDay(mSelectedDay.getTimeInMillis());
        goToWeekByTime(mSelectedDay.getTimeInMillis(), false);
        // The window is cleared so the next scroll stop reloads, even if the loadEvents below
        // returns early.
        mLoadedFirstJulianDay = -1;
        loadEvents();
    }

    /**
     * Rebuilds the rows from the current preferences and reloads the events.
     */
    public void dxReAttach() {
        AxDebug.debug(this);
        // Before onCreateView, or after the view is destroyed, there is no list to rebuild.
        if (getView() == null) {
            return;
        }
        setupAdapter();
    }

    /**
     * @return the day framed in the month view
     */
    public Calendar getSelectDay() {
        return mSelectedDay;
    }

    /**
     * Scrolls the list so that the week of the given time is the top row. Weeks before the first
     * week of the list (today's week when weeks start today) scroll to the top.
     */
    public void goToWeekByTime(long time, boolean animate) {
        if (mAdapter == null || mListView == null) {
            return;
        }
        int position = getWeekPosition(time);
        AxDebug.debug(this, "goToWeekByTime position=" + position + " animate=" + animate);
        if (animate) {
            mListView.smoothScrollToPositionFromTop(position, 0);
        } else {
            mListView.setSelectionFromTop(position, 0);
        }
    }

    /**
     * Converts the time to a julian day, then to a week count from the epoch using the adapter's
     * first day of week, then to that week's adapter position. A week before the list's first row
     * gives a negative position, which clamps to 0.
     */
    private int getWeekPosition(long time) {
        int julianDay = MyTime.millsecToJulian(time);
        int week = MyTime.getEpochNbrOfWeeksInCalendar(julianDay, mAdapter.mFirstDayOfWeek);
        return Math.max(0, mAdapter.getWeekPosByWeekNbr(week));
    }

    /**
     * Returns false while no rows are laid out, so the first go-to event after attaching always
     * scrolls.
     */
    private boolean isWeekVisible(long time) {
        int position = getWeekPosition(time);
        return mListView.getChildCount() > 0
                && position >= mListView.getFirstVisiblePosition()
                && position <= mListView.getLastVisiblePosition();
    }

    /**
     * Loads the events of the visible rows, with some days around them, and hands them to the
     * adapter when the loader is done.
     */
    private void loadEvents() {
        if (mEventLoader == null || mAdapter == null || getActivity() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int firstJulianDay;
        int endJulianDay;
        // Uses the rows on screen when there are any. Before layout it falls back to six weeks
        // from mSelectedDay.
        View first = mListView.getChildAt(0);
        View last = mListView.getChildAt(mListView.getChildCount() - 1);
        if (first instanceof MonthRow && last instanceof MonthRow) {
            firstJulianDay = ((MonthRow) first).getFirstJulianDay();
            // Each row spans 7 days from its first julian day, so the end is exclusive.
            endJulianDay = ((MonthRow) last).getFirstJulianDay() + 7;
        } else {
            firstJulianDay = MyTime.calendarToJulian(mSelectedDay);
            endJulianDay = firstJulianDay + 42;
        }
        // Example: a first row at 2460000 and a last row at 2460035 give an end of 2460042, a
        // start of 2459986 and 70 days.
        final int startDay = firstJulianDay - EXTRA_DAYS;
        final int numDays = endJulianDay + EXTRA_DAYS - startDay;
        // Captured so the callback can tell whether this adapter has since been replaced.
        final MonthAdapter adapter = mAdapter;
        final ArrayList<Event> events = new ArrayList<>();
        CxTopicPref pref = CxTopicPref.getInstance(getActivity(), mIndexNbr);
        // Bits 4 and 8 are set from the topic's two "all" view toggles.
        int flags = 0;
        if (pref.getViewToggleAllCalendars()) {
            flags |= 4;
        }
        if (pref.getViewToggleAllGroups()) {
            flags |= 8;
        }
        // Recorded before the load finishes, so needsReload compares against the requested window
        // even while the load is still running.
        mLoadedFirstJulianDay = startDay;
        mLoadedNumDays = numDays;
        mEventLoader.loadEventsInBackground(flags, numDays, events, startDay, new Runnable() {
            @Override
            public void run() {
                // A newer adapter (after a reattach) loads its own events.
                if (adapter != mAdapter) {
                    return;
                }
                // The list filled in the background replaces the adapter's day events, and
                // setEvents gets the loaded window before the redraw.
                adapter.mDayEvents = events;
                adapter.setEvents(startDay, numDays);
                adapter.notifyDataSetChanged();
            }
        }, new Runnable() {
            @Override
            public void run() {
                AxDebug.debug(TAG, "loadEvents cancelled");
            }
        });
    }

    /**
     * True when a visible row lies outside the days loaded last.
     */
    private boolean needsReload() {
        // Returns false while no rows are laid out.
        View first = mListView.getChildAt(0);
        View last = mListView.getChildAt(mListView.getChildCount() - 1);
        if (!(first instanceof MonthRow) || !(last instanceof MonthRow)) {
            return false;
        }
        // Example: a load from 2459986 for 70 days covers up to 2460056. A last row starting at
        // 2460050 needs 2460057, so it triggers a reload.
        return mLoadedFirstJulianDay == -1
                || ((MonthRow) first).getFirstJulianDay() < mLoadedFirstJulianDay
                || ((MonthRow) last).getFirstJulianDay() + 7 > mLoadedFirstJulianDay + mLoadedNumDays;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a scroll stop counts, not dragging or flinging.
        if (scrollState != SCROLL_STATE_IDLE) {
            return;
        }
        // A one-shot snap after a row touch. When the top row is cut off by more than half its
        // height, the next row is aligned instead.
        if (mAllowAutoAdjustPosition) {
            mAllowAutoAdjustPosition = false;
            View child = view.getChildAt(0);
            if (child != null && child.getTop() < 0) {
                int position = view.getFirstVisiblePosition();
                // Example: a row 200 px tall with its top at -120 gives 120 > 100, so the next
                // position is scrolled to the top.
                if (-child.getTop() > child.getHeight() / 2) {
                    position++;
                }
                mListView.smoothScrollToPositionFromTop(position, 0);
            }
        }
        // Reloads only when the scroll brought rows outside the loaded window.
        if (needsReload()) {
            loadEvents();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * A bit mask of the controller event types this handler receives; handleEvent switches on the
     * same values.
     */
    @Override
    public long getSupportedEventTypes() {
        // 32 go to, 64, 128 events changed, 4096 day selected
        return 32L | 64L | 128L | 4096L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        // A tab index of -1 reaches every tab; any other index must match this fragment's.
        if (event.tabIndex != -1 && event.tabIndex != mIndexNbr) {
            return;
        }
        // Events that arrive before the adapter and view exist are dropped.
        if (mAdapter == null || getView() == null) {
            return;
        }
        switch ((int) event.eventType) {
            case 32:
            case 64: {
                // selectedTime takes precedence over startTime.
                Calendar time = event.selectedTime != null ? event.selectedTime : event.startTime;
                if (time == null) {
                    return;
                }
                mSelectedDay.setTimeInMillis(time.getTimeInMillis());
                mAdapter.setFrameDay(time.getTimeInMillis());
                // Scrolls and reloads only when the week is off screen, so a visible week leaves
                // the list where it is.
                if (!isWeekVisible(time.getTimeInMillis())) {
                    goToWeekByTime(time.getTimeInMillis(), false);
                    loadEvents();
                }
                break;
            }
            case 4096: {
                if (event.selectedTime == null) {
                    return;
                }
                mSelectedDay.setTimeInMillis(event.selectedTime.getTimeInMillis());
                // In the picker, each selected day goes to setMultipleDays before the frame moves.
                if (mPurpose == PURPOSE.FOR_MULTIPLE_PICKER) {
                    mAdapter.setMultipleDays(event.selectedTime.getTimeInMillis());
                }
                mAdapter.setFrameDay(event.selectedTime.getTimeInMillis());
                break;
            }
            case 128:
                loadEvents();
                break;
        }
    }

    /**
     * Makes the same reload as the events-changed event type.
     */
    @Override
    public void eventsChanged() {
        loadEvents();
    }
}
