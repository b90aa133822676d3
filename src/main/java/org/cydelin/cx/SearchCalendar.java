/*
 * Builds a search panel on the first show and lays it over the activity's content view: a text
 * field above a list of matching calendar events. Each edit re-posts mRunSearch on the panel after
 * SEARCH_DELAY. search cancels the previous query, raises mToken and starts an asynchronous
 * provider query. onQueryComplete drops replies whose token is no longer current, then fills mHits
 * and the adapter side by side, so list position i always maps to mHits entry i. One instance per
 * activity is kept in a static field. Taps and long presses read the hit at the tapped position to
 * move the calendar tab or open the editor.
 */
package org.cydelin.cx;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.cydelin.calendar.CalendarController;
import org.cydelin.cnote.R;
import org.cydelin.main.TabCalendar;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Searches the events of the calendar provider by a word of their title, description or
 * location. The search view lies over the activity's content while it is shown; tapping a hit
 * goes to its day in the calendar tab, a long press opens the event.
 */
public class SearchCalendar {
    /**
     * The column order is a contract with onQueryComplete, which reads by index: 0 id, 1 title, 2
     * DTSTART, 3 DTEND.
     */
    private static final String[] PROJECTION = {
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
    };
    /**
     * The same pattern is bound to all three placeholders, so a word found in any one of the three
     * columns is a hit; rows with a nonzero DELETED are left out.
     */
    private static final String SELECTION = CalendarContract.Events.DELETED + "=0 AND ("
            + CalendarContract.Events.TITLE + " LIKE ? OR "
            + CalendarContract.Events.DESCRIPTION + " LIKE ? OR "
            + CalendarContract.Events.EVENT_LOCATION + " LIKE ?)";
    /**
     * Milliseconds of quiet after the last edit before a query is started.
     */
    private static final long SEARCH_DELAY = 300L;
    /**
     * Shared across calls, but only while the same activity asks; getInstance replaces it for any
     * other activity.
     */
    private static SearchCalendar sInstance;

    private final FragmentActivity mActivity;
    private LinearLayout mSearchView;
    private EditText mEditText;
    private ArrayAdapter<String> mAdapter;
    /**
     * Kept in step with the adapter's items: entry i belongs to list row i and holds the event id,
     * start and end millis.
     */
    private final ArrayList<long[]> mHits = new ArrayList<>(); // {id, start, end}
    private final QueryHandler mQueryHandler;
    /**
     * Raised on every search; only a reply carrying the current value may touch the list.
     */
    private int mToken = 0;

    private SearchCalendar(FragmentActivity activity) {
        mActivity = activity;
        mQueryHandler = new QueryHandler(activity);
    }

    /**
     * A new instance starts with no view, so the panel is built again by createView on its next
     * show for the new activity.
     */
    public static SearchCalendar getInstance(FragmentActivity activity) {
        if (sInstance == null || sInstance.mActivity != activity) {
            sInstance = new SearchCalendar(activity);
        }
        return sInstance;
    }

