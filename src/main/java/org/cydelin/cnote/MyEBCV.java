/*
 * Turns scripture references into an edition, book, chapter and verse position, checks them, moves
 * them and formats them. Parsing tries the given edition's book names first and then every other
 * installed edition, and the result is checked by checkEBCV. Navigation steps verse by verse or
 * chapter by chapter using the static chapter and verse count tables in BxConst. A ten-slot
 * history of recently selected references is kept in preferences. Range strings such as
 * "1:1-1:5;2:3" are parsed into Ranges and ChapterVerse objects, checked with a toast on each
 * error, and then turned into text for display.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.bx.BxConst;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.nx.NxRichTextEditor;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Mutable holder for one position; the static helpers either change an instance in place or return
 * a fresh copy, and most navigation helpers return a copy.
 */
public class MyEBCV {
    private static final String TAG = "MyEBCV";
    /**
     * A new instance starts at the default edition, book 1, chapter 1, verse 1, which is always a
     * valid position in the count tables.
     */
    public String edition = MyDB.getDefaultEditionCode();
    public int bookNbr = 1;
    public int chapterNbr = 1;
    public int verseNbr = 1;

    //----------------------------------------
    public MyEBCV(){}
    //----------------------------------------
    public static MyEBCV createEbcvFromString(String ebcvStr, boolean isBracket) {
        // Parses text such as "[ABC Gen 3:16-18]" in four stages: it cuts out the bracket text,
        // splits it into an optional edition and the book and chapter:verse tokens, turns chapter
        // and verse into positive numbers, and finds the book number by name or abbreviation. Any
        // failure logs a numbered "Wrong ebcv" reason and returns null.
        int p1, p2;
        String targetStr = ebcvStr;
        // Only the text between the first "[" and the next "]" is used, so "see [ABC Gen 3:16]
        // here" becomes "ABC Gen 3:16"; any text after "]" is ignored.
        if (isBracket) {
            p1 = ebcvStr.indexOf("[");
            if (p1 < 0) {
                AxDebug.info(TAG, "Wrong ebcv:1 ("+ebcvStr+")");
                return null;
            }
            p2 = ebcvStr.indexOf("]", p1);
            if (p2 < 0) {
                AxDebug.info(TAG, "Wrong ebcv:2 ("+ebcvStr+")");
                return null;
            }
            targetStr = ebcvStr.substring(p1+1, p2);
        }

        // Repeated spaces are collapsed so the split below gives exactly 2 or 3 tokens; "Gen
        // 3:16" with two spaces would otherwise give an empty middle token.
        while (targetStr.contains("  ")) {
            targetStr = targetStr.replace("  ", " ");
        }
        String defaultEditionCode = MyDB.getDefaultEditionCode();
        String[] arrStr = targetStr.split(" ");
        String editionCode = null;
        String bookStr, chapterVerseStr;
        // Three tokens mean the edition comes first, two mean the default edition is used; any
        // other count, such as a book name containing a space, is rejected.
        switch (arrStr.length) {
            case 3:
                editionCode = arrStr[0];
                if (!MyDB.isValidEditionCode(editionCode)) {
                    // fall back to the default edition
                    editionCode = defaultEditionCode;
                }
                bookStr = arrStr[1];
                chapterVerseStr = arrStr[2];
                break;
            case 2:
                editionCode = defaultEditionCode;
                bookStr = arrStr[0];
                chapterVerseStr = arrStr[1];
                break;
            default:
                AxDebug.error(TAG, "Not recognize="+targetStr);
                AxDebug.info(TAG, "Wrong ebcv:3 ("+targetStr+")");
                return null;
        }

        // Anything from ";" onward is dropped, so "3:16;4:2" keeps only "3:16".
        p1 = chapterVerseStr.indexOf(";");
        if (p1 >= 0) {
            // drop the ;
            chapterVerseStr = chapterVerseStr.substring(0, p1);
        }

        // A colon is required, so a bare chapter like "Gen 3" fails here.
        arrStr = chapterVerseStr.split(":");
        if (arrStr.length <= 1) {
            AxDebug.info(TAG, "Wrong ebcv:4 ("+targetStr+")");
            return null;
        }
        // The chapter must come out positive; the upper bound is checked later by checkEBCV.
        int chapterNbr = AxTools.getDigits(arrStr[0]);
        if (chapterNbr <= 0) {
            AxDebug.info(TAG, "Wrong ebcv:5 ("+targetStr+")");
            return null;
        }
        int verseNbr = 0;
        try {
            // For a range only the starting verse is kept, so "16-18" gives verse 16.
            p1 = arrStr[1].indexOf("-");
            if (p1 >= 0) {
                // drop to point
                arrStr[1] = arrStr[1].substring(0, p1);
            }
            verseNbr = AxTools.getDigits(arrStr[1]);
        } catch (Exception e) {
            AxDebug.info(TAG, "Wrong ebcv:6 ("+targetStr+")");
            return null;
        }
        if (verseNbr <= 0) {
            AxDebug.info(TAG, "Wrong ebcv:7 ("+targetStr+")");
            return null;
        }

        //--------------------------------
        List<ContentValues> bookRecs = MyDB.getDB().getBooksRecords(editionCode);
        // The book number is the 1-based position of the matching record, so the third record
        // gives book 3; the match on Name or Abbrev is exact and case-sensitive.
        int bookNbr = 0;
        for (int i=0; i < bookRecs.size(); i++) {
            ContentValues cv = bookRecs.get(i);
            String name = cv.getAsString("Name");
            String abbrev = cv.getAsString("Abbrev");
            if (bookStr.contentEquals(name) || bookStr.contentEquals(abbrev)) {
                bookNbr = i + 1;
                break;
            }
        }
        // When the edition has no such book name, every other installed edition is searched in
        // list order, and the first one that matches also replaces the edition code.
        if (bookNbr == 0) {
            // not found, check other installed edition
            final String[] edition_list = MyDB.getInstalledEditionList(false);
            for (String s : edition_list) {
                String tmpEdition = MyDB.getEditionCodeByName(s);
                // The edition that was already searched above is skipped.
                if (tmpEdition.equals(editionCode))
                    continue;
                bookRecs = MyDB.getDB().getBooksRecords(tmpEdition);
                for (int i=0; i < bookRecs.size(); i++) {
                    ContentValues cv = bookRecs.get(i);
                    String name = cv.getAsString("Name");
                    String abbrev = cv.getAsString("Abbrev");
                    if (bookStr.equals(name) || bookStr.equals(abbrev)) {
                        bookNbr = i + 1;
                        editionCode = tmpEdition;
                        break;
                    }
                }

                if (bookNbr != 0)
                    break;
            }

            if (bookNbr == 0) {
                AxDebug.info(TAG, "Wrong ebcv:8 ("+targetStr+")");
                return null;
            }
        }

        MyEBCV tmpEbcv = new MyEBCV();
        tmpEbcv.bookNbr = bookNbr;
        tmpEbcv.edition = editionCode;
        tmpEbcv.chapterNbr = chapterNbr;
        tmpEbcv.verseNbr = verseNbr;
        // The parsed numbers may still be out of range, for example "Gen 99:1", so the final
        // position is checked against the count tables before it is returned.
        if (checkEBCV(tmpEbcv) != 0) {
            AxDebug.info(TAG, "Wrong ebcv:9 ("+targetStr+")");
            return null;
        }

        return tmpEbcv;
    }
    //----------------------------------------
    public static MyEBCV createEbcvFromEBCV(String edition, int bookNbr,  int chapterNbr,  int verseNbr){
        // Copies the values as given, with no range check; use checkEBCV or getValidEBCV when the
        // input is not trusted.
        MyEBCV ebcv = new MyEBCV();
        ebcv.edition = edition;
        ebcv.bookNbr = bookNbr;
        ebcv.chapterNbr = chapterNbr;
        ebcv.verseNbr = verseNbr;
        return ebcv;
    }

