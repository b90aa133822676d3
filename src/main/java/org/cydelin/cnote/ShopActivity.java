/*
 * Shows a store screen that lists each edition not served over the internet, with its install or
 * purchase state, and lets the user download, buy, delete or reload it. loadRecords builds the
 * rows and fills editionCodeList in the same order, so a tapped position maps back to an edition
 * code. onListItemClick sends installed editions to a delete/reload popup and all others to
 * goDownload. goDownload picks between a direct download, a one-time background readiness check,
 * or a purchase. Refreshes and purchases report back through myShopCallback, which rebuilds the
 * list, and downloads and deletes also rebuild it when they finish.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDBobj;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.thirdparties.quickaction.QuickAction;
import org.cydelin.thirdparties.quickaction.QuickActionItem;

/**
 * The list rows are ContentValues produced by loadRecords and rebuilt by refreshView whenever
 * shop, download or delete state changes.
 */
public class ShopActivity extends MyListViewActivity {
    private static final String TAG = ShopActivity.class.getSimpleName();
    private GoogleApiClient client;

    /**
     * Action ids given to the popup items and compared in the popup's click listener to tell
     * delete from reload.
     */
    private static final int dDELETE = Menu.FIRST;
    private static final int dRELOAD = Menu.FIRST + 1;

    private QuickAction mQuickAction;
    /**
     * Parallel to the rows: entry i is the edition code for list position i, so it must be rebuilt
     * every time the rows are rebuilt.
     */
    private String[] editionCodeList;
    /**
     * Set on the first paid-download attempt of this activity instance, so the background
     * readiness check runs at most once per instance.
     */
    private boolean isAlreadyCheckReadyToBuy = false;
    /**
     * Becomes true only when the readiness task has delivered its result; until then, later paid
     * taps only get a wait message.
     */
    private boolean isCheckFinish = false;
    /**
     * Result of the readiness check; when false, unowned editions get a coming-soon message
     * instead of the purchase flow.
     */
    private boolean isReadyToBuy = false;
    /**
     * Stops doRefresh from starting a second shop refresh while one is pending; myShopCallback
     * clears it.
     */
    private boolean isRefreshing = false;
    /**
     * True only for downloads started from the reload popup; it lets expired editions be
     * downloaded directly and skips the expiry refusal in doBuyEdition.
     */
    private boolean isRebuildDownload = false;

    /**
     * Holds the running readiness task; onPostExecute clears it in a finally block.
     */
    private AsyncCheckShopReady asyncCheckShopReady;

    public ShopActivity() {
        // The adapter callback turns column index 0, 1, 2 into the "Type", "Name" and "Content"
        // keys that loadRecords writes; every other index yields null. The remaining callbacks
        // report no image-click handling and no selected row.
        super(false, false, 1,
                new MyListViewAdapter.CallBack() {
                    @Override
                    public String getString(Object aObj, ContentValues aValues, int aColIndex) {
                        String sReturn = null;
                        switch (aColIndex) {
                            case 0: sReturn = aValues.getAsString("Type"); break;
                            case 1: sReturn = aValues.getAsString("Name"); break;
                            case 2: sReturn = aValues.getAsString("Content"); break;
                        }
                        return sReturn;
                    }

                    @Override
                    public boolean onItemImageClick(Object aObj, View view, int aPosition) {
                        return false;
                    }

                    @Override
                    public boolean getSelected(Object aObj, int aPosition) {
                        return false;
                    }

                    @Override
                    public void onItemChecked(Object aObj, View view, int aPosition, boolean aIsChecked) {
                    }
                }
        );
    }

    @Override
    protected int getStyleId() {
        return 4;
    }

    @Override
    protected TextWatcher getTextWatcher() { return null; }

