/*
 * Shows a row of day headers, an all-day row and a scrolling hour grid for a set of days worked
 * out from the selected day and the topic's week settings. buildViews first fills mShownDays, then
 * builds cell lists that line up with it. loadEvents asks an EventLoader for the events from the
 * first to the last shown day, and showEvents places them in those cells. The loader exists only
 * between onResume and onPause, the same span in which the fragment takes controller events. Go-to
 * events rebuild the grid when the target day is not shown, and change events reload the events.
 */
package org.cydelin.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.cydelin.cnote.R;
import org.cydelin.cx.CxFlexiDow;
import org.cydelin.cx.CxMWDA;
import org.cydelin.cx.CxPanelHelper;
import org.cydelin.cx.CxPref;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.cx.MyChineseCalendar;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * The day/week view: one column per shown day with an hour grid from the topic's week start time
 * to its end time (or the whole day), the all-day events on top and the timed events in the hour
 * cell they start in. The number of days, the visible weekdays, the hours, fitting the hours to
 * the screen and the lunar text come from the topic's week settings.
 */
public class DayFragment extends Fragment implements CalendarController.EventHandler {
    /**
     * Argument bundle keys: newInstance writes them and onCreate reads them back.
     */
    private static final String KEY_TIME = "day_time";
    private static final String KEY_NUM_DAYS = "day_num_days";
    private static final String KEY_INDEX = "day_topic_index";
    /** The controller key is the topic index plus this offset (month view uses +70). */
    private static final int EVENT_HANDLER_KEY_OFFSET = 80;

    /**
     * Set only by newInstance and not kept in the arguments, so a fragment the framework creates
     * again has it null; onViewCreated checks for that.
     */
    public CxMWDA.Callback mCallback;

    /**
     * Anchor day for computeShownDays, kept in the default time zone; go-to events move it.
     */
    private final Calendar mSelectedDay = Calendar.getInstance();
    /**
     * The number of days the caller asks for; onReAttach replaces it with the topic's setting.
     */
    private int mNumDays;
    private int mIndexNbr;
    private EventLoader mEventLoader;
    private LinearLayout mRootView;
    private ScrollView mScrollView;
    /** Julian days of the shown columns, in order. */
    private final ArrayList<Integer> mShownDays = new ArrayList<>();
    /**
     * Parallel to mShownDays: index d is the column of mShownDays.get(d). Each hour array holds
     * row h for clock hour mStartHour + h.
     */
    private final ArrayList<LinearLayout> mAllDayCells = new ArrayList<>();
    private final ArrayList<LinearLayout[]> mHourCells = new ArrayList<>();
    /**
     * mStartHour is the first hour shown and mEndHour is one past the last. Start 8 and end time
     * 18 give 8 and 19, which is 11 rows.
     */
    private int mStartHour;
    private int mEndHour;