    //----------------------------------------
    public static MyEBCV createEbcvFromContentValues(ContentValues contentValues){
        // The three numeric keys are unboxed, so a missing or non-numeric key makes getAsInteger
        // return null and throws NullPointerException.
        MyEBCV ebcv = new MyEBCV();
        ebcv.edition = contentValues.getAsString("Edition");
        ebcv.bookNbr = contentValues.getAsInteger("BookNbr");
        ebcv.chapterNbr = contentValues.getAsInteger("ChapterNbr");
        ebcv.verseNbr = contentValues.getAsInteger("VerseNbr");
        return ebcv;
    }
    //----------------------------------------
    public static MyDialogList editionDialog(Context context, boolean forListFragment, String currEditionCode, MyDialogList.ReadyListener readyListener) {
        // Builds a single-choice list whose first entry is the "shop more" string and whose
        // remaining entries are the installed edition names.
        final String[] list = MyDB.getInstalledEditionList(forListFragment);

        int selectedIndex = -1;
        // The array has one extra slot because of the shop entry, so edition k of the list sits at
        // index k+1; selectedIndex stays -1 when no entry equals currEditionCode.
        String[] items = new String[list.length + 1];
        String editionName;
        int itemIndex = 0;
        items[itemIndex] = context.getResources().getString(R.string.ShopMoreBible);
        for (String s : list) {
            itemIndex++;
            editionName = s;
            items[itemIndex] = editionName;
            if (editionName.equals(currEditionCode)) {
                selectedIndex = itemIndex;
            }
        }
        MyDialogList myDialog = new MyDialogList(context, null, 3, items, selectedIndex, readyListener);
        return myDialog;
    }

