package org.cydelin.main;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Pager adapter for the themes. With endless swipe the pager sees 32767 pages, and getFragmentPos
 * folds each position onto one of mLength themes.
 */
public class ThemeAdapter extends PagerAdapter {

    private static final String KEY_DESCRIPTORS = "descriptors";
    private final transient MainActivity mActivity;

    private final ThemePager mThemePager;
    private final FragmentManager mFragMgr;
    // current fragment
    private Fragment mCurrPrimaryItem = null;

    /**
     * With exactly three themes, pages are never hidden on destroy and stay visible with their
     * menus on.
     */
    private boolean mIsThreeElements = false;
    // loop the themes endlessly when swiping
    private boolean mIsEndlessSwipe = true;

    private int mLength = 0;

    /**
     * Entry object containing the page descriptor and the fragment state.
     */
    private static class PageEntry implements Parcelable {
        private ThemePageDescriptor descriptor = null;
        private android.app.Fragment.SavedState state = null;

        PageEntry(ThemePageDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        ThemePageDescriptor getDescriptor() {
            return(descriptor);
        }

        public static final Creator<PageEntry> CREATOR =
            new Creator<PageEntry>() {
                public PageEntry createFromParcel(Parcel parcel) {
                    return(new PageEntry(parcel));
                }

                public PageEntry[] newArray(int size) {
                    return(new PageEntry[size]);
                }
            };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(descriptor, 0);
            dest.writeParcelable(state, 0);
        }

        PageEntry(Parcel parcel) {
            descriptor = parcel.readParcelable(getClass().getClassLoader());
            state =
                parcel.readParcelable(getClass().getClassLoader());
        }

        @Override
        public int describeContents() {
            return(0);
        }
    }

    // page info store
    private ArrayList<PageEntry> entries = null;
    // Fragment tab vector in the current page
    public ArrayList<TabBaseView> mTabBaseViews;

    // item positions reported to the pager, set when a fragment is to be recreated
    private HashMap<Fragment, Integer> positionDelta;


    public ThemeAdapter(FragmentManager pFragMgr, MainActivity pActivity, ThemePager pThemePager, int pThemeSize) {

        mFragMgr = pFragMgr;
        mThemePager = pThemePager;
        mActivity = pActivity;
        mLength = pThemeSize;

        mTabBaseViews = new ArrayList<>();
        positionDelta = new HashMap<>();

        this.entries = new ArrayList<PageEntry>();
        this.entries.clear();

        // Init page info container
        for (int vTab = 0; vTab < mLength; vTab++) {
            // Tags are "theme0" through "theme" + (mLength - 1). addFragment parses the number
            // back out of the tag, so the format must stay.
            entries.add(new PageEntry(new ThemePageDescriptor(buildTag(vTab), buildTitle(vTab))));
        } // for vTab

        mIsThreeElements = mLength == 3;
        mIsEndlessSwipe = MyBasePref.getBool(pActivity, R.string.gxKeyEndlessSwipe, true);
    }


    private String buildTag(int pElement) {
        return "theme" + String.valueOf(pElement);
    }

    private String buildTitle(int pElement) {
        return "themeTitle" + String.valueOf(pElement);
    }

    private int getCountActual() {
        return mLength;
    } // getCountActual()

    private String getFragmentTag(int pElement) {
        try {
            // Acquire the fragement tag corresponding to the specified position
            return entries.get(getFragmentPos(pElement)).getDescriptor().getFragmentTag();
        } catch (Exception vException) {
            // entries can be shorter than mLength, for example after destoryAllFragments or
            // restoreState, so get may throw.
            return ""; // invalid index
        }
    } // getFragmentTag()

    /**
     * Returns the first view whose class simple name matches, or null.
     */
    private TabBaseView getTabView(String pSimpleName) {

        for (int vIndex = 0; vIndex < mTabBaseViews.size(); vIndex++) {
            if (mTabBaseViews.get(vIndex).getClass().getSimpleName().contentEquals(pSimpleName)) {
                return mTabBaseViews.get(vIndex);
            }
        }
        return null;
    } // getTabView()

