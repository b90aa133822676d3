/*
 * Keeps, per calendar view and fragment index, a seven-position mask of which weekdays are shown,
 * together with weekday names and Calendar day constants laid out in week order from the
 * configured first day of week. The static getters build one instance per index, call refresh once
 * and cache it. refresh reads the mask from CxTopicPref and rebuilds every array. The lookup and
 * stepping methods only read those cached fields, so refresh has to be called again after the
 * preference changes.
 */
package org.cydelin.cx;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;

public class CxFlexiDow {

	public static final String ALL_DAYS_ENABLE = "1111111";
	public static final String ALL_DAYS_DISABLE = "0000000";

	private static final int DAYS_OF_WEEK = 7;

	/**
	 * Caches keyed by fragment index; an instance keeps the Context and settings of the call that
	 * created it.
	 */
	private static final HashMap<Integer, CxFlexiDow> monthMap = new HashMap<Integer, CxFlexiDow>();
	private static final HashMap<Integer, CxFlexiDow> weekMap = new HashMap<Integer, CxFlexiDow>();
	private static final HashMap<Integer, CxFlexiDow> agendaMap = new HashMap<Integer, CxFlexiDow>();

	private int dxFragmentIndex = -1;
	private String prefKey;
	private Context context;

	/**
	 * Mask of '1' (shown) and '0' (hidden) by week-order position, so position 0 is the first day
	 * of week, not necessarily Sunday.
	 */
	private String dowStr;
	/**
	 * Calendar.DAY_OF_WEEK value at each mask position, e.g. [2,3,4,5,6,7,1] when the week starts
	 * on Monday.
	 */
	private int[] dowCalendarArr;
	private String[] dowLongArr;
	private String[] dowMediumArr;
	private String[] dowShortArr;

	/**
	 * Returns the cached instance for this index without refreshing it; ctx is used only on the
	 * first call for an index.
	 */
	public static CxFlexiDow getInstanceAgendaView(Context ctx, int index) {
		if (!agendaMap.containsKey(index)) {
			CxFlexiDow instance = new CxFlexiDow();
			instance.context = ctx;
			instance.prefKey = "cxTopicPrefAgendaShowDOW";
			instance.dxFragmentIndex = index;
			instance.refresh();

			agendaMap.put(index, instance);
		}
		return agendaMap.get(index);
	}

	public static CxFlexiDow getInstanceMonthView(Context ctx, int index) {
		if (!monthMap.containsKey(index)) {
			CxFlexiDow instance = new CxFlexiDow();
			instance.context = ctx;
			instance.prefKey = "cxTopicPrefMonthShowDOW";
			instance.dxFragmentIndex = index;
			instance.refresh();

			monthMap.put(index, instance);
		}
		return monthMap.get(index);
	}

	public static CxFlexiDow getInstanceWeekView(Context ctx, int index) {
		if (!weekMap.containsKey(index)) {
			CxFlexiDow instance = new CxFlexiDow();
			instance.context = ctx;
			instance.prefKey = "cxTopicPrefWeekShowDOW";
			instance.dxFragmentIndex = index;
			instance.refresh();

			weekMap.put(index, instance);
		}
		return weekMap.get(index);
	}

	/**
	 * Copies are returned so callers cannot alter the cached names.
	 */
	public String[] getDowLong() {
		return dowLongArr.clone();
	}

	/**
	 * Reads the stored preference rather than dowStr, so in a month view with fewer than seven
	 * days the flags follow the saved choice, not the forced mask; shown days get a '*' prefix.
	 */
	public String[] getDowLongWithSelectedFlag() {
		String dstr = CxTopicPref.getInstance(context, dxFragmentIndex).getTabIndexStrPref(prefKey, CxFlexiDow.ALL_DAYS_ENABLE);
		String[] darr = new String[7];
		for (int i = 0; i < darr.length; i++) {
			darr[i] = (dstr.charAt(i) == '1' ? "*" : "") + dowLongArr[i];
		}
		return darr;
	}

	public String[] getDowMedium() {
		return dowMediumArr.clone();
	}

	public String[] getDowShort() {
		return dowShortArr.clone();
	}

	public String getDowString() {
		return dowStr;
	}

	/*
	 * 0 : Not in a span. 1 : Span time > range time. 2 : End time in a range.
	 * 3 : From & end time in a range. 4 : From time in a range.
	 * 
	 * SpanTime : Start to End Time. RangeTime : Range From to Range To.
	 */

