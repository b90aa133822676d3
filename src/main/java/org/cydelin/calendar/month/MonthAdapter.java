/*
 * Feeds a scrolling month grid: each list position is one row of one week, drawn by a MonthRow
 * from a map of drawing parameters, with events sliced from per-day buckets that setEvents fills
 * starting at mFirstJulianDay. Positions map to week numbers by dividing by mRowsPerWeek and
 * adding mFirstWeekNbr, and getWeekPosByWeekNbr inverts that. Touches on rows are turned into
 * single tap, double tap or long press by posting the Runnable fields to the list view, with
 * mClickedView, mLastClickDay, mLastClickTime and the waiting flags shared between onTouch and
 * those Runnables. The constructor runs updateAdapterParams before updateAdpaterVariables, because
 * the latter derives mSelectedWeek from the mSelectedDay that the former sets.
 */
package org.cydelin.calendar.month;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.cydelin.calendar.CalendarController;
import org.cydelin.calendar.Event;
import org.cydelin.calendar.TabCalendarHelper;
import org.cydelin.calendar.Utils;
import org.cydelin.cx.CxFlexiDow;
import org.cydelin.cx.CxHelper;
import org.cydelin.cx.CxPref;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.main.MainActivity;
import org.cydelin.main.TabCalendar;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Also acts as the touch listener of every row it builds, so one set of tap state covers the whole
 * list.
 */
public class MonthAdapter extends BaseAdapter implements View.OnTouchListener {
	/**
	 * The Julian day of the first day displayed by the fragment.
	 */
	private int mFirstJulianDay;
	
	/**
	 * Supplies the number of visible days per row, which getView uses to check that a row's slice
	 * fits inside mRowEvents.
	 */
	public final CxFlexiDow mCxFlexiDow;
	protected final MonthFragment.PURPOSE purpose;

	/**
	 * Offset from the first week of the epoch.
	 */
	public int mFirstWeekNbr = 0;

	/**
	 * When true in the tab purpose, mFirstWeekNbr is the current week, so position 0 is this week
	 * instead of the first week of the epoch.
	 */
	private boolean mIsWeekStartFromToday = true;

	public boolean mDoTodayAnimation = true;
	private boolean mShowWeekNumber = false;
	private boolean mShowMthTitle = false;
	private boolean mShowDrawPastDiagonal = false;
	private boolean mShowDrawPastGrey = false;
	protected int numWeeks = 6;

	/**
	 * Row height in pixels; -1, -2 and -3 mean 1/7, 1/6 and 1/5 of the list height.
	 */
	public int mMonthRowHeight = -1;
	/**
	 * True if allow scale cell, otherwise false.
	 */
	public boolean mAllowScaleCell = false;
	/**
	 * True while scaling.
	 */
	public boolean _IsStartScaling = false;

	private final Calendar dxFrameDay = Calendar.getInstance();
	/**
	 * Stays -1 until setFrameDay runs, so no row matches the frame test in getView before then.
	 */
	private int dxFrameWeekRowNbr = -1;
	/**
	 * Epoch week number of dxFrameDay; together with dxFrameWeekRowNbr it picks the single row
	 * that gets a dx_frame_day entry.
	 */
	private int dxFrameWeek;
	private int mTopicIndexNbr = -999;
	/**
	 * Kept in the home time zone by updateTimeZones; getView reads only its DAY_OF_WEEK, and only
	 * for rows of mSelectedWeek.
	 */
	private Calendar mSelectedDay;

	/**
	 * Rows are built from drawing parameters, not item objects, so there is nothing to return.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int mSelectedWeek;
	private String mHomeTimeZone;
	public final int mFirstDayOfWeek;

	private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

	/**
	 * Rows needed for one 7-day week, equal to 7 divided by the days per row, rounded up;
	 * calculateNbrOfRowsPerWeek sets it.
	 */
	private int mRowsPerWeek;

	/** Events of each day, starting from mFirstJulianDay. */
	private ArrayList<ArrayList<Event>> mRowEvents = new ArrayList<>();
	/**
	 * Flat event list that the caller assigns before setEvents; it is bucketed per day there and
	 * also passed whole to each row.
	 */
	public ArrayList<Event> mDayEvents = null;

	private final MonthListView mListView;

	private final Context mActivity;

	public static final String WEEK_PARAMS_NUM_WEEKS = "num_weeks";
	public static final String WEEK_PARAMS_SHOW_WEEK = "week_numbers";
	public static final String WEEK_PARAMS_SHOW_MTH_TITLE = "mth_title";
	public static final String WEEK_PARAMS_SHOW_PAST_DIAGONAL = "draw_past_diagonal";
	public static final String WEEK_PARAMS_SHOW_PAST_GREY = "draw_past_grey";
	public static final String WEEK_PARAMS_JULIAN_DAY = "selected_day";
	public static final String WEEK_PARAMS_NUM_DAYS = "num_days";

