package org.cydelin.cx;

import java.util.Calendar;

/**
 * The Chinese lunar date of a day, from the published lunar-year table for 1900 to 2100.
 * Days outside that range have no lunar date: the texts are "" and the day number is 0.
 */
public class MyChineseCalendar {
    /**
     * One entry per lunar year from 1900: bits 15..4 tell whether months 1..12 have 30 days,
     * bits 3..0 give the leap month (0 for none) and bit 16 whether that leap month has 30 days.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
            0x0d520};                                                                                  // 2100
    private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DAY_UNITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final String LEAP = "閏";
    /** Julian day of 1900-01-31, the first day of lunar year 1900. */
    private static final int BASE_JULIAN_DAY = 2415051;

    private final Calendar mCalendar;
    private int mLunarMonth;   // 1..12, 0 when out of range
    private int mLunarDay;     // 1..30, 0 when out of range
    private boolean mIsLeapMonth;

    public MyChineseCalendar(Calendar cal) {
        mCalendar = (Calendar) cal.clone();
        compute();
    }

    private static int leapMonth(int year) {
        return LUNAR_INFO[year - 1900] & 0xf;
    }

    private static int leapDays(int year) {
        if (leapMonth(year) == 0) return 0;
        return (LUNAR_INFO[year - 1900] & 0x10000) != 0 ? 30 : 29;
    }

    private static int monthDays(int year, int month) {
        return (LUNAR_INFO[year - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static int yearDays(int year) {
        int sum = 348;
        for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
            if ((LUNAR_INFO[year - 1900] & bit) != 0) sum++;
        }
        return sum + leapDays(year);
    }

    private void compute() {
        int offset = julianDay(mCalendar) - BASE_JULIAN_DAY;
        if (offset < 0) return;
        int year = 1900;
        while (year <= 2100 && offset >= yearDays(year)) {
            offset -= yearDays(year);
            year++;
        }
        if (year > 2100) return;
        int leap = leapMonth(year);
        for (int month = 1; month <= 12; month++) {
            int days = monthDays(year, month);
            if (offset < days) {
                mLunarMonth = month;
                mLunarDay = offset + 1;
                return;
            }
            offset -= days;
            // The leap month follows the regular month of the same number.
            if (month == leap) {
                if (offset < leapDays(year)) {
                    mLunarMonth = month;
                    mLunarDay = offset + 1;
                    mIsLeapMonth = true;
                    return;
                }
                offset -= leapDays(year);
            }
        }
    }

    private static int julianDay(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    /**
     * @return the lunar day as text, e.g. "初一", "十五", "廿三", "三十"
     */
    public String ccDay() {
        if (mLunarDay == 0) return "";
        if (mLunarDay == 10) return "初十";
        if (mLunarDay == 20) return "二十";
        if (mLunarDay == 30) return "三十";
        return DAY_TENS[mLunarDay / 10] + DAY_UNITS[(mLunarDay - 1) % 10];
    }

    /**
     * @return the lunar day of the month, 1 to 30
     */
    public int ccDayNumber() {
        return mLunarDay;
    }

    /**
     * @return the lunar month name without "月", e.g. "正", "十二" or "閏四"
     */
    public String ccMonth() {
        if (mLunarMonth == 0) return "";
        return (mIsLeapMonth ? LEAP : "") + MONTH_NAMES[mLunarMonth - 1];
    }

    /**
     * @return the lunar month and day, e.g. "四月十五"
     */
    public String ccMonthDay() {
        if (mLunarMonth == 0) return "";
        return ccMonth() + "月" + ccDay();
    }

    /**
     * @return the lunar month and day in digits, e.g. "4/15" or "閏4/15"
     */
    public String ccMonthDayNumber() {
        if (mLunarMonth == 0) return "";
        return (mIsLeapMonth ? LEAP : "") + mLunarMonth + "/" + mLunarDay;
    }

    /**
     * @return the solar term on this date, or ""
     */
    public String ccSolar() {
        return MyCalendarLunar.Solar.getSolarTerm(mCalendar);
    }
}
