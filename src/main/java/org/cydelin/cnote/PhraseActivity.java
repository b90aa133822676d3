/*
 * Lists phrase search results for a single edition that is chosen when the screen is created. Each
 * change to the search text queries MyDB.getWordRecords and hands the rows to refreshView. Tapping
 * a row opens Name3Activity with that row's key and the edition. The class overrides the hooks of
 * MyListViewActivity and reads the activeRecords list that base class keeps. loadRecords returns
 * an empty list, so the list stays empty until something is typed.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;

public class PhraseActivity extends MyListViewActivity {
    private static final String TAG = "PhraseActivity";
    /**
     * Stays empty until onCreate sets it. It is then used for the search query, the title, the
     * diagnostic message and the edition extra passed to Name3Activity.
     */
    private String _editionCode = "";
    /**
     * Last search text with spaces removed. It is only read to build the diagnostic message in
     * onListItemClick when the records are still null.
     */
    private String str_to_track_error = "";

    public PhraseActivity() {
        // Each row shows only field type 1, filled from the record's "Key"; other types get null.
        // Image clicks are not consumed (false), no row is reported as selected and check changes
        // are ignored.
        super(false, true, 1, new MyListViewAdapter.CallBack() {
            @Override
            public String getString(Object _activity, ContentValues r, int type) {
                switch (type) {
                    case 1:
                        return r.getAsString("Key");
                    default:
                        return null;
                }
            }

            @Override
            public boolean onItemImageClick(Object _activity, View view, int position) {
                return false;
            }

            @Override
            public boolean getSelected(Object _activity, int position) {
                return false;
            }

            @Override
            public void onItemChecked(Object _activity, View v, int position, boolean isChecked) {
            }
        });
    }

    @Override
    protected int getStyleId() {
        return 1;
    }

    @Override
    protected List<ContentValues> loadRecords() {
        return new ArrayList<>();
    }

    @Override
    protected int getSelectedPosition() {
        return ListView.INVALID_POSITION;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String temp = s.toString();
                // Spaces are stripped only to test for emptiness, so text made only of spaces
                // clears the list instead of querying.
                temp = temp.replace(" ", "");
                str_to_track_error = temp;
                if (temp.equals("")) {
                    ArrayList<ContentValues> list = new ArrayList<>();
                    refreshView(list, true);
                } else {
                    // The query gets the untouched text, spaces included, not the stripped copy
                    // held in temp.
                    List<ContentValues> list = MyDB.getDB().getWordRecords(s.toString(), _editionCode, false);
                    refreshView(list, true);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The edition is assigned before super.onCreate, so any hook the base class calls during
        // creation already sees it instead of the empty default.
        _editionCode = MyDB.getFreeEditionCodeWithSameLang(MyDB.getDefaultEditionCode());
        super.onCreate(savedInstanceState);
        editText.setHint(R.string.TxtFind);
        MyTheme.setEditText(editText);
        // The title is the phrase button label followed by the edition name in parentheses.
        setTitle(getResources().getString(R.string.MainBtnPhrase) + " (" + MyDB.getEditionName(_editionCode) + ")");
        MyDB.isEditionLangMatchDefault(this, _editionCode, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the records when the base class has none yet on returning to the screen.
        if (activeRecords == null) doSetupRecords();
    }

    @Override
    protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        if (isFinishing()) return;

        if (position >= 0) {
            // The record index comes from the row's TAG_POSITION tag rather than from the position
            // argument. itemPosition is only assigned in the branch that opens the detail screen.
            int itemPosition, x = Integer.parseInt(v.getTag(R.id.TAG_POSITION).toString());
            if (activeRecords == null) {
                doSetupRecords();
                // If the rebuild still leaves no records, a diagnostic with the search text,
                // edition and tapped index is reported and nothing opens.
                if (activeRecords == null)
                    AxDebug.fix(this, "ActiveRecords_null  " + str_to_track_error + "." + _editionCode + "#" + x);
            } else if (x >= activeRecords.size()) {
                // A tag index past the end means the list changed after the row was drawn; the
                // records are reloaded and this click is dropped.
                doSetupRecords();
            } else {
                itemPosition = x;
                ContentValues r = activeRecords.get(itemPosition);

                Intent intent = new Intent(this, Name3Activity.class);
                intent.putExtra("extraKey", r.getAsString("Key"));
                intent.putExtra("extraEdition", _editionCode);
                intent.putExtra("extraAnimation", R.anim.slide_in_right);
                startActivity(intent);
                // Pairs the slide-in-from-right enter animation with a slide-out-left exit for
                // this screen; the same enter animation id also travels as an extra.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

}
