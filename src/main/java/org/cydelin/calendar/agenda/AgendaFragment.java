/*
 * Lists the thirty days that start at a selected day, and gives each day with matching events a
 * header row followed by its events. The fragment creates an EventLoader in onResume and drops it
 * in onPause. loadEvents does nothing while there is no loader, so every reload ends in showEvents
 * only while the fragment is resumed. This covers reloads on resume, through dxReAttach, from
 * controller events and from eventsChanged; showEvents builds the rows the inner adapter draws.
 * While resumed, the fragment is registered with CalendarController under its topic index plus an
 * offset, and handleEvent ignores events aimed at another topic. Tapping an event opens it for
 * editing, and tapping a header sends that day to the controller.
 */
package org.cydelin.calendar.agenda;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.EventLoader;
import org.cydelin.calendar.Utils;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxFlexiDow;
import org.cydelin.cx.CxMWDA;
import org.cydelin.cx.CxPanelHelper;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * The agenda view: the events of the coming days, grouped under a header per day. Days hidden in
 * the topic's agenda settings are left out; a non-empty query keeps only events whose title holds
 * it.
 */
public class AgendaFragment extends Fragment implements CalendarController.EventHandler {
    /**
     * Keys of the arguments Bundle that newInstance fills.
     */
    private static final String KEY_TIME = "agenda_time";
    private static final String KEY_PURPOSE = "agenda_purpose";
    private static final String KEY_INDEX = "agenda_topic_index";
    private static final String KEY_QUERY = "agenda_query";
    /** The controller key is the topic index plus this offset (month view +70, day view +80). */
    private static final int EVENT_HANDLER_KEY_OFFSET = 90;
    /** Number of days listed from the selected day. */
    private static final int AGENDA_DAYS = 30;

    /**
     * newInstance stores only the ordinal of this value in the arguments.
     */
    public enum PURPOSE {FOR_CALENDAR}

    /**
     * Set only by newInstance and not kept in the arguments, so a fragment the system recreates
     * has it null; onViewCreated checks for null before using it.
     */
    public CxMWDA.Callback mCallback;

    /**
     * The day the list starts from. It begins as now and is replaced in onCreate from the
     * arguments and in handleEvent when another day is selected. Only its Julian day is used when
     * loading.
     */
    private final Calendar mSelectedDay = Calendar.getInstance();
    /**
     * Topic index: it chooses the agenda preferences, the loader's background thread and the
     * controller key.
     */
    private int mIndexNbr;
    /**
     * Title filter, where empty keeps every event; showEvents lowercases it in the default locale.
     */
    private String mQuery = "";
    /**
     * Non-null only between onResume and onPause; loadEvents returns at once while it is null.
     */
    private EventLoader mEventLoader;
    private ListView mListView;
    private TextView mEmptyView;
    /**
     * Created with the fragment and starting with no rows, so onCreateView can attach it before
     * the first load finishes.
     */
    private final AgendaAdapter mAdapter = new AgendaAdapter();

