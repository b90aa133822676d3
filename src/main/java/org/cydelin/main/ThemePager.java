/*
 * Hosts one page per theme and uses the canScroll hook, which ViewPager consults while
 * intercepting touches, to decide whether a horizontal drag goes to the theme pages or to a nested
 * TopicPager. onInterceptTouchEvent first refreshes the static swipe mode and the multi-touch
 * flag. It then lets the base class run, and the base class calls canScroll on this pager and
 * again on each child view under the finger. A nested pager keeps the drag only over its menu bar
 * row or, when topic swiping is on, until it reaches its first or last topic. Static helpers store
 * per-theme tab counts in preferences and give each theme's tab limit.
 */
package org.cydelin.main;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyViewPager;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class ThemePager extends MyViewPager {
    /**
     * Shared by all instances and rewritten on every intercepted touch from the inverted
     * topic-swipe preference, so its initial value only matters before the first touch.
     */
    public static boolean isSwipeThemeOnly = true;
    /**
     * Sentinel for no stored value, also used as the preference default when reading tab counts.
     */
    public static final int THEME_NO_INDEX = -1;
    /**
     * The default theme is the Bible theme, both at index 0; THEME_COUNTER is the number of
     * themes, indices 0 to 3.
     */
    public static final int THEME_DEFAULT_INDEX = 0;
    public static final int THEME_BIBLE_INDEX = 0;
    public static final int THEME_CALENDAR_INDEX = 1;
    public static final int THEME_TASK_INDEX = 2;
    public static final int THEME_NOTE_INDEX = 3;
    public static final int THEME_COUNTER = 4;

    // Default/Max number of tabs for each theme
    private static final int THEME_BIBLE_DEFAULT_TABS = 1;
    private static final int THEME_BIBLE_MAX_TABS = 3;
    private static final int THEME_CALENDAR_DEFAULT_TABS = 1;
    private static final int THEME_CALENDAR_MAX_TABS = 2;
    private static final int THEME_TASK_DEFAULT_TABS = 1;
    private static final int THEME_TASK_MAX_TABS = 1;
    private static final int THEME_NOTE_DEFAULT_TABS = 1;
    private static final int THEME_NOTE_MAX_TABS = 1;

    public boolean isScrolling = false;
    /**
     * Set on each intercept when more than one pointer is down; a multi-finger drag takes the
     * theme-and-topic branch of canScroll even in theme-only mode.
     */
    private boolean isMultiPointers = false;
    /**
     * Read once in the constructor, so a later preference change affects only pagers created after
     * it.
     */
    private boolean mIsEndlessSwipe = true;

    /**
     * Reused buffer for the nested pager's screen position, filled on each menu-bar check.
     */
    private final int[] viewPos = {0,0};

    public ThemePager(final Context context) { this(context, null); }

    public ThemePager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mIsEndlessSwipe = MyBasePref.getBool(context, R.string.gxKeyEndlessSwipe, true);
    }

    /**
     * If nothing is stored or the read throws, it saves and returns 1, the Bible default, for
     * whatever index was given; for example, a first call for theme 2 reads -1, writes 1 under
     * prefThemeTabsCount2 and returns 1.
     */
    public static int getThemeTabsCount(int themeIndex) {
        int answer;
        try {
            answer = AxTools.getPrefInt("prefThemeTabsCount" + themeIndex, THEME_NO_INDEX);
        } catch (Exception err) {
            AxDebug.fix("#", "themeIndex=" + err.getMessage());
            answer = THEME_NO_INDEX;
        }
        if (answer == THEME_NO_INDEX) {
            answer = THEME_BIBLE_DEFAULT_TABS;
            String key = "prefThemeTabsCount" + themeIndex;
            AxTools.setPrefInt(key, answer);
        }
        return answer;
    }

    /**
     * Uses the same key format the getter reads; the size is not checked against getThemeTabsMax.
     */
    public static void setThemeTabsCount(int themeIndex, int size) {
        String key = "prefThemeTabsCount" + String.valueOf(themeIndex);
        AxTools.setPrefInt(key, size);
    }

    // Get Maximum count of tabs per theme
    public static int getThemeTabsMax(int themeIndex) {
        // Unknown indices fall back to the Bible limit of 3; Note shares the Task limit, which is
        // also 1.
        int max = THEME_BIBLE_MAX_TABS;
        switch (themeIndex) {
            case THEME_BIBLE_INDEX:
                max = THEME_BIBLE_MAX_TABS;
                break;
            case THEME_CALENDAR_INDEX:
                max = THEME_CALENDAR_MAX_TABS;
                break;
            case THEME_TASK_INDEX:
            case THEME_NOTE_INDEX:
                max = THEME_TASK_MAX_TABS;
                break;
            default: break;
        }
        return max;
    }

    /**
     * Compares only the vertical band and ignores x. y is relative to the nested pager, so its
     * screen top is added: a pager top of 200 and y of 30 give 230, which is inside a bar spanning
     * 210 to 260. A missing or zero-width bar never matches.
     */
    private boolean isInterceptMenuBar(final TopicPager topicView, final int x, final int y) {
        boolean answer = false;
        topicView.getLocationOnScreen(viewPos);
        final View menuLayout = topicView.findViewById(R.id.xmlCxMenuBar);
        if ((menuLayout != null) && (menuLayout.getWidth() != 0)) {
            final int[] menuPos = {0,0};
            menuLayout.getLocationOnScreen(menuPos);
            final Rect popupViewPosition = new Rect(menuPos[0], menuPos[1], menuPos[0] + menuLayout.getWidth(), menuPos[1] + menuLayout.getHeight());
            AxDebug.debug(this,"width=" + menuLayout.getWidth());
            final int yAbs = y + viewPos[1];
            if ((yAbs >= popupViewPosition.top) && (yAbs <= popupViewPosition.bottom)) {
                answer = true;
            }
        }
        return answer;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return 1;
    }

    @Override
    protected boolean canScroll(final View v, final boolean checkV, final int dx, final int x, final int y) {
        // Before all themes are ready, or while disabled, no child is reported as scrollable.
        if (MyApp.isAllMainThemesReady && isEnabled()) {
            // The image tag and text-selection views keep the drag whatever the swipe mode is.
            final boolean typeImage = (v.getId() == R.id.TAG_IMAGE_ID) || (v.getId() == R.id.xmlCxMenuSelectText);
            AxDebug.debug(this," y=" + y + " h=" + getHeight() + "equal="
                + (typeImage ? "true" : "false") + " v=" + v.getId() + " class=" + v.getClass().getSimpleName());
            if (typeImage) {
				/* Let the child view scroll horizontally */
                return true;
            } else if (!isEnabled()) {
                return true;
            } else {
                final int parentCurrentItem = getCurrentItem();
                final int parentCountItem = getAdapter().getCount();
                AxDebug.debug(this,"isSwipeThemeOnly=" + isSwipeThemeOnly
                    + " parentCurrentItem=" + parentCurrentItem + " parentCountItem=" + parentCountItem);
                // In theme-only mode with one finger, a nested pager holds the drag only over its
                // menu bar, so swipes elsewhere turn the theme pages.
                if (isSwipeThemeOnly && !isMultiPointers) {
                    // Intercept only menu layout
                    if ((v == this) || !(v instanceof ViewPager)) {
                        // This pager itself, or any view that is not a pager, goes through the
                        // base recursion, which re-enters this override for each child under the
                        // touch point.
                        return super.canScroll(v, checkV, dx, x, y);
                    } else {
                        // Any nested ViewPager is treated as a TopicPager here.
                        return isInterceptMenuBar((TopicPager) v, x, y);
                    }
                } else {
                    if ((v == this) || !(v instanceof ViewPager)) {
                        return super.canScroll(v, checkV, dx, x, y);
                    } else {
						/* Intercept only menu layout */
                        final TopicPager topicView = (TopicPager) v;
                        if (isInterceptMenuBar(topicView, x, y)) {
                            return true;
                        } else {
                            // With combined theme-and-topic swiping off and a single finger, the
                            // theme pager takes the drag outside the menu bar.
                            if (!MyConst.IS_SWIPE_THEME_N_TOPIC && !isMultiPointers) {
                                return false;
                            }
							/* Swiping across both theme and topic pages */
                            AxDebug.debug(this,"********IsSwipeThemeAndTopic");
                            final int currentItem = topicView.getCurrentItem();
                            final int maxItem = topicView.getAdapter().getCount() - 1;
                            // dx is positive for a rightward finger move, which pages backwards,
                            // so the topic pager is at its left edge on topic 0 moving right and
                            // at its right edge on its last topic moving left.
                            final boolean isAtRight = (currentItem == maxItem) && (dx < 0);
                            final boolean isAtLeft = (currentItem == 0) && (dx > 0);
                            AxDebug.debug(this,"********" + isAtLeft + " " + isAtRight + " currentItem=" + currentItem + " dx=" + dx);
                            // At an edge the topic pager cannot move further, so returning false
                            // hands the drag to the theme pager, while the wrap target is worked
                            // out and logged; for example, on theme 0 of 4 moving back with
                            // endless swipe, the target is 3.
                            if (isAtLeft || isAtRight) {
                                int newIndex = 0;
                                if (isAtLeft) {
                                    if (parentCurrentItem == 0) {
										/* From first theme to last theme mEndlessSwipe. */
                                        if (!mIsEndlessSwipe) {
                                            return true;
                                        } else {
                                            newIndex = parentCountItem - 1;
                                        }
                                    } else {
                                        newIndex = parentCurrentItem - 1;
                                    }
                                } else if (isAtRight) {
                                    if (parentCurrentItem != (parentCountItem - 1)) {
                                        newIndex = parentCurrentItem + 1;
                                    } else {
                                        // Likewise, at the last theme the child keeps the drag
                                        // when endless swipe is off.
                                        if (!mIsEndlessSwipe) {
                                            return true;
                                        } else {
                                            newIndex = 0;
                                        }
                                    }
                                }

                                final ThemeAdapter adapter = (ThemeAdapter) getAdapter();
                                final TabBaseView tabView = adapter.getItemWithoutCreate(newIndex);
                                // A target theme page that was never created also leaves the drag
                                // to the theme pager.
                                if (tabView == null) {
                                    return false;
                                }
                                AxDebug.debug(this, "********parentCurrentItem=" + parentCurrentItem + " parentCountItem=" + parentCountItem);
                                AxDebug.debug(this, "********tabView.mTopicAdapter=" + (tabView.mTopicAdapter == null ? "NULL" : "OK"));
                                AxDebug.debug(this, "********newThemeIndex=" + newIndex
                                    + " newTopicIndex=" + (isAtLeft ? (getThemeTabsCount(tabView.mArgsThemeIndex) - 1) : 0));
                                return false;
                            }
                        }
                        // Away from the edges the topic pager keeps the drag.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Refreshed before the base class runs, because the base intercept logic calls canScroll,
        // which reads both flags.
        isSwipeThemeOnly = !AxTools.getPrefBoolean("prefTopicOptionsSwipeTopic", true);
        isMultiPointers = (event.getPointerCount() > 1);
        return super.onInterceptTouchEvent(event);
    }
}
