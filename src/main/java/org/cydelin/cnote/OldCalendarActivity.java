/*
 * Runs the month calendar screen: a month grid with a panel below it that lists the selected day's
 * event instances, read from the calendar content provider. Two grid views sit in a ViewAnimator;
 * each month or year step flips `gridViewIndex` to the other grid, carries the selected date over,
 * reloads that grid for `monthToShow` and slides it in. Taps on the grid go through one
 * GestureDetector. A tap selects a day and fills the panel, and a second tap on the same day
 * within 500 ms counts as a double tap. In select mode (`extraType` equals `extraTypeSelect`), a
 * double tap or the OK button returns the chosen day's millis and finishes.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.text.ParseException;
import java.util.Calendar;

import org.cydelin.cx.CxHoliday;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;
import org.cydelin.wx.WxAppWidgetProvider;

public class OldCalendarActivity extends MyActivityWithCustomBar {
	private static final String TAG = "OldCalendarActivity";
	private static final boolean DEBUG = false;
	public Handler handler;
	/**
	 * Month being displayed; also used as the date the panel and selection start from, and it is
	 * replaced or mutated by the navigation methods.
	 */
	private Calendar monthToShow;
	private GestureDetector gDetector;
	private TextView calendarMonth;
	private TextView calendarTitle;
	private LinearLayout calendarEvents;
	private ScrollView calendarScroll;

	/**
	 * Two grids that alternate as the visible page; `gridViewIndex` (0 or 1) picks the current one
	 * and its adapter in `gridAdapterList`.
	 */
	private final GridView[] gridViewList = new GridView[2];
	private final CalendarAdapter[] gridAdapterList = new CalendarAdapter[2];
	private ViewAnimator viewAnimator;
	private int gridViewIndex;
	/**
	 * Time of the last day tap; together with `oldSelectedDate` it detects a double tap on the
	 * same day.
	 */
	private Calendar lastClickTimeStamp = Calendar.getInstance();

	/**
	 * True when another screen opened this one to pick a date; then events are greyed and not
	 * editable, and the OK button is shown.
	 */
	private boolean isCallFromSelectAction = false;
	private Calendar oldSelectedDate = null;

	public OldCalendarActivity() {
		super(false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_calendar;
	}

	/**
	 * Inflates one event row into the panel. The event id is stored under `TAG_POSITION` on both
	 * the text and the more icon, so their listeners can open or delete that event.
	 */
	private void addEventRow(int id, String text) {
		LinearLayout evLine = (LinearLayout) MyTool.getLayout(this,
				R.layout.activity_calendar_event);

		TextView textView = (TextView) evLine.findViewById(R.id.xmlCalendarText);

		// Set font size
		int prefCalendarFontSize = AxTools.getPrefInt("prefCalendarFontSize", 0);
		// Font size preference 1 to 3 wraps the text in that many `<big>` tags; 0 or any other
		// value leaves it unchanged. For example, 2 turns "09:00 Meet" into `<big><big>09:00
		// Meet</big></big>`.
		switch (prefCalendarFontSize) {
		case 3:
			text = "<big><big><big>" + text + "</big></big></big>";
			break;
		case 2:
			text = "<big><big>" + text + "</big></big>";
			break;
		case 1:
			text = "<big>" + text + "</big>";
			break;
		}
		textView.setText(MyHtml.fromHtml(text));
		textView.setTag(R.id.TAG_POSITION, id);
		// In select mode the row is greyed and made not clickable, so picking a date cannot lead
		// into editing an event.
		if (isCallFromSelectAction) {
			textView.setTextColor(MyTheme.getColor(this, R.color.darkGrey));
			textView.setClickable(false);
		}

		// Opens the event for editing; the result comes back through `onActivityResult` with
		// `REQUEST_EVENT`.
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(OldCalendarActivity.this, EventActivity.class);
				intent.putExtra("extraEventID", v.getTag(R.id.TAG_POSITION).toString());
				int animId = R.anim.slide_in_right;
				intent.putExtra("extraAnimation", animId);
				startActivityForResult(intent, MyConst.REQUEST_EVENT);
				OldCalendarActivity.this.overridePendingTransition(animId, R.anim.slide_out_left);
			}
		});

		ImageView moreIcon = (ImageView) evLine.findViewById(R.id.xmlEventItemMoreIcon);
		moreIcon.setTag(R.id.TAG_POSITION, id);
		if (isCallFromSelectAction) {
			moreIcon.setVisibility(View.GONE);
			textView.setClickable(false);
		}
		// The more icon asks to delete the event whose id is tagged on the icon.
		moreIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageView view = (ImageView) v;
				long id = Long.parseLong(view.getTag(R.id.TAG_POSITION).toString());
				askDelete(id);
			}
		});
		calendarEvents.addView(evLine);

	}

	/**
	 * Asks for confirmation, then deletes the event row by appending its id to the event URI. Only
	 * when at least one row is removed does it toast, reload the currently selected day and update
	 * all widgets.
	 */
	private void askDelete(final long eventID) {
		MyAlert.show(this, MyApp.getStr(R.string.TxtDelete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri eventUri = MyCalendarUtil.getEventUri();
						Uri deleteUri = null;
						deleteUri = ContentUris.withAppendedId(eventUri, eventID);
						int rows = getContentResolver().delete(deleteUri, null, null);
						if (rows >= 1) {
							Toast.makeText(OldCalendarActivity.this, R.string.MsgDeleted,
									Toast.LENGTH_SHORT).show();
							Calendar selectedDate = gridAdapterList[gridViewIndex].selectedDate;
							if (selectedDate != null) {
								refreshByDate(selectedDate);
							}
							MyBroadcastReceiver.updateAllWidget(OldCalendarActivity.this);
						}
					}
				}, MyAlert.CANCEL_LISTENER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// `REQUEST_EVENT` with RESULT_OK jumps to the date the event screen returned. If the extra
		// is missing or unparsable, `retDate` keeps the current time. `REQUEST_CONFIG` reloads the
		// shown month whatever the result.
		switch (requestCode) {
		case MyConst.REQUEST_EVENT:
			if (resultCode == Activity.RESULT_OK) {
				Calendar retDate = Calendar.getInstance();
				try {
					String retDateStr = data.getStringExtra("extraDefaultDate");
					retDate.setTime(MyTime.sdf_YYYYMMDDHHMM.parse(retDateStr));
				} catch (Exception e) {
				}
				refreshByDate(retDate);
			}
			break;
		case MyConst.REQUEST_CONFIG:
			refreshByDate(monthToShow);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		monthToShow = Calendar.getInstance();

		String defaultDateStr;
		// A widget launch for the calendar or date actions is never select mode, and takes its
		// date from the widget extra; any other launch reads type and date from intent extras.
		MyWidgetCaller caller = MyActivityWithCustomBar.getWidgetCaller(intent, new int[] {
				R.id.WIDGET_ASK_CALENDAR, R.id.WIDGET_ASK_DATE, R.id.WIDGET_ASK_DATE_POPUP });
		if (caller != null) {
			AxDebug.trackClick(OldCalendarActivity.class, "W");
			isCallFromSelectAction = false;
			defaultDateStr = caller.extra;
		} else {
			String type = intent.getStringExtra("extraType");
			isCallFromSelectAction = (type != null && type.equals("extraTypeSelect"));
			defaultDateStr = intent.getStringExtra("extraDefaultDate");
		}
		if (defaultDateStr != null) {
			try {
				// A date string longer than the date-only pattern is taken to carry a time and
				// parsed with the date-time pattern. A parse failure is only logged, so
				// `monthToShow` stays at the current time.
				if (defaultDateStr.length() > MyTime.sdf_YYYYMMDD.toPattern().length()) {
					monthToShow.setTime(MyTime.sdf_YYYYMMDDHHMM.parse(defaultDateStr));
				} else {
					monthToShow.setTime(MyTime.sdf_YYYYMMDD.parse(defaultDateStr));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isCallFromSelectAction) {
			btnOk.setVisibility(View.VISIBLE);
			// OK returns the last tapped day; before any tap `oldSelectedDate` is null and the
			// button does nothing.
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (oldSelectedDate != null) {
						AxDebug.debug(this, "Vibrate");
						AxTools.vibrate(OldCalendarActivity.this);
						onSelect(oldSelectedDate);
					}
				}
			});
		}
		// Default result, so leaving with Back reports cancel; `onSelect` overrides it with
		// RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		setTitle(R.string.MainBtnCalendar);

		initSetup();
	}

	/**
	 * Builds adapter `i` for `monthToShow`, with that date preselected, and binds it to child `i`
	 * of the ViewAnimator. The touch listener feeds the shared gesture detector and returns false,
	 * so the grid still handles the event itself.
	 */
	private void initGridView(final int i) {
		gridAdapterList[i] = new CalendarAdapter(this, monthToShow, 1);
		gridAdapterList[i].setSelectedDate(monthToShow);

		gridViewList[i] = (GridView) viewAnimator.getChildAt(i);
		gridViewList[i].setTag(i);
		gridViewList[i].setVerticalScrollBarEnabled(false);

		gridViewList[i].setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				gDetector.onTouchEvent(event);
				return false;
			}
		});
		gridViewList[i].setAdapter(gridAdapterList[i]);
		MyTheme.setGridViewFrame(gridViewList[i], false);
	}

	private void initSetup() {
		ImageView moreIcon = (ImageView) findViewById(R.id.xmlEventItemMoreIcon);
		calendarTitle = (TextView) findViewById(R.id.xmlCalendarTitle);
		calendarEvents = (LinearLayout) findViewById(R.id.xmlCalendarEvents);
		calendarScroll = (ScrollView) findViewById(R.id.xmlCalendarEventsScrollBar);

		// Adding events is only offered outside select mode. The new event defaults to the
		// selected day of the current grid when one is set.
		if (!isCallFromSelectAction) {
			btnAdd.setVisibility(View.VISIBLE);
			btnAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(OldCalendarActivity.this, EventActivity.class);
					intent.putExtra("extraEventID", "");
					if (gridAdapterList[gridViewIndex].selectedDate != null) {
						intent.putExtra("extraDefaultDate", MyTime.sdf_YYYYMMDDHHMM
								.format(gridAdapterList[gridViewIndex].selectedDate.getTime()));
					}
					int animId = R.anim.slide_in_right;
					intent.putExtra("extraAnimation", animId);
					startActivityForResult(intent, MyConst.REQUEST_EVENT);
					OldCalendarActivity.this.overridePendingTransition(animId,
							R.anim.slide_out_left);
				}
			});
		}

		btnMore.setVisibility(View.VISIBLE);
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doOnClickMore();
			}
		});

		// One detector serves both grids. Its callbacks always use the grid at the current
		// `gridViewIndex`; right and left flings step one month forward or back.
		gDetector =
				new GestureDetector(this, new MyGestureListener(new MyGestureListener.Callback() {
					public boolean onClick(final MotionEvent event) {
						GridView gridView = gridViewList[gridViewIndex];
						int firstItem = gridView.getFirstVisiblePosition();
						if (gridView.getChildCount() > 0) {
							View topView = gridView.getChildAt(0);
							if (topView != null) {
								int topViewHeight = topView.getHeight();
								// Rows above the first visible cell, at seven cells per row. For
								// example, with `firstItem` 14 and rows 100 px high, `currentLine`
								// is 2 and 200 px are subtracted from the tap's y before mapping
								// it to a cell.
								int currentLine = firstItem / 7;
								int off0 = topViewHeight * currentLine;

								int position =
										gridView.pointToPosition((int) event.getX(),
												(int) (event.getY() - off0));
								// A negative position means the point hit no cell, so the tap is
								// not consumed.
								if (position >= 0) {
									View view1 = gridView.getChildAt(position);
									doOnItemClick(view1);
									return true;
								}
							}
						}
						return false;
					}

					public boolean onRight() {
						gotoNextMth();
						return true;
					}

					public boolean onLeft() {
						gotoPrevMth();
						return true;
					}

					public boolean onLongPress(MotionEvent event) {
						return false;
					}
				}));

		TextView text = (TextView) findViewById(R.id.xmlPrevYear);
		MyTheme.setTextView(text);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoPrevYear();
			}
		});
		text = (TextView) findViewById(R.id.xmlToday);
		MyTheme.setTextView(text);
		text.setText(R.string.WordToday);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoToday();
			}
		});
		text = (TextView) findViewById(R.id.xmlPrevMth);
		MyTheme.setTextView(text);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoPrevMth(0);
			}
		});
		text = (TextView) findViewById(R.id.xmlNextYear);
		MyTheme.setTextView(text);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoNextYear();
			}
		});
		text = (TextView) findViewById(R.id.xmlNextMth);
		MyTheme.setTextView(text);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoNextMth(0);
			}
		});

		// The weekday header is a separate grid whose adapter is created with mode 0; the month
		// grids use mode 1.
		viewAnimator = (ViewAnimator) findViewById(R.id.xmlReminderViewAnimator);
		GridView titleBar = (GridView) findViewById(R.id.gridviewTitle);
		MyTheme.setGridViewFrame(titleBar, false);
		titleBar.setAdapter(new CalendarAdapter(this, monthToShow, 0));
		this.calendarMonth = (TextView) findViewById(R.id.xmlCalendarMonth);
		this.calendarMonth.setText(MyTime.sdf_YYYYMM.format(monthToShow.getTime()));

		if (isCallFromSelectAction) {
			Toast.makeText(this, R.string.MsgCalendarChangeEventDate, Toast.LENGTH_LONG).show();
		}
		// Only grid 0 is built now; grid 1 is built in a later run, and until it exists
		// `changeIndexAndSetSelectedDate` returns false, so navigation does nothing.
		initGridView(0);
		moreIcon.setVisibility(View.VISIBLE);
		// Outside select mode the day title is shown pressed, and the delayed task below releases
		// it 1.5 seconds after grid 1 is built.
		if (!isCallFromSelectAction) {
			// Press effect
			calendarTitle.setPressed(true);
		}
		setEventPanel(monthToShow);
		AxTools.runLater(new Runnable() {

			@Override
			public void run() {
				initGridView(1);
				if (!isCallFromSelectAction) {
					AxTools.runLater(1500, new Runnable() {
						public void run() {
							calendarTitle.setPressed(false);
						}
					});
				}
			}
		});
	}

	/**
	 * Handles a tap on a grid cell. The cell's `TAG_POSITION` indexes `daysEvents` of the current
	 * adapter to get that cell's date and event count. The panel is filled 200 ms later.
	 */
	private void doOnItemClick(View view) {
		if (view == null) {
			return;
		}
		TextView currentDay = (TextView) view.findViewById(R.id.xmlDay);
		if (currentDay != null) {
			int position = Integer.parseInt(view.getTag(R.id.TAG_POSITION).toString());
			CalendarAdapter cAdapter = gridAdapterList[gridViewIndex];

			final MyCalendarUtil.MyDayEvents dayEvents = cAdapter.daysEvents[position];
			cAdapter.setSelectedDate(dayEvents.getCalendar());
			AxTools.runLater(200, new Runnable() {
				public void run() {
					setEventPanel(dayEvents.getCalendar());
				}
			});

			// A double tap is a second tap on a date that compares equal to the previous one,
			// within 500 ms of it. For example, taps 300 ms apart qualify, while 600 ms apart is
			// treated as a fresh single tap.
			if (this.oldSelectedDate != null
					&& this.oldSelectedDate.compareTo(dayEvents.getCalendar()) == 0) {
				long t1 = this.lastClickTimeStamp.getTimeInMillis();
				long t0 = Calendar.getInstance().getTimeInMillis();
				long msec = t0 - t1;
				AxDebug.info(this, "TimeDifference:" + msec);
				if (msec <= 500) {
					// select double click
					if (isCallFromSelectAction) {
						// select mode
						AxDebug.debug(this, "Vibrate");
						AxTools.vibrate(this);
						cAdapter.setSelectedDate(dayEvents.getCalendar());
						onSelect(dayEvents.getCalendar());
					} else {
						// normal mode
						if (dayEvents.counter == 1) {
							gotoEventByDay(dayEvents.getCalendar());
						}
					}
				}
			}
			// Every tap records its date and time, so the next tap is compared against this one.
			this.oldSelectedDate = dayEvents.getCalendar();
			this.lastClickTimeStamp = Calendar.getInstance();
		}
	}

	/**
	 * Menu entries come from one comma-separated string resource. Index 0 turns the screen off
	 * through BlankActivity, and -1 means cancelled and returns without dismissing.
	 */
	private void doOnClickMore() {
		String[] menu = getResources().getString(R.string.CalendarMoreMenu).split(",");
		new MyDialogDropMenu(this, true, menu, -1, new MyDialogDropMenu.ReadyListener() {
			public void ready(MyDialogDropMenu dropMenu, int action) {
				if (action == -1) { // Cancel
					return;
				}
				if (action == 0) {
					BlankActivity.screenOff(OldCalendarActivity.this, 0);
				}
				dropMenu.dismiss();
			}
		}).show();
	}

	/**
	 * Today is set without switching grids or animating; the grid reload clears the panel, and it
	 * is then filled for today.
	 */
	private void gotoToday() {
		monthToShow = Calendar.getInstance();
		refreshCalendar(monthToShow);
		setEventPanel(monthToShow);
	}

	/**
	 * The step only applies when the grid switch succeeded. The year is added in place to
	 * `monthToShow`, which keeps its day and time.
	 */
	private void gotoNextYear() {
		if (changeIndexAndSetSelectedDate()) {
			monthToShow.add(Calendar.YEAR, 1);
			refreshCalendar(monthToShow);
			MyGestureListener.slideInFromLeft(this, viewAnimator);
		}
	}

	private void gotoNextMth() {
		gotoNextMth(0);
	}

	private void gotoNextMth(int addNumberOfMth) {
		if (changeIndexAndSetSelectedDate()) {
			// The step of 0 is passed on to the widget provider's month helper, which returns the
			// new month value.
			monthToShow = WxAppWidgetProvider.getNextMonth(monthToShow, addNumberOfMth);
			refreshCalendar(monthToShow);
			MyGestureListener.slideInFromLeft(this, viewAnimator);
		}
	}

	private void gotoPrevMth() {
		gotoPrevMth(0);
	}

	private void gotoPrevMth(int addNumberOfMth) {
		if (changeIndexAndSetSelectedDate()) {
			monthToShow = WxAppWidgetProvider.getPrevMonth(monthToShow, addNumberOfMth);
			refreshCalendar(monthToShow);
			MyGestureListener.slideInFromRight(this, viewAnimator);
		}
	}

	private void gotoPrevYear() {
		if (changeIndexAndSetSelectedDate()) {
			monthToShow.add(Calendar.YEAR, -1);
			refreshCalendar(monthToShow);
			MyGestureListener.slideInFromRight(this, viewAnimator);
		}
	}

	/** Switches to the other grid view and carries the selected date over to it. */
	private boolean changeIndexAndSetSelectedDate() {
		if (gridAdapterList[0] == null || gridViewList[0] == null) {
			return false;
		}
		if (gridAdapterList[1] == null || gridViewList[1] == null) {
			return false;
		}
		try {
			Calendar selectedDate = gridAdapterList[gridViewIndex].selectedDate;
			gridViewIndex = (gridViewIndex == 0) ? 1 : 0;
			gridAdapterList[gridViewIndex].setSelectedDate(selectedDate);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Shows the events of the given day below the grid, or hides the panel for null. */
	private void setEventPanel(Calendar date) {
		if (date == null) {
			calendarTitle.setVisibility(View.GONE);
			calendarTitle.setText("");
			calendarEvents.setVisibility(View.GONE);
			return;
		}
		calendarTitle.setVisibility(View.VISIBLE);
		calendarEvents.removeAllViews();
		Calendar thisFrDayDT = MyCalendarUtil.getFrIncludeDay(date);
		Calendar thisToDayDT = MyCalendarUtil.getToIncludeDay(date);
		String from = MyTime.sdf_YYYYMMDDHHMM.format(thisFrDayDT.getTime());
		String to = MyTime.sdf_YYYYMMDDHHMM.format(thisToDayDT.getTime());
		AxDebug.info(this, from + " " + to);

		Cursor retCur =
				MyCalendarUtil.getInstanceCursor(this, thisFrDayDT,
						MyCalendarUtil.getNextDay(thisToDayDT));
		int counter = 0;
		if (retCur != null) {
			Calendar checkStartDateTime = Calendar.getInstance();
			Calendar checkEndDateTime = Calendar.getInstance();
			if (retCur.moveToFirst()) {
				AxDebug.info(this, "Nbr. of records:" + retCur.getCount());
				do {
					checkStartDateTime.setTimeInMillis(Long.parseLong(retCur.getString(0)));
					checkEndDateTime.setTimeInMillis(Long.parseLong(retCur.getString(1)));
					boolean allDay = !retCur.getString(3).equals("0"); // AllDay
					int showTitle;
					showTitle =
							MyCalendarUtil.withinRange(checkStartDateTime.getTimeInMillis(),
									checkEndDateTime.getTimeInMillis(), allDay,
									thisFrDayDT.getTimeInMillis(), thisToDayDT.getTimeInMillis());

					AxDebug.info(this, "Title:" + showTitle + " " + (allDay ? "AllDay" : "")
							+ MyTime.sdf_YYYYMMDDHHMM.format(checkStartDateTime.getTime()) + " to "
							+ MyTime.sdf_YYYYMMDDHHMM.format(checkEndDateTime.getTime()) + " \n "
							+ MyTime.sdf_YYYYMMDDHHMM.format(MyCalendarUtil.getFrIncludeDay(checkStartDateTime).getTime())
							+ " to "
							+ MyTime.sdf_YYYYMMDDHHMM.format(MyCalendarUtil.getToIncludeDay(checkEndDateTime).getTime())
							);

					if (showTitle != 0) {
						// All-day events get no start time, so their row text starts with a space
						// before the title.
						String startTime =
								allDay ? "" : MyTime.sdf_HHMM.format(checkStartDateTime
										.getTime());
						addEventRow(retCur.getInt(4), startTime + " " + retCur.getString(2));
						counter++;
					}
				} while (retCur.moveToNext());
			}
			retCur.close();
		}
		// With no matching events the list is hidden, but the title still shows the date, the
		// count text and any holiday text.
		if (counter == 0) {
			calendarEvents.setVisibility(View.GONE);
		} else {
			calendarEvents.setVisibility(View.VISIBLE);
			// Nudge the scroll view by one pixel
			AxTools.runLater(new Runnable() {
				public void run() {
					calendarScroll.scrollBy(0, 1);
				}
			});
		}
		calendarTitle.setText(MyHtml.fromHtml(MyTime.sdf_MMDD.format(date.getTime()) + " "
				+ MyCalendarUtil.getCounterString(counter, false)
				+ CxHoliday.getHolidayText(this, date)));
	}

	/** Reloads the current grid for the given month. */
	private void refreshCalendar(Calendar todaysCal) {
		CalendarAdapter cAdapter = gridAdapterList[gridViewIndex];
		cAdapter.refreshDays(todaysCal);
		cAdapter.notifyDataSetChanged();
		this.calendarMonth.setText(MyTime.sdf_YYYYMM.format(monthToShow.getTime()));
		// Clear out the event panel
		setEventPanel(null);
	}

	/**
	 * Works on a clone, so later in-place year steps on `monthToShow` do not change the caller's
	 * Calendar. It selects that day, reloads the grid (which hides the panel) and then refills the
	 * panel. If the adapter is not built yet it only logs.
	 */
	private void refreshByDate(Calendar todaysCal) {
		monthToShow = (Calendar) todaysCal.clone();
		CalendarAdapter cAdapter = gridAdapterList[gridViewIndex];
		if (cAdapter != null) {
			cAdapter.setSelectedDate(monthToShow);
			refreshCalendar(monthToShow);
			setEventPanel(monthToShow);
		} else {
			AxDebug.fix(this, "RefreshByDate" + gridViewIndex);
		}
	}

	/**
	 * Returns the chosen day's time in milliseconds under `extraSelectMillsec` and closes the
	 * screen.
	 */
	private void onSelect(Calendar date) {
		Intent intent = new Intent();
		intent.putExtra("extraSelectMillsec", date.getTimeInMillis());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Lets the user pick which city's holidays are shown. The stored index is clamped to the list,
	 * so with 5 cities a stored 7 becomes 4 and -1 becomes 0. The choice is saved as the new
	 * index, and -1 means cancelled.
	 */
	public static void doSelectHolidayCity(final Context context) {
		int orgIdx = MyBasePref.getInt(context, R.string.cxKeyShowHoliday, 0);
		final String[] city = CxHoliday.getCities(context);
		// Range adjust
		orgIdx = Math.min(city.length - 1, Math.max(0, orgIdx));
		MyDialogList dropMenu = new MyDialogList(context, null, 0, city, orgIdx,
				new MyDialogList.ReadyListener() {
					public void ready(MyDialogList dialog, int index) {
						if (index == -1) {
							return;
						}
						MyBasePref.setInt(dialog.getContext(), R.string.cxKeyShowHoliday, index);
						CxHoliday.getHolidaysCityNames(dialog.getContext());
						dialog.dismiss();
					}
				});
		dropMenu.show();
	}

	/**
	 * Uses the same day range and `withinRange` filter as the panel, and opens the event screen
	 * for each matching instance. `doOnItemClick` only calls it for days counted as having one
	 * event.
	 */
	private void gotoEventByDay(Calendar date) {
		Calendar thisFrDayDT = MyCalendarUtil.getFrIncludeDay(date);
		Calendar nextToDayDT2 = MyCalendarUtil.getToIncludeDay(date);

		String from = MyTime.sdf_YYYYMMDDHHMM.format(thisFrDayDT.getTime());
		String to = MyTime.sdf_YYYYMMDDHHMM.format(nextToDayDT2.getTime());
		AxDebug.info(this, from + " " + to);

		Cursor retCur =
				MyCalendarUtil.getInstanceCursor(this, thisFrDayDT,
						MyCalendarUtil.getNextDay(nextToDayDT2));
		if (retCur != null) {
			if (retCur.moveToFirst()) {
				do {
					Long checkStartDateTime = Long.parseLong(retCur.getString(0));
					Long checkEndDateTime = Long.parseLong(retCur.getString(1));
					boolean allDay = !retCur.getString(3).equals("0"); // AllDay
					int showTitle;
					showTitle =
							MyCalendarUtil.withinRange(checkStartDateTime, checkEndDateTime,
									allDay, thisFrDayDT.getTimeInMillis(),
									nextToDayDT2.getTimeInMillis());
					if (showTitle != 0) {
						AxDebug.debug(this, "Vibrate");
						AxTools.vibrate(this);
						Intent intent = new Intent(this, EventActivity.class);
						intent.putExtra("extraEventID", String.valueOf(retCur.getInt(4)));
						int animId = R.anim.slide_in_right;
						intent.putExtra("extraAnimation", animId);
						startActivityForResult(intent, MyConst.REQUEST_EVENT);
						OldCalendarActivity.this.overridePendingTransition(animId,
								R.anim.slide_out_left);
					}
				} while (retCur.moveToNext());
			}
			retCur.close();
		}

	}

}