    /**
     * Called lazily from searchViewOnShow. Making the panel clickable lets it consume touches
     * instead of passing them to the views beneath it.
     */
    private void createView() {
        Context context = mActivity;
        mSearchView = new LinearLayout(context);
        mSearchView.setOrientation(LinearLayout.VERTICAL);
        mSearchView.setBackgroundColor(MyTheme.getColor(context,
                MyTheme.sIsWhiteTheme ? R.color.whiteBkgColor : R.color.blackBkgColor));
        mSearchView.setClickable(true);
        int pad = AxTools.dp2px(8f);
        mSearchView.setPadding(pad, pad, pad, pad);

        mEditText = new EditText(context);
        mEditText.setSingleLine();
        mEditText.setHint(R.string.cxSearchHint);
        mEditText.setTextColor(MyTheme.getTextColor(context));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing restarts the delay, so only the last text is searched.
                mSearchView.removeCallbacks(mRunSearch);
                mSearchView.postDelayed(mRunSearch, SEARCH_DELAY);
            }
        });
        // The list below gets height 0 with weight 1, so it takes all the space the text field
        // leaves.
        mSearchView.addView(mEditText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        MyTheme.setListView(listView, false);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The hit's start millis, read in the device's default time zone, select the day
                // to show.
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(mHits.get(position)[1]);
                // The panel is removed before the calendar is told to move, so the day view is not
                // left covered.
                searchViewOnHide();
                // Hands the day to CalendarController together with the calendar tab's current
                // topic index.
                CalendarController.getInstance(mActivity).sendEvent(TabCalendar.getCurTopicIndex(), mActivity, 32L, day);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the event id, start and end to the event editor; returning true keeps a
                // plain click from following the long press.
                long[] hit = mHits.get(position);
                CalendarController.getInstance(mActivity).launchEditEvent(mActivity, hit[0], hit[1], hit[2], true, -1);
                return true;
            }
        });
        mSearchView.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private final Runnable mRunSearch = new Runnable() {
        @Override
        public void run() {
            // Trimmed, so text of spaces only counts as empty and just clears the list.
            search(mEditText.getText().toString().trim());
        }
    };

    private void search(String text) {
        // Cancelling and raising the token come first, so even a search that ends in clearing
        // makes any query still in flight stale. Example: "ab" starts query 1; clearing the field
        // moves to token 2 and empties the list; a late reply for 1 is then dropped.
        mQueryHandler.cancelOperation(mToken);
        mToken++;
        if (text.isEmpty() || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            mHits.clear();
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            return;
        }
        // Wildcards on both sides match the text anywhere in a field: "tea" matches "Afternoon tea
        // party".
        String like = "%" + text + "%";
        // The newest events by start time come first in the list.
        mQueryHandler.startQuery(mToken, null, CalendarContract.Events.CONTENT_URI, PROJECTION, SELECTION,
                new String[]{like, like, like}, CalendarContract.Events.DTSTART + " DESC");
    }

    /**
     * Shows the search view over the activity's content and focuses its text.
     */
    public void searchViewOnShow() {
        AxDebug.debug(this);
        // Nothing is added to a window that is going away.
        if (mActivity.isFinishing()) {
            return;
        }
        if (mSearchView == null) {
            createView();
        }
        // A null parent means the panel is not attached, either on first use or after
        // searchViewOnHide removed it; attaching only then avoids adding the same view twice.
        if (mSearchView.getParent() == null) {
            FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
            content.addView(mSearchView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Focus goes to the field before the implicit keyboard request, which applies to the
        // focused view.
        mSearchView.setVisibility(View.VISIBLE);
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Removes the search view, if shown, and hides the keyboard.
     */
    public void searchViewOnHide() {
        // Returns early when the panel was never built or is already removed.
        if (mSearchView == null || mSearchView.getParent() == null) {
            return;
        }
        // A search posted by the last keystroke is dropped so it does not run while the panel is
        // hidden.
        mSearchView.removeCallbacks(mRunSearch);
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token is taken while the field is still attached; after removal it would
            // be null.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        ((ViewGroup) mSearchView.getParent()).removeView(mSearchView);
    }

    private class QueryHandler extends AsyncQueryHandler {
        QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Replies for an older token are discarded, but their cursor is still closed here.
            if (token != mToken) {
                if (cursor != null) cursor.close();
                return;
            }
            // Both lists are cleared and refilled together so their indexes stay aligned.
            mHits.clear();
            mAdapter.clear();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long start = cursor.getLong(2);
                        mHits.add(new long[]{cursor.getLong(0), start, cursor.getLong(3)});
                        // Each row shows the start date and then the title, separated by two
                        // spaces.
                        mAdapter.add(MyTime.sdf_YYYYMMDD.format(start) + "  " + cursor.getString(1));
                    }
                } finally {
                    cursor.close();
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