    /**
     * The fragment must be built here so that onCreate finds the time, topic index and query in
     * its arguments.
     */
    public static AgendaFragment newInstance(long time, PURPOSE purpose, int indexNbr, String query,
                                             CxMWDA.Callback callback) {
        AgendaFragment fragment = new AgendaFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_TIME, time);
        args.putInt(KEY_PURPOSE, purpose.ordinal());
        args.putInt(KEY_INDEX, indexNbr);
        args.putString(KEY_QUERY, query);
        fragment.setArguments(args);
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // With no stored time, the list starts today.
            mSelectedDay.setTimeInMillis(args.getLong(KEY_TIME, System.currentTimeMillis()));
            mIndexNbr = args.getInt(KEY_INDEX, 0);
            mQuery = args.getString(KEY_QUERY, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code: the list and an empty-text view are stacked in one
        // FrameLayout. setEmptyView makes the list show the text whenever the adapter has no rows.
        FrameLayout root = new FrameLayout(getActivity());
        mListView = new ListView(getActivity());
        MyTheme.setListView(mListView, false);
        mEmptyView = new TextView(getActivity());
        mEmptyView.setText(R.string.cxAgendaNoEvents);
        mEmptyView.setTextColor(MyTheme.getTextColor(getActivity()));
        int pad = AxTools.dp2px(16f);
        mEmptyView.setPadding(pad, pad, pad, pad);
        root.addView(mListView);
        root.addView(mEmptyView);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are either Events or Integer Julian days, so anything that is not an Event
                // is a header.
                Object item = mAdapter.getItem(position);
                if (item instanceof Event) {
                    Event event = (Event) item;
                    CalendarController.getInstance(getActivity()).launchEditEvent(getActivity(), event.id,
                            event.startMillis, event.endMillis, true, -1);
                } else {
                    // A day header selects that day, so the tab's panel shows it.
                    Calendar day = MyTime.julianToCalendar((Integer) item, false);
                    CalendarController.getInstance(getActivity()).sendEvent(mIndexNbr, getActivity(), 4096L, day);
                }
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mCallback != null) {
            mCallback.onViewCreated(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh loader is made on each resume, because onPause stops the old one's thread and
        // drops it.
        mEventLoader = new EventLoader(CxPanelHelper.CallFrom.FROM_CX_TAB, getActivity());
        mEventLoader.startBackgroundThread(mIndexNbr);
        // The key must match the one onPause deregisters, so both use mIndexNbr plus the same
        // offset.
        CalendarController.getInstance(getActivity()).registerEventHandler(mIndexNbr + EVENT_HANDLER_KEY_OFFSET, this);
        loadEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        CalendarController.getInstance(getActivity()).deregisterEventHandler(mIndexNbr + EVENT_HANDLER_KEY_OFFSET);
        if (mEventLoader != null) {
            // Clearing the field makes any later loadEvents call, such as from dxReAttach while
            // paused, return without loading.
            mEventLoader.stopBackgroundThread();
            mEventLoader = null;
        }
    }

    /**
     * Reloads the list with the current agenda settings.
     */
    public void dxReAttach() {
        AxDebug.debug(this);
        loadEvents();
    }

    private void loadEvents() {
        // When paused, detached or lacking calendar read permission, this returns without touching
        // the rows, so the list keeps what it last showed.
        if (mEventLoader == null || getActivity() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Final so that the completion Runnable lists from the day the load was asked for, even if
        // mSelectedDay changes before it runs.
        final int startDay = MyTime.calendarToJulian(mSelectedDay);
        final ArrayList<Event> events = new ArrayList<>();
        CxTopicPref pref = CxTopicPref.getInstance(getActivity(), mIndexNbr);
        int flags = 0;
        // Flag bits 4 and 8 come from the topic's two view toggles and are passed to the loader as
        // they are.
        if (pref.getViewToggleAllCalendars()) {
            flags |= 4;
        }
        if (pref.getViewToggleAllGroups()) {
            flags |= 8;
        }
        // The loader fills events for AGENDA_DAYS days from startDay and then runs the first
        // Runnable; the second Runnable does nothing here.
        mEventLoader.loadEventsInBackground(flags, AGENDA_DAYS, events, startDay, new Runnable() {
            @Override
            public void run() {
                showEvents(startDay, events);
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Lists, for each shown day with events, a header followed by the events of that day: all-day
     * events first, then the others by start time.
     */
    private void showEvents(int startDay, ArrayList<Event> events) {
        // The load can finish after the fragment is detached, and then there is nothing to show.
        if (getActivity() == null) {
            return;
        }
        CxFlexiDow dow = CxFlexiDow.getInstanceAgendaView(getActivity(), mIndexNbr).refresh();
        String query = mQuery == null ? "" : mQuery.toLowerCase(Locale.getDefault());
        ArrayList<Object> rows = new ArrayList<>();
        // Each of the thirty days is tested on its own, so an event spanning several days is
        // listed under each shown day it covers.
        for (int julianDay = startDay; julianDay < startDay + AGENDA_DAYS; julianDay++) {
            Calendar day = MyTime.julianToCalendar(julianDay, false);
            // Days hidden by the agenda settings are skipped together with their events.
            if (dow.isNotDisplayFilteredDay(day.get(Calendar.DAY_OF_WEEK))) {
                continue;
            }
            ArrayList<Event> dayEvents = new ArrayList<>();
            for (Event event : events) {
                if (julianDay < event.startDay || julianDay > event.endDay) {
                    continue;
                }
                // While a query is set, events without a title are left out.
                if (!query.isEmpty() && (event.title == null
                        || !event.title.toLowerCase(Locale.getDefault()).contains(query))) {
                    continue;
                }
                // Inserting at the first position where isBefore fails keeps dayEvents sorted as
                // it grows. Example: with all-day A, 9:00 B and 10:00 C in place, a new 9:00 event
                // D passes A and B (9:00 <= 9:00) and stops at C. Events with equal start times
                // therefore keep their load order.
                int i = 0;
                while (i < dayEvents.size() && isBefore(dayEvents.get(i), event)) {
                    i++;
                }
                dayEvents.add(i, event);
            }
            // A day with no matching events gets no header either; if no day has any, the empty
            // list lets the empty view show.
            if (!dayEvents.isEmpty()) {
                rows.add(julianDay);
                rows.addAll(dayEvents);
            }
        }
        mAdapter.setRows(rows);
    }

    /**
     * All-day events come first. Between events of the same kind, a comes first when it starts no
     * later than b.
     */
    private static boolean isBefore(Event a, Event b) {
        if (a.allDay != b.allDay) {
            return a.allDay;
        }
        return a.startMillis <= b.startMillis;
    }

    @Override
    public long getSupportedEventTypes() {
        // 32 go to, 64, 128 events changed
        return 32L | 64L | 128L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        // A tabIndex of -1 is accepted by every topic; any other value must equal this fragment's
        // index.
        if (event.tabIndex != -1 && event.tabIndex != mIndexNbr) {
            return;
        }
        // Before onCreateView, or after the view is gone, there is no list to refresh.
        if (getView() == null) {
            return;
        }
        switch ((int) event.eventType) {
            case 32:
            case 64: {
                // selectedTime takes precedence over startTime; with neither, there is nothing to
                // go to.
                Calendar time = event.selectedTime != null ? event.selectedTime : event.startTime;
                if (time == null) {
                    return;
                }
                // Only a change of day reloads; a new time within the day already shown leaves the
                // list as it is.
                if (MyTime.calendarToJulian(time) != MyTime.calendarToJulian(mSelectedDay)) {
                    mSelectedDay.setTimeInMillis(time.getTimeInMillis());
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
        loadEvents();
    }

    /**
     * Rows are either a Julian day (a day header) or an Event.
     */
    private class AgendaAdapter extends BaseAdapter {
        private ArrayList<Object> mRows = new ArrayList<>();

        /**
         * The given list replaces the current one rather than being copied; showEvents builds a
         * new list on every call.
         */
        void setRows(ArrayList<Object> rows) {
            mRows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView hand getView only a recycled view of the same kind: 0
            // for headers and 1 for events.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position) instanceof Event ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = mRows.get(position);
            if (item instanceof Event) {
                return getEventView((Event) item, convertView);
            }
            return getHeaderView((Integer) item, convertView);
        }

        private View getHeaderView(int julianDay, View convertView) {
            // The recycled view is reused only when it is a TextView, which is what headers are.
            TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(getActivity());
            Calendar day = MyTime.julianToCalendar(julianDay, false);
            long millis = day.getTimeInMillis();
            // Start and end are the same instant, so a single date is formatted. It uses the
            // calendar's zone because FORMAT_UTC is not set.
            String text = Utils.formatDateRange(getActivity(), millis, millis,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
            // The header of the current day gets the today text in front of the date.
            if (julianDay == MyTime.getNowInJulian()) {
                text = getString(R.string.today) + "  " + text;
            }
            header.setText(text);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            header.setTextColor(MyTheme.getContrastColor(MyTheme.getThemeColor()));
            header.setBackgroundColor(MyTheme.getThemeColor());
            int pad = AxTools.dp2px(6f);
            header.setPadding(pad, pad / 2, pad, pad / 2);
            return header;
        }

        private View getEventView(Event event, View convertView) {
            LinearLayout row;
            TextView square;
            TextView text;
            // A recycled event row holds the colour bar at child 0 and the text at child 1, the
            // order in which they are added below.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
                square = (TextView) row.getChildAt(0);
                text = (TextView) row.getChildAt(1);
            } else {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                int pad = AxTools.dp2px(6f);
                row.setPadding(pad, pad, pad, pad);
                square = new TextView(getActivity());
                // A fixed-width bar filled with the event's display colour; the text view takes
                // the remaining width through its weight of 1.
                square.setLayoutParams(new LinearLayout.LayoutParams(AxTools.dp2px(6f), ViewGroup.LayoutParams.MATCH_PARENT));
                text = new TextView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                params.leftMargin = pad;
                text.setLayoutParams(params);
                row.addView(square);
                row.addView(text);
            }
            square.setBackgroundColor(Utils.getDisplayColorFromColor(event.color));
            String when;
            if (event.allDay) {
                when = getString(R.string.exAllDay);
            } else {
                // Times are shown in the calendar's zone, falling back to the device default when
                // no zone id is returned.
                String tz = Utils.getTimeZone(getActivity(), null);
                Calendar time = Calendar.getInstance(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
                time.setTimeInMillis(event.startMillis);
                when = MyTime.formatInZone(MyTime.sdf_HMM, time);
                time.setTimeInMillis(event.endMillis);
                // Only hours and minutes are shown, so an event ending on a later day shows just
                // the time it ends.
                when += "-" + MyTime.formatInZone(MyTime.sdf_HMM, time);
            }
            String line = when + "  " + event.title;
            // The location, when there is one, goes on a second line.
            if (!TextUtils.isEmpty(event.location)) {
                line += "\n" + event.location;
            }
            text.setText(line);
            text.setTextColor(MyTheme.getTextColor(getActivity()));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            return row;
        }
    }
}