    //----------------------------------------
    public static boolean isLastVerse(MyEBCV ebcv){
        // True only at the last verse of the last chapter of the book; the edition is not
        // considered because counts come from the static tables.
        int nbrOfChapters = getNbrOfChapters(ebcv.bookNbr);
        if (ebcv.chapterNbr >= nbrOfChapters){
            int nbrOfVerses = getNbrOfVerses(ebcv.bookNbr,ebcv.chapterNbr);
            return ebcv.verseNbr >= nbrOfVerses;
        }
        else
            return false;
    }

    //----------------------------------------
    public static void saveLastSelect(MyEBCV ebcv){
        // The history is stored as "abbrev chapter:verse" strings under keys prefSavedLastEBCV0 to
        // prefSavedLastEBCV9, with slot 0 the most recent.
        String book_abbrev = MyDB.getDB().getBookAbbrev(ebcv.edition, ebcv.bookNbr);
        String ebcvString = book_abbrev + " " + ebcv.chapterNbr + ":" + ebcv.verseNbr;
        String lastStr = AxTools.getPrefStr("prefSavedLastEBCV0", "");
        // Selecting the same reference as slot 0 again, ignoring case, leaves the history
        // unchanged, so repeated selections do not fill it with copies.
        if(lastStr.isEmpty() || !lastStr.equalsIgnoreCase(ebcvString)) {
            final int MAX = 9;
            // Shifts from the top down so no slot is overwritten before it is read: i=9 copies
            // slot 8 to slot 9, and i=1 copies slot 0 to slot 1. The old slot 9 is lost.
            for (int i = MAX; i > 0; i--) {
                String iStr = String.valueOf(i - 1);
                String oStr = String.valueOf(i);
                String loadStr = AxTools.getPrefStr("prefSavedLastEBCV" + iStr, "");
                AxTools.setPrefStr("prefSavedLastEBCV" + oStr, loadStr);
            }
            AxTools.setPrefStr("prefSavedLastEBCV0", ebcvString);
        }
    }
    //----------------------------------------
    public static void removeLastSelect(int startIndex) {
        // Removes slot startIndex by moving each later slot down one place; for startIndex 3, slot
        // 3 takes slot 4 and so on until slot 8 takes slot 9, and then slot 9 is cleared.
        final int MAX = 9;
        for (int i = startIndex; i < MAX; i++) {
            String iStr = String.valueOf(i);
            String oStr = String.valueOf(i + 1);
            String loadStr = AxTools.getPrefStr("prefSavedLastEBCV" + oStr, "");
            AxTools.setPrefStr("prefSavedLastEBCV" + iStr, loadStr);
        }
        AxTools.setPrefStr("prefSavedLastEBCV9", "");
    }

    //----------------------------------------
    public static String getEbcvDisplay(MyEBCV ebcv, boolean withEdition) {
        // The bracketed form is the form createEbcvFromString accepts when isBracket is true.
        return "[" + getEbcvDisplayNoBracket(ebcv, withEdition) + "]";
    }