	private static float mScale = 0;
	private int mSetNbrOfDaysPerWeek;

	private static final int DOUBLE_TAP_TIMEOUT = (int) (ViewConfiguration.getDoubleTapTimeout() * 1.5f);
	private static final int SINGLE_TAP_TIMEOUT = (ViewConfiguration.getTapTimeout());
	private static final int LONG_PRESS_TIMEOUT = (int) (ViewConfiguration.getLongPressTimeout() * 1.5f);
	private long mLastClickTime;
	private MonthRow mClickedView;
	private float mClickedXLocation;
	private float mClickedYLocation;
	private MonthRow mLastClickView;
	private Calendar mLastClickDay;
	private CalendarController mController;
	
	/**
	 * Static, so it holds the touch slop of the last constructed adapter; only horizontal movement
	 * is compared with it.
	 */
	private static float mMovedPixelToCancel;

	/**
	 * True after a first tap while waiting for a second tap or a long press.
	 */
	private boolean mIsWaitingTapTwice = false;
	/**
	 * Cleared by onTapClearWaitingTasks; the assignment in ACTION_DOWN is not reached while the
	 * earlier pointer-count check returns first.
	 */
	public boolean mIsTwoPoints = false;
	private static final boolean DEBUG_TOUCH = false;
	/**
	 * Set when a second tap is accepted and cleared at the end of mRunDoubleTap, so touches are
	 * ignored until the double tap is handled.
	 */
	private boolean mDblTapInProgress = false;
	/**
	 * Passed to each row with its events and not changed by this adapter.
	 */
	public final ArrayList<Long> mRemovedEvents = new ArrayList<Long>();
	/**
	 * Toggled per calendar date by setMultipleDays.
	 */
	public final ArrayList<Calendar> mSelectedTimes = new ArrayList<Calendar>();

	private final static String TAG = "MonthAdapter";

	public MonthAdapter(Context context, MonthListView listView, MonthFragment.PURPOSE purpose, HashMap<String, Integer> params, int topicIndexNbr) {
		this.mListView = listView;
		this.mActivity = context;
		this.mFirstDayOfWeek = CxPref.getFirstDayOfWeekInCalendar(context);
		mSelectedDay = Calendar.getInstance();
		updateAdapterParams(params);
		updateAdpaterVariables();
		this.purpose = purpose;
		this.mTopicIndexNbr = topicIndexNbr;
		mCxFlexiDow = CxFlexiDow.getInstanceMonthView(context, topicIndexNbr).refresh();
		mMovedPixelToCancel = ViewConfiguration.get(context).getScaledTouchSlop();
		if (mIsWeekStartFromToday && purpose == MonthFragment.PURPOSE.FOR_CX_TAB) {
			mFirstWeekNbr = MyTime.getEpochNbrOfWeeksInCalendar(Calendar.getInstance(),
					mFirstDayOfWeek);
		} else {
			mFirstWeekNbr = 0;
		}

	}

	/**
	 * Ends as ceil(7 / setNbrOfDaysPerWeek), capped at 7 by the row bound; e.g. 3 days: 1*3 and
	 * 2*3 are below 7, 3*3 is not, giving 3; 7 or more days give 1; 0 gives 7.
	 */
	private void calculateNbrOfRowsPerWeek(int setNbrOfDaysPerWeek) {
		// Rows needed to show a 7-day week, at most 7.
		mRowsPerWeek = 0;
		for (int row = 0; row < 7 && ++mRowsPerWeek * setNbrOfDaysPerWeek < 7; row++) {
		}
	}

	@Override
	public int getCount() {
		// Week count from mFirstWeekNbr up to a fixed final week, times rows per week; a larger
		// mFirstWeekNbr shortens the list.
		return (3497 - mFirstWeekNbr) * mRowsPerWeek;
	}

	/**
	 * @return topic index number of this adapter
	 */
	private int getIndexNbr() {
		return mTopicIndexNbr;
	}

	/**
	 * Integer division already drops the fraction; e.g. mRowsPerWeek 2 and mFirstWeekNbr 100 turn
	 * position 5 into week 102.
	 */
	private int getWeekNbrByWeekPos(int position) {
		return (int) Math.floor(position / mRowsPerWeek)
				+ mFirstWeekNbr;
	}

	public int getWeekPosByWeekNbr(int weekNbr) {
		// First position of a week; for week 102 in that example this is 4, so position 5 is row 1
		// of that week.
		return (weekNbr - mFirstWeekNbr) * mRowsPerWeek;
	}

