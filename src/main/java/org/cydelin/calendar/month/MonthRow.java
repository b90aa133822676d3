/*
 * Draws one row of a month calendar as a custom view: a band of day cells with day numbers,
 * optional lunar text, an optional week number column, an optional month title band, and each
 * day's events, event counts or "more" text. setMonthRowParams must run before layout and drawing:
 * it reads a parameter map, works out the first Julian day of the row and fills the per-cell
 * arrays. It also picks the row's week type, which can double the row height, and finds today and
 * the framed day. setEvents then hands over per-column event lists and the IDs of removed events.
 * onDraw paints cells, frame, events, click highlight and past-day diagonals in that order. Touch
 * and hover positions are turned back into a column and then a Calendar through the same column
 * arithmetic.
 */
package org.cydelin.calendar.month;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract.Attendees;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cydelin.calendar.Event;
import org.cydelin.calendar.Utils;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxHelper;
import org.cydelin.cx.CxHoliday;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.cx.MyChineseCalendar;
import org.cydelin.main.TabCalendar;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;

/**
 * A single week row of the month view. Each cell shows a day number with optional lunar text;
 * the row can also show a week number column, a month title and the events of each day.
 */
public class MonthRow extends View {
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to "Su" and Thursday (5) maps to
   * "Th".
   */
  private static final String[] TIME_DAY_OF_WEEKS_ABBREV = new String[]{"Su", "M", "T", "W", "Th", "F", "S"};
  private static final int DEFAULT_NUM_DAYS = 7;
  /**
   * Keys of the map given to setMonthRowParams. Only VIEW_PARAMS_WEEK_POS is checked up front;
   * flag keys count as on only when present with the value 1.
   */
  public static final String VIEW_PARAMS_WEEK_ROW_NBR = "week_row";
  public static final String VIEW_PARAMS_DAYS_PER_WEEK = "days_per_week";
  public static final String VIEW_PARAMS_WEEK_START = "weekStart";
  public static final String VIEW_PARAMS_HEIGHT = "height";
  public static final String VIEW_PARAMS_SELECTED_DAY = "selected_day";
  public static final String VIEW_PARAMS_SHOW_WK_NUM = "show_wk_num";
  public static final String VIEW_PARAMS_SHOW_MTH_TITLE = "show_mth_title";
  public static final String VIEW_PARAMS_FRAME_DAY_PER_7_DAYS = "dx_frame_day";
  public static final String VIEW_PARAMS_WEEK_POS = "week";
  public static final String VIEW_PARAMS_SHOW_DRAW_GREY = "show_past_grey";
  public static final String VIEW_PARAMS_SHOW_DRAW_DIAGONAL = "show_past_diagonal";
  public static final String DX_VIEW_PARAMS_FRAGMENT_INDEX = "dx_fragment_index";
  /**
   * Static, so one zone is shared by every row; each setMonthRowParams call overwrites it for all
   * instances.
   */
  private static String sTimeZone = TimeZone.getDefault().getID();
  public static final String VIEW_PARAMS_ORIENTATION = "orientation";
  /**
   * Scratch calendar reused while drawing, both for the holiday lookup and for formatting event
   * start and end times.
   */
  private final Calendar mDummyCalendar;
  /**
   * Single rectangle reused by every drawing step; each step sets the sides it needs before
   * drawing, so no value should be assumed to carry over from an earlier step.
   */
  private final Rect dRect;
  private final MonthAdapter mListAdapter;
  /**
   * Shared by all rows; it is cleared with setLength(0) before each event time range is built.
   */
  private static final StringBuilder mStringBuilder = new StringBuilder(50);
  /**
   * For rows showing fewer than seven days, the position of this row inside its week; the first
   * day is moved forward by weekRowIndex * daysPerWeek days.
   */
  protected int weekRowIndex;

  // Enumerations:
  public enum WEEKTYPE {
    /**
     * OTHER_WEEK has no month start; START_FULL_WEEK ends on the 7th, so every day belongs to the
     * new month and only a title band is added; START_PARTIAL_WEEK ends before the 7th, so the row
     * gets an upper band for the old month's days and a lower band for the new month's days.
     */
    OTHER_WEEK, START_PARTIAL_WEEK, START_FULL_WEEK
  }


  /**
   * Parallel to mCellsDay; entry 0 is null when the week number cell is shown.
   */
  protected Calendar[] dayCalendars;
  protected WEEKTYPE weekType;
  /**
   * Number of day cells in this row, while mDaysInFullRow is the column count used to divide the
   * width.
   */
  public int mDaysInPartialRow;
  /**
   * Height of one band of cells; it keeps the row height from before any title band or second band
   * is added.
   */
  public int mStartWeekUpperRowHeight;
  /**
   * Today icon cached for all rows; built on the first draw that needs it.
   */
  private static Bitmap scaledBitmap;
  private int mDaysInFullRow;
  private int mRowWidth;
  private int mRowHeight;
  private int mPadding;
  private int pTopicIndexNbr;
  /**
   * Julian day number of the row's first day; -1 until setMonthRowParams has run.
   */
  private int mFirstJulianDay;
  /**
   * Day of month for each cell, or the week of the year in cell 0 when the week number is shown; a
   * value of 7 or less marks a day of the new month in a month-start row.
   */
  private int[] mCellsDay;
  /**
   * Y where the band of the new month's days begins, just below the title band.
   */
  private int mStartWeekCellPosY;
  private int mStartWeekTitleHeight;

  protected int daysPerWeek;
  /**
   * Day-of-week string from the adapter's mCxFlexiDow, passed to CxHelper to turn column positions
   * into cell indexes and back.
   */
  private String dxDayEnables;
  private CxTopicPref.MonthStyle mMonthViewStyle; // icon, text, detail

  private int pWeekPos;
  private boolean pShowWeekNum;
  private boolean mHasTodayInWeek;
  /**
   * Offset of today from mFirstJulianDay, e.g. 2 when today is the third day of the row; -1 when
   * today is not in the row.
   */
  private int mTodayUnsortedIndex;
  /**
   * Column of today after mapping the unsorted offset through
   * CxHelper.getSortedIndexByUnsortedIndex.
   */
  private int mTodaySortedIndex;
  private int mOrientation;
  private boolean mShowDetailsInMonth; //--- will show the event details
  private boolean dxHasFrame;
  private boolean pShowMonthTitle;
  private boolean pShowPastGrey;
  private ArrayList<Long> mRemovedEventsArr;
  private boolean pShowPastDiagonal;
  /**
   * Lunar data per cell, filled in the same loop as mCellsDay; cell 0 holds null and "" when the
   * week number is shown.
   */
  private MyChineseCalendar[] mCellsLunarDay;
  private String[] mCellsLunarTerm;
  /**
   * Column that gets the selection frame, or -1 when the framed day is not in this row.
   */
  private int dxFrameIndex;
  private int mTopPaddingMonthNumber;
  private int pShowLunar; //--- 0=off, 1=every day, otherwise only solar terms and lunar 1st/15th
  /**
   * One event list per column, in column order; null until setEvents runs, and any list may be
   * null or empty.
   */
  private List<ArrayList<Event>> mEvents;
  /**
   * Column of the touched day, or -1 for none.
   */
  private int mClickedDayIndex;
  /**
   * Day most recently announced on hover, so moving within the same day sends no repeat
   * announcement.
   */
  private Calendar mLastHoverTime = null;

  /**
   * @param context  the view context
   * @param adapter  the adapter holding this row
   */
  public MonthRow(Context context, MonthAdapter adapter) {
    super(context);
    mDummyCalendar = Calendar.getInstance();
    dRect = new Rect();
    this.mListAdapter = adapter;
    // Overwritten by setMonthRowParams from the fragment index parameter.
    this.pTopicIndexNbr = -999;
    this.mMonthViewStyle = null;
    this.mPadding = 0;
    this.mFirstJulianDay = -1;
    this.weekRowIndex = 0;
    this.pWeekPos = -1;
    this.pShowWeekNum = false;
    this.daysPerWeek = DEFAULT_NUM_DAYS;
    this.dxHasFrame = false;
    this.dxDayEnables = "1111111";
    this.pShowMonthTitle = true;
    this.pShowPastGrey = true;
    this.pShowPastDiagonal = true;
    this.pShowLunar = 0;
    this.dxFrameIndex = -1;
    this.mTopPaddingMonthNumber = 4;
    this.mHasTodayInWeek = false;
    this.mTodayUnsortedIndex = -1;
    this.mTodaySortedIndex = -1;
    // Kept until the parameter map supplies VIEW_PARAMS_ORIENTATION.
    this.mOrientation = Configuration.ORIENTATION_LANDSCAPE;
    this.mEvents = null;
    this.mClickedDayIndex = -1;

  }

  /**
   * Computes the x position for the left side of the given day.
   */
  private int computeDayLeftPosition(int day) {
    // The row width, less the week number column when shown, is split evenly among mDaysInFullRow
    // columns with integer division. Example: width 700, no week number, 7 columns gives 100 per
    // column, so day 3 starts at 300. With a padding of 10 and a week number spacing of 40 the
    // offset is 50, the usable width 650, the column 92, and day 3 starts at 326. The remainder of
    // the division is left at the right end, and mDaysInFullRow must be set before this is called.
    int effectiveWidth = mRowWidth;
    int xOffset = 0;
    if (pShowWeekNum) {
      xOffset = mPadding + TabCalendar.gStyle.SPACING_WEEK_NUMBER;
      effectiveWidth -= xOffset;
    }
    // Passing day + 1 gives the right edge of that day, which is how callers get both sides of a
    // cell.
    return xOffset
        + day * (effectiveWidth / mDaysInFullRow);
  }

  /**
   * Checks whether the event is in the pool of removed events.
   */
  private boolean eventInRemovedPool(Event e) {

    // Linear scan of mRemovedEventsArr, which setEvents must have supplied; the first matching ID
    // ends the search.
    boolean inArray = false;

    for (int i=0; i<mRemovedEventsArr.size(); i++){

      long removedEventId = mRemovedEventsArr.get(i);
      if(e.id == removedEventId) {
        inArray = true;
        break;
      }

    }

    return inArray;
  }

