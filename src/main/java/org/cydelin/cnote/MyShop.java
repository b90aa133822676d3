/*
 * Stand-in for the Google Play Billing (in-app billing) wrapper. The billing service is not part
 * of this build, so this class behaves as a billing service that is there and answers unpaid: the
 * billing setup succeeds (isInitIAB), subscriptions are supported, every SKU answers "not bought"
 * and each purchase ends not bought, as when the buyer backs out. Its answers come later on the
 * main thread, as the service's do. MyLicense and every purchase or trial check stay in force.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;

public class MyShop {
    private static final String TAG = MyShop.class.getSimpleName();

    // SKUs of the upgrade (support) subscriptions, as HelpActivity sells them.
    private static final String[] SKU_SUPPORT = new String[] {
            "sku_donate_2013_08", "sku_201310_s_200", "sku_201310_s_300",
            "sku_201310_s_500", "sku_201310_s_1000"
    };
    // A premium Bible edition is sold under this prefix plus its edition code.
    private static final String SKU_BIBLE_PREFIX = "sku_bible_";

    public interface Callback {
        /**
         * Called when a status query or a purchase has finished.
         */
        boolean onFinishQuery(MyShop myShop);
    }

    /** purchase status by SKU: true = bought */
    public HashMap<String, Boolean> buyStatus = new HashMap<>();
    /** true once the billing setup has succeeded */
    public boolean isInitIAB = false;
    /** true while the billing setup is running */
    public boolean isSetupInProgress = false;

    public MyShop() {
        for (String sku : SKU_SUPPORT) {
            buyStatus.put(sku, false);
        }
    }

    /**
     * Starts the billing setup and the status query; the callback runs when the query ends.
     *
     * @return false if the query could not start: the callback is not called.
     */
    public boolean refresh(Activity activity, boolean isSilent, Callback callback) {
        for (String sku : SKU_SUPPORT) {
            buyStatus.put(sku, false);
        }
        for (String name : MyDB.getDB().getAllNonInternetEditionList()) {
            buyStatus.put(SKU_BIBLE_PREFIX + MyDB.getEditionCodeByName(name), false);
        }
        // the setup succeeds and the query finds nothing bought
        isSetupInProgress = false;
        isInitIAB = true;
        AxDebug.info(TAG, "refresh: billing setup done, nothing bought");
        answer(callback);
        return true;
    }

    /**
     * Starts the purchase flow of the SKU. It ends not bought, as when the buyer backs out: the
     * SKU stays not bought and the callback reports the unchanged status.
     */
    public void purchase(Activity activity, String sku, Callback callback) {
        AxDebug.info(TAG, "purchase ended not bought: " + sku);
        buyStatus.put(sku, false);
        answer(callback);
    }

    /** Runs the callback on the main thread after the caller's own work. */
    private void answer(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinishQuery(MyShop.this);
            }
        });
    }

    /**
     * @return true if the activity result belonged to a purchase flow of this shop.
     */
    public boolean isHandleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isSupportSubscription() {
        return isInitIAB;
    }

    /**
     * Releases the billing service.
     */
    public void dispose() {
        isSetupInProgress = false;
        isInitIAB = false;
    }
}
