package org.cydelin.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.cydelin.cx.CxHelper;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.ex.ExActivity;
import org.cydelin.main.GxPrefActivity;
import org.cydelin.main.TabCalendar;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;

/**
 * One controller per activity. Views and tabs register an EventHandler under a key and send
 * events through the controller; each event goes to every handler whose supported types contain
 * the event's bit. The event types are bit flags, passed as numbers by the callers:
 * 1 create an event, 2 view an event, 8 edit an event, 32 go to a date, 64 go to a date from a
 * widget, 128 events changed, 4096 a day tapped, 8192 a day tapped twice, 16384 open the calendar
 * settings, 65536 re-attach the views, 524288 the cell scale changed.
 * A create, view or edit event that no handler takes opens the editor (ExActivity), and 16384 opens
 * the calendar page of the settings.
 */
public class CalendarController {
    private static final String TAG = CalendarController.class.getSimpleName();

    private static final long CREATE_EVENT = 1L;
    private static final long VIEW_EVENT = 2L;
    private static final long EDIT_EVENT = 8L;
    private static final long LAUNCH_SETTINGS = 16384L;
    /**
     * Bit of EventInfo.extraLong that marks an all-day event.
     */
    private static final long EXTRA_ALL_DAY = 16L;

    private static final WeakHashMap<Context, CalendarController> instances = new WeakHashMap<>();

    private final WeakReference<Context> mContext;
    private final LinkedHashMap<Integer, EventHandler> eventHandlers = new LinkedHashMap<>();
    /**
     * The last selected time; every event with a time moves it.
     */
    private long mTime = System.currentTimeMillis();
    private int mDateFlags = android.text.format.DateUtils.FORMAT_SHOW_DATE
            | android.text.format.DateUtils.FORMAT_SHOW_YEAR;

    private CalendarController(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * A context that wraps an activity (a themed inflater context, for example) gets the
     * controller of that activity.
     */
    public static CalendarController getInstance(Context context) {
        Context key = getActivity(context);
        synchronized (instances) {
            CalendarController controller = instances.get(key);
            if (controller == null) {
                controller = new CalendarController(key);
                instances.put(key, controller);
            }
            return controller;
        }
    }

    static Context getActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return context;
    }

    /**
     * Asks every account that syncs calendars for a manual sync, and makes the calendar list be
     * read again.
     */
    public static void refreshCalendars(FragmentActivity activity) {
        CxHelper.mReloadCalendarsInfo = true;
        if (activity == null) {
            return;
        }
        String authority = CalendarContract.Calendars.CONTENT_URI.getAuthority();
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        try {
            Account[] accounts = AccountManager.get(activity).getAccounts();
            for (Account account : accounts) {
                if (ContentResolver.getIsSyncable(account, authority) > 0) {
                    ContentResolver.requestSync(account, authority, extras);
                }
            }
        } catch (Exception e) {
            AxDebug.fix(TAG, "refreshCalendars " + e.getMessage());
        }
    }

    public void registerEventHandler(int key, EventHandler eventHandler) {
        synchronized (this) {
            eventHandlers.put(key, eventHandler);
        }
    }

    public void deregisterEventHandler(int key) {
        synchronized (this) {
            eventHandlers.remove(key);
        }
    }

    public void deregisterAllEventHandlers() {
        synchronized (this) {
            eventHandlers.clear();
        }
    }

    public long getLastSelectedTime() {
        return mTime;
    }

    void setTime(long millis) {
        mTime = millis;
    }

    public int getDateFlags() {
        return mDateFlags;
    }

    /**
     * Tells every handler that the provider's events changed, then sends EVENTS_CHANGED (128) to
     * all tabs.
     */
    void eventsChanged() {
        for (EventHandler handler : getHandlers()) {
            handler.eventsChanged();
        }
        sendEvent(-1, this, 128L);
    }

    public void sendEvent(int tabIndex, Object sender, long eventType) {
        sendEvent(tabIndex, sender, eventType, null, null, null, -1L, CxTopicPref.ViewStyle.NONE, 0L, null, null);
    }

    public void sendEvent(int tabIndex, Object sender, long eventType, Calendar selectedTime) {
        sendEvent(tabIndex, sender, eventType, selectedTime, null, selectedTime, -1L, CxTopicPref.ViewStyle.NONE, 0L, null, null);
    }

    public void sendEvent(int tabIndex, Object sender, long eventType, Calendar start, Calendar end,
                          long eventId, CxTopicPref.ViewStyle viewType) {
        sendEvent(tabIndex, sender, eventType, start, end, start, eventId, viewType, 0L, null, null);
    }

    public void sendEvent(int tabIndex, Object sender, long eventType, Calendar start, Calendar end,
                          long eventId, CxTopicPref.ViewStyle viewType, long extraLong, String query,
                          ComponentName componentName) {
        sendEvent(tabIndex, sender, eventType, start, end, start, eventId, viewType, extraLong, query, componentName);
    }

    public void sendEvent(int tabIndex, Object sender, long eventType, Calendar start, Calendar end,
                          Calendar selected, long eventId, CxTopicPref.ViewStyle viewType, long extraLong,
                          String query, ComponentName componentName) {
        EventInfo info = new EventInfo();
        info.tabIndex = tabIndex;
        info.sender = sender;
        info.eventType = eventType;
        info.startTime = start;
        info.endTime = end;
        info.selectedTime = selected;
        info.id = eventId;
        info.viewType = viewType;
        info.extraLong = extraLong;
        sendEvent(info);
    }