	public static int withinRange(boolean compared, long orgSpanTime,
			long orgEndTime, long orgRangeTime, long orgRangeEndTime) {
		// compared true lets touching boundaries count as overlap, false needs strict overlap;
		// e.g. span 10–15 with range 12–18 gives 2 either way, while span 10–12 gives 2 only when
		// compared, since its end just touches the range start.
		if (compared) { // >= <=
			if (orgSpanTime < orgRangeTime) {
				if (orgEndTime > orgRangeEndTime)
					return 1;
				else if (orgEndTime >= orgRangeTime
						&& orgEndTime <= orgRangeEndTime)
					return 2;
			} else {
				// Span starts inside the range: 3 if it also ends inside, 4 if it runs past the
				// range end; ending exactly at the range end gives 3.
				if (orgSpanTime >= orgRangeTime
						&& orgSpanTime <= orgRangeEndTime) {
					if (orgEndTime <= orgRangeEndTime)
						return 3;
					else if (orgEndTime >= orgRangeEndTime)
						return 4;
				}
			}
		} else { // > <
			if (orgSpanTime < orgRangeTime) {
				if (orgEndTime > orgRangeEndTime)
					return 1;
				else if (orgEndTime > orgRangeTime
						&& orgEndTime <= orgRangeEndTime)
					return 2;
			} else {
				// In strict mode a span starting exactly at the range end is outside and falls
				// through to 0.
				if (orgSpanTime >= orgRangeTime
						&& orgSpanTime < orgRangeEndTime) {
					if (orgEndTime <= orgRangeEndTime)
						return 3;
					else if (orgEndTime > orgRangeEndTime)
						return 4;
				}
			}
		}
		// Also reached when the span lies wholly before or wholly after the range.
		return 0;
	}

	/**
	 * dowIndex is 1-based among shown days: with mask 0110111, dowIndex 3 returns position 4; 0 or
	 * a value above the number of shown days gives -1.
	 */
	public int getFilteredIndexFromWeekDayIndex(int dowIndex) {
		for (int i = 0, weekDayIntCount = 0; i < dowStr.length(); i++) {
			if (dowStr.charAt(i) == '1') {
				weekDayIntCount++;
				if (weekDayIntCount == dowIndex)
					return i;
			}
		}
		return -1;
	}

	/**
	 * A mask position, not a Calendar value; -1 when every day is hidden.
	 */
	public int getFirstVisibleDow() {
		return dowStr.indexOf("1");
	}

	public int getNbrOfVisbleDays() {
		int c = 0;
		for (int i = 0; i < dowStr.length(); i++) {
			if (dowStr.charAt(i) == '1') {
				c++;
			}
		}
		return c;
	}

	/**
	 * Counts shown positions before the weekday's position, giving its column among shown days;
	 * e.g. week starting Sunday, mask 1011111, Wednesday (4) sits at position 3 and returns 2.
	 * Returns -1 if weekDay is not 1–7.
	 */
	public int getNbrOfVisibleDaysByWeekDay(int weekDay) {
		int index = getWeekDayIndexByWeekDay(weekDay);

		if (index == -1) {
			return -1;
		}
		int c = 0;
		for (int i = 0; i < index; i++) {
			if (dowStr.charAt(i) == '1') {
				c++;
			}
		}
		return c;
	}

	/*
	 * int offset: positive: get after day; negative: get before day.
	 */
	public Calendar getNextVisibleDay(Calendar currCal, int offset) {
		// An offset of 0 steps backwards when a hidden start day has to be left.
		int step = offset > 0 ? 1 : -1;

		Calendar cal = (Calendar) currCal.clone();
		CxTopicPref topicPref = CxTopicPref.getInstance(context, dxFragmentIndex);
		// A month view with fewer than seven days per week ignores both mask and offset and moves
		// one day.
		if (topicPref.getViewStyle() == CxTopicPref.ViewStyle.MONTH && topicPref.getMonthDaysPerWeek() != 7) {
			cal.add(Calendar.DAY_OF_MONTH, step);
			return cal;
		}

		// The magnitude of offset counts visible days only; hidden days are stepped over without
		// counting. At least one day must be visible in the mask for this loop to stop, so with no
		// visible day it moves exactly one day, as the reduced month view does.
		if (getFirstVisibleDow() == -1) {
			cal.add(Calendar.DAY_OF_MONTH, step);
			return cal;
		}
		int newOffset = Math.abs(offset);
		int c = -1;
		boolean skip = true;
		// When the start day is hidden, the first shown day reached uses up one count: with
		// Saturday and Sunday hidden, offset 1 from Saturday lands on Monday, and offset 1 from
		// Friday passes Saturday and Sunday uncounted and also lands on Monday.
		boolean first = isNotDisplayFilteredDay(cal.get(Calendar.DAY_OF_WEEK));
		while (true) {
			if (isNotDisplayFilteredDay(cal.get(Calendar.DAY_OF_WEEK))) {
				cal.add(Calendar.DAY_OF_MONTH, step);
			} else {
				if (!skip) {
					skip = true;
				}
				if (first) {
					newOffset--;
					first = false;
				}
				// c counts shown days reached after the start; the start day itself brings it to
				// 0.
				c++;
				if (c >= newOffset)
					break;

				cal.add(Calendar.DAY_OF_MONTH, step);
			}
		}

		return cal;
	}