    @Override
    public void finish() {
        super.finish();
        // Pairs the close with a slide animation, whichever path calls finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected List<ContentValues> loadRecords() {
        // The title is set on every load, so each list rebuild resets it.
        setTitle(R.string.ConfigHeaderBible);
        List<ContentValues> records = new ArrayList<>();
        ContentValues row;
        // On a device whose brand and model do not mark it as an emulator, an empty list is
        // returned until the shop reports isInitIAB; the emulator passes straight through.
        if (!Build.BRAND.startsWith("generic_x86") && !Build.MODEL.startsWith("Android SDK") && !MyTool.myShop.isInitIAB) {
            return records;
        }
        // Refreshes the per-edition file status before it is read below, so the state column
        // reflects the current files.
        MyDB.updateDbStatusAndGetFirstEditionCode(this, false);
        Resources res = getResources();
        String shopStateNotInstall = res.getString(R.string.ShopStateNotInstall);
        String[] arNonInternetEdition = MyDB.getDB().getAllNonInternetEditionList();
        // Rebuilt to the same length and order as the rows that follow, keeping position lookups
        // in onListItemClick and the popup valid.
        editionCodeList = new String[arNonInternetEdition.length];
        for (int i = 0; i < arNonInternetEdition.length; i++) {
            String shopStateIsReady;
            editionCodeList[i] = MyDB.getEditionCodeByName(arNonInternetEdition[i]);
            MyDBobj dbObj = MyDB.getDB().getDBobj(editionCodeList[i]);
            // State priority: an existing db or zip file means installed; otherwise a free edition
            // file shows the premium-free text; otherwise the purchase map decides.
            if (dbObj.isDB() || dbObj.isZip()) {
                shopStateIsReady = res.getString(R.string.ShopStateInstalled);
            } else if (dbObj.isFreeEditionFile()) {
                shopStateIsReady = String.format(shopStateNotInstall, res.getString(R.string.ShopInstallPremiumFree));
            } else {
                try {
                    // For code "abc" the key is "sku_bible_abc". A true entry shows "allowed",
                    // false shows "on sale"; a missing entry makes get return null, booleanValue
                    // throws, and the catch also shows "on sale".
                    String key = "sku_bible_" + editionCodeList[i];
                    boolean isLock = MyTool.myShop.buyStatus.get(key).booleanValue();
                    shopStateIsReady = isLock ?
                                String.format(shopStateNotInstall, res.getString(R.string.ShopInstallAllowed))
                                : String.format(shopStateNotInstall, res.getString(R.string.ShopInstallOnSale));
                } catch (Exception e) {
                    shopStateIsReady = String.format(shopStateNotInstall, res.getString(R.string.ShopInstallOnSale));
                }
            }
            // The keys here must match the ones the adapter callback reads for columns 0 to 2.
            row = new ContentValues();
            row.put("Type", res.getString(R.string.ConfigBibleDownload));
            row.put("Name", String.format(getResources().getString(R.string.ShopBible), arNonInternetEdition[i]));
            row.put("Content", shopStateIsReady);
            records.add(row);
        }
        return records;
    }

