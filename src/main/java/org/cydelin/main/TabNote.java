/*
 * Supplies the note theme page for the theme pager. newInstance builds the fragment with an
 * arguments bundle whose title comes from a string resource. The topic adapter it hands back fills
 * each topic page with an NxTab made for that page index. Every resume registers the tab with the
 * shared event dispatcher under the note tab key.
 */
package org.cydelin.main;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.nx.NxTab;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;

public class TabNote extends TabBaseView implements TabBaseViewInterface {

    public static final String TAG = "TabNote";

    /**
     * Builds a note tab and sets its arguments bundle.
     * @param pMainActivity (MainActivity)
     * @param pPagerTheme (int) theme color id
     * @param pPagerTitle (int) position of the tab in the theme pager
     * @return `TabNote` instance
     */
    public static TabNote newInstance(MainActivity pMainActivity, int pPagerTheme, int pPagerTitle) {

        AxDebug.debug(TAG, "newInstance");
        TabNote vFragment = new TabNote();

        vFragment.setArguments(vFragment.getBundle(pPagerTheme, TabNote.class.getSimpleName(), pMainActivity.getString(R.string.gxThemeTitle_Note), null, pPagerTitle));
        return vFragment;
    }

    @Override
    public TopicAdapter getTopicAdapterNewInstance() {
        // The adapter gets one page per entry in mTopicTitles, and the callback builds each child
        // page on request.
        return new TopicAdapter(mTopicPager, mMainActivity, getChildFragmentManager(), mTopicTitles.length,
            new TopicAdapter.Callback() {
                @Override
                public TopicAdapter.TabPageAdapterChild onNewInstance(TopicAdapter pAdapter, int pIndex, boolean pIsFirstChild) {
                    AxDebug.debug(TabNote.this, "isFirstChild=" + pIsFirstChild + " pos=" + pIndex + " / " + pAdapter.getCount());
                    // The child gets the page index, the activity and this class's simple name.
                    return NxTab.newInstance(pIndex, TabNote.this.mMainActivity, TabNote.class.getSimpleName());
                }
            }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume() on every resume, so registration repeats each time the tab
        // comes back.
        AxEvents.getInstances().registerEventHandler(MyConst.EVENT_KEY_TAB_NOTE, this);
    }

    @Override
    public void onSceneItemSelected(int pSceneItem) {
        AxDebug.debug(this);
    }
}
