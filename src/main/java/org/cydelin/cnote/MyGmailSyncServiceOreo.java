/*
 * Starts a Gmail sync in-process and reports its progress as local broadcasts. runAtOnce marks the
 * sync as running, records a start marker and reads folder, purpose, message id and flags from the
 * intent. It then checks calendar write permission and runs a MyGmailHelper.GmailAsyncTask with a
 * MyGmailSyncCallback on the shared thread pool. sendSyncStatus builds the broadcast that
 * MyGmailSyncReceiver.onReceive decodes, and it attaches the static flags kept from the latest
 * runAtOnce.
 */
package org.cydelin.cnote;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;

public class MyGmailSyncServiceOreo {
    private static final String TAG = MyGmailSyncServiceOreo.class.getSimpleName();
    private static final long DELAY_MS = 3000;

    public static final String ACTION_GMAIL_SYNC = "AxSync";
    /**
     * Static state shared by all callers: the latest task and, below, the flags of the latest
     * intent; a new start replaces both.
     */
    private static MyGmailHelper.GmailAsyncTask mGmailAsyncTask;
    private static int syncFlags;

    /** 讀取 intent 的同步參數, 並在 THREAD_POOL_EXECUTOR 執行 Gmail 同步
     */
    public static void runAtOnce(final Context context, Intent intent) throws GeneralSecurityException, IOException {
        // Set before any check, so tryToGo reports busy from this point; the permission branch
        // below calls MyApp.setServiceStop before returning.
        MyApp.isServiceRunning = true;
        AxDebug.debug(TAG, "onStart");
        MyGmailHelper.saveLastSyncTime("S"); // S: sync 開始
        MyGmailSyncCallback.SyncFolder syncFolder;
        String syncPurpose;
        long msgId;
        // A null intent syncs ALL folders with an empty purpose and message id 0, and leaves
        // syncFlags as the previous run set them.
        if (intent == null) {
            syncPurpose = "";
            syncFolder = MyGmailSyncCallback.SyncFolder.ALL;
            msgId = 0;
        } else {  // from MyGmailSyncReceiver (tryToGo/runSyncForMsgId), or intent from MyGmailSyncService
            syncFlags = intent.getIntExtra("syncFlags", 0);
            int syncFolderIndex = intent.getIntExtra("syncFolder", 0);
            // An index past the end of the enum falls back to ALL instead of throwing.
            syncFolder = syncFolderIndex < MyGmailSyncCallback.SyncFolder.values().length ? MyGmailSyncCallback.SyncFolder.values()[syncFolderIndex] : MyGmailSyncCallback.SyncFolder.ALL;
            // Null when the caller sent no purpose, as tryToGo does.
            syncPurpose = intent.getStringExtra("syncPurpose");
            msgId = intent.getLongExtra("msgId", 0);
        }

        // Without calendar write permission the sync is abandoned: MyApp.setServiceStop is called
        // and status 18 with value 12 is broadcast.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            MyApp.setServiceStop(context);
            sendSyncStatus(context, 18, 12, null);
            return;
        }

        // FLAG_SHOW_MSG decides whether the sync callback gives feedback to the user.
        boolean isFeedback = (syncFlags & MyGmailSyncService.FLAG_SHOW_MSG) == MyGmailSyncService.FLAG_SHOW_MSG;
        mGmailAsyncTask = new MyGmailHelper.GmailAsyncTask(context, new MyGmailSyncCallback(context, isFeedback, syncFolder, syncPurpose, msgId));
        // Runs on the shared THREAD_POOL_EXECUTOR, so the task does not wait behind other
        // AsyncTasks on the default serial executor.
        mGmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void sendSyncStatus(Context context, int status, float syncValue, String exception) { // static Method only NO INSTANCE
        if (context == null) {
            AxDebug.fix(TAG, "SyncStatus context is null");
        } else {
            // The intent names the receiver class and the AxSync action, and LocalBroadcastManager
            // delivers it only inside this app's process.
            Intent intent = new Intent(context, MyGmailSyncReceiver.class);
            intent.setAction(ACTION_GMAIL_SYNC);//AxSync
            intent.putExtra("extraBroadcastStatus", status);
            intent.putExtra("extraBroadcastSyncValue", syncValue);
            intent.putExtra("extraBroadcastSyncFlags", syncFlags);
            // The exception text is added only when it is not empty.
            if (!TextUtils.isEmpty(exception))
                intent.putExtra("extraBroadcastSyncException", exception);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public boolean isRunning() {
        // Reads the static task, so any instance reports on the most recently started sync.
        return mGmailAsyncTask != null && mGmailAsyncTask.isRunning();
    }

    /** 於無網路時測試日程
     * @param context    context
     * @param intent     含 syncFlags
     */
    private void testSyncWithoutInternet(final Context context, Intent intent) {
        MyApp.isServiceRunning = true;
        syncFlags = intent.getIntExtra("syncFlags", 0);
        MyGmailHelper.saveLastSyncTime("S"); // S: sync 開始
        //save last sync time in pref

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyGmailHelper.saveLastSyncTime("W"); //W: working or problem !

                    for (int i = 0; i < 30; i++) {
                        try {
                            Thread.sleep(1000);
                            sendSyncStatus(context, 15, i / 30f * 100, null);
                        } catch (InterruptedException e) {
                            MyGmailHelper.saveLastSyncTime("N"); //N: problem !
                            e.printStackTrace();
                        }
                    }
                } finally {
                    MyApp.setServiceStop(context);
                    MyGmailHelper.saveLastSyncTime("Y");//Y: all DONE & SUCCESS !
                    sendSyncStatus(context, 16, 100,null);
                }
            }
        });
    }
}
