/*
 * Decides whether a Gmail sync may start, hands it to MyGmailSyncServiceOreo, then passes the
 * sync's status broadcasts back to a caller. The static entry points tryToGo (user-started, may
 * show dialogs and toasts) and runSyncForMsgId (silent, for one message) both go through
 * getReadyCode. getReadyCode checks the sync preference, the network, Google Play services and a
 * selected account before an intent is built for MyGmailSyncServiceOreo.runAtOnce. An instance
 * built with a caller context and callback decodes the status extras that
 * MyGmailSyncServiceOreo.sendSyncStatus puts on its local broadcast. It may post a toast on the
 * main thread and then forwards the values to the callback.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;

import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyGmailSyncReceiver extends BroadcastReceiver {
    private static final String TAG = MyGmailSyncReceiver.class.getSimpleName();

    /**
     * runSyncForMsgId turns each value into a one-letter purpose extra: INSERT becomes "I", DELETE
     * becomes "D", UPDATE becomes "U".
     */
    public enum SyncPurpose {
        INSERT, // 單一Row 新增, 不是SYNC
        DELETE, // 刪除
        UPDATE  // 修改
    }

    /**
     * Gets the status code, progress value and flags read from the broadcast; the context passed
     * is null once the caller's weakly held context is gone.
     */
    public interface ReceiverCallback {
        void onCallback(Context context, int status, float syncValue, int syncFlags);
    }

    /**
     * Result codes of getReadyCode; only READY_OK lets a sync start, and each other code names the
     * first check that failed.
     */
    private static final int READY_OK = 0;
    private static final int READY_NOT_ENABLED = 1;
    private static final int READY_NO_GOOGLE_PLAY = 2;
    private static final int READY_NO_CREDENTIAL = 3;
    private static final int READY_NO_ACCOUNT = 4;
    private static final int READY_NO_NETWORK = 5;

    /**
     * Held weakly so the receiver does not keep the calling context alive; toasts and callbacks
     * use it only while it is still reachable.
     */
    private WeakReference<Context> wCallerContext;
    private ReceiverCallback mReceiverCallback;

    /**
     * Leaves context and callback null, so onReceive shows no toast and its callback call ends in
     * the ignored catch.
     */
    public MyGmailSyncReceiver() {
    }

    /**
     * Runs the checks in a fixed order and returns at the first failure: prefSync must be "Y"
     * (case ignored), then the device must be online, then Google Play services must be available,
     * then a credential and an account must exist. Dialogs, toasts and account prompts appear only
     * when showMsg is true and an activity is given, so the silent path with a null activity only
     * logs. It is synchronized on the class together with the other static entry points.
     */
    private static synchronized int getReadyCode(final Activity activity, final Context context, boolean showMsg) {
        if (!AxTools.getPrefStr("prefSync", "N").equalsIgnoreCase("Y")) {
            AxDebug.warn(TAG, "Gmail Sync End (Not Enabled)");
            if (showMsg && activity != null) {
                MyAlert.show(activity, MyApp.getStr(R.string.TxtSyncSetup), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the setup dialog opens the sync settings screen with a slide
                        // transition.
                        Intent intent = new Intent(activity, SyncActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }, MyAlert.CANCEL_LISTENER);
            }
            return READY_NOT_ENABLED;
        }
        // 網路及 Google Play Service 可用?
        if (!MyGmailHelper.isMobileOrWiFiReady(context)) {
            AxDebug.warn(TAG, "Gmail Sync End (Not Online/Wifi)");
            if (showMsg && activity != null)
                Toast.makeText(activity, R.string.MsgNoInternetOrWifi, Toast.LENGTH_LONG).show();
            return READY_NO_NETWORK;
        } else if (!MyGmailHelper.isGooglePlayServicesAvailable(activity, context)) {
            AxDebug.warn(TAG, "Gmail Sync End (No Google Play)");
            if (showMsg && activity != null) //手機沒裝GooglePlay, 連ACTIVITY 的PREFENCE 都沒用
                Toast.makeText(activity, R.string.ShopErrorOpen, Toast.LENGTH_LONG).show();
            return READY_NO_GOOGLE_PLAY;
        }
        // Android 選定一個Gmail Account
        GoogleAccountCredential credential = MyGmailHelper.getCredential(context);
        // Without a credential no account can be set, so this returns without prompting even when
        // showMsg is set.
        if (credential == null) {
            AxDebug.info(TAG, "Gmail Sync End (No Credential)");
            return READY_NO_CREDENTIAL;
        }
        String chosenAccountName = credential.getSelectedAccountName();
        // The credential has no account: fall back to the name saved by an earlier successful
        // check, and ask the user to choose only if none is saved and prompting is allowed.
        if (chosenAccountName == null) {
            AxDebug.warn(TAG, "Gmail Sync End (No Credential Account)");
            String Email = AxTools.getPrefStr("PrefGmailAccountName", "");
            if (TextUtils.isEmpty(Email)) {   //選擇Gmail 登入
                AxDebug.warn(TAG, "Gmail Sync End (No Email Account)");
                if (showMsg && activity != null) {
                    MyGmailHelper.chooseAccount(activity);
                } else {
                    AxDebug.warn(TAG, "Gmail Sync End (No Activity)");
                }
                return READY_NO_ACCOUNT;
            } else {
                AxDebug.warn(TAG, "Gmail Sync End (Email=" + Email + ")");
                try {
                    // Restores the saved account on the credential; if this throws, the user is
                    // asked to choose again when allowed, and the sync does not start.
                    credential.setSelectedAccountName(Email);
                } catch (Exception e) {
                    AxDebug.warn(TAG, "Gmail Sync End (Exception)");
                    if (showMsg && activity != null)
                        MyGmailHelper.chooseAccount(activity);
                    else
                        AxDebug.warn(TAG, "Gmail Sync End (No Activity)");
                    return READY_NO_ACCOUNT;
                }
            }
        } else {
            // Saves the selected account so a later call, whose credential has no account, can
            // restore it in the branch above.
            AxTools.setPrefStr("PrefGmailAccountName", chosenAccountName);
            AxDebug.info(TAG, "Gmail Sync Email=" + chosenAccountName + " ...continue...");
        }
        return READY_OK;
    }

    /**
     * 單一訊息的同步 (新增/刪除/修改), 不顯示任何訊息
     */
    public static synchronized void runSyncForMsgId(Context context, MyGmailSyncCallback.SyncFolder folder, long msgId, SyncPurpose syncPurpose) {
        AxDebug.debug(TAG, "runSyncInsertMsgId");
        // The purpose travels as one letter; any value other than INSERT or DELETE, UPDATE
        // included, becomes "U".
        String purpose = "U";
        switch (syncPurpose) {
            case INSERT: purpose = "I"; break;
            case DELETE: purpose = "D"; break;
            default: purpose = "U";
        }

        // Silent check with a null activity and showMsg false: a failed check only logs and this
        // single-message sync is dropped.
        int readyCode = getReadyCode(null, context, false);
        if (readyCode != MyGmailSyncReceiver.READY_OK)
            return;

        Intent intent = new Intent();
        intent.putExtra("syncFolder", folder.ordinal());
        // Flags 0 carry no FLAG_SHOW_MSG, so status broadcasts from this run ask for no toast.
        intent.putExtra("syncFlags", 0);
        intent.putExtra("syncPurpose", purpose);
        intent.putExtra("msgId", msgId);

        // Checked exceptions from starting the sync are only logged; the caller gets no signal of
        // failure.
        try {
            MyGmailSyncServiceOreo.runAtOnce(context, intent);
        } catch (GeneralSecurityException | IOException e) {
            AxDebug.error(TAG, e.getMessage());
        }
    }

    /**
     * @param activity  顯示訊息及要求權限用
     * @param givenFlag 是否要顯示訊息 (FLAG_SHOW_MSG) 及不要求權限 (FLAG_NO_REQUEST_PERMISSION)
     * @return true 啟動Gmail Sync
     */
    public static synchronized boolean tryToGo(Activity activity, MyGmailSyncCallback.SyncFolder folder, int givenFlag) {
        // The order matters: activity and permission come before the start toast, and the busy
        // check comes before getReadyCode, so a running sync is reported busy without repeating
        // the readiness prompts. Any exception, including one from runAtOnce, is logged, shown as
        // a short toast, and leads to false.
        try {
            // Flags are bit masks: givenFlag 12 (4|8) sets both showMsg and the no-request option,
            // while givenFlag 2 sets neither.
            boolean showMsg = (givenFlag & MyGmailSyncService.FLAG_SHOW_MSG) == MyGmailSyncService.FLAG_SHOW_MSG;
            boolean isGivenNoNeedRequestPermission = (givenFlag & MyGmailSyncService.FLAG_NO_REQUEST_PERMISSION) == MyGmailSyncService.FLAG_NO_REQUEST_PERMISSION;
            AxDebug.debug(TAG, "TryToGo showMsg=" + showMsg);

            if (activity == null) return false;
            // False when MyPermission's check fails; the last argument tells it whether it may ask
            // the user for the permission.
            if (!MyPermission.getInstance().checkPermission(activity, 5, isGivenNoNeedRequestPermission))
                return false;

            if (showMsg) Toast.makeText(activity, R.string.MsgSyncStart, Toast.LENGTH_SHORT).show();
            // runAtOnce sets MyApp.isServiceRunning to true, so a second start while that flag is
            // still set is refused here.
            if (MyApp.isServiceRunning) {
                AxDebug.warn(TAG, "Gmail Sync End (IsRunning)");
                if (showMsg) Toast.makeText(activity, R.string.SyncIsBusy, Toast.LENGTH_SHORT).show();
                return false;
            }

            int readyCode = getReadyCode(activity, activity, showMsg);
            if (readyCode == READY_OK) {
                Intent intent = new Intent();
                intent.putExtra("syncFolder", folder.ordinal());
                // The caller's full flags are forwarded; runAtOnce stores them, and every status
                // broadcast of this run carries them back to onReceive.
                intent.putExtra("syncFlags", givenFlag);

                MyGmailSyncServiceOreo.runAtOnce(activity, intent);
                return true;
            }
        } catch (Exception e) {
            AxDebug.error(TAG, e.getMessage());
            Toast.makeText(activity, "Google Play is not ready (3)", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Create new SyncReceiver()
     * @param context caller context for toasts and callback
     * @param receiverCallback callback for receiver when receive
     */
    public MyGmailSyncReceiver(Context context, ReceiverCallback receiverCallback) {
        mReceiverCallback = receiverCallback;
        wCallerContext = new WeakReference<>(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MyApp.init(context);
        if (intent == null) {
            AxDebug.warn(this, "onReceive....null");
            return;
        }
        // Missing extras default to status -1, value -1 and flags 0; status -1 is treated as a
        // broken broadcast and gets neither a toast nor a callback.
        final int status = intent.getIntExtra("extraBroadcastStatus", -1);
        float syncValue = intent.getFloatExtra("extraBroadcastSyncValue", -1);
        int syncFlags = intent.getIntExtra("extraBroadcastSyncFlags", 0);
        if (status == -1) { // write fix in case receive status is error
            AxDebug.fix(this, "Intent without status code");
        } else {
            // A toast appears only if the sync was started with FLAG_SHOW_MSG and the caller's
            // context still exists; posting to the main looper keeps it on the UI thread.
            if ((syncFlags & MyGmailSyncService.FLAG_SHOW_MSG) == MyGmailSyncService.FLAG_SHOW_MSG) {
                if (wCallerContext != null && wCallerContext.get() != null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            MyGmailHelper.showToastUponCode(wCallerContext.get(), status, syncValue);
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
            try {
                // A null callback, a receiver built without a context, or any exception thrown by
                // the callback is swallowed by the catch below.
                mReceiverCallback.onCallback(wCallerContext.get(), status, syncValue, syncFlags);
            } catch (Exception ignore) {
                // 沒有回呼時忽略
            }
        }
    } // End of onReceive
}
