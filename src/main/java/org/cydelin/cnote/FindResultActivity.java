/*
 * Shows the scripture verses that match a search text passed in the launching intent, with the
 * matched words highlighted, one page at a time. loadRecords turns the "extraKey" text into the
 * key array and queries the database from a starting verse. It also records where each page ended
 * in pageEndEbcv, so the next page can start from there. The list adapter callback reads key and
 * isEnglishEdition from this activity to build each row's reference and excerpt. The Prev and Next
 * buttons move pageNbr and call loadRecords again, and tapping a row opens that verse with the
 * original search text.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;

public class FindResultActivity extends MyListViewActivity {
    /**
     * Search terms; an entry may hold two sides joined by "&", which the row builder splits and
     * matches separately.
     */
    private String[] key;
    private String  findEdition;
    private boolean isEnglishEdition;
    /**
     * Last verse of each loaded page, indexed by page number: entry n is the position that page
     * n+1 is queried from.
     */
    private ArrayList<MyEBCV>  pageEndEbcv;

    public FindResultActivity() {
        super(
                true,
                false,
                1,
                new MyListViewAdapter.CallBack() { public String getString(Object object, ContentValues rec, int subItem) {
                    // Row text for the adapter: sub-item 1 gives the reference as "Abbrev
                    // Chapter:Verse", sub-item 2 the verse excerpt, and any other sub-item gives
                    // null.
                    int idx;
                    FindResultActivity self = (FindResultActivity) object;
                    String str = null;
                    switch (subItem) {
                        case 1:
                            str = rec.getAsString("Abbrev") + " " +
                                    rec.getAsString("ChapterNbr")+ ":" +
                                    rec.getAsString("VerseNbr");
                            break;
                        case 2:
                            str = MyDB.getRecordContent(rec);
                            // Uppercasing both the text and each keyword makes the search
                            // case-insensitive.
                            String tmpStr = str.toUpperCase();
                            // index of the first matching keyword
                            int pause_position = -1;
                            // Distinct keyword parts found in the verse, to be highlighted after
                            // the excerpt is cut.
                            ArrayList<String> array_key = new ArrayList<>();
                            for (int i = 0; i < self.key.length; i++) {
                                String[] splitStr;
                                if (self.key[i].contains("&")) {
                                    splitStr = self.key[i].split("&");
                                } else {
                                    splitStr = new String[]{self.key[i]};
                                }
                                for (String sp : splitStr) {
                                    // An empty side of "&" ("&a") matches everywhere; it is skipped.
                                    if (sp.isEmpty()) continue;
                                    idx = tmpStr.indexOf(sp.toUpperCase());
                                    if (idx >= 0) {
                                        // pause_position is the offset of the first keyword found
                                        // in key order, which is not necessarily the earliest
                                        // match in the text.
                                        if (pause_position == -1)
                                            pause_position = idx;
                                        if (!array_key.contains(sp))
                                            array_key.add(sp);
                                    }
                                }
                            }
                            // With no match, the full content is returned without highlighting.
                            if (pause_position != -1) {
                                 //get start position for showing content
                                int showPosition = 0, delay_gap, this_gap;
                                delay_gap = self.isEnglishEdition ? 30 : 12;
                                // The excerpt starts a random 1 to delay_gap-1 characters before
                                // the match; e.g. for English with a match at offset 100 and a
                                // draw of 20, the text shows from offset 80.
                                this_gap = new Random().nextInt(delay_gap - 1) + 1;
                                // A match within the first delay_gap characters keeps the text
                                // from its start.
                                if (pause_position > delay_gap)
                                    showPosition = pause_position - this_gap;
                                 // set matching words
                                str = str.substring(showPosition);
                                String highlightColor;
                                if (MyTheme.sIsWhiteTheme) {
                                    highlightColor = "<font color=\"blue\">";
                                } else {
                                    highlightColor = "<font color=\"yellow\">";
                                }
                                for (String tmpWord : array_key) {
                                    // Pattern.quote makes the keyword literal, (?i) matches any
                                    // case, and $0 puts the matched text back in its own casing
                                    // inside the font tag.
                                    str = str.replaceAll("(?i)" + Pattern.quote(tmpWord), highlightColor + "$0</font>");
                                }
                            }
                            break;
                    }
                    return str;
                }

                public boolean getSelected(Object object, int position) {
                    return false;
                }

                public void onItemChecked(Object object, View view, int position, boolean isChecked) {
                }

                public boolean onItemImageClick(Object object, View view, int position) {
                    return false;
                } }
        );
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return null;
    }

    @Override
    protected int getStyleId() {
        return 2;
    }

    @Override
    protected int getSelectedPosition() {
        return -1; //not selected
    }

    @Override
    protected List<ContentValues> loadRecords() {
        // Rebuilds key from the intent on every call, including Prev and Next reloads, then
        // queries one page.
        Intent intent = getIntent();
        String word;

        word = intent.getStringExtra("extraKey").trim(); //obtain entered data
        setTitle(word);
        if (word.contains("&")) {
            // Limit -1 keeps an empty side, so "a&" still gives two parts; only the first two
            // parts are used, e.g. "x y"&z&w gives the single key "x y&z".
            String[] arrFind = word.split("&", -1);
            // remove the quotes if having any set on both sides and discard them
            String fWord = arrFind[0];
            if (fWord.length() > 1 && fWord.substring(0, 1).equals("\"") && fWord.substring(fWord.length() - 1, fWord.length()).equals("\"")) {
                fWord = fWord.substring(1, fWord.length()-1);
            }
            String sWord = arrFind[1];
            if (sWord.length() > 1 && sWord.substring(0, 1).equals("\"") && sWord.substring(sWord.length() - 1, sWord.length()).equals("\"")) {
                sWord = sWord.substring(1, sWord.length()-1);
            }
            key = new String[1];
            key[0] = fWord.replace("\"", "") + "&" + sWord.replace("\"", "");
        } else {
            // An empty search stays as one empty key.
            if (word.length() < 1) {
                key = new String[1];
                key[0] = word;
            } else if (word.substring(0, 1).equals("\"") && word.substring(word.length() - 1, word.length()).equals("\"")) {
                // A fully quoted text becomes one phrase key, with any inner quotes removed.
                key = new String[1];
                key[0] = word.substring(1, word.length()-1);
                key[0] = key[0].replace("\"", "");
            } else {
                // Otherwise each space-separated word becomes its own key, and the empty pieces
                // left by repeated spaces are dropped.
                word = word.replace("\"", "");
                ArrayList al = new ArrayList();
                for (String str : word.split(" "))
                    if (!str.trim().equals("")) al.add(str);
                key = (String[]) al.toArray(new String[al.size()]);
            }
        }
        for (int idx=0; idx<key.length; idx++) //replace non-break with normal space
            key[idx] = key[idx].replace(Character.toString((char)160), " ");

        findEdition = intent.getStringExtra("extraEdition");
        // The book range defaults to 1 through 99 when the caller passes none.
        int frBook = intent.getIntExtra("extraFrBook", 1);
        int toBook = intent.getIntExtra("extraToBook", 99);
        isEnglishEdition = MyDB.isEnglishEdition(findEdition);

        MyEBCV  ebcv = new MyEBCV();
        ebcv.edition = findEdition; // use user selected bible
        ebcv.bookNbr = frBook;
        ebcv.chapterNbr = 1;
        ebcv.verseNbr = 1;

        // Page 0 starts a new search, so any earlier page ends are discarded.
        if (pageNbr == 0) pageEndEbcv = new ArrayList<MyEBCV>();
        // A page can load only when the previous page's end is known; e.g. after an empty page n
        // nothing is recorded, so page n+1 returns an empty list here.
        if (pageNbr > pageEndEbcv.size()) return new ArrayList<ContentValues>();
        // Page 0 starts at chapter 1, verse 1 of frBook; later pages pass the stored end of the
        // previous page, with the second argument true.
        List<ContentValues> recList = MyDB.getDB().getScriptureRecords(
                key, pageNbr != 0, pageNbr != 0 ? pageEndEbcv.get(pageNbr-1) : ebcv, 50, toBook, null);
        // Records this page's last verse only once, so going back and then forward again does not
        // append duplicates.
        if (recList.size() > 0 && pageEndEbcv.size() <= pageNbr) {
            MyEBCV ebcv2 = new MyEBCV();
            ContentValues rec = recList.get(recList.size()-1);
            ebcv2.edition   = findEdition; // use user selected bible
            ebcv2.bookNbr   = rec.getAsInteger("BookNbr");
            ebcv2.chapterNbr= rec.getAsInteger("ChapterNbr");
            ebcv2.verseNbr  = rec.getAsInteger("VerseNbr");
            pageEndEbcv.add(ebcv2);
        }
        return recList;
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {
            // The index into activeRecords comes from the row view's tag rather than from
            // position.
            int idx = Integer.parseInt(view.getTag(R.id.TAG_POSITION).toString());
            ContentValues rec = activeRecords.get(idx);
            // Passes the raw search text, not the parsed keys.
            MainActivity.callBxBible(this, findEdition,
                    rec.getAsInteger("BookNbr"),
                    rec.getAsInteger("ChapterNbr"),
                    rec.getAsInteger("VerseNbr"),
                    getIntent().getStringExtra("extraKey"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set during the inherited setup; it
        // paints the list body black.
        runnableAfterViewCreated = new Runnable() { public void run() {
            findViewById(R.id.xmlListBody).setBackgroundColor(Color.BLACK);
        } };

        super.onCreate(savedInstanceState);
        // Each button moves pageNbr, reloads, and undoes the move when refreshView returns false,
        // so pageNbr stays on the page being shown.
        btnPrev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (pageNbr == 0)
                Toast.makeText(FindResultActivity.this, R.string.MsgNoMore, Toast.LENGTH_SHORT).show();
            else {
                pageNbr--;
                if (!refreshView(loadRecords(), false))
                    pageNbr++;
            }
        } } );
        btnNext.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            pageNbr++;
            if (!refreshView(loadRecords(), false))
                pageNbr--;
        } } );
    }
}
