/*
 * Feeds a sticky-header list of verses in which each list item shows one verse in up to three
 * editions, with chapter headers, fast-scroll sections, keyword highlighting, saved highlights and
 * memos, and a dialog to edit them. setCounter runs a per-chapter verse-count query and fills
 * parallel arrays of book, chapter, count, running start position and fast-scroll title. getView,
 * the header and section methods and getItemEbcv all map a flat position to a chapter through
 * those running starts and take the verse number from the offset. setNewEdition runs in the
 * constructor and must come first, since setCounter reads the book abbreviations it loads, and
 * getCount stays 0 until setCounter succeeds. The edit dialog keeps its views in fields and its
 * current verse in the dialog view's tag, and saving or deleting redraws the list.
 */
package org.cydelin.bx;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyGmailSyncCallback;
import org.cydelin.cnote.MyGmailSyncReceiver;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.cnote.SelfVerse2Activity;
import org.cydelin.main.TabBaseView;
import org.cydelin.main.TabBible;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MySpan;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxTools;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Also implements StickyListHeadersAdapter so each chapter gets its own header, and SectionIndexer
 * so fast scroll moves chapter by chapter.
 */
public class BxTabAdapter extends BaseAdapter implements View.OnClickListener, StickyListHeadersAdapter, SectionIndexer {
    private final FragmentActivity mActivity;
    private final StickyListHeadersListView mListView;
    private final BxTab mBxTab;
    public boolean mAllowScaleCell = true;
    /**
     * When true, setCounter counts only the chapter of the given verse, so the list holds that
     * single chapter.
     */
    public boolean mIsPinChapter = false;
    /**
     * Total verses across all loaded chapters, summed in setCounter; it is the list's item count
     * and stays 0 until setCounter has run.
     */
    private int mLastNbrOfRecords;
    /**
     * Edition codes shown in each list item, one per row and in order; index 0 is the main edition
     * used for the item's own tag, and only three can be shown since an item has three rows.
     */
    private String[] mEditionCodes;
    public String[] mBookNames;
    public String[] mBookAbbr;
    private String[] mFastScrollTitles;
    /**
     * Parallel arrays indexed by chapter, one entry per row of the setCounter query: book number,
     * chapter number, verse count and the list position of the chapter's first verse.
     */
    public int[] mBookNbr;
    public int[] mChapterNbr;
    private int[] mVerseCounter;
    /**
     * Running total of earlier chapters' verse counts, e.g. counts 31, 25, 24 give starts 0, 31,
     * 56; it is ascending, which getSectionForPosition relies on.
     */
    private int[] mAccumulatedCounter;
    /**
     * Number of chapters loaded, the shared length of the chapter arrays.
     */
    private int mTotalNbrOfCounters;
    private int mFontSizeCvNbr;
    private int mFontSizeText;
    /**
     * Header height plus 4dp, refreshed each time getHeaderView binds a header.
     */
    public int mHeaderViewHeight;
    /**
     * While true, getView inflates fresh items instead of reusing recycled ones, and each item's
     * touch listener consumes every event.
     */
    public boolean _IsStartScaling = false;
    private String oldSqlStatement = null;
    /**
     * Holds one edition row of a list item; each item has three of these.
     */
    private static class ViewHolder {
        public final ViewGroup row;
        public final TextView rowCV;
        public final TextView rowText;
        public final TextView rowStar;
        public final TextView rowMemo;
        public final TextView rowMyVerse;
        public final View rowLine;
        private MyEBCV ebcv;

        public ViewHolder(final ViewGroup row) {
            this.row = row;
            this.rowCV = row.findViewById(R.id.xmlRowCV);
            this.rowStar = row.findViewById(R.id.xmlRowStar);
            this.rowText = row.findViewById(R.id.xmlRowText);
            this.rowMemo = row.findViewById(R.id.xmlRowScripMemo);
            this.rowMyVerse = row.findViewById(R.id.xmlRowMyVerse);
            this.rowLine = row.findViewById(R.id.xmlLine);
        }

        public MyEBCV getEbcv() {
            return this.ebcv;
        }

        /**
         * Keeps the verse on the holder and tags the row and each of its text views with it, so a
         * click handler on any of them can read the verse back from the view it receives.
         */
        public void setTag(final MyEBCV ebcv) {
            this.ebcv = ebcv;
            row.setTag(R.id.TAG_EBCV, ebcv);
            rowCV.setTag(R.id.TAG_EBCV, ebcv);
            rowStar.setTag(R.id.TAG_EBCV, ebcv);
            rowText.setTag(R.id.TAG_EBCV, ebcv);
            rowMemo.setTag(R.id.TAG_EBCV, ebcv);
            rowMyVerse.setTag(R.id.TAG_EBCV, ebcv);
        }
    }

    class HeaderViewHolder {
        TextView headerText;
    }

    /**
     * Loads edition codes, book names and font sizes; no verses are counted here, so the list
     * stays empty until setCounter is called.
     */
    public BxTabAdapter(FragmentActivity activity, StickyListHeadersListView listView, BxTab bxTab, boolean isPinChapter) {
        mBxTab = bxTab;
        mListView = listView;
        mActivity = activity;
        mIsPinChapter = isPinChapter;
        setNewEdition(MyDB.getDefaultEditionCode());
        setFontSize();
    }

    /**
     * Sums the verse counts of the chapters before section, which equals that chapter's running
     * start; a section past the last chapter yields 0.
     */
    @Override
    public int getPositionForSection(int section) {
        int index = 0;
        for (int i = 0; i < mTotalNbrOfCounters; i++) {
            if (i == section) return index;
            index += mVerseCounter[i];
        }
        return 0;
    }

