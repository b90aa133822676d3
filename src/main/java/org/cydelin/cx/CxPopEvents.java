/*
 * Shows a cancelable dialog that lists one day's events. Back and forward arrows and a Today
 * button change the day, and a positive button starts event creation near the selected time. The
 * constructor builds the dialog and starts an EventLoader background thread. show() records the
 * day and asks the loader to work on mOneDayEvents. Either completion runnable then posts
 * loadEventsInForeground to the UI thread, which filters and orders the events and hands them to
 * the nested adapter. Dismissing the dialog stops the loader thread.
 */
package org.cydelin.cx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Calendar;

import org.cydelin.calendar.Event;
import org.cydelin.calendar.EventLoader;
import org.cydelin.calendar.TabCalendarHelper;
import org.cydelin.cnote.R;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class CxPopEvents implements View.OnClickListener {
    private final CxPanelHelper mPanelHelper;
    private final Activity mActivity;
    private final int mFragmentIndex;
    private AlertDialog mAlertDialog;
    private TextView mTitleView;
    /**
     * Set true by show() and cleared by either loader callback; arrow taps are ignored while it is
     * true, so the arrows start no new load until the current one reports back.
     */
    private boolean mLoadingInProgress = false;
    private EventLoader mEventLoader = null;
    private EventListAdapter mArrayAdapter;
    /**
     * Julian day of mSelectedTime; the arrows step this value by one and rebuild mSelectedTime
     * from it.
     */
    private int mSelectedJulianDay;
    /**
     * Passed to loadEventsInBackground on every show() and read by loadEventsInForeground after
     * the success callback.
     */
    private final ArrayList<Event> mOneDayEvents = new ArrayList<>();
    private Calendar mSelectedTime = Calendar.getInstance();

    public CxPopEvents(final Activity activity, CxPanelHelper.CallFrom callFrom, final CxPanelHelper panelHelper, int fragmentIndex) {
        this.mPanelHelper = panelHelper;
        this.mActivity = activity;
        this.mFragmentIndex = fragmentIndex;
        // An early return leaves mAlertDialog and mEventLoader null, so a later show() returns at
        // its first check.
        if (activity == null || activity.isFinishing()) return;
        mEventLoader = new EventLoader(callFrom, activity);
        mEventLoader.startBackgroundThread(fragmentIndex);
        CxTopicPref.MonthStyle monthWeekStyle = CxHelper.getViewStyleInMonth(mActivity, fragmentIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(null);

        // attach view to title
        LayoutInflater inflater = activity.getLayoutInflater();
        View viewTitle = inflater.inflate(R.layout.pop_events_title, null, false);
        viewTitle.setBackgroundColor(MyTheme.getColor(activity, R.color.ccMonthTextColor));
        mTitleView = (TextView) viewTitle.findViewById(R.id.xmlPopText);

        // attach on click listener to back and forward buttons
        View btBack = viewTitle.findViewById(R.id.xmlPopBack);
        btBack.setOnClickListener(this);
        View btForward = viewTitle.findViewById(R.id.xmlPopForward);
        btForward.setOnClickListener(this);

        builder.setCustomTitle(viewTitle);

        // the real click handler is attached in show(), so the dialog stays open
        builder.setNeutralButton(
                R.string.today,
                new DialogInterface.OnClickListener() {
                    // The builder only creates the button when given a listener; show() replaces
                    // the button's click listener so pressing Today reloads instead of closing the
                    // dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        builder.setPositiveButton(
                R.string.new_event_dialog_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Cloned so the rounding below leaves mSelectedTime untouched.
                        Calendar calendar = (Calendar) mSelectedTime.clone();

                        // Rounds the start up to the next half hour: 10:45 becomes 11:00, 10:15
                        // becomes 10:30, while 10:00 and exactly 10:30 are kept.
                        if (calendar.get(Calendar.MINUTE) > 30) {
                            calendar.add(Calendar.HOUR_OF_DAY, 1);
                            calendar.set(Calendar.MINUTE, 0);
                        } else if (calendar.get(Calendar.MINUTE) > 0 && calendar.get(Calendar.MINUTE) < 30) {
                            calendar.set(Calendar.MINUTE, 30);
                        }
                        // Inside this anonymous listener, this refers to the listener object, not
                        // to CxPopEvents, both here and in the controller call below.
                        AxDebug.debug(this, "Create Event in CxPopEvents");
                        TabCalendarHelper.getInstance().mController.sendEventRelatedEvent(
                                mFragmentIndex, this, 1L, -1L, calendar.getTimeInMillis(), 0L, 0, 0, -1L);
                    }
                }
        );

        builder.setCancelable(true);

        // The adapter starts with an empty list, and mAlertDialog is still null at this point
        // because create() runs two lines later; show() assigns the real dialog to the adapter.
        mArrayAdapter = new EventListAdapter(activity, panelHelper, new ArrayList<Event>(), MyTime.calendarToJulian(mSelectedTime), monthWeekStyle, mAlertDialog);
        // A null listener means list taps are not handled by the dialog itself; any row behaviour
        // comes from the row views.
        builder.setAdapter(mArrayAdapter, null);
        mAlertDialog = builder.create();
    }

    /**
     * Builds the visible list from mOneDayEvents: memo records are dropped, all-day events come
     * first and timed events follow, each group in its loaded order. A loadDay of 0 is the failure
     * path and skips the events entirely.
     */
    private void loadEventsInForeground(int loadDay) {

        // details rows
        ArrayList<Event> lisArray = new ArrayList<>();
        boolean isEmpty = false;

        if (loadDay != 0) {
            for (int i = 0; i < mOneDayEvents.size(); i++) {
                Event event = mOneDayEvents.get(i);
                if (!event.isMemoRecord && event.allDay) {
                    lisArray.add(event);
                }
            }
            for (int i = 0; i < mOneDayEvents.size(); i++) {
                Event event = mOneDayEvents.get(i);
                if (!event.isMemoRecord && !event.allDay) {
                    lisArray.add(event);
                }
            }
            if (lisArray.size() == 0) {
                // A single blank Event gives the adapter a count of one, so getView runs once and
                // draws the empty message as the only row.
                lisArray.add(0, new Event());
                isEmpty = true;
            }
        } else {
            lisArray.add(0, new Event());
            isEmpty = true;
        }
        // The title always follows mSelectedTime, even on failure, so paging updates the header.
        mTitleView.setText(CxPanelHelper.getTitleDateString(mActivity, mSelectedTime));
        String empty = isEmpty ? mActivity.getString(R.string.exEmpty) : "";
        // The adapter keeps its own list, which setItems clears and refills from lisArray on the
        // UI thread.
        mArrayAdapter.setItems(empty, lisArray);
    }

    private void loadEventsToPanel(final int loadDay) {
        // Skips the update once the activity is gone, since the views would belong to a dead
        // window.
        if (mActivity == null) return;
        if (mActivity.isFinishing()) return;
        // The views are touched only on the UI thread, whatever thread the loader callback runs
        // on.
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadEventsInForeground(loadDay);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (mLoadingInProgress) return;
        int buttonId = v.getId();
        switch (buttonId) {
            case R.id.xmlPopBack:
                // Stepping the Julian day rather than the Calendar crosses month and year edges;
                // show() then recomputes the same Julian day from the new calendar.
                mSelectedTime = MyTime.julianToCalendar(--mSelectedJulianDay, false);
                show(mSelectedTime);
                break;
            case R.id.xmlPopForward:
                mSelectedTime = MyTime.julianToCalendar(++mSelectedJulianDay, false);
                show(mSelectedTime);
                break;
        }
    }

    /**
     * May be called again on an already shown dialog, as the arrows and Today do. Each call starts
     * a new load and re-sets the dismiss listener and the Today handler.
     */
    public void show(Calendar day) {
        if (mActivity == null || mActivity.isFinishing() || mAlertDialog == null) return;
        mSelectedTime = (Calendar) day.clone();
        mSelectedJulianDay = MyTime.calendarToJulian(mSelectedTime);
        mLoadingInProgress = true;
        int loadEventsFlags = 0;
        // Flag bits are combined: both toggles on gives 4 | 8 = 12, neither gives 0.
        if (mPanelHelper.mPref.getViewToggleAllCalendars()) loadEventsFlags |= 4;
        if (mPanelHelper.mPref.getViewToggleAllGroups()) loadEventsFlags |= 8;
        mEventLoader.loadEventsInBackground(loadEventsFlags, 1, mOneDayEvents, mSelectedJulianDay,
                new Runnable() {
                    @Override
                    public void run() {
                        mLoadingInProgress = false;
                        // Reads mSelectedJulianDay when the callback runs, not the value captured
                        // when the load started.
                        loadEventsToPanel(mSelectedJulianDay);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        mLoadingInProgress = false;
                        // Passing 0 makes loadEventsInForeground show the empty message instead of
                        // events.
                        loadEventsToPanel(0);
                    }
                });
        // Any dismissal (back key, an outside touch or the positive button) stops the loader
        // thread.
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mEventLoader.stopBackgroundThread();
            }
        });
        mAlertDialog.show();
        // Replaces the null dialog reference given at construction, so rows built after this point
        // receive the live dialog.
        mArrayAdapter.mDialog = mAlertDialog;
        Button todayButton = mAlertDialog.getButton(
                DialogInterface.BUTTON_NEUTRAL);
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar day = Calendar.getInstance();
                // Today is normalised through a Julian day, just as the arrows produce their
                // calendars.
                mSelectedJulianDay = MyTime.calendarToJulian(day);
                mSelectedTime = MyTime.julianToCalendar(mSelectedJulianDay, false);
                show(mSelectedTime);
            }
        });
        mAlertDialog.setCanceledOnTouchOutside(true);
        try {
            // getIdentifier returns 0 when the platform has no title divider; findViewById then
            // yields null, and the resulting exception is swallowed so styling stays optional.
            int textViewId = mAlertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = mAlertDialog.findViewById(textViewId);
            titleDivider.setBackgroundColor(MyTheme.getColor(mAlertDialog.getContext(), R.color.ccMonthTextColor));
        } catch (Exception ignored) {
        }
    }

    /**
     * Renders either one centred message row or one panel-built row per event.
     */
    public static class EventListAdapter extends ArrayAdapter<Event> {
        private final Context mContext;
        private ArrayList<Event> mItems;
        private final CxPanelHelper mPanelHelper;
        private String mEmptyString;
        private final int mLoadDay;
        private AlertDialog mDialog;
        private final CxTopicPref.MonthStyle mMonthViewStyle;

        public EventListAdapter(Context context, CxPanelHelper panelHelper, ArrayList<Event> items, int loadDay, CxTopicPref.MonthStyle monthViewStyle, AlertDialog dialog) {
            super(context, 0, items);
            this.mContext = context;
            this.mPanelHelper = panelHelper;
            this.mItems = items;
            this.mEmptyString = "";
            this.mLoadDay = loadDay;
            this.mMonthViewStyle = monthViewStyle;
            this.mDialog = dialog;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View detailsView;
            // While an empty message is set, every position returns a new message view; setItems
            // pairs this with a single placeholder, so exactly one appears.
            if (!TextUtils.isEmpty(this.mEmptyString)) {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                TextView emptyView = new TextView(this.mContext);
                emptyView.setLayoutParams(params);
                emptyView.setText(this.mEmptyString);
                emptyView.setTextColor(MyTheme.getColor(this.mContext, R.color.lightGrey));
                // The context-taking setTextAppearance is needed below API 23, where the
                // single-argument form does not exist.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    //noinspection deprecation
                    emptyView.setTextAppearance(this.mContext, android.R.style.TextAppearance_Medium);
                } else {
                    emptyView.setTextAppearance(android.R.style.TextAppearance_Medium);
                }
                emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                emptyView.setClickable(false);
                emptyView.setFocusableInTouchMode(false);
                emptyView.setPadding(0, AxTools.dp2px(10.0F), 0, AxTools.dp2px(10.0F));
                return emptyView;
            } else {
                // convertView is not reused; each call asks the panel helper for a fresh row and
                // plays a bounce animation on it, so rows bounce again whenever they are redrawn.
                detailsView = this.mPanelHelper.getEventRowView(this.mItems.get(position), this.mItems.get(position).allDay, mLoadDay, mDialog, this.mItems.get(position).memoMarker, AxTools.dp2px(4.0F));
                YoYo.with(Techniques.Bounce).playOn(detailsView);
                return detailsView;
            }
        }

        public void setItems(String emptyString, ArrayList<Event> lisArray) {
            this.mEmptyString = emptyString;
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            // mItems is the same list passed to the ArrayAdapter constructor, so clearing and
            // refilling it in place changes what getCount reports, and notifyDataSetChanged
            // redraws the rows.
            mItems.clear();
            for (int i = 0; i < lisArray.size(); i++) {
                this.mItems.add(lisArray.get(i));
            }
            notifyDataSetChanged();
        }
    }
}