    public static DayFragment newInstance(long time, int numDays, int indexNbr, CxMWDA.Callback callback) {
        DayFragment fragment = new DayFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_TIME, time);
        args.putInt(KEY_NUM_DAYS, numDays);
        args.putInt(KEY_INDEX, indexNbr);
        fragment.setArguments(args);
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // With no stored time the view opens on now.
            mSelectedDay.setTimeInMillis(args.getLong(KEY_TIME, System.currentTimeMillis()));
            mNumDays = args.getInt(KEY_NUM_DAYS, CxTopicPref.NUM_OF_DAYS_PER_WEEK);
            mIndexNbr = args.getInt(KEY_INDEX, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = new LinearLayout(getActivity());
        mRootView.setOrientation(LinearLayout.VERTICAL);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are built before the callback sees the root, so it gets them with all their
        // rows.
        buildViews();
        if (mCallback != null) {
            mCallback.onViewCreated(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader and background thread on every resume; onPause stops and clears it, so
        // loadEvents does nothing while paused.
        mEventLoader = new EventLoader(CxPanelHelper.CallFrom.FROM_CX_TAB, getActivity());
        mEventLoader.startBackgroundThread(mIndexNbr);
        // Topic 2 registers under key 82, and registering again under a key replaces the old
        // handler, so one tab keeps a single entry.
        CalendarController.getInstance(getActivity()).registerEventHandler(mIndexNbr + EVENT_HANDLER_KEY_OFFSET, this);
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
     * Rebuilds the columns from the current week settings and reloads the events.
     */
    public void onReAttach() {
        AxDebug.debug(this);
        if (getView() == null || getActivity() == null) {
            return;
        }
        // The day count is read back from the topic settings here, because the settings may have
        // changed since newInstance.
        mNumDays = CxTopicPref.getInstance(getActivity(), mIndexNbr).getWeekShowDays();
        buildViews();
        loadEvents();
    }

    private TimeZone getTimeZone() {
        String tz = Utils.getTimeZone(getActivity(), null);
        // Falls back to the device zone when Utils gives no home zone.
        return tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
    }

    /**
     * The shown days: a whole week (from the first day of the week) when 7 or more days are
     * shown, otherwise from the selected day; days hidden in the week settings are skipped.
     */
    private void computeShownDays() {
        mShownDays.clear();
        CxFlexiDow dow = CxFlexiDow.getInstanceWeekView(getActivity(), mIndexNbr).refresh();
        // The clone is walked forward, so mSelectedDay keeps the selected day.
        Calendar day = (Calendar) mSelectedDay.clone();
        if (mNumDays >= CxTopicPref.NUM_OF_DAYS_PER_WEEK) {
            // The first day of the week is set on the clone before moving back, so the week starts
            // on the user's chosen day.
            day.setFirstDayOfWeek(CxPref.getFirstDayOfWeekInCalendar(getActivity()));
            MyTime.moveBackToWeekStartDay(day);
        }
        // Two weeks at most; every weekday hidden would otherwise never end.
        for (int i = 0; mShownDays.size() < mNumDays && i < 14 + mNumDays; i++) {
            if (!dow.isNotDisplayFilteredDay(day.get(Calendar.DAY_OF_WEEK))) {
                // Julian day numbers are consecutive, which lets loadEvents and showEvents compare
                // and subtract them directly.
                mShownDays.add(MyTime.calendarToJulian(day));
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void buildViews() {
        // Called before onCreateView or after the fragment has left its activity, there is nothing
        // to build into.
        if (mRootView == null || getActivity() == null) {
            return;
        }
        CxTopicPref pref = CxTopicPref.getInstance(getActivity(), mIndexNbr);
        computeShownDays();
        if (pref.getWeek24Hours()) {
            mStartHour = 0;
            mEndHour = 24;
        } else {
            // The start is clamped to 0..23, and the end row goes one past the end time and is at
            // least one row after the start. Start 8 and end 5 give 9, which is one row; end 30
            // gives 24.
            mStartHour = Math.max(0, Math.min(23, pref.getWeekStartTime()));
            mEndHour = Math.max(mStartHour + 1, Math.min(24, pref.getWeekEndTime() + 1));
        }
        int textColor = MyTheme.getTextColor(getActivity());
        int lineColor = MyTheme.getColor(getActivity(), R.color.lightGrey);
        // Every row starts with a label of this width, so the day columns line up from row to row.
        int labelWidth = AxTools.dp2px(36f);
        // The cell lists are cleared along with the views, so they always describe the grid now
        // shown.
        mRootView.removeAllViews();
        mAllDayCells.clear();
        mHourCells.clear();

        // Day headers
        LinearLayout header = newRow();
        header.addView(newLabel("", labelWidth, textColor));
        // Julian day of today, compared with each column for the highlight.
        int today = MyTime.getNowInJulian();
        int showLunar = pref.getWeekShowLunar();
        for (final int julianDay : mShownDays) {
            Calendar day = MyTime.julianToCalendar(julianDay, false);
            String text = DateUtils.getDayOfWeekString(day.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT)
                    + "\n" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
            // When the lunar option is on, a solar-term name is shown if the day has one, and
            // otherwise the lunar day.
            if (showLunar > 0) {
                MyChineseCalendar lunar = new MyChineseCalendar(day);
                String solar = lunar.ccSolar();
                text += " " + (TextUtils.isEmpty(solar) ? lunar.ccDay() : solar);
            }
            TextView dayView = newCell(text, textColor);
            dayView.setGravity(Gravity.CENTER);
            // Today's highlight takes the place of the weekend colours.
            if (julianDay == today) {
                dayView.setBackgroundColor(MyTheme.getThemeColor());
                dayView.setTextColor(MyTheme.getContrastColor(MyTheme.getThemeColor()));
            } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                dayView.setTextColor(MyTheme.getColor(getActivity(), R.color.c_sunday));
            } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                dayView.setTextColor(MyTheme.getColor(getActivity(), R.color.c_saturday));
            }
            dayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting a day shows its events in the tab's panel.
                    Calendar selected = MyTime.julianToCalendar(julianDay, false);
                    // A day tapped (4096) is sent for this tab with the day as the selected time.
                    CalendarController.getInstance(getActivity()).sendEvent(mIndexNbr, getActivity(), 4096L, selected);
                }
            });
            header.addView(dayView);
        }
        mRootView.addView(header);

        // All-day events
        LinearLayout allDayRow = newRow();
        allDayRow.addView(newLabel(getString(R.string.exAllDay), labelWidth, textColor));
        for (int i = 0; i < mShownDays.size(); i++) {
            LinearLayout cell = newColumnCell(lineColor);
            mAllDayCells.add(cell);
            allDayRow.addView(cell);
        }
        mRootView.addView(allDayRow);

        // Hour grid
        mScrollView = new ScrollView(getActivity());
        // A height of 0 with weight 1 lets the hour grid take whatever height the header and
        // all-day rows leave.
        mScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        int hours = mEndHour - mStartHour;
        for (int d = 0; d < mShownDays.size(); d++) {
            // Each column's array is made before the rows, so the row loop can fill slot h of
            // every column.
            mHourCells.add(new LinearLayout[hours]);
        }
        for (int h = 0; h < hours; h++) {
            LinearLayout hourRow = newRow();
            hourRow.setMinimumHeight(AxTools.dp2px(48f));
            hourRow.addView(newLabel(String.valueOf(mStartHour + h), labelWidth, textColor));
            for (int d = 0; d < mShownDays.size(); d++) {
                LinearLayout cell = newColumnCell(lineColor);
                mHourCells.get(d)[h] = cell;
                hourRow.addView(cell);
            }
            grid.addView(hourRow);
        }
        mScrollView.addView(grid);
        mRootView.addView(mScrollView);
        if (pref.getWeekScaleCell()) {
            // Fit all hours on the screen once the grid's height is known.
            final LinearLayout gridView = grid;
            // Posted so it runs after layout, when the scroll view's height is known; a height of
            // 0 means layout has not happened, and nothing is changed.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    int count = gridView.getChildCount();
                    if (count == 0 || mScrollView.getHeight() == 0) {
                        return;
                    }
                    // A 960 px view with 12 rows gives 80 px per row; rows never go below 16 dp.
                    int height = Math.max(AxTools.dp2px(16f), mScrollView.getHeight() / count);
                    for (int i = 0; i < count; i++) {
                        View row = gridView.getChildAt(i);
                        row.setMinimumHeight(height);
                        // Setting the row height as well as its minimum lets rows shrink below the
                        // 48 dp minimum set when they were built.
                        row.getLayoutParams().height = height;
                    }
                    gridView.requestLayout();
                }
            });
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newLabel(String text, int width, int color) {
        TextView label = new TextView(getActivity());
        label.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        return label;
    }