    /**
     * Produces "EDITION Abbrev chapter:verse", or the same text without the edition, which is the
     * token layout that createEbcvFromString splits on spaces.
     */
    public static String getEbcvDisplayNoBracket(MyEBCV ebcv, boolean withEdition) {
        String ebcvStr = "";
        if (withEdition) {
            ebcvStr += ebcv.edition + " ";
        }

        // bcv
        try {
            // If the abbreviation lookup throws, a placeholder like "?ABC?5?" is shown in its
            // place so the chapter and verse can still be displayed.
            ebcvStr += MyDB.getDB().getBookAbbrev(ebcv.edition, ebcv.bookNbr) + " ";
        } catch (Exception e) {
            ebcvStr += "?" + ebcv.edition + "?" + ebcv.bookNbr + "?" + " ";
        }
        ebcvStr += ebcv.chapterNbr + ":" + ebcv.verseNbr;

        return ebcvStr;
    }

    //----------------------------------------
    public static int checkEBCV(MyEBCV ebcv) {
        // return 0 : OK
        //        1 : Book Error
        //        2 : Chapter
        //        3 : Verse
        //        4 : EditionCode
        if (!MyDB.isValidEditionCode(ebcv.edition)) {
            // The edition is checked first, so an invalid edition returns 4 even when the numbers
            // are also out of range.
            return 4;
        }

        // Book numbers run from 1 to 66, the size of the count tables.
        if (ebcv.bookNbr < 1 || ebcv.bookNbr > 66 )
            return 1;

        // Chapter and verse limits come from the static tables, so the same limits apply to every
        // edition.
        if (ebcv.chapterNbr < 1 || ebcv.chapterNbr > getNbrOfChapters(ebcv.bookNbr)){
            return 2;
        }
        if (ebcv.verseNbr < 1 || ebcv.verseNbr > getNbrOfVerses(ebcv.bookNbr, ebcv.chapterNbr)){
            return 3;
        }
        return 0;
    }

    //----------------------------------------
    //----------------------------------------
    public static boolean compareEBCV(MyEBCV ebcv1, MyEBCV ebcv2){
        return ebcv1.edition.equals(ebcv2.edition)
                && ebcv1.bookNbr == ebcv2.bookNbr
                && ebcv1.chapterNbr == ebcv2.chapterNbr
                && ebcv1.verseNbr == ebcv2.verseNbr;
    }

    //----------------------------------------
    public static void copyEBCV(MyEBCV sourceEBCV, MyEBCV destEBCV){
        if (sourceEBCV == null) sourceEBCV = new MyEBCV();
        if (destEBCV == null) destEBCV = new MyEBCV();

        destEBCV.edition = sourceEBCV.edition;
        destEBCV.bookNbr = sourceEBCV.bookNbr;
        destEBCV.chapterNbr = sourceEBCV.chapterNbr;
        destEBCV.verseNbr = sourceEBCV.verseNbr;
    }

    //----------------------------------------
    public static void setEBCV(MyEBCV ebcv,String edition, int bookNbr, int chapterNbr, int verseNbr){
        ebcv.edition = edition;
        ebcv.bookNbr = bookNbr;
        ebcv.chapterNbr = chapterNbr;
        ebcv.verseNbr = verseNbr;
    }

    //----------------------------------------
    public static boolean withinEBCV(MyEBCV ebcv, MyEBCV ebcvFr, MyEBCV ebcvTo) {
        // true if ebcv lies between ebcvFr and ebcvTo, in the same edition and book
        if (!ebcv.edition.equals(ebcvFr.edition))
            return false;
        // Only ebcvFr's edition and book are compared; the walk below goes forward one verse at a
        // time from ebcvFr and stops at the end of the book, so the cost grows with the distance
        // between the positions.
        if (ebcv.bookNbr != ebcvFr.bookNbr)
            return false;

        MyEBCV tmpEbcv = new MyEBCV();
        copyEBCV(ebcvFr, tmpEbcv);
        while (!compareEBCV(tmpEbcv, ebcv)) {
            MyEBCV nextEbcv = getNextEBCV(tmpEbcv, 1);
            // end of book reached without meeting ebcv
            if (compareEBCV(nextEbcv, tmpEbcv))
                return false;
            // After each step the position is compared with ebcvTo's chapter and verse; passing
            // beyond them means ebcv lies after the range.
            tmpEbcv = nextEbcv;
            if (tmpEbcv.chapterNbr > ebcvTo.chapterNbr
                    || (tmpEbcv.chapterNbr == ebcvTo.chapterNbr && tmpEbcv.verseNbr > ebcvTo.verseNbr)) {
                return false;
            }
        }
        return true;
    }

