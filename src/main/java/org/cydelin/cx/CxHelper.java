/*
 * Reads the device's sync-enabled calendars through the CalendarContract provider and builds SQL
 * selection pieces that filter calendar instances by calendar ID, weekday and folder title prefix.
 * getAllSyncCalendars is the shared source for most other methods. It queries the provider only
 * while mReloadCalendarsInfo is true, clears that flag, caches the rows in infoList and hands out
 * clones. While loading, it also picks and saves a default calendar name. The rest edits the
 * comma-separated visibility lists held in topic preferences, maps weekday indexes, slices month
 * rows into per-day event lists and opens the calendar picker dialog.
 */
package org.cydelin.cx;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.cydelin.calendar.Event;
import org.cydelin.calendar.TabCalendarHelper;
import org.cydelin.calendar.month.MonthFragment;
import org.cydelin.calendar.month.MonthRow;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyTabInterface;
import org.cydelin.myclass.MyTopicPrefInterface;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxSql;
import org.cydelin.tx.TxTopicPref;

/**
 * Helper class for reading and filtering the device calendars.
 */
public class CxHelper {
    private static final boolean DEBUG = false;
    /**
     * When true, the next getAllSyncCalendars call queries the provider again. That call clears
     * the flag before it queries, so callers set it back to true to force a reload.
     */
    public static boolean mReloadCalendarsInfo = true;
    private final static String TAG = CxHelper.class.getSimpleName();
    private static final String FRAG_TAG_CALENDAR_PICKER = "calendarPickerDialog";
    /**
     * Double-quoted so SQLite reads primary as an identifier when it is used as the column alias
     * in PROJECTION.
     */
    private static final String IS_PRIMARY = "\"primary\"";
    /**
     * Cache filled by getAllSyncCalendars. Array clones of it are handed out, but the CalendarInfo
     * objects inside are the same instances.
     */
    private static CalendarInfo[] infoList;
    /**
     * The index comments are the positions read through PROJECTION[n] in getAllSyncCalendars.
     * Reordering this array changes which column each constructor argument receives.
     */
    private static final String[] PROJECTION = new String[] {
            Calendars._ID,                           // 0
            Calendars.ACCOUNT_NAME,                  // 1
            Calendars.ACCOUNT_TYPE,                  // 2
            Calendars.OWNER_ACCOUNT,                 // 3
            Calendars.CALENDAR_DISPLAY_NAME,         // 4
            Calendars.CALENDAR_COLOR,                // 5
            Calendars.CALENDAR_ACCESS_LEVEL,         // 6
            Calendars.VISIBLE,                       // 7
            Calendars.SYNC_EVENTS,                   // 8
            "(" + Calendars.ACCOUNT_NAME + "=" + Calendars.OWNER_ACCOUNT + ") AS " + IS_PRIMARY // 9
    };

    private CxHelper() {
    }