    private TextView newCell(String text, int color) {
        TextView cell = new TextView(getActivity());
        // A width of 0 with weight 1 gives each day an equal share of the row, as the column cells
        // below also get.
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        cell.setText(text);
        cell.setTextColor(color);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        return cell;
    }

    private LinearLayout newColumnCell(int lineColor) {
        LinearLayout cell = new LinearLayout(getActivity());
        cell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(1, 1, 0, 0);
        cell.setLayoutParams(params);
        cell.setBackgroundColor(lineColor);
        cell.setPadding(0, 0, 0, 1);
        return cell;
    }

    private void loadEvents() {
        // Nothing is loaded while paused, before the views exist, or when no day is shown.
        if (mEventLoader == null || getActivity() == null || mShownDays.isEmpty()) {
            return;
        }
        // Without the calendar read permission the cells stay empty.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final int startDay = mShownDays.get(0);
        // The range covers every day from the first to the last shown column. Shown days 100 and
        // 104 give 5 days; events on the hidden days in between match no column.
        final int numDays = mShownDays.get(mShownDays.size() - 1) - startDay + 1;
        final ArrayList<Event> events = new ArrayList<>();
        CxTopicPref pref = CxTopicPref.getInstance(getActivity(), mIndexNbr);
        // Bits from the topic's two view toggles, passed to the loader.
        int flags = 0;
        if (pref.getViewToggleAllCalendars()) {
            flags |= 4;
        }
        if (pref.getViewToggleAllGroups()) {
            flags |= 8;
        }
        // The loader fills events. The first Runnable shows them, and the second does nothing.
        mEventLoader.loadEventsInBackground(flags, numDays, events, startDay, new Runnable() {
            @Override
            public void run() {
                showEvents(events);
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void showEvents(ArrayList<Event> events) {
        // Events are placed only when there is one all-day cell per shown day, as buildViews
        // leaves it.
        if (getActivity() == null || mAllDayCells.size() != mShownDays.size()) {
            return;
        }
        // Every cell is emptied first, so a reload does not show an event twice.
        for (LinearLayout cell : mAllDayCells) {
            cell.removeAllViews();
        }
        for (LinearLayout[] cells : mHourCells) {
            for (LinearLayout cell : cells) {
                cell.removeAllViews();
            }
        }
        // The start hour is read in the home time zone, the same zone the columns' days are built
        // in.
        Calendar time = Calendar.getInstance(getTimeZone());
        int hours = mEndHour - mStartHour;
        for (final Event event : events) {
            for (int d = 0; d < mShownDays.size(); d++) {
                int julianDay = mShownDays.get(d);
                // startDay and endDay count as inclusive, so an event is drawn in every shown
                // column it covers.
                if (julianDay < event.startDay || julianDay > event.endDay) {
                    continue;
                }
                // An event over several days goes into the all-day row of each day, even when it
                // has times. Monday 22:00 to Tuesday 01:00 shows on both days there.
                if (event.allDay || event.startDay != event.endDay) {
                    mAllDayCells.get(d).addView(newEventView(event, event.title));
                } else {
                    time.setTimeInMillis(event.startMillis);
                    // Events before the first hour go to the first cell, after the last hour to
                    // the last cell, so none is dropped.
                    int h = Math.max(0, Math.min(hours - 1, time.get(Calendar.HOUR_OF_DAY) - mStartHour));
                    String text = MyTime.formatInZone(MyTime.sdf_HMM, time) + " " + event.title;
                    mHourCells.get(d)[h].addView(newEventView(event, text));
                }
            }
        }
    }

    private TextView newEventView(final Event event, String text) {
        TextView view = new TextView(getActivity());
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int color = Utils.getDisplayColorFromColor(event.color);
        view.setBackgroundColor(color);
        // The text takes the contrast colour of the event's display colour, so it stays readable
        // on any event colour.
        view.setTextColor(MyTheme.getContrastColor(color));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setText(text);
        view.setPadding(2, 1, 2, 1);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the editor straight away, without sending a controller event.
                CalendarController.getInstance(getActivity()).launchEditEvent(getActivity(), event.id,
                        event.startMillis, event.endMillis, true, -1);
            }
        });
        return view;
    }

    @Override
    public long getSupportedEventTypes() {
        // 32 go to, 64, 128 events changed
        return 32L | 64L | 128L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        // Tab index -1 is sent to every tab, as the controller's events-changed notice is.
        if (event.tabIndex != -1 && event.tabIndex != mIndexNbr) {
            return;
        }
        if (getView() == null) {
            return;
        }
        // The cast gives the type's value, and only a type of exactly 32, 64 or 128 does anything.
        switch ((int) event.eventType) {
            case 32:
            case 64: {
                Calendar time = event.selectedTime != null ? event.selectedTime : event.startTime;
                if (time == null) {
                    return;
                }
                // The anchor moves even when the grid stays, so a later rebuild starts from this
                // day.
                mSelectedDay.setTimeInMillis(time.getTimeInMillis());
                // Move only when the day is not already shown.
                if (!mShownDays.contains(MyTime.calendarToJulian(time))) {
                    buildViews();
                    loadEvents();
                }
                break;
            }
            case 128:
                loadEvents();
                break;
        }
    }

    @Override
    public void eventsChanged() {
        // The controller's eventsChanged calls this and then sends 128, which handleEvent also
        // answers with loadEvents.
        loadEvents();
    }
}
