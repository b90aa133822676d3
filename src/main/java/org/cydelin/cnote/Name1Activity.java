/*
 * Lists name types for one edition and opens Name2Activity for the tapped type. The list shows
 * each record's "Type" field in column 1 and null for any other field index. loadRecords picks the
 * edition once: while editionCode is empty, it maps the default edition to the free edition with
 * the same language and keeps that code. It then loads that edition's records with empty type and
 * key filters. The chosen code is passed on in every intent.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import org.cydelin.myclass.MyDB;

public class Name1Activity extends MyListViewActivity {
    /**
     * Assigned only inside loadRecords; the onCreate title uses whatever value it holds when
     * onCreate runs.
     */
    private String editionCode = "";

    public Name1Activity() {
        super(false, false, 1, new MyListViewAdapter.CallBack() {
            @Override
            public void onItemChecked(Object item, View view, int position, boolean isChecked) {}
            @Override
            public boolean getSelected(Object item, int position) {
                return false;
            }

            @Override
            public String getString(Object item, ContentValues aRecord, int fIndex) {
                String str = null;

                switch (fIndex) {
                    case 1:
                        str = aRecord.getAsString("Type");
                        break;
                }
                return str;
            }

            @Override
            public boolean onItemImageClick(Object item, View view, int position) {
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(this.getResources().getString(R.string.MainBtnName) + " (" + MyDB.getEditionName(editionCode)+")");
    }

    @Override
    protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        if (position < 0) return;
        // The row view must carry a TAG_POSITION tag whose text is an integer. That tag, not the
        // position argument, selects the record.
        int pos = Integer.parseInt(v.getTag(R.id.TAG_POSITION).toString());
        final ContentValues aRecord = activeRecords.get(pos);

        Intent aIntent = new Intent(this, Name2Activity.class);
        aIntent.putExtra("extraType", aRecord.getAsString("Type"));
        aIntent.putExtra("extraEdition", editionCode);
        // The animation id travels to the next screen, and overridePendingTransition after
        // startActivity plays the slide for this switch.
        aIntent.putExtra("extraAnimation", R.anim.slide_in_right);
        startActivity(aIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected int getStyleId() {
        return 1;
    }

    @Override
    protected List<ContentValues> loadRecords() {
        if (editionCode.equals("")) {
            // The assignment inside the argument stores the chosen code before the call runs. The
            // call's result is ignored.
            MyDB.isEditionLangMatchDefault(this, editionCode = MyDB.getFreeEditionCodeWithSameLang(MyDB.getDefaultEditionCode()), true);
        }

        return MyDB.getDB().getObjectRecords("", "", editionCode);
    }

    @Override
    protected int getSelectedPosition() {
        // -1 means no row is preselected.
        return -1;
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return null; 
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Load the records if they are not loaded yet
        if (activeRecords == null) doSetupRecords();
    }
}