	/**
	 * Builds or reuses a MonthRow, fills its drawing parameters, then gives it the events of its
	 * days or none.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int mWeek = getWeekNbrByWeekPos(position);
		int weekRow = position - getWeekPosByWeekNbr(mWeek);
		HashMap<String, Integer> drawingParams = new HashMap<String, Integer>();
		MonthRow monthRow;
		// Rows are built new while scaling rather than reused.
		if (view == null || _IsStartScaling) {
			monthRow = new MonthRow(mActivity, this);
		} else {
			monthRow = ((MonthRow) view);
		}
		monthRow.setClickable(true);
		monthRow.setOnTouchListener(this);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		monthRow.setLayoutParams(params);

		int selectedDay = -1;

		if (mSelectedWeek == mWeek) {
			selectedDay = mSelectedDay.get(Calendar.DAY_OF_WEEK);
		}

		// Negative heights are codes for a fraction of the list height; the first getView turns
		// the code into pixels and saves it, so later calls use the stored pixel value.
		if (mMonthRowHeight == -1) {
			mMonthRowHeight = (parent).getHeight() / 7;
			CxTopicPref.getInstance(mActivity, getIndexNbr()).setMonthRowHeight(mMonthRowHeight);
		} else if (mMonthRowHeight == -2) {
			mMonthRowHeight = (parent).getHeight() / 6;
			CxTopicPref.getInstance(mActivity, getIndexNbr()).setMonthRowHeight(mMonthRowHeight);
		} else if (mMonthRowHeight == -3) {
			mMonthRowHeight = (parent).getHeight() / 5;
			CxTopicPref.getInstance(mActivity, getIndexNbr()).setMonthRowHeight(mMonthRowHeight);
		}
		drawingParams.put("height", mMonthRowHeight);
		drawingParams.put("selected_day", selectedDay - monthRow.weekRowIndex
				* monthRow.daysPerWeek);
		drawingParams.put("show_wk_num", mShowWeekNumber ? 1 : 0);
		drawingParams.put("show_mth_title", mShowMthTitle ? 1 : 0);
		drawingParams.put("show_past_diagonal", mShowDrawPastDiagonal ? 1 : 0);
		drawingParams.put("show_past_grey", mShowDrawPastGrey ? 1 : 0);
		drawingParams.put("weekStart", mFirstDayOfWeek);

		drawingParams.put("week", mWeek);
		drawingParams.put("week_row", weekRow);
		drawingParams.put("days_per_week", mSetNbrOfDaysPerWeek);
		drawingParams.put("orientation", mOrientation);

		// The frame day is only reported to the one row that holds it; other rows get no
		// dx_frame_day key.
		if (dxFrameWeek == mWeek && dxFrameWeekRowNbr == weekRow) {
			drawingParams.put("dx_frame_day", dxFrameDay.get(Calendar.DAY_OF_WEEK));
		}
		drawingParams.put("dx_fragment_index", mTopicIndexNbr);
		monthRow.setMonthRowParams(drawingParams, mSelectedDay.getTimeZone().getID());
		monthRow.setTag(drawingParams);
		monthRow.requestLayout();

		// With no buckets, e.g. before setEvents has run, every row is drawn without events.
		if (mRowEvents.size() == 0) {
			monthRow.setEvents(null, null, null);
			return monthRow;
		}
		
		// Offset of the row's first day into mRowEvents; e.g. row day 2460010 with mFirstJulianDay
		// 2460000 gives 10, and with 7 visible days it needs 17 <= the bucket count.
		int firstJulianDay = monthRow.getFirstJulianDay() - mFirstJulianDay;
		int firstJulianDayToShow = mCxFlexiDow.getNbrOfVisbleDays();
		if (firstJulianDay >= 0
				&& (firstJulianDay + firstJulianDayToShow) <= mRowEvents.size()) {
			monthRow.setEvents(CxHelper.getSubList(mRowEvents, mCxFlexiDow, monthRow, firstJulianDay),
					mDayEvents, mRemovedEvents);
		} else {
			monthRow.setEvents(null, null, null);
		}
		return monthRow;
	}

	public boolean getTodayIsStartWeek() {
		return mIsWeekStartFromToday;
	}

	/**
	 * Runs the hide Runnable at once instead of posting it, then drops the pending highlight and
	 * long press; an already posted single or double tap is not removed.
	 */
	public void onTapClearWaitingTasks() {
		AxDebug.debug(this);
		// Cancels the pending long press and highlight; the highlight is hidden now.
		mRunHideColor.run();
		mClickedView = null;
		mLastClickView = null;
		mListView.removeCallbacks(mRunLongPress);
		mListView.removeCallbacks(mRunShowColor);

		mIsWaitingTapTwice = false;
		mIsTwoPoints = false;
		MainActivity.progressClear();
	}