    /**
     * Creates and registers the tab view for the given element
     * @param pElement (int)
     * @return (TabBaseView)
     */
    private TabBaseView newTabBaseView(int pElement) {

        AxDebug.debug(this);
        TabBaseView vFragment;
        int vFragmentPos = getFragmentPos(pElement);
        // Determine the fragment that should be created and send over.
        switch (vFragmentPos) {
            case 0:
                vFragment = TabBible.newInstance(mActivity, MyTheme.getColorId(), vFragmentPos);
                break;
            case 1:
                vFragment = TabCalendar.newInstance(mActivity, MyTheme.getColorId(), vFragmentPos);
                break;
            case 2:
                vFragment = TabTask.newInstance(mActivity, MyTheme.getColorId(), vFragmentPos);
                break;
            default:
                vFragment = TabNote.newInstance(mActivity, MyTheme.getColorId(), vFragmentPos);
                break;
        }
        registerTabView(vFragment);
        return vFragment;
    } // newTabBaseView()

    /**
     * registerTabView
     * @param pTabBaseView (TabBaseView)
     */
    private void registerTabView(TabBaseView pTabBaseView) {

        // Keeps at most one view per class: a new view replaces the old one of the same class and
        // goes to the end.
        String vClassName = pTabBaseView.getClass().getSimpleName();
        int vIndex;
        for (vIndex = 0; vIndex < mTabBaseViews.size(); vIndex++) {
            if (mTabBaseViews.get(vIndex).getClass().getSimpleName().contentEquals(vClassName)) {
                break;
            }
        }
        if (vIndex < mTabBaseViews.size()) {
            mTabBaseViews.remove(vIndex);
        }
        // Located at the end of the array
        mTabBaseViews.add(pTabBaseView);
    } // registerTabView()

    /**
     * Make sure the tag of pTag is not used by an existing entry in this adapter's list
     * @param pTag (ThemePageDescriptor)
     */
    private void validatePageDescriptor(ThemePageDescriptor pTag) {

        // Throws IllegalArgumentException when the tag is already used.
        for (PageEntry vThemePage : entries) {
            if (pTag.getFragmentTag().equals(vThemePage.getDescriptor().getFragmentTag())) {
                throw new IllegalArgumentException(
                    "PageDescriptor tag not unique: " + pTag.getFragmentTag());
            }
        }
    } // validatePageDescriptor()

    /**
     * Adds a page to this adapter
     * @param pTab (ThemePageDescriptor)
     */
    public void add(ThemePageDescriptor pTab) {

        validatePageDescriptor(pTab);
        // Stale POSITION_NONE marks are dropped so the refresh does not recreate a fragment.
        positionDelta.clear();
        entries.add(new PageEntry(pTab));
        mLength = entries.size();
        notifyDataSetChanged();
    } // add()

    /**
     * destoryAllFragments
     */
    public void destoryAllFragments() {
        entries.clear();
        mTabBaseViews.clear();
        AxTools.killAllFragments(mFragMgr);
    }

    @Override
    public void destroyItem(ViewGroup pViewGroup, int pPosition, Object pFragment) {
        AxDebug.debug(this, "position=" + pPosition);
        // hide the fragment unless there are exactly three elements
        if (!mIsThreeElements) {
            FragmentTransaction vFragTx = mFragMgr.beginTransaction();
            vFragTx.hide(((Fragment) pFragment)); // prepare for potential recreation
            vFragTx.commitAllowingStateLoss();
        }
        mThemePager.removeObjectForPosition(pPosition);

    } // destroyItem()

    @Override
    public void finishUpdate(ViewGroup pViewGroup) {
        try {
            if (mFragMgr != null) {
                // Commits made during this update run now. Any exception is swallowed.
                mFragMgr.executePendingTransactions();
            }
        } catch (Exception e) {
        }
    } // finishUpdate()


