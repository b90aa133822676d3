/*
 * An abstract tab fragment that shows a bar of topic titles, above or below a pager that holds one
 * page per topic, and keeps the titles, topic count and selected topic in preferences keyed by the
 * tab's class name. Tapping a title or swiping the pager highlights that title, saves the index
 * and calls the subclass's onSceneItemSelected. Add, remove and rename actions are sent as
 * AxEvents; axHandleEvent acts only on events whose tag matches this tab's class name, then
 * updates ThemePager counts and GxPref entries. A static list of live instances and a static
 * Handler let a top/bottom switch re-lay out every registered tab at once, while the requesting
 * tab moves its bar through an out/in animation pair. onCreate must run before
 * setDelayContentView, because it reads the arguments and sets mMainActivity, which the view
 * building uses.
 */
package org.cydelin.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.DefaultTransformer;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.bx.BxTab;
import org.cydelin.cnote.HelpActivity;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.cnote.SyncActivity;
import org.cydelin.cx.CxTopicPref;
import org.cydelin.mybase.MyBaseFragment;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyLineProgressBar;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxPopUpWindow;
import org.cydelin.share.AxTextView;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

/**
 * Subclasses supply the topic adapter and react to topic selection; this class handles clicks on
 * the bar's title views, long clicks that open the rename/remove menu, and callbacks from its own
 * bar animations.
 */