    /**
     * The times are given in milliseconds and become Calendars in the home time zone; 0 or less
     * leaves a time unset.
     */
    public void sendEventRelatedEvent(int tabIndex, Object sender, long eventType, long eventId,
                                      long startMillis, long endMillis, int x, int y, long selectedMillis) {
        sendEventRelatedEventWithExtra(tabIndex, sender, eventType, eventId, startMillis, endMillis, x, y,
                0L, selectedMillis);
    }

    public void sendEventRelatedEventWithExtra(int tabIndex, Object sender, long eventType, long eventId,
                                               long startMillis, long endMillis, int x, int y,
                                               long extraLong, long selectedMillis) {
        EventInfo info = new EventInfo();
        info.tabIndex = tabIndex;
        info.sender = sender;
        info.eventType = eventType;
        info.id = eventId;
        info.startTime = toCalendar(startMillis);
        info.endTime = toCalendar(endMillis);
        info.selectedTime = toCalendar(selectedMillis);
        info.viewType = CxTopicPref.ViewStyle.NONE;
        info.extraLong = extraLong;
        sendEvent(info);
    }

    private Calendar toCalendar(long millis) {
        if (millis <= 0) {
            return null;
        }
        return makeCalendar(millis);
    }

    private Calendar makeCalendar(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(Utils.getTimeZone(mContext.get(), null)));
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private ArrayList<EventHandler> getHandlers() {
        synchronized (this) {
            return new ArrayList<>(eventHandlers.values());
        }
    }

    /**
     * A given selected time becomes the last selected time. Without one, a start time outside the
     * event's range moves it, and the event gets a copy of the last selected time; a missing start
     * time is filled the same way.
     */
    private void sendEvent(EventInfo event) {
        AxDebug.debug(TAG, "sendEvent type=" + event.eventType + " index=" + event.tabIndex);
        if (event.selectedTime != null) {
            mTime = event.selectedTime.getTimeInMillis();
        } else {
            if (event.startTime != null) {
                long startMillis = event.startTime.getTimeInMillis();
                if (mTime < startMillis || (event.endTime != null && mTime > event.endTime.getTimeInMillis())) {
                    mTime = startMillis;
                }
            }
            event.selectedTime = makeCalendar(mTime);
        }
        if (event.startTime == null) {
            event.startTime = (Calendar) event.selectedTime.clone();
        }
        boolean handled = false;
        // The handlers are copied, so a handler may register or deregister while it handles.
        for (EventHandler handler : getHandlers()) {
            if ((handler.getSupportedEventTypes() & event.eventType) != 0) {
                handler.handleEvent(event);
                handled = true;
            }
        }
        if (handled) {
            return;
        }
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        if (event.eventType == CREATE_EVENT) {
            // Without an end time the editor gets -1 and picks the length itself.
            long startMillis = event.startTime.getTimeInMillis();
            long endMillis = event.endTime == null ? -1L : event.endTime.getTimeInMillis();
            launchCreateEvent(context, startMillis, endMillis, event.isAllDay());
        } else if (event.eventType == VIEW_EVENT || event.eventType == EDIT_EVENT) {
            long startMillis = event.startTime.getTimeInMillis();
            long endMillis = event.endTime == null ? startMillis : event.endTime.getTimeInMillis();
            launchEditEvent(context, event.id, startMillis, endMillis, true, -1);
        } else if (event.eventType == LAUNCH_SETTINGS) {
            Intent intent = new Intent(context, GxPrefActivity.class);
            intent.putExtra("extraKey", GxPrefActivity.POPMENU_CALENDAR);
            intent.putExtra("extraTag", TabCalendar.class.getSimpleName());
            startActivity(context, intent, -1);
        }
    }

    /**
     * A new event opens the editor with no event id and the default date of the start time.
     */
    private void launchCreateEvent(Context context, long startMillis, long endMillis, boolean allDay) {
        Calendar start = makeCalendar(startMillis);
        Intent intent = new Intent(context, ExActivity.class);
        intent.putExtra("extraEventID", "");
        intent.putExtra("extraDefaultDate", MyTime.sdf_YYYYMMDD.format(start.getTime()));
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        startActivity(context, intent, -1);
    }

    /**
     * Opens the event in the editor. flags are intent flags; -1 adds none.
     */
    public void launchEditEvent(Context context, long eventId, long startMillis, long endMillis,
                                boolean edit, int flags) {
        AxDebug.debug(TAG, "launchEditEvent id=" + eventId + " edit=" + edit);
        Intent intent = new Intent(context, ExActivity.class);
        intent.setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId));
        intent.putExtra("extraType", "extraTypeEdit");
        intent.putExtra("extraEventID", String.valueOf(eventId));
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        startActivity(context, intent, flags);
    }

    private static void startActivity(Context context, Intent intent, int flags) {
        if (flags != -1) {
            intent.addFlags(flags);
        }
        if (!(getActivity(context) instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public interface EventHandler {
        long getSupportedEventTypes();

        void handleEvent(EventInfo event);

        default void eventsChanged() {
        }
    }

    public static class EventInfo {
        public long eventType;
        public int tabIndex;
        public Object sender;
        public CxTopicPref.ViewStyle viewType;
        public long id;
        public Calendar selectedTime;
        public Calendar startTime;
        public Calendar endTime;
        public long extraLong;

        public boolean isAllDay() {
            return (extraLong & EXTRA_ALL_DAY) != 0;
        }
    }
}
