/*
 * Shows one day's calendar events in a panel under a date title, and handles the actions on each
 * row. setActivity and startBackground must run before setEventsPanel, because that method uses
 * the activity for the permission check and the EventLoader they set up. setEventsPanel sets the
 * title, has the loader fill mOneDayEvents in the background, and when it finishes,
 * loadEventsToPanel rebuilds the rows through dxAddView and getEventRowView. Removing an event
 * goes through RemoveClass, which hides the event at once, offers undo, and then deletes it
 * through QueryHandler. A static counter shared by both keeps the content-change observer off
 * while any removal is pending.
 */
package org.cydelin.cx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.EventLoader;
import org.cydelin.calendar.TabCalendarHelper;
import org.cydelin.calendar.Utils;
import org.cydelin.calendar.month.MonthAdapter;
import org.cydelin.calendar.month.MonthFragment;
import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExCopyEvent;
import org.cydelin.main.TabCalendar;
import org.cydelin.myclass.MyDragContainer;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxPopUpWindow;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.share.SuperCardToast;
import org.cydelin.tx.TxTaskJson;

/**
 * Holds the title and panel views plus per-day load state; one instance serves one panel, and
 * removals share a class-wide counter.
 */
public class CxPanelHelper {
    /**
     * Read in setEventsPanel to choose the all-calendars and all-groups load flags.
     */
    public final CxTopicPref mPref;
    /**
     * Set to the chosen day on every title update, even when there is no title view to draw on.
     */
    public final Calendar mPanelTitleTime = Calendar.getInstance();
    // 요청한 View요소
    private final TextView mTitleView;
    private final AxImageView mTitleImage;
    private final MyDragContainer mEventPanel;
    private final View.OnClickListener mOnClickListener;
    private final View.OnLongClickListener mOnLongClickListener;
    private final CallFrom mCallFrom;
    /**
     * Number of removals started but not yet undone or deleted. It is static, so the observer
     * stays unregistered until every pending removal across instances has ended.
     */
    private static int nbrOfRemoveClass;
    /**
     * Horizontal text padding in pixels, computed once when the class loads.
     */
    private static final int pad = AxTools.dp2px(4.0F);
    private FragmentActivity mActivity;
    private int mFragmentIndex;

    /**
     * The most recently opened row menu; its item listener reads clickedView from it to find the
     * row again.
     */
    private AxPopUpWindow mPopUpWindow;
    private boolean mIsToday;
    private EventLoader mEventLoader;
    /**
     * Filled by the EventLoader for the chosen day, cleared at the start of each setEventsPanel,
     * and read by loadEventsToPanel.
     */
    private final ArrayList<Event> mOneDayEvents = new ArrayList<>();
    /**
     * Text size multiplier from the topic preferences, refreshed on each panel load and applied to
     * the title and row text.
     */
    private float mTextRatio = 1.0f;
    /**
     * Reused for formatting event start times, so its time zone and time are overwritten for each
     * row.
     */
    private final Calendar dummyCalendar = Calendar.getInstance();
    /**
     * Julian day of the latest request. If day A is asked for and then day B before A's load ends,
     * A's callback sees B here and draws nothing.
     */
    private int lastRunningJulianDay = -1;
    private boolean mLoadTodayEventInProgress = false;
    /**
     * Turned on by setEventsPanel; together with mIsToday it decides whether new rows bounce.
     */
    private boolean mDoDiffTimeAnimation = false;

    public enum CallFrom {FROM_CX_TAB, FROM_EX_PICKER}

