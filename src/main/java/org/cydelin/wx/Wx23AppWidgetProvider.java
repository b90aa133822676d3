/*
 * Drives a home-screen widget with three screens (a Bible book grid, a calendar day list and a
 * notes list) and keeps per-widget state in static ContentValues keyed by the widget id as text.
 * Broadcast actions arrive in onReceiveDo. It records any tab click both for the widget and as the
 * last-used screen preference, then hands the action to the current screen's handler, shows only
 * that screen's list view and hides the loading overlay after 300 ms. Updates pass through
 * onUpdateDoSelector to doStartService, which settles the widget's calendar and book type before
 * starting the nested Wx23WidgetUpdate. That updater's onAfterUpdate reads the same static maps to
 * wire the tab buttons and fill the header.
 */
package org.cydelin.wx;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.R;
import org.cydelin.cx.CxHelper;
import org.cydelin.ex.ExActivity;
import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.nx.NxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Wx23AppWidgetProvider extends WxAppWidgetProvider {
    private static final String TAG = Wx23AppWidgetProvider.class.getSimpleName();

    /**
     * Scheme passed to every setBtnReceive call here and returned by getUriScheme.
     */
    public static final String URI_SCHEME = "CydelinDay";

    /**
     * Action codes compared against ref.widgetAction; 11 to 19 are named here, while 521, 530 to
     * 545, 547 and 548 appear as literals in the handlers.
     */
    public static final int ACTION_EBCV = 11;
    public static final int ACTION_EVENT_ADD = 12;
    public static final int ACTION_EVENT_EDIT = 13;
    private static final int ACTION_NEXT_CALENDAR = 14;
    private static final int ACTION_NEXT_BOOK_TYPE = 15;
    private static final int ACTION_CLICK_BIBLE = 16;
    private static final int ACTION_CLICK_DAY = 17;
    private static final int ACTION_CLICK_PIN = 18;
    public static final int ACTION_POP_CALENDAR = 19;

    /**
     * Per-widget book type label. It lives only in memory, so after a process restart it is empty
     * and setNextBookType falls back to its default label.
     */
    private static final ContentValues ccWidgetBookType = new ContentValues();
    /**
     * Per-widget screen (SCREEN_BIBLE, SCREEN_DAY or SCREEN_NOTE); getCurScreen seeds a missing
     * entry from the prefLastWidgetScreen preference.
     */
    private static final ContentValues ccWidgetScreen = new ContentValues();
    /**
     * Per-widget selected calendar id; an empty value is stored when no visible calendar exists.
     */
    public static final ContentValues ccWidgetCalendar = new ContentValues();
    public static final int SCREEN_BIBLE = 0;
    public static final int SCREEN_DAY = 1;
    public static final int SCREEN_NOTE = 2;

    /**
     * Calendar list shared by all widgets; each setNextCalendarAndGetName call replaces it, and
     * onAfterUpdateDay loads it only while it is still null.
     */
    private static CxHelper.CalendarInfo[] mCalendarInfo;

    @Override
    public void onReceiveDo(ReceiveRef ref) {
        AxDebug.debug(TAG, "onReceiveDo ActionID:" + ref.widgetAction + ",widgetID:" + ref.widgetID);

        // All three maps use the decimal widget id as key, so widget 42 is stored under "42".
        String key = String.valueOf(ref.widgetID);

        // A tab click stores its screen globally, as the default for widgets that have no entry
        // yet, and also for this widget.
        if (ref.widgetAction == ACTION_CLICK_BIBLE) {
            AxTools.setPrefInt("prefLastWidgetScreen", SCREEN_BIBLE);
            if (ccWidgetScreen.containsKey(key)) ccWidgetScreen.remove(key);
            ccWidgetScreen.put(key, SCREEN_BIBLE);
        } else if (ref.widgetAction == ACTION_CLICK_DAY) {
            AxTools.setPrefInt("prefLastWidgetScreen", SCREEN_DAY);
            if (ccWidgetScreen.containsKey(key)) ccWidgetScreen.remove(key);
            ccWidgetScreen.put(key, SCREEN_DAY);
        } else if (ref.widgetAction == ACTION_CLICK_PIN) {
            AxTools.setPrefInt("prefLastWidgetScreen", SCREEN_NOTE);
            if (ccWidgetScreen.containsKey(key)) ccWidgetScreen.remove(key);
            ccWidgetScreen.put(key, SCREEN_NOTE);
        } else if (ref.widgetAction == 547) {
            if (!ccWidgetScreen.containsKey(key)) {
                ccWidgetScreen.put(key, AxTools.getPrefInt("prefLastWidgetScreen", SCREEN_BIBLE));
            }
        }

        // Reads the screen recorded just above, so a tab click reaches the new screen's handler
        // carrying the click action itself, which none of the three handlers matches.
        int curScreen = getCurScreen(ref.widgetID);
        switch (curScreen) {
            case SCREEN_BIBLE:
                onReceiveDo_Bible(ref);
                break;
            case SCREEN_DAY:
                onReceiveDo_Day(ref);
                break;
            case SCREEN_NOTE:
                onReceiveDo_Note();
                break;
        }


        // Exactly one of the three list views stays visible: the one that matches the current
        // screen.
        int listViewId = getCurScreenListView(ref.widgetID);
        ref.views.setViewVisibility(R.id.xmlWidgetDayListViewBible, (listViewId == R.id.xmlWidgetDayListViewBible) ? View.VISIBLE : View.GONE);
        ref.views.setViewVisibility(R.id.xmlWidgetDayListViewDay, (listViewId == R.id.xmlWidgetDayListViewDay) ? View.VISIBLE : View.GONE);
        ref.views.setViewVisibility(R.id.xmlWidgetDayListViewNote, (listViewId == R.id.xmlWidgetDayListViewNote) ? View.VISIBLE : View.GONE);

        // Runs on every received action, whatever the screen.
        Wx23RemoteService.setRemoteServiceFactory(ref.context, ref.widgetID);

        // The overlay shows at once and is hidden 300 ms later on the main looper; the Runnable
        // pushes the same RemoteViews instance, so every change made above is sent again in that
        // update.
        ref.views.setViewVisibility(R.id.xmlWidgetLoading, View.VISIBLE);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ref.views.setViewVisibility(R.id.xmlWidgetLoading, View.GONE);
                AppWidgetManager.getInstance(appContext).updateAppWidget(ref.widgetID, ref.views);
            }
        }, 300);
    }

    private void onReceiveDo_Note() {
    }

    /**
     * Both 548 (the day header refresh button) and ACTION_NEXT_CALENDAR go through nextScreenTab,
     * which advances the calendar only for ACTION_NEXT_CALENDAR; the other cases open an activity
     * and pass ref.widgetInfo on.
     */
    private void onReceiveDo_Day(final ReceiveRef ref) {
        switch (ref.widgetAction) {
            case 548:
                nextScreenTab(ref);
                break;
            case ACTION_NEXT_CALENDAR:
                nextScreenTab(ref);
                break;
            case ACTION_EVENT_ADD:
                startCallActivity(ref.context, ExActivity.class, R.id.CALL_EVENT_ADD, ref.widgetInfo, ref.widgetID);
                break;
            case ACTION_EVENT_EDIT:
                // widgetInfo must be a decimal integer: negative values open nothing, and
                // non-numeric text makes parseInt throw NumberFormatException.
                if (Integer.parseInt(ref.widgetInfo) >= 0) {
                    startCallActivity(ref.context, ExActivity.class, R.id.CALL_EVENT_EDIT, ref.widgetInfo, ref.widgetID);
                }
                break;
            case ACTION_POP_CALENDAR:
                startCallActivity(ref.context, MainActivity.class, R.id.WIDGET_ASK_CALENDAR, ref.widgetInfo, ref.widgetID);
                break;
        }
    }

    private void onReceiveDo_Bible(ReceiveRef ref) {
        // actions 530..545 come from the EBCV input panel
        if (ref.widgetAction >= 530 && ref.widgetAction <= 545) {
            handleEbcvClick(ref);
            return;
        }
        switch (ref.widgetAction) {
            case ACTION_EBCV:
                String strIndex = ref.intent.getStringExtra("customInfo");
                // customInfo carries a 0-based book index as text; an empty value becomes -1 and
                // the range check below rejects it.
                int index = (strIndex.equals("")) ? -1 : Integer.valueOf(strIndex);
                // Valid indices run 0 to 65, which is 66 books. The database and MyEBCV take the
                // 1-based number, so index 0 is looked up as book 1.
                if (index < 0 || index > 65) {
                    AxDebug.debug(TAG, "Invalid Bible Index:" + index);
                } else {
                    AxDebug.debug(TAG, "Bible Index:" + index);

                    // Clears the previous result both in the cached widget data and on screen
                    // before the new book is shown.
                    mWxData.ebcvResult = " ";
                    ref.views.setTextViewText(R.id.xmlWidgetEBCVresult, " ");

                    MyDB db = MyDB.getDB();
                    String code = MyDB.getDefaultEditionCode();

                    // Header shows the book name and then its chapter count in parentheses.
                    ref.views.setTextViewText(R.id.xmlWidgetEBCVbookName, db.getBookName(code, index + 1) + "(" + MyEBCV.getNbrOfChapters(index + 1) + ")");

                    onReceiveClickBibleCell(this, ref.views, ref.widgetID, index, appContext, URI_SCHEME);
                }
                break;
            // Action 521 hides the EBCV panel and clears the selection by setting the index to -1.
            case 521:
                ref.views.setViewVisibility(R.id.xmlWidgetEBCVPanel, View.GONE);
                mWxData.selectedBibleIndex = -1;
                break;
            case ACTION_NEXT_BOOK_TYPE:
                nextScreenTab(ref);
                break;
            // 548 refreshes without changing the book type, because nextScreenTab toggles the type
            // only for ACTION_NEXT_BOOK_TYPE.
            case 548:
                nextScreenTab(ref);
                break;
        }
    }

    /**
     * Pushes the loading overlay, tinted with the current colour style, at once. It then settles
     * calendar and book type from the action and finally marks the current list's data as changed,
     * so its RemoteViewsFactory reloads.
     */
    private void nextScreenTab(final ReceiveRef ref) {
        ref.views.setInt(R.id.xmlWidgetLoading, "setBackgroundResource", WxVerseAppWidgetProvider.getColorBackground(mWxData.colorStyle));
        ref.views.setViewVisibility(R.id.xmlWidgetLoading, View.VISIBLE);
        ref.appMgr.updateAppWidget(ref.widgetID, ref.views);

        // At most one flag is true: ACTION_NEXT_CALENDAR advances the calendar,
        // ACTION_NEXT_BOOK_TYPE toggles the book type, and any other action keeps both.
        doStartService(ref, ref.widgetAction == ACTION_NEXT_CALENDAR, ref.widgetAction == ACTION_NEXT_BOOK_TYPE, false);

        ref.appMgr.notifyAppWidgetViewDataChanged(ref.widgetID, getCurScreenListView(ref.widgetID));
    }

    @Override
    public String getUriScheme() {
        return URI_SCHEME;
    }

    @Override
    public boolean onUpdateDo(ReceiveRef ref) {
        onUpdateDoSelector(ref, false);
        return true;
    }

    @Override
    protected Class<?> getServiceClass() {
        return Wx23WidgetUpdate.class;
    }

    @Override
    protected String getPrefName() {
        return "prefLastWidgetDayPage";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wx_23;
    }

    /**
     * Settles both calendar and book type whatever the current screen, so both maps hold a value
     * before the updater reads them; the returned names are only logged.
     */
    private void doStartService(ReceiveRef ref, boolean isNextCalendar, boolean isNextBookType, boolean isFromUpdate) {

        String calendarName = "";
        if (isNextCalendar) {
            calendarName = setNextCalendarAndGetName(ref.context, ref.widgetID, true, isFromUpdate);
        } else {
            calendarName = setNextCalendarAndGetName(ref.context, ref.widgetID, false, isFromUpdate);
        }

        String typeName = "";
        if (isNextBookType) {
            typeName = setNextBookType(ref.context, ref.widgetID, true, isFromUpdate);
        } else {
            typeName = setNextBookType(ref.context, ref.widgetID, false, isFromUpdate);
        }

        AxDebug.debug(TAG, "StartService..."
                + "widgetId:" + ref.widgetID
                + " calendar:" + calendarName
                + " Type:" + typeName
        );
        doWidgetUpdate(ref);
    }

    /**
     * Creates a new Wx23WidgetUpdate on every call, starts it with onStart and hands it to
     * bindConnection with the application context.
     */
    private void doWidgetUpdate(ReceiveRef ref) {
        AxDebug.debug(TAG, "doWidgetUpdate");
        Intent providerIntent = new Intent(ref.context, Wx23WidgetUpdate.class);
        providerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ref.widgetID);
        providerIntent.putExtra("UniqueId", getUniqueId(ref.widgetID));
        providerIntent.setData(Uri.withAppendedPath(Uri.parse(mWxData.uriScheme + "://widget/"), String.valueOf(ref.widgetID)));

        Wx23WidgetUpdateAbstract svc = new Wx23WidgetUpdate();
        svc.onStart(ref.context);
        bindConnection(appContext, svc);
    }

    /**
     * getCurScreen also creates the widget's screen entry if it is missing. Bible and Day take the
     * same doStartService path with no advancing.
     */
    private void onUpdateDoSelector(ReceiveRef ref, boolean isFromUpdate) {
        AxDebug.debug(TAG, "onUpdateDo: " + ref.widgetAction + "," + ref.widgetID + " ScreenID:" + Wx23AppWidgetProvider.getCurScreen(ref.widgetID));

        switch (getCurScreen(ref.widgetID)) {
            case SCREEN_BIBLE:
                onUpdateDo_Bible(ref, isFromUpdate);
                break;
            case SCREEN_DAY:
                onUpdateDo_Day(ref, isFromUpdate);
                break;
            case SCREEN_NOTE:
                onUpdateDo_Note(ref);
                break;
        }
    }

    /**
     * Skips doStartService, so the calendar and book type maps stay unchanged on the note screen.
     */
    private void onUpdateDo_Note(ReceiveRef ref) {
        doWidgetUpdate(ref);
    }

    private void onUpdateDo_Bible(ReceiveRef ref, boolean isFromUpdate) {
        doStartService(ref, false, false, isFromUpdate);
    }

    private void onUpdateDo_Day(ReceiveRef ref, boolean isFromUpdate) {
        doStartService(ref, false, false, isFromUpdate);
    }


    /**
     * With nothing stored it picks the second label (WordNewBible) whatever isNext says. Otherwise
     * isNext toggles between the two labels and false keeps the stored one. Example: stored
     * WordOldBible text with isNext true gives WordNewBible text. isFromUpdate is only logged.
     */
    public static String setNextBookType(Context context, int widgetId, boolean isNext, boolean isFromUpdate) {
        String containKey = String.valueOf(widgetId);

        String saved = "";
        if (ccWidgetBookType.containsKey(containKey)) {
            saved = ccWidgetBookType.getAsString(containKey);
        }

        // Labels are read from resources on each call and compared as text, so a label stored
        // under another locale matches neither one, and isNext then yields the first label.
        String bookTypes[] = new String[]{
                context.getResources().getString(R.string.WordOldBible),
                context.getResources().getString(R.string.WordNewBible)
        };

        String result = "";
        if (saved.equals("")) {
            result = bookTypes[1];
        } else {
            if (isNext) {
                if (saved.equals(bookTypes[0])) {
                    result = bookTypes[1];
                } else {
                    result = bookTypes[0];
                }
            } else {
                result = saved;
            }
        }

        ccWidgetBookType.put(containKey, result);

        AxDebug.debug(TAG, "setBookType:" + saved + " -> " + result + " " + isNext + " " + isFromUpdate);

        return result;
    }

    /**
     * Picks the widget's calendar from those listed in prefCxWidgetCalendars, stores its id and
     * returns header text. The rules apply in order. With no visible calendar it stores "". On an
     * update where the default calendar is present it stores the default id. A previous calendar
     * that is unknown or hidden falls back to the first visible one. With isNext it moves on
     * cyclically to the next visible one; otherwise it keeps the previous one.
     */
    public static String setNextCalendarAndGetName(Context context, int widgetID, boolean isNext, boolean isFromUpdate) {
        String containKey = String.valueOf(widgetID);

        String previousCalendarId = "";
        if (ccWidgetCalendar.containsKey(containKey)) {
            previousCalendarId = ccWidgetCalendar.getAsString(containKey);
        }

        // A null list returns "" and leaves the stored entry untouched; any non-null result
        // replaces the shared mCalendarInfo.
        if ((mCalendarInfo = CxHelper.getAllCalendarsByString(context, AxTools.getPrefStr("prefCxWidgetCalendars", ""))) == null) {
            return "";
        }

        String calendarIdDefault = AxTools.getPrefStr("prefCalendarIdDefault", "");
        String calendarIdFirst = "";
        String calendarNameFirst = "";
        int iCalendarIdDefault = -1;

        String previousCalendarName = "";
        int iPreviousCalendarId = -1;
        int cntVisibleCalendars = 0;

        String defaultCalendarId = "";

        // One pass finds the default calendar's index whether visible or not, counts visible
        // calendars, remembers the first visible one and looks for the previous id among visible
        // ones only; null slots are skipped.
        for (int i = 0; i < mCalendarInfo.length; i++) {
            if (mCalendarInfo[i] == null) continue;
            if (calendarIdDefault.equals(mCalendarInfo[i].id)) {
                defaultCalendarId = mCalendarInfo[i].id;
                iCalendarIdDefault = i;
            }

            if (mCalendarInfo[i].visible) {
                cntVisibleCalendars++;
                if (calendarIdFirst.equals("")) {
                    calendarIdFirst = mCalendarInfo[i].id;
                    calendarNameFirst = mCalendarInfo[i].displayName;
                }
                if (mCalendarInfo[i].id.equals(previousCalendarId)) {
                    previousCalendarName = mCalendarInfo[i].displayName;
                    iPreviousCalendarId = i;
                }
            }
        }

        if (cntVisibleCalendars == 0) {
            ccWidgetCalendar.put(containKey, "");
            return "";
        } else if (isFromUpdate && iCalendarIdDefault != -1) {
            ccWidgetCalendar.put(containKey, defaultCalendarId);
            return calendarIdDefault;
        } else if (iPreviousCalendarId == -1) {
            ccWidgetCalendar.put(containKey, calendarIdFirst);
            return calendarNameFirst;
        } else if (isNext) {
            // Walks forward from the previous index, wraps at the array end and takes the first
            // non-null visible entry. Coming back to the previous index means it is the only
            // visible calendar, so it stays. Example: length 3, visible at 0 and 2, previous 2:
            // index 3 wraps to 0, and 0 is chosen.
            int result = iPreviousCalendarId + 1;
            while (true) {
                AxDebug.debug("Loop");
                if (result == mCalendarInfo.length) result = 0;
                if (result == iPreviousCalendarId) {
                    ccWidgetCalendar.put(containKey, previousCalendarId);
                    return previousCalendarName;
                }
                if (mCalendarInfo[result] != null && mCalendarInfo[result].visible) {
                    ccWidgetCalendar.put(containKey, mCalendarInfo[result].id);
                    return mCalendarInfo[result].displayName;
                }
                result++;
            }
        } else {
            // Keeps the previous calendar and returns its display name.
            ccWidgetCalendar.put(containKey, mCalendarInfo[iPreviousCalendarId].id);
            return mCalendarInfo[iPreviousCalendarId].displayName;
        }
    }

    /**
     * When the widget has no entry, the last screen chosen on any widget (SCREEN_BIBLE by default)
     * is stored for it, so later preference changes do not move this widget.
     */
    public static int getCurScreen(int widgetID) {
        String strKey = String.valueOf(widgetID);
        int daftDefault = AxTools.getPrefInt("prefLastWidgetScreen", SCREEN_BIBLE);
        if (ccWidgetScreen.containsKey(strKey)) {
            daftDefault = ccWidgetScreen.getAsInteger(strKey);
        } else {
            ccWidgetScreen.put(strKey, daftDefault);
        }
        return daftDefault;
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Wx23WidgetUpdate.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void onErrorRefresh() {
        runFullRefresh(appContext, "CydelinDayError", Wx23AppWidgetProvider.class);
    }

    /**
     * Any screen value outside the three known ones falls back to the Bible list.
     */
    public static int getCurScreenListView(int widgetID) {
        int listViewId = R.id.xmlWidgetDayListViewBible;

        switch (getCurScreen(widgetID)) {
            case SCREEN_BIBLE:
                break;
            case SCREEN_DAY:
                listViewId = R.id.xmlWidgetDayListViewDay;
                break;
            case SCREEN_NOTE:
                listViewId = R.id.xmlWidgetDayListViewNote;
                break;
        }
        return listViewId;
    }

    /**
     * Fills the shared wx_23 layout for each screen. clickClass is set in onAfterUpdate and
     * returned by getClickClass, so it follows the screen of the most recent onAfterUpdate call.
     */
    public static class Wx23WidgetUpdate extends Wx23WidgetUpdateAbstract {

        private Class<?> clickClass;

        /**
         * Header shows the stored book type, and setNextBookType creates the default one when none
         * is stored. Tapping the header sends ACTION_NEXT_BOOK_TYPE; the refresh button sends 547.
         */
        private void onAfterUpdateBible(Context context, RemoteViews views, int widgetId) {
            String containKey = String.valueOf(widgetId);

            String saved = "";
            if (ccWidgetBookType.containsKey(containKey)) {
                saved = ccWidgetBookType.getAsString(containKey);
            }

            saved = (saved.equals("")) ? Wx23AppWidgetProvider.setNextBookType(context, widgetId, false, false) : saved;

            views.setTextViewText(R.id.xmlWidgetHeaderText, saved);

            setBtnReceive(views, widgetId, R.id.xmlWidgetHeaderText, ACTION_NEXT_BOOK_TYPE, 0, mContext, URI_SCHEME);
            setBtnReceive(views, widgetId, R.id.xmlWidgetHeaderRefresh, 547, 0, mContext, URI_SCHEME);

        }

        /**
         * Looks up the stored calendar id among visible calendars to find its name. If the id is
         * missing, hidden or not listed, setNextCalendarAndGetName with isNext false supplies the
         * header text and also stores a calendar for the widget.
         */
        private void onAfterUpdateDay(Context context, RemoteViews views, int widgetId) {
            String containKey = String.valueOf(widgetId);
            String previousCalendarName = "";
            if (ccWidgetCalendar.containsKey(containKey)) {
                String previousCalendarId = ccWidgetCalendar.getAsString(containKey);

                // Loads the list only when no earlier call has filled it, so an existing list is
                // reused as it is.
                if (mCalendarInfo == null) {
                    mCalendarInfo = CxHelper.getAllCalendarsByString(context, AxTools.getPrefStr("prefCxWidgetCalendars", ""));
                }

                if (mCalendarInfo != null) {
                    for (int i = 0; i < mCalendarInfo.length; i++) {
                        if (mCalendarInfo[i] == null) continue;
                        if (mCalendarInfo[i].visible && mCalendarInfo[i].id.equals(previousCalendarId)) {
                            previousCalendarName = mCalendarInfo[i].displayName;
                            break;
                        }
                    }
                }
            }

            views.setTextViewText(R.id.xmlWidgetHeaderText, previousCalendarName.equals("") ? setNextCalendarAndGetName(context, widgetId, false, false) : previousCalendarName);

            setBtnReceive(views, widgetId, R.id.xmlWidgetHeaderText, ACTION_NEXT_CALENDAR, 0, mContext, URI_SCHEME);
            setBtnReceive(views, widgetId, R.id.xmlWidgetHeaderRefresh, 548, 0, mContext, URI_SCHEME);
        }

        @Override
        protected Class<?> getClickClass() {
            return this.clickClass;
        }

        @Override
        protected int getBaseScreen() {
            return SCREEN_BIBLE;
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.wx_23;
        }

        @Override
        protected int getListViewId() {
            return R.id.xmlWidgetDayListViewBible;
        }

        @Override
        protected Class<?> getRemoteServiceClass() {
            return Wx23RemoteService.class;
        }

        @Override
        protected int getLoadingViewId() {
            return R.id.xmlWidgetLoading;
        }

        @Override
        protected String getUriSchemeName() {
            return URI_SCHEME;
        }

        @Override
        protected Class<?> getProviderClass() {
            return Wx23AppWidgetProvider.class;
        }

        /**
         * Tab buttons are bound on every update. Bible and Day show the refresh button and hide
         * the add button; Note does the reverse and points clicks at NxActivity.
         */
        @Override
        public void onAfterUpdate(Context context, RemoteViews views, int widgetId) {
            AxDebug.debug(TAG, "onAfterUpdate widgetID:" + widgetId);

            setBtnReceive(views, widgetId, R.id.xmlWidgetDayBible, ACTION_CLICK_BIBLE, widgetId, mContext, URI_SCHEME);
            setBtnReceive(views, widgetId, R.id.xmlWidgetDayCalendar, ACTION_CLICK_DAY, widgetId, mContext, URI_SCHEME);
            setBtnReceive(views, widgetId, R.id.xmlWidgetDayPin, ACTION_CLICK_PIN, widgetId, mContext, URI_SCHEME);

            int curScreen = Wx23AppWidgetProvider.getCurScreen(widgetId);
            AxDebug.debug(TAG, "curScreen=" + curScreen);

            switch (curScreen) {
                case SCREEN_BIBLE:
                    AxDebug.debug(TAG, "Bible");

                    clickClass = Wx23AppWidgetProvider.class;

                    views.setTextViewText(R.id.xmlWidgetHeaderText, mContext.getString(R.string.wx_header_bible));
                    views.setViewVisibility(R.id.xmlWidgetHeaderRefresh, View.VISIBLE);
                    views.setViewVisibility(R.id.xmlWidgetHeaderAdd, View.GONE);

                    // onAfterUpdateBible replaces the header text set just above with the book
                    // type label.
                    onAfterUpdateBible(context, views, widgetId);
                    break;
                case SCREEN_DAY:
                    AxDebug.debug(TAG, "Day");

                    clickClass = Wx23AppWidgetProvider.class;

                    views.setTextViewText(R.id.xmlWidgetHeaderText, mContext.getString(R.string.wx_header_day));
                    views.setViewVisibility(R.id.xmlWidgetHeaderRefresh, View.VISIBLE);
                    views.setViewVisibility(R.id.xmlWidgetHeaderAdd, View.GONE);

                    // onAfterUpdateDay replaces the header text set just above with the calendar
                    // name.
                    onAfterUpdateDay(context, views, widgetId);
                    break;
                case SCREEN_NOTE:
                    AxDebug.debug(TAG, "Note");

                    clickClass = NxActivity.class;

                    views.setTextViewText(R.id.xmlWidgetHeaderText, mContext.getString(R.string.wx_header_note));
                    views.setViewVisibility(R.id.xmlWidgetHeaderRefresh, View.GONE);
                    views.setViewVisibility(R.id.xmlWidgetHeaderAdd, View.VISIBLE);

                    // The add button opens NxActivity with R.id.CALL_MSG_ADD and an empty info
                    // string.
                    setBtnToPopApp(context, widgetId, views, R.id.xmlWidgetHeaderAdd, R.id.CALL_MSG_ADD, "", NxActivity.class);
                    break;
            }
        }
    }
}
