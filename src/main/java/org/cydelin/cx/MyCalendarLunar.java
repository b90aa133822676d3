package org.cydelin.cx;

import java.util.Calendar;

/**
 * Chinese calendar helpers shared by the month view and the widgets.
 */
public class MyCalendarLunar {

    /**
     * The 24 solar terms: a term falls on the day (in China time, UTC+8) during which the apparent
     * longitude of the sun reaches a multiple of 15 degrees. The longitude comes from the
     * low-precision solar formula of the astronomical almanac (about 0.01 degree).
     */
    public static class Solar {
        // Term names by longitude: index k is the term at k * 15 degrees, starting at the spring
        // equinox.
        private static final String[] SOLAR_TERMS = {
                "春分", "清明", "穀雨", "立夏", "小滿", "芒種",
                "夏至", "小暑", "大暑", "立秋", "處暑", "白露",
                "秋分", "寒露", "霜降", "立冬", "小雪", "大雪",
                "冬至", "小寒", "大寒", "立春", "雨水", "驚蟄"};

        /**
         * Apparent longitude of the sun in degrees (0 to 360) at the given Julian date.
         */
        static double sunLongitude(double jd) {
            double t = (jd - 2451545.0) / 36525.0;
            double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
            double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
            double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                    + (0.019993 - 0.000101 * t) * Math.sin(2 * m)
                    + 0.000289 * Math.sin(3 * m);
            double omega = Math.toRadians(125.04 - 1934.136 * t);
            double lambda = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
            lambda = lambda % 360.0;
            return lambda < 0 ? lambda + 360.0 : lambda;
        }

        /**
         * @return the name of the solar term falling on the date of cal, or "" if there is none
         */
        public static String getSolarTerm(Calendar cal) {
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int a = (14 - month) / 12;
            int y = year + 4800 - a;
            int m = month + 12 * a - 3;
            int jdn = day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
            // Midnight at the start of the day in China time: Julian dates begin at noon UTC.
            double dayStart = jdn - 0.5 - 8.0 / 24.0;
            int k1 = (int) (sunLongitude(dayStart) / 15.0);
            int k2 = (int) (sunLongitude(dayStart + 1) / 15.0);
            if (k1 == k2) {
                return "";
            }
            return SOLAR_TERMS[k2 % 24];
        }
    }
}
