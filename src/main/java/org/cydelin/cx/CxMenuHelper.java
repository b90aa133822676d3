/*
 * Builds and drives the option strips of a calendar view's menu: a multi-select calendar strip, a
 * single-select text-scale strip and a multi-select folder-group strip, each laid out as icon
 * buttons followed by inflated toggle rows in one LinearLayout. Each row carries a TextHolder as
 * its plain tag and its index into a model array under the xmlCxMenuSelectTextList tag. Click
 * handlers flip the shared model objects in place, persist the choice through CxTopicPref or
 * CxHelper and send an event through CalendarController. changeTextColor then repaints every row
 * from the model and must run after the rows exist, because it writes the TAG_READONLY tags the
 * calendar rows read on click.
 */
package org.cydelin.cx;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.cydelin.calendar.CalendarController;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.myclass.MyTabInterface;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class CxMenuHelper {
    /**
     * Strip that setSelected works on; only onClickSetScaleText and onClickSetSelectGroups assign
     * it, so setSelected must not run before one of them.
     */
    private LinearLayout mTextGroupView;

    /**
     * Model entry for one folder group: the name shown on its row and whether it is selected; an
     * inner class, so instances are created through an enclosing helper with this.new.
     */
    public class GroupClass {
        public String name;
        public boolean visible;

        public GroupClass(String name, boolean visible) {
            this.name = name;
            this.visible = visible;
        }
    }

    public enum SelectType {
        MULTIPLE, SINGLE,
    }

    /**
     * Caches the row's label and the two indicator views; the selected state is kept in the views
     * themselves rather than in a field.
     */
    public static class TextHolder {
        public final TextView textView;
        public final View on;
        public final View off;

        public TextHolder(TextView textView, View on, View off) {
            this.textView = textView;
            this.on = on;
            this.off = off;
        }

        /**
         * Reads the state back from the "on" indicator, so it reflects only the last setToggle
         * call.
         */
        public boolean getSelected() {
            return on.getVisibility() == View.VISIBLE;
        }

        /**
         * Shows exactly one of the two indicators, so getSelected and the visible indicator stay
         * consistent.
         */
        public void setToggle(boolean state) {
            if (state) {
                on.setVisibility(View.VISIBLE);
                off.setVisibility(View.GONE);
            } else {
                on.setVisibility(View.GONE);
                off.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Repaints every row in layout from the model array calendars, which may mix GroupClass and
     * CxHelper.CalendarInfo entries; a row's index tag picks its entry, so the array must be the
     * one the rows were built from. In read-only mode every row is greyed and shown off whatever
     * its model says.
     */
    final void changeTextColor(final Object[] calendars, final ViewGroup layout, boolean readOnly) {
        Context context = layout.getContext();
        int colorOn = ContextCompat.getColor(context, R.color.white);
        int colorOff = ContextCompat.getColor(context, R.color.calendar_hidden);
        // Children without a TextHolder are the icon buttons; they skip the repaint but still pass
        // through the TAG_READONLY step below.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            TextHolder holder = (TextHolder) view.getTag();
            if (holder != null) {
                if (!readOnly) {
                    // The index tag is the array position, not the child position, because icon
                    // buttons come first and null calendars get no row.
                    Integer item = (Integer) view.getTag(R.id.xmlCxMenuSelectTextList);
                    boolean visible = calendars[item] instanceof GroupClass ? ((GroupClass) calendars[item]).visible
                            : ((CxHelper.CalendarInfo) calendars[item]).visible;
                    holder.textView.setTextColor(visible ? colorOn : colorOff);
                    holder.setToggle(visible);
                } else {
                    holder.textView.setTextColor(colorOff);
                    holder.setToggle(false);
                }
            }
            // Views tagged TAG_ENABLE (the settings and toggle-all icons) never get a read-only
            // flag. Every other child gets readOnly, except child 0, which is always written
            // false.
            if (view.getTag(R.id.TAG_ENABLE) == null) {
                view.setTag(R.id.TAG_READONLY, Boolean.valueOf(readOnly ? i != 0 : false));
            }
        }

        // The view whose id is TAG_ENABLE is the invert-selection button; in read-only mode it is
        // greyed and stops taking clicks, otherwise it gets its normal icon color and becomes
        // clickable again.
        AxImageView view = (AxImageView) layout.findViewById(R.id.TAG_ENABLE);
        if (view != null) {
            if (readOnly) {
                view.setIconColorResource(colorOff, R.drawable.svg_toggle);
                view.setClickable(false);
            } else {
                view.setIconColorResource(4161, R.drawable.svg_toggle);
                view.setClickable(true);
            }
        }
    }

    /**
     * Click handler for one calendar row. It either leaves the "all calendars" mode or toggles
     * that calendar's visibility, keeping at least one calendar visible, and then repaints the
     * strip.
     */
    private void onClickTextView(final LinearLayout layout, final Context context, final CxHelper.CalendarInfo[] calendars, final MyTabInterface tab, View view, final SelectType select) {
        // Unboxing needs the TAG_READONLY tag, which changeTextColor writes; onClickSetCalendars
        // calls it after adding the rows, so the tag is present before any click.
        final boolean readOnly = (Boolean) view.getTag(R.id.TAG_READONLY);
        if (readOnly) {
            // A greyed row in "all calendars" mode does not toggle itself; it shows an info toast
            // and runs the same handler as the toggle-all icon, found by its TAG_IMAGE_ID id.
            if ((select == SelectType.MULTIPLE) && CxTopicPref.getInstance(context, tab.getIndexNbr()).getViewToggleAllCalendars()) {
                AxToast.toast(AxToast.MsgType.INFO, context, context.getString(R.string.cxMonth));
                final View view2 = layout.findViewById(R.id.TAG_IMAGE_ID);
                onClickToggleAllCalendarsView(context, calendars, tab, view2);
            }
            return;
        }

        ViewGroup viewGroup = (ViewGroup) view.getParent();
        Integer item = (Integer) view.getTag(R.id.xmlCxMenuSelectTextList);
        if (select == SelectType.MULTIPLE) {
            CxTopicPref pref = CxTopicPref.getInstance(context, tab.getIndexNbr());
            // Leaving the mode only repaints from a freshly loaded calendar list and swaps the
            // icon; the clicked calendar's own visibility is not changed by this click.
            if (pref.getViewToggleAllCalendars()) {
                pref.setViewToggleAllCalendars(false);
                changeTextColor(
                        CxHelper.getAllCalendarsByTabType(context, tab),
                        viewGroup, false);
                AxImageView view2 = (AxImageView) viewGroup.findViewById(R.id.TAG_IMAGE_ID);
                view2.setImageResource(R.drawable.svg_toggle_calendar_selected_white);
                CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 65536L);
                return;
            }
            // Counts visible calendars so the last visible one cannot be hidden. Example: with two
            // visible, clicking one of them gives cnt 2 and hides it; then clicking the remaining
            // one gives cnt 1 on a visible entry and only the warning toast is shown.
            int cnt = 0;
            for (CxHelper.CalendarInfo calendar : calendars) {
                if (calendar.visible)
                    ++cnt;
            }
            if ((cnt > 1) || !calendars[item].visible) {
                // The shared array is changed in place, so later clicks through the same listeners
                // see the new value; saveCalendarVisibility persists it by calendar id.
                calendars[item].visible = !calendars[item].visible;
                CxHelper.saveCalendarVisibility(calendars[item].id, calendars[item].visible, tab);
                CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 65536L);
            } else {
                AxToast.toast(AxToast.MsgType.WARN, context, context.getString(R.string.cxLastSelection));
                return;
            }
        }
        changeTextColor(calendars, viewGroup, false);
        // Only rows whose label was shortened carry the "1" tag; the full name is toasted 500 ms
        // later, and only when the calendar was just made visible.
        if (calendars[item].visible && view.getTag(R.id.action_done).equals("1"))
            AxTools.runLater(500, new Runnable() {
                @Override
                public void run() {
                    AxToast.toast(AxToast.MsgType.INFO, context, calendars[item].displayName);
                }
            });
    }

    /**
     * Delegates the mode switch to the tab, then after 200 ms reads the mode back from CxTopicPref
     * and repaints from a newly loaded calendar list rather than the passed array, so the strip
     * shows what the tab stored.
     */
    private void onClickToggleAllCalendarsView(final Context context, final CxHelper.CalendarInfo[] calendars, final MyTabInterface tab, final View view) {
        if (tab instanceof CxTab)
            ((CxTab) tab).onClickToggleAllCalendars(true, view, false);
        else if (tab instanceof CxDialog)
            ((CxDialog) tab).onClickToggleAllCalendars(true, view, false);

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean readOnly = CxTopicPref.getInstance(context, tab.getIndexNbr()).getViewToggleAllCalendars();
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                CxHelper.CalendarInfo[] calendars = CxHelper.getAllCalendarsByTabType(context, tab);
                changeTextColor(calendars, viewGroup, readOnly);
                AxImageView view2 = (AxImageView) view;
                view2.setImageResource(readOnly ? R.drawable.svg_toggle_calendar_all_white : R.drawable.svg_toggle_calendar_selected_white);
            }
        }, 200);
    }

    /**
     * Handler of the invert-selection button. Outside "all calendars" mode it flips every listed
     * calendar and stores the visible ones as a comma-separated id list.
     */
    private void onClickToggleSelection(Context context, final CxHelper.CalendarInfo[] calendars, final MyTabInterface tab, View view) {
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        CxTopicPref pref = (CxTopicPref) tab.getTopicPref();
        // In "all calendars" mode the first press only leaves that mode, like a row click does.
        if (pref.getViewToggleAllCalendars()) {
            pref.setViewToggleAllCalendars(false);
            changeTextColor(
                    CxHelper.getAllCalendarsByTabType(context, tab),
                    viewGroup, false);
            AxImageView view2 = (AxImageView) viewGroup.findViewById(R.id.TAG_IMAGE_ID);
            view2.setImageResource(R.drawable.svg_toggle_calendar_selected_white);
            CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 65536L);
            return;
        }

        // Despite its name, allOff stays true only when every listed calendar is visible;
        // inverting that would hide all of them, so the press is ignored.
        boolean allOff = true;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view2 = viewGroup.getChildAt(i);
            TextHolder holder = (TextHolder) view2.getTag();
            if (holder != null) {
                Integer item = (Integer) view2.getTag(R.id.xmlCxMenuSelectTextList);
                if (!calendars[item].visible)
                    allOff = false;
            }
        }
        if (allOff)
            return;

        // Example: with A visible and B hidden, A becomes hidden, B visible, and the list stored
        // is B's id alone; with three visible out of five, the other two are stored, joined by a
        // comma.
        String calendar = "";
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view2 = viewGroup.getChildAt(i);
            TextHolder holder = (TextHolder) view2.getTag();
            if (holder != null) {
                Integer item = (Integer) view2.getTag(R.id.xmlCxMenuSelectTextList);
                calendars[item].visible = !calendars[item].visible;
                if (calendars[item].visible) {
                    if (TextUtils.isEmpty(calendar))
                        calendar = calendars[item].id;
                    else
                        calendar += ("," + calendars[item].id);
                }
            }
        }
        // The repaint below uses a freshly loaded calendar list rather than the array that was
        // just flipped.
        tab.getTopicPref().setViewCalendarList(calendar);
        changeTextColor(
                CxHelper.getAllCalendarsByTabType(context, tab),
                viewGroup, false);
        CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 65536L);
    }

    /**
     * Single-select highlight: marks only the child at position. Every child of mTextGroupView
     * must carry a TextHolder, and a position outside the child range leaves nothing selected.
     */
    private void setSelected(int position) {
        for (int i = 0; i < mTextGroupView.getChildCount(); i++) {
            View view = mTextGroupView.getChildAt(i);
            TextHolder holder = (TextHolder) view.getTag();
            holder.setToggle(i == position);
        }
    }

    /**
     * Returns one GroupClass per folder name in the control record plus a final "other" entry, so
     * the array length is folder count plus one. Selection comes from the stored comma-separated
     * group list, matched ignoring case.
     */
    public GroupClass[] getGroupInfoList(Context context, int indexNbr) {
        ExControlRecord.CxControlRecord record = ExControlRecord.getCxControlRecord(context);
        CxTopicPref pref = CxTopicPref.getInstance(context, indexNbr);
        String groups = pref.getViewGroupList();
        String defOtherKey = context.getString(R.string.exFolderOtherKey);
        String defOther = context.getString(R.string.exFolderOther);
        String[] defGroups;
        // With no stored list, a default is built and saved. It stores the first size-1 folder
        // names followed by the "other" key in place of the last folder name, while defGroups,
        // used for matching below, receives every folder name. This path assumes at least one
        // folder name, since it reads index size-1.
        if (TextUtils.isEmpty(groups)) {
            defGroups = new String[record.folderNameArr.size()];
            groups = "";
            int i;
            // Example: folders Work, Home, Misc give a stored list of Work, Home and the other
            // key, while defGroups holds Work, Home and Misc.
            for (i = 0; i < (record.folderNameArr.size() - 1); i++) {
                defGroups[i] = record.folderNameArr.get(i);
                groups += (TextUtils.isEmpty(groups) ? defGroups[i] : ("," + defGroups[i]));
            }
            int size1 = record.folderNameArr.size();
            defGroups[i] = record.folderNameArr.get(size1 - 1);
            groups += (TextUtils.isEmpty(groups) ? defOtherKey : ("," + defOtherKey));
            pref.setViewGroupList(groups);
        } else {
            defGroups = groups.split(",");
        }

        // Each folder is selected if its name appears anywhere in defGroups; duplicates in the
        // list have no extra effect.
        int size = record.folderNameArr.size();
        GroupClass[] groupClass = new GroupClass[size + 1];
        for (int i = 0; i < record.folderNameArr.size(); i++) {
            boolean state = false;
            for (String string : defGroups) {
                if (record.folderNameArr.get(i).equalsIgnoreCase(string)) {
                    state = true;
                    break;
                }
            }
            groupClass[i] = this.new GroupClass(record.folderNameArr.get(i), state);
        }
        // The "other" entry is shown under its display string but is matched by its key string,
        // which is what the click handlers write back.
        boolean state = false;
        for (String string : defGroups) {
            if (string.equalsIgnoreCase(defOtherKey)) {
                state = true;
                break;
            }
        }
        groupClass[size] = this.new GroupClass(defOther, state);
        return groupClass;
    }

    /**
     * Builds the calendar strip: a settings icon (CxTab only), the toggle-all icon, the invert
     * icon, then one row per non-null calendar. Other tab types and SINGLE selection leave the
     * layout untouched.
     */
    public void onClickSetCalendars(final Context context, final LinearLayout layout, final MyTabInterface tab, final SelectType select) {
        if (!(tab instanceof CxTab) && !(tab instanceof CxDialog))
            return;

        if (select != SelectType.MULTIPLE)
            return;

        // This array is captured by every listener below, so all of them read and mutate the same
        // CalendarInfo objects until the strip is rebuilt.
        final CxHelper.CalendarInfo[] calendars = CxHelper.getAllCalendarsByTabType(context, tab);

        layout.removeAllViews();
        // The "all calendars" mode doubles as read-only mode for the rows.
        final boolean readOnly = CxTopicPref.getInstance(context, tab.getIndexNbr()).getViewToggleAllCalendars();

        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(AxTools.dp2px(4), 0, AxTools.dp2px(4), 0);

        if (tab instanceof CxTab) {
            AxImageView imageView = new AxImageView(context);
            imageView.setTag(R.id.TAG_ENABLE, true);
            imageView.setImageResource(R.drawable.ic_settings);
            imageView.setLayoutParams(params);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends event 16384L with -1 in place of a tab index.
                    CalendarController.getInstance(context).sendEvent(-1, this, 16384L);
                }
            });

            layout.addView(imageView);
        }

        // Tagged TAG_ENABLE so changeTextColor does not give it a read-only flag, and given the
        // TAG_IMAGE_ID id so row and invert handlers can find it to swap its icon.
        AxImageView imageView = new AxImageView(context);
        imageView.setTag(R.id.TAG_ENABLE, true);
        imageView.setId(R.id.TAG_IMAGE_ID);
        imageView.setImageResource(readOnly ? R.drawable.svg_toggle_calendar_all_white : R.drawable.svg_toggle_calendar_selected_white);
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickToggleAllCalendarsView(context, calendars, tab, view);
            }
        });

        layout.addView(imageView);

        // Its id, not a tag, is TAG_ENABLE: changeTextColor finds it by that id to grey and
        // disable it, and still writes a read-only tag on it.
        AxImageView imageView2 = new AxImageView(context);
        imageView2.setId(R.id.TAG_ENABLE);
        imageView2.setImageResource(R.drawable.svg_toggle);
        imageView2.setLayoutParams(params);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickToggleSelection(context, calendars, tab, view);
            }
        });

        layout.addView(imageView2);

        // Null calendars are skipped, but i is still the array index, so row tags keep pointing at
        // the right entries.
        for (int i = 0; i < calendars.length; i++) {
            if (calendars[i] == null)
                continue;

            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cx_menu_toggle_text_view, null);
            viewGroup.findViewById(R.id.xmlCxMenuCalendarOn).setBackgroundColor(MyTheme.getThemeColor());
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickTextView(layout, context, calendars, tab, view, select);
                }
            });
            TextHolder holder = new TextHolder((TextView) viewGroup.findViewById(R.id.xmlCxMenuCalendarName),
                    viewGroup.findViewById(R.id.xmlCxMenuCalendarOn),
                    viewGroup.findViewById(R.id.xmlCxMenuCalendarOff));
            viewGroup.setTag(holder);
            viewGroup.setTag(R.id.xmlCxMenuSelectTextList, Integer.valueOf(i));
            String text = calendars[i].displayName;
            // Long names are shortened; the full name is shown later as a toast
            if (text.length() > 12) {
                viewGroup.setTag(R.id.action_done, "1");
                int index = text.indexOf("@");
                if (index >= 0)
                    text = text.substring(0, 5) + "…" + text.substring(index + 1, Math.min(index + 6, text.length())) + "…";
                else
                    text = text.substring(0, 5) + "…" + text.substring(text.length() - 5);
            } else
                viewGroup.setTag(R.id.action_done, "0");
            holder.textView.setText(text);
            layout.addView(viewGroup);
            AxDebug.debug(this, calendars[i].displayName + " " + calendars[i].visible);
        }

        // Must run last: it sets each row's state and writes the TAG_READONLY tags that
        // onClickTextView unboxes.
        changeTextColor(calendars, layout, readOnly);
    }

    /**
     * Builds the single-select text-scale strip; a row's index is the stored ratio index, so
     * reordering the labels changes what stored indices mean.
     */
    public void onClickSetScaleText(final Context context, final LinearLayout layout, final MyTabInterface tab) {
        mTextGroupView = layout;
        layout.removeAllViews();

        String list[] = {"150%", "130%", "115%", "100%", "85%", "70%", "50%"};

        for (int i = 0; i < list.length; i++) {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cx_menu_toggle_text_view, null);
            viewGroup.findViewById(R.id.xmlCxMenuCalendarOn).setBackgroundColor(MyTheme.getThemeColor());
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Highlights the row, stores its index through setMonthTextRatioIndex and
                    // sends event 128L; there is no read-only or minimum-selection rule here.
                    Integer select = (Integer) view.getTag(R.id.xmlCxMenuSelectTextList);
                    setSelected(select);
                    CxTopicPref.getInstance(context, tab.getIndexNbr()).setMonthTextRatioIndex(select);
                    CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 128L);
                }
            });
            TextHolder holder = new TextHolder((TextView) viewGroup.findViewById(R.id.xmlCxMenuCalendarName),
                    viewGroup.findViewById(R.id.xmlCxMenuCalendarOn),
                    viewGroup.findViewById(R.id.xmlCxMenuCalendarOff));
            viewGroup.setTag(holder);
            viewGroup.setTag(R.id.xmlCxMenuSelectTextList, Integer.valueOf(i));
            holder.textView.setText(list[i]);
            layout.addView(viewGroup);
        }

        // The stored index must lie between 0 and 6 for a row to be highlighted.
        setSelected(CxTopicPref.getInstance(context, tab.getIndexNbr()).getMonthTextRatioIndex());
    }

    /**
     * Builds the group strip: an optional settings icon, the toggle-all icon, the invert icon and
     * one row per GroupClass including "other". The listeners share the groups array loaded once
     * here.
     */
    public void onClickSetSelectGroups(final Context context, final LinearLayout layout, final MyTabInterface tab) {
        mTextGroupView = layout;
        layout.removeAllViews();

        layout.removeAllViews();

        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(AxTools.dp2px(4), 0, AxTools.dp2px(4), 0);

        if (tab instanceof CxTab) {
            AxImageView imageView = new AxImageView(context);
            imageView.setTag(R.id.TAG_ENABLE, true);
            imageView.setImageResource(R.drawable.ic_settings);
            imageView.setStyle(AxImageView.Style.DARKER);
            imageView.setLayoutParams(params);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(context, CxGroupViewActivity.class);
                    // These flags reuse a running instance of the group activity instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                }
            });
            layout.addView(imageView);
        }

        final GroupClass groups[] = getGroupInfoList(context, tab.getIndexNbr());

        AxImageView iView = new AxImageView(context);

        // The "all groups" mode is read-only mode for the group rows, like "all calendars" for
        // calendar rows.
        final boolean readOnly = CxTopicPref.getInstance(context, tab.getIndexNbr()).getViewToggleAllGroups();
        // Only the initial text color; changeTextColor at the end repaints every row anyway.
        final int color = ContextCompat.getColor(context, (readOnly ? R.color.calendar_hidden : R.color.white));

        iView.setId(R.id.TAG_IMAGE_ID);
        iView.setImageResource(readOnly ? R.drawable.svg_toggle_group_all_white : R.drawable.svg_toggle_group_selected_white);
        iView.setLayoutParams(params);
        layout.addView(iView);

        iView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (tab instanceof CxTab)
                    ((CxTab) tab).onClickToggleAllGroups(true, view);
                else if (tab instanceof CxDialog)
                    ((CxDialog) tab).onClickToggleAllGroups(true, view);

                // After 200 ms the mode is read back from CxTopicPref and the rows repainted from
                // the same captured groups array, which is not reloaded.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean readOnly = CxTopicPref.getInstance(context, tab.getIndexNbr()).getViewToggleAllGroups();
                        ViewGroup viewGroup = (ViewGroup) view.getParent();
                        changeTextColor(groups, viewGroup, readOnly);
                        AxImageView view2 = (AxImageView) view;
                        view2.setImageResource(readOnly ? R.drawable.svg_toggle_group_all_white : R.drawable.svg_toggle_group_selected_white);
                    }
                }, 200);
            }
        });

        iView = new AxImageView(context);
        iView.setId(R.id.TAG_ENABLE);
        iView.setImageResource(R.drawable.svg_toggle);
        iView.setLayoutParams(params);
        layout.addView(iView);

        // Invert button for groups; it follows the same rules as onClickToggleSelection, but
        // repaints before storing the list and writes folder keys.
        iView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup viewGroup = (ViewGroup) v.getParent();
                CxTopicPref pref = CxTopicPref.getInstance(context, tab.getIndexNbr());
                if (pref.getViewToggleAllGroups()) {
                    pref.setViewToggleAllGroups(false);
                    changeTextColor(groups, viewGroup, false);
                    AxImageView view2 = (AxImageView) viewGroup.findViewById(R.id.TAG_IMAGE_ID);
                    view2.setImageResource(R.drawable.svg_toggle_group_selected_white);
                    CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 65536L);
                    return;
                }

                // As in the calendar version, allOff stays true only when every group is visible,
                // and then the press does nothing.
                boolean allOff = true;
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    View view2 = viewGroup.getChildAt(i);
                    TextHolder holder = (TextHolder) view2.getTag();
                    if (holder != null) {
                        Integer item = (Integer) view2.getTag(R.id.xmlCxMenuSelectTextList);
                        if (!groups[item].visible)
                            allOff = false;
                    }
                }
                if (allOff)
                    return;

                String group = "";
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    View view2 = viewGroup.getChildAt(i);
                    TextHolder holder = (TextHolder) view2.getTag();
                    if (holder != null) {
                        Integer item = (Integer) view2.getTag(R.id.xmlCxMenuSelectTextList);
                        groups[item].visible = !groups[item].visible;
                        if (groups[item].visible) {
                            // The "other" entry is stored under its key, so getGroupInfoList can
                            // match it again on the next build.
                            String folder = groups[item].name;
                            if (folder.contentEquals(context.getString(R.string.exFolderOther)))
                                folder = context.getString(R.string.exFolderOtherKey);
                            if (TextUtils.isEmpty(group))
                                group = folder;
                            else
                                group += ("," + folder);
                        }
                    }
                }
                changeTextColor(groups, viewGroup, false);
                pref.setViewGroupList(group);
                CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 65536L);
            }
        });

        for (int i = 0; i < groups.length; i++) {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cx_menu_toggle_text_view, null);
            viewGroup.findViewById(R.id.xmlCxMenuCalendarOn).setBackgroundColor(MyTheme.getThemeColor());
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row click for a group. Unlike calendar rows it does not consult
                    // TAG_READONLY; in "all groups" mode the first click only leaves that mode.
                    ViewGroup viewGroup = (ViewGroup) v.getParent();
                    CxTopicPref pref = CxTopicPref.getInstance(context, tab.getIndexNbr());
                    if (pref.getViewToggleAllGroups()) {
                        pref.setViewToggleAllGroups(false);
                        AxImageView view2 = (AxImageView) viewGroup.findViewById(R.id.TAG_IMAGE_ID);
                        view2.setImageResource(R.drawable.svg_toggle_group_selected_white);
                        changeTextColor(groups, viewGroup, false);
                        CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 65536L);
                        return;
                    }

                    // This repaint happens before the toggle, so the rows reflect the model state
                    // as it was before this click.
                    changeTextColor(groups, viewGroup, false);

                    Integer item = (Integer) v.getTag(R.id.xmlCxMenuSelectTextList);

                    // Same last-selection rule as calendar rows: a visible group can be hidden
                    // only while another is visible. Refused clicks are silent here, with no
                    // warning toast.
                    int cnt = 0;
                    for (GroupClass group : groups) {
                        if (group.visible)
                            ++cnt;
                    }

                    if ((cnt > 1) || !groups[item].visible) {
                        groups[item].visible = !groups[item].visible;
                        String folder = groups[item].name;
                        if (folder.contentEquals(context.getString(R.string.exFolderOther)))
                            folder = context.getString(R.string.exFolderOtherKey);
                        // Persisted by folder key, with "other" mapped from its display string to
                        // its key, through saveGroupVisibility.
                        CxHelper.saveGroupVisibility(folder, groups[item].visible, tab);
                        CalendarController.getInstance(context).sendEvent(tab.getIndexNbr(), context, 65536L);
                        changeTextColor(groups, viewGroup, false);
                    }
                }
            });
            TextHolder holder = new TextHolder((TextView) viewGroup.findViewById(R.id.xmlCxMenuCalendarName),
                    viewGroup.findViewById(R.id.xmlCxMenuCalendarOn),
                    viewGroup.findViewById(R.id.xmlCxMenuCalendarOff));
            viewGroup.setTag(holder);
            viewGroup.setTag(R.id.xmlCxMenuSelectTextList, Integer.valueOf(i));
            holder.textView.setText(groups[i].name);
            holder.textView.setTextColor(color);
            layout.addView(viewGroup);
        }

        // Sets each row's state from the groups array or greys every row in "all groups" mode, and
        // writes the read-only tags.
        changeTextColor(groups, layout, readOnly);
    }
}
