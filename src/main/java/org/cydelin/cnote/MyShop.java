/*
 * Stand-in for the Google Play Billing (in-app billing) wrapper. The billing service is not part
 * of this build, so this class behaves as on a device without the store: the billing setup never
 * succeeds (isInitIAB stays false), subscriptions are not supported, every SKU answers "not
 * bought" and a purchase is refused. MyLicense and every purchase or trial check stay in force.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.Intent;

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
     * @return false if the query could not start (no billing service): the callback is not called.
     */
    public boolean refresh(Activity activity, boolean isSilent, Callback callback) {
        for (String sku : SKU_SUPPORT) {
            buyStatus.put(sku, false);
        }
        for (String name : MyDB.getDB().getAllNonInternetEditionList()) {
            buyStatus.put(SKU_BIBLE_PREFIX + MyDB.getEditionCodeByName(name), false);
        }
        // no billing service: the setup does not succeed
        isSetupInProgress = false;
        isInitIAB = false;
        AxDebug.info(TAG, "refresh: billing setup failed, no billing service");
        return false;
    }

    /**
     * Starts the purchase flow of the SKU. Without a billing service the purchase is refused:
     * the SKU stays not bought and the callback reports the unchanged status.
     */
    public void purchase(Activity activity, String sku, Callback callback) {
        AxDebug.info(TAG, "purchase refused, no billing service: " + sku);
        buyStatus.put(sku, false);
        callback.onFinishQuery(this);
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
