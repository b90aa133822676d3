/*
 * Lists hot-verse categories for the current default edition. onCreate starts a background task
 * that fetches records from the server through MyPHP, using the server code from
 * getServerVerseEdition, and stores them in the local database. Back on the UI thread, the task
 * reloads the rows through loadRecords and refreshes the list. Tapping a row opens
 * HotVerse2Activity with the edition, Type and Key. The task holds the activity only weakly and
 * clears the activity's task field when it finishes.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import org.cydelin.myclass.MyDB;

public class HotVerse1Activity extends MyListViewActivity {
  private static final String TAG = HotVerse1Activity.class.getSimpleName();
  private String editionCode = "";
  private AsyncHotVerseFromServer asyncHotVerseFromServer = null;

  /**
   * The order of the checks matters: an edition that passes both MyDB tests maps to "HK", not
   * "CH". "kj" and "be" match in any case, so "Kj" gives "KJ". Any other code is returned
   * unchanged.
   */
  public static String getServerVerseEdition(String edition) {
    if (MyDB.isTraditionalChineseEdition(edition))   return "HK";
    if (MyDB.isChineseEdition(edition))              return "CH";
    if (edition.equalsIgnoreCase("kj"))              return "KJ";
    if (edition.equalsIgnoreCase("be"))              return "BE";
    return( edition );
  }

  /**
   * The class is static and keeps only a WeakReference, so a pending task does not keep a closed
   * activity reachable. Each callback reads the reference again and stops if the activity is gone
   * or finishing.
   */
  private static class AsyncHotVerseFromServer extends AsyncTask<Integer, String, Void> {
    private final WeakReference<HotVerse1Activity>  mHotVerse1Activity;

    public AsyncHotVerseFromServer(HotVerse1Activity cnoteActivity) {
      mHotVerse1Activity = new WeakReference<HotVerse1Activity>(cnoteActivity);
    }

    @Override
    protected void onPreExecute() {
      if (mHotVerse1Activity.get() == null || mHotVerse1Activity.get().isFinishing())  return;
      mHotVerse1Activity.get().progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Void doInBackground(Integer... params) {
      Context context = mHotVerse1Activity.get();
      // If the activity was already collected, nothing is fetched or stored.
      if (context == null)  return null;

      // The edition is read again here rather than taken from editionCode, which loadRecords may
      // not have set yet.
      String edition = MyDB.getDefaultEditionCode();
      String serverEdition = getServerVerseEdition(edition);

      List<ContentValues> listRecords = MyPHP.getInstance().getHotVerse(context, serverEdition);
      // An empty server result leaves the stored rows untouched, so the list still shows what was
      // saved before.
      if (listRecords.size() > 0)
        MyDB.getDB().insertBulkHotVerseRecords(edition, listRecords);
      return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {
      try {
        if (mHotVerse1Activity.get() == null || mHotVerse1Activity.get().isFinishing())  return;
        // The list is always rebuilt from the local database, not from the fetched list.
        List<ContentValues> listRecords = mHotVerse1Activity.get().loadRecords();
        mHotVerse1Activity.get().refreshView(listRecords, true);

        mHotVerse1Activity.get().progressBar.setVisibility(View.GONE);
      } finally {
        // This runs even after the early return above, so the field is cleared whenever the
        // activity still exists.
        HotVerse1Activity activity = mHotVerse1Activity.get();
        if (activity != null)  activity.asyncHotVerseFromServer = null;
      }
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }
  }

  public HotVerse1Activity() {
    super(false, true, 1, new MyListViewAdapter.CallBack() {
      @Override
      public void onItemChecked(Object _activity, View listItem, int position, boolean checked) {
      }

      @Override
      public boolean onItemImageClick(Object _activity, View item, int position) {
        return false;
      }

      @Override
      public String getString(Object _activity, ContentValues row, int part) {
        // Part 0 of a row shows its Type and part 1 its Key; every other part is null.
        if (part == 0)   return row.getAsString("Type");
        if (part == 1)   return row.getAsString("Key");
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
    return 3;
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
    // editionCode is kept because onListItemClick forwards it to the detail screen.
    editionCode = MyDB.getDefaultEditionCode();
    setTitle(getResources().getString(R.string.MainBtnHotVerse) + " (" + MyDB.getEditionName(editionCode) + ")");
    return MyDB.getDB().getHotVerseRecords(editionCode);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    btnRefresh.setVisibility(View.VISIBLE);

    btnRefresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });

    // A new task starts only when none is stored; otherwise a short "later" message is shown.
    if( asyncHotVerseFromServer == null){
      asyncHotVerseFromServer = new AsyncHotVerseFromServer(HotVerse1Activity.this);
      asyncHotVerseFromServer.execute();
    }else{
      Toast.makeText(HotVerse1Activity.this, R.string.MsgDoItLater, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
    if (position < 0) return;

    // The TAG_POSITION tag on the row view, not the adapter position, gives the index into
    // activeRecords.
    String viewPosition = v.getTag(R.id.TAG_POSITION).toString();
    int dbPosition = Integer.parseInt(viewPosition); // position in activeRecords
    ContentValues row = activeRecords.get(dbPosition);

    Intent intent = new Intent(HotVerse1Activity.this, HotVerse2Activity.class);

    intent.putExtra("extraEdition", editionCode);
    intent.putExtra("extraType", row.getAsString("Type"));
    intent.putExtra("extraKey", row.getAsString("Key"));
    // The same enter animation is passed along and applied below through
    // overridePendingTransition.
    intent.putExtra("extraAnimation", R.anim.slide_in_right);

    Log.i(TAG, editionCode + " " + row.getAsString("Type") + " " + row.getAsString("Key"));

    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }
}
