/*
 * Shows the notes of one colour tab in a grid and lets the user page between tabs, change the
 * column count and drag notes. Two GridViews sit in a ViewAnimator and alternate as the visible
 * page. Each page change toggles gridViewIndex, refresh() loads that tab's records from MyDB into
 * the grid at that index, and only then does the animator move to show it. Every touch on a grid
 * goes to the pinch detector, then NxDragController, and then to the one-finger detector for
 * swipe, tap and long press, unless a drag or multi-touch is in progress. callback and
 * textViewAnimator must be set before setTitleAction() triggers the first refresh; setActivity()
 * and dragPanel must be set before a note is opened or dragged.
 */
package org.cydelin.nx;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.util.List;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyDialogInput;
import org.cydelin.cnote.MyGestureListener;
import org.cydelin.cnote.MyGmailSyncCallback;
import org.cydelin.cnote.MyGmailSyncReceiver;
import org.cydelin.cnote.MyOnScaleGestureListener;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class NxGridLayout extends FrameLayout {
    private static final String TAG = NxGridLayout.class.getSimpleName();
    private GestureDetector gDetector;
    private ScaleGestureDetector sgDetector;
    private Context mContext;
    public RelativeLayout dragPanel;
    private NxDragController dragController;
    /**
     * Two grids that take turns as the visible page; gridViewIndex selects the one that refresh()
     * fills and that the touch handlers read.
     */
    public GridView[] gridViewArr;
    public Callback callback;
    private TextView[] textViewArr;
    private List<ContentValues> records;
    /**
     * Index of the shown colour tab. Every refresh() saves it under prefNotepadActiveIndex, and
     * the swipe handlers wrap it at both ends.
     */
    public  int colorIndex = 0;
    private ViewAnimator gridViewAnimator;
    /**
     * The owner must assign this before setTitleAction(), which reads its children as the title
     * TextViews.
     */
    public ViewAnimator textViewAnimator;
    public  int gridViewIndex = 0;
    private Activity mActivity;

    /**
     * Static, so the column count is shared by every instance for the life of the process;
     * setNbrOfColumns keeps it within MIN_COLUMNS..MAX_COLUMNS.
     */
    public static  int nbrOfColumns = 3;
    private static final int INIT_COLUMNS = 3;
    private static final int MIN_COLUMNS = 1;
    private static final int MAX_COLUMNS = 7;
    /**
     * A grid position equal to this value (zero) opens a new note instead of editing one; see
     * gotoRecord.
     */
    public  static final int NBR_OF_DUMMIES = 0;
    /**
     * When false, horizontal swipes are reported unhandled and the tab does not change.
     */
    private boolean mIsSupportLeftRightSwing = true;
    /**
     * Chooses between the sliding animation and a plain showNext/showPrevious when the page
     * changes.
     */
    public boolean mSlideOnClick = true;
    
    public NxGridLayout(Context context) {
        super(context);
        initSetup(context);
    }

    public NxGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSetup(context);
    }

    public NxGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSetup(context);
    }
    
    /**
     * Shared by all three constructors. It inflates the layout first because the animator and grid
     * lookups below need its children. In the layout editor it returns right after that, so no
     * prefs, detectors or drag controller are built.
     */
    private void initSetup(Context context) {
        mContext = context;
        MyTool.setLayoutToView(context, this, R.layout.my_grid_layout);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        if (isInEditMode()) {
            return;
        }

        //
        // get last active color index
        //
        colorIndex = AxTools.getPrefInt("prefNotepadActiveIndex", -1);
        
        // A missing pref (-1) or an index past the current number of tab colours falls back to the
        // first tab; for example, 9 with 5 colours becomes 0.
        if (colorIndex == -1 || colorIndex > (MyTool.getTabColorLength() - 1)) {
            colorIndex = 0;
        }

        //
        // setup gesture detector
        //
        gDetector = new GestureDetector(context, new MyGestureListener(new MyGestureListener.Callback() {

            @Override
            public boolean onLeft() {
                if (!mIsSupportLeftRightSwing) {
                    return false;
                }
                doClickPrev();
                return true;
            }

            @Override
            public boolean onRight() {
                if (!mIsSupportLeftRightSwing) {
                    return false;
                }
                doClickNext();
                return true;
            }

            @Override
            public boolean onLongPress(MotionEvent e) {
                // Maps the touch point to a cell. On empty grid space pointToPosition gives
                // INVALID_POSITION, the child index goes negative and getChildAt returns null,
                // which is the case this handler acts on.
                GridView gridView = gridViewArr[gridViewIndex];
                int position = gridView.pointToPosition((int) e.getX(), (int) e.getY());
                View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
                Log.i(TAG, "GridView (Press) Find View =" + (view == null ? "NULL" : "pos=" + position + " x=" + e.getX() + " y=" + e.getY()));
                // A long press on empty space while no drag is running vibrates and offers the
                // wallpaper list. A long press on a note returns false.
                if (view == null && !dragController.isDragging) {
                    AxDebug.debug(this, "Vibrate");
                    AxTools.vibrate(context);
                    String str1 = context.getResources().getString(R.string.ConfigStyleWallpaperMenu);
                    String[] strS = str1.split(",");
                    // The list items come from a comma-separated string resource, and the stored
                    // wallpaper choice is preselected.
                    int sel = MyBasePref.getInt(context, R.string.gxKeyWallpaper, MyConst.DEFAULT_WALLPAPER);
                    new MyDialogList(context, null, 3, strS, sel,
                            new MyDialogList.ReadyListener() {
                                
                                @Override
                                public void ready(MyDialogList dlg, int which) {
                                    // A which of -1 is ignored and the dialog stays open. Any
                                    // other choice is passed with the current tab index as the
                                    // page, and then the dialog closes.
                                    if (which == -1) {
                                        return;
                                    }
                                    callback.onChangeWallpaper(colorIndex, which);
                                    dlg.dismiss();
                                }
                            }).show();
                    return true;
                }
               return false;
            }

            @Override
            public boolean onClick(MotionEvent e) {
                GridView gridView = gridViewArr[gridViewIndex];
                int position = gridView.pointToPosition((int) e.getX(), (int) e.getY());
                View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
                Log.i(TAG, "GridView (Click) =" + (view == null ? "NULL" : "pos=" + position + " x=" + e.getX() + " y=" + e.getY()));
                // Opens a note only when a cell was hit, no drag is running, that cell is not the
                // drag controller's current drag item, and dragWithinArea() agrees. The tap is
                // reported as handled either way.
                if (view != null && !dragController.isDragging) {
                    if (dragController.getDragItemPosition() != position
                            && dragController.dragWithinArea())
                    gotoRecord(position, view);
                }
                return true;
            }
        }));

        //
        // setup Scale Detector
        //
        sgDetector = new ScaleGestureDetector(context, new MyOnScaleGestureListener(new MyOnScaleGestureListener.CallBack() {

            @Override
            public void onChange(int scaleDiff) {
                // A positive scale difference lowers the column count, and anything else, zero
                // included, raises it; setNbrOfColumns clamps both.
                if (scaleDiff > 0) {
                    decreaseNbrOfColumns();
                } else {
                    increaseNbrOfColumns();
                }
            }
        }));

        //
        // Setup Grid View
        //
        gridViewAnimator = (ViewAnimator) findViewById(R.id.xmlViewAnimator);
        // Sized for two pages, so the loop expects the animator to hold at most two grids. Each
        // grid's plain tag is its page index.
        gridViewArr = new GridView[2];
        for (int i = 0; i < gridViewAnimator.getChildCount(); i++) {
            gridViewArr[i] = (GridView) gridViewAnimator.getChildAt(i);
            gridViewArr[i].setTag(i);
            setGridView(gridViewArr[i]);
        }
        
        //
        // ready DragController
        //
        dragController = new NxDragController(mContext, this, new NxDragController.Callback() {
            
            @Override
            public void onDragOverText(NxDropItem item, TextView text) {
                // do nothing
            }
            
            @Override
            public void onEndDragDrop(NxDropItem item, int pos, boolean delete) {
                // A drop on the delete target removes the note keyed by pos, requests a Gmail sync
                // of the note folder and reloads. Any other drop moves the note to the target's
                // colour index and reloads the current tab.
                if (delete) {
                    MyDB.getDB().deleteNotepad(pos);
                    // gmail : request for sync
                    MyGmailSyncReceiver.tryToGo(mActivity, MyGmailSyncCallback.SyncFolder.NOTE, 8);
                    Toast.makeText(context, R.string.MsgDeleted, Toast.LENGTH_SHORT).show();
                    refresh();
                } else {
                    MyDB.getDB().updateNotepadColor(pos, item.getColorIndexByTag());
                    Toast.makeText(context, R.string.MsgMoved, Toast.LENGTH_SHORT).show();
                    refresh();
                }
            }
            
            @Override
            public void onDragExitText(NxDropItem item, TextView text) {
                text.setText("");
            }
            
            @Override
            public void onDragEnterText(NxDropItem item, TextView text) {
                int color = item.getColorByTag();
                int index = item.getColorIndexByTag();
                // A target whose colour is -1 shows no title. Others show the user-set title for
                // that colour index, or empty text if none is stored.
                if (color == -1) {
                    text.setText("");
                } else {
                    text.setText(AxTools.getPrefStr(MyTool.getColorTitlePrefKeyByIndex(index), ""));
                }
            }
            
            @Override
            public RelativeLayout getDragPanel() {
                // dragPanel is a public field set by the owner; the controller gets it through
                // this getter.
                return dragPanel;
            }
        });
    }
    
    /*
     * Set GridView Child parameter (e.g. OnTouchEventListenser)
     */
    private void setGridView(final GridView view) {
        setColumnWidth(view, nbrOfColumns);
        MyTheme.setGridViewFrame(view, true);

        
        // Both grids get their own listener instance with its own multi-touch flags. Each reads
        // the grid of the current page through gridViewIndex rather than v.
        view.setOnTouchListener(new View.OnTouchListener() {
            private boolean isMultiTouch = false;
            private boolean startDown = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GridView gridView = gridViewArr[gridViewIndex];
                
                // detect two-finger gesture
                sgDetector.onTouchEvent(event);
                
                // for drag and drop
                dragController.onDragDrop(gridView, v, event);
                // Once the controller reports the end of a drop, the event is left unhandled so
                // the GridView also receives it.
                if (dragController.isEndDrag) {
                    return false;
                }
                // During a drag every event is consumed, so the grid neither scrolls nor takes
                // clicks.
                if (dragController.isDragging) {
                   return true;
                }
                
               // Once a second finger lands after the first ACTION_DOWN, the one-finger detector
               // is skipped up to and including ACTION_UP. This keeps a pinch from also reading as
               // a swipe or click.
               if (startDown) {
                    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                        isMultiTouch = true;
                    }
                    
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        startDown = true;
                    }
                }

                // for one-finger gesture
                if (!isMultiTouch) {
                    // When the detector handles a gesture, the drag controller is given the cell
                    // the adapter last saw pressed. The touched cell's pressed and selected states
                    // are cleared so it does not stay highlighted.
                    if (gDetector.onTouchEvent(event)) {
                        NxGridAdapter adapter = (NxGridAdapter) gridView.getAdapter();
                        int position = adapter.lastTouchDownPosition;
                        dragController.setDragItemPosition(position);
                        View tempView = gridView.getChildAt(gridView.pointToPosition((int) event.getX(), (int) event.getY()) - gridView.getFirstVisiblePosition());
                        if (tempView != null) {
                            tempView.setPressed(false);
                            tempView.setSelected(false);
                        }
                    }
                }
                // ACTION_UP ends the sequence, so the next ACTION_DOWN starts a fresh
                // single-finger gesture.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    startDown = false;
                    isMultiTouch = false;
                }

                // Returning false lets the GridView run its own handling, such as scrolling, for
                // every event not consumed above.
                return false;
            }
        });
    }
    
   /*
    * View(s) need set Columns according to interval
    */
    private void setColumnWidth(final GridView view) {
        // Reads the column count stored by the public overload and derives the cell size from the
        // grid width. Gaps in dp are 2 for 7 columns, 4 for 5 or 6, 6 for 4, 12 for 2, and 8
        // otherwise (1 or 3).
        int numColumns = Integer.parseInt(view.getTag(R.id.TAG_NBR_OF_COLUMNS).toString());
        int dpEachGap = 8;
        switch(numColumns) {
        case 7:
            dpEachGap = 2;
            break;
        case 4:
            dpEachGap = 6;
            break;
        case 2:
            dpEachGap = 12;
            break;
        case 5:
        case 6:
            dpEachGap = 4;
            break;
        }
        // Example: 3 columns on a 1080 px grid with no padding or scrollbar, where dp2px(8) = 24
        // px, gives 48 px of gaps and cellHeight = (1080 − 48) / 3 = 344 px, which equals the
        // column width.
        int paddingGab = AxTools.dp2px(dpEachGap) * (numColumns - 1);
        int cellHeight = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() - view.getVerticalScrollbarWidth() - paddingGab) / numColumns;
                
        // The value is stored only when the tag already exists. refresh() seeds it with 0, so the
        // first pass after a refresh always stores and redraws, and later passes do so only if the
        // width changed. Before any refresh the tag is null and nothing happens.
        Object tag = view.getTag(R.id.TAG_CELL_HEIGHT);
        if (tag != null) {
            int oldCellHeight = Integer.parseInt(tag.toString());
            if (oldCellHeight == 0 || cellHeight != oldCellHeight) {
                view.setTag(R.id.TAG_CELL_HEIGHT, cellHeight);
                NxGridAdapter adapter = (NxGridAdapter) view.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                view.invalidateViews();
            }
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The recomputation is posted to run 50 ms later instead of inline. Only the grid of the
        // current page is recomputed, from its width at that moment.
        new Handler().postDelayed(new Runnable() {
           @Override
           public void run() {
              setColumnWidth(gridViewArr[gridViewIndex]);
           }
        }, 50);
     }

    /*
     * When Grid 'Notepad' or 'Profile' has prepared for refresh/display 
     */
    public void refresh() {
        // Reloads the grid of the current page for colorIndex. The index is saved and the owner is
        // told about the tab before the records are read. A new adapter replaces the old one, and
        // the cell-height tag is reset to 0 so the next setColumnWidth stores a fresh height.
        AxDebug.info(TAG, "Refresh:ColorIndex" + ":" + colorIndex);
        AxTools.setPrefInt("prefNotepadActiveIndex", colorIndex);
        
        // for Title
        try {
            // Throws, and is only logged, when setTitleAction() has not yet built textViewArr.
            textViewArr[gridViewIndex].setText(MyTool.getColorText(colorIndex));
        } catch (Exception e) {
            AxDebug.fix(TAG, "Assign Text to View " + e.getMessage());
        }
        
        // callback must be set before the first refresh; if it is null, this call throws.
        callback.onTabChanged(colorIndex);
        
        // for Notepad
        records = MyDB.getDB().getNotepadRecordByColorAndDate(colorIndex);
        gridViewArr[gridViewIndex].setAdapter(new NxGridAdapter(mContext, 0, records, this));
        gridViewArr[gridViewIndex].setTag(R.id.TAG_CELL_HEIGHT, 0);
        gridViewArr[gridViewIndex].invalidateViews();
        
        // check if need update title
        String waitUpdateTitle = AxTools.getPrefStr("prefWaitUpdateTitle", "N");
        // A pending title change flagged in preferences is reported once, and then the flag is
        // cleared so later refreshes do not repeat it.
        if (waitUpdateTitle.equals("Y")) {
            callback.onTitleChanged(colorIndex);
            AxTools.setPrefStr("prefWaitUpdateTitle", "N");
        }
        invalidate();
    }
    
    /*
     * set Title for each View (gridViewAnimator)
     */
    public void setTitleAction() {

        // Title
        textViewArr = new TextView[2];
        // Each animator child is a FrameLayout whose first child is the title TextView. The array
        // holds two, to match the two grid pages.
        for (int i = 0; i < textViewAnimator.getChildCount(); i++) {
            FrameLayout layout = (FrameLayout) textViewAnimator.getChildAt(i);
            textViewArr[i] = (TextView) layout.getChildAt(0);
            textViewArr[i].setTag(i);
        }
        
        // show me first record on time
        refresh();
    }

    /*
     * for Click/Swing animation
     */
    private void doClickNext() {
        // Switches to the other grid first, so refresh() fills the page about to slide in while
        // the old page is still shown. colorIndex wraps; with 5 colours, 4 goes to 0.
        gridViewIndex = (gridViewIndex == 0 ? 1 : 0);
        int colorLen = MyTool.getTabColorLength();
        if ((colorIndex + 1) < colorLen) {
            colorIndex++;
        } else {
            colorIndex = 0;
        }
        refresh();
        if (mSlideOnClick) {
            MyGestureListener.slideInFromLeft(mContext, gridViewAnimator);
            MyGestureListener.slideInFromLeft(mContext, textViewAnimator);
        } else {
            gridViewAnimator.showNext();
            textViewAnimator.showNext();
        }
    }
    
    private void doClickPrev() {
        gridViewIndex = (gridViewIndex == 0 ? 1 : 0);
        // Wraps the other way; with 5 colours, 0 goes to 4.
        if ((colorIndex - 1) >= 0) {
            colorIndex--;
        } else {
            colorIndex = MyTool.getTabColorLength() - 1;
        }
        refresh();
        if (mSlideOnClick) {
            MyGestureListener.slideInFromRight(mContext, gridViewAnimator);
            MyGestureListener.slideInFromRight(mContext, textViewAnimator);
        } else {
            gridViewAnimator.showPrevious();
            textViewAnimator.showPrevious();
        }
    }

    public void doClickTab(int colorIndex) {
        int prevColorIndex = this.colorIndex;
        // Tapping the tab that is already shown only reloads it, without switching pages.
        if (colorIndex == prevColorIndex) {
            refresh();
        } else {
            gridViewIndex = (gridViewIndex == 0 ? 1 : 0);
            this.colorIndex = colorIndex;
            refresh();
            // The slide direction follows tab order: a higher index animates like a forward swipe,
            // and a lower one like a backward swipe.
            if (colorIndex > prevColorIndex) {
                if (mSlideOnClick) {
                    MyGestureListener.slideInFromLeft(mContext, gridViewAnimator);
                    MyGestureListener.slideInFromLeft(mContext, textViewAnimator);
                } else {
                    gridViewAnimator.showNext();
                    textViewAnimator.showNext();
                }
            } else {
                if (mSlideOnClick) {
                    MyGestureListener.slideInFromRight(mContext, gridViewAnimator);
                    MyGestureListener.slideInFromRight(mContext, textViewAnimator);
                } else {
                    gridViewAnimator.showPrevious();
                    textViewAnimator.showPrevious();
                }
            }
        }
    }

    /*
     * Go To
     */
    public void  gotoRecord(int pos, View view) {
        // Only positions above records.size() are dropped; a pos equal to the size still passes.
        if (pos > records.size()) {
            return;
        }
        
        // State to Edit
        Intent intentState = new Intent(mContext, NxActivity.class);

        // Position zero opens the note screen in append mode, keyed by the current colour. Any
        // other position edits the note whose key is the cell view's tag, which must parse as an
        // int.
        if (pos == NxGridLayout.NBR_OF_DUMMIES /*0*/) {
            intentState.putExtra("extraType", "extraTypeAppend");
            intentState.putExtra("extraKey", colorIndex);
            
        } else {
            intentState.putExtra("extraType", "extraTypeEdit");
            int key = Integer.parseInt(view.getTag().toString());
            intentState.putExtra("extraKey", key);
        }
        intentState.putExtra("extraAnimation", R.anim.slide_in_right);
        // mActivity must have been set with setActivity(); the result returns to that activity
        // under REQUEST_NX_NOTE.
        mActivity.startActivityForResult(intentState, MyConst.REQUEST_NX_NOTE);
        mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /*
     * for 2-finger gesture
     */
    public void  decreaseNbrOfColumns() {
        // The static count changes before clamping. From 1 this passes 0, and setNbrOfColumns
        // brings it back to 1.
        nbrOfColumns--;
        setNbrOfColumns(nbrOfColumns);
    }

    public void  increaseNbrOfColumns() {
        nbrOfColumns++;
        setNbrOfColumns(nbrOfColumns);
    }
    
    private void  setNbrOfColumns(int newAmount) {
        // Clamps to 1..7; for example, 8 becomes 7. Only grids that already have an adapter are
        // updated here, and the other keeps its earlier column count.
        nbrOfColumns = Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS, newAmount));
        
        for (GridView v : gridViewArr) {
            if (((NxGridAdapter) v.getAdapter()) != null) {
                setColumnWidth(v, nbrOfColumns);
            }
        }
        invalidate();
    }
    
    /**
     * Sets the column count on the GridView and stores it as a tag, which the private overload
     * reads to compute the cell size.
     */
    public void setColumnWidth(GridView view, int nbrOfColumns) {
        view.setNumColumns(nbrOfColumns);
        view.setTag(R.id.TAG_NBR_OF_COLUMNS, nbrOfColumns);
        setColumnWidth(view);
    }

    public void setSupportLeftRightSwing(boolean isSupport){
        mIsSupportLeftRightSwing = isSupport;
    }
    
    /*
     * for ColorTitle related
     */
    public void askColorTitle(final int index){
        // The input dialog is prefilled with the title stored for this colour, or empty text if
        // there is none.
        String title = AxTools.getPrefStr(MyTool.getColorTitlePrefKeyByIndex(index), "");
        MyDialogInput.show(mContext,
                getResources().getString(R.string.TxtTopic),
                new MyDialogInput.Callback() {
                    @Override
                    public boolean ready(DialogInterface dialog, String text) {
                        // An empty entry changes nothing. Otherwise the title is saved and shown,
                        // prefWaitSyncConfig and prefWaitSyncDate flag a pending config sync
                        // stamped with the current time, notes of this colour are marked for sync,
                        // and the owner is notified.
                        if (!text.equals("")) {
                            AxTools.setPrefStr(MyTool.getColorTitlePrefKeyByIndex(index), text);

                            refresh();

                            // setup Gmail Sync
                            AxTools.setPrefStr("prefWaitSyncConfig", "Y");
                            AxTools.setPrefStr("prefWaitSyncDate", MyDB.getCurrentTime());
                            
                            // setup Notepad Gmail Sync
                            MyDB.getDB().updateNotepadSyncByColor(index);

                            // notify
                            callback.onTitleChanged(index);
                        }
                        return true;
                    }
                }, title, true);
    }

    public void setActivity(Activity a) {
        mActivity = a;
    }
    
    /*
     * Callback for Activity
     */

    public interface Callback {
        /**
         * The owner implements these. onTabChanged fires on every refresh() with the shown colour
         * index. onTitleChanged follows a title edit or a pending-title flag. onChangeWallpaper
         * receives the current tab index as page and the chosen list index.
         */
        void onTabChanged(int i);
        void onTitleChanged(int i);
        void onChangeWallpaper(int page, int index);
    }

}
