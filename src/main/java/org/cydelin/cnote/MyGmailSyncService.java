/*
 * Runs Gmail sync requests as a job intent service. onCreate puts the service in the foreground
 * and initialises MyApp. onHandleWork and onStartCommand both pass their intent to handleWork,
 * which hands it to MyGmailSyncServiceOreo.runAtOnce. The FLAG_ constants are the bit flags
 * carried in the syncFlags extra by the sync classes.
 */
package org.cydelin.cnote;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.cydelin.mybase.MyBaseJobIntentService;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyUniqueID;
import org.cydelin.share.AxDebug;

public class MyGmailSyncService  extends MyBaseJobIntentService {
    private static final String TAG = MyGmailSyncService.class.getSimpleName();

    /**
     * Each flag is its own power of two, so flags combine with | and are tested with &.
     */
    public static final int FLAG_DRAW_COLOR_LINE = 2;
    public static final int FLAG_SHOW_MSG = 4;   // 顯示訊息
    public static final int FLAG_NO_REQUEST_PERMISSION = 8;   // 不要求權限

    private int handleWork(Intent intent) {
        try {
            MyGmailSyncServiceOreo.runAtOnce(this, intent);
        } catch (GeneralSecurityException | IOException e) {
            // Checked start-up failures are rethrown unchecked rather than logged.
            throw new RuntimeException(e);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //STARTFORGROUND (&NOTIFY) TO KEEP ALIVE...
        MyUniqueID.runInForegroundInService(this, 4015);
        MyApp.init(this);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        AxDebug.error(TAG, "OnHandleWork Start");
        handleWork(intent); // go to >> GMAIL SYNC
        AxDebug.error(TAG, "OnHandleWork Stop");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AxDebug.error(this, (intent == null? "NULL intent" : "WITH intent"));
        super.onStart(intent, startId);
        handleWork(intent);
        // The service stops right after the hand-off, because the sync itself runs on the task
        // that runAtOnce starts.
        stopSelf();
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
