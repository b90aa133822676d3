/*
 * Data layer held in one static singleton over several SQLite files: scripture editions, an
 * internet variant of each, and a personal-data file under code "@@" holding the Notepad,
 * NotepadFiles, Star and MyVerse tables. init supplies the Context the rest needs.
 * updateDbStatusAndGetFirstEditionCode then builds the edition descriptors, extracts missing files
 * from zipped assets and sets each descriptor's state. Reads pass through getRecords, which swaps
 * an unusable edition for the default, opens and caches databases via getEditionDB and addDB, and
 * turns cursors into ContentValues rows. Writes are hand-built SQL run by doSqlLoop; removing a
 * Notepad, Star or MyVerse row only sets LastAction to 'D'.
 */
package org.cydelin.myclass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.cydelin.bx.BxConst;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyFileHelper;
import org.cydelin.cnote.MyGmailSyncCallback;
import org.cydelin.cnote.R;
import org.cydelin.main.GxPref;
import org.cydelin.main.GxPrefActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;
import org.cydelin.tx.TxContentProvider;

public class MyDB {

    /**
     * Column names used both inside the SQL strings built below and as keys when callers read the
     * returned ContentValues rows, so changing a value here changes the column every such query
     * addresses.
     */
    public static final String FIELD_Type = "Type";

    public static final String FIELD_Key = "Key";

    public static final String FIELD_Name = "Name";

    public static final String FIELD_Code = "Code";

    public static final String FIELD_Tag = "Tag";

    public static final String FIELD_TagValue = "TagValue";

    public static final String FIELD_Date = "Date";

    public static final String FIELD_CreatedDate = "CreatedDate";

    public static final String FIELD_ModifiedDate = "ModifiedDate";

    public static final String FIELD_BigData = "BigData";

    public static final String FIELD_SmallData = "SmallData";

    public static final String FIELD_DataID = "DataID";

    public static final String FIELD_MsgID = "MsgID";

    public static final String FIELD_GlobalID = "GlobalID";

    public static final String FIELD_BookNbr = "BookNbr";

    public static final String FIELD_ChapterNbr = "ChapterNbr";

    public static final String FIELD_VerseNbr = "VerseNbr";

    public static final String FIELD_BookAbbrev = "BookAbbrev";

    public static final String FIELD_Abbrev = "Abbrev";

    public static final String FIELD_EventID = "EventID";

    public static final String FIELD_Content = "Content";

    /**
     * Searched instead of Content when the edition's language is English; getScriptureRecords
     * matches upper-cased, space-bounded words against it and reads it back for the not-contain
     * filter.
     */
    private static final String FIELD_UContent = "UContent";

    public static final String FIELD_Color = "Color";

    public static final String FIELD_Note = "Note";

    public static final String FIELD_Comment = "Comment";

    public static final String FIELD_Edition = "Edition";

    public static final String FIELD_Begin = "Begin";

    public static final String FIELD_End = "End";

    public static final String FIELD_IsSync = "IsSync";

    public static final String FIELD_Lang = "Lang";

    public static final String FIELD_LastAction = "LastAction";

    /**
     * Web-version symbols given to the descriptors in createDBobj;
     * getEditionCodeByLangAndWebVersion compares a server name against them ignoring case, and an
     * edition and its internet variant carry the same symbol.
     */
    private static final String WEB_RV = "RV";

    private static final String WEB_NP = "NP";

    private static final String WEB_TT = "TT";

    private static final String WEB_CU = "CU";

    private static final String WEB_KJ = "KJ";

    private static final String WEB_BE = "BE";

    /**
     * Server names; SERVER_KJ and SERVER_BE have the same text as WEB_KJ and WEB_BE, so passing
     * them to getEditionCodeByLangAndWebVersion matches those editions.
     */
    public static final String SERVER_TC = "HK";

    public static final String SERVER_SC = "CH";

    public static final String SERVER_KJ = "KJ";

    public static final String SERVER_BE = "BE";

    /**
     * Edition codes. Their first letter carries meaning: isTraditionalChineseEdition tests for "t"
     * and isSimplifiedChineseEdition for "s", so a new code beginning with either letter is
     * treated as Chinese. createDBobj appends "i" to each code for its internet variant.
     */
    private static final String BIBLE_TR = "tr";

    private static final String BIBLE_SR = "sr";

    private static final String BIBLE_TN = "tn";

    private static final String BIBLE_SN = "sn";

    private static final String BIBLE_TT = "tt";

    private static final String BIBLE_ST = "st";

    public static final String BIBLE_TC = "tc";

    public static final String BIBLE_SC = "sc";

    public static final String BIBLE_KJ = "kj";

    private static final String BIBLE_BE = "be";

    /**
     * Base name, without ".db", of the personal-data database file listed under USER_FILE;
     * getDbPath moves church.db out of the older folder.
     */
    public static final String CHURCH_FILE_NAME = "church";

    /**
     * Appended to the app's dataDir to form the folder that holds the database files.
     */
    private static final String DB_PATH_NAME = "/databases";

    /**
     * Appended to dataDir to give the shared preferences folder that importFolder copies .xml
     * files into.
     */
    private static final String SHARE_PREF_PATH_NAME = "/shared_prefs";

    /**
     * Older database folder under dataDir; copyFileFromOldDbIfNotExists moves a file out of it and
     * getDbPath then deletes the folder.
     */
    private static final String DB_TEMP_LOCATION = "/db";

    /**
     * Statement prefixes. rebuildEdition finds and rewrites statements by these exact texts, so
     * changing their spacing or wording breaks the drop-and-recreate step there.
     */
    private static final String CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS ";

    private static final String CREATE_INDEX_IF_NOT_EXISTS = "CREATE INDEX IF NOT EXISTS ";

    private static final String CREATE_UNIQUE_INDEX_IF_NOT_EXISTS = "CREATE UNIQUE INDEX IF NOT EXISTS ";

    /**
     * DROP_INDEX is eleven characters long; rebuildEdition's fixed offset of 12 past it depends on
     * that length.
     */
    private static final String CREATE_INDEX = "CREATE INDEX ";

    private static final String DROP_INDEX = "DROP INDEX ";

    /**
     * Table names; the methods below name the attachment table as TABLE_NOTEPAD + "Files", giving
     * NotepadFiles.
     */
    public static final String TABLE_STAR = "Star";

    public static final String TABLE_MYVERSE = "MyVerse";

    public static final String TABLE_NOTEPAD = "Notepad";

    public static final String TABLE_CONFIG = "Config";

    /**
     * Values of the Notepad Type column; getNotepadRecordByPin selects rows of the two kinds PIN
     * and PIN_LOCK.
     */
    public static final String NOTEPAD_TYPE_NORMAL = "";

    public static final String NOTEPAD_TYPE_NORMAL_LOCK = "L";

    public static final String NOTEPAD_TYPE_PIN = "P";

    public static final String NOTEPAD_TYPE_PIN_LOCK = "PL";

    private static final String TAG = MyDB.class.getSimpleName();

    /**
     * One-entry cache for getBooksRecords: the book list and the edition code it was built for; a
     * call with a different code rebuilds it.
     */
    private static List<ContentValues> bookRecords;

    private static String lastEdition;

    /**
     * Edition code of the personal-data database. The Notepad, Star and MyVerse methods open it
     * through this code, openDB creates its tables when opening under this code, and
     * getDefaultEditionCode treats a stored default of "@@" as no default.
     */
    private static final String USER_FILE = "@@";

    private static final String[] SQL_CHURCH_REINDEX = {
            CREATE_INDEX + "'NotepadIndex1' ON 'Notepad' ('MsgID' ASC)",
            CREATE_INDEX
                    + "'NotepadIndex2' ON 'Notepad' ('Color' ASC, 'Type' DESC, 'ModifiedDate' DESC)",
            CREATE_INDEX
                    + "'NotepadIndex3' ON 'Notepad' ('CreatedDate' DESC)",
            CREATE_INDEX
                    + "'NotepadIndex4' ON 'Notepad' ('Type' ASC, 'ModifiedDate' DESC)",
            CREATE_INDEX + "'NotepadIndex5' ON 'Notepad' ('EventID' ASC)",
            CREATE_INDEX + "'NotepadIndex6' ON 'Notepad' ('GlobalID' ASC)",
            CREATE_INDEX
                    + "'NotepadFilesIndex1' ON 'NotepadFiles' ('DataID' ASC)",
            CREATE_INDEX
                    + "'NotepadFilesIndex2' ON 'NotepadFiles' ('MsgID' ASC, 'DATE' DESC)",
            CREATE_INDEX
                    + "'StarIndex1' ON 'Star' ('BookNbr' ASC, 'ChapterNbr' ASC, 'VerseNbr' ASC)",
            CREATE_INDEX + "'StarIndex2' ON 'Star' ('Date' DESC)",
            CREATE_INDEX + "'StarIndex3' ON 'Star' ('MsgID' ASC)",
            CREATE_INDEX + "'StarIndex4' ON 'Star' ('GlobalID' ASC)",
            CREATE_INDEX
                    + "'MyVerseIndex1' ON 'MyVerse' ('Type' ASC, 'Key' ASC, 'Date' DESC)",
            CREATE_INDEX + "'MyVerseIndex2' ON 'MyVerse' ('IsSync' ASC)",
            CREATE_INDEX + "'MyVerseIndex3' ON 'MyVerse' ('MsgID' ASC)",
            CREATE_INDEX + "'MyVerseIndex4' ON 'MyVerse' ('GlobalID' ASC)" };

