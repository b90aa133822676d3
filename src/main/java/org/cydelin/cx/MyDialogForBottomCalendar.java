/*
 * Builds the calendar version of a two-column bottom menu. Each CalendarTabType passed to showTab
 * opens either a first level or a second level. The first level covers tab style, visible
 * calendars, event groups, hidden icons and presets. The second level holds the settings of the
 * month, week or agenda view. Every level is an ItemClickCallBack that supplies left rows, the
 * right rows for a chosen left row, and click handlers. showItems passes the callback to
 * setupItems and keeps the resulting right adapter in listAdapter, which the click handlers clear
 * and refill. A chosen right row is marked in its text with a leading "*", and an unchosen one
 * with a leading space. mPref is reread from the current topic on each showTab call.
 */
package org.cydelin.cx;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.cydelin.calendar.TabCalendarHelper;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.main.TabCalendar;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Adds calendar levels to the generic bottom menu. super.showTab gets the first chance at every
 * tab type, and this class only acts on types the superclass did not handle.
 */
public class MyDialogForBottomCalendar extends MyDialogForBottomMenu {
    private static final String TAG = MyDialogForBottomCalendar.class.getSimpleName();
    /**
     * Calendars of the current topic, fetched again each time a level is built. The
     * visible-calendar click handler flips entries in place and rebuilds its rows from this array.
     */
    private       CxHelper.CalendarInfo[] infoList;
    private final Context        mContext;
    /**
     * Preferences of the current topic, reassigned at the start of every showTab call. Callbacks
     * read this field when a click happens, so they see the topic that was current when the menu
     * was last opened.
     */
    private       CxTopicPref    mPref;
    /** The right-hand list of the items shown last; set by showItems. */
    private       ArrayAdapter<String> listAdapter;


    /**
     * Entry points accepted by showTab. Each value decides which level is built and which left row
     * opens first.
     */
    public enum CalendarTabType implements TabTypeInterface {
        NONE,
        VIEW_STYLE_LEVEL,
        MORE_ACTION,
        TAB_STYLE_LEVEL,
        SCALE_TEXT,
        SCALE_CELL,
        SELECT_CALENDARS,
        SELECT_GROUPS,
        REFRESH;
    }

    public MyDialogForBottomCalendar(Context context, MyDialogForBottomMenu.Callback callBLack, int themeResId, ViewGroup mView) {
        super(context, callBLack, themeResId, mView);
        // The context is kept for string lookups, calendar queries and the CxFlexiDow instances.
        mContext = context;
    }


    /**
     * Shows the two lists of callBack with left row pos opened.
     */
    private void showItems(int pos, ItemClickCallBack callBack) {
        setupItems(pos, callBack);
        // Read after setupItems so that it is the adapter that call left in rightAdapter. Every
        // click handler below clears and refills this adapter.
        listAdapter = rightAdapter;
    }

    @Override
    public boolean showTab(TabTypeInterface tabType) {
        // Callers must pass a CalendarTabType, because the cast throws ClassCastException for any
        // other TabTypeInterface value.
        CalendarTabType type = (CalendarTabType) tabType;
        // Refreshed first so that the level builders below and their callbacks use the preferences
        // of the topic that is current now.
        mPref = TabCalendar.getCurTopic().mPref;
        boolean isHandled = super.showTab(type);
        AxDebug.info(this, "showTab isHandled=" + isHandled + " isShowing=" + isShowing());
        // A type the superclass already handled is not processed a second time here.
        if (isHandled) {
            return true;
        }
        // First-level left rows are 0 tab style, 1 visible calendars, 2 event groups, 3 hidden
        // icons and 4 presets. REFRESH therefore opens the hidden-icons row.
        switch (type) {
            case NONE:
                return false;

            case REFRESH:
                show1stLevel(3);
                break;

            case SELECT_CALENDARS:
                show1stLevel(1);
                break;

            case SELECT_GROUPS:
                show1stLevel(2);
                break;

            case VIEW_STYLE_LEVEL:
                show2ndLevel(viewStyle, type);
                break;

            case TAB_STYLE_LEVEL:
                show1stLevel(0);
                break;

            // MORE_ACTION is handled only by the superclass. Reaching this point means it was not
            // handled, so isHandled is false here.
            case MORE_ACTION:
                return isHandled;

            // Both scale types first build the first level, then reread the stored view style into
            // viewStyle and replace the first level with the second level for that style.
            // show2ndLevel uses the type to choose the opening row.
            case SCALE_TEXT:
            case SCALE_CELL:
                show1stLevel(0);
                viewStyle = mPref.getViewStyle();
                show2ndLevel(viewStyle, type);
                break;
            default:
                return isHandled;
        }
        return true;
    }


