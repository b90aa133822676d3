/*
 * Supplies a TopicPager with its topic fragments, building new ones through a Callback and
 * mirroring each instantiated fragment in the pager's position map. addIndex and removeIndex
 * change the tab count and raise a flag only for the length of notifyDataSetChanged. During that
 * refresh, the pager's calls to getItemPosition, destroyItem and instantiateItem take special
 * paths. While removing, every page reports POSITION_NONE, the removed fragment is destroyed and
 * removed from the FragmentManager, and later pages shift down one slot.
 */
package org.cydelin.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.cydelin.mybase.MyBaseFragment;
import org.cydelin.share.AxDebug;

/**
 * Pager adapter with one fragment per topic tab.
 */
@SuppressLint("UseSparseArrays")
public class TopicAdapter  extends FragmentPagerAdapter {
    private static final String TAG = "TopicAdapter";

    private final FragmentManager mFragmentManager;
    private final Callback mCallback;
    private final TopicPager mTopicPager;
    private int mNbrOfTabs;
    /**
     * Position being removed; meaningful only while mIsRemoving is true.
     */
    private int mRemoveIndexNbr;
    /**
     * Both flags are true only inside the notifyDataSetChanged call of addIndex or removeIndex.
     */
    private boolean mIsAdding = false;
    private boolean mIsRemoving = false;

    public interface TabPageAdapterChild {
        Bundle getBundle(int index, String className);
        void setArgs();
    }

    /**
     * The returned child must be a MyBaseFragment, since getNewItemInstance casts it.
     */
    public interface Callback {
        TabPageAdapterChild onNewInstance(TopicAdapter adapter, int index, boolean isCurrent);
    }

    public TopicAdapter(TopicPager topicPager, final FragmentActivity fragmentActivity, FragmentManager fm, int nbrOfTabs, Callback callback) {
        super(fm);
        mFragmentManager = fm;
        mCallback = callback;
        mNbrOfTabs = nbrOfTabs;
        mTopicPager = topicPager;
    }

    private MyBaseFragment getNewItemInstance(final int position) {
        // isCurrent tells the callback whether this position is the pager's current item when the
        // fragment is built.
        boolean isCurrent = mTopicPager.getCurrentItem() == position;
        return (MyBaseFragment) mCallback.onNewInstance(this, position, isCurrent);
    }

    public void addIndex(final int indexNbr) {
        // indexNbr is only logged; the new tab is always the last position, which the adding path
        // of instantiateItem relies on.
        AxDebug.debug(TAG,"AddIndexNbr=" + indexNbr);
        mNbrOfTabs++;
        mIsAdding = true;
        notifyDataSetChanged();
        mIsAdding = false;
    }

    public void removeIndex(final int indexNbr) {
        AxDebug.debug(TAG,"removeIndexNbr=" + indexNbr);
        mNbrOfTabs--;
        mIsRemoving = true;
        // Stored before notifying so the callbacks triggered by the refresh know which slot goes
        // and which slots shift.
        mRemoveIndexNbr = indexNbr;
        notifyDataSetChanged();
        mIsRemoving = false;
    }

