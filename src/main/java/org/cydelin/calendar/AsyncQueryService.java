/*
 * Requests from every instance run on one background thread, created on first use and shared by
 * all instances. Each start method posts a Runnable there after its delay, so the requests run one
 * at a time. Each Runnable calls the resolver and then passes its token, cookie and result to
 * reply, which queues a message for this handler on the main looper. handleMessage then unpacks
 * the message and calls the callbacks there. A failing provider call is logged, and the callbacks
 * still run: a batch gets null results and a delete or update gets count 0.
 */
package org.cydelin.calendar;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.cydelin.share.AxDebug;

/**
 * Runs provider deletes, updates and batches on a worker thread, each after its delay, and
 * reports back on the main thread with the token and cookie of the request: a batch calls
 * onBatchComplete then onBatchDone, a delete calls onDeleteComplete then onOperationDone, and an
 * update calls onOperationDone. Subclasses override the callbacks they need.
 */
public class AsyncQueryService extends Handler {
    private static final String TAG = AsyncQueryService.class.getSimpleName();
    /**
     * Message what codes that tell handleMessage which callbacks to run for a reply.
     */
    private static final int EVENT_BATCH = 1;
    private static final int EVENT_DELETE = 2;
    private static final int EVENT_UPDATE = 3;

    /**
     * Static, so tokens are unique across all instances; they start at 1 and wrap to negative
     * after Integer.MAX_VALUE.
     */
    private static final AtomicInteger sTokenCounter = new AtomicInteger(0);
    /**
     * Guarded by the class lock in getWorker.
     */
    private static Handler sWorker;

    private final ContentResolver mResolver;

    public AsyncQueryService(Context context) {
        // Binding to the main looper makes every reply, and so every callback, run on the UI
        // thread, whichever thread started the request.
        super(Looper.getMainLooper());
        mResolver = context.getContentResolver();
    }

    public AsyncQueryService(Activity activity) {
        // The cast selects the Context constructor; without it the call would resolve to this
        // constructor itself.
        this((Context) activity);
    }

    /**
     * Synchronized so two first callers cannot each start a HandlerThread; the thread is started
     * before its looper is read, so getLooper has a looper to return.
     */
    private static synchronized Handler getWorker() {
        if (sWorker == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            sWorker = new Handler(thread.getLooper());
        }
        return sWorker;
    }

    /**
     * A new token for each request, so callbacks can tell requests apart.
     */
    public final int getNextToken() {
        return sTokenCounter.incrementAndGet();
    }

    public void startBatch(final int token, final Object cookie, final String authority,
                           final ArrayList<ContentProviderOperation> ops, long delayMillis) {
        getWorker().postDelayed(new Runnable() {
            @Override
            public void run() {
                ContentProviderResult[] results = null;
                try {
                    // The batch ops are applied in list order, and the results array matches them
                    // one to one.
                    results = mResolver.applyBatch(authority, ops);
                } catch (Exception e) {
                    AxDebug.fix(TAG, "startBatch " + e.getMessage());
                }
                // Runs after a failure too, so the caller always hears back for each token.
                reply(EVENT_BATCH, token, cookie, results);
            }
        }, delayMillis);
    }

    public void startDelete(final int token, final Object cookie, final Uri uri, final String selection,
                            final String[] selectionArgs, long delayMillis) {
        getWorker().postDelayed(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                try {
                    count = mResolver.delete(uri, selection, selectionArgs);
                } catch (Exception e) {
                    AxDebug.fix(TAG, "startDelete " + e.getMessage());
                }
                reply(EVENT_DELETE, token, cookie, count);
            }
        }, delayMillis);
    }

    public void startUpdate(final int token, final Object cookie, final Uri uri, final ContentValues values,
                            final String selection, final String[] selectionArgs, long delayMillis) {
        getWorker().postDelayed(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                try {
                    count = mResolver.update(uri, values, selection, selectionArgs);
                } catch (Exception e) {
                    AxDebug.fix(TAG, "startUpdate " + e.getMessage());
                }
                reply(EVENT_UPDATE, token, cookie, count);
            }
        }, delayMillis);
    }

    private void reply(int what, int token, Object cookie, Object result) {
        // arg1 carries the token and arg2 is unused; obj pairs the cookie with the result, which
        // for deletes and updates is the count boxed as an Integer.
        Message msg = obtainMessage(what, token, 0, new Object[]{cookie, result});
        msg.sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        Object[] args = (Object[]) msg.obj;
        int token = msg.arg1;
        Object cookie = args[0];
        // A message with any other what code reaches no callback.
        switch (msg.what) {
            case EVENT_BATCH:
                onBatchComplete(token, cookie, (ContentProviderResult[]) args[1]);
                onBatchDone(token, cookie, (ContentProviderResult[]) args[1]);
                break;
            case EVENT_DELETE:
                // The boxed count is unboxed for the int parameters; it is never null here because
                // reply always receives an int.
                onDeleteComplete(token, cookie, (Integer) args[1]);
                onOperationDone(token, cookie, (Integer) args[1]);
                break;
            case EVENT_UPDATE:
                onOperationDone(token, cookie, (Integer) args[1]);
                break;
        }
    }

    protected void onBatchComplete(int token, Object cookie, ContentProviderResult[] results) {
    }

    protected void onBatchDone(int token, Object cookie, ContentProviderResult[] results) {
    }

    protected void onDeleteComplete(int token, Object cookie, int result) {
    }

    protected void onOperationDone(int token, Object cookie, int count) {
    }
}
