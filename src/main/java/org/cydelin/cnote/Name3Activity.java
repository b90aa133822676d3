/*
 * Shows a paged list of verses that match one or more search keys, for the edition named in the
 * launching intent. loadRecords splits "extraKey" on "/", collects extra longer words for
 * non-English editions, and queries scripture records page by page. Page 0 starts at book 1,
 * chapter 1, verse 1; each later page starts from the last record of the page before, which is
 * remembered in pageEndEbcv. The adapter callback draws column 1 as a reference and column 2 as
 * the verse text with the first matching key coloured. Prev and Next change pageNbr and undo the
 * change when refreshView returns false.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class Name3Activity extends MyListViewActivity {

    private static final String TAG = Name3Activity.class.getSimpleName();
    /**
     * Static so the anonymous adapter callback can read it; onCreate fills it from the theme
     * before any row is drawn.
     */
    private static String findTextColor;
    private String editionCode;
    private boolean isEnglishEdition;
    private String[] key;
    /**
     * Element i holds the location of the last record shown on page i; page n (n > 0) starts its
     * query from element n - 1.
     */
    private ArrayList<MyEBCV> pageEndEbcv;;

    public Name3Activity() {
        super(true, false, 1, new MyListViewAdapter.CallBack() {

            @Override
            public boolean getSelected(Object callbackObj, int position) {
                return false;
            }

            @Override
            public boolean onItemImageClick(Object callbackObj, View v, int position) {
                return false;
            }

            @Override
            public void onItemChecked(Object callbackObj, View row, int position, boolean isChecked) {
            }

            // The adapter passes this activity as callbackObj, so the cast below reaches the
            // current keys and edition flag.
            @Override
            public String getString(Object callbackObj, ContentValues content, int col) {
                Name3Activity activity = (Name3Activity) callbackObj;
                switch (col) {
                    case 1: {
                        // For example, Abbrev "Gen", ChapterNbr 1 and VerseNbr 3 give "Gen 1:3".
                        return content.getAsString("Abbrev") + " " + content.getAsString("ChapterNbr") + ":" + content.getAsString("VerseNbr");
                    }
                    case 2: {
                        String content2 = MyDB.getRecordContent(content);
                        String uprCase = content2.toUpperCase();
                        int keyPos = -1;
                        String currKey = "";
                        // The search ignores case, and keys are tried in their split order; the
                        // first key found anywhere wins, and only its first occurrence is
                        // coloured.
                        for (int i = 0; i < activity.key.length; i++) {
                            keyPos = uprCase.indexOf(activity.key[i].toUpperCase());
                            if (keyPos >= 0) {
                                currKey = activity.key[i];
                                break;
                            }
                        }
                        if (keyPos != -1) {
                            // When the match starts more than length characters in, the text
                            // before it is cut to a random 1..length-1 characters. English, keyPos
                            // 100: nextInt(29)+1 gives 1..29, e.g. 10, so start is 90. A match at
                            // keyPos 30 or less keeps the whole prefix.
                            int length = activity.isEnglishEdition ? 30 : 12;
                            int randomBefore = new Random().nextInt(length - 1) + 1;
                            int start = 0;
                            if (keyPos > length) {
                                start = keyPos - randomBefore;
                            }
                            // The matched slice is taken from the original text, so the verse
                            // keeps its own casing inside the font tag.
                            content2 = content2.substring(start, keyPos) +
                                    "<font color=\"" + findTextColor + "\">" +
                                    content2.substring(keyPos, currKey.length() + keyPos) + "</font>" +
                                    content2.substring(keyPos + currKey.length());
                        }
                        return content2;
                    }
                    default:
                        // Any column other than 1 or 2 has no text.
                        return null;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the runnable is already in place while the base onCreate
        // runs; it paints the list body black.
        runnableAfterViewCreated = new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.xmlListBody).setBackgroundColor(Color.BLACK);
            }
        };
        super.onCreate(savedInstanceState);

        TypedValue typedValue = new TypedValue();
        // If the theme lacks colorFindText, the fault is logged and an Error is thrown, so the
        // activity cannot start without a highlight colour.
        boolean ok = getTheme().resolveAttribute(R.attr.colorFindText, typedValue, true);
        if (!ok) {
            AxDebug.fix(TAG, "getThemeColor");
            throw new java.lang.Error();
        }
        // The mask drops the alpha byte. For example, data 0xFF336699 becomes "#336699".
        findTextColor = String.format("#%06X", 0xFFFFFF & typedValue.data);

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 has nothing before it, so a toast is shown instead of reloading.
                if (pageNbr == 0) {
                    Toast.makeText(Name3Activity.this, R.string.MsgNoMore, Toast.LENGTH_SHORT).show();
                } else {
                    pageNbr--;
                    // If the reload fails, pageNbr is restored so it still matches the page on
                    // screen.
                    if (!refreshView(loadRecords(), false))
                        pageNbr++;
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next has no upper bound of its own; an empty or failed reload is rolled back
                // through refreshView's result.
                pageNbr++;
                if (!refreshView(loadRecords(), false))
                    pageNbr--;
            }
        });
    }

    @Override
    protected int getStyleId() {
        return 2;
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return null;
    }

    @Override
    protected int getSelectedPosition() {
        return -1;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the next loadRecords read the new keys and edition.
        setIntent(intent);
    }

    @Override
    protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        if (position >= 0) {
            // The row's real index in activeRecords comes from its TAG_POSITION tag; the position
            // argument is only checked for being non-negative.
            position = Integer.parseInt(v.getTag(R.id.TAG_POSITION).toString());
            ContentValues content = activeRecords.get(position);
            Intent intent = getIntent();
            String valAt = intent.getStringExtra("extraKey");
            // An empty key string is passed as null.
            MainActivity.callBxBible(this, editionCode, content.getAsInteger("BookNbr"), content.getAsInteger("ChapterNbr"), content.getAsInteger("VerseNbr"), valAt.isEmpty() ? null : valAt);
        }
    }

    @Override
    protected List<ContentValues> loadRecords() {
        Intent intent = getIntent();
        String strKey = intent.getStringExtra("extraKey");
        setTitle(strKey);
        // For example, "love/faith" searches for "love" and "faith" separately; the title shows
        // the string as typed.
        this.key = strKey.split("/");
        this.editionCode = intent.getStringExtra("extraEdition");
        // A missing edition is only logged; loading carries on.
        if (editionCode == null) AxDebug.error(this, "editionCode_null");
        isEnglishEdition = MyDB.isEnglishEdition(editionCode);

        List<ContentValues> bookRow = MyDB.getDB().getBooksRecords(editionCode);
        List<ContentValues> rows = new ArrayList<>();
        List<String> wordkeyArr = new ArrayList<>();
        for (String key : this.key) {
            List<ContentValues> wordRow = MyDB.getDB().getWordRecords(key, editionCode, false);
            for (ContentValues word : wordRow) {
                for (String str : word.getAsString("Key").split("/")) {
                    if (key.equalsIgnoreCase(str)) {
                        List<ContentValues> content = wordRow;
                        String counter = content.get(0).getAsString("Content");
                        for (String str2 : counter.substring(1).split(";")) {
                            int bookNumber = AxTools.char2unicode(str2);
                            String bookName = bookRow.get(bookNumber - 1).getAsString("Name");
                            int wordCount = Integer.parseInt(str2.substring(3));
                            String chap_Verse = str2.substring(1, 3);
                            ContentValues row = new ContentValues();
                            row.put("FieldWordCounter", bookName + " (" + wordCount + ")");
                            row.put("BookNbr", bookNumber);
                            row.put("BookAbbrev", bookRow.get(bookNumber - 1).getAsString("Abbrev"));
                            row.put("ChapterNbr", AxTools.char2unicode(chap_Verse));
                            row.put("VerseNbr", AxTools.char2unicode(chap_Verse.substring(1)));
                            rows.add(row);
                        }
                    } else {
                        // For non-English editions, a stored word longer than the key that has
                        // object records is added to wordkeyArr, which goes into the scripture
                        // query.
                        if (!isEnglishEdition && str.length() > key.length()) {
                            if (MyDB.getDB().getObjectRecords(null, str, editionCode).size() > 0)
                                wordkeyArr.add(str);
                        }
                    }
                }
            }
        }

        MyEBCV ebcv = new MyEBCV();
        ebcv.edition = editionCode;
        ebcv.bookNbr = 1;
        ebcv.chapterNbr = 1;
        ebcv.verseNbr = 1;
        // Page 0 passes false and book 1:1:1; later pages pass true and the stored end of the
        // previous page. The fixed 50 and 999 go to the query on every page.
        rows = MyDB.getDB().getScriptureRecords(this.key, pageNbr == 0 ? false : true, pageNbr == 0 ? ebcv : pageEndEbcv.get(pageNbr - 1), 50, 999, wordkeyArr);
        if (pageNbr == 0) {
            // The list is reset only on page 0, after the query has used the old list, so page 0's
            // end becomes element 0.
            pageEndEbcv = new ArrayList<MyEBCV>();
        }
        // A page end is added only when the page has rows and this page has none stored yet. Going
        // back and forward again reuses the stored entry instead of adding a duplicate; for
        // example, after page 0 the list holds one entry, and the first load of page 1 adds the
        // second.
        if (rows.size() > 0 && pageEndEbcv.size() <= pageNbr) {
            MyEBCV ecbvStart = new MyEBCV();
            ContentValues record = rows.get(rows.size() - 1);
            // The edition comes from the current editionCode, because ebcv was filled from it
            // above.
            ecbvStart.edition = ebcv.edition;
            ecbvStart.bookNbr = record.getAsInteger("BookNbr");
            ecbvStart.chapterNbr = record.getAsInteger("ChapterNbr");
            ecbvStart.verseNbr = record.getAsInteger("VerseNbr");
            pageEndEbcv.add(ecbvStart);
        }
        return rows;
    }

}