    /**
     * Returns "<column> IN ('id1','id2')" for each listed ID that matches a loaded calendar, or ""
     * when the list is empty or nothing matches. asCalendarId picks Instances.CALENDAR_ID over
     * Calendars._ID. Example: list "3,7" with loaded IDs 3 and 5 gives "calendar_id IN ('3')". ID
     * 7 is dropped because no loaded calendar has it.
     */
    public static String addCalendarConditions(CxPanelHelper.CallFrom callFrom, Context context, int id, boolean asCalendarId) {
        /* 轉換 callFrom 及 日曆物件清單 */
        String calendarId = asCalendarId ? CalendarContract.Instances.CALENDAR_ID : Calendars._ID;
        CalendarInfo[] calendars = getAllSyncCalendars(context);
        boolean fromCxTab = (callFrom == CxPanelHelper.CallFrom.FROM_CX_TAB);
        String viewCalendarList;
        // The list comes from TxTopicPref unless the call is from the calendar tab or id is 999.
        // In those cases CxTopicPref is used.
        if (! fromCxTab && id != 999) {
            viewCalendarList = TxTopicPref.getInstance(context, id)
                    .getViewCalendarList();
        } else {
            viewCalendarList = CxTopicPref.getInstance(context, id)
                    .getViewCalendarList();
        }
        boolean empty = TextUtils.isEmpty(viewCalendarList);
        /* 日曆清單為空則設定為全部日曆 */
        if (empty && fromCxTab) { // 日曆分頁首次控制日曆清單時要設定為全部
            CxTopicPref pref = CxTopicPref.getInstance(context, id);
            // The just-installed flag is cleared before the list is filled, so the
            // fill-with-all-calendars step happens once per topic. If the list was written, the
            // controller gets event 65536L. The list is then read again so the new IDs take part
            // in this selection.
            if (pref.getViewJustInstall()) {
                pref.setViewJustInstall(Boolean.FALSE);
                if (setAllCalendarsIfEmpty(context, pref))
                    TabCalendarHelper.getInstance().mController
                            .sendEvent(id, context, 65536L);
                viewCalendarList = pref.getViewCalendarList();
                empty = TextUtils.isEmpty(viewCalendarList);
            }
        }
        String[] viewList = viewCalendarList.split(",");
        String calendarIdBlank = "";
        String selection = calendarIdBlank;
        if (! empty) {
            for (String itemId : viewList) {
                for (int i = 0; i < calendars.length; i++) {
                    // A null entry or null id is logged and stops the scan of the remaining
                    // calendars for this item only. The outer loop then moves on to the next
                    // listed ID.
                    if (calendars[i] == null || calendars[i].id == null) {
                        AxDebug.fix(TAG, "Fatal Error on calendar length=" + calendars.length + " ("+ i +")");
                        break;
                    }

                    // The inner loop breaks on the first match. A listed ID repeated in viewList
                    // is added once per repeat, which leaves the IN set unchanged.
                    if (calendars[i].id.equals(itemId)) {
                        if (selection.equals(calendarIdBlank)) {
                            selection = "'" + calendars[i].id + "'";
                        } else {
                            selection += ",'" + calendars[i].id + "'";
                        }
                        break;
                    }
                } // end of for(int i=0...)
            } // end of for(String...)
            // If no listed ID matched, selection stays "". getCalendarSelection then substitutes a
            // condition on ID -1.
            if (! TextUtils.isEmpty(selection))
                selection = calendarId + " IN (" + selection + ")";
        } // end of if(! isEmpty)

        return selection;
    }

    /**
     * filterStr holds 7 flags, and position i matches SQLite %w, where 0 is Sunday. For example,
     * "0111110" gives IN ('1','2','3','4','5'). All ones, and also all zeros, return "", meaning
     * no weekday filter. begin is in milliseconds, and 'localtime' takes the weekday in the
     * device's time zone.
     */
    public static String addDowConditions(Context context, String tabIndexKey, int id) {
        // "1111111", every day on, is the default when nothing is stored. A stored string shorter
        // than seven characters only tests the positions it has.
        String filterStr = CxTopicPref.getInstance(context, id).getTabIndexStrPref(tabIndexKey, "1111111");
        final boolean filterAll = filterStr.equals("1111111");
        String dowList = "";
        if (! filterAll) {
            for (int i = 0; i < filterStr.length(); i++) {
                if (filterStr.charAt(i) == '1')
                    if (TextUtils.isEmpty(dowList))
                        dowList = "'" + i + "'";
                    else
                        dowList += ",'" + i + "'";
            }
            if (! TextUtils.isEmpty(dowList))
                dowList = "strftime('%w',begin/1000,'unixepoch','localtime') IN (" + dowList + ")";
        }
        return dowList;
    }