    /**
     * Tables and indexes of the personal-data file, run in array order by
     * createChurchTableAndIndex whenever that file is opened, and by rebuildEdition. IF NOT EXISTS
     * makes reruns harmless, but an existing table is then never altered, so a column added here
     * does not reach files that already have the table. Each table's statement precedes its
     * indexes.
     */
    private static final String[] SQL_CHURCH_CREATE = {
            CREATE_TABLE_IF_NOT_EXISTS
                    + "'Notepad' ('MsgID' INTEGER PRIMARY KEY AUTOINCREMENT,  'ModifiedDate' TEXT, 'GlobalID' TEXT, 'LastAction' TEXT,  'EventID' TEXT, 'Type' TEXT, 'Color' INTEGER, 'CreatedDate' TEXT, 'Content' TEXT, 'ParentID' INTEGER)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'NotepadIndex1' ON 'Notepad' ('MsgID' ASC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'NotepadIndex2' ON 'Notepad' ('Color' ASC, 'Type' DESC, 'ModifiedDate' DESC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'NotepadIndex3' ON 'Notepad' ('CreatedDate' DESC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'NotepadIndex4' ON 'Notepad' ('Type' ASC, 'ModifiedDate' DESC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'NotepadIndex5' ON 'Notepad' ('EventID' ASC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'NotepadIndex6' ON 'Notepad' ('GlobalID' ASC)",
            CREATE_TABLE_IF_NOT_EXISTS
                    + "'NotepadFiles' ('DataID' INTEGER PRIMARY KEY AUTOINCREMENT, 'MsgID' INTEGER, 'Type' TEXT, 'BigData' BLOB, 'SmallData' BLOB, 'Date' TEXT)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'NotepadFilesIndex1' ON 'NotepadFiles' ('DataID' ASC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'NotepadFilesIndex2' ON 'NotepadFiles' ('MsgID' ASC, 'DATE' DESC)",
            CREATE_TABLE_IF_NOT_EXISTS
                    + "'Star' ('MsgID' INTEGER PRIMARY KEY AUTOINCREMENT, 'Date' TEXT, 'ModifiedDate' TEXT, 'GlobalID' TEXT, 'BookNbr' INTEGER, 'Type' TEXT, 'ChapterNbr' INTEGER, 'VerseNbr' INTEGER, 'BookAbbrev' TEXT, 'Edition' TEXT, 'LastAction' TEXT, 'Content' TEXT, 'Note' TEXT)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'StarIndex1' ON 'Star' ('BookNbr' ASC, 'ChapterNbr' ASC, 'VerseNbr' ASC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'StarIndex2' ON 'Star' ('Date' DESC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'StarIndex3' ON 'Star' ('MsgID' ASC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'StarIndex4' ON 'Star' ('GlobalID' ASC)",
            CREATE_TABLE_IF_NOT_EXISTS
                    + "'MyVerse' ('MsgID' INTEGER PRIMARY KEY AUTOINCREMENT, 'Type' TEXT, 'Key' TEXT, 'Date' TEXT, 'ModifiedDate' TEXT, 'GlobalID' TEXT, 'Edition' TEXT, 'BookNbr' INTEGER, 'ChapterNbr' INTEGER, 'VerseNbr' INTEGER, 'Content' TEXT, 'Comment' TEXT, 'LastAction' TEXT, 'IsSync' TEXT) ",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'MyVerseIndex1' ON 'MyVerse' ('Type' ASC, 'Key' ASC, 'Date' DESC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'MyVerseIndex2' ON 'MyVerse' ('IsSync' ASC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'MyVerseIndex3' ON 'MyVerse' ('MsgID' ASC)",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'MyVerseIndex4' ON 'MyVerse' ('GlobalID' ASC)" };

    /**
     * Indexes only; the Scripture, Words, Books, Obj and Subject tables come with the extracted
     * edition file. The unique index on Scripture needs one row per book, chapter and verse; if
     * duplicates exist its creation fails and createBibleIndex logs the error.
     */
    private static final String[] SQL_EDITION_CREATE = {
            CREATE_UNIQUE_INDEX_IF_NOT_EXISTS
                    + "'Scripture1' ON 'Scripture' (BookNbr ASC, ChapterNbr ASC, VerseNbr ASC)",
            CREATE_INDEX_IF_NOT_EXISTS + "'Words1' ON 'Words' (Key ASC)",
            CREATE_INDEX_IF_NOT_EXISTS + "'Books1' ON 'Books' (BookNbr ASC)",
            CREATE_INDEX_IF_NOT_EXISTS + "'Obj1' ON 'Obj' (Type ASC, Key ASC) ",
            CREATE_INDEX_IF_NOT_EXISTS
                    + "'Subject1' ON 'Subject' (Type ASC, Key ASC, BookNbr, ChapterNbr, VerseNbr)" };

    /**
     * The single instance returned by getDB; the static methods reach the Context, the
     * open-database map and the guard fields through it.
     */
    private static final MyDB mMyDB = new MyDB();

    /**
     * Cached default edition code; null means getDefaultEditionCode rereads the preference, which
     * clearDefaultEditionCode forces.
     */
    private static String _defaultEdition;

    /**
     * Code of the first descriptor, in list order, whose file was already on disk during a scan;
     * while it is non-empty, a non-forced updateDbStatusAndGetFirstEditionCode returns it at once
     * without rescanning.
     */
    private static String _firstExistEditionCode = "";

    /**
     * Databases folder, computed once by getDbPath; stays null until the singleton has a Context
     * with application info.
     */
    private static String dbPath = null;

    private Context mContext;

    /**
     * Open databases keyed by edition code. getEditionDB looks up the lower-cased code, while
     * openDB stores under the code exactly as passed; closeAllDatabase empties it so the next
     * access reopens.
     */
    private final HashMap<String, SQLiteDatabase> dbList = new HashMap<String, SQLiteDatabase>();

    /**
     * Set by the first init call so the one-time setup runs once per process; later calls only
     * replace the stored Context.
     */
    private static boolean isInit = false;

    /**
     * Filled by createDBobj with descriptors for the codes tr, sr, tn, sn, tt and st, and rebuilt
     * whenever the descriptor list is.
     */
    public static final List<MyDBobj> expiredDbObjs = new ArrayList<MyDBobj>();

    /**
     * Non-null only while createBibleIndex runs its statements; a call arriving during that pass
     * skips its own pass entirely.
     */
    private SQLiteDatabase runningIndexDB;

    /**
     * Edition descriptors in the fixed order built by createDBobj. Several lookups return the
     * first match, so this order decides ties: the first on-disk edition, and the first local
     * edition of a language in getLocalEditionCode and setDefaultEditionCode.
     */
    private static final List<MyDBobj> dbObjs = new ArrayList<MyDBobj>();

    /**
     * Same guard as runningIndexDB, for createChurchTableAndIndex.
     */
    private SQLiteDatabase runningChurchDB;

    /**
     * Asset folder holding each database file zipped as fileName.db.zip.
     */
    private static final String assetPath = "db";

    /**
     * Serializes the move out of the old folder in copyFileFromOldDbIfNotExists.
     */
    private static final Object objCopyFile = new Object();

    /**
     * ModifiedDate of the last note inserted; insertNotepadRecord waits for a different second so
     * consecutive inserts get different stamps.
     */
    private static String lastSavedRecordTimeStamp = "";

    /**
     * Lock that lets only one rebuildEdition run at a time.
     */
    private static final Object objectLock = new Object();

    /**
     * Private so the instance returned by getDB is the only one.
     */
    private MyDB() {

    }

    /**
     * Opens the database for a code missing from dbList, returning it or null when both attempts
     * fail. An empty dbList first triggers a status scan; an absent .db file is extracted from
     * assets and states are rescanned. openDB's first try passes isRetryAction true, so a failed
     * open returns null quietly; the file is then extracted again (only tc has its old file
     * deleted first), states rescanned, and after a 1.5-second pause a second openDB logs and
     * returns null on failure.
     */
    private SQLiteDatabase addDB(String editionCode) {
        AxDebug.debug(this, "addDB");
        if (dbList.size() == 0) {
            updateDbStatusAndGetFirstEditionCode(mContext, false);
        }
        String sourceEditionCode = getEditionFilenameWithExt(editionCode);
        // An unknown code is only logged; the file name then becomes ".db" alone and the steps
        // below work with that name.
        if (sourceEditionCode.equals("")) {
            AxDebug.fix(this, "CannotFindEdition" + editionCode);
        }
        String sourceFilename = sourceEditionCode + ".db";
        String targetFilename = getDbPath() + "/" + sourceFilename;
        File target = new File(targetFilename);
        if (!target.exists()) {
            copyZipFromAsset(mContext, sourceFilename);
            updateDbStatusAndGetFirstEditionCode(mContext, true);
        }
        SQLiteDatabase myDB = openDB(editionCode, targetFilename, true);
        if (myDB == null) {
            if (editionCode.equals(BIBLE_TC)) {
                target.delete();
            }
            copyZipFromAsset(mContext, sourceFilename);
            updateDbStatusAndGetFirstEditionCode(mContext, true);
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            myDB = openDB(editionCode, targetFilename, false);
        }
        return myDB;
    }

    /**
     * Prepares user text for a quoted LIKE or equality literal: trims it, removes the characters %
     * ' ˋ : " \ and ?, then caps the length. Text longer than 20 characters keeps only its first
     * 19, so a 21-character word becomes 19 characters while a 20-character word stays whole.
     */
    private String cleanLikeWord(String keyword) {
        keyword = keyword.trim();
        keyword = keyword.replace("%", "");
        keyword = keyword.replace("'", "");
        keyword = keyword.replace("ˋ", "");
        keyword = keyword.replace(":", "");
        keyword = keyword.replace("\"", "");
        keyword = keyword.replace("\\", "");
        keyword = keyword.replace("?", "");
        if (keyword.length() > 20) {
            keyword = keyword.substring(0, 19);
        }
        return keyword;
    }

    /**
     * Quotes a value as an SQL string literal, doubling any single quote inside, so it's becomes
     * 'it''s'. String.valueOf turns null into the text null, so a null argument is stored as the
     * word null in quotes rather than as SQL NULL.
     */
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Makes the next getDefaultEditionCode reread the stored preference.
     */
    public static void clearDefaultEditionCode() {
        _defaultEdition = null;
    }

    /**
     * Moves one file from the old dataDir/db folder into dbPath by renaming it, only when the
     * target is missing and the old file exists; returns true only when that rename succeeded. It
     * creates the dbPath folder first and needs dbPath and the singleton's Context already set,
     * which getDbPath provides by assigning dbPath before calling.
     */
    private static boolean copyFileFromOldDbIfNotExists(String dbFileName) {
        boolean isCopySuccess = false;
        synchronized (objCopyFile) {
            File dbFile = new File(dbPath);
            if (!dbFile.exists()) {
                dbFile.mkdir();
            }
            String fn = dbFile + File.separator + dbFileName;
            File fn1 = new File(fn);
            String oldroot = mMyDB.mContext.getApplicationInfo().dataDir
                    + DB_TEMP_LOCATION;
            if (!fn1.exists()) {
                File oldFolder = new File(oldroot);
                if (oldFolder.exists() && oldFolder.isDirectory()) {
                    File oldfn = new File(oldFolder + File.separator
                            + dbFileName);
                    if (oldfn.exists()) {
                        isCopySuccess = oldfn.renameTo(fn1);
                    }
                }
            }
        }
        return isCopySuccess;
    }

    /**
     * Extracts the zipped asset for a database file into dbPath, e.g. bible_cht_tc.db is read from
     * db/bible_cht_tc.db.zip and written to dbPath/bible_cht_tc.db.
     * updateDbStatusAndGetFirstEditionCode judges success by whether the target file exists
     * afterwards, not by this result.
     */
    private static boolean copyZipFromAsset(Context context,
            String sourceFilename) {
        String targetFilename = getDbPath() + "/" + sourceFilename;
        String sourceFilenameInZipFormat = assetPath + "/" + sourceFilename
                + ".zip";
        AxDebug.debug(TAG, "Copy Zip file [" + sourceFilenameInZipFormat
                + "] to [" + targetFilename + "]");
        boolean isSuccess = MyFileHelper.extractZipFileFromAssets(context,
                sourceFilenameInZipFormat, targetFilename);
        return isSuccess;
    }

    /**
     * Applies SQL_EDITION_CREATE to an edition database. Each statement runs on its own, so one
     * failure is logged and the rest still run; IF NOT EXISTS makes repeated runs do nothing for
     * indexes that already exist.
     */
    private void createBibleIndex(SQLiteDatabase myDB) {
        if (runningIndexDB == null) {
            runningIndexDB = myDB;
            for (String sql : SQL_EDITION_CREATE) {
                try {
                    runningIndexDB.execSQL(sql);
                } catch (Exception ex) {
                    AxDebug.fix(TAG, "Run execSQL error:" + sql + "_"
                            + ex.getMessage());
                }
            }
            runningIndexDB = null;
        }
    }

    /**
     * Applies SQL_CHURCH_CREATE to the personal-data file in array order, so each table exists
     * before its indexes are created; the guard field skips a pass while another is running.
     */
    private void createChurchTableAndIndex(SQLiteDatabase myDB) {
        if (runningChurchDB == null) {
            runningChurchDB = myDB;
            for (String s : SQL_CHURCH_CREATE) {
                try {
                    runningChurchDB.execSQL(s);
                } catch (Exception ex) {
                    // failures are ignored
                };
            }
            runningChurchDB = null;
        }
    }

    /**
     * Rebuilds both descriptor lists. dbObjs gets ten scripture editions, then an internet copy of
     * each of those ten, then the personal-data entry, 21 entries in all. It is synchronized, and
     * getDbObjs and the status scan call it only while the list is empty.
     */
    private synchronized void createDBobj() {
        dbObjs.clear();
        dbObjs.add(MyDBobj.getInstance(BIBLE_TC, WEB_CU,
                "bible_cht_tc", "和合本.繁體", "和合本", null, "F"));
        dbObjs.add(MyDBobj.getInstance(BIBLE_SC, WEB_CU,
                "bible_chs_sc", "和合本.简体", "和合本", null, "F"));
        dbObjs.add(MyDBobj.getInstance(BIBLE_KJ, WEB_KJ,
                "bible_eng_kj", "King James", "KJ", null, "F"));
        dbObjs.add(MyDBobj.getInstance(BIBLE_BE, WEB_BE,
                "bible_eng_be", "Basic English", "BE", null, "F"));

        dbObjs.add(MyDBobj.getInstance(BIBLE_TR, WEB_RV,
                "bible_cht_tr", "和合本修訂版", "和修本", null, null));
        dbObjs.add(MyDBobj.getInstance(BIBLE_SR, WEB_RV,
                "bible_chs_sr", "和合本修订版", "和修本", null, null));
        dbObjs.add(MyDBobj.getInstance(BIBLE_TN, WEB_NP,
                "bible_cht_tn", "新標點和合本", "新標點", null, null));
        dbObjs.add(MyDBobj.getInstance(BIBLE_SN, WEB_NP,
                "bible_chs_sn", "新标点和合本", "新标点", null, null));
        dbObjs.add(MyDBobj.getInstance(BIBLE_TT, WEB_TT,
                "bible_cht_tt", "現代中文譯本", "現中本", null, null));
        dbObjs.add(MyDBobj.getInstance(BIBLE_ST, WEB_TT,
                "bible_chs_st", "现代中文译本", "现中本", null, null));

        expiredDbObjs.clear();
        expiredDbObjs.add(MyDBobj.getInstance(BIBLE_TR, WEB_RV,
                "bible_cht_tr", "和合本修訂版", "和修本", null, null));
        expiredDbObjs.add(MyDBobj.getInstance(BIBLE_SR, WEB_RV,
                "bible_chs_sr", "和合本修订版", "和修本", null, null));
        expiredDbObjs.add(MyDBobj.getInstance(BIBLE_TN, WEB_NP,
                "bible_cht_tn", "新標點和合本", "新標點", null, null));
        expiredDbObjs.add(MyDBobj.getInstance(BIBLE_SN, WEB_NP,
                "bible_chs_sn", "新标点和合本", "新标点", null, null));
        expiredDbObjs.add(MyDBobj.getInstance(BIBLE_TT, WEB_TT,
                "bible_cht_tt", "現代中文譯本", "現中本", null, null));
        expiredDbObjs.add(MyDBobj.getInstance(BIBLE_ST, WEB_TT,
                "bible_chs_st", "现代中文译本", "现中本", null, null));

        // every edition also gets an internet variant with code suffix "i"
        int objSize = dbObjs.size();
        // objSize was taken before the loop, so the copies added here are not themselves copied;
        // each copy's code gains "i", e.g. tc becomes tci, its long name gets a language-specific
        // suffix and its state becomes "I", which status scans skip.
        for (int i = 0; i < objSize; i++) {
            MyDBobj bibleObj = dbObjs.get(i).clone();
            bibleObj.code = bibleObj.code + "i";
            if (bibleObj.isTraditionalChinese()) {
                bibleObj.longName = bibleObj.longName + "-網絡找尋";
            } else if (bibleObj.isSimplifiedChinese()) {
                bibleObj.longName = bibleObj.longName + "-网络找寻";
            } else {
                bibleObj.longName = bibleObj.longName + "-Internet";
            }
            bibleObj.state = "I";
            dbObjs.add(bibleObj);
        }
        // Added after the copying loop, so the personal-data entry has no internet variant.
        dbObjs.add(MyDBobj.getInstance(USER_FILE, "", CHURCH_FILE_NAME,
                "Personal Data", "**", null, "S"));
    }

    /**
     * Reads every row of a cursor into a list of ContentValues keyed by column name, closing the
     * cursor when done. A null or empty cursor, or a null sql text, returns an empty list without
     * closing, leaving that to the caller. The sql text is only used in error logs.
     */
    public static List<ContentValues> cursor2ContentValues(Cursor _cursor,
            String _sql) {
        ContentValues c;
        List<ContentValues> returnList = new ArrayList<ContentValues>();

        if (_cursor == null || _cursor.getCount() <= 0 || _sql == null) {
            return returnList;
        }
        try {
            String method = TAG;
            _cursor.moveToFirst();
            int countOfColumn;
            String[] columnNames = null;
            int[] sqlType = null;
            if (_cursor.getCount() > 0) {
                countOfColumn = _cursor.getColumnCount();
                columnNames = _cursor.getColumnNames();
                _cursor.moveToFirst();
                sqlType = new int[countOfColumn];
            } else {
                countOfColumn = 0;
                columnNames = null;
            }
            int count = 0;
            do {
                c = new ContentValues();
                if (count == 0) {
                    // the first row decides how each column is read:
                    // 1 string, 2 int, 3 long, 4 blob
                    for (int i = 0; i < countOfColumn; i++) {
                        try {
                            // getString succeeds for text, integer, real and null values and
                            // throws only for BLOBs, so most columns land as strings;
                            // ContentValues.getAsLong and getAsInteger still parse them, e.g. a
                            // MsgID of 12 is kept as "12".
                            c.put(columnNames[i], _cursor.getString(i));
                            sqlType[i] = 1;
                        } catch (Exception ex) {
                            try {
                                c.put(columnNames[i], _cursor.getInt(i));
                                sqlType[i] = 2;
                            } catch (Exception ex1) {
                                try {
                                    c.put(columnNames[i], _cursor.getLong(i));
                                    sqlType[i] = 3;
                                } catch (Exception ex2) {
                                    try {
                                        c.put(columnNames[i],
                                                _cursor.getBlob(i));
                                        sqlType[i] = 4;
                                    } catch (Exception ex3) {
                                        // When every getter fails the column is stored as null and
                                        // its sqlType stays 0, so the default case below leaves
                                        // that column out of all later rows.
                                        c.putNull(columnNames[i]);
                                        AxDebug.fix(method,
                                                "Fatal Error (MayBe Over 2MB ) column ["
                                                        + i
                                                        + "] in "
                                                        + (_sql == null ? ""
                                                                : _sql));
                                        ex3.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    count = 1;
                } else {
                    // Later rows reuse the getter chosen from the first row, with no further
                    // probing.
                    for (int i = 0; i < countOfColumn; i++) {
                        switch (sqlType[i]) {
                        case 1:
                            c.put(columnNames[i], _cursor.getString(i));
                            break;
                        case 2:
                            c.put(columnNames[i], _cursor.getInt(i));
                            break;
                        case 3:
                            c.put(columnNames[i], _cursor.getLong(i));
                            break;
                        case 4:
                            c.put(columnNames[i], _cursor.getBlob(i));
                            break;
                        default:
                            break;
                        }
                    }
                }
                returnList.add(c);
                // moveToNext past the last row makes isAfterLast true, which ends the loop after
                // the final row is added.
                _cursor.moveToNext();
            } while (!_cursor.isAfterLast());
        } finally {
            _cursor.close();
        }
        return returnList;
    }

    /**
     * Removes every attachment row of a note outright, unlike the soft deletes of the note tables;
     * used when a note is deleted or its attachments are replaced during sync.
     */
    private boolean deleteNotepadFilesByMsgID(long msgID) {
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        String sql = " DELETE FROM " + TABLE_NOTEPAD + "Files WHERE "
                + FIELD_MsgID + "=" + msgID;
        return doSqlLoop(sqlDB, sql);
    }

    /**
     * Runs one statement with up to two attempts. Success returns true at once; each failure,
     * including the second, is followed by a 300 ms sleep, and after both fail the statement is
     * logged and false returned about 600 ms later. Exceptions are swallowed, so a null database
     * also ends in false rather than throwing.
     */
    private boolean doSqlLoop(SQLiteDatabase sqlDB, String sql) {
        for (int i = 0; i < 2; i++) {
            try {
                sqlDB.execSQL(sql);
                return true;
            } catch (Exception e) {
            }
            try {
                Log.e(TAG, "SQL delay...");
                Thread.sleep(300L);
            } catch (InterruptedException interruptedexception) {
            }
        }
        AxDebug.fix(TAG, "execSQL" + sql);
        return false;
    }

    /**
     * Formats a reference as book abbreviation, a space, then chapter:verse, e.g. abbreviation
     * Gen, chapter 3 and verse 16 give "Gen 3:16"; the abbreviation comes from the static book
     * table chosen by the edition's script, not from the database.
     */
    public static String getBcvString(MyEBCV _ebcv) {
        MyDB objDB = MyDB.getDB();
        return objDB.getBookAbbrev(_ebcv) + " " + _ebcv.chapterNbr + ":"
                + _ebcv.verseNbr;
    }

    /**
     * Returns the present instant as 14 digits, yyyyMMddHHmmss in UTC. The fields run from largest
     * to smallest at fixed width, so sorting these strings sorts by time, which the ORDER BY
     * ModifiedDate DESC and Date DESC queries rely on; the resolution is one second.
     */
    public static String getCurrentTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new java.util.Date();
        return dateFormat.format(date);
    }

    /**
     * Parses the 14-character layout of getCurrentTime back into a UTC Calendar. The month is
     * reduced by one because Calendar months start at zero; a string shorter than 14 characters or
     * with non-digits returns null. Milliseconds are not set, so they keep the value from the
     * moment getInstance ran.
     */
    public static Calendar getCurrentTimeByString(String dateString) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.set(Integer.valueOf(dateString.substring(0, 4)),
                    Integer.valueOf(dateString.substring(4, 6)) - 1,
                    Integer.valueOf(dateString.substring(6, 8)),
                    Integer.valueOf(dateString.substring(8, 10)),
                    Integer.valueOf(dateString.substring(10, 12)),
                    Integer.valueOf(dateString.substring(12, 14)));
        } catch (Exception ex) {
            return null;
        }
        return calendar;
    }

    /**
     * Returns the eagerly created singleton; it exists even before init, but its Context stays
     * null until init supplies one.
     */
    public static MyDB getDB() {
        return mMyDB;
    }

    /**
     * Computes the databases folder from the given Context directly, without caching it in dbPath
     * and without the old-folder move that getDbPath performs.
     */
    public static String getDatabaseFolderName(Context _con) {
        return _con.getApplicationInfo().dataDir + DB_PATH_NAME;
    }

    /**
     * Returns the databases folder, computing and caching it on the first call that finds a
     * Context; before that it returns null. The first computation also moves church.db out of the
     * old folder, and only when this call moved it are the old folder's remaining files and then
     * the folder deleted.
     */
    public static String getDbPath() {
        if (dbPath == null) {
            MyDB db = getDB();
            if (db != null && db.mContext != null
                    && db.mContext.getApplicationInfo() != null) {
                dbPath = db.mContext.getApplicationInfo().dataDir + DB_PATH_NAME;
                boolean isCopySuccess = copyFileFromOldDbIfNotExists(CHURCH_FILE_NAME
                        + ".db");
                if (isCopySuccess) {
                    // the old folder is removed once its church.db has been moved
                    String rootOrg = db.mContext.getApplicationInfo().dataDir
                            + DB_TEMP_LOCATION;
                    String path = db.mContext.getFilesDir().getAbsolutePath();
                    AxDebug.debug(db.mContext, path);
                    File root = new File(rootOrg);
                    if (root.exists() && root.isDirectory()) {
                        File files[] = root.listFiles();
                        for (int i = files.length - 1; i >= 0; i--) {
                            try {
                                files[i].delete();
                            } catch (Exception ex) {
                            }
                        }
                        root.delete();
                    }
                }
            }
        }
        return dbPath;
    }

    /**
     * Returns the default edition code, caching it in _defaultEdition. With no Context yet it
     * takes and initializes the application Context from MyApp. A stored value of "" or "@@" is
     * replaced by the first edition found on disk, or by tc when none is found, and the choice is
     * saved back to the preference. The final check returns tc whenever the cached value is empty.
     */
    public static String getDefaultEditionCode() {
        Context con = mMyDB.mContext;
        if (con == null) {
            con = MyApp.getAppContext();
            MyApp.init(con);
        }
        if (_defaultEdition == null) {
            _defaultEdition = MyBasePref.getString(con,
                    R.string.bxKeyDefaultEdition, "");
            if (_defaultEdition.equals("") || _defaultEdition.equals(USER_FILE)) {
                String firstEdition = updateDbStatusAndGetFirstEditionCode(con,
                        false);
                if (firstEdition.equals("")) {
                    MyBasePref.setString(con, R.string.bxKeyDefaultEdition,
                            BIBLE_TC);
                    _defaultEdition = BIBLE_TC;
                    return BIBLE_TC;
                } else {
                    MyBasePref.setString(con, R.string.bxKeyDefaultEdition,
                            firstEdition);
                    _defaultEdition = firstEdition;
                    return firstEdition.isEmpty() ? BIBLE_TC : firstEdition;
                }
            }
        }
        return _defaultEdition.isEmpty() ? BIBLE_TC : _defaultEdition;
    }

    /**
     * Long name of the default edition; getEditionName throws if the stored code matches no
     * descriptor.
     */
    public static String getDefaultEditionName() {
        return getEditionName(getDefaultEditionCode());
    }

    /**
     * Finds the code of the internet descriptor whose web-version symbol and web language both
     * equal the arguments, ignoring case; "" when none matches. An edition and its internet copy
     * share a symbol, e.g. kj and kji both carry KJ, and isNet decides which of them can match.
     */
    public static String getEditionCodeByLangAndWebVersion(String pLang,
            String serverName) {
        MyDB objDB = getDB();
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (MyDBobj obj : dbObjs) {
            if (obj.isNet()
                    && obj.webVersionSymbol.equalsIgnoreCase(serverName)
                    && obj.getWebLang().equalsIgnoreCase(pLang)) {
                return obj.code;
            }
        }
        return "";
    }

    /**
     * Maps a long name back to its code ignoring case, first match in list order; "" when none.
     * The internet copies have suffixed long names, so they map to their own codes.
     */
    public static String getEditionCodeByName(String editionName) {
        MyDB objDB = getDB();
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (Iterator<MyDBobj> i = dbObjs.iterator(); i.hasNext();) {
            MyDBobj obj = i.next();
            if (editionName.equalsIgnoreCase(obj.longName)) {
                return obj.code;
            }
        }
        return "";
    }

    /**
     * Returns the fileName of the descriptor whose code equals editionCode ignoring case, or "" if
     * none; callers append ".db" themselves.
     */
    private String getEditionFilenameWithExt(String editionCode) {
        String result = "";
        MyDB objDB = getDB();
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (Iterator<MyDBobj> i = dbObjs.iterator(); i.hasNext();) {
            MyDBobj obj = i.next();
            if (editionCode.equalsIgnoreCase(obj.code)) {
                result = obj.fileName;
                break;
            }
        }
        return result;
    }

    /**
     * Language of an edition's descriptor; an unknown code throws from getDBobj.
     */
    public static String getEditionLang(String code) {
        return getDB().getDBobj(code).getLang();
    }

    /**
     * Lists codes a caller may offer next to baseEdition, leaving out the personal-data entry and
     * baseEdition itself. With isInternet only internet descriptors count; without it, internet
     * and missing ones are dropped. Language filtering keeps the Chinese scripts apart: lang "cht"
     * drops chs editions but keeps cht and eng ones, "chs" does the reverse, and any other value
     * drops both Chinese languages, keeping e.g. only eng.
     */
    public static String[] getEditionListByLangExcludeBaseEdition(String lang,
            String baseEdition, boolean isInternet) {
        List<String> returnList = new ArrayList<String>();
        MyDB objDB = getDB();
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (MyDBobj obj : dbObjs) {
            if (obj.isSystemFile() || obj.code.equalsIgnoreCase(baseEdition)) {
                continue;
            }
            if (isInternet) {
                if (!obj.isNet()) {
                    continue;
                }
            } else {
                if (obj.isNet() || obj.isMiss()) {
                    continue;
                }
            }
            Boolean isCheckedLang = Boolean.TRUE;
            String warpedBaseLang = obj.getLang();
            switch (lang) {
            case "cht":
                if (warpedBaseLang.equals("chs")) {
                    isCheckedLang = Boolean.FALSE;
                }
                break;
            case "chs":
                if (warpedBaseLang.equals("cht")) {
                    isCheckedLang = Boolean.FALSE;
                }
                break;
            default:
                if (warpedBaseLang.equals("cht")
                        || warpedBaseLang.equals("chs")) {
                    isCheckedLang = Boolean.FALSE;
                }
                break;
            }
            if (isCheckedLang) {
                returnList.add(obj.code);
            }
        }
        return returnList.toArray(new String[returnList.size()]);
    }

    public static String getEditionName(String code) {
        return getDB().getDBobj(code).longName;
    }

    public static String getEditionShortName(String code) {
        return getDB().getDBobj(code).shortName;
    }

    /**
     * State letter of a descriptor, read by getLocalEditionCode; an unknown code throws from
     * getDBobj.
     */
    private static String getEditionState(String code) {
        return getDB().getDBobj(code).state;
    }

    /**
     * Picks an edition to use in place of editionCode. A ready code whose descriptor is marked
     * free is kept. Otherwise a code starting with "t" gives tc, or sc when tc is not ready; one
     * starting with "s" gives sc, or tc when sc is not ready; any other code tries kj, then be,
     * then tc, then sc, and finally tc. A non-ready kj with be ready thus returns be. An unknown
     * code throws from getDBobj first.
     */
    public static String getFreeEditionCodeWithSameLang(String editionCode) {
        MyDB objDB = MyDB.getDB();
        MyDBobj dbObj = objDB.getDBobj(editionCode);
        if (isReadyToUseEditionCodeOrSystemFile(editionCode)
                && dbObj.isFreeEditionFile()) {
            return editionCode;
        } else if (isTraditionalChineseEdition(editionCode)) {
            if (!isReadyToUseEditionCodeOrSystemFile(BIBLE_TC)) {
                return BIBLE_SC;
            }
            return BIBLE_TC;
        } else {
            if (!isSimplifiedChineseEdition(editionCode)) {
                if (!isReadyToUseEditionCodeOrSystemFile(BIBLE_KJ)) {
                    if (!isReadyToUseEditionCodeOrSystemFile(BIBLE_BE)) {
                        if (isReadyToUseEditionCodeOrSystemFile(BIBLE_TC)) {
                            return BIBLE_TC;
                        } else if (isReadyToUseEditionCodeOrSystemFile(BIBLE_SC)) {
                            return BIBLE_SC;
                        } else {
                            return BIBLE_TC;
                        }
                    } else {
                        return BIBLE_BE;
                    }
                } else {
                    return BIBLE_KJ;
                }
            } else {
                if (isReadyToUseEditionCodeOrSystemFile(BIBLE_SC)) {
                    return BIBLE_SC;
                }
                return BIBLE_TC;
            }
        }
    }

    /**
     * Long names of every descriptor except the personal-data entry and missing ones; internet
     * descriptors are included only when isIncludingState4M is true.
     */
    public static String[] getInstalledEditionList(boolean isIncludingState4M) {
        Context con = mMyDB.mContext;
        List<String> returnList = new ArrayList<String>();
        MyDB objDB = getDB();
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (MyDBobj obj : dbObjs) {
            if (obj.isSystemFile() || obj.isMiss()) {
                continue;
            }
            if (!isIncludingState4M && obj.isNet()) {
                continue;
            }
            if (isIncludingState4M && obj.isNet()) {
                returnList.add(obj.longName);
            } else {
                returnList.add(obj.longName);
            }
        }
        return returnList.toArray(new String[returnList.size()]);
    }

    /**
     * Returns a code backed by a local file for the given code. A descriptor in state "Z" or "D"
     * keeps its own code. Otherwise the first non-system descriptor with isZip or isDB true and
     * the same language is used, so an internet code leads to a local edition of its language in
     * list order; with none, the default edition is returned. Unknown codes throw from the first
     * lookup.
     */
    public static String getLocalEditionCode(String code) {
        {
            String state = getEditionState(code);
            if (state.equals("Z") || state.equals("D")) {
                return code;
            }
        }
        String codeLang = getEditionLang(code);
        String editionCode = code;
        MyDB objDB = getDB();
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (MyDBobj obj : dbObjs) {
            if (obj.isSystemFile()) {
                continue;
            }
            if (!(obj.isZip() || obj.isDB())) {
                continue;
            }
            if (codeLang.equals(obj.getLang())) {
                editionCode = obj.code;
                return editionCode;
            }
        }
        editionCode = getDefaultEditionCode();
        return editionCode;
    }

    /**
     * Returns the first value of a JavaMail header, or "" when the header is absent, its first
     * value is null or any exception occurs, so callers always get a non-null string.
     */
    private String getMsgHeader(Message msg, String field) {
        try {
            String[] hs = msg.getHeader(field);
            if (hs != null && hs.length != 0) {
                String h = hs[0];
                if (h != null) {
                    return h;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (MessagingException _e) {
            _e.printStackTrace();
            return "";
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Finds a row's MsgID by its GlobalID in the given personal-data table; 0 when none matches.
     * When several rows share the GlobalID, the first row returned is used; ordering by the
     * filtered column does not rank them.
     */
    private long getMsgID(String tableName, String globalID) {
        String sql = " SELECT * FROM " + tableName + " WHERE " + FIELD_GlobalID
                + "=" + sqlText(globalID) + " ORDER BY " + FIELD_GlobalID + " ";

        List<ContentValues> r = getRecords(USER_FILE, sql);
        if (r.size() >= 1) {
            ContentValues c = r.get(0);
            return c.getAsLong(FIELD_MsgID);
        }
        return 0;
    }

    /**
     * Returns the Content column with everything up to and including the first "|" removed, e.g.
     * "12|text" gives "text"; content without "|" is returned whole and a null column gives "".
     */
    public static String getRecordContent(ContentValues c) {
        String content = c.getAsString(FIELD_Content);
        if (content == null) {
            return "";
        }
        int pos = content.indexOf("|");
        if (pos >= 0) {
            content = content.substring(pos + 1);
        }
        return content;
    }

    /**
     * Runs a query on an edition's database and returns its rows, never null. The method is
     * synchronized on the singleton, so calls to it run one at a time. A null edition returns an
     * empty list; an edition that is not ready is replaced by the default when that one is ready,
     * otherwise an empty list is returned. Any exception from the query also yields an empty list,
     * so callers cannot tell a failure from no rows.
     */
    private synchronized List<ContentValues> getRecords(String in_edition,
            String sql) {
        String method = TAG;
        List<ContentValues> list = new ArrayList<ContentValues>();
        // Built before any check, for the error logs only; building it calls
        // getDefaultEditionCode, which may run a status scan on first use.
        String debugDesc = getDefaultEditionCode()
                + "_"
                + isReadyToUseEditionCodeOrSystemFile(getDefaultEditionCode())
                + "_" + AxTools.getPrefStr("prefLang", "X") + "_"
                + in_edition + "_"
                + isReadyToUseEditionCodeOrSystemFile(in_edition);

        if (in_edition == null) {
            AxDebug.fix(this, "Null Edition [" + debugDesc + "]" + sql + "_"
                    + Log.getStackTraceString(new Exception()));
            return list;
        }
        if (!isReadyToUseEditionCodeOrSystemFile(in_edition)) {
            String defaultEdition = getDefaultEditionCode();
            if (isReadyToUseEditionCodeOrSystemFile(defaultEdition)) {
                AxDebug.fix(method, "Wrong edition=" + in_edition + "(replaced by ["
                        + defaultEdition + "])");
                in_edition = defaultEdition;
            } else {
                AxDebug.fix(method, "Not Found Edition [" + debugDesc + "] "
                        + sql + "_" + Log.getStackTraceString(new Exception()));
                return list;
            }
        }
        SQLiteDatabase myDB = getEditionDB(in_edition);
        if (myDB == null) {
            AxDebug.fix(method, "No sqlDB [" + debugDesc + "]");
            return list;
        }
        Cursor c = null;
        try {
            c = myDB.rawQuery(sql, null);
            if (c == null) {
                // reopen all databases and query once more; the result is
                // still reported as empty
                try {
                    Thread.sleep(2000L);
                    MyDB db = MyDB.getDB();
                    if (db != null) {
                        db.closeAllDatabase();
                    }
                    myDB = getEditionDB(in_edition);
                    c = myDB.rawQuery(sql, null);
                    if (c == null) {
                        AxDebug.fix(method, "No cursor<Again> [" + debugDesc
                                + "]" + sql);
                    } else {
                        AxDebug.fix(method, "No cursor<Recover>");
                    }
                } catch (Exception ex) {
                    AxDebug.fix(method, "No cursor<Error> [" + debugDesc
                            + "]" + sql);
                }
                return list;
            }
            // cursor2ContentValues closes the cursor itself; the close in finally also covers the
            // paths where the cursor is empty or an exception was thrown.
            list = cursor2ContentValues(c, sql);
        } catch (Exception e) {
            return new ArrayList<ContentValues>();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Shared preferences folder under the given Context's dataDir.
     */
    public static String getSharePrefFolderName(Context _con) {
        return _con.getApplicationInfo().dataDir + SHARE_PREF_PATH_NAME;
    }

    /**
     * Moves files found in cache/Import into place: names ending .xml, ignoring case, are copied
     * to the shared preferences folder, all others to the databases folder, and names starting
     * with cydelin, ignoring case, are skipped. Afterwards every file, copied or skipped, is
     * deleted, then the folder itself; an absent or empty folder is left alone.
     */
    private static void importFolder(Context _con) {
        String importPath = _con.getCacheDir().getAbsolutePath() + "/Import/";
        File f = new File(importPath);
        if (!f.exists()) {
            return;
        }
        File[] files = f.listFiles();
        if (files.length == 0) {
            return;
        }
        String dbPath = getDatabaseFolderName(_con);
        dbPath = GxPref.backupFolderAddSlashIfNot(dbPath);
        String prefPath = getSharePrefFolderName(_con);
        prefPath = GxPref.backupFolderAddSlashIfNot(prefPath);
        for (int i = 0; i < files.length; i++) {
            String lowName = files[i].getName().toLowerCase();
            if (lowName.startsWith("cydelin")) {
                continue;
            }
            if (lowName.endsWith(".xml")) {
                File target = new File(prefPath + files[i].getName());
                GxPrefActivity.copyFileByChannel(files[i], target);
            } else {
                File target = new File(dbPath + files[i].getName());
                GxPrefActivity.copyFileByChannel(files[i], target);
            }
        }
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        f.delete();
    }

    /**
     * Stores the Context on each call and runs the one-time setup on the first: import pending
     * files, rename the old church file, ensure the databases folder exists, scan edition states,
     * and set a default edition when the prefEdition preference is empty. A null Context keeps the
     * previously stored one.
     */
    public static void init(Context myContext) {
        if (myContext != null) {
            mMyDB.mContext = myContext;
        }
        if (isInit == true) {
            return;
        }
        isInit = true;
        String method = TAG;
        AxDebug.debug(method);

        importFolder(MyApp.getAppContext());

        // Rename church-->task
        {
            MyDB db = getDB();
            // Copies a file named church with no extension to task.db in the databases folder, and
            // deletes the original only after the copy reports success, so a failed copy leaves
            // the original in place.
            File oldNameFile = new File(db.mContext.getApplicationInfo().dataDir + DB_PATH_NAME
                    + File.separator + CHURCH_FILE_NAME);
            if (oldNameFile.exists()) {
                boolean r = GxPrefActivity.copyFileByChannel(oldNameFile,
                        new File(db.mContext.getApplicationInfo().dataDir
                                + DB_PATH_NAME + File.separator
                                + "task.db"));
                if (r) {
                    if (oldNameFile.exists()) {
                        oldNameFile.delete();
                    }
                }
            }
        }

        // With the Context now set, this getDbPath call computes dbPath if it is not yet known,
        // which also performs the old-folder move.
        File folder = new File(getDbPath() + "/");
        if (!folder.exists()) {
            // Folder creation is allowed under StrictMode for this one write; the previous thread
            // policy is restored in finally even if mkdir throws.
            StrictMode.ThreadPolicy diskPermitted = StrictMode
                    .allowThreadDiskWrites();
            try {
                folder.mkdir();
            } finally {
                StrictMode.setThreadPolicy(diskPermitted);
            }
        }
        updateDbStatusAndGetFirstEditionCode(myContext, false);
        // Only when prefEdition is empty is a default chosen and saved; an existing preference is
        // left alone.
        if (AxTools.getPrefStr("prefEdition", "").equals("")) {
            AxDebug.info(method, "*** getDefaultEditionCode");
            setDefaultEditionCode(myContext);
        }
    }

    /**
     * True for codes starting with "t" or "s"; the personal-data code "@@" and English codes give
     * false.
     */
    public static boolean isChineseEdition(String editionCode) {
        return isTraditionalChineseEdition(editionCode)
                || isSimplifiedChineseEdition(editionCode);
    }

    /**
     * Checks the edition's script against the language stored under gxKeyLang. Because && binds
     * tighter than ||, the first test reads as (CN and simplified) or ((HK or TW) and
     * traditional). A match, or any non-Chinese edition, conforms; a Chinese edition that does not
     * match gives false, e.g. preference HK with edition sc, or an empty preference with tc.
     * Toasts appear only when isShowToast is true: one for a mismatch, one for an edition that is
     * not ready.
     */
    public static boolean isEditionLangMatchDefault(Context _con,
            String currentEdition, boolean isShowToast) {
        boolean isCurrentEditionSC = isSimplifiedChineseEdition(currentEdition);
        boolean isCurrentEditionTC = isTraditionalChineseEdition(currentEdition);

        boolean isLangConform = true;
        String userPrefLocale = MyBasePref.getString(_con, R.string.gxKeyLang,
                "");
        if ((userPrefLocale.equalsIgnoreCase("CN") && isCurrentEditionSC)
                || (userPrefLocale.equalsIgnoreCase("HK") || userPrefLocale
                        .equalsIgnoreCase("TW"))
                && isCurrentEditionTC) {
            isLangConform = true;
        } else if (isCurrentEditionSC || isCurrentEditionTC) {
            isLangConform = false;
        } else {
            isLangConform = true;
        }
        if (!isLangConform && isShowToast) {
            Toast.makeText(_con, R.string.MsgLangNotSame, Toast.LENGTH_LONG)
                    .show();
        }
        if (!isReadyToUseEditionCodeOrSystemFile(currentEdition)
                && isShowToast) {
            Toast.makeText(_con, R.string.MsgWrongEditionCode,
                    Toast.LENGTH_LONG).show();
        }
        return isLangConform;
    }

    /**
     * True only when a non-system descriptor has this code, ignoring case, and its language is
     * eng; getScriptureRecords uses it to choose the UContent column for searches.
     */
    public static boolean isEnglishEdition(String editionCode) {
        boolean isEngilsh = false;
        MyDB objDB = MyDB.getDB();
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (Iterator<MyDBobj> i = dbObjs.iterator(); i.hasNext();) {
            MyDBobj obj = i.next();
            if (!obj.isSystemFile() && editionCode.equalsIgnoreCase(obj.code)
                    && obj.getLang().equalsIgnoreCase("eng")) {
                isEngilsh = true;
                break;
            }
        }
        return isEngilsh;
    }

    /**
     * Checks whether the edition is the system file or is available locally as
     * a zip or database file.
     * 
     * @param _editionCodeForVeryfied
     *            edition code such as tc or sc
     * @return true if the edition can be used, otherwise false.
     */
    public static boolean isReadyToUseEditionCodeOrSystemFile(
            String _editionCodeForVeryfied) {
        // Unknown codes give false here rather than throwing as getDBobj does; a null argument
        // throws.
        MyDB objDB = MyDB.getDB();
        boolean isReadyToUseEdition = false;
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (Iterator<MyDBobj> i = dbObjs.iterator(); i.hasNext();) {
            MyDBobj obj = i.next();
            if (_editionCodeForVeryfied.equalsIgnoreCase(obj.code)
                    && (obj.isSystemFile() || obj.isZip() || obj.isDB())) {
                isReadyToUseEdition = true;
                break;
            }
        }
        return isReadyToUseEdition;
    }

    /**
     * Prefix test on the code text alone, so any code starting with "s", including internet copies
     * such as sci, counts; a null code throws.
     */
    private static boolean isSimplifiedChineseEdition(String editionCode) {
        return editionCode.startsWith("s");
    }

    public static boolean isTraditionalChineseEdition(String editionCode) {
        return editionCode.startsWith("t");
    }

    /**
     * True for any non-system descriptor code, ignoring case, whether its file is present, missing
     * or internet-only.
     */
    public static boolean isValidEditionCode(String editionCode) {
        boolean isValidEdition = false;
        MyDB objDB = MyDB.getDB();
        List<MyDBobj> dbObjs = objDB.getDbObjs();
        for (MyDBobj obj : dbObjs) {
            if (!obj.isSystemFile() && editionCode.equalsIgnoreCase(obj.code)) {
                isValidEdition = true;
                break;
            }
        }
        return isValidEdition;
    }

    /**
     * Opens a database read-write, records it in dbList under code and applies the table or index
     * statements for its kind. When the open throws and isRetryAction is false, it logs and
     * returns null. When isRetryAction is true the failure is not logged; the method goes on with
     * a null database, stores null under code, the statement loops absorb the resulting errors,
     * and null is returned so addDB can try again.
     */
    private SQLiteDatabase openDB(String code, String targetFilename,
            boolean isRetryAction) {
        SQLiteDatabase myDB = null;
        try {
            myDB = SQLiteDatabase.openDatabase(targetFilename, null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception _ex) {
            if (isRetryAction == false) {
                AxDebug.fix(TAG, "Open DB error [Fr]db[To]" + targetFilename
                        + "_" + _ex);
                return null;
            }
        }
        // The patch letter marks the step reached and is shown in the error log if that step
        // throws.
        String patch = null;
        try {
            patch = "B";
            dbList.put(code, myDB);
            if (code.equals(USER_FILE)) {
                patch = "C";
                createChurchTableAndIndex(myDB);
            } else {
                patch = "D";
                createBibleIndex(myDB);
            }
        } catch (Exception ex) {
            AxDebug.fix(TAG, "Error on open database [" + targetFilename + "]"
                    + patch + " " + ex);
        }
        return myDB;
    }

    /**
     * Drops and recreates every index of a descriptor whose state is "D" and whose file exists,
     * using SQL_CHURCH_CREATE for the personal-data entry and SQL_EDITION_CREATE otherwise; table
     * statements are skipped. Returns "" when all went well or nothing was done, otherwise a
     * comma-terminated list of failed index names, or the short name in brackets when the file
     * could not be opened. StrictMode is relaxed for the disk writes.
     */
    public static String rebuildEdition(MyDBobj dbObj) {
        synchronized (objectLock) {
            String errorMessage = "";
            if (dbObj.state.equals("D")) {
                String sourceFilename = dbObj.fileName + ".db";
                String targetFilename = getDbPath() + "/" + sourceFilename;
                File afile = new File(targetFilename);
                if (afile.exists()) {
                    AxDebug.debug(TAG, dbObj.fileName + " " + dbObj.state
                            + "(Exists)");
                    StrictMode.ThreadPolicy diskPermitted = StrictMode
                            .allowThreadDiskWrites();
                    try {
                        SQLiteDatabase myDB = SQLiteDatabase.openDatabase(
                                targetFilename, null,
                                SQLiteDatabase.OPEN_READWRITE);
                        String[] arrayOfString;
                        if (dbObj.code.equals(USER_FILE)) {
                            arrayOfString = SQL_CHURCH_CREATE;
                        } else {
                            arrayOfString = SQL_EDITION_CREATE;
                        }
                        int i = 0;
                        int j = arrayOfString.length;
                        while (i < j) {
                            String sql = arrayOfString[i];
                            if (!sql.contains(CREATE_TABLE_IF_NOT_EXISTS)) {
                                String dropSql = null;
                                // The unique form is checked first because its text does not
                                // contain the plain CREATE INDEX IF NOT EXISTS prefix, so the
                                // plain replace would leave it unchanged.
                                if (sql.contains(CREATE_UNIQUE_INDEX_IF_NOT_EXISTS)) {
                                    dropSql = sql
                                            .replace(
                                                    CREATE_UNIQUE_INDEX_IF_NOT_EXISTS,
                                                    DROP_INDEX);
                                } else {
                                    dropSql = sql.replace(
                                            CREATE_INDEX_IF_NOT_EXISTS,
                                            DROP_INDEX);
                                }
                                // For "CREATE INDEX IF NOT EXISTS 'Words1' ON 'Words' (Key ASC)"
                                // the drop text is "DROP INDEX 'Words1' ON ...", the name taken is
                                // Words1, and the statement run is "DROP INDEX 'Words1'", cut just
                                // before " ON ".
                                int onPos = dropSql.indexOf(" ON ");
                                // 12 also skips the quote that opens the index name
                                String indexName = dropSql
                                        .substring(
                                                dropSql.indexOf(DROP_INDEX)
                                                        + 12,
                                                onPos).replace("'", "");
                                String dropOnlySql = dropSql.substring(0, onPos);
                                // A failed drop is ignored, as when the index did not exist; only
                                // a failed create is reported.
                                try {
                                    myDB.execSQL(dropOnlySql);
                                } catch (Exception e) {
                                }
                                try {
                                    myDB.execSQL(sql);
                                } catch (Exception e) {
                                    errorMessage = errorMessage + indexName
                                            + ",";
                                }
                            }
                            i++;
                        }
                        myDB.close();
                    } catch (Exception e) {
                        errorMessage = errorMessage + "["
                                + dbObj.shortName
                                + "],";
                    } finally {
                        StrictMode.setThreadPolicy(diskPermitted);
                    }

                } else {
                    AxDebug.warn(TAG, "ERROR: Not exist " + dbObj.fileName
                            + " " + dbObj.state);
                }
            }
            return errorMessage;
        }
    }

    /**
     * Chooses and saves a default edition: the first edition found on disk, overridden by the
     * first local non-system descriptor whose language equals the prefLang preference, ignoring
     * case. The cache is cleared so getDefaultEditionCode rereads it; if both steps yield "", ""
     * is saved and that method later falls back to the first edition or tc.
     */
    public static void setDefaultEditionCode(Context context) {
        String firstEdition = updateDbStatusAndGetFirstEditionCode(context,
                false);
        String defaultMyBibleLang = AxTools.getPrefStr("prefLang", "");
        if (!defaultMyBibleLang.equals("")) {
            MyDB myDB = MyDB.getDB();
            List<MyDBobj> dbObjs = myDB.getDbObjs();
            String sameLangEdition = "";
            for (MyDBobj obj : dbObjs) {
                if (!obj.isSystemFile()
                        && (obj.isZip() || obj.isDB())
                        && obj.getLang().equalsIgnoreCase(defaultMyBibleLang)) {
                    sameLangEdition = obj.code;
                    break;
                }
            }
            if (!sameLangEdition.equals("")) {
                firstEdition = sameLangEdition;
            }
        }
        MyBasePref.setString(context, R.string.bxKeyDefaultEdition,
                firstEdition);
        MyDB.clearDefaultEditionCode();
    }

    /**
     * Sets each descriptor's state from the files present and returns the first edition already on
     * disk. The descriptor list is built on first use. Unless forced, a known first edition is
     * returned without scanning. Otherwise each non-internet descriptor whose .db file is absent
     * is extracted from its asset zip when one exists, ending in state "D" if the file then exists
     * or "Z" if not, and "M" when there is no asset; a file already present gives "D".
     */
    public static String updateDbStatusAndGetFirstEditionCode(Context con,
            boolean isForcedUpdate) {
        {
            String method = TAG;
            AxDebug.info(method, "dbPath=" + getDbPath());
        }
        // When the app's database version differs from the DB_VERSION preference, the bible_cht_tc
        // file is treated as outdated and extracted again even though it exists; the preference is
        // updated only after the tc asset is found, so a missing asset repeats the check next
        // time.
        int lastFixDBVersion = AxTools.getPrefInt("DB_VERSION", 0);
        int newestDBVersion = MyApp.getAppDBVersion(con);
        boolean isDifferentDBVersion = (newestDBVersion != lastFixDBVersion);
        if (isDifferentDBVersion) {
            String method = TAG;
            AxDebug.warn(method, "DB Version not same");
        }

        List<MyDBobj> dbObjs = MyDB.dbObjs;
        if (dbObjs.size() == 0) {
            MyDB.getDB().createDBobj();
        }
        if (!isForcedUpdate && !_firstExistEditionCode.equals("")) {
            // edition states are already set
            return _firstExistEditionCode;
        }
        for (Iterator<MyDBobj> i = dbObjs.iterator(); i.hasNext();) {
            MyDBobj obj = i.next();
            if (obj.state.equals("I")) {
                // internet editions have no local file
                continue;
            }
            String targetFilename = getDbPath() + "/" + obj.fileName + ".db";
            File targetFile = new File(targetFilename);
            boolean fileNotExistsOrOldVersion = !targetFile.exists()
                    || (obj.fileName.equalsIgnoreCase("bible_cht_tc") && isDifferentDBVersion);
            if (fileNotExistsOrOldVersion) {
                boolean localZipFileExists = false;
                try {
                    // A missing Resources object ends the whole process here rather than
                    // continuing the scan.
                    if (con.getResources() == null) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    String sourceFilenameInZipFormat = assetPath + "/"
                            + obj.fileName + ".db" + ".zip";
                    // Opening and closing the asset stream only tests that the zip exists; an
                    // IOException leaves localZipFileExists false.
                    InputStream tempInputStream = con.getAssets().open(
                            sourceFilenameInZipFormat);
                    tempInputStream.close();
                    localZipFileExists = true;
                } catch (IOException be) {
                }
                if (localZipFileExists) {
                    AxDebug.info(TAG, "NotFind(GetFromZip):"
                            + targetFile.getAbsolutePath());
                    String sourceFilename = obj.fileName + ".db";
                    copyZipFromAsset(con, sourceFilename);
                    targetFilename = getDbPath() + "/" + sourceFilename;
                    targetFile = new File(targetFilename);
                    if (targetFile.exists()) {
                        // A freshly extracted file gets state "D" and its indexes rebuilt at once.
                        obj.state = "D";
                        rebuildEdition(obj);
                    } else {
                        obj.state = "Z";
                    }
                    if (obj.fileName.equalsIgnoreCase("bible_cht_tc")) {
                        if (newestDBVersion != lastFixDBVersion) {
                            AxTools.setPrefInt("DB_VERSION", newestDBVersion);
                        }
                    }
                } else {
                    AxDebug.info(TAG, "NotFind(Miss):"
                            + targetFile.getAbsolutePath());
                    obj.state = "M";
                }
            } else {
                AxDebug.info(TAG, "File Exists:" + targetFile.getAbsolutePath());
                obj.state = "D";
                // Only a file already present when scanned can become _firstExistEditionCode, and
                // only the first such one in list order.
                if (_firstExistEditionCode.equals("")) {
                    _firstExistEditionCode = obj.code;
                }
            }
        }
        {
            String method = TAG;
            AxDebug.debug(method, "firstExistEditionCode:"
                    + _firstExistEditionCode);
        }
        return _firstExistEditionCode;
    }

    /**
     * Releases and closes every cached database whose key equals a descriptor code, then empties
     * dbList, so the next getEditionDB reopens through addDB; getRecords calls it when a query
     * returns no cursor.
     */
    public void closeAllDatabase() {
        List<MyDBobj> dbObjs = getDbObjs();
        for (MyDBobj obj : dbObjs) {
            SQLiteDatabase db = dbList.get(obj.code);
            if (db != null) {
                SQLiteClosable sqlClosable = db;
                sqlClosable.releaseReference();
                sqlClosable.close();
                AxDebug.debug(this, "Close Database:" + obj.code);
            }
        }
        dbList.clear();
    }

    /**
     * Marks a MyVerse row deleted by MsgID and stamps ModifiedDate; IsSync is left as it was.
     */
    public boolean deleteMyVerseRecord(long msgID) {
        String sql = " UPDATE " + TABLE_MYVERSE + " SET " + FIELD_LastAction
                + "='D', " + FIELD_ModifiedDate + "='" + getCurrentTime()
                + "' WHERE " + FIELD_MsgID + "=" + msgID;
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        return doSqlLoop(sqlDB, sql);
    }

    /**
     * Soft-deletes the note and removes its attachment rows outright. The attachment delete runs
     * even when the note update failed, and the result is true only when both statements
     * succeeded.
     */
    public boolean deleteNotepad(long msgID) {
        String sql = " UPDATE " + TABLE_NOTEPAD + " SET " + FIELD_LastAction
                + "='D', " + FIELD_ModifiedDate + "='" + getCurrentTime()
                + "' WHERE " + FIELD_MsgID + "=" + msgID;
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        boolean isDone = doSqlLoop(sqlDB, sql);
        isDone = deleteNotepadFilesByMsgID(msgID) && isDone;
        return isDone;
    }

    /**
     * Deletes one attachment row outright by its DataID.
     */
    public boolean deleteNotepadFiles(long dataID) {
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        String sql = " DELETE FROM " + TABLE_NOTEPAD + "Files WHERE "
                + FIELD_DataID + "=" + dataID;
        return doSqlLoop(sqlDB, sql);
    }

    /**
     * Soft-deletes a Star row by MsgID; the result of doSqlLoop is discarded, so callers get no
     * failure signal.
     */
    public void deleteStarRecord(long msgID) {
        AxDebug.debug(TAG, "deleteStarRecordByMsgID");
        String sql = " UPDATE " + TABLE_STAR + " SET " + FIELD_LastAction
                + "='D', " + FIELD_ModifiedDate + "='" + getCurrentTime()
                + "' WHERE " + FIELD_MsgID + "=" + msgID;
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        doSqlLoop(sqlDB, sql);
    }

    /**
     * Long names of every descriptor that is neither the personal-data entry nor internet-only,
     * whether or not its file is present.
     */
    public String[] getAllNonInternetEditionList() {
        List<String> returnList = new ArrayList<String>();
        List<MyDBobj> dbObjs = getDbObjs();
        for (Iterator<MyDBobj> i = dbObjs.iterator(); i.hasNext();) {
            MyDBobj obj = i.next();
            if (!obj.isSystemFile() && !obj.isNet()) {
                returnList.add(obj.longName);
            }
        }
        return returnList.toArray(new String[returnList.size()]);
    }

    public String getBookAbbrev(MyEBCV _ebcv) {
        return getBookAbbrev(_ebcv.edition, _ebcv.bookNbr);
    }

    public String getBookName(MyEBCV _ebcv) {
        return getBookName(_ebcv.edition, _ebcv.bookNbr);
    }

    /**
     * Finds a book's name and abbreviation by number in the cached list for the edition; an
     * unknown number is logged and the first book's record is returned instead.
     */
    public ContentValues getBooksRecord(String _bibleEdition, int _bookNbr) {
        List<ContentValues> records = getBooksRecords(_bibleEdition);
        Iterator<ContentValues> i = records.iterator();
        while (i.hasNext()) {
            ContentValues c = i.next();
            if (c.getAsInteger(FIELD_BookNbr).equals(_bookNbr)) {
                return c;
            }
        }
        Log.e(TAG, "Miss book number " + _bookNbr + " in " + _bibleEdition);
        return records.get(0);
    }

    /**
     * Builds, or reuses, the list of books for an edition from the static tables, choosing the
     * traditional, simplified or English table by the descriptor's script. The cache is rebuilt
     * whenever the code differs from the last one, even between codes of one language such as tc
     * and tci. The row count comes from BOOKS_CHT, so each table is read for that many rows.
     */
    public List<ContentValues> getBooksRecords(String _edition) {
        if (lastEdition == null || bookRecords == null
                || !_edition.equals(lastEdition) || bookRecords.size() == 0) {
            lastEdition = _edition;
            bookRecords = new ArrayList<ContentValues>();
            MyDB db = getDB();
            MyDBobj obj = db.getDBobj(_edition);
            String[][] books;
            if (obj.isTraditionalChinese()) {
                books = BxConst.BOOKS_CHT;
            } else if (obj.isSimplifiedChinese()) {
                books = BxConst.BOOKS_CHS;
            } else {
                books = BxConst.BOOKS_ENG;
            }
            for (int i = 0; i < BxConst.BOOKS_CHT.length; i++) {
                ContentValues c = new ContentValues();
                c.put(FIELD_BookNbr, Integer.parseInt(books[i][0]));
                c.put(FIELD_Name, books[i][1]);
                c.put(FIELD_Abbrev, books[i][2]);
                bookRecords.add(c);
            }
        }
        return bookRecords;
    }

    /**
     * Returns the descriptor whose code equals the argument ignoring case; an unknown code is
     * logged and then throws a RuntimeException, which the name, state and language helpers pass
     * on.
     */
    public MyDBobj getDBobj(String code) {
        List<MyDBobj> dbObjs = getDbObjs();
        for (Iterator<MyDBobj> i = dbObjs.iterator(); i.hasNext();) {
            MyDBobj obj = i.next();
            if (obj.code.equalsIgnoreCase(code)) {
                return obj;
            }
        }

        String t = "missEditionCode_" + code + "#";
        AxDebug.fix(TAG, t);
        throw new RuntimeException("SYSTEM ERROR: Can't find [" + code + "]");
    }

    /**
     * Returns the shared descriptor list itself, building it first when it is empty.
     */
    public List<MyDBobj> getDbObjs() {
        List<MyDBobj> dbObjs = MyDB.dbObjs;
        if (dbObjs.size() == 0) {
            MyDB.getDB().createDBobj();
        }
        return dbObjs;
    }

    /**
     * Returns an open database for an edition, opening it through addDB when nothing is cached
     * under the lower-cased code. A cached but closed database is reopened up to three times with
     * 2-second pauses, so this can block about six seconds; a successful reopen replaces the map
     * entry. A NullPointerException, as when addDB returned null, is logged with the step letter
     * and null is returned.
     */
    public SQLiteDatabase getEditionDB(String in_edition) {
        SQLiteDatabase db = dbList.get(in_edition.toLowerCase(Locale.US));
        if (db == null) {
            db = addDB(in_edition);
        }
        String patch = "A";
        try {
            if (db.isOpen()) {
                return db;
            }
            patch = "B";
            String sourceEditionCode = getEditionFilenameWithExt(in_edition);
            String sourceFilename = "";
            patch = "C";
            sourceFilename = sourceEditionCode + ".db";
            patch = "D";
            String targetFilename = getDbPath() + "/" + sourceFilename;
            patch = "E";
            for (int i = 0; i < 3; i++) {
                try {
                    db = SQLiteDatabase.openDatabase(targetFilename, null,
                            SQLiteDatabase.OPEN_READWRITE);
                    dbList.put(in_edition.toLowerCase(Locale.US), db);
                } catch (Exception ex) {
                    db = null;
                }
                if (db != null) {
                    return db;
                }
                Thread.sleep(2000L);
            }
        } catch (NullPointerException e) {
            AxDebug.fix(this, "Null[" + in_edition + "]" + patch);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
        return db;
    }

    /**
     * Distinct Type and Key pairs from the edition's Subject table, sorted by both.
     */
    public List<ContentValues> getHotVerseRecords(String _edition) {
        String sql = " SELECT DISTINCT " + FIELD_Type + ", " + FIELD_Key
                + " FROM Subject ORDER BY " + FIELD_Type + ", " + FIELD_Key
                + " ";
        return getRecords(_edition, sql);
    }

    /**
     * Returns the row with the highest id in a table, which the insert methods treat as the row
     * they just added. GTask lives in another database reached through TxContentProvider and uses
     * _id; every other table is in the personal-data file and uses MsgID. An empty table gives
     * null, as does a second query that finds nothing.
     */
    public ContentValues getLastInsertRecord(String tableName,
            Context _context) {
        String idName;
        SQLiteDatabase db;
        if (tableName.equalsIgnoreCase("GTask")) {
            if (_context == null) {
                AxDebug.fix(TAG, "NO context in getLastInsertRecord");
            }
            db = TxContentProvider.getGTaskDbDatabase(_context);
            idName = "_id";
        } else {
            db = getEditionDB(USER_FILE);
            idName = FIELD_MsgID;
        }
        String sql = "SELECT " + idName + " from " + tableName + " ORDER BY "
                + idName + " DESC limit 1";
        Cursor c = db.rawQuery(sql, null);
        long _id = 0;
        if ((c != null) && c.moveToFirst()) {
            _id = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }
        if (_id == 0) {
            return null;
        }
        sql = " SELECT * FROM " + tableName + " Where " + idName + " = " + _id
                + " ORDER BY " + idName + "";
        List<ContentValues> r;
        if (tableName.equalsIgnoreCase("GTask")) {
            c = db.rawQuery(sql, null);
            r = cursor2ContentValues(c, sql);
        } else {
            // GTask rows are converted directly because getRecords only reaches the edition
            // databases and the personal-data file.
            r = getRecords(USER_FILE, sql);
        }
        if (r.size() < 1) {
            return null;
        }
        ContentValues cv = r.get(0);
        return cv;
    }

    public ContentValues getMyVerseLastRecord() {
        return getLastInsertRecord(TABLE_MYVERSE, mContext);
    }

    public long getMyVerseMsgID(String globalID) {
        return getMsgID(TABLE_MYVERSE, globalID);
    }

    /**
     * Non-deleted MyVerse rows of one Type and Key, newest Date first; both values are escaped by
     * sqlText.
     */
    public List<ContentValues> getMyVerseRecords(String _type, String _key) {
        String sql = " SELECT "
                + FIELD_Type
                + ", "
                + FIELD_Key
                + ", "
                + FIELD_Edition
                + ", "
                + FIELD_Date
                + ",  "
                + FIELD_BookNbr
                + ", "
                + FIELD_ChapterNbr
                + ", "
                + FIELD_VerseNbr
                + ", "
                + FIELD_Content
                + ", "
                + FIELD_LastAction
                + ", "
                + FIELD_IsSync
                + " " + " FROM " + TABLE_MYVERSE + " WHERE " + FIELD_Type + "="
                + sqlText(_type) + " AND " + FIELD_Key + "=" + sqlText(_key) + " "
                + " AND LastAction<>'D' " + " ORDER BY " + FIELD_Type + ", "
                + FIELD_Key + ", " + FIELD_Date + " DESC ";

        return getRecords(USER_FILE, sql);
    }

    /**
     * Every MyVerse row, deleted ones included, most recently modified first.
     */
    public List<ContentValues> getMyVerseRecordsByDate() {
        String sql = " SELECT * FROM " + TABLE_MYVERSE + " ORDER BY "
                + FIELD_ModifiedDate + " DESC ";
        return getRecords(USER_FILE, sql);
    }

    /**
     * Rows with IsSync 'N', deleted ones included, so LastAction tells a sync whether each was
     * added ('A'), changed ('U') or removed ('D').
     */
    public List<ContentValues> getMyVerseRecordsNotSync() {
        String sql = " SELECT " + FIELD_Type + ", " + FIELD_Key + ", "
                + FIELD_Date + ",  " + FIELD_Edition + ", " + FIELD_BookNbr
                + ", " + FIELD_ChapterNbr + ", " + FIELD_VerseNbr + ", "
                + FIELD_LastAction + " FROM " + TABLE_MYVERSE + " "
                + " WHERE " + FIELD_IsSync + "='N' ORDER BY " + FIELD_IsSync
                + " ";
        return getRecords(USER_FILE, sql);
    }

    /**
     * Distinct Type and Key pairs of non-deleted MyVerse rows.
     */
    public List<ContentValues> getMyVerseRecordsTypeKey() {
        String sql = " SELECT DISTINCT " + FIELD_Type + ", " + FIELD_Key
                + " FROM " + TABLE_MYVERSE + " " + " WHERE " + FIELD_LastAction
                + "<>'D' " + " ORDER BY " + FIELD_Type + ", " + FIELD_Key + " ";
        return getRecords(USER_FILE, sql);
    }

    /**
     * Lists the MsgIDs of notes whose Content equals that of an earlier note in the list, which is
     * ordered newest ModifiedDate first, so the newest of each group of equal notes stays out of
     * the result. For three equal notes A, B, C in that order the result is [B, C]; B is then
     * skipped as an outer item because it is already listed. Color -1 reads every row, deleted
     * ones included.
     */
    public ArrayList<Integer> getNotepadDuplicationList(int color) {
        List<ContentValues> allCV = getDB().getNotepadRecordByColorAndDate(
                color);
        ArrayList<Integer> duplication = new ArrayList<Integer>();
        for (int i = 0; i < allCV.size(); i++) {
            Integer msgID_1 = allCV.get(i).getAsInteger(
                    MyDB.FIELD_MsgID);
            String content_1 = allCV.get(i).getAsString(
                    MyDB.FIELD_Content);
            if (duplication.contains(msgID_1)) {
                continue;
            }
            for (int j = i + 1; j < allCV.size(); j++) {
                String content_2 = allCV.get(j).getAsString(
                        MyDB.FIELD_Content);
                Boolean isEqual = content_1.contentEquals(content_2);
                if (isEqual) {
                    duplication.add(allCV.get(j).getAsInteger(
                            MyDB.FIELD_MsgID));
                }
            }
        }
        return duplication;
    }

    /**
     * Attachment payloads of a note: DataID with either the full BigData or the SmallData
     * thumbnail blob, so only the requested blob is read.
     */
    public List<ContentValues> getNotepadImages(long msgID, boolean isBigData) {
        String sql = isBigData ? (" SELECT DataID, BigData FROM "
                + TABLE_NOTEPAD + "Files WHERE " + FIELD_MsgID + "=" + msgID + " "
                + " ORDER BY MsgID ")
                : (" SELECT DataID, SmallData FROM " + TABLE_NOTEPAD + "Files "
                        + " WHERE " + FIELD_MsgID + "=" + msgID + " "
                        + " ORDER BY MsgID ");
        return getRecords(USER_FILE, sql);
    }

    /**
     * One attachment row with all its columns.
     */
    public List<ContentValues> getNotepadImagesByDataID(long dataID) {
        String sql = " SELECT * FROM " + TABLE_NOTEPAD + "Files WHERE "
                + FIELD_DataID + "=" + dataID + " " + " ORDER BY " + FIELD_DataID
                + " ";
        return getRecords(USER_FILE, sql);
    }

    public int getNotepadJustInsertImageID() {
        // images not yet attached to a note carry MsgID -1
        String sql = " SELECT " + FIELD_DataID + " FROM " + TABLE_NOTEPAD
                + "Files WHERE " + FIELD_MsgID + "=-1 " + " ORDER BY "
                + FIELD_DataID + " ";

        // The lowest DataID among unattached images is returned, or -1 when there is none;
        // updateNotepadImageMsgID later gives such a row its note's MsgID.
        List<ContentValues> r = getRecords(USER_FILE, sql);
        if (r.size() > 0) {
            ContentValues cv = r.get(0);
            return cv.getAsInteger(FIELD_DataID);
        }
        return -1;
    }

    public ContentValues getNotepadLastRecord() {
        return getLastInsertRecord(TABLE_NOTEPAD, mContext);
    }

    public long getNotepadMsgID(String globalID) {
        return getMsgID(TABLE_NOTEPAD, globalID);
    }

    /**
     * With color -1 every note is returned, deleted ones included; any other color returns only
     * non-deleted notes of that color, most recently modified first.
     */
    public List<ContentValues> getNotepadRecordByColorAndDate(int color) {
        String sql = " SELECT * FROM " + TABLE_NOTEPAD + " "
                + (color == -1 ? "" : (" WHERE " + FIELD_LastAction + "<>'D' AND "
                        + FIELD_Color + "=" + color)) + " ORDER BY "
                + FIELD_ModifiedDate + " DESC";
        return getRecords(USER_FILE, sql);
    }

    /**
     * All notes, deleted ones included, most recently modified first.
     */
    public List<ContentValues> getNotepadRecordByDate() {
        String sql = " SELECT * FROM " + TABLE_NOTEPAD + " ORDER BY "
                + FIELD_ModifiedDate + " DESC";
        return getRecords(USER_FILE, sql);
    }

    /**
     * Non-deleted notes carrying the given EventID, escaped by sqlText.
     */
    public List<ContentValues> getNotepadRecordByEventID(String _eventID) {
        String sql = " SELECT * FROM " + TABLE_NOTEPAD + " "
                + " WHERE LastAction<>'D' AND EventID=" + sqlText(_eventID) + " ORDER BY "
                + FIELD_EventID + " ";
        return getRecords(USER_FILE, sql);
    }

    /**
     * The note with this MsgID unless it is marked deleted.
     */
    public List<ContentValues> getNotepadRecordByMsgID(long _MsgID) {
        String sql = " SELECT * FROM " + TABLE_NOTEPAD + " " + " WHERE "
                + FIELD_LastAction + "<>'D' AND " + FIELD_MsgID + "=" + _MsgID
                + " ORDER BY " + FIELD_MsgID + " ";
        return getRecords(USER_FILE, sql);
    }

    /**
     * Non-deleted notes of type PIN or PIN_LOCK, most recently modified first.
     */
    public List<ContentValues> getNotepadRecordByPin() {
        String sql = " SELECT * FROM " + TABLE_NOTEPAD + " " + " WHERE "
                + FIELD_LastAction + "<>'D' AND (" + FIELD_Type + "='"
                + NOTEPAD_TYPE_PIN + "' OR " + FIELD_Type + "='"
                + NOTEPAD_TYPE_PIN_LOCK + "' ) ORDER BY " + FIELD_ModifiedDate
                + " DESC ";
        return getRecords(USER_FILE, sql);
    }

    /**
     * Key, Tag and TagValue rows of the Obj table with Tag >= 0; an empty keyword returns them
     * all, otherwise only keys containing the cleaned keyword.
     */
    public List<ContentValues> getObjectRecords(String _keyword,
            String _edition) {
        String sql = _keyword.equals("") ? (" SELECT " + FIELD_Key + ", "
                + "Tag, " + "TagValue " + " FROM Obj " + " WHERE Tag >= 0 ")
                : (" SELECT " + FIELD_Key + ", " + "Tag, " + "TagValue "
                        + " FROM Obj " + " WHERE Tag >= 0 AND "
                        + FIELD_Key + " LIKE '%%"
                        + cleanLikeWord(_keyword) + "%%'");
        return getRecords(_edition, sql);
    }

    /**
     * Returns 31 random Subject rows with their verse text and book abbreviation. The LEFT JOINs
     * keep a Subject row even when no Scripture or Books row matches; its Content or Abbrev is
     * then null.
     */
    public List<ContentValues> getRandomVerse(String edition) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT Subject." + FIELD_Type + ", Subject." + FIELD_Key
                + ", ");
        sb.append(" Books." + FIELD_Abbrev + ", Subject." + FIELD_BookNbr
                + ", Subject." + FIELD_ChapterNbr + ", Subject."
                + FIELD_VerseNbr + ", ");
        sb.append(" Scripture." + FIELD_Content + " ");
        sb.append(" FROM Subject ");
        sb.append(" LEFT JOIN Scripture ON Subject." + FIELD_BookNbr
                + "=Scripture." + FIELD_BookNbr + " AND Subject."
                + FIELD_ChapterNbr + "=Scripture." + FIELD_ChapterNbr + " AND Subject."
                + FIELD_VerseNbr + "=Scripture." + FIELD_VerseNbr + " ");
        sb.append(" LEFT JOIN Books ON Subject." + FIELD_BookNbr + "="
                + "Books." + FIELD_BookNbr + " ");
        sb.append("  ORDER BY RANDOM() LIMIT 31 ");
        List<ContentValues> records = getRecords(edition, sb.toString());
        return records;
    }

    /**
     * Text of the verse at ebcv, or of the next verse in the same book when that one is absent,
     * with any prefix up to "|" removed; "" when the edition is not ready or no row is found.
     */
    public String getScriptureContent(MyEBCV ebcv) {
        if (!isReadyToUseEditionCodeOrSystemFile(ebcv.edition)) {
            return "";
        }
        List<ContentValues> records = getScriptureRecords(ebcv, 1);
        if (records.size() > 0) {
            return getRecordContent(records.get(0));
        }
        return "";
    }

    /**
     * Searches the verses after begin_ebcv for the given words; when every
     * record found is dropped by notContainList, the search goes on after the
     * last record. begin_ebcv is moved along in that case.
     */
    public List<ContentValues> getScriptureRecords(String[] words,
            boolean isExcludeBegin, MyEBCV begin_ebcv, int maxItemNbr,
            int halfway_bookNbr, List<String> notContainList) {
        // English editions search UContent with space-bounded words; others search Content for
        // plain substrings.
        boolean isEnglish = MyDB.isEnglishEdition(begin_ebcv.edition);
        String cond = "";
        {
            boolean isInit = true;
            // Each non-blank word becomes one condition and the conditions are joined with OR; a
            // word containing & becomes a pair that must both match.
            for (String singleKey : words) {
                if (singleKey.trim().equals("")) {
                    continue;
                }
                if (!isInit) {
                    cond = cond + " OR ";
                }

                isInit = false;
                {
                    String str = singleKey.toUpperCase(Locale.US);

                    AxDebug.debug(TAG, "Search:" + str);
                    // Only the first & splits the word; key1 is the text before it and key2 the
                    // rest.
                    int splitPos = str.indexOf("&");
                    boolean isTwoKeyAnd = splitPos >= 0;
                    if (isTwoKeyAnd) {
                        String key1 = str.substring(0, splitPos);
                        String key2 = str.substring(splitPos + 1, str.length());
                        if (isEnglish) {
                            cond = cond + " (";
                            // An English key ending in S also matches without that S: for LAMBS
                            // the condition tests ' LAMBS ' or ' LAMB '. cleanLikeWord trims the
                            // padding added here, and the spaces written around it inside the
                            // literal make the match whole-word.
                            if (key1.substring(key1.length() - 1, key1.length())
                                    .equals("S")) {
                                String trimedKey1 = " " + key1 + " ";
                                cond = cond + " ( " + FIELD_UContent
                                        + " LIKE '%%"
                                        + " " + cleanLikeWord(trimedKey1)
                                        + " %%' ";
                                cond = cond
                                        + " OR "
                                        + FIELD_UContent
                                        + " LIKE '%%"
                                        + " " + cleanLikeWord(trimedKey1.substring(0,
                                                trimedKey1.length() - 2))
                                        + " %%' ) ";
                            } else {
                                String trimedKey1 = " " + key1 + " ";
                                cond = cond + " ( " + FIELD_UContent
                                        + " LIKE '%%"
                                        + " " + cleanLikeWord(trimedKey1)
                                        + " %%' ) ";
                            }
                            cond = cond + " AND ";
                            if (key2.substring(key2.length() - 1, key2.length())
                                    .equals("S")) {
                                String trimedKey2 = " " + key2 + " ";
                                cond = cond + " ( " + FIELD_UContent
                                        + " LIKE '%%"
                                        + " " + cleanLikeWord(trimedKey2)
                                        + " %%' ";
                                cond = cond
                                        + " OR "
                                        + FIELD_UContent
                                        + " LIKE '%%"
                                        + " " + cleanLikeWord(trimedKey2.substring(0,
                                                trimedKey2.length() - 2))
                                        + " %%' ) ";
                            } else {
                                String trimedKey2 = " " + key2 + " ";
                                cond = cond + " ( " + FIELD_UContent
                                        + " LIKE '%%"
                                        + " " + cleanLikeWord(trimedKey2)
                                        + " %%' ) ";
                            }
                            cond = cond + ") ";
                        } else {
                            // Chinese keys are matched as plain substrings with no plural
                            // handling.
                            cond = cond + " ( " + FIELD_Content + " LIKE '%%"
                                    + cleanLikeWord(key1) + "%%'";
                            cond = cond + " AND " + FIELD_Content + " LIKE '%%"
                                    + cleanLikeWord(key2) + "%%' ) ";
                        }
                    } else {
                        if (!str.equals("")) {
                            if (isEnglish) {
                                if (str.substring(str.length() - 1, str.length())
                                        .equals("S")) {
                                    String trimedStr = " " + str + " ";
                                    cond = cond + " " + FIELD_UContent
                                            + " LIKE '%%"
                                            + " " + cleanLikeWord(trimedStr) + " %%' ";
                                    cond = cond
                                            + " OR "
                                            + FIELD_UContent
                                            + " LIKE '%%"
                                            + " " + cleanLikeWord(trimedStr.substring(
                                                    0, trimedStr.length() - 2))
                                            + " %%' ";
                                } else {
                                    String trimedStr = " " + str + " ";
                                    cond = cond + " " + FIELD_UContent
                                            + " LIKE '%%"
                                            + " " + cleanLikeWord(trimedStr)
                                            + " %%' ";
                                }
                            } else {
                                cond = cond + " " + FIELD_Content + " LIKE '%%"
                                        + cleanLikeWord(str) + "%%' ";
                            }
                        }
                    }
                }
            }
        }
        String condSql;
        // Without any usable word no text condition is added, so every verse in range matches.
        if (cond.equals("")) {
            condSql = "";
        } else {
            condSql = " AND (" + cond + ") ";
        }
        // Ten times the wanted count is fetched so rows can be dropped by the not-contain filter,
        // e.g. maxItemNbr 20 gives LIMIT 200.
        int takeItemNbr = maxItemNbr * 10;
        List<ContentValues> list;
        while (true) {
            String sql = " SELECT " + "Scripture." + FIELD_BookNbr + ", "
                    + "Books." + FIELD_Abbrev + ", " + "Scripture." + FIELD_ChapterNbr
                    + ", " + "Scripture." + FIELD_VerseNbr + ",  "
                    + "Scripture." + FIELD_Content
                    + (isEnglish ? ", Scripture." + FIELD_UContent : "");
            // The range covers books after the begin book up to halfway_bookNbr, plus later verses
            // of the begin book: later chapters, or the begin chapter from the begin verse on,
            // excluding it when isExcludeBegin is set. Begin 40:5:10 excluded with halfway 42 thus
            // takes 40:5:11 onward, 40:6 onward and books 41 and 42.
            sql = sql
                    + String.format(
                            " FROM Scripture, Books WHERE (("
                                    + "Scripture."
                                    + FIELD_BookNbr
                                    + ">%d AND "
                                    + "Scripture."
                                    + FIELD_BookNbr
                                    + "<=%d) OR "
                                    + "  ("
                                    + "Scripture."
                                    + FIELD_BookNbr
                                    + "=%d AND (("
                                    + "Scripture."
                                    + FIELD_ChapterNbr
                                    + "=%d AND " + "Scripture." + FIELD_VerseNbr
                                    + "%s%d) OR " + "Scripture."
                                    + FIELD_ChapterNbr + ">%d))) " + condSql
                                    + " AND ("
                                    + "Scripture."
                                    + FIELD_BookNbr
                                    + "="
                                    + "Books."
                                    + FIELD_BookNbr
                                    + ") "
                                    + " ORDER BY "
                                    + "Scripture."
                                    + FIELD_BookNbr
                                    + ", "
                                    + "Scripture."
                                    + FIELD_ChapterNbr
                                    + ", "
                                    + "Scripture."
                                    + FIELD_VerseNbr
                                    + "  LIMIT %d",
                            begin_ebcv.bookNbr,
                            halfway_bookNbr,
                            begin_ebcv.bookNbr,
                            begin_ebcv.chapterNbr,
                            (isExcludeBegin ? ">" : ">="),
                            begin_ebcv.verseNbr,
                            begin_ebcv.chapterNbr,
                            takeItemNbr);
            AxDebug.debug(TAG, sql);
            list = getRecords(begin_ebcv.edition, sql);
            int listSize = list.size();
            if (listSize == 0) {
                return list;
            }
            MyEBCV itemEbcv = new MyEBCV();
            {
                // position of the last record found
                ContentValues c = list.get(list.size() - 1);
                itemEbcv.edition = begin_ebcv.edition;
                itemEbcv.bookNbr = c.getAsInteger(FIELD_BookNbr);
                itemEbcv.chapterNbr = c.getAsInteger(FIELD_ChapterNbr);
                itemEbcv.verseNbr = c.getAsInteger(FIELD_VerseNbr);
            }
            // A row survives the not-contain filter only when, after every listed phrase is
            // removed from its text, one of the search words still appears in it; English rows
            // remove the phrases with surrounding spaces from UContent.
            if (notContainList != null && notContainList.size() > 0) {
                if (isEnglish) {
                    Iterator<ContentValues> i = list.iterator();
                    tag: while (i.hasNext()) {
                        String tempStr = i.next().getAsString(
                                MyDB.FIELD_UContent);
                        for (String s : notContainList) {
                            tempStr = tempStr.replace(" " + s + " ", "");
                        }
                        for (String s : words) {
                            if (tempStr.contains(s)) {
                                continue tag;
                            }
                        }
                        i.remove();
                    }
                } else {
                    Iterator<ContentValues> i = list.iterator();
                    tag: while (i.hasNext()) {
                        String tempStr = MyDB.getRecordContent(i.next());
                        for (String s : notContainList) {
                            tempStr = tempStr.replace(s, "");
                        }
                        for (String s : words) {
                            if (tempStr.contains(s)) {
                                continue tag;
                            }
                        }
                        i.remove();
                    }
                }
            }
            if (listSize > 0 && list.size() == 0) {
                MyEBCV.copyEBCV(itemEbcv, begin_ebcv);
                // isExcludeBegin is forced true so the repeated query does not fetch the last row
                // of the previous pass again.
                isExcludeBegin = true;
                continue;
            }
            break;
        }
        // The list is cut from the end down to maxItemNbr rows, keeping the earliest verses.
        if (list.size() > maxItemNbr) {
            for (int i = list.size(); i > maxItemNbr; i--) {
                list.remove(i - 1);
            }
        }
        return list;
    }

    public ContentValues getStarLastRecord() {
        return getLastInsertRecord(TABLE_STAR, mContext);
    }

    public long getStarMsgID(String globalID) {
        return getMsgID(TABLE_STAR, globalID);
    }

    /**
     * The newest non-deleted stars by Date, at most limit rows.
     */
    public List<ContentValues> getStarRecords(int limit) {

        String sql = "SELECT " + FIELD_Date + ", " + FIELD_Edition + ", "
                + FIELD_BookNbr + ",  " + FIELD_ChapterNbr + ", "
                + FIELD_VerseNbr + ", "

                + FIELD_BookAbbrev + ", " + FIELD_Content + ", " + FIELD_Note
                + " FROM " + TABLE_STAR + "  " + " WHERE LastAction<>'D' "
                + " ORDER BY " + FIELD_Date + " DESC " + " LIMIT " + limit;
        return getRecords(MyDB.USER_FILE, sql);
    }

    /**
     * Every star row, deleted ones included, most recently modified first.
     */
    public List<ContentValues> getStarRecordsByDate() {

        String sql = " SELECT * FROM " + TABLE_STAR + " ORDER BY "
                + FIELD_ModifiedDate + " DESC";
        return getRecords(MyDB.USER_FILE, sql);
    }

    /**
     * With limit 1, returns the stars of exactly that verse in that edition; any other limit
     * returns stars from that verse onward within the same book, in verse order, at most limit
     * rows. isIncludeDeleted false drops rows marked 'D'. insertStarRecord uses the limit-1 form
     * with deleted rows included to find an existing row.
     */
    public List<ContentValues> getStarRecordsWithEBCV(MyEBCV _ebcv, int limit,
            boolean isIncludeDeleted) {
        if (limit == 1) {
            String sql = "SELECT " + FIELD_LastAction + ", " + FIELD_Edition
                    + ", " + FIELD_BookNbr + ",  " + FIELD_ChapterNbr + ", "
                    + FIELD_VerseNbr + ", "

                    + FIELD_Content + ", " + FIELD_Note + " FROM "
                    + TABLE_STAR + "  " + " WHERE " + FIELD_Edition + "='"
                    + _ebcv.edition + "' AND " + FIELD_BookNbr + "="
                    + _ebcv.bookNbr + " AND " + FIELD_ChapterNbr + "="
                    + _ebcv.chapterNbr + " AND " + FIELD_VerseNbr + "="
                    + _ebcv.verseNbr
                    + (isIncludeDeleted ? "" : " AND LastAction<>'D' ")
                    + " "
                    + " ORDER BY " + FIELD_BookNbr + ", " + FIELD_ChapterNbr
                    + ", " + FIELD_VerseNbr + " ";
            return getRecords(MyDB.USER_FILE, sql);
        } else {
            String sql = "SELECT " + FIELD_LastAction + ", " + FIELD_Edition
                    + ", " + FIELD_BookNbr + ",  " + FIELD_ChapterNbr + ", "
                    + FIELD_VerseNbr + ", "

                    + FIELD_Content + ", " + FIELD_Note + " FROM "
                    + TABLE_STAR + "  " + " WHERE " + FIELD_Edition + "="
                    + sqlText(_ebcv.edition) + " AND " + FIELD_BookNbr + "="
                    + _ebcv.bookNbr + " AND ((" + FIELD_ChapterNbr + "="
                    + _ebcv.chapterNbr + " AND " + FIELD_VerseNbr + ">="
                    + _ebcv.verseNbr + ") OR (" + FIELD_ChapterNbr + ">"
                    + _ebcv.chapterNbr + "))"
                    + (isIncludeDeleted ? "" : " AND LastAction<>'D' ")
                    + " "
                    + " ORDER BY " + FIELD_BookNbr + ", " + FIELD_ChapterNbr
                    + ", " + FIELD_VerseNbr + " LIMIT " + limit;
            return getRecords(MyDB.USER_FILE, sql);
        }
    }

    /**
     * Like getStarRecordsWithEBCV but matching any edition, so stars placed on the same verse in
     * different editions are all returned.
     */
    public List<ContentValues> getStarRecordsWithoutEdition(MyEBCV _ebcv,
            int limit, boolean isIncludeDeleted) {
        if (limit == 1) {
            String sql = "SELECT " + FIELD_LastAction + ", " + FIELD_Edition
                    + ", " + FIELD_BookNbr + ",  " + FIELD_ChapterNbr + ", "
                    + FIELD_VerseNbr + ", "

                    + FIELD_Content + ", " + FIELD_Note + " FROM "
                    + TABLE_STAR + "  " + " WHERE " + FIELD_BookNbr + "="
                    + _ebcv.bookNbr + " AND " + FIELD_ChapterNbr + "="
                    + _ebcv.chapterNbr + " AND " + FIELD_VerseNbr + "="
                    + _ebcv.verseNbr
                    + (isIncludeDeleted ? "" : " AND LastAction<>'D' ")
                    + " "
                    + " ORDER BY " + FIELD_BookNbr + ", " + FIELD_ChapterNbr
                    + ", " + FIELD_VerseNbr + " ";
            return getRecords(MyDB.USER_FILE, sql);
        } else {
            String sql = "SELECT " + FIELD_LastAction + ", " + FIELD_Edition
                    + ", " + FIELD_BookNbr + ",  " + FIELD_ChapterNbr + ", "
                    + FIELD_VerseNbr + ", "

                    + FIELD_Content + ", " + FIELD_Note + " FROM "
                    + TABLE_STAR + "  " + " WHERE " + FIELD_BookNbr + "="
                    + _ebcv.bookNbr + " AND ((" + FIELD_ChapterNbr + "="
                    + _ebcv.chapterNbr + " AND " + FIELD_VerseNbr + ">="
                    + _ebcv.verseNbr + ") OR (" + FIELD_ChapterNbr + ">"
                    + _ebcv.chapterNbr + "))"
                    + (isIncludeDeleted ? "" : " AND LastAction<>'D' ")
                    + " "
                    + " ORDER BY " + FIELD_BookNbr + ", " + FIELD_ChapterNbr
                    + ", " + FIELD_VerseNbr + " LIMIT " + limit;
            return getRecords(MyDB.USER_FILE, sql);
        }
    }

    /**
     * Non-deleted stars whose Date starts with yyyymm, newest first. hasNote 1 keeps rows with a
     * non-empty Note and 2 rows with an empty one; a NULL Note fails both SQL tests, so it appears
     * only with other values.
     */
    public List<ContentValues> getStarRecordsWithYYYYMM(String yyyymm,
            int hasNote) {
        String cond1 = "";
        switch (hasNote) {
        case 1:
            cond1 = (" AND " + FIELD_Note + "!='' ");
            break;
        case 2:
            cond1 = (" AND " + FIELD_Note + "='' ");
            break;
        default:
            break;
        }
        String sql1 = "SELECT " + FIELD_Date + ", " + FIELD_Edition + ", "
                + FIELD_BookNbr + ",  " + FIELD_ChapterNbr + ", " + FIELD_VerseNbr
                + ", "

                + FIELD_BookAbbrev + ", " + FIELD_Content + ", " + FIELD_Note
                + " FROM " + TABLE_STAR + "  " + " WHERE substr(" + FIELD_Date
                + ",1,6)='" + yyyymm + "' " + cond1 + " " + " AND LastAction<>'D' "
                + " ORDER BY " + FIELD_Date + " DESC";
        List<ContentValues> r = getRecords(MyDB.USER_FILE, sql1);
        return r;
    }

    /**
     * Words table lookup: an exact Key match, or keys containing the word; either way the word
     * first passes through cleanLikeWord, so words over 20 characters are shortened before
     * matching.
     */
    public List<ContentValues> getWordRecords(String _word, String _edition,
            boolean isExactMatch) {

        if (isExactMatch) {
            String sql = "SELECT " + FIELD_Key + ", " + "Content "
                    + " FROM Words " + " WHERE " + FIELD_Key + " = '"
                    + cleanLikeWord(_word) + "' " + " ORDER BY " + FIELD_Key;
            return getRecords(_edition, sql);
        } else {
            String sql = "SELECT " + FIELD_Key + ", " + "Content "
                    + " FROM Words " + " WHERE " + FIELD_Key + " LIKE '%%"
                    + cleanLikeWord(_word) + "%%' " + " ORDER BY " + FIELD_Key
                    + "";
            return getRecords(_edition, sql);
        }
    }

    /**
     * Replaces the whole Subject table of an edition with the given rows inside one transaction,
     * so a failure at any row, including a missing number that cannot be bound, rolls back the
     * delete as well and leaves the old rows. Returns false without touching anything when the
     * database cannot be opened.
     */
    public boolean insertBulkHotVerseRecords(String _bibleEdition,
            List<ContentValues> _values) {
        String insertSQL = " INSERT INTO Subject ("
                + "Type, " + FIELD_Key + ", " + "BookNbr, "
                + "ChapterNbr, " + "VerseNbr" + ") VALUES (?,?,?,?,?" + " ) ";

        SQLiteDatabase sqlDB = getEditionDB(_bibleEdition);
        if (sqlDB == null) {
            return false;
        }
        boolean isSuccess = false;
        SQLiteStatement objStatement = null;
        sqlDB.beginTransaction();
        try {
            sqlDB.delete("Subject", "1", null);
            objStatement = sqlDB.compileStatement(insertSQL);
            for (Iterator<ContentValues> i = _values.iterator(); i.hasNext();) {
                ContentValues c = i.next();
                objStatement.clearBindings();
                objStatement.bindString(1, c.getAsString("Type"));
                objStatement.bindString(2, c.getAsString("Key"));
                objStatement.bindLong(3, c.getAsLong("BookNbr"));
                objStatement.bindLong(4, c.getAsLong("ChapterNbr"));
                objStatement.bindLong(5, c.getAsLong("VerseNbr"));
                objStatement.executeInsert();
            }
            sqlDB.setTransactionSuccessful();
            isSuccess = true;
        } catch (Exception ex) {
            AxDebug.fix(this, ex.getMessage());
        } finally {
            if (objStatement != null) {
                objStatement.close();
            }
            sqlDB.endTransaction();
        }
        return isSuccess;
    }

    /**
     * Adds a MyVerse row marked LastAction 'A' and IsSync 'N'. Empty or null dates become the
     * current time and an empty GlobalID gets a new one from MyApp. Type, Key, Comment and Content
     * are escaped; the dates, GlobalID and edition are placed inside quotes as given.
     */
    public boolean insertMyVerseRecord(String in_GlobalID,
            String in_Date, String in_ModifiedDate, MyEBCV startEBCV,
            String in_Type, String in_Key, String in_Comment,
            String in_Content) {
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        String sqlTemplate = " INSERT INTO "
                + TABLE_MYVERSE
                + " (MsgID, "
                + FIELD_Type + ", "
                + FIELD_Key + ", "
                + FIELD_Date + ", "
                + FIELD_ModifiedDate + ", "
                + FIELD_GlobalID + ", "
                + FIELD_Edition + ", "
                + FIELD_BookNbr + ",  "
                + FIELD_ChapterNbr + ", "
                + FIELD_VerseNbr + ", "
                + FIELD_Comment + ", "
                + FIELD_Content + ", "
                + FIELD_LastAction + ", "
                + FIELD_IsSync
                + ") "
                + " VALUES "
                + " (NULL, "
                + "%s, " + "%s, "
                + "'%s', " // Date
                + "'%s', " // ModifiedDate
                + "'%s', " // GlobalID
                + "'%s', " // Edition
                + "%d, " // BookNbr
                + "%d, " // ChapterNbr
                + "%d, " // VerseNbr
                + "%s, " // Comment
                + "%s, " // Content
                + "'%s', " + "'N') " + "";

        String sql = String.format(Locale.US, sqlTemplate,
                DatabaseUtils.sqlEscapeString(in_Type),
                DatabaseUtils.sqlEscapeString(in_Key),
                in_Date == null || in_Date.equals("") ? getCurrentTime()
                        : in_Date,
                in_ModifiedDate == null || in_ModifiedDate.equals("") ? getCurrentTime()
                        : in_ModifiedDate,
                in_GlobalID == null || in_GlobalID.equals("") ? MyApp.getGlobalID()
                        : in_GlobalID,
                startEBCV.edition,
                startEBCV.bookNbr,
                startEBCV.chapterNbr,
                startEBCV.verseNbr,
                DatabaseUtils.sqlEscapeString(in_Comment),
                DatabaseUtils.sqlEscapeString(in_Content),
                "A");
        return doSqlLoop(sqlDB, sql);
    }

    /**
     * Stores one attachment through ContentValues insert, so the blobs are bound as parameters
     * rather than written into SQL text; Type is saved as the text of the number and the Date
     * column is not set.
     */
    public void insertNotepadImage(long in_MsgID, int _type,
            byte[] in_BigData, byte[] in_SmallData) {
        AxDebug.debug(TAG, "InsertNotepadImage;msgID=" + in_MsgID);
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        ContentValues values = new ContentValues();
        values.put(FIELD_MsgID, in_MsgID);
        values.put(FIELD_Type, String.valueOf(_type));
        values.put(FIELD_BigData, in_BigData);
        values.put(FIELD_SmallData, in_SmallData);
        sqlDB.insert(TABLE_NOTEPAD + "Files", null, values);
        return;
    }

    /**
     * Inserts a note received with a JavaMail message, taking its EventID from the
     * AB-Message-EventID header, then stores each attachment that has data and decodes to a
     * bitmap: the original bytes as BigData and a thumbnail as SmallData. If the note insert
     * fails, no attachment is stored.
     */
    public void insertNotepadRecord(String _GlobalID, int _Color, String _Type,
            String _ModifiedDate, Message _Msg, String _Content,
            List<MyGmailSyncCallback.Attachment> _attachment) {
        String EventID = getMsgHeader(_Msg, "AB-Message-EventID");
        long newMsgID = insertNotepadRecord(_GlobalID, _ModifiedDate, _Type,
                _Color, _Content, EventID);
        if (newMsgID == -1) {
            return;
        }
        for (MyGmailSyncCallback.Attachment a : _attachment) {
            if (a.data != null) {
                Bitmap bit = AxGraphics.getBitmapUponDevicePixels(a.data);
                if (bit == null) {
                    continue;
                }
                Bitmap bitThumb = AxGraphics.getThumbnail(bit);
                insertNotepadImage(newMsgID, a.type, a.data,
                        AxGraphics.bitmapToByte(bitThumb));
            }
        }
    }

    /**
     * Stars a verse with the current time for both dates and a new GlobalID, or updates the
     * existing star for that verse.
     */
    public boolean insertStarRecord(MyEBCV ebcv, String bookAbbrev,
            String gxo, String note) {
        return insertStarRecord(null, "", // Date
                null, // ModifiedDate
                ebcv, bookAbbrev, gxo, note);
    }

    /**
     * Adds a star, or updates the one already on that verse and edition, deleted ones included. An
     * update keeps the old note when in_Note is null, and a star that was deleted is revived under
     * a fresh GlobalID. The update path returns true without checking the statement's result; the
     * insert path returns doSqlLoop's result.
     */
    public boolean insertStarRecord(String in_GlobalID,
            String in_Date, String in_ModifiedDate, MyEBCV ebcv,
            String bookAbbrev, String in_Content, String in_Note) {
        List<ContentValues> r = getStarRecordsWithEBCV(ebcv, 1, true);
        if (r.size() == 0) {
            AxDebug.debug(TAG, "insertStarRecord-No Record");
            String currentTime = getCurrentTime();
            String sqlTemplate = "INSERT INTO "
                    + TABLE_STAR
                    + " (MsgID, " + FIELD_LastAction + ", " + FIELD_Date + ", "
                    + " " + FIELD_ModifiedDate + ", " + FIELD_GlobalID + ", "
                    + FIELD_Edition + ", " + FIELD_BookNbr + ", "
                    + FIELD_BookAbbrev + ", "

                    + " " + FIELD_ChapterNbr + ", " + FIELD_VerseNbr + ", "
                    + FIELD_Content + ", " + FIELD_Note + ") "
                    + " VALUES (NULL, 'A', '%s', '%s', '%s', '%s', %d, '%s', "
                    + "%d, %d, %s, %s)";
            String sql = String.format(
                    Locale.US,
                    sqlTemplate,
                    in_Date == null || in_Date.equals("") ? currentTime
                            : in_Date,
                    in_ModifiedDate == null || in_ModifiedDate.equals("") ? currentTime
                            : in_ModifiedDate,
                    in_GlobalID == null || in_GlobalID.equals("") ? MyApp.getGlobalID()
                            : in_GlobalID,
                    ebcv.edition, ebcv.bookNbr, bookAbbrev, ebcv.chapterNbr,
                    ebcv.verseNbr,
                    (in_Content == null) ? "''" : DatabaseUtils
                            .sqlEscapeString(in_Content),
                    (in_Note != null) ? DatabaseUtils.sqlEscapeString(in_Note)
                            : "''");
            SQLiteDatabase sqlDB = getEditionDB(MyDB.USER_FILE);
            return doSqlLoop(sqlDB, sql);
        } else {
            AxDebug.debug(TAG, "insertStarRecord-1 Record");
            ContentValues c = r.get(0);
            if (in_Note == null) {
                in_Note = c.getAsString(FIELD_Note);
            }
            if (c.getAsString(FIELD_LastAction).equals("D")) {
                updateStarRecord(MyApp.getGlobalID(), in_Date, in_ModifiedDate,
                        ebcv, in_Content, in_Note);
            } else {
                updateStarRecord(in_GlobalID, in_Date, in_ModifiedDate, ebcv,
                        in_Content, in_Note);
            }
        }
        return true;
    }

    /**
     * Rewrites a MyVerse row by MsgID, marking it LastAction 'U' and IsSync 'N' so it is listed
     * again by getMyVerseRecordsNotSync.
     */
    public boolean updateMyVerseRecord(String in_GlobalID, long in_MsgID,
            String in_Date, String in_ModifiedDate, MyEBCV startEBCV,
            String in_Type, String in_Key, String in_Comment,
            String in_Content) {
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        String sql = String.format(
                Locale.US,
                " UPDATE "
                        + TABLE_MYVERSE
                        + " SET "
                        + FIELD_Type + "=%s, "
                        + FIELD_Key + "=%s, "
                        + FIELD_Date + "='%s', "
                        + FIELD_ModifiedDate + "='%s', "
                        + " " + FIELD_GlobalID + "='%s', "
                        + FIELD_Edition + "='%s', "
                        + FIELD_BookNbr + "=%d, "
                        + FIELD_ChapterNbr + "=%d, "
                        + FIELD_VerseNbr + "=%d, "
                        + " " + FIELD_Comment + "=%s, "
                        + FIELD_Content + "=%s, "
                        + FIELD_LastAction + "='U', "
                        + FIELD_IsSync + "='N' "
                        + " WHERE " + FIELD_MsgID + "=%d ",
                DatabaseUtils.sqlEscapeString(in_Type),
                DatabaseUtils.sqlEscapeString(in_Key),
                in_Date == null || in_Date.equals("") ? getCurrentTime()
                        : in_Date,
                in_ModifiedDate == null || in_ModifiedDate.equals("") ? getCurrentTime()
                        : in_ModifiedDate,
                in_GlobalID == null || in_GlobalID.equals("") ? MyApp.getGlobalID()
                        : in_GlobalID, startEBCV.edition, startEBCV.bookNbr,
                startEBCV.chapterNbr, startEBCV.verseNbr,
                DatabaseUtils.sqlEscapeString(in_Comment),
                DatabaseUtils.sqlEscapeString(in_Content), in_MsgID);
        return doSqlLoop(sqlDB, sql);
    }

    /**
     * Sets IsSync, and LastAction when _lastAction is not empty, on MyVerse rows matching type,
     * key, date, edition and verse, refreshing ModifiedDate. For an empty _lastAction the SET
     * clause holds only IsSync and ModifiedDate.
     */
    public boolean updateMyVerseSyncState(MyEBCV vce, String _type,
            String _key, String _date, String _lastAction, String _isSynchronized) {
        SQLiteDatabase sqlDB;
        sqlDB = getEditionDB(USER_FILE);
        String sql = String
                .format(Locale.US,
                        " UPDATE "
                                + TABLE_MYVERSE
                                + " SET "
                                + "%s "
                                + FIELD_IsSync
                                + " = '%s' "
                                + ", "
                                + FIELD_ModifiedDate
                                + "='"
                                + getCurrentTime()
                                + "' "
                                + " WHERE "
                                + FIELD_Type
                                + "=%s AND "
                                + FIELD_Key + "=%s AND "
                                + FIELD_Date + "='%s' AND "
                                + FIELD_Edition + "='%s' AND "
                                + " " + FIELD_BookNbr + "=%d AND "
                                + FIELD_ChapterNbr + "=%d AND "
                                + FIELD_VerseNbr + "=%d ",
                        (!_lastAction.equals("") ? (" " + FIELD_LastAction + "='" + _lastAction + "', ")
                                : ""), _isSynchronized, sqlText(_type), sqlText(_key), _date,
                        vce.edition, vce.bookNbr, vce.chapterNbr, vce.verseNbr);
        return doSqlLoop(sqlDB, sql);
    }

    /**
     * Changes a note's color and refreshes ModifiedDate, leaving LastAction unchanged.
     */
    public void updateNotepadColor(long msgID, int newColor) {
        String sql = " UPDATE " + TABLE_NOTEPAD + " SET " + FIELD_Color + "="
                + newColor + ", " + FIELD_ModifiedDate + "='" + getCurrentTime()
                + "' " + " WHERE " + FIELD_MsgID + "=" + msgID;
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        doSqlLoop(sqlDB, sql);
        return;

    }

    /**
     * Attaches an image row to a note by setting its MsgID, as done for rows stored under MsgID
     * -1.
     */
    public void updateNotepadImageMsgID(long in_DataID, long in_MsgID) {
        String sql = " UPDATE " + TABLE_NOTEPAD + "Files SET " + FIELD_MsgID
                + "=" + in_MsgID + " " + " WHERE " + FIELD_DataID + "=" + in_DataID;
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        doSqlLoop(sqlDB, sql);
    }

    /**
     * Rewrites a note by MsgID and marks it LastAction 'U'; an empty ModifiedDate becomes the
     * current time and an empty GlobalID a new one.
     */
    public void updateNotepadRecord(String in_GlobalID, long in_MsgID,
            String in_Type, int in_Color, String in_ModifiedDate,
            String in_Content, String in_EventID) {
        String sqlTemplate = " UPDATE "
                + TABLE_NOTEPAD
                + " SET "
                + FIELD_GlobalID + "=%s, "
                + FIELD_LastAction + "='U', "
                + FIELD_Type + "=%s, "
                + FIELD_Color
                + "=%d, "
                + FIELD_ModifiedDate
                + "='%s', "
                + FIELD_Content
                + "=%s, "
                + FIELD_EventID
                + "=%s "
                + " WHERE "
                + FIELD_MsgID
                + "=" + in_MsgID;

        if (in_ModifiedDate == null || in_ModifiedDate.equals("")) {
            in_ModifiedDate = getCurrentTime();
        }
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        String sql = String.format(
                Locale.US,
                sqlTemplate,
                sqlText(in_GlobalID == null || in_GlobalID.equals("") ? MyApp.getGlobalID()
                        : in_GlobalID),
                sqlText(in_Type),
                in_Color,
                in_ModifiedDate == null || in_ModifiedDate.equals("") ? getCurrentTime()
                        : in_ModifiedDate,
                DatabaseUtils.sqlEscapeString(in_Content), sqlText(in_EventID));
        doSqlLoop(sqlDB, sql);
    }

    /**
     * Applies a synced message to an existing note: updates its fields, deletes all its
     * attachments, then stores those attachments that have data and decode to a bitmap. An empty
     * list therefore leaves the note with none. Synchronized on the singleton, the same lock
     * getRecords uses.
     */
    public synchronized void updateNotepadRecordOnSync(String in_GlobalID,
            long in_MsgID, int in_Color, String in_Type,
            String in_ModifiedDate, Message _Msg, String in_Content,
            List<MyGmailSyncCallback.Attachment> attachs) {
        String EventID = getMsgHeader(_Msg, "AB-Message-EventID");
        updateNotepadRecord(in_GlobalID, in_MsgID, in_Type, in_Color,
                in_ModifiedDate, in_Content, EventID);
        deleteNotepadFilesByMsgID(in_MsgID);
        if (!attachs.isEmpty()) {
            for (MyGmailSyncCallback.Attachment a : attachs) {
                if (a.data != null) {
                    Bitmap bit = AxGraphics.getBitmapUponDevicePixels(a.data);
                    if (bit == null) {
                        continue;
                    }
                    Bitmap bitThumb = AxGraphics.getThumbnail(bit);
                    insertNotepadImage(in_MsgID, a.type, a.data,
                            AxGraphics.bitmapToByte(bitThumb));
                }
            }
        }
    }

    /**
     * Stamps every note of a color with the current time, deleted ones included, changing no other
     * column.
     */
    public void updateNotepadSyncByColor(int color) {
        String sql = " UPDATE " + TABLE_NOTEPAD + " SET " + FIELD_ModifiedDate
                + "='" + getCurrentTime() + "' WHERE " + FIELD_Color + "="
                + color;
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        doSqlLoop(sqlDB, sql);
    }

    /**
     * Rewrites a star by MsgID with LastAction 'U', using the current time for empty dates and a
     * new GlobalID when none is given; a null note is stored as an empty string.
     */
    public void updateStarRecord(String in_GlobalID, long in_MsgID,
            String in_Date, String in_ModifiedDate, String in_Content,
            String in_Note) {
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        String currentTime = getCurrentTime();
        String sql = String.format(
                Locale.US,
                "UPDATE " + TABLE_STAR + " SET "
                        + FIELD_LastAction + "='U', "
                        + FIELD_Date + "='%s', "
                        + FIELD_ModifiedDate + "='%s', "
                        + FIELD_GlobalID + "='%s', "
                        + FIELD_Content + "=%s, "
                        + FIELD_Note + "=%s "
                        + " WHERE msgID=%d ",
                in_Date == null || in_Date.equals("") ? currentTime : in_Date,
                in_ModifiedDate == null || in_ModifiedDate.equals("") ? currentTime
                        : in_ModifiedDate,
                in_GlobalID == null || in_GlobalID.equals("") ? MyApp.getGlobalID()
                        : in_GlobalID,
                DatabaseUtils.sqlEscapeString(in_Content),
                (in_Note == null) ? "''" : DatabaseUtils.sqlEscapeString(in_Note),
                in_MsgID);
        doSqlLoop(sqlDB, sql);
    }

    /**
     * Rewrites every star on one verse of one edition; when in_Note or gxo is null it stores an
     * empty string.
     */
    private void updateStarRecord(String _GlobalID, String _Date,
            String in_ModifiedDate, MyEBCV _ebcv, String gxo, String in_Note) {
        AxDebug.debug(this, "updateStarRecord");
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        String currentTime = getCurrentTime();

        // the GlobalID is only changed when one is given
        String Global = "";
        if (_GlobalID != null && !_GlobalID.equals("")) {
            Global = " " + FIELD_GlobalID + "='" + _GlobalID + "', ";
        }

        String sql = String.format(
                Locale.US,
                " UPDATE "
                        + TABLE_STAR
                        + " SET "
                        + FIELD_Date
                        + "='%s', "
                        + FIELD_LastAction
                        + "='U', "
                        + FIELD_ModifiedDate
                        + "='%s', "
                        + "%s "
                        + FIELD_Content + "=%s, "
                        + FIELD_Note + "=%s "
                        + " WHERE " + FIELD_Edition + "='%s' AND "
                        + FIELD_BookNbr + "=%d AND "
                        + FIELD_ChapterNbr + "=%d AND "
                        + FIELD_VerseNbr + "=%d ",
                _Date == null || _Date.equals("") ? currentTime : _Date,
                in_ModifiedDate == null || in_ModifiedDate.equals("") ? currentTime
                        : in_ModifiedDate,
                Global,
                (gxo == null) ? "''" : DatabaseUtils.sqlEscapeString(gxo),
                (in_Note != null) ? DatabaseUtils.sqlEscapeString(in_Note)
                        : "''", _ebcv.edition, _ebcv.bookNbr, _ebcv.chapterNbr,
                _ebcv.verseNbr);

        doSqlLoop(sqlDB, sql);
    }

    public String getBookAbbrev(String _edition, int _bookNbr) {
        ContentValues c = getBooksRecord(_edition, _bookNbr);
        return c.getAsString(FIELD_Abbrev);
    }

    public String getBookName(String _edition, int _bookNbr) {
        ContentValues c = getBooksRecord(_edition, _bookNbr);
        return c.getAsString(FIELD_Name);
    }

    /**
     * An empty _type lists the distinct types of the Subject table; otherwise it lists the
     * distinct keys of that type.
     */
    public List<ContentValues> getHotVerseRecords(String _edition, String _type) {
        String sql;
        if (_type.isEmpty()) {
            sql = " SELECT DISTINCT " + FIELD_Type + " "
                    + "FROM Subject ORDER BY " + FIELD_Type + " ";
        } else {
            sql = " SELECT DISTINCT " + FIELD_Key + " " + "FROM Subject "
                    + "WHERE " + FIELD_Type + "='" + _type
                    + "' ORDER BY " + FIELD_Type + ", " + FIELD_Key + " ";
        }
        return getRecords(_edition, sql);
    }

    /**
     * Like getNotepadRecordByPin but limited to count rows.
     */
    public List<ContentValues> getNotepadRecordByPin(int count) {
        String sql = " SELECT * FROM " + TABLE_NOTEPAD + " " + "WHERE "
                + FIELD_LastAction + "<>'D' AND (" + FIELD_Type + "='"
                + NOTEPAD_TYPE_PIN + "' OR " + FIELD_Type + "='"
                + NOTEPAD_TYPE_PIN_LOCK + "' ) ORDER BY " + FIELD_ModifiedDate
                + " DESC " + "LIMIT " + count;
        return getRecords(USER_FILE, sql);
    }

    /**
     * Non-deleted MyVerse rows of any edition from the given verse onward within the same book, in
     * verse order, at most in_Limit rows.
     */
    public List<ContentValues> getMyVerseRecords(MyEBCV in_EBCV, int in_Limit) {

        String sql = " SELECT "
                + FIELD_Type
                + ", "
                + FIELD_Key
                + ", "
                + FIELD_Date
                + ", "
                + FIELD_Edition
                + ", "
                + FIELD_BookNbr
                + ", "
                + FIELD_ChapterNbr
                + ", "
                + FIELD_VerseNbr
                + ",  "
                + FIELD_Content
                + ", "
                + FIELD_Comment
                + ", "
                + FIELD_LastAction
                + ", "
                + FIELD_IsSync
                + " "
                + "FROM "
                + TABLE_MYVERSE
                + " "
                + " WHERE "
                + FIELD_BookNbr
                + "="
                + in_EBCV.bookNbr
                + " AND ("
                + "("
                + FIELD_ChapterNbr
                + "="
                + in_EBCV.chapterNbr
                + " AND "
                + FIELD_VerseNbr
                + ">="
                + in_EBCV.verseNbr
                + ")"
                + " OR ("
                + FIELD_ChapterNbr
                + ">"
                + in_EBCV.chapterNbr
                + ")) "
                + " AND LastAction<>'D' "
                + "ORDER BY "
                + FIELD_BookNbr
                + ", "
                + FIELD_ChapterNbr
                + ", "
                + FIELD_VerseNbr + " " + " LIMIT " + in_Limit;
        return getRecords(USER_FILE, sql);
    }

    /**
     * Soft-deletes every star on that verse in that edition and stamps ModifiedDate.
     */
    public void deleteStarRecord(MyEBCV _ebcvp) {
        AxDebug.debug(TAG, "updateStarRecordByEBCV");
        String sqlTemplate = " UPDATE " + TABLE_STAR + " SET "
                + FIELD_LastAction + "='D',  " + FIELD_ModifiedDate + "='"
                + getCurrentTime() + "'" + " WHERE " + " " + FIELD_Edition
                + "='%s' AND " + FIELD_BookNbr + "=%d AND " + FIELD_ChapterNbr
                + "=%d AND " + FIELD_VerseNbr + "=%d ";
        String sql = String.format(Locale.US, sqlTemplate, _ebcvp.edition,
                _ebcvp.bookNbr, _ebcvp.chapterNbr, _ebcvp.verseNbr);

        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);
        doSqlLoop(sqlDB, sql);
    }

    /**
     * All columns, both blobs included, of up to limit attachments of a note.
     */
    public List<ContentValues> getNotepadImages(long msgID, int limit) {
        String sql;
        sql = (" SELECT * FROM " + TABLE_NOTEPAD + "Files WHERE " + FIELD_MsgID + "="
                + msgID + " ORDER BY " + FIELD_MsgID + " LIMIT " + limit);
        return getRecords(USER_FILE, sql);
    }

    public List<ContentValues> getObjectRecords(String type, String keyword,
            String _edition) {
        // type == null, keyword not empty: keys equal to or around keyword
        // type not empty: keys of that type, filtered by keyword if given
        // otherwise: all types
        String sql;
        // For keyword A the first case matches keys equal to A or containing "A/" or "/A", escaped
        // by sqlText. A null type with an empty keyword, or an empty type with any keyword, falls
        // to the last case.
        if (type == null && !keyword.equals("")) {
            sql = "SELECT DISTINCT " + FIELD_Key + " FROM Obj "
                    + "WHERE " + FIELD_Key + " = " + sqlText(keyword)
                    + " OR " + FIELD_Key + " LIKE " + sqlText("%" + keyword + "/%")
                    + " OR " + FIELD_Key + " LIKE " + sqlText("%/" + keyword + "%") + " ";
        } else if (type != null && !type.equals("")) {
            if (keyword.equals("")) {
                sql = "SELECT DISTINCT " + FIELD_Key + " FROM Obj "
                        + "WHERE type = '" + type
                        + "'  ORDER BY " + FIELD_Key
                        + " COLLATE NOCASE ";
            } else {
                sql = "SELECT DISTINCT " + FIELD_Key + " FROM Obj "
                        + "WHERE type = '" + type + "'"
                        + " AND " + FIELD_Key + " LIKE '%"
                        + cleanLikeWord(keyword) + "%'  ORDER BY "
                        + FIELD_Key + " COLLATE NOCASE ";
            }
        } else {
            sql = "SELECT DISTINCT Type FROM Obj";
        }
        return getRecords(_edition, sql);
    }

    /**
     * Verses of one Subject type and key, with text and book abbreviation, in book, chapter and
     * verse order; the LEFT JOINs keep entries whose verse or book is absent, with nulls in those
     * columns.
     */
    public List<ContentValues> getHotVerseRecords(String _type, String _key,
            String edition) {
        StringBuilder sb2 = new StringBuilder();
        sb2.append(" SELECT Subject." + FIELD_Type + ", Subject." + FIELD_Key
                + ", ");
        sb2.append("Subject." + FIELD_BookNbr + ", Books." + FIELD_Abbrev
                + ", Subject." + FIELD_ChapterNbr + ", Subject."
                + FIELD_VerseNbr + ", ");
        sb2.append("Scripture." + FIELD_Content + " ");
        sb2.append(" FROM Subject ");
        sb2.append(" LEFT JOIN Scripture ON Subject." + FIELD_BookNbr
                + "=Scripture." + FIELD_BookNbr + " AND Subject."
                + FIELD_ChapterNbr + "=Scripture." + FIELD_ChapterNbr + " AND Subject."
                + FIELD_VerseNbr + "=Scripture." + FIELD_VerseNbr + " ");
        sb2.append(" LEFT JOIN Books ON Subject." + FIELD_BookNbr + "="
                + "Books." + FIELD_BookNbr + " ");
        sb2.append("  WHERE Subject." + FIELD_Type + "=" + sqlText(_type) + " AND Subject."
                + FIELD_Key + "=" + sqlText(_key) + " ");
        sb2.append(" ORDER BY Subject." + FIELD_Type + ", Subject." + FIELD_Key
                + ", Subject." + FIELD_BookNbr + ", Subject." + FIELD_ChapterNbr + ", Subject."
                + FIELD_VerseNbr + " ");
        Log.i(TAG, sb2.toString());
        List<ContentValues> records = getRecords(edition, sb2.toString());
        return records;
    }

    /**
     * Inserts a note with LastAction 'A' and equal CreatedDate and ModifiedDate, returning its new
     * MsgID or -1 when the statement fails. The MsgID is read back through getNotepadLastRecord as
     * the highest MsgID in the table.
     */
    public long insertNotepadRecord(String in_GlobalID, String in_ModifiedDate,
            String in_Type, int color, String gxo, String EventID) {
        SQLiteDatabase sqlDB = getEditionDB(USER_FILE);

        String sql = "";
        if (in_ModifiedDate == null || in_ModifiedDate.equals("")) {
            in_ModifiedDate = getCurrentTime();
        }

        // keep the time stamps of consecutive records distinct
        while (in_ModifiedDate.equals(lastSavedRecordTimeStamp)) {
            in_ModifiedDate = getCurrentTime();
        }
        // The loop above reads the clock until the second changes, spinning up to one second; the
        // stamp it settles on is remembered for the next insert.
        lastSavedRecordTimeStamp = in_ModifiedDate;
        sql = String
                .format(Locale.US,
                        " INSERT INTO "
                                + TABLE_NOTEPAD
                                + " ("
                                + FIELD_MsgID
                                + ", "
                                + FIELD_LastAction
                                + ", "
                                + FIELD_Type
                                + ", "
                                + FIELD_Color
                                + ", "
                                + FIELD_CreatedDate
                                + ", "
                                + FIELD_ModifiedDate
                                + ", "
                                + "globalID"
                                + ", "
                                + FIELD_Content + ", "
                                + FIELD_EventID
                                + ") "
                                + " VALUES (NULL, 'A', %s, %d, '%s', '%s', %s, %s, %s) ",
                        sqlText(in_Type),
                        color,
                        lastSavedRecordTimeStamp,
                        lastSavedRecordTimeStamp,
                        sqlText(in_GlobalID == null || in_GlobalID.equals("") ? MyApp.getGlobalID()
                                : in_GlobalID),
                        DatabaseUtils.sqlEscapeString(gxo), sqlText(EventID));
        if (!doSqlLoop(sqlDB, sql)) {
            return -1;
        }

        return getNotepadLastRecord().getAsLong(FIELD_MsgID);
    }

    /**
     * Up to limit verses from ebcv onward within the same book, all columns, in reading order.
     */
    public List<ContentValues> getScriptureRecords(MyEBCV ebcv, int limit) {
        String sql = "SELECT * FROM Scripture WHERE " + FIELD_BookNbr + "="
                + ebcv.bookNbr + " AND ((" + FIELD_ChapterNbr + "="
                + ebcv.chapterNbr + " AND " + FIELD_VerseNbr + ">="
                + ebcv.verseNbr + ") OR " + FIELD_ChapterNbr + ">"
                + ebcv.chapterNbr + ") ORDER BY " + FIELD_BookNbr + ", "
                + FIELD_ChapterNbr + ", " + FIELD_VerseNbr + " LIMIT " + limit;
        return getRecords(ebcv.edition, sql);
    }

    /**
     * Pairs an attachment's type with its DataID in the NotepadFiles table.
     */
    public static class NotepadImage {
        public static int IMAGE = 1;
        public int type;
        public long dataID;

        public NotepadImage(int type, long dataID) {
            this.type = type;
            this.dataID = dataID;
        }
    }
}
