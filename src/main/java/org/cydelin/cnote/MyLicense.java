/*
 * Decides whether paid features may run. A match on one fixed account name or a recorded in-app
 * purchase unlocks everything; otherwise a trial counted from the app's first install time allows
 * use for a fixed number of days. Debug-build switches can force the unpaid or the fully unlocked
 * result. isAllowToRun combines these checks and shows toasts when given an activity and not
 * silenced, and canDownloadMoreFiles applies a download limit set in preferences.
 */
package org.cydelin.cnote;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;

import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class MyLicense {
    private static final String TAG = MyLicense.class.getSimpleName();
    private static final String givenname = "Alex";
    private static final String surname = "Morgan";

    /**
     * In debug builds with DEBUG_CYDELIN, the guest switch makes every check return the unpaid,
     * expired result and the super switch makes isSuperAccount return true; each method tests
     * guest first, so guest wins.
     */
    private static final boolean TEST_GUEST_ACCOUNT = BuildConfig.DEBUG_CYDELIN && false;   // true: guest
    private static final boolean TEST_SUPER_ACCOUNT = BuildConfig.DEBUG_CYDELIN && true;  // true: god
    /**
     * Trial length in days, added to the first install time.
     */
    private static final int NBR_OF_TEST_DAYS = 90;
    // TODO: Implement this to your own android developer gmail account

    /**
     * @return true: got gmail
     */
    public static boolean isSuperAccount(Context context) {
        // Without GET_ACCOUNTS this returns false at once; otherwise it compares each device
        // account with the fixed name, ignoring case. If reading the accounts throws or finds no
        // match, it compares the Gmail account name saved by the sync code.
        if (TEST_GUEST_ACCOUNT) return false;
        if (TEST_SUPER_ACCOUNT) return true;

        try {
            AccountManager am = AccountManager.get(context);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                return false;
            Account[] accounts = am.getAccounts();
            for (Account account : accounts) {
                if (account.name.equalsIgnoreCase("Morgan.Alex@mail.example")) {
                    return true;
                }
            }
        } catch (Exception ignore) { }

        // 以儲存的 Gmail 帳號判斷
        String NoPermissionAccount = AxTools.getPrefStr("PrefGmailAccountName", "");
        // The empty check turns an unset preference into a plain false.
        return !NoPermissionAccount.equals("") && NoPermissionAccount.equalsIgnoreCase("Morgan.Alex@mail.example");
    }

    /**
     *
     * @return 安裝後試用剩餘天數, 失敗為 -1
     */
    public static int nbrOfDaysRemain(Context context) {
        // Result is (install time + trial days − now) in whole days, plus one: installed exactly
        // 80 days ago gives 10 + 1 = 11, and installed 91 days ago gives −1 + 1 = 0, which
        // isAllowToRun still accepts. The result is -1 when the package info cannot be read.
        if (TEST_GUEST_ACCOUNT) return -1;
        Calendar cNow = Calendar.getInstance();

        Calendar cInstall = Calendar.getInstance();
        int remainDay = -1;
        try {
            cInstall.setTimeInMillis(context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
            cInstall.add(Calendar.DATE, NBR_OF_TEST_DAYS); //安裝後加天數
            remainDay = nbrOfDays(cInstall.getTime(), cNow.getTime()) + 1;
        } catch (Exception ignore) {
        }
        return remainDay;
    }

    // 兩日期相差天數
    private static int nbrOfDays(Date date1, Date date2) {
        // Integer division truncates toward zero, so partial days drop off in both directions: 1.5
        // days gives 1 and −1.5 days gives −1.
        return (int) ((date1.getTime() - date2.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * A purchase or the fixed account allows the run at once, even when readyToGo is false;
     * otherwise readyToGo must be true and the trial must not be expired. Toasts need an Activity
     * context and isSilent false, and the expiry toast also needs alertBuy.
     */
    public static boolean isAllowToRun(Context context, boolean readyToGo, boolean alertBuy, boolean isSilent) {
        Activity activity = null;
        if (context != null && context instanceof Activity)
            activity = (Activity)context;
        // Check if user buys basic_ver/upgrade_ver
        if (isAlreadyBuyUpgade(context)) return true;

        if (!readyToGo) {
            if (activity != null && !isSilent)
                AxToast.toast(AxToast.MsgType.ERROR, activity, R.string.HelpBuyFail);
            return false;
        }

        // 過期試用
        int remainDay = nbrOfDaysRemain(context);
        AxDebug.debug(TAG, "nbrOfDaysRemain:" + remainDay);

        if (remainDay < 0) {
            if (alertBuy && activity != null && !isSilent)
                AxToast.toast(AxToast.MsgType.ERROR, activity, R.string.HelpBuyFailExpire);
            return false;
        }

        // With 14 or fewer days left, the remaining count is shown as an info toast, but the run
        // is still allowed.
        if (remainDay <=14 && activity != null && !isSilent)
            AxToast.toast(AxToast.MsgType.INFO, activity, String.format(activity.getString(R.string.HelpBuySuccessTry), String.valueOf(remainDay)));
        return true;
    }

    /**
     * @param context context
     * @return true 表示有購買Google In-app-purchase
     */
    public static boolean isAlreadyBuyUpgade(Context context) {
        if (TEST_GUEST_ACCOUNT) return false;

        if (isSuperAccount(context)) return true;

        // Any one of the five purchase preferences set to 1 counts as bought.
        return AxTools.getPrefInt("prefBuysku_donate_2013_08", 0) == 1       //捐款
                || AxTools.getPrefInt("prefBuysku_201310_s_200", 0) == 1
                || AxTools.getPrefInt("prefBuysku_201310_s_300", 0) == 1
                || AxTools.getPrefInt("prefBuysku_201310_s_500", 0) == 1
                || AxTools.getPrefInt("prefBuysku_201310_s_1000", 0) == 1;
    }

    public static boolean canDownloadMoreFiles(Activity activity, int size) {
        // Allowed up to the prefListenMaxDownloadFiles limit (default 1); above it the answer is
        // false for everyone, and only the toast differs between buyers and non-buyers.
        if (size <= AxTools.getPrefInt("prefListenMaxDownloadFiles", 1)) return true;

        if (isAlreadyBuyUpgade(activity))
            AxToast.toast(AxToast.MsgType.INFO, activity, R.string.ListenMsgDownloadMax);
        else
            AxToast.toast(AxToast.MsgType.ERROR, activity, R.string.ListenMsgDonation);
        return false;
    }
}