    /**
     * Builds the first level with the given left row open. infoList is reloaded for the current
     * topic before the callback reads it.
     */
    private void show1stLevel(int pos) {
        titleView.setText(mContext.getString(R.string.gxWordCalendar) + "/"
                + mContext.getString(R.string.gxWordDefault));
        infoList = CxHelper.getAllCalendarsByTabType(mContext, TabCalendar.getCurTopic());
        showItems(pos, new ItemClickCallBack() {

            // The order of these five rows must match the leftPos cases in getRightItems and
            // onRightClick below.
            @Override
            public String[] getLeftItems() {
                return new String[] {mContext.getString(R.string.cxTabStyle)
                        , mContext.getString(R.string.cxTabSelectVisibleCalendar)
                        , mContext.getString(R.string.cxTabSelectEventGroup)
                        , mContext.getString(R.string.cxTabHideIcons)
                        , mContext.getString(R.string.cxTabPreset)};
            }

            @Override
            public String[] getRightItems(int leftPos) {
                AxDebug.info("TabGetRightItems leftPos" + "=" + leftPos);
                String[] rightItems;
                switch (leftPos) {
                    // Maps the stored view style ordinal to its row in getTabStyle: month is 0,
                    // week is 1 and agenda is 2. Any other value falls back to row 0, so one row
                    // is always starred.
                    case 0:
                        rightItems = getTabStyle();
                        int selectedIndex;
                        int currPreferenceType = mPref.getViewStyleIndex();
                        if (currPreferenceType == CxTopicPref.ViewStyle.MONTH.ordinal()) {
                            selectedIndex = 0;
                        } else if (currPreferenceType == CxTopicPref.ViewStyle.WEEK.ordinal()) {
                            selectedIndex = 1;
                        } else if (currPreferenceType == CxTopicPref.ViewStyle.AGENDA.ordinal()) {
                            selectedIndex = 2;
                        } else {
                            selectedIndex = 0;
                        }
                        rightItems[selectedIndex] = "*" + rightItems[selectedIndex];
                        break;
                    case 1:
                        // Rows with selection marks come from CxHelper. onRightClick acts only on
                        // rows that begin with a space.
                        rightItems = CxHelper.getCalendarListItemWithSelectionFlag(infoList, false);
                        break;
                    case 2:
                        //select group of events
                        ExControlRecord.CxControlRecord cxControlRecord = ExControlRecord.getCxControlRecord(mContext);
                        String selectedFolderStr = mPref.getViewGroupList();
                        // An empty stored list means every group is shown, so every row gets a
                        // star.
                        boolean allSelected = TextUtils.isEmpty(selectedFolderStr);
                        AxDebug.info(this, "selectedFolderStr=" + selectedFolderStr);
                        // Stored names are separated by commas. An empty string splits into one
                        // empty entry, and the allSelected flag covers that case.
                        String[] selectedFolders = selectedFolderStr.split(",");
                        rightItems = new String[cxControlRecord.folderNameArr.size()];
                        final String FOLDER_OTHER = mContext.getString(R.string.exFolderOther);
                        final String FOLDER_OTHER_KEY = mContext.getString(R.string.exFolderOtherKey);
                        // A folder row is starred when a stored entry equals its name ignoring
                        // case, so a stored "Work" stars a row named "work". It is also starred
                        // when the stored entry is the exFolderOtherKey string and the row is the
                        // exFolderOther name.
                        for (int i = 0; i < rightItems.length; i++) {
                            boolean isCurFolderInList = false;
                            String curFolderStr = cxControlRecord.folderNameArr.get(i);
                            for (String aSelectedFolder : selectedFolders) {
                                if (aSelectedFolder.equalsIgnoreCase(FOLDER_OTHER_KEY) && curFolderStr.equalsIgnoreCase(FOLDER_OTHER)
                                        || aSelectedFolder.equalsIgnoreCase(curFolderStr)) {
                                    isCurFolderInList = true;
                                    break;
                                }
                            }
                            String isCurFolderInListStr
                                    = allSelected || isCurFolderInList ? "*" : " ";
                            rightItems[i] = isCurFolderInListStr + cxControlRecord.folderNameArr.get(i);
                        }
                        break;
                    case 3:
                        //hide icons columns in tab
                        rightItems = getHideIcons();
                        // Stored hidden icons are row indices joined by commas. For example, "0,2"
                        // stars rows 0 and 2 of getHideIcons.
                        String[] viewHideIconsList = mPref.getViewHideIconsList().split(",");
                        for (int i = 0; i < rightItems.length; i++) {
                            boolean hasFind = false;
                            for (int j = 0; j < viewHideIconsList.length; j++) {
                                // Entries that are not integers are skipped through the caught
                                // exception, so a blank stored string stars no row.
                                try {
                                    if (Integer.valueOf(viewHideIconsList[j]) == i) {
                                        hasFind = true;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            // The star or space prefix keeps each row's text one character longer
                            // than its getHideIcons label.
                            rightItems[i] = (hasFind ? "*" : " ") + rightItems[i];
                        }
                        break;
                    case 4:
                        rightItems = getPresetStyle();
                        break;
                    // Left rows beyond the five defined ones have no right list and yield null.
                    default:
                        return null;
                }
                return rightItems;
            }

            @Override
            public boolean onLeftClick(int position) {
                // Every left row may open, because this level has no back row.
                return true;
            }

            @Override
            public void onRightClick(int leftPos, int rightPos) {
                // A click with position -1 returns before any array or adapter is indexed.
                if (rightPos == -1) {
                    return;
                }
                ArrayList<String> deleteWhichSelected;
                String[] newRightArr;
                String selectedFolderStr = "";
                switch (leftPos) {
                    case 0:
                        // Stars the clicked style on a fresh copy so the old mark disappears. Row
                        // 1 maps to week, row 2 to agenda and any other row to month.
                        newRightArr = getTabStyle();
                        newRightArr[rightPos] = "*" + newRightArr[rightPos];
                        listAdapter.clear();
                        for (String aNewRightArr : newRightArr) {
                            listAdapter.add(aNewRightArr);
                        }
                        listAdapter.notifyDataSetChanged();
                        if (rightPos == 1) {
                            viewStyle = CxTopicPref.ViewStyle.WEEK;
                        } else if (rightPos == 2) {
                            viewStyle = CxTopicPref.ViewStyle.AGENDA;
                        } else {
                            viewStyle = CxTopicPref.ViewStyle.MONTH;
                        }
                        TabCalendar.getCurTopic().showViewStyle(viewStyle);
                        // viewStyle must be assigned before this call, because showTab passes it
                        // to show2ndLevel to build that style's settings level.
                        showTab(CalendarTabType.VIEW_STYLE_LEVEL);
                        break;
                    case 1:
                        // Only rows whose text begins with a space are acted on. A click on any
                        // other row ends without a change.
                        if (!listAdapter.getItem(rightPos).startsWith(" ")) {
                            break;
                        }
                        // The list row is reduced by the count that CxHelper.getNbrOfAccounts
                        // returns, which gives the infoList index. For example, a count of 1 maps
                        // row 3 to infoList[2].
                        int minusGroupTitleCount = CxHelper.getNbrOfAccounts(infoList, false, rightPos);
                        int realPos = rightPos - minusGroupTitleCount;
                        infoList[realPos].visible = !infoList[realPos].visible;
                        // The flipped visibility is saved for this calendar id under the current
                        // topic. The toggle-all-calendars flag is then cleared after this single
                        // change.
                        CxHelper.saveCalendarVisibility(infoList[realPos].id, infoList[realPos].visible, TabCalendar.getCurTopic());
                        mPref.setViewToggleAllCalendars(false);
                        // The controller is sent this event for the current topic index before the
                        // rows are rebuilt from the updated infoList.
                        TabCalendarHelper.getInstance().mController.sendEvent(TabCalendar.getCurTopicIndex(), mContext, 128L);
                        String[] filterData = CxHelper.getCalendarListItemWithSelectionFlag(infoList, false);
                        listAdapter.clear();
                        for (String aResult : filterData) {
                            listAdapter.add(aResult);
                        }
                        listAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        // Works on a copy of the rows in which the clicked row's marker is
                        // flipped. The adapter keeps the old rows until the copy is accepted
                        // further down.
                        deleteWhichSelected = getExistingArr(listAdapter, rightPos);
                        int toggleCount = 0;
                        for (int i = 0; i < deleteWhichSelected.size(); i++) {
                            if (deleteWhichSelected.get(i).substring(0, 1).equalsIgnoreCase("*")) {
                                toggleCount++;
                            }
                        }
                        // A click that would leave no group starred returns here without saving
                        // and without a redraw.
                        if (toggleCount == 0) {
                            return;
                        }
                        // When every row ends up starred, the toggle-all-groups flag is set and
                        // the stored name list is left as it was. Otherwise the flag is cleared
                        // and the list is rebuilt.
                        if (toggleCount == deleteWhichSelected.size()) {
                            mPref.setViewToggleAllGroups(true);
                        } else {
                            mPref.setViewToggleAllGroups(false);
                            for (int i = 0; i < deleteWhichSelected.size(); i++) {
                                if (deleteWhichSelected.get(i).substring(0, 1).equalsIgnoreCase("*")) {
                                    // The one-character marker is cut off, and the exFolderOther
                                    // name is stored as exFolderOtherKey. For example, rows
                                    // "*Work", " Home" and a starred other folder become "Work", a
                                    // comma, and the key.
                                    String newFolderStr = deleteWhichSelected.get(i).substring(1, deleteWhichSelected.get(i).length());
                                    if (newFolderStr.contentEquals(mContext.getString(R.string.exFolderOther))) {
                                        newFolderStr = mContext.getString(R.string.exFolderOtherKey);
                                    }
                                    selectedFolderStr = TextUtils.isEmpty(selectedFolderStr) ? newFolderStr
                                            : selectedFolderStr + "," + newFolderStr;
                                }
                            }
                            mPref.setViewGroupList(selectedFolderStr);
                        }
                        listAdapter.clear();
                        for (String aDeleteWhichSelected : deleteWhichSelected) {
                            listAdapter.add(aDeleteWhichSelected);
                        }
                        listAdapter.notifyDataSetChanged();
                        // After the rows are redrawn, the controller is sent the same event as for
                        // a calendar toggle.
                        TabCalendarHelper.getInstance().mController.sendEvent(TabCalendar.getCurTopicIndex(), mContext, 128L);
                        break;
                    case 3:
                        // Each starred row stores its own index. Toggling row 1 on while row 0 is
                        // already starred saves "0,1", and with no row starred an empty string is
                        // saved.
                        deleteWhichSelected = getExistingArr(listAdapter, rightPos);
                        for (int i = 0; i < deleteWhichSelected.size(); i++) {
                            if (deleteWhichSelected.get(i).substring(0, 1).equalsIgnoreCase("*")) {
                                selectedFolderStr = TextUtils.isEmpty(selectedFolderStr) ? i + ""
                                        : selectedFolderStr + "," + i;
                            }
                        }
                        mPref.setViewHideIconsList(selectedFolderStr);
                        listAdapter.clear();
                        for (String aDeleteWhichSelected : deleteWhichSelected) {
                            listAdapter.add(aDeleteWhichSelected);
                        }
                        listAdapter.notifyDataSetChanged();
                        // The current view style is shown again after the new hidden-icons list
                        // has been stored.
                        TabCalendar.getCurTopic().showViewStyle(mPref.getViewStyle());
                        break;
                    case 4:
                        // Stars the chosen preset and switches to the month view. After a delay of
                        // 400 passed to AxTools.runLater, it writes that preset's month settings
                        // and reattaches the tab to the current time. Row 0 applies the first set
                        // of values, and every other row applies the second.
                        newRightArr = getPresetStyle();
                        newRightArr[rightPos] = "*" + newRightArr[rightPos];
                        listAdapter.clear();
                        for (String aResult : newRightArr) {
                            listAdapter.add(aResult);
                        }
                        listAdapter.notifyDataSetChanged();
                        TabCalendar.getCurTopic().showViewStyle(CxTopicPref.ViewStyle.MONTH);
                        if (rightPos == 0) {
                            AxTools.runLater(400, new Runnable() {
                                @Override
                                public void run() {
                                    // The tab and its preferences are looked up when the runnable
                                    // runs, not when it was posted. This way the values go to
                                    // whatever topic is current at that moment.
                                    CxTab cxTab = TabCalendar.getCurTopic();
                                    CxTopicPref cxTopicPref = cxTab.mPref;
                                    cxTopicPref.setViewStyleIndex(CxTopicPref.ViewStyle.MONTH.ordinal());
                                    cxTopicPref.setMonthEventStyle(CxTopicPref.MonthStyle.TEXT.ordinal());
                                    cxTopicPref.setMonthMthTitleVisible(false);
                                    cxTopicPref.setMonthFirstDayOnTop(false);
                                    // Cell scale 3 and text ratio index 4 select rows of
                                    // getDisable_Enable_Default123 and getMonthTextSize. For
                                    // example, ratio index 4 is "85%".
                                    cxTopicPref.setMonthScaleCell(3);
                                    cxTopicPref.setMonthSliderPos(-2);
                                    cxTopicPref.setMonthTextRatioIndex(4);
                                    cxTab.reattach(Calendar.getInstance());
                                }
                            });
                        } else {
                            AxTools.runLater(400, new Runnable() {
                                @Override
                                public void run() {
                                    CxTab cxTab = TabCalendar.getCurTopic();
                                    CxTopicPref cxTopicPref = cxTab.mPref;
                                    cxTopicPref.setViewStyleIndex(CxTopicPref.ViewStyle.MONTH.ordinal());
                                    cxTopicPref.setMonthEventStyle(CxTopicPref.MonthStyle.NONE.ordinal());
                                    cxTopicPref.setMonthMthTitleVisible(true);
                                    cxTopicPref.setMonthFirstDayOnTop(true);
                                    cxTopicPref.setMonthScaleCell(2);
                                    cxTopicPref.setMonthScaleCell(0);
                                    cxTopicPref.setMonthSliderPos(-1);
                                    cxTopicPref.setMonthTextRatioIndex(3);
                                    cxTab.reattach(Calendar.getInstance());
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Builds the second level for one view style. In every callback, row 0 is a back label that
     * rebuilds the first level through TAB_STYLE_LEVEL. mode only chooses which left row opens
     * first.
     */
    private void show2ndLevel(CxTopicPref.ViewStyle viewStyle, CalendarTabType mode) {
        // The label is captured by the anonymous callbacks below, which is why it is final.
        final String backLabel = "(" + mContext.getString(R.string.gxWordBack) + ")";
        infoList = CxHelper.getAllCalendarsByTabType(mContext, TabCalendar.getCurTopic());
        ItemClickCallBack callBack;
        switch (viewStyle) {
            case MONTH:
                titleView.setText(mContext.getString(R.string.cxMonth) + "/"
                        + mContext.getString(R.string.gxWordDefault));
                callBack = new ItemClickCallBack() {

                    @Override
                    public String[] getLeftItems() {
                        String[] leftItems;
                        // Chinese locales get an eleventh lunar row, so right case 10 can be
                        // reached only there. Other locales get the ten rows filled in below.
                        if (Locale.getDefault().getLanguage().startsWith("zh")) {
                            return new String[] {backLabel
                                    , mContext.getString(R.string.cxStyleShowDow)
                                    , mContext.getString(R.string.cxMonthStyle)
                                    , mContext.getString(R.string.cxMonthTextSize)
                                    , mContext.getString(R.string.cxMonthWeekNum)
                                    , mContext.getString(R.string.cxMonthShowMthTitle)
                                    , mContext.getString(R.string.cxMonthFirstDayOnTop)
                                    , mContext.getString(R.string.cxStyleScaleCell)
                                    , mContext.getString(R.string.cxMonthDrawPastDiagonal)
                                    , mContext.getString(R.string.cxMonthDrawPastGrey)
                                    , mContext.getString(R.string.cxMonthLunar)};
                        } else {
                            leftItems = new String[10];
                        }
                        leftItems[0] = backLabel;
                        leftItems[1] = mContext.getString(R.string.cxStyleShowDow);
                        leftItems[2] = mContext.getString(R.string.cxMonthStyle);
                        leftItems[3] = mContext.getString(R.string.cxMonthTextSize);
                        leftItems[4] = mContext.getString(R.string.cxMonthWeekNum);
                        leftItems[5] = mContext.getString(R.string.cxMonthShowMthTitle);
                        leftItems[6] = mContext.getString(R.string.cxMonthFirstDayOnTop);
                        leftItems[7] = mContext.getString(R.string.cxStyleScaleCell);
                        leftItems[8] = mContext.getString(R.string.cxMonthDrawPastDiagonal);
                        leftItems[9] = mContext.getString(R.string.cxMonthDrawPastGrey);
                        return leftItems;
                    }

                    @Override
                    public String[] getRightItems(int leftPos) {
                        String[] rightItems;
                        switch (leftPos) {
                            case 1:
                                // Day-of-week rows already carry their selection marks from
                                // CxFlexiDow, so no star is added here.
                                rightItems = getDowViewStyle("cxTopicPrefMonthShowDOW");
                                break;
                            case 2:
                                rightItems = getMonthViewStyle();
                                int monthStyle = mPref.getMonthEventStyle();
                                String[] monthStyleValues = rightItems;
                                // The stored index is starred only when it is below the row count,
                                // so a stored value that is too large leaves every row unstarred.
                                if (monthStyle < monthStyleValues.length) {
                                    monthStyleValues[monthStyle] = "*" + monthStyleValues[monthStyle];
                                }
                                break;
                            case 3:
                                rightItems = getMonthTextSize();
                                int ratioIndex = mPref.getMonthTextRatioIndex();
                                String[] sizeValues = rightItems;
                                if (ratioIndex < sizeValues.length) {
                                    sizeValues[ratioIndex] = "*" + sizeValues[ratioIndex];
                                }
                                break;
                            case 4:
                                rightItems = getDisable_Enable();
                                boolean isWeekNumVisible = mPref.getMonthWeekNumVisible();
                                // The boolean is mapped to the ENABLE or DISABLE ordinal, and that
                                // row of getDisable_Enable is starred. Cases 5, 6, 8 and 9 repeat
                                // this for their own flags.
                                int pos = isWeekNumVisible ? CxTopicPref.EnableStyle.ENABLE.ordinal() : CxTopicPref.EnableStyle.DISABLE.ordinal();
                                String[] weekNumVisibleValues = rightItems;
                                if (pos < weekNumVisibleValues.length) {
                                    weekNumVisibleValues[pos] = "*" + weekNumVisibleValues[pos];
                                }
                                break;
                            case 5:
                                rightItems = getDisable_Enable();
                                boolean mthTitleVisible = mPref.getMonthMthTitleVisible();
                                int pos2 = mthTitleVisible ? CxTopicPref.EnableStyle.ENABLE.ordinal() : CxTopicPref.EnableStyle.DISABLE.ordinal();
                                String[] mthTitleVisibleValues = rightItems;
                                if (pos2 < mthTitleVisibleValues.length) {
                                    mthTitleVisibleValues[pos2] = "*" + mthTitleVisibleValues[pos2];
                                }
                                break;
                            case 6:
                                rightItems = getDisable_Enable();
                                boolean firstDayOnTop = mPref.getMonthFirstDayOnTop();
                                int pos3 = firstDayOnTop ? CxTopicPref.EnableStyle.ENABLE.ordinal() : CxTopicPref.EnableStyle.DISABLE.ordinal();
                                String[] firstDayOnTopValues = rightItems;
                                if (pos3 < firstDayOnTopValues.length) {
                                    firstDayOnTopValues[pos3] = "*" + firstDayOnTopValues[pos3];
                                }
                                break;
                            case 7:
                                rightItems = getDisable_Enable_Default123();
                                // The stored cell scale indexes getDisable_Enable_Default123
                                // directly. For example, value 3 stars the row with "2" appended
                                // to the default label.
                                int pos4 = mPref.getMonthScaleCell();
                                String[] monthScaleValues = rightItems;
                                if (pos4 < monthScaleValues.length) {
                                    monthScaleValues[pos4] = "*" + monthScaleValues[pos4];
                                }
                                break;
                            case 8:
                                rightItems = getDisable_Enable();
                                boolean isDrawDiagonal = mPref.getMonthDrawPastDiagonal();
                                int pos5 = isDrawDiagonal ? CxTopicPref.EnableStyle.ENABLE.ordinal() : CxTopicPref.EnableStyle.DISABLE.ordinal();
                                String[] isDrawLayer1Values = rightItems;
                                if (pos5 < isDrawLayer1Values.length) {
                                    isDrawLayer1Values[pos5] = "*" + isDrawLayer1Values[pos5];
                                }
                                break;
                            case 9:
                                rightItems = getDisable_Enable();
                                boolean IsDrawGray = mPref.getMonthDrawPastGray();
                                int pos6 = IsDrawGray ? CxTopicPref.EnableStyle.ENABLE.ordinal() : CxTopicPref.EnableStyle.DISABLE.ordinal();
                                String[] IsDrawGrayValues = rightItems;
                                if (pos6 < IsDrawGrayValues.length) {
                                    IsDrawGrayValues[pos6] = "*" + IsDrawGrayValues[pos6];
                                }
                                break;
                            case 10:
                                rightItems = getDisable_Enable_Partial();
                                // The stored lunar value indexes the three rows disable, enable
                                // and partial.
                                int pos7 = mPref.getMonthShowLunar();
                                String[] isShowLunarValues = rightItems;
                                if (pos7 < isShowLunarValues.length) {
                                    isShowLunarValues[pos7] = "*" + isShowLunarValues[pos7];
                                }
                                break;
                            default:
                                // An unknown left row is logged and gets an empty list, not null.
                                Log.e(TAG, "MonthGetRightItems");
                                return new String[0];
                        }
                        return rightItems;
                    }

                    @Override
                    public boolean onLeftClick(int position) {
                        // Row 0 is the back row: it rebuilds the first level and reports false.
                        // Every other row reports true.
                        if (position == 0) {
                            showTab(CalendarTabType.TAB_STYLE_LEVEL);
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void onRightClick(int leftPos, int rightPos) {
                        // The back row and position -1 never change the right list.
                        if (leftPos == 0 || rightPos == -1) {
                            return;
                        }
                        // The list starts empty, so a left row outside 1 to 10 clears the right
                        // list.
                        String[] newRightArr = new String[0];
                        switch (leftPos) {
                            case 1:
                                // Day-of-week rows are reloaded from CxFlexiDow with its own marks
                                // instead of starring rightPos.
                                newRightArr = getDowViewStyle("cxTopicPrefMonthShowDOW");
                                break;
                            case 2:
                                // The remaining rows are rebuilt from a fresh array with only the
                                // clicked row starred, which replaces the old mark.
                                newRightArr = getMonthViewStyle();
                                newRightArr[rightPos] = "*" + newRightArr[rightPos];
                                break;
                            case 3:
                                newRightArr = getMonthTextSize();
                                newRightArr[rightPos] = "*" + newRightArr[rightPos];
                                break;
                            case 4:
                            case 5:
                            case 6:
                                newRightArr = getDisable_Enable();
                                newRightArr[rightPos] = "*" + newRightArr[rightPos];
                                break;
                            case 7:
                                newRightArr = getDisable_Enable_Default123();
                                newRightArr[rightPos] = "*" + newRightArr[rightPos];
                                break;
                            case 8:
                                newRightArr = getDisable_Enable();
                                newRightArr[rightPos] = "*" + newRightArr[rightPos];
                                break;
                            case 9:
                                newRightArr = getDisable_Enable();
                                newRightArr[rightPos] = "*" + newRightArr[rightPos];
                                break;
                            case 10:
                                newRightArr = getDisable_Enable_Partial();
                                newRightArr[rightPos] = "*" + newRightArr[rightPos];
                                break;
                        }
                        // The adapter is cleared and refilled in place so the list shows the new
                        // marks.
                        listAdapter.clear();
                        for (String aResult : newRightArr) {
                            listAdapter.add(aResult);
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                };
                break;
            case WEEK:
                titleView.setText(mContext.getString(R.string.cxWeek) + "/"
                        + mContext.getString(R.string.gxWordDefault));
                callBack = new ItemClickCallBack() {

                    @Override
                    public String[] getLeftItems() {
                        String[] leftItems;
                        // Chinese locales add a sixth lunar row, which is handled by right case 6.
                        if (Locale.getDefault().getLanguage().startsWith("zh")) {
                            return new String[] {backLabel
                                    , mContext.getString(R.string.cxStyleShowDow)
                                    , mContext.getString(R.string.cxWeekShowDays)
                                    , mContext.getString(R.string.cxWeekStartTime)
                                    , mContext.getString(R.string.cxWeekEndTime)
                                    , mContext.getString(R.string.cxStyleScaleCell)
                                    , mContext.getString(R.string.cxWeekLunar)};
                        } else {
                            leftItems = new String[6];
                        }
                        leftItems[0] = backLabel;
                        leftItems[1] = mContext.getString(R.string.cxStyleShowDow);
                        leftItems[2] = mContext.getString(R.string.cxWeekShowDays);
                        leftItems[3] = mContext.getString(R.string.cxWeekStartTime);
                        leftItems[4] = mContext.getString(R.string.cxWeekEndTime);
                        leftItems[5] = mContext.getString(R.string.cxStyleScaleCell);
                        return leftItems;
                    }

                    @Override
                    public String[] getRightItems(int leftPos) {
                        switch (leftPos) {
                            case 1:
                                // Unlike the month level, this returns straight from each case.
                                return getDowViewStyle("cxTopicPrefWeekShowDOW");
                            case 2:
                                String[] result = getDaysViewStyle();
                                int daysPosition = mPref.getWeekShowDays();
                                // Stored day counts run from 1 to 14 and sit one row lower. For
                                // example, 7 stars row 6, which is labelled "7". This case has no
                                // range check, so the stored value must stay within 1 to 14.
                                result[daysPosition - 1] = "*" + result[daysPosition - 1];
                                return result;
                            case 3:
                                // Start hours 0 to 10 index the rows directly, so 8 stars "8:00".
                                result = getNumberRange(0, 10);
                                int startPosition = mPref.getWeekStartTime();
                                result[startPosition] = "*" + result[startPosition];
                                return result;
                            case 4:
                                // End hours 13 to 23 are shifted down by 13. For example, 18 stars
                                // row 5, which is "18:00".
                                result = getNumberRange(13, 23);
                                int endPosition = mPref.getWeekEndTime();
                                result[endPosition - 13] = "*" + result[endPosition - 13];
                                return result;

                            case 5:
                                result = getDisable_Enable();
                                // The week cell scale is a boolean here, mapped to the ENABLE or
                                // DISABLE row.
                                boolean isWeekDetailVisible = mPref.getWeekScaleCell();
                                int posX = isWeekDetailVisible ? CxTopicPref.EnableStyle.ENABLE.ordinal() : CxTopicPref.EnableStyle.DISABLE.ordinal();
                                if (posX < result.length) {
                                    result[posX] = "*" + result[posX];
                                }
                                return result;

                            case 6:
                                // The stored lunar value indexes the two rows of
                                // getDisable_EnableIfOneDay when it is in range.
                                result = getDisable_EnableIfOneDay();
                                int pos = mPref.getWeekShowLunar();
                                if (pos < result.length) {
                                    result[pos] = "*" + result[pos];
                                }
                                return result;
                            default:
                                Log.e(TAG, "WeekGetRightItems");
                                return new String[0];
                        }
                    }

                    @Override
                    public boolean onLeftClick(int position) {
                        if (position == 0) {
                            showTab(CalendarTabType.TAB_STYLE_LEVEL);
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void onRightClick(int leftPos, int rightPos) {
                        if (leftPos == 0 || rightPos == -1) {
                            return;
                        }
                        String[] result;
                        switch (leftPos) {
                            case 1:
                                result = getDowViewStyle("cxTopicPrefWeekShowDOW");
                                break;
                            case 2:
                                result = getDaysViewStyle();
                                // The days list has no offset here: the clicked row itself is
                                // starred, and row 6 is the one labelled "7".
                                result[rightPos] = "*" + result[rightPos];
                                break;
                            case 3:
                                result = getNumberRange(0, 10);
                                result[rightPos] = "*" + result[rightPos];
                                break;
                            case 4:
                                result = getNumberRange(13, 23);
                                result[rightPos] = "*" + result[rightPos];
                                break;

                            case 5:
                                result = getDisable_Enable();
                                result[rightPos] = "*" + result[rightPos];
                                break;

                            case 6:
                            // Row 6 and any unknown left row share the lunar list.
                            default:
                                result = getDisable_EnableIfOneDay();
                                result[rightPos] = "*" + result[rightPos];
                                break;
                        }
                        listAdapter.clear();
                        for (String aResult : result) {
                            listAdapter.add(aResult);
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                };
                break;
            case AGENDA:
                titleView.setText(mContext.getString(R.string.cxAgenda) + "/"
                        + mContext.getString(R.string.gxWordDefault));
                callBack = new ItemClickCallBack() {

                    @Override
                    public String[] getLeftItems() {
                        // The agenda level has only the back row and the day-of-week row.
                        return new String[] {backLabel
                                , mContext.getString(R.string.cxStyleShowDow)};
                    }

                    @Override
                    public String[] getRightItems(int leftPos) {
                        if (leftPos == 1) {
                            return getDowViewStyle("cxTopicPrefAgendaShowDOW");
                        } else {
                            Log.e(TAG, "AgendaGetRightItems");
                            return new String[0];
                        }
                    }

                    @Override
                    public boolean onLeftClick(int position) {
                        if (position == 0) {
                            showTab(CalendarTabType.TAB_STYLE_LEVEL);
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void onRightClick(int leftPos, int rightPos) {
                        if (leftPos == 0 || rightPos == -1) {
                            return;
                        }
                        // Any agenda right click reloads the day-of-week rows, with their marks,
                        // from CxFlexiDow.
                        String[] result = getDowViewStyle("cxTopicPrefAgendaShowDOW");
                        listAdapter.clear();
                        for (String aResult : result) {
                            listAdapter.add(aResult);
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                };
                break;
            default:
                callBack = null;
                break;
        }
        // TAB_STYLE_LEVEL and VIEW_STYLE_LEVEL open row 1, and SCALE_TEXT opens row 3 for any
        // style. SCALE_CELL opens row 7 for month and row 5 for week, and shows nothing for
        // agenda.
        if (mode == CalendarTabType.TAB_STYLE_LEVEL || mode == CalendarTabType.VIEW_STYLE_LEVEL) {
            showItems(1, callBack);
        } else if (mode == CalendarTabType.SCALE_TEXT) {
            showItems(3, callBack);
        } else if (mode == CalendarTabType.SCALE_CELL) {
            if (viewStyle == CxTopicPref.ViewStyle.MONTH) {
                showItems(7, callBack);
            } else if (viewStyle == CxTopicPref.ViewStyle.WEEK) {
                showItems(5, callBack);
            }
        }
    }


    /**
     * Copies the adapter's rows and flips the first character of the clicked row between "*" and a
     * space; other rows are copied unchanged. For example, " Home" becomes "*Home" and back again.
     * Every row must hold at least one character.
     */
    private ArrayList<String> getExistingArr(ArrayAdapter<String> listAdapter, int clickRightPos) {
        ArrayList<String> listArr = new ArrayList<>();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            if (i == clickRightPos) {
                if (listAdapter.getItem(i).substring(0, 1).equalsIgnoreCase("*")) {
                    listArr.add(" " + listAdapter.getItem(i).substring(1, listAdapter.getItem(i).length()));
                } else {
                    listArr.add("*" + listAdapter.getItem(i).substring(1, listAdapter.getItem(i).length()));
                }
            } else {
                listArr.add(listAdapter.getItem(i));
            }
        }
        return listArr;
    }


    /**
     * The row order month, week, agenda matches the style mapping in the first level's
     * getRightItems and onRightClick.
     */
    private String[] getTabStyle() {
        Context ctx = mContext;
        return new String[] {ctx.getString(R.string.cxMonthSetting)
                , ctx.getString(R.string.cxWeekSetting)
                , ctx.getString(R.string.cxAgendaSetting)};
    }

    private String[] getDisable_Enable() {
        Context ctx = mContext;
        return new String[] {ctx.getString(R.string.gxWordDisable)
                , ctx.getString(R.string.gxWordEnable)};
    }

    private String[] getDisable_Enable_Default() {
        Context ctx = mContext;
        return new String[] {ctx.getString(R.string.gxWordDisable)
                , ctx.getString(R.string.gxWordEnable)
                , ctx.getString(R.string.gxWordDefault)};
    }

    private String[] getDisable_EnableIfOneDay() {
        Context ctx = mContext;
        return new String[] {ctx.getString(R.string.gxWordDisable)
                , ctx.getString(R.string.cxCalEnableIfOneDay)};
    }

    /**
     * Five rows whose indices 0 to 4 are the stored month cell scale values.
     */
    private String[] getDisable_Enable_Default123() {
        Context ctx = mContext;
        return new String[] {ctx.getString(R.string.gxWordDisable)
                , ctx.getString(R.string.gxWordEnable)
                , ctx.getString(R.string.gxWordDefault) + " 1"
                , ctx.getString(R.string.gxWordDefault) + " 2"
                , ctx.getString(R.string.gxWordDefault) + " 3"};
    }

    private String[] getDisable_Enable_Partial() {
        Context ctx = mContext;
        return new String[] {ctx.getString(R.string.gxWordDisable)
                , ctx.getString(R.string.gxWordEnable)
                , ctx.getString(R.string.gxWordPartial)};
    }

    /**
     * Six rows indexed by the stored month event style ordinal.
     */
    private String[] getMonthViewStyle() {
        Context ctx = mContext;
        return new String[] {ctx.getString(R.string.cxMonthStyleList)
                , ctx.getString(R.string.cxMonthStyleGraphics)
                , ctx.getString(R.string.cxMonthStyleText)
                , ctx.getString(R.string.cxMonthStyleGroupText)
                , ctx.getString(R.string.cxMonthStyleIcon)
                , ctx.getString(R.string.cxMonthStyleNone)};
    }

    private String[] getMonthTextSize() {
        // Seven fixed ratios, largest first, indexed by the stored month text ratio index. For
        // example, index 3 is "100%".
        return new String[] {"150%", "130%", "115%", "100%", "85%", "70%", "50%"};

    }

    /**
     * Builds the labels "1" to "14", where row i stands for i + 1 days.
     */
    private String[] getDaysViewStyle() {
        int alldays = 14;
        String[] result = new String[alldays];
        for (int i = 0; i < alldays; i++) {
            result[i] = (i + 1) + "";
        }
        return result;
    }

    /**
     * Two rows. In onRightClick, row 0 applies the first preset and any other row applies the
     * second.
     */
    private String[] getPresetStyle() {
        Context ctx = mContext;
        return new String[] {ctx.getString(R.string.cxPreset1), ctx.getString(R.string.cxPreset2)};
    }


    /**
     * Uses the key to pick the CxFlexiDow instance for the current topic's month, week or agenda
     * view, refreshes it and returns its long day names with selection marks. An unknown key
     * yields seven null entries.
     */
    private String[] getDowViewStyle(String flagPurpose) {
        String[] result = new String[7];
        switch (flagPurpose) {
            case "cxTopicPrefMonthShowDOW":
                result = CxFlexiDow.getInstanceMonthView(getContext(), TabCalendar.getCurTopic().getIndexNbr()).refresh().getDowLongWithSelectedFlag();
                break;
            case "cxTopicPrefWeekShowDOW":
                result = CxFlexiDow.getInstanceWeekView(getContext(), TabCalendar.getCurTopic().getIndexNbr()).refresh().getDowLongWithSelectedFlag();
                break;
            case "cxTopicPrefAgendaShowDOW":
                result = CxFlexiDow.getInstanceAgendaView(getContext(), TabCalendar.getCurTopic().getIndexNbr()).refresh().getDowLongWithSelectedFlag();
                break;
        }
        return result;
    }


    /**
     * Builds hour labels from start to end inclusive, each as "h:00". For example, (13, 23) gives
     * eleven rows, "13:00" to "23:00". The start parameter is advanced as the label value, and k
     * only bounds the loop.
     */
    private String[] getNumberRange(int start, int end) {
        String[] s = new String[end - start + 1];
        for (int i = 0, k = start; k <= end; k++) {
            s[i] = String.valueOf(start) + ":00";
            start += 1;
            i++;
        }
        return s;

    }

    /**
     * Row indices 0 to 2 are the numbers kept in the stored hidden-icons list.
     */
    private String[] getHideIcons() {
        return new String[] {mContext.getString(R.string.cxHideCalendar)
                , mContext.getString(R.string.cxHideGroup)
                , mContext.getString(R.string.cxHideNbrOfDays)};
    }


}