    /**
     * floatView must contain the title text and image, and rootView the drag container that
     * receives the event rows.
     */
    public CxPanelHelper(CxTopicPref pref, CallFrom callFrom, RelativeLayout rootView, View floatView,
                         View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        mPref = pref;
        mCallFrom = callFrom;
        mTitleView = floatView.findViewById(R.id.xmlSelectedDateTitle);
        mTitleImage = floatView.findViewById(R.id.xmlSelectedDatePicture);
        mEventPanel = rootView.findViewById(R.id.xmlEventsPanel);
        mOnClickListener = onClickListener;
        mOnLongClickListener = onLongClickListener;

        // Drag removal is switched off, so removal here comes from the row menu.
        mEventPanel.mOnDownDragMode = false;
        mEventPanel.setAllowRemoveDrag(false);
        mEventPanel.mActivity = mActivity;
        // This callback only starts the removal of the event; unlike menu choice 0, it does not
        // remove the row view itself.
        mEventPanel.mOnRemoveListener = new MyDragContainer.OnRemoveListener() {
            @Override
            public void remove(View view) {
                removeEventItem(view);
            }

            @Override
            public boolean allowRemove(View view) {
                return true;
            }
        };
        mEventPanel.mOnClickMoreButton = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] menus = {mActivity.getString(R.string.gxWordRemoveRecord),
                        mActivity.getString(R.string.exCopyToDate),
                        mActivity.getString(R.string.exCopyToCalendar)};
                // The clicked row's index is checked first, so a click that maps to no row opens
                // no menu.
                final int pos = mEventPanel.getClickedIndex(view);
                if (pos == -1) return;

