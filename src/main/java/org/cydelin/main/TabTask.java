/*
 * Supplies the task theme page for the theme pager, where each topic page is a TxTab. newInstance
 * also stores the new fragment in a static weak reference. Through that reference, the static
 * getCurTopic and getCurTopicIndex read the pager of the most recently built task tab from
 * anywhere, without keeping it alive. Every resume registers the tab with the shared event
 * dispatcher under the task tab key.
 */
package org.cydelin.main;

import java.lang.ref.WeakReference;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.tx.TxTab;

public class TabTask extends TabBaseView implements TabBaseViewInterface {

    private final static String TAG = "TabTask";
    /**
     * Holds only the latest instance, and becomes empty once the fragment is garbage collected, so
     * both getters check get() for null.
     */
    private static WeakReference<TabTask> wTabTask = null;

    /**
     * Returns null when no task tab exists, it was collected, or its pager or adapter is not set
     * yet.
     */
    public static TxTab getCurTopic() {
        if ((wTabTask != null) && (wTabTask.get() != null)) {
            if (wTabTask.get().mTopicPager != null && wTabTask.get().mTopicAdapter != null) {
                int topicIndex = wTabTask.get().mTopicPager.getCurrentItem();
                // The cast relies on the callback below creating only TxTab pages.
                return (TxTab) wTabTask.get().mTopicAdapter.getItem(topicIndex);
            }
        }
        return null;
    }

    /**
     * Returns -1 in the same cases where getCurTopic returns null, so callers must check for it
     * before using it as an index.
     */
    public static int getCurTopicIndex() {
        if ((wTabTask != null) && (wTabTask.get() != null)) {
            if (wTabTask.get().mTopicPager != null) {
                return wTabTask.get().mTopicPager.getCurrentItem();
            }
        }
        return -1;
    }

    /**
     * Builds a task tab, sets its arguments bundle and keeps a weak reference to it.
     * @param pMainActivity (MainActivity)
     * @param pPagerTheme (int) theme color id
     * @param pPagerTitle (int) position of the tab in the theme pager
     * @return `TabTask` instance
     */
    public static TabTask newInstance(MainActivity pMainActivity, int pPagerTheme, int pPagerTitle) {

        AxDebug.debug(TAG, "newInstance");
        TabTask vFragment = new TabTask();

        vFragment.setArguments(vFragment.getBundle(pPagerTheme, TabTask.class.getSimpleName(), pMainActivity.getString(R.string.gxThemeTitle_Task), null, pPagerTitle));
        // Each call replaces the earlier reference, so the static getters follow the newest task
        // tab.
        wTabTask = new WeakReference<>(vFragment);
        return vFragment;
    }

    @Override
    public TopicAdapter getTopicAdapterNewInstance() {
        return new TopicAdapter(mTopicPager, mMainActivity, getChildFragmentManager(), mTopicTitles.length,
            new TopicAdapter.Callback() {
                @Override
                public TopicAdapter.TabPageAdapterChild onNewInstance(TopicAdapter pAdapter, int pIndex, boolean pIsFirstChild) {
                    AxDebug.debug(TAG, "isFirstChild=" + pIsFirstChild + " pos=" + pIndex + " size=" + pAdapter.getCount());
                    // Unlike the note tab, the child gets no activity, only its index and this
                    // class's simple name.
                    return TxTab.newInstance(pIndex, TabTask.class.getSimpleName());
                }
            }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        AxEvents.getInstances().registerEventHandler(MyConst.EVENT_KEY_TAB_TASK, this);
    }

    @Override
    public void onSceneItemSelected(int pSceneItem) {
    }
}
