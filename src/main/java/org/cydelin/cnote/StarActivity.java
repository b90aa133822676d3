/*
 * Lists the starred records of one month, filtered by one of three category tabs. Tapping a row
 * opens the Bible at that record, and tapping its image deletes it after a confirmation. Two
 * ListViews sit in a ViewAnimator: a month step, by arrow or by fling, fills the hidden list and
 * then slides it in. setStarRecord is the only place that replaces the shared records list,
 * loading it from MyDB for YYYY, MM and the active tab and binding a fresh adapter. Clicks and
 * deletes then index into that same list.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.List;

import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;

public class StarActivity extends MyActivityWithCustomBar {
    private static final String TAG = "StarActivity";
    private ViewAnimator starViewAnimator;                                                          // 動畫
    /**
     * activeList is 0 or 1 and flips on every month step; activeBtn is the tab index 0 to 2 and is
     * kept across month steps.
     */
    private int activeList, activeBtn;                                                              // 目前的 ListView 與分類鈕
    private ListView[] starListView;                                                                // 兩個 listViews
    private View[] starTypeLine;                                                                    // 分類鈕底線
    private TextView starCurrMth;                                                                   // 年月
    private Button starBtnMenu, starTypeBtn[];                                                      // 主選單鈕、分類鈕（所有、筆記、查經）
    private TextView starToday;                                                                     // 今天
    private GestureDetector gDetector;                                                              // 手勢偵測器
    private MyListViewAdapter adapter;                                                              // ListView適配器
    /**
     * Rows for the month and tab on screen; replaced by each setStarRecord and shortened by
     * deletes, and each row's TAG_POSITION tag indexes into it.
     */
    private List<ContentValues> records;                                                            // 主要資料來源
    /**
     * The month on screen; MM runs 1 to 12, unlike Calendar.MONTH, and is wrapped by doClickNext
     * and doClickPrev.
     */
    private int YYYY, MM;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_star;
    }

    public StarActivity() {
        super(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taps and horizontal flings on either list reach this detector through the lists' touch
        // listeners; a tap is always resolved against the active list.
        gDetector = new GestureDetector(this, new MyGestureListener(new MyGestureListener.Callback() {
            @Override
            public boolean onClick(final MotionEvent e) {
                // pointToPosition gives -1 when the tap is not on a row, so the child index is out
                // of range, getChildAt returns null and doOnItemClick ignores it; e.g. adapter
                // position 12 with row 10 at the top is child 2.
                final int position = starListView[activeList].pointToPosition((int)e.getX(), (int)e.getY());
                // getChildAt 使用的是畫面上的子項索引，需扣掉第一個可見位置
                doOnItemClick(starListView[activeList].getChildAt(position - starListView[activeList].getFirstVisiblePosition()));
                return true;
            }
            @Override
            public boolean onLongPress(final MotionEvent e) {
                return false;
            }

            @Override
            public boolean onLeft() {
                // A fling reported as onLeft steps back a month and onRight steps forward, the
                // same as the arrow buttons.
                doClickPrev();
                return true;
            }

            @Override
            public boolean onRight() {
                doClickNext();
                return true;
            }
        }));

        btnAdd.setVisibility(View.VISIBLE);       // 顯示出使用者可加入
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button only shows a hint toast; it adds nothing itself.
                Toast.makeText(StarActivity.this, R.string.TxtStarAdd, Toast.LENGTH_LONG).show();
            }
        });
        btnRefresh.setVisibility(View.VISIBLE);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh asks for a sync with request code 4; a granted permission result retries
                // with 12.
                onPermissionGo(false);
            }
         });

        // Starts on the current month; doClickToday resets to it the same way.
        Calendar cc = Calendar.getInstance();
        YYYY = cc.get(Calendar.YEAR);
        MM = cc.get(Calendar.MONTH) + 1;             // Calendar.MONTH 為 0 ~ 11

        setTitle(R.string.MainBtnStar);

        starBtnMenu = (Button)findViewById(R.id.title_btn_menu);                     // 抓控件 (主選單鈕)
        starBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starBtnMenu = (Button)findViewById(R.id.title_btn_menu);     // 抓控件 (主選單鈕)
            }
        });

        // Array index is the tab index later passed to setStarRecord as btnIndex, in the order
        // All, Note, Star of the view ids.
        starTypeBtn = new Button[3];
        starTypeBtn[0] = ((Button)findViewById(R.id.startTabAll));
        starTypeBtn[1] = ((Button)findViewById(R.id.startTabNote));
        starTypeBtn[2] = ((Button)findViewById(R.id.startTabStar));

        starTypeLine = new View[3];
        starTypeLine[0] = findViewById(R.id.startTabAllLine);
        starTypeLine[1] = findViewById(R.id.startTabNoteLine);
        starTypeLine[2] = findViewById(R.id.startTabStarLine);

        // Every tab starts unhighlighted; the tag holds the index so one shared click handler
        // knows which tab was hit, and it clears all tabs before typeBtnOnClick highlights one.
        for (int i = 0; i < starTypeBtn.length; i++) {
            starTypeLine[i].setBackgroundColor( MyTheme.getColor(this, R.color.transparent) );
            starTypeBtn[i].setTag(i);
            starTypeBtn[i].setTextColor(MyTheme.getColorStateList(this, R.color.text_white_to_gray));
            starTypeBtn[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeBtnResetColor();
                    Button b = (Button)v;
                    typeBtnOnClick( Integer.parseInt(b.getTag().toString()) );
                }
            });
        }

        // 裡面有兩個 ListView
        starViewAnimator = (ViewAnimator)findViewById(R.id.starViewAnimator);

        // Sized for two lists: the animator's children must be ListViews, no more than two, and
        // month steps need exactly two so showNext and showPrevious both land on the other list.
        starListView = new ListView[2];
        for (int i = 0; i < starViewAnimator.getChildCount(); i++) {
            starListView[i] = (ListView)starViewAnimator.getChildAt(i);
            MyTheme.setListView(starListView[i], false);
            starListView[i].setTag(i);
            starListView[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false after feeding the detector lets the ListView keep its own
                    // scrolling and touch handling.
                    gDetector.onTouchEvent(event);
                    return false;
                }
            });
        }
        // This label keeps the month at creation; month steps don't update it, and doClickToday
        // only toasts its text.
        starToday = (TextView)findViewById(R.id.startToday);
        String tdt_buffer = String.format("%04d", YYYY) + "/" + String.format("%02d", MM);
        starToday.setText(tdt_buffer);
        starToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickToday();
            }
        });

        starCurrMth = (TextView)findViewById(R.id.startCurMonth);

        ((AxImageView)findViewById(R.id.startPrevMonth)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickPrev();
            }
        });
        ((AxImageView)findViewById(R.id.startNextMonth)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickNext();
            }
        });

        // Selecting tab 0 also loads the first month into list 0, since activeList starts at 0.
        typeBtnOnClick(0);  // 預設選「所有」
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // The base class handles the result only when onNoPermission returns true.
        boolean isPassed = MyPermission.getInstance().onNoPermission(requestCode, permissions, grantResults, new MyPermission.Callback() {
            @Override
            public void onRequestResult(int permission_type, boolean ok_or_not) {
                switch (permission_type) {
                    // Permission type 5 granted: retry the sync with selectStar true, which sends
                    // request code 12.
                    case 5:
                        if (ok_or_not) {
                            onPermissionGo(true);
                        }
                        break;
                }
            }
        });
        if (isPassed) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Maps the flag to the sync request code sent with the STAR folder: true gives 12, false gives
     * 4.
     */
    private void onPermissionGo (boolean selectStar) {
        int syncRequest;
        if (selectStar) {
            syncRequest = 12;
        } else {
            syncRequest = 4;
        }
        MyGmailSyncReceiver.tryToGo(StarActivity.this, MyGmailSyncCallback.SyncFolder.STAR, syncRequest);
    }

    // 點日期找今天
    private void doClickToday() {
        Calendar cc = Calendar.getInstance();
        YYYY = cc.get(Calendar.YEAR);
        MM = cc.get(Calendar.MONTH) + 1;             // Calendar.MONTH 為 0 ~ 11
        Toast.makeText(this, starToday.getText(), Toast.LENGTH_SHORT).show();
        // Reloads the current list in place; unlike a month step it neither swaps lists nor
        // animates.
        setStarRecord(starListView[activeList], activeBtn, YYYY, MM);
    }

    // 下個月
    private void doClickNext() {
        // Switch to the hidden list first so it is filled before showNext brings it into view.
        activeList = (activeList == 0) ? 1 : 0;
        MM++;
        // Wraps the month: 12 becomes 13, so it goes to 1 and the year goes up by one.
        if (MM == 13) {
            MM = 1;
            YYYY ++;
        }
        setStarRecord(starListView[activeList], activeBtn, YYYY, MM);
        slideInFromLeft(starViewAnimator);
    }

    // 上個月
    private void doClickPrev() {
        // Same order as doClickNext: fill the hidden list, then showPrevious.
        activeList = (activeList == 0) ? 1 : 0;
        MM--;
        // Month 1 becomes 0, so it goes to 12 of the year before.
        if (MM == 0) {
            MM = 12;
            YYYY --;
        }
        setStarRecord(starListView[activeList], activeBtn, YYYY, MM);
        slideInFromRight(starViewAnimator);
    }

    // 點清單之一 -- 轉到該處
    private void doOnItemClick(View view) {
        // Null when the tap landed on no row.
        if (view == null) {
            return;
        }
        // The row's TAG_POSITION tag indexes records, which must still be the list that was bound
        // to this row.
        int position = Integer.parseInt(view.getTag(R.id.TAG_POSITION).toString());
        ContentValues cv = records.get(position);
        String ed = cv.getAsString("Edition");
        // When the record's edition can't be used, a free edition of the same language is opened
        // instead.
        if (!MyDB.isReadyToUseEditionCodeOrSystemFile(ed)) {
            ed = MyDB.getFreeEditionCodeWithSameLang(ed);
        }
        // Opens the Bible at the record's book, chapter and verse.
        MainActivity.callBxBible(this
                , ed
                , cv.getAsInteger("BookNbr")
                , cv.getAsInteger("ChapterNbr")
                , cv.getAsInteger("VerseNbr")
                , null);
    }

    // 設定記錄
    private void setStarRecord (ListView lv, int btnIndex, int year, int month) {
        // Zero-padded yyyyMM key for the query: month 3 becomes "03", so the key has six digits
        // for any year 0 to 9999.
        String fatherKind = String.format("%04d", year) + String.format("%02d", month);
        starCurrMth.setText(
                String.format("%04d", year) + "/" + String.format("%02d", month)
        );

        // Replaces records for this month and tab filter; adapters from earlier calls keep the old
        // list.
        records = MyDB.getDB().getStarRecordsWithYYYYMM(fatherKind, btnIndex);  //撈資料
        // An empty month still gets an empty adapter bound after the toast.
        if (records.size() == 0) {
            Toast.makeText(this, R.string.MsgNoRecord, Toast.LENGTH_SHORT).show();
        }

        // A new adapter is built on every load; its callback supplies the row text by resource id
        // 1 to 3 and handles the delete image.
        adapter = new MyListViewAdapter(lv, records, 2, 2, this, new MyListViewAdapter.CallBack() {
            @Override
            public String getString(Object obj, ContentValues cv, int resourceId) {

                // Any other resource id falls through and gives an empty string.
                String ret = "";

                switch (resourceId) {
                    case 1:     // 標題：書卷 章:節
                        ret = cv.getAsString("BookAbbrev") + " " + cv.getAsInteger("ChapterNbr") + ":" + cv.getAsInteger("VerseNbr");
                        break;
                    case 2:     // 內容：筆記，沒有筆記時顯示經文
                        // A non-empty Note is shown with a leading ">", else a non-empty Content,
                        // else null to trigger the lookup below; Note must not be null, as equals
                        // is called on it.
                        ret = (
                            cv.getAsString("Note").equals("") ?
                            ((cv.getAsString("Content") == null) || cv.getAsString("Content").equals("") ?
                                null
                            : cv.getAsString("Content")) :
                            ">" + cv.getAsString("Note")
                            );

                        // 沒有內容時，改抓經文
                        if (ret == null) {
                            // Builds the reference from the record and reads its verse text from
                            // the database.
                            MyEBCV ebcv = MyEBCV.createEbcvFromContentValues(cv);
                            ret = MyDB.getDB().getScriptureContent(ebcv);
                            // The cast below assumes obj is an Activity, used for its resources to
                            // format the message with the edition's name.
                            if (ret.equals("")) {
                                // 譯本未安裝
                                Activity activity = (Activity) obj;
                                String ed = MyDB.getEditionName(cv.getAsString("Edition"));
                                ret = String.format(activity.getResources().getString(R.string.ShopStateNotInstall), ed);
                            }
                        }
                        break;
                    case 3:     // 時間，若是今天只顯示時分
                        ret = MyTime.getTimeIfToday( cv.getAsString("Date") );
                        break;
                }

                return ret;
            }

            @Override
            public boolean getSelected(Object obj, int position) {
                // No row is ever shown selected, and checking a row does nothing.
                return false;
            }

            @Override
            public void onItemChecked(Object obj, View view, int position, boolean yesOrNo) {
            }

            @Override
            public boolean onItemImageClick(Object obj, View view, final int imgPosition) {
                final StarActivity activity = (StarActivity) obj;
                final Resources resources = view.getContext().getResources();
                // A position past the end of records is ignored and the event is left unhandled.
                final int tagPosition = Integer.parseInt(view.getTag(R.id.TAG_POSITION).toString());
                if (activity.records.size() <= tagPosition) {       // 查核
                    return false;
                }
                final ContentValues cv = activity.records.get(tagPosition);
                // Copies the key fields now, so the database delete still has them if records
                // changes while the dialog is open.
                final MyEBCV ebcv = new MyEBCV();
                ebcv.edition = cv.getAsString("Edition");
                ebcv.bookNbr = cv.getAsInteger("BookNbr");
                ebcv.chapterNbr = cv.getAsInteger("ChapterNbr");
                ebcv.verseNbr = cv.getAsInteger("VerseNbr");
                // 詢問是否刪除
                String bq = resources.getString(R.string.TxtDelete)
                        + " "
                        + resources.getString(R.string.MainBtnMemo)
                        + " "
                        + cv.getAsString("BookAbbrev")
                        + " "
                        + ebcv.chapterNbr
                        + ":"
                        + ebcv.verseNbr
                        + " ?";

                if (view.getContext() != null) {
                    try {
                        // Deletion waits for the confirm button; cancel uses the shared MyAlert
                        // listener.
                        MyAlert.show(StarActivity.this, bq, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // 刪除 DB
                                try {
                                    // Rechecks the index on confirm, since records may have been
                                    // replaced or shortened while the dialog was open; the list
                                    // entry and the database row are removed together.
                                    if ((activity != null) && (activity.records != null) && (tagPosition < activity.records.size())) {
                                        activity.records.remove(tagPosition);
                                        MyDB.getDB().deleteStarRecord(ebcv);
                                    }
                                    // Refreshes the adapter and the visible list whether or not a
                                    // row was removed; any exception here is only logged.
                                    activity.adapter.notifyDataSetChanged();
                                    activity.starListView[activity.activeList].invalidateViews();
                                } catch (Exception e) {
                                    AxDebug.fix(TAG, "IndexBoundError " + e.getMessage());
                                }
                            }
                        }, MyAlert.CANCEL_LISTENER);
                    } catch (Exception e) {
                        // 對話框無法顯示時略過
                    }
                }
                // Returns true whenever the row is in range, even if the dialog could not be
                // shown.
                return true;
            }
        });
        // The list is redrawn and then given the new adapter, which fills it from records.
        adapter.notifyDataSetChanged();
        lv.invalidateViews();
        lv.setAdapter(adapter);
    }

    /**
     * The incoming list enters with slide_in_right and the outgoing one leaves with
     * slide_out_left; both must be set before showNext to take effect.
     */
    private void slideInFromLeft(ViewAnimator viewAnimator) {
        viewAnimator.setInAnimation(this, R.anim.slide_in_right);
        viewAnimator.setOutAnimation(this, R.anim.slide_out_left);
        viewAnimator.showNext();
    }

    /**
     * The mirror of slideInFromLeft, used for the previous month with showPrevious.
     */
    private void slideInFromRight(ViewAnimator viewAnimator) {
        viewAnimator.setInAnimation(this, R.anim.slide_in_left);
        viewAnimator.setOutAnimation(this, R.anim.slide_out_right);
        viewAnimator.showPrevious();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////+
    // VIEW 動作 -- typeBtnOnClick, typeBtnResetColor
    ///////////////////////////////////////////////////////////////////////////////////////////////+
    private void typeBtnOnClick (int i) {
        // Highlights tab i and reloads the current month; callers must clear the old highlight
        // first, since only the new tab is colored here.
        activeBtn = i;
        starTypeLine[i].setBackgroundColor( MyTheme.getBrightColor() );
        starTypeBtn[activeBtn].setTextColor( MyTheme.getColorStateList( this, R.color.text_yellow_to_gray) );
        setStarRecord(starListView[activeList], activeBtn, YYYY, MM);
    }

    /**
     * Clears the underline and text highlight of every tab.
     */
    private void typeBtnResetColor () {
        for (int i = 0; i < starTypeBtn.length; i++) {
            starTypeLine[i].setBackgroundColor( MyTheme.getColor(this, R.color.transparent) );
            starTypeBtn[i].setTextColor( MyTheme.getColorStateList(this, R.color.text_white_to_gray) );
        }
    }
}