  /**
   * * Figures out which day was clicked on and returns it.
   * @param px X cordinate on row from left
   * @param py Y cordinate on row from top
   * @return int day position, or -1 if no day was hit
   */
  private int getDayIndexFromPointXY(float px, float py) {

    // Clicks left of the margin plus the week number column, or right of the row's inner edge,
    // give -1. Otherwise the first column whose right edge plus the list margin lies past px is
    // taken. For month-start rows the y position must also fall in that column's band: below
    // mStartWeekCellPosY for a new-month day (7 or less), above mStartWeekUpperRowHeight for an
    // old-month day. Example: in a partial start row with band 100 and title 30, a new-month day
    // accepts only py of at least 130.
    int dayPosition = -1;
    //Invalid click? Click in month edge/margin areas outside numeric cells area?
    if (px < TabCalendar.gStyle.LISTVIEW_LEFT_RIGHT_MARGIN + (pShowWeekNum ? mPadding + TabCalendar.gStyle.SPACING_WEEK_NUMBER
        : mPadding) ||
        px > mRowWidth - mPadding) {
      dayPosition = -1;
    } else {   // Find the matching clicked day:
      for (int i = 0; i < mDaysInPartialRow; i++) {
        int dayEnd = computeDayLeftPosition(i + 1);
        if (px < dayEnd + TabCalendar.gStyle.LISTVIEW_LEFT_RIGHT_MARGIN) {
          dayPosition = i;
          break;
        }
      }
      if (dayPosition != -1) {
        if (weekType != WEEKTYPE.OTHER_WEEK) {
          // Check Y click value
          int cellIndex = CxHelper.getFilteredIndexByWeekDayIndex(dxDayEnables, dayPosition) + (pShowWeekNum ? 1 : 0);
          if (mCellsDay[cellIndex] <= 7) {
            if (py < mStartWeekCellPosY) {
              dayPosition = -1;
            }
          } else {
            if (py > mStartWeekUpperRowHeight) {
              dayPosition = -1;
            }
          }

        }
      }

    }

    return dayPosition;

  }