    /**
     * Builds an OR of title-prefix conditions, one for each selected folder. The "other" key adds
     * NOT(any folder prefix), which catches titles outside every folder. Example: folders A and B
     * with saved list "A,<other>" gives roughly (A-prefix OR (NOT(A-prefix OR B-prefix))). The
     * result is "" when nothing is selected.
     */
    public static String addGroupConditions(Context context, int id) {
        CxTopicPref pref = CxTopicPref.getInstance(context, id);
        ExControlRecord.CxControlRecord record = ExControlRecord.getCxControlRecord(context);
        boolean showAll = pref.getViewToggleAllGroups();
        String[] folderNames = record.folderNameArr.toArray(new String[record.folderNameArr.size()]);
        String[] showGroups;
        // When all groups are toggled on, every folder plus the other key is shown. Only the
        // folder names are written back as the saved group list.
        if (showAll) {
            showGroups = Arrays.copyOf(folderNames, folderNames.length + 1);
            showGroups[folderNames.length] = context.getString(R.string.exFolderOtherKey);
            String saved = TextUtils.join(",", folderNames);
            pref.setViewGroupList(saved);
        }
        else {
            showGroups = pref.getViewGroupList().split(",");
        }
        String inMainFolderList = "";
        boolean showInMainFolder = false;
        String group = context.getString(R.string.exFolderOtherKey);
        for (String g2 : showGroups) {
            // Group names match case-insensitively. Saved names that are no longer in the folder
            // record are ignored.
            if (g2.equalsIgnoreCase(group)) {
                showInMainFolder = true;
                continue;
            }
            for (String folderName : folderNames) {
                if (g2.equalsIgnoreCase(folderName)) {
                    inMainFolderList = AxSql.addOrStatement(inMainFolderList, folderLikeCondition(folderName));
                }
            }
        }
        // The NOT clause is added only when at least one folder exists. With no folders, choosing
        // "other" alone yields no condition.
        if (showInMainFolder) {
            String mainFolders = "";
            for (String folderName : folderNames) mainFolders = AxSql.addOrStatement(mainFolders, folderLikeCondition(folderName));
            if (! TextUtils.isEmpty(mainFolders))
                inMainFolderList = AxSql.addOrStatement(inMainFolderList, "(NOT(" + mainFolders+ "))");
        }
        if (! TextUtils.isEmpty(inMainFolderList))
            inMainFolderList = "(" + inMainFolderList + ")";
        return inMainFolderList;
    }

    /**
     * Matches titles that start with the folder name followed by "..". Backslashes are escaped
     * first so that the escapes added for % and _ are not doubled. Quotes are doubled for the SQL
     * literal. Example: "50%_off" becomes 'title LIKE '50\%\_off..%' ESCAPE '\''.
     */
    private static String folderLikeCondition(String folderName) {
        String escaped = folderName.replace("\\", "\\\\").replace("%", "\\%")
                .replace("_", "\\_").replace("'", "''");
        return "title LIKE '" + escaped + "..%' ESCAPE '\\'";
    }

    /**
     * Returns true if the calendar list contains at least one editable calendar.
     * False otherwise.
     * @param context Context
     * @return boolean contain at least one editable calendar or not
     */
    public static boolean containValidCalendar(Context context) {
        CalendarInfo[] calendars = getAllSyncCalendars(context);
        for (CalendarInfo info : calendars)
            if (isEditableCalendar(info)) return true;
        return false;
    }

    /**
     * 取得日曆清單，但日曆是否可見要依據日曆分頁偏好的日曆篩選設定
     *
     * @param context Context
     * @param viewCalendarList 顯示之日曆 ID 清單 (有逗號分隔)
     * @return array with selected calendars
     */
    public static CalendarInfo[] getAllCalendarsByString(Context context, String viewCalendarList) {
        // Retrieve selected calendars
        CalendarInfo[] calendars = getAllSyncCalendars(context);
        // An empty list leaves each calendar's visible flag as the provider's VISIBLE column
        // reported it.
        if (! TextUtils.isEmpty(viewCalendarList)) {
            String[] viewList = viewCalendarList.split(",");
            for (CalendarInfo info : calendars) {
                if (info == null) continue;
                boolean visible = false;
                for (String item : viewList) {
                    if (info.id.equals(item)) {
                        visible = true;
                        break;
                    }
                }
                // This overwrites visible on objects shared with the infoList cache. Later clones
                // carry the new value until the cache is reloaded.
                info.visible = visible;
            }
        }
        return calendars;
    }