    /**
     * @return 32767 as the page count for endless swiping, otherwise the number of themes
     */
    @Override
    public int getCount() {
        // With endless swipe, pager position 32766 and four themes gives element 32766 % 4 = 2.
        return(mIsEndlessSwipe ? 32767 : mLength);
    } // getCount()



    public TabBaseView getExistingFragment(int pIndex) {

        // getFragmentTag maps the element again. This is harmless because an in-range element maps
        // to itself.
        String vFragmentTag = getFragmentTag(getFragmentPos(pIndex));
        return((TabBaseView) mFragMgr.findFragmentByTag(vFragmentTag));
    } // getExistingFragment()

    /**
     * Calculates the actual tab element based on requested pIndex
     * @param pIndex (int)
     * @return (int) Returns the actual tab element based on given pIndex
     */
    public int getFragmentPos(int pIndex) {
        // Calculate the fragment position based on the type of scrolling used
        int vPosition = 0;
        if (mIsEndlessSwipe) {
            // Swipe to infinite and loop the fragments of all tabs (themes)
            if (pIndex < 0) {
                // In endless mode any negative index gives the last element; with four themes, -3
                // gives 3. With mLength 0 the modulo throws ArithmeticException.
                vPosition = (mLength - 1) % mLength;
            } else { // positive
                // With four themes, 9 gives 1.
                vPosition = (pIndex >= mLength) ? (pIndex % mLength) : pIndex;
            }
        } else {
            // Swipe up to the last fragment and no more
            if (pIndex < 0) {
                vPosition = 0; // stay at the first page
            } else if (pIndex >= mLength) {
                // With four themes, 7 gives 3.
                vPosition = mLength - 1; // swipe up to the last page
            } else { // positive
                vPosition = pIndex;
            }
        }
        return(vPosition);
    } // getFragmentPos()


    @Override
    public int getItemPosition(Object fragment) {
        // Only a fragment marked by recreateItem reports POSITION_NONE. Every other fragment keeps
        // its page.
        Integer vPosition = positionDelta.get(fragment);

        if (vPosition == null) {
            return(POSITION_UNCHANGED);
        }
        return(vPosition);
    } // getItemPosition()

    /**
     * Retrieves a cached tab item from mTabBaseViews array based on the given pIndex
     * @param pIndex (int)
     * @return (TabBaseView)
     */
    public TabBaseView getItemWithoutCreate(int pIndex) {
        // Looks up a registered view without creating one; returns null when none is registered
        // for the element.
        TabBaseView vTab = null;
        switch (getFragmentPos(pIndex)) {
            case 0:
                vTab = getTabView(TabBible.class.getSimpleName());
                break;
            case 1:
                vTab = getTabView(TabCalendar.class.getSimpleName());
                break;
            case 2:
                vTab = getTabView(TabTask.class.getSimpleName());
                break;
            case 3:
                vTab = getTabView(TabNote.class.getSimpleName());
                break;
        }
        return vTab;
    } // getItemWithoutCreate()

    @Override
    public Object instantiateItem(ViewGroup pViewGroup, final int pRequestIndex) {
        // Instantiate an existing fragment or create a new fragment
        int vIndex = pRequestIndex;
        // The endless position is reduced to an element, for example 16385 % 4 = 1, so positions
        // are stored per element.
        if (mIsEndlessSwipe) vIndex = pRequestIndex % mLength;
        Fragment vFragment = addFragment(pViewGroup, vIndex);
        // Pages other than the primary start with menu and hint off until setPrimaryItem turns
        // them on; with three themes, all are on.
        if (mIsThreeElements) {
            vFragment.setMenuVisibility(true);
            vFragment.setUserVisibleHint(true);
        } else {
            if (vFragment != mCurrPrimaryItem) {
                vFragment.setMenuVisibility(false); // not yet
                vFragment.setUserVisibleHint(false);
            }
        }
        AxDebug.debug(this, "setObject=" + vFragment.getClass().getSimpleName());
        mThemePager.setObjectForPosition(vFragment, vIndex);
        return vFragment;
    } // instantiateItem()