    //----------------------------------------
    public static int getNbrOfChapters(int bookNbr){
        //fix bad param
        if (!(bookNbr > 0 && bookNbr <= 66)) bookNbr = 1;
        // An out-of-range book falls back to book 1 instead of throwing, so callers always get a
        // count.
        return BxConst.NBR_OF_CHAPTERS[bookNbr-1];
    }

    //----------------------------------------
    public static int getNbrOfVerses(int bookNbr,int chapterNbr){
        //fix bad param
        if (!(bookNbr > 0 && bookNbr <= 66)) bookNbr = 1;
        // The same fallback applies to the chapter, so the table lookup below never goes out of
        // bounds.
        if (!(chapterNbr > 0 && chapterNbr <= getNbrOfChapters(bookNbr))) chapterNbr = 1;
        return BxConst.NBR_OF_VERSES[bookNbr-1][chapterNbr-1];
    }

    //----------------------------------------
    public static int getRecordsTillEndOfChapter(MyEBCV ebcv){
        // Counts the verses after the current one; in a 25-verse chapter, verse 20 gives 5 and the
        // last verse gives 0.
        return getNbrOfVerses(ebcv.bookNbr,ebcv.chapterNbr) - ebcv.verseNbr;
    }
    //----------------------------------------
    public static int getNbrOfVerses(MyEBCV ebcvFr, MyEBCV ebcvTo) {
        // return Nbr of verses between ebcvFr and ebcvTo, both included
        int nbrVerses = 0;
        // Walks forward one verse at a time and counts the steps, so 1:5 to 1:7 takes 2 steps and
        // returns 3. ebcvTo must be reachable forward from ebcvFr in the same edition and book,
        // because getNextEBCV stops at the end of the book and the loop only ends on an exact
        // match.
        MyEBCV ebcv = new MyEBCV();
        MyEBCV.copyEBCV(ebcvFr, ebcv);
        while (!compareEBCV(ebcv, ebcvTo)) {
            nbrVerses++;
            ebcv = getNextEBCV(ebcv, 1);
        }
        return nbrVerses+1; // also count the very last one
    }

    //----------------------------------------
    public static MyEBCV getNextEBCV(MyEBCV ebcv, int movePoint){
        // Moves forward movePoint verses within one book, moving to verse 1 of the next chapter
        // after a chapter's last verse. At the book's last verse further steps do nothing, and a
        // movePoint of zero or less returns an unchanged copy.
        MyEBCV ebcv2 = new MyEBCV();
        copyEBCV(ebcv, ebcv2);

        for (int i=0;i<movePoint;i++) {
            if (ebcv2.verseNbr == getNbrOfVerses(ebcv2.bookNbr, ebcv2.chapterNbr)) {
                if (ebcv2.chapterNbr == getNbrOfChapters(ebcv2.bookNbr)) {
                    //do nothing
                } else {
                    //chapter move
                    ebcv2.chapterNbr++;
                    ebcv2.verseNbr = 1;
                }
            } else {
                // verse move
                ebcv2.verseNbr++;
            }
        }
        return ebcv2;
    }

    //----------------------------------------
    public static MyEBCV getNextChapter(MyEBCV ebcv){
        // Unlike getNextEBCV this moves across books: after a book's last chapter it goes to
        // chapter 1 verse 1 of the next book. At the last chapter of book 66 it only moves to that
        // chapter's last verse.
        MyEBCV ebcv2 = new MyEBCV();
        copyEBCV(ebcv, ebcv2);

        if (ebcv2.chapterNbr == getNbrOfChapters(ebcv2.bookNbr)){
            if (ebcv2.bookNbr == 66){
                ebcv2.verseNbr = getNbrOfVerses(ebcv2.bookNbr, ebcv2.chapterNbr);
            }
            else{
                ebcv2.bookNbr++;
                ebcv2.chapterNbr = 1;
                ebcv2.verseNbr = 1;
            }
        }
        else{
            ebcv2.chapterNbr++;
            ebcv2.verseNbr = 1;
        }

        return  ebcv2;

    }
    //----------------------------------------
    public static MyEBCV getPrevChapter(MyEBCV ebcv, boolean resetVerse){
        // With resetVerse set and the verse not 1, the first call only moves to verse 1 of the
        // current chapter. Otherwise it goes to the last verse of the previous chapter, crossing
        // back into the previous book's last chapter; at chapter 1 of book 1 it only resets the
        // verse to 1.
        MyEBCV ebcv2 = new MyEBCV();
        copyEBCV(ebcv, ebcv2);

        if (resetVerse && ebcv2.verseNbr != 1){
            ebcv2.verseNbr = 1;
        }
        else if(ebcv2.chapterNbr == 1){
            if (ebcv2.bookNbr == 1){
                ebcv2.verseNbr = 1;
            }
            else{
                ebcv2.bookNbr--;
                ebcv2.chapterNbr = getNbrOfChapters(ebcv2.bookNbr);
                ebcv2.verseNbr = getNbrOfVerses(ebcv2.bookNbr, ebcv2.chapterNbr);
            }
        }
        else{
            ebcv2.chapterNbr--;
            ebcv2.verseNbr = getNbrOfVerses(ebcv2.bookNbr, ebcv2.chapterNbr);
        }

        return  ebcv2;
    }

