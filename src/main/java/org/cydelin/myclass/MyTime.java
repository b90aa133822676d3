/*
 * Static helpers around java.util.Calendar. They format and parse date strings, convert UTC times
 * to local times, map Gregorian dates to and from integer Julian day numbers, and number weeks.
 * Every field and method is static, though the class extends GregorianCalendar. The Julian path
 * runs through ymd2Julian and julianToYmd, which feed calendarToJulian, julianToCalendar, the
 * epoch week count and getFirstJulianDayOfWeek. The static formats and the utcCalendar and
 * localCalendar objects are shared state: the utc2local overloads reset and overwrite them on each
 * call, and several methods also move the Calendar passed in.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.cydelin.calendar.Utils;
import org.cydelin.share.AxDebug;

public class MyTime extends GregorianCalendar {

	/**
	 * These shared formats use Locale.US and the default time zone, so names from EEE stay English
	 * on any device.
	 */
	public static final SimpleDateFormat sdfEEE = new SimpleDateFormat(
			"EEE", Locale.US);
	public static final SimpleDateFormat sdfYYYYMMDDHHMMSS = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.US);
	public static final SimpleDateFormat sdf_YYYYMM = new SimpleDateFormat(
			"yyyy-MM",Locale.US);
	public static final SimpleDateFormat sdf_MMDD = new SimpleDateFormat(
			"MM/dd", Locale.US);
	public static final SimpleDateFormat sdf_YYYYMMDD = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat sdf_YYYYMMDDHHMM = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm",Locale.US);
	public static final SimpleDateFormat sdf_HMM = new SimpleDateFormat("H:mm",
			Locale.US);

	/**
	 * The pattern starts with a space, so 14:05 formats as " 14:05".
	 */
	public static final SimpleDateFormat sdf_HHMM = new SimpleDateFormat(
			" HH:mm", Locale.US);

	/**
	 * No locale is given, so the weekday from EEE follows the default locale, unlike the US
	 * formats above.
	 */
	private static final SimpleDateFormat sdfYYYYMMDDEEE=new SimpleDateFormat("yyyy.MM.dd EEE" );;
	public static final SimpleDateFormat sdfYYYYMMDD=new SimpleDateFormat("yyyyMMdd" ,Locale.US);;

	/**
	 * These hide Calendar's inherited SUNDAY to SATURDAY, which run 1 to 7, so inside this class
	 * SUNDAY is 0. Methods below that compare with DAY_OF_WEEK expect Calendar's 1 to 7 values
	 * instead.
	 */
	public static final int SUNDAY = 0;
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAY = 3;
	public static final int THURSDAY = 4;
	public static final int FRIDAY = 5;
	public static final int SATURDAY = 6;    
    
	/**
	 * It has the same pattern as sdfYYYYMMDDHHMMSS but is a separate object, so the utc2local
	 * overloads can set it to UTC without changing the zone of the local format.
	 */
	private static final SimpleDateFormat utcFormat = new SimpleDateFormat(
			MyTime.sdfYYYYMMDDHHMMSS.toPattern(), Locale.US);

	/**
	 * The utc2local overloads reuse this object, and each call overwrites its time.
	 */
	private static final Calendar utcCalendar = Calendar
			.getInstance(TimeZone.getTimeZone("UTC"));
	private static final Calendar localCalendar = Calendar.getInstance();
	/**
	 * This is three days before EPOCH_JULIAN_DAY. ymd2Julian maps year 1970, month 1, day 1 to
	 * 2440588, a Thursday, so this is the Monday before it.
	 */
	private static final int MONDAY_BEFORE_JULIAN_EPOCH = 2440585;
	public static final int EPOCH_JULIAN_DAY = 2440588;
	public static final String UTC = "UTC";

	/**
	 * Formats the calendar's time in the calendar's own time zone, with a copy of the shared
	 * format, whose zone stays the default.
	 */
	public static String formatInZone(DateFormat format, Calendar time) {
		DateFormat inZone = (DateFormat) format.clone();
		inZone.setTimeZone(time.getTimeZone());
		return inZone.format(time.getTime());
	}

	/**
	 * Moves the given calendar back to the week start and returns
	 * "yearWweek(MM.dd-MM.dd)"; the calendar ends on the last day of that week.
	 */
	public static String getWeekPeriod( Calendar calendar, int weekStarts) {
		
		MyTime.moveBackToWeekStartDay(calendar,weekStarts);

		SimpleDateFormat SDF_WEEKBEGIN = new SimpleDateFormat("MM.dd");

		// weekYearOf labels a week 1 that starts in December with the next year. For example, a
		// week start of Dec 29 in week 1 of year Y reads "(Y+1)W1(12.29-01.04)".
		String begin =  weekYearOf(calendar) 
						+ "W" + calendar.get(Calendar.WEEK_OF_YEAR)
						+"(" + SDF_WEEKBEGIN.format(calendar.getTime());

		calendar.add(Calendar.DATE, 6);
		String end = SDF_WEEKBEGIN.format(calendar.getTime());

		return begin + "-" + end + ")";
	}

	/**
	 * Calendar.MONTH counts from 0, so one is added. Only the date fields in the calendar's own
	 * zone count; the time of day is ignored.
	 */
	public static int calendarToJulian(Calendar cal) {
		return ymd2Julian(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Only the instant from getTime is used, so the calendar's own zone does not matter. The
	 * output is in UTC with a literal T and Z.
	 */
	public static String getCalendarByRFC2445( java.util.Calendar calendar) {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",
		Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(calendar.getTime());
	}

	public static void setCalendarByRFC2445(Calendar calendar, String sdt) {

		// The zone is set to UTC before any parse, so the fields read in UTC whichever form
		// succeeds. The forms are tried in order: with Z, then without Z, then date only.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			// with trailing Z
			SimpleDateFormat zFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",
					Locale.ENGLISH);
			zFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.setTime(zFormat.parse(sdt));

		} catch (Exception e) {

			// These formats keep the default time zone. A string without Z is therefore read as
			// local wall time, and a date-only string gives local midnight.
			try {
				// without trailing Z
				calendar.setTime(new SimpleDateFormat("yyyyMMdd'T'HHmmss",
						Locale.ENGLISH).parse(sdt));

			} catch (Exception e2) {
				try {
					// date only
					calendar.setTime(new SimpleDateFormat("yyyyMMdd",
							Locale.ENGLISH).parse(sdt));
				} catch (Exception e3) {
					Time t = new Time();
					t.set(calendar.getTimeInMillis());
					t.parse(sdt);
				}

			}
		}
	}

	public static boolean isSameYMD(Calendar calendar, Calendar calendar2) {
		// A null on either side gives false. Fields are compared in each calendar's own zone, so
		// one instant held in two zones can differ.
		if (calendar != null && calendar2 != null) {
			if (calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
					&& calendar.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
					&& calendar.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * MILLISECOND is not set, so any sub-second part of the instant stays.
	 */
	public static void setCalendarToAllDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		return;
	}

    public static String getUtcTimeZoneString() {
        return UTC;
    }

    public static TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone(UTC);


    }

	public static String getWeekNbrOfYear(Calendar calendar) {

		// %04d and %02d pad with zeros, so week 5 becomes "W05" after a four-digit year.
		return String.format("%04dW%02d", weekYearOf(calendar),
				calendar.get(Calendar.WEEK_OF_YEAR));
	}

	private static int weekYearOf(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		// Late December days can fall in week 1 of the next year, and only that case is moved
		// forward. A January day keeps the calendar year whatever week number it gets.
		if (calendar.get(Calendar.WEEK_OF_YEAR) == 1
				&& calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
			return year + 1;
		}
		return year;
	}

	/**
	 * Reads a yyyyMMddHHmmss string as UTC and rewrites it in the default zone with the same
	 * pattern. On a parse error it logs and returns the input unchanged.
	 */
	private static String utc2local(String utc) {
        DateFormat format = MyTime.utcFormat;
		// The format object is shared, so its zone is set again on every call.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String local = null;
		try {
			Calendar c = MyTime.utcCalendar;
			c.setTime(format.parse(utc));
			local = MyTime.sdfYYYYMMDDHHMMSS.format(c.getTime());
		} catch (ParseException e) {
			AxDebug.fix("*", "ERROR (utc2local.yy)" + utc);
			local = utc;
		}
		return local;
	}

	/**
	 * Returns the instant whose local wall time equals the UTC wall time of utc. At UTC+2, 12:00
	 * UTC is formatted as "...120000" and read back as 12:00 local, which is 10:00 UTC, so the
	 * result is two hours less than the input.
	 */
	public static long utc2local(long utc) {
        DateFormat utcFormat = MyTime.utcFormat;
        utcFormat.setTimeZone(getUtcTimeZone());

		Calendar c = MyTime.utcCalendar;
		c.setTimeInMillis(utc);
		try {
			MyTime.localCalendar.setTime(MyTime.sdfYYYYMMDDHHMMSS
					.parse(utcFormat.format(c.getTime())));
		} catch (ParseException e) {
			AxDebug.fix("*", "ERROR (utc2local.mmm)" + utc);
		}

		return MyTime.localCalendar.getTimeInMillis();
	}

	/**
	 * Sets the calendar to the given UTC time and moves it to the given time zone.
	 *
	 * @param c target calendar
	 * @param utc time in milliseconds
	 * @param tz time zone id
	 * @return millisecond time of the calendar
	 */
	public static long utc2local(Calendar c, long utc, String tz) {
		c.setTimeZone(TimeZone.getTimeZone(MyTime.UTC)); // Gregorian but in UTC
		c.setTimeInMillis(utc);

		// Changing the zone keeps the instant, so the returned millis equal utc; only fields such
		// as HOUR_OF_DAY now read in tz. An unknown id gives GMT, as TimeZone.getTimeZone does.
		c.setTimeZone(TimeZone.getTimeZone(tz)); // moves in tz

		return c.getTimeInMillis();
	}


	public static String getYYYYMMDDHHMM( long time) {
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(time);
		return sdf_YYYYMMDDHHMM.format(c.getTime());

	}

	/**
	 * The date is taken in the default time zone, so the same millis can give different Julian
	 * days in different zones.
	 */
	public static int millsecToJulian(long time) {
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(time);
		return ymd2Julian(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
	}

	public static int getNowInJulian() {
        Calendar c=Calendar.getInstance();
        return ymd2Julian(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Julian day to a Calendar at 00:00:00, in UTC or in the default time zone
     */
    public static Calendar julianToCalendar(int jd, boolean fromTimeZone) {
        int[] ymd;
        Calendar cal = null;
        // True picks UTC and false picks the default zone.
        if (fromTimeZone) {
            cal = Calendar.getInstance(TimeZone.getTimeZone(UTC));
        } else {
            cal = Calendar.getInstance();
        }
        ymd = julianToYmd(jd);
        // set leaves MILLISECOND at the value getInstance took from the current time.
        cal.set(ymd[0], ymd[1]-1, ymd[2], 0, 0, 0);
        return cal;
    }

    public static Calendar julianToCalendar(int jd, String tz) {
        int[] ymd;
        Calendar cal = null;
            cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
        ymd = julianToYmd(jd);
        cal.set(ymd[0], ymd[1]-1, ymd[2], 0, 0, 0);
        return cal;
    }

    /**
     * Return the year, month (1-12) and day of a Julian day as array
     */
    private static int [] julianToYmd(int jd){
        int jdA, jdB, jdC, jdD, jdE, jdF, Y, M, D;
        // For a non-negative jd the added 0.5/86400 is below one, so the cast leaves jdB equal to
        // jd.
        jdB = (int) (jd + 0.5/86400);
        if (jdB >= 588829) {
            jdA = (int)(((jdB-1867216.)-.25)/36524.25);
            jdB = jdB + 1 + jdA - (jdA/4);
        }
        // Worked example: jd 2440588 gives jdA 15 and jdB 2440601, then jdC 2442125, jdD 6685, jdE
        // 2441696 and jdF 14. That yields D 1, M 13 - 12 = 1 and Y 6685 - 4715 = 1970, the inverse
        // of ymd2Julian.
        jdC = jdB + 1524;
        jdD = (int) ((jdC - 122.1)/365.25);
        jdE = jdD * 365 + jdD / 4;
        jdF = (int) ((jdC - jdE)/30.6001);
        D =  jdC- jdE - ((int) (30.6001 * jdF));
        M = jdF - 1 ; if(M>12){M = M - 12;}
        Y = jdD - 4715; if(M>2) Y = Y - 1;
        // No year 0 is produced: 0 becomes -1 and -1 becomes -2.
        if(Y<=0){ Y = Y - 1; }
        int [] arrayYMD = new int []{Y,M, D};
        return arrayYMD;
    }
	/**
	 * Return the corresponding Julian Day of local year, month, day
	 */
	private static int ymd2Julian(int year, int month, int day) {
		int a, y, m, jdn;
		// a is 1 for January and February and 0 otherwise, so those months count as months 10 and
		// 11 of the previous year. Worked example: 1970, 1, 1 gives a 1, y 6769, m 10, and 1 + 306
		// + 2470685 + 1692 - 67 + 16 - 32045 = 2440588.
		a = (14 - month) / 12;
		y = year + 4800 - a;
		m = month + 12 * a - 3;
		jdn = day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400
				- 32045;
		return jdn;
	}

	/**
	 * Steps back one day at a time, at most six times. weekStartsOn must be a Calendar day value
	 * from 1 to 7, since the loop ends only when DAY_OF_WEEK equals it.
	 */
	private static void moveBackToWeekStartDay(Calendar calendar,int weekStartsOn) {
		while (calendar.get(Calendar.DAY_OF_WEEK) != weekStartsOn) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
	}

	public static void moveBackToWeekStartDay(Calendar calendar) {
		// Uses the calendar's own first day of week, which getFirstJulianDayOfWeek sets before
		// calling this.
		int weekStartsOn = calendar.getFirstDayOfWeek();
		while (calendar.get(Calendar.DAY_OF_WEEK) != weekStartsOn) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
	}

	public static int getEpochNbrOfWeeksInCalendar( Calendar cal,int weekStartsOn){
        return  getEpochNbrOfWeeksInCalendar( calendarToJulian(cal),weekStartsOn);
    }
	
    public static int getEpochNbrOfWeeksInCalendar( int julianDay, int weekStartsOn){
        // The epoch day was a Thursday; find how far back the week start lies from it
        int diff = 5 - weekStartsOn;
        // A week start after Thursday, such as 7 for Saturday, gives -2, which wraps to 5 days
        // back.
        if (diff < 0) {
            diff = diff + 7;
        }
        // Now, we take today's day, minus the week start before the epoch, then
        // divide by seven to get the number of weeks
        int result = (julianDay - (2440588 - diff))/7;
        return result;
    }

    /**
     * millisecond UTC now
     */
	private static long getNowInMillis() {

        return System.currentTimeMillis();
	}

    /**
     * Both calls pass the same instant as start and end. The first asks for year and date, the
     * second for the weekday, and a space joins them.
     */
    public static String yyyymmddwwLocale(Context c, long calLong) {
		return
			Utils.formatDateRange(c, calLong, calLong, DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE)
            +' '
            +Utils.formatDateRange(c, calLong, calLong, DateUtils.FORMAT_SHOW_WEEKDAY);
 
    }

    public static String getYYYYMMDDEEE(Date date) {
        return sdfYYYYMMDDEEE.format(date);
    }

    /**
     * Local "HH:mm" of a UTC time string if it is today, else its "MM-dd"
     */
	public static   String getTimeIfToday( String utc) {
		String local = utc2local(utc);
    	String tod = sdfYYYYMMDDHHMMSS.format(new Date());

		// Characters 0 to 8 hold yyyyMMdd and are compared with today's date in the default zone.
		// A local "...0315093000" gives "09:30" when it is today, and "03-15" otherwise.
		if (tod.substring(0, 8).equals(local.substring(0, 8))) {
			return local.substring(8, 10) + ":" + local.substring(10, 12);
		} else
			return local.substring(4, 6) + "-" + local.substring(6, 8);
	}

	public static Calendar getFirstJulianDayOfWeek( int weekOffsetFromEpoch, boolean useLocalTimeZone, int firstdayOfMonth) {
        // Offset 0 gives Julian day 2440585, and each step adds seven days. The flag goes to
        // julianToCalendar, where true yields a UTC calendar.
        Calendar thisDay =julianToCalendar(MONDAY_BEFORE_JULIAN_EPOCH+weekOffsetFromEpoch*7, useLocalTimeZone);

        // The third argument becomes the first day of the week, so it must be a Calendar value
        // from 1 to 7. The result then lies zero to six days at or before that Monday.
        thisDay.setFirstDayOfWeek(firstdayOfMonth);
		MyTime.moveBackToWeekStartDay(thisDay);
	return	thisDay;
}
}