	/**
	 * Wraps to the first shown position when none follows: mask 0110000 with dow 2 returns 1; -1
	 * if no day is shown.
	 */
	public int getNextVisibleDow(int dow) {
		int next = dowStr.indexOf("1", dow + 1);
		if (next == -1) {
			next = dowStr.indexOf("1");
		}
		return next;
	}

	public int getTimeValue(int i) {
		return dowCalendarArr[i];
	}

	/**
	 * Maps a Calendar weekday to its mask position by scanning dowCalendarArr.
	 */
	public int getWeekDayIndexByWeekDay(int weekDay) {
		for (int i = 0; i < DAYS_OF_WEEK; i++) {
			if (dowCalendarArr[i] == weekDay) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Weekday values outside 1–7 also count as not displayed.
	 */
	public boolean isNotDisplayFilteredDay(int weekDayVal) {
		int weekDayIndexByWeekDay = getWeekDayIndexByWeekDay(weekDayVal);

		return weekDayIndexByWeekDay == -1 || (dowStr.charAt(weekDayIndexByWeekDay) != '1');
	}

	public boolean isUnsortedVisibleDay(int i) {
		return (dowStr.charAt(i) == '1');
	}

	/**
	 * Rebuilds all cached state; the month-days override is applied to the mask before the arrays
	 * are built from it.
	 */
	public CxFlexiDow refresh() {
		// refresh new date
		CxTopicPref cxPref = CxTopicPref.getInstance(context, dxFragmentIndex);
		dowStr = cxPref.getTabIndexStrPref(prefKey, CxFlexiDow.ALL_DAYS_ENABLE);

		// A month view showing N days per week forces the first N positions on, e.g. 5 gives
		// 1111100, whatever the stored mask says.
		if (prefKey.equalsIgnoreCase("cxTopicPrefMonthShowDOW")) {
			int monthDaysPerWeek = cxPref.getMonthDaysPerWeek();
			if (monthDaysPerWeek != DAYS_OF_WEEK) {
				dowStr = "";
				for (int i = 0; i < DAYS_OF_WEEK; i++) {
					if (i < monthDaysPerWeek) {
						dowStr = dowStr + "1";
					} else {
						dowStr = dowStr + "0";
					}
				}
			}
		}

		int firstDayOfWeek = CxPref.getFirstDayOfWeekInCalendar(context);
		dowCalendarArr = new int[DAYS_OF_WEEK];
		boolean[] arr = new boolean[DAYS_OF_WEEK];
		dowLongArr = new String[DAYS_OF_WEEK];
		dowMediumArr = new String[DAYS_OF_WEEK];
		dowShortArr = new String[DAYS_OF_WEEK];

		// These arrays are indexed by Calendar day constants 1–7, so firstDayOfWeek indexes them
		// directly.
		String[] shortList = DateFormatSymbols.getInstance().getShortWeekdays();
		String[] longList = DateFormatSymbols.getInstance().getWeekdays();

		for (int i = 0; i < DAYS_OF_WEEK; i++) {
			arr[i] = (dowStr.charAt(i) == '1');
			dowCalendarArr[i] = firstDayOfWeek;

			dowLongArr[i] = longList[firstDayOfWeek];
			dowMediumArr[i] = shortList[firstDayOfWeek];

			dowShortArr[i] = DateUtils.getDayOfWeekString(firstDayOfWeek, DateUtils.LENGTH_SHORTEST).toUpperCase();
			// Wraps SATURDAY (7) to SUNDAY (1) so the seven passes cover every weekday once.
			if (firstDayOfWeek == 7) {
				firstDayOfWeek = 1;
			} else {
				firstDayOfWeek++;
			}
		}

		return this;
	}
}
