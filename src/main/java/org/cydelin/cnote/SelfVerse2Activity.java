/*
 * Lists the verses saved under one Type and Key passed as extras, and shows each verse's
 * reference, text and date. Tapping a row opens that verse through MainActivity.callBxBible.
 * Tapping a row's image asks to delete it, and the deletion is either only recorded locally or
 * followed by a server sync, depending on IsSync. A deletion sets RESULT_OK so the calling list
 * reloads, and the screen finishes once no records remain. onCreate presets RESULT_CANCELED and
 * starts a server sync unless MyApp.isSyncMyVerseWorking is set.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTime;

public class SelfVerse2Activity extends MyListViewActivity {

    public SelfVerse2Activity() {
        super(false, false, 2, new MyListViewAdapter.CallBack() {
            @Override
            public String getString(Object _activity, ContentValues r, int type) {
                switch (type) {
                    case 1:
                        // Builds the reference as book abbreviation, chapter and verse, for
                        // example "abbrev 3:16". BookNbr is stored as text and parsed here.
                        return MyDB.getDB().getBookAbbrev(r.getAsString("Edition"), Integer.parseInt(r.getAsString("BookNbr")))
                                + " " + r.getAsString("ChapterNbr") + ":" + r.getAsString("VerseNbr");
                    case 2:
                        // Uses the stored text first and falls back to the scripture database. If
                        // that is also empty, it shows the not-installed message formatted with
                        // the edition's name.
                        String content = r.getAsString("Content");
                        if (content == null || content.equals("")) {
                            content = MyDB.getDB().getScriptureContent(MyEBCV.createEbcvFromContentValues(r));
                            if (content.equals("")) {
                                Activity activity = (Activity) _activity;
                                String editionName = MyDB.getEditionName(r.getAsString("Edition"));
                                content = String.format(activity.getResources().getString(R.string.ShopStateNotInstall), editionName);
                            }
                        }
                        return content;
                    case 3:
                        // The date is passed through MyTime.getTimeIfToday before display.
                        return MyTime.getTimeIfToday(r.getAsString("Date"));
                    default:
                        return null;
                }
            }

            @Override
            public boolean onItemImageClick(Object owner, View view, int position) {
                ((SelfVerse2Activity) owner).deleteRecord(position);
                return true;
            }

            @Override
            public boolean getSelected(Object _activity, int position) {
                return false;
            }

            @Override
            public void onItemChecked(Object activity, View v, int position, boolean isChecked) {
            }
        });
    }

    /**
     * selectedItem indexes activeRecords. The values the dialog needs are copied into final
     * locals, since the listener runs later.
     */
    private void deleteRecord(int selectedItem) {
        Intent intent = getIntent();
        String type = intent.getStringExtra("extraType");
        String key = intent.getStringExtra("extraKey");

        ContentValues r = activeRecords.get(selectedItem);
        final MyEBCV ebcv = MyEBCV.createEbcvFromContentValues(r);
        final String date = r.getAsString("Date");
        final String isSync = r.getAsString("IsSync");
        MyAlert.show(SelfVerse2Activity.this,
                MyApp.getStr(R.string.TxtDelete) + " " + MyApp.getStr(R.string.MainBtnMyVerse) + " " +
                        MyDB.getDB().getBookAbbrev(ebcv) +
                        "[" + ebcv.chapterNbr + ":" + ebcv.verseNbr + "] ?",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When IsSync is "N", the record is marked "D" with "Y" and no server call
                        // is made. Otherwise it is marked "D" with "N" and a sync to the server
                        // starts.
                        if (isSync.equals("N"))
                            MyDB.getDB().updateMyVerseSyncState(ebcv, type, key, date, "D", "Y");
                        else {
                            MyDB.getDB().updateMyVerseSyncState(ebcv, type, key, date, "D", "N");
                            MyPHP.getInstance().syncMyVerseToServer(SelfVerse2Activity.this);
                        }

                        // RESULT_OK makes SelfVerse1Activity reload its groups when this screen
                        // returns.
                        setResult(RESULT_OK);
                        List<ContentValues> records = loadRecords();
                        // When the group is now empty the screen finishes, but refreshView still
                        // runs with the empty list.
                        if (records.size() == 0) finish();
                        refreshView(records, true);
                    }
                }, MyAlert.CANCEL_LISTENER);
    }

    @Override
    protected int getStyleId() {
        return 2;
    }

    @Override
    protected List<ContentValues> loadRecords() {
        Intent intent = getIntent();
        // The title is the group's Key, and the query uses the same Type and Key extras as
        // deleteRecord.
        setTitle(intent.getStringExtra("extraKey"));
        return MyDB.getDB().getMyVerseRecords(intent.getStringExtra("extraType"),
                intent.getStringExtra("extraKey"));
    }

    @Override
    protected int getSelectedPosition() {
        return ListView.INVALID_POSITION;
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presetting cancelled means returning without a deletion leaves the caller's list
        // unchanged.
        setResult(RESULT_CANCELED);
        // Skips starting another sync while MyApp reports one already running.
        if (!MyApp.isSyncMyVerseWorking)
            MyPHP.getInstance().syncMyVerseToServer(SelfVerse2Activity.this);
    }

    @Override
    protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        if (position >= 0) {
            // The record index comes from the row's position tag, and the verse opens at the
            // record's edition, book, chapter and verse.
            int itemPosition = Integer.parseInt(v.getTag(R.id.TAG_POSITION).toString());

            ContentValues r = activeRecords.get(itemPosition);

            MainActivity.callBxBible(this, r.getAsString("Edition"),
                    r.getAsInteger("BookNbr"),
                    r.getAsInteger("ChapterNbr"),
                    r.getAsInteger("VerseNbr"),
                    null);
        }
    }

}
