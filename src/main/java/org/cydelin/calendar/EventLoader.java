package org.cydelin.calendar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.cydelin.cx.CxHelper;
import org.cydelin.cx.CxPanelHelper;
import org.cydelin.share.AxDebug;

/**
 * Loads the event instances of a range of days on a background thread and hands them back on
 * the main thread. Only the newest request waiting in the queue is loaded; older waiting ones get
 * their cancel callback.
 */
public class EventLoader {
    private static final String TAG = EventLoader.class.getSimpleName();
    /**
     * Flag of loadEventsInBackground: show the events of every calendar, not only the tab's.
     */
    private static final int FLAG_ALL_CALENDARS = 4;
    /**
     * Flag of loadEventsInBackground: show the events of every group.
     */
    private static final int FLAG_ALL_GROUPS = 8;

    private final CxPanelHelper.CallFrom mCallFrom;
    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<LoadRequest> mLoaderQueue = new LinkedBlockingQueue<>();
    private LoaderThread mLoaderThread;
    private int mTabIndex;

    public EventLoader(CxPanelHelper.CallFrom callFrom, Activity activity) {
        mCallFrom = callFrom;
        mActivity = activity;
    }

    /**
     * tabIndex is the tab whose calendar and group choices filter the events.
     */
    public void startBackgroundThread(int tabIndex) {
        mTabIndex = tabIndex;
        if (mLoaderThread != null) {
            return;
        }
        mLoaderThread = new LoaderThread();
        mLoaderThread.start();
    }

    public void stopBackgroundThread() {
        if (mLoaderThread == null) {
            return;
        }
        mLoaderThread.shutdown();
        mLoaderThread = null;
    }

    /**
     * Loads numDays days from the Julian day startDay. flags 4 takes every calendar and 8 every
     * group instead of the tab's choice. On success events holds the instances when
     * successCallback runs; both callbacks run on the main thread.
     */
    public void loadEventsInBackground(int flags, int numDays, ArrayList<Event> events, int startDay,
                                       Runnable successCallback, Runnable cancelCallback) {
        // The selection reads the tab's preferences, so it is built here on the caller's thread.
        String selection = CxHelper.getCalendarSelection(mActivity, mCallFrom, mTabIndex,
                (flags & FLAG_ALL_CALENDARS) != 0, (flags & FLAG_ALL_GROUPS) != 0);
        LoadRequest request = new LoadRequest(startDay, numDays, selection, events, successCallback, cancelCallback);
        try {
            mLoaderQueue.put(request);
        } catch (InterruptedException e) {
            AxDebug.fix(TAG, "loader queue interrupted");
        }
    }

    private static class LoadRequest {
        final int startDay;
        final int numDays;
        final String selection;
        final ArrayList<Event> events;
        final Runnable successCallback;
        final Runnable cancelCallback;

        LoadRequest(int startDay, int numDays, String selection, ArrayList<Event> events,
                    Runnable successCallback, Runnable cancelCallback) {
            this.startDay = startDay;
            this.numDays = numDays;
            this.selection = selection;
            this.events = events;
            this.successCallback = successCallback;
            this.cancelCallback = cancelCallback;
        }
    }

    private class LoaderThread extends Thread {
        private volatile boolean mShutdown = false;

        LoaderThread() {
            super(TAG);
        }

        void shutdown() {
            mShutdown = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!mShutdown) {
                LoadRequest request;
                try {
                    request = mLoaderQueue.take();
                } catch (InterruptedException e) {
                    continue;
                }
                // A newer request waiting behind this one replaces it.
                LoadRequest newer;
                while ((newer = mLoaderQueue.poll()) != null) {
                    post(request.cancelCallback);
                    request = newer;
                }
                if (mShutdown) {
                    post(request.cancelCallback);
                    break;
                }
                load(request);
            }
        }

        private void load(final LoadRequest request) {
            final ArrayList<Event> loaded = new ArrayList<>();
            try {
                Event.loadEvents(mActivity, loaded, request.startDay, request.numDays, request.selection);
            } catch (Exception e) {
                AxDebug.fix(TAG, "loadEvents " + e.getMessage());
                post(request.cancelCallback);
                return;
            }
            // The caller's list is filled on the main thread, where the views read it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.events.clear();
                    request.events.addAll(loaded);
                    if (request.successCallback != null) {
                        request.successCallback.run();
                    }
                }
            });
        }

        private void post(Runnable callback) {
            if (callback != null) {
                mHandler.post(callback);
            }
        }
    }
}
