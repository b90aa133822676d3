/*
 * Manages a task's editable list of log rows inside a MyDragContainer, and works out where a new
 * calendar event should go among existing ones. Each row has a done checkbox, a description, an
 * integer and a decimal amount split by a dot, and a drag handle. onAddLog builds every row and
 * links its amount fields through view tags, so calculateTotalAmt can sum the unchecked rows into
 * totalAmtView. The amount display mode (0 none, 1 integer, 2 decimal) is stored as the tag of
 * showAmtView: onAddLog reads it and the showAmtView click listener cycles it. The static
 * calculateEventDtstart works only on a Cursor and may queue calendar updates that move later
 * events apart to open a gap.
 */
package org.cydelin.ex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.cydelin.calendar.AsyncQueryService;
import org.cydelin.calendar.EventModel;
import org.cydelin.cnote.R;
import org.cydelin.myclass.MyDragContainer;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyUndoRedo;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxPopUpWindow;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.tx.TxContentProvider;
import org.cydelin.tx.TxTaskJson;

public class ExTaskHelper implements View.OnClickListener {
    private static final String TAG = ExTaskHelper.class.getSimpleName();
    /**
     * Gap in milliseconds placed before the first event or after the last one when a new event is
     * placed at either end of the list.
     */
    public static final int TIME_INTERVAL = 3000; // 3 second

    /**
     * Labels shown on showAmtView for display modes 0, 1 and 2, in that order.
     */
    private static final String TEXT_NO_AMT = "Abc";
    private static final String TEXT_AMOUNT = "123";
    private static final String TEXT_DECIMAL_AMT = "1.23";

    /**
     * Stored as each row's default tag, so the mode toggle and the popup remove action can reach a
     * row's views without searching for them.
     */
    public static class LogViewHolder {
        public ImageView dragView;
        public CheckBox checkBoxView;
        public EditText descView;
        public EditText decimalView;
        public TextView dotView;
        public EditText integerView;
    }

    /**
     * Integer amount fields of the rows added by onAddLog. Each carries its decimal field as its
     * default tag and its row checkbox under TAG_INDEX, and calculateTotalAmt reads both of these.
     */
    private final HashSet<EditText> mAmtIntegerSet = new HashSet<>();

    private final View mRootView;
    /**
     * Kept in a field so the menu item listener can read the view the popup was opened from and
     * dismiss the popup afterwards.
     */
    private AxPopUpWindow mPopUpWindow;

    protected final MyDragContainer logsContainer;
    protected final TextView totalAmtView;
    protected final TextView showAmtView;

    private final AxImageView mAddLogButton;
    private final AxImageView mMoveLogButton;
    private final AxImageView mDelLogButton;
    private FragmentActivity mActivity;

