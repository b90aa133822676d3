/*
 * Keeps per-calendar settings in one control row of the TxContentProvider table. The row is found
 * by a fixed start time on the last day of the year before TASKS_YY, by its calendar ID and by a
 * title beginning with "::#". Readers fetch its comma-separated description through
 * getControlRecord and parse it into TxControlRecord (a count plus folder names) or
 * CxControlRecord (names under calendar ID -1). Writers rebuild the description and store it
 * through setControlRecord, which updates, collapses duplicates or inserts. The time helpers map a
 * period number to fixed UTC day windows counted from TASKS_YY/TASKS_MM/TASKS_DD.
 */
package org.cydelin.ex;

import android.Manifest;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.cydelin.cnote.R;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;
import org.cydelin.tx.TxContentProvider;

public class ExControlRecord {

    public static final boolean UPGRADE_OLD_RECORDS = false;
    /**
     * RFC 5545 duration strings of one and two seconds; TASKS_DURATION is the duration given to a
     * newly inserted control row.
     */
    public static final String TASKS_DURATION = "P1S";
    public static final String TASKS_DURATION2 = "P2S";
    /**
     * Yearly recurrence every year, with weeks starting on Sunday.
     */
    public static final String TASKS_RRULE = "FREQ=YEARLY;INTERVAL=1;WKST=SU";
    public static final String[] PROJECTION = new String[]{
            Events._ID,
            Events.TITLE,
            Events.DESCRIPTION,
            Events.CALENDAR_ID,
            Events.DTSTART,
            Events.DTEND,
            Events.DURATION,
            Events.EVENT_TIMEZONE,
    };
    /**
     * Zero-based Calendar month and day-of-month of the base day; period N falls on day TASKS_DD +
     * N of month TASKS_MM in year TASKS_YY.
     */
    private static final int TASKS_MM = 0;
    private static final int TASKS_DD = 1;
    private static int TASKS_YY = 2014;
    /**
     * The control row sits on month 11 (December, zero-based) day 31 of TASKS_YY - 1, before every
     * period window, so it never falls inside a window that getVerticalIndexNbrByTime tests.
     */
    private static final int TASKS_DD_CONTROL = 31;
    private static final int TASKS_MM_CONTROL = 11;

