/*
 * Shows the verses stored under one hot-verse Type and Key. It reads the edition, type and key
 * from the launching intent and queries the local database. Tapping a verse opens it in the Bible
 * through MainActivity.callBxBible at its book, chapter and verse.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyDB;

public class HotVerse2Activity extends MyListViewActivity {
  private String editionCode;

  public HotVerse2Activity() {
    super(false, false, 1, new MyListViewAdapter.CallBack() {
      @Override
      public void onItemChecked(Object _activity, View listItem, int position, boolean checked) {
      }

      @Override
      public boolean onItemImageClick(Object _activity, View item, int position) {
        return false;
      }

      @Override
      public String getString(Object _activity, ContentValues row, int part) {
        // Part 1 builds the reference; chapter 3 and verse 16 give "<Abbrev> 3:16". Part 2 is the
        // verse text from MyDB.getRecordContent.
        if (part == 1) return row.getAsString("Abbrev") + " " + row.getAsString("ChapterNbr") + ":" + row.getAsString("VerseNbr");
        if (part == 2) return( MyDB.getRecordContent(row) );
        return null;
      }

      @Override
      public boolean getSelected(Object _activity, int position) {
        return false;
      }

    });
  }


  @Override
  protected int getStyleId() {
    return 2;
  }

  @Override
  protected TextWatcher getTextWatcher() {
    return( null );
  }

  @Override
  protected int getSelectedPosition() {
    return( -1 );
  }

  @Override
  protected List<ContentValues> loadRecords() {
    Intent intent = getIntent();

    // The edition is stored in a field because the click handler needs it again.
    editionCode = intent.getStringExtra("extraEdition");
    String type = intent.getStringExtra("extraType");
    String key = intent.getStringExtra("extraKey");

    setTitle(type + ":" + key);

    return MyDB.getDB().getHotVerseRecords(type, key, editionCode);
  }

  @Override
  protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
    if (position < 0) return;

    // The row view's TAG_POSITION tag holds the index into activeRecords.
    String viewPosition = v.getTag(R.id.TAG_POSITION).toString();
    int dbPosition = Integer.parseInt(viewPosition); // position in activeRecords
    ContentValues row = activeRecords.get(dbPosition);

    // Call the Bible
    MainActivity.callBxBible(this, editionCode, row.getAsInteger("BookNbr"), row.getAsInteger("ChapterNbr"), row.getAsInteger("VerseNbr"), null);
  }
}
