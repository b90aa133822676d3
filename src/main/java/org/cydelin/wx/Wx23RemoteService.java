package org.cydelin.wx;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.mybase.MyBaseRemoteViewsService;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MySpan;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;

/**
 * Feeds the list views of the wx_23 widget, one row per item: the books of the chosen testament
 * (Bible screen), the coming days with their events in the chosen calendar (Day screen) or the
 * pinned notes (Note screen). Each row's fill-in intent carries the widget id, the action and its
 * info for the click template that Wx23WidgetUpdateAbstract sets (the provider, or NxActivity for
 * notes).
 */
public class Wx23RemoteService extends MyBaseRemoteViewsService {
	private static final String TAG = Wx23RemoteService.class.getSimpleName();

	/**
	 * The Day screen lists today and the days after it, this many in all.
	 */
	private static final int DAY_LIST_DAYS = 7;

	/**
	 * One factory per widget id, kept for the life of the process.
	 */
	private static final HashMap<Integer, Wx23RemoteViewsFactory> mFactories = new HashMap<Integer, Wx23RemoteViewsFactory>();

	/**
	 * Gives the widget its factory before its list is bound; the factory reads the widget's current
	 * screen each time its data is reloaded.
	 */
	public static void setRemoteServiceFactory(Context context, int widgetId) {
		synchronized (mFactories) {
			if (!mFactories.containsKey(widgetId))
				mFactories.put(widgetId, new Wx23RemoteViewsFactory(context.getApplicationContext(), widgetId));
		}
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		AxDebug.debug(TAG, "onGetViewFactory widgetID:" + widgetId);
		setRemoteServiceFactory(this, widgetId);
		synchronized (mFactories) {
			return mFactories.get(widgetId);
		}
	}

	private static class Row {
		final CharSequence text;
		final int action;
		final String info;

		Row(CharSequence text, int action, String info) {
			this.text = text;
			this.action = action;
			this.info = info;
		}
	}

	private static class Wx23RemoteViewsFactory implements RemoteViewsFactory {
		private final Context mContext;
		private final int mWidgetId;
		private final List<Row> mRows = new ArrayList<Row>();

		Wx23RemoteViewsFactory(Context context, int widgetId) {
			mContext = context;
			mWidgetId = widgetId;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			mRows.clear();
			int screen = Wx23AppWidgetProvider.getCurScreen(mWidgetId);
			AxDebug.debug(TAG, "onDataSetChanged widgetID:" + mWidgetId + " screen:" + screen);
			switch (screen) {
				case Wx23AppWidgetProvider.SCREEN_BIBLE:
					loadBooks();
					break;
				case Wx23AppWidgetProvider.SCREEN_DAY:
					// the calendar is read only with its permission, as on the month widgets
					if (MyPermission.getInstance().checkPermission(mContext, 4, true)) loadDays();
					break;
				case Wx23AppWidgetProvider.SCREEN_NOTE:
					loadNotes();
					break;
			}
		}

		/**
		 * The 39 Old Testament books or the 27 New Testament ones, as the widget's book type says; a
		 * tap opens the keypad on the book (its index 0-65).
		 */
		private void loadBooks() {
			String bookType = Wx23AppWidgetProvider.setNextBookType(mContext, mWidgetId, false, false);
			boolean isOld = bookType.equals(mContext.getString(R.string.WordOldBible));
			List<ContentValues> books = MyDB.getDB().getBooksRecords(MyDB.getDefaultEditionCode());
			for (int index = (isOld ? 0 : 39); index < (isOld ? 39 : books.size()); index++)
				mRows.add(new Row(books.get(index).getAsString("Abbrev") + " " + books.get(index).getAsString("Name"), Wx23AppWidgetProvider.ACTION_EBCV, String.valueOf(index)));
		}

		/**
		 * Each day as a row that opens it in the calendar (or adds an event when it has none),
		 * followed by its events, each opening the event editor.
		 */
		private void loadDays() {
			String key = String.valueOf(mWidgetId);
			String calendarId = Wx23AppWidgetProvider.ccWidgetCalendar.containsKey(key) ? Wx23AppWidgetProvider.ccWidgetCalendar.getAsString(key) : "";
			Calendar day = Calendar.getInstance();
			for (int d = 0; d < DAY_LIST_DAYS; d++) {
				long frDate = MyCalendarUtil.getFrIncludeDay(day).getTimeInMillis();
				long toDate = MyCalendarUtil.getToIncludeDay(day).getTimeInMillis();
				String date = MyTime.sdf_YYYYMMDD.format(day.getTime());
				int dateRow = mRows.size();
				mRows.add(null);
				Cursor c = MyCalendarUtil.getInstanceCursor(mContext, frDate, toDate, "", calendarId);
				if (c != null) {
					Calendar begin = Calendar.getInstance();
					while (c.moveToNext()) {
						boolean isAllDay = !c.getString(3).equals("0");
						if (MyCalendarUtil.withinRange(c.getLong(0), c.getLong(1), isAllDay, frDate, toDate) == 0) continue;
						begin.setTimeInMillis(c.getLong(0));
						mRows.add(new Row((isAllDay ? " *" : MyTime.sdf_HHMM.format(begin.getTime())) + " " + c.getString(2),
								Wx23AppWidgetProvider.ACTION_EVENT_EDIT, String.valueOf(c.getLong(4))));
					}
					c.close();
				}
				String title = MyTime.sdf_MMDD.format(day.getTime()) + " " + MyTime.sdfEEE.format(day.getTime());
				mRows.set(dateRow, mRows.size() > dateRow + 1
						? new Row(title, Wx23AppWidgetProvider.ACTION_POP_CALENDAR, date)
						: new Row(title, Wx23AppWidgetProvider.ACTION_EVENT_ADD, date));
				day.add(Calendar.DATE, 1);
			}
		}

		/**
		 * The pinned notes, newest first; a locked one shows only its first characters when the note
		 * password is on. A tap opens the note in NxActivity.
		 */
		private void loadNotes() {
			boolean isPWDEnable = MyBasePref.getBool(mContext, R.string.bxKeyNotePasswordEnable, false);
			String strPwd = mContext.getString(R.string.PasswordLocked);
			for (ContentValues cv : MyDB.getDB().getNotepadRecordByPin()) {
				boolean isLocked = cv.getAsString("Type").equals("L") || cv.getAsString("Type").equals("PL");
				Spanned span = MySpan.str2Span(mContext, cv.getAsString("Content"), true, true, false);
				CharSequence text = (isPWDEnable && isLocked) ? String.format(strPwd, span.toString().substring(0, Math.min(MyConst.PREF_PASSCODE_SHOW_CHARACTERS, span.toString().length()))) : span;
				mRows.add(new Row(text, R.id.CALL_MSG_EDIT, String.valueOf(cv.getAsInteger("MsgID"))));
			}
		}

		@Override
		public void onDestroy() {
			mRows.clear();
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			Row row = mRows.get(position);
			RemoteViews views = new RemoteViews(mContext.getPackageName(), android.R.layout.simple_list_item_1);
			views.setTextViewText(android.R.id.text1, row.text);
			views.setTextColor(android.R.id.text1, WxAppWidgetProvider.getWidgetTextColor(mContext, MyBasePref.getInt(mContext, R.string.gxKeyWidgetStyle, 0)));

			Intent fillInIntent = new Intent();
			fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
			fillInIntent.putExtra("customExtras", row.action);
			fillInIntent.putExtra("customInfo", row.info);
			views.setOnClickFillInIntent(android.R.id.text1, fillInIntent);
			return views;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
}
