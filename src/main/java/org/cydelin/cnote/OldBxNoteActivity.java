/*
 * Hosts a wall of notes in an NxGridLayout, with a horizontal strip of tab labels above it, one
 * label per tab colour from MyTool. onCreate first wires the grid (Add button, More menu, grid
 * callbacks) and then builds the strip. The active tab is kept in step from both sides: tapping a
 * label calls refreshTab and then gridLayout.doClickTab, and the grid's onTabChanged callback
 * calls refreshTab. The first scroll of the strip waits in setTabIndexLoop until the strip has a
 * width. Results from the note and config screens refresh the grid, and syncing goes through
 * MyGmailSyncReceiver.
 */
package org.cydelin.cnote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;

import org.cydelin.main.GxPrefActivity;
import org.cydelin.main.TabLeftMenu;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyScrollView;
import org.cydelin.nx.NxGridLayout;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class OldBxNoteActivity extends MyActivityWithCustomBar {

    private static final String TAG = OldBxNoteActivity.class.getSimpleName();
    private NxGridLayout gridLayout;
    private HorizontalScrollView scroller;
    private LinearLayout scrollContent;
    /**
     * Labels are indexed by tab index; refreshTab indexes this array directly, so a tab index must
     * lie in 0..length-1.
     */
    private TextView[] tabTextBtn;

    public OldBxNoteActivity() {
        super(false);
    }

    /**
     * The menu text depends on whether the note password is enabled, and the comma-separated items
     * are matched by position to the cases below. The item order in both string resources must
     * therefore match the switch, for example item 3 adds a grid column and item 4 removes one.
     */
    private void doClickMore() {
        String content = MyBasePref.getBool(this, R.string.bxKeyNotePasswordEnable, false) ?
            getResources().getString(R.string.WallMoreMenu2) :
            getResources().getString(R.string.WallMoreMenu1);
        String[] list = content.split(",");
        MyDialogDropMenu dialogM = new MyDialogDropMenu(this, true, list, -1, new MyDialogDropMenu.ReadyListener() {
            @Override
            public void ready(MyDialogDropMenu dialog, int position) {
                // With no item chosen, the method returns before the dismiss call below.
                if (position == -1) return;
                switch (position) {
                    case 0:
                        Intent intent = new Intent(OldBxNoteActivity.this, GxPrefActivity.class);
                        intent.putExtra("extraKey", 1);
                        intent.putExtra("extraTag", OldBxNoteActivity.class.getSimpleName());
                        startActivity(intent);
                        break;
                    case 1:
                        BlankActivity.screenOff(OldBxNoteActivity.this, 0);
                        break;
                    case 2:
                        // Permission request code 5 is the same code onRequestPermissionsResult
                        // looks for. When the permission is already held, sync starts here with
                        // the shorter countdown.
                        if (MyPermission.getInstance().checkPermission(OldBxNoteActivity.this, 5, false))
                            onPermissionGoSync(false);
                        break;
                    case 3:
                        gridLayout.increaseNbrOfColumns();
                        Toast.makeText(OldBxNoteActivity.this, R.string.HelpZoom, Toast.LENGTH_LONG).show();
                        break;
                    case 4:
                        gridLayout.decreaseNbrOfColumns();
                        Toast.makeText(OldBxNoteActivity.this, R.string.HelpZoom, Toast.LENGTH_LONG).show();
                        break;
                    case 5:
                        gridLayout.askColorTitle(gridLayout.colorIndex);
                        break;
                    case 6:
                        boolean ok = MyLicense.isAllowToRun(OldBxNoteActivity.this, false, true, false);
                        if (ok) {
                            AxTools.setPrefLong("prefPasscodeLastTime", -1);// Force asking password
                            Toast.makeText(OldBxNoteActivity.this, R.string.PasswordReset, Toast.LENGTH_SHORT).show();
                        }
                        // The grid is refreshed whether or not the license check allowed the
                        // reset.
                        gridLayout.refresh();
                        break;
                }
                dialog.dismiss();
            }
        });
        dialogM.show();
    }

    /**
     * For example, "Household" (9 characters) becomes "Househo…", 8 characters in all; text of 8
     * characters or fewer is kept as it is.
     */
    private String getValidString(String subject) {
        return subject.length() > 8 ? subject.substring(0, 7) + "\u2026" : subject;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wall;
    }

    /**
     * The drag panel, the view animator and the callback are set on the grid before setTitleAction
     * runs.
     */
    private void onCreateMain() {
        btnAdd.setVisibility(View.VISIBLE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add calls gotoRecord with 0 and null.
                gridLayout.gotoRecord(0, null);
            }
        });
        btnMore.setVisibility(View.VISIBLE);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickMore();
            }
        });
        gridLayout = (NxGridLayout) findViewById(R.id.xmlMainGridLayout);
        gridLayout.setActivity(this);
        gridLayout.dragPanel = (RelativeLayout) findViewById(R.id.xmlMainDragPanel);
        gridLayout.textViewAnimator = (ViewAnimator) findViewById(R.id.xmlMainViewAnimator);
        gridLayout.callback = new NxGridLayout.Callback() {
            // Each wallpaper change reapplies the wallpaper and title colour through TabLeftMenu.
            @Override
            public void onChangeWallpaper(int contrast, int gradientColor) {
                contrast = MyBasePref.getInt(OldBxNoteActivity.this, R.string.gxKeyWallpaper, gradientColor);
                TabLeftMenu.setWallpaperAndTitleColor(OldBxNoteActivity.this);
            }

            @Override
            public void onTabChanged(int tabIndex) {
                refreshTab(tabIndex);
            }

            @Override
            public void onTitleChanged(int tabIndex) {
                // Renaming a tab title starts a CONFIG-folder sync with a countdown of 8.
                MyGmailSyncReceiver.tryToGo(OldBxNoteActivity.this, MyGmailSyncCallback.SyncFolder.CONFIG, 8);
            }
        };
        gridLayout.setTitleAction();
    }

    /**
     * Each label is inflated from a layout and given 2 dp of margin on both sides. Its index is
     * stored as a tag so the click listener can read it back.
     */
    private void onCreateTopTabScroll() {
        scroller = (HorizontalScrollView) findViewById(R.id.xmlMainTabScroller);
        scrollContent = (LinearLayout) findViewById(R.id.xmlMainTabScrollContent);
        int tabNbr = MyTool.getTabColorLength();
        tabTextBtn = new TextView[tabNbr];
        LinearLayout.LayoutParams tabParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabParam.setMargins(AxTools.dp2px(2), 0, AxTools.dp2px(2), 0);
        // The saved index defaults to -1 here, so when nothing is saved no label is starred.
        int tabIndex = AxTools.getPrefInt("prefNotepadActiveIndex", -1);

        for (int i = 0; i < tabNbr; i++) {
            LinearLayout tab = (LinearLayout) MyTool.getLayout(this, R.layout.my_textview_tabmenu);
            tabTextBtn[i] = (TextView) tab.findViewById(R.id.xmlMainTabText);
            tabTextBtn[i].setTag(R.id.TAG_POSITION, i);
            tabTextBtn[i].setText(getValidString(MyTool.getColorText(i)));
            tabTextBtn[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab index is read from the tag rather than from the loop variable.
                    int i = Integer.parseInt(v.getTag(R.id.TAG_POSITION).toString());
                    refreshTab(i);
                    // The grid may be null; in that case only the strip is updated.
                    if (gridLayout != null)
                        gridLayout.doClickTab(i);
                }
            });
            // The saved active tab is drawn in white bold between asterisks, the same marking that
            // refreshTab uses.
            if (i == tabIndex)
                tabTextBtn[i].setText(MyHtml.fromHtml("<font color=\"white\"><b>*" + getValidString(MyTool.getColorText(i)) + "*</b></font>"));
            scrollContent.addView(tab, tabParam);
        }

        // Label widths are not known until layout, so the first scroll is left to setTabIndexLoop.
        setTabIndexLoop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.MainBtnNote);
        onCreateMain();
        onCreateTopTabScroll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request codes REQUEST_NX_NOTE and REQUEST_CONFIG both just reload the grid on success.
            case MyConst.REQUEST_NX_NOTE:
                if (resultCode == RESULT_OK) {
                    NxGridLayout gridLayout = (NxGridLayout) findViewById(R.id.xmlMainGridLayout);
                    gridLayout.refresh();
                }
                break;
            case MyConst.REQUEST_CONFIG:
                if (resultCode == RESULT_OK) {
                    NxGridLayout gridLayout = (NxGridLayout) findViewById(R.id.xmlMainGridLayout);
                    gridLayout.refresh();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request also goes to the base class only when onNoPermission returns true. A grant
        // for code 5 starts the note sync with the longer countdown.
        if (MyPermission.getInstance().onNoPermission(requestCode, permissions, grantResults, new MyPermission.Callback() {
            @Override
            public void onRequestResult(int requestCode, boolean isGranted) {
                if (requestCode == 5 && isGranted)
                    onPermissionGoSync(true);
            }
        }))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onPermissionGoSync(boolean isGranted) {
        // A sync started right after a grant uses a countdown of 12; one started when the
        // permission was already held uses 4.
        int countdownSec = isGranted ? 12 : 4;
        MyGmailSyncReceiver.tryToGo(this, MyGmailSyncCallback.SyncFolder.NOTE, countdownSec);
    }

    /**
     * All labels are first reset to plain text, and then only tabIndex is starred. After that, the
     * strip scrolls if the chosen label sits outside the visible range.
     */
    private void refreshTab(int tabIndex) {
        // The grid callback is installed before the strip is built, so this can run before any
        // label exists.
        if (scroller == null || scrollContent == null || tabTextBtn == null) return;
        for (int i = 0; i < tabTextBtn.length; i++)
            tabTextBtn[i].setText(getValidString(MyTool.getColorText(i)));
        tabTextBtn[tabIndex].setText(MyHtml.fromHtml("<font color=\"white\"><b>*" + getValidString(MyTool.getColorText(tabIndex)) + "*</b></font>"));
        // The strip can scroll only when its content is wider than the scroller; scrollWidth is
        // the largest scroll offset.
        int scrollWidth = scrollContent.getWidth() - scroller.getWidth();
        if (scrollWidth > 0) {
            // Each label sits inside its inflated wrapper, so the wrapper's left edge gives the
            // label's position in the strip.
            View link = (View) tabTextBtn[tabIndex].getParent();
            int targetOffset = link.getLeft();
            int extremeOffset = (scroller.getWidth() - tabTextBtn[tabIndex].getWidth()) / 2;
            // This aims to centre the label, clamped to 0..scrollWidth. With a scroller 400 wide,
            // content 1000 wide, a label 100 wide and a left edge of 700: scrollWidth is 600, half
            // the spare width is 150, and the offset is 550. With scrollX 0 and a wrapper 120
            // wide, 700 > 0 + 400 - 120 + 50 = 330, so the strip scrolls.
            int scrollOffset = Math.max(0, Math.min(scrollWidth, targetOffset - extremeOffset));
            // scroll only when the tab lies outside the visible range
            if (targetOffset < scroller.getScrollX() - link.getWidth() + 50 || targetOffset > scroller.getScrollX() + scroller.getWidth() - link.getWidth() + 50)
                scroller.scrollTo(scrollOffset, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so wallpaper changes made in other screens show when this screen
        // returns.
        TabLeftMenu.setWallpaperAndTitleColor(this);
    }

    /**
     * Reposts itself through runLater until the strip has a non-zero width, and only then places
     * the strip.
     */
    private void setTabIndexLoop() {
        if (scrollContent == null || scrollContent.getWidth() == 0) {
            AxDebug.debug(TAG, "Check run.......");
            AxTools.runLater(new Runnable() {
                public void run() {
                    setTabIndexLoop();
                }
            });
        } else {
            // Here an unset index counts as 0, which plays MyScrollView's scroll animation instead
            // of starring a tab; for example, a saved 3 stars tab 3 and scrolls it into view.
            int lastTab = AxTools.getPrefInt("prefNotepadActiveIndex", 0);
            if (lastTab == 0)
                MyScrollView.scrollAnimation(scroller);
            else
                refreshTab(lastTab);
        }
    }
}
