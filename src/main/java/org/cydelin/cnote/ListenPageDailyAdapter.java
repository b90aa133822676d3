/*
 * Feeds a sticky-header list of the listening plan: each row is one catalog entry from
 * ListenSongsProvider, and neighbouring rows with the same day share one header. The section
 * arrays used for fast scrolling are derived from the list, so clear and restore replace them
 * together with it before notifying. Rows pick their icons from download and play-list membership.
 * Headers show whether an entry is in the finished list and let the user change its date through a
 * date picker that writes back to the provider.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxClockView;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ListenPageDailyAdapter extends BaseAdapter implements
    OnClickListener, StickyListHeadersAdapter, SectionIndexer
{
  private static final String TAG = "ListenPageDailyAdapter";
  /**
   * The same list object the provider caches, not a copy, so both see the same entries.
   */
  private List<ListenSongsProvider.MP3info> mMp3List;
  /**
   * List positions that getView treats as downloading: each one hides the row's download icon and
   * shows progress. This class only reads it; outside code fills it.
   */
  public final List<Integer>                mDownloadList;

  private final Activity  mActivity;

  private static final String FRAG_TAG_DATE_PICKER = "datePickerDialog";

  /**
   * Start position of each day group in ascending order, with the matching day labels in
   * mSectionLetters.
   */
  private int[]    mSectionIndices;
  private String[] mSectionLetters;

  /**
   * A coloured tick for finished entries and a greyscale copy for the rest, both made once instead
   * of per header.
   */
  public final Bitmap mTickEnableBitmap, mTickDisableBitmap;

  public ListenPageDailyAdapter (Activity activity)
  {

    this.mMp3List = ListenSongsProvider.getMp3List(activity);
    this.mActivity = activity;

    @SuppressWarnings ("unused")
    LayoutInflater inflater = LayoutInflater.from(activity);
    this.mDownloadList = new ArrayList<Integer>();

    this.mSectionIndices = getSectionIndices();
    this.mSectionLetters = getSectionLetters();

    // The drawable is cast to BitmapDrawable, so the tick resource must be a bitmap image.
    Drawable d = Build.VERSION.SDK_INT < 22 ? activity.getResources().getDrawable(R.drawable.ico_tick) : activity.getDrawable(R.drawable.ico_tick);
    mTickEnableBitmap = ((BitmapDrawable)d).getBitmap();

    mTickDisableBitmap = AxGraphics.getGreyScale(mTickEnableBitmap);
  }

  /**
   * For Sectioner
   *   When data is loaded.
   *   When data is changed.
   * Need calculated.
   *
   * @return The array of index
   */
  private int[] getSectionIndices ()
  {
    ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
    // Records each position where the day changes: days 1,1,2,2,2,3 give starts {0,2,5}. Entry 0
    // is read first, so the list must not be empty.
    int lastFirstDay = mMp3List.get(0).day;
    sectionIndices.add(0);
    for (int i = 1; i < mMp3List.size(); i++) {
      int day = mMp3List.get(i).day;
      if (day != lastFirstDay) {
        lastFirstDay = day;
        sectionIndices.add(i);
      }
    }
    int[] sections = new int[sectionIndices.size()];
    for (int i = 0; i < sectionIndices.size(); i++) {
      sections[i] = sectionIndices.get(i);
    }
    return sections;
  }

  /**
   * For Sectioner
   *   When data is loaded.
   *   When data is changed.
   * Need calculated.
   *
   * @return String of array in section indicator
   */
  private String[] getSectionLetters ()
  {
    String[] letters = new String[mSectionIndices.length];
    for (int i = 0; i < mSectionIndices.length; i++) {
      // Each label is its section's first day, so the starts {0,2,5} above give "1","2","3".
      // mSectionIndices must be computed first.
      letters[i] = String.valueOf(mMp3List.get(mSectionIndices[i]).day);
    }
    return letters;
  }

  /**
   * If the given Date str in same year, Then remove the yyyy string
   */
  private String getShortDateStr (String original)
  {

    // Null or empty input stays as is; other input is expected in the yyyy/MM/dd form of
    // sdf_YYYYMMDD.
    if (TextUtils.isEmpty(original))
      return original;

    String res = original;
    Calendar cal = Calendar.getInstance();
    // When the first four characters equal the current year, the year and its slash are cut,
    // leaving MM/dd.
    if (cal.get(Calendar.YEAR) == Integer.valueOf(original.substring(0, 4)))
      res = original.substring(5);
    return res;
  }

  public void clear ()
  {
    // Assigns a new empty list rather than emptying the shared one, and gives the indexer zero
    // sections.
    mMp3List = new ArrayList<ListenSongsProvider.MP3info>();
    mSectionIndices = new int[0];
    mSectionLetters = new String[0];
    notifyDataSetChanged();
  }

  @Override
  public int getCount ()
  {
    return mMp3List.size();
  }

  public int getDownloadIndex (int mp3Index)
  {
    int res = -1;
    for (int i = 0; i < mDownloadList.size(); i++) {
      if (mDownloadList.get(i) == mp3Index) {
        res = i;
        break;
      }
    }
    return res;
  }

  @Override
  public long getHeaderId (int position)
  {
    // headers are grouped by day
    return mMp3List.get(position).day;
  }

  class HeaderViewHolder
  {
    TextView headerText;
  }
  @Override
  public View getHeaderView (int position, View convertView, ViewGroup parent)
  {

    View root;

    HeaderViewHolder holder;
    if (convertView == null) {
      holder = new HeaderViewHolder();
      // Inflates only when no view is recycled; the holder is kept under its own tag key so it can
      // be reused.
      root = MyTool.getLayoutViewRoot(mActivity, R.layout.listen_daily_list_header, parent);
      holder.headerText = (TextView)root.findViewById(R.id.text1);
      root.setTag(R.id.TAG_LISTEN_HEADER_HOLDER, holder);
    } else {
      root = convertView;
      holder = (HeaderViewHolder)root.getTag(R.id.TAG_LISTEN_HEADER_HOLDER);
    }

    holder.headerText.setText("第 " + mMp3List.get(position).day + " 日");
    MyTool.MyAppTextSize.setTextSize(1, holder.headerText);

    // index of this day in the finished list, -1 if not finished
    int position2 = ListenSongsProvider.getOkListIndex(position);
    ImageView tick = (ImageView)root.findViewById(R.id.xmlRowTick);
    tick.setVisibility(View.VISIBLE);
    TextView xmlListenDate = (TextView)root.findViewById(R.id.xmlListenDate);
    // The finished-list index is stored on the date view so the click handler uses the value from
    // the latest bind, even on a recycled header.
    xmlListenDate.setTag(R.id.TAG_POSITION, position2);
    // A value of -1 gives a grey tick and hides the date; otherwise the coloured tick and the
    // stored date are shown.
    if (position2 == -1) {
      tick.setImageBitmap(mTickDisableBitmap);
      xmlListenDate.setVisibility(View.GONE);
    } else {
      tick.setImageBitmap(mTickEnableBitmap);
      xmlListenDate.setVisibility(View.VISIBLE);

      xmlListenDate.setText(getShortDateStr(ListenSongsProvider.getOkDate(position2)));

      // Opens a date picker at the stored date, or at today when that date is empty.
      xmlListenDate.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick (View v) {
          final int position = (Integer)v.getTag(R.id.TAG_POSITION);
          final TextView target = (TextView)v;
          String originalDate = ListenSongsProvider.getOkDate(position);

          int year, month, day;
          if (TextUtils.isEmpty(originalDate)) {
            Calendar c = Calendar.getInstance(); 
            year = c.get(Calendar.YEAR); 
            month = c.get(Calendar.MONTH); 
            day = c.get(Calendar.DAY_OF_MONTH);
          } else {
            year = Integer.valueOf(originalDate.substring(0, 4));
            month = Integer.valueOf(originalDate.substring(5, 7)) - 1; // The calendar.month started from 0
            day = Integer.valueOf(originalDate.substring(8, 10));
          }

          DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet (DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
              // Keeps today's time of day and formats the chosen date as yyyy/MM/dd. It then saves
              // the date at the finished-list index, which also persists it, and refreshes the
              // label.
              Calendar cal = Calendar.getInstance();
              cal.set(year, monthOfYear, dayOfMonth);
              String date = ListenSongsProvider.sdf_YYYYMMDD.format(cal.getTime());
              ListenSongsProvider.setOkDate(position, date);
              target.setText(getShortDateStr(date));
            }
          }, year, month, day);
          dialog.setCanceledOnTouchOutside(true);
          // The cancel button only shows an AxToast hint; the stored date stays unchanged.
          dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int which)
            {

              if (which == DialogInterface.BUTTON_NEGATIVE) {
                AxToast.hint(mActivity, R.string.bxTickToRemove, R.string.gxAppNoHint);
              }
            }
          });

          dialog.show();
        }
      });
    }
    return root;
  }

  @Override
  public Object getItem (int position)
  {
    return mMp3List.get(position);
  }

  @Override
  public long getItemId (int position)
  {
    return position;
  }

  @Override
  public int getPositionForSection (int section)
  {
    // Sections out of range are clamped to the first or last one before the lookup.
    if (section >= mSectionIndices.length) {
      section = mSectionIndices.length - 1;
    } else if (section < 0) {
      section = 0;
    }
    return mSectionIndices[section];
  }

  @Override
  public int getSectionForPosition (int position)
  {
    // Returns the section before the first start beyond position. With starts {0,3,7}, position 5
    // stops at i=2 and gives 1; positions at or after the last start give the last section.
    for (int i = 0; i < mSectionIndices.length; i++) {
      if (position < mSectionIndices[i]) {
        return i - 1;
      }
    }
    return mSectionIndices.length - 1;
  }

  @Override
  public Object[] getSections ()
  {
    return mSectionLetters;
  }

  class ViewHolder
  {
    TextView rowText;
  }

  @Override
  public View getView (int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;
    View root;

    // Uses the same recycling pattern as the header; MyTheme styling is applied only when the row
    // is inflated.
    if (convertView == null) {
      holder = new ViewHolder();
      root = MyTool.getLayoutViewRoot(mActivity, R.layout.listen_daily_list_item, parent);
      MyTheme.setViewGroup((ViewGroup)root);
      holder.rowText = (TextView)root.findViewById(R.id.xmlRowText);
      root.setTag(R.id.TAG_LISTEN_VIEW_HOLDER, holder);
    } else {
      root = convertView;
      holder = (ViewHolder)root.getTag(R.id.TAG_LISTEN_VIEW_HOLDER);
    }

    ListenSongsProvider.MP3info info = mMp3List.get(position);

    holder.rowText.setText(info.bookName + " " + info.chapterNbr + " 章 ");
    MyTool.MyAppTextSize.setTextSize(0, holder.rowText);

    // Both lookups return -1 when the row is absent, and the download icon shows only when the row
    // is in neither list. getPlayListIndex expects the provider's play list to be loaded already.
    int download = getDownloadIndex(position);
    int playList = ListenSongsProvider.getPlayListIndex(position);
    ImageView rowDownload = (ImageView)root.findViewById(R.id.xmlRowDownload);
    rowDownload.setVisibility(download != -1 || playList != -1 ? View.INVISIBLE : View.VISIBLE);

    ProgressBar progress = (ProgressBar)root.findViewById(R.id.xmlRowProgress);
    // Progress views are reset on each bind. With no download the clock view is hidden; a download
    // at clock progress zero shows an indeterminate spinner; otherwise the clock view shows.
    progress.setVisibility(View.INVISIBLE);
    AxClockView pinProgress = (AxClockView)root.findViewById(R.id.pin_progress_1);
    if (download == -1) {
      pinProgress.setVisibility(View.INVISIBLE);
    } else if (pinProgress.getProgress() == 0) {
      progress.setIndeterminate(true);
      progress.setVisibility(View.VISIBLE);
    } else {
      pinProgress.setVisibility(View.VISIBLE);
    }

    ImageView play = (ImageView)root.findViewById(R.id.xmlRowPlay);
    play.setVisibility(playList == -1 ? View.INVISIBLE : View.VISIBLE);

    return root;
  }

  @Override
  public void onClick (View v)
  {
    // Only the play icon is handled, and the cast requires the hosting activity to be a
    // ListenActivity.
    if (v.getId() == R.id.xmlRowPlay) {
      ((ListenActivity)mActivity).setPageSelected(1);
    }
  }

  public void restore ()
  {
    // Reads the Cantonese array directly, bypassing the provider's cache and language preference,
    // and recomputes both section arrays before notifying.
    mMp3List = new ArrayList<ListenSongsProvider.MP3info>();
    String[] mp3Strings = mActivity.getResources().getStringArray(R.array.mp3Cantonese);
    for (String listItem : mp3Strings) {
      mMp3List.add(new ListenSongsProvider.MP3info(mActivity, listItem));
    }

    mSectionIndices = getSectionIndices();
    mSectionLetters = getSectionLetters();

    notifyDataSetChanged();
  }
}
