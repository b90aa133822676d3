/*
 * Bible tab of the main screen. Its single topic pager is filled with BxTab pages, and it listens
 * for Bible-tab events while resumed.
 */
package org.cydelin.main;

import android.os.Bundle;

import org.cydelin.bx.BxTab;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;

public class TabBible extends TabBaseView implements TabBaseViewInterface {
    public static final String TAG = TabBible.class.getSimpleName();
    
    
    /**
     * Packs position, class name, Bible title and scene into the fragment arguments through
     * getBundle.
     */
    public static TabBible newInstance(MainActivity ctx, int pos, int scene) {
        
            AxDebug.debug(TAG, "newInstance");
		TabBible newTab = new TabBible();
        Bundle args = newTab.getBundle(pos, TabBible.class.getSimpleName(), ctx.getString(R.string.gxThemeTitle_Bible),
                null, scene);
		newTab.setArguments(args);
		return newTab;
	}

    @Override
    public TopicAdapter getTopicAdapterNewInstance() {
        // The adapter asks the callback for each page. Every position gets a BxTab tagged with
        // this class's name, and the page count is the number of topic titles.
        return new TopicAdapter(mTopicPager, mMainActivity, getChildFragmentManager(), mTopicTitles.length,
                new TopicAdapter.Callback() {
                    @Override
           public TopicAdapter.TabPageAdapterChild onNewInstance(TopicAdapter adapter, int pos, boolean update) {
               AxDebug.debug(TabBible.this, "isFirstChild=" + update + " pos=" + pos + " / " + adapter.getCount());
                                   return BxTab.newInstance(pos, TabBible.class.getSimpleName());

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers under the Bible-tab event key each time the fragment resumes.
        AxEvents.getInstances().registerEventHandler(MyConst.EVENT_KEY_TAB_BIBLE, this);
    }
    
    @Override
    public void onSceneItemSelected(int anchor) {
        AxDebug.debug(this);
    }
    
}
