package org.cydelin.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time, date text and colour helpers of the calendar views.
 */
public class Utils {
    private static final float SATURATION_ADJUST = 1.3f;
    private static final float INTENSITY_ADJUST = 0.8f;
    /**
     * A declined event is drawn with its colour at this alpha over white.
     */
    private static final int DECLINED_EVENT_ALPHA = 0x66;
    private static final int MINUTES_PER_DAY = 24 * 60;

    private Utils() {
    }

    /**
     * Formats a date range in the home time zone, or in UTC when flags has FORMAT_UTC (all-day
     * events are stored in UTC).
     */
    public static String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
        String tz = (flags & DateUtils.FORMAT_UTC) != 0 ? "UTC" : getTimeZone(context, null);
        StringBuilder sb = new StringBuilder(50);
        Formatter formatter = new Formatter(sb, Locale.getDefault());
        return DateUtils.formatDateRange(context, formatter, startMillis, endMillis, flags, tz).toString();
    }

    /**
     * The id of the time zone the calendar is shown in.
     */
    public static String getTimeZone(Context context, Runnable callback) {
        return TimeZoneUtils.getTimeZone(context, callback);
    }

    /**
     * The colour an event is drawn with: its own colour, a little more saturated and darker.
     */
    public static int getDisplayColorFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * SATURATION_ADJUST, 1.0f);
        hsv[2] = hsv[2] * INTENSITY_ADJUST;
        return Color.HSVToColor(hsv);
    }

    /**
     * The colour of a declined event: the colour faded towards white.
     */
    public static int getDeclinedColorFromColor(int color) {
        int a = DECLINED_EVENT_ALPHA;
        int r = (Color.red(color) * a + 0xff * (0xff - a)) / 0xff;
        int g = (Color.green(color) * a + 0xff * (0xff - a)) / 0xff;
        int b = (Color.blue(color) * a + 0xff * (0xff - a)) / 0xff;
        return Color.rgb(r, g, b);
    }

    /**
     * The start time an intent asks for: EXTRA_EVENT_BEGIN_TIME, else a
     * content://com.android.calendar/time/millis uri, else now.
     */
    public static long timeFromIntentInMillis(Intent intent) {
        long millis = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
        Uri data = intent.getData();
        if (millis == -1 && data != null && data.isHierarchical()) {
            List<String> path = data.getPathSegments();
            if (path.size() == 2 && path.get(0).equals("time")) {
                try {
                    millis = Long.parseLong(data.getLastPathSegment());
                } catch (NumberFormatException e) {
                    millis = -1;
                }
            }
        }
        if (millis <= 0) {
            millis = System.currentTimeMillis();
        }
        return millis;
    }

    /**
     * Builds the vertical strands that show when each day of a week row is busy. dayXs holds the
     * x of each day's strand; the day's 24 hours run from top to bottom, and no segment is
     * shorter than minLength. All-day events get one segment of minLength just above top.
     * Returns, per display colour, the line points (x0, y0, x1, y1, ...) as Canvas.drawLines
     * takes them.
     */
    public static HashMap<Integer, float[]> createDNAStrands(int firstJulianDay, ArrayList<Event> events, int top,
                                                             int bottom, int minLength, int[] dayXs, Context context) {
        HashMap<Integer, ArrayList<Float>> lines = new HashMap<>();
        int numDays = dayXs.length;
        int height = bottom - top;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(getTimeZone(context, null)));
        for (Event event : events) {
            int color = getDisplayColorFromColor(event.color);
            ArrayList<Float> points = lines.get(color);
            if (points == null) {
                points = new ArrayList<>();
                lines.put(color, points);
            }
            int startMinute = 0;
            int endMinute = MINUTES_PER_DAY;
            if (!event.allDay) {
                calendar.setTimeInMillis(event.startMillis);
                startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                calendar.setTimeInMillis(event.endMillis);
                endMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            }
            int firstDay = Math.max(event.startDay - firstJulianDay, 0);
            int lastDay = Math.min(event.endDay - firstJulianDay, numDays - 1);
            for (int day = firstDay; day <= lastDay; day++) {
                float x = dayXs[day];
                float y0;
                float y1;
                if (event.allDay) {
                    y0 = top - 1 - minLength;
                    y1 = top - 1;
                } else {
                    int from = (day + firstJulianDay == event.startDay) ? startMinute : 0;
                    int to = (day + firstJulianDay == event.endDay) ? endMinute : MINUTES_PER_DAY;
                    y0 = top + height * from / (float) MINUTES_PER_DAY;
                    y1 = top + height * to / (float) MINUTES_PER_DAY;
                    if (y1 - y0 < minLength) {
                        y1 = Math.min(y0 + minLength, bottom);
                        y0 = y1 - minLength;
                    }
                }
                points.add(x);
                points.add(y0);
                points.add(x);
                points.add(y1);
            }
        }
        HashMap<Integer, float[]> strands = new HashMap<>();
        for (Integer color : lines.keySet()) {
            ArrayList<Float> points = lines.get(color);
            float[] array = new float[points.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = points.get(i);
            }
            strands.put(color, array);
        }
        return strands;
    }
}
