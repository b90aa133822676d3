/*
 * Keeps the listening data in static caches shared across the app. These are the catalog parsed
 * from a string resource in the preferred language, the play list of catalog positions whose MP3
 * files sit in the music folder, a title and path list built from both, and the finished list with
 * a parallel list of dates. Each list is built on first use and set to null to force a rebuild,
 * which is why play-list changes also drop the title and path list. Changes to the finished lists
 * go through setOkList, which saves them to preferences and flags a sync that syncConfig sends
 * once.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.cydelin.bx.BxConst;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxTools;

public class ListenSongsProvider
{
  private static final String TAG = ListenSongsProvider.class.getSimpleName();
  private static ArrayList<HashMap<String, String>> mSongsList;
  public static final String SONG_TITLE = "songTitle";
  public static final String SONG_PATH = "songPath";

  /**
   * Finished entries and their yyyy/MM/dd dates, aligned by index and kept the same length; null
   * until initOkList loads them.
   */
  private static List<Integer> mDayOkList;
  private static List<String> mDayOkDate;

  private static List<MP3info> mMP3List;
  /**
   * Catalog positions of playable files; initPlayList sorts them, while addPlayList appends
   * without sorting.
   */
  private static List<Integer> mPlayList;

  /**
   * Every stored date uses this fixed yyyy/MM/dd layout, which the adapter's date parsing depends
   * on.
   */
  public final static SimpleDateFormat sdf_YYYYMMDD = new SimpleDateFormat(
      "yyyy/MM/dd", Locale.US);

  public static class MP3info
  {
    public static final String MP3_LINK_PREFIX = "https://docs.google.com/uc?authuser=0&id=DRIVE_ID_PREFIX", 
                        MP3_LINK_SUFFIX = "&export=download";

    private static final int FIELD_DAY = 0;
    private static final int FIELD_NAME = 1;
    private static final int FIELD_TIME = 2;
    private static final int FIELD_KEY = 3;

    public int    day;
    public String lang;
    public String codeName;
    public int    bookNbr;
    public String bookName;
    public int    chapterNbr;
    public String secretKey;
    public String mp3time;
    public String fileName;

    private Context mContext;

    public MP3info (Context context, String detail)
    {
      // A detail line holds the day, code name, duration and key, separated by commas; a line with
      // fewer than four fields throws.
      String[] detailSplit = detail.split(",");
      init(context,
          Integer.parseInt(detailSplit[FIELD_DAY]), 
          detailSplit[FIELD_NAME], 
          detailSplit[FIELD_TIME], detailSplit[FIELD_KEY]);
    }

    private void init (
        Context context,
        int day, 
        String codeName, 
        String mp3time, 
        String secretKey)
    {
      mContext = context;
      this.day = day;

      this.codeName = codeName;
      // Fixed offsets: code X01002 gives lang X, book 1, chapter 2 and file name X_01_002. Book 1
      // reads row 0 of the book table.
      lang = codeName.substring(0, 1);
      bookNbr = Integer.parseInt(codeName.substring(1, 3));
      chapterNbr = Integer.parseInt(codeName.substring(3, 6));

      bookName = BxConst.BOOKS_CHT[bookNbr - 1][1];
      fileName = codeName.substring(0, 1) + '_' 
               + codeName.substring(1, 3) + '_' 
               + codeName.substring(3, 6);
      this.mp3time = mp3time;
      this.secretKey = secretKey;
    }

    public String getDownloadURL ()
    {
      return MP3_LINK_PREFIX + secretKey + MP3_LINK_SUFFIX;
    }

    public String getFilePath ()
    {
      return MyTool.getMp3FilePath(mContext, fileName);
    }

    public String getTitle ()
    {
      return bookName + " " + chapterNbr + "章";
    }

  }

  public static void addAndSetOkList (int playListIndex)
  {
    // Does nothing until the finished list is loaded; otherwise appends the index with today's
    // date and saves.
    if (mDayOkList == null) return;

    mDayOkList.add(playListIndex);
    mDayOkDate.add(sdf_YYYYMMDD.format(Calendar.getInstance().getTime()));
    setOkList();
  }

  public static void addPlayList (Context context, int position)
  {
    if (mPlayList == null)
      initPlayList(context);

    // The title and path list is dropped so that it is rebuilt with the new entry.
    mPlayList.add(position);
    mSongsList = null;
  }

  public static  void clearPlayList ()
  {
    // Everything except the catalog reloads on next use. Until getOkList or getOkListIndex runs,
    // addAndSetOkList and removeAndSetOkList do nothing.
    mPlayList = null;
    mSongsList = null;
    mDayOkList = null;
    mDayOkDate = null;
  }

  public static  void clearPlaying (Activity activity)
  {
    // The play list is rebuilt from the folder. The player is cleared when no file remains or when
    // the current song's path is not among them.
    mSongsList = null;
    mPlayList = null;

    ArrayList<HashMap<String, String>> songsListData = getSongsTitleAndPathList(activity);
    if (songsListData.size() == 0) {
      ListenPlayerService.clearPlayer();
      return;
    }

    boolean findTile = false;
    for (int i = 0; i < songsListData.size(); i++) {
      if (songsListData.get(i).get(ListenSongsProvider.SONG_PATH).equals(ListenPlayerService.currentSongPath)) {
        findTile = true;
        return;
      }
    }
    if (findTile == false)
      ListenPlayerService.clearPlayer();
  }

  public static int getLargestIndex ()
  {
    // An empty list gives 0; the finished list must already be loaded.
    int max = 0;
    int size = mDayOkList.size();
    for (int i = 0; i < size; i++) {
      max = Math.max(max, mDayOkList.get(i));
    }
    return max;
  }

  public static List<MP3info> getMp3List (Context context)
  {
    if (context == null)
      context = MyApp.getAppContext();

    // An empty cache is reloaded as well. Any preference other than "C" loads the Mandarin array.
    // The default is "C" in HK and "M" elsewhere.
    if (mMP3List == null || mMP3List.size() == 0)  {
      mMP3List = new ArrayList<MP3info>();

      String prefLang = AxTools.getPrefStr("prefListenLang", 
          Locale.getDefault().getCountry().equalsIgnoreCase("HK") ? "C" : "M");

      String[] mp3Strings;
      if (prefLang.equalsIgnoreCase("C"))
        mp3Strings = context.getResources().getStringArray(R.array.mp3Cantonese);
      else
        mp3Strings = context.getResources().getStringArray(R.array.mp3Mandarine);
      for (String listItem : mp3Strings) {
        mMP3List.add(new MP3info(context, listItem));
      }
    }
    return mMP3List;
  }

  public static int getMp3index (Context context, int book, int chapter)
  {
    int index = -1;

    List<MP3info> mp3List = getMp3List(context);
    for (int i = 0; i < mp3List.size(); i++) {
      if (mp3List.get(i).bookNbr == book && mp3List.get(i).chapterNbr == chapter) {
        index = i;
        break;
      }
    }
    if (index == -1)
      Log.e(TAG, "Cannot book/chapter:" + book + "," + chapter);
    return index;
  }

  public static String getOkDate (int playListIndex)
  {
    // Returns an empty string when the dates are not loaded or the index is past the end.
    if (mDayOkDate == null || playListIndex >= mDayOkDate.size())
      return "";
    else
      return mDayOkDate.get(playListIndex);
  }

  public static List<Integer> getOkList ()
  {
    if (mDayOkList == null) initOkList();
    return mDayOkList;
  }

  public static int getOkListIndex (int playListIndex)
  {
    if (mDayOkList == null) initOkList();

    int size = mDayOkList.size();
    for (int i = 0; i < size; i++) {
      if (mDayOkList.get(i) == playListIndex) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the least recently modified MP3 in the preferred language, or null if there is none.
   */
  public static File getOldestPlayFile (Context context)
  {
    File dest = null;
    File[] files = MyTool.getMp3Folder(context).listFiles();
    if (files == null || files.length == 0) return dest;

    String prefLang = AxTools.getPrefStr("prefListenLang", 
        Locale.getDefault().getCountry().equalsIgnoreCase("HK") ? "C" : "M");

    // 0 means nothing has been picked yet, so the first matching file is taken and later ones
    // replace it only when they are older.
    long modified = 0;
    for (File file : files) {
      String fileName = file.getName();
      // The extension is the text after the last dot, and the first character must match the
      // language preference.
      if (fileName.substring(fileName.lastIndexOf(".") + 1)
                  .equalsIgnoreCase("MP3"))
      { if (fileName.substring(0, 1).equalsIgnoreCase(prefLang)) { // Lang
          if (modified == 0 || file.lastModified() < modified) {
          modified = file.lastModified();
          dest = file;
        }}}
    }
    return dest;
  }
  public static List<Integer> getPlayList (Context context)
  {
    if (mPlayList == null) initPlayList(context);
    return mPlayList;
  }

  public static int getPlayListIndex (int mp3listIndex)
  {
    // There is no lazy load here: the play list must already exist via getPlayList or addPlayList.
    int size = mPlayList.size();
    for (int i = 0; i < size; i++) {
      if (mPlayList.get(i) == mp3listIndex) {
        return i;
      }
    }
    return -1;
  }

  public static ArrayList<HashMap<String, String>> getSongsTitleAndPathList (Context context)
  {
    // Rebuilt only after invalidation, in play-list order; each map holds the entry's title and
    // local file path.
    if (mSongsList == null) {
      mSongsList = new ArrayList<HashMap<String, String>>();

      List<Integer> playList = getPlayList(context);
      List<MP3info> mp3List = getMp3List(context);
      for (int i = 0; i < playList.size(); i++) {
        MP3info info = mp3List.get(playList.get(i));
        HashMap<String, String> song = new HashMap<String, String>();
        song.put(ListenSongsProvider.SONG_TITLE, info.getTitle());
        song.put(ListenSongsProvider.SONG_PATH, info.getFilePath());
        mSongsList.add(song);
      }
    }
    return mSongsList;
  }

  private static void initOkList ()
  {
    mDayOkList = new ArrayList<Integer>();
    String origin = AxTools.getPrefStr("prefListenOkList", "");
    Log.i(TAG, "Get:" + origin);

    if (! origin.equals("")) {
      String[] parts = origin.split(",");
      for (String value : parts) {
        mDayOkList.add(Integer.valueOf(value));
      }
    }

    String originDates = AxTools.getPrefStr("prefListenOkDate", "");
    mDayOkDate = new ArrayList<String>();

    // Without stored dates, each entry gets an empty date to keep the two lists aligned. The -1
    // limit keeps trailing empty dates, so "a," yields two entries.
    if (originDates.equals("")) {
      for (int i = 0; i < mDayOkList.size(); i++)
        mDayOkDate.add("");
    } else
      Collections.addAll(mDayOkDate, originDates.split(",", -1));
  }

  private static void initPlayList (Context context)
  {
    mPlayList = new ArrayList<Integer>();

    File[] files = MyTool.getMp3Folder(context).listFiles();
    // A folder that cannot be listed leaves the list empty but non-null, so it is not retried
    // until cleared.
    if (files == null) {
      Log.e(TAG, "Music Folder is not folder");
      return;
    }
    if (files.length == 0 || context == null) return;

    String prefLang = AxTools.getPrefStr("prefListenLang", Locale.getDefault().getCountry().equalsIgnoreCase("HK") ? "C" : "M");

    for (File file : files) {
      String fileName = file.getName();
      int dotPos = fileName.lastIndexOf(".");
      String filePrefix = fileName.substring(0, dotPos);
      String fileSuffix = fileName.substring(dotPos + 1);

      if (fileSuffix.equalsIgnoreCase("MP3") == false) continue;
      if (fileName.substring(0, 1).equalsIgnoreCase(prefLang) == false) continue; // Lang

      // File names separate the code parts with "_"
      int index = getMp3index(context, filePrefix.replace("_", ""));
      if (index != -1)
        mPlayList.add(index);
    }
    Collections.sort(mPlayList);
  }

  public static void removeAndSetOkList (int playListIndex)
  {
    if (mDayOkList == null) return;

    // Removes the matching entry and its date together; both lists are saved even when nothing
    // matched.
    int arrayIndex = getOkListIndex(playListIndex);
    if (arrayIndex >= 0 && arrayIndex <= mDayOkList.size())
      if (arrayIndex <= mDayOkList.size()) {
        mDayOkList.remove(arrayIndex);
        mDayOkDate.remove(arrayIndex);
      }
    setOkList();
  }

  public static void setOkDate (int playListIndex, String date)
  {
    // The index is a position in the date list, as stored on the header's date view; setting it
    // also saves both lists.
    mDayOkDate.set(playListIndex, date);
    setOkList();
  }

  /**
   * Set on each save and cleared by syncConfig, so one sync covers any number of changes in
   * between.
   */
  private static boolean anyUpdateOnSetting = false;
  private static void setOkList ()
  {
    String ok = "";
    int size = mDayOkList.size();
    for (int i = 0; i < size; i++) {
      // Joins values without a trailing comma: [3,7] becomes "3,7".
      ok += mDayOkList.get(i) + (i < size - 1 ? "," : "");
    }
    Log.i(TAG, "Set:" + ok);
    AxTools.setPrefStr("prefListenOkList", ok);

    ok = "";
    size = mDayOkDate.size();
    for (int i = 0; i < size; i++) {
      ok += mDayOkDate.get(i) + (i < size - 1 ? "," : "");
    }
    Log.i(TAG, "Set:" + ok);
    AxTools.setPrefStr("prefListenOkDate", ok);
    // Marks a pending config sync along with the current time.
    AxTools.setPrefStr("prefWaitSyncConfig", "Y");
    AxTools.setPrefStr("prefWaitSyncDate", MyDB.getCurrentTime());
    anyUpdateOnSetting = true;
  }

  public static void syncConfig (Activity activity, boolean isRightNow) {
    if (anyUpdateOnSetting) {
      // Uses mode 12 for an immediate sync and 8 otherwise. Clearing the flag afterwards makes
      // repeated calls without new changes do nothing.
      int mode = isRightNow ? 12 : 8;
      MyGmailSyncReceiver.tryToGo(activity, MyGmailSyncCallback.SyncFolder.CONFIG, mode);
      anyUpdateOnSetting = false;
    }
  }

  private static int getMp3index (Context context, String codeName)
  {
    int index = -1;

    List<MP3info> mp3List = getMp3List(context);
    for (int i = 0; i < mp3List.size(); i++) {
      // Requires an exact code-name match; -1 is logged and returned when no catalog entry has it.
      if (mp3List.get(i).codeName.equals(codeName)) {
        index = i;
        break;
      }
    }
    if (index == -1)
      Log.e(TAG, "Cannot find:" + codeName);
    return index;
  }
}
