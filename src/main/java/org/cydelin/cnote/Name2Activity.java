/*
 * Lists the records of one name type and opens Name3Activity for the tapped one. loadRecords reads
 * the type and edition from the extras sent by Name1Activity, sets the title to the type and
 * queries MyDB with that type, an empty key and the edition. Column 1 shows each record's "Key"
 * field. A tap passes type, key, edition and slide animation to the next screen.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import org.cydelin.myclass.MyDB;

public class Name2Activity extends MyListViewActivity {
    private String editionCode = "";
    public Name2Activity() {
        super(false, true, 1, new MyListViewAdapter.CallBack() {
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
                        str = aRecord.getAsString("Key");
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
    protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        if (position < 0) return;
        int pos = Integer.parseInt(v.getTag(R.id.TAG_POSITION).toString());
        final ContentValues aRecord = activeRecords.get(pos);

        // The type is read again from the intent rather than kept in a field.
        String nameType = getIntent().getStringExtra("extraType");
        Intent aIntent = new Intent(this, Name3Activity.class);
        aIntent.putExtra("extraType", nameType);
        aIntent.putExtra("extraKey", aRecord.getAsString("Key"));
        // editionCode holds the value loadRecords copied from the intent.
        aIntent.putExtra("extraEdition", editionCode);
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
        Intent aIntent = getIntent();
        String nameType = aIntent.getStringExtra("extraType");
        // Overwrites the empty default, and becomes null if the extra is missing.
        editionCode = aIntent.getStringExtra("extraEdition");
        // The title is set here as a side effect of loading, so it changes each time the records
        // are loaded.
        setTitle(nameType);

        return MyDB.getDB().getObjectRecords(nameType, "", editionCode);
    }

    @Override
    protected int getSelectedPosition() {
        return -1;
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return null; 
    }
}