    /**
     * Only looks views up and sets up the container here; the add, move and delete buttons get
     * this helper as their click listener only in setTaskUiFromModel.
     */
    public ExTaskHelper(FragmentActivity activity, View rootView) {
        mRootView = rootView;
        mActivity = activity;

        mAddLogButton = rootView.findViewById(R.id.xmlTaskAddLog);
        mDelLogButton = rootView.findViewById(R.id.xmlTaskDelCheckedLog);
        mMoveLogButton = rootView.findViewById(R.id.xmlTaskMoveLog);

        logsContainer = rootView.findViewById(R.id.xmlTaskLogsContainer);
        logsContainer.setOnClickListener(this);
        // Drag mode starts off; the move button toggles it in onClick.
        logsContainer.mOnDownDragMode = false;
        logsContainer.mActivity = activity;
        // Handler for a row's more button: it opens a two-item popup, where position 0 inserts a
        // blank row below and position 1 removes the row.
        logsContainer.mOnClickMoreButton = new View.OnClickListener() {
            @Override
            public void onClick(final View clickView) {
                String[] menuItems = {
                        mActivity.getString(R.string.gxWordInsertRecord),
                        mActivity.getString(R.string.gxWordRemoveRecord)
                };

                mPopUpWindow = new AxPopUpWindow(
                        R.id.xmlMainContentDimBackground,
                        clickView,
                        mActivity,
                        menuItems,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Index of the row whose more button opened the popup; -1 means no
                                // row matched it, so nothing is changed and the popup is left
                                // open.
                                int clickIndex = logsContainer.getClickedIndex(mPopUpWindow.clickedView);
                                if (clickIndex == -1) {
                                    return;
                                }
                                if (position == 0) {
                                    if (mAddLogButton.isEnabled()) {
                                        // clickIndex + 1 places the new blank row directly below
                                        // the clicked one, and only while the add button is
                                        // enabled.
                                        onAddLog(true, "", "", "", false, clickIndex + 1);
                                    }
                                } else if (position == 1) {
                                    final LogViewHolder holder = (LogViewHolder) logsContainer.getChildAt(clickIndex).getTag();
                                    // The integer field leaves the amount set before its row is
                                    // removed, so the following total no longer counts that row.
                                    mAmtIntegerSet.remove(holder.integerView);
                                    logsContainer.removeViewAt(clickIndex);
                                    calculateTotalAmt();
                                }
                                mPopUpWindow.dismiss();
                            }
                        });
                mPopUpWindow.show(clickView);
            }
        };

        totalAmtView = rootView.findViewById(R.id.xmlTaskTotalAmt);

        showAmtView = rootView.findViewById(R.id.xmlTaskShowAmount);
        // Mode 0 (no amounts) until setTaskUiFromModel stores the model's mode here.
        showAmtView.setTag(0); // 0:None 1:Integer 2:Decimal

    }

    /**
     * Result of calculateEventDtstart: the start time for the new event and the level taken from a
     * neighbouring event's JSON.
     */
    public static class NewEventInfo {
        public long dtstart;
        public final int level;

        public NewEventInfo(long dtstart, int level) {
            this.dtstart = dtstart;
            this.level = level;
        }
    }

    /**
     * Watcher that does nothing but keep its EditText in mEditText, so anonymous subclasses can
     * edit the field they watch.
     */
    public static class CustomTextWatcher implements TextWatcher {
        public final EditText mEditText;

        public CustomTextWatcher(EditText editText) {
            this.mEditText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * One cursor row that may be moved to make room: newDtstart is filled in during the backward
     * pass of calculateEventDtstart, then compared with oldDtstart to decide whether an update is
     * queued.
     */
    private static class ChangeEvent {
        public final long oldDtstart;
        public final long eventId;
        public long newDtstart;
        public final int level;

        public ChangeEvent(long aEventId, long aOldDtstart, int aLevel) {
            eventId = aEventId;
            oldDtstart = aOldDtstart;
            level = aLevel;
        }
    }

    /**
     * millsec / 1000 is long integer division, so it truncates toward zero before floor sees it;
     * for example 12345 gives 12000 and -1500 gives -1000.
     */
    public static long noMillsec(long millsec) {
        return (long) Math.floor(millsec / 1000) * 1000;
    }

    /**
     * Picks a start time for a new event, either at the top or after the row given by taskInfo.
     * Each later row's DTSTART is compared with the chosen row's, so the spacing logic relies on
     * the cursor's row order. Returns a NewEventInfo; its dtstart is -1 only when rows had to be
     * moved but calendar write permission is missing.
     */
    public static NewEventInfo calculateEventDtstart(Activity activity, ExActivity.TaskInfo taskInfo, Cursor cursor) {
        final ArrayList<ChangeEvent> eventArray = new ArrayList<>();
        final String tag = "calculateEventDtstart";
        int eventLevel = 0;
        long newDtstart;
        AxDebug.debug(TAG, tag);
        // Level stays 0 on this path because there is no row to copy it from.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            // no record found, add to center
            AxDebug.warn(TAG, "No Record");
            newDtstart = ExControlRecord.getTasksMidTime(taskInfo.typeIndex);
        } else {
            final int indexId = cursor.getColumnIndex(CalendarContract.Events._ID);
            final int indexDtstart = cursor.getColumnIndex(CalendarContract.Events.DTSTART);
            // The DESCRIPTION column holds the TxTaskJson text from which each row's level is
            // parsed.
            final int indexDisturb = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
            final int currCursor = taskInfo.toBeInsertPosition;
            final long insertEventId = taskInfo.toBeInsertPosEventId;

            // Position -1 means insert above the first row: for example, a first DTSTART of 100000
            // gives 97000.
            if (currCursor == -1) {
                // insert to the top
                cursor.moveToFirst();
                long firstDtstart = cursor.getLong(indexDtstart);
                firstDtstart -= TIME_INTERVAL;
                newDtstart = noMillsec(firstDtstart);
                AxDebug.warn(TAG, "record at beginning (top-interval) = " + newDtstart);
                TxTaskJson json = TxTaskJson.string2Json(cursor.getString(indexDisturb));
                eventLevel = json.fLevel;
            } else {
                // Fast path: the row at the remembered position is used only if it still has the
                // expected event id. Otherwise every row is scanned for that id.
                final boolean moved = cursor.moveToPosition(currCursor);
                long savedDtstartBegin;
                int posit = -1;
                if (moved && (cursor.getLong(indexId) == insertEventId)) {
                    posit = cursor.getPosition();
                    savedDtstartBegin = cursor.getLong(indexDtstart);
                    TxTaskJson json = TxTaskJson.string2Json(cursor.getString(indexDisturb));
                    eventLevel = json.fLevel;
                } else {
                    savedDtstartBegin = -1;
                    // -1 marks "not found yet"; both values are always replaced, either by the
                    // scan or by the first-row fallback below.
                    eventLevel = -1;
                    if (cursor.moveToFirst()) {
                        // search the event to insert after
                        while (!cursor.isAfterLast()) {
                            if (insertEventId == cursor.getLong(indexId)) {
                                posit = cursor.getPosition();
                                savedDtstartBegin = cursor.getLong(indexDtstart);
                                TxTaskJson json = TxTaskJson.string2Json(cursor.getString(indexDisturb));
                                eventLevel = json.fLevel;
                                break;
                            }
                            cursor.moveToNext();
                        }
                    }
                }
                // The target event is gone, so the first row stands in as the row to insert after.
                if (posit == -1) {
                    // if not found, use the first one
                    cursor.moveToFirst();
                    savedDtstartBegin = cursor.getLong(indexDtstart);
                    TxTaskJson json = TxTaskJson.string2Json(cursor.getString(indexDisturb));
                    eventLevel = json.fLevel;
                }
                // getting here, either found the selected row, or found the first

                eventArray.add(new ChangeEvent(cursor.getLong(indexId), cursor.getLong(indexDtstart),
                        TxTaskJson.string2Json(cursor.getString(indexDisturb)).fLevel));

                // Stays -1 if no later row leaves enough room, which sends control into the
                // end-of-list branch below.
                long afterDtstart = -1;

                // look for the next event with enough room before it
                if (cursor.moveToNext()) {
                    while (!cursor.isAfterLast()) {
                        eventArray.add(new ChangeEvent(cursor.getLong(indexId), cursor.getLong(indexDtstart),
                                TxTaskJson.string2Json(cursor.getString(indexDisturb)).fLevel));
                        // The room needed grows by one second for every collected event. With the
                        // chosen row at 100000, a row at 101000 fails (1000 > 2000 is false), but
                        // a row at 106000 with three collected events passes (6000 > 3000).
                        if ((cursor.getLong(indexDtstart) - savedDtstartBegin) > (eventArray.size() * 1000)) {
                            afterDtstart = cursor.getLong(indexDtstart);
                            break;
                        }
                        cursor.moveToNext();
                    }
                }

                // The midpoint branch is used only when the very next row had room, so the list
                // holds exactly 2 events. Otherwise the later rows are moved before placing the
                // new event.
                if ((afterDtstart == -1) || (eventArray.size() > 2)) {
                    ChangeEvent changeEvent = eventArray.get(eventArray.size() - 1);
                    if (afterDtstart == -1) {
                        // No spaced row was found, so the last collected event is pushed
                        // TIME_INTERVAL later to make room.
                        final long lastDtstart = changeEvent.oldDtstart + TIME_INTERVAL;

                        // past the end time: reuse the first dtstart
                        if (lastDtstart > ExControlRecord.getTasksEndTime(taskInfo.typeIndex)) {
                            // Pushing past the task end time is not allowed. The new event takes
                            // the chosen row's own start time and the last event's level, and no
                            // rows are updated.
                            newDtstart = noMillsec(eventArray.get(0).oldDtstart);

                            eventLevel = changeEvent.level;

                            AxDebug.debug(TAG, "fatal insert (use same id) =" + newDtstart);
                            // don't update database
                            return new NewEventInfo(newDtstart, eventLevel);
                        }
                        // newDtstart is left unrounded here; the backward pass below rounds each
                        // earlier value it computes.
                        changeEvent.newDtstart = lastDtstart;
                    } else {
                        // A spaced row was found, so the last collected event keeps its time and
                        // acts as the upper bound.
                        changeEvent.newDtstart = (changeEvent.oldDtstart);
                    }

                    // Each earlier event moves halfway toward the new time of the one after it,
                    // rounded down to the second. For example, old times 100000, 101000 and 106000
                    // give 103000 for the middle event and 101000 for index 0, which leaves a gap
                    // between 100000 and 103000.
                    for (int ss = (eventArray.size() - 1); ss > 0; ss--) {
                        // spread the earlier events backwards
                        int nextPosition = ss - 1;
                        eventArray.get(nextPosition).newDtstart
                                = noMillsec(eventArray.get(nextPosition).oldDtstart
                                + (eventArray.get(ss).newDtstart - eventArray.get(nextPosition).oldDtstart) / 2);
                    }

                    // Without calendar write permission, no rows are moved and the method reports
                    // -1 instead of a start time.
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        // update other events' position
                        final AsyncQueryService queryWorker = new AsyncQueryService(activity);
                        // Starts at 1 because index 0 is the chosen row itself; its new value is
                        // only the slot for the new event, not a move of that row.
                        for (int ss = 1; ss < eventArray.size(); ss++) {
                            ChangeEvent changeEvent2 = eventArray.get(ss);
                            // Rows whose value did not change are only logged. DTSTART and DTEND
                            // are both set to the new time.
                            if (changeEvent2.oldDtstart != changeEvent2.newDtstart) {
                                ContentValues values = new ContentValues();
                                values.put(CalendarContract.Events.DTSTART, changeEvent2.newDtstart);
                                values.put(CalendarContract.Events.DTEND, changeEvent2.newDtstart);
                                int nextToken = queryWorker.getNextToken();
                                queryWorker.startUpdate(
                                        nextToken,
                                        null,
                                        TxContentProvider.gGetUri(changeEvent2.eventId),
                                        values,
                                        (CalendarContract.Events._ID + "=" + changeEvent2.eventId),
                                        null,
                                        0L);
                                AxDebug.error(TAG, "fEventId=" + changeEvent2.eventId
                                        + " update from=" + changeEvent2.oldDtstart +
                                        " to=" + changeEvent2.newDtstart);
                            } else {
                                AxDebug.error(TAG, "fEventId=" + changeEvent2.eventId
                                        + " NO CHANGE from=" + changeEvent2.oldDtstart +
                                        " to=" + changeEvent2.newDtstart);
                            }
                        }

                        // redisturb using the inserted event
                        newDtstart = noMillsec(eventArray.get(0).newDtstart);
                        AxDebug.debug(TAG, "Redisturb = " + newDtstart);
                    } else {
                        // -1 tells the caller no slot could be opened without write access.
                        newDtstart = -1;
                    }
                    // The level comes from the chosen row (index 0) on both the permission and
                    // no-permission paths.
                    eventLevel = (eventArray.get(0).level);

                    return new NewEventInfo(newDtstart, eventLevel);
                } else {
                    // midway between the found event and the next spaced one
                    newDtstart = (noMillsec(savedDtstartBegin + ((afterDtstart - savedDtstartBegin) / 2)));

                    AxDebug.debug(TAG, "record at middle ((lower-insert)/2) =" + newDtstart);
                }

            }
        }
        // Reached on the empty-cursor, top-insert and midpoint paths; for example, a chosen row at
        // 100000 and a next row at 110000 give 105000.
        return new NewEventInfo(newDtstart, eventLevel);
    }

    /**
     * Sums the amounts of unchecked rows and shows the total with as many decimals as the longest
     * decimal field among those rows. For example, 1.25 and 2.5 give "%.2f" and "3.75", while
     * integer-only rows print as a whole number. Amounts that fail to parse add nothing, but the
     * length of their decimal field still counts.
     */
    private void calculateTotalAmt() {
        double totalTemp = 0;
        int decimalMaxLen = 0;
        Iterator<EditText> iterator = mAmtIntegerSet.iterator();
        while (iterator.hasNext()) {
            EditText integerText = iterator.next();

            // A null entry is dropped through the iterator so the set is not modified during the
            // loop.
            if (integerText == null) {
                // just to be safe
                iterator.remove();
            } else {

                final String integerStr = integerText.getText().toString();
                // Reads the decimal field and checkbox that onAddLog stored as tags on the integer
                // field.
                final String decimalStr = ((EditText) integerText.getTag()).getText().toString();
                final CheckBox checkText = (CheckBox) integerText.getTag(R.id.TAG_INDEX);

                if (!checkText.isChecked()) {
                    // An empty integer field counts as 0, so ".5" is summed as 0.5.
                    final String integerValue = TextUtils.isEmpty(integerStr) ? "0" : integerStr;
                    try {
                        if (TextUtils.isEmpty(decimalStr)) {
                            totalTemp += Long.valueOf(integerValue);
                        } else {
                            decimalMaxLen = Math.max(decimalMaxLen, decimalStr.length());
                            totalTemp += Double.valueOf(integerValue + "." + decimalStr);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        // No unchecked row had decimals, so the total is printed without a fraction part.
        if (decimalMaxLen == 0) {
            totalAmtView.setText(String.format("%d", (long) totalTemp));
        } else {
            totalAmtView.setText(
                    String.format("%." + decimalMaxLen + "f", totalTemp));
        }
    }

    /**
     * Builds one log row, links its views through tags, inserts it into the container at
     * insertIndex and returns its description field so callers can focus it or show the keyboard.
     * The current display mode decides visibility: the integer field shows for modes above 0, and
     * the dot and decimal field only for mode 2.
     */
    private EditText onAddLog(boolean focus,
                              final String desc,
                              final String amtInteger,
                              final String amtDecimal,
                              final boolean isChecked,
                              int insertIndex) {

        // Read once per row, so changing the mode later relies on the showAmtView click listener
        // to update existing rows.
        final int globalMode = (int) showAmtView.getTag();

        LogViewHolder viewHolder = new LogViewHolder();

        View rowView = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.tx_task_log, null);
        // The default tag holds the view holder; TAG_ITEM points back to the container.
        rowView.setTag(viewHolder);
        rowView.setTag(R.id.TAG_ITEM, logsContainer);

        CheckBox checkBoxView = rowView.findViewById(R.id.xmlTaskLogCheckBox);
        MyTheme.setCheckbox(checkBoxView);
        viewHolder.checkBoxView = checkBoxView;
        // Set before the listener is attached, so loading a checked row fires no callback. That is
        // why the strike-through state is applied explicitly below.
        checkBoxView.setChecked(isChecked);
        checkBoxView.setTag(R.id.TAG_ITEM, rowView);
        checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTextChangedUponChecked((CheckBox) buttonView, isChecked);
                calculateTotalAmt();
            }
        });
        setTextChangedUponChecked(checkBoxView, isChecked);


        EditText descView = rowView.findViewById(R.id.xmlTaskLogDesc);
        MyTheme.setEditTextFilter(descView);
        viewHolder.descView = descView;
        descView.setText(desc);
        descView.setTag(R.id.xmlEventInputToolBox, new MyUndoRedo(descView));
        descView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus && v.isEnabled() && v.isFocusable()) {
                    // Posted so the soft keyboard is requested only after the current focus
                    // handling has finished.
                    v.post(new Runnable() {
                        // runs after the current focus processing is complete
                        public void run() {
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) mActivity.getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });
        if (focus) {
            descView.requestFocus();
        }

        // decimalView
        EditText decimalView = rowView.findViewById(R.id.xmlTaskLogAmtDecimal);
        MyTheme.setEditTextFilter(decimalView);
        viewHolder.decimalView = decimalView;
        // Fields are filled before their text watchers are attached, so loading rows does not
        // recompute the total.
        if (!TextUtils.isEmpty(amtDecimal)) {
            decimalView.setText(amtDecimal);
        }
        decimalView.setVisibility(globalMode == 2 ? View.VISIBLE : View.GONE);
        decimalView.setTag(R.id.xmlEventInputToolBox, new MyUndoRedo(decimalView));
        decimalView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit to the decimal part updates the total straight away.
                calculateTotalAmt();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // dotView
        TextView dotView = rowView.findViewById(R.id.xmlTaskLogAmtDot);
        viewHolder.dotView = dotView;
        dotView.setVisibility(globalMode == 2 ? View.VISIBLE : View.GONE);
        dotView.setTag(R.id.xmlEventInputToolBox, new MyUndoRedo(dotView));

        // integerView
        EditText integerView = rowView.findViewById(R.id.xmlTaskLogAmtInteger);
        MyTheme.setEditTextFilter(integerView);
        viewHolder.integerView = integerView;

        if (!TextUtils.isEmpty(amtInteger)) {
            integerView.setText(amtInteger);
        }
        integerView.setVisibility(globalMode > 0 ? View.VISIBLE : View.GONE);
        // These two tags must be set before the field joins mAmtIntegerSet, because
        // calculateTotalAmt casts both tags without null checks.
        integerView.setTag(decimalView); // linked decimal view
        integerView.setTag(R.id.TAG_INDEX, checkBoxView);
        mAmtIntegerSet.add(integerView);
        integerView.addTextChangedListener(new CustomTextWatcher(integerView) {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                AxDebug.error(this, "Char=" + s + " start=" + start + " count=" + count + " after=" + after);
            }

            // Typing a dot in the integer field removes it and moves focus to the decimal field.
            // The setText call runs this watcher again on the dot-free text, so that inner pass
            // stops without recursing further.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AxDebug.error(this, "Char=" + s + " start=" + start + " count=" + count + " before=" + before);

                // Check if "." is part of the text
                if (s.toString().contains(".")) {
                    // If "." is added, remove it and switch to decimalEditText
                    mEditText.setText(s.toString().replace(".", ""));
                    ((EditText) mEditText.getTag()).requestFocus();
                }
                calculateTotalAmt();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // drag handler
        ImageView dragView = rowView.findViewById(R.id.xmlTaskLogHandle);
        viewHolder.dragView = dragView;
        dragView.setTag(R.id.TAG_ITEM, rowView);
        rowView.setTag(R.id.TAG_INDEX, logsContainer.getChildCount()); // original index

        // The drag handle is passed along with the row, so the container can use it for
        // reordering.
        logsContainer.addItem(rowView, insertIndex, dragView);

        // Returned so callers can move focus or show the keyboard on the new row.
        return descView;
    }

    /**
     * A checked row is shown done: all three text fields are struck through and disabled, and
     * unchecking reverses both. The paint flags are worked out from the description field and
     * copied to the two amount fields.
     */
    private void setTextChangedUponChecked(CheckBox checkBoxView, boolean isChecked) {
        // handle other views
        ViewGroup parent = (ViewGroup) checkBoxView.getTag(R.id.TAG_ITEM);
        EditText descEditText = parent.findViewById(R.id.xmlTaskLogDesc);
        EditText integralEditText = parent.findViewById(R.id.xmlTaskLogAmtInteger);
        EditText decimalEditText = parent.findViewById(R.id.xmlTaskLogAmtDecimal);

        int paintFlag;
        if (isChecked) {
            paintFlag = descEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
            descEditText.setEnabled(false);
            integralEditText.setEnabled(false);
            decimalEditText.setEnabled(false);
        } else {
            paintFlag = descEditText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
            descEditText.setEnabled(true);
            integralEditText.setEnabled(true);
            decimalEditText.setEnabled(true);
        }
        descEditText.setPaintFlags(paintFlag);
        integralEditText.setPaintFlags(paintFlag);
        decimalEditText.setPaintFlags(paintFlag);

    }

    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        switch (vId) {
            // Tapping the empty container creates the first row, but only when no rows exist.
            case R.id.xmlTaskLogsContainer:
                if ((logsContainer.getChildCount() == 0) && mAddLogButton.isEnabled()) {
                    EditText x = onAddLog(true, "", "", "", false, 0);
                    AxTools.showKeyboard(x);
                }
                break;
            // New rows from the add button go to the top (index 0).
            case R.id.xmlTaskAddLog:
                if (mAddLogButton.isEnabled()) {
                    EditText x = onAddLog(true, "", "", "", false, 0);
                    AxTools.showKeyboard(x);
                }
                break;
            // Toggles drag mode. A missing or true TAG_READONLY means drag mode is currently off,
            // so the first press always turns it on.
            case R.id.xmlTaskMoveLog: {

                boolean toVisible = true;
                if ((logsContainer.getTag(R.id.TAG_READONLY) == null)
                        || ((Boolean) logsContainer.getTag(R.id.TAG_READONLY))) {
                    toVisible = true;
                } else {
                    toVisible = false;
                }

                for (int ss = 0; ss < logsContainer.getChildCount(); ss++) {
                    // The handle is cast to AxImageView to swap its image; the fade-in animation
                    // plays on each handle whenever the mode changes.
                    AxImageView dragView = (AxImageView) logsContainer.getChildAt(ss).findViewById(R.id.xmlTaskLogHandle);
                    int resImageId = toVisible ? R.drawable.svg_mnu_move_grey : R.drawable.svg_more_grey;
                    dragView.setToggleImage(resImageId);
                    Animation fadeIn = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);
                    dragView.startAnimation(fadeIn);
                }

                mMoveLogButton.setToggleImage(toVisible ? R.drawable.svg_btn_move_grey : R.drawable.svg_btn_move_white);


                // TAG_READONLY and mOnDownDragMode are flipped together, so the next press takes
                // the other branch.
                if (toVisible) {
                    logsContainer.setTag(R.id.TAG_READONLY, false);
                    logsContainer.mOnDownDragMode = true;
                } else {
                    logsContainer.setTag(R.id.TAG_READONLY, true);
                    logsContainer.mOnDownDragMode = false;
                }

            }
            break;
            case R.id.xmlTaskDelCheckedLog: {
                int checkCount = 0;
                for (int ss = 0; ss < logsContainer.getChildCount(); ss++) {
                    final View currView = logsContainer.getChildAt(ss);
                    final CheckBox checkBox = currView.findViewById(R.id.xmlTaskLogCheckBox);
                    if (checkBox.isChecked()) {
                        checkCount += 1;
                    }
                }

                // With nothing checked, only a toast is shown and no dialog opens.
                if (checkCount == 0) {
                    AxToast.toast(AxToast.MsgType.INFO, mActivity, R.string.exNoItemsToDelete);
                    break;
                }

                final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);              // close on touch outside
                dialog.setMessage(mActivity.getString(R.string.exDelAllCheckedItems));
                // Confirming is on the neutral button and cancelling is on the positive button;
                // both dismiss the dialog.
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // working on the check items
                        for (int ss = logsContainer.getChildCount() - 1; ss >= 0; ss--) {
                            final CheckBox checkBox = logsContainer.getChildAt(ss).findViewById(R.id.xmlTaskLogCheckBox);
                            if (checkBox.isChecked()) {
                                logsContainer.removeViewAt(ss);
                            }
                        }

                        dialog.dismiss();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    public void setSwipeDelete(boolean flag) {

        // Only passes the flag to the container.
        logsContainer.setAllowRemoveDrag(flag);

    }

    /**
     * Loads the stored total, display mode and log rows when the model has a task title, and then
     * always attaches the click listeners for the mode label and the three buttons. The mode is
     * stored before rows are built because onAddLog reads it for each row's visibility. The shown
     * total stays model.mTaskTotal until a field edit or checkbox change triggers
     * calculateTotalAmt.
     */
    public void setTaskUiFromModel(EventModel model) {
        // TaskInfo setting:
        if (((model != null) && (model.mTaskTitle != null))) {
            totalAmtView.setText(String.valueOf(model.mTaskTotal));
            totalAmtView.setVisibility(model.mTaskShowAmt > 0 ? View.VISIBLE : View.GONE);

            showAmtView.setTag(model.mTaskShowAmt);
            showAmtView.setText(model.mTaskShowAmt == 0 ? TEXT_NO_AMT : (model.mTaskShowAmt == 1 ? TEXT_AMOUNT : TEXT_DECIMAL_AMT));
            logsContainer.setTag(R.id.TAG_ITEM, logsContainer);

            if (model.mTaskLogs != null) {
                if (model.mTaskLogs.size() > 0) {
                    mRootView.findViewById(R.id.xmlEventLogsGroup).setVisibility(View.VISIBLE);
                }

                // Logs are added in reverse, each at index 0, so the container ends up in the
                // list's original order.
                for (int ss = model.mTaskLogs.size() - 1; ss >= 0; ss--) {
                    final TxTaskJson.TaskLog allLog = model.mTaskLogs.get(ss);

                    final String strAmount = String.valueOf(allLog.amt);
                    // The amount text is split at its first dot: for example "12.5" gives "12" and
                    // "5", and text without a dot goes wholly into the integer field.
                    final int dotSeparatorIndex = strAmount.indexOf(".");
                    final String Integer;
                    final String Decimal;
                    if (dotSeparatorIndex >= 0) {
                        Integer = strAmount.substring(0, dotSeparatorIndex);
                        Decimal = strAmount.substring(dotSeparatorIndex + 1);
                    } else {
                        Integer = strAmount;
                        Decimal = "";
                    }

                    // Rows are loaded only while the add button is enabled.
                    if (mAddLogButton.isEnabled()) {
                        onAddLog(false, allLog.desc, Integer, Decimal, allLog.checked, 0);
                    }
                }
            }
        }

        showAmtView.setOnClickListener(new View.OnClickListener() {
            private void setAnimate(View textView, int visibility) {
                if (visibility == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_in_left);
                    textView.setAnimation(animation);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_out_right);
                    textView.setAnimation(animation);
                }
            }

            @Override
            public void onClick(View v) {
                // Cycles the mode 0 to 1 to 2 and back to 0. The row switch below uses the old
                // mode to find the change: 0 to 1 shows the integer field, 1 to 2 adds the dot and
                // decimal field, and 2 to 0 hides all three.
                final int currAmt = (int) showAmtView.getTag();  // 0:None, 1:Integer, 2:Decimal
                int targetAmt = currAmt + 1;
                if (targetAmt == 3) {
                    targetAmt = 0;
                }
                showAmtView.setTag(targetAmt);
                switch (targetAmt) {
                    case 0:
                        showAmtView.setText(TEXT_NO_AMT);
                        break;
                    case 1:
                        showAmtView.setText(TEXT_AMOUNT);
                        break;
                    case 2:
                        showAmtView.setText(TEXT_DECIMAL_AMT);
                        break;
                }

                for (int ss = 0; ss < logsContainer.getChildCount(); ss++) {
                    final LogViewHolder viewHolder = (LogViewHolder) logsContainer.getChildAt(ss).getTag();
                    switch (currAmt) {
                        case 0:
                            viewHolder.integerView.setVisibility(View.VISIBLE);
                            setAnimate(viewHolder.integerView, View.VISIBLE);
                            viewHolder.dotView.setVisibility(View.GONE);
                            viewHolder.decimalView.setVisibility(View.GONE);
                            break;
                        case 1:
                            viewHolder.integerView.setVisibility(View.VISIBLE);
                            viewHolder.dotView.setVisibility(View.VISIBLE);
                            viewHolder.decimalView.setVisibility(View.VISIBLE);
                            setAnimate(viewHolder.dotView, View.VISIBLE);
                            setAnimate(viewHolder.decimalView, View.VISIBLE);
                            break;
                        case 2:
                            viewHolder.integerView.setVisibility(View.GONE);
                            viewHolder.dotView.setVisibility(View.GONE);
                            viewHolder.decimalView.setVisibility(View.GONE);
                            setAnimate(viewHolder.integerView, View.GONE);
                            setAnimate(viewHolder.dotView, View.GONE);
                            setAnimate(viewHolder.decimalView, View.GONE);
                            break;
                    }
                }
                // The total is shown in modes 1 and 2 and hidden in mode 0, and it slides in or
                // out only when it changes visibility.
                switch (currAmt) {
                    case 0:
                        totalAmtView.setVisibility(View.VISIBLE);
                        setAnimate(totalAmtView, View.VISIBLE);
                        break;
                    case 1:
                        totalAmtView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        totalAmtView.setVisibility(View.GONE);
                        setAnimate(totalAmtView, View.GONE);
                        break;
                }
            }
        });

        // Button clicks are handled by onClick, which switches on the view id.
        mAddLogButton.setOnClickListener(this);
        mMoveLogButton.setOnClickListener(this);
        mDelLogButton.setOnClickListener(this);

    }

}
