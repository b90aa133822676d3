/*
 * Looks up a holiday name for a date from the string-array resource of the region saved in
 * preferences. getHolidayText loads holidayMap on first use. The map is reused until clear()
 * discards it, so the next lookup reloads it for the current region. getCities lists the region
 * display names, which are taken from the first element of each region array.
 */
package org.cydelin.cx;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;

public class CxHoliday {
    private final static int    NONE              = 0;
    private final static int    HOLIDAY_HONGKONG  = 1;
    private final static int    HOLIDAY_TAIWAN    = 2;
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
    // {holiday code, string array resource, display name}
    private static final Object[][] cities = {
            {HOLIDAY_HONGKONG, R.array.hongkong, ""},
            {HOLIDAY_TAIWAN,  R.array.taiwan, ""},
    };
    private static Map<String, String> holidayMap; // key: yyyyMMdd, value: name

    public static void clear() {
        holidayMap = null;
    }

    public static String[] getCities(Context context) {
        Object[][] listObj = getHolidaysCities(context);
        // "---" sits at index 0 and region i+1 follows it, so each list position equals that
        // region's holiday code, with 0 meaning none.
        String[] list = new String[listObj.length+1];
        list[0] = "---";
        for(int i=0; i<listObj.length; i++)
            list[i+1] = listObj[i][2].toString();
        return list;
    }

    private static String[] getHolidayListByDefaultCode(Context context) {
        String[] citySet = null;
        // Codes other than 1 or 2 also yield null, meaning no holidays.
        int holiday = MyBasePref.getInt(context, R.string.cxKeyShowHoliday,  0);

        // Get holiday database from country setting
        if (holiday == 0) return null;
        if (holiday == HOLIDAY_HONGKONG) citySet = context.getResources().getStringArray(R.array.hongkong);
        else if (holiday == HOLIDAY_TAIWAN) citySet = context.getResources().getStringArray(R.array.taiwan);
        return citySet;
    }

    public static String getHolidayText(Context context, Calendar cal) {

        if (holidayMap == null)
            getHolidaysCityNames(context);

        String key = sdfDate.format(cal.getTime()); //yyyyMMdd

        if (holidayMap.containsKey(key))
            return holidayMap.get(key);

        return "";
    }

    private static Object[][] getHolidaysCities(Context context) {
        // Only the first entry is checked to decide whether the names are already loaded.
        if (cities[0][2].equals("")) setCities(context);
        return cities;
    }

    /**
     * Load the holidays of the selected region into the holiday map.
     * @param context context
     */
    public static void getHolidaysCityNames(Context context) {
        // The map is replaced before loading, so no region selected leaves an empty map rather
        // than null.
        holidayMap = new HashMap<>();

        String[] holidayStrings;
        holidayStrings = getHolidayListByDefaultCode(context);
        if (holidayStrings == null) {
            return;
        }

        // skip index 0
        int i = 1;

        // each entry: 8-digit date, one separator character, then the holiday name
        while (i < holidayStrings.length) {
            // Keys are dates in yyyyMMdd format, matching sdfDate. A date listed twice keeps its
            // last name.
            holidayMap.put(holidayStrings[i].substring(0, 8), holidayStrings[i].substring(9));
            i++;
        }
    }

    public static void setCities(Context context) {
        for (int i = 0; i < cities.length; i++) {
            String[] cityArray = context.getResources().getStringArray((int) cities[i][1]);
            cities[i][2] = cityArray[0];
        }
    }
}