    @Override
    protected void onListItemClick(AdapterView<?> aListView, View view, int aPosition, long id) {
        // Position -1 means no real row, so it is ignored before it can index editionCodeList.
        if (aPosition == -1) return;
        // Every branch below needs the network, so an offline tap stops here with an error toast.
        if (!AxTools.isOnline(this)) {
            AxToast.toast(AxToast.MsgType.ERROR, this, R.string.MsgNoInternet);
            return;
        }
        MyDBobj dbObj = MyDB.getDB().getDBobj(editionCodeList[aPosition]);
        // Installed editions open the delete/reload popup; the row is remembered so the popup
        // listener can find the edition later.
        if (dbObj.isZip() || dbObj.isDB()) {
            dQuickActionSelectedRow = aPosition;
            mQuickAction.show(view);
            return;
        }
        // A plain tap is never a reload, so the flag left by an earlier reload is cleared before
        // goDownload reads it.
        isRebuildDownload = false;
        goDownload(this, dbObj);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AxDebug.info(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // If the shop is missing, not initialised, still in setup, or the activity is closing, the
        // result goes to the base class untouched. A cancelled result is dropped without calling
        // super.
        if (MyTool.myShop == null || !MyTool.myShop.isInitIAB
                || MyTool.myShop.isSetupInProgress || isFinishing()) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        } else if (resultCode == RESULT_CANCELED) {
            return;
        }

        boolean isHandled = false;
        try {
            // The shop gets the result first; a thrown exception is reported with the codes and
            // Y/N for whether it ran on the main thread, and an unhandled result falls back to the
            // base class.
            isHandled = MyTool.myShop.isHandleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            String msg = "onActivityResult_" + requestCode + "_" + resultCode;
            msg += "_" + ((Looper.getMainLooper().getThread() == Thread.currentThread()) ? "Y" : "N");
            msg += " " + e.getMessage();
            AxDebug.fix(this, msg);
        }
        if (!isHandled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set when the base class's onCreate runs.
        runnableAfterViewCreated = new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.xmlListBody).setBackgroundColor(Color.BLACK);
            }
        };
        super.onCreate(savedInstanceState);
        isRefreshing = false;
        setQuickAction();
        listView.setVerticalScrollBarEnabled(false);
        btnRefresh.setVisibility(View.VISIBLE);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRefresh();
            }
        });
        // Starts the first shop query at once; the list is filled when myShopCallback fires.
        doRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MyTool.myShop != null) {
            // Releases the shared shop object when this screen is destroyed.
            MyTool.myShop.dispose();
        }
    }

    @Override
    protected int getSelectedPosition() { return -1; }


    /**
     * Inner class, so onPostExecute writes this activity's check flags directly; the weak
     * reference is only used to get a Context for the background query.
     */
    private class AsyncCheckShopReady extends AsyncTask<Integer, String, Boolean> {
        private final WeakReference<ShopActivity> _shopActivity;
        public MyDBobj dbObj;

        public AsyncCheckShopReady(ShopActivity shopActivity) {
            _shopActivity = new WeakReference<>(shopActivity);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // If the activity was collected before the task ran, the check counts as not ready.
            ShopActivity shop = _shopActivity.get();
            if (shop == null) {
                return false;
            }

            Context context = _shopActivity.get();
            return MyPHP.getInstance().getBibleIsReady(context);
        }

        @Override
        protected void onProgressUpdate(String... params) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Records completion and the result before branching, so a later tap in goDownload
                // takes the isCheckFinish branch instead of the wait message.
                isCheckFinish = true;
                isReadyToBuy = result;
                if (isReadyToBuy) {
                    doBuyEdition(_shopActivity.get(), dbObj);
                } else {
                    Toast.makeText(ShopActivity.this, R.string.ShopComingSoon, Toast.LENGTH_SHORT).show();
                }
            } finally {
                asyncCheckShopReady = null;
            }
        }
    }

    private void doRefresh() {
        // A tap during a pending refresh is ignored; the flag is reset only in myShopCallback.
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        progressBar.setVisibility(View.VISIBLE);
        // When the shop refuses to start a refresh, the spinner is hidden and the user is asked to
        // try later.
        if (!MyTool.myShop.refresh(this, false, myShopCallback)) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, R.string.MsgDoItLater, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decision example for a paid edition on a normal account: the first tap starts the readiness
     * task, whose result buys or shows coming-soon. Taps while it runs get "wait". Later taps
     * download if owned, buy if ready, or show coming-soon. A super account skips the task and
     * downloads once the purchase map exists.
     */
    private void goDownload(ShopActivity aContext, MyDBobj aDBobj) {
        if (aDBobj.isFreeEditionFile()) {
            doDownloadFile(aDBobj);
            return;
        }
        boolean isSuperAccount = MyLicense.isSuperAccount(aContext);
        String sDBbuyKey = "sku_bible_" + aDBobj.code;
        AxDebug.info(TAG, "isAlreadyCheckReadyToBuy:" + isAlreadyCheckReadyToBuy);
        if ((!isSuperAccount) && (!isAlreadyCheckReadyToBuy)) {
            isAlreadyCheckReadyToBuy = true;
            isCheckFinish = false;
            // On a reload of an edition listed in expiredDbObjs, the file is downloaded at once
            // and no readiness task is started.
            if (isRebuildDownload) {
                boolean alreadyAsk = false;
                for (int i = 0; i < MyDB.expiredDbObjs.size(); i++) {
                    if (MyDB.expiredDbObjs.get(i).code.equalsIgnoreCase(aDBobj.code)) {
                        isCheckFinish = true;
                        alreadyAsk = true;
                        doDownloadFile(aDBobj);
                        break;
                    }
                }
                if (alreadyAsk) {
                    return;
                }
            }
            asyncCheckShopReady = new AsyncCheckShopReady(this);
            asyncCheckShopReady.dbObj = aDBobj;
            asyncCheckShopReady.execute();
        } else if (isSuperAccount || isCheckFinish) {
            if (MyTool.myShop == null || MyTool.myShop.buyStatus == null) {
                Toast.makeText(this, R.string.ShopWait, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // A missing purchase-map entry throws on booleanValue and ends in the catch below
                // with a wait toast and a log line naming the key.
                if (isSuperAccount || (MyTool.myShop.buyStatus.get(sDBbuyKey).booleanValue())) {
                    doDownloadFile(aDBobj);
                } else {
                    if (!isReadyToBuy) {
                        Toast.makeText(this, R.string.ShopComingSoon, Toast.LENGTH_SHORT).show();
                    } else {
                        doBuyEdition(aContext, aDBobj);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.ShopWait, Toast.LENGTH_SHORT).show();
                AxDebug.error(TAG, "BuyKey_" + sDBbuyKey + " " + e.getMessage());
            }
        } else {
            Toast.makeText(this, R.string.ShopWait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only one download may run at a time; MyDownload.downloadCounter above zero means one is
     * already in progress.
     */
    private void doDownloadFile(MyDBobj aDBobj) {
        if (!AxTools.isOnline(this)) {
            AxToast.toast(AxToast.MsgType.ERROR, this, R.string.MsgNoInternet);
            return;
        }

        if (MyDownload.downloadCounter > 0) {
            Toast.makeText(this, R.string.ShopDownloadTryLater, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, String.format(getResources().getString(R.string.ShopDownload), aDBobj.longName), Toast.LENGTH_SHORT).show();

        // "download" is stripped from the host string and the folder path appended, giving the
        // host, "MyBibleMap/" and "_bible". The archive name is the edition's fileName plus
        // ".db.zip", saved to the database folder.
        String sHost = "http://files.example/download".replace("download", "");
        String sFolder = sHost.concat("MyBibleMap").concat("/").concat("_bible");
        String sFile = aDBobj.fileName + ".db.zip";
        String sToFolder = MyDB.getDbPath();
        AxDebug.info(TAG, "Download from URL:" + sFolder + " to folder:" + sToFolder);
        // The download starts only when a target folder is available.
        if (sFolder != null && sToFolder != null) {
            MyDownload myDownload = new MyDownload(this, progressBar, myProgressBar,
                    sFolder, sToFolder, sFile, new MyDownload.Callback() {
                @Override
                public void onFinish(String fileName, String errorMsg) {
                    AxDebug.debug(TAG, "Display final download message");
                    Context context = getApplicationContext();
                    // An empty fileName marks a failure with errorMsg as the reason. Either way,
                    // file status is refreshed and the list rebuilt so installed states update.
                    if (fileName.equals("")) {
                        Toast.makeText(context, getResources().getString(R.string.ShopDownloadFailure) + " (" + errorMsg + ")", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, String.format(getResources().getString(R.string.ShopDownloadCompleted), fileName), Toast.LENGTH_LONG).show();
                    }
                    MyDB.updateDbStatusAndGetFirstEditionCode(context, true);
                    refreshView(loadRecords(), true);
                }
            });
            myDownload.execute(aDBobj.longName);
        }
    }

    /**
     * Shared by refresh and purchase, so a finished purchase query also clears the refresh guard,
     * hides the spinner and reloads the rows.
     */
    private final MyShop.Callback myShopCallback = new MyShop.Callback() {
        @Override
        public boolean onFinishQuery(MyShop obj) {
            isRefreshing = false;
            progressBar.setVisibility(View.GONE);
            refreshView(loadRecords(), true);
            return false;
        }
    };

    /**
     * Synchronized so overlapping calls from a tap and the readiness task cannot both reach
     * purchase at once. Unless this is a reload, an edition in expiredDbObjs is refused with an
     * expiry message once the calendar year reaches the threshold.
     */
    private synchronized void doBuyEdition(ShopActivity aContext, MyDBobj aDBobj) {
        AxDebug.debug(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

        //到期更新檢查
        if (!isRebuildDownload && Calendar.getInstance().get(Calendar.YEAR) >= 2016) {
            for (int i = 0; i < MyDB.expiredDbObjs.size(); i++) {
                if (MyDB.expiredDbObjs.get(i).code.equalsIgnoreCase(aDBobj.code)) {
                    Toast.makeText(this, R.string.SellExpire, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        // SKU of the edition to purchase
        String sDbCode = "sku_bible_" + aDBobj.code;
        // The SKU uses the same "sku_bible_" prefix that loadRecords and goDownload use as
        // purchase-map keys. On a NullPointerException, the report notes which of shop, callback
        // or edition was null, and a toast is shown only if the activity is still open.
        try {
            MyTool.myShop.purchase(this, sDbCode, myShopCallback);
        } catch (NullPointerException e) {
            String dbObjNull = aDBobj == null ? "dbObjNull" : "";
            AxDebug.fix(this, "doBuyEdition" + (MyTool.myShop == null ? "myShopNull" : "")
                    + "_" + (myShopCallback == null ? "CallBackNull" : "")
                    + "_" + dbObjNull
                    + "_" + e.getMessage());
            if (aContext != null && !aContext.isFinishing()) {
                Toast.makeText(this, R.string.ShopWait, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onDeleteBible(MyDBobj aDBobj) {
        // Only editions in state "D" can be deleted; code "tc" is always refused.
        if (!aDBobj.state.equals("D")) {
            return;
        } else if (aDBobj.code.equals("tc")) {
            Toast.makeText(this, R.string.ShopBibleCannotDelete, Toast.LENGTH_SHORT).show();
            return;
        }
        String sMsg = String.format(MyApp.getStr(R.string.ShopBibleConfirmDelete), aDBobj.longName);
        MyAlert.show(this, sMsg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the unpacked ".db" file is removed. If it was the default edition,
                        // a new default is chosen and the daily sentence reloaded so it does not
                        // point at a missing file.
                        File file = new File(MyDB.getDbPath() + "/" + aDBobj.fileName + ".db");
                        String sEdition = MyDB.getDefaultEditionCode();
                        if (file.exists()) {
                            file.delete();

                            if (sEdition.equalsIgnoreCase(aDBobj.code)) {
                                MyDB.setDefaultEditionCode(ShopActivity.this);
                                MyBroadcastReceiver.getTodayGoldenSentence(false, true);
                            }

                            Toast.makeText(ShopActivity.this, R.string.MsgDeleted, Toast.LENGTH_SHORT).show();
                        }
                        // Status and rows are rebuilt even when the file was already gone, so a
                        // stale row still corrects itself.
                        MyDB.updateDbStatusAndGetFirstEditionCode(ShopActivity.this, true);
                        refreshView(loadRecords(), true);
                    }
                },
                MyAlert.CANCEL_LISTENER);
    }

    private void onReloadBible(final MyDBobj aDBobj) {
        // Reload is offered only for editions in state "D"; others return silently.
        if (!aDBobj.state.equals("D")) {
            return;
        }
        String msg = MyApp.getStr(R.string.ConfigSpecialRebuildIndex);
        MyAlert.show(this, msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The online check is repeated here because the dialog may be answered
                        // after the connection drops.
                        if (!AxTools.isOnline(ShopActivity.this)) {
                            AxToast.toast(AxToast.MsgType.ERROR, ShopActivity.this, R.string.MsgNoInternet);
                            return;
                        }
                        // Set just before goDownload so its expired-edition shortcut and
                        // doBuyEdition's expiry skip apply to this reload.
                        isRebuildDownload = true;
                        goDownload(ShopActivity.this, aDBobj);
                    }
                },
                MyAlert.CANCEL_LISTENER);
    }

    private void setQuickAction() {
        Drawable icon;
        // Context.getDrawable(int) needs API level 21 or higher.
        icon = ShopActivity.this.getDrawable(R.drawable.svg_delete_green);
        QuickActionItem deleteItem = new QuickActionItem(dDELETE, MyApp.getStr(R.string.ShopBibleDelete), icon);
        icon = ShopActivity.this.getDrawable(R.drawable.svg_download_green);
        QuickActionItem reloadItem = new QuickActionItem(dRELOAD, MyApp.getStr(R.string.ShopBibleReload), icon);

        // Create QuickAction
        mQuickAction = new QuickAction(this);
        mQuickAction.addActionItem(deleteItem);
        mQuickAction.addActionItem(reloadItem);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == dDELETE) {
                    // The edition is looked up from the row saved in onListItemClick, so
                    // editionCodeList must not have been rebuilt to a shorter list in between.
                    onDeleteBible(MyDB.getDB().getDBobj(editionCodeList[dQuickActionSelectedRow]));
                } else if (actionId == dRELOAD) {
                    onReloadBible(MyDB.getDB().getDBobj(editionCodeList[dQuickActionSelectedRow]));
                }
            }
        });
    }
    /**
     * Row of the installed edition last tapped; it stays 0 until onListItemClick sets it.
     */
    private int dQuickActionSelectedRow = 0;
}