public abstract class TabBaseView extends MyBaseFragment
        implements AxEvents.AxEventHandler, View.OnClickListener,
        View.OnLongClickListener, Animation.AnimationListener {
    private static final boolean DEBUG = MyApp.mIsDebug;
    private static final String TAG = TabBaseView.class.getSimpleName();
    // Args section
    private static final String ARGS_COLOR_ID = "argsColorID";
    /**
     * Keys shared by getBundle and setArguments; setArguments reads back only the theme index,
     * topic prefix and class name.
     */
    private static final String ARGS_THEME_INDEX = "argsThemeIndex";
    private static final String ARGS_TOPIC_PREFIX = "argsTopicPrefix";
    private static final String ARGS_CLASS_NAME = "argsClassName";
    private static final String ARGS_PAGE_OPTIONS = "argsPageOptions";
    /**
     * Simple class name of the concrete tab. It suffixes the preference keys, is matched against
     * an event's strTag and picks the Bible and Calendar branches, so it must arrive through the
     * arguments before any of those run.
     */
    public String mArgsClassName;
    // Widget section
    public MainActivity mMainActivity;
    /**
     * Passed to ThemePager to look up this tab's topic count and maximum, and sent as indexNbr in
     * most events this tab raises.
     */
    public int mArgsThemeIndex;
    /**
     * One title per topic, sized from the stored topic count by setTopicTitles; its indexes match
     * topicBarTextViewList and the pager positions.
     */
    public String[] mTopicTitles;
    public TopicPager mTopicPager;
    public TopicAdapter mTopicAdapter;
    private AxPopUpWindow mPopupMoreMenu;
    private AxPopUpWindow mPopupTextMenu;
    /**
     * Title views in bar order; each list position equals the TOPIC_TEXT_VIEW_TAG value stored on
     * that view.
     */
    private final List<TextView> topicBarTextViewList =
            new ArrayList<TextView>();
    /**
     * Index of the highlighted topic; changeTopicTitle clamps it below the title count before
     * storing it, and setTopicMenuPosition uses it to look up a view.
     */
    private int mCurTopicViewIndex;
    private FrameLayout mTabContent;
    /**
     * Previous topic index, or -1 when there is none; addToContent compares it with the current
     * index to pick the slide direction.
     */
    private int mLastViewIndex = -1;
    /**
     * Stays false until the selected child reports ready; until then changeTopicTitle highlights
     * but does not save the index, so page events during setup leave the stored selection alone.
     */
    private boolean mIsTabBaseViewCreated = false;
    /**
     * Ensures the THEME_CHILD_READY event is sent only once per instance, even if the content view
     * is built again.
     */
    private boolean mThisClassIsReady = false;
    private ViewGroup mTabPageTopMenu; // a linear
    private AxImageView mAddTopicButton;
    private AxImageView mPopUpImageButton;
    private HorizontalScrollView mTabPageScrollbar;
    private String mArgsTopicPrefix;
    /**
     * These four are filled by prepareViewBar: the bar, color line and content view that get
     * detached and re-added in a new order, and their common parent.
     */
    private View mAnimateUpperView;
    private View mAnimateColorLine;
    private View mAnimateContentView;
    private ViewGroup mAnimateParent;
    // Rebuilds the topic bar of every registered tab, then animates the requesting one
    private static final Handler mHandlePageBar = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Object[] objs = (Object[]) msg.obj;
            TabBaseView frag = (TabBaseView) objs[0];
            // The message is dropped if the requesting fragment is gone or its view has been
            // destroyed.
            if (frag == null) return false;
            ViewGroup thisView = (ViewGroup) frag.getView();
            if (thisView == null) return false;
            List<TabBaseView> viewList = (List<TabBaseView>) objs[1];
            for (TabBaseView view : viewList) {
                if (view == null) {
                    viewList.remove(view);
                    continue;
                }
                AxDebug.info(this, view.getClass().getSimpleName());
                // The bar id check comes first because prepareViewBar takes the parent from the
                // bar and needs it to exist.
                if (view.getView() != null
                        && view.getView().findViewById(R.id.xmlThemeTopicMenuBar) != null) {
                    view.prepareViewBar((ViewGroup) view.getView());
                    // The requesting tab is skipped here; its views are moved by the animation
                    // callbacks instead, so the change is animated.
                    if (!view.getView().equals(thisView)) {
                        view.removeViewBar();
                        view.addViewBar();
                    }
                }
            }
            // Refreshes the requester's view references so that onAnimationEnd and
            // onAnimationStart act on its current views.
            frag.prepareViewBar(thisView);
            // Any exception from starting the animation is ignored, and the bar is then not moved
            // for this tab.
            try {
                thisView.startAnimation(frag.mOutAnimation);
            } catch (Exception e) {
                // ignore
            }
            return false;
        }
    });
    /**
     * Loaded once in onCreate with this fragment as listener; the animation callbacks compare
     * against these fields to tell out from in.
     */
    private Animation mInAnimation;
    private Animation mOutAnimation;
    /**
     * Registry of live tabs, shared by all instances: onCreate adds this instance without
     * duplicates and onDestroy removes it, and the static handler walks the list.
     */
    private static final List<TabBaseView> viewList = new ArrayList<>();

    /**
     * Packs the arguments for a new tab; setArguments later reads the theme index, topic prefix
     * and class name back from this bundle.
     */
    public Bundle getBundle(int colorID, String className,
                            String topicPrefix, String[] pageOptions,
                            int themeIndex) {
        final Bundle args = new Bundle();
        args.putInt(ARGS_COLOR_ID, colorID);
        args.putInt(ARGS_THEME_INDEX, themeIndex);
        args.putString(ARGS_CLASS_NAME, className);
        args.putString(ARGS_TOPIC_PREFIX, topicPrefix);
        args.putStringArray(ARGS_PAGE_OPTIONS, pageOptions);
        return args;
    }

    /**
     * Frame that holds the topic pager; it is null until setDelayContentView has run.
     */
    public View getContentView() {
        return mTabContent;
    }

    /**
     * Rebuilds the title bar from mTopicTitles, so the titles and mAddTopicButton must already be
     * set. The saved index gets the selected color. Once the title count reaches the theme's
     * maximum the add button is hidden; for example, a maximum of 5 with 5 titles gives GONE.
     */
    private void setMenuItems(ViewGroup menuBar) {
        menuBar.removeAllViews();

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 2dp side margins between titles, 4dp vertical padding, no horizontal padding.
        int empty = AxTools.dp2px(2f);
        int padY = AxTools.dp2px(4f);
        int padX = AxTools.dp2px(0f);
        lp2.setMargins(empty, 0, empty, 0);

        int selectedIndex = getIndexByPref();
        topicBarTextViewList.clear();
        for (int idx = 0; idx < mTopicTitles.length; idx++) {
            AxTextView tv1 = new AxTextView(mMainActivity);
            tv1.setLayoutParams(lp2);
            tv1.setGravity(Gravity.CENTER);
            tv1.setPadding(padX, padY, padX, padY);
            tv1.setText(mTopicTitles[idx]);
            AxTools.setTextViewSize(AxTools.TextSize.BASIC, tv1);
            tv1.setShadowLayer(3f, 1f, 1f,
                    ContextCompat.getColor(mMainActivity, R.color.grey));
            // The tag stores the topic index so that onClick and onLongClick can tell which title
            // was touched.
            tv1.setTag(R.id.TOPIC_TEXT_VIEW_TAG, idx);
            if (idx == selectedIndex)
                tv1.setTextColor(
                        ContextCompat.getColorStateList(
                                mMainActivity, R.color.ds_text_selected_to_black));
            else
                tv1.setTextColor(
                        ContextCompat.getColorStateList(
                                mMainActivity, R.color.ds_text_normal_to_black));
            tv1.setOnClickListener(this);
            tv1.setOnLongClickListener(this);
            menuBar.addView(tv1);
            topicBarTextViewList.add(tv1);
        }
        if (topicBarTextViewList.size() >= ThemePager.getThemeTabsMax(mArgsThemeIndex))
            mAddTopicButton.setVisibility(View.GONE);
        else
            mAddTopicButton.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the single child of mTabContent. With needEffect, the direction comes from the
     * indexes: no previous index slides in from the left; last 1 and current 3 sends the old view
     * out left and the new one in from the right; last 3 and current 1 does the reverse. Equal
     * indexes, or needEffect false, give no animation.
     */
    private void addToContent(View newView, boolean needEffect) {
        Animation animationIn = null;
        Animation animationOut = null;
        if (needEffect) { // Use different animation if the topic position has changed
            if (mLastViewIndex == -1) {
                animationIn = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_left);
            } else if (mLastViewIndex < mCurTopicViewIndex) {
                animationOut = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_left_out);
                animationIn = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_right_in);
            } else if (mLastViewIndex > mCurTopicViewIndex) {
                animationOut = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_right);
                animationIn = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_left);
            }
        }

        // remove the old existing view
        View oldView = null;
        // Only the first child counts as the old view, because each call leaves exactly one child
        // in the frame.
        if (mTabContent.getChildCount() > 0) {
            oldView = mTabContent.getChildAt(0);
        }

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        newView.setLayoutParams(lp2);
        if (oldView != null && animationOut != null) {
            oldView.startAnimation(animationOut);
        }
        mTabContent.removeAllViews();

        mTabContent.addView(newView);
        if (animationIn != null)
            newView.startAnimation(animationIn);
    }

    /**
     * Re-adds the three bar views in the order the preference gives: bar, line, content on top;
     * line, content, bar at the bottom. The views must be detached by removeViewBar first, since
     * ViewGroup.addView throws for a child that already has a parent.
     */
    private void addViewBar() {
        Boolean onTop = AxTools.getPrefBoolean("prefTopicOptionsTopicOnTop", true);
        if (onTop) {
            // Show the top bar
            mAnimateParent.addView(mAnimateUpperView);
            mAnimateParent.addView(mAnimateColorLine);
            mAnimateParent.addView(mAnimateContentView);
        } else {
            // Show the bottom bar
            mAnimateParent.addView(mAnimateColorLine);
            mAnimateParent.addView(mAnimateContentView);
            mAnimateParent.addView(mAnimateUpperView);
        }
        mAnimateParent.invalidate();
    }

    /**
     * Attaches the adapter and two selection paths: the TopicPager scroll callback and the
     * standard onPageSelected. It then jumps to the saved topic.
     */
    private void bindPagerAdapter() {
        AxDebug.debug(this);
        mTopicPager.setAdapter(mTopicAdapter);
        mTopicPager.setOnPageScrolledCallback(new TopicPager.Callback() {
            @Override
            public void onTopicPageScrolled(int position) {
                // Acts only when the position changes, so repeated scroll callbacks for one page
                // do not repeat the selection.
                if (oldTopicIndex != position) {
                    oldTopicIndex = position;
                    changeTopicTitle(position);
                    onSceneItemSelected(position);
                }
            }
        });
        // Clearing first keeps listeners from stacking up when the adapter is bound again.
        mTopicPager.clearOnPageChangeListeners();
        mTopicPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position,
                                       float positionOffset, int positionOffsetPixels) {
                AxDebug.debug(this);
            }

            @Override
            public void onPageSelected(int position) {
                onTopicPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // onPageScrollStateChanged.state=0/1/2
            }
        });
        // Restores the saved topic; if this changes the position, onPageSelected fires and runs
        // the full selection path.
        mTopicPager.setCurrentItem(getIndexByPref());
    }

    /**
     * Index -1 means the saved index. Any other index is clamped to the last title (3 titles,
     * index 5 gives 2) and saved once the tab is ready. Every title then has "*" removed, and
     * spaces too for the Bible tab. Titles that are not selected get the normal color and are
     * wrapped in small tags, so "Note 1*" becomes "<small>Note 1</small>".
     */
    private void changeTopicTitle(int index) {
        if (mTopicTitles == null) {
            setTopicTitles();
        }
        if (index == -1) {
            index = getIndexByPref();
        } else {
            if (index >= mTopicTitles.length) {
                index = mTopicTitles.length - 1;
            }
            if (mIsTabBaseViewCreated)
                setIndexByPref(index);
        }
        // The old index is kept so the next addToContent can pick its slide direction.
        mLastViewIndex = mCurTopicViewIndex;
        mCurTopicViewIndex = index;
        for (int idx = 0; idx < topicBarTextViewList.size(); idx++) {
            TextView tv1 = topicBarTextViewList.get(idx);
            String tvStr = tv1.getText().toString().replace("*", "");
            if (isBibleClass()) tvStr = tvStr.replace(" ", "");
            if (idx == index) {
                tv1.setTextColor(ContextCompat.getColorStateList(
                        mMainActivity, R.color.ds_text_selected_to_black));
            } else {
                tv1.setTextColor(ContextCompat.getColorStateList(
                        mMainActivity, R.color.ds_text_normal_to_black));
                tv1.setText(tvStr);
                tvStr = "<small>" + tvStr + "</small>";
            }
            // Html.fromHtml with a mode flag exists only from API 24; older systems use the
            // single-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                tv1.setText(Html.fromHtml(tvStr, Html.FROM_HTML_MODE_LEGACY));
            else
                tv1.setText(Html.fromHtml(tvStr));
        }
    }

    @Override
    public void axEventsChanged() {
    }

    @Override
    public long axGetSupportedTypes() {
        return 16407L;
    }

    /**
     * A theme color change applies to every tab regardless of tag. Every other event is handled
     * only when its strTag equals this tab's class name.
     */
    @Override
    public void axHandleEvent(AxEvents.AxEventInfo info) {
        AxDebug.debug(this, "CurrentClass="
                + mArgsClassName + " index=" + getIndexByPref()
                + " EventClass=" + info.strTag + " index=" + info.indexNbr);
        if (info.eventType == MyConst.AX_EVENT_TYPE_THEME_CHANGE_COLOR) {
            TabLeftMenu.setWallpaperFragment(mRootView);
            return; // No further action
        }
        else if (!info.strTag.equals(mArgsClassName)) { // don't process if not match
            return;
        }

        if (info.eventType == MyConst.AX_EVENT_TYPE_CHANGE_TITLE) {
            AxDebug.debug(this, "ChangeTopicTitle");
            int index = info.indexNbr;
            String title = GxPref.getThemeTopicTitle(
                    mMainActivity, mArgsClassName, index);
            // The title is applied only if it is non-empty and its index is below the current
            // title count, which guards against an index left over from a removed topic.
            if (!TextUtils.isEmpty(title) && index < mTopicTitles.length) {
                mTopicTitles[index] = title;
                TextView tv1 = topicBarTextViewList.get(index);
                tv1.setText(title);
                changeTopicTitle(index);
            }
        } else if (info.eventType == MyConst.AX_EVENT_TYPE_TAB_ADD) {
            addThemeTopic(info);
        } else if (info.eventType == MyConst.AX_EVENT_TYPE_TAB_REMOVE) {
            removeThemeTopic(info);
        } else if (info.eventType == MyConst.AX_EVENT_TYPE_TOPIC_CHILD_READY) {
            String tag = info.strTag;
            // Only the child at the saved index counts. Its readiness is forwarded as
            // THEME_CHILD_SELECTED_READY, and from then on selections are saved.
            if (info.intTag == getIndexByPref()) {
                AxEvents.getInstances().sendEvent(
                        new AxEvents.AxEventInfo(this, mArgsThemeIndex,
                                MyConst.AX_EVENT_TYPE_THEME_CHILD_SELECTED_READY, tag));
                mIsTabBaseViewCreated = true;
            }
        }
    }

    /**
     * Adds a topic at slot index = current count, provided count + 1 does not exceed the maximum.
     * For example, count 3 and max 5 give slot 3, a new count of 4, and slot 3 saved as selected.
     * The Bible tab gets its title and position from a fresh MyEBCV and updates in place; other
     * tabs get an empty title and are rebuilt through a RECREATE_ITEM event.
     */
    private void addThemeTopic(AxEvents.AxEventInfo info) {
        // Does nothing while the fragment is being removed or the activity is finishing, since its
        // views and pager are going away.
        if (isRemoving() || mMainActivity.isFinishing()) {
            AxDebug.fix(this, "isRemoving OR isFinishing");
            return;
        }

        int themeIndex = info.indexNbr;
        // The current pager item is only logged here; the new topic always goes at the end.
        int topicIndex = mTopicPager.getCurrentItem();

        AxDebug.info(this, "MyConst.AX_EVENT_TYPE_TAB_ADD..class="
                + mArgsClassName + " themeIndex=" + themeIndex + " topicIndex=" + topicIndex);

        int topicIdx = ThemePager.getThemeTabsCount(themeIndex);
        int newIdx = topicIdx + 1;
        int maxTabCount = ThemePager.getThemeTabsMax(themeIndex);
        if (newIdx > maxTabCount) {
            String warnStr = mMainActivity.getString(R.string.gxTopicOverMaxCounts);
            AxToast.toast(AxToast.MsgType.INFO, mMainActivity,
                    String.format(warnStr, maxTabCount));
            return;
        }

        if (isBibleClass()) {
            // Setup the TopicTitles, for inner use.
            MyEBCV ebcv = new MyEBCV();
            String title = MyEBCV.getEbcvDisplayNoBracket(ebcv, false);
            GxPref.setThemeTopicTitle(getActivity(), mArgsClassName, topicIdx, title);
            // Setup the EBCV info
            String ebcvStr = MyEBCV.getEbcvDisplayNoBracket(ebcv, true);
            GxPref.setBxTopicEbcv(getActivity(), topicIdx, ebcvStr);
        } else {
            // An empty title lets setTopicTitles fill in the default prefix and page number when
            // the tab is rebuilt.
            GxPref.setThemeTopicTitle(getActivity(), mArgsClassName, topicIdx, "");
        }

        // Increase the tab count.
        ThemePager.setThemeTabsCount(themeIndex, newIdx);
        setIndexByPref(topicIdx); // select the new tab
        AxToast.toast(AxToast.MsgType.INFO, mMainActivity, R.string.gxTopicInserted);
        // Titles come before the bar because setMenuItems reads mTopicTitles, and the adapter
        // gains the page before the pager moves to it.
        if (isBibleClass()) {
            setTopicTitles();
            setMenuItems(mTabPageTopMenu);
            mTopicAdapter.addIndex(topicIdx);
            mTopicPager.setCurrentItem(topicIdx);
        } else
            AxEvents.getInstances().sendEvent(
                    new AxEvents.AxEventInfo(this, mArgsThemeIndex,
                            MyConst.AX_EVENT_TYPE_THEME_RECREATE_ITEM,
                            mArgsClassName));
    }

    /**
     * Opens the sync screen for a result with a slide transition; it is called only from the
     * granted branch of the permission callback.
     */
    private void onPermissionGoSync(boolean granted) {
        Intent intent = new Intent(mMainActivity, SyncActivity.class);
        mMainActivity.startActivityForResult(intent, MyConst.REQUEST_SYNC);
        mMainActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Step one of the requesting tab's bar move: when the out animation ends, the views are
     * detached and the in animation starts on their parent.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(mOutAnimation)) {
            Log.i(TAG, "Animation 1");

            removeViewBar();
            mAnimateParent.startAnimation(mInAnimation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Step two: as the in animation starts, the views are re-added in the order the new preference
     * gives.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        if (animation.equals(mInAnimation)) {
            Log.i(TAG, "Animation 2");

            addViewBar();
        }
    }

    /**
     * Highlights and saves the topic and scrolls the bar to it, then defers onSceneItemSelected
     * through AxTools.runLater.
     */
    private void onTopicPageSelected(final int position) {
        AxDebug.debug(this, "mTopicPager.onPageSelected.position="
                + position + "(" + mArgsClassName + ")");

        changeTopicTitle(position);
        setTopicMenuPosition();
        AxTools.runLater(new Runnable() {
            @Override
            public void run() {
                AxDebug.info(this, "Run onSceneItemSelected");
                onSceneItemSelected(position);
            }
        });
    }

    /**
     * Receives the selected topic index. It can be reached from both the scroll callback and
     * onPageSelected, so it may run more than once for the same index.
     */
    public abstract void onSceneItemSelected(int index);

    /**
     * Looks up the three views under rootView and takes the bar's parent as the container to
     * reorder. The bar must exist under rootView.
     */
    private void prepareViewBar(ViewGroup rootView) {
        // Prepare the data for the next action
        mAnimateUpperView = rootView.findViewById(R.id.xmlThemeTopicMenuBar);
        mAnimateColorLine = rootView.findViewById(R.id.xmlMainColorline);
        mAnimateContentView = rootView.findViewById(R.id.xmlThemeViewContent);

        mAnimateParent = (ViewGroup) mAnimateUpperView.getParent();
    }

    /**
     * Adds the tab only if no equal instance is already registered.
     */
    private void registHandler(TabBaseView cls) {
        for (TabBaseView view : viewList) {
            if (view.equals(cls)) {
                return;
            }
        }
        viewList.add(cls);
    }

    /**
     * Removes the current pager item. Count 1 gives newIdx 0 and only shows a hint, so one topic
     * always remains. Titles after the removed slot move down one: with count 4 and topicIndex 1,
     * slot 1 takes slot 2's title and slot 2 takes slot 3's, and every slot from 3 up to the
     * maximum is cleared. A saved selection at or past the new count moves to the last remaining
     * topic (count 4, saved 3, becomes 2).
     */
    private void removeThemeTopic(AxEvents.AxEventInfo info) {
        if (isRemoving() || mMainActivity.isFinishing()) {
            AxDebug.fix(this, "isRemoving OR isFinishing");
            return;
        }

        int themeIndex = info.indexNbr;
        int topicIndex = mTopicPager.getCurrentItem();

        AxDebug.info(this, "MyConst.AX_EVENT_TYPE_TAB_REMOVE"
                + "..class=" + mArgsClassName + " themeIndex=" + themeIndex + " topicIndex=" + topicIndex);

        int topicIdx = ThemePager.getThemeTabsCount(themeIndex);
        int newIdx = topicIdx - 1;
        if (newIdx == 0) {
            AxToast.toast(AxToast.MsgType.INFO, mMainActivity, R.string.gxTopicKeepAtLeastOnePage);
            return;
        }

        // Decrease the tab count
        ThemePager.setThemeTabsCount(themeIndex, newIdx);

        // Change the current Fragment
        int oldCurItem = getIndexByPref();
        if (oldCurItem >= newIdx) {
            oldCurItem = topicIdx - 2;
            setIndexByPref(oldCurItem);
        }

        int maxCount = ThemePager.getThemeTabsMax(themeIndex);
        // The loop runs up to the theme maximum, not just the old count, so leftover entries in
        // higher slots are cleared too.
        for (int idx = topicIndex; idx < maxCount; idx++) {
            if (idx >= newIdx)
                GxPref.setThemeTopicTitle(mMainActivity, mArgsClassName, idx, "");
            else {
                String title = GxPref.getThemeTopicTitle(mMainActivity, mArgsClassName, idx + 1);
                GxPref.setThemeTopicTitle(mMainActivity, mArgsClassName, idx, title);
            }
            // The Bible tab also shifts its per-topic position and find key, using the same
            // shift-down-then-clear rule.
            if (isBibleClass()) {
                if (idx >= newIdx) {
                    GxPref.setBxTopicEbcv(getActivity(), idx, "");
                    GxPref.setBxTopicFindKey(getActivity(), idx, "");
                } else {
                    String ebcvStr = GxPref.getBxTopicEbcv(mMainActivity, idx + 1);
                    GxPref.setBxTopicEbcv(getActivity(), idx, ebcvStr);
                    String findKey = GxPref.getBxTopicFindKey(mRootView.getContext(), idx + 1);
                    GxPref.setBxTopicFindKey(getActivity(), idx, findKey);
                }
            }
        }
        // The Calendar tab drops the stored preferences of the removed topic index.
        if (isCalendarClass()) {
            CxTopicPref.removePref(topicIndex);
        }

        AxToast.toast(AxToast.MsgType.INFO, mMainActivity, R.string.gxTopicRemoved);

        // The Bible tab rebuilds its titles, bar and adapter in place and still broadcasts a
        // rebuild; other tabs only broadcast the RECREATE_ITEM event.
        if (isBibleClass()) {
            setTopicTitles();
            setMenuItems(mTabPageTopMenu);
            mTopicPager.setCurrentItem(oldCurItem);
            mTopicAdapter.removeIndex(topicIndex);
            AxEvents.getInstances().sendEvent(
                    new AxEvents.AxEventInfo(this, mArgsThemeIndex,
                            MyConst.AX_EVENT_TYPE_THEME_RECREATE_ITEM, mArgsClassName));
        } else { // Sync to ThemeAdapter and ThemePager.
            AxEvents.getInstances().sendEvent(
                    new AxEvents.AxEventInfo(this, mArgsThemeIndex,
                            MyConst.AX_EVENT_TYPE_THEME_RECREATE_ITEM, mArgsClassName));
        }

    }

    /**
     * Detaches the three views so that addViewBar can re-add them in a new order.
     */
    private void removeViewBar() {
        // Remove top bar
        mAnimateParent.removeView(mAnimateUpperView);
        // Remove color line
        mAnimateParent.removeView(mAnimateColorLine);
        // Remove middle content view
        mAnimateParent.removeView(mAnimateContentView);

        mAnimateParent.invalidate();
    }

    /**
     * Without arguments the fields keep their defaults: theme 0 and a null prefix and class name.
     */
    private void setArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mArgsThemeIndex = args.getInt(ARGS_THEME_INDEX, 0);
            mArgsTopicPrefix = args.getString(ARGS_TOPIC_PREFIX);
            mArgsClassName = args.getString(ARGS_CLASS_NAME);
        }
    }

    /**
     * Builds the tab into contentView: inflate the layout, wire the icon, add and more buttons,
     * fill titles and bar, color the line, create pager and adapter, order the bar by preference,
     * apply the wallpaper, and signal readiness once. The add button must be set before
     * setMenuItems, mTabContent before getTopicPager, and the scroll bar before any page
     * selection, since each later step uses them.
     */
    @Override
    public void setDelayContentView(boolean mustReload, final FrameLayout contentView) {
        AxDebug.debug(this);

        final Context context = contentView.getContext();
        LayoutInflater headerInflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, so its layout params are set here by hand.
        View tabView = headerInflater.inflate(R.layout.gx_tabbaseview, null);
        FrameLayout.LayoutParams lytmp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tabView.setLayoutParams(lytmp);

        ImageView icon = tabView.findViewById(R.id.xmlMenuBarIcon);
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When a backup reminder is due, the dialog shows instead of the left menu; its
                // button does nothing more.
                if (GxPref.backupRemind()) {
                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    };
                    MyAlert.show(context, MyApp.getStr(R.string.MsgPlsBackup), l);
                } else {
                    mMainActivity.mTabLeftMenu.open(false, true);
                }
            }
        });

        contentView.addView(tabView);
        View tabContentView = tabView.findViewById(R.id.xmlThemeTopicMenuBar);
        tabContentView.setBackgroundColor(MyTheme.getWallpaperColor(mMainActivity));

        // Create AddButton and ...HScrollView
        mAddTopicButton = tabView.findViewById(R.id.xmlTabViewAddImage);
        mAddTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int maxTabCount = ThemePager.getThemeTabsMax(mArgsThemeIndex);
                // This compares the number of views in the bar with the maximum; menuAddTab is
                // sent either way, and addThemeTopic checks the stored count against the maximum
                // again.
                if (mTabPageTopMenu.getChildCount() == maxTabCount) {
                    String warnStr = mMainActivity.getString(R.string.gxTopicOverMaxCounts);
                    AxToast.toast(AxToast.MsgType.INFO, mMainActivity,
                            String.format(warnStr, maxTabCount));
                }
                menuAddTab();
            }
        });

        mPopUpImageButton = tabView.findViewById(R.id.xmlTabViewMoreImage);
        mPopUpImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GxPref.backupRemind()) {
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    MyAlert.show(context, MyApp.getStr(R.string.MsgPlsBackup), cancelListener);
                }
                else showTopicOptions();
            }
        });
        mTabPageScrollbar = tabView.findViewById(R.id.xmlTabViewScrollBar);
        mTabPageTopMenu = tabView.findViewById(R.id.xmlThemeTopicMenuBarContent);
        setTopicTitles();
        setMenuItems(mTabPageTopMenu);
        MyLineProgressBar myColorLine = tabView.findViewById(R.id.xmlMainColorline);
        MyTheme.setColorLineColor(myColorLine);

        mTabContent = tabView.findViewById(R.id.xmlThemeViewContent);

        getTopicPager(mMainActivity);
        bindPagerAdapter();
        // Prepare/Remove/Add for the animation.
        prepareViewBar(contentView);
        removeViewBar();
        addViewBar();
        // Change Wallpaper for Pager
        TabLeftMenu.setWallpaperFragment(mRootView);
        // Only allow to be called one time.
        if (!mThisClassIsReady) {
            mThisClassIsReady = true;
            // The ready event names the class as its source, so listeners can tell which tab
            // finished.
            AxTools.runFollow(new Runnable() {
                @Override
                public void run() {
                    AxEvents.getInstances().sendEvent(
                            new AxEvents.AxEventInfo(mArgsClassName, mArgsThemeIndex,
                                    MyConst.AX_EVENT_TYPE_THEME_CHILD_READY));
                }
            });
        }
    }

    /**
     * Sizes the titles from the stored count and replaces each empty stored title with a default,
     * which is saved back. The Bible tab uses a fresh MyEBCV; other tabs use prefix plus a 1-based
     * number, so prefix "Note" at index 2 gives "Note3", or just "Note" when the maximum is 1.
     */
    private void setTopicTitles() {
        int size = ThemePager.getThemeTabsCount(mArgsThemeIndex);
        mTopicTitles = new String[size];
        AxDebug.debug(this, "mTopicTitles=" + mTopicTitles.length);
        for (int idx = 0; idx < mTopicTitles.length; idx++) {
            mTopicTitles[idx] = GxPref.getThemeTopicTitle(mMainActivity, mArgsClassName, idx);
            if (TextUtils.isEmpty(mTopicTitles[idx])) {
                if (isBibleClass()) {
                    MyEBCV ebcv = new MyEBCV();
                    String title = MyEBCV.getEbcvDisplayNoBracket(ebcv, false);
                    mTopicTitles[idx] = title;
                    GxPref.setThemeTopicTitle(mMainActivity, mArgsClassName, idx, title);
                } else {
                    // If the topicMax == 1, don't display the page No.
                    int topicMax = ThemePager.getThemeTabsMax(mArgsThemeIndex);
                    String pageNo = (topicMax == 1) ? "" : String.valueOf(idx + 1);
                    mTopicTitles[idx] = mArgsTopicPrefix + pageNo;
                    GxPref.setThemeTopicTitle(mMainActivity, mArgsClassName, idx, mTopicTitles[idx]);
                }
            }
        }
    }

    /**
     * Builds the more menu. Positions map to the branches of runMoreMenuOptions. With
     * showBibleOnly only positions 0 to 3 exist, and position 3 toggles the same flag under the
     * other label.
     */
    private void showTopicOptions() {
        Boolean onTop = AxTools.getPrefBoolean("prefTopicOptionsTopicOnTop", true);
        Boolean swipeOnTheme = AxTools.getPrefBoolean("prefTopicOptionsSwipeTopic", true);
        Boolean endlessLoop = MyBasePref.getBool(mMainActivity, R.string.gxKeyEndlessSwipe, true);
        Boolean keepScreenOn = MyBasePref.getBool(mMainActivity, R.string.gxKeyKeepScreenOn, true);
        Boolean showBibleOnly = MyBasePref.getBool(mMainActivity, R.string.gxKeyShowBibleOnly, false);
        String[] moreOptions = showBibleOnly ? new String[]{
                getString(R.string.menu_preferences),
                getString(R.string.MainBtnDonation),
                keepScreenOn ? getString(R.string.gxTopicOptions_NotKeepScreenOn)
                        : getString(R.string.gxTopicOptions_KeepScreenOn),
                getString(R.string.gxTopicOptions_ShowAllThemes)
        } : new String[] {
                getString(R.string.menu_preferences),
                getString(R.string.MainBtnDonation),
                keepScreenOn ? getString(R.string.gxTopicOptions_NotKeepScreenOn)
                        : getString(R.string.gxTopicOptions_KeepScreenOn),
                getString(R.string.gxTopicOptions_ShowBibleTheme),
                onTop ? getString(R.string.gxTopicOptions_TopicOnBottom)
                        : getString(R.string.gxTopicOptions_TopicOnTop),
                swipeOnTheme ? getString(R.string.gxTopicOptions_SwipeTheme)
                        : getString(R.string.gxTopicOptions_SwipeTopic),
                endlessLoop ? getString(R.string.gxTopicOptions_NoEndlessLoop)
                        : getString(R.string.gxTopicOptions_EndlessLoop),
        };
        mPopupMoreMenu = new AxPopUpWindow(
                R.id.xmlMainContentDimBackground,
                mPopUpImageButton, mMainActivity,
                moreOptions,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen position goes into the shared runPosition field, which the
                        // runnable reads after a 200 ms delay.
                        runPosition = position;
                        AxTools.runLater(200L, runMoreMenuOptions);
                    }
                });
        mPopupMoreMenu.show(mPopUpImageButton);

    }

    /**
     * Stops right after removing, so the loop does not keep walking a list it has just changed.
     */
    private void unregistHandler(TabBaseView cls) {
        for (TabBaseView view : viewList) {
            if (view.equals(cls)) {
                viewList.remove(cls);
                break;
            }
        }
    }

    /**
     * Only title views carry the tag. Tapping the current Bible topic sends its page back to the
     * title's position; any other valid index becomes selected, with a hint shown for indexes
     * above 0.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            int index = (int) v.getTag(R.id.TOPIC_TEXT_VIEW_TAG);
            if (isBibleClass() && mCurTopicViewIndex == index) {
                BxTab bxTab = (BxTab) mTopicAdapter.getItem(mCurTopicViewIndex);
                MyEBCV titleEbcv = bxTab.getTitleEbcv();
                bxTab.gotoEbcvPos(titleEbcv);
            } else if (index >= 0 && index < mTopicTitles.length) {
                if (index > 0)
                    AxToast.hint(mMyFragmentActivity,
                            R.string.gxTopicClicked, R.string.gxAppNoHint);
                onTopicItemSelected(index);
            }
        }
    }

    /**
     * Arguments are read before super.onCreate so the fields are set during the base setup. Each
     * instance registers itself and loads its own animation pair.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mIsTabBaseViewCreated = false;
        setArguments();
        super.onCreate(savedInstanceState);
        registHandler(this);
        mMainActivity = (MainActivity) getActivity();
        if (mInAnimation == null || mOutAnimation == null) {
            mInAnimation = AnimationUtils.loadAnimation(mMainActivity, R.anim.ds_push_left_in);
            mInAnimation.setAnimationListener(this);
            mOutAnimation = AnimationUtils.loadAnimation(mMainActivity, R.anim.ds_push_left_out);
            mOutAnimation.setAnimationListener(this);
        }
    }

    /**
     * Unregistering keeps the static handler from reaching this destroyed tab; after this,
     * mMainActivity is null.
     */
    @Override
    public void onDestroy() {
        unregistHandler(this);
        mMainActivity = null;
        super.onDestroy();
    }

    /**
     * Acts only on the title of the current page. A single topic opens rename directly; otherwise
     * a popup offers rename or remove. Returning true consumes the long press.
     */
    @Override
    public boolean onLongClick(final View v) {
        if (v instanceof TextView) {
            int index = (int) v.getTag(R.id.TOPIC_TEXT_VIEW_TAG);
            if (mTopicPager.getCurrentItem() == index) {
                if (topicBarTextViewList.size() == 1)
                    menuChangeTopicTitle();
                else {
                    String[] options = new String[]{
                            getString(R.string.gxTopicOptions_TopicRename),
                            getString(R.string.bxTopicOptions_TopicRemove)
                    };
                    mPopupTextMenu = new AxPopUpWindow(
                            R.id.xmlMainContentDimBackground,
                            v, mMainActivity,
                            options,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    runPosition = position;
                                    v.postDelayed(runTextMenuOptions, 200);
                                }
                            });
                    mPopupTextMenu.show(v);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * MyPermission handles the result first, and super runs only when onNoPermission returns true.
     * Sync opens only for request code 5 when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (MyPermission.getInstance().onNoPermission(
                requestCode, permissions, grantResults,
                // Delegate to callback
                new MyPermission.Callback() {
                    @Override
                    public void onRequestResult(int permRequestCode, boolean granted) {
                        if (permRequestCode == 5
                                && granted) {
                            onPermissionGoSync(true);
                        }

                    }
                }))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Highlights and saves the topic, then moves the pager with animation, which in turn triggers
     * onPageSelected.
     */
    public void onTopicItemSelected(int position) {
        AxDebug.info(this, "onTopicItemSelected index="
                + position + "(" + mArgsClassName + ")");
        if (isRemoving()) return;
        if (mTopicPager == null) return;
        changeTopicTitle(position);
        mTopicPager.setOffscreenPageLimit(10);
        mTopicPager.setCurrentItem(position, true);
    }

    /**
     * Dismisses the menu, then acts on runPosition: 0 opens preferences with the theme index plus
     * one, 1 opens help, 2 flips keep-screen-on and applies it to the root view at once, 3 and 6
     * flip a flag and ask for a restart, 4 and 5 toggle the bar side and the swipe mode.
     */
    private final Runnable runMoreMenuOptions = new Runnable() {
        @Override
        public void run() {
            if (mPopupMoreMenu != null && mPopupMoreMenu.isShowing())
                mPopupMoreMenu.dismiss();
            if (runPosition == 0) {
                // Call PrefActivity here
                Intent intent = new Intent(mMainActivity, GxPrefActivity.class);
                intent.putExtra("extraKey", mArgsThemeIndex + 1);
                intent.putExtra("extraTag", mArgsClassName);
                mMainActivity.startActivity(intent);
            } else if (runPosition == 1) {
                Intent intent = new Intent(mMainActivity, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("extraType", "prefHelpMessageBuy");
                intent.putExtra("extraKey",
                        mMainActivity.getResources().getString(R.string.HelpBuyMessage));
                mMainActivity.startActivity(intent);
            } else if (runPosition == 2) {
                boolean keepOn = MyBasePref.getBool(mMainActivity, R.string.gxKeyKeepScreenOn, true);
                keepOn = !keepOn;
                MyBasePref.setBool(mMainActivity, R.string.gxKeyKeepScreenOn, keepOn);
                AxToast.toast(AxToast.MsgType.INFO, mMainActivity,
                        keepOn ? R.string.gxTopicKeepScreenOnEnabled : R.string.gxTopicKeepScreenOnDisabled);
                mRootView.setKeepScreenOn(keepOn);
            } else if (runPosition == 3) {
                boolean onlyBible = MyBasePref.getBool(mMainActivity, R.string.gxKeyShowBibleOnly, false);
                MyBasePref.setBool(mMainActivity, R.string.gxKeyShowBibleOnly, !onlyBible);
                GxPref.popRestart(mMainActivity);
            } else if (runPosition == 4) {
                menuToggleTopicOnTopOrBottom();
            } else if (runPosition == 5) {
                menuToggleSwipeOnThemeOrTopic();
            } else if (runPosition == 6) {
                boolean endless = MyBasePref.getBool(mMainActivity, R.string.gxKeyEndlessSwipe, true);
                MyBasePref.setBool(mMainActivity, R.string.gxKeyEndlessSwipe, !endless);
                GxPref.popRestart(mMainActivity);
            }

        }
    };

    /**
     * Runs the long-press menu choice: 0 renames the current topic, 1 removes it.
     */
    private final Runnable runTextMenuOptions = new Runnable() {
        @Override
        public void run() {
            if (mPopupTextMenu != null && mPopupTextMenu.isShowing())
                mPopupTextMenu.dismiss();
            if (runPosition == 0) {
                menuChangeTopicTitle();
            } else if (runPosition == 1) {
                menuRemoveTab();
            }

        }
    };

    /**
     * Shared by both popups; it holds the last chosen menu position.
     */
    private int runPosition;

    /**
     * Starts at -1 so the first scroll callback always counts as a change.
     */
    private int oldTopicIndex = -1;

    /**
     * Called once per getTopicPager to create the adapter for the new pager.
     */
    public abstract TopicAdapter getTopicAdapterNewInstance();

    /**
     * The comparison ignores case, so class names differing only in case also match.
     */
    private boolean isBibleClass() {
        return mArgsClassName.equalsIgnoreCase(TabBible.class.getSimpleName());
    }

    private boolean isCalendarClass() {
        return mArgsClassName.equalsIgnoreCase(TabCalendar.class.getSimpleName());
    }

    /**
     * The event carries this tab's class name, so only tabs of the same class act on it, this one
     * included.
     */
    private void menuAddTab() {
        AxEvents.getInstances().sendEvent(
                new AxEvents.AxEventInfo(this, mArgsThemeIndex,
                        MyConst.AX_EVENT_TYPE_TAB_ADD,
                        mArgsClassName)); // FROM CurrentClass
    }

    /**
     * Uses the current pager item. If no title is stored yet, the displayed title is saved first
     * so the dialog opens with it. On OK the title is saved and a CHANGE_TITLE event is sent with
     * the topic index as indexNbr, which axHandleEvent reads back.
     */
    private void menuChangeTopicTitle() {
        final int topicIndex = mTopicPager.getCurrentItem();
        String topicTitle = GxPref.getThemeTopicTitle(getActivity(), mArgsClassName, topicIndex);
        if (TextUtils.isEmpty(topicTitle)) { // init
            GxPref.setThemeTopicTitle(getActivity(), mArgsClassName, topicIndex, mTopicTitles[topicIndex]);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText editText = new EditText(getActivity());
        MyTheme.setEditText(editText);
        editText.setSelectAllOnFocus(true);
        String oldStr = GxPref.getThemeTopicTitle(getActivity(), mArgsClassName, topicIndex);
        editText.setText(oldStr);
        alert.setView(editText);
        alert.setTitle(getString(R.string.gxTopicOptions_TopicRename));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mTopicTitles[topicIndex] = editText.getText().toString();
                GxPref.setThemeTopicTitle(
                        getActivity(), mArgsClassName, topicIndex, mTopicTitles[topicIndex]);
                AxEvents.getInstances().sendEvent(
                        new AxEvents.AxEventInfo(this, topicIndex,
                                MyConst.AX_EVENT_TYPE_CHANGE_TITLE,
                                mArgsClassName)); // FROM CurrentClass
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Any failure to create or show the dialog is ignored; the keyboard opens along with it.
        try {
            AlertDialog dlg = alert.create();
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dlg.show();
        } catch (Exception e) {
            // ignore: the dialog could not be shown
        }
    }

    /**
     * Removal goes through axHandleEvent, which removes the pager's current item.
     */
    private void menuRemoveTab() {
        AxEvents.getInstances().sendEvent(
                new AxEvents.AxEventInfo(this, mArgsThemeIndex,
                        MyConst.AX_EVENT_TYPE_TAB_REMOVE,
                        mArgsClassName)); // Send to ThemeAdapter
    }

    /**
     * Flips the topic-swipe preference; ThemePager.isSwipeThemeOnly is set to its inverse. When
     * only themes swipe, the saved topic of each of the four tab classes is reset to 0. When
     * topics swipe, each existing neighbour tab has its saved index set to its last topic, so a
     * count of 3 gives 2.
     */
    private void menuToggleSwipeOnThemeOrTopic() {
        boolean isSwitchON = !AxTools.getPrefBoolean("prefTopicOptionsSwipeTopic", true);
        AxTools.setPrefBoolean("prefTopicOptionsSwipeTopic", isSwitchON);
        ThemePager.isSwipeThemeOnly = !isSwitchON;
        if (ThemePager.isSwipeThemeOnly) {
            // Reset the topic index when swiping switches to themes
            AxTools.setPrefInt("prefTopicIndex" + TabBible.class.getSimpleName(), 0);
            AxTools.setPrefInt("prefTopicIndex" + TabCalendar.class.getSimpleName(), 0);
            AxTools.setPrefInt("prefTopicIndex" + TabTask.class.getSimpleName(), 0);
            AxTools.setPrefInt("prefTopicIndex" + TabNote.class.getSimpleName(), 0);
        } else {
            ThemePager themePager = mMainActivity.mThemePager;
            ThemeAdapter themeAdapter = mMainActivity.mThemeAdapter;
            int curItemIndex = themePager.getCurrentItem();

            int swipeIndex = curItemIndex - 1; // tab left
            TabBaseView fragment =
                    themeAdapter.getExistingFragment(swipeIndex);
            if (fragment != null) {
                int fragPos = themeAdapter.getFragmentPos(swipeIndex);
                int lastIndex = ThemePager.getThemeTabsCount(fragPos);
                fragment.setIndexByPref(lastIndex - 1);
            }

            swipeIndex = curItemIndex + 1; // Tab right
            fragment =
                    themeAdapter.getExistingFragment(swipeIndex);
            if (fragment != null) {
                int fragPos = themeAdapter.getFragmentPos(swipeIndex);
                int lastIndex = ThemePager.getThemeTabsCount(fragPos);
                fragment.setIndexByPref(lastIndex - 1);
            }
        }
        String msg = getString(R.string.gxWordEnabled) + ":"
                + (isSwitchON
                ? getString(R.string.gxTopicOptions_SwipeTopic)
                : getString(R.string.gxTopicOptions_SwipeTheme));
        AxToast.toast(AxToast.MsgType.INFO, mMainActivity, msg);
    }

    /**
     * Picks the side from where the more button sits now: if it is in the lower half it moves to
     * the top. For a screen height of 2000 and a button top of 1900, 1900 >= 1000, so the bar goes
     * on top. The static handler then re-lays out every registered tab.
     */
    private void menuToggleTopicOnTopOrBottom() {
        final int[] location = new int[2];
        mPopUpImageButton.getLocationInWindow(location); // get MORE button: left and top.
        // Move the topic bar to the opposite half of the screen
        boolean isTopicOnTop = location[1] >= AxTools.getScreenHeight() / 2;
        AxTools.setPrefBoolean("prefTopicOptionsTopicOnTop", isTopicOnTop);

        // Use a thread to delay execution of the Handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = new Object[]{TabBaseView.this, viewList};
                mHandlePageBar.sendMessage(msg);
            }
        }).start();
        String msg = getString(R.string.gxWordEnabled) + ":"
                + (isTopicOnTop
                ? getString(R.string.gxTopicOptions_TopicOnTop)
                : getString(R.string.gxTopicOptions_TopicOnBottom));
        AxToast.toast(AxToast.MsgType.INFO, mMainActivity, msg);
    }

    /**
     * The key is "prefTopicIndex" plus the class name, the same key menuToggleSwipeOnThemeOrTopic
     * resets.
     */
    public void setIndexByPref(int index) {
        AxTools.setPrefInt("prefTopicIndex"
                + mArgsClassName, index);
    }

    /**
     * Defaults to topic 0 when nothing is saved.
     */
    private int getIndexByPref() {
        return AxTools.getPrefInt("prefTopicIndex"
                + mArgsClassName, 0);
    }

    /**
     * Scrolls the bar so the current title is in view, with a 25 px gutter. With scroll 0, width
     * 300, and a title at left 320 with width 80, 320 > 275 so the bar scrolls to 320 - 300 + 80 =
     * 100, aligning the title's right edge. A title that is past the left edge is scrolled to its
     * left position.
     */
    private void setTopicMenuPosition() {
        final int gutter = 25; // A visible part for the neighbouring tab
        // The current index must be below the number of title views; changeTopicTitle clamps it to
        // the title count.
        TextView tv = topicBarTextViewList.get(mCurTopicViewIndex);
        View parent = (View) tv.getParent(); // LinearLayout
        int left = tv.getLeft() + parent.getLeft();
        int right = left + tv.getWidth();
        int curScrollLeft = mTabPageScrollbar.getScrollX();
        int curScrollRight = curScrollLeft + mTabPageScrollbar.getWidth();
        // Check if the tv is already in the range.
        if (right < curScrollLeft + gutter) { // The tv is scrolled behind the left bound line.
            mTabPageScrollbar.smoothScrollTo(left, 0);
        } else if (left > curScrollRight - gutter) { // The tv is scrolled behind the right bound line.
            left = left - mTabPageScrollbar.getWidth() + tv.getWidth();
            mTabPageScrollbar.smoothScrollTo(left, 0);
        }

    }

    /**
     * Creates a new pager each time and puts it in the content frame without animation. It gets
     * the subclass's adapter, swiping, an offscreen limit of 10 and the default page transformer.
     */
    private TopicPager getTopicPager(MainActivity context) {
        AxDebug.info(this, "createPager&Adapter.class=" + mArgsClassName);
        mTopicPager = new TopicPager(context);
        mTopicPager.setId(R.id.VIEW_TOPIC_PAGER);
        addToContent(mTopicPager, false);
        mTopicAdapter = getTopicAdapterNewInstance();
        if (mTopicPager == null)
            AxDebug.fix(this, "mTopicPager=null");
        else {
            mTopicPager.setSwipeEnabled(true);
            mTopicPager.setOffscreenPageLimit(10);
            final ViewPager.PageTransformer ptf = new DefaultTransformer();
            mTopicPager.setPageTransformer(true, ptf);
        }

        return mTopicPager;
    }
}
