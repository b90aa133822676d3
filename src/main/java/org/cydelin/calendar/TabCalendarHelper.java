package org.cydelin.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.cydelin.cnote.R;
import org.cydelin.cx.CxTab;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.cx.MyDialogForBottomCalendar;
import org.cydelin.cx.MyDialogForBottomMenu;
import org.cydelin.share.AxDebug;

/**
 * The calendar core of an activity: its CalendarController, the time zone the calendar is shown
 * in, the observers of the calendar provider and of time changes, the style panel and the simple
 * date picker. getInstance(Context, Intent) makes or finds the core of an activity and makes it the
 * current one, which getInstance() returns.
 */
public class TabCalendarHelper {
    private static final String TAG = TabCalendarHelper.class.getSimpleName();
    /**
     * The cores are held weakly, so a finished activity and its core can go; the tab that uses a
     * core keeps it.
     */
    private static final WeakHashMap<Context, WeakReference<TabCalendarHelper>> instances = new WeakHashMap<>();
    private static WeakReference<TabCalendarHelper> sCurrent;

    public CalendarController mController;
    public String timeZone;
    private final Context mContext;
    private final Intent mIntent;
    private boolean mObserverRegistered = false;
    private boolean mReceiverRegistered = false;

    /**
     * A change in the calendar provider tells the handlers that the events changed.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            AxDebug.debug(TAG, "calendar provider changed");
            mController.eventsChanged();
        }
    };

    /**
     * A new day, a set clock or a new time zone reloads the zone and the events.
     */
    private final BroadcastReceiver mTimeChangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AxDebug.debug(TAG, "time changed: " + intent.getAction());
            TimeZoneUtils.reloadTimeZone();
            timeZone = Utils.getTimeZone(mContext, null);
            mController.sendEvent(-1, TAG, 128L);
        }
    };

    private TabCalendarHelper(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        mController = CalendarController.getInstance(context);
        timeZone = Utils.getTimeZone(context, null);
    }

    /**
     * The current core, or null before any activity made one or once it has gone.
     */
    public static TabCalendarHelper getInstance() {
        return sCurrent == null ? null : sCurrent.get();
    }

    public static TabCalendarHelper getInstance(Context context, Intent intent) {
        if (context == null) {
            return getInstance();
        }
        Context key = CalendarController.getActivity(context);
        synchronized (instances) {
            WeakReference<TabCalendarHelper> ref = instances.get(key);
            TabCalendarHelper helper = ref == null ? null : ref.get();
            if (helper == null) {
                helper = new TabCalendarHelper(key, intent);
                instances.put(key, new WeakReference<>(helper));
            }
            sCurrent = new WeakReference<>(helper);
            return helper;
        }
    }

    /**
     * Takes the time zone and the start time the activity was opened with.
     */
    public void init() {
        timeZone = Utils.getTimeZone(mContext, null);
        if (mIntent != null) {
            mController.setTime(Utils.timeFromIntentInMillis(mIntent));
        }
    }

    public void onCoreResume() {
        timeZone = Utils.getTimeZone(mContext, null);
        registerContentChangeObserver();
    }

    public void onCorePause() {
        unregisterContentChangeObserver();
    }

    public void onCoreRegister(Context context) {
        if (mReceiverRegistered || context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mContext.registerReceiver(mTimeChangesReceiver, filter);
        mReceiverRegistered = true;
    }

    public void onCoreUnregister(Context context) {
        if (!mReceiverRegistered) {
            return;
        }
        mContext.unregisterReceiver(mTimeChangesReceiver);
        mReceiverRegistered = false;
    }

    public void registerContentChangeObserver() {
        if (mObserverRegistered) {
            return;
        }
        mContext.getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, mObserver);
        mObserverRegistered = true;
    }

    public void unregisterContentChangeObserver() {
        if (!mObserverRegistered) {
            return;
        }
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        mObserverRegistered = false;
    }

    /**
     * Opens the style panel over the tab's menu bar. A tap on a button of the copied bar closes
     * the panel and works as the same button of the tab; a choice in the lists of a view's
     * settings goes to the tab's dxSetMonthStyle, dxSetWeekStyle or dxSetAgendaStyle.
     */
    public void showStyle(final CxTab tab, MyDialogForBottomCalendar.CalendarTabType type, final FrameLayout rootView) {
        Activity activity = tab.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        MyDialogForBottomMenu.Callback callback = new MyDialogForBottomMenu.Callback() {
            @Override
            public boolean onMenuClick(MyDialogForBottomMenu myDlg, View v, MyDialogForBottomMenu.TabTypeInterface tabType) {
                myDlg.onFinish();
                View own = rootView.findViewById(v.getId());
                if (own != null && v.getId() != R.id.xmlMenuLaunchTabMenu) {
                    tab.onClick(own);
                }
                return true;
            }

            @Override
            public boolean onMenuLongClick(MyDialogForBottomMenu myDlg, View v, MyDialogForBottomMenu.TabTypeInterface tabType) {
                myDlg.onFinish();
                View own = rootView.findViewById(v.getId());
                if (own != null) {
                    return tab.onLongClick(own);
                }
                return false;
            }

            @Override
            public boolean onSelect(MyDialogForBottomMenu myDlg, MyDialogForBottomMenu.TabTypeInterface tabType,
                                    int menuPath1, int menuPath2) {
                boolean isViewLevel = tabType == MyDialogForBottomCalendar.CalendarTabType.VIEW_STYLE_LEVEL
                        || tabType == MyDialogForBottomCalendar.CalendarTabType.SCALE_TEXT
                        || tabType == MyDialogForBottomCalendar.CalendarTabType.SCALE_CELL;
                if (isViewLevel && menuPath2 >= 0 && myDlg.viewStyle != null) {
                    switch (myDlg.viewStyle) {
                        case MONTH:
                            tab.dxSetMonthStyle(menuPath1, menuPath2);
                            break;
                        case WEEK:
                            tab.dxSetWeekStyle(menuPath1, menuPath2);
                            break;
                        case AGENDA:
                            tab.dxSetAgendaStyle(menuPath1, menuPath2);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }

            @Override
            public void onFinish(MyDialogForBottomMenu LLMenu, MyDialogForBottomMenu.TabTypeInterface tabType, int m1, int m2) {
            }
        };
        MyDialogForBottomCalendar dialog = new MyDialogForBottomCalendar(activity, callback, R.layout.cx_menu_bar,
                (ViewGroup) rootView.findViewById(R.id.xmlCxMenuBar));
        dialog.showTab(type);
    }

    /**
     * A date picker on the given day; the picked day, at the same time of day, is sent to the tab
     * as a go-to (32).
     */
    public static void popSimpleDatePicker(Calendar time, final FragmentActivity activity, final int tabIndex) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Calendar initial = (Calendar) time.clone();
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selected = (Calendar) initial.clone();
                selected.setTimeZone(TimeZone.getTimeZone(Utils.getTimeZone(activity, null)));
                selected.set(year, month, dayOfMonth);
                CalendarController.getInstance(activity).sendEvent(tabIndex, activity, 32L, selected, null,
                        selected, -1L, CxTopicPref.ViewStyle.NONE, 2L, null, null);
            }
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }
}