    /**
     * Add page content fragment to `FragmentManager` transaction by appropriate position
     * @param pViewGroup to add fragment view
     * @param pIndex position in the adapter
     * @return the (new) fragment instance
     */
    private Fragment addFragment(ViewGroup pViewGroup, int pIndex) {

        // Existing and new fragments for pIndex are handled separately.
        AxDebug.debug(this, "addFragment position="+pIndex);
        TabBaseView vFragment = getExistingFragment(pIndex);

        if (vFragment != null) {
            FragmentTransaction vFragTx = mFragMgr.beginTransaction();
            // The fragment is still attached to this same container.
            if (vFragment.getId() == pViewGroup.getId()) {
                // The fragment already sits in this container: hide it first when swiping endlessly, then show it
                AxDebug.info(this, "addFragment isAdded=" + vFragment.isAdded() + " visible=" + vFragment.isVisible());
                if (mIsEndlessSwipe) vFragTx.hide(vFragment);
                vFragTx.show(vFragment);
            } else {
                AxDebug.info(this, "addFragment REMOVE REMOVE REMOVE fragment=" + vFragment.getClass().getSimpleName());
                // If pViewGroup id isn't the same any more, the fragment is removed right away and then
                // added and attached to pViewGroup with a new transaction.
                mFragMgr.beginTransaction().remove(vFragment).commit();
                mFragMgr.executePendingTransactions();
                vFragTx.add(pViewGroup.getId(), vFragment, getFragmentTag(pIndex));
                vFragTx.attach(vFragment);
            }
            registerTabView(vFragment);
            vFragTx.commitAllowingStateLoss();
        } else {
            // Create a new fragment when there is none for requested pIndex
            AxDebug.info(this, "addFragment add");
            // The element number is taken from the entry's tag ("theme" + number)
            vFragment = newTabBaseView(Integer.valueOf(entries.get(getFragmentPos(pIndex)).getDescriptor().getFragmentTag().substring("theme".length())));
            // it may not be the same as requested pIndex when endless swiping
            String vFragmentTag = getFragmentTag(getFragmentPos(pIndex));
            FragmentTransaction vFragTx = mFragMgr.beginTransaction();
            // Add the new fragment to the group (viewpager) using its tag
            vFragTx.add(pViewGroup.getId(), vFragment, vFragmentTag);
            vFragTx.attach(vFragment);
            vFragTx.commitAllowingStateLoss();
        }
        return vFragment;
    } // addFragment()

    @Override
    public boolean isViewFromObject(View pView, Object pFragment) {
        // A page belongs to the fragment whose root view is this exact view.
        boolean result = ((Fragment) pFragment).getView() == pView;
        return result;
    } // isViewFromObject()

