package org.cydelin.cnote;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.cydelin.cx.CxHoliday;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxTools;

/**
 * The cells of OldCalendarActivity's month grid. Type 0 is the title row: the seven weekday
 * names. Type 1 is the month: one cell a day, in whole weeks from Sunday, each with its day
 * number, the count of its events and their titles (MyCalendarUtil.getAllPanelDatesEvents). Each
 * day cell holds its index under R.id.TAG_POSITION and its number in the view R.id.xmlDay.
 */
public class CalendarAdapter extends BaseAdapter {
    private static final int TYPE_TITLE = 0;

    private final OldCalendarActivity activity;
    private final int type;
    public MyCalendarUtil.MyDayEvents[] daysEvents = new MyCalendarUtil.MyDayEvents[0];
    public Calendar selectedDate = null;

    public CalendarAdapter(OldCalendarActivity activity, Calendar monthCalendar, int type) {
        this.activity = activity;
        this.type = type;
        if (type != TYPE_TITLE)
            refreshDays(monthCalendar);
    }

    /** Loads the days and events of the month of monthCalendar. */
    public void refreshDays(Calendar monthCalendar) {
        daysEvents = MyCalendarUtil.getAllPanelDatesEvents(activity, monthCalendar, "");
    }

    /** Marks the day of date as selected; null marks none. */
    public void setSelectedDate(Calendar date) {
        selectedDate = date == null ? null : (Calendar) date.clone();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return type == TYPE_TITLE ? 7 : daysEvents.length;
    }

    @Override
    public Object getItem(int position) {
        return type == TYPE_TITLE ? null : daysEvents[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (type == TYPE_TITLE) {
            TextView title = new TextView(activity);
            // Short weekday names from Sunday, in the device language.
            title.setText(new DateFormatSymbols().getShortWeekdays()[Calendar.SUNDAY + position]);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(position == 0 ? Color.RED : MyTheme.getTextColor(activity));
            return title;
        }

        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setMinimumHeight(AxTools.dp2px(56f));
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setTag(R.id.TAG_POSITION, position);

        MyCalendarUtil.MyDayEvents dayEvents = daysEvents[position];
        Calendar day = dayEvents.getCalendar();
        TextView dayView = new TextView(activity);
        dayView.setId(R.id.xmlDay);
        dayView.setGravity(Gravity.CENTER_HORIZONTAL);
        String dayText = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
        if (MyTime.sdf_YYYYMMDD.format(day.getTime()).equals(MyTime.sdf_YYYYMMDD.format(Calendar.getInstance().getTime())))
            dayText = "<b><u>" + dayText + "</u></b>";
        dayView.setText(MyHtml.fromHtml(dayText + " " + MyCalendarUtil.getCounterString(dayEvents.counter, true)));
        // Sundays and holidays in red; days of the months around in grey.
        boolean isRed = day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || !CxHoliday.getHolidayText(activity, day).equals("");
        int color = isRed ? Color.RED : MyTheme.getTextColor(activity);
        if (dayEvents.getType() != 0)
            color = Color.GRAY;
        dayView.setTextColor(color);
        cell.addView(dayView);

        TextView textView = new TextView(activity);
        textView.setTextSize(10f);
        textView.setMaxLines(3);
        textView.setTextColor(color);
        textView.setText(MyHtml.fromHtml(dayEvents.text));
        cell.addView(textView);

        if (selectedDate != null && MyTime.sdf_YYYYMMDD.format(selectedDate.getTime()).equals(MyTime.sdf_YYYYMMDD.format(day.getTime())))
            cell.setBackgroundColor(MyTheme.getBrightColor());
        return cell;
    }
}