	/**
	 * Every return is followed by refreshUI through the finally block, so the window is redrawn
	 * after each event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Scaling or multi-touch cancels the pending taps.
			if (_IsStartScaling || event.getPointerCount() > 1) {
				if (_IsStartScaling && DEBUG_TOUCH) {
					AxDebug.debug(this, "Action_Scaling");
				}
				if (event.getPointerCount() > 1 && DEBUG_TOUCH) {
					AxDebug.debug(this, "Action_MultiPoints");
				}
				onTapClearWaitingTasks();
				return true;
			}

			// Ignore touches while a double tap is being handled.
			if (mDblTapInProgress && event.getPointerCount() <= 1) {
				return false;
			}

			int action = event.getAction();
			switch (action) {
			
			// Finish clicking and process single/double click event.
			case MotionEvent.ACTION_UP:
				// Lifting the finger before the long-press delay cancels it; mIsWaitingTapTwice
				// stays true, so a second down on the same day can still become a double tap.
				mListView.removeCallbacks(mRunLongPress);
				mListView.removeCallbacks(mRunShowColor);
				mListView.post(mRunHideColor);
				AxDebug.debug(this, "Action Dbl mMovedPixelToCancel=" + mMovedPixelToCancel
						+ " XDIFF=" + Math.abs(event.getX() - mClickedXLocation) + " YDIFF="
						+ Math.abs(event.getY() - mClickedYLocation));
				if (mIsWaitingTapTwice) {
					if (event.getPointerCount() > 1) {
						onTapClearWaitingTasks();
						return true;
					}
					// The single tap is posted on the first lift rather than after a double-tap
					// wait, so a double tap also delivers a single tap first.
					mListView.post(mRunSingleTap);
				}
				return true;
						
			case MotionEvent.ACTION_MOVE:
				if (DEBUG_TOUCH) {
					AxDebug.debug(this, "Action_Move" + " x=" + event.getX() + " lastX="
							+ mClickedXLocation + " mMovedPixelToCancel=" + mMovedPixelToCancel);
				}
				// Only horizontal drift beyond the touch slop cancels the tap; vertical movement
				// is left to the list's scrolling.
				if (Math.abs(event.getX() - mClickedXLocation) > mMovedPixelToCancel) {
					onTapClearWaitingTasks();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (DEBUG_TOUCH) {
					AxDebug.debug(this, "Action_Cancel/Action_PointerDown");
				}
				onTapClearWaitingTasks();
				return true;
			// Start of a tap: detect a double tap, or wait for a single tap or a long press.
			case MotionEvent.ACTION_DOWN:
				if (event.getPointerCount() > 1) {
					mIsTwoPoints = true;
				}
				mListView.removeCallbacks(mRunLongPress);
				mListView.removeCallbacks(mRunShowColor);
				mListView.mMonthFragment.mAllowAutoAdjustPosition = true;

				long curTime = System.currentTimeMillis();
				if (DEBUG_TOUCH) {
					AxDebug.debug(this, "Action_Down");
				}
				long deltaTime = curTime - mLastClickTime;
				int singleTapTimout = SINGLE_TAP_TIMEOUT;
				int dblTapTimout = DOUBLE_TAP_TIMEOUT;
				int dblLongPress = LONG_PRESS_TIMEOUT;

				AxDebug.debug(this, "Action curTime-lastTime=" + deltaTime + " singleTapTimout="
						+ singleTapTimout + " DblTapTimout=" + dblTapTimout + " DblLongPress="
						+ dblLongPress);

				MonthRow screenUI = (MonthRow) v;
				Calendar clickedDay = screenUI.getDayFromPointXY(event.getX(),
						event.getY());
				// A second down counts as a double tap only on the same date as the first and
				// within LONG_PRESS_TIMEOUT of it; mClickedView and its coordinates still hold the
				// first tap, which mRunDoubleTap resolves.
				if (mIsWaitingTapTwice
						&& event.getPointerCount() <= 1
						&& (mLastClickView != null)
						&& MyTime.isSameYMD(clickedDay, mLastClickDay)
						&& (curTime - mLastClickTime < dblLongPress)) {
					if (DEBUG_TOUCH) {
						AxDebug.debug(this, "Action Dbl WaitingTwice");
					}
					mIsWaitingTapTwice = false;
					mDblTapInProgress = true;
					MainActivity.progressShow("doubleClick", "OnTouch");
					mListView.removeCallbacks(mRunLongPress);
					mListView.post(mRunDoubleTap);
				} else {
					// Any other down starts a new tap: earlier state is cleared, the position and
					// time recorded, the highlight shown after twice the tap timeout and hidden
					// 200 ms later, and the long press scheduled.
					onTapClearWaitingTasks();
					mClickedView = (MonthRow) v;
					mClickedXLocation = event.getX();
					mClickedYLocation = event.getY();
					mLastClickView = (MonthRow) v;
					mLastClickTime = curTime;
					mLastClickDay = clickedDay;
					if (DEBUG_TOUCH) {
						AxDebug.debug(this, "Action Wait LongPress");
					}
					mIsWaitingTapTwice = true;
					mListView.postDelayed(mRunShowColor, singleTapTimout * 2);
					mListView.postDelayed(mRunHideColor, singleTapTimout * 2 + 200);
					mListView.postDelayed(mRunLongPress, dblLongPress);
				}
				return true;
			default:
				if (DEBUG_TOUCH) {
					AxDebug.debug(this, "Action_Others");
				}

				return true;
			}
		} finally {
			refreshUI();
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from any thread; does nothing when there is no
	 * current topic, activity or decor view.
	 */
	private void refreshUI() {
		if (TabCalendar.getCurTopic() != null) {
			final Activity activity = TabCalendar.getCurTopic().getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity.getWindow() != null && activity.getWindow().peekDecorView() != null) {
							activity.getWindow().peekDecorView().invalidate();
						}
					}
				});
			}
		}
	}
	
	/*
	 * Perform single click action. 
	 */
	private final Runnable mRunSingleTap = new Runnable() {
		// The day is recomputed from the stored coordinates; a point that maps to no day produces
		// no click.
		public void run() {
			if (mClickedView != null) {
				Calendar clickedDay = mClickedView.getDayFromPointXY(mClickedXLocation, mClickedYLocation);
				if (clickedDay != null) {
					onClickDayOnce(clickedDay);
				}
			}
		}
	};
	/**
	 * Serialises setting and clearing of the clicked-day highlight between mRunShowColor and
	 * mRunHideColor.
	 */
	private final Object objectLock = new Object();
	/*
	 * Remove the highlight from the pressed cell.
	 */
	private final Runnable mRunHideColor = new Runnable() {
		// Does nothing once onTapClearWaitingTasks has set mClickedView to null.
		public void run() {
			if (mClickedView != null) {
				synchronized (objectLock) {
					mClickedView.clearClickedDay();
				}
			}
		}
	};
	/*
	 * Highlight the pressed cell.
	 */
	private final Runnable mRunShowColor = new Runnable() {
		public void run() {
			if (mClickedView != null) {
				synchronized (objectLock) {
					mClickedView.setClickedDay(mClickedXLocation, mClickedYLocation);
				}
			}
		}
	};
	/*
	 * Run when a double click happens.
	 */
	private final Runnable mRunDoubleTap = new Runnable() {

		// A tap outside any day hides the progress shown in ACTION_DOWN; in every case the tap
		// state is cleared and mDblTapInProgress reset so touches are accepted again.
		public void run() {
			if (mClickedView != null) {
				Calendar clickedDay = mClickedView.getDayFromPointXY(mClickedXLocation, mClickedYLocation);
				if (clickedDay == null) {
					MainActivity.progressHide("doubleClick");
				} else {
					onClickdayTwice(clickedDay);
				}
			}
			onTapClearWaitingTasks();
			mDblTapInProgress = false;
		}
	};

	/*
	 * Process Long-press action.
	 * <p>
	 * Start to create a new event at the pressed time, rounded to the half hour.
	 */
	private final Runnable mRunLongPress = new Runnable() {
		// Only fires if the finger is still down, because ACTION_UP and movement remove it; it
		// acts only in the tab purpose with a recorded day.
		public void run() {
			AxDebug.warn(this, "mRunLongPress");
			
			if (mLastClickView != null) {
				if (mLastClickDay != null && purpose == MonthFragment.PURPOSE.FOR_CX_TAB) {
					mLastClickView = null;
					// Minutes round up to the next half hour: 10:45 becomes 11:00, 10:10 becomes
					// 10:30, while :00 and :30 stay unchanged; seconds are not reset.
					if (mLastClickDay.get(Calendar.MINUTE) > 30) {
						mLastClickDay.add(Calendar.HOUR, 1);
						mLastClickDay.set(Calendar.MINUTE, 0);
					} else if (mLastClickDay.get(Calendar.MINUTE) > 0
							&& mLastClickDay.get(Calendar.MINUTE) < 30) {
						mLastClickDay.set(Calendar.MINUTE, 30);
					}

					// A copy is sent, so later taps that replace or change mLastClickDay cannot
					// alter the queued time.
					final Calendar clickCalendar = (Calendar) mLastClickDay.clone();
					// Assumes the context given to the constructor is a MainActivity; creation
					// only runs when its theme pager state is 0 and the theme index preference is
					// 1.
					MainActivity activity = (MainActivity) mActivity;
					if (activity.mThemePager.mCurState == 0) {
						AxTools.runFollow(new Runnable() {
							public void run() {
								if (AxTools.getPrefInt("prefThemeIndex", -1) == 1) {
									AxDebug.debug(this, "Create Event in click");
									AxDebug.debug(this, "Vibrate");
									AxTools.vibrate(mActivity);
									TabCalendarHelper.getInstance(mListView.getContext(), mListView.mActivity.getIntent()).mController.sendEventRelatedEventWithExtra(
											getIndexNbr(), this, 1L, -1L,
											clickCalendar.getTimeInMillis(), 0L, -1, -1,
											16L, -1L);
								}
							}
						});
					}
				}
				// Clears tap state whenever a view was recorded, even when no event was created.
				onTapClearWaitingTasks();
			}
		}
	};

	/*
	 * Process single click action.
	 */
	private void onClickDayOnce(Calendar day) {
		// setDayParameters changes the passed calendar in place before it is sent with the event.
		setDayParameters(day);
		AxDebug.info(this, "fragmentIndex=" + mTopicIndexNbr + "day.B=" + day.toString());
		refreshUI();
		mController.sendEvent(mTopicIndexNbr, mActivity,
				4096L, day);
	}

	/*
	 * Process double-click action.
	 */
	private void onClickdayTwice(Calendar day) {
		// Double taps are ignored in the multiple-picker purpose; the single tap posted on the
		// first lift still runs.
		if (purpose != MonthFragment.PURPOSE.FOR_MULTIPLE_PICKER) {
			setDayParameters(day);
			AxDebug.info(this, "fragmentIndex=" + mTopicIndexNbr + "day.B=" + day.toString());
			mController.sendEvent(mTopicIndexNbr, mActivity,
					8192L, day);
		}
	}


	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}

	/**
	 * Moves the calendar into the home time zone, then copies hour and minute from the
	 * controller's last selected time, so a tap keeps the previously chosen time of day; seconds
	 * are left as they were.
	 */
	private void setDayParameters(Calendar day) {
		day.setTimeZone(TimeZone.getTimeZone(mHomeTimeZone));
		Calendar lastSelectedDay = Calendar.getInstance(TimeZone.getTimeZone(mHomeTimeZone));
		lastSelectedDay.setTimeInMillis(mController.getLastSelectedTime());
		day.set(Calendar.HOUR_OF_DAY, lastSelectedDay.get(Calendar.HOUR_OF_DAY));
		day.set(Calendar.MINUTE, lastSelectedDay.get(Calendar.MINUTE));
	}

	/**
	 * Rebuilds one bucket per day from firstJulianDay: the existing lists are cleared and reused
	 * when their count equals numDays, otherwise new ones are made.
	 */
	public void setEvents(int firstJulianDay, int numDays) {
		mFirstJulianDay = firstJulianDay;
		
		AxDebug.debug(this,"Create DayList start");
		if (mRowEvents != null && mRowEvents.size() == numDays) {
			for (int day = 0; day < numDays; day++) {
				mRowEvents.get(day).clear();
			}
		} else {
			mRowEvents = new ArrayList<>();
			for (int day = 0; day < numDays; day++) {
				mRowEvents.add(new ArrayList<Event>());
			}
		}
		
		// With no events the buckets stay empty but exist, so getView still takes the slicing
		// path.
		if (mDayEvents == null || mDayEvents.size() == 0) {
			updateAdpaterVariables();
			AxDebug.debug(this,"No events.Create DayList end.A");
			return;
		}
		int numEvents = mDayEvents.size();
		for (int i = 0; i < numEvents; i++) {
			Event event = mDayEvents.get(i);

			// Converts to bucket indexes with an exclusive end; e.g. firstJulianDay 100, numDays
			// 42 and an event on days 98 to 101 give 0 to 4 after clamping, filling buckets 0 to
			// 3.
			int startDay = event.startDay - firstJulianDay;
			int endDay = event.endDay - firstJulianDay + 1; // endDay is
			// exclusive
			if (startDay >= numDays && endDay < 0) {
				continue;
			}
			if (startDay < 0) {
				startDay = 0;
			}
			if (startDay > numDays || endDay < 0) {
				continue;
			}
			if (endDay > numDays) {
				endDay = numDays;
			}

			// A multi-day event is added to each bucket it covers, so it can appear in several
			// rows.
			for (int j = startDay; j < endDay; j++) {
				mRowEvents.get(j).add(event);

			}
		}
		updateAdpaterVariables();
		AxDebug.debug(this,"Create DayList end.B NbrOfEvents="+mDayEvents.size());
	}

	/**
	 * Marks a day with the frame, records its epoch week and the row inside that week, selects it
	 * and redraws the list.
	 */
	public void setFrameDay(long time) {
		dxFrameDay.setTimeInMillis(time);

		Calendar tempCal = Calendar.getInstance();
		tempCal.setFirstDayOfWeek(mFirstDayOfWeek);
		tempCal.setTimeInMillis(time);
		int julianDay = MyTime.calendarToJulian(tempCal);
		MyTime.moveBackToWeekStartDay(tempCal);
		// Days since the start of the week; e.g. with 3 days per row, a difference of 5 makes the
		// loop below give row 1.
		int dayDiffWeek = julianDay - MyTime.calendarToJulian(tempCal);

		// Reads the days per row from the preferences, not from mSetNbrOfDaysPerWeek.
		int nbrOfDaysPerWeek = CxTopicPref.getInstance(mActivity, mTopicIndexNbr).getMonthDaysPerWeek();
		dxFrameWeek = MyTime.getEpochNbrOfWeeksInCalendar(julianDay,
				mFirstDayOfWeek);
		dxFrameWeekRowNbr = 0;
		while (dayDiffWeek >= nbrOfDaysPerWeek) {
			dxFrameWeekRowNbr++;
			dayDiffWeek -= nbrOfDaysPerWeek;
		}
		AxDebug.debug(this, " selectedTime=" + dxFrameDay.toString() + " dxFrameWeekRowNbr="
				+ dxFrameWeekRowNbr);

		setSelectedDay(dxFrameDay);
		// Only turns the animation flag on; nothing here turns it off.
		if (isToday(dxFrameDay)) {
			mDoTodayAnimation = true;
		}
		notifyDataSetChanged();
	}

	/**
	 * Toggles a date: a time on a date already held removes that entry, otherwise the new time is
	 * added.
	 */
	public void setMultipleDays(long time) {
		Calendar selectedDay = Calendar.getInstance();
		selectedDay.setTimeInMillis(time);
		int existsAt = -1;
		for (int i = 0; i < mSelectedTimes.size(); i++) {
			Calendar cal = mSelectedTimes.get(i);
			if (MyTime.isSameYMD(cal, selectedDay)) {
				existsAt = i;
				break;
			}
		}
		if (existsAt == -1) {
			// Insert into mSelectedTimes array
			mSelectedTimes.add(selectedDay);
		} else {
			// Delete from mSelectedTimes array
			mSelectedTimes.remove(existsAt);
		}
	}

	/**
	 * Check whether the given day is today
	 * @param dxSelectedTime
	 * @return
	 */
	private boolean isToday(Calendar dxSelectedTime) {
		Calendar today=Calendar.getInstance();
		return MyTime.isSameYMD(dxSelectedTime,today);
	}

	/****************************************************************************** 
	 * @param todayIsStartWeek the todayIsStartWeek to set
	******************************************************************************/
	public void setTodayIsStartWeek(boolean todayIsStartWeek) {
		// Changing mFirstWeekNbr shifts every position and the count; the list is not notified
		// here.
		mIsWeekStartFromToday = todayIsStartWeek;
		if (todayIsStartWeek) {
			mFirstWeekNbr = MyTime.getEpochNbrOfWeeksInCalendar(Calendar.getInstance(),
					mFirstDayOfWeek);
		} else {
			mFirstWeekNbr = 0;
		}
		updateAdpaterVariables();
	}

	/**
	 * A null map leaves the defaults in place; otherwise every listed key has to be present, since
	 * each value is unboxed.
	 */
	private void updateAdapterParams(HashMap<String, Integer> params) {
		if (params == null) {
			Log.e(TAG, "WeekParameters are null! Cannot update adapter.");
			return;
		}
		numWeeks = params.get(WEEK_PARAMS_NUM_WEEKS);
		mShowWeekNumber = params.get(WEEK_PARAMS_SHOW_WEEK) == 1;
		mShowMthTitle = params.get(WEEK_PARAMS_SHOW_MTH_TITLE) == 1;
		mShowDrawPastDiagonal = params.get(WEEK_PARAMS_SHOW_PAST_DIAGONAL) == 1;
		mShowDrawPastGrey = params.get(WEEK_PARAMS_SHOW_PAST_GREY) == 1;
		// The selected day comes from the Julian day parameter; its week number is derived later
		// in updateAdpaterVariables.
		mSelectedDay = MyTime.julianToCalendar(
				params.get(WEEK_PARAMS_JULIAN_DAY), false);
		mTopicIndexNbr = params.put("dx_fragment_index", mTopicIndexNbr);
		mSetNbrOfDaysPerWeek = params.get(WEEK_PARAMS_NUM_DAYS);
		// Provisional; updateAdpaterVariables recomputes the row count from the preference value.
		calculateNbrOfRowsPerWeek(mSetNbrOfDaysPerWeek);
	}

	/**
	 * Reloads preferences, controller, selected week, time zone and orientation, then rescales the
	 * shared style that all rows draw with.
	 */
	public void updateAdpaterVariables() {
		CxTopicPref prefUI = CxTopicPref.getInstance(mActivity, getIndexNbr());
		//init prefs
		mMonthRowHeight = prefUI.getMonthRowHeight();
		mAllowScaleCell = prefUI.getMonthScaleCell() > 0;
		//init vars
		mController = TabCalendarHelper.getInstance(mActivity, ((Activity)mActivity).getIntent()).mController;
		mSelectedWeek = MyTime.getEpochNbrOfWeeksInCalendar(
				MyTime.calendarToJulian(mSelectedDay), mFirstDayOfWeek);
		mHomeTimeZone = Utils.getTimeZone(mActivity, null);
		mOrientation = mActivity.getResources().getConfiguration().orientation;
		mSetNbrOfDaysPerWeek = prefUI.getMonthDaysPerWeek();
		calculateNbrOfRowsPerWeek(mSetNbrOfDaysPerWeek);
		updateTimeZones();
		//init styles
		float textSizeRat = prefUI.getMonthTextRatioValue();
		// The style is created once and shared, so the text ratio set here affects every row using
		// it.
		if (TabCalendar.gStyle == null) {
			TabCalendar.gStyle = new CalendarStyle(mActivity);
		}
		TabCalendar.gStyle.mEventPaint.setTextSize((TabCalendar.gStyle.TEXT_SIZE_EVENT_TITLE * textSizeRat));
		TabCalendar.gStyle.mSolidBackgroundEventPaint.setTextSize((TabCalendar.gStyle.TEXT_SIZE_EVENT_TITLE * textSizeRat));
		TabCalendar.gStyle.mFramedEventPaint.setTextSize((TabCalendar.gStyle.TEXT_SIZE_EVENT_TITLE  * textSizeRat));
		TabCalendar.gStyle.mDeclinedEventPaint.setTextSize((TabCalendar.gStyle.TEXT_SIZE_EVENT_TITLE * textSizeRat));
		TabCalendar.gStyle.mEventDeclinedExtrasPaint.setTextSize((TabCalendar.gStyle. TEXT_SIZE_EVENT * textSizeRat));
		TabCalendar.gStyle.mEventExtrasPaint.setTextSize((TabCalendar.gStyle.TEXT_SIZE_EVENT * .9f * textSizeRat));

		// Heights and ascents are rounded to whole pixels by adding 0.5 before truncating; e.g. an
		// ascent of -12.3 gives 12.
		TabCalendar.gStyle.mWeekNumAscentHeight = (int) (-TabCalendar.gStyle.get_mWeekNumPaintAscent() + 0.5f);
		TabCalendar.gStyle.mEventAscent = (int) (-TabCalendar.gStyle.mEventPaint.ascent() + 0.5f);
		TabCalendar.gStyle.mEventHeight = (int) (TabCalendar.gStyle.mEventPaint.descent() - TabCalendar.gStyle.mEventPaint.ascent()+.5f);
		TabCalendar.gStyle.mExtrasHeight = (int) (TabCalendar.gStyle.mEventExtrasPaint.descent() - TabCalendar.gStyle.mEventExtrasPaint.ascent()+.5f);
		TabCalendar.gStyle.mExtrasAscent = (int) (-TabCalendar.gStyle.mEventExtrasPaint.ascent() + 0.5f);
		TabCalendar.gStyle.mExtrasDescent = (int) (TabCalendar.gStyle. mEventExtrasPaint.descent()+ .5f);
	}

	/**
	 * Keeps both calendars in the home zone so their day fields match the time zone used for taps.
	 */
	private void updateTimeZones() {
		mSelectedDay.setTimeZone(TimeZone.getTimeZone(mHomeTimeZone));
		dxFrameDay.setTimeZone(TimeZone.getTimeZone(mHomeTimeZone));
	}

	/**
	 * Stores a copy, so later changes to dxFrameDay do not move the selected day.
	 */
	private void setSelectedDay(Calendar newDay) {
		mSelectedDay = (Calendar) newDay.clone();
		mSelectedWeek = MyTime.getEpochNbrOfWeeksInCalendar(
				MyTime.calendarToJulian(newDay), mFirstDayOfWeek);
	}
}
