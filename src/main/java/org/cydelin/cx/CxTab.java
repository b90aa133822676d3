package org.cydelin.cx;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.TimeZone;

import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.DayFragment;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.TabCalendarHelper;
import org.cydelin.calendar.Utils;
import org.cydelin.calendar.agenda.AgendaFragment;
import org.cydelin.calendar.month.MonthAdapter;
import org.cydelin.calendar.month.MonthFragment;
import org.cydelin.calendar.month.MonthListView;
import org.cydelin.calendar.month.MonthRow;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.main.TabBaseView;
import org.cydelin.main.TabCalendar;
import org.cydelin.main.TopicAdapter;
import org.cydelin.main.TopicPageChild;
import org.cydelin.myclass.MyTabInterface;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

/**
 * As the pager's page listener it follows page changes, as the controller's event handler it
 * receives the events it sends itself, and it is the click and long-click listener for most menu
 * buttons that setOnClick wires up.
 */
public class CxTab extends TopicPageChild implements
    TopicAdapter.TabPageAdapterChild, MyTabInterface,
    ViewPager.OnPageChangeListener,
    CalendarController.EventHandler, View.OnLongClickListener,
    View.OnClickListener {

  private static final boolean SHOW_MORE_MENU_ICONS = false;
  /**
   * Key that onCreateGetTime reads from the saved-state bundle to get a time in millis; a missing
   * key yields -1, which makes it fall back to the intent or the current time.
   */
  private static final String BUNDLE_KEY_RESTORE_TIME = "key_restore_time";
  private static final String TAG = CxTab.class.getSimpleName();
  /**
   * Static, so it is shared by every instance; onResume reads it, clears it and then schedules
   * runnableReattach 800 ms later, which means only the first tab to resume after it is set
   * performs the forced refresh.
   */
  public static boolean isForceRefreshCalendars = false;
  /**
   * Fills the sub-menu strip with calendar, group and text-scale toggles and supplies the group
   * list for the group long-click.
   */
  private final CxMenuHelper mMenuHelper = new CxMenuHelper();
  /**
   * Slide animation of the extra menu panel; showSubMenu creates it and starts it one step later
   * through AxTools.runFollow, so the panel content is filled before it moves.
   */
  private ObjectAnimator anim;
  /**
   * Day-of-week filter for the current view style; onClickSetWeekDays refreshes it, and the toggle
   * listeners it creates read it back to redraw their on/off state.
   */
  private CxFlexiDow dxMwdaDow;
  private LinearLayout mCalendarContainer;
  private CalendarController mController;
  /**
   * Time carried by the last event of type 8192; the delayed popup in handleEvent reads it when it
   * runs, 100 ms later.
   */
  private Calendar mDoubleClickTime;
  private View mEventGroupTextView;
  /**
   * Makes sure onActivityCreated announces the topic child as ready only once, even if the
   * activity is created again.
   */
  private boolean mIsReady = false;
  /**
   * View style as of the last onPageSelected; when it differs from mViewStyle the new page fades
   * in. reattach resets it to NONE so that the next page selection animates again.
   */
  private CxTopicPref.ViewStyle mLastViewStyle;
  /**
   * Scratch calendar shared by several methods; some set it in place and others replace it, so a
   * value taken from it should be used before another method runs.
   */
  private Calendar mDummyTime;
  private CxPanelHelper mPanelHelper;
  private CxPopEvents mPopEvents;
  public CxTopicPref mPref;
  /**
   * Holds the bundle passed to onActivityCreated and is cleared again in onPause.
   */
  private Bundle mSavedInstanceState;
  public CxSliderHelper mSliderHelper;
  /**
   * Horizontal strip that holds the sub-menu toggles. showSubMenu looks it up lazily the first
   * time it runs, which onResume guarantees through its showSubMenu(false, NONE) call before any
   * menu button can open a sub-menu.
   */
  private HorizontalScrollView mSubMenuSelectBar;
  /**
   * Shared calendar helper that supplies the tab time zone id and the controller;
   * onActivityCreated and onResume fetch it again.
   */
  private TabCalendarHelper mTabCore;
  /**
   * Seek-bar row of the extra panel, shown only for the NBR_OF_DAYS sub-menu; it is looked up
   * together with mSubMenuSelectBar.
   */
  private View mMenuNbrOfDays;
  private CxSliderContainer mMonthCellsContainer;
  /**
   * Pager that holds the view-style fragments; its item index equals the ViewStyle ordinal, as
   * both setDelayContentView and saveViewStyle use it.
   */
  private CxMWDA mMonthDayAgendaPager;
  /**
   * Day the events panel shows. It starts at the current time in the tab zone and is replaced by
   * go-to events and by reattach.
   */
  public Calendar mSelectedTime;
  /**
   * Recomputed by setMenuBar; when true, the previous/next month buttons are shown, the
   * include-past pin is hidden and the pin's start-at-today mode is forced off.
   */
  public boolean mIsMonthTitleOnTop;
  /**
   * Current view style; every menu, slider and sub-menu decision switches on it.
   * setDelayContentView and reattach read it from the preferences, and showViewStyle sets it.
   */
  private CxTopicPref.ViewStyle mViewStyle;
  /**
   * Sends event 65536 with tab index -1, which handleEvent accepts for every tab and answers with
   * reattach, and then opens the calendars sub-menu. onResume runs it when the static force flag
   * is set, and onDetach cancels it.
   */
  private final Runnable runnableReattach = new Runnable() {
    @Override
    public void run() {
      CalendarController.getInstance(mMyFragmentActivity).sendEvent(-1, this, 65536L);
      showSubMenu(true, SubMenuType.CALENDARS);
    }
  };

  /**
   * Both style fields start at NONE until setDelayContentView reads the stored style; the two
   * calendars start at the current time in the device time zone and are later replaced by tab-zone
   * values.
   */
  public CxTab() {
    mLastViewStyle = CxTopicPref.ViewStyle.NONE;
    mDummyTime = Calendar.getInstance();
    mSelectedTime = Calendar.getInstance();
    mViewStyle = mLastViewStyle;
  }

  /**
   * Called once the current page's view exists, either directly from onPageSelected or from the
   * pager's view-created callback. It restores the slider position, optionally fades the month
   * container in, and tells the container how many pixels at each side to leave to other touch
   * handling.
   */
  private void doAfterReady(boolean animate) {
    if (animate) {
      dxSetLowerBarVisible(PanelVisibility.SETTING);
      Animation fadeIn = AnimationUtils.loadAnimation(mMyFragmentContext, android.R.anim.fade_in);
      this.mMonthCellsContainer.setAnimation(fadeIn);
    } else {
      dxSetLowerBarVisible(PanelVisibility.SETTING);
    }
    // Margin added on both sides; for example, at a density of 2 it is 16 px, so a group label at
    // left 10 with width 100 gives a left margin of 10 + 100 + 16 = 126 px.
    int padding = AxTools.dp2px(8.0F);
    if (getView() == null) {
      AxDebug.error(this, "getView() null");
    } else {
      View eventGroup = getView().findViewById(R.id.xmlEventGroupTextView);
      mMonthCellsContainer.setLeftIgnorePixels(eventGroup.getLeft() + eventGroup.getWidth() + padding);
      mMonthCellsContainer.setRightIgnorePixels(
          getView().findViewById(R.id.xmlViewOpenLowerPanelButton).getWidth()
              + padding);
    }
  }

  /**
   * Finds the neighbouring visible day for the prev/next day buttons: it takes the panel title's
   * date at midnight in the tab zone and asks the month-view day filter for the next day it shows
   * in the given direction, -1 for back and 1 for forward as onClick passes. Days that the filter
   * hides are therefore skipped.
   */
  private Calendar dxCalSelectedDayInMonthView(int direction) {
    AxDebug.debug(this, " Direction=" + direction + " Time=" + mPanelHelper.mPanelTitleTime.toString());
    mDummyTime.setTimeZone(TimeZone.getTimeZone(mTabCore.timeZone));
    mDummyTime.set(mPanelHelper.mPanelTitleTime.get(Calendar.YEAR),
        mPanelHelper.mPanelTitleTime.get(Calendar.MONTH),
        mPanelHelper.mPanelTitleTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    CxFlexiDow flexiDow = CxFlexiDow.getInstanceMonthView(mMyFragmentContext, getIndexNbr());
    // The result is cloned and stored in mDummyTime, so the caller gets a calendar of its own
    // rather than the one getNextVisibleDay returned.
    mDummyTime = (Calendar) flexiDow.getNextVisibleDay(mDummyTime, direction).clone();
    return mDummyTime;
  }

  /**
   * Nothing happens before setDelayContentView has built the slider. Outside the month view the
   * slider is hidden. In the month view it is shown, and only SETTING also restores the saved
   * slider position; every other value keeps the current position.
   */
  private void dxSetLowerBarVisible(PanelVisibility visibility) {
    AxDebug.debug(this);
    if (this.mSliderHelper == null) {
      return;
    }
    if (this.mViewStyle != CxTopicPref.ViewStyle.MONTH) {
      this.mSliderHelper.setVisibility(View.GONE);
      return;
    }
    this.mSliderHelper.setVisibility(View.VISIBLE);
    if (visibility != PanelVisibility.SETTING) {
      return;
    }
    this.mSliderHelper.setSliderPos(this.mPref.getMonthSliderPos());
  }

  /**
   * Builds one calendar-name chip: gravity 17 is Gravity.CENTER, size unit 2 is scaled pixels, the
   * text is cut with an ellipsis on one line, the text color -1 is opaque white, and the
   * background is the display form of the calendar color.
   */
  private TextView getNewTextView(LinearLayout.LayoutParams layoutParams, String title, int eventColor,
                                  int padding) {
    TextView textView = new TextView(mMyFragmentContext);
    textView.setGravity(17);
    textView.setEllipsize(TextUtils.TruncateAt.END);
    textView.setSingleLine();
    textView.setLayoutParams(layoutParams);
    textView.setText(title);
    textView.setPadding(padding, 0, padding, 0);
    textView.setTextSize(2, 10.0f);
    textView.setBackgroundColor(Utils.getDisplayColorFromColor(eventColor));
    textView.setTextColor(-1);
    return textView;
  }

  /**
   * Answers the go-to event types 32, 64 and 4096. It hides the calendar search, redraws the
   * events panel for the event's selected time and keeps the slider where it is. The returned
   * millis come from selectedTime, or from startTime when no selected time was given.
   */
  private long handleGoTo(CalendarController.EventInfo eventInfo) {
    AxDebug.debug(this);
    SearchCalendar.getInstance(getActivity()).searchViewOnHide();
    Calendar calendar = eventInfo.selectedTime;
    if (calendar == null) {
      calendar = eventInfo.startTime;
    }
    long timeMillis = calendar.getTimeInMillis();
    mSelectedTime = eventInfo.selectedTime;
    AxDebug.info(this, "handleGoTo updatePanel");
    updatePanel(mSelectedTime);
    dxSetLowerBarVisible(PanelVisibility.NO_CHANGE);
    return timeMillis;
  }

  /**
   * Handles event type 2. In the month view, when both start and end are present, all-day times
   * are first moved from UTC into the tab zone and then resent as type 32 together with the
   * selected time; with only a selected time, that time is sent instead. Whenever start and end
   * are present, the event editor is opened as well. The result is -1 when no time was used.
   */
  private long handleViewEvent(CalendarController.EventInfo eventInfo) {
    long timeMillis = -1L;
    switch (mViewStyle) {
      case MONTH:
        if (eventInfo.startTime != null && eventInfo.endTime != null) {
          if (eventInfo.isAllDay()) {
            MyTime.utc2local(eventInfo.startTime,
                eventInfo.startTime.getTimeInMillis(), mTabCore.timeZone);
            MyTime.utc2local(eventInfo.endTime,
                eventInfo.endTime.getTimeInMillis(), mTabCore.timeZone);
          }
          mController.sendEvent(getIndexNbr(), this, 32L,
              eventInfo.startTime, eventInfo.endTime, eventInfo.selectedTime, eventInfo.id, mViewStyle,
              2L, null, null);
          timeMillis = eventInfo.startTime.getTimeInMillis();
          break;
        } else if (eventInfo.selectedTime != null) {
          mController.sendEvent(getIndexNbr(), this, 32L,
              eventInfo.selectedTime, eventInfo.selectedTime, eventInfo.id,
              mViewStyle);
          timeMillis = eventInfo.selectedTime.getTimeInMillis();
        }
        break;
    }
    if (eventInfo.startTime != null && eventInfo.endTime != null) {
      mController.launchEditEvent(mMyFragmentContext, eventInfo.id,
          eventInfo.startTime.getTimeInMillis(), eventInfo.endTime.getTimeInMillis(),
          true, 537001984);
    }
    return timeMillis;
  }

  /**
   * Runs r at once when the current pager page already has a view; otherwise r is handed to
   * AxTools.runLater instead of being run now.
   */
  final void loopRunTillFragmentViewReady(Runnable r) {
    if (getCurrentMwdaFragment().getView() == null) {
      AxTools.runLater(r);
    } else {
      r.run();
    }
  }

  /**
   * The topic index and class name travel in the fragment arguments, so they survive the fragment
   * being recreated; getIndexNbr reads the index back from mArgsTopicIndex.
   */
  public static CxTab newInstance(int topicIndex, String className) {
    CxTab fragment = new CxTab();
    fragment.setArguments(fragment.getBundle(topicIndex, className));
    return fragment;
  }

  /**
   * Manages the notice layout. Before Android M the permission counts as granted. Without
   * READ_CALENDAR the notice asks for the grant, and tapping it requests the permission and
   * reattaches when it is granted. With the permission, the notice says there is no active
   * calendar when the default calendar id is -1, and is hidden otherwise.
   */
  private void onCheckPermission(ViewGroup viewGroup) {
    boolean isGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
        (ContextCompat.checkSelfPermission(viewGroup.getContext(), android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    if (viewGroup != null) {
      View noRightsLayout = viewGroup.findViewById(R.id.xmlNoRightsLayout);
      if (noRightsLayout != null) {
        TextView noRightsTextView = (TextView) viewGroup.findViewById(R.id.xmlNoRightsTextView);
        if (!isGranted) {
          noRightsTextView.setText(R.string.cxGrantPermission);
          noRightsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Check calendar permission
              if (MyPermission.getInstance().checkPermission(v.getContext(), 4, false)) {
                reattach(mSelectedTime);
              }
            }
          });
        } else {
          // permission is granted.
          CxHelper.mReloadCalendarsInfo = true;
          if (CxHelper.getDefaultCalendarId(viewGroup.getContext()) == -1) {
            noRightsTextView.setText(R.string.exNoActiveCalendar);
            noRightsTextView.setOnClickListener(null);
          } else {
            // hide the tips
            noRightsLayout.setVisibility(View.GONE);
            return;
          }
        }
        noRightsLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The events panel stores the Event under the R.id.xmlEditEventBody tag of each row; its id and
   * time range open the editor with flag value -1.
   */
  private void onClickEvent(View v) {
    Event incomingEvent = (Event) v.getTag(R.id.xmlEditEventBody);
    AxDebug.debug(this, "OnClickText...fEventId=" + incomingEvent.id +
        " t\u00b6itle=" + incomingEvent.title +
        " calendarId=" + incomingEvent.calendarId +
        " time=" + incomingEvent.startMillis);
    CalendarController.getInstance(mMyFragmentContext).launchEditEvent(mMyFragmentContext, incomingEvent.id,
        incomingEvent.startMillis, incomingEvent.endMillis, true, -1);
  }

  /**
   * Manages the include-past pin of the month view. A touch passes msg true, which flips whether
   * the week list starts at the current week; setMenuBar passes false, which only applies the
   * stored state again. Either way the list is scrolled to the week of its top row, or to today,
   * and the pin is fully opaque when the mode is on and at 60 percent when it is off.
   */
  private void onClickIncludePastPin(boolean msg) {
    AxImageView pin = (AxImageView) mRootView.findViewById(R.id.xmlMonthIncludePastPin);
    if (pin == null) {
      return;
    }
    if (mViewStyle == CxTopicPref.ViewStyle.AGENDA) {
      pin.setVisibility(View.GONE);
    } else if (mViewStyle != CxTopicPref.ViewStyle.MONTH) {
      pin.setVisibility(View.GONE);
    } else {
      if (mIsMonthTitleOnTop) {
        pin.setVisibility(View.GONE);
      } else {
        pin.setVisibility(View.VISIBLE);
      }
      final MonthFragment fragment = (MonthFragment) getCurrentMwdaFragment();
      if (fragment == null || fragment.getView() == null) {
        return;
      }
      final MonthAdapter monthAdapter = (MonthAdapter) fragment.getListAdapter();
      // Child 0 is the top visible week row; its first Julian day is the day the list should stay
      // on after the adapter changes.
      MonthRow child = (MonthRow) ((MonthListView) fragment.getListView()).getChildAt(0);
      Calendar calendar;
      if (child != null) {
        int firstJulianDay = child.getFirstJulianDay();
        calendar = MyTime.julianToCalendar(firstJulianDay, false);
        // A top row that lies in the past is replaced by today; for example, if the top row starts
        // a week before today, the list jumps to the current week.
        if (firstJulianDay < MyTime.getNowInJulian()) {
          calendar = Calendar.getInstance();
        }
      } else {
        calendar = Calendar.getInstance();
      }
      // With the month title on top the mode is always off, whatever the pin was.
      if (mIsMonthTitleOnTop) {
        monthAdapter.setTodayIsStartWeek(false);
      } else {
        if (msg) {
          monthAdapter.setTodayIsStartWeek(!monthAdapter.getTodayIsStartWeek());
        } else {
          monthAdapter.setTodayIsStartWeek(monthAdapter.getTodayIsStartWeek());
        }
      }
      // The adapter refresh is posted to the UI thread, and goToWeekByTime below then scrolls to
      // the chosen week without animation.
      mMyFragmentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          monthAdapter.notifyDataSetChanged();
        }
      });
      fragment.goToWeekByTime(calendar.getTimeInMillis(), false);
      if (monthAdapter.getTodayIsStartWeek()) {
        pin.setAlpha(1f);
      } else {
        pin.setAlpha(0.6f);
      }
    }
  }

  /**
   * Opens the date picker for the selected day; the topic index comes from TabCalendar, not from
   * this fragment's own index.
   */
  private void onClickSelectDate() {
    TabCalendarHelper.popSimpleDatePicker(mSelectedTime, mMyFragmentActivity, TabCalendar.getCurTopicIndex());
  }

  /**
   * Fills the sub-menu strip with one toggle per weekday name of the current style. Each toggle
   * keeps its weekday index as a tag and its views in a TextHolder. A tap redraws the toggle only
   * when setWeekDays accepted the change, so turning off the last visible day leaves it on.
   */
  private void onClickSetWeekDays() {
    final LinearLayout subMenuSelectTextList =
        (LinearLayout) mSubMenuSelectBar.findViewById(R.id.xmlCxMenuSelectTextList);
    subMenuSelectTextList.removeAllViews();
    switch (mViewStyle) {
      case MONTH:
        dxMwdaDow = CxFlexiDow.getInstanceMonthView(mMyFragmentContext, getIndexNbr()).refresh();
        break;
      case WEEK:
        dxMwdaDow = CxFlexiDow.getInstanceWeekView(mMyFragmentContext, getIndexNbr()).refresh();
        break;
      case AGENDA:
        dxMwdaDow = CxFlexiDow.getInstanceAgendaView(mMyFragmentContext, getIndexNbr()).refresh();
        break;
    }
    // Index i is the unsorted weekday position; the same index goes to setWeekDays, which flips
    // character i of the stored seven-character day mask.
    String[] dows = dxMwdaDow.getDowMedium();
    for (int i = 0; i < dows.length; i++) {
      boolean isVisibleDay = dxMwdaDow.isUnsortedVisibleDay(i);
      // A NONE or other style leaves dxMwdaDow at its previous value, and that value is used for
      // the names and states below.
      ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mMyFragmentContext).inflate(R.layout.cx_menu_toggle_text_view, null);
      viewGroup.findViewById(R.id.xmlCxMenuCalendarOn).setBackgroundColor(MyTheme.getThemeColor());
      viewGroup.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Integer idx = (Integer) v.getTag(R.id.xmlCxMenuSelectTextList);
          if (setWeekDays(idx, mViewStyle)) {
            CxMenuHelper.TextHolder textHolder = (CxMenuHelper.TextHolder) v.getTag();
            textHolder.setToggle(dxMwdaDow.isUnsortedVisibleDay(idx));
          }
        }
      });
      CxMenuHelper.TextHolder textHolder2 = new CxMenuHelper.TextHolder((TextView) viewGroup.findViewById(R.id.xmlCxMenuCalendarName),
          viewGroup.findViewById(R.id.xmlCxMenuCalendarOn), viewGroup.findViewById(R.id.xmlCxMenuCalendarOff));
      viewGroup.setTag(textHolder2);
      viewGroup.setTag(R.id.xmlCxMenuSelectTextList, Integer.valueOf(i));
      textHolder2.textView.setText(dows[i]);
      textHolder2.setToggle(isVisibleDay);
      subMenuSelectTextList.addView(viewGroup);
    }
  }

  /**
   * Flips the 24-hour week layout and shows a toast that joins the enabled or disabled word, the
   * plural hour text formatted with 24 and the style word. It then sends event 65536, which
   * handleEvent answers with reattach so the week view is redrawn.
   */
  private void onClickXml24Hours(View v) {
    boolean isNow24Hours = setXml24Hours(true, (AxImageView) v);
    int Nhours = 24;
    String style = getResources().getQuantityString(R.plurals.Nhours, Nhours);
    String token = getString(R.string.cxStyle);
    AxToast.toast(AxToast.MsgType.INFO, mMyFragmentContext, getString(isNow24Hours ? R.string.gxWordEnabled : R.string.gxWordDisabled) +
        ":" + String.format(style, Nhours) + " " + token);
    mController.sendEvent(getIndexNbr(), this, 65536L);
  }

  /**
   * Flips the month first-day-on-top setting through setXmlMenuOnTop, which already sends the
   * redraw event, and reports the new state in a toast.
   */
  private void onClickXmlMenuOnTop(View v) {
    boolean nowOnTop = setXmlMenuOnTop(true, (AxImageView) v);
    AxToast.toast(AxToast.MsgType.INFO, mMyFragmentContext, getString(nowOnTop ? R.string.gxWordEnabled : R.string
        .gxWordDisabled)
        + ":" + getString(R.string.cxMonthFirstDayOnTop));
  }

  /**
   * Flips cell scaling through setXmlScaleCell, which saves the preference and sends the redraw
   * event, and reports the new state in a toast.
   */
  private void onClickXmlScaleCell(View v) {
    boolean enable = setXmlScaleCell(true, (AxImageView) v);
    AxToast.toast(AxToast.MsgType.INFO, mMyFragmentContext, getString(enable ? R.string
        .gxWordEnabled : R.string.gxWordDisabled) + ":" + getString(R.string.cxStyleScaleCell));
  }

  /**
   * Picks the start time. A time in the saved bundle wins; otherwise, if the activity has no
   * intent, the current time is used in the tab zone, or in the device zone when the tab helper is
   * not yet set; otherwise the time comes from the intent. For example, a bundle holding 5000
   * yields 5000 whatever the intent says.
   */
  private long onCreateGetTime(Bundle savedInstanceState) {
    long timeMillis;
    Intent intent = mMyFragmentActivity.getIntent();
    long timeMillis2 = -1;
    if (savedInstanceState != null) {
      timeMillis2 = savedInstanceState.getLong(BUNDLE_KEY_RESTORE_TIME, -1L);
    }
    if (timeMillis2 == -1) {
      if (intent == null) {
        if (mTabCore != null) {
          mDummyTime = Calendar.getInstance(TimeZone.getTimeZone(mTabCore.timeZone));
        } else {
          mDummyTime = Calendar.getInstance(TimeZone.getDefault());
        }
        timeMillis = mDummyTime.getTimeInMillis();
      } else {
        timeMillis = Utils.timeFromIntentInMillis(intent);
      }
    } else {
      timeMillis = timeMillis2;
    }
    return timeMillis;
  }

  /**
   * Long press on the calendars icon. If the all-calendars toggle is on, it is turned off and a
   * reattach is requested first. Then every calendar's visible flag is inverted, and the ids of
   * the calendars that were hidden become the new comma-separated list. For example, with A shown
   * and B hidden the list becomes "B". If every calendar was shown, nothing is saved.
   */
  private void onLongClickToggleCalendars() {
    CxHelper.CalendarInfo[] calendarInfoList = CxHelper.getAllCalendarsByTabType(mMyFragmentContext, this);
    CxTopicPref pref = getTopicPref();
    if (pref.getViewToggleAllCalendars()) {
      pref.setViewToggleAllCalendars(false);
      CalendarController calendarController = CalendarController.getInstance(mMyFragmentContext);
      calendarController.sendEvent(getIndexNbr(), mMyFragmentContext, 65536L);
    }
    String calendarIds = "";
    boolean isAll = true;
    for (CxHelper.CalendarInfo calendarInfo : calendarInfoList) {
      if (calendarInfo != null) {
        boolean visable = calendarInfo.visible;
        calendarInfo.visible = !visable;
        if (!visable) {
          // The ids are joined with commas and no trailing comma; showCalendarName splits the list
          // on the same separator.
          calendarIds = TextUtils.isEmpty(calendarIds) ? calendarInfo.id : calendarIds + "," + calendarInfo.id;
          isAll = false;
        }
      }
    }
    if (!isAll) {
      getTopicPref().setViewCalendarList(calendarIds);
      CalendarController.getInstance(mMyFragmentContext).sendEvent(getIndexNbr(), mMyFragmentContext,
          65536L);
    }
  }

  /**
   * Long press on the groups icon. When the all-groups toggle is on, it only turns the toggle off
   * and requests a reattach. Otherwise it inverts the groups like the calendar version and saves
   * the names of the groups that were hidden, joined with commas.
   */
  private void onLongClickToggleGroups() {
    CxTopicPref pref = CxTopicPref.getInstance(mMyFragmentContext, getIndexNbr());
    if (pref.getViewToggleAllGroups()) {
      pref.setViewToggleAllGroups(false);
      CalendarController.getInstance(mMyFragmentContext).sendEvent(getIndexNbr(), mMyFragmentContext,
          65536L);
      return;
    }
    CxMenuHelper.GroupClass[] groupItemList = mMenuHelper.getGroupInfoList(mMyFragmentContext, getIndexNbr());
    boolean isAll = true;
    String groupNames = "";
    for (CxMenuHelper.GroupClass groupClass : groupItemList) {
      boolean visible = groupClass.visible;
      groupClass.visible = !visible;
      if (!visible) {
        isAll = false;
        String name = groupClass.name;
        // The display name of the "other" folder is stored as its key; showCalendarName turns the
        // key back into the display name.
        if (name.contentEquals(getString(R.string.exFolderOther))) {
          name = getString(R.string.exFolderOtherKey);
        }
        if (!TextUtils.isEmpty(groupNames)) {
          name = groupNames + "," + name;
        }
        groupNames = name;
      }
    }
    if (!isAll) {
      pref.setViewGroupList(groupNames);
      CalendarController.getInstance(mMyFragmentContext).sendEvent(getIndexNbr(), mMyFragmentContext,
          65536L);
    }
  }

  /**
   * Sets the scratch calendar to the given millis in the tab zone and sends go-to event 32 with
   * the view style. Only an agenda start with a saved bundle passes the saved "key_event_id" (-1
   * when absent); every other start passes -1.
   */
  private void onTabInit(long time, CxTopicPref.ViewStyle viewStyle, Bundle bundle) {
    mDummyTime.setTimeZone(TimeZone.getTimeZone(mTabCore.timeZone));
    mDummyTime.setTimeInMillis(time);
    AxDebug.debug(this, "viewStyle=" + viewStyle.ordinal() +
        "(1:Agenda;3:Week;4:Month) Time=" + mDummyTime.toString());
    if (viewStyle == CxTopicPref.ViewStyle.AGENDA && bundle != null) {
      AxDebug.debug(this, "from=A");
      mController.sendEvent(getIndexNbr(), this, 32L, mDummyTime, null,
          bundle.getLong("key_event_id", -1L), viewStyle);
    } else {
      AxDebug.debug(this, "from=B");
      mController.sendEvent(getIndexNbr(), this, 32L, mDummyTime, null, -1L, viewStyle);
    }
  }

  /**
   * Sends event 128 with the TAG string as sender; handleEvent answers it by scheduling a panel
   * reload 500 ms later.
   */
  private void onTabRefresh() {
    AxDebug.debug(this);
    mController.sendEvent(getIndexNbr(), TAG,
        128L, null, null, -1L, CxTopicPref.ViewStyle.NONE,
        mController.getDateFlags(), null, null);
  }

  /**
   * Until the fragment is added, not being removed and has an activity, it tries again every 3
   * seconds; after that it refreshes the events, rebuilds the menu bar and restores the slider.
   */
  private void onTabStart() {
    if (!isAdded() || isRemoving() || mMyFragmentActivity == null) {
      AxTools.runLater(3000L, new Runnable() {
        @Override
        public void run() {
          onTabStart();
        }
      });
      return;
    }
    AxDebug.debug(this, "********Register indexNbr=" + getIndexNbr() +
        " viewStyleIndex=" + mPref.getViewStyleIndex());
    onTabRefresh();
    setMenuBar();
    dxSetLowerBarVisible(PanelVisibility.SETTING);
  }

  /**
   * Returns false while setDelayContentView has not yet built the panel helper. Otherwise it
   * rebuilds the calendar chips, the events panel for mSelectedTime and the menu bar, keeping the
   * slider position.
   */
  private boolean reloadEventsPanel() {
    AxDebug.debug(this);
    if (mPanelHelper == null) {
      AxDebug.fix(this, "Not Yet Ready.........");
      return false;
    }
    AxDebug.info(this, "reloadEventsPanel mSelecteTime=" + mSelectedTime.toString());
    showCalendarName();
    updatePanel(mSelectedTime);
    setMenuBar();
    dxSetLowerBarVisible(PanelVisibility.NO_CHANGE);
    return true;
  }

  /**
   * Stores the style's ordinal both as the preference index and as the pager item. The old style
   * is read before the new index is saved; in the other order the comparison would always find
   * them equal. When the view switches into month from another style, the month page is asked to
   * turn the today pin on. The slider reset and go-to event 32 are deferred through
   * AxTools.runLater.
   */
  final void saveViewStyle(CxTopicPref.ViewStyle viewStyle) {
    int indexMs = viewStyle.ordinal();
    AxDebug.info(this, "viewStyleIndex=" + indexMs);
    this.mViewStyle = viewStyle;
    CxTopicPref.ViewStyle oldViewStyle = this.mPref.getViewStyle();
    this.mPref.setViewStyleIndex(indexMs);
    this.mMonthDayAgendaPager.setCurrentItem(indexMs, true);
    if (viewStyle == CxTopicPref.ViewStyle.MONTH && oldViewStyle != viewStyle) {
      ((MonthFragment) getCurrentMwdaFragment()).mEnsureTodayPinIsOn = true;
    }
    AxTools.runLater(new Runnable() {
      @Override
      public void run() {
        dxSetLowerBarVisible(PanelVisibility.SETTING);
        mController.sendEvent(getIndexNbr(), this, 32L, null, null, -1L, mViewStyle);
      }
    });
  }

  /**
   * Rebuilds the whole menu bar from mViewStyle and the preferences: toggle images first, then
   * per-style icon visibility, then the icons this tab always hides or shows, and last the user's
   * hide list. Does nothing before the root view exists.
   */
  final void setMenuBar() {
    if (mRootView == null) {
      return;
    }
    AxDebug.info(this,
        "SET MENU BAR ... viewStyleIndex=" + mViewStyle.ordinal() + " mPref.index=" + mPref.getTabIndexNbr());
    setTodayTextOnMenuBar();
    onClickIncludePastPin(false);
    onClickToggleAllCalendars(false, null, false);
    onClickToggleAllCalendars(false, null, true);
    onClickToggleAllGroups(false, null);
    onClickToggleAllGroups(false, null);
    setXmlMenuOnTop(false, null);
    setXmlScaleCell(false, null);
    setXml24Hours(false, null);
    // True only in the month view with 7 days per week, the first day on top and the month title
    // visible; for example, 5 days per week keeps it false even with both settings on.
    mIsMonthTitleOnTop = mViewStyle == CxTopicPref.ViewStyle.MONTH &&
        mPref.getMonthDaysPerWeek() == 7 &&
        mPref.getMonthFirstDayOnTop() &&
        mPref.getMonthMthTitleVisible();
    ((ImageView) mRootView.findViewById(R.id.xmlMenuNbrOfDays)).setVisibility(mViewStyle == CxTopicPref
        .ViewStyle.WEEK
        || mViewStyle == CxTopicPref.ViewStyle.MONTH ? View.VISIBLE : View.GONE);
    ((ImageView) mRootView.findViewById(R.id.xmlMonthIncludePastPin)).setVisibility(mViewStyle ==
        CxTopicPref.ViewStyle.MONTH && !mIsMonthTitleOnTop ? View.VISIBLE : View.GONE);
    ((ImageView) mRootView.findViewById(R.id.xmlMenuScaleText)).setVisibility(mViewStyle ==
        CxTopicPref.ViewStyle.MONTH ? View.VISIBLE : View.GONE);
    ((ImageView) mRootView.findViewById(R.id.xmlMenuGoNextDay)).setVisibility(mViewStyle ==
        CxTopicPref.ViewStyle.MONTH ? View.VISIBLE : View.GONE);
    ((ImageView) mRootView.findViewById(R.id.xmlMenuGoLastDay)).setVisibility(mViewStyle ==
        CxTopicPref.ViewStyle.MONTH ? View.VISIBLE : View.GONE);
    ((ImageView) mRootView.findViewById(R.id.xmlMenuDblClick)).setVisibility(mViewStyle ==
        CxTopicPref.ViewStyle.MONTH ? View.VISIBLE : View.GONE);
    ((AxImageView) mRootView.findViewById(R.id.xmlMenuGoLastMth)).setVisibility(mIsMonthTitleOnTop ? View
        .VISIBLE : View.GONE);
    ((AxImageView) mRootView.findViewById(R.id.xmlMenuGoNextMth)).setVisibility(mIsMonthTitleOnTop ? View
        .VISIBLE : View.GONE);
    setViewStyleButtonColor(mViewStyle);
    mRootView.findViewById(R.id.xmlMenuSelectWeekday).setVisibility(View.GONE);
    mRootView.findViewById(R.id.xmlMenuOnTop).setVisibility(View.GONE);
    mRootView.findViewById(R.id.xmlMenuViewMonth).setVisibility(View.GONE);
    mRootView.findViewById(R.id.xmlMenuViewWeek).setVisibility(View.GONE);
    mRootView.findViewById(R.id.xmlMenuViewAgenda).setVisibility(View.GONE);
    mRootView.findViewById(R.id.xmlMenuToggleAllCalendars).setVisibility(View.VISIBLE);
    mRootView.findViewById(R.id.xmlMenuToggleAllGroups).setVisibility(View.VISIBLE);
    mRootView.findViewById(R.id.xmlMenuNbrOfDays).setVisibility(View.VISIBLE);
    // The hide list holds comma-separated codes: 0 hides the calendars icon, 1 the groups icon and
    // 2 the number-of-days icon. For example, "0,2" hides the first and third; entries that are
    // not numbers are skipped by the empty catch, and unknown numbers match no case.
    String[] hideMenuList = mPref.getViewHideIconsList().split(",");
    for (int i = 0; i < hideMenuList.length; i++) {
      try {
        switch (Integer.valueOf(hideMenuList[i])) {
          case 0:
            mRootView.findViewById(R.id.xmlMenuToggleAllCalendars).setVisibility(View.GONE);
            break;
          case 1:
            mRootView.findViewById(R.id.xmlMenuToggleAllGroups).setVisibility(View.GONE);
            break;
          case 2:
            mRootView.findViewById(R.id.xmlMenuNbrOfDays).setVisibility(View.GONE);
            break;
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Wires the buttons. Every child of the easy box and the listed buttons report clicks to
   * onClick, and four buttons report long clicks to onLongClick. The pin gets a touch listener
   * instead, so that it can see how many fingers are down.
   */
  private void setOnClick(View rootView) {
    ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.xmlEasyBoxContent);
    int childCount = viewGroup.getChildCount();
    for (int i = 0; i < childCount; i++) {
      viewGroup.getChildAt(i).setOnClickListener(this);
    }
    rootView.findViewById(R.id.xmlPanelToggleCalendar)
        .setOnClickListener(this);
    rootView.findViewById(R.id.xmlViewLowerPanelHideEvents)
        .setOnClickListener(this);
    rootView.findViewById(R.id.xmlViewOpenLowerPanelButton)
        .setOnClickListener(this);
    rootView.findViewById(R.id.xmlEventGroupTextView).setOnClickListener(this);
    rootView.findViewById(R.id.xmlViewLowerPanelHeader).setOnClickListener(this);
    rootView.findViewById(R.id.xmlMonthIncludePastPin).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Events with one pointer on the pin are consumed; only a single-finger ACTION_UP in the
        // month view, while the month adapter is not in its two-point state, flips the pin.
        // Multi-finger events return false and pass on.
        if (event.getPointerCount() <= 1 && v.getId() == R.id.xmlMonthIncludePastPin) {
          if (event.getAction() == MotionEvent.ACTION_UP &&
              event.getPointerCount() == 1 && mViewStyle == CxTopicPref.ViewStyle.MONTH
              && !((MonthAdapter) ((MonthFragment) getCurrentMwdaFragment()).getListAdapter()).mIsTwoPoints) {
            onClickIncludePastPin(true);
          }
          return true;
        }
        return false;
      }
    });
    rootView.findViewById(R.id.xmlMenuGoLastDay).setOnClickListener(this);
    rootView.findViewById(R.id.xmlMenuGoNextDay).setOnClickListener(this);
    rootView.findViewById(R.id.xmlCxMenuBack).setOnClickListener(this);
    rootView.findViewById(R.id.xmlMenuGoToday).setOnLongClickListener(this);
    rootView.findViewById(R.id.xmlMenuScaleCell).setOnLongClickListener(this);
    rootView.findViewById(R.id.xmlMenuToggleAllCalendars).setOnLongClickListener(this);
    rootView.findViewById(R.id.xmlMenuToggleAllGroups).setOnLongClickListener(this);
    rootView.findViewById(R.id.xmlMenuGoLastMth).setOnClickListener(this);
    rootView.findViewById(R.id.xmlMenuGoNextMth).setOnClickListener(this);
  }

  /**
   * Draws today's day of month, in the tab time zone, onto the today button; for example, on the
   * 7th of a month it shows "7". Does nothing when the button is missing.
   */
  private void setTodayTextOnMenuBar() {
    AxImageView todayButton = (AxImageView) mRootView.findViewById(R.id.xmlMenuGoToday);
    if (todayButton == null) {
      return;
    }
    int dimension = (int) mMyFragmentContext.getResources().getDimension(R.dimen.today_icon_text_size);
    todayButton.setTextAndTextSize(String.valueOf(Calendar.getInstance(TimeZone.getTimeZone(mTabCore.timeZone)).get(Calendar.DAY_OF_MONTH)), dimension, MyTheme.getColor(mMyFragmentContext, R.color.white));
  }

  /**
   * Highlights the current style's button in yellow and the others in white; any style other than
   * MONTH or WEEK, NONE included, highlights the agenda button.
   */
  private void setViewStyleButtonColor(CxTopicPref.ViewStyle viewStyle) {
    AxImageView monthButton = (AxImageView) mRootView.findViewById(R.id.xmlMenuViewMonth);
    AxImageView weekButton = (AxImageView) mRootView.findViewById(R.id.xmlMenuViewWeek);
    AxImageView agendaButton = (AxImageView) mRootView.findViewById(R.id.xmlMenuViewAgenda);
    if (viewStyle == CxTopicPref.ViewStyle.MONTH) {
      monthButton.setToggleImage(R.drawable.img_menu_month_yellow);
      weekButton.setToggleImage(R.drawable.img_menu_week_white);
      agendaButton.setToggleImage(R.drawable.img_menu_agenda_white);
    } else if (viewStyle == CxTopicPref.ViewStyle.WEEK) {
      monthButton.setToggleImage(R.drawable.img_menu_month_white);
      weekButton.setToggleImage(R.drawable.img_menu_week_yellow);
      agendaButton.setToggleImage(R.drawable.img_menu_agenda_white);
    } else {
      monthButton.setToggleImage(R.drawable.img_menu_month_white);
      weekButton.setToggleImage(R.drawable.img_menu_week_white);
      agendaButton.setToggleImage(R.drawable.img_menu_agenda_yellow);
    }
  }

  /**
   * Flips one weekday in the style's stored day mask of '0' and '1' characters; for example,
   * "1111111" with idx 0 becomes "0111111". A result of all zeros is refused with false and
   * nothing is saved. Otherwise the mask is saved and the style's day filter is refreshed.
   */
  private boolean setWeekDays(int idx, CxTopicPref.ViewStyle viewStyle) {
    String str;
    switch (viewStyle) {
      case MONTH:
        str = mPref.getMonthShowDow();
        break;
      case WEEK:
        str = mPref.getWeekShowDow();
        break;
      default:
        str = mPref.getAgendaShowDow();
        break;
    }
    StringBuilder stringBuilder = new StringBuilder(str);
    stringBuilder.setCharAt(idx, stringBuilder.charAt(idx) == '0' ? '1' : '0');
    if (stringBuilder.toString().equals("0000000")) {
      return false;
    }
    switch (viewStyle) {
      case MONTH:
        mPref.setMonthShowDow(stringBuilder.toString());
        CxFlexiDow.getInstanceMonthView(this.mMyFragmentContext, getIndexNbr()).refresh();
        break;
      case WEEK:
        mPref.setWeekShowDow(stringBuilder.toString());
        CxFlexiDow.getInstanceWeekView(this.mMyFragmentContext, getIndexNbr()).refresh();
        break;
      default:
        mPref.setAgendaShowDow(stringBuilder.toString());
        CxFlexiDow.getInstanceAgendaView(this.mMyFragmentContext, getIndexNbr()).refresh();
        break;
    }
    // In the month view, a mask that hides at least one day while days-per-week is not 7 only
    // produces a warning, and no redraw is scheduled.
    boolean show = stringBuilder.toString().contains("0");
    if (viewStyle == CxTopicPref.ViewStyle.MONTH && show && mPref.getMonthDaysPerWeek() != 7) {
      AxToast.toast(AxToast.MsgType.WARN, mMyFragmentActivity, R.string.cxMonthMsgMultipleRowsIsActive);
      return true;
    }
    // Removing the pending runnable before posting it again collapses quick taps into a single
    // reattach after the save delay.
    this.mRootView.removeCallbacks(mRunReAttach);
    this.mRootView.postDelayed(mRunReAttach, AxTools.RUNNABLE_DELAYED_FOR_SAVE_PREF);
    return true;
  }

  /**
   * The 24-hour icon is shown only in the week view. A toggle flips and saves the preference and
   * sets the white or gray image; without a toggle only the gray image is set, and only when the
   * setting is off. The stored value is returned in every style.
   */
  private boolean setXml24Hours(boolean toggle, AxImageView icon24Hours) {
    if (icon24Hours == null) {
      icon24Hours = (AxImageView) mRootView.findViewById(R.id.xmlMenu24Hours);
    }
    boolean is24Hours = this.mPref.getWeek24Hours();
    int visibility = mViewStyle == CxTopicPref.ViewStyle.WEEK ? View.VISIBLE : View.GONE;
    if (visibility == View.VISIBLE) {
      int resDisable = R.drawable.img_24_hours_gray;
      if (toggle) {
        is24Hours = !is24Hours;
        this.mPref.setWeek24Hours(is24Hours);
        icon24Hours.setToggleImage(is24Hours ? R.drawable.img_24_hours_white : resDisable);
      } else if (!is24Hours) {
        icon24Hours.setToggleImage(resDisable);
      }
    }
    icon24Hours.setVisibility(visibility);
    return is24Hours;
  }

  /**
   * The first-day-on-top icon exists only in the month view, where a toggle flips and saves the
   * setting and sends the reattach event; in any other style the icon is hidden and false is
   * returned.
   */
  private boolean setXmlMenuOnTop(boolean toggle, AxImageView imageView) {
    if (imageView == null) {
      imageView = (AxImageView) mRootView.findViewById(R.id.xmlMenuOnTop);
    }
    if (mViewStyle == CxTopicPref.ViewStyle.MONTH) {
      imageView.setVisibility(View.VISIBLE);
      boolean enable = this.mPref.getMonthFirstDayOnTop();
      if (toggle) {
        enable = !enable;
        this.mPref.setMonthFirstDayOnTop(enable);
        mController.sendEvent(getIndexNbr(), this, 65536L);
      }
      imageView.setToggleImage(enable ? R.drawable.img_on_top_white : R.drawable.img_on_top_gray);
      return enable;
    } else {
      imageView.setVisibility(View.GONE);
      return false;
    }
  }

  /**
   * The month view keeps cell scaling as an int where any value above 0 counts as on, and a toggle
   * writes 1 or 0; the week view keeps a boolean. A toggle also sends event 524288 after saving;
   * this method never changes the icon's visibility.
   */
  private boolean setXmlScaleCell(boolean toggle, AxImageView zoom) {
    if (zoom == null) {
      zoom = (AxImageView) mRootView.findViewById(R.id.xmlMenuScaleCell);
    }
    boolean isMonth = mViewStyle == CxTopicPref.ViewStyle.MONTH;
    boolean scaled = isMonth ? mPref.getMonthScaleCell() > 0 : mPref.getWeekScaleCell();
    if (toggle) {
      scaled = !scaled;
      if (isMonth) {
        mPref.setMonthScaleCell(scaled ? 1 : 0);
      } else {
        mPref.setWeekScaleCell(scaled);
      }
    }
    zoom.setToggleImage(scaled ? R.drawable.img_zoom_white : R.drawable.img_zoom_gray);
    if (toggle) {
      mController.sendEvent(getIndexNbr(), this, 524288L);
    }
    return scaled;
  }

  /**
   * Rebuilds the calendar chips and the group label. With all calendars on, every calendar is
   * listed in provider order; otherwise the saved comma list gives the ids and their order. The
   * group label is hidden when all groups are on; otherwise it shows the saved list with the
   * "other" key turned back into its display name, or "?" when the list is empty.
   */
  private void showCalendarName() {
    String calendarProvider;
    if (mCalendarContainer == null) {
      return;
    }
    Activity activity = mMyFragmentActivity;
    if (activity == null || activity.isFinishing()) {
      return;
    }
    mCalendarContainer.removeAllViews();
    CxHelper.CalendarInfo[] calendarInfoList = CxHelper.getAllCalendarsByTabType(mMyFragmentActivity, this);
    String[] viewCalendarList;
    if (mPref.getViewToggleAllCalendars()) {
      viewCalendarList = new String[calendarInfoList.length];
      for (int i = 0; i < calendarInfoList.length; i++) {
        viewCalendarList[i] = calendarInfoList[i].id;
      }
    } else {
      viewCalendarList = mPref.getViewCalendarList().split(",");
    }
    TextView groupName = (TextView) ((ViewGroup) mEventGroupTextView).getChildAt(0);
    groupName.setTextColor(MyTheme.getTextColor(groupName.getContext()));
    if (mPref.getViewToggleAllGroups()) {
      groupName.setText("");
      mEventGroupTextView.setVisibility(View.GONE);
    } else {
      String groupListText = mPref.getViewGroupList();
      groupListText = groupListText.replace(getString(R.string.exFolderOtherKey),
          getString(R.string.exFolderOther));
      if (TextUtils.isEmpty(groupListText)) {
        groupListText = "?";
      }
      groupName.setText(groupListText);
      groupName.setGravity(17);
      groupName.setTextSize(2, 10.0f);
      mEventGroupTextView.setVisibility(View.VISIBLE);
    }
    String defalutName = CxHelper.getDefaultCalendarName(mMyFragmentContext);
    // Width 0 with weight 1 and height -1, which is MATCH_PARENT, gives every chip an equal share
    // of the row and the full row height.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -1);
    layoutParams.weight = 1.0f;
    layoutParams.gravity = 17;
    String[] displayList = viewCalendarList;
    for (String selectId : displayList) {
      CxHelper.CalendarInfo calendarInfo;
      CxHelper.CalendarInfo[] displayList1 = calendarInfoList;
      int length = displayList1.length;
      int i = 0;
      // Linear search for the calendar with the wanted id; the first match wins.
      while (true) {
        if (i < length) {
          calendarInfo = displayList1[i];
          if (selectId.equals(calendarInfo.id)) {
            break;
          }
          i++;
        } else {
          calendarInfo = null;
          break;
        }
      }
      // skip ids without a matching calendar
      if (calendarInfo == null) {
        continue;
      }
      calendarProvider = calendarInfo.displayName;
      // The default calendar's chip is marked with a leading "*".
      if (calendarProvider.contentEquals(defalutName)) {
        calendarProvider = "*" + calendarProvider;
      }
      mCalendarContainer.addView(getNewTextView(layoutParams, calendarProvider, calendarInfo.color, 2));
    }
    mCalendarContainer.requestLayout();
  }

  /**
   * Slides the extra menu panel up over the basic panel, or back down, and fills it with the
   * content for the given type. The panel becomes visible when the animation starts and is hidden
   * at the end only when it slides down. A cancelled animation ends the same way as a finished
   * one.
   */
  private void showSubMenu(final boolean up, SubMenuType type) {
    View basicPanel = mRootView.findViewById(R.id.xmlCxMenuBasicPanel);
    if (basicPanel == null) {
      return;
    }
    final ViewGroup extraPanel = (ViewGroup) mRootView.findViewById(R.id.xmlCxMenuExtraPanel);
    if (up) {
      extraPanel.setVisibility(View.INVISIBLE);
      this.mSubMenuSelectBar.setScrollX(0);
    }
    if (mMenuNbrOfDays == null) {
      mMenuNbrOfDays = extraPanel.findViewById(R.id.xmlCxMenuNbrOfDays);
      mSubMenuSelectBar = (HorizontalScrollView) extraPanel.findViewById(R.id.xmlCxMenuSelectText);
    }
    // When the panel slides up, y goes from the basic panel's bottom to its top; for example, with
    // top 1000 and bottom 1100 it goes from 1100 to 1000. Sliding down reverses the two values.
    int ya = up ? basicPanel.getBottom() : basicPanel.getTop();
    int yb = up ? basicPanel.getTop() : basicPanel.getBottom();
    anim = ObjectAnimator.ofFloat(extraPanel, "y", ya, yb);
    anim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator arg0) {
        extraPanel.setVisibility(View.VISIBLE);
        extraPanel.setOnClickListener(CxTab.this);
      }

      @Override
      public void onAnimationEnd(Animator arg0) {
        AxTools.runFollow(new Runnable() {
          @Override
          public void run() {
            onFinish();
          }
        });
      }

      private void onFinish() {
        if (!up) {
          extraPanel.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void onAnimationCancel(Animator arg0) {
        onAnimationEnd(arg0);
      }

      @Override
      public void onAnimationRepeat(Animator arg0) {
      }
    });
    switch (type) {
      case NONE:
        break;
      case NBR_OF_DAYS:
        mMenuNbrOfDays.setVisibility(View.VISIBLE);
        this.mSubMenuSelectBar.setVisibility(View.GONE);
        final TextView textNodays = (TextView) extraPanel.findViewById(R.id.xmlCxMenuTextView);
        final SeekBar seekBar = (SeekBar) extraPanel.findViewById(R.id.xmlCxMenuSeekBar);
        // The seek-bar position is the day count minus one, so the month view's maximum of 6
        // allows 1 to 7 days and the week view's maximum of 13 allows 1 to 14; for example,
        // position 4 means 5 days. Each change saves at once and reschedules a single delayed
        // reattach.
        int noDays = mViewStyle == CxTopicPref.ViewStyle.MONTH ?
            mPref.getMonthDaysPerWeek() : mPref.getWeekShowDays();
        if (mViewStyle == CxTopicPref.ViewStyle.MONTH) {
          seekBar.setMax(6);
        } else {
          seekBar.setMax(13);
        }
        seekBar.setProgress(noDays - 1);
        textNodays.setText(String.valueOf(noDays));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            textNodays.setText(String.valueOf(progress + 1));
            if (mViewStyle == CxTopicPref.ViewStyle.MONTH) {
              mPref.setMonthDaysPerWeek(progress + 1);
            } else {
              mPref.setWeekShowDays(progress + 1);
            }
            mRootView.removeCallbacks(mRunReAttach);
            mRootView.postDelayed(mRunReAttach, AxTools.RUNNABLE_DELAYED_FOR_SAVE_PREF);
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        break;
      case WEEK_DAY:
        mMenuNbrOfDays.setVisibility(View.GONE);
        this.mSubMenuSelectBar.setVisibility(View.VISIBLE);
        onClickSetWeekDays();
        break;
      case SCALE_TEXT:
        mMenuNbrOfDays.setVisibility(View.GONE);
        this.mSubMenuSelectBar.setVisibility(View.VISIBLE);
        mMenuHelper.onClickSetScaleText(mMyFragmentContext,
            (LinearLayout) this.mSubMenuSelectBar.findViewById(R.id.xmlCxMenuSelectTextList), this);
        break;
      case CALENDARS:
        mMenuNbrOfDays.setVisibility(View.GONE);
        this.mSubMenuSelectBar.setVisibility(View.VISIBLE);
        mMenuHelper.onClickSetCalendars(mMyFragmentContext,
            (LinearLayout) this.mSubMenuSelectBar.findViewById(R.id.xmlCxMenuSelectTextList),
            this, CxMenuHelper.SelectType.MULTIPLE);
        break;
      case GROUPS:
        mMenuNbrOfDays.setVisibility(View.GONE);
        this.mSubMenuSelectBar.setVisibility(View.VISIBLE);
        mMenuHelper.onClickSetSelectGroups(mMyFragmentContext,
            (LinearLayout) this.mSubMenuSelectBar.findViewById(R.id.xmlCxMenuSelectTextList), this);
        break;
    }
    // The start is posted one step later so that the sub-menu content above is in place before the
    // panel moves; the animation lasts 300 ms.
    AxTools.runFollow(new Runnable() {
      @Override
      public void run() {
        CxTab.this.anim.setDuration(300L).start();
      }
    });
  }

  /**
   * Does nothing until setDelayContentView has built the panel helper.
   */
  private void updatePanel(Calendar calendar) {
    if (mPanelHelper == null) {
      return;
    }
    mPanelHelper.setEventsPanel(mMyFragmentActivity, calendar);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  /**
   * The position argument is only logged: the page comes from mViewStyle. doAfterReady runs from
   * the pager's view-created callback, and it runs at once as well when the page already has a
   * view. The new page fades in when the style changed since the last selection.
   */
  @Override
  public void onPageSelected(int position) {
    AxDebug.debug(this, "DxViewPager.onPageSelected.position=" + position);
    boolean animate = false;
    if (mLastViewStyle != mViewStyle) {
      animate = true;
    }
    AxDebug.debug(this, " GetViewStyle=" + mViewStyle +
        " Position=" + position + " currentItem=" + mMonthDayAgendaPager.getCurrentItem()
        + " mPref=" + mPref.getTabIndexNbr());
    final boolean finalAnimate = animate;
    Fragment cur = mMonthDayAgendaPager.setCurrentItem(mViewStyle, new CxMWDA.Callback() {
      @Override
      public void onViewCreated(View rootView) {
        doAfterReady(finalAnimate);
      }
    });
    mLastViewStyle = mViewStyle;
    setMenuBar();
    if (cur != null && cur.getView() != null) {
      doAfterReady(animate);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /**
   * The order matters: onTabInit uses the tab time zone and mController, so the preferences, the
   * tab helper and the controller are set before it. The topic-child-ready event goes out only the
   * first time.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.mSavedInstanceState = savedInstanceState;
    if (mPanelHelper != null) {
      mPanelHelper.setActivity(mMyFragmentActivity, getIndexNbr());
    }
    mPref = CxTopicPref.getInstance(mMyFragmentActivity, this.mArgsTopicIndex);
    this.mTabCore = TabCalendarHelper.getInstance(mMyFragmentContext, mMyFragmentActivity.getIntent());
    mSelectedTime = Calendar.getInstance(TimeZone.getTimeZone(this.mTabCore.timeZone));
    mController = this.mTabCore.mController;
    onTabInit(onCreateGetTime(savedInstanceState), mPref.getViewStyle(), savedInstanceState);
    if (!mIsReady) {
      mIsReady = true;
      AxEvents.getInstances().sendEvent(new AxEvents.AxEventInfo(this,
          mArgsTopicIndex, MyConst.AX_EVENT_TYPE_TOPIC_CHILD_READY, mArgsClassName));
    }
  }

  @Override
  public int getIndexNbr() {
    return mArgsTopicIndex;
  }

  /**
   * Dispatches clicks by view id. Most branches send a controller event or open a sub-menu, and
   * the day and month navigation branches send go-to event 32 only when the target year is before
   * 2037.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.xmlViewOpenLowerPanelButton:
        mSliderHelper.showRightPanelByPhrase();
        return;
      case R.id.xmlViewLowerPanelHideEvents:
        mSliderHelper.showLeftPanelByPhrase();
        return;
      case R.id.xmlMenuRefresh:
        CalendarController.refreshCalendars(getActivity());
        // The reattach event is deferred through AxTools.runLater so that it runs after the
        // calendar refresh call.
        AxTools.runLater(new Runnable() {
          @Override
          public void run() {
            mController.sendEvent(getIndexNbr(), this, 65536L);
          }
        });
        return;
      case R.id.xmlMenuLaunchTabMenu:
        mTabCore.showStyle(this, MyDialogForBottomCalendar.CalendarTabType.TAB_STYLE_LEVEL, mRootView);
        return;
      case R.id.xmlSelectedDatePicture:
      case R.id.xmlViewLowerPanelHeader:
      case R.id.xmlSelectedDateTitle:
        // Sends go-to event 32 for the selected day with style NONE, which handleEvent routes to
        // handleGoTo.
        CalendarController.getInstance(mMyFragmentContext).sendEvent(getIndexNbr(), this,
            32L, mSelectedTime, null,
            mSelectedTime, -1L, CxTopicPref.ViewStyle.NONE,
            2L, null, null);
        return;
      case R.id.xmlMenuSearch:
        SearchCalendar.getInstance(getActivity()).searchViewOnShow();
        return;
      case R.id.xmlMenuDblClick:
        // Event 8192 comes back to handleEvent, which opens the events popup for this day.
        mController.sendEvent(getIndexNbr(), mMyFragmentContext, 8192L, mSelectedTime);
        return;
      case R.id.xmlMenuAddEvent:
        // Without the accounts permission the click does nothing; with no accounts at all a
        // warning is shown instead of opening the editor.
        if (ContextCompat.checkSelfPermission(mMyFragmentContext, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
          return;
        }
        AccountManager am = AccountManager.get(mMyFragmentContext);
        if (am.getAccounts().length == 0) {
          AxToast.toast(AxToast.MsgType.WARN, mMyFragmentContext, mMyFragmentContext.getString(R.string.MsgCalendarNoDefault));
          return;
        }
        // The new event start is rounded up to the next half hour. Minutes above 30 go to the next
        // full hour, so 10:45 becomes 11:00, and Calendar.add carries into the next day after
        // 23:xx. Minutes 1 to 29 become :30, so 10:10 becomes 10:30. Exactly :00 and :30 are kept.
        // Seconds are not cleared here; the editor drops them.
        mDummyTime = (Calendar) mSelectedTime.clone();
        if (mDummyTime.get(Calendar.MINUTE) > 30) {
          mDummyTime.add(Calendar.HOUR_OF_DAY, 1);
          mDummyTime.set(Calendar.MINUTE, 0);
        } else if (mDummyTime.get(Calendar.MINUTE) > 0 && mDummyTime.get(Calendar.MINUTE) < 30) {
          mDummyTime.set(Calendar.MINUTE, 30);
        }
        mController.sendEventRelatedEvent(getIndexNbr(), this, 1L, -1L, mDummyTime.getTimeInMillis(), 0L, 0, 0, -1L);
        return;
      case R.id.xmlPanelToggleCalendar:
        onClickToggleAllCalendars(true, v, true);
        return;
      case R.id.xmlMenuSelectWeekday:
        showSubMenu(true, SubMenuType.WEEK_DAY);
        return;
      case R.id.xmlEventGroupTextView:
      case R.id.xmlMenuToggleAllGroups:
        showSubMenu(true, SubMenuType.GROUPS);
        return;
      case R.id.xmlMenuToggleAllCalendars:
        showSubMenu(true, SubMenuType.CALENDARS);
        return;
      case R.id.xmlMenuNbrOfDays:
        showSubMenu(true, SubMenuType.NBR_OF_DAYS);
        return;
      case R.id.xmlCxMenuBack:
        showSubMenu(false, SubMenuType.NONE);
        return;
      case R.id.xmlMenuScaleText:
        showSubMenu(true, SubMenuType.SCALE_TEXT);
        return;
      case R.id.xmlMenuScaleCell:
        onClickXmlScaleCell(v);
        return;
      case R.id.xmlMenu24Hours:
        onClickXml24Hours(v);
        return;
      case R.id.xmlMenuOnTop:
        onClickXmlMenuOnTop(v);
        return;
      case R.id.xmlMenuViewMonth:
        showViewStyle(CxTopicPref.ViewStyle.MONTH);
        return;
      case R.id.xmlMenuViewWeek:
        showViewStyle(CxTopicPref.ViewStyle.WEEK);
        return;
      case R.id.xmlMenuViewAgenda:
        showViewStyle(CxTopicPref.ViewStyle.AGENDA);
        return;
      case R.id.xmlMenuGoToday:
        // Today is taken in the tab time zone.
        mDummyTime = Calendar.getInstance(TimeZone.getTimeZone(this.mTabCore.timeZone));
        if (mDummyTime.get(Calendar.YEAR) < 2037) {
          mController.sendEvent(getIndexNbr(), this,
              32L, mDummyTime, null,
              mDummyTime, -1L, CxTopicPref.ViewStyle.NONE,
              6L, null, null);
        }
        return;
      case R.id.xmlMenuGoLastDay:
        if (TabCalendar.getCurTopic() == null) {
          return;
        }
        // The neighbouring day is computed by the topic that TabCalendar reports as current, from
        // that topic's panel title date, and it skips days the month day filter hides.
        Calendar date = TabCalendar.getCurTopic().dxCalSelectedDayInMonthView(-1);
        AxDebug.info(this, "Back to new time=" + date.toString());
        if (date.get(Calendar.YEAR) < 2037) {
          mController.sendEvent(getIndexNbr(), this, 32L, date,
              null, date, -1L,
              CxTopicPref.ViewStyle.NONE, 2L, null, null);
          return;
        }
        return;
      case R.id.xmlMenuGoNextDay:
        if (TabCalendar.getCurTopic() == null) {
          return;
        }
        Calendar date2 = TabCalendar.getCurTopic().dxCalSelectedDayInMonthView(1);
        AxDebug.info(this, "Go to new time=" + date2.toString());
        if (date2.get(Calendar.YEAR) < 2037) {
          mController.sendEvent(getIndexNbr(), this, 32L, date2,
              null, date2, -1L,
              CxTopicPref.ViewStyle.NONE, 2L, null, null);
          return;
        }
        return;
      case R.id.xmlMenuGoLastMth:
        if (TabCalendar.getCurTopic() == null) {
          return;
        }
        // Goes to day 1 of the month. When the panel title is already on day 1, it first steps
        // back one day so that the result is day 1 of the month before; for example, day 15 goes
        // to day 1 of the same month, and day 1 goes to day 1 of the previous month.
        Calendar lastMth = (Calendar) mPanelHelper.mPanelTitleTime.clone();
        if (lastMth.get(Calendar.DAY_OF_MONTH) == 1) {
          lastMth.add(Calendar.DAY_OF_MONTH, -1);
          lastMth.set(Calendar.DAY_OF_MONTH, 1);
        } else {
          lastMth.set(Calendar.DAY_OF_MONTH, 1);
        }
        AxDebug.debug("LastMth=" + MyTime.sdfYYYYMMDD.format(lastMth.getTime()));
        if (lastMth.get(Calendar.YEAR) < 2037) {
          mController.sendEvent(getIndexNbr(), this, 32L, lastMth,
              null, lastMth, -1L,
              CxTopicPref.ViewStyle.NONE, 2L, null, null);
          return;
        }
        return;
      case R.id.xmlMenuGoNextMth:
        if (TabCalendar.getCurTopic() == null) {
          return;
        }
        Calendar nextMth = (Calendar) mPanelHelper.mPanelTitleTime.clone();
        // Calendar.add clamps the day, so day 31 of a month becomes the last day of the next month
        // before the day is set to 1; the result is always day 1 of the next month.
        nextMth.add(Calendar.MONTH, 1);
        nextMth.set(Calendar.DAY_OF_MONTH, 1);
        AxDebug.debug("NextMth=" + MyTime.sdfYYYYMMDD.format(nextMth.getTime()));
        if (nextMth.get(Calendar.YEAR) < 2037) {
          mController.sendEvent(getIndexNbr(), this, 32L, nextMth,
              null, nextMth, -1L,
              CxTopicPref.ViewStyle.NONE, 2L, null, null);
          return;
        }
        return;
      default:
        return;
    }
  }

  /**
   * Shows the state toast only for a real toggle; setMenuBar calls it without a toggle just to
   * redraw the icons.
   */
  public void onClickToggleAllCalendars(boolean toggle, View toggleAllCalendars, boolean isPeopleToggleAllCalendars) {
    boolean isNow = setToggleAllCalendars(toggle, (AxImageView) toggleAllCalendars, isPeopleToggleAllCalendars);
    if (toggle) {
      int i;
      AxToast.MsgType type = AxToast.MsgType.INFO;
      Context context = this.mMyFragmentContext;
      StringBuilder stringBuilder = new StringBuilder();
      if (isNow) {
        i = R.string.gxWordEnabled;
      } else {
        i = R.string.gxWordDisabled;
      }
      stringBuilder.append(getString(i));
      stringBuilder.append(":");
      stringBuilder.append(getString(R.string.cxStyleAllCalendars));
      AxToast.toast(type, context, stringBuilder.toString());
    }
  }

  /**
   * Like the calendar version, but for the all-groups setting; the toast appears only for a real
   * toggle.
   */
  public void onClickToggleAllGroups(boolean toggle, View toggleAllGroups) {
    boolean isNow = setToggleAllGroups(toggle, (AxImageView) toggleAllGroups);
    if (toggle) {
      int i;
      AxToast.MsgType type = AxToast.MsgType.INFO;
      Context context = this.mMyFragmentContext;
      StringBuilder stringBuilder = new StringBuilder();
      if (isNow) {
        i = R.string.gxWordEnabled;
      } else {
        i = R.string.gxWordDisabled;
      }
      stringBuilder.append(getString(i));
      stringBuilder.append(":");
      stringBuilder.append(getString(R.string.cxStyleAllGroups));
      AxToast.toast(type, context, stringBuilder.toString());
    }
  }

  /**
   * Drops pending panel reloads and forced reattaches so they do not run after the fragment has
   * left its activity.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    if (mRootView != null) {
      mRootView.removeCallbacks(reloadEventRunnable);
      mRootView.removeCallbacks(runnableReattach);
    }
  }

  /**
   * Every long click vibrates and is consumed with true, even for ids that match no case.
   */
  @Override
  public boolean onLongClick(View v) {
    AxDebug.debug(this, "Vibrate");
    AxTools.vibrate(mMyFragmentActivity);
    switch (v.getId()) {
      case R.id.xmlMenuGoToday:
        onClickSelectDate();
        break;
      case R.id.xmlMenuScaleCell:
        mTabCore.showStyle(this, MyDialogForBottomCalendar.CalendarTabType.SCALE_CELL, mRootView);
        break;
      case R.id.xmlMenuToggleAllCalendars:
        onLongClickToggleCalendars();
        break;
      case R.id.xmlMenuToggleAllGroups:
        onLongClickToggleGroups();
        break;
    }
    return true;
  }

  /**
   * Clears the kept bundle, hides the progress indicator and stops the panel's background work,
   * which onResume starts again.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.mSavedInstanceState = null;
    MainActivity.progressClear();
    this.mPanelHelper.stopBackground();
  }

  /**
   * The tab helper and controller are fetched again before the handler is registered under this
   * tab's index plus the CxTab key. showSubMenu(false, NONE) closes any open sub-menu and also
   * looks up the sub-menu views for later use. onTabStart runs last.
   */
  @Override
  public void onResume() {
    super.onResume();
    AxDebug.debug(this);
    onCheckPermission(mRootView);
    mPanelHelper.startBackground();
    this.mTabCore = TabCalendarHelper.getInstance(this.mMyFragmentActivity, this.mMyFragmentActivity.getIntent());
    this.mController = TabCalendarHelper.getInstance().mController;
    this.mController.registerEventHandler(getIndexNbr() + MyConst.EVENT_KEY_TAB_CALENDAR_CXTAB, this);
    if (isForceRefreshCalendars) {
      isForceRefreshCalendars = false;
      AxTools.runLater(800L, runnableReattach);
    }
    setTodayTextOnMenuBar();
    showSubMenu(false, SubMenuType.NONE);
    onTabStart();
  }

  public void onTabStop() {
    AxDebug.debug(this);
  }

  /**
   * Rebuilds the page on the UI thread. Resetting mLastViewStyle to NONE makes the next page
   * selection animate. The style is read again from the preferences, and the current page fragment
   * is told to reattach. If that page is missing or not yet added, it returns before mSelectedTime
   * changes. Otherwise mSelectedTime becomes a copy of the given time, and the panel is reloaded
   * later through AxTools.runLater.
   */
  public void reattach(final Calendar time) {
    if (mMyFragmentActivity == null || mMyFragmentActivity.isFinishing()) {
      return;
    }
    mMyFragmentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mLastViewStyle = CxTopicPref.ViewStyle.NONE;
        mViewStyle = mPref.getViewStyle();
        showCalendarName();
        setMenuBar();
        dxSetLowerBarVisible(PanelVisibility.SETTING);
        Fragment calendarPage = getCurrentMwdaFragment();
        if (calendarPage == null || !calendarPage.isAdded()) {
          return;
        }
        if (calendarPage instanceof DayFragment) {
          ((DayFragment) calendarPage).onReAttach();
        } else if (calendarPage instanceof MonthFragment) {
          ((MonthFragment) calendarPage).dxReAttach();
        } else if (calendarPage instanceof AgendaFragment) {
          ((AgendaFragment) calendarPage).dxReAttach();
        }
        AxDebug.info(TAG, "reAttach selected=" + time.toString());
        mSelectedTime = (Calendar) time.clone();
        AxTools.runLater(new Runnable() {
          @Override
          public void run() {
            reloadEventsPanel();
          }
        });
      }
    });
  }

  /**
   * A single instance, so that handleEvent can cancel a pending reload before posting a new one;
   * several events of type 128 within 500 ms lead to one reload.
   */
  private final Runnable reloadEventRunnable = new Runnable() {
    @Override
    public void run() {
      reloadEventsPanel();
    }
  };

  @Override
  public CxTopicPref getTopicPref() {
    return this.mPref;
  }

  @Override
  public void eventsChanged() {
  }

  @Override
  public long getSupportedEventTypes() {
    return 78050;
  }

  /**
   * Events with tab index 999 are dropped silently. Other events are taken only when their index
   * is -1 or this tab's index and the fragment is visible; everything else is logged and ignored.
   */
  @Override
  public void handleEvent(CalendarController.EventInfo event) {
    AxDebug.debug(this, event.toString());
    if (event.tabIndex == 999) {
      return;
    }
    if (event.tabIndex != -1 && event.tabIndex != getIndexNbr() ||
        !isVisible()) {
      AxDebug.warn(this,
          "RejectType=" + event.eventType + " index=" + event.tabIndex +
              "(" + getIndexNbr() + ") visible=" + isVisible());
      return;
    }
    switch ((int) event.eventType) {
      case 2:
        handleViewEvent(event);
        break;
      case 32:
      case 64:
      case 4096:
        handleGoTo(event);
        break;
      case 128:
        AxDebug.debug(this, "EVENTS_CHANGED:" + event.sender.toString());
        if (mMyFragmentContext != null) {
          mRootView.removeCallbacks(reloadEventRunnable);
          // The reload is delayed by 500 ms, and any reload already pending is removed first.
          mRootView.postDelayed(reloadEventRunnable, 500L);
        }
        break;
      case 8192:
        mDoubleClickTime = event.selectedTime;
        MainActivity.progressHide("doubleClick");
        // The popup is built 100 ms later on the UI thread, and only while the existing tab view
        // is a TabCalendar.
        AxTools.runLater(100L, new Runnable() {
          @Override
          public void run() {
            mMyFragmentActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                TabBaseView tabBaseView = MainActivity.getExistingTabBaseView();
                if (tabBaseView != null && tabBaseView instanceof TabCalendar) {
                  mPopEvents = new CxPopEvents(mMyFragmentActivity, CxPanelHelper.CallFrom.FROM_CX_TAB, mPanelHelper, getIndexNbr());
                  mPopEvents.show(mDoubleClickTime);
                }
              }
            });
          }
        });
        break;
      case 65536:
        // A reattach without a time falls back to now, in the device's default time zone.
        if (event.selectedTime == null) {
          event.selectedTime = Calendar.getInstance();
        }
        reattach(event.selectedTime);
        break;
    }
  }

  /**
   * Only setting 1, the visible weekdays, applies to the agenda; negative selections are ignored.
   */
  public void dxSetAgendaStyle(int viewId, int selectIndex) {
    AxDebug.debug(this, "position=" + viewId + "_" + selectIndex);
    if (selectIndex < 0) {
      return;
    }
    switch (viewId) {
      case 1:
        setWeekDays(selectIndex, CxTopicPref.ViewStyle.AGENDA);
        return;
      default:
        return;
    }
  }

  /**
   * Applies one month setting picked in the style dialog. Switch settings count as on unless the
   * selection equals the DISABLE ordinal. Every setting except the weekdays and the text ratio
   * sends the reattach event; the text ratio sends 128, which only reloads the events panel.
   * Negative selections are ignored.
   */
  public void dxSetMonthStyle(int viewId, int selectIndex) {
    AxDebug.debug(this, "position=" + viewId + "_" + selectIndex);
    if (selectIndex < 0) {
      return;
    }
    switch (viewId) {
      case 1:
        setWeekDays(selectIndex, CxTopicPref.ViewStyle.MONTH);
        return;
      case 2:
        mPref.setMonthEventStyle(selectIndex);
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 3:
        mPref.setMonthTextRatioIndex(selectIndex);
        mController.sendEvent(getIndexNbr(), this, 128L);
        return;
      case 4:
        mPref.setMonthWeekNumVisible(selectIndex != CxTopicPref.EnableStyle.DISABLE.ordinal());
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 5:
        mPref.setMonthMthTitleVisible(selectIndex != CxTopicPref.EnableStyle.DISABLE.ordinal());
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 6:
        mPref.setMonthFirstDayOnTop(selectIndex != CxTopicPref.EnableStyle.DISABLE.ordinal());
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 7:
        mPref.setMonthScaleCell(selectIndex);
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 8:
        mPref.setMonthDrawPastDiagonal(selectIndex != CxTopicPref.EnableStyle.DISABLE.ordinal());
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 9:
        mPref.setMonthDrawPastGray(selectIndex != CxTopicPref.EnableStyle.DISABLE.ordinal());
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 10:
        mPref.setMonthShowLunar(selectIndex);
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      default:
        return;
    }
  }

  /**
   * Applies one week setting. The day count is stored as selection plus one and the redraw is sent
   * only when it changes. The end hour is stored as selection plus 13; for example, selection 5
   * stores 18. Negative selections are ignored.
   */
  public void dxSetWeekStyle(int viewId, int selectIndex) {
    AxDebug.debug(this, "position=" + viewId + "_" + selectIndex);
    if (selectIndex < 0) {
      return;
    }
    switch (viewId) {
      case 1:
        setWeekDays(selectIndex, CxTopicPref.ViewStyle.WEEK);
        return;
      case 2:
        if (mPref.getWeekShowDays() != selectIndex + 1) {
          mPref.setWeekShowDays(selectIndex + 1);
          mController.sendEvent(getIndexNbr(), this, 65536L);
        }
        return;
      case 3:
        mPref.setWeekStartTime(selectIndex);
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 4:
        mPref.setWeekEndTime(selectIndex + 13);
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 5:
        mPref.setWeekScaleCell(selectIndex != CxTopicPref.EnableStyle.DISABLE.ordinal());
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      case 6:
        mPref.setWeekShowLunar(selectIndex);
        mController.sendEvent(getIndexNbr(), this, 65536L);
        return;
      default:
        return;
    }
  }

  /**
   * Returns null before setDelayContentView has created the pager.
   */
  public Fragment getCurrentMwdaFragment() {
    if (mMonthDayAgendaPager == null) {
      return null;
    }
    return mMonthDayAgendaPager.getCurrentChild();
  }

  /**
   * dxSetLowerBarVisible acts only on SETTING, which restores the saved slider position; VISIBLE,
   * INVISIBLE and NO_CHANGE all leave the position as it is.
   */
  public enum PanelVisibility {
    SETTING,
    VISIBLE,
    INVISIBLE,
    NO_CHANGE
  }

  /**
   * Saves the slider position in the month view only: MIN stores 0, MID -1, MAX -2, and any other
   * state stores the pixel height. The open-panel button is made invisible at MIN, or when the
   * height is not above the slider's minimum; for example, a height of 100 with a minimum of 120
   * hides it.
   */
  private final CxSliderHelper.OnChangeListener onChangeListener = new CxSliderHelper.OnChangeListener() {

    @Override
    public void onChangeSliderPos(CxSliderHelper.STATE state, int topOrLeftHeight) {
      if (mViewStyle != CxTopicPref.ViewStyle.MONTH) {
        return;
      }
      boolean gone = false;
      switch (state) {
        case MIN: {
          mPref.setMonthSliderPos(0);
          gone = true;
        }
        break;
        case MID: {
          mPref.setMonthSliderPos(-1);
          gone = false;
        }
        break;
        case MAX: {
          mPref.setMonthSliderPos(-2);
          gone = false;
        }
        break;
        default: {
          mPref.setMonthSliderPos(topOrLeftHeight);
          gone = (topOrLeftHeight > mSliderHelper.getTopOrLeftMinHeight()) ? false : true;
        }
      }
      mRootView.findViewById(R.id.xmlViewOpenLowerPanelButton).
          setVisibility(gone ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onFirstLayout() {
      dxSetLowerBarVisible(PanelVisibility.SETTING);
    }
  };

  /**
   * A single instance, so that callers can remove a pending reattach before posting a new one;
   * rapid changes in the day toggles and the seek bar therefore lead to one reattach event.
   */
  private final Runnable mRunReAttach = new Runnable() {
    @Override
    public void run() {
      mController.sendEvent(getIndexNbr(), this, 65536L);
    }
  };

  /**
   * NONE adds no content; it is used with a downward slide to close the panel.
   */
  public enum SubMenuType {
    NONE,
    NBR_OF_DAYS,
    WEEK_DAY,
    CALENDARS,
    SCALE_TEXT,
    GROUPS;
  }

  /**
   * Builds the page inside the topic root view. It inflates the layout, shows or hides the
   * permission notice, creates the events panel whose rows open the editor on tap or long press,
   * builds the slider, makes the chip row open or close the calendars sub-menu, creates the pager
   * on the stored style, wires the buttons and draws the slider and chips.
   */
  @Override
  public void setDelayContentView(boolean isRunningOnCreateView, FrameLayout topicRootView) {
    AxDebug.debug(this, "isRunningOnCreateView=" + isRunningOnCreateView);
    Context ctx = topicRootView.getContext();
    if (mPref == null) {
      mPref = CxTopicPref.getInstance(ctx, mArgsTopicIndex);
    }
    mViewStyle = mPref.getViewStyle();
    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.cx_main, null);
    view.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    topicRootView.addView(view);
    onCheckPermission((ViewGroup) view);
    mPanelHelper = new CxPanelHelper(mPref, CxPanelHelper.CallFrom.FROM_CX_TAB,
        (RelativeLayout) topicRootView.findViewById(R.id.xmlMainLowerBar),
        topicRootView.findViewById(R.id.xmlViewLowerPanelHeader),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A row shown inside a dialog carries that dialog under the R.id.xmlDialog tag, and
            // the dialog is dismissed before the editor opens.
            if (v.getTag(R.id.xmlDialog) != null) {
              ((AlertDialog) v.getTag(R.id.xmlDialog)).dismiss();
            }
            onClickEvent(v);
          }
        },
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            AxDebug.debug(this, "Vibrate");
            AxTools.vibrate(mMyFragmentContext);
            onClickEvent(v);
            return true;
          }
        });
    mPanelHelper.setActivity(mMyFragmentActivity, getIndexNbr());
    mMonthCellsContainer = (CxSliderContainer) topicRootView.findViewById(R.id.xmlMonthCellsContainer);
    mSliderHelper = new CxSliderHelper(mMyFragmentActivity, this, mMonthCellsContainer,
        null,
        topicRootView.findViewById(R.id.xmlMonthRightEdge),
        topicRootView.findViewById(R.id.xmlMonthSlider),
        topicRootView.findViewById(R.id.xmlMonthTop),
        topicRootView.findViewById(R.id.xmlMonthBottom),
        topicRootView.findViewById(R.id.xmlViewOpenLowerPanelButton),
        topicRootView.findViewById(R.id.xmlViewLowerPanelHideEvents),
        onChangeListener);

    mCalendarContainer = (LinearLayout) topicRootView.findViewById(R.id.xmlCalendarNameContainer);
    mCalendarContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewGroup extraPanel = (ViewGroup) mRootView.findViewById(R.id.xmlCxMenuExtraPanel);
        if (extraPanel.getVisibility() == View.VISIBLE) {
          showSubMenu(false, SubMenuType.NONE);
        } else {
          showSubMenu(true, SubMenuType.CALENDARS);
        }
      }
    });
    mEventGroupTextView = topicRootView.findViewById(R.id.xmlEventGroupTextView);
    mMonthDayAgendaPager = new CxMWDA(mMyFragmentActivity);
    mMonthDayAgendaPager.mTab = this;
    mMonthDayAgendaPager.setCurrentItem(mViewStyle.ordinal());
    // Scroll the easy box to the middle of its content
    final HorizontalScrollView easyBox = (HorizontalScrollView) mRootView.findViewById(R.id.xmlEasyBox);
    easyBox.post(new Runnable() {
      @Override
      public void run() {
        int w1 = easyBox.getChildAt(0).getWidth();
        int w2 = easyBox.getWidth();
        int[] scrollPos = new int[2];
        scrollPos[0] = 0;
        // The target is half of the hidden content width; for example, 1000 px of content in a 600
        // px box scrolls from 0 to 200 over 1.5 seconds.
        scrollPos[1] = (w1 - w2) / 2;
        ObjectAnimator.ofInt(easyBox, "scrollX", scrollPos).setDuration(1500L).start();
      }
    });
    setOnClick(topicRootView);
    dxSetLowerBarVisible(PanelVisibility.SETTING);
    showCalendarName();
  }

  /**
   * Keeps two separate all-calendar settings: the panel toggle, used when
   * isPeopleToggleAllCalendars is true, with black icons, and the menu toggle with white icons. A
   * toggle flips and saves the chosen setting and sends event 128, which reloads the events panel.
   * The setting's state is returned in both cases.
   */
  public boolean setToggleAllCalendars(boolean toggle, AxImageView toggleAllCalendars, boolean isPeopleToggleAllCalendars) {
    if (toggleAllCalendars == null) {
      if (isPeopleToggleAllCalendars) {
        toggleAllCalendars = (AxImageView) mRootView.findViewById(R.id.xmlPanelToggleCalendar);
      } else {
        toggleAllCalendars = (AxImageView) mRootView.findViewById(R.id.xmlMenuToggleAllCalendars);
      }
    }
    boolean isNow = isPeopleToggleAllCalendars ? this.mPref.getPanelToggleAllCalendars() :
        this.mPref.getViewToggleAllCalendars();
    if (toggle) {
      isNow = !isNow;
      if (isPeopleToggleAllCalendars) {
        this.mPref.setPanelToggleAllCalendars(isNow);
      } else {
        this.mPref.setViewToggleAllCalendars(isNow);
      }
    }
    if (isPeopleToggleAllCalendars) {
      toggleAllCalendars.setToggleImage(isNow ? R.drawable.svg_toggle_calendar_all_black : R.drawable
          .svg_toggle_calendar_selected_black);
    } else {
      toggleAllCalendars.setToggleImage(isNow ? R.drawable.svg_toggle_calendar_all_white : R.drawable
          .svg_toggle_calendar_selected_white);
    }
    if (toggle) {
      CalendarController.getInstance(mMyFragmentContext).sendEvent(getIndexNbr(), mMyFragmentContext,
          128L);
    }
    return isNow;
  }

  /**
   * A toggle flips and saves the all-groups setting and sends event 128 for a panel reload;
   * without a toggle only the icon is redrawn. The current state is returned.
   */
  public boolean setToggleAllGroups(boolean toggle, AxImageView toggleAllGroups) {
    if (toggleAllGroups == null) {
      toggleAllGroups = (AxImageView) mRootView.findViewById(R.id.xmlMenuToggleAllGroups);
    }
    boolean isNow = this.mPref.getViewToggleAllGroups();
    if (toggle) {
      isNow = !isNow;
      this.mPref.setViewToggleAllGroups(isNow);
    }
    toggleAllGroups.setToggleImage(isNow ? R.drawable.svg_toggle_group_all_white : R.drawable.svg_toggle_group_selected_white);
    if (toggle) {
      CalendarController.getInstance(mMyFragmentContext).sendEvent(getIndexNbr(), mMyFragmentContext,
          128L);
    }
    return isNow;
  }

  /**
   * The switch is posted through AxTools.runFollow; mViewStyle is set before saveViewStyle so that
   * the slider and the deferred go-to event see the new style.
   */
  public void showViewStyle(CxTopicPref.ViewStyle eViewStyle) {
    AxTools.runFollow(new Runnable() {

      @Override
      public void run() {
        mViewStyle = eViewStyle;
        dxSetLowerBarVisible(PanelVisibility.SETTING);
        saveViewStyle(eViewStyle);
      }
    });
  }


  public boolean isMonthStyle() {
    return mViewStyle == CxTopicPref.ViewStyle.MONTH;
  }
}
