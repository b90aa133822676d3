/*
 * Rewrites old task events through a chain of asynchronous steps. Each query finds non-deleted
 * events whose title starts with ":::" and whose start lies within one UTC day. Its completion
 * issues one update per matched row, then queries the next day, with the day index 0 to 9 carried
 * in the cookie. Each update moves the start to ExControlRecord.getTasksMidTime for that day, adds
 * 5 seconds per earlier row, and sets a one-second duration, UTC and a yearly RRULE. Updates run
 * on their own handler instances, and their completions are ignored.
 */
package org.cydelin.tx;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.cydelin.ex.ExControlRecord;
import org.cydelin.ex.ExHelper;
import org.cydelin.main.TabTask;
import org.cydelin.share.AxDebug;

/**
 * Asynchronous query handler that moves old task records, one day at a time,
 * to the tasks' mid time as yearly recurring events.
 *
 */
public class TxUpgradeDbHandler extends AsyncQueryHandler {

  private static final String TAG = "TxUpgradeDbHandler";

  private static final int OLD_TASKS_BEG_YEAR = 2013;
  private static final int OLD_TASKS_BEG_MON = 2;
  private static final int OLD_TASKS_BEG_DAY = 0;
  private static final int TOKEN_UPGRADE_QUERY = 300;
  private static final int TOKEN_UPGRADE_UPDATE = 400;
  
  private TxUpgradeDbHandler mUpgSelectQuery;
  private final Activity mActivity;
  private final int mTopicIndex;
  
  /**
   * Day-of-month is set to day + 0 + 1, so day index 3 selects day 4 of the month, from
   * 00:00:00.000 UTC.
   */
  private static long getOldTasksBegTime(int day){
    Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
    t.set(OLD_TASKS_BEG_YEAR, OLD_TASKS_BEG_MON, day + OLD_TASKS_BEG_DAY + 1, 0, 0, 0) ;
    t.set(Calendar.MILLISECOND, 0);
    return t.getTimeInMillis();
  }

  private static long getOldTasksEndTime(int day){
    Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
    t.set(OLD_TASKS_BEG_YEAR, OLD_TASKS_BEG_MON, day + OLD_TASKS_BEG_DAY + 1, 23, 59, 59) ;
    // The end is 23:59:59.999, the last millisecond of the day.
    t.set(Calendar.MILLISECOND, 999);
    return t.getTimeInMillis();
  }

  /**
   * 
   * @param idStr
   * @return "_id = "..idStr
   */
  private static String getQueryById(String idStr){
    // The id is inserted unquoted, exactly as read from the cursor's _ID column.
    StringBuilder s = new StringBuilder();
    s.append(Events._ID + " = ").append(idStr);
    return s.toString();
  }
  
  /**
   * Upgrade query = "Where" clause selecting the not deleted task records
   * of the given old day.
   * @param i day offset
   * @return
   */
  private static String getUpgradeQuery(int i){
    // Both bounds are inclusive, so the range covers the whole UTC day; LIKE ':::%' matches titles
    // that begin with ":::".
    StringBuilder s = new StringBuilder();
    s.append("(");
      s.append(Events.DTSTART).append(" >= ").append(getOldTasksBegTime(i)).append(" AND ");
      s.append(Events.DTSTART).append(" <= ").append(getOldTasksEndTime(i)).append("");
    s.append(") ");
    s.append(" AND (");
      s.append(Events.TITLE).append(" LIKE ").append("':::%'");
    s.append(") ");
    s.append(" AND ")
      .append(Events.DELETED)
      .append(" != ").append("1 ");  // val = 0, 1
    String queryStr = s.toString();
    AxDebug.info("Static queryStr=",queryStr);
    return queryStr;
  }
    
  public static void runInstance(Activity activity, int idx) {
    TxUpgradeDbHandler handle = new TxUpgradeDbHandler(activity, idx);
    // The query runs on mUpgSelectQuery, built with TabTask.getCurTopicIndex(). So the callbacks
    // run on that instance and pass its topic index to the update handlers, and cookie 0 selects
    // the first day.
    handle.mUpgSelectQuery =  new TxUpgradeDbHandler(activity, TabTask.getCurTopicIndex());
    String queryStr = getUpgradeQuery(0);
    handle.mUpgSelectQuery.startQuery(TOKEN_UPGRADE_QUERY, 0, Events.CONTENT_URI, 
        ExHelper.EVENT_PROJECTION, queryStr, null, " dtstart ASC "); //Ascending by date.  
  }
  
  private TxUpgradeDbHandler(Activity topicActivity, int idx) {
    super(topicActivity.getContentResolver());
    mActivity = topicActivity;
    mTopicIndex = idx;
  }
  
  @Override
  protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    if (cursor == null){
      return;
    }
    // runInstance passes an Integer and later steps pass a short; both are parsed through their
    // string form.
    short dayIndex = Short.valueOf( String.valueOf(cookie) ).shortValue();
    
    try{  
      if (token == TOKEN_UPGRADE_QUERY){
        AxDebug.info(this, "QueryComplete=" + token + " cookie=" + cookie + " cursorSize=" + cursor.getCount());
        // Rows arrive in ascending dtstart order, so the earliest task gets the mid time and each
        // next one 5000 ms more; the third row gets mid time plus 10000.
        long dtstart = ExControlRecord.getTasksMidTime(dayIndex);
        
        if (cursor.getCount() != 0) {
          cursor.moveToFirst();
          int index = cursor.getColumnIndex(Events._ID);
          do{ //loop each task record
            String idString = cursor.getString(index);
            String queryById = getQueryById(idString);
            try{  
              ContentValues values = new ContentValues();
              
              values.put(Events.DTSTART, dtstart);
              values.put(Events.DURATION, "P1S");
              values.put(Events.EVENT_TIMEZONE, "UTC");
              values.put(Events.RRULE, "FREQ=YEARLY;INTERVAL=1;WKST=SU");
              TxUpgradeDbHandler handle = new TxUpgradeDbHandler(mActivity, mTopicIndex);
              handle.startUpdate(TOKEN_UPGRADE_UPDATE, null, Events.CONTENT_URI, values, queryById, null);
              dtstart += 5000;
            }catch (Exception e) {
              AxDebug.error(TAG, e.getMessage());
            }
          }while (cursor.moveToNext());
        }
      }
    } finally {
      // The following code needs to be run even if an exception was thrown.
      cursor.close();
      // Runs even after an exception, so later days are still queried. The chain ends once index 9
      // is done, or earlier if a query returns a null cursor, which returns above without reaching
      // here.
      dayIndex += 1;
      if (dayIndex < 10){
        String queryStr = getUpgradeQuery(dayIndex);
        startQuery(TOKEN_UPGRADE_QUERY, dayIndex, Events.CONTENT_URI, 
            ExHelper.EVENT_PROJECTION, queryStr, null, " dtstart ASC "); //Ascending by date.  
      }
    }
  }

  /**
   * Update results are not checked, and no further step depends on them.
   */
  @Override
  protected void onUpdateComplete(int token, Object cookie, int result) {
  }
}
