/*
 * Shared constants: a preference key, an action bar switch, a week count and query flag values.
 */
package org.cydelin.cx;

public class CxConst {
    public static final String PREF_TAB_CALENDAR_INDEX = "cxPrefTabCalendarIndex";

    public static final boolean WITH_DARK_ACTIONBAR = true;

    public static final int MONTH_BOUNCE_BACK_WITHIN_WEEKS = 3;

    /**
     * Flags are distinct powers of two, so OR-ing them stays separable; zero means none set.
     */
    public static final int QUERY_FLAG_NONE = 0;
    public static final int QUERY_FLAG_WEEK_DOW = 2;
    public static final int QUERY_FLAG_ALL_CALENDARS = 4;
    public static final int QUERY_FLAG_ALL_GROUPS = 8;
}
