/*
 * Abstract base for a searchable list screen that subclasses feed with ContentValues records.
 * onCreate looks up the list, edit text, optional record panel and both progress bars, then calls
 * doSetupRecords. doSetupRecords keeps rescheduling itself through AxTools.runLater until
 * loadRecords returns a list and the list view exists, then builds a MyListViewAdapter. records
 * holds the full loaded set, while activeRecords is the list the current adapter is built on:
 * either records itself or a filtered copy made by the default text watcher. refreshView replaces
 * the content from outside, and removeRecord edits activeRecords in place.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxTools;

public abstract class MyListViewActivity extends MyActivityWithCustomBar {
    /**
     * refreshView reuses this list object, clearing and refilling it, instead of assigning the
     * incoming list.
     */
    private List<ContentValues> records;
    /**
     * The page counter and removeRecord both act on this list, which is always the same object the
     * current adapter was given.
     */
    public List<ContentValues> activeRecords;

    public EditText editText;
    public ListView listView;
    public AxImageView btnPrev;
    public AxImageView btnNext;
    private MyListViewAdapter adapter;
    private TextView textViewCurr;
    /**
     * Used only for the counter text: pageNbr 2 with 17 active records shows "101 - 117".
     */
    public static final int MAX_ITEMS_SHOWN = 50;

    /**
     * Zero-based page index; this class only reads it, so changing pages is up to subclasses or
     * other callers.
     */
    public int pageNbr = 0;
    public MyProgressBar myProgressBar;
    public ProgressBar progressBar;

    private final boolean isShowRecordPanel;
    private final boolean isShowEditText;
    /**
     * Passed to every adapter built here; the default watcher also uses it to get the field 1 text
     * it matches keywords against.
     */
    private final MyListViewAdapter.CallBack callBack;
    /**
     * Image mode for the adapter, one of the MyListViewAdapter IMG_ constants.
     */
    private final int imageID;

    // ----------------------------------------------------------------- Abstract
    protected abstract void onListItemClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Passed as the style to every adapter this class creates.
     */
    protected abstract int getStyleId();

    /**
     * May return null, in which case doSetupRecords keeps retrying; the default watcher also calls
     * it again when the search text is cleared.
     */
    protected abstract List<ContentValues> loadRecords();

    /**
     * A negative result leaves the list's scroll position unchanged.
     */
    protected abstract int getSelectedPosition();

    /**
     * Returning null installs defaultTextWatcher instead.
     */
    protected abstract TextWatcher getTextWatcher();

    // ----------------------------------------------------------------- Abstract

    public MyListViewActivity(boolean isShowRecordPanel, boolean isShowEditText, int dripImageID, MyListViewAdapter.CallBack callBackFunction) {
        super(false);
        // Only stores configuration; the flags take effect in onCreate, where the views are looked
        // up.
        this.callBack = callBackFunction;
        this.isShowRecordPanel = isShowRecordPanel;
        this.isShowEditText = isShowEditText;
        imageID = dripImageID;
    }

    /**
     * Scrolls to the subclass's selection, then updates the record panel. btnPrev and btnNext are
     * assigned in the same onCreate branch as textViewCurr, so the null check on textViewCurr also
     * covers them.
     */
    private void updateViewCurr() {
        int position = getSelectedPosition();
        if (position >= 0)
            listView.setSelection(position);
        if (textViewCurr != null) {
            if (activeRecords == null || activeRecords.size() == 0) {
                btnPrev.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                textViewCurr.setText(R.string.MsgNoRecord);
            } else {
                btnPrev.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                // First and last record numbers on the current page, both one-based.
                textViewCurr.setText(String.format("%d - %d", pageNbr * MAX_ITEMS_SHOWN + 1, pageNbr * MAX_ITEMS_SHOWN + activeRecords.size()));
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_listview;
    }

    /**
     * Starts over from loadRecords on every call, so a retry also picks up records that become
     * available later.
     */
    public void doSetupRecords() {
        records = loadRecords();
        activeRecords = records;
        if(records == null || listView == null) {
            // Reschedules itself 1000 ms later and returns, leaving the spinner visible until both
            // values are present.
            AxTools.runLater(1000L, new Runnable() {
                @Override
                public void run() {
                    doSetupRecords();
                }
            });
            return;
        }
        adapter = new MyListViewAdapter(listView, records, getStyleId(), imageID, MyListViewActivity.this, callBack);
        listView.setAdapter(adapter);
        updateViewCurr();
        // progressBar is assigned in onCreate before the first call, so this method must not run
        // before onCreate.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -------------------------------------- myListView
        MyTheme.setListView(listView = (ListView) findViewById(R.id.listView), true);
        // Returns false so the list still scrolls and receives item clicks after focus moves off
        // the edit text.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.requestFocus();
                AxTools.hideKeyboard(editText);
                return false;
            }
        });

        // -------------------------------------- On Item Click Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyListViewActivity.this.onListItemClick(parent, view, position, id);
            }
        });

        // -------------------------------------- Edit Text
        MyTheme.setRoundEditText(editText = (EditText) findViewById(R.id.listViewEditText));
        MyTheme.setEditText(editText);

        // -------------------------------------- myListViewPanel
        View viewEditPanel = (FrameLayout) findViewById(R.id.listViewEditPanel);
        // btnPrev, btnNext and textViewCurr are only assigned here, so with the panel off they
        // stay null.
        if (isShowRecordPanel) {
            viewEditPanel.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout) findViewById(R.id.listViewPanel);
            layout.setVisibility(View.VISIBLE);
            btnPrev = (AxImageView) findViewById(R.id.listViewPrev);
            btnNext = (AxImageView) findViewById(R.id.listViewNext);
            textViewCurr = (TextView) findViewById(R.id.listViewCurr);
        } else {
            viewEditPanel.setVisibility(View.GONE);
        }
        // This block runs after the record-panel block and sets the same frame, so its visibility
        // follows isShowEditText alone.
        if (isShowEditText) {
            viewEditPanel.setVisibility(View.VISIBLE);
            TextWatcher textWatcher = getTextWatcher();
            editText.addTextChangedListener(textWatcher == null ? defaultTextWatcher : textWatcher);
        } else {
            viewEditPanel.setVisibility(View.GONE);
        }
        // -------------------------------------- myProgressBar
        myProgressBar = (MyProgressBar) findViewById(R.id.listViewMyProgressBar);
        myProgressBar.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.listViewProgressBar);
        // The spinner stays visible until doSetupRecords succeeds and hides it.
        progressBar.setVisibility(View.VISIBLE);
        // -------------------------------------- Load Records
        doSetupRecords();
    }

    /**
     * Returns false and changes nothing when recs is null, or when recs is empty and
     * shouldContinueWhenEmpty is false. Otherwise it copies recs into records, resets
     * activeRecords to it, rebuilds the adapter and returns true.
     */
    public boolean refreshView(List<ContentValues> recs, boolean shouldContinueWhenEmpty) {
        boolean isSuccess = false;
        if (recs != null) {
            if (recs.size() > 0 || shouldContinueWhenEmpty) {
                if (records == null) {
                    records = new ArrayList<>();
                } else {
                    records.clear();
                }
                records.addAll(recs);
                activeRecords = records;
                adapter = new MyListViewAdapter(listView, activeRecords, getStyleId(), imageID, MyListViewActivity.this, callBack);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                updateViewCurr();
                isSuccess = true;
            } else if (recs.size() == 0) {
                Toast.makeText(this, R.string.MsgNoMore, Toast.LENGTH_SHORT).show();
            }
        }
        return isSuccess;
    }

    /**
     * activeRecords is the adapter's own list, so removing from it and notifying updates the rows.
     * When a filter is active, the entry stays in records.
     */
    public void removeRecord(int position) {
        activeRecords.remove(position);
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
    }

    /**
     * On each change, text made only of spaces reloads through loadRecords. Any other text filters
     * the full records list from scratch, not the previous result. A record is kept if its field 1
     * text contains any non-empty keyword, case-sensitively: "ab  cd" splits into "ab", "" and
     * "cd", and the empty piece is skipped.
     */
    private final TextWatcher defaultTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (charSequence.toString().replace(" ", "").equals("")) {
                // Passing false means an empty reload only shows a toast and leaves the filtered
                // rows on screen.
                refreshView(loadRecords(), false);
            } else {
                String[] keywords = charSequence.toString().split(" ");
                List<ContentValues> contentValues = new ArrayList<>();
                if (records != null && records.size() > 0) {
                    for (int counter = 0; counter < records.size(); counter++) {
                        ContentValues values = records.get(counter);
                        boolean isFound = false;
                        for (String keyword : keywords) {
                            if (!keyword.isEmpty() && callBack.getString(MyListViewActivity.this, values, 1).contains(keyword)) {
                                isFound = true;
                            }
                        }
                        if (isFound) {
                            contentValues.add(values);
                        }
                    }
                }
                // A new list rather than a view of records, so removeRecord during filtering does
                // not touch records.
                activeRecords = contentValues;
                adapter = new MyListViewAdapter(listView, contentValues, getStyleId(), imageID, MyListViewActivity.this, callBack);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                updateViewCurr();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
