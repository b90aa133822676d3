/*
 * Drives a calendar home-screen widget whose RemoteViews switch between a month calendar page, a
 * pinned-note page and a book and verse page, chosen by the inherited mWxData.showPage (2, 3 and
 * 4). onReceiveDo maps each numeric click action to a page switch, month move, dialog or activity
 * launch, and then pushes the shared RemoteViews to the widgets. fillCalendarPanel draws the 42
 * day cells through setDayCellEvents, which records each cell's date in the static
 * widgetCalendarTime. Later selection and highlighting compare against those recorded dates, so
 * cells must be drawn before selection is compared. showActiveDayPanel builds the chosen day's
 * heading and event list from a MyCalendarUtil instance cursor.
 */
package org.cydelin.wx;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxHoliday;
import org.cydelin.cx.MyCalendarLunar;
import org.cydelin.cx.MyChineseCalendar;
import org.cydelin.ex.ExActivity;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.nx.NxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class Wx4455AppWidgetProvider extends WxAppWidgetProvider
{
  static final String LOG_TAG = Wx4455AppWidgetProvider.class.getSimpleName();

  /**
   * Shared by every widget instance because it is static. Only the first
   * WIDGET_CALENDAR_DAY_LENGTH (42) slots are ever written or compared. A slot holds "" for a
   * hidden cell, so it never matches a real date.
   */
  private static final String[] widgetCalendarTime = new String[42];              //keep all date YYYYMMDD on calendar, use for comparation only

  /**
   * Both header actions open the calendar app at mWxData.clickedDay; showActiveDayPanel sets
   * ACTION_CLICK_HEADER_EVENT as the event view's click when the day has events.
   */
  private static final int ACTION_CLICK_HEADER_EVENT = 12;
  private static final int ACTION_CLICK_HEADER_TITLE = 13;
  /**
   * Maximum title length kept per event in the active day list, applied only when the cursor holds
   * more than one row.
   */
  private static final int TODAY_EVENT_LENGTH = 26;
  /**
   * Sent by every visible day cell, and also handled on page 4 for book cells; the clicked index
   * comes back in the customInfo extra.
   */
  public static final int ACTION_DAY_CLICK_CELL = 11;

  /**
   * Loop bound for drawing and comparing cells; it matches the 42 ids in widgetCalendarDay and the
   * size of widgetCalendarTime.
   */
  private static final int WIDGET_CALENDAR_DAY_LENGTH = 42;
  /**
   * Position i is the same cell as dayEvents[i] and widgetCalendarTime[i], so the three arrays
   * must stay in the same order.
   */
  public static final int[] widgetCalendarDay =
  {
    R.id.xmlWidgetDay1, R.id.xmlWidgetDay2, R.id.xmlWidgetDay3, R.id.xmlWidgetDay4, R.id.xmlWidgetDay5, R.id.xmlWidgetDay6, R.id.xmlWidgetDay7, R.id.xmlWidgetDay8,
    R.id.xmlWidgetDay9, R.id.xmlWidgetDay10, R.id.xmlWidgetDay11, R.id.xmlWidgetDay12, R.id.xmlWidgetDay13, R.id.xmlWidgetDay14, R.id.xmlWidgetDay15, R.id.xmlWidgetDay16,
    R.id.xmlWidgetDay17, R.id.xmlWidgetDay18, R.id.xmlWidgetDay19, R.id.xmlWidgetDay20, R.id.xmlWidgetDay21, R.id.xmlWidgetDay22, R.id.xmlWidgetDay23, R.id.xmlWidgetDay24,
    R.id.xmlWidgetDay25, R.id.xmlWidgetDay26, R.id.xmlWidgetDay27, R.id.xmlWidgetDay28, R.id.xmlWidgetDay29, R.id.xmlWidgetDay30, R.id.xmlWidgetDay31,
    R.id.xmlWidgetDay32, R.id.xmlWidgetDay33, R.id.xmlWidgetDay34, R.id.xmlWidgetDay35, R.id.xmlWidgetDay36, R.id.xmlWidgetDay37, R.id.xmlWidgetDay38, R.id.xmlWidgetDay39,
    R.id.xmlWidgetDay40, R.id.xmlWidgetDay41, R.id.xmlWidgetDay42
  };

  /**
   * Dispatches one click action and then sends the resulting views to the widgets; case 22 alone
   * returns before that push, so it leaves the widget unchanged.
   */
  @Override
  protected void onReceiveDo(ReceiveRef ref)
  {
    Log.e(LOG_TAG, "onReceiveDo WIDGET_ID="+ref.widgetID+" action="+ref.widgetAction);
    // Set by the branches that redraw a page or panel, and handed to pushUpdateForEachWidgetID at
    // the end.
    boolean sign = false;

    // The 16 actions 530 to 545 are taken before the switch, so no case label in that range would
    // ever be reached.
    if (ref.widgetAction >= 530 && ref.widgetAction <= 545)
    { // EBCV grid cells
      handleEbcvClick(ref);
    }
    else switch(ref.widgetAction)
    {
      case 521: // hide the EBCV panel
        ref.views.setViewVisibility(R.id.xmlWidgetEBCVPanel, View.GONE);
        mWxData.selectedBibleIndex = -1;
        break;
      // onUpdateDo in this class only logs, so here the net effect is showing the verse view.
      case 547:
        onUpdateDo(ref);
        updateViews(ref.views, R.id.xmlWidgetActiveVerse);
        sign = true;
        break;
      // regularUpdate reloads the stored page number only when showPage is still 1, then redraws
      // page 2 or 3.
      case 548:
        regularUpdate(getPrefName(), ref, mWxData.colorStyle);
        updateViews(ref.views, R.id.xmlWidgetActiveVerse);
        sign = true;
        break;
      case 6: // show today's verse
      case 7:
        updateTodayVerse(appContext, ref.widgetID, ref.views);
        updateViews(ref.views, R.id.xmlWidgetActiveVerse);
        break;
      // The month step is applied to panelDay and the panel is refilled, so the cached events
      // always describe the month on screen.
      case 4: // next month
        mWxData.panelDay = getNextMonth(mWxData.panelDay, 0);
        mWxData.events = fillCalendarPanel(appContext, ref.views, ref.widgetID, mWxData.uriScheme, mWxData);
        updateViews(ref.views, R.id.xmlWidgetActiveTitle);
        sign = true;
        break;
      case 5: // previous month
        mWxData.panelDay = getPrevMonth(mWxData.panelDay, 0);
        mWxData.events = fillCalendarPanel(appContext, ref.views, ref.widgetID, mWxData.uriScheme, mWxData);
        updateViews(ref.views, R.id.xmlWidgetActiveTitle);
        sign = true;
        break;
      // Cases 1 to 3 store the new page number so regularUpdate can restore it when showPage is 1;
      // getPrefName in this class returns null and is passed as the key.
      case 1: // show the calendar page
        resetPanels(ref.views, mWxData);
        mWxData.showPage = 2;
        AxTools.setPrefInt(getPrefName(), mWxData.showPage);
        mWxData.events = fillCalendarPanel(appContext, ref.views, ref.widgetID, mWxData.uriScheme, mWxData);
        onUpdateDo(ref);
        updateViews(ref.views, R.id.xmlWidgetActiveTitle);
        sign = true;
        break;
      case 2: // show the pin page
        resetPanels(ref.views, mWxData);
        mWxData.showPage = 3;
        AxTools.setPrefInt(getPrefName(), mWxData.showPage);
        onUpdateDo(ref);
        updateViews(ref.views, R.id.xmlWidgetActiveMsg);
        sign = true;
        break;
      case 3: // show the bible page
        resetPanels(ref.views, mWxData);
        mWxData.showPage = 4;
        AxTools.setPrefInt(getPrefName(), mWxData.showPage);
        onUpdateDo(ref);
        updateTodayVerse(appContext, ref.widgetID, ref.views);
        updateViews(ref.views, R.id.xmlWidgetActiveVerse);
        sign = true;
        break;
      // updatePinPage receives the requested index and returns the index actually shown, which
      // replaces pagePinIndex.
      case 9: // next pin page
        mWxData.pagePinIndex = updatePinPage(appContext, ref.views, ref.widgetID, mWxData.pagePinIndex + 1, mWxData.uriScheme, mWxData.colorStyle);
        updateViews(ref.views, R.id.xmlWidgetActiveVerse);
        sign = true;
        break;
      case 10: // previous pin page
        mWxData.pagePinIndex = updatePinPage(appContext, ref.views, ref.widgetID, mWxData.pagePinIndex - 1, mWxData.uriScheme, mWxData.colorStyle);
        updateViews(ref.views, R.id.xmlWidgetActiveVerse);
        sign = true;
        break;
      case 15:
        // The edit activity gets the customInfo text, or "" when the broadcast carried no intent.
        callActivityAndResetPanels(appContext, NxActivity.class, R.id.CALL_MSG_EDIT, (ref.intent!=null ? ref.intent.getStringExtra("customInfo") : ""), ref.widgetID, ref.views, mWxData);
        break;
      case 16: // hide the dialog panel
        ref.views.setViewVisibility(R.id.xmlWidgetDialogPanel, View.GONE);
        mWxData.selectedBibleIndex = -1;
        break;
      case 17:
        callAppCalendar(ref);
        break;
      // Adding an event needs at least one calendar from MyCalendarUtil.getCalendars; otherwise
      // only a toast is shown.
      case 18:
        if ( MyCalendarUtil.getCalendars(appContext).length > 0 )
          callAppEvent(appContext, ref);
        else
          Toast.makeText(appContext, R.string.MsgCalendarNoDefault, Toast.LENGTH_SHORT).show();
        break;
      // Cases 19 and 20 page the day dialog backward or forward from dialogPageIndex for
      // mWxData.clickedDay.
      case 19:
        updateDialogPage(appContext, ref.views, ref.widgetID, mWxData.clickedDay, dialogPageIndex-1);
        updateViews(ref.views, R.id.xmlWidgetActiveTitle);
        sign = true;
        break;
      case 20:
        updateDialogPage(appContext, ref.views, ref.widgetID, mWxData.clickedDay, dialogPageIndex+1);
        updateViews(ref.views, R.id.xmlWidgetActiveTitle);
        sign = true;
        break;
      case 21: // add an event on the clicked day
        if ( MyCalendarUtil.getCalendars(appContext).length > 0 ) {
          // With no clicked day, the add-event activity gets an empty date string instead of a
          // YYYYMMDD value.
          if ( mWxData.clickedDay ==null )
            callActivityAndResetPanels(appContext, ExActivity.class, R.id.CALL_EVENT_ADD, "", ref.widgetID, ref.views, mWxData);
          else
            callActivityAndResetPanels(appContext, ExActivity.class, R.id.CALL_EVENT_ADD, MyTime.sdf_YYYYMMDD.format(mWxData.clickedDay.getTime()), ref.widgetID, ref.views, mWxData);
        }
        else {
          Toast.makeText(appContext, R.string.MsgCalendarNoDefault, Toast.LENGTH_SHORT).show();
        }
        break;
      // Returns without pushing views or calling updateAppWidget.
      case 22:
        return;
      case 23: // back to today
        // clickedDay gets its own clone, so later changes to panelDay do not move the selection.
        mWxData.panelDay = Calendar.getInstance();
        mWxData.clickedDay = (Calendar) mWxData.panelDay.clone();
        mWxData.events = fillCalendarPanel(appContext, ref.views, ref.widgetID, mWxData.uriScheme, mWxData );
        onClickDay(appContext, ref.views, ref.widgetID, mWxData, mWxData.uriScheme);
        updateViews(ref.views, R.id.xmlWidgetActiveVerse);
        break;
      case ACTION_DAY_CLICK_CELL:
        if (mWxData.showPage == 2)
        {
          String string = (ref.intent==null ? "" : ref.intent.getStringExtra("customInfo"));
          // No intent or an empty extra gives -1, which onReceiveClickDayCell treats as a request
          // for today's verse; a false result falls back to onUpdateDo.
          int selectCellIndex = !string.equals("") ? Integer.valueOf(string): -1;           // -1 refreshes today's verse, otherwise the clicked cell index
          if (!onReceiveClickDayCell(ref.views, ref.widgetID, selectCellIndex))
            onUpdateDo(ref);
        }
        ///down below is the bible page
        else if (mWxData.showPage == 4) {
          String clickedCell = (ref.intent==null ? "" : ref.intent.getStringExtra("customInfo") );
          // -100 marks a missing extra and matches none of the branches below, so nothing changes.
          int res = clickedCell.equals("") ? -100 : Integer.valueOf(clickedCell);

          // 88 sets showBible to 1 and 99 sets it to 0.
          if (res==88 || res==99)
          {
            mWxData.showBible = res==88 ? 1 : 0;
            onUpdateDo(ref);
          }
          else if (res >=0 && res <=65) //book names array index starts from 0, while EBCV bid starts from 1
          {
            mWxData.ebcvResult=" ";
            ref.views.setTextViewText(R.id.xmlWidgetEBCVresult, mWxData.ebcvResult );
            // The cell index is 0-based and the book id 1-based, so cell 0 is looked up as book 1
            // and shown as its name followed by its chapter count in parentheses.
            ref.views.setTextViewText(R.id.xmlWidgetEBCVbookName, MyDB.getDB().getBookName(MyDB.getDefaultEditionCode(), res+1) +"("+MyEBCV.getNbrOfChapters(res+1)+")");
            onReceiveClickBibleCell(this, ref.views, ref.widgetID, res, ref.context, mWxData.uriScheme);
          }
        }
        break;
      // Note cell taps are acted on only while the pin page (3) is shown.
      case 14:
        if (mWxData.showPage == 3) {
          handlePinClick(ref.intent, ref.views, ref.widgetID);
        }
        break;
      case ACTION_CLICK_HEADER_EVENT:       //click the header
      case ACTION_CLICK_HEADER_TITLE:
        callAppSpecificDate(ref, mWxData.clickedDay);
        break;
      // Any action not listed falls through to onUpdateDo.
      default:
        onUpdateDo(ref);
        break;
    }
    // All widget ids get the same views first; the final updateAppWidget targets mWxData.widgetId,
    // not ref.widgetID.
    Wx4455WidgetUpdateAbstract.AsyncRemoteViews.pushUpdateForEachWidgetID(appContext, mWxData.wxBaseProvider, ref.views, sign);
    AppWidgetManager.getInstance(appContext).updateAppWidget(mWxData.widgetId, ref.views);
  }

  /**
   * Returns false, which makes the day-cell branch of onReceiveDo treat it as a plain refresh with
   * nothing to report.
   */
  @Override
  protected boolean onUpdateDo(ReceiveRef ref)
  {
    AxDebug.debug(LOG_TAG, "onUpdateDo widget="+ref.widgetID+" action="+ref.widgetAction);
    return false;
  }

  @Override
  protected Class<?> getServiceClass()
  {
    return null;
  }

  @Override
  protected int getLayoutId() {
    return 0;
  }

  @Override
  public String getUriScheme() {
    return null;
  }

  @Override
  protected String getPrefName() {
    return null;
  }

  /**
   * Theme 0 and 1 pick their own resources, and any other theme value falls to the third set; the
   * other color and drawable helpers below follow the same rule.
   */
  private static int getColorActiveWeekdayText(int theme){
    return getWeekdayTextActiveColor(theme);
  }

  /**
   * Unlike the other color helpers, this one returns the resolved color value through MyTheme
   * rather than a resource id, because it is formatted as a hex string for HTML.
   */
  private static int getColorTextHHMM(Context ctx, int theme){
    return MyTheme.getColor(ctx, theme==0 ? R.color.widget1HHMM : theme==1 ? R.color.widget2HHMM : R.color.widget3HHMM);
  }

  /**
   * Builds the HTML event list for one day: each instance within the day's range adds a colored
   * time (or "*") and its title, and the whole is prefixed by MyCalendarUtil's counter string; an
   * empty or null cursor gives "".
   */
  private static String getOneDateEventsStrFromDB(Context appCtx, Calendar day, int style)
  {
    long begin = MyCalendarUtil.getFrIncludeDay(day).getTimeInMillis();
    long end = MyCalendarUtil.getToIncludeDay(day).getTimeInMillis();
    String ret = "";
    Cursor cursor;

    cursor = MyCalendarUtil.getInstanceCursor(appCtx, begin, end, "", AxTools.getPrefStr("prefCxWidgetCalendars", ""));
    String stringColorHex = Integer.toHexString(getColorTextHHMM(appCtx, style));
    // drop the alpha part of 0xAARRGGBB
    stringColorHex = ( stringColorHex.length()>6 ? stringColorHex.substring(2, stringColorHex.length()) : stringColorHex );
    int count = 0;
    Calendar startTime = Calendar.getInstance();
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        int si; // 1 when the title was cut off
        String hhmm;
        do {
          // cursor 0:begin;1:end;2:title;3:allDay
          startTime.setTimeInMillis(Long.parseLong(cursor.getString(0)));
          // True when column 3 is "0"; those rows show their start time as HH:MM, every other row
          // shows "*", and the opposite flag is passed to withinRange.
          boolean allDay = cursor.getString(3).equals("0");
          hhmm = allDay ? MyTime.sdf_HHMM.format(startTime.getTime()) : "*";
          // Only rows for which withinRange returns a non-zero value are listed and counted.
          if (MyCalendarUtil.withinRange( Long.parseLong(cursor.getString(0)), Long.parseLong(cursor.getString(1)), !allDay, begin, end)
              !=0 )
          {
            String s = cursor.getString(2);
            if (s == null) s = "";
            si = 0;
            // A lone event keeps its full title; with two or more rows, a 30-character title is
            // cut to 26 characters and followed by an ellipsis.
            if (cursor.getCount() != 1 && s.length() > TODAY_EVENT_LENGTH) {
              s = s.substring(0, TODAY_EVENT_LENGTH);
              si = 1;
            }
            // The first entry starts directly with the font tag, while later ones add a space
            // inside the tag to separate entries.
            ret = ret.equals("")
                    ? "<font color='#" + stringColorHex + "'>" + hhmm + " </font>" + s + (si==1 ? "\u2026 " : "")
                    : ret + "<font color='#" + stringColorHex + "'> " + hhmm + " </font>" + s + (si==1 ? "\u2026 " : "");
            count ++;
          }
        } while (cursor.moveToNext());

        // The first character of this prefix is what getTitleDateString shows after the date, and
        // showActiveDayPanel drops it with substring(1).
        ret = MyCalendarUtil.getCounterString(count, true) + ret;
      }
      cursor.close();
    }
    return ret;
  }

  private static int getDrawableSelectedCellNormalDay(int theme){
    return theme==0 ? R.drawable.widget1_selected_cell_normal_day : theme==1 ? R.drawable.widget2_selected_cell_normal_day : R.drawable.widget3_selected_cell_normal_day;
  }

  private static int getDrawableSelectedCellToday(int theme){
    return theme==0 ? R.drawable.widget1_selected_cell_today : theme==1 ? R.drawable.widget2_selected_cell_today : R.drawable.widget3_selected_cell_today;
  }

  /**
   * Draws all 42 cells for the month of panelDay, highlights the cell whose recorded date equals
   * clickedDay and fills the active panel for it, and returns the panel's events for the caller to
   * cache in mWxData.events.
   */
  protected static MyCalendarUtil.MyDayEvents[] fillCalendarPanel(Context appCtx, RemoteViews views, int widgetID, String uriScheme, WxData wxData)
  {
    int selectedCell = -1;
    String title = MyTime.sdf_YYYYMM.format(wxData.panelDay.getTime());
    Calendar now = Calendar.getInstance();
    views.setTextViewText(R.id.xmlWidgetThisMth, title ); //month text
    String prefCalendars = AxTools.getPrefStr("prefCxWidgetCalendars", "");

    MyCalendarUtil.MyDayEvents[] dayEvents = MyCalendarUtil.getAllPanelDatesEvents(appCtx, wxData.panelDay, prefCalendars);
    // clickedDay must be non-null here, since its time is formatted before any cell is drawn.
    String active = MyTime.sdfYYYYMMDD.format(wxData.clickedDay.getTime());
    for (int i=0; i < WIDGET_CALENDAR_DAY_LENGTH; i++)
    {
      int cellId = widgetCalendarDay[i];
      // setDayCellEvents writes widgetCalendarTime[i] for this month, so it has to run before the
      // comparison below uses that slot.
      setDayCellEvents(dayEvents, views, widgetID, cellId, i, appCtx, uriScheme, wxData.colorStyle, now);

      if ( active.contentEquals(widgetCalendarTime[i]) )
      {
        views.setInt(cellId, "setBackgroundResource", getDrawableSelectedCellToday(wxData.colorStyle));
        showActiveDayPanel(appCtx, views, widgetID, wxData.clickedDay, wxData.colorStyle, uriScheme);
        selectedCell = i;
      }
      else {
        views.setInt(cellId, "setBackgroundResource", R.drawable.widget_unselected_cell_normal_day);
      }

    }
    // clickedDay is not on this panel: select the panel day instead
    if (selectedCell==-1) {
      // After a month change the old clickedDay usually lies off the panel, so selection moves to
      // panelDay and the already recorded dates are searched again without redrawing.
      wxData.clickedDay = (Calendar)wxData.panelDay.clone();
      active = MyTime.sdfYYYYMMDD.format(wxData.clickedDay.getTime());
      for (int i=0; i < WIDGET_CALENDAR_DAY_LENGTH; i++)
      {
        if ( active.contentEquals(widgetCalendarTime[i]) )
        {
          views.setInt(widgetCalendarDay[i], "setBackgroundResource", getDrawableSelectedCellToday(wxData.colorStyle));
          showActiveDayPanel(appCtx, views, widgetID, wxData.clickedDay, wxData.colorStyle, uriScheme);
          break;
        }
      }
    }
    return dayEvents;
  }

  /**
   * Fills the active title and event views for one day and sets what a tap on the event view does,
   * depending on whether the day has events.
   */
  static void showActiveDayPanel(Context appCtx, RemoteViews views, int widgetID, Calendar clickedDay, int style, String uriScheme)
  {
    String e = getOneDateEventsStrFromDB(appCtx, clickedDay, style);
    String textDate = getTitleDateString(appCtx, views, e, clickedDay);
    views.setTextViewText(R.id.xmlWidgetActiveTitle, textDate);
    if (TextUtils.isEmpty(e))
    {
      views.setTextViewText(R.id.xmlWidgetActiveEvent,
          MyHtml.fromHtml((textDate +"&nbsp;"+
          MyBroadcastReceiver.getTodayGoldenSentence(false, false))));
      Wx4455AppWidgetProvider.updateViews(views, R.id.xmlWidgetActiveEvent);
      // With no events the text is the date title plus today's sentence, and a tap opens
      // BxActivity asking for today's verse.
      setBtnToPopApp(appCtx, widgetID, views, R.id.xmlWidgetActiveEvent, R.id.WIDGET_ASK_TODAY_VERSE  , "", BxActivity.class);
    }
    else {
      // The first character of e already appears in the title, so it is skipped here and the
      // remaining event list goes under the title.
      views.setTextViewText(R.id.xmlWidgetActiveEvent, TextUtils.isEmpty(e) ? "" :   MyHtml.fromHtml((textDate +"<br>"+ e.substring(1))));
      Wx4455AppWidgetProvider.updateViews(views, R.id.xmlWidgetActiveEvent);
      setBtnReceive(views, widgetID, R.id.xmlWidgetActiveEvent, ACTION_CLICK_HEADER_EVENT, -1, appCtx, uriScheme);
    }
  }

  /**
   * Formats the day heading as month and day, then the first character of e when e is not empty,
   * then solar-term or lunar text, then any holiday text.
   */
  private static String getTitleDateString(Context appCtx, RemoteViews views, String e, Calendar clickedDay){
    String holiday = "";
    // Despite its name, this holds the first character of the events string with a space on each
    // side, or "" when the day has no events.
    if (!e.equals("")) holiday = " "+e.substring(0, 1)+" ";

    if(MyBasePref.getString(appCtx, R.string.gxKeyLang, "HK").equals("EN")) {
      return MyTime.sdf_MMDD.format(clickedDay.getTime())+holiday+ CxHoliday.getHolidayText(appCtx, clickedDay);
    } else {
      String solar = MyCalendarLunar.Solar.getSolarTerm(clickedDay);
      // DAY_OF_WEEK 1 is Sunday; only then is the lunar month and day added, with the solar term
      // inside the same parentheses.
      if(clickedDay.get(Calendar.DAY_OF_WEEK)==1) {
        MyChineseCalendar lunar = new MyChineseCalendar(clickedDay);
        return MyTime.sdf_MMDD.format(clickedDay.getTime())+holiday+"("+ lunar.ccMonthDay() + solar+")"+ CxHoliday.getHolidayText(appCtx, clickedDay);
      } else {
        return  MyTime.sdf_MMDD.format(clickedDay.getTime())+holiday+(solar.equals("") ? "" : "("+solar+")")+ CxHoliday.getHolidayText(appCtx, clickedDay);
      }
    }
  }

  /**
   * Handles a tap on day cell selectCellIndex: -1 refreshes today's verse, a repeat tap on the
   * selected day opens an activity, any other tap selects that day; it returns false when no
   * events can be found for the cell.
   */
  private boolean onReceiveClickDayCell(RemoteViews views, int widgetId, int selectCellIndex){
    if (selectCellIndex == -1) {
      updateTodayVerse(appContext, widgetId, views);
    }
    else {
      // The reload is based on clickedDay's month, which is the month on screen only if the
      // selection has not moved off the panel.
      if (mWxData.events==null || selectCellIndex >= mWxData.events.length) {       // reload when the cached events don't cover the cell
        String prefCalendars = AxTools.getPrefStr("prefCxWidgetCalendars", "");
        mWxData.events = MyCalendarUtil.getAllPanelDatesEvents(appContext, mWxData.clickedDay, prefCalendars);
        if (mWxData.events==null) return false;
      }
      if (selectCellIndex < mWxData.events.length) {
        // A double tap counts only when the tapped cell's date equals the already selected day;
        // that day opens the date popup when it has events, or the add-event screen when it has
        // none.
        if (isDoubleClick(ACTION_DAY_CLICK_CELL) && mWxData.clickedDay!=null && selectCellIndex < mWxData.events.length
            && MyTime.isSameYMD(mWxData.clickedDay, mWxData.events[selectCellIndex].getCalendar()) ) {
          if (mWxData.events[selectCellIndex].counter > 0){
            callActivityAndResetPanels(appContext, MainActivity.class
                , R.id.WIDGET_ASK_DATE_POPUP
                , MyTime.sdf_YYYYMMDD.format(mWxData.clickedDay.getTime()), widgetId, views, mWxData);
          } else {
            callActivityAndResetPanels(appContext, ExActivity.class, R.id.CALL_EVENT_ADD
                , MyTime.sdf_YYYYMMDD.format(mWxData.clickedDay.getTime()), widgetId, views, mWxData);
          }
        } else {
          try {
            // The first tap on a cell only moves the selection, so a second tap within the
            // double-click window can open it.
            mWxData.clickedDay = mWxData.events[selectCellIndex].getCalendar();
          } catch ( Exception e ){
            // when calendar set is NULL, nullPointException may occur
            Toast.makeText(appContext, R.string.wx_error, Toast.LENGTH_SHORT).show();
            AxDebug.error(LOG_TAG, "StaticEvent:"+selectCellIndex+"_"+ MyTime.sdf_YYYYMMDDHHMM.format(mWxData.clickedDay.getTime()));
            return false;
          }
          onClickDay(appContext, views, widgetId, mWxData, mWxData.uriScheme);
          // Records the cell index as the last action value, kept in the inherited widgetAction
          // field.
          widgetAction = selectCellIndex;
        }

        String active = MyTime.sdfYYYYMMDD.format(mWxData.clickedDay.getTime());
        // Bounded by both the events array and the 42 drawn cells, so neither array is indexed
        // past its end.
        int len = Math.min(mWxData.events.length, WIDGET_CALENDAR_DAY_LENGTH);
        // The static dates are rebuilt from the events only when slot 0 has never been written
        // since the class was loaded; otherwise the dates drawn by setDayCellEvents are kept.
        if (widgetCalendarTime[0] == null)
          for (int i=0; i < len; i++)
            widgetCalendarTime[i] = MyTime.sdfYYYYMMDD.format(mWxData.events[i].getCalendar().getTime());

        // Repaints every cell background so only the cell matching the new clickedDay keeps the
        // selected drawable.
        for (int i = 0; i < len; i++) {
          if (active.contentEquals(widgetCalendarTime[i]))
            views.setInt(widgetCalendarDay[i], "setBackgroundResource" , getDrawableSelectedCellToday(mWxData.colorStyle));
          else
            views.setInt(widgetCalendarDay[i], "setBackgroundResource", R.drawable.widget_unselected_cell_normal_day);
        }
        // Sent here as well as by onReceiveDo so the new selection shows even when the caller does
        // no further update.
        AppWidgetManager.getInstance(appContext).updateAppWidget(widgetId, views);
      } else
        return false;
    }
    return true;
  }

  /**
   * Shows exactly one of the four active-area views and hides the others; an id that is none of
   * them hides all four.
   */
  public static void updateViews(RemoteViews views, int mode) {
    views.setViewVisibility(R.id.xmlWidgetActiveEvent, (mode == R.id.xmlWidgetActiveEvent ? View.VISIBLE: View.GONE ));
    views.setViewVisibility(R.id.xmlWidgetActiveTitle, (mode == R.id.xmlWidgetActiveTitle ? View.VISIBLE: View.GONE ));
    views.setViewVisibility(R.id.xmlWidgetActiveVerse, (mode == R.id.xmlWidgetActiveVerse ? View.VISIBLE: View.GONE ));
    views.setViewVisibility(R.id.xmlWidgetActiveMsg, (mode == R.id.xmlWidgetActiveMsg ? View.VISIBLE: View.GONE ));
  }
  /**
   * Returns a color resource id for the theme; getColorActiveWeekdayText just forwards to it.
   */
  protected static int getWeekdayTextActiveColor(int theme) {
    return theme==0 ? R.color.widget1WeekdayTextActive : theme==1 ? R.color.widget2WeekdayTextActive : R.color.widget3WeekdayTextActive;
  }

  /**
   * Shows the day dialog with the given page of the day's events; updateDayDialog wraps the page
   * index and remembers it in dialogPageIndex.
   */
  protected void updateDialogPage(Context context, RemoteViews views, int widgetId, Calendar day, int pageIndex){
    // The dialog panel is made visible before its content is filled, and case 16 of onReceiveDo
    // hides it again.
    views.setViewVisibility(R.id.xmlWidgetDialogPanel, View.VISIBLE);
    updateDayDialog(context, views, widgetId, day, pageIndex);
  }

  /**
   * A day was chosen: its title and events (or today's verse when it has none) go to the active
   * panel, which is then the one shown.
   */
  protected void onClickDay(Context context, RemoteViews views, int widgetId, WxData wxData, String uriScheme){
    // Fills the active panel first, then makes the event view the only visible one among the four.
    showActiveDayPanel(context, views, widgetId, wxData.clickedDay, wxData.colorStyle, uriScheme);
    updateViews(views, R.id.xmlWidgetActiveEvent);
  }

  /**
   * A pinned note cell was tapped: it is shown in the message area (an empty cell shows today's
   * verse).
   */
  private void handlePinClick(Intent intent, RemoteViews views, int widgetId){
    onReceiveClickMsgCell(intent, views, widgetId);
  }

  /**
   * Draws the month around day with day selected and shown in the active panel.
   */
  public static void updateCalendarView(Context context, RemoteViews views, int widgetId, Calendar day, int style, String uriScheme){
    // Unlike fillCalendarPanel it neither reads nor changes WxData, does not fall back when day is
    // off the panel, and always shows day in the active panel.
    views.setTextViewText(R.id.xmlWidgetThisMth, MyTime.sdf_YYYYMM.format(day.getTime()));
    MyCalendarUtil.MyDayEvents[] dayEvents = MyCalendarUtil.getAllPanelDatesEvents(context, day, AxTools.getPrefStr("prefCxWidgetCalendars", ""));
    String active = MyTime.sdfYYYYMMDD.format(day.getTime());
    Calendar now = Calendar.getInstance();
    for (int i=0; i < WIDGET_CALENDAR_DAY_LENGTH; i++)
    {
      setDayCellEvents(dayEvents, views, widgetId, widgetCalendarDay[i], i, context, uriScheme, style, now);
      views.setInt(widgetCalendarDay[i], "setBackgroundResource",
          active.contentEquals(widgetCalendarTime[i]) ? getDrawableSelectedCellToday(style) : R.drawable.widget_unselected_cell_normal_day);
    }
    // Called even when no cell matched, so the panel can describe a day that has no highlighted
    // cell.
    showActiveDayPanel(context, views, widgetId, day, style, uriScheme);
  }

  /**
   * Redraws the current page from stored state; showPage values other than 2 and 3 leave the views
   * untouched.
   */
  private void regularUpdate(String prefName, ReceiveRef ref, int style){
    AxDebug.debug(this);
    // page 1: not chosen yet, take the stored one
    if (mWxData.showPage == 1) {
      // Page 1 means no page was chosen yet, so the stored value is read, with 2 (calendar) as the
      // default.
      mWxData.showPage = AxTools.getPrefInt(prefName, 2);
    }

    switch (mWxData.showPage) {
      case 2 : // calendar page
        mWxData.events = fillCalendarPanel(ref.context, ref.views, ref.widgetID, mWxData.uriScheme, mWxData);
        break;
      // The index returned by updatePinPage is ignored here, so pagePinIndex keeps its old value.
      case 3 : updatePinPage(ref.context, ref.views, ref.widgetID, mWxData.pagePinIndex, mWxData.uriScheme, style); break;  // pin page
    }
  }


  /**
   * Inactive colors are used for cells whose MyDayEvents type is not 0; Sunday colors also mark
   * holidays.
   */
  private static int getColorInactiveSundayText(int theme) {
    return theme==0 ? R.color.widget1SundayTextInActive : theme==1 ? R.color.widget2SundayTextInActive : R.color.widget3SundayTextInActive;
  }

  private static int getColorActiveSundayText(int theme){
    return theme==0 ? R.color.widget1SundayTextActive : theme==1 ? R.color.widget2SundayTextActive : R.color.widget3SundayTextActive;
  }

  private static int getColorInactiveWeekdayText(int theme) {
    return theme==0 ? R.color.widget1WeekdayTextInActive : theme==1 ? R.color.widget2WeekdayTextInActive : R.color.widget3WeekdayTextInActive;
  }

  /**
   * Draws cell i from dayEvents[i], sets its click action, and records its YYYYMMDD date in
   * widgetCalendarTime[i]; cells beyond the events array are hidden.
   */
  private static void setDayCellEvents(MyCalendarUtil.MyDayEvents[] dayEvents, RemoteViews views, int widgetID, int cellId, int i, Context appCtx, String uriScheme, int style, Calendar now)
  {
    // A hidden cell's slot is set to "", so a stale date from a longer month cannot be matched
    // later.
    if (i >= dayEvents.length) {  // no event data for this cell
      views.setViewVisibility(cellId, View.GONE);
      if (i<widgetCalendarTime.length) widgetCalendarTime[i] = "";
      return;
    }
    views.setViewVisibility(cellId, View.VISIBLE);
    MyCalendarUtil.MyDayEvents dayEvent = dayEvents[i];
    Calendar today = dayEvent.getCalendar();
    // Cell index i is given to setBtnReceive; the ACTION_DAY_CLICK_CELL branch reads the index
    // back from the customInfo extra.
    setBtnReceive(views, widgetID, cellId, ACTION_DAY_CLICK_CELL, i, appCtx, uriScheme);

    // today is the cell's own date, not the current day; now holds the current time.
    boolean isNormalDay = dayEvent.getType()==0;
    boolean isSunday = today.get(Calendar.DAY_OF_WEEK)==1;
    int dayInt = today.get(Calendar.DAY_OF_MONTH);
    String day = String.valueOf(dayInt);
    String err = "";
    String c= "";
    String lang = MyBasePref.getString(appCtx, R.string.gxKeyLang, "HK");
    // For any language but EN, the cell shows the lunar solar term in small text, and Sundays also
    // show the lunar month-day number.
    if(!lang.equals("EN")) {
      MyChineseCalendar lunar = new MyChineseCalendar(today);
      String sol = lunar.ccSolar();
      c = sol.equals("") ? "" : "<small>"+sol+"</small>";
      err = lunar.ccMonthDayNumber();
    }
    // The current day's number is bold and underlined; for example the 7th becomes
    // <b><u>7</u></b>, followed by any solar term and the trimmed event counter.
    String more = MyTime.sdf_YYYYMMDD.format(today.getTime()).equals( MyTime.sdf_YYYYMMDD.format(now.getTime()))
        ? "<b><u>"+day+"</u></b>"
        : day;
    more += c +" "+ MyCalendarUtil.getCounterString(dayEvent.counter, true).trim();

    // Only on Sundays, and not in EN, a second line with the lunar number in parentheses is added.
    more = isSunday ? more + ( lang.equals("EN") ? "" : "<br><small>("+err+")</small>" ) : more;
    // A day with holiday text takes the Sunday colors whatever its weekday; otherwise Sundays and
    // weekdays get their own colors, each in an active or inactive variant.
    views.setTextColor(cellId,
        MyTheme.getColor(appCtx, CxHoliday.getHolidayText(appCtx, today).equals("")
            ? isNormalDay ? (isSunday ? getColorActiveSundayText(style) : getColorActiveWeekdayText(style)) : (isSunday ? getColorInactiveSundayText(style) : getColorInactiveWeekdayText(style))
            : isNormalDay ? getColorActiveSundayText(style) : getColorInactiveSundayText(style)
        ) );
    views.setTextViewText(cellId, MyHtml.fromHtml(more + "<br><small>"+dayEvent.text+"</small>"));
    // This date is what fillCalendarPanel, updateCalendarView and onReceiveClickDayCell compare
    // against clickedDay to choose the highlighted cell.
    widgetCalendarTime[i] = MyTime.sdfYYYYMMDD.format(today.getTime()); //Remember to Update widgetCalendarTime[]
  }

}