    @Override
    public Fragment getItem(int position) {
        AxDebug.debug(this);
        // Reuses a fragment the pager already maps for this position, otherwise asks the callback
        // and records the result.
        MyBaseFragment instance = (MyBaseFragment) mTopicPager.getObjectForPosition(position);
        if (instance == null) {
            instance = getNewItemInstance(position);
            mTopicPager.setObjectForPosition(instance, position);
        }
        return instance;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object ret;
        // Positions before the removed one keep their mapped fragment. From it onward, each slot
        // drops its fragment and takes the one mapped one slot higher, with its topic index
        // rewritten; for example, removing 1 of 3 tabs, slot 1 takes the fragment from slot 2 and
        // entry 2 is cleared.
        if (mIsRemoving) {
            if (position < mRemoveIndexNbr) {
                ret = mTopicPager.getObjectForPosition(position);
                if (ret == null) {
                    ret = super.instantiateItem(container, position);
                }
            } else {
                Fragment oldFragment = (Fragment) mTopicPager.getObjectForPosition(position);
                if (oldFragment != null) {
                    super.destroyItem(container, position, mTopicPager.findViewFromObject(oldFragment));
                    finishUpdate(container);
                }
                ret = mTopicPager.getObjectForPosition(position + 1);
                if (ret == null) {
                    ret = super.instantiateItem(container, position);
                } else {
                    mTopicPager.removeObjectForPosition(position + 1);
                }
                if (ret instanceof TopicPageChild) {
                    ((TopicPageChild) ret).mArgsTopicIndex = position;
                }
                mTopicPager.setObjectForPosition(ret, position);
            }
        } else if (mIsAdding) {
            if (position == (mNbrOfTabs - 1)) {
                // The appended last page is created between two finishUpdate calls, which commit
                // the adapter's pending fragment transaction before and after it.
                finishUpdate(container);
                ret = super.instantiateItem(container, position);
                mTopicPager.setObjectForPosition(ret, position);
                finishUpdate(container);
                AxDebug.showVisibleFragments(mFragmentManager, 0);
            } else {
                ret = super.instantiateItem(container, position);
                mTopicPager.setObjectForPosition(ret, position);
            }
        } else {
            ret = super.instantiateItem(container, position);
            mTopicPager.setObjectForPosition(ret, position);
        }
        return ret;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        AxDebug.debug(this,"position=" + position);
        // During removal only the removed position is torn down: its map entry goes, the detach is
        // committed, and the fragment is also removed from the FragmentManager at once; other
        // positions keep their fragments for instantiateItem to shift.
        if (mIsRemoving) {
            if (position == mRemoveIndexNbr) {
                final Object fragment = mTopicPager.getObjectForPosition(position);
                mTopicPager.removeObjectForPosition(position);
                super.destroyItem(container, position, object);
                finishUpdate(container);
                if (mFragmentManager != null) {
                    List<Fragment> allFragments = mFragmentManager.getFragments();
                    for (int i=0; i < allFragments.size(); i++) {
                        Fragment item = allFragments.get(i);
                        if ((item != null) && item.equals(fragment)) {
                            FragmentTransaction ftr = mFragmentManager.beginTransaction();
                            ftr.remove(item);
                            ftr.commitAllowingStateLoss();
                            mFragmentManager.executePendingTransactions();
                            break;
                        }
                    }
                }
            }
        } else {
            // Outside removal, the map entry is dropped together with the base detach.
            mTopicPager.removeObjectForPosition(position);
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public long getItemId(int position) {
        AxDebug.debug(this);
        // FragmentPagerAdapter builds its fragment tag from this id. A stable per-position id lets
        // detached or restored fragments be found again by tag.
        return position;
    }

    @Override
    public int getItemPosition(Object object) {
        int index;
        // During removal every page is reported gone, so all are re-instantiated through the
        // shifting path; otherwise mapped pages stay put and unmapped ones are dropped.
        if (mIsRemoving) {
            index = POSITION_NONE;
        } else {
            index = mTopicPager.getPositionForObject(object);
            if (index == -1) {
                AxDebug.debug(this,"POSITION_NONE");
                index = POSITION_NONE;
            } else {
                AxDebug.debug(this,"POSITION_UNCHANGED index=" + index);
                index = POSITION_UNCHANGED;
            }
        }
        return index;
    }

    @Override
    public int getCount() {
        // Counts of 0 or above 10 are only logged, and the value is still returned.
        if ((mNbrOfTabs == 0) || (mNbrOfTabs > 10)) {
            AxDebug.fix(this,"mNbrOfTabs=" + mNbrOfTabs);
        }
        return mNbrOfTabs;
    }
}
