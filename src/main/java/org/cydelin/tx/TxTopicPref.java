/*
 * Reads and writes per-tab settings through AxTools, so each tab keeps separate values. Each key
 * is a fixed "txTopicPref" name followed by "_" and the tab index; for example tab 2's folder
 * order is stored under "txTopicPrefTypeTabsOrder_2". getInstance caches one instance per tab
 * index in a static map and replaces its context on every call.
 */
package org.cydelin.tx;

import android.content.Context;

import java.util.HashMap;

import org.cydelin.ex.ExControlRecord;
import org.cydelin.myclass.MyTopicPrefInterface;
import org.cydelin.share.AxTools;

public class TxTopicPref implements MyTopicPrefInterface { 

    public static final String TAG = "TxTopicPref";
    private static final boolean DEBUG = false;
    
    private static final String PREF_PREFIX = "txTopicPref";
    private static final String PREF_VIEW_JUST_INSTALL = PREF_PREFIX + "ViewJustInstall";
    private static final String PREF_VIEW_CALENDAR = PREF_PREFIX + "ViewCalendar";
    private static final String PREF_FOLDER_TABS_ORDER = PREF_PREFIX + "TypeTabsOrder";
    private static final String PREF_DEFAULT_CALENDAR = PREF_PREFIX + "DefaultCalendar";
    private static final String PREF_DEFAULT_FOLDER_INDEX = PREF_PREFIX + "DefaultFolderIndex";

    
    /**
     * The first call for an index creates the instance. Later calls return the same object with
     * mContext replaced by the given context.
     */
    public static TxTopicPref getInstance(Context c, int tabIndex) {
        Integer indexObj = Integer.valueOf(tabIndex);
        if (!mHashMap.containsKey(indexObj)) {
            mHashMap.put(indexObj, new TxTopicPref(c, tabIndex)); 
        }
        TxTopicPref par = mHashMap.get(indexObj);
        par.mContext = c;
        return par;
    }
    
    /**
     * Static, so cached instances are shared by all callers for as long as the class stays loaded.
     */
    private static final HashMap<Integer, TxTopicPref> mHashMap =
            new HashMap<Integer, TxTopicPref>();
    private Context mContext;
    private final int mTabIndex;
    
    private TxTopicPref(Context context, int tabIndex) {
        mContext = context;
        mTabIndex = tabIndex;
    }
    
    /**
     * Appended to every key, so the same setting name maps to a separate stored value for each tab
     * index.
     */
    private String getSuffix() {
        return "_" + mTabIndex;
    }
    private String getTabIndexStrPref(String key, String defaultValue){
        return AxTools.getPrefStr(key + getSuffix(), defaultValue);
    }
    private void setTabIndexStrPref(String key, String newValue){
        AxTools.setPrefStr(key+ getSuffix(), newValue);
    }
    private Boolean getTabIndexBoolPref(String key, Boolean defaultValue){
        return AxTools.getPrefBoolean(key+ getSuffix(), defaultValue);
    }
    private void setTabIndexBoolPref(String key, Boolean newValue){
        AxTools.setPrefBoolean(key+ getSuffix(), newValue);
    }
    private int getTabIndexIntPref(String key, int defaultValue){
        return AxTools.getPrefInt(key + getSuffix(), defaultValue);
    }
    private void setTabIndexIntPref(String key, int newValue){
        AxTools.setPrefInt(key+ getSuffix(), newValue);
    }

    public String getFolderTabsOrder() {
        return getTabIndexStrPref(PREF_FOLDER_TABS_ORDER, "");
    }
    public void setFolderTabsOrder(String folderNames) {
      setTabIndexStrPref(PREF_FOLDER_TABS_ORDER, folderNames);
    }
    @Override
    public Boolean getViewJustInstall() {
        // Returns true when nothing has been stored for this tab yet.
        return getTabIndexBoolPref(PREF_VIEW_JUST_INSTALL, true);
    }

    @Override
    public void setViewJustInstall(Boolean newValue) {
        setTabIndexBoolPref(PREF_VIEW_JUST_INSTALL, newValue);
    }
    @Override
    public String getViewCalendarList() {
        return getTabIndexStrPref(PREF_VIEW_CALENDAR, "");
    }
    @Override
    public void setViewCalendarList(String newValue) {
        setTabIndexStrPref(PREF_VIEW_CALENDAR, newValue);
    }
    public int getDefaultFolderNbr() {
      // The stored int is narrowed to short, so values outside the short range wrap; 70000 comes
      // back as 4464.
      return (short)getTabIndexIntPref(PREF_DEFAULT_FOLDER_INDEX, 0);
    }
    public void setDefaultFolderNbr(int newIndex) {
      setTabIndexIntPref(PREF_DEFAULT_FOLDER_INDEX, newIndex);
    }
    /**
     * Reads the tab's default folder number, treats a stored 9 as 0, and returns the entry at that
     * position in the tab's control-record folder list.
     */
    public static String getActiveFolderIndexNbr(Context context, int tabIndex){
        TxTopicPref txPref=TxTopicPref.getInstance(context, tabIndex);
        ExControlRecord.TxControlRecord ctrlRecord = ExControlRecord.getTxControlRecord(context, tabIndex);
        int defaultIndex = txPref.getDefaultFolderNbr();
        if (defaultIndex==9) defaultIndex=0;
        return ctrlRecord.folderNameArr.get(defaultIndex);
    }
}