    /**
     * recreateItem
     * @param pFragmentManager (FragmentManager)
     * @param pIndex (int)
     */
    public void recreateItem(FragmentManager pFragmentManager, int pIndex) {

        AxDebug.debug(this, "recreateItem index=" + pIndex);
        // The fragment is detached and removed, then reported as POSITION_NONE, so the pager drops
        // the page and instantiates it again.
        TabBaseView vFragToBeRecreated = getExistingFragment(pIndex); // Calculate actual position
        if (vFragToBeRecreated != null) {
            FragmentTransaction vFragmentTransaction = pFragmentManager.beginTransaction();
            vFragmentTransaction.detach(vFragToBeRecreated);
            vFragmentTransaction.remove(vFragToBeRecreated);
            vFragmentTransaction.commit();
            // Report the removed fragment as POSITION_NONE so that the adapter recreates it
            positionDelta.clear();
            positionDelta.put(vFragToBeRecreated, POSITION_NONE);
            notifyDataSetChanged();
        }
    } // recreateItem()

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        if (parcelable != null) {
            Bundle vBundle = (Bundle) parcelable;
            // The class loader must be set so the PageEntry and ThemePageDescriptor items can be
            // unparceled.
            vBundle.setClassLoader(getClass().getClassLoader());
            // Only the page list is restored; mLength and the endless-swipe flag keep their
            // constructor values.
            entries =
                vBundle.getParcelableArrayList(KEY_DESCRIPTORS);
            notifyDataSetChanged();
        }
    } // restoreState()

    @Override
    public Parcelable saveState() {
        Bundle result = new Bundle();
        result.putParcelableArrayList(KEY_DESCRIPTORS, entries);
        return(result);
    } // saveState()

    @Override
    public void setPrimaryItem(ViewGroup container, final int position, Object pObjItem) {
        AxDebug.debug(this, "setPrimaryItem=" + position + "(" + getFragmentPos(position) + ")");
        FragmentTransaction transaction = mFragMgr.beginTransaction();
        // Nothing changes when the same page is set again
        try {
            // The "new" primary fragment (element)
            Fragment vFragmentNew = (Fragment) pObjItem;
            // Setting the same page again only commits an empty transaction.
            if (vFragmentNew != mCurrPrimaryItem) {
                // Hide the menu of the previous primary fragment
                if (!mIsThreeElements) {
                    if (mCurrPrimaryItem != null) {
                        mCurrPrimaryItem.setMenuVisibility(false);
                        mCurrPrimaryItem.setUserVisibleHint(false);
                    }
                } // if mIsThreeElements
                if (vFragmentNew != null) {
                    vFragmentNew.setMenuVisibility(true);
                    vFragmentNew.setUserVisibleHint(true);
                }
                // pObjItem now becomes the current primary fragment
                mCurrPrimaryItem = vFragmentNew;
                // Acquire the new current fragment and the immediately surrounding fragments
                int vIndex = position;
                // The raw pager position is passed; getExistingFragment folds it onto an element.
                TabBaseView vFragment = getExistingFragment(vIndex);
                if (vFragment != null) {
                    if (!vFragment.isAdded()) {
                        transaction.attach(vFragment);
                    }
                }
                if (vFragment != null) {
                    if (vFragment.isHidden()) {
                        transaction.show(vFragment);
                    }
                    AxDebug.debug(this, "setObject Main=" + vFragment.getClass().getSimpleName());
                    mThemePager.setObjectForPosition(vFragment, vIndex);
                }
                // In endless mode, position 0 gives the last element here. Without endless swipe
                // there is no previous page at position 0.
                vIndex = position - 1; // Prev of current
                vFragment = (mIsEndlessSwipe || vIndex >= 0) ? getExistingFragment(vIndex) : null;
                if (vFragment != null) {
                    // The previous theme shows its last tab
                    if (!ThemePager.isSwipeThemeOnly) vFragment.setIndexByPref(ThemePager.getThemeTabsCount(getFragmentPos(vIndex)) - 1);
                    if (vFragment.isHidden()) {
                        transaction.show(vFragment);
                    }
                    AxDebug.debug(this, "setObject Prev=" + vFragment.getClass().getSimpleName());
                    mThemePager.setObjectForPosition(vFragment, vIndex);
                }
                int vElementNext = getFragmentPos(position + 1);
                if (mIsEndlessSwipe || position + 1 < getCountActual()) {
                    // next of current
                    vFragment = getExistingFragment(vElementNext);
                    if (vFragment != null) {
                        // The next theme shows its first tab
                        if (!ThemePager.isSwipeThemeOnly) vFragment.setIndexByPref(0);
                        if (vFragment.isHidden()) {
                            transaction.show(vFragment);
                        }
                        AxDebug.debug(this, "setObject Next=" + vFragment.getClass().getSimpleName()  + " nextNbr="+ vElementNext + " getCountActual()="+getCountActual());
                        mThemePager.setObjectForPosition(vFragment, vElementNext);
                    }
                }
            }
        } finally {
            try {
                // commitAllowingStateLoss lets this run after state is saved; any other failure is
                // swallowed.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    } // setPrimaryItem()
}