    /**
     * Returns the description of the first matching control row, or "" when the cursor is null,
     * has no rows or holds a null description, so callers can split the result without a null
     * check.
     */
    private static String getControlRecord(Context activity, int calendarID) {
        String controlRecord = null;
        ContentResolver cr = activity.getContentResolver();
        // The selection embeds the time and calendar ID as literals, so no selection arguments are
        // passed.
        Cursor cursor = cr.query(TxContentProvider.gGetUri(), TxContentProvider.TASK_PROJECTION, getControlSelection(calendarID), null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    // Only the first row is read; setControlRecord deletes all matches when an
                    // update touches more than one, so later reads see a single row.
                    controlRecord = cursor.getString(cursor.getColumnIndex(Events.DESCRIPTION));
                }
            } finally {
                cursor.close();
            }
        }
        if (controlRecord == null) {
            controlRecord = "";
        }
        return controlRecord;
    }

    /**
     * Read, update and delete all use this selection, so a row inserted by setControlRecord
     * (DTSTART from getTasksControlTime, title starting "::#", same calendar ID) is exactly what
     * later calls match; rows whose LastAction is 'D' are excluded.
     */
    private static String getControlSelection(int calendarID) {
        String selection = Events.DTSTART + " = " + getTasksControlTime() + " AND " + Events.CALENDAR_ID + " = " + calendarID + " AND LastAction <> 'D'  AND " + Events.TITLE + " LIKE '::#%' ";
        return selection;
    }

    /**
     * Without READ_CALENDAR no query runs and the record is built from "", which leaves only the
     * diary and bible labels.
     */
    public static CxControlRecord getCxControlRecord(Context activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return new CxControlRecord(activity, "");
        return new CxControlRecord(activity, getControlRecord(activity, -1));
    }

    /**
     * Start of the period's day at 00:01:00.000 UTC; e.g. period 2 gives the third day of the
     * first month of TASKS_YY. Calendar is lenient by default, so a period past the month's end
     * rolls into the next month.
     */
    public static long getTasksBegTime(int period) {
        Calendar allday_dtstart = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        allday_dtstart.set(TASKS_YY, TASKS_MM, TASKS_DD + period, 0, 1, 0);
        allday_dtstart.set(Calendar.MILLISECOND, 0);
        return allday_dtstart.getTimeInMillis();
    }

    /**
     * 18:01:00.000 UTC on the last day of the year before TASKS_YY; used only to locate and create
     * the control row.
     */
    private static long getTasksControlTime() {
        Calendar allday_dtstart = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        allday_dtstart.set(TASKS_YY - 1, TASKS_MM_CONTROL, TASKS_DD_CONTROL, 18, 1, 0);
        allday_dtstart.set(Calendar.MILLISECOND, 0);
        return allday_dtstart.getTimeInMillis();
    }

    /**
     * Same day as getTasksBegTime(period) but at 23:59:00.059 UTC; together they bound the window
     * tested in getVerticalIndexNbrByTime.
     */
    public static long getTasksEndTime(int period) {
        Calendar allday_dtstart = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        allday_dtstart.set(TASKS_YY, TASKS_MM, TASKS_DD + period, 23, 59, 0);
        allday_dtstart.set(Calendar.MILLISECOND, 59);
        return allday_dtstart.getTimeInMillis();
    }

    /**
     * 18:01 UTC on the period's day, the same time of day as the control row.
     */
    public static long getTasksMidTime(int period) {
        Calendar noon_dtstart = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        noon_dtstart.set(TASKS_YY, TASKS_MM, TASKS_DD + period, 18, 1, 0);
        noon_dtstart.set(Calendar.MILLISECOND, 0);
        return noon_dtstart.getTimeInMillis();
    }

    /**
     * An empty description parses to nine default folder names.
     */
    public static TxControlRecord getTxControlRecord(Context activity, int calendarID) {
        return new TxControlRecord(activity, getControlRecord(activity, calendarID));
    }

    /**
     * Returns the first period 0..9 whose begin-to-end window contains stime. Times outside all
     * ten windows also give 0, so a result of 0 alone does not prove a match. E.g. noon UTC on the
     * base day plus 4 returns 4.
     */
    public static int getVerticalIndexNbrByTime(long stime) {
        Calendar allday_dtstart = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        for (int period = 0; period < 10; period++) {
            allday_dtstart.set(TASKS_YY, TASKS_MM, TASKS_DD + period, 0, 1, 0);
            allday_dtstart.set(Calendar.MILLISECOND, 0);
            if (stime >= getTasksBegTime(period)
            && stime <= getTasksEndTime(period))
                return period;
        }
        return 0;
    }

    /**
     * Stores description in the control row of calendarID; the same ContentValues carry
     * ModifiedDate and the description into either the update or the insert below.
     */
    private static void setControlRecord(Context activity, int calendarID, String description) {
        AxDebug.debug("#", "setControlRecord=" + description);
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("ModifiedDate", MyDB.getCurrentTime());
        values.put("LastAction", "U");
        values.put(Events.DESCRIPTION, description);

        int count = cr.update(TxContentProvider.gGetUri(), values, getControlSelection(calendarID), null);
        // When several rows match, all are deleted and count is reset to 0, so the insert below
        // leaves exactly one.
        if (count > 1) {
            cr.delete(TxContentProvider.gGetUri(), getControlSelection(calendarID), null);
            count = 0;
        }

        // The insert title is "::#" plus local HHmmss read back through Integer, so leading zeros
        // drop: 09:05:03 gives "::#90503". The title still matches LIKE '::#%', and DTSTART
        // matches getControlSelection. LastAction is overwritten from "U" to "A".
        if (count == 0) {
            Calendar calendar = Calendar.getInstance();
            String time = String.format("%02d%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            values.put(Events.TITLE, "::#" + Integer.valueOf(time));
            values.put(Events.DTSTART, getTasksControlTime());
            values.put(Events.DURATION, ExControlRecord.TASKS_DURATION);
            values.put(Events.CALENDAR_ID, calendarID);
            values.put(Events.EVENT_TIMEZONE, "UTC");
            values.put("LastAction", "A");
            cr.insert(TxContentProvider.gGetUri(), values);
        }
    }

    private static void setExControlRecord(Context activity, String description) {
        // Without WRITE_CALENDAR the write is skipped silently.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return;
        setControlRecord(activity, -1, description);
    }

    private static void setTxControlRecord(Context activity, int calendarID, String description) {
        setControlRecord(activity, calendarID, description);
    }

    /**
     * Rewrites the record with a new count and the current nine name slots; e.g. count 3 with
     * names A, B, C gives "3,A,B,C,,,,,,". Names come from TxControlRecord, so default labels it
     * filled in for empty slots are stored as names.
     */
    public static void setTxControlRecord(Activity activity, int calendarID, int count) {
        TxControlRecord txCtrl = getTxControlRecord(activity, calendarID);
        String s = String.valueOf(count) + ",";
        for (int ix = 0; ix < 9; ix++) {
            if (ix < txCtrl.folderNameArr.size()
                    && !TextUtils.isEmpty(txCtrl.folderNameArr.get(ix))) {
                s += txCtrl.folderNameArr.get(ix);
            }
            // Eight commas separate the nine slots, with no trailing comma.
            if (ix != 8)
                s += ",";
        }
        setTxControlRecord(activity, calendarID, s);
    }

    /**
     * Joins the item_text of every entry except the last, skipping empty ones: entries A, B and a
     * final one give "A,B". Fewer than two entries store "".
     */
    public static void setExControlRecord(Activity activity, ArrayList<ContentValues> valuesArray) {
        String s = "";
        int size = valuesArray.size();
        for (int i = 0; i < size - 1; i++) {
            ContentValues values = valuesArray.get(i);

            String item_text = values.getAsString("item_text");
            if (!TextUtils.isEmpty(item_text)) {
                s += item_text;
                // The comma is left off only after index size - 2, the last entry considered.
                if (i != size - 2)
                    s += ",";
            }
        }
        setExControlRecord(activity, s);
    }

    /**
     * Replaces name slot ix and keeps the current count. "*" and "," are stripped first, since a
     * comma would split the field when read. Slot ix and every slot at or beyond the current size
     * receive nameStr: size 3, ix 1, "X" gives "3,A,X,C,X,X,X,X,X,X", and TxControlRecord still
     * reads only the first count names.
     */
    public static void setTxControlRecord(Activity activity, int calendarID, int ix, String nameStr) {
        nameStr = nameStr.replace("*", "");
        nameStr = nameStr.replace(",", "");
        TxControlRecord txCtrl = getTxControlRecord(activity, calendarID);
        String s = String.valueOf(txCtrl.folderNameArr.size()) + ",";
        for (int i = 0; i < 9; i++) {
            if (i != ix && i < txCtrl.folderNameArr.size()) {
                if (!TextUtils.isEmpty(txCtrl.folderNameArr.get(i)))
                    s += txCtrl.folderNameArr.get(i);
                if (i != 8)
                    s += ",";
            } else {
                if (!TextUtils.isEmpty(nameStr)) {
                    s += nameStr;
                }
                if (i != 8)
                    s += ",";
            }
        }
        setTxControlRecord(activity, calendarID, s);
    }

    /**
     * Callback for QueryHandler; the cursor is closed as soon as it returns, so it must not be
     * kept.
     */
    public static interface QueryInterface{
        public void onComplete(int token, Object cookie, Cursor cursor);
    }

    /**
     * Passes each completed query to the callback and closes the cursor afterwards, even when the
     * callback throws; for a null cursor the callback is never called.
     */
    public static class QueryHandler extends AsyncQueryHandler {
        private final QueryInterface mQueryInterface;

        public QueryHandler(ContentResolver cr, QueryInterface queryInterface) {
            super(cr);
            mQueryInterface = queryInterface;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            try {
                mQueryInterface.onComplete(token, cookie, cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Builds folderCount names. A missing or non-numeric count becomes 9, and each missing or
     * empty name becomes the task-type label plus its 1-based number. "2,Work" gives "Work" and
     * label + " 2"; "" gives nine default names.
     */
    public static class TxControlRecord {
        public final ArrayList<String> folderNameArr;
        // The description holds the folder count followed by the comma-separated folder names.
        public TxControlRecord(Context activity, String description) {
            String[] dArr = description.split(",");
            int folderCount = 9;
            try {
                // Integer.valueOf throws on "" or on text; the exception is swallowed and the
                // default of 9 kept.
                folderCount = Integer.valueOf(dArr[0]);
            } catch (Exception ex) {
            }
            String labelSpace = activity.getString(R.string.gxThemeTitle_Task_Type);
            folderNameArr = new ArrayList();
            String nameStr;
            for (int ix = 0; ix < folderCount; ix++) {
                try {
                    // String.split drops trailing empty fields, so slots past the end of the array
                    // arrive here and become "".
                    nameStr = dArr[ix + 1];
                } catch (Exception ex) {
                    nameStr = "";
                }
                if (TextUtils.isEmpty(nameStr)) {
                    nameStr = labelSpace + " " + (ix + 1);
                }
                folderNameArr.add(nameStr);
            }
        }
    }

    /**
     * Splits the description into non-empty names, then appends the diary and bible labels when
     * absent, so both are always present; repeated names within the description are kept.
     */
    public static class CxControlRecord {
        public final ArrayList<String> folderNameArr;
        public CxControlRecord(Context activity, String description) {
            folderNameArr = new ArrayList<String>();
            String diaryLabel = activity.getString(R.string.exFolderDiary);
            String bibleLabel = activity.getString(R.string.exFolderBible);
            if (!TextUtils.isEmpty(description)) {
                String[] dArr = description.split(",");
                for (String s : dArr) {
                    if (!TextUtils.isEmpty(s))
                        folderNameArr.add(s);
                }
            }
            if (!folderNameArr.contains(diaryLabel))
                folderNameArr.add(diaryLabel);
            if (!folderNameArr.contains(bibleLabel))
                folderNameArr.add(bibleLabel);
        }
    }
}