                mPopUpWindow = new AxPopUpWindow(R.id.xmlMainContentDimBackground, view, mActivity,
                        menus, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // 아이템이 선택될 때 호출되는 함수.
                        // 아이템이 선택되면 해당 아이템의 뷰·위치·ID를 전달합니다.
                        int pos = mEventPanel.getClickedIndex(mPopUpWindow.clickedView);
                        // The row index is looked up again when a menu item is chosen. If the row
                        // is no longer in the panel, the menu simply closes.
                        if (pos == -1) {
                            mPopUpWindow.dismiss();
                            return;
                        }
                        View eventItem = mEventPanel.getChildAt(pos);
                        // The Event was stored on the row's item view as a tag by getEventRowView.
                        Event event = (Event) eventItem.findViewById(R.id.xmlEventItem).getTag(R.id.xmlEditEventBody);
                        switch (i) {
                            case 0:
                                // removeEventItem starts the delayed delete, and removeViewAt
                                // drops the row at once so the panel shows the removal before the
                                // provider is touched.
                                removeEventItem(eventItem);
                                mEventPanel.removeViewAt(pos);
                                break;
                            case 1:
                                // Copying to other dates is refused for repeating events
                                // (non-empty rrule), with a toast saying it applies only to events
                                // that do not repeat.
                                if (!TextUtils.isEmpty(event.rrule)) {
                                    String sOnlyFor = mActivity.getString(R.string.exOnlyFor);
                                    String sDoesNotRepeat = mActivity.getString(R.string.does_not_repeat);
                                    AxToast.toast(AxToast.MsgType.DETAIL, mActivity, sOnlyFor + ":" + sDoesNotRepeat);
                                    break;
                                }
                                onClickCopyEvent(event);
                                break;
                            case 2:
                                // The target calendars for the copy come from the topic tab that
                                // is current at the moment of the click.
                                CxTab tab = TabCalendar.getCurTopic();
                                ExCopyEvent.onClickCopyToOtherCalendar(mActivity,
                                        CxHelper.getAllCalendarsByTabType(mActivity, tab), event.id);
                                break;
                            default:
                                break;
                        }
                        mPopUpWindow.dismiss();
                    }
                });
                mPopUpWindow.show(view);
            }
        };
    }

    /**
     * one day의 일정을 dynamic하게 fragment 뷰에 add하는 함수
     *
     * @param eventPanel  일정을 추가할 panel
     * @param todayEvents 하루의 events
     * @param inclDets    allDay여부
     * @param startDay    julian-day
     * @param memoMarker  메모기호코드
     */
    private void dxAddView(MyDragContainer eventPanel, ArrayList<Event> todayEvents, boolean inclDets,
                           int startDay, String memoMarker) {
        // getEventRowView returns null for events that fail its all-day or memo filter. So with an
        // empty marker, one call with inclDets true and one with false list all-day rows first,
        // then timed ones.
        for (int i = 0; i < todayEvents.size(); i++) {
            Event evt = todayEvents.get(i);
            View e_row = getEventRowView(evt, inclDets, startDay, null, memoMarker, 0);
            if (e_row != null) {
                View moreIcon = e_row.findViewById(R.id.xmlEventItemMoreIcon);
                if (moreIcon != null) {
                    moreIcon.setVisibility(View.VISIBLE);
                }
                eventPanel.addItem(e_row, -1, moreIcon);
                // Rows bounce only when the panel shows today after a setEventsPanel call, and
                // never for memo-marker rows.
                if (mIsToday && mDoDiffTimeAnimation) {
                    if (TextUtils.isEmpty(memoMarker)) {
                        YoYo.with(Techniques.Bounce).duration(1000).playOn(e_row);
                    }
                }
            }
        }
    }

    /**
     * Builds "year/month/day Weekday (relative)", or "month/day (relative) holiday" when the day
     * is a holiday. The relative part is the difference in Julian days from today.
     */
    public static String getTitleDateString(Context context, Calendar cal) {
        Calendar today1 = Calendar.getInstance();
        long today = MyTime.calendarToJulian(today1);
        // today1 is reused: today's Julian day is read first, then it is moved to the requested
        // time.
        today1.setTimeInMillis(cal.getTimeInMillis());
        long diff = MyTime.calendarToJulian(today1) - today;
        // 요일
        // 날짜 정보 표시하기
        String cText, cText1;
        if (diff == 0) {
            cText1 = context.getString(R.string.today);
        } else if (diff == 1) {
            cText1 = context.getString(R.string.tomorrow);
        } else {
            // Any difference other than 0 or 1 uses the plural string. For example, a day three
            // days ahead gives diff 3, which picks the plural form and is formatted in. Past days
            // give a negative count, passed as is.
            cText1 = context.getResources().getQuantityString(R.plurals.Ndays, (int) diff);
            String dayStr = String.format(cText1, diff);
            cText1 = dayStr;
        }
        String holidayText = CxHoliday.getHolidayText(context, today1);
        if (holidayText.isEmpty()) {
            // One is added because Calendar.MONTH counts from zero.
            cText = today1.get(Calendar.YEAR) + "/" + (today1.get(Calendar.MONTH) + 1) + "/"
                    + today1.get(Calendar.DAY_OF_MONTH);
            String dayOfWeek = DateUtils.getDayOfWeekString(today1.get(Calendar.DAY_OF_WEEK),
                    DateUtils.LENGTH_MEDIUM);
            // Puts the medium weekday name in title case: first letter upper, the rest lower.
            dayOfWeek = dayOfWeek.substring(0, 1).toUpperCase()
                    + dayOfWeek.substring(1).toLowerCase();
            cText += " " + dayOfWeek;
            cText = cText + " (" + cText1 + ")";
        } else {
            // Holiday titles leave out the year and weekday to make room for the holiday text.
            cText = (today1.get(Calendar.MONTH) + 1) + "/" + today1.get(Calendar.DAY_OF_MONTH);
            cText = cText + " (" + cText1 + ") " + holidayText;
        }
        return cText;
    }

    /**
     * 하루의 events를 display하기 위해 View에 채우기(all-day events, 일반 events모두)
     *
     * @param day 실행중인 날의 julian-day
     */
    private void loadEventsToPanel(int day) {
        AxDebug.debug(this);
        if (mEventPanel == null) {
            return;
        }
        // Drawables are unbound before the rows are dropped so that each row's images are
        // released.
        for (int i = 0; i < mEventPanel.getChildCount(); i++) {
            AxTools.unbindDrawables(mEventPanel.getChildAt(i));
        }
        mEventPanel.removeAllViews();

        AxDebug.info(this, "loadEventsToPanel..size=" + mOneDayEvents.size());

        final View parent = (View) mEventPanel.getParent();
        parent.setBackgroundColor(MyTheme.getColor(mActivity, R.color.transparent)); // 배경을 투명하게..

        // Preferences are read again on each load so a changed text ratio applies to both the
        // title and the new rows.
        CxTopicPref pref = CxTopicPref.getInstance(mActivity, mFragmentIndex);
        mTextRatio = pref.getMonthTextRatioValue();
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TabCalendar.gStyle.TEXT_SIZE_MONTH_PANEL_TITLE * mTextRatio);

        // All Day Events
        dxAddView(mEventPanel, mOneDayEvents, true, day, "");
        // NOT All Day Events
        dxAddView(mEventPanel, mOneDayEvents, false, day, "");
        // scroll reset refresh
        mEventPanel.invalidate();
    }

    /**
     * Opens the calendar view as a multiple-date picker. Only onMultiSelectSet acts, copying the
     * event to every picked date and reporting it handled; the other callbacks return false.
     */
    private void onClickCopyEvent(Event event) {
        CxDialog.OnEventSetListener onEventSetListener = new CxDialog.OnEventSetListener() {
            @Override
            public boolean onMultiSelectSet(View v, ArrayList<Calendar> calendars) {
                // event의 복제
                ExCopyEvent.copyEventToDiffTimes(mActivity, event.id, calendars);
                return true;
            }

            @Override
            public boolean onDateSet(View view, int year, int month, int day) {
                return false;
            }

            @Override
            public boolean onEventSet(Event evt, int dialogId) {
                return false;
            }
        };
        long dateTimeMills = 0;
        CxHelper.onClickOpenCalendarView(dateTimeMills, mActivity, MonthFragment.PURPOSE.FOR_MULTIPLE_PICKER, onEventSetListener);
    }

    /**
     * Removal happens only when the current tab shows a MonthFragment. Otherwise, or without a
     * current tab, nothing happens. The new RemoveClass is not kept in a field; its toast
     * listeners carry the flow on.
     */
    private void removeEventItem(View eventItem) {
        Event evt = (Event) eventItem.findViewById(R.id.xmlEventItem).getTag(R.id.xmlEditEventBody);
        CxTab tab = TabCalendar.getCurTopic();
        if (tab == null) return;
        Fragment fragment = tab.getCurrentMwdaFragment();
        if (fragment != null && fragment instanceof MonthFragment) {
            MonthFragment monthFragment = (MonthFragment) fragment;
            MonthAdapter adapter = (MonthAdapter) monthFragment.getListAdapter();
            new RemoveClass(adapter, evt.id, evt.title.toString(), tab.mSelectedTime);
        }
    }

    /**
     * 선택된 날짜를 title 문자열로 만들기
     *
     * @param cal Calendar obj
     */
    private void setTitleDateString(Context context, Calendar cal) {
        AxDebug.debug(this, "set TitleDateString=" + cal.toString());
        // Saved before the null check, so mPanelTitleTime follows the chosen day even when there
        // is no title view.
        mPanelTitleTime.setTimeInMillis(cal.getTimeInMillis());
        if (mTitleView == null) {
            return;
        }
        String cText = getTitleDateString(context, cal);
        mTitleView.setText(cText);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TabCalendar.gStyle.TEXT_SIZE_MONTH_PANEL_TITLE * mTextRatio);
        mTitleImage.setStyle(AxImageView.Style.LIGHTER);
        ColorStateList co = mTitleView.getTextColors();
        // The title icon is tinted with the title text's enabled-state color.
        mTitleImage.setIconColor(co.getColorForState(new int[]{android.R.attr.state_enabled}, R.color.grey));
    }

    /**
     * 한 일정을 화면에서 1줄에 표시하기위해 사용되는 function입니다.
     *
     * @param evt         Event
     * @param inclDets    allDay여부를 결정
     * @param startDay    시작일자
     * @param dialog      AlertDialog, 없으면 null
     * @param memoMarker  메모기호코드
     * @param paddingSize pad 사이즈
     * @return View - 한 event에 해당하는 one row를 return함.
     */
    public View getEventRowView(Event evt, boolean inclDets, int startDay, AlertDialog dialog,
                                String memoMarker, int paddingSize) {
        // Filter rules: with an empty marker, memo records are skipped and only events whose
        // allDay equals inclDets are kept; with a marker, only memo records carrying that exact
        // marker are kept. For example, an all-day event with inclDets false returns null.
        boolean emptyMarker = TextUtils.isEmpty(memoMarker);
        String cText2 = evt.title.toString();
        if (emptyMarker) {
            if (evt.isMemoRecord || inclDets != evt.allDay) {
                return null;
            }
        } else if (!evt.isMemoRecord || !evt.memoMarker.equals(memoMarker)) {
            return null;
        }
        final LinearLayout eventLayout = (LinearLayout) View.inflate(mActivity, R.layout.cx_event_row, null);
        if (dialog == null) {
            // Alert Dialog가 아닌경우에만 사용함.
            MyTheme.setViewGroup(eventLayout);
        }

        // Events the user declined are drawn in the muted color that Utils derives from the event
        // color.
        boolean declined = evt.selfAttendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        int displayColor = declined ? Utils.getDeclinedColorFromColor(evt.color) : evt.color;

        // 1) Event Delete Dialog
        final ImageView btn = (ImageView) eventLayout.findViewById(R.id.xmlEventItemMoreIcon);
        // The event and start day are tagged on both the more icon and the item view, so click
        // handlers on either can find them.
        btn.setTag(R.id.xmlEditEventBody, evt);
        btn.setTag(androidx.media.R.id.time, startDay);

        // 2) 색상으로 표시. 또는 문자로 표시.
        final TextView squareView = (TextView) eventLayout.findViewById(R.id.xmlEventItemSquare);
        squareView.setVisibility(View.VISIBLE);
        squareView.setBackgroundColor(displayColor);
        // Memo rows show a short code in the color square; other rows show only the color.
        String memoTitleCode = emptyMarker ? "" : TxTaskJson.getMemoTitleShortDisplayCode(memoMarker);
        squareView.setText(memoTitleCode);

        // 3) Event Text 1 표시
        boolean emptyLocationText = !emptyMarker || TextUtils.isEmpty(evt.location);
        final TextView ca1 = (TextView) eventLayout.findViewById(R.id.xmlEventItemText1);
        ca1.setPadding(pad, paddingSize, pad, emptyLocationText ? 0 : paddingSize);
        ca1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TabCalendar.gStyle.TEXT_SIZE_MONTH_PANEL_EVENT * mTextRatio);
        String strBold = "";
        if (!TextUtils.isEmpty(evt.eventGroup)) {
            // The ARGB int is turned to hex and its first two characters are dropped to leave an
            // RGB color. For example, ff9e9e9e becomes #9e9e9e.
            String color = "#" + Integer.toHexString(MyTheme.getColor(mActivity, R.color.grey)).substring(2);
            strBold = "<small><font color=\"" + color + "\">" + evt.eventGroup + "</font></small>&nbsp;";
        }
        String endLine = System.getProperty("line.separator");
        // Multi-line titles become HTML line breaks. The leading break puts the title's first line
        // under the group or time prefix.
        if (cText2.contains(endLine)) {
            cText2 = "<br>" + cText2.replace(endLine, "<br>");
        }
        // Only timed, non-memo rows get the start-time prefix; memo and all-day rows show the
        // group and title alone.
        if (!emptyMarker) {
            ca1.setText(MyHtml.fromHtml(strBold + cText2));
        } else if (inclDets) {
            ca1.setText(MyHtml.fromHtml(strBold + cText2));
        } else {
            String tz = Utils.getTimeZone(mActivity, null);
            // Start times are shown in the app's time-zone setting, or in the device default when
            // none is returned.
            dummyCalendar.setTimeZone(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
            dummyCalendar.setTimeInMillis(evt.startMillis);
            String time = MyTime.formatInZone(MyTime.sdf_HHMM, dummyCalendar).toLowerCase();
            strBold = "<small>" + time + "</small>&nbsp;" + strBold;
            ca1.setText(MyHtml.fromHtml(strBold + cText2));
        }

        // 4) Event Text 2 표시 (위치)
        final TextView ca2 = (TextView) eventLayout.findViewById(R.id.xmlEventItemText2);
        if (!emptyLocationText) {
            ca2.setVisibility(View.VISIBLE);
            ca2.setPadding(pad, 0, pad, paddingSize);
            ca2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TabCalendar.gStyle.TEXT_SIZE_MONTH_PANEL_EVENT * mTextRatio);
            ca2.setText(MyHtml.fromHtml("<small>" + evt.location + "</small>"));
        } else {
            ca2.setVisibility(View.GONE);
        }

        final View itemView = eventLayout.findViewById(R.id.xmlEventItem);
        itemView.setTag(R.id.xmlEditEventBody, evt);
        itemView.setTag(androidx.media.R.id.time, startDay);
        // The dialog tag is set only for rows built for a dialog, so click handlers can tell those
        // rows apart.
        if (dialog != null) {
            itemView.setTag(R.id.xmlDialog, dialog);
        }
        itemView.setOnClickListener(mOnClickListener);
        itemView.setOnLongClickListener(mOnLongClickListener);

        return eventLayout;
    }

    /**
     * Must be called before startBackground and setEventsPanel, which rely on the activity and
     * fragment index set here.
     */
    public void setActivity(FragmentActivity activity, int fragmentIndex) {
        mEventPanel.mActivity = activity;
        mActivity = activity;
        mFragmentIndex = fragmentIndex;
    }

    /**
     * panel_events에 선택한 날의 events를 display합니다.
     *
     * @param activity Activity
     * @param cal      Event display할 날
     */
    public void setEventsPanel(Activity activity, Calendar cal) {
        AxDebug.debug(this);
        // Nothing is shown for a missing or finishing activity, and the previous panel stays as it
        // was.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mDoDiffTimeAnimation = true;
        // 제목을 title add
        setTitleDateString(activity, cal);
        mOneDayEvents.clear();
        // The Julian day of the request is stored so the load callback can drop results for a day
        // that is no longer wanted.
        final int today = MyTime.millsecToJulian(cal.getTimeInMillis());
        lastRunningJulianDay = today;
        int toDay = MyTime.calendarToJulian(Calendar.getInstance());
        mIsToday = today == toDay;

        if (mIsToday) {
            YoYo.with(Techniques.Bounce).duration(1000).playOn((View) mTitleView.getParent());
        }

        AxDebug.info(this, "Load...Start " + cal.toString() + " " + (mEventPanel == null ? "NULL" : ""));
        // 캘린더 읽기 권한이 없으면 중단한다.
        int permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CALENDAR);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int flags = 0;
        if (mCallFrom == CallFrom.FROM_CX_TAB || mCallFrom == CallFrom.FROM_EX_PICKER) {
            if (mPref.getPanelToggleAllCalendars()) {
                // 모든 Calendar의 events를 표시
                flags |= 4;
            }
            if (mPref.getViewToggleAllGroups()) {
                // 모든 Groups의 events를 동시에 표시
                flags |= 8;
            }
        }
        mLoadTodayEventInProgress = true;
        // The loader fills mOneDayEvents for the day. The first Runnable runs on finish and draws
        // only if this day is still the latest request; the second just clears the in-progress
        // flag.
        mEventLoader.loadEventsInBackground(flags, 1, mOneDayEvents, today, new Runnable() {
            @Override
            public void run() {
                // On Finish
                mLoadTodayEventInProgress = false;
                if (lastRunningJulianDay == today) {
                    loadEventsToPanel(today);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                mLoadTodayEventInProgress = false;
            }
        });
    }

    /**
     * Each call creates a new loader bound to the current activity and fragment index;
     * stopBackground stops whichever loader was created last.
     */
    public void startBackground() {
        mEventLoader = new EventLoader(mCallFrom, mActivity);
        mEventLoader.startBackgroundThread(mFragmentIndex);
    }

    public void stopBackground() {
        if (mEventLoader != null) {
            mEventLoader.stopBackgroundThread();
        }
    }

    /**
     * One instance per removal. The event is hidden at once, undo is offered in a toast, and the
     * provider delete happens only if the toast is dismissed without undo.
     */
    private class RemoveClass {
        private final MonthAdapter mAdapter;
        private final long mEventId;
        private final Calendar mEventTime;
        private SuperCardToast mToast;
        private boolean mUndo = false;

        public RemoveClass(MonthAdapter adapter, long eventId, String title, Calendar eventTime) {
            // The first pending removal unregisters the content observer so provider changes do
            // not reload views mid-flow.
            if (nbrOfRemoveClass == 0) {
                TabCalendarHelper helper = TabCalendarHelper.getInstance();
                helper.unregisterContentChangeObserver();
            }
            nbrOfRemoveClass++;
            mAdapter = adapter;
            mEventId = eventId;
            mEventTime = eventTime;
            // Putting the id in the adapter's removed list hides the event from the month grid
            // once the adapter is notified.
            addRemoveEvent(true, eventId);
            mAdapter.notifyDataSetChanged();
            String strRemove = mActivity.getString(R.string.gxWordRemoveRecord);
            String info = strRemove + " (" + title + ")";
            mToast = AxToast.toast(mActivity, info, "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // undo all the removed job
                    nbrOfRemoveClass--;
                    // Undo gives back this removal's count, turns the observer on again if none
                    // remain, un-hides the event and reloads the panel for its day.
                    if (nbrOfRemoveClass == 0) {
                        TabCalendarHelper.getInstance().registerContentChangeObserver();
                    }
                    mUndo = true;
                    addRemoveEvent(false, mEventId);
                    mAdapter.notifyDataSetChanged();
                    setEventsPanel(mActivity, mEventTime);
                    mToast.dismissImmediately();
                }
            }, new SuperCardToast.OnDismissListener() {
                @Override
                public void onDismiss(SuperCardToast superCardToast) {
                    // Dismissal after an undo does nothing. Otherwise the provider delete starts,
                    // and onDeleteComplete gives back the count.
                    if (!mUndo) {
                        QueryHandler qHandler = new QueryHandler(mActivity, mAdapter);
                        qHandler.runHander(mEventId);
                    }
                }
            });
        }

        // 지워진 event는 load해서는 안됨.
        private synchronized void addRemoveEvent(boolean add, long evtId) {
            // Adding appends the id. Removing deletes every copy, moving forward only when nothing
            // was removed. For example, [5,5,7] with id 5 becomes [5,7], then [7], then stops.
            if (add) {
                mAdapter.mRemovedEvents.add(evtId);
            } else {
                for (int i = 0; i < mAdapter.mRemovedEvents.size(); ) {
                    if (evtId == mAdapter.mRemovedEvents.get(i)) {
                        mAdapter.mRemovedEvents.remove(i);
                    } else {
                        i += 1;
                    }
                }
            }
        }
    }

    // Event 삭제를 비동기로 처리하고, 완료되면 화면과 widget을 갱신한다.
    private static class QueryHandler extends AsyncQueryHandler {
        private final Activity mActivity;
        private final MonthAdapter mAdapter;

        public QueryHandler(Activity activity, MonthAdapter monthAdapter) {
            super(activity.getContentResolver());
            mActivity = activity;
            mAdapter = monthAdapter;
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            // When the last pending removal completes, the observer comes back on, a refresh goes
            // out through CalendarController, widgets update, and the removed-id list is cleared
            // after two seconds.
            nbrOfRemoveClass--;
            if (nbrOfRemoveClass == 0) {
                TabCalendarHelper helper = TabCalendarHelper.getInstance();
                helper.registerContentChangeObserver();
                CalendarController.getInstance(mActivity).sendEvent(-1, mActivity, 128L);
                MyBroadcastReceiver.updateAllWidget(mActivity);
                AxTools.runLater(2000L, new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.mRemovedEvents.clear();
                    }
                });

            }
        }

        /**
         * Deletes the single event row matching the numeric id from the calendar provider's events
         * table, using token 0 and no cookie.
         */
        public void runHander(long eventId) {
            final Uri uri = CalendarContract.Events.CONTENT_URI;
            String eventWhere = CalendarContract.Events._ID + " = " + eventId;
            startDelete(0, null, uri, eventWhere, null);
        }
    }
}