  /**
   * Draws the day cells of this row: backgrounds, day numbers, lunar texts and the month title.
   */
  private void onDrawBackground(Canvas canvas) {
    // dayIndex below counts cells including the week number cell, so today's column is shifted by
    // one when that cell is shown.
    int todayIndex = mTodaySortedIndex;
    // -1 without a week number column and 0 with one; subtracting it turns dayIndex into the
    // column passed to computeDayLeftPosition.
    int previousDayOfWeek = -1;
    int startCellIndex = 0;
    // Width of the week number area; half of it becomes the centre x of the week number text.
    int padding = (pShowWeekNum ? mPadding + TabCalendar.gStyle.SPACING_WEEK_NUMBER : mPadding);
    int stopCellIndex = mDaysInPartialRow + (pShowWeekNum ? 1 : 0);
    dRect.left = 0;
    dRect.right = mRowWidth;
    dRect.top = 0;
    dRect.bottom = mRowHeight;
    // The whole row is filled with the blank colour first so any area no cell covers still gets
    // painted.
    canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.FILL, TabCalendar.gStyle.colorBackgroundBlank, 255));
    if (pShowWeekNum) {
      previousDayOfWeek += 1;
      startCellIndex++;
      onDrawWeekNbr(canvas, padding / 2);
      todayIndex++;
    }
    // Baseline of the day number measured from the top of a band; month-start layouts add
    // mStartWeekCellPosY to it.
    int relMonthNumY = TabCalendar.gStyle.getMonthNumAscentHeight() + mTopPaddingMonthNumber;
    // Used only when today is not in this row: a row whose first day is today or later is drawn as
    // future.
    long currTimeInJulian = MyTime.getNowInJulian();
    // Without a week number this runs from 0 to mDaysInPartialRow inclusive, one pass more than
    // there are columns; the checks below skip cells that map outside the arrays.
    for (int dayIndex = startCellIndex;
         dayIndex < stopCellIndex - previousDayOfWeek; dayIndex++) {
      // iDay is the index into the per-cell arrays. In 7-day rows it comes from mCxFlexiDow, which
      // maps a column to a day, and a negative result means the column has no day to draw.
      int iDay = dayIndex;
      // Day of the week on Sort 7 Days_s:
      if (is7daysPerWeek()) {
        if (pShowWeekNum) {
          iDay = mListAdapter.mCxFlexiDow.getFilteredIndexFromWeekDayIndex(dayIndex);
          iDay += pShowWeekNum ? 1 : 0;
        } else {
          iDay = mListAdapter.mCxFlexiDow.getFilteredIndexFromWeekDayIndex(dayIndex + 1);
        }
      }
      if (iDay < 0) {
        continue;
      }
      if (pShowWeekNum && iDay == 0) {
        continue;
      }
      if (!pShowWeekNum && iDay >= mDaysInPartialRow) {
        continue;
      }
      // lastCell marks the final pass of the loop; lastFullDay marks the cell whose index equals
      // daysPerWeek.
      boolean lastCell = (dayIndex == stopCellIndex - previousDayOfWeek - 1);
      boolean lastFullDay = (iDay == daysPerWeek);
      // left & right of the rectangle of the day
      int left = computeDayLeftPosition(dayIndex - 1 - previousDayOfWeek);
      int right;
      // The last cell of a 7-day row runs to the full row width, taking up the pixels left over by
      // the integer division in computeDayLeftPosition.
      if (lastCell && is7daysPerWeek()) {
        right = mRowWidth;
      } else {
        right = computeDayLeftPosition(dayIndex - previousDayOfWeek);
      }
      dRect.left = left;
      dRect.right = right;
      dRect.top = 0;
      dRect.bottom = mStartWeekUpperRowHeight;
      boolean bIsToday = false;
      boolean bIsFuture = false;
      // A cell is today, future or past; when today is outside the row, the whole row is future or
      // past depending on its first day.
      if (mHasTodayInWeek && (dayIndex == todayIndex)) {
        bIsToday = true;
      } else if (mHasTodayInWeek && (dayIndex > todayIndex)) {
        bIsFuture = true;
      } else if (!mHasTodayInWeek && mFirstJulianDay >= currTimeInJulian) {
        bIsFuture = true;
      }
      int textY = relMonthNumY;
      // With a month title in 7-day rows the cell band moves: a full start week shifts every cell
      // below the title, since mRowHeight minus one band equals the title height.
      if (is7daysPerWeek() && pShowMonthTitle) {   // 7-days?
        if (weekType == WEEKTYPE.START_FULL_WEEK) {
          textY = relMonthNumY + mStartWeekCellPosY;
          dRect.top = mRowHeight - mStartWeekUpperRowHeight;
          dRect.bottom = dRect.top + mStartWeekUpperRowHeight;
          if (pShowWeekNum) {
            dRect.right = right - TabCalendar.gStyle.mScaleStrokeWidth;
          }
        } else if (weekType == WEEKTYPE.START_PARTIAL_WEEK) {
          // In a partial start week each column has an upper and a lower slot. A new-month day
          // outlines its empty upper slot, with a diagonal if past, then moves to the lower slot.
          // An old-month day outlines the empty lower slot and stays in the upper slot.
          if (mCellsDay[iDay] <= 7) {
            dRect.left = left + TabCalendar.gStyle.mScaleStrokeWidth;
            if (lastCell) {
              dRect.right = right - TabCalendar.gStyle.mScaleStrokeWidth;
            } else {
              dRect.right = right + TabCalendar.gStyle.mScaleStrokeWidth;
            }
            textY = relMonthNumY + mStartWeekCellPosY;
            canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));
            if (!bIsToday && !bIsFuture && pShowPastDiagonal) {
              canvas.drawLine(dRect.right, dRect.top, dRect.left, dRect.bottom, TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE,
                  TabCalendar.gStyle.colorStroke, 255));
            }

            dRect.top = mRowHeight - mStartWeekUpperRowHeight;
          } else {
            dRect.left = left + TabCalendar.gStyle.mScaleStrokeWidth;
            dRect.right = right + TabCalendar.gStyle.mScaleStrokeWidth;

            dRect.top = mRowHeight - mStartWeekUpperRowHeight;
            dRect.bottom = dRect.top + mStartWeekUpperRowHeight;
            canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));

            // The empty lower slot under an old-month day gets a diagonal only when today is not
            // in this row.
            if (!mHasTodayInWeek && !bIsToday && !bIsFuture && pShowPastDiagonal) {
              canvas.drawLine(dRect.right, dRect.top, dRect.left, dRect.bottom,
                  TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));
            }

            dRect.top = 0;
            textY = relMonthNumY;
          }
          // Bottom is taken from whichever top was chosen, so the cell always spans exactly one
          // band.
          dRect.bottom = dRect.top + mStartWeekUpperRowHeight;
        }
      }

      // Every cell is moved right by one stroke width. The cell holding day index daysPerWeek at
      // the end of the row is also pulled in on the right so its stroke stays inside the row,
      // while other cells reach one stroke past their right edge into the next cell.
      dRect.left = left;
      dRect.right = right;
      if (lastCell && lastFullDay) {
        dRect.left = left + TabCalendar.gStyle.mScaleStrokeWidth;
        dRect.right = right - TabCalendar.gStyle.mScaleStrokeWidth;
      } else {
        dRect.left = left + TabCalendar.gStyle.mScaleStrokeWidth;
        dRect.right = right + TabCalendar.gStyle.mScaleStrokeWidth;
      }
      //paint out rect
      if (bIsToday) {   // Today?
        // Fill and outline depend on today, future or past; the grey past fill and the other-month
        // number colour apply only when pShowPastGrey is on.
        TabCalendar.gStyle.mMonthNumPaint.setColor(TabCalendar.gStyle.colorMonthNum);
        canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.FILL, TabCalendar.gStyle.colorBackgroundToday, 255));
        canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));

      } else if (bIsFuture) {
        TabCalendar.gStyle.mMonthNumPaint.setColor(TabCalendar.gStyle.colorMonthNum);
        canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.FILL, TabCalendar.gStyle.colorBackgroundFuture, 255));
        canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));
      } else {
        if (pShowPastGrey) {
          TabCalendar.gStyle.mMonthNumPaint.setColor(TabCalendar.gStyle.colorMonthNumOthers);
          canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.FILL, TabCalendar.gStyle.colorBackgroundPast, 255));
          canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));
        } else {
          TabCalendar.gStyle.mMonthNumPaint.setColor(TabCalendar.gStyle.colorMonthNum);
          canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.FILL, TabCalendar.gStyle.colorBackgroundFuture, 255));
          canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));
        }
      }

      // The paints in gStyle are shared by all rows, so a setting such as fake bold is reset here
      // rather than left from another row.
      TabCalendar.gStyle.mMonthNumPaint.setFakeBoldText(false);

      // Texts are placed from the right: each piece drawn moves textRight left by its width, so
      // the weekday abbreviation, day number and lunar text line up right to left.
      float textRight = right - TabCalendar.gStyle.DAY_MARGIN_RIGHT;
      // Draw the weekday abbreviation when not showing full weeks:
      if (!is7daysPerWeek()) {
        // Rows with fewer than seven days add a half-size weekday abbreviation; its slot is always
        // the measured width of "Th", whichever abbreviation is drawn.
        int dayOfWeek = dayCalendars[iDay].get(Calendar.DAY_OF_WEEK);
        String monthNum = TIME_DAY_OF_WEEKS_ABBREV[dayOfWeek - 1];

        TabCalendar.gStyle.mDummyTextPaint.set(TabCalendar.gStyle.mMonthNumPaint);
        if (dayOfWeek == Calendar.SUNDAY) {
          TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getColor(getContext(),R.color.c_sunday));
        } else if (dayOfWeek == Calendar.SATURDAY) {
          TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getColor(getContext(),R.color.c_saturday));
        } else {
          TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getTextColor(getContext()));
        }
        TabCalendar.gStyle.mDummyTextPaint.setAntiAlias(true);   //--- else too jaggy
        TabCalendar.gStyle.mDummyTextPaint.setTextSize((float) (TabCalendar.gStyle.mMonthNumPaint.getTextSize() * .5));

        TabCalendar.gStyle.mDummyTextPaint.setTextAlign(Paint.Align.RIGHT);
        float monthWidth = TabCalendar.gStyle.mDummyTextPaint.measureText("Th");
        canvas.drawText(monthNum, textRight, textY, TabCalendar.gStyle.mDummyTextPaint);
        textRight -= monthWidth;
      }

      //Day month:
      int monthNum = mCellsDay[iDay];


      // The day number starts from the shared base paint and then gets the theme colour for
      // Sunday, Saturday or other days.
      TabCalendar.gStyle.mDummyTextPaint.set(TabCalendar.gStyle.mMonthNumPaint);
      // monthNum or weekday is red.
      if (dayCalendars[iDay].get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
        TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getColor(getContext(),R.color.c_sunday));
      } else if (dayCalendars[iDay].get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
        TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getColor(getContext(),R.color.c_saturday));
      } else {
        TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getTextColor(getContext()));
      }

      // Holidays are shown in the Sunday color
      mDummyCalendar.setTimeInMillis(dayCalendars[iDay].getTimeInMillis());
      // The holiday lookup uses a copy of the cell's time in mDummyCalendar; any holiday text
      // turns the number to the Sunday colour.
      String holidayString = CxHoliday.getHolidayText(getContext(), mDummyCalendar);
      if (!holidayString.isEmpty()) {
        TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getColor(getContext(),R.color.c_sunday));
      }

      //  DAY-NUMBER:
      String dayNum = String.valueOf(mCellsDay[iDay]).trim();
      // Measured with the holiday or weekday colour already applied; textRight then moves left for
      // the lunar text.
      float monthWidth = TabCalendar.gStyle.mDummyTextPaint.measureText(dayNum);
      canvas.drawText(dayNum, textRight, textY, TabCalendar.gStyle.mDummyTextPaint);   //--- TEXT  - Day number
      textRight -= monthWidth;
      // The today icon sits in the top right corner of the band chosen above, because dRect.top
      // already holds that band's top.
      if (mHasTodayInWeek && (todayIndex == dayIndex)) {
        onDrawTodayIcon(canvas, right, dRect.top);
      }

      // LUNAR:
      if (pShowLunar > 0) {
        // pShowLunar 1 shows lunar text on every day; any other positive value shows it only on
        // days with a solar term or lunar day 1 or 15.
        if (pShowLunar == 1
            || !mCellsLunarTerm[iDay].equals("")
            || (mCellsLunarDay[iDay] != null && mCellsLunarDay[iDay].ccDayNumber() == 1)
            || (mCellsLunarDay[iDay] != null && mCellsLunarDay[iDay].ccDayNumber() == 15)) {

          TabCalendar.gStyle.mDummyTextPaint.set(TabCalendar.gStyle.mMonthNumPaint);
          TabCalendar.gStyle.mDummyTextPaint.setTextSize((float) (TabCalendar.gStyle.mMonthNumPaint.getTextSize() * .5));

          TabCalendar.gStyle.mDummyTextPaint.setTextAlign(Paint.Align.RIGHT);
          TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getTextColor(getContext()));
          if (!is7daysPerWeek() && dayCalendars[iDay].get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getColor(getContext(),R.color.c_sunday));
          }

          //---  Print the solar term, else the lunar day
          if (!mCellsLunarTerm[iDay].equals("")) {
            // A solar term wins over the lunar day; lunar day 1 shows the lunar month followed by
            // the month character, other days show the lunar day text.
            canvas.drawText(mCellsLunarTerm[iDay], textRight, textY, TabCalendar.gStyle.mDummyTextPaint);
          } else {
            if (mCellsLunarDay[iDay] != null) {
              if (mCellsLunarDay[iDay].ccDayNumber() == 1) {
                canvas.drawText(mCellsLunarDay[iDay].ccMonth() + "月", textRight, textY, TabCalendar.gStyle.mDummyTextPaint);
              } else {
                canvas.drawText(mCellsLunarDay[iDay].ccDay(), textRight, textY, TabCalendar.gStyle.mDummyTextPaint);
              }
            }
          }
        }
      }

      // Mark the first day of a month with a triangle
      if (monthNum == 1) {
        // The first of a month gets a corner triangle showing the month number and the year.
        onDrawTriangle(canvas, dRect.top, left + TabCalendar.gStyle.mScaleStrokeWidth, right, textY, dayCalendars[iDay]);
      }

      if (mListAdapter.purpose == MonthFragment.PURPOSE.FOR_MULTIPLE_PICKER) {
        // Highlight the days selected in the picker
        Calendar dayCal = dayCalendars[iDay];
        // In multiple picker mode every selected time with the same year, month and day as this
        // cell gets a translucent fill in this column.
        for (int i = 0; i < mListAdapter.mSelectedTimes.size(); i++) {
          Calendar selTime = mListAdapter.mSelectedTimes.get(i);
          if (MyTime.isSameYMD(selTime, dayCal)) {
            onDrawClickSolidRect(canvas, dayIndex - 1 - previousDayOfWeek);
          }
        }
      }

    }


    // Rows showing fewer than seven days draw a thick line along the top of a week's first row.
    if (!is7daysPerWeek()) {
      //--- Top for Normal:
      if (weekRowIndex == 0) {
        TabCalendar.gStyle.mDummyTextPaint.set(TabCalendar.gStyle.mMonthNumPaint);
        //Make even thicker
        TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getColor(getContext(),R.color.ccMonthTextColor));
        TabCalendar.gStyle.mDummyTextPaint.setStrokeWidth(4F);
        canvas.drawLine(0, 0, mRowWidth, 0, TabCalendar.gStyle.mDummyTextPaint);
      }
    }

    // The title band spans the row between the stroke insets and ends one stroke above
    // mStartWeekCellPosY; a full start week also draws a stroke along the top of the row.
    if (weekType != WEEKTYPE.OTHER_WEEK && pShowMonthTitle) {
      dRect.left = TabCalendar.gStyle.mScaleStrokeWidth;
      dRect.right = mRowWidth - mPadding * 2 - TabCalendar.gStyle.mScaleStrokeWidth;
      dRect.top = mStartWeekCellPosY - mStartWeekTitleHeight + TabCalendar.gStyle.mScaleStrokeWidth;

      if (weekType == WEEKTYPE.START_FULL_WEEK) {
        canvas.drawLine(TabCalendar.gStyle.mScaleStrokeWidth / 2, 0, mRowWidth - TabCalendar.gStyle.mScaleStrokeWidth / 2, 0,
            TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));

        dRect.top += TabCalendar.gStyle.mScaleStrokeWidth;
      }

      dRect.bottom = mStartWeekCellPosY - TabCalendar.gStyle.mScaleStrokeWidth;


      canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.FILL, TabCalendar.gStyle.colorBackgroundMonthTitle, 255));

      TabCalendar.gStyle.mDummyTextPaint.setTextSize(TabCalendar.gStyle.TEXT_SIZE_MONTH_TITLE);
      TabCalendar.gStyle.mDummyTextPaint.setColor(TabCalendar.gStyle.colorMonthTitle);
      TabCalendar.gStyle.mDummyTextPaint.setStyle(Paint.Style.FILL);
      TabCalendar.gStyle.mDummyTextPaint.setTextAlign(Paint.Align.CENTER);

      // The title shows the month of the last day of the week
      Calendar cEnd = MyTime.julianToCalendar(mFirstJulianDay + 6, false);
      // The title reads the row's last day, first day plus 6, which in a month-start row always
      // falls in the new month. It is formatted as the year, a dot and the two-digit month, so
      // month 3 prints as 03.
      cEnd.setTimeZone(TimeZone.getTimeZone(sTimeZone));
      int monthNbr = cEnd.get(Calendar.MONTH) + 1;
      String titleS = cEnd.get(Calendar.YEAR) + "." + String.format("%02d", monthNbr);


      // The x is half the band width measured from 0, and the baseline sits a quarter of the title
      // height above the cell band.
      canvas.drawText(titleS, (dRect.right - dRect.left) / 2
          , mStartWeekCellPosY - mStartWeekTitleHeight / 4
          , TabCalendar.gStyle.mDummyTextPaint);

    }

  }

  /**
   * Draws the week number column, and for the first row of a non 7-day view also the year and month.
   *
   * @param canvas canvas to draw on
   * @param x      center x of the week number column
   * @return the y position of the last week number text
   */
  private int onDrawWeekNbr(Canvas canvas, int x) {
    canvas.drawRect(new Rect(0, 0, computeDayLeftPosition(1), mRowHeight),
        TabCalendar.gStyle.get_dPaint(Paint.Style.FILL, TabCalendar.gStyle.colorBackgroundWeekNum, 255));
    // Baseline of the first text line in the week number column, from the week number ascent plus
    // its top margin.
    int y = TabCalendar.gStyle.mWeekNumAscentHeight + TabCalendar.gStyle.WEEK_MARGIN_TOP;
    TabCalendar.gStyle.mDummyTextPaint.set(TabCalendar.gStyle.get_mWeekNumPaint());
    if (is7daysPerWeek()) {
      TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getTextColor(getContext()));
    } else {
      TabCalendar.gStyle.mDummyTextPaint.setColor(MyTheme.getColor(getContext(), R.color.ccMonthTextColor));
    }
    // Only reached when the week number is shown, so dayCalendars[1] is the first day; the first
    // row of a narrow view puts the year and month above the week number.
    if (weekRowIndex == 0 && !is7daysPerWeek() && pShowMonthTitle) {
      Paint dummyTextPaint = TabCalendar.gStyle.mDummyTextPaint;
      // Year and month are drawn at 80% of the week number size, each line moving y down by the
      // text size plus 8 px.
      dummyTextPaint.setTextSize((int) (dummyTextPaint.getTextSize() * 0.8));
      String yearS = String.valueOf(dayCalendars[1].get(Calendar.YEAR));
      canvas.drawText(yearS, x, y, TabCalendar.gStyle.mDummyTextPaint);
      y = y + (int) TabCalendar.gStyle.mDummyTextPaint.getTextSize() + 8;
      Calendar monthCal = Calendar.getInstance();
      monthCal.setTimeInMillis(dayCalendars[1].getTimeInMillis());
      String monthS = new SimpleDateFormat("MMM", Locale.getDefault()).format(monthCal.getTime());
      // Long month names are replaced by the month number
      canvas.drawText(monthS.length() > 3 ? String.valueOf(monthCal.get(Calendar.MONTH) + 1) : monthS, x, y,
          TabCalendar.gStyle.mDummyTextPaint);
      // A month abbreviation longer than three characters is replaced by the month number, so a
      // four-letter name for March prints as 3.
      y = y + (int) TabCalendar.gStyle.mDummyTextPaint.getTextSize() + 8;
    }
    // The week number text appears only on a week's first row. A partial start week repeats it in
    // the lower band, one band plus the title height lower, and a full start week moves it below
    // the title.
    int textY = y + 2 + TabCalendar.gStyle.mScaleStrokeWidth;
    if (weekRowIndex == 0) {
      if (pShowMonthTitle) {
        switch (weekType) {
          case OTHER_WEEK:
            canvas.drawText("w" + mCellsDay[0], x, textY, TabCalendar.gStyle.mDummyTextPaint);
            break;
          case START_PARTIAL_WEEK:
            canvas.drawText("w" + mCellsDay[0], x, textY, TabCalendar.gStyle.mDummyTextPaint);
            textY += mStartWeekUpperRowHeight + mStartWeekTitleHeight;
            canvas.drawText("w" + mCellsDay[0], x, textY, TabCalendar.gStyle.mDummyTextPaint);
            break;
          case START_FULL_WEEK:
            textY += mStartWeekTitleHeight;
            canvas.drawText("w" + mCellsDay[0], x, textY, TabCalendar.gStyle.mDummyTextPaint);
            break;
          default:
        }
      } else {
        canvas.drawText("w" + mCellsDay[0], x, textY, TabCalendar.gStyle.mDummyTextPaint);
      }
    }
    return textY;
  }


  /**
   * <p>
   * Draws a solid colored rectangle in the given day's cell.
   * </p>
   * @param canvas       to draw the border
   * @param dayPosition day to be drawn
   */
  private void onDrawClickSolidRect(Canvas canvas, int dayPosition) {

    // Fills one column. In month-start rows the fill covers only the band its day belongs to,
    // lower for a new-month day and upper for an old-month day. The alpha of 128 leaves the cell's
    // text visible through it.
    dRect.left = computeDayLeftPosition(dayPosition);
    dRect.right = computeDayLeftPosition(dayPosition + 1);

    if (weekType == WEEKTYPE.OTHER_WEEK) {
      dRect.top = TabCalendar.gStyle.DAY_SEPARATOR_INNER_WIDTH;
      dRect.bottom = mRowHeight;
    } else {    //--- Main cell of first week higher
      // Column to cell index, plus one for the week number cell, to read the day of month that
      // picks the band.
      int dayMonthNbr = CxHelper.getFilteredIndexByWeekDayIndex(dxDayEnables, dayPosition);
      dayMonthNbr += pShowWeekNum ? 1 : 0;
      if (mCellsDay[dayMonthNbr] <= 7) {
        dRect.top = mStartWeekCellPosY;
        dRect.bottom = mRowHeight;
      } else {
        dRect.top = TabCalendar.gStyle.DAY_SEPARATOR_INNER_WIDTH;
        dRect.bottom = mStartWeekUpperRowHeight;
      }
    }

    canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaint(Paint.Style.FILL, TabCalendar.gStyle.colorBackgroundClickedDay, 128));
  }

  /**
   * Builds DNA strands for all events of the row; it does nothing for null input, a row of 50 px
   * or less, or a missing context.
   */
  private void onDrawCreateDna(ArrayList<Event> dayEvents) {
    // Add in the dna strands
    if (dayEvents == null) {
      return;
    }
    if (mRowWidth <= 50 || getContext() == null) {
      return;
    }
    // The view style is read again here, so a changed preference takes effect before the detail
    // check.
    mMonthViewStyle = CxHelper.getViewStyleInMonth(getContext(), pTopicIndexNbr);
    mShowDetailsInMonth = mMonthViewStyle == CxTopicPref.MonthStyle.LIST
        || mMonthViewStyle == CxTopicPref.MonthStyle.TEXT
        || mMonthViewStyle == CxTopicPref.MonthStyle.GROUP_TEXT;
    // Strands are prepared only for styles without event details; each column gets an x at its
    // left edge plus half the DNA width and the side padding.
    if (!mShowDetailsInMonth) {
      int numDays = mEvents.size();
      int[] dnaAllDayPositions = new int[numDays];
      for (int i = 0; i < numDays; i++) {
        int xOffsetLeft = computeDayLeftPosition(i);
        int cellMidpoint = TabCalendar.gStyle.DNA_WIDTH / 2 + TabCalendar.gStyle.DNA_SIDE_PADDING;
        dnaAllDayPositions[i] = xOffsetLeft + cellMidpoint;
      }

      // Strands span from below the separator, margin and all-day height down to the row bottom
      // minus the margin.
      int dnaTop = TabCalendar.gStyle.DAY_SEPARATOR_INNER_WIDTH
          + TabCalendar.gStyle.DNA_MARGIN + TabCalendar.gStyle.DNA_ALL_DAY_HEIGHT + 1;
      int dnaBottom = mRowHeight - TabCalendar.gStyle.DNA_MARGIN;
      Utils.createDNAStrands(mFirstJulianDay, dayEvents, dnaTop, dnaBottom, TabCalendar.gStyle.DNA_MIN_SEGMENT_HEIGHT,
          dnaAllDayPositions, getContext());
    }
  }

  /**
   * Draws a diagonal line through every past day cell.
   */
  private void onDrawDiagonal(Canvas canvas) {


    // Uses the same column and cell index arithmetic as onDrawBackground, so the diagonals land on
    // the cells drawn there; only past cells get one.
    int startDay = mTodaySortedIndex;

    int stopIndex = mDaysInPartialRow;
    int startIndex = 0;
    // offset plays the role of previousDayOfWeek: -1 without the week number column, 0 with it.
    int offset = -1;
    if (pShowWeekNum) {
      stopIndex++;
      startDay += 1;
      startIndex = 1;
      offset = 0;
    }

    int startX;
    int endX;
    long currTimeInJulian = MyTime.getNowInJulian();
    for (int i = startIndex; i < stopIndex - offset; i++) {
      boolean bIsToday = false;
      boolean bIsFuture = false;

      startX = computeDayLeftPosition(i - offset - 1);
      endX = computeDayLeftPosition(i - offset);
      boolean lastCell = (i == mDaysInPartialRow - 1);

      dRect.top = 0;
      dRect.bottom = mStartWeekUpperRowHeight;
      int iDayPos;
      if (is7daysPerWeek()) {
        if (pShowWeekNum) {
          iDayPos = mListAdapter.mCxFlexiDow.getFilteredIndexFromWeekDayIndex(i);
        } else {
          iDayPos = mListAdapter.mCxFlexiDow.getFilteredIndexFromWeekDayIndex(i + 1);
        }
      } else {
        // Rows with fewer than seven days use the column directly, and columns past the last cell
        // become -1.
        iDayPos = pShowWeekNum ? i - 1 : (i < mDaysInPartialRow ? i : -1);
      }
      iDayPos += pShowWeekNum ? 1 : 0;

      // Negative indexes and the week number cell 0 are skipped.
      if (iDayPos >= 0 && (!pShowWeekNum || iDayPos > 0)) {
        if (mHasTodayInWeek && (i == startDay)) {
          bIsToday = true;
        } else if (mHasTodayInWeek && (i > startDay)) {
          bIsFuture = true;
        } else if (!mHasTodayInWeek && mFirstJulianDay >= currTimeInJulian) {
          bIsFuture = true;
        }
        if (!bIsToday && !bIsFuture) {
          int monthNbr = mCellsDay[iDayPos];

          // The band for the line follows the same rules as the background: below the title in a
          // full start week, and the upper or lower slot by day of month in a partial one.
          if (is7daysPerWeek() && pShowMonthTitle) {
            if (weekType == WEEKTYPE.START_FULL_WEEK) {
              dRect.top = mRowHeight - mStartWeekUpperRowHeight;
              dRect.bottom = dRect.top + mStartWeekUpperRowHeight;
            } else if (weekType == WEEKTYPE.START_PARTIAL_WEEK) {

              if (monthNbr <= 7) {
                dRect.top = mRowHeight - mStartWeekUpperRowHeight;
              } else {
                dRect.top = 0;
              }

              dRect.bottom = dRect.top + mStartWeekUpperRowHeight;
            }
          }
          dRect.left = startX;
          dRect.right = endX;

          // Without a week number the line follows the same stroke insets as the cell outline,
          // pulled in on the last cell and extended on the others.
          if (!pShowWeekNum) {
            dRect.left = startX + TabCalendar.gStyle.mScaleStrokeWidth;
            dRect.right = endX;
            if (lastCell) {
              dRect.right -= TabCalendar.gStyle.mScaleStrokeWidth;
            } else {
              dRect.right += TabCalendar.gStyle.mScaleStrokeWidth;
            }
          }

          // Drawn from the top right to the bottom left of the cell.
          canvas.drawLine(dRect.right, dRect.top, dRect.left, dRect.bottom, TabCalendar.gStyle.get_dPaint(Paint.Style.STROKE, TabCalendar.gStyle.colorStroke, 255));
        }
      }
    }


  }

  /**
   * <p>Draws all the day events for this single row in cells. The event cells are drawn in vertical
   * columns. For the events that do not fit, a textual description is drawn.</p>
   *
   * @param canvas to draw the line
   */
  private void onDrawEvents(Canvas canvas) {
    // Events are drawn only after setEvents has supplied lists; each column gets its events top to
    // bottom, then a "more" line for what did not fit.
    if (mEvents == null) {
      return;
    }

    boolean isPortrait = mOrientation == Configuration.ORIENTATION_PORTRAIT;

    // Draw each non-blank day, one day at a time.

    for (int i = 0; i < mEvents.size(); i++) {

      // Columns without events are skipped before any index mapping.
      ArrayList<Event> eventsForThisDay = mEvents.get(i);

      if(eventsForThisDay == null || eventsForThisDay.size() == 0){
        continue;
      }

      // Column to cell index, adjusted for the week number cell; the day of month then decides
      // which band the events go in.
      int iDay = mListAdapter.mCxFlexiDow.getFilteredIndexFromWeekDayIndex(pShowWeekNum ? i : i+1);
      iDay += pShowWeekNum ? 1 : 0;

      if (iDay == -1) {
        continue;
      }

      if (pShowWeekNum) {
        iDay++;
      }
      int monthNbr = mCellsDay[iDay];

      int x;
      int xEnd;
      int yEvent;
      // In portrait the events start under the day number; in landscape they start at the top of
      // the cell and end short of the right edge by the landscape offset.
      if (isPortrait){
        int hPos = computeDayLeftPosition(i);
        x = hPos + TabCalendar.gStyle.EVENT_RIGHT_PADDING + 1;

        yEvent = TabCalendar.gStyle.EVENT_Y_OFFSET_PORTRAIT
            + TabCalendar.gStyle.getMonthNumHeight() + mTopPaddingMonthNumber;

        xEnd = computeDayLeftPosition(i + 1) - TabCalendar.gStyle.EVENT_RIGHT_PADDING + 1;
      }else {

        int hPos = computeDayLeftPosition(i);
        x = hPos + TabCalendar.gStyle.EVENT_RIGHT_PADDING + 1;

        yEvent = TabCalendar.gStyle.EVENT_Y_OFFSET_PORTRAIT;

        hPos = computeDayLeftPosition(i + 1);
        xEnd = hPos - TabCalendar.gStyle.EVENT_RIGHT_PADDING - TabCalendar.gStyle.EVENT_X_OFFSET_LANDSCAPE;
      }

      // Old-month and ordinary days are limited to the upper band. New-month days start below the
      // title, and below the upper band too in a partial start week, and may go down to the row
      // bottom.
      int maxAllowedY;
      if (pShowMonthTitle) {
        if (weekType == WEEKTYPE.OTHER_WEEK || monthNbr > 7) {
          maxAllowedY = mStartWeekUpperRowHeight;
        } else {
          yEvent += (weekType == WEEKTYPE.START_FULL_WEEK) ? mStartWeekTitleHeight : mStartWeekTitleHeight + mStartWeekUpperRowHeight;
          maxAllowedY = mRowHeight;
        }
      } else {
        maxAllowedY = mRowHeight;
      }

      // Removed events are counted so only visible ones are measured and reported as extra.
      int nRemoved = 0;
      for (int e = 0; e < eventsForThisDay.size(); e++) {
        if (eventInRemovedPool(eventsForThisDay.get(e))) {
          nRemoved++;
        }
      }

      int nExclRemoved = eventsForThisDay.size() - nRemoved;  //exlusive removed pool events

      // First pass: count the events that fit without drawing them
      int measureY = yEvent;
      // First pass: onDrawEvent with doDraw false only measures, and a negative return marks the
      // first event that would cross maxAllowedY.
      int numEventsDrawn = 0;
      boolean hasMoreEvents = false;
      for (int e = 0; e < eventsForThisDay.size(); e++) {

        Event event = eventsForThisDay.get(e);

        if (eventInRemovedPool(event)) {
          continue;
        }

        int nextY = onDrawEvent(canvas, event, x, measureY, xEnd, nExclRemoved - e, false, maxAllowedY);

        if (nextY < 0) {
          // After an overflow, room is left for the "more" line only if the space under the last
          // event that fits is more than one event height.
          hasMoreEvents = maxAllowedY - measureY > TabCalendar.gStyle.mEventHeight;
          break;
        }

        numEventsDrawn++;
        measureY = nextY;

      }



      // Without that room the last event that fits is dropped in favour of the "more" line.
      // Example: 5 events of which 3 fit and too little space is left gives 2 drawn and "3 more".
      if (nExclRemoved - numEventsDrawn > 0 && !hasMoreEvents) {
        //--- Showing "more" instead of only one event
        numEventsDrawn--;
      }

      // Second pass draws exactly as many visible events as the first pass allowed.
      int nDrawn = 0;
      for (int e = 0; e < eventsForThisDay.size(); e++) {

        Event event = eventsForThisDay.get(e);

        if (eventInRemovedPool(event)) {
          continue;
        }

        if (nDrawn >= numEventsDrawn) {
          break;
        }

        nDrawn++;
        yEvent = onDrawEvent(canvas, event, x, yEvent, xEnd, nExclRemoved - e, true, maxAllowedY);

        if (yEvent < 0) {
          break;
        }

      }

      // numEventsDrawn becomes -1 when no event fit and one was dropped, so it is clamped at 0
      // before counting the extras.
      int nExtras = nExclRemoved - Math.max(0, numEventsDrawn);

      // The "more" line sits just above maxAllowedY, lifted by the extras descent and bottom
      // padding.
      if (nExtras > 0) {
        onDrawMoreEvents(canvas,  nExtras, x, maxAllowedY
            - (TabCalendar.gStyle.mExtrasDescent + TabCalendar.gStyle.EVENT_BOTTOM_PADDING));
      }
    }
  }

  /**
   * Draw day event as block
   *
   * @param canvas      to draw the r
   * @param event       event Object
   * @param x           separated line where to starts
   * @param y           top of the day
   * @param xEnd        right border
   * @param remainingEv left number of events
   * @param doDraw      if event draw
   * @param maxY        maximum Y to draw
   * @return int        Y of the next event; negated when it exceeds the maximum Y
   */
  private int onDrawEvent(Canvas canvas, Event event, int x, int y, int xEnd,
                          int remainingEv, boolean doDraw, int maxY) {

    String titleNotNull;

    // paddingI is the frame padding for all-day blocks; the lower bound insets the block rectangle
    // by half the square border.
    int paddingI = TabCalendar.gStyle.EVENT_SQUARE_BORDER + 1;
    int paddingILowerBound = TabCalendar.gStyle.EVENT_SQUARE_BORDER / 2;

    boolean allDay = event.allDay;
    boolean declined = event.selfAttendeeStatus == Attendees.ATTENDEE_STATUS_DECLINED;

    Paint.Style style = Paint.Style.STROKE;
    int defaultColor = event.color;
    if (declined) {
      defaultColor = Utils.getDeclinedColorFromColor(defaultColor);
    }
    int evStartY;

    // An all-day event is a block as wide as the cell. Outside text modes it gets frame padding on
    // every side and its text moves in by that padding; in text modes the block has no padding.
    if (allDay) {  //--- Block:

      // Draw a frame for an all-day event, but not in text mode
      int framePadding;
      if (mMonthViewStyle != CxTopicPref.MonthStyle.TEXT
          && mMonthViewStyle != CxTopicPref.MonthStyle.GROUP_TEXT) {
        framePadding = paddingI;
      } else {
        paddingILowerBound = 0;
        framePadding = 0;
      }

      dRect.left = x;
      dRect.right = xEnd - paddingILowerBound;
      dRect.top = y + paddingILowerBound;
      dRect.bottom = y + TabCalendar.gStyle.mEventHeight + framePadding * 2 - paddingILowerBound;
      // Text baseline is the top plus the event ascent, lowered by the frame padding.
      evStartY = y + TabCalendar.gStyle.mEventAscent + framePadding;
      xEnd -= framePadding;
      if (mMonthViewStyle != CxTopicPref.MonthStyle.TEXT
          && mMonthViewStyle != CxTopicPref.MonthStyle.GROUP_TEXT) {
        x += framePadding;
      }
    } else {  //--- Square:
      // A timed event is a square whose bottom sits on the text baseline (y plus ascent); outside
      // text modes the title starts after the square and the right padding.
      dRect.left = x;
      int eventSize = TabCalendar.gStyle.EVENT_SQUARE_WIDTH;
      dRect.right = x + eventSize;
      int rectMarginForTextOffset = TabCalendar.gStyle.mEventAscent;
      dRect.bottom = y + rectMarginForTextOffset;
      dRect.top = dRect.bottom - eventSize;
      evStartY = y + TabCalendar.gStyle.mEventAscent;
      if((mMonthViewStyle == CxTopicPref.MonthStyle.TEXT
          || mMonthViewStyle == CxTopicPref.MonthStyle.GROUP_TEXT)){
        //NOP
      }else {
        x += TabCalendar.gStyle.EVENT_SQUARE_WIDTH + TabCalendar.gStyle.EVENT_RIGHT_PADDING;
      }
    }

    // Invited events get only an outline; all others are filled, and a filled all-day block
    // becomes a solid background with contrasting text.
    boolean solidBackground = false;
    if (event.selfAttendeeStatus == Attendees.ATTENDEE_STATUS_INVITED) {
      style = Paint.Style.STROKE;
    } else {
      if (allDay) {
        solidBackground = true;
      }
      style = Paint.Style.FILL_AND_STROKE;
    }
    TabCalendar.gStyle.mEventSquarePaint.setStyle(style);
    TabCalendar.gStyle.mEventSquarePaint.setColor(defaultColor);

    // Start and end times are shown only for timed events outside the text modes, and text modes
    // also hide the square of timed events.
    boolean displaySquare = true;
    boolean displayTime = false;
    if (mMonthViewStyle != CxTopicPref.MonthStyle.TEXT && !allDay && mMonthViewStyle != CxTopicPref.MonthStyle.GROUP_TEXT) {
      displayTime = true;
    }
    if (mMonthViewStyle == CxTopicPref.MonthStyle.TEXT
        || mMonthViewStyle == CxTopicPref.MonthStyle.GROUP_TEXT) {
      if (!allDay) { //--- text mode shows no square for timed events
        displaySquare = false;
        solidBackground = false;
      }

    }

    if (displaySquare && doDraw) {
      canvas.drawRect(dRect, TabCalendar.gStyle.mEventSquarePaint);
    }


    // title
    int availWidth = xEnd - x;


    // GROUP_TEXT puts the event group and a dot before the title when a group is set.
    if (mMonthViewStyle == CxTopicPref.MonthStyle.GROUP_TEXT && !TextUtils.isEmpty(event.eventGroup)) {
      titleNotNull = event.eventGroup + "." + event.title;
    } else {
      titleNotNull = event.title;
    }

    // Shortened with an ellipsis to the width left after the square or frame, measured with
    // mEventPaint.
    titleNotNull = TextUtils.ellipsize(titleNotNull, TabCalendar.gStyle.mEventPaint,
        availWidth, TextUtils.TruncateAt.END).toString();

    // The paint is chosen in order: solid background, declined, framed all-day, then plain. Shared
    // paints get their colour set here because another event may have changed it.
    Paint eventPaint;
    if (solidBackground) {
      eventPaint = TabCalendar.gStyle.mSolidBackgroundEventPaint;
      eventPaint.setColor(MyTheme.getContrastColor(defaultColor));
    } else if (declined) {
      eventPaint = TabCalendar.gStyle.mDeclinedEventPaint;
    } else if (allDay) {
      TabCalendar.gStyle.mFramedEventPaint.setColor(MyTheme.getContrastColor(defaultColor));
      eventPaint = TabCalendar.gStyle.mFramedEventPaint;
    } else {
      eventPaint = TabCalendar.gStyle.mEventPaint;
      //Use event color for text in text mode:
      if (mMonthViewStyle == CxTopicPref.MonthStyle.TEXT || mMonthViewStyle == CxTopicPref.MonthStyle.GROUP_TEXT) {
        eventPaint.setColor(defaultColor);
      } else {
        eventPaint.setColor(TabCalendar.gStyle.colorMonthEvent);
      }
    }


    if (doDraw) {
      // Draw text:
      canvas.drawText(titleNotNull, x, evStartY, eventPaint);
    }

    // Next event
    y += TabCalendar.gStyle.mEventHeight;

    // All day events also take the height of their frame.
    if (allDay) {
      // All-day events also add the frame padding above and below, even in text modes.
      y += paddingI * 2;
    }

    // The time line is the start and end formatted with MyTime.sdf_HMM in the row's time zone,
    // joined by a dash, and placed below the title.
    if (displayTime) {
      int startDayPairOffset = TabCalendar.gStyle.mExtrasAscent + y;


      mStringBuilder.setLength(0);
      mDummyCalendar.setTimeInMillis(event.startMillis);
      // The zone set before formatting the start stays on the calendar for the end time.
      mDummyCalendar.setTimeZone(TimeZone.getTimeZone(sTimeZone));
      String startHhmm = MyTime.formatInZone(MyTime.sdf_HMM, mDummyCalendar);
      mDummyCalendar.setTimeInMillis(event.endMillis);
      mStringBuilder.append(startHhmm);
      mStringBuilder.append("-");
      mStringBuilder.append(MyTime.formatInZone(MyTime.sdf_HMM, mDummyCalendar));


      String displayTimeStr = TextUtils.ellipsize(mStringBuilder.toString(),
          TabCalendar.gStyle.mEventExtrasPaint, availWidth, TextUtils.TruncateAt.END).toString();

      TextPaint extrasPaint = declined ?
          TabCalendar.gStyle.mEventDeclinedExtrasPaint : TabCalendar.gStyle.mEventExtrasPaint;
      if (doDraw) {
        canvas.drawText(displayTimeStr, x, startDayPairOffset, extrasPaint);
      }
      y += TabCalendar.gStyle.mExtrasHeight;
    }

    // Add a border of space before the next event.
    y += TabCalendar.gStyle.EVENT_LINE_PADDING;
    // A negative return tells the caller the next event would start below maxY. Example: y 100,
    // event height 20, padding 2 and maxY 120 returns -122. The result is only made negative while
    // remainingEv is zero or more.
    if (y > maxY && remainingEv >= 0) {
      return y * -1;
    }
    return y;
  }


  /**
   * Draws the "more events" text at the given location.
   * @param canvas the canvas to draw on.
   * @param number the number of additional events
   * @param x the x location to draw text
   * @param y the y location to draw text
   */
  private void onDrawMoreEvents(Canvas canvas, int number, int x, int y) {
    // The plural resource picks the wording for the count, and the count is then formatted into
    // it.
    String numEventsText = getContext().getResources().getQuantityString(R.plurals.month_more_events, number);
    TabCalendar.gStyle.mEventExtrasPaint.setAntiAlias(true);
    TabCalendar.gStyle.mEventExtrasPaint.setFakeBoldText(true);
    // The ICON style shows only an asterisk in place of the count text.
    if(mMonthViewStyle == CxTopicPref.MonthStyle.ICON){
      canvas.drawText("*", x, y, TabCalendar.gStyle.mEventExtrasPaint);
    }else {
      canvas.drawText(String.format(numEventsText, number), x, y, TabCalendar.gStyle.mEventExtrasPaint);
    }

    // Bold is switched back off because mEventExtrasPaint is shared with the time lines.
    TabCalendar.gStyle.mEventExtrasPaint.setFakeBoldText(false);

  }


  /**
   * Draws the number of events of each day.
   * @param canvas
   */
  private void onDrawNbrOfEvents(Canvas canvas){

    // Used for ICON and other non-detail styles: each column with events gets just its count of
    // visible events, at the bottom of the band its day uses.
    if (mEvents == null) {
      return;
    }

    boolean isPortrait = mOrientation == Configuration.ORIENTATION_PORTRAIT;

    for (int i = 0; i < mEvents.size(); i++) {

      ArrayList<Event> eventsForThisDay = mEvents.get(i);

      if(eventsForThisDay == null || eventsForThisDay.size() == 0){
        continue;
      }

      int iDay = mListAdapter.mCxFlexiDow.getFilteredIndexFromWeekDayIndex(pShowWeekNum ? i : i+1);
      iDay += pShowWeekNum ? 1 : 0;

      if (iDay == -1) {
        continue;
      }

      if (pShowWeekNum) {
        iDay++;
      }
      int monthNbr = mCellsDay[iDay];

      // Same band limit as onDrawEvents: the upper band for old-month and ordinary days, the row
      // bottom otherwise.
      int maxAllowedY;
      if (pShowMonthTitle) {
        if (weekType == WEEKTYPE.OTHER_WEEK || monthNbr > 7) {
          maxAllowedY = mStartWeekUpperRowHeight;
        } else {
          maxAllowedY = mRowHeight;
        }
      } else {
        maxAllowedY = mRowHeight;
      }

      int nRemoved = 0;
      for (int e = 0; e < eventsForThisDay.size(); e++) {
        if (eventInRemovedPool(eventsForThisDay.get(e))) {
          nRemoved++;
        }
      }

      int nExclRemoved = eventsForThisDay.size() - nRemoved;  //exlusive removed pool events

      // Portrait and landscape use the same x, just inside the column's left edge.
      int x;
      int y;
      if (isPortrait){
        int hPos = computeDayLeftPosition(i);
        x = hPos + TabCalendar.gStyle.EVENT_RIGHT_PADDING + 1;
      }else {
        int hPos = computeDayLeftPosition(i);
        x = hPos + TabCalendar.gStyle.EVENT_RIGHT_PADDING + 1;
      }

      y = maxAllowedY - (TabCalendar.gStyle.mExtrasDescent + TabCalendar.gStyle.EVENT_BOTTOM_PADDING);
      // The count excludes events in the removed pool.
      onDrawMoreEvents(canvas,  nExclRemoved, x, y);

    }


  }

  /**
   * Draws the selection frame around column dxFrameIndex; -1 means there is no framed day in this
   * row.
   */
  private void onDrawSelectFrame(Canvas canvas){
    if(dxFrameIndex == -1){
      return;
    }
    // The frame is inset by half its stroke width so the stroke stays inside the cell. Example:
    // width 5 insets the left by 2 (integer) and the right by 3 (rounded up); 7-day rows put the
    // right inset back.
    int borderRadius = (int) Math.ceil(TabCalendar.gStyle.TODAY_HIGHLIGHT_WIDTH / 2f);

    dRect.left = computeDayLeftPosition(dxFrameIndex) + TabCalendar.gStyle.TODAY_HIGHLIGHT_WIDTH / 2;
    dRect.right = computeDayLeftPosition(dxFrameIndex + 1) - borderRadius;
    if(is7daysPerWeek()) {
      dRect.right += borderRadius;
    }

    // In month-start rows the frame covers only the band of the framed day: lower for a new-month
    // day, upper otherwise.
    if (weekType == WEEKTYPE.OTHER_WEEK) {
      dRect.top = TabCalendar.gStyle.getRectTop();
      dRect.bottom = mRowHeight - (int) Math.ceil(TabCalendar.gStyle.TODAY_HIGHLIGHT_WIDTH / 2f);
    } else {    //--- Main cell of first week higher

      int dayNum = CxHelper.getFilteredIndexByWeekDayIndex(dxDayEnables, dxFrameIndex);
      dayNum += pShowWeekNum ? 1 : 0;
      // An index with no cell, negative or past the end of mCellsDay, draws no frame.
      if (dayNum == -1) {
        return;
      }
      if(dayNum >= mCellsDay.length){
        return;
      }
      if (mCellsDay[dayNum] <= 7) {
        dRect.top = mStartWeekCellPosY;
        dRect.bottom = dRect.top + mStartWeekUpperRowHeight - borderRadius;
      } else {
        dRect.top = TabCalendar.gStyle.getRectTop();
        dRect.bottom = dRect.top + mStartWeekUpperRowHeight - borderRadius;
      }
    }

    canvas.drawRect(dRect, TabCalendar.gStyle.get_dPaintFrame(Paint.Style.STROKE, MyTheme.getBrightColor(), 255));

  }

  /**
   * erase click Day
   */
  public void clearClickedDay() {
    // The next onDraw then skips the click highlight.
    mClickedDayIndex = -1;
    invalidate();
  }

  /**
   * Draws the icon unscaled.
   */
  private void onDrawTodayIcon(Canvas canvas, int dayColRight, int nTopPadding) {
    onDrawTodayIcon(canvas, dayColRight, nTopPadding, 1);
  }

  /**
   * Draws the today icon at the top right of a day cell. A factor other than 1 draws a mirrored,
   * scaled icon.
   *
   * @param canvas
   * @param dayColRight right border of the day cell
   * @param Y           top of the day cell
   * @param TopPaddingPercent_0_To_1_Possible scale factor, 1 draws the icon unscaled
   */
  private void onDrawTodayIcon(Canvas canvas, int dayColRight, int Y, float TopPaddingPercent_0_To_1_Possible) {
    // The icon is built once for all rows: the drawable is turned into a bitmap, resized to the
    // day number text size, and the source bitmap is then recycled.
    if (scaledBitmap == null) {
      Drawable drawableToday = MyTheme.getDrawable(getContext(), R.drawable.img_today2);
      Bitmap bitmap = AxGraphics.drawableToBitmap(drawableToday);
      scaledBitmap = AxGraphics.getResizedBitmap(bitmap, -1, (int) TabCalendar.gStyle.mMonthNumPaint.getTextSize(), true);
      //--- Release image resources from memory
      drawableToday.setCallback(null);
      bitmap.recycle();
    }

    // Placed 4 dp in from the right edge and down from the top of the cell.
    int marginPx = AxTools.dp2px(4f);
    int x = dayColRight - scaledBitmap.getWidth() - marginPx;
    int y = Y + marginPx;

    if(TopPaddingPercent_0_To_1_Possible == 1) {
      //---  Todays icon
      canvas.drawBitmap(scaledBitmap, x, y, null);
    }else {
      // Icon Scale
      Matrix matrix = new Matrix();
      // A factor other than 1 builds a new bitmap on each call. The x scale is negative, which
      // mirrors it; example: 0.5 scales x by -0.5 and y by 0.5 and moves it by 0.5 px both ways.
      float offsetX = 1F - TopPaddingPercent_0_To_1_Possible;
      matrix.preScale(-1F * (1F - TopPaddingPercent_0_To_1_Possible), TopPaddingPercent_0_To_1_Possible);
      Bitmap bitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
      // position
      float offsetY = (1F - TopPaddingPercent_0_To_1_Possible);
      canvas.drawBitmap(bitmap, x + offsetX, y + offsetY, null);
    }
  }


  /**
   * <p>Draw small triangle in the upper left corner of a day cell, showing the month number and
   * the year.
   * </p>
   *
   * @param canvas    Canvas
   * @param Y         Top of this area
   * @param x         left border of the day cell
   * @param xEnd      right border of the day cell
   * @param dayMonthY y position of the day number
   * @param cM_Date   the day
   */
  private void onDrawTriangle(Canvas canvas, int Y, int x, int xEnd, int dayMonthY, Calendar cM_Date) {


    // Triangle side is the smaller of half the day number baseline plus the text size, and 38% of
    // the cell width. Example: baseline 40, text 30 and width 100 gives min(50, 38) = 38.
    int tTrangleSize = (int) Math.min(dayMonthY / 2 + TabCalendar.gStyle.mMonthNumPaint.getTextSize(),
        (xEnd - x) * .38f);

    // Right angle at the top left corner, legs along the top and left edges of the cell.
    Point TopLeft = new Point(x, Y);
    Point bottomLeft = new Point(x, Y + tTrangleSize);
    Point topRight = new Point(x + tTrangleSize, Y);

    Paint paint1 = new Paint();
    paint1.setColor(MyTheme.getThemeColor());

    paint1.setStyle(Paint.Style.FILL_AND_STROKE);
    paint1.setAntiAlias(true);

    Path path = new Path();
    path.setFillType(Path.FillType.EVEN_ODD);
    path.moveTo(TopLeft.x, TopLeft.y);
    path.lineTo(bottomLeft.x, bottomLeft.y);
    path.lineTo(topRight.x, topRight.y);
    path.lineTo(TopLeft.x, TopLeft.y);
    path.close();

    canvas.drawPath(path, paint1);


    // The month number is centred at a quarter of the side across and half the side down, at half
    // the day number size, bold, in the theme's contrast colour.
    int relMonthNbrX = tTrangleSize / 2;
    int relMonthNbrY = tTrangleSize / 2;

    paint1.set(TabCalendar.gStyle.mMonthNumPaint);
    paint1.setTextSize((float) (TabCalendar.gStyle.mMonthNumPaint.getTextSize() * .5));

    paint1.setTextAlign(Paint.Align.CENTER);
    paint1.setColor(MyTheme.getContrastColor(MyTheme.getThemeColor()));
    paint1.setFakeBoldText(true);


    canvas.drawText(String.valueOf(cM_Date.get(Calendar.MONTH) + 1), x + relMonthNbrX / 2, Y + relMonthNbrY, paint1);

    // The year sits right of the triangle at 40% size, its baseline one text size below the top.
    Paint paint2 = new Paint();
    paint2.set(TabCalendar.gStyle.mMonthNumPaint);
    paint2.setTextSize((float) (TabCalendar.gStyle.mMonthNumPaint.getTextSize() * .4));

    paint2.setTextAlign(Paint.Align.LEFT);

    paint2.setColor(MyTheme.getTextColor(getContext()));
    canvas.drawText(String.valueOf(cM_Date.get(Calendar.YEAR)), x + tTrangleSize, Y + paint2.getTextSize(), paint2);

  }

  /**
   * <p>Reset the given parameters.</p>
   *
   * @param params must have the week number
   */
  public void setMonthRowParams(HashMap<String, Integer> params, String timeZone) {
    // Rebuilds all row state from the map; this must happen before measuring and drawing.
    // DX_VIEW_PARAMS_FRAGMENT_INDEX must also be present, because its value is unboxed straight
    // into an int.
    if (!params.containsKey(VIEW_PARAMS_WEEK_POS)) {
      throw new InvalidParameterException("You must specify the week number for this view");
    }
    // The zone is static, so setting it here changes it for every row.
    MonthRow.sTimeZone = timeZone;
    // The map is kept as the view tag.
    setTag(params);
    mRowHeight = TabCalendar.gStyle.mDefaultHeight;
    mPadding = TabCalendar.gStyle.DEFAULT_EDGE_SPACING;
    pTopicIndexNbr = params.get(DX_VIEW_PARAMS_FRAGMENT_INDEX);
    // Lunar mode comes from the topic preferences of the fragment index, not from the map.
    pShowLunar = (CxTopicPref.getInstance(getContext(),pTopicIndexNbr)).getMonthShowLunar();
    pWeekPos = params.get(VIEW_PARAMS_WEEK_POS);

    // A given height is raised to the style's minimum row height when smaller.
    if (params.containsKey(VIEW_PARAMS_HEIGHT)) {
      mRowHeight = params.get(VIEW_PARAMS_HEIGHT);
      if (mRowHeight < TabCalendar.gStyle.mMinRowHeight) {
        mRowHeight = TabCalendar.gStyle.mMinRowHeight;
      }
    }

    // Weeks start on Monday unless the map says otherwise.
    int pWeekStartDay = Calendar.MONDAY;
    if (params.containsKey(VIEW_PARAMS_WEEK_START)) {
      pWeekStartDay = params.get(VIEW_PARAMS_WEEK_START);
    }
    pShowWeekNum = (params.containsKey(VIEW_PARAMS_SHOW_WK_NUM) && params.get(VIEW_PARAMS_SHOW_WK_NUM) == 1);
    pShowMonthTitle = (params.containsKey(VIEW_PARAMS_SHOW_MTH_TITLE) && params.get(VIEW_PARAMS_SHOW_MTH_TITLE) == 1);
    pShowPastDiagonal = (params.containsKey(VIEW_PARAMS_SHOW_DRAW_DIAGONAL) && params.get(VIEW_PARAMS_SHOW_DRAW_DIAGONAL) == 1);
    pShowPastGrey = (params.containsKey(VIEW_PARAMS_SHOW_DRAW_GREY) && params.get(VIEW_PARAMS_SHOW_DRAW_GREY) == 1);

    weekRowIndex = (params.containsKey(VIEW_PARAMS_WEEK_ROW_NBR)) ? params.get(VIEW_PARAMS_WEEK_ROW_NBR) : 0;
    // A missing days-per-week key gives 0, which counts as a narrow view.
    daysPerWeek = (params.containsKey(VIEW_PARAMS_DAYS_PER_WEEK)) ? params.get(VIEW_PARAMS_DAYS_PER_WEEK) : 0;

    // A 7-day row divides its width by the number of visible weekdays but keeps seven cells.
    if (is7daysPerWeek()) {
      mDaysInFullRow = mListAdapter.mCxFlexiDow.getNbrOfVisbleDays();
      mDaysInPartialRow = daysPerWeek;
    } else {
      mDaysInFullRow = daysPerWeek;
      // Narrow views split the week over rows. Example: 3 days per row gives rows 0, 1 and 2 with
      // 3, 3 and 1 days; row 3 would give -2, which is only logged.
      mDaysInPartialRow = Math.min(daysPerWeek, 7 - weekRowIndex * daysPerWeek);
      if (mDaysInPartialRow <= 0) {
        AxDebug.debug(this, "ERROR pWeekRowNbr=" + weekRowIndex);
      }
    }

    // One extra leading cell holds the week number when it is shown.
    int numbOfCellsToReserve = pShowWeekNum ? mDaysInPartialRow + 1 : mDaysInPartialRow;
    mCellsLunarDay = new MyChineseCalendar[numbOfCellsToReserve];
    mCellsLunarTerm = new String[numbOfCellsToReserve];
    dayCalendars = new Calendar[numbOfCellsToReserve];
    mCellsDay = new int[numbOfCellsToReserve];

    // Fill the days of the week
    Calendar firstJulianDay = MyTime.getFirstJulianDayOfWeek(pWeekPos, false, pWeekStartDay);
    // Later rows of a narrow view start further into the week, e.g. row 2 with 3 days per row
    // starts 6 days in.
    if (weekRowIndex != 0) {
      firstJulianDay.add(Calendar.DATE, weekRowIndex * daysPerWeek);
    }


    mFirstJulianDay = MyTime.calendarToJulian(firstJulianDay);
    int i = 0;

    // Cell 0 takes the week of the year of the first day and no lunar data or Calendar.
    if (pShowWeekNum) {   //--- Cell 0 holds the week number
      mCellsLunarTerm[0] = "";
      mCellsLunarDay[0] = null;
      dayCalendars[0] = null;
      mCellsDay[0] = firstJulianDay.get(Calendar.WEEK_OF_YEAR);
      i = pShowWeekNum ? 1 : 0;
    }
    // Defaults for an ordinary row: no title band, cells at the top, one band as high as the row.
    weekType = WEEKTYPE.OTHER_WEEK;
    mStartWeekTitleHeight = 0;
    mStartWeekCellPosY = 0;
    mStartWeekUpperRowHeight = mRowHeight;
    if (pShowMonthTitle && is7daysPerWeek()) {
      // check if this is a starting week
      Calendar startWeekDay = Calendar.getInstance(TimeZone.getTimeZone(sTimeZone));
      // The week type is decided by the day of month of the row's last day, first day plus 6.
      startWeekDay.setTimeInMillis(firstJulianDay.getTimeInMillis());
      startWeekDay.add(Calendar.DAY_OF_MONTH, 6);
      // check month change
      if (startWeekDay.get(Calendar.DATE) == 7) {
        // Ending on the 7th means the whole row is the new month's first week, so only the title
        // height is added. Example: band 100 and title 30 give a row of 130 with cells from 30.
        weekType = WEEKTYPE.START_FULL_WEEK;
        mStartWeekTitleHeight = TabCalendar.gStyle.getMonthTitleHeight();
        mStartWeekCellPosY = mStartWeekTitleHeight;
        mRowHeight = mRowHeight + mStartWeekTitleHeight;

      } else if (startWeekDay.get(Calendar.DATE) < 7) {
        // Ending before the 7th means the month changes inside the row. Example: band 100 and
        // title 30 puts the new month's band at 130 and makes the row 230 high.
        weekType = WEEKTYPE.START_PARTIAL_WEEK;
        mStartWeekTitleHeight = TabCalendar.gStyle.getMonthTitleHeight();
        mStartWeekCellPosY = mRowHeight + mStartWeekTitleHeight;
        mRowHeight = mRowHeight * 2 + mStartWeekTitleHeight;
      }
    }

    // Each pass fills one cell from the current day and then advances the calendar by one day.
    for (; i < numbOfCellsToReserve; i++, firstJulianDay.add(Calendar.DATE, 1)) {
      MyChineseCalendar cNew = new MyChineseCalendar(firstJulianDay);
      mCellsLunarTerm[i] = cNew.ccSolar();   //--- solar term
      dayCalendars[i] = Calendar.getInstance();
      //--- Copy the time, not the reference
      dayCalendars[i].setTimeInMillis(firstJulianDay.getTimeInMillis ());
      // The lunar object built from the same day gives both the solar term and the lunar day text.
      mCellsLunarDay[i] = cNew;
      mCellsDay[i] = firstJulianDay.get(Calendar.DATE);
    }

    // The style decides whether events are drawn in detail, and that in turn decides how far the
    // day number sits from the top.
    mMonthViewStyle = CxHelper.getViewStyleInMonth(getContext(), pTopicIndexNbr);
    mShowDetailsInMonth = mMonthViewStyle == CxTopicPref.MonthStyle.LIST
        || mMonthViewStyle == CxTopicPref.MonthStyle.TEXT
        || mMonthViewStyle == CxTopicPref.MonthStyle.GROUP_TEXT;
    mTopPaddingMonthNumber = TabCalendar.gStyle.getTopPaddingMonthNbrIfNoDetails(mShowDetailsInMonth);

    if(params.containsKey(VIEW_PARAMS_ORIENTATION)) {
      mOrientation = params.get(VIEW_PARAMS_ORIENTATION);
    }


    // check if view contains today
    updateToday();

    // dxDayEnables must be read before today's column can be mapped; updateToday has already set
    // mHasTodayInWeek and the unsorted offset.
    dxDayEnables = mListAdapter.mCxFlexiDow.getDowString();
    if (mHasTodayInWeek) {
      mTodaySortedIndex = CxHelper.getSortedIndexByUnsortedIndex(dxDayEnables, mTodayUnsortedIndex);
    }

    // Find the framed day in this row
    if (params.containsKey(VIEW_PARAMS_FRAME_DAY_PER_7_DAYS)) {
      // The framed weekday is made relative to this row and wrapped into 1..7. Example: value 5 in
      // row 1 with 3 days per row gives 2, while value 2 gives -1 and becomes 6.
      int selOrdinalIntDay = params.get(VIEW_PARAMS_FRAME_DAY_PER_7_DAYS) - (weekRowIndex * daysPerWeek);
      if (selOrdinalIntDay < 1) {
        selOrdinalIntDay += 7;
      }

      // The weekday becomes a visible column, and it is kept only if the column lies inside this
      // row.
      dxFrameIndex = mListAdapter.mCxFlexiDow.getNbrOfVisibleDaysByWeekDay(selOrdinalIntDay);
      if (dxFrameIndex < mDaysInPartialRow) {
        dxHasFrame = true;
      } else {
        dxFrameIndex = -1;
        dxHasFrame = false;
      }
    } else {
      dxFrameIndex = -1;
      dxHasFrame = false;

    }
  }

  /**
   * <p>Announces the hovered day and its events when touch exploration is enabled.</p>
   *
   * @param event the hover event
   * @return boolean true if handled, else false
   */
  @Override
  public boolean onHoverEvent(MotionEvent event) {
    // Announces the hovered day only while touch exploration is on; otherwise the event goes to
    // the default handling.
    final Context context = getContext();
    AccessibilityManager accessibilityManager =
        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

    if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
      // The exit action is consumed but announces nothing.
      if (event.getAction() != MotionEvent.ACTION_HOVER_EXIT) {
        Calendar day = getDayFromPointXY(event.getX(), event.getY());
        // A day is announced only when it differs from the last one announced.
        if (day != null && (mLastHoverTime == null || day.compareTo(mLastHoverTime) != 0)) {
          long millis = day.getTimeInMillis();
          String dayDescription = Utils.formatDateRange(
              context, millis, millis, DateUtils.FORMAT_SHOW_DATE);
          AccessibilityEvent accessEvent = AccessibilityEvent.obtain(
              AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
          List<CharSequence> text = accessEvent.getText();
          text.add(dayDescription);
          // With detail styles, each event of the hovered column adds its title and location and
          // its date range. All-day ranges are formatted in UTC, timed ones in 24-hour form when
          // the device uses it.
          if (mShowDetailsInMonth && mEvents != null) {
            int effectiveWidth = mRowWidth;
            // The column here comes from its own division, with the week number spacing and
            // padding taken off the left and padding off the right.
            int xOffset = TabCalendar.gStyle.SPACING_WEEK_NUMBER + mPadding;
            effectiveWidth -= xOffset + mPadding;
            int dayNumber = (int) ((event.getX() - xOffset) * mDaysInFullRow / (effectiveWidth));
            ArrayList<Event> events = mEvents.get(dayNumber);
            for (Event e : events) {
              text.add(e.getTitleAndLocation() + ". ");
              int flags;
              if (e.allDay) {
                flags = DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
              } else {
                flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
                if (android.text.format.DateFormat.is24HourFormat(context)) {
                  flags |= DateUtils.FORMAT_24HOUR;
                }
              }
              text.add(Utils.formatDateRange(context, e.startMillis, e.endMillis, flags) + ". ");
            }
          }
          sendAccessibilityEventUnchecked(accessEvent);
          mLastHoverTime = day;
        }
      }
    } else {
      return super.onHoverEvent(event);
    }
    // Returns true whenever touch exploration is on, consuming the hover.
    return true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width comes from the parent, height from mRowHeight, which setMonthRowParams may have
    // enlarged for a month-start row.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    setMeasuredDimension(width, mRowHeight);
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // All x arithmetic reads this width; it stays 0 until the first layout.
    mRowWidth = w;
  }

  public void setClickedDay(float lastTouchX, float lastTouchY) {
    // Stores the touched column, or -1 when the point misses every day, and redraws.
    mClickedDayIndex = getDayIndexFromPointXY(lastTouchX, lastTouchY);
    invalidate();
  }

  public void setEvents(List<ArrayList<Event>> eventDaysList, ArrayList<Event> dayEvents, ArrayList<Long> removedEventsArrayList) {

    // Style NONE ignores the call, leaving earlier events and removed IDs in place.
    if (mMonthViewStyle == CxTopicPref.MonthStyle.NONE) {
      //NOP
      return;
    }

    // Both lists are kept as given, not copied, and are read on every draw.
    mRemovedEventsArr = removedEventsArrayList;

    mEvents = eventDaysList;
    // dayEvents, all events of the row, go only to the DNA strand setup.
    onDrawCreateDna(dayEvents);
  }


  /**
   * Seven days per row means a month-style week row; any other count means the week is split over
   * several rows.
   */
  public boolean is7daysPerWeek() {
    return daysPerWeek == 7;
  }

  /**
   * Turns a touch position into a day: column, then the day offset from mFirstJulianDay through
   * CxHelper, then a Calendar. Misses return null.
   */
  public Calendar getDayFromPointXY(float x, float y){
    int idayPosition = getDayIndexFromPointXY(x,y);
    if (idayPosition == -1) {
      AxDebug.debug(this, "Clicked Time=null (dayPosition==-1)");
      return null;
    }

    int julianDay = mFirstJulianDay + CxHelper.getFilteredIndexByWeekDayIndex(dxDayEnables,idayPosition);
    // Rows after the first in a narrow view reject columns beyond their last cell.
    if((weekRowIndex != 0) && idayPosition >= mDaysInPartialRow){
      AxDebug.debug(this, "Clicked Time=null (Out-of-area)");
      return null;
    }


    Calendar time = Calendar.getInstance(TimeZone.getTimeZone(sTimeZone));
    // Only the row at week position 0 adjusts days near the epoch: earlier days move forward one
    // day, and the epoch day itself is returned by setting year, month and day on a calendar in
    // the row's zone.
    if(pWeekPos == 0){
      if(julianDay<2440588){   // before the Julian day of 1970-01-01
        julianDay++;
      }else if(julianDay==2440588){
        time.set(1970, 0, 1);
        return  time;
      }

    }


    // julianToCalendar turns the day number into the returned Calendar.
    Calendar timeClicked = MyTime.julianToCalendar(julianDay, false);

    AxDebug.debug(this, "Clicked Time=" + timeClicked.toString() + " dayPosition=" + idayPosition + " pSetMaxDaysShownPerRow=" + daysPerWeek);
    return timeClicked;
  }

  public int getFirstJulianDay() {
    return mFirstJulianDay;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Cells first, so the frame, events, click fill and diagonals all draw over them.
    onDrawBackground(canvas);

    //--- Frame of the selected day
    if (dxHasFrame) {
      onDrawSelectFrame(canvas);
    }

    // ICON and the other styles without details show counts; detail styles show the events
    // themselves.
    if (mMonthViewStyle != CxTopicPref.MonthStyle.NONE) {

      if (mMonthViewStyle == CxTopicPref.MonthStyle.ICON) {
        onDrawNbrOfEvents(canvas);
      }else if (mShowDetailsInMonth) {
        onDrawEvents(canvas);
      }else {
        onDrawNbrOfEvents(canvas);
      }

    }
    if (mClickedDayIndex != -1) {
      onDrawClickSolidRect(canvas, mClickedDayIndex);
    }

    // Diagonals are drawn last so they cross the events and the click fill.
    if (pShowPastDiagonal) {
      onDrawDiagonal(canvas);
    }
  }

  /**
   * Today is in the row when its Julian day falls in [mFirstJulianDay, mFirstJulianDay + numDays),
   * with numDays worked out as in setMonthRowParams.
   */
  private boolean updateToday() {
    int julianToday = MyTime.getNowInJulian();
    int numDays;
    if (is7daysPerWeek()) {
      numDays = 7;
    } else {
      numDays = Math.min(daysPerWeek, 7 - weekRowIndex * daysPerWeek);
    }
    // Example: first day 100 and today 102 gives an unsorted index of 2.
    if (julianToday >= mFirstJulianDay && julianToday < mFirstJulianDay + numDays) {
      mHasTodayInWeek = true;
      mTodayUnsortedIndex = julianToday - mFirstJulianDay;
    } else {
      mHasTodayInWeek = false;
      mTodayUnsortedIndex = -1;
    }
    return mHasTodayInWeek;
  }


}
