/*
 * Stores each tab's calendar view settings in shared preferences by adding an underscore and the
 * tab index to every key, so each tab keeps its own values. getInstance caches one instance per
 * tab index, and most getters and setters read or write one suffixed key through AxTools,
 * returning a fixed default when the key is unset. Enum choices are saved as their ordinals. When
 * a tab is removed, removePref copies each listed key of every later tab down one index and
 * applies all copies in a single editor commit, using the same defaults as the getters.
 */
package org.cydelin.cx;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.cydelin.myclass.MyTopicPrefInterface;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class CxTopicPref implements MyTopicPrefInterface
{
    public static final String TAG = "CxTopicPref";
    /**
     * These three day-of-week keys are public while the other keys are private; their values
     * default to a string of seven '1' characters.
     */
    public static final String PREF_AGENDA_SHOW_DOW = "cxTopicPrefAgendaShowDOW";
    public static final String PREF_MONTH_SHOW_DOW = "cxTopicPrefMonthShowDOW";
    public static final String PREF_WEEK_SHOW_DOW = "cxTopicPrefWeekShowDOW";
    public static final int NUM_OF_DAYS_PER_WEEK = 7;
    /**
     * Event style, lunar display and view style are saved as ordinals, so reordering or inserting
     * constants changes how integers already stored are read back.
     */
    public static enum MonthStyle { LIST, GRAPHICS, TEXT, GROUP_TEXT, ICON, NONE };
    public static enum EnableStyle { DISABLE, ENABLE, PARTIAL };
    public static enum ViewStyle { MONTH, WEEK, AGENDA, NONE };

    /**
     * Base key names: the stored key is the name plus an underscore and the tab index, e.g.
     * cxTopicPrefMonthRowHeight_2 for tab 2.
     */
    private static final String PREF_MONTH_DRAW_PAST_DIAGONAL     = "cxTopicPrefMonthDrawPastDiagonal";
    private static final String PREF_MONTH_DRAW_PAST_GRAY         = "cxTopicPrefMonthDrawPastGray";
    private static final String PREF_MONTH_EVENT_STYLE            = "cxTopicPrefMonthEventStyle";
    private static final String PREF_MONTH_EVENT_VISIBLE          = "cxTopicPrefMonthEventVisible";
    private static final String PREF_MONTH_FIRSTDAY_ON_TOP        = "cxTopicPrefMonthFirstDayOnTop";
    private static final String PREF_MONTH_MTH_TITLE_VISIBLE      = "cxTopicPrefMonthMthTitleVisible";
    private static final String PREF_MONTH_POP_SHOW_ALL           = "cxTopicPrefMonthPopShowAll";
    private static final String PREF_MONTH_ROW_HEIGHT             = "cxTopicPrefMonthRowHeight";
    private static final String PREF_MONTH_SCALE_CELL             = "cxTopicPrefMonthScaleRow";
    private static final String PREF_MONTH_SCROLL                 = "cxTopicPrefMonthScroll";
    private static final String PREF_MONTH_SHOW_LUNAR             = "cxTopicPrefMonthShowLunars";
    private static final String PREF_MONTH_SLIDER_POS             = "cxTopicPrefMonthSliderPos";
    private static final String PREF_MONTH_TEXT_SIZE              = "cxTopicPrefMonthTextSize";
    private static final String PREF_MONTH_WEEK_NUM_VISIBLE       = "cxTopicPrefMonthWeekNumVisible";
    private static final String PREF_MONTH_DAYS_PER_WEEK          = "cxTopicPrefMonthShowDays";
    private static final String PREF_PREFIX                       = "cxTopicPref";
    private static final String PREF_VIEW_CALENDAR                = "cxTopicPrefViewCalendar";
    private static final String PREF_VIEW_GROUP                   = "cxTopicPrefViewFolder";
    private static final String PREF_VIEW_HIDE_ICONS              = "cxTopicPrefViewHideIcons";
    private static final String PREF_VIEW_JUST_INSTALL            = "cxTopicPrefViewJustInstall";
    private static final String PREF_VIEW_STYLE                   = "cxTopicPrefViewStyle";
    private static final String PREF_VIEW_TOGGLE_ALL_CALENDARS    = "cxTopicPrefViewToggleAllCalendars";
    private static final String PREF_VIEW_TOGGLE_ALL_GROUPS       = "cxTopicPrefViewToggleAllGroups";
    private static final String PREF_WEEK_24_HOURS                = "cxTopicPrefWeek24Hours";
    private static final String PREF_WEEK_END_TIME                = "cxTopicPrefWeekEndTime";
    private static final String PREF_WEEK_SCALE_CELL              = "cxTopicPrefWeekScaleCell";
    private static final String PREF_WEEK_SHOW_DAYS               = "cxTopicPrefWeekShowDays";
    private static final String PREF_WEEK_SHOW_LUNAR              = "cxTopicPrefWeekShowLunars";
    private static final String PREF_WEEK_START_TIME              = "cxTopicPrefWeekStartTime";

    private static final boolean DEBUG = true;
    /**
     * Cache of instances keyed by tab index; getInstance only adds entries, and removePref leaves
     * the cache as it is.
     */
    private static final HashMap<Integer, CxTopicPref> mHashMap = new HashMap<>();
    /**
     * Set only by removePref and then used by the move helpers, so those helpers rely on
     * removePref having assigned both fields first.
     */
    private static SharedPreferences mPref;
    private static SharedPreferences.Editor mEditor;
    /**
     * Kept from the first getInstance call for this tab index and used to query synced calendars.
     */
    private final Context mContext;
    private final int mTabIndex;

    /**
     * Private, so instances are created only through getInstance's cache.
     */
    private CxTopicPref(Context context, int tabIndex)
    {
        mContext = context;
        mTabIndex = tabIndex;
    }

    /**
     * Returns the cached instance for tabIndex and creates it on the first request; a later call
     * with a different context still returns the instance that holds the first context.
     */
    public static CxTopicPref getInstance(Context context, int tabIndex)
    {
        Integer tabIndexObj = tabIndex;
        // The check comes before the put, so an instance already in the cache is never replaced.
        if (! mHashMap.containsKey(tabIndexObj))
            mHashMap.put(tabIndexObj, new CxTopicPref(context, tabIndex));

        return mHashMap.get(tabIndexObj);
    }

    /**
     * Tab 2 yields "_2", so PREF_VIEW_STYLE becomes cxTopicPrefViewStyle_2.
     */
    private String getSuffix()
    {
        return "_" + mTabIndex;
    }

    /**
     * Read helpers add the tab suffix and pass the default through to AxTools unchanged.
     */
    private boolean getTabIndexBoolPref(String keyStr, boolean defaultVal)
    {
        return AxTools.getPrefBoolean(keyStr + getSuffix(), defaultVal);
    }

    private int getTabIndexIntPref(String keyStr, int defaultVal)
    {
        return AxTools.getPrefInt(keyStr + getSuffix(), defaultVal);
    }

    /**
     * Queues a copy of one boolean from the fromIndex key to the toIndex key in the shared editor.
     * When the source key is unset, baseValue is written, so the destination gets the default
     * instead of keeping its old value.
     */
    private static void moveBooleanPref(String prefKey, int fromIndex, int toIndex, boolean baseValue)
    {
        mEditor.putBoolean(prefKey + "_" + toIndex, mPref.getBoolean(prefKey + "_" + fromIndex, baseValue));
    }

    /**
     * Same copy rule as moveBooleanPref, for int values.
     */
    private static void moveIntPref(String prefKey, int fromIndex, int toIndex, int baseValue)
    {
        mEditor.putInt(prefKey + "_" + toIndex, mPref.getInt(prefKey + "_" + fromIndex, baseValue));
    }

    /**
     * Same copy rule, for string values; an unset source writes baseValue.
     */
    private static void moveStrPref(String prefKey, int fromIndex, int toIndex, String baseValue)
    {
        mEditor.putString(prefKey + "_" + toIndex, mPref.getString(prefKey + "_" + fromIndex, baseValue));
    }

    // Shifts the preferences of all tabs after the removed one down by one index
    public static void removePref(int tabIndex)
    {
        // Only the presence of keys matters here: the map is used to find the highest tab index
        // that has a stored view style.
        Map allPrefs = AxTools.getPrefAll();

        int maxTabIndex = 0;
        // Scans indices 20 down to 1 and stops at the first hit, so maxTabIndex is the highest
        // index between 1 and 20 that has a view style; index 0 and indices above 20 are not
        // checked.
        for (int idx = 20; idx > 0; idx--)
        {
            if (allPrefs.containsKey(PREF_VIEW_STYLE + "_" + idx))
            {
                maxTabIndex = idx;
                break;
            }
        }
        // No later tab was found, so nothing is shifted or written.
        if (maxTabIndex == 0)
            return;

        mPref = AxTools.mPreferences;
        // Every copy goes into this one editor, and the commit at the end applies them all
        // together.
        mEditor = mPref.edit();
        int fromIndex = 0;
        // Example: with view styles stored for tabs 0 to 3 and tabIndex 1, maxTabIndex is 3 and
        // the loop copies tab 2 to 1, then tab 3 to 2. Reads go to mPref, and pending editor
        // writes do not show there before commit, so each copy reads the source tab's stored
        // value.
        for (int toIndex = tabIndex; toIndex < maxTabIndex; toIndex++)
        {
            fromIndex = toIndex + 1;
            // Only the keys listed here are shifted; keys stored under other names through the
            // public getTabIndexLongPref or getTabIndexStrPref keep their old index. Each default
            // here matches the default the matching getter uses, where such a getter exists.
            moveStrPref(PREF_AGENDA_SHOW_DOW, fromIndex, toIndex, "1111111");
            moveStrPref(PREF_MONTH_SHOW_DOW, fromIndex, toIndex, "1111111");
            moveBooleanPref(PREF_MONTH_FIRSTDAY_ON_TOP, fromIndex, toIndex, false);
            moveBooleanPref(PREF_MONTH_WEEK_NUM_VISIBLE, fromIndex, toIndex, false);
            moveBooleanPref(PREF_MONTH_EVENT_VISIBLE, fromIndex, toIndex, true);
            moveIntPref(PREF_MONTH_ROW_HEIGHT, fromIndex, toIndex, -1);
            moveIntPref(PREF_MONTH_TEXT_SIZE, fromIndex, toIndex, 3);
            moveIntPref(PREF_MONTH_EVENT_STYLE, fromIndex, toIndex, MonthStyle.TEXT.ordinal());
            moveIntPref(PREF_MONTH_SHOW_LUNAR, fromIndex, toIndex, EnableStyle.DISABLE.ordinal());
            moveIntPref(PREF_MONTH_SCALE_CELL, fromIndex, toIndex, 1);
            moveIntPref(PREF_MONTH_SLIDER_POS, fromIndex, toIndex, -2);
            moveBooleanPref(PREF_MONTH_SCROLL, fromIndex, toIndex, true);
            moveBooleanPref(PREF_MONTH_POP_SHOW_ALL, fromIndex, toIndex, false);
            moveBooleanPref(PREF_MONTH_DRAW_PAST_DIAGONAL, fromIndex, toIndex, false);
            moveBooleanPref(PREF_MONTH_DRAW_PAST_GRAY, fromIndex, toIndex, true);
            moveBooleanPref(PREF_MONTH_MTH_TITLE_VISIBLE, fromIndex, toIndex, true);
            moveIntPref(PREF_VIEW_STYLE, fromIndex, toIndex, ViewStyle.MONTH.ordinal());
            moveStrPref(PREF_VIEW_CALENDAR, fromIndex, toIndex, "");
            moveBooleanPref(PREF_VIEW_TOGGLE_ALL_CALENDARS, fromIndex, toIndex, true);
            moveBooleanPref(PREF_VIEW_TOGGLE_ALL_GROUPS, fromIndex, toIndex, true);
            moveStrPref(PREF_VIEW_GROUP, fromIndex, toIndex, "");
            moveStrPref(PREF_VIEW_HIDE_ICONS, fromIndex, toIndex, "");
            moveIntPref(PREF_MONTH_DAYS_PER_WEEK, fromIndex, toIndex, NUM_OF_DAYS_PER_WEEK);
            moveBooleanPref(PREF_VIEW_JUST_INSTALL, fromIndex, toIndex, true);
            moveStrPref(PREF_WEEK_SHOW_DOW, fromIndex, toIndex, "1111111");
            moveIntPref(PREF_WEEK_SHOW_DAYS, fromIndex, toIndex, NUM_OF_DAYS_PER_WEEK);
            moveIntPref(PREF_WEEK_START_TIME, fromIndex, toIndex, 7);
            moveIntPref(PREF_WEEK_END_TIME, fromIndex, toIndex, 23);
            moveIntPref(PREF_WEEK_SHOW_LUNAR, fromIndex, toIndex, EnableStyle.DISABLE.ordinal());
            moveBooleanPref(PREF_WEEK_SCALE_CELL, fromIndex, toIndex, false);
            moveBooleanPref(PREF_WEEK_24_HOURS, fromIndex, toIndex, false);
        }
        // commit applies every queued copy at once.
        mEditor.commit();
    }

    private void setTabIndexBoolPref(String keyStr, boolean newValue)
    {
        AxTools.setPrefBoolean(keyStr + getSuffix(), newValue);
    }

    private void setTabIndexIntPref(String keyStr, int newValue)
    {
        AxTools.setPrefInt(keyStr + getSuffix(), newValue);
    }

    private void setTabIndexStrPref(String keyStr, String newValue)
    {
        AxTools.setPrefStr(keyStr + getSuffix(), newValue);
    }

    /**
     * Maps a raw index to MONTH, WEEK or AGENDA; every other value, including NONE's own ordinal 3
     * and negative numbers, gives NONE. getViewStyle falls back to MONTH instead.
     */
    public static ViewStyle viewStyleIndex2ViewStyle(int styleIndex)
    {
        if (styleIndex == ViewStyle.MONTH.ordinal())
            return ViewStyle.MONTH;
        if (styleIndex == ViewStyle.WEEK.ordinal())
            return ViewStyle.WEEK;
        if (styleIndex == ViewStyle.AGENDA.ordinal())
            return ViewStyle.AGENDA;

        return ViewStyle.NONE;
    }

    public String getAgendaShowDow()
    {
        return getTabIndexStrPref(PREF_AGENDA_SHOW_DOW, "1111111");
    }

    public int getMonthDaysPerWeek()
    {
        return getTabIndexIntPref(PREF_MONTH_DAYS_PER_WEEK, NUM_OF_DAYS_PER_WEEK);
    }

    public boolean getMonthDrawPastDiagonal()
    {
        return getTabIndexBoolPref(PREF_MONTH_DRAW_PAST_DIAGONAL, false);
    }

    public boolean getMonthDrawPastGray()
    {
        return getTabIndexBoolPref(PREF_MONTH_DRAW_PAST_GRAY, true);
    }

    public int getMonthEventStyle()
    {
        return getTabIndexIntPref(PREF_MONTH_EVENT_STYLE, MonthStyle.TEXT.ordinal());
    }

    public boolean getMonthFirstDayOnTop()
    {
        return getTabIndexBoolPref(PREF_MONTH_FIRSTDAY_ON_TOP, false);
    }

    public boolean getMonthMthTitleVisible()
    {
        return getTabIndexBoolPref(PREF_MONTH_MTH_TITLE_VISIBLE, true);
    }

    public int getMonthRowHeight()
    {
        return getTabIndexIntPref(PREF_MONTH_ROW_HEIGHT, -1);
    }

    public int getMonthScaleCell()
    {
        return getTabIndexIntPref(PREF_MONTH_SCALE_CELL, 1);
    }

    public String getMonthShowDow()
    {
        return getTabIndexStrPref(PREF_MONTH_SHOW_DOW, "1111111");
    }

    public int getMonthShowLunar()
    {
        return getTabIndexIntPref(PREF_MONTH_SHOW_LUNAR, EnableStyle.DISABLE.ordinal());
    }

    public int getMonthSliderPos()
    {
        return getTabIndexIntPref(PREF_MONTH_SLIDER_POS, -2);
    }

    public int getMonthTextRatioIndex()
    {
        return getTabIndexIntPref(PREF_MONTH_TEXT_SIZE, 3);
    }

    /**
     * Turns the stored size index into a text scale factor: 0 gives 1.5, 1 gives 1.3, 2 gives
     * 1.15, 4 gives 0.85, 5 gives 0.7 and 6 gives 0.5. The default 3 and any other value give 1.0.
     */
    public float getMonthTextRatioValue()
    {
        float ratio = 1.0f;
        int index = getMonthTextRatioIndex();
        switch (index)
        {
            case 0:
                ratio = 1.5f;
                break;
            case 1:
                ratio = 1.3f;
                break;
            case 2:
                ratio = 1.15f;
                break;
            case 4:
                ratio = 0.85f;
                break;
            case 5:
                ratio = 0.7f;
                break;
            case 6:
                ratio = 0.5f;
                break;
        }
        return ratio;
    }

    public boolean getMonthWeekNumVisible()
    {
        return getTabIndexBoolPref(PREF_MONTH_WEEK_NUM_VISIBLE, false);
    }

    /**
     * The panel toggle and the view toggle share one stored key, so changing either one changes
     * both.
     */
    public boolean getPanelToggleAllCalendars()
    {
        return getViewToggleAllCalendars();
    }

    /**
     * General accessors that add the tab suffix to any key name the caller supplies.
     */
    public long getTabIndexLongPref(String keyStr, long defaultVal)
    {
        return AxTools.getPrefLong(keyStr + getSuffix(), defaultVal);
    }

    public int getTabIndexNbr()
    {
        return mTabIndex;
    }

    public String getTabIndexStrPref(String keyStr, String defaultVal)
    {
        return AxTools.getPrefStr(keyStr + getSuffix(), defaultVal);
    }

    /**
     * When the all-calendars toggle is on, ignores the stored list and returns the IDs of every
     * synced calendar; otherwise it returns the stored list.
     */
    @Override
    public String getViewCalendarList()
    {
        String calendarIds = "";
        if (getViewToggleAllCalendars())
        {
            CxHelper.CalendarInfo[] calendars = CxHelper.getAllSyncCalendars(mContext);
            for (CxHelper.CalendarInfo calendarInfo: calendars)
                calendarIds += "," + calendarInfo.id;

            int length = calendarIds.length();
            // With no synced calendars the string stays empty and is returned as it is.
            if (length > 0)
                calendarIds = calendarIds.substring(1);
        }
        else
        {
            calendarIds = getTabIndexStrPref(PREF_VIEW_CALENDAR, "");
            // A stored list that starts with a comma is trimmed and written back, so later reads
            // get the trimmed value without another write.
            if (calendarIds.startsWith(","))
            {
                calendarIds = calendarIds.substring(1);
                setViewCalendarList(calendarIds);
            }
        }
        return calendarIds;
    }

    public String getViewGroupList()
    {
        return getTabIndexStrPref(PREF_VIEW_GROUP, "");
    }

    public String getViewHideIconsList()
    {
        return getTabIndexStrPref(PREF_VIEW_HIDE_ICONS, "");
    }

    @Override
    public Boolean getViewJustInstall()
    {
        return getTabIndexBoolPref(PREF_VIEW_JUST_INSTALL, true);
    }

    public ViewStyle getViewStyle()
    {
        // Every read is logged with the tab index.
        int styleIndex = getTabIndexIntPref(PREF_VIEW_STYLE, ViewStyle.MONTH.ordinal());
        AxDebug.info(this, " tabIndex=" + mTabIndex + " getViewStyle=" + styleIndex);
        // A stored value at or above the number of constants falls back to MONTH, e.g. stored 2
        // gives AGENDA and stored 7 gives MONTH; a stored 3 gives NONE.
        return styleIndex < ViewStyle.values().length ? ViewStyle.values()[styleIndex] : ViewStyle.MONTH;
    }

    public int getViewStyleIndex()
    {
        int viewStyleIndex = getTabIndexIntPref(PREF_VIEW_STYLE, ViewStyle.MONTH.ordinal());
        AxDebug.info(this, " tabIndex=" + mTabIndex + " getViewStyle=" + viewStyleIndex);
        // Same range rule as getViewStyle, but returns the int: 1 stays 1 and 9 becomes MONTH's
        // ordinal 0.
        return viewStyleIndex < ViewStyle.values().length ? viewStyleIndex : ViewStyle.MONTH.ordinal();
    }

    public boolean getViewToggleAllCalendars()
    {
        return getTabIndexBoolPref(PREF_VIEW_TOGGLE_ALL_CALENDARS, true);
    }

    public boolean getViewToggleAllGroups()
    {
        return getTabIndexBoolPref(PREF_VIEW_TOGGLE_ALL_GROUPS, true);
    }

    public boolean getWeek24Hours()
    {
        return getTabIndexBoolPref(PREF_WEEK_24_HOURS, false);
    }

    public int getWeekEndTime()
    {
        return getTabIndexIntPref(PREF_WEEK_END_TIME, 23);
    }

    public boolean getWeekScaleCell()
    {
        return getTabIndexBoolPref(PREF_WEEK_SCALE_CELL, false);
    }

    public int getWeekShowDays()
    {
        return getTabIndexIntPref(PREF_WEEK_SHOW_DAYS, NUM_OF_DAYS_PER_WEEK);
    }

    public String getWeekShowDow()
    {
        return getTabIndexStrPref(PREF_WEEK_SHOW_DOW, "1111111");
    }

    public int getWeekShowLunar()
    {
        return getTabIndexIntPref(PREF_WEEK_SHOW_LUNAR, EnableStyle.DISABLE.ordinal());
    }

    public int getWeekStartTime()
    {
        return getTabIndexIntPref(PREF_WEEK_START_TIME, 7);
    }

    public void setAgendaShowDow(String agendaShowDow)
    {
        setTabIndexStrPref(PREF_AGENDA_SHOW_DOW, agendaShowDow);
    }

    /**
     * The stored value is read back by getMonthDaysPerWeek, which defaults to seven when the key
     * is unset.
     */
    public void setMonthDaysPerWeek(int daysPerWeek)
    {
        setTabIndexIntPref(PREF_MONTH_DAYS_PER_WEEK, daysPerWeek);
    }

    public void setMonthDrawPastDiagonal(boolean value)
    {
        setTabIndexBoolPref(PREF_MONTH_DRAW_PAST_DIAGONAL, value);
    }

    public void setMonthDrawPastGray(boolean value)
    {
        setTabIndexBoolPref(PREF_MONTH_DRAW_PAST_GRAY, value);
    }

    /**
     * Stored as a raw int; getMonthEventStyle returns MonthStyle.TEXT's ordinal when the key is
     * unset.
     */
    public void setMonthEventStyle(int eventStyle)
    {
        setTabIndexIntPref(PREF_MONTH_EVENT_STYLE, eventStyle);
    }

    public void setMonthFirstDayOnTop(boolean value)
    {
        setTabIndexBoolPref(PREF_MONTH_FIRSTDAY_ON_TOP, value);
    }

    public void setMonthMthTitleVisible(boolean value)
    {
        setTabIndexBoolPref(PREF_MONTH_MTH_TITLE_VISIBLE, value);
    }

    public void setMonthRowHeight(int rowHeight)
    {
        setTabIndexIntPref(PREF_MONTH_ROW_HEIGHT, rowHeight);
    }

    /**
     * Values 2, 3 and 4 become a scale of 1 with a row height of -1, -2 or -3, e.g. 3 stores row
     * height -2 and scale 1. Any other value is stored as given and leaves the row height
     * unchanged.
     */
    public void setMonthScaleCell(int value)
    {
        if (value == 2)
        {
            setMonthRowHeight(-1);
            value = 1;
        }
        else if (value == 3)
        {
            setMonthRowHeight(-2);
            value = 1;
        }
        else if (value == 4)
        {
            setMonthRowHeight(-3);
            value = 1;
        }
        setTabIndexIntPref(PREF_MONTH_SCALE_CELL, value);
    }

    public void setMonthShowDow(String monthShowDow)
    {
        setTabIndexStrPref(PREF_MONTH_SHOW_DOW, monthShowDow);
    }

    /**
     * Holds an EnableStyle ordinal as an int; DISABLE's ordinal is returned when the key is unset.
     */
    public void setMonthShowLunar(int lunar)
    {
        setTabIndexIntPref(PREF_MONTH_SHOW_LUNAR, lunar);
    }

    public void setMonthSliderPos(int pos)
    {
        setTabIndexIntPref(PREF_MONTH_SLIDER_POS, pos);
    }

    /**
     * getMonthTextRatioValue reads this index, and values outside 0 to 6 give a ratio of 1.0.
     */
    public void setMonthTextRatioIndex(int index)
    {
        setTabIndexIntPref(PREF_MONTH_TEXT_SIZE, index);
    }

    public void setMonthWeekNumVisible(boolean weekNumVisible)
    {
        setTabIndexBoolPref(PREF_MONTH_WEEK_NUM_VISIBLE, weekNumVisible);
    }

    public void setPanelToggleAllCalendars(boolean value)
    {
        setViewToggleAllCalendars(value);
    }

    /**
     * Write counterpart of getTabIndexLongPref, with the same tab suffix added to the caller's
     * key.
     */
    public void setTabIndexLongPref(String keyStr, long newValue)
    {
        AxTools.setPrefLong(keyStr + getSuffix(), newValue);
    }

    @Override
    public void setViewCalendarList(String calendarIds)
    {
        // Used by getViewCalendarList to write back a list after trimming its leading comma.
        setTabIndexStrPref(PREF_VIEW_CALENDAR, calendarIds);
    }

    public void setViewGroupList(String groupIds)
    {
        setTabIndexStrPref(PREF_VIEW_GROUP, groupIds);
    }

    public void setViewHideIconsList(String appIds)
    {
        setTabIndexStrPref(PREF_VIEW_HIDE_ICONS, appIds);
    }

    /**
     * A null value throws NullPointerException when it is unboxed into the boolean parameter of
     * setTabIndexBoolPref.
     */
    @Override
    public void setViewJustInstall(Boolean value)
    {
        setTabIndexBoolPref(PREF_VIEW_JUST_INSTALL, value);
    }

    /**
     * Stores the raw index as given; getViewStyle and getViewStyleIndex map values at or above the
     * number of constants back to MONTH when reading.
     */
    public void setViewStyleIndex(int viewStyleIndex)
    {
        AxDebug.info(this, " tabIndex=" + mTabIndex + " setViewStyleIndex=" + viewStyleIndex);
        setTabIndexIntPref(PREF_VIEW_STYLE, viewStyleIndex);
    }

    public void setViewToggleAllCalendars(boolean value)
    {
        setTabIndexBoolPref(PREF_VIEW_TOGGLE_ALL_CALENDARS, value);
    }

    public void setViewToggleAllGroups(boolean value)
    {
        setTabIndexBoolPref(PREF_VIEW_TOGGLE_ALL_GROUPS, value);
    }

    public void setWeek24Hours(boolean allDaysOnOneScreen)
    {
        setTabIndexBoolPref(PREF_WEEK_24_HOURS, allDaysOnOneScreen);
    }

    public void setWeekEndTime(int endTime)
    {
        setTabIndexIntPref(PREF_WEEK_END_TIME, endTime);
    }

    public void setWeekScaleCell(boolean scalesToFit)
    {
        setTabIndexBoolPref(PREF_WEEK_SCALE_CELL, scalesToFit);
    }

    public void setWeekShowDays(int days)
    {
        setTabIndexIntPref(PREF_WEEK_SHOW_DAYS, days);
    }

    public void setWeekShowDow(String weekShowDow)
    {
        setTabIndexStrPref(PREF_WEEK_SHOW_DOW, weekShowDow);
    }

    /**
     * Holds an EnableStyle ordinal, the same way as the month lunar setting.
     */
    public void setWeekShowLunar(int lunar)
    {
        setTabIndexIntPref(PREF_WEEK_SHOW_LUNAR, lunar);
    }

    /**
     * Start and end times are stored separately; when unset, getWeekStartTime returns 7 and
     * getWeekEndTime returns 23.
     */
    public void setWeekStartTime(int startTime)
    {
        setTabIndexIntPref(PREF_WEEK_START_TIME, startTime);
    }
}