    /**
     * Uses the calendar list saved in the tab's own topic preference to set visibility.
     */
    public static CalendarInfo[] getAllCalendarsByTabType(Context context, MyTabInterface tab) {
        /* 載入日曆分頁的日曆顯示清單 */
        String viewCalendarList;
        MyTopicPrefInterface pref = tab.getTopicPref();
        viewCalendarList = pref.getViewCalendarList();
        return getAllCalendarsByString(context, viewCalendarList);
    }

    /**
     * Load the calendars.
     * @param context Context
     * @return array with all sync enabled calendars
     */
    public static CalendarInfo[] getAllSyncCalendars(Context context) {
        String preferredName = "";
        // A null context falls back to the application context.
        Context appContext = (context == null) ? MyApp.getAppContext() : context;
        if (! mReloadCalendarsInfo) {
            if (infoList != null) return infoList.clone();
        }
        // The flag is cleared before the permission check. With READ_CALENDAR denied, this call
        // and later ones return the old cache, or an empty array, until the flag is set again.
        mReloadCalendarsInfo = false;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALENDAR)) {
            return (infoList == null) ? new CalendarInfo[]{} : infoList.clone();
        }

        // Only calendars with SYNC_EVENTS=1 are read, ordered by account name. The grouping in
        // getNbrOfAccounts and getCalendarListItemWithSelectionFlag relies on this order, because
        // it counts consecutive runs of the same account.
        Cursor cursor = appContext
                .getContentResolver()
                .query(Calendars.CONTENT_URI,
                        PROJECTION, 
                        Calendars.SYNC_EVENTS + "=?",
                        new String[]{"1"}, Calendars.ACCOUNT_NAME);
        // The finally block closes the cursor on every return path, including the empty-result
        // return.
        try {
            // An empty result returns an empty array and also empties infoList.
            if (cursor == null || cursor.getCount() == 0) {
                infoList = new CalendarInfo[]{};
                return new CalendarInfo[]{};
            }
            infoList = new CalendarInfo[cursor.getCount()];
            cursor.moveToFirst();
            // The saved default name is read once and checked against each row's display name.
            String preferredCalendarName = MyBasePref.getString(appContext, R.string.cxKeyDefaultCalendarName, "");
            String primaryCalendar = "";
            String anyCalendar = "";
            boolean foundName = false;
            for (int i = 0; i < cursor.getCount(); i++, cursor.moveToNext()) {
                infoList[i] = new CalendarInfo(cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[0])),
                        cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[1])),
                        cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[4])),
                        cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[7])) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[5])),
                        cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[6])),
                        cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[8])) != 0);

                // Three fallback candidates, each taken from the first editable row in cursor
                // order. anyCalendar accepts any editable calendar. primaryCalendar also needs
                // "@GMAIL.COM" in the account name, ignoring case. preferredName needs it in both
                // the account name and the display name.
                if (TextUtils.isEmpty(anyCalendar) && isEditableCalendar(infoList[i])) {
                    anyCalendar = infoList[i].displayName;
                }
                if (TextUtils.isEmpty(primaryCalendar)
                        && isEditableCalendar(infoList[i])
                        && infoList[i].accountName.toUpperCase().contains("@GMAIL.COM")) {
                    primaryCalendar = infoList[i].displayName;
                }
                if (TextUtils.isEmpty(preferredName)){
                    if (isEditableCalendar(infoList[i])
                            && infoList[i].accountName.toUpperCase().contains("@GMAIL.COM")
                            && infoList[i].displayName.toUpperCase().contains("@GMAIL.COM")) {
                        preferredName = infoList[i].displayName;
                    }

                }
                // The saved name counts as found if any loaded calendar has that display name,
                // ignoring case, whether or not that calendar is editable.
                if (! TextUtils.isEmpty(preferredCalendarName)) {
                    if (preferredCalendarName.equalsIgnoreCase(infoList[i].displayName)) {
                        foundName = true;
                    }
                }
            }
            if (! foundName) {
                if (! TextUtils.isEmpty(preferredName)) {
                    MyBasePref.setString(appContext, R.string.cxKeyDefaultCalendarName, preferredName);
                }
                else if (! TextUtils.isEmpty(primaryCalendar)) {
                    MyBasePref.setString(appContext, R.string.cxKeyDefaultCalendarName, primaryCalendar);
                }
                else if (! TextUtils.isEmpty(anyCalendar)) {
                    MyBasePref.setString(appContext, R.string.cxKeyDefaultCalendarName, anyCalendar);
                }
            }
            return (infoList == null) ? new CalendarInfo[]{} : infoList.clone();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Build the display items for the calendars.
     * @param calendars array for selection
     * @return string array for display only
     */
    public static String[] getCalendarListItemWithSelectionFlag(CalendarInfo[] calendars, boolean groupedByAccount) {
        // The output has one header for each run of the same account plus one item per calendar.
        // It must be sized with getNbrOfAccounts using the same grouping logic, or the index p
        // runs past the end.
        int calendarLength = calendars.length;
        int addSentinels = getNbrOfAccounts(calendars, groupedByAccount, calendarLength);
        String[] calendarListItem = new String[calendarLength + addSentinels];
        String accountWas = "";
        int p = 0;
        for (CalendarInfo info : calendars) {
            if (groupedByAccount && ! accountWas.equals(info.accountName)) {
                accountWas = info.accountName;
                calendarListItem[p] = accountWas;
                if (accountWas.length() > 13)
                    calendarListItem[p] = "#" + accountWas.substring(0, 12) + "...";
                else
                    calendarListItem[p] = "#" + accountWas;
                p++;
            }
            // Items start with a space, and visible calendars get a "*" mark. \r becomes U+FEFF
            // and \n becomes a space, so each item stays on one line.
            calendarListItem[p] = " " + info.toMarkedItem();
            calendarListItem[p] = calendarListItem[p].replace("\r", "\uFEFF");
            calendarListItem[p] = calendarListItem[p].replace("\n", " ");
            p++;
        }
        return calendarListItem;
    }

    /**
     * Get the selection string for instances to get, this only makes instances that are from the calendars selected.
     *
     * @param context Context
     * @param callFrom What we call from, this impacts how to get the calendar IDs.
     * @param skipCalendars do not add calendar IDs to string, e.g. when doing global search
     * @param skipGroups do not add folder names to string, e.g. when doing global search
     * @return Selection string
     */
    public static String getCalendarSelection(Context context,
                                              CxPanelHelper.CallFrom callFrom, int id,
                                              boolean skipCalendars, boolean skipGroups) {
        String selection = "";
        switch (callFrom) {
            case FROM_CX_TAB:
            case FROM_EX_PICKER:
                if (! skipCalendars) {
                    // An empty calendar condition is replaced by a test on ID -1. This way, having
                    // no calendar selected filters every instance out instead of dropping the
                    // calendar filter.
                    String calendarList = addCalendarConditions(callFrom, context, id, true);
                    if (TextUtils.isEmpty(calendarList))
                        calendarList = CalendarContract.Instances.CALENDAR_ID + "= -1";
                    selection = AxSql.addAndStatement(selection, calendarList);
                }
                if (! skipGroups) {
                    String groupList = addGroupConditions(context, id);
                    selection = AxSql.addAndStatement(selection, groupList);
                }
                break;
            // Any other caller gets "", meaning no added condition.
            default:
                break;
        }
        return selection;
    }

    /**
     * @param context Context
     * @return calendar ID, -1 if no valid ID.
     */
    public static int getDefaultCalendarId(Context context) {
        CalendarInfo[] calendars = getAllSyncCalendars(context);
        String calendarName = getDefaultCalendarName(context);
        if (! calendarName.isEmpty()) {
            for (CalendarInfo info : calendars) {
                if (info == null) continue;
                // Matching here ignores case, as the saved name itself was chosen by a
                // case-insensitive match.
                if (info.displayName.equalsIgnoreCase(calendarName))
                    return (Integer.parseInt(info.id));
            }
        }
        return -1;
    }

    public static String getDefaultCalendarName(Context context) {
        return MyBasePref.getString(context, R.string.cxKeyDefaultCalendarName, "");
    }

    /**
     * Maps a position among the enabled days (counted from 0) to its position in the dow string.
     * Example: "0111110" with filteredIndexWas 2 returns 3. It returns -1 when fewer days are
     * enabled. A value of -1 returns 0, because p==0 holds at i=0.
     */
    public static int getFilteredIndexByWeekDayIndex(String dow, int filteredIndexWas) {
        for (int i = 0, p = 0; i < dow.length(); i++) {
            if (dow.charAt(i) == '1') p++;
            if (p == filteredIndexWas + 1) return i;
        }
        return -1;
    }

    /**
     * Counts changes of account name between neighbouring entries, looking only at the first
     * calendarLength entries. For input sorted by account, this equals the number of distinct
     * accounts. Example: accounts a,a,b,a give 3.
     */
    public static int getNbrOfAccounts(final CalendarInfo[] calendars, final boolean groupedByAccount, int calendarLength) {
        if (! groupedByAccount) return 0;
        int addSentinels = 0;
        String accountWas = "";
        for (int i = 0; i < calendarLength; i++) {
            if (! accountWas.equals(calendars[i].accountName)) {
                accountWas = calendars[i].accountName;
                addSentinels++;
            }
        }
        return addSentinels;
    }

    /**
     * The inverse of getFilteredIndexByWeekDayIndex. It returns the rank of day unsortedIndex
     * among the enabled days, or -1 if that day is off. Example: "0111110" with 3 returns 2.
     */
    public static int getSortedIndexByUnsortedIndex(String dow, int unsortedIndex) {
        for (int i = 0, p = 0; i < dow.length(); i++) {
            if (dow.charAt(i) == '1') {
                if (i == unsortedIndex) return p;
                p++;
            }
        }
        return -1;
    }

    /**
     * Synchronized on the CxHelper class. It collects the event lists of one month row starting at
     * index iw, keeping only the days enabled in dow. A full row stops at dow.length or at the end
     * of the list. A partial row stops after mDaysInPartialRow days. Example: "0111110" with iw=7
     * on a 35-day month takes indexes 8 to 12.
     */
    public synchronized static List<ArrayList<Event>> getSubList(ArrayList<ArrayList<Event>> eMonthWas, CxFlexiDow flexiDow, MonthRow row, int iw) {
        List<ArrayList<Event>> eList = new ArrayList<>();
        String dow = flexiDow.getDowString();
        int max = row.is7daysPerWeek() ? Math.min(iw + dow.length(), eMonthWas.size()) : iw + row.mDaysInPartialRow;

        for (int iDow = -1; iw < max; iw++) {
            // iDow starts at -1 and is pre-incremented, so the first day checked reads dow
            // position 0.
            if (dow.charAt(++iDow) == '1' && iw < eMonthWas.size()) eList.add(eMonthWas.get(iw));
        }
        return eList;
    }

    public static CxTopicPref.MonthStyle getViewStyleInMonth(Context context, int id) {
        int styleId = CxTopicPref.getInstance(context, id).getMonthEventStyle();
        // -1 marks an unset style, which is stored as TEXT. Styles are saved by ordinal, so
        // reordering MonthStyle changes what existing saved values mean.
        if (styleId == -1) {
            styleId = CxTopicPref.MonthStyle.TEXT.ordinal();
            CxTopicPref.getInstance(context, id).setMonthEventStyle(styleId);
        }
        return CxTopicPref.MonthStyle.values()[styleId];
    }

    /**
     * Returns true if info is a visible calendar with write permission.
     * @param info Calendar info
     * @return true only if info is a visible writable calendar
     */
    public static boolean isEditableCalendar(CalendarInfo info) {
        if (info == null) return false;
        // Access levels of contributor and above, such as editor and owner, allow writing.
        return info.visible && info.accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

    public static void onClickOpenCalendarView(long initDate,
                                               FragmentActivity activity, MonthFragment.PURPOSE purpose, CxDialog.OnEventSetListener onEventSetListener) {
        // 0 means no date was given, so the picker opens at the current time.
        if (initDate == 0) {
            Calendar calendar = Calendar.getInstance();
            initDate = calendar.getTimeInMillis();
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // Any earlier picker with the same tag is dismissed so only one shows. The cast requires
        // that fragment to be a DialogFragment.
        Fragment prev = fm.findFragmentByTag(FRAG_TAG_CALENDAR_PICKER);
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        final CxDialog newFragment = CxDialog
                .newInstance(purpose, initDate, false, onEventSetListener);
        newFragment.show(activity.getSupportFragmentManager(), FRAG_TAG_CALENDAR_PICKER);
    }

    /**
     * The calendar and group wrappers share saveVisibility. The first argument selects which list
     * is edited.
     */
    public static void saveCalendarVisibility(String calendarId, boolean visibility, MyTabInterface tab) {
        saveVisibility(true, calendarId, visibility, tab);
    }

    public static void saveGroupVisibility(String groupName, boolean visibility, MyTabInterface tab) {
        saveVisibility(false, groupName, visibility, tab);
    }

    /**
     * Handles an id already in the comma list: hiding removes it and showing keeps it. An id not
     * in the list is appended only when shown. The group branch requires the tab's pref to be a CxTopicPref.
     */
    private static void saveVisibility(final boolean isCalendar, String itemId, boolean visibility, MyTabInterface tab) {
        MyTopicPrefInterface pref = tab.getTopicPref();
        String listStringWas = isCalendar ? pref.getViewCalendarList() : ((CxTopicPref) pref).getViewGroupList();
        String[] ids = listStringWas.split(",");
        List<String> theList = new ArrayList<>();
        boolean skipped = false;
        for (String k : ids) {
            // Every copy of itemId is removed when hiding and kept when showing. Other entries
            // keep their order.
            if (k.equals(itemId)) {
                skipped = true;
                if (visibility) theList.add(k);
            }
            else theList.add(k);
        }
        if (! skipped && visibility) theList.add(itemId);
        String newListString = "";
        for (int p = 0; p < theList.size(); p++) {
            if (p == 0) newListString = theList.get(p);
            else newListString = newListString + "," + theList.get(p);
        }
        Log.e(TAG, "*********" + newListString);

        // The new list is written back to the same preference it was read from.
        if (isCalendar)
            tab.getTopicPref().setViewCalendarList(newListString);
        else
            ((CxTopicPref) tab.getTopicPref()).setViewGroupList(newListString);
    }

    /**
     * @param context Context
     * @return true if executed action, false if not executed
     */
    private static boolean setAllCalendarsIfEmpty(Context context, MyTopicPrefInterface pref) {
        Boolean hasForceAllCalendar = false;
        if (TextUtils.isEmpty(pref.getViewCalendarList())) {
            String list = "";
            CalendarInfo[] calendars = getAllSyncCalendars(context);
            // Joins the IDs of every loaded calendar, including ones marked not visible. With no
            // calendars, it writes "" and still returns true.
            for (int i = 0; i < calendars.length; i++) if (i == 0) list = calendars[i].id; else list += "," + calendars[i].id;
            pref.setViewCalendarList(list);
            hasForceAllCalendar = true;
        }
        return hasForceAllCalendar;
    }

    /**
     * Wrapper class for the calendars returned by the Android System.
     */
    public static class CalendarInfo {
        public final String accountName;
        public final String displayName;
        public final String id;
        /**
         * The only mutable field: getAllCalendarsByString overwrites it with the tab's selection.
         */
        public boolean visible;
        public final int color;
        /**
         * A CalendarContract access-level value, compared in isEditableCalendar.
         */
        public final int accessLevel;
        public final boolean syncEvents;

        public CalendarInfo(String id, String account, String displayName,
                            boolean visible, int color, int accessLevel, boolean syncEvents) {
            this.accountName = account;
            this.displayName = displayName;
            this.id = id;
            this.visible = visible;
            this.color = color;
            this.accessLevel = accessLevel;
            this.syncEvents = syncEvents;
        }

        public String toMarkedItem() {
            return (visible ? "*" : "") + displayName;
        }
    }
}