    /**
     * Finds the first chapter whose start lies beyond position and steps back one. With starts 0,
     * 31, 56, position 40 stops at i=2 and returns 1, while position 60 matches nothing and falls
     * through to the last chapter, 2. Because the first start is 0, a non-negative position never
     * yields -1.
     */
    @Override
    public int getSectionForPosition(int position) {
        for (int i = 0; i < mTotalNbrOfCounters; i++) {
            if (position < mAccumulatedCounter[i]) return i - 1;
        }
        return mTotalNbrOfCounters - 1;
    }

    @Override
    public Object[] getSections() {
        return mFastScrollTitles;
    }

    /**
     * The chapter's start position is used as the header id; it differs per chapter, so all verses
     * of one chapter share one header.
     */
    @Override
    public long getHeaderId(int position) {
        int chapterIdx = getSectionForPosition(position);
        return mAccumulatedCounter[chapterIdx];
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View convertView2 = convertView;
        HeaderViewHolder holder;
        // Header views are recycled, with their holder kept under a view tag.
        if (convertView2 == null) {
            holder = new HeaderViewHolder();
            convertView2 = MyTool.getLayoutViewRoot(mActivity, R.layout.listen_daily_list_header, parent);
            holder.headerText = convertView2.findViewById(R.id.text1);
            convertView2.setTag(R.id.TAG_LISTEN_HEADER_HOLDER, holder);
        } else {
            holder = (HeaderViewHolder)convertView2.getTag(R.id.TAG_LISTEN_HEADER_HOLDER);
        }

        int chapterIdx = getSectionForPosition(position);
        int bookNbr = mBookNbr[chapterIdx];
        int chapterNbr = mChapterNbr[chapterIdx];
        // Book numbers are 1-based while the book-name array is 0-based.
        holder.headerText.setText(mBookNames[bookNbr - 1] + " " + chapterNbr + "章");
        holder.headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSizeCvNbr);

        // A header not yet laid out reports height 0, so the height is estimated from the font
        // size plus vertical padding.
        int height = convertView2.getHeight();
        if (height == 0) {
            height = mFontSizeCvNbr + holder.headerText.getPaddingBottom() + holder.headerText.getPaddingTop();
        }
        mHeaderViewHeight = height + AxTools.dp2px(4.0F);