    //----------------------------------------
    public static MyEBCV getPrevEBCV(MyEBCV ebcv, int movePoint) {
        // Moves back movePoint verses within one book, going to the previous chapter's last verse
        // after verse 1, and staying at 1:1 once it is reached.
        MyEBCV ebcv2 = new MyEBCV();
        copyEBCV(ebcv, ebcv2);

        for (int i=0;i<movePoint;i++) {
            if (ebcv2.verseNbr == 1) {
                if (ebcv2.chapterNbr == 1) {
                    //do nothing
                } else {
                    //chapter move
                    ebcv2.chapterNbr--;
                    ebcv2.verseNbr = getNbrOfVerses(ebcv2.bookNbr, ebcv2.chapterNbr);
                }
            } else {
                // verse move
                ebcv2.verseNbr--;
            }
        }
        return ebcv2;
    }

    //----------------------------------------
    public static MyEBCV getValidEBCV(MyEBCV ebcv) {
        // Validates without mapping the edition to its local code.
        return getValidEBCV(ebcv, false);
    }
    public static MyEBCV getValidEBCV(MyEBCV ebcv, boolean isLocal){
        // The original edition, or the default if it is empty, is saved here so it can be put back
        // when isLocal is set.
        String edition = TextUtils.isEmpty(ebcv.edition)? MyDB.getDefaultEditionCode() : ebcv.edition;
        MyEBCV validEbcv = new MyEBCV();
        MyEBCV.copyEBCV(ebcv,validEbcv);

        // edition
        if (isLocal) {
            // When isLocal is set the edition is checked in its local form, but that form is not
            // kept.
            validEbcv.edition = MyDB.getLocalEditionCode(validEbcv.edition);
        }
        // An edition that is unknown or not ready to use is replaced by the default.
        if (!MyDB.isValidEditionCode(validEbcv.edition) || !MyDB.isReadyToUseEditionCodeOrSystemFile(validEbcv.edition)){
            validEbcv.edition = MyDB.getDefaultEditionCode();
        }

        // bookNbr
        if(validEbcv.bookNbr < 1 || validEbcv.bookNbr > 66) validEbcv.bookNbr = 1;

        // chapterNbr
        if(validEbcv.chapterNbr < 1 || validEbcv.chapterNbr > getNbrOfChapters(validEbcv.bookNbr)) validEbcv.chapterNbr = 1;

        // verseNbr
        if(validEbcv.verseNbr < 1 || validEbcv.verseNbr > getNbrOfVerses(validEbcv.bookNbr,validEbcv.chapterNbr)) validEbcv.verseNbr = 1;

        // When isLocal is set the caller gets back its own edition code, with only the numbers
        // corrected.
        if (isLocal) {
            validEbcv.edition = edition;
        }

        return validEbcv;
    }

