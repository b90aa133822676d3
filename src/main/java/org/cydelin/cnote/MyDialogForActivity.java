/*
 * Shows a translucent dialog whose panel slides up from the bottom and walks the user through
 * picking a citation one tab at a time: book, then chapter, then optionally verse and an end
 * verse, as tabStyle decides. showTab records the active tab and builds it through setupPanel,
 * which takes an ItemClickCallBack that supplies the left items, the right items for each left
 * position, the right-side layout and the reaction to a right click. A left click fills either a
 * right list or a grid, and a right click edits the shared currentEbcv and schedules the next tab
 * or onFinish. onFinish slides the panel out and, when the animation ends, reports the tab, the
 * citation and both selected positions to the Callback before dismissing. A subclass must call
 * initContent before showTab, because onShow and the tab builders use rootView and titleView.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxTools;

/**
 * Abstract base that holds the selection state every tab builder shares: currentEbcv, the active
 * tab, and the left and right positions picked last.
 */
public abstract class MyDialogForActivity extends Dialog implements View.OnClickListener {
    /**
     * Keys of each grid row map; setGridViewRightItems binds them to the cell's text views, and
     * the right-click handlers read a clicked cell's label back by the same key.
     */
    private static final String GRID_ITEM_YELLOW_TEXT = "GridItemYellowText";
    private static final String GRID_ITEM_WHITE_TEXT  = "GridItemWhiteText";
    private static final String GRID_ITEM_IMAGE       = "GridItemIamge";
    protected final Activity activity;
    /**
     * Reset to false each time the dialog is shown and set to true when a book or chapter is
     * picked; picking a verse or an end verse leaves it unchanged.
     */
    public boolean mHasPressEBC;
    /**
     * The constructor fills a new object from its argument through MyEBCV.copyEBCV. Each tab's
     * right click then edits it in place, and showTabToVerse may replace it with the result of
     * MyEBCV.getValidEBCV.
     */
    protected MyEBCV       currentEbcv;
    protected TextView     titleView;
    protected View         rootView;
    /**
     * Decides where the chain of tabs ends: NO_VERSE finishes after a chapter pick, FR_TO_VERSE
     * adds the end-verse tab after the verse tab, and any other value, null included, finishes
     * after the verse pick.
     */
    protected MyDialogForActivity.TabStyle   tabStyle;
    /**
     * Same object as this, kept so the Runnable nested inside the animation listener can pass the
     * dialog to Callback.onFinish.
     */
    private final MyDialogForActivity         mDialog;
    private       MyDialogForActivity.TabType mActiveTab;
    private final MyDialogForActivity.Callback mCallback;
    /**
     * End verse parsed from the label picked in the end-verse tab; it stays 0 until such a pick is
     * made and is read through getToVerse.
     */
    private       int mActiveToVerse;
    /**
     * Both adapters are created anew by each setupPanel call, so a tab never sees the previous
     * tab's items.
     */
    protected     ArrayAdapter<String> leftAdapter;
    protected     ArrayAdapter<String> rightAdapter;
    /**
     * Callback of the tab on screen; setupPanel replaces it on every tab switch.
     */
    private ItemClickCallBack mItemClickCallBack;
    /**
     * -1 means nothing is picked. A left pick resets the right position to -1.
     */
    private int mListViewLeftSelectedPos  = -1;
    private int mListViewRightSelectedPos = -1;
    /**
     * setGridViewRightItems rebuilds this adapter on every grid fill, and the grid tabs'
     * right-click handlers read labels from it by position. It is null until a grid panel has been
     * filled.
     */
    private SimpleAdapter gridAdapter;
    /**
     * Set on the slide-out animation in onFinish, so the final callback and the dismissal happen
     * only once the panel has left the screen.
     */
    private final Animation.AnimationListener dismissAnimation = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Posting to a Handler of the current thread runs the callback and dismiss on a later
            // pass of its message loop, not inside the animation's own end callback.
            new Handler().post(new Runnable() {
                public void run() {
                    // The callback runs before dismiss, so it can still read currentEbcv and both
                    // selected positions and act on the dialog.
                    if (mCallback != null)
                        mCallback.onFinish(mActiveTab, currentEbcv, mListViewLeftSelectedPos, mListViewRightSelectedPos, mDialog);
                    dismiss();
                }
            });
        }

        @Override
        public void onAnimationStart(Animation animation) {
            Animation animation1 = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public MyDialogForActivity(Activity activity, Callback callback, MyEBCV easyBibleCitationV) {
        // The translucent, title-less theme lets the activity show through the area above the
        // panel.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        MyEBCV.copyEBCV(easyBibleCitationV, currentEbcv = new MyEBCV());
        mDialog = this;
        mCallback = callback;
        this.activity = activity;
        // 恢复状态栏
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Runs on each show: clears mHasPressEBC, sizes the layout from the now-measured window,
        // then slides the panel in after a 100 ms delay.
        this.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mHasPressEBC = false;
                // Repeats the sizing done in initContent, where the decor view may not have been
                // measured yet and could report a height of 0.
                adjustHeight();
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
                View deCustom = rootView.findViewById(R.id.xmlMyDialogSEBCVpanel);
                animation.setStartOffset(100);
                deCustom.startAnimation(animation);
            }
        });
        // Touches outside do nothing. The dismiss area above the panel finishes through the
        // listener set in initContent. The back key still cancels, which closes the dialog without
        // the slide-out and without Callback.onFinish, since only onFinish(MyEBCV) starts that
        // path.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    /**
     * Splits the screen by the decor view's measured height: the dismiss area takes the top third
     * and the panel starts just below it. Example: a height of 1920 gives 640 both as the dismiss
     * area's height and as the panel's top margin. The casts require both views to sit in a
     * RelativeLayout.
     */
    private void adjustHeight() {
        int screenHeight = activity.getWindow().getDecorView().getMeasuredHeight();
        int xScreenHeight = screenHeight / 3;
        View xmlMyDialogSEBCVdismiss = rootView.findViewById(R.id.xmlMyDialogSEBCVdismiss);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) xmlMyDialogSEBCVdismiss.getLayoutParams();
        layoutParams.height = xScreenHeight;
        xmlMyDialogSEBCVdismiss.setLayoutParams(layoutParams);

        View xmlMyDialogSEBCVmenu = rootView.findViewById(R.id.xmlMyDialogSEBCVpanel);
        RelativeLayout.LayoutParams  xLayoutParams = (RelativeLayout.LayoutParams) xmlMyDialogSEBCVmenu.getLayoutParams();
        xLayoutParams.topMargin = xScreenHeight;
        xmlMyDialogSEBCVmenu.setLayoutParams(xLayoutParams);
    }

    // 返回 "1" 到 nbrOfSource 的全部序号
    private String[] getItemList(int page, int nbrOfSource, String name) {
        ArrayList<String> itemList = new ArrayList<String>();
        // Example: nbrOfSource 25 gives "1" to "25"; 0 or less gives an empty array.
        for (int i = 1; i <= nbrOfSource; i++) {
            itemList.add(String.valueOf(i));
        }
        return itemList.toArray(new String[itemList.size()]);
    }

    /**
     * Handles a left pick, whether the user makes it or setupPanel preselects it. LIST_LIST shows
     * the right list, LIST_GRID swaps that list for a grid beside the left list, and GRID hides
     * both lists and shows a single full grid. Each branch rebuilds the right data before binding
     * it, and the grid branches bind the adapter that setGridViewRightItems has just created.
     */
    private void onClickLeftListView(int clickedItemPos) {

        mListViewLeftSelectedPos = clickedItemPos;
        mListViewRightSelectedPos = -1;
        // For the book tab this also saves the position as a preference, so it must run on every
        // left pick.
        PanelType panelType = mItemClickCallBack.onLeftClick(clickedItemPos);
        switch (panelType) {
            case LIST_LIST:
                findViewById(R.id.xmlEasyTwoLists).setVisibility(View.VISIBLE);
                findViewById(R.id.xmlEasyOneGridView).setVisibility(View.GONE);
                findViewById(R.id.xmlEasyGridView2).setVisibility(View.GONE);
                setListViewRightItems(mItemClickCallBack, clickedItemPos);
                rightAdapter.notifyDataSetChanged();
                ListView xmlEasyListView2 = (ListView) findViewById(R.id.xmlEasyListView2);
                MyTheme.setListView(xmlEasyListView2, false);
                xmlEasyListView2.setVisibility(View.VISIBLE);
                xmlEasyListView2.setAdapter(rightAdapter);
                xmlEasyListView2.setOnItemClickListener(onRightItemClick);
                break;
            case LIST_GRID:
                findViewById(R.id.xmlEasyTwoLists).setVisibility(View.VISIBLE);
                findViewById(R.id.xmlEasyOneGridView).setVisibility(View.GONE);
                findViewById(R.id.xmlEasyGridView2).setVisibility(View.VISIBLE);
                findViewById(R.id.xmlEasyListView2).setVisibility(View.GONE);
                setGridViewRightItems(mItemClickCallBack, clickedItemPos);
                gridAdapter.notifyDataSetChanged();
                GridView xmlEasyGridView2 = (GridView) findViewById(R.id.xmlEasyGridView2);
                MyTheme.setGridViewSolid(xmlEasyGridView2);
                xmlEasyGridView2.setAdapter(gridAdapter);
                xmlEasyGridView2.setOnItemClickListener(onRightItemClick);
                break;
            case GRID:
                findViewById(R.id.xmlEasyTwoLists).setVisibility(View.GONE);
                findViewById(R.id.xmlEasyOneGridView).setVisibility(View.VISIBLE);
                setGridViewRightItems(mItemClickCallBack, clickedItemPos);
                gridAdapter.notifyDataSetChanged();
                GridView xmlEasyGridView1 = (GridView) findViewById(R.id.xmlEasyOneGridView);
                MyTheme.setGridViewSolid(xmlEasyGridView1);
                xmlEasyGridView1.setAdapter(gridAdapter);
                xmlEasyGridView1.setOnItemClickListener(onRightItemClick);
                break;
        }
    }

    /**
     * Shared by the right list and both grids. If Callback.onSelect vetoes the pick, the stored
     * right position stays as it was. Exceptions from the tab's onRightClick are caught here, so
     * the new position is still stored and the dialog stays open.
     */
    private final AdapterView.OnItemClickListener onRightItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!onSelect(mListViewLeftSelectedPos, position))
                return;
            mListViewRightSelectedPos = position;
            try {
                mItemClickCallBack.onRightClick(mListViewLeftSelectedPos, position);
            } catch (Exception e) {
            }
        }
    };

    /**
     * With no Callback every pick is allowed. Left picks pass -1 as right.
     */
    private boolean onSelect(int left, int right) {
        return mCallback == null || mCallback.onSelect(mActiveTab, currentEbcv, left, right);
    }

    /**
     * Walks the view tree depth first and makes this dialog the click listener of each leaf view;
     * ViewGroups get no listener of their own.
     */
    private void setAllViewOnClick(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup xLay = (ViewGroup) view;
            for (int i = 0; i < xLay.getChildCount(); i++) {
                View xV = xLay.getChildAt(i);
                setAllViewOnClick(xV);
            }
        } else {
            view.setOnClickListener(this);
        }
    }

    /**
     * Creates a new SimpleAdapter on each call rather than refilling the old one, so callers must
     * bind gridAdapter after this call; the notifyDataSetChanged in onClickLeftListView then acts
     * on this new adapter.
     */
    private void setGridViewRightItems(ItemClickCallBack listener, int position) {
        mListViewLeftSelectedPos = position;
        setLeftSelected(position);
        // 调用方法获取新数据，为相关数组赋值

        String[] items = listener.getRightItems(position);
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        data.clear();
        for (int i = 0; i < items.length; i++) {
            map = new HashMap<String, Object>();
            // Each item of a GRID panel, and the first 39 items of any other grid panel, goes in
            // the white slot; from index 39 on, items go in the yellow slot and the white one
            // stays empty. The book tab reads labels back from the slot chosen by this same index
            // test. onLeftClick runs once per item here, so the book tab rewrites its saved group
            // each time.
            if (listener.onLeftClick(position) == PanelType.GRID || i < 39) {
                map.put(GRID_ITEM_WHITE_TEXT, items[i]);
                map.put(GRID_ITEM_YELLOW_TEXT, "");
            } else {
                map.put(GRID_ITEM_WHITE_TEXT, "");
                map.put(GRID_ITEM_YELLOW_TEXT, items[i]);
            }
            data.add(map);
        }

        gridAdapter = new SimpleAdapter(activity, data, R.layout.cnote_view_panel_bcv_cell,
                new String[]{GRID_ITEM_IMAGE, GRID_ITEM_WHITE_TEXT, GRID_ITEM_YELLOW_TEXT},
                new int[]{R.id.GridItemImage, R.id.GridItemWhiteText, R.id.GridItemYellowText});
    }

    /**
     * Marks the picked left entry with a leading "*" and strips the mark from every other entry;
     * removing and then inserting at the same index keeps the order. Example: ["1-10", "*11-20"]
     * with position 0 becomes ["*1-10", "11-20"].
     */
    private void setLeftSelected(int position) {
        for (int i = 0; i < leftAdapter.getCount(); i++) {
            String xS = leftAdapter.getItem(i);
            if (i == position && !xS.substring(0, 1).equals("*")) {
                leftAdapter.remove(xS);
                leftAdapter.insert("*" + xS, i);
                continue;
            }
            if (i != position && xS.substring(0, 1).equals("*")) {
                leftAdapter.remove(xS);
                xS = xS.substring(1);
                leftAdapter.insert(xS, i);
            }
        }
        leftAdapter.notifyDataSetChanged();
    }

    /**
     * Refills the existing rightAdapter in place, unlike the grid path; onClickLeftListView then
     * notifies and binds it.
     */
    private void setListViewRightItems(ItemClickCallBack listener, int position) {
        mListViewLeftSelectedPos = position;
        setLeftSelected(position);
        // 调用方法获取新数据，为相关数组赋值
        String[] items = listener.getRightItems(position);
        rightAdapter.clear();
        for (String item : items) {
            rightAdapter.add(item);
        }
    }

    /**
     * Book tab: the left list holds groups of books and the right side holds the books of the
     * picked group. It reopens on the group saved in prefSavedBookTab, which defaults to 0.
     */
    private void showTabBook() {
        titleView.setText(R.string.easy_input_book);
        int tab = AxTools.getPrefInt("prefSavedBookTab", 0);
        setupPanel(tab, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                return new String[]{
                        MyApp.getStr(R.string.WordShortNameBible),
                        MyApp.getStr(R.string.WordOldBible),
                        MyApp.getStr(R.string.WordHistoryBible),
                        MyApp.getStr(R.string.WordPoemBible),
                        MyApp.getStr(R.string.WordProphetBible),
                        MyApp.getStr(R.string.WordNewBible)
                };
            }

            @Override
            public String[] getRightItems(int no) {
                int start, end;
                // Books come in database order for the current edition. Each group is a fixed
                // index range [start, end) into that list, and group 5 runs to the list's end.
                // Example: group 3 covers indices 17 to 21, five books. Any other position gives
                // an empty array.
                List<ContentValues> books1 = MyDB.getDB().getBooksRecords(currentEbcv.edition);
                switch (no) {
                    case 0:
                        start = 0;
                        end = 66;
                        break;
                    case 1:
                        start = 0;
                        end = 39;
                        break;
                    case 2:
                        start = 5;
                        end = 17;
                        break;
                    case 3:
                        start = 17;
                        end = 22;
                        break;
                    case 4:
                        start = 22;
                        end = 39;
                        break;
                    case 5:
                        start = 39;
                        end = books1.size();
                        break;
                    default:
                        start = end = 0;
                        break;
                }
                ArrayList<String> arrayList = new ArrayList<String>();
                // Group 0 shows bare abbreviations in a grid. The other groups show "(Abbrev)
                // Name" rows in a list, which onRightClick later splits at the first space.
                if (no == 0) {
                    for (int i = start; i < end; i++) {
                        arrayList.add(books1.get(i).getAsString("Abbrev"));
                    }
                } else {
                    for (int i = start; i < end; i++) {
                        arrayList.add("(" + books1.get(i).getAsString("Abbrev") + ") " + books1.get(i).getAsString("Name"));
                    }
                }
                return arrayList.toArray(new String[arrayList.size()]);
            }

            @Override
            public PanelType onLeftClick(int position) {
                AxTools.setPrefInt("prefSavedBookTab", position);
                // Group 0 uses LIST_GRID and every other group LIST_LIST, matching the label
                // formats built in getRightItems.
                return position == 0 ? PanelType.LIST_GRID : PanelType.LIST_LIST;
            }

            @Override
            public void onRightClick(int left, int right) {
                if (right == -1)
                    return;
                String name;
                String key;
                mHasPressEBC = true;
                // Group 0 reads the label from the slot chosen by the same index-39 test used when
                // the grid was filled, and matches on Abbrev. List groups keep only the text after
                // the first space and match on Name; for example, "(Ab) Name Two" becomes "Name
                // Two".
                if (left == 0) {
                    key = "Abbrev";
                    if (right < 39)
                        name = (String) ((HashMap) gridAdapter.getItem(right)).get(GRID_ITEM_WHITE_TEXT);
                    else
                        name = (String) ((HashMap) gridAdapter.getItem(right)).get(GRID_ITEM_YELLOW_TEXT);
                } else {
                    name = rightAdapter.getItem(right);
                    key = "Name";
                    name = name.substring(name.indexOf(" ") + 1);
                }
                List<ContentValues> books = MyDB.getDB().getBooksRecords(currentEbcv.edition);
                // The first record whose field equals the label sets bookNbr, and the chapter tab
                // opens later through AxTools.runLater rather than inside this click. If no record
                // matches, the pick changes only mHasPressEBC.
                for (ContentValues xContent : books) {
                    if (xContent.getAsString(key).equals(name)) {
                        currentEbcv.bookNbr = xContent.getAsInteger("BookNbr");
                        updateMenuText();
                        AxTools.runLater(new Runnable() {
                            @Override
                            public void run() {
                                showTab(TabType.CHAPTER, null);
                            }
                        });
                        return;
                    }
                }
            }
        });
    }

    /**
     * Chapter tab: the left list holds pages of ten chapters, and the right grid lists every
     * chapter of the book whichever page is picked. The tab always opens on page 0.
     */
    private void showTabChapter() {
        titleView.setText(MyDB.getDB().getBookName(currentEbcv) + "," + MyApp.getStr(R.string.easy_input_chapter));

        setupPanel(0, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                // Example: 25 chapters gives ceil(2.5) = 3 pages, labelled "1-10", "11-20" and
                // "21-30"; the last label always ends at a multiple of ten.
                int page = (int) Math.ceil(MyEBCV.getNbrOfChapters(currentEbcv.bookNbr) / 10.0);
                ArrayList<String> items = new ArrayList<String>();
                for (int i = 0; i < page; i++) {
                    items.add(String.format("%d-%d", i * 10 + 1, (i + 1) * 10));
                }
                return items.toArray(new String[items.size()]);
            }

            @Override
            public String[] getRightItems(int pos) {
                return getItemList(pos, MyEBCV.getNbrOfChapters(currentEbcv.bookNbr), MyApp.getStr(R.string.BibleMenuItemChapter));
            }

            @Override
            public PanelType onLeftClick(int i) {
                return PanelType.GRID;
            }

            @Override
            public void onRightClick(int left, int right) {
                if (right == -1)
                    return;
                mHasPressEBC = true;
                // A GRID panel puts every label in the white slot, so that slot is the one read
                // here; the number comes from AxTools.getDigits.
                String line = (String)((HashMap) gridAdapter.getItem(right)).get(GRID_ITEM_WHITE_TEXT);
                currentEbcv.chapterNbr = AxTools.getDigits(line);

                updateMenuText();
                AxTools.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (tabStyle == TabStyle.NO_VERSE)
                            onFinish();
                        else
                            showTab(TabType.VERSE, null);

                    }
                });
            }
        });
    }

    /**
     * End-verse tab: one left entry, and a right list of verse numbers running from the chosen
     * start verse to the chapter's last verse. The title puts the current chapter and verse
     * numbers in place of the "?" in each string.
     */
    private void showTabToVerse() {
        titleView.setText(MyDB.getDB().getBookName(currentEbcv) + ","
                + MyApp.getStr(R.string.easy_input_chapter).replace("?", String.valueOf(currentEbcv.chapterNbr)) + ","
                + MyApp.getStr(R.string.easy_input_verse).replace("?", String.valueOf(currentEbcv.verseNbr)) + ","
                + MyApp.getStr(R.string.bxMenuToVerse));

        setupPanel(0, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                return new String[]{MyApp.getStr(R.string.bxMenuToVerse)};
            }

            @Override
            public String[] getRightItems(int pos) {
                currentEbcv = MyEBCV.getValidEBCV(currentEbcv, true); // keeps an internet edition picked in OPTIONS
                // Example: a chapter of 30 verses with verseNbr 12 gives max = 19 items, "12" to
                // "30", so the end verse can equal the start verse.
                int max = MyEBCV.getNbrOfVerses(currentEbcv.bookNbr, currentEbcv.chapterNbr) - currentEbcv.verseNbr + 1;
                String[] rst = new String[max];
                for (int i = 0 ; i < max; i++)
                    rst[i] = String.valueOf(currentEbcv.verseNbr + i);
                return rst;
            }

            @Override
            public PanelType onLeftClick(int i) {
                return PanelType.LIST_LIST;
            }

            @Override
            public void onRightClick(int left, int right) {
                if (right == -1)
                    return;
                // The end verse goes to mActiveToVerse rather than into currentEbcv, and the
                // caller reads it through getToVerse.
                String line = rightAdapter.getItem(right);
                mActiveToVerse = AxTools.getDigits(line);
                updateMenuText();
                AxTools.runLater(new Runnable() {
                    @Override
                    public void run() {
                        onFinish();
                    }
                });
            }
        });
    }

    /**
     * Verse tab, built like the chapter tab but paged by the verse count of the current book and
     * chapter; the title shows the chapter number in place of "?".
     */
    private void showTabVerse() {
        String voc = MyApp.getStr(R.string.easy_input_chapter).replace("?", String.valueOf(currentEbcv.chapterNbr));
        titleView.setText(MyDB.getDB().getBookName(currentEbcv) + "," + voc + "," + MyApp.getStr(R.string.easy_input_verse));
        setupPanel(0, new ItemClickCallBack() {
            @Override
            public String[] getLeftItems() {
                int page = (int) Math.ceil(MyEBCV.getNbrOfVerses(currentEbcv.bookNbr, currentEbcv.chapterNbr) / 10.0);
                ArrayList<String> items = new ArrayList<String>();
                for (int i = 0; i < page; i++) {
                    items.add(String.format("%d-%d", i * 10 + 1, (i + 1) * 10));
                }
                return items.toArray(new String[items.size()]);
            }

            @Override
            public String[] getRightItems(int pos) {
                return getItemList(pos, MyEBCV.getNbrOfVerses(currentEbcv.bookNbr, currentEbcv.chapterNbr), MyApp.getStr(R.string.BibleMenuItemVerse));
            }

            @Override
            public PanelType onLeftClick(int i) {
                return PanelType.GRID;
            }

            @Override
            public void onRightClick(int left, int right) {
                if (right == -1)
                    return;
                // The verse label is read from the white slot, where a GRID panel puts every item.
                String line = (String) ((HashMap) gridAdapter.getItem(right)).get(GRID_ITEM_WHITE_TEXT);
                currentEbcv.verseNbr = AxTools.getDigits(line);
                updateMenuText();
                AxTools.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (tabStyle == TabStyle.FR_TO_VERSE)
                            showTab(TabType.TO_VERSE, null);
                        else
                            onFinish();
                    }
                });
            }
        });
    }


    /**
     * Returns 0 unless an end verse was picked in this dialog.
     */
    public int getToVerse() {
        return mActiveToVerse;
    }

    /**
     * Inflates the shared shell layout and wires the dismiss area to onFinish. When contentResId
     * is non-zero, it adds that layout into the menu frame, and each leaf view of it reports
     * clicks to Callback.onMenuClick.
     */
    protected void initContent(int contentResId) {
        rootView = MyTool.getLayout(getContext(), R.layout.my_dialog_for_activity);

        // Runs before setContentView, when the window may not be measured yet; onShow sizes the
        // layout again once it is.
        adjustHeight();
        setContentView(rootView);
        findViewById(R.id.xmlMyDialogSEBCVdismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinish();
            }
        });

        if (contentResId != 0) {
            View contentView = MyTool.getLayout(getContext(), contentResId);
            setAllViewOnClick(contentView);
            ((FrameLayout) findViewById(R.id.xmlMyDialogSEBCVmenu)).addView(contentView);
        }
        titleView = (TextView) findViewById(R.id.xmlEasyTitle);
    }

    /**
     * Receives clicks from the leaf views wired in initContent and passes them on with the current
     * citation and tab. The result of onMenuClick is not used.
     */
    @Override
    public void onClick(View v) {
        if (mCallback != null) {
            mCallback.onMenuClick(v, currentEbcv, mActiveTab);
        }
    }

    /**
     * An optional citation overwrites currentEbcv first. The panel then slides out, and
     * dismissAnimation reports to the Callback and dismisses when the animation ends.
     */
    public void onFinish(MyEBCV ebc) {
        if (ebc != null)
            MyEBCV.copyEBCV(ebc, currentEbcv);
        Animation xAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom);
        View      xV         = rootView.findViewById(R.id.xmlMyDialogSEBCVpanel);
        xAnimation.setAnimationListener(dismissAnimation);
        xV.startAnimation(xAnimation);
    }

    /**
     * Installs a tab: it stores the tab's callback, fills a new left adapter from getLeftItems and
     * an empty right adapter, then handles one left entry as if it had been clicked, without
     * asking Callback.onSelect. A preLeftSel of -1, or one past the end, becomes the last index;
     * for example, a saved group of 8 with six groups becomes 5. With no left items the index
     * becomes -1 and is passed on unchanged.
     */
    protected void setupPanel(int preLeftSel, ItemClickCallBack listener) {
        mItemClickCallBack = listener;
        List<String> panelLeftItems = Arrays.asList(listener.getLeftItems());
        // Copied into an ArrayList because setLeftSelected removes and inserts items, which the
        // fixed-size list from Arrays.asList does not allow.
        ArrayList<String> items = new ArrayList<>(panelLeftItems);
        leftAdapter = new ArrayAdapter<String>(activity, R.layout.activity_show_all_listview_row, items);
        rightAdapter = new ArrayAdapter<String>(activity, R.layout.activity_show_all_listview_row);

        ListView xmlEasyListView1 = (ListView) findViewById(R.id.xmlEasyListView1);
        MyTheme.setListView(xmlEasyListView1, false);
        xmlEasyListView1.setAdapter(leftAdapter);
        xmlEasyListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The panel changes only if onSelect(position, -1) allows the left pick.
                if (onSelect(position, -1))
                    onClickLeftListView(position);
            }
        });
        if (preLeftSel == -1)
            preLeftSel = items.size() - 1;
        if (preLeftSel >= items.size())
            preLeftSel = items.size() - 1;
        onClickLeftListView(preLeftSel);
    }

    /**
     * Sets the active tab, optionally overwrites currentEbcv first, builds the tab, and shows the
     * dialog if it is not showing yet and the activity is not finishing. It returns false for
     * MORE, NONE, STAR, OPTIONS and SPLIT; mActiveTab is still set in that case, and the dialog
     * may still be shown.
     */
    public boolean showTab(MyDialogForActivity.TabType tab, MyEBCV EBC) {
        mActiveTab = tab;
        if (EBC != null)
            MyEBCV.copyEBCV(EBC, currentEbcv);
        boolean rst = true;
        switch (tab) {
            case BOOK:
                showTabBook();
                break;
            case CHAPTER:
                showTabChapter();
                break;
            case VERSE:
                showTabVerse();
                break;
            case TO_VERSE:
                showTabToVerse();
                break;
            default:
                rst = false;
                break;
        }
        if (!isShowing() && activity != null && !activity.isFinishing()) {
            show();
        }
        return rst;
    }

    /**
     * Finishes with currentEbcv as it stands.
     */
    public void onFinish() {
        onFinish(null);
    }

    private void updateMenuText() {
    }

    /**
     * showTab builds only BOOK, CHAPTER, VERSE and TO_VERSE; the other values reach the Callback
     * only through mActiveTab.
     */
    public enum TabType {
        BOOK,
        CHAPTER,
        VERSE,
        MORE,
        NONE,
        STAR,
        OPTIONS,
        SPLIT,
        TO_VERSE,
    }

    /**
     * Right-side layout that ItemClickCallBack.onLeftClick returns; onClickLeftListView switches
     * the views to match it.
     */
    public enum PanelType {
        LIST_LIST,
        LIST_GRID,
        GRID,
    }

    public enum TabStyle {
        VERSE,
        NO_VERSE,
        FR_TO_VERSE,
    }

    /**
     * One per tab. getLeftItems runs once per setupPanel call, and onLeftClick runs on each left
     * pick and again once per grid item. getRightItems gets the left position, and onRightClick
     * gets both positions; each tab returns early when the right position is -1.
     */
    public static abstract class ItemClickCallBack {
        public abstract String[] getLeftItems();

        public abstract String[] getRightItems(int pos);

        public abstract PanelType onLeftClick(int i);

        public abstract void onRightClick(int left, int right);
    }

    /**
     * Host hooks: onSelect can veto left picks (right is -1) and right picks, onMenuClick gets
     * clicks from the added content, and onFinish gets the final state just before dismiss.
     */
    public static abstract class Callback {
        public abstract boolean onSelect(MyDialogForActivity.TabType tabBook, MyEBCV ebc, int left, int right);
        public abstract boolean onMenuClick(View v, MyEBCV ebc, MyDialogForActivity.TabType nextTab);

        public abstract void onFinish(TabType mActiveTab, MyEBCV mActiveEBC, int mLeftSelectedPos, int mRightSelectedPos, MyDialogForActivity mDialog);
    }
}