        return convertView2;
    }

    @Override
    public int getCount() {
        return mLastNbrOfRecords;
    }

    /**
     * Returns the start position of the verse's chapter, not the verse itself.
     */
    @Override
    public Object getItem(int position) {
        int chapterIdx = getSectionForPosition(position);
        return mAccumulatedCounter[chapterIdx];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item;
        ViewHolder[] holders;
        if (convertView == null || _IsStartScaling) {
            item = MyTool.getLayoutViewRoot(mActivity, R.layout.bx_list_item, parent);
            holders = new ViewHolder[]{
                    new ViewHolder((ViewGroup) item.findViewById(R.id.xmlRow1)),
                    new ViewHolder((ViewGroup) item.findViewById(R.id.xmlRow2)),
                    new ViewHolder((ViewGroup) item.findViewById(R.id.xmlRow3))
            };
            for (int i = 0; i < holders.length; i++) {
                holders[i].rowLine.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            }
            // The holder array is stored on the item so a recycled item rebinds without looking
            // its rows up again.
            item.setTag(R.id.TAG_LISTEN_VIEW_HOLDER, holders);
        } else {
            item = convertView;
            holders = (ViewHolder[]) item.getTag(R.id.TAG_LISTEN_VIEW_HOLDER);
        }

        // Row text colours are pressed-state selectors chosen per theme: the first row uses the
        // main colour, the others the memo colour.
        int mainColor = MyTheme.sIsWhiteTheme ? R.drawable.onpress_black_to_lightgrey : R.drawable.onpress_white_to_lightgrey;
        int memoColor = MyTheme.sIsWhiteTheme ? R.drawable.onpress_gray_to_lightgrey : R.drawable.onpress_lightwhite_to_lightgrey;

        int chapterIdx = getSectionForPosition(position);
        int bookNbr = mBookNbr[chapterIdx];
        int chapterNbr = mChapterNbr[chapterIdx];
        // Verse number is the offset into the chapter plus one: position 40 in a chapter starting
        // at 31 is verse 10.
        int verseNbr = position - mAccumulatedCounter[chapterIdx] + 1;
        MyEBCV mainTag = MyEBCV.createEbcvFromEBCV(mEditionCodes[0], bookNbr, chapterNbr, verseNbr);
        // The item itself carries the main-edition verse.
        item.setTag(R.id.TAG_EBCV, mainTag);

        for (int i = 0; i < holders.length; i++) {
            MyEBCV tag = null;
            // Rows past the number of editions are hidden, and their holders get no new tag.
            boolean isShowInRow = i < mEditionCodes.length;
            String starContent = null;
            String memoContent = null;
            if (isShowInRow) {
                tag = new MyEBCV();
                MyEBCV.copyEBCV(mainTag, tag);
                tag.edition = mEditionCodes[i];
                holders[i].setTag(tag);

                // The first saved star record holds the highlight markup (Content) and the memo
                // (Note); both stay null when there is no record.
                List<ContentValues> record = MyDB.getDB().getStarRecordsWithEBCV(tag, 1, false);
                if (record.size() > 0) {
                    starContent = record.get(0).getAsString("Content");
                    if (!TextUtils.isEmpty(starContent)) starContent = starContent.trim();
                    memoContent = record.get(0).getAsString("Note");
                    if (!TextUtils.isEmpty(memoContent)) memoContent = memoContent.trim();
                }
            }
            // Only the first row shows the chapter:verse label and the my-verse links; the other
            // rows get false for those.
            setRowCV(holders[i], i == 0, i == 0 ? mainColor : memoColor);
            setRowMemoAndStar(holders[i], isShowInRow, memoColor, memoContent);
            setRowContent(holders[i], isShowInRow, i == 0 ? mainColor : memoColor, starContent);
            setRowFrame(holders[i], isShowInRow);
            setRowMyVerseTypeAndKey(holders[i], i == 0, i, memoColor);
        }

        // With one pointer and no scaling, ACTION_DOWN decides for the whole gesture whether the
        // item consumes events: only a press within the list's touch width from the right edge is
        // consumed, and returning false otherwise lets the row click handlers run. Multi-touch or
        // scaling consumes everything and leaves consumeTouch true, so later single-pointer events
        // of that gesture are also consumed until the next ACTION_DOWN.
        item.setOnTouchListener(new View.OnTouchListener() {
            boolean consumeTouch = false;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!_IsStartScaling && event.getPointerCount() <= 1) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) consumeTouch = (event.getX() > view.getWidth() - mListView.getTouchWidth());
                    return consumeTouch;
                }
                consumeTouch = true;
                return true; // Consume touch events
            }
        });

        return item;
    }

    /**
     * Pixel sizes come from preferences, falling back to the app's smaller size for chapter:verse
     * labels and its basic size for verse text.
     */
    private void setFontSize() {
        mFontSizeCvNbr = AxTools.getPrefInt("prefCvFontSize", MyTool.MyAppTextSize.getSmaller(mActivity));
        mFontSizeText = AxTools.getPrefInt("prefTextFontSize", MyTool.MyAppTextSize.getBasic(mActivity));
    }

    /**
     * Shows or hides the whole row and, for shown rows, wires the click to BxTab.onClickEbcv and
     * the long press to a delayed onLongClickAction, both using the verse tagged on the row.
     */
    private void setRowFrame(final ViewHolder row, boolean isShowInRow) {
        row.row.setVisibility(isShowInRow ? View.VISIBLE : View.GONE);
        if (!isShowInRow) return;
        MyTheme.setViewGroup(row.row);
        row.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks from the main Bible page are ignored while the theme pager scrolls or
                // when the saved theme index is not 0.
                if (MyApp.mMainActivity != null && MyApp.mMainActivity.mThemePager != null && mBxTab.mIsFromMainPageBible) {
                    int mLastPosition = AxTools.getPrefInt("prefThemeIndex", 0);
                    if (MyApp.mMainActivity.mThemePager.isScrolling || mLastPosition != 0) {
                        view.setPressed(false);
                        return;
                    }
                }
                mBxTab.onClickEbcv((MyEBCV) view.getTag(R.id.TAG_EBCV));
            }
        });
        row.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long presses are dropped while the theme pager scrolls (main Bible page only) or
                // while the Bible tab's topic pager scrolls; returning false leaves the event
                // unhandled.
                boolean hasThemePager = MyApp.mMainActivity != null && MyApp.mMainActivity.mThemePager != null && mBxTab != null;
                boolean isBiblePagerScrolling = hasThemePager && mBxTab.mIsFromMainPageBible && MyApp.mMainActivity.mThemePager.isScrolling;
                if (isBiblePagerScrolling) {
                    view.setPressed(false);
                    return false;
                }
                if (hasThemePager) {
                    TabBaseView fragment = MyApp.mMainActivity.mThemeAdapter.getExistingFragment(0);
                    if (fragment != null && (fragment instanceof TabBible)) {
                        if (((TabBible) fragment).mTopicPager != null) {
                            if (((TabBible) fragment).mTopicPager.isScrolling) {
                                view.setPressed(false);
                                return false;
                            }
                        }
                    }
                }

                // The pressed state is cleared and the action runs 200 ms later in
                // onLongClickAction, which checks the theme pager again at that point.
                view.setPressed(false);
                AxTools.runLater(200, new Runnable() {
                    @Override
                    public void run() {
                        onLongClickAction(view);
                    }
                });
                return true;
            }
        });
    }

    /**
     * Sets the row's verse text: a bold heading taken from before "|" in the raw record, the verse
     * text or the user's saved highlight markup, and yellow bold marks on every search-key hit.
     */
    private void setRowContent(final ViewHolder row, boolean isShowInRow, final int themeColor, final String userRecord) {
        row.rowText.setVisibility(isShowInRow ? View.VISIBLE : View.GONE);
        if (!isShowInRow) return;
        MyEBCV curEbcv = row.getEbcv();
        row.rowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSizeText);
        row.rowText.setTextColor(ContextCompat.getColorStateList(mActivity, themeColor));

        // English editions are matched in upper case, which makes keyword search case-insensitive;
        // the displayed text keeps its case.
        boolean bIsCapital = MyDB.isEnglishEdition(curEbcv.edition);
        String strBookText = "";
        String strContent = "";
        List<ContentValues> records = MyDB.getDB().getScriptureRecords(curEbcv, 1);
        if (records.size() > 0) {
            // the raw content: getRecordContent would already drop the heading before "|"
            String record = records.get(0).getAsString(MyDB.FIELD_Content);
            int q = record.indexOf("|");
            if (q >= 0) {
                // the part before "|" is shown in bold ahead of the verse text
                strBookText = record.substring(0, q);
                record = record.substring(q + 1);
            }
            strContent = record;
        }
        else {
            // A missing record leaves both strings empty and is only logged.
            AxDebug.fix(this, "Should have at least one record ebcv=" + MyEBCV.getEbcvDisplay(curEbcv, true));
        }

        String strKey;
        String strAll;
        Spannable span;
        // A saved star record replaces the scripture text and brings its own colour spans; strAll
        // is only the plain text in which keywords are searched.
        if (!TextUtils.isEmpty(userRecord)) {
            // 处理saved highlight colors
            span = new SpannableString(MySpan.str2Span(mActivity, userRecord, false, false, true));
            strAll = span.toString();
            if (bIsCapital) strAll = strAll.toUpperCase();
        }
        else {
            span = new SpannableString(MyHtml.fromHtml(strContent));
            if (bIsCapital) strAll = strContent.toUpperCase();
            else strAll = strContent;
        }
        // In the scripture case this strips the markup, so offsets found in strAll index the same
        // characters as span, which was built from the same HTML.
        strAll = MyHtml.fromHtml(strAll).toString();

        boolean showKeyColors = false;

        String[] mFindKey = mBxTab.mFindKey;
        // Each search key may join several words with '&'; every part is highlighted separately
        // and empty parts are skipped, so 'love&faith' marks every occurrence of both words.
        for (int i = 0; i < mFindKey.length; i++){
            if (TextUtils.isEmpty(mFindKey[i])) continue;
            String[] mFindKeys;
            if (mFindKey[i].contains("&")) mFindKeys = mFindKey[i].split("&");
            else mFindKeys = new String[]{mFindKey[i]};
            for (int k = 0; k < mFindKeys.length; k++) {
                if (TextUtils.isEmpty(mFindKeys[k])) continue;
                if (bIsCapital) strKey = mFindKeys[k].toUpperCase();
                else strKey = mFindKeys[k];
                int startIndex = strAll.indexOf(strKey, 0);
                while (startIndex >= 0) {
                    span.setSpan(new BackgroundColorSpan(Color.YELLOW), startIndex, startIndex + strKey.length(), 0);
                    span.setSpan(new StyleSpan(Typeface.BOLD), startIndex, strKey.length() + startIndex, 0);
                    span.setSpan(new ForegroundColorSpan(MyTheme.getContrastColor(Color.YELLOW)), startIndex, strKey.length() + startIndex, 0);
                    // Advancing by one rather than by the key length also marks overlapping hits:
                    // 'aa' in 'aaa' is marked at 0 and 1.
                    startIndex++;
                    startIndex  = strAll.indexOf(strKey, startIndex);
                    showKeyColors = true;
                }
            }
        }

        // A heading is prefixed in bold; without one, the span is used only when it carries saved
        // or keyword styling, and in every other case the plain HTML text is shown.
        if (!TextUtils.isEmpty(strBookText)) {
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder(strBookText);
            ssBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, strBookText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            ssBuilder.append(span);
            row.rowText.setText(ssBuilder);
        }
        else {
            if (!TextUtils.isEmpty(userRecord) || showKeyColors) row.rowText.setText(span);
            else row.rowText.setText(MyHtml.fromHtml(strContent));
        }
    }

    /**
     * Reads up to five my-verse records and keeps only those matching this row's edition, book,
     * chapter and verse, each appended as underlined "Type,Key". The view's tags keep the last
     * match, so a click opens SelfVerse2Activity for that one pair even when several are listed.
     */
    private void setRowMyVerseTypeAndKey(final ViewHolder row, boolean isShowInRow, final int rowNumber,  final int themeColor) {
        if (!isShowInRow) {
            row.rowMyVerse.setVisibility(View.GONE);
            return;
        }
        MyEBCV curEbcv = row.getEbcv();
        List<ContentValues> records = MyDB.getDB().getMyVerseRecords(curEbcv, 5);
        int size = records.size();
        if (size > 0) {
            String myVerseDisplay = "";
            String prevType = "";
            String prevKey = "";
            for (int i = 0; i < size; i++) {
                ContentValues record = records.get(i);
                if (record.getAsString("Edition").equals(mEditionCodes[rowNumber])
                        && record.getAsInteger("BookNbr") == curEbcv.bookNbr
                        && record.getAsInteger("ChapterNbr") == curEbcv.chapterNbr
                        && record.getAsInteger("VerseNbr") == curEbcv.verseNbr) {
                    String strType = record.getAsString("Type");
                    String strKey = record.getAsString("Key");
                    myVerseDisplay += "<u>" + strType + "," + strKey + "</u>" + " ";
                    prevType = strType;
                    prevKey = strKey;
                }
            }
            if (TextUtils.isEmpty(myVerseDisplay)) {
                row.rowMyVerse.setVisibility(View.GONE);
            }
            else {
                row.rowMyVerse.setVisibility(View.VISIBLE);
                row.rowMyVerse.setTag(R.id.TAG_TYPE, prevType);
                row.rowMyVerse.setTag(R.id.TAG_KEY, prevKey);
                row.rowMyVerse.setText(MyHtml.fromHtml(myVerseDisplay));
                // Links and memos are drawn 16 px smaller than the verse text.
                row.rowMyVerse.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSizeText - 16);
                MyTheme.setTextViewLeftBorder(row.rowMyVerse);
                row.rowMyVerse.setTextColor(ContextCompat.getColorStateList(mActivity, themeColor));
                row.rowMyVerse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mActivity, SelfVerse2Activity.class);
                        intent.putExtra("extraType", view.getTag(R.id.TAG_TYPE).toString());
                        intent.putExtra("extraKey", view.getTag(R.id.TAG_KEY).toString());
                        intent.putExtra("extraAnimation", R.anim.slide_in_right);
                        mActivity.startActivityForResult(intent, MyConst.REQUEST_BX_SELF_VERSE);
                        mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
            }
        }
        else {
            row.rowMyVerse.setVisibility(View.GONE);
        }
    }

    /**
     * content is the memo Note: null (no record or no note) hides both star and memo; an empty
     * note shows only the star; any other text shows the star and the note in parentheses, and
     * tapping the note opens the edit dialog for that row's verse.
     */
    private void setRowMemoAndStar(final ViewHolder row, boolean isShowInRow,  final int themeColor, final String content) {
        if (!isShowInRow) {
            row.rowMemo.setVisibility(View.GONE);
            row.rowStar.setVisibility(View.INVISIBLE);
            return;
        }

        if (content == null) {
            row.rowStar.setVisibility(View.INVISIBLE);
            row.rowMemo.setVisibility(View.GONE);
        }
        else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) row.rowStar.getLayoutParams();
            // The star sits below the chapter:verse label when that label is visible (the first
            // row); otherwise anchor 0 leaves it with no BELOW anchor.
            if (row.rowCV.getVisibility() == View.VISIBLE) layoutParams.addRule(RelativeLayout.BELOW, R.id.xmlRowCV);
            else layoutParams.addRule(RelativeLayout.BELOW, 0);
            row.rowStar.setLayoutParams(layoutParams);

            row.rowStar.setVisibility(View.VISIBLE);
            row.rowStar.setTextColor(ContextCompat.getColorStateList(mActivity, MyTheme.sIsWhiteTheme ? R.color.bxMemoColorWhite : R.color.bxMemoColorBlack));
            if (TextUtils.isEmpty(content)) {
                row.rowMemo.setVisibility(View.GONE);
            }
            else {
                row.rowMemo.setVisibility(View.VISIBLE);
                String memoNote = "(" + content + ")";
                row.rowMemo.setText(memoNote);
                row.rowMemo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSizeText - 16);
                MyTheme.setTextViewLeftBorder(row.rowMemo);
                row.rowMemo.setTextColor(ContextCompat.getColorStateList(mActivity, themeColor));
                row.rowMemo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MyEBCV curEbcv = ((MyEBCV) view.getTag(R.id.TAG_EBCV));
                        onEditVerse(curEbcv);
                    }
                });
            }
        }
    }

    /**
     * Rows other than the first use INVISIBLE rather than GONE, so the label keeps its space; the
     * text is set only when the holder already carries a verse.
     */
    private void setRowCV(final ViewHolder row, boolean isShowInRow,  final int themeColor) {
        row.rowCV.setVisibility(isShowInRow ? View.VISIBLE : View.INVISIBLE);
        MyEBCV curEbcv = row.getEbcv();
        if (curEbcv != null) {
            row.rowCV.setText(MyHtml.fromHtml(curEbcv.chapterNbr + ":" + curEbcv.verseNbr));
            row.rowCV.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSizeCvNbr);
            row.rowCV.setTextColor(ContextCompat.getColorStateList(mActivity, themeColor));
        }
    }

    /**
     * Runs the user's default long-press action for the verse tagged on the view. It repeats the
     * theme-pager check when it runs, then vibrates, parses the action number from a string
     * preference (default "3") and passes it with the verse and its edition to BxTab.
     */
    private void onLongClickAction(View v) {
        if (MyApp.mMainActivity != null && MyApp.mMainActivity.mThemePager != null && mBxTab != null && mBxTab.mIsFromMainPageBible) {
            int mLastPosition = AxTools.getPrefInt("prefThemeIndex", 0);
            if (MyApp.mMainActivity.mThemePager.isScrolling || mLastPosition != 0) {
                v.setPressed(false);
                return;
            }
        }
        AxDebug.debug(this);
        AxDebug.debug(this, "Vibrate");
        AxTools.vibrate(mActivity);
        int action = Integer.valueOf(MyBasePref.getString(mActivity, R.string.bxKeyDefaultLongPress , "3"));
        MyEBCV curEbcv = (MyEBCV) v.getTag(R.id.TAG_EBCV);
        mBxTab.onClickEbcvActions(action, curEbcv, this, curEbcv.edition);
    }

    // Removes the color spans from the selection, or from the whole text.
    private void clearColor(TextView textView, boolean removeAll) {
        // removeAll covers the full text; otherwise the range is the current selection.
        int selStart = removeAll ? 0 : textView.getSelectionStart();
        int selEnd   = removeAll ? textView.getText().length() : textView.getSelectionEnd();

        SpannableStringBuilder sb = new SpannableStringBuilder(textView.getText());

        // Delete all color spans found
        textView.setText(MySpan.clearSpan(sb, selStart, selEnd, true));
    }

    /**
     * Paints a background colour over the selected range of the displayed SpannableString in
     * place; empty text or a range where start is not below end leaves it unchanged, and an end
     * past the text is clamped to its length.
     */
    private void setColor(TextView textView, int color) {
        SpannableString sb = (SpannableString) textView.getText();  // getText only returns a Spannable unless its set as SpannableString Type
        int selStart = textView.getSelectionStart();
        int selEnd   = textView.getSelectionEnd();
        if (sb.length() >= 1) {
            if (selEnd > sb.length()) selEnd = sb.length();
            if (selStart < selEnd) {
                try {
                    sb.setSpan(new BackgroundColorSpan(color), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                catch (Exception e) {
                    AxDebug.fix(mActivity, "setSpan " + sb.length() + "_" + selStart + "_" + selEnd + "_" + e.getMessage());
                }
            }
        }
    }

    private AlertDialog mColorAlertDialog;
    private EditText mVerseEditText;
    private TextView mVerseColorText;
    private View mVerseDialogView;

    /**
     * Opens the highlight-and-memo dialog for ebcv. The views live in fields shared by the
     * listeners below, and the verse being edited lives in the dialog view's TAG_EBCV tag, which
     * setupDialog replaces on prev/next, so every button acts on the verse currently shown.
     * Returns early when the activity is gone or finishing.
     */
    public void onEditVerse(MyEBCV ebcv) {
        if ((mActivity == null) || (mActivity.isFinishing())) return;

        // Resolves marker colour resources to colour ints; the loop over the six highlight buttons
        // needs at least six entries.
        int[] colors = new int[MySpan.MARKER_COLORS.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ContextCompat.getColor(mActivity, MySpan.MARKER_COLORS[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        mVerseDialogView = LayoutInflater.from(mActivity).inflate(R.layout.bx_set_color, null);

        mVerseDialogView.findViewById(R.id.xmlLine1).setBackgroundColor(MyTheme.getThemeColor());
        mVerseDialogView.findViewById(R.id.xmlLine2).setBackgroundColor(MyTheme.getThemeColor());
        mVerseDialogView.findViewById(R.id.xmlLine3).setBackgroundColor(MyTheme.getThemeColor());

        mVerseColorText = mVerseDialogView.findViewById(R.id.xmlSetColorText);

        mVerseEditText = mVerseDialogView.findViewById(R.id.xmlEditText);

        MyTheme.setRoundEditText(mVerseEditText, Color.TRANSPARENT);
        mVerseEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) AxTools.showKeyboard(view);
                else AxTools.hideKeyboard(view);
            }
        });

        mVerseDialogView.findViewById(R.id.xmlClear1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearColor(mVerseColorText, true);
            }
        });
        mVerseDialogView.findViewById(R.id.xmlClear2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVerseEditText.setText("");
            }
        });

        // prev record
        mVerseDialogView.findViewById(R.id.xmlLastVerse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyEBCV curEbcv = (MyEBCV) mVerseDialogView.getTag(R.id.TAG_EBCV);
                // Navigation reloads the dialog for the neighbouring verse; edits to the current
                // verse are not saved by this.
                setupDialog(MyEBCV.getPrevEBCV(curEbcv, 1));
                mVerseDialogView.findViewById(R.id.xmlSetColorText).requestFocus();
            }
        });

        // next record
        mVerseDialogView.findViewById(R.id.xmlNextVerse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyEBCV curEbcv = (MyEBCV) mVerseDialogView.getTag(R.id.TAG_EBCV);
                setupDialog(MyEBCV.getNextEBCV(curEbcv, 1));
                mVerseDialogView.findViewById(R.id.xmlSetColorText).requestFocus();
            }
        });

        // Reset text
        ((AxImageView) mVerseDialogView.findViewById(R.id.xmlTextNormal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearColor(mVerseColorText, false);
            }
        });
        mVerseDialogView.findViewById(R.id.xmlTextHighlight0).setOnClickListener(onClickColorListener);
        mVerseDialogView.findViewById(R.id.xmlTextHighlight1).setOnClickListener(onClickColorListener);
        mVerseDialogView.findViewById(R.id.xmlTextHighlight2).setOnClickListener(onClickColorListener);
        mVerseDialogView.findViewById(R.id.xmlTextHighlight3).setOnClickListener(onClickColorListener);
        mVerseDialogView.findViewById(R.id.xmlTextHighlight4).setOnClickListener(onClickColorListener);
        mVerseDialogView.findViewById(R.id.xmlTextHighlight5).setOnClickListener(onClickColorListener);
        // Each marker button paints with its marker colour, which onClickColorListener reads back.
        int[] highlightIds = {R.id.xmlTextHighlight0, R.id.xmlTextHighlight1, R.id.xmlTextHighlight2,
                R.id.xmlTextHighlight3, R.id.xmlTextHighlight4, R.id.xmlTextHighlight5};
        for (int i = 0; i < highlightIds.length; i++) {
            ((AxImageView) mVerseDialogView.findViewById(highlightIds[i])).setIconColor(colors[i]);
        }

        mVerseDialogView.findViewById(R.id.xmlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mColorAlertDialog.dismiss();
            }
        });

        mVerseDialogView.findViewById(R.id.xmlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyEBCV curEbcv = (MyEBCV) mVerseDialogView.getTag(R.id.TAG_EBCV);
                // Removes the saved record for the shown verse outright, then redraws the list so
                // its star, memo and highlights disappear.
                MyDB.getDB().deleteStarRecord(curEbcv);
                mColorAlertDialog.dismiss();
                BxTabAdapter.this.notifyDataSetChanged();
            }
        });

        mVerseDialogView.findViewById(R.id.xmlOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyEBCV curEbcv = (MyEBCV) mVerseDialogView.getTag(R.id.TAG_EBCV);
                String userInput = mVerseEditText.getText().toString();
                Spannable sb = (Spannable) mVerseColorText.getText();
                // A save with no note and no background colour span counts as a delete, so
                // clearing every colour and the note removes the record instead of storing an
                // empty one.
                boolean attentionNoteEmpty = TextUtils.isEmpty(userInput);
                boolean contentNoColorHighlight = sb.getSpans(0, sb.length(), BackgroundColorSpan.class).length == 0;
                if (attentionNoteEmpty && contentNoColorHighlight) {
                    // delete record
                    MyDB.getDB().deleteStarRecord(curEbcv);
                }
                else {
                    String content = "";

                    // store userInput to database.
                    if (!contentNoColorHighlight) {
                        // Highlights are serialised as markup with paragraph wrappers and line
                        // breaks stripped, leaving one line of inline spans; with no highlight the
                        // stored content is empty and only the note is kept.
                        content = MySpan.span2Str(mActivity, mVerseColorText.getText());
                        content = content.replaceAll("<p dir=\"ltr\">", "")
                                .replaceAll("</p>", "")
                                .replaceAll("\\n", "")
                                .replaceAll("<br>", "")
                                .replaceAll("</br>", "");
                    }

                    String bookAbbr = MyDB.getDB().getBookAbbrev(curEbcv);
                    MyDB.getDB().insertStarRecord(curEbcv, bookAbbr, content, userInput);

                    // Gmail Sync
                    MyGmailSyncReceiver.tryToGo(mActivity, MyGmailSyncCallback.SyncFolder.STAR, 8);
                }

                mColorAlertDialog.dismiss();
                BxTabAdapter.this.notifyDataSetChanged();
            }
        });

        builder.setView(mVerseDialogView);
        builder.setCancelable(true);
        mColorAlertDialog = builder.create();
        // make it can NOT be cancelled when click other region !!!
        mColorAlertDialog.setCanceledOnTouchOutside(false);
        mColorAlertDialog.show();

        // 在对话框窗口弹出且可见后执行动画序列。
        boolean noRecord = setupDialog(ebcv);
        // Only a verse without saved highlight content gets the simulated press: ACTION_DOWN is
        // sent 400 ms after the dialog shows with its down time set 500 ms earlier, and ACTION_UP
        // follows 600 ms later, both 100 px right of the text view's left edge at y 2.
        if (noRecord) {
            AxTools.runLater(400, new Runnable() {
                @Override
                public void run() {
                    // 注意此SystemClock.uptimeMillis() - 长按超时， 这里是为了触发长按事件。
                    MotionEvent startEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis() - 500,
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN,
                            mVerseColorText.getLeft() + 100,
                            2,
                            0);
                    mVerseColorText.dispatchTouchEvent(startEvent);

                    AxTools.runLater(600, new Runnable() {
                        @Override
                        public void run() {
                            MotionEvent upEvent = MotionEvent.obtain(
                                    SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP,
                                    mVerseColorText.getLeft() + 100,
                                    2,
                                    0);
                            mVerseColorText.dispatchTouchEvent(upEvent);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fills the dialog for one verse and returns true when it has no saved highlight content. A
     * copy of ebcv becomes the tag, so navigation never changes the caller's object. The note
     * comes from BxTab across editions; the coloured text comes from the star record's Content, or
     * from plain scripture when that is missing or empty, so a verse with only a note still
     * returns true. The starting text is also kept under TAG_COLOR.
     */
    private boolean setupDialog(MyEBCV ebcv) {
        MyEBCV curEbcv = new MyEBCV();
        MyEBCV.copyEBCV(ebcv, curEbcv);
        mVerseDialogView.setTag(R.id.TAG_EBCV, curEbcv);
        String display = MyEBCV.getEbcvDisplay(curEbcv, false);
        ((TextView) mVerseDialogView.findViewById(R.id.xmlTitle1)).setText(display + " " + mActivity.getString(R.string.bxVerseMarker));
        ((TextView) mVerseDialogView.findViewById(R.id.xmlTitle2)).setText(display + " " + mActivity.getString(R.string.bxVerseNote));

        mVerseEditText.setText(mBxTab.getStarNoteIgnoreEdition(curEbcv, true));

        boolean noRecord = false;
        SpannableString ssContent = null;
        List<ContentValues> records = MyDB.getDB().getStarRecordsWithEBCV(curEbcv, 1, false);
        if (records.size() > 0) {
            String content = records.get(0).getAsString("Content");
            if (!TextUtils.isEmpty(content)) {
                ssContent = new SpannableString(MySpan.str2Span(mActivity, content, false, false, true));
            }
        }
        if (ssContent == null) noRecord = true;

        if (ssContent == null) {
            String content = MyDB.getDB().getScriptureContent(curEbcv);
            ssContent = new SpannableString(MyHtml.fromHtml(content));
        }
        mVerseColorText.setText(ssContent);
        mVerseColorText.setTag(R.id.TAG_COLOR, ssContent);
        return noRecord;
    }

    /**
     * Applies the tapped marker's icon colour, set from MARKER_COLORS when the dialog was built,
     * to the selection in the dialog text.
     */
    private final View.OnClickListener onClickColorListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            setColor((TextView) mVerseDialogView.findViewById(R.id.xmlSetColorText), ((AxImageView) view).getIconColor());
        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * Re-reads both sizes from preferences, lowers each by size pixels, saves them and redraws;
     * e.g. 48 and 40 with size 4 become 44 and 36.
     */
    public void setSmallerFontSize(int size) {
        mFontSizeCvNbr = AxTools.getPrefInt("prefCvFontSize", MyTool.MyAppTextSize.getSmaller(mActivity));
        mFontSizeText = AxTools.getPrefInt("prefTextFontSize", MyTool.MyAppTextSize.getBasic(mActivity));

        mFontSizeCvNbr -= size;
        mFontSizeText -= size;

        AxTools.setPrefInt("prefCvFontSize", mFontSizeCvNbr);
        AxTools.setPrefInt("prefTextFontSize", mFontSizeText);

        notifyDataSetChanged();
    }

    /**
     * Same as setSmallerFontSize, but adds size to both values.
     */
    public void setLargerFontSize(int size) {
        mFontSizeCvNbr = AxTools.getPrefInt("prefCvFontSize", MyTool.MyAppTextSize.getSmaller(mActivity));
        mFontSizeText = AxTools.getPrefInt("prefTextFontSize", MyTool.MyAppTextSize.getBasic(mActivity));

        mFontSizeCvNbr += size;
        mFontSizeText += size;

        AxTools.setPrefInt("prefCvFontSize", mFontSizeCvNbr);
        AxTools.setPrefInt("prefTextFontSize", mFontSizeText);

        notifyDataSetChanged();
    }

    /**
     * Chooses which editions appear in each item and loads book names. A non-empty saved
     * comma-separated list of edition names takes priority; otherwise the edition name of
     * editionCode is split on commas. Each name is then mapped to its code, while book names and
     * abbreviations always come from editionCode and are indexed by book number minus one.
     */
    public void setNewEdition(final String editionCode) {
        String mStrActiveEdition;
        String mSavedEditions = AxTools.getPrefStr("prefSavedEditions", "");
        if (mSavedEditions.isEmpty()) {
            mStrActiveEdition = MyDB.getEditionName(editionCode);
            mEditionCodes = mStrActiveEdition.split(",");
        }
        else {
            mEditionCodes = mSavedEditions.split(",");
        }
        for (int i = 0; i < mEditionCodes.length; i++) {
            mEditionCodes[i] =  MyDB.getEditionCodeByName(mEditionCodes[i]);
        }

        {
            List<ContentValues> records = MyDB.getDB().getBooksRecords(editionCode);
            mBookNames = new String[records.size()];
            mBookAbbr = new String[records.size()];
            int index = 0;
            for (ContentValues value :  records) {
                mBookNames[index] = value.getAsString("Name");
                mBookAbbr[index++] = value.getAsString("Abbrev");
            }
        }
    }

    /**
     * Same position-to-verse mapping as getView, for the main edition.
     */
    public MyEBCV getItemEbcv(int position) {
        int chapterIdx = getSectionForPosition(position);
        int bookNbr = mBookNbr[chapterIdx];
        int chapterNbr = mChapterNbr[chapterIdx];
        int verseNbr = position - mAccumulatedCounter[chapterIdx] + 1;
        MyEBCV tag = MyEBCV.createEbcvFromEBCV(mEditionCodes[0], bookNbr, chapterNbr, verseNbr);
        return tag;
    }

    /**
     * Inverse of getItemEbcv, matching book and chapter only: chapter start 31 and verse 10 give
     * 40; a chapter that is not loaded yields 0, the top of the list.
     */
    public int getPositionForEbcv(MyEBCV ebcv) {
        int position = 0;
        for (int i = 0; i < mTotalNbrOfCounters; i++) {
            if (ebcv.bookNbr == mBookNbr[i]
                    && ebcv.chapterNbr == mChapterNbr[i]) {
                position = mAccumulatedCounter[i] + ebcv.verseNbr - 1;
                break;
            }
        }
        return position;
    }

    /**
     * Rebuilds the chapter arrays from a per-chapter verse-count query, redraws the list and
     * returns true on success. In pin-chapter mode the verse is first made valid and only its
     * chapter is counted; otherwise every chapter is. An edition that is not ready is replaced by
     * the default one, and if that is not ready either, the method returns false with nothing
     * changed.
     */
    public boolean setCounter(MyEBCV ebcv) {
        String editionCode = ebcv.edition;
        String SQL;
        if (mIsPinChapter) {
            ebcv = MyEBCV.getValidEBCV(ebcv);
            SQL = "SELECT BookNbr, ChapterNbr, Count(VerseNbr) FROM Scripture WHERE "
            + " BookNbr=" + ebcv.bookNbr + " AND ChapterNbr=" + ebcv.chapterNbr
            + " GROUP BY BookNbr, ChapterNbr ";
        }
        else {
            SQL = "SELECT BookNbr, ChapterNbr, Count(VerseNbr) FROM Scripture GROUP BY BookNbr, ChapterNbr ";
        }
        if ((mBookNbr != null) && oldSqlStatement != null && oldSqlStatement.contentEquals(SQL)) return false;
        boolean result = true;

        if (!MyDB.isReadyToUseEditionCodeOrSystemFile(editionCode)) {
            String strNewEdition = MyDB.getDefaultEditionCode();
            if (MyDB.isReadyToUseEditionCodeOrSystemFile(strNewEdition)) {
                AxDebug.fix(this, "Wrong edition=" + editionCode + "(replaced by [" + strNewEdition + "])");
                editionCode = strNewEdition;
            }
            else {
                AxDebug.fix(this, "Not Found Edition [" + editionCode + "] " + SQL + "_" + Log.getStackTraceString(new Exception()));
                return false;
            }
        }

        SQLiteDatabase db = MyDB.getDB().getEditionDB(editionCode);
        if (db == null) return false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(SQL, null);
            if (cursor == null) {
                AxDebug.fix(this, "cursor is null; editionCode=" + editionCode);
                return false;
            }
        } catch (Exception e) {
            // A failing query restarts the app and returns false.
            AxTools.restartApp(mActivity, MyApp.mMainActivity, "");
            return false;
        }

        try {
            mTotalNbrOfCounters = cursor.getCount();
            if (mTotalNbrOfCounters == 0) {
                AxDebug.fix(this, "counters is zero; editionCode=" + editionCode);
            }
            cursor.moveToFirst();
            int nIndex = 0;

            // Totals restart at 0 and each chapter's start is the sum of earlier counts, so counts
            // 31, 25, 24 give starts 0, 31, 56 and an item count of 80.
            mLastNbrOfRecords = 0;
            mBookNbr = new int[mTotalNbrOfCounters];
            mChapterNbr = new int[mTotalNbrOfCounters];
            mVerseCounter = new int[mTotalNbrOfCounters];
            mAccumulatedCounter = new int[mTotalNbrOfCounters];
            mFastScrollTitles = new String[mTotalNbrOfCounters];

            do {
                mBookNbr[nIndex] = cursor.getInt(0);
                mChapterNbr[nIndex] = cursor.getInt(1);
                mVerseCounter[nIndex] = cursor.getInt(2);
                mAccumulatedCounter[nIndex] = mLastNbrOfRecords;
                int bookIdx = mBookNbr[nIndex] - 1;
                // Fast-scroll titles use the abbreviations loaded by setNewEdition, which must
                // have run for an edition that has these book numbers.
                mFastScrollTitles[nIndex] = mBookAbbr[bookIdx] + " " + mChapterNbr[nIndex] + ' ' + '章';
                mLastNbrOfRecords += mVerseCounter[nIndex];
                cursor.moveToNext();
                nIndex++;
            } while (!cursor.isAfterLast());
        } catch (Exception e) {
            result = false;
            AxDebug.error(this, e.getMessage());
        } finally {
            // Once the query has returned a cursor it is closed on every path, and
            // notifyDataSetChanged below runs even when filling the arrays failed.
            cursor.close();
        }
        this.notifyDataSetChanged();
        return result;
    }
}