    //----------------------------------------
    // check the inputString and if not OK, display msg
    // return true if OK, otherwise false
    private static boolean checkChapterVerse(Context appContext, ChapterVerse cv, String bookAbbrev, int bookNum, int lastChapterNum) {
        // if cv == null then return true
        if (cv != null) {
            // "3:5" sets chapter 3 and verse 5; a bare "5" sets verse 5 with chapter
            // lastChapterNum; more than one colon is a range format error. Text that is not a
            // number makes Integer.valueOf throw, which shows the input error toast.
            String[] data = cv.content.split(":");
            switch(data.length) {
                case 2:
                    try {
                        cv.chapterNbr = Integer.valueOf(data[0]);
                        cv.verseNbr = Integer.valueOf(data[1]);
                    } catch (Exception e) {
                        Toast.makeText(appContext, R.string.MsgInputError, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    break;
                case 1:
                    try {
                        cv.chapterNbr = lastChapterNum;
                        cv.verseNbr = Integer.valueOf(data[0]);
                    } catch (Exception e) {
                        Toast.makeText(appContext, R.string.MsgInputError, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    break;
                default:
                    Toast.makeText(appContext, String.format(appContext.getResources().getString(R.string.MsgWrongRange), ":", cv.content), Toast.LENGTH_LONG).show();
                    return false;
            }

            String tempStr = "";

            // == 0 , > max
            int maxLastChapterNum = getNbrOfChapters(bookNum);
            // Chapter 0 or a chapter past the book's last one shows a message with the book
            // abbreviation and its chapter count.
            if ((cv.chapterNbr == 0) || (cv.chapterNbr > maxLastChapterNum)) {
                try {
                    tempStr = appContext.getResources().getString(R.string.MsgWrongChapter);
                    tempStr = String.format(tempStr, bookAbbrev, String.valueOf(maxLastChapterNum));
                    Toast.makeText(appContext, tempStr, Toast.LENGTH_LONG).show();
                    return false;
                } catch (Exception e) {
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.MsgWrongEBCV), Toast.LENGTH_LONG).show();
                    AxDebug.error(TAG, "WrongChapter"+tempStr+" "+e.getMessage());
                    return false;
                }
            }

            // The chapter is known to be in range here, so the verse limit comes from the real
            // chapter.
            int maxVerseNum = getNbrOfVerses(bookNum, cv.chapterNbr);
            if ((cv.verseNbr == 0) || (cv.verseNbr > maxVerseNum)) {
                tempStr = appContext.getResources().getString(R.string.MsgWrongVerse);
                tempStr = String.format(tempStr, bookAbbrev, String.valueOf(cv.chapterNbr), String.valueOf(maxVerseNum));
                Toast.makeText(appContext, tempStr, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Parses a range string in three passes: it splits on ";" into Ranges, splits each range on
     * "-" into from and to ChapterVerse objects, and then checks each value and its order. The
     * first error shows a toast and returns null.
     */
    public static List<Ranges> getMultipleVerse(Context appContext, String rangeString, int bookNum, String bookAbbrev) {
        // resolve Ranges
        List<Ranges> rangeList = new ArrayList<>();
        // EX: "1:1-1:2;1:4-1:5; 1:7-1:9"
        String[] data = rangeString.split(";");
        for (String line : data) {
            Ranges obj = new Ranges(line.trim());
            rangeList.add(obj);
        }

        // resolve ChapterVerse
        for (Ranges obj : rangeList) {
            // "1:1-1:2" gives from "1:1" and to "1:2". A range whose start has no colon, such as
            // "5-7", is rejected, because a bare start has no chapter to take.
            data = obj.content.split("-");
            // in case of from-to
            switch(data.length) {
                case 2:
                    obj.frCV = new ChapterVerse(data[0]);
                    if (obj.frCV.content.contains(":")) {
                        obj.toCV = new ChapterVerse(data[1]);
                    } else {
                        Toast.makeText(appContext, String.format(appContext.getResources().getString(R.string.MsgWrongChapterFormat), obj.frCV.content), Toast.LENGTH_LONG).show();
                        return null;
                    }
                    break;
                case 1:
                    obj.frCV = new ChapterVerse(data[0]);
                    break;
                default:
                    Toast.makeText(appContext, String.format(appContext.getResources().getString(R.string.MsgWrongRange), "-", obj.content), Toast.LENGTH_LONG).show();
                    return null;
            }
        }

        // check chapter verse
        int lastChapter = 0;
        for (Ranges obj : rangeList) {
            // The start is checked with chapter 0 as the fallback, so a bare verse like "4" gets
            // chapter 0 and is rejected as a wrong chapter.
            if (!checkChapterVerse(appContext, obj.frCV, bookAbbrev, bookNum, 0)) {
                return null;
            }
            // A bare end verse takes the start's chapter, so "1:4-6" ends at 1:6.
            lastChapter = obj.frCV == null ? 0 : obj.frCV.chapterNbr; // init last chapter with the frCV
            if (!checkChapterVerse(appContext, obj.toCV, bookAbbrev, bookNum, lastChapter)) {
                return null;
            }

            // The end must not come before the start: a later chapter passes, and in the same
            // chapter the end verse must be at least the start verse, so "2:5-2:3" is rejected.
            if (obj.frCV != null && obj.toCV != null) {
                if (obj.toCV.chapterNbr >= obj.frCV.chapterNbr ) {
                    if (obj.toCV.chapterNbr != obj.frCV.chapterNbr ) {
                        // from ok, toCV.chapter > frCV.chapter
                        continue; // check passed
                    }
                    if (obj.toCV.verseNbr >= obj.frCV.verseNbr) {
                        // from ok, toCV.chapter = frCV.chapter, toCV.verse >= frCV.verse
                        continue; // check passed
                    }
                }
                Toast.makeText(appContext, String.format(appContext.getResources().getString(R.string.MsgWrongFromTo), obj.frCV.chapterNbr+";"+obj.frCV.verseNbr, obj.toCV.chapterNbr+";"+obj.toCV.verseNbr), Toast.LENGTH_LONG).show();
                return null;
            }
        }

        return rangeList;
    }

    // support multiple Ranges, Ranges can have one or two ChapterVerse
    public static class Ranges {
        /**
         * The raw text of one range, trimmed, with its parsed start and its optional end; toCV
         * stays null for a single reference.
         */
        public final String content;
        public ChapterVerse frCV = null;
        public ChapterVerse toCV = null;
        public Boolean isOK = false;

        // init
        public Ranges(String _content) {
            content = _content;
        }
    }

    // class ChapterVerse will have chapterNbr and verseNbr, format is "chapterNbr:verseNbr"
    public static class ChapterVerse {
        /**
         * content always holds the "chapter:verse" text; the numbers are filled in by
         * checkChapterVerse or set directly by the two-number constructor.
         */
        public final String content;
        public int chapterNbr;
        public int verseNbr;

        // init content, before we resolve content to chapterNbr and verseNbr
        public ChapterVerse(String _content) {
            content = _content;
        }

        // constructor, set the real content: chapterNbr and verseNbr
        public ChapterVerse(int _chapterNbr, int _verseNbr) {
            chapterNbr = _chapterNbr;
            verseNbr = _verseNbr;
            // Rebuilds the text form so content matches the numbers, for example (3, 16) gives
            // "3:16".
            content = String.valueOf(chapterNbr) +":"+String.valueOf(verseNbr);
        }
    }

    public static String getTextFromEbcvString(Context appContext, MyEBCV mebcv, String ebcvString,
                                               int flag, String newLine) {
        // The abbreviation is looked up under the local form of the edition code, while the book
        // name and verse text below use mebcv.edition.
        final String bookAbbrev = MyDB.getDB().getBookAbbrev(MyDB.getLocalEditionCode(mebcv.edition), mebcv.bookNbr);
        List<Ranges> rangeList = getMultipleVerse(appContext, ebcvString, mebcv.bookNbr, bookAbbrev);
        String[] arrBibleText = NxRichTextEditor.getBibleText(rangeList, mebcv.bookNbr, bookAbbrev, mebcv.edition, appContext,  flag);
        String ebText = arrBibleText[0];
        // getBibleText returns the text in slot 0 and "Y" in slot 1 when a book name heading is
        // wanted.
        boolean hasBookName = arrBibleText[1].equals("Y");
        // When there is text and a heading is wanted, "BookName rangeString" and newLine are
        // placed in front of it.
        if (!ebText.equals("") && hasBookName) {
            ebText = MyDB.getDB().getBookName(mebcv.edition, mebcv.bookNbr) + " " + ebcvString + newLine + ebText;
        }
        // With "<br>" as newLine the HTML is kept as it is; otherwise line breaks become newLine
        // and the sup tags are removed, leaving their inner text.
        if (newLine.equalsIgnoreCase("<br>")) {
            //do nothing
        } else {
            ebText = ebText.replaceAll("<br>", newLine);
            ebText = ebText.replaceAll("<sup>", "");
            ebText = ebText.replaceAll("</sup>", "");
        }
        return ebText;
    }
}
