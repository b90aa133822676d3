/*
 * Shows a full-screen translucent dialog that slides a bottom panel in over the app. The panel
 * holds a copy of a menu inflated from a layout id, and optionally a pair of linked lists, left
 * and right. adjustHeight sizes the tap-to-close strip above the panel. adjustOffset mirrors the
 * live menu's state onto the copy and paints a cropped screenshot of the screen below that menu.
 * Leaf-view clicks, list selections and the final close are reported through Callback. onFinish
 * plays the slide-out animation and only then reports the selected positions and dismisses.
 */
package org.cydelin.cx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.cydelin.cnote.R;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxTextView;

public abstract class MyDialogForBottomMenu extends Dialog implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Set in init before onCreateView, which inflates with it, so it must be assigned first.
     */
    private Context mContext;
    private Callback mCallback;
    /**
     * Opaque tab token passed back unchanged in every Callback call; set by showTab.
     */
    private TabTypeInterface mActiveTab;
    /**
     * Live menu whose easy box state is copied onto mNewMenu; when null, adjustOffset does
     * nothing.
     */
    final public ViewGroup mParentMenu;
    private final int mParentMenuID;
    public TextView titleView;
    /**
     * Selected left and right list positions, -1 meaning none; handed to Callback.onFinish once
     * the dismiss animation ends.
     */
    private int mListViewLeftSelectedPos = -1;
    private int mListViewRightSelectedPos = -1;
    public ArrayAdapter<String> rightAdapter;
    private ArrayAdapter<String> listAdapter1;
    private View mNewMenu;
    public CxTopicPref.ViewStyle viewStyle;
    private View mRootView;

    abstract public static class ItemClickCallBack {
        public abstract String[] getLeftItems();

        public abstract String[] getRightItems(int position);

        public abstract boolean onLeftClick(final int index);

        public abstract void onRightClick(final int leftIndex, final int index);
    }

    /**
     * Reruns the size and offset passes once the dialog is on screen, when views have real sizes,
     * then slides the panel in.
     */
    private final DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            adjustHeight();
            adjustOffset();
            final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
            mRootView.findViewById(R.id.xmlMyDialogSEBCVpanel).startAnimation(animation);
        }
    };

    private final Animation.AnimationListener dismissAnimation = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            (new Handler()).post(new Runnable() {
                public void run() {
                    if (mCallback != null)
                        mCallback.onFinish(MyDialogForBottomMenu.this, mActiveTab, mListViewLeftSelectedPos, mListViewRightSelectedPos);

                    dismiss();
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * The translucent theme without a title bar lets the screen behind show through the parts of
     * the layout that are not painted.
     */
    public MyDialogForBottomMenu(Context context, Callback callback, int parentMenuID, ViewGroup parentMenu) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mParentMenu = parentMenu;
        mParentMenuID = parentMenuID;
        init(context, callback);
    }

    /**
     * Returns false whatever happens; an exception from show() is passed to AxDebug.fix with its
     * message instead of propagating.
     */
    public boolean showTab(TabTypeInterface tab) {
        mActiveTab = tab;
        try {
            this.show();
        } catch (Exception e) {
            AxDebug.fix(this, e.getMessage());
        }

        return false;
    }

    /**
     * Assigns mContext and mCallback before onCreateView, which needs the context to inflate.
     * Touches outside are not used to cancel; the dismiss strips call onFinish instead. The back
     * key still cancels through Dialog itself, which skips onFinish, so Callback.onFinish is not
     * called in that case.
     */
    private void init(Context context, Callback callback) {
        mListViewLeftSelectedPos = -1;
        mListViewRightSelectedPos = -1;
        mCallback = callback;
        mContext = context;
        setOnShowListener(onShowListener);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        onCreateView();
    }

    /**
     * Prefers the main activity's measured decor height and falls back to display metrics if that
     * lookup throws.
     */
    private void adjustHeight() {
        int screenHeight;
        try {
            View view = MyApp.mMainActivity.getWindow().peekDecorView();
            screenHeight = view.getMeasuredHeight();
        } catch (Exception e) {
            WindowManager wm = (WindowManager) mRootView.getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }

        // the empty area above the panel takes 35% of the screen height
        int LPHeight = (int) (screenHeight * 0.35);

        // For example, a 2000 px screen gives a 700 px top strip, and the panel's top margin of
        // 700 px starts it right below.
        View dismiss = mRootView.findViewById(R.id.xmlMyDialogSebcvTopDismiss);
        RelativeLayout.LayoutParams pSCDismiss = (RelativeLayout.LayoutParams) dismiss.getLayoutParams();
        pSCDismiss.height = LPHeight;
        dismiss.setLayoutParams(pSCDismiss);

        View panel = mRootView.findViewById(R.id.xmlMyDialogSEBCVpanel);
        RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        pp.topMargin = LPHeight;
        panel.setLayoutParams(pp);
    }

    /**
     * The copy is scrolled and sized like the live easy box so its items line up with the real
     * menu.
     */
    private void adjustOffset() {
        if (mParentMenu == null)
            return;

        HorizontalScrollView easyBox1 = mParentMenu.findViewById(R.id.xmlEasyBox);
        HorizontalScrollView easyBox2 = mNewMenu.findViewById(R.id.xmlEasyBox);

        copyView((ViewGroup) easyBox1.getChildAt(0), (ViewGroup) easyBox2.getChildAt(0));

        easyBox2.measure(View.MeasureSpec.makeMeasureSpec(easyBox1.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        easyBox2.scrollTo(easyBox1.getScrollX(), easyBox1.getScrollY());

        final int[] loc1 = new int[]{0, 0};
        mParentMenu.getLocationOnScreen(loc1);
        // top is the screen y of the live menu's bottom edge and bottom is the root view's bottom
        // edge; the strip between them is filled from the screenshot.
        int top = loc1[1] + mParentMenu.getHeight();

        final int[] loc2 = new int[]{0, 0};
        mRootView.getLocationOnScreen(loc2);
        int bottom = loc2[1] + mRootView.getHeight();

        // Setup the screenshot to use as our drawinglayer background
        View view = findViewById(R.id.xmlMyDialogSebcvBottomDismiss);
        final RelativeLayout.LayoutParams pScreen = (RelativeLayout.LayoutParams) view.getLayoutParams();

        View v = null;
        try {
            v = MyApp.mMainActivity.getWindow().getDecorView();
        } catch (Exception e) {
            v = mRootView;
        }

        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache(false);
        Bitmap b = v.getDrawingCache();
        // Before layout, heights are zero and the strip is hidden; onShow runs this pass again
        // with real sizes.
        if (b != null && top != bottom && mNewMenu.getHeight() != 0) {
            pScreen.height = bottom - top;
            // Crops the bottom rows of the capture. With top 1620 and bottom 2000, the strip is
            // 380 px high, taken from row 2000 - 380 = 1620 of a 2000 px bitmap.
            Bitmap bitmap = Bitmap.createBitmap(b, 0, b.getHeight() - pScreen.height,
                    b.getWidth(), pScreen.height);
            view.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), bitmap));
            view.setLayoutParams(pScreen);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onFinish();
                }
            });
            view.setVisibility(View.VISIBLE);
        } else {
            pScreen.height = 0;
            view.setLayoutParams(pScreen);
            view.setVisibility(View.INVISIBLE);
        }
        // Turns the drawing cache back off; the cropped bitmap was already taken from it with
        // createBitmap.
        v.setDrawingCacheEnabled(false);
    }

    private void copyImageViewAttribute(AxImageView src, AxImageView dest) {
        dest.setImageDrawable(src.getDrawable());
        // Text is always drawn in the theme's white, whatever color the source uses.
        dest.setTextAndTextSize(src.getText(), src.getTextSize(), MyTheme.getColor(mContext, R.color.white));
        dest.setVisibility(src.getVisibility());
    }

    private void copyTextViewAttribute(AxTextView src, AxTextView dest) {
        dest.setTextColor(src.getTextColors().getDefaultColor());
        dest.setText(src.getText());
        dest.setVisibility(src.getVisibility());
    }

    private void copyViewAttribute(View src, View dest) {
        // The cast requires the source background to be null or a ColorDrawable; only its color is
        // copied.
        final ColorDrawable bg = (ColorDrawable) src.getBackground();
        if (bg != null)
            dest.setBackgroundColor(bg.getColor());
        dest.setVisibility(src.getVisibility());
    }

    // mirrors the state of the parent menu's views onto the copied menu
    private void copyView(final ViewGroup src, final ViewGroup dest) {
        for (int i = 0; i < src.getChildCount(); i++) {
            View view1 = src.getChildAt(i);
            View view2 = dest.getChildAt(i);
            if (view1 instanceof ViewGroup) {
                copyView((ViewGroup) view1, (ViewGroup) view2);
                view2.setVisibility(view1.getVisibility());
            } else if (view1 instanceof AxImageView) {
                copyImageViewAttribute((AxImageView) view1, (AxImageView) view2);
            } else if (view1 instanceof AxTextView) {
                copyTextViewAttribute((AxTextView) view1, (AxTextView) view2);
            } else if (Objects.nonNull(view1)) {
                copyViewAttribute(view1, view2);
            }
        }
    }

    /**
     * Builds the content view, wires the top strip to close the panel, inflates a copy of the menu
     * into the panel, and hooks its leaf views to this dialog's click handlers. titleView is
     * looked up last, after setContentView.
     */
    private void onCreateView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mRootView = inflater.inflate(R.layout.bottom_menu, null);

        adjustHeight();
        setContentView(mRootView);
        View view = findViewById(R.id.xmlMyDialogSebcvTopDismiss);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onFinish();
            }
        });

        FrameLayout ff = (FrameLayout) findViewById(R.id.xmlMyDialogSEBCVmenu);
        mNewMenu = inflater.inflate(mParentMenuID, null);
        ff.addView(mNewMenu);
        setAllViewOnClick(mNewMenu);
        adjustOffset();

        titleView = (TextView) findViewById(R.id.xmlEasyTitle);
    }

    /**
     * With no callback every selection is allowed.
     */
    private boolean onSelect(int left, int right) {
        if (mCallback != null)
            return mCallback.onSelect(this, mActiveTab, left, right);

        return true;
    }

    /**
     * Only leaf views get listeners; ViewGroups themselves stay unhooked.
     */
    private void setAllViewOnClick(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setAllViewOnClick(vg.getChildAt(i));
            }
        } else {
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }
    }

    /**
     * Marks the selection by a leading "*". For example, ["A","*B","C"] with index 2 becomes
     * ["A","B","*C"]. Remove then insert at i keeps each item in place.
     */
    private void setLeftSelected(int index) {
        for (int i = 0; i < listAdapter1.getCount(); i++) {
            String s = listAdapter1.getItem(i);
            if (i == index) {
                if (!s.substring(0, 1).equals("*")) {
                    listAdapter1.remove(s);
                    listAdapter1.insert("*" + s, i);
                }
            } else {
                if (s.substring(0, 1).equals("*")) {
                    listAdapter1.remove(s);
                    s = s.substring(1);
                    listAdapter1.insert(s, i);
                }
            }
        }
        listAdapter1.notifyDataSetChanged();
    }

    /**
     * Records the left position, moves the marker, and replaces the right list with the callback's
     * items for that position.
     */
    private void setListViewRightItems(final ItemClickCallBack callBack, int index) {
        this.mListViewLeftSelectedPos = index;
        setLeftSelected(index);
        String items2[] = callBack.getRightItems(index);
        rightAdapter.clear();

        for (String item2 : items2) {
            rightAdapter.add(item2);
        }
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * layoutItemLeft is the first left selection; -1 selects the last left item. Adapters are
     * rebuilt on each call, and the right selection is reset.
     */
    public void setupItems(final int layoutItemLeft, final ItemClickCallBack callBack) {
        mListViewLeftSelectedPos = layoutItemLeft;
        mListViewRightSelectedPos = -1;
        final ArrayList<String> items1 = new ArrayList<>(Arrays.asList(callBack.getLeftItems()));
        listAdapter1 = new ArrayAdapter<>(mContext, R.layout.bottom_menu_left_item, R.id.xmlListItemTextView, items1);
        rightAdapter = new ArrayAdapter<String>(mContext, R.layout.bottom_menu_right_item, R.id.xmlListItemTextView);

        final ListView listView1 = (ListView) findViewById(R.id.xmlEasyListView1);
        MyTheme.setListView(listView1, false);
        listView1.setAdapter(listAdapter1);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int index, long arg3) {
                // The callback may veto a left selection; if it allows it, the right selection is
                // cleared. The right list reloads only when onLeftClick returns true.
                if (onSelect(index, -1)) {
                    mListViewLeftSelectedPos = index;
                    mListViewRightSelectedPos = -1;
                    if (callBack.onLeftClick(index))
                        setListViewRightItems(callBack, index);
                }
            }
        });

        final ListView listView2 = (ListView) findViewById(R.id.xmlEasyListView2);
        MyTheme.setListView(listView2, false);
        setListViewRightItems(callBack, (mListViewLeftSelectedPos == -1) ? items1.size() - 1 : mListViewLeftSelectedPos);
        listView2.setAdapter(rightAdapter);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int index, long arg3) {
                // A right pick is reported with the current left position, and only if onSelect
                // allows it.
                if (onSelect(mListViewLeftSelectedPos, index)) {
                    mListViewRightSelectedPos = index;
                    callBack.onRightClick(mListViewLeftSelectedPos, index);
                }
            }
        });
    }

    /**
     * Receives clicks from every leaf view of the copied menu, as hooked up by setAllViewOnClick.
     */
    public void onClick(View v) {
        if (mCallback != null)
            mCallback.onMenuClick(this, v, mActiveTab);
    }

    /**
     * Closing is two-phase. This only starts the slide-out; dismissAnimation reports the result
     * and dismisses once it ends.
     */
    public void onFinish() {
        final Animation animation = AnimationUtils.
                loadAnimation(mContext, R.anim.slide_out_bottom);
        final View view = mRootView.findViewById(R.id.xmlMyDialogSEBCVpanel);
        animation.setAnimationListener(dismissAnimation);
        view.startAnimation(animation);
    }

    /**
     * Returns false without a callback, so the long click is not consumed.
     */
    public boolean onLongClick(View v) {
        if (mCallback != null)
            return mCallback.onMenuLongClick(this, v, mActiveTab);
        else
            return false;
    }

    public interface TabTypeInterface {
    }

    /**
     * Carries all results from the dialog; each method gets the dialog and the active tab.
     * menuPath2 is -1 on a left-list selection.
     */
    abstract public static class Callback {
        public abstract boolean onMenuClick(MyDialogForBottomMenu myDlg, View v, TabTypeInterface tab);

        public abstract boolean onMenuLongClick(MyDialogForBottomMenu myDlg, View v, TabTypeInterface tab);

        // called before a list item is selected; returning false cancels the selection
        public abstract boolean onSelect(MyDialogForBottomMenu myDlg, TabTypeInterface tab, int menuPath1, int menuPath2);

        // called once the dismiss animation has finished
        public abstract void onFinish(MyDialogForBottomMenu LLMenu, TabTypeInterface tab, int m1, int m2);
    }

}
